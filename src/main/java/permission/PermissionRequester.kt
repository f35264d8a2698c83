/*
 * Wraps the registry-based permission request in a builder: with() binds an activity,
 * permissions() stores the list and request() registers a one-shot launcher, launches it and later
 * splits the answer into granted and denied lists for the callback. The launcher is keyed by a
 * counter shared by all instances, so several requests can be registered at once. gotoSettings
 * stands apart and only opens the system page for this package.
 */
package permission

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicInteger

/**
 * Asks the system for runtime permissions and reports the answer through [PermissionCallback]:
 * onGranted with the granted ones (all = every one granted), then onDenied with the refused ones.
 */
class PermissionRequester private constructor(private val activity: ComponentActivity) {
    /**
     * Read again when the result arrives, not copied at request time.
     */
    private var permissions = arrayOf<String>()

    fun permissions(permissions: Array<String>): PermissionRequester {
        this.permissions = permissions
        return this
    }

    fun request(callback: PermissionCallback) {
        // Each call gets a fresh key such as permission_request_0, then permission_request_1, so a
        // second request never reuses a registration still waiting for its answer.
        val key = "permission_request_" + nextKey.getAndIncrement()
        var launcher: androidx.activity.result.ActivityResultLauncher<Array<String>>? = null
        // Registering on the registry directly, not through registerForActivityResult, ties the
        // launcher to no lifecycle, so it may be made at any time but must be unregistered by
        // hand.
        launcher = activity.activityResultRegistry.register(key, ActivityResultContracts.RequestMultiplePermissions()) { result ->
            launcher?.unregister()
            // A permission counts as granted if the result map says so or the system already
            // reports it held. This also covers permissions missing from the map.
            val granted = permissions.filter { result[it] == true || isGranted(it) }.toMutableList()
            val denied = permissions.filterNot { it in granted }.toMutableList()
            if (granted.isNotEmpty()) callback.onGranted(granted, denied.isEmpty())
            if (denied.isNotEmpty()) {
                // never is true when at least one denied permission gets false from
                // shouldShowRequestPermissionRationale. With CAMERA denied and its rationale
                // false, onDenied gets never = true.
                val never = denied.any { !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
                callback.onDenied(denied, never)
            }
        }
        launcher.launch(permissions)
    }

    private fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    companion object {
        /**
         * Shared by every requester, so keys stay unique across activities.
         */
        private val nextKey = AtomicInteger()

        fun with(activity: ComponentActivity) = PermissionRequester(activity)

        /** Opens the app's page in the system settings, where refused permissions can be granted. */
        fun gotoSettings(activity: android.app.Activity, permissions: List<String?>) {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
            activity.startActivity(intent)
        }
    }
}
