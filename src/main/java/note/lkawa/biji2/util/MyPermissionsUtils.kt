/*
 * Asks for several runtime permissions in one request through the activity's result registry; the
 * listener runs only when every requested permission comes back granted, and nothing runs
 * otherwise.
 */
package note.lkawa.biji2.util

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions

object MyPermissionsUtils {
    interface HavePermissionListener {
        fun havePermission()
    }

    /** Calls havePermission() once the user has granted all the permissions. */
    fun requestPermissionsTurn(activity: ComponentActivity, listener: HavePermissionListener, vararg permissions: String) {
        activity.activityResultRegistry.register("permissions", RequestMultiplePermissions()) { granted ->
            if (permissions.all { granted[it] == true }) listener.havePermission()
        }.launch(arrayOf(*permissions))
    }
}
