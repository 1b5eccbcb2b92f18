/*
 * Wraps one runtime permission request: requestPermissions stores the names, and onResult
 * registers a one-off launcher, launches it, and unregisters it once the answer arrives.
 */
package app.permission.request

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.atomic.AtomicInteger

/** Asks the system for runtime permissions on behalf of an activity and hands back the result. */
class PermissionRequester(private val activity: FragmentActivity) {
    private var permissions: Array<String> = emptyArray()

    fun requestPermissions(vararg permissions: String): PermissionRequester {
        this.permissions = arrayOf(*permissions)
        return this
    }

    fun onResult(block: (Result) -> Unit) {
        // Declared before register so the callback can refer to it and unregister itself.
        var launcher: ActivityResultLauncher<Array<String>>? = null
        // Registered on the registry without a lifecycle owner, under a key unique across all
        // instances.
        launcher = activity.activityResultRegistry.register(
            "permission_request_" + nextKey.getAndIncrement(),
            ActivityResultContracts.RequestMultiplePermissions()
        ) { results ->
            launcher?.unregister()
            // An empty result map counts as denied, as does any single refusal.
            block(Result(results.isNotEmpty() && results.values.all { it }))
        }
        launcher.launch(permissions)
    }

    class Result(val granted: Boolean)

    companion object {
        private val nextKey = AtomicInteger()
    }
}
