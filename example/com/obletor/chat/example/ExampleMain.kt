/*
 * Runs the example host under Robolectric, outside the tests (README: `bash example/run`): starts the
 * backend stand-in in process, opens the host activity, which launches the chat, then sends each line
 * typed on standard input through the chat's input field and send button and prints each message the
 * screen shows. After each reply it saves a screenshot of the chat where Robolectric's native graphics
 * run (linux x86_64, macOS, Windows); elsewhere it prints the screen's view tree once it is open.
 */
package com.obletor.chat.example

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.obletor.chat.R
import com.obletor.chat.stubs.FakeAndroidKeyStore
import com.obletor.chat.stubs.NCWBackendStandIn
import com.obletor.chat.ui.view.NCWChatActivity
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
open class ExampleScenario {
    open val renders = false

    @Test
    fun run() {
        FakeAndroidKeyStore.install()
        val backend = NCWBackendStandIn(System.getProperty("backend.port", "0").toInt()).start()
        Robolectric.buildActivity(ExampleHostActivity::class.java,
            Intent().putExtra(ExampleHostActivity.EXTRA_BASE_URL, backend.baseUrl)).setup()
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        var chatIntent: Intent? = null
        while (chatIntent == null) { idle(); chatIntent = app.nextStartedActivity }
        val chat = Robolectric.buildActivity(NCWChatActivity::class.java, chatIntent).setup().get()

        val lines = LinkedBlockingQueue<String>()
        val header = chat.findViewById<TextView>(R.id.connectionHeader)
        while (header.text != chat.getString(R.string.ncw_connected)) idle()
        thread(isDaemon = true) { System.`in`.bufferedReader().forEachLine(lines::put); lines.put(END) }
        if (!renders) dump(chat.window.decorView, "")
        println("chat open: type a message and press Enter; Ctrl-D or Ctrl-C ends")
        val printed = mutableMapOf<Int, String>()
        var endAt = Long.MAX_VALUE
        while (System.currentTimeMillis() < endAt) {
            idle()
            // A bot reply streams in steps: its row is printed once no reply is loading, then the screen is saved.
            chat.messageList.forEachIndexed { i, m ->
                val settled = m.sender == "USER" || (m.sender in listOf("BOT", "AGENT") && !chat.isLoaderActive)
                if (settled && !m.message.isNullOrBlank() && printed[i] != m.message) {
                    printed[i] = m.message!!
                    println("${m.sender}: ${m.message}")
                    if (renders && m.sender != "USER") screenshot(chat.window.decorView)
                }
            }
            when (val line = lines.poll()) {
                null -> {}
                END -> endAt = System.currentTimeMillis() + 5_000
                else -> {
                    chat.findViewById<EditText>(R.id.messageInputField).setText(line)
                    chat.findViewById<View>(R.id.sendMessageIcon).performClick()
                }
            }
        }
        backend.stop()
    }

    private fun screenshot(root: View) {
        val file = File(System.getProperty("example.out", "target/example"), "chat.png").apply { parentFile.mkdirs() }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
    }

    /** Runs 96 ms of the main looper as a device's frames do: the clock moves a frame at a time and only the
     *  tasks then due run, a bounded number a frame, so that a task that posts itself again can't hold it. */
    private fun idle() {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(6) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16))
            var tasks = 0
            while (!looper.isIdle && tasks++ < 1000) looper.runOneTask()
        }
        Thread.sleep(20)
    }

    private fun dump(view: View, indent: String) {
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
        if (view.visibility == View.VISIBLE) println("$indent${view.javaClass.simpleName} $id")
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), "$indent  ")
    }

    private companion object {
        const val END = "\u0000end"
    }
}

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NativeExampleScenario : ExampleScenario() {
    override val renders = true
}

fun main() {
    // Robolectric's native graphics runtime (nativeruntime-dist-compat 1.0.19) has no linux arm64 build.
    val os = System.getProperty("os.name").lowercase()
    val native = !os.contains("linux") || System.getProperty("os.arch") in listOf("amd64", "x86_64")
    val result = JUnitCore().run(if (native) NativeExampleScenario::class.java else ExampleScenario::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
