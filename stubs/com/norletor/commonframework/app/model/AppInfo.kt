// Stand-in for the device maker's commonframework library: AppInfo, an app as AppsManager reports
// it: the package with its notifications-enabled flag, and what happened to it (state).
package com.norletor.commonframework.app.model

import com.norletor.commonframework.app.State

data class AppInfo(
    val app: App,
    val state: State
) {
    data class App(
        val packageName: String,
        val areNotificationsEnabled: Boolean
    )
}
