/*
 * Names the actions that can be taken on notifications and toasts.
 */
package com.norletor.smartnotificationui.utils

enum class NotificationAction {
    SWIPE,
    CLICK,
    ACTION_1,
    ACTION_2,
    ACTION_3,
    START_TOAST_TIMER,
    REMOVE_ALL_TOASTS,
    DEBUG_CLICK
}
