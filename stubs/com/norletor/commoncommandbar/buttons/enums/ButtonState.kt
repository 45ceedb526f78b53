// Stand-in for the device's command bar (host program): how a bar button is drawn.
package com.norletor.commoncommandbar.buttons.enums

enum class ButtonState {
    BUTTON_STATE_NORMAL,
    BUTTON_STATE_TOGGLED
}
