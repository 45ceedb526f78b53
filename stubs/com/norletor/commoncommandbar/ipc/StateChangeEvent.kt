// Stand-in for the device's command bar (host program): the bar's visibility state.
package com.norletor.commoncommandbar.ipc

data class StateChangeEvent(
    val visible: Boolean,
    val minimizable: Boolean = false
)
