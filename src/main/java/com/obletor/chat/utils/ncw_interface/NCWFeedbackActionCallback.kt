package com.obletor.chat.utils.ncw_interface

/**
 * The interface for a thumb up and down action
 */
interface NCWFeedbackActionCallback {
  /**
   * Callback when a thumbs up icon is pressed
   *
   * @param requestId : messageId
   * @param position  : position in the adapter
   * @param attachmentIndex : attachment index
   */
  fun onThumbUpClick(requestId:String,position:Int,attachmentIndex: Int)
  /**
   * Callback when a thumbs down icon is pressed
   *
   * @param requestId : messageId
   * @param position  : position in the adapter
   * @param attachmentIndex : attachment index
   */
  fun onThumbDownClick(requestId:String,position:Int,attachmentIndex: Int)

}
