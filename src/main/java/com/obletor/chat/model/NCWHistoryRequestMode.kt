/*
 * Which history page a request asks for: the first one when a chat opens, or the next older page.
 */
package com.obletor.chat.model

enum class NCWHistoryRequestMode {
    INITIAL,
    PAGING
}
