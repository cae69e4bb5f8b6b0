package com.obletor.chat.utils.ncw_interface

/**
 * An interface for error callback in NCWChat when there is some issue with opening
 * the NCW Chat
 */
interface NCWLaunchCallback {
  /**
   * @param message - error message to be shown to the users
   */
  fun onError(message:String)
}
