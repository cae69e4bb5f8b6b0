/*
 * Fetches a transcript download URL for a bot and conversation, then publishes it through
 * _getTranscriptUrl.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.base_response.NCWState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun NCWChatViewModel.getDownloadTranscriptUrlWithMain(botRefId:String,conversationId:String){

       try {
           val result=chatRepository.getDownloadTranscriptUrl(botRefId,conversationId)
           withContext(Dispatchers.Main){
               // The value is written on Main.
               _getTranscriptUrl.value = result
           }
       }catch (e:Exception){
           withContext(Dispatchers.Main){
               _getTranscriptUrl.value = NCWState.Error(e.message ?: e.toString())
           }
       }

}
