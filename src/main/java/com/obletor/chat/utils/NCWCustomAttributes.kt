/*
 * Builds the custom attributes the SDK attaches to requests: device details, the signed-in user,
 * the host's custom parameters, who generated an event, an end-chat request and an HTML form's
 * submitted state.
 */
package com.obletor.chat.utils

import com.obletor.chat.model.messages.NCWCustomAttribute
import com.obletor.chat.survey.NCWSignInUserDetails

private const val TEXT = "TEXT"
private const val LIFE_TIME = "LIFE_TIME"

private fun attribute(name: String, value: String) = NCWCustomAttribute(type = TEXT, name = name, value = value, scope = LIFE_TIME)

internal fun toNCWCustomAttributes(deviceInfo: DeviceInfo): List<NCWCustomAttribute> = listOfNotNull(
    attribute("device_id", deviceInfo.deviceId),
    attribute("device_manufacturer", deviceInfo.manufacturer),
    attribute("device_model", deviceInfo.modelName),
    attribute("os_version", deviceInfo.version),
    attribute("os", deviceInfo.os),
    attribute("is_rooted", deviceInfo.isRooted.toString()),
    attribute("sdk_int", deviceInfo.trackingSdkVersion.toString()),
    attribute("debug_mode", deviceInfo.debugMode.toString()),
    attribute("locale", deviceInfo.locale),
    attribute("host_package_id", deviceInfo.hostPackageId),
    attribute("host_version_number", deviceInfo.hostVersionNumber),
    attribute("host_build_number", deviceInfo.hostBuildNumber),
    attribute("device_width", deviceInfo.deviceWidth.toString()),
    attribute("device_height", deviceInfo.deviceHeight.toString()),
    attribute("device_scale", deviceInfo.scale.toString()),
    attribute("ip_address", deviceInfo.ipAddress),
    deviceInfo.deviceToken?.let { attribute("device_token", it) }
)

/** The user's non-blank details, or null when there are none. */
internal fun toNCWUserDetailAttribute(details: NCWSignInUserDetails): List<NCWCustomAttribute>? = listOfNotNull(
    details.name.presentOrNull()?.let { attribute("user_name", it) },
    details.email.presentOrNull()?.let { attribute("user_email", it) },
    details.phoneNumber.presentOrNull()?.let { attribute("user_phone_number", it) }
).ifEmpty { null }

internal fun toCustomParameters(parameters: Map<String, String>?): List<NCWCustomAttribute> =
    parameters.orEmpty().map { (name, value) -> attribute(name, value) }

internal fun toGeneratedByAttribute(generatedBy: String): NCWCustomAttribute = attribute("generated_by", generatedBy)

internal fun toEndChatRequestedAttribute(isEndChatRequested: Boolean): NCWCustomAttribute =
    attribute("end_chat_requested", isEndChatRequested.toString())

/** value: the JSON of the form's state_update_attributes and ncw_html_form_request_id. */
internal fun toHtmlFormPayloadAttribute(value: String): NCWCustomAttribute = attribute("ncw_html_form_payload", value)
