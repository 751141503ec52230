// Stand-in for Flutter's PluginRegistry: the permission-result callback that an activity hands to plugins.
package io.flutter.plugin.common;

/**
 * Flutter's interface holds more listener types.
 */
public interface PluginRegistry {
    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
