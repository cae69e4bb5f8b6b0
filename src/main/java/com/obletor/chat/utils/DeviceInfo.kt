/*
 * Holds one snapshot of device, OS, host app, screen and network details; only deviceToken is
 * optional, and it defaults to null.
 */
package com.obletor.chat.utils

/**
 * As a data class, two snapshots with equal fields compare equal, and copy() can produce variants.
 */
data class DeviceInfo(val deviceId: String,
                      val manufacturer: String,
                      val modelName: String,
                      val version: String,
                      val os: String,
                      val isRooted: Boolean,
                      val trackingSdkVersion: Int,
                      val debugMode: Boolean,
                      val locale: String,
                      val hostPackageId: String,
                      val hostVersionNumber: String,
                      val hostBuildNumber: String,
                      val deviceWidth: Int,
                      val deviceHeight: Int,
                      val scale: Float,
                      val ipAddress: String,
                      val deviceToken: String? = null
)
