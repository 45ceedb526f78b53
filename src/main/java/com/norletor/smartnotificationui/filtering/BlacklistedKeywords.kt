/*
 * Parses a JSON array of keyword objects once, at construction, then reports whether a text
 * contains any of them. Both sides are lowercased, so the match ignores case.
 */
package com.norletor.smartnotificationui.filtering

import com.norletor.smartnotificationui.notificationAllowance.logDebug
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

class BlacklistedKeywords(jsonFileString: String) {

    private val keywords = mutableListOf<Keyword>()

    init {
        logDebug(
            TAG,
            "BlacklistedKeywords initiated. Loaded JSON: $jsonFileString"
        )
        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        val type = Types.newParameterizedType(List::class.java, Keyword::class.java)
        val adapter: JsonAdapter<List<Keyword>> = moshi.adapter(type)
        // A JSON null gives a null list, which leaves keywords empty, so isAnyIn then returns
        // false for every input. Malformed JSON makes fromJson throw.
        val list = adapter.fromJson(jsonFileString)
        list?.let { keywords.addAll(it) }
    }

    fun isAnyIn(contentString: String): Boolean {
        // This is a substring match, not a whole-word one: the keyword "win" matches "Winter
        // sale", because "winter sale" contains "win".
        return keywords.any { k -> contentString.lowercase().contains(k.lowercaseValue) }
            .also { result ->
                if (result)
                    logDebug(
                        TAG,
                        "String contains blacklisted keywords. \nThe string: $contentString"
                    )
            }
    }

    data class Keyword(val value: String) {
        /**
         * Lowercased once for each keyword, so isAnyIn does not lowercase the keyword again on
         * every check.
         */
        val lowercaseValue: String = value.lowercase()
    }
}

private const val TAG = "BlacklistedKeywords"
