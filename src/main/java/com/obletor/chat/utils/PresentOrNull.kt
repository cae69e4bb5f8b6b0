/*
 * The theme merges' rule for an absent value: null, empty or blank text and a null or empty list
 * count as absent and give null; anything else is returned as it is.
 */
package com.obletor.chat.utils

internal fun String?.presentOrNull(): String? = takeUnless { it.isNullOrBlank() }

internal fun <T> List<T>?.presentOrNull(): List<T>? = takeUnless { it.isNullOrEmpty() }

@JvmName("presentOrNullOf")
internal fun presentOrNull(value: String?): String? = value.presentOrNull()
