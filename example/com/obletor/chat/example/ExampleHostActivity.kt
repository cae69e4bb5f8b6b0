/*
 * The example host app: one activity that initialises the SDK with the backend's URL (the stand-in's,
 * handed in as an extra) and launches the chat, as a host app does.
 */
package com.obletor.chat.example

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obletor.chat.R
import com.obletor.chat.ui.init.NCWChatSdk
import com.obletor.chat.utils.ncw_interface.NCWLaunchCallback

class ExampleHostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_NCWChat)
        super.onCreate(savedInstanceState)
        NCWChatSdk.initialize(this, "example-bot", intent.getStringExtra(EXTRA_BASE_URL)!!, onEvent = { println("event: $it") })
        NCWChatSdk.launch(this, callback = object : NCWLaunchCallback {
            override fun onError(message: String) = println("launch failed: $message")
        })
    }

    companion object {
        const val EXTRA_BASE_URL = "base_url"
    }
}
