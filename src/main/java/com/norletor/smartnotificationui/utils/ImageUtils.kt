/*
 * Decodes, scales, rounds, loads and saves bitmaps. The wallpaper path opens a content or file URI
 * and decodes it. It scales the image to the display width and a height taken from a dimension
 * resource, then wraps it in a drawable that tiles in both directions. Every loader, the saver and
 * the rounding step catch any Throwable, log it and return null or false rather than throwing.
 */
package com.norletor.smartnotificationui.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.util.Log
import android.view.WindowManager

import com.norletor.smartnotificationui.R

import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL

object ImageUtils {
    private const val TAG = "ImageUtils"

    fun processWallpaper(
            context: Context,
            wallpaperUri: Uri
    ): BitmapDrawable {
        // If decoding fails, the result is null and the drawable is created with no bitmap, so the
        // call itself does not fail.
        val bitmap = decodeUri(context, wallpaperUri)
        val screenSize = getScreenSize(context)
        val drawable =
                BitmapDrawable(
                        context.getResources(),
                        bitmap?.let { scaleImage(it, screenSize.x, screenSize.y) }
                )

        drawable.setTileModeXY(
            Shader.TileMode.REPEAT,
            Shader.TileMode.REPEAT
        )
        return drawable
    }

    private fun decodeUri(context: Context, wallpaperUri: Uri): Bitmap? {
        val bitmapOptions = BitmapFactory.Options()
        bitmapOptions.inJustDecodeBounds = false

        var result: Bitmap? = null
        try {
            // use closes the stream afterwards, and a null stream from an unsupported scheme makes
            // decodeStream return null.
            openUriStream(context, wallpaperUri).use { stream ->
                Log.d(TAG, "Open uri: '" + wallpaperUri + "' stream: " + stream)
                result = BitmapFactory.decodeStream(stream, null, bitmapOptions)
            }
        } catch (e: Throwable) {
            // Catching Throwable also covers out-of-memory errors from large images, which end in
            // a null result.
            Log.e(TAG, "decodeUriAndScaleDown ", e)
        }
        return result
    }

    private fun openUriStream(context: Context, uri: Uri): InputStream? {
        // Only content and file URIs are opened, through the content resolver, and other schemes
        // return no stream.
        return if (uri.getScheme() == "content" || uri.getScheme() == "file") {
            val resolver = context.getContentResolver()
            resolver.openInputStream(uri)
        } else {
            Log.e(TAG, "The scheme is not supported: $uri")
            null
        }
    }


    fun getScreenSize(context: Context): Point {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.getDefaultDisplay()
        val size = Point()
        display.getSize(size)
        // The display's height is overwritten by the screen_height dimension, truncated to an int,
        // so only the width comes from the display.
        size.y =  context.getResources().getDimension(R.dimen.screen_height).toInt()
        return size
    }

    fun loadImage(uri: Uri): Bitmap? {
        return try {
            // The connection stream and its buffered wrapper are both closed after decoding, and
            // network or decode errors end in null.
            val conn = URL(uri.toString()).openConnection()
            conn.connect()
            conn.inputStream.use { input ->
                BufferedInputStream(input).use { inputStream ->
                    BitmapFactory.decodeStream(
                            inputStream
                    )
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "loadImage $uri:", e)
            null
        }
    }

    fun loadImage(path: String): Bitmap? {
        return try {
            BufferedInputStream(FileInputStream(path)).use { buf ->
                BitmapFactory.decodeStream(buf)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "loadImage $path:", e)
            null
        }
    }

    fun loadImage(context: Context, id: Int): Bitmap? {
        return try {
            // Rasterizes the drawable at its intrinsic size. A drawable without an intrinsic size
            // reports -1, so createBitmap throws and the result is null.
            val drawable = context.getDrawable(id)
            drawable?.let {
                val outputBitmap = Bitmap.createBitmap(
                        it.intrinsicWidth,
                        it.intrinsicHeight,
                        Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(outputBitmap)
                it.setBounds(0, 0, canvas.width, canvas.height)
                it.draw(canvas)
                // Returns from loadImage itself, so the trailing null is reached only when no
                // drawable was found.
                return outputBitmap
            }
            null
        } catch (e: Throwable) {
            Log.e(TAG, "loadImage $id:", e)
            null
        }
    }

    fun saveImage(path: String, bitmap: Bitmap): Boolean {
        return try {
            // PNG is lossless, so the quality argument has no effect, and the result is compress's
            // own success flag.
            FileOutputStream(path).use { output ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "saveImage $path:", e)
            false
        }
    }

    fun scaleImage(bitmap: Bitmap, w: Int, h: Int): Bitmap {
        // The aspect ratio is not kept, and the bitmap is stretched to exactly w by h.
        return Bitmap.createScaledBitmap(bitmap, w, h, true)
    }

    fun roundImage(bitmap: Bitmap): Bitmap? {
        return try {
            val outputBitmap =
                    Bitmap.createBitmap(
                            bitmap.width,
                            bitmap.height,
                            Bitmap.Config.ARGB_8888
                    )
            val canvas = Canvas(outputBitmap)
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            var paint: Paint
            paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = Color.WHITE
            paint.style = Paint.Style.FILL
            // An opaque white ellipse that fills the bounds serves as the mask, so a non-square
            // image comes out as an oval rather than a circle.
            canvas.drawOval(
                    RectF(
                            0f, 0f, outputBitmap.width.toFloat(),
                            outputBitmap.height.toFloat()
                    ), paint
            )
            paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = Color.BLACK
            paint.style = Paint.Style.FILL
            // SRC_IN draws source pixels only where the mask already has alpha, which leaves the
            // corners outside the ellipse transparent.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(bitmap, 0f, 0f, paint)
            outputBitmap
        } catch (e: Throwable) {
            Log.e(TAG, "roundImage:", e)
            null
        }
    }

}
