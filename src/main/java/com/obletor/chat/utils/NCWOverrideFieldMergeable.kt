/*
 * Lets a host override combine itself with a newer one of the same type, field by field, the
 * newer one's present values winning.
 */
package com.obletor.chat.utils

interface NCWOverrideFieldMergeable<T> {
    fun merge(other: T): T
}
