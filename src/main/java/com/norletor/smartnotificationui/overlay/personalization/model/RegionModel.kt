/*
 * Builds the region caption for the account area, with the current region's name in bold.
 */
package com.norletor.smartnotificationui.overlay.personalization.model

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.smartnotificationui.R
import com.norletor.smartregionapi.SMARTRegionManager

internal object RegionModel {

    private fun getRegionName(context: Context): String {
        val smartRegionManager = SMARTRegionManager(context)
        // Looks up the display name of the current region; a region missing from the map yields an
        // empty string.
        return smartRegionManager.regionNames[smartRegionManager.region] ?: ""
    }

    fun formatRegionText(context: Context): CharSequence {
        val text = context.getString(when {
            SMARTUserHandle.isDefaultUser() -> R.string.region_text
            else -> R.string.region_text_signed_in
        })
        val region = getRegionName(context)
        val formattedText = String.format(text, region)
        return SpannableStringBuilder(formattedText).apply {
            // The placeholder's index in the template is where the region starts after formatting,
            // as long as nothing before it changes length. For example, "Region: %1$s" with
            // "Europe" gives start 8 and a bold span from 8 to 14. A template without "%1$s" gets
            // no bold.
            val start = text.indexOf("%1\$s")
            if (start != -1) {
                setSpan(StyleSpan(Typeface.BOLD), start, start + region.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }
}
