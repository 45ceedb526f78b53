/*
 * Asset file name that JsonUtils reads the word list from.
 */
package com.norletor.smartnotificationui.utils

internal const val JSONName = "blacklisted_words.json"
