// Stand-in for the device's command bar (host program): the app-side manager plus a plain,
// process-wide bar that keeps the added buttons and that a run drives from the companion methods.
package com.norletor.commoncommandbar

import android.content.Context
import android.widget.RemoteViews
import com.norletor.commoncommandbar.buttons.ButtonInfo
import com.norletor.commoncommandbar.buttons.enums.ButtonState
import com.norletor.commoncommandbar.ipc.ButtonEvent
import com.norletor.commoncommandbar.ipc.StateChangeEvent
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Every manager talks to the same bar. Listeners are called at once on the caller's thread, so a
 * run drives the bar from the main thread.
 */
class CommonCommandBarManager(private val context: Context) : ICommonCommandBar {

    override fun addButton(buttonInfo: ButtonInfo) {
        synchronized(buttons) {
            buttons[buttonInfo.buttonId] = BarButton(buttonInfo)
        }
    }

    override fun setButtonState(buttonId: String, state: ButtonState) {
        getButton(buttonId)?.state = state
    }

    override fun setButtonVisibility(buttonId: String, visible: Boolean) {
        getButton(buttonId)?.visible = visible
    }

    /**
     * The bar keeps the object it is given; an app that reuses one RemoteViews sees its later
     * changes here too.
     */
    override fun setButtonRemoteViews(buttonId: String, remoteViews: RemoteViews) {
        getButton(buttonId)?.remoteViews = remoteViews
    }

    override fun registerPersistent(context: Context, listener: ICommonCommandBarListener) {
        registrations.add(Registration(this, context, listener))
    }

    override fun registerPersistent(context: Context, listener: ICommonCommandBarPackageListener) {
        registrations.add(Registration(this, context, listener))
    }

    override fun registerPersistent(context: Context, listener: ICommonCommandBarStateChangeListener) {
        registrations.add(Registration(this, context, listener))
    }

    override fun unregisterPersistentListeners(context: Context) {
        registrations.removeAll { it.owner === this && it.context === context }
    }

    /**
     * A button as the bar shows it.
     */
    class BarButton(val info: ButtonInfo) {
        val buttonId: String get() = info.buttonId
        @Volatile var remoteViews: RemoteViews? = info.remoteViews
        @Volatile var state: ButtonState? = null
        @Volatile var visible: Boolean = true
    }

    private class Registration(
        val owner: CommonCommandBarManager,
        val context: Context,
        val listener: Any
    )

    companion object {
        const val BUTTON_ID_NONE = "button_id_none"

        private val buttons = LinkedHashMap<String, BarButton>()
        private val registrations = CopyOnWriteArrayList<Registration>()

        @JvmStatic
        fun getButton(buttonId: String): BarButton? = synchronized(buttons) { buttons[buttonId] }

        /**
         * Taps a button: its listeners get a ButtonEvent with that id. An added button that is
         * hidden, or an id that was never added, cannot be tapped and nothing is sent (returns
         * false). BUTTON_ID_NONE is always sent.
         */
        @JvmStatic
        fun pressButton(buttonId: String): Boolean {
            if (buttonId != BUTTON_ID_NONE && getButton(buttonId)?.visible != true) return false
            val event = ButtonEvent(buttonId)
            registrations.forEach { (it.listener as? ICommonCommandBarListener)?.onButtonEvent(event) }
            return true
        }

        @JvmStatic
        fun changeState(event: StateChangeEvent) {
            registrations.forEach {
                (it.listener as? ICommonCommandBarStateChangeListener)?.onCommonCommandBarStateChange(event)
            }
        }

        @JvmStatic
        fun changeActivePackage(packageName: String) {
            registrations.forEach {
                (it.listener as? ICommonCommandBarPackageListener)?.onActivePackageChanged(packageName)
            }
        }

        /**
         * Empties the bar between runs.
         */
        @JvmStatic
        fun reset() {
            synchronized(buttons) { buttons.clear() }
            registrations.clear()
        }
    }
}
