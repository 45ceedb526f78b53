// Stand-in for the device's wallpaper service client: which form of the wallpaper.
package com.norletor.wallpapers.api

enum class Which {
    ORIGINAL,
    BLURRED
}
