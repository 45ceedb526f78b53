// Stand-in for the device's hidden platform class android.content.SMARTPackageManagerUtils, which
// tells the device maker's own ("smart") apps apart from other apps by package name alone.
// Rule used here:
//   - a smart app is any package whose name starts with "com.norletor.";
//   - isCoreSmartApp: every smart app;
//   - isSupportedNonUISmartAppForNotificationCenter: a smart app whose last package-name segment
//     ends with "service" (for example com.norletor.updateservice), i.e. a background app with no
//     UI of its own whose notifications the notification center still shows.
// A null package name is never a smart app.
package android.content;

public final class SMARTPackageManagerUtils {

    public static final String SMART_PACKAGE_PREFIX = "com.norletor.";

    private static final String NON_UI_SUFFIX = "service";

    private SMARTPackageManagerUtils() {
    }

    public static boolean isCoreSmartApp(String packageName) {
        return packageName != null
                && packageName.startsWith(SMART_PACKAGE_PREFIX)
                && packageName.length() > SMART_PACKAGE_PREFIX.length();
    }

    public static boolean isSupportedNonUISmartAppForNotificationCenter(String packageName) {
        if (!isCoreSmartApp(packageName)) {
            return false;
        }
        String lastSegment = packageName.substring(packageName.lastIndexOf('.') + 1);
        return lastSegment.endsWith(NON_UI_SUFFIX);
    }
}
