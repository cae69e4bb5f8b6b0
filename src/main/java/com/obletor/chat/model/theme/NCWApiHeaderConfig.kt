/*
 * Builds the HTTP header map the SDK sends with its API calls. The constructor fields supply fixed
 * headers. toMap then adds optional headers read from the SDK, theme utilities and the persisted
 * store at call time. mergeWith overlays a second config onto this one field by field.
 */
package com.obletor.chat.model.theme

import com.obletor.chat.BuildConfig
import com.obletor.chat.ui.init.NCWChatSdk
import com.obletor.chat.utils.NCWAppUtils
import com.obletor.chat.utils.NCWThemeUtils
import com.obletor.chat.utils.local_store.NCWAppDataStore
import com.obletor.chat.utils.logger.NCWContextProvider

data class NCWApiHeaderConfig(
    var contentType: String? = "application/json",
    var platform: String? = "android",
    var sdk: String? = "mobile",
    var sdkVersion: String? = BuildConfig.OBLETOR_SDK_VERSION,
    var device: String? = NCWAppUtils.getDeviceName(),
    var os: String? = NCWAppUtils.getOSVersion(),
    var clientAppVersion: String? = NCWThemeUtils.getClientAppVersion().toString()
) {
    fun toMap(): Map<String, String> {
        // Fixed headers are always present, and a null field is sent as an empty string, not
        // omitted.
        val base = mutableMapOf(
            "Content-Type" to (contentType ?: ""),
            "x-platform" to (platform ?: ""),
            "x-sdk" to (sdk ?: ""),
            "x-sdk-version" to (sdkVersion ?: ""),
            "x-device" to (device ?: ""),
            "x-os" to (os ?: ""),
            "x-client-app-version" to (clientAppVersion ?: "")
        )
        // Always inject x-bot-ref-id when available
        NCWChatSdk.botRefId
            ?.takeIf { it.isNotBlank() }
            ?.let { ref -> base["x-bot-ref-id"] = ref }

        // Optional headers below are added only when their source yields a non-blank value, so
        // absent values produce no key at all.
        if (NCWChatSdk.isDynamicEnv){
            base["x-dynamic-env"] = "true"
        }
        // Both auth headers are set together, so x-auth-enabled never appears without a token.
        NCWThemeUtils.getJwtToken()?.takeIf { it.isNotBlank() }?.let { token ->
            base["x-auth-enabled"] = "true"
            base["x-auth-token"] = token
        }
        NCWThemeUtils.peekConversationID()?.takeIf { it.isNotBlank() }?.let { convId ->
            base["x-conversation-id"] = convId
        }
        // Inject x-user-id from the persisted unique user id
        NCWContextProvider.getAppContextOrNull()?.let { context ->
            NCWAppDataStore(context)
                .getOrCreateUniqueUserId()
                ?.takeIf { it.isNotBlank() }
                ?.let { userId -> base["x-user-id"] = userId }
        }
        // Inject x-external-id when provided
        NCWThemeUtils.peekExternalId()?.takeIf { it.isNotBlank() }?.let { extId ->
            base["x-external-id"] = extId
        }
        // Returns a read-only copy, so callers cannot change the map that was built here.
        return base.toMap()
    }

    /**
     * A non-null field in newConfig wins. Because the constructor defaults are non-null, the
     * receiver's value is kept only where newConfig was built with an explicit null.
     */
    internal fun mergeWith(newConfig: NCWApiHeaderConfig): NCWApiHeaderConfig {
        return NCWApiHeaderConfig(
            contentType = newConfig.contentType ?: this.contentType,
            platform = newConfig.platform ?: this.platform,
            sdk = newConfig.sdk ?: this.sdk,
            sdkVersion = newConfig.sdkVersion ?: this.sdkVersion,
            device = newConfig.device ?: this.device,
            os = newConfig.os ?: this.os,
            clientAppVersion = newConfig.clientAppVersion ?: this.clientAppVersion
        )
    }
}
