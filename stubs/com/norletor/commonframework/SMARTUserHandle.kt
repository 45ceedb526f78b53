// Stand-in for the device maker's commonframework library: SMARTUserHandle, the id of the Android
// user this process runs as. The id comes from the process uid as UserHandle.myUserId() does it
// (uid / 100000), so it is 0 for the default (system) user, as under Robolectric.
package com.norletor.commonframework

import android.os.Process

object SMARTUserHandle {

    /** The default (system) user. */
    const val USER_SYSTEM = 0

    /** Size of each user's uid range. */
    private const val PER_USER_RANGE = 100000

    @JvmStatic
    fun getUserHandle(): Int = Process.myUid() / PER_USER_RANGE

    @JvmStatic
    fun isDefaultUser(): Boolean = getUserHandle() == USER_SYSTEM
}
