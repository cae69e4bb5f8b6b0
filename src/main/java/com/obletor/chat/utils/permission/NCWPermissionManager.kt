/*
 * Holds one shared launcher for requesting several permissions and one pending pair of grant and
 * deny callbacks. registerLauncher must run on the activity before any request, because launcher
 * is lateinit and requestPermissions launches through it. The callback passed to registerLauncher
 * should forward the result map to handlePermissionResult, which runs the stored callback and then
 * clears it. Permissions that are already granted are filtered out, so the system prompt only asks
 * for the missing ones.
 */
package com.obletor.chat.utils.permission

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

/**
 * Utility class for managing permissions
 */
object NCWPermissionManager {

  private lateinit var launcher: ActivityResultLauncher<Array<String>>
  /**
   * Holds the grant callback and the optional deny callback of the latest pending request. A
   * second request made before the first result arrives overwrites the first pair.
   */
  private var permissionCallback: Pair<(() -> Unit), (() -> Unit)?>? = null

  /**
   * Register launcher for permission
   *
   * @param activity The activity to register the launcher on
   * @param callback The callback to be called after the permissions are granted or denied
   */
  fun registerLauncher(
    activity: ComponentActivity,
    callback: (Map<String, Boolean>) -> Unit,
  ) {
    launcher = activity.registerForActivityResult(
      ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
      callback(result)
    }
  }

  /**
   * Request permissions
   *
   * @param context The context
   * @param permissions The permissions to be requested
   * @param onGranted The callback to be called if the permissions are granted
   * @param onDenied The callback to be called if the permissions are denied
   */
  fun requestPermissions(
    context: Context,
    permissions: Array<String>,
    onGranted: () -> Unit,
    onDenied: (() -> Unit)? = null,
  ) {
    val permissionsToRequest = permissions.filter {
      ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
    }

    if (permissionsToRequest.isEmpty()) {
      onGranted()
    } else {
      permissionCallback = Pair(onGranted,onDenied)
      launcher.launch(permissionsToRequest.toTypedArray())
    }
  }

  /**
   * Handle permission result
   *
   * @param results The result of the permissions
   */
  fun handlePermissionResult(results: Map<String, Boolean>) {

    // Only the permissions that were actually requested appear in results. An empty map, from a
    // cancelled or interrupted request, counts as denied.
    val allGranted = results.isNotEmpty() && results.values.all { it }

    permissionCallback?.let { (onGranted,onDenied) ->
      if (allGranted) {
        onGranted()
      } else {
        onDenied?.invoke()
      }
    }

    // Reset the callback after handling the result
    permissionCallback = null
  }

  /**
   * Checks the current state without prompting the user. An empty array returns true.
   */
  fun arePermissionsGranted(context: Context, permissions: Array<String>): Boolean {
    return permissions.all { permission ->
      ContextCompat.checkSelfPermission(
        context,
        permission
      ) == PackageManager.PERMISSION_GRANTED
    }
  }

}
