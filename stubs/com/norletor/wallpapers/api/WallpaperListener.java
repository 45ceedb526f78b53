// Stand-in for the device's wallpaper service client: told when the wallpaper changes. A null
// uri means that form is back to the default wallpaper.
package com.norletor.wallpapers.api;

import android.net.Uri;

public interface WallpaperListener {
    void onWallpaperChanged(Uri originalWallpaper, Uri blurredWallpaper);
}
