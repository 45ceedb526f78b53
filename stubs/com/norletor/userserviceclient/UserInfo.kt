// Stand-in for the device's user account service client: the signed-in user as the service sends
// it. userAvatar is a URL/URI string of the avatar image.
package com.norletor.userserviceclient

data class UserInfo(
    val userName: String?,
    val userAvatar: String?
)
