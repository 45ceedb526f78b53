// Stand-in for the device's user account service client: no service is bound; a run pushes the
// user the service would send, and it reaches the app through userInfoSubject.
package com.norletor.userserviceclient

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import io.reactivex.subjects.BehaviorSubject
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicInteger

class UserServiceConnection private constructor() {

    /**
     * Emits each user the service sends; a new subscriber gets the latest one at once.
     */
    val userInfoSubject: BehaviorSubject<UserInfo> = BehaviorSubject.create()

    companion object {
        @Volatile
        private var instance: UserServiceConnection? = null

        private val avatarCount = AtomicInteger()

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun initUserServiceConnection(context: Context) {
            getInstance()
        }

        @JvmStatic
        fun getInstance(): UserServiceConnection =
            instance ?: synchronized(this) {
                instance ?: UserServiceConnection().also { instance = it }
            }

        /**
         * The service sends this user (on the caller's thread).
         */
        @JvmStatic
        fun pushUser(userInfo: UserInfo) {
            getInstance().userInfoSubject.onNext(userInfo)
        }

        /**
         * Saves the avatar as a PNG file in the context's cache dir and sends the user with its
         * file:// URL.
         */
        @JvmStatic
        fun pushUser(context: Context, userName: String?, avatar: Bitmap) {
            val file = File(context.cacheDir, "user_avatar_${avatarCount.incrementAndGet()}.png")
            FileOutputStream(file).use { avatar.compress(Bitmap.CompressFormat.PNG, 100, it) }
            pushUser(UserInfo(userName, Uri.fromFile(file).toString()))
        }

        /**
         * Forgets the connection and the last user; apps subscribed to the old subject get nothing
         * more.
         */
        @JvmStatic
        fun reset() {
            instance = null
        }
    }
}
