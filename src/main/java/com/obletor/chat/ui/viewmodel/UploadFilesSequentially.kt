/*
 * Returns at once for an empty list; otherwise passes the whole list to processNextFile.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.media_payload.NCWMultiFileModel

internal suspend fun NCWChatViewModel.uploadFilesInOrder(
    mMultipleFile: List<NCWMultiFileModel>
) {
    if (mMultipleFile.isEmpty()) return
    processNextFile(mMultipleFile)
}
