// Stand-in for the device's command bar (host program): listener for the active package.
package com.norletor.commoncommandbar;

public interface ICommonCommandBarPackageListener {
    void onActivePackageChanged(String packageName);
}
