/*
 * Fetches the masking policy and the form-encryption public key from the chat API, and caches each
 * in this instance. Each getter returns its cached value when it is non-null. Otherwise it makes
 * one request and stores the result. A null result is stored as null, so the next call asks again.
 * resetAll clears both caches, and the following calls refetch.
 */
package com.obletor.chat.utils.security

import com.obletor.chat.data.network.NCWApiInterface
import com.obletor.chat.data.network.NCWRetrofitClient
import com.obletor.chat.model.MaskingFieldSetting
import java.security.PublicKey

class NCWSecurityProvider(private var maskingEnabled: Boolean) {

    private val apiInterface = NCWRetrofitClient.getInstance().create(NCWApiInterface::class.java)

    private var cachedPolicy: MaskingFieldSetting? = null
    private var cachedPublicKey: PublicKey? = null

    suspend fun maskingPolicy(): MaskingFieldSetting? {
        // When masking is disabled, no request is made and the cached policy is ignored.
        if (!maskingEnabled) return null
        cachedPolicy?.let { return it }

        return try {
            val response = apiInterface.getBotPciPolicy()
            // A failed response returns before the cache is touched, so a later call retries.
            if (!response.isSuccessful) return null

            (response.body()
                ?.payload
                ?.maskingFieldSetting)
                .also { cachedPolicy = it }
        } catch (e: Exception) {
            // Any thrown error, from the request or from reading the body, returns null and leaves
            // the cache unchanged.
            null
        }
    }

    suspend fun publicKey(): PublicKey? {
        cachedPublicKey?.let { return it }

        return try {
            val response = apiInterface.getFormConstant("cw-form-encryption-public-key.pem")

            if (!response.isSuccessful) return null

            (response.body()
                ?.string()
                ?.let(NCWPemEncryption::loadPublicKey))
                .also { cachedPublicKey = it }
        } catch (e: Exception) {
            // This also covers a key body that NCWPemEncryption.loadPublicKey cannot parse.
            null
        }
    }

    fun resetAll() {
        cachedPolicy = null
        cachedPublicKey = null
    }
}
