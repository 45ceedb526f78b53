// Stand-in for the device's command bar (host program): listener for button tap events.
package com.norletor.commoncommandbar;

import com.norletor.commoncommandbar.ipc.ButtonEvent;

public interface ICommonCommandBarListener {
    /**
     * A tap on a bar button, or the "none" event (CommonCommandBarManager.BUTTON_ID_NONE) when the
     * user taps the bar outside any button.
     */
    void onButtonEvent(ButtonEvent event);
}
