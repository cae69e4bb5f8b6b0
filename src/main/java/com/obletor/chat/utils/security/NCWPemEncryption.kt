/*
 * Encrypts text with RSA into lowercase hex, and parses a PEM public key for encrypt to use.
 */
package com.obletor.chat.utils.security

import android.util.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

object NCWPemEncryption {
    internal fun encrypt(text: String, publicKey: PublicKey): String {
        // OAEP with SHA-256 limits plaintext to the key size in bytes minus 66, for example 190
        // UTF-8 bytes with a 2048-bit key; longer text makes doFinal throw.
        val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        val encryptedBytes = cipher.doFinal(text.toByteArray(Charsets.UTF_8))
        return encryptedBytes.toHexString()
    }

    internal fun loadPublicKey(pem: String): PublicKey? {
        return try {
            val publicPem = pem.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "")
            // Line breaks and other whitespace are removed before decoding, and any failure
            // returns null.
            val decodedPublicKey = Base64.decode(publicPem.replace(Regex("\\s"), ""), Base64.DEFAULT)
            val x509EncodedKeySpec = X509EncodedKeySpec(decodedPublicKey)
            KeyFactory.getInstance("RSA").generatePublic(x509EncodedKeySpec)
        } catch (e: Exception) {
            null
        }
    }


    /**
     * A Byte is formatted as unsigned, so -1 becomes "ff" and each byte gives exactly two digits.
     */
    private fun ByteArray.toHexString(): String = joinToString(separator = "") { b ->
        "%02x".format(b)
    }
}
