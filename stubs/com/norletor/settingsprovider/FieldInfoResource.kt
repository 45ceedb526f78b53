// Stand-in for the device's settings-provider library: a field whose texts and icon are resources.
package com.norletor.settingsprovider

/**
 * Texts are string resource ids of the provider's app (0 means none). The icon is either a
 * drawable id of that app, or a drawable named iconName in package iconPackage.
 */
class FieldInfoResource(
    id: String,
    type: Type,
    val titleRes: Int,
    val catalogRes: Int = 0
) : FieldInfo(id, type) {

    @Volatile
    var summaryRes: Int = 0
        private set

    @Volatile
    var iconRes: Int = 0
        private set

    @Volatile
    var iconPackage: String? = null
        private set

    @Volatile
    var iconName: String? = null
        private set

    fun withSummary(summaryRes: Int): FieldInfoResource {
        this.summaryRes = summaryRes
        return this
    }

    fun withIconResource(iconRes: Int): FieldInfoResource {
        this.iconRes = iconRes
        return this
    }

    fun withIconResource(packageName: String, resourceName: String): FieldInfoResource {
        iconPackage = packageName
        iconName = resourceName
        return this
    }
}
