/*
 * Immutable snapshot of a user's name with optional large and small pictures.
 */
package com.norletor.smartnotificationui.overlay.personalization.model

import android.graphics.Bitmap

data class UserData(
    val userName: String,
    val bigPicture: Bitmap?,
    val smallPicture: Bitmap?
)
