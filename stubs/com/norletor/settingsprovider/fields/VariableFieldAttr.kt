// Stand-in for the device's settings-provider library: field attributes that can change after a
// field is added, each with its own change URI (see SettingsContract.fieldAttrUri).
package com.norletor.settingsprovider.fields

enum class VariableFieldAttr(val path: String) {
    Flags("flags"),
    Summary("summary")
}
