/*
 * Keeps the user's name and avatar pictures current and pushes each new value to registered
 * listeners. It first emits whatever the disk cache holds, then one value per user info from the
 * user service. Cache reads and image work run on the io scheduler, while userData is assigned and
 * listeners are notified on the main thread. Each processed user info is written back to the
 * cache, so the next start begins from the last known state. clear() ends the stream and drops all
 * listeners.
 */
package com.norletor.smartnotificationui.overlay.personalization.model

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import com.norletor.smartnotificationui.R
import com.norletor.smartnotificationui.overlay.personalization.UserDataListener
import com.norletor.smartnotificationui.utils.ImageUtils
import com.norletor.userserviceclient.UserInfo
import com.norletor.userserviceclient.UserServiceConnection
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.HashSet

class UserModel(private val context: Context) {
    /**
     * Fallback for every missing picture, whether the service gives no avatar, loading or rounding
     * fails, or a cache file can't be read.
     */
    private val defaultAvatar = ImageUtils.loadImage(context, R.drawable.ic_guest_avatar)
    private val defaultName = context.getString(R.string.default_name)
    private val userDataListeners = HashSet<UserDataListener>()
    private var userData: UserData? = null
    private var userInfoDisposable: Disposable? = null

    init {
        UserServiceConnection.initUserServiceConnection(context.applicationContext)

        // Emits one value and completes; concat needs it to complete before it subscribes to the
        // service stream.
        val cached = Observable
            .fromCallable { loadCache() }
            .subscribeOn(Schedulers.io())

        // processUserInfo decodes images and writes files, so flatMap moves it off the main thread
        // onto io.
        val updated = UserServiceConnection.getInstance().userInfoSubject
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(Schedulers.io())
            .flatMap { info -> Observable.fromCallable { processUserInfo(info) } }

        // concat keeps order: the cached value always arrives before any fresh one, so stale cache
        // data can never overwrite newer service data.
        userInfoDisposable = Observable
            .concat(cached, updated)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { data ->
                userData = data
                notifyUserDataListeners()
            }
            .doOnError { throwable -> Log.e(TAG, "userInfoDisposable", throwable) }
            // The error consumer keeps the logged error from RxJava's global handler.
            .subscribe({}, {})
    }

    /**
     * A late subscriber is given the current data at once. HashSet ignores a listener added twice,
     * so it is notified once per update.
     */
    fun subscribe(listener: UserDataListener) {
        userData?.let(listener::onUpdate)
        userDataListeners.add(listener)
    }

    fun unsubscribe(listener: UserDataListener) {
        userDataListeners.remove(listener)
    }

    /**
     * Does nothing while no data has arrived yet.
     */
    private fun notifyUserDataListeners() {
        userData?.let { data -> userDataListeners.forEach { it.onUpdate(data) } }
    }

    /**
     * The chain is built only in init, so a cleared model never receives updates again.
     */
    fun clear() {
        userInfoDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
        userInfoDisposable = null
        userDataListeners.clear()
    }

    /**
     * Example: if rounding returns null, both pictures fall back to defaultAvatar; if only scaling
     * throws, the rounded picture is kept and the small one falls back.
     */
    private fun processUserInfo(userInfo: UserInfo): UserData {
        var profilePicture: Bitmap? = null
        var smallProfilePicture: Bitmap? = null

        if (userInfo.userAvatar != null) {
            try {
                val avatarUri = Uri.parse(userInfo.userAvatar)
                val loadedPicture = ImageUtils.loadImage(avatarUri)
                // The big picture is the rounded avatar, the small one its scaled copy
                loadedPicture?.let {
                    it.let(ImageUtils::roundImage)?.let { roundedProfilePicture ->
                        profilePicture = roundedProfilePicture
                        try {
                            val miniAvatarSide = context.resources.getDimensionPixelSize(R.dimen.ccb_image_size)
                            ImageUtils.scaleImage(roundedProfilePicture, miniAvatarSide, miniAvatarSide)?.let { scaledProfilePicture ->
                                smallProfilePicture = scaledProfilePicture
                            }
                        } catch (ex: Throwable) {
                            Log.e(TAG, "processUserInfo:", ex)
                        }
                    }
                }
            } catch (ex: Throwable) {
                Log.e(TAG, "processUserInfo:", ex)
            }
        }

        // Defaults are cached too, so a missing name or avatar is stored as defaultName or
        // defaultAvatar.
        return UserData(
            userInfo.userName ?: defaultName,
            profilePicture ?: defaultAvatar,
            smallProfilePicture ?: defaultAvatar,
        ).also {
            saveCache(it)
        }
    }

    /**
     * A missing or unreadable file yields defaultAvatar.
     */
    private fun loadCachedAvatar(imageName: String) =
        ImageUtils.loadImage(getFilePath(imageName)) ?: defaultAvatar

    private fun saveCachedAvatar(imageName: String, avatar: Bitmap?) {
        avatar?.let { ImageUtils.saveImage(getFilePath(imageName), it) }
    }

    private fun loadCache(): UserData {
        val userName = context.getSharedPreferences(USER_PREFERENCES_FILE, Context.MODE_PRIVATE)
            .getString(USER_NAME_KEY, null) ?: defaultName
        return UserData(
            userName,
            loadCachedAvatar(BIG_IMAGE),
            loadCachedAvatar(SMALL_IMAGE),
        )
    }

    private fun saveCache(userData: UserData) {
        context.getSharedPreferences(USER_PREFERENCES_FILE, Context.MODE_PRIVATE)
            .edit()
            .putString(USER_NAME_KEY, userData.userName)
            .apply()

        saveCachedAvatar(BIG_IMAGE, userData.bigPicture)
        saveCachedAvatar(SMALL_IMAGE, userData.smallPicture)
    }

    /**
     * Files sit in the app's data directory under fixed names, so each save replaces the previous
     * avatar.
     */
    private fun getFilePath(fileName: String) = "${context.dataDir}/$fileName"

    companion object {
        private const val TAG = "UserModel"
        private const val USER_PREFERENCES_FILE = "user_info"
        private const val USER_NAME_KEY = "user_name"
        private const val BIG_IMAGE = "big_avatar.png"
        private const val SMALL_IMAGE = "small_avatar.png"
    }
}
