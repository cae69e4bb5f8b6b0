/*
 * Decides whether an incoming chunk is dropped by comparing its index with the next expected one.
 */
package com.obletor.chat.ui.view

/**
 * Reason a chunk should be dropped, or `null` if it should be processed.
 * Triggers when [chunkIndex] is behind [expectedChunkIndex].
 */
internal fun chunkDropReason(chunkIndex: Int, expectedChunkIndex: Int): String? = when {
    // For example, chunk 0 while 3 is expected reads as stale state, and chunk 2 reads as lagging.
    chunkIndex < expectedChunkIndex ->
        if (chunkIndex == 0) "stale reassembler state" else "behind expectedChunkIndex"
    else -> null
}
