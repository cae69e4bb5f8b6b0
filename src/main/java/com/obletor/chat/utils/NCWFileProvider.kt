/*
 * The SDK's own FileProvider (declared in its manifest), so it doesn't clash with a host app's: it
 * hands the camera app the cache file a photo or video for an attachment is written into.
 */
package com.obletor.chat.utils

import androidx.core.content.FileProvider

internal class NCWFileProvider : FileProvider()
