// Stand-in for the device's wallpaper service client: a plain, process-wide wallpaper holder. A
// run sets the wallpaper (bitmaps saved as PNG files, or uris) and observing apps are told.
package com.norletor.wallpapers.api

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * A handle bound to the context it was got for. startObserving registers that context as the
 * listener when it implements WallpaperListener (as a service does), and stopObserving removes it.
 */
class WallpaperApi private constructor(private val context: Context) {

    fun startObserving() {
        val listener = context as? WallpaperListener ?: return
        if (listeners.none { it === listener }) listeners.add(listener)
    }

    fun stopObserving() {
        listeners.removeAll { it === context }
    }

    /**
     * The current wallpaper in that form, or the default one when none is set.
     */
    fun getWallpaper(which: Which): Uri = current[which] ?: getDefaultWallpaper(which)

    /**
     * A plain-colour PNG file in the cache dir.
     */
    fun getDefaultWallpaper(which: Which): Uri {
        val file = File(context.cacheDir, "wallpaper_default_${which.name.lowercase()}.png")
        if (!file.exists()) {
            val bitmap = Bitmap.createBitmap(DEFAULT_WIDTH, DEFAULT_HEIGHT, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(if (which == Which.BLURRED) Color.DKGRAY else Color.GRAY)
            save(bitmap, file)
        }
        return Uri.fromFile(file)
    }

    companion object {
        private const val DEFAULT_WIDTH = 64
        private const val DEFAULT_HEIGHT = 36

        private val listeners = CopyOnWriteArrayList<WallpaperListener>()
        private val current = ConcurrentHashMap<Which, Uri>()
        private val fileCount = AtomicInteger()

        @JvmStatic
        fun getApi(context: Context): WallpaperApi = WallpaperApi(context)

        /**
         * Saves the given bitmaps as PNG files in the context's cache dir, makes them the current
         * wallpaper and tells the observers. A null bitmap sets that form back to the default.
         */
        @JvmStatic
        fun setWallpaper(context: Context, original: Bitmap?, blurred: Bitmap?) {
            val originalUri = original?.let { saveNew(context, it, Which.ORIGINAL) }
            val blurredUri = blurred?.let { saveNew(context, it, Which.BLURRED) }
            setWallpaperUris(originalUri, blurredUri)
        }

        /**
         * Makes these uris the current wallpaper (null: the default) and tells the observers, on
         * the caller's thread.
         */
        @JvmStatic
        fun setWallpaperUris(original: Uri?, blurred: Uri?) {
            put(Which.ORIGINAL, original)
            put(Which.BLURRED, blurred)
            listeners.forEach { it.onWallpaperChanged(original, blurred) }
        }

        @JvmStatic
        fun reset() {
            listeners.clear()
            current.clear()
        }

        private fun put(which: Which, uri: Uri?) {
            if (uri == null) current.remove(which) else current[which] = uri
        }

        private fun saveNew(context: Context, bitmap: Bitmap, which: Which): Uri {
            val name = "wallpaper_${which.name.lowercase()}_${fileCount.incrementAndGet()}.png"
            val file = File(context.cacheDir, name)
            save(bitmap, file)
            return Uri.fromFile(file)
        }

        private fun save(bitmap: Bitmap, file: File) {
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
