/*
 * Process-wide, in-memory list of package names whose foreground-service notifications
 * NotificationFilter still accepts, seeded with one browser package.
 */
package com.norletor.smartnotificationui.filtering

object WhiteListedForegroundServices {
    private val list = mutableListOf(
        "org.chromium.chrome"
    )

    fun addToWhitelist(packageName: String) {
        if (!isWhiteListed(packageName)) {
            list.add(packageName)
        }
    }

    fun isWhiteListed(packageName: String) = list.contains(packageName)
}
