// Stand-in for the device's command bar (host program): a button an app adds to the bar.
package com.norletor.commoncommandbar.buttons

import android.widget.RemoteViews

class ButtonInfo private constructor(
    val buttonId: String,
    val remoteViews: RemoteViews?
) {

    class ButtonInfoBuilder(private val buttonId: String) {
        private var remoteViews: RemoteViews? = null

        fun withRemoteViews(remoteViews: RemoteViews): ButtonInfoBuilder {
            this.remoteViews = remoteViews
            return this
        }

        fun build(): ButtonInfo = ButtonInfo(buttonId, remoteViews)
    }
}
