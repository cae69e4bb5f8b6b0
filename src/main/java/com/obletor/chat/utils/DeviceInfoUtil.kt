/*
 * Builds a DeviceInfo from the device's Android id, Android build constants, the default locale,
 * the host app's package data and the display metrics. Root detection, the IP address and the
 * device token come from helper objects.
 */
package com.obletor.chat.utils

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.util.Locale

object DeviceInfoUtil {
    fun getDeviceInfo(context: Context): DeviceInfo {
        // Width and height are raw pixels and scale is the density factor, so a screen 1080 px
        // wide at 2.625 is about 411 dp wide.
        val metrics = context.resources.displayMetrics

        // debugMode is always false here, and locale keeps only the language code, such as "en".
        return DeviceInfo(
            deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty(),
            manufacturer = Build.MANUFACTURER,
            modelName = Build.MODEL,
            version = Build.VERSION.RELEASE,
            os = "Android",
            isRooted = NCWRootChecker.isRooted(),
            trackingSdkVersion = Build.VERSION.SDK_INT,
            debugMode = false,
            locale = Locale.getDefault().language,
            hostPackageId = context.packageName,
            hostVersionNumber = context.packageManager.getPackageInfo(context.packageName, 0).versionName.toString(),
            hostBuildNumber = context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toString(),
            deviceWidth = metrics.widthPixels,
            deviceHeight = metrics.heightPixels,
            scale = metrics.density,
            ipAddress = NCWAppUtils.getIPAddress(context),
            deviceToken = NCWThemeUtils.getDeviceToken()
        )
    }
}
