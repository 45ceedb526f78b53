// Stand-in for the device's command bar (host program): listener for the bar's own state.
package com.norletor.commoncommandbar;

import com.norletor.commoncommandbar.ipc.StateChangeEvent;

public interface ICommonCommandBarStateChangeListener {
    void onCommonCommandBarStateChange(StateChangeEvent stateChangeEvent);
}
