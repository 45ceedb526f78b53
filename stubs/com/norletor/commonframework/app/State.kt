// Stand-in for the device maker's commonframework library: State, what happened to an app in an
// AppsManager.IAppsManagerListener.onAppStateChanged event.
package com.norletor.commonframework.app

enum class State {
    /** The package was newly installed. */
    INSTALLED,

    /** An installed package was replaced by a new version. */
    UPDATED,

    /** The package was removed. */
    DELETED
}
