/*
 * The three allowance states with their string forms. fromValue maps a stored string back by
 * exact, case-sensitive comparison: "pending" gives Pending, but "Pending" throws
 * IllegalStateException.
 */
package com.norletor.smartnotificationui.notificationAllowance

enum class NotificationAllowanceState(val value: String) {
    Allowed("allowed"),
    NotAllowed("notAllowed"),
    Pending("pending");

    companion object {
        fun fromValue(value: String): NotificationAllowanceState {
            for (state in values()) {
                if (state.value == value) {
                    return state
                }
            }
            throw IllegalStateException("Can not parse Notification Allowance state with value: $value")
        }
    }
}
