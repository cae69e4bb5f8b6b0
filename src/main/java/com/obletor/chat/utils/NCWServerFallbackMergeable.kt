/*
 * Lets a state combine itself with an optional fallback, always producing a non-null T.
 */
package com.obletor.chat.utils

/**
 * State that can be merged with a fallback value.
 */
interface NCWServerFallbackMergeable<T> {
    fun mergeFallback(fallback: T?): T
}
