/*
 * Keeps AWS credentials in EncryptedSharedPreferences under a single app-wide instance. Saving
 * turns the relative lifetime into an absolute expiry timestamp, and reading turns it back into
 * the seconds that remain. Reads never return null: missing entries become empty strings, and a
 * missing expiry gives a negative lifetime. Clearing wipes every key in the file.
 */
package com.obletor.chat.data.repository

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.obletor.chat.model.awsmqtt.NCWAwsCredentials

open class NCWAwsCredentialsRepository(context: Context) {

    private val masterKey: MasterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    private val sharedPreferences: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "secure_credentials",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    fun saveAWSCredentials(credentials: NCWAwsCredentials) {
        val editor = sharedPreferences.edit()
        editor.putString("ACCESS_KEY", credentials.accessKey)
            .putString("SECRET_KEY", credentials.secretKey)
            .putString("SESSION_TOKEN", credentials.sessionToken)
            .putString("IOT_ENDPOINT", credentials.iotEndpoint)
            .putLong("EXPIRE_TIME", System.currentTimeMillis() + credentials.expiresIn * 1000L)
        // apply writes to disk asynchronously, so the call returns before the write finishes.
        editor.apply()
    }

    fun getAWSCredentials(): NCWAwsCredentials? {
        return NCWAwsCredentials(
            accessKey = sharedPreferences.getString("ACCESS_KEY", null) ?: "",
            secretKey = sharedPreferences.getString("SECRET_KEY", null) ?: "",
            sessionToken = sharedPreferences.getString("SESSION_TOKEN", null) ?: "",
            iotEndpoint = sharedPreferences.getString("IOT_ENDPOINT", null) ?: "",
            expiresIn = ((sharedPreferences.getLong("EXPIRE_TIME", 0L) - System.currentTimeMillis()) / 1000).toInt()
        )
    }

    fun clearCredentials() {
        val editor = sharedPreferences.edit()
        editor.clear()
        editor.apply()
    }

    fun getExpireTime(): Long {
        return sharedPreferences.getLong("EXPIRE_TIME", 0)
    }

    companion object {
        @Volatile
        internal var INSTANCE: NCWAwsCredentialsRepository? = null

        fun getInstance(context: Context): NCWAwsCredentialsRepository {
            // Double-checked locking, so only one repository is created even when threads race.
            return INSTANCE ?: synchronized(this) {
                // The application context is stored so the singleton does not hold on to an
                // Activity.
                INSTANCE ?: NCWAwsCredentialsRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
}
