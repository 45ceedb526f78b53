/*
 * Maps settings provider URIs to NotificationSettingsUriContentId entries. The matcher knows two
 * paths under one authority, and each path is registered with its enum entry's code.
 */
package com.norletor.smartnotificationui.settings

import android.content.UriMatcher
import android.net.Uri

private const val AUTHORITY = "com.norletor.smartnotificationui.settings.NotificationsSettingsProvider"

private const val ENABLE_NOTIFICATIONS = "enable_notifications"

private const val DO_NOT_DISTURB_MODE = "do_not_disturb_mode"

object NotificationSettingsUriMatcher {
    
    private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(
            AUTHORITY,
            ENABLE_NOTIFICATIONS,
            NotificationSettingsUriContentId.EnableNotifications.value
        )
        addURI(
            AUTHORITY,
            DO_NOT_DISTURB_MODE,
            NotificationSettingsUriContentId.DoNotDisturbMode.value
        )
    }
    
    /**
     * For an unmatched URI the matcher returns UriMatcher.NO_MATCH (-1), which fromValue maps to
     * NotFound instead of throwing.
     */
    fun match(uri: Uri) = NotificationSettingsUriContentId.fromValue(uriMatcher.match(uri))
}
