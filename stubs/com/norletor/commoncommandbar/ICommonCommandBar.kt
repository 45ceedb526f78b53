// Stand-in for the device's command bar (host program): what an app can ask of the bar.
package com.norletor.commoncommandbar

import android.content.Context
import android.widget.RemoteViews
import com.norletor.commoncommandbar.buttons.ButtonInfo
import com.norletor.commoncommandbar.buttons.enums.ButtonState

interface ICommonCommandBar {
    fun addButton(buttonInfo: ButtonInfo)

    fun setButtonState(buttonId: String, state: ButtonState)

    fun setButtonVisibility(buttonId: String, visible: Boolean)

    fun setButtonRemoteViews(buttonId: String, remoteViews: RemoteViews)

    fun registerPersistent(context: Context, listener: ICommonCommandBarListener)

    fun registerPersistent(context: Context, listener: ICommonCommandBarPackageListener)

    fun registerPersistent(context: Context, listener: ICommonCommandBarStateChangeListener)

    /**
     * Drops every listener this manager registered with the given context.
     */
    fun unregisterPersistentListeners(context: Context)
}
