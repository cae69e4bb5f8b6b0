/*
 * Tells whether the device looks rooted: a build signed with test keys or an su binary in one of
 * the usual places.
 */
package com.obletor.chat.utils

import android.os.Build
import java.io.File

internal object NCWRootChecker {

    private val SU_PATHS = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk",
        "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su"
    )

    fun isRooted(): Boolean =
        Build.TAGS?.contains("test-keys") == true || SU_PATHS.any { File(it).exists() }
}
