/*
 * Loads language strings for a bot and language code, then publishes them through _getLanguage.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.base_response.NCWState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun NCWChatViewModel.getLanguageStringsWithMain(botRefId:String,code:String){

    try {
        val result=chatRepository.getLanguageStrings(botRefId,code)
        withContext(Dispatchers.Main){
            // Written only on Main.
            _getLanguage.value = result
        }
    }catch (e:Exception){
        withContext(Dispatchers.Main){
            _getLanguage.value = NCWState.Error(e.message ?: e.toString())
        }
    }

    }
