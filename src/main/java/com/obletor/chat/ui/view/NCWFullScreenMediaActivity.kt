/*
 * Shows one image or video full screen: the "media_url" extra is the source and "media_type"
 * ("video", otherwise an image) picks the view. Images load through Glide, videos play in a
 * VideoView.
 */
package com.obletor.chat.ui.view

import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide

class NCWFullScreenMediaActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra("media_url") ?: return finish()
        if (intent.getStringExtra("media_type").equals("video", ignoreCase = true)) {
            setContentView(VideoView(this).apply { setVideoURI(Uri.parse(url)); start() })
        } else {
            setContentView(ImageView(this).also { Glide.with(this).load(url).into(it) })
        }
    }
}
