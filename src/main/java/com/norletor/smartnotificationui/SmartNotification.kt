/*
 * Sealed notification base; post time defaults to getSystemBootTimestamp() unless a subclass
 * overrides it.
 */
package com.norletor.smartnotificationui

import com.norletor.smartnotificationui.utils.getSystemBootTimestamp

sealed class SmartNotification {

    open var latestPostTime: Long = getSystemBootTimestamp()

    abstract fun getGroupId(): String?
}
