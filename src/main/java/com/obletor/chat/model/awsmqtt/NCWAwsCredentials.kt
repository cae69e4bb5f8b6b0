/*
 * Holds AWS access keys, session token, IoT endpoint and an expiresIn value, all required.
 */
package com.obletor.chat.model.awsmqtt

data class NCWAwsCredentials(
    val accessKey: String,
    val secretKey: String,
    val sessionToken: String,
    val iotEndpoint: String,
    val expiresIn: Int
)
