// Stand-in for the device's command bar (host program): a tap event sent to the app's listener.
package com.norletor.commoncommandbar.ipc

data class ButtonEvent(val buttonId: String)
