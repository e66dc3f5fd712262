/*
 * Reports whether a runtime permission is granted to the given activity.
 */
package com.valvirix.sactin.Common

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object PermissionUtil {
    fun hasPermission(activity: Activity?, permission: String): Boolean {
        // Short-circuits, so a null activity returns false without asking the system.
        return activity != null && ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
    }
}
