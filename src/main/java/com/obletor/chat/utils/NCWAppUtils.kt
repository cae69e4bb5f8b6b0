/*
 * Device and app helpers: device name, OS version and IP address for headers and device info, an
 * encrypted file for attachments kept in the cache, the network state, the terms-accepted pill
 * check, long log output, the owner type of the last live message and colour alpha.
 */
package com.obletor.chat.utils

import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import com.obletor.chat.model.NCWMessage
import com.obletor.chat.utils.logger.NCWLogEngine
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Locale
import kotlin.math.roundToInt

object NCWAppUtils {

    /** How an LLM form field's value is masked. */
    enum class MaskType { FULL, PARTIAL }

    /** The sender of the pill the chat shows at the top once the terms are accepted. */
    const val TERMS_ACCEPTED_PILL_SENDER = "TERMS_ACCEPTED"

    /** "AGENT" or "BOT": who sent the last live message. */
    var ownerType: String? = null

    private const val LOG_CHUNK = 4000

    fun getDeviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    fun getOSVersion(): String = "Android ${Build.VERSION.RELEASE}"

    /** The first IPv4 address of an active, non-loopback interface, or "" when there is none. */
    fun getIPAddress(context: Context): String {
        return try {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address }
                ?.hostAddress ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /** The file encrypted with the SDK's AES-256 GCM master key. */
    fun getEncryptedFile(context: Context, file: File): EncryptedFile {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedFile.Builder(
            context,
            file,
            masterKey,
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
        ).build()
    }

    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun isTermsAcceptedPillAtTop(messages: List<NCWMessage>): Boolean =
        messages.firstOrNull()?.sender == TERMS_ACCEPTED_PILL_SENDER

    /** Logs a message of any length, split into pieces the platform log keeps whole. */
    fun printFullLog(tag: String, msg: String) {
        msg.chunked(LOG_CHUNK).forEach { NCWLogEngine.logInfo(it, tag = tag) }
    }

    /** "#AARRGGBB" of the colour with the given alpha (0 to 1); an unparsable colour comes back as it is. */
    fun withAlpha(color: String, alpha: Float): String {
        val parsed = try {
            Color.parseColor(color)
        } catch (e: IllegalArgumentException) {
            return color
        }
        val alphaByte = (alpha.coerceIn(0f, 1f) * 255).roundToInt()
        return "#%08X".format(Locale.US, (alphaByte shl 24) or (parsed and 0xFFFFFF))
    }
}
