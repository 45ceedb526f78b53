/*
 * Drives the account area of the notification drawer. At construction it picks a sign-in view, a
 * user view or no view, and for non-default users it subscribes both the user view and the
 * notifications button to a UserModel. Sign-in, sign-out and NFC navigation start here and hide
 * the drawer. A missing network, or an error reported through the silent message handler, reopens
 * the drawer with the error view. The error and warning views replace each other, and destroy
 * cancels a pending delayed hide and clears the model.
 */
package com.norletor.smartnotificationui.overlay.personalization

import android.content.Context
import android.os.Handler
import android.view.ViewGroup
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.commonframework.iqpro.SMARTIQProManager
import com.norletor.commonframework.nfc.NfcUi
import com.norletor.silentclient.SilentAction
import com.norletor.silentclient.SilentMessageHandler
import com.norletor.smartnotificationui.R
import com.norletor.smartnotificationui.overlay.ccb.NotificationsButton
import com.norletor.smartnotificationui.overlay.drawer.NotificationDrawer
import com.norletor.smartnotificationui.overlay.personalization.model.RegionModel
import com.norletor.smartnotificationui.overlay.personalization.model.UserModel
import com.norletor.smartnotificationui.overlay.personalization.view.BaseView
import com.norletor.smartnotificationui.overlay.personalization.view.ErrorView
import com.norletor.smartnotificationui.overlay.personalization.view.SignInView
import com.norletor.smartnotificationui.overlay.personalization.view.UserView
import com.norletor.smartnotificationui.overlay.personalization.view.WarningView
import com.norletor.smartnotificationui.utils.isNetworkConnected

class UserPanel(
        private val drawer: NotificationDrawer,
        notificationsButton: NotificationsButton,
        rootView: ViewGroup
) {

    private val context = rootView.context

    /**
     * Created without a looper argument, so it posts to the looper of the constructing thread,
     * which must have one.
     */
    private val uiHandler = Handler()
    private val silentMessageHandler = SilentMessageHandler()

    /**
     * Set only for non-default users and null otherwise, so destroy skips clearing it.
     */
    private var userModel: UserModel? = null

    /**
     * Null when a default user has the IQ Pro feature available and its launcher enabled; in that
     * case show does nothing.
     */
    private var userView: BaseView? = null

    private val errorView: ErrorView
    private val warningView: WarningView

    init {
        if (SMARTUserHandle.isDefaultUser()) {
            userView = if (SMARTIQProManager(context).isIQProFeatureAvailable()
                            && SMARTIQProManager(context).checkIQProLauncherEnabled()) {
                null
            } else SignInView(this, rootView, RegionModel.formatRegionText(context))
        } else {
            userView = UserView(this, rootView, RegionModel.formatRegionText(context))

            userModel = UserModel(context).also {
                it.subscribe(userView as UserView)
                it.subscribe(notificationsButton)
            }
        }
        errorView = ErrorView(this, rootView)
        warningView = WarningView(this, rootView)
        // Errors from the sign-in and sign-out flows started with this handler appear in the same
        // error view as the offline case.
        silentMessageHandler.setListener { errorCode, errorMessage, traceId ->
            showErrorView(errorCode, errorMessage, traceId)
        }

    }

    fun show() {
        userView?.show()
    }

    fun hide() {
        userView?.hide()
        errorView.hide()
        warningView.hide()
    }

    fun signIn() {
        if (!isNetworkConnected(context)) {
            val noInternetCode = context.resources.getString(R.string.error_no_internet_code)
            val noInternetMsg = context.resources.getString(R.string.error_no_internet)
            // A local connectivity failure has no trace id, so an empty one is passed.
            showErrorView(noInternetCode, noInternetMsg, "")
        } else {
            drawer.hide()
            errorView.hide()
            warningView.hide()
            // The drawer and both message views are hidden before the flow starts, so no earlier
            // message stays on screen.
            SilentAction.startSignIn(context, silentMessageHandler)
        }
    }

    fun signOut() {
        drawer.hide()
        SilentAction.startSignOut(context, silentMessageHandler)
    }

    fun openNfcApp(nfcScreen: NfcUi.Screen) {
        if (!isNetworkConnected(context)) {
            val noInternetCode = context.resources.getString(R.string.error_no_internet_code)
            val noInternetMsg = context.resources.getString(R.string.error_no_internet)
            showErrorView(noInternetCode, noInternetMsg, "")
        } else {
            // Hide the drawer after a short delay instead of immediately
            uiHandler.removeCallbacksAndMessages(null)
            uiHandler.postDelayed({
                drawer.hide()
            }, USER_PANEL_CLOSE_DELAY)
            NfcUi.navigate(context, nfcScreen)
        }
    }

    fun destroy() {
        // Drops a pending delayed hide so it cannot run after the panel is torn down.
        uiHandler.removeCallbacksAndMessages(null)
        userModel?.clear()
    }

    /**
     * Shows error view with the given code, message and trace id
     */
    fun showErrorView(code: String, message: String, traceId: String) {
        // The drawer is shown so the error is visible even if a flow hid it, and the warning is
        // hidden so only one message shows at a time.
        drawer.show()
        warningView.hide()
        errorView.showSignInError(code, message, traceId)
    }

    fun showWarningView(message: String) {
        drawer.show()
        errorView.hide()
        warningView.showWarningMessage(message)
    }


    companion object {
        private const val TAG = "UserPanel"
        private const val USER_PANEL_CLOSE_DELAY = 800L
    }

}
