/*
 * Sorts presentation app models by app name regardless of case, lowercasing both names in the
 * given locale before comparing them.
 */
package com.norletor.smartnotificationui.settings

import java.util.Comparator
import java.util.Locale

import kotlin.comparisons.compareValues

internal class AppNameComparator(
    private val currentLocale: Locale
) : Comparator<NotificationsSettingsProvider.PresentationAppModel> {

    /**
     * Names that differ only in letter case compare as equal and return zero.
     */
    override fun compare(
        first: NotificationsSettingsProvider.PresentationAppModel,
        second: NotificationsSettingsProvider.PresentationAppModel
    ): Int = compareValues(
        first.appName.lowercase(currentLocale),
        second.appName.lowercase(currentLocale)
    )
}
