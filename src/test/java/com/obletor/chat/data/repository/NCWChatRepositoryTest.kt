/*
 * The repository's backend calls, one family a test, against the backend stand-in started in
 * process (bot replies go through the MQTT broker stand-in on 127.0.0.1:1883, which CI starts).
 */
package com.obletor.chat.data.repository

import android.content.ContextWrapper
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.obletor.chat.model.NCWChatHistoryResult
import com.obletor.chat.model.NCWGetConversationPayload
import com.obletor.chat.model.NCWHistoryRequestMode
import com.obletor.chat.model.base_response.NCWState
import com.obletor.chat.model.chat_history.NCWGetChatHistoryPayload
import com.obletor.chat.model.chat_history.NCWHistoryRequestBody
import com.obletor.chat.model.endchat.NCWEndChatRequest
import com.obletor.chat.model.endchat.NCWRequestBody
import com.obletor.chat.model.media_payload.NCWSignedUrlPayload
import com.obletor.chat.model.messages.NCWGenericChannelResponse
import com.obletor.chat.model.messages.NCWMessagePayload
import com.obletor.chat.model.messages.NCWWebhookPayload
import com.obletor.chat.model.messages.NCWWebhookRequestBody
import com.obletor.chat.stubs.FakeAndroidKeyStore
import com.obletor.chat.stubs.NCWBackendStandIn
import com.obletor.chat.ui.init.NCWChatSdk
import com.obletor.chat.utils.NCWAppUtils
import com.obletor.chat.utils.local_store.NCWAppDataStore
import com.obletor.chat.utils.logger.NCWContextProvider
import com.obletor.chat.utils.logger.NCWLogEngine
import com.obletor.chat.utils.logger.ObletorSDKLogLevel
import java.io.File
import java.net.URL
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NCWChatRepositoryTest {

    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private lateinit var repository: NCWChatRepository

    @Before
    fun setUp() {
        // The SDK's base URL and bot ID are global settings, so they are set here before the
        // repository is built to aim it at the in-process backend. The unreachable-server test
        // changes baseUrl, and this resets it for the next test.
        NCWChatSdk.baseUrl = backend.baseUrl
        NCWChatSdk.botRefId = "bot-1"
        repository = NCWChatRepository(context)
    }

    /**
     * Unwraps a Success. Any other state makes the cast throw ClassCastException, which fails the
     * test with that exception rather than with an assertion message.
     */
    private fun <T> NCWState<T>.data(): T = (this as NCWState.Success).data

    /**
     * Asks the backend for a conversation for bot-1 and returns its ID. A null ID fails here with
     * a NullPointerException.
     */
    private fun newConversation() = runBlocking {
        repository.getConversationId(NCWGetConversationPayload("bot-1"), false).data().conversationID!!
    }

    /**
     * Sends a user message whose ID is "m-" plus the text, with the text used as both text and
     * label. For example, "hello" is sent with messageId "m-hello", and the MQTT test expects that
     * ID back in the bot's reply.
     */
    private fun send(conversationId: String, text: String) = runBlocking {
        repository.sendMessage(NCWWebhookPayload("bot-1", true,
            NCWWebhookRequestBody(conversationId, NCWMessagePayload("m-$text", text, text, System.currentTimeMillis()))))
    }

    @Test
    fun conversationIdIsNewEachTime() {
        val id = newConversation()
        // Two successive calls must each give a non-blank ID, and the two IDs must differ.
        assertTrue(id.isNotBlank() && id != newConversation())
    }

    @Test
    fun requestLogShowsNoHeaderValueAndAHostAppsLogNoBody() {
        // INFO level makes HTTP requests appear under the NCW_HTTP tag; without it the log checks
        // below would find nothing.
        NCWLogEngine.setLogLevel(ObletorSDKLogLevel.INFO)
        NCWContextProvider.init(context)
        // The stored user ID goes out in the x-user-id header. The header's name must be logged,
        // but its value must appear in no line.
        val userId = NCWAppDataStore(context).getOrCreateUniqueUserId()
        newConversation()
        // A lambda, so each call reads the log afresh and sees lines written after it was made.
        val httpLog = { ShadowLog.getLogsForTag("NCW_HTTP").map { it.msg } }
        assertTrue(httpLog().any { it == "Header: x-user-id" } && httpLog().none { userId in it })

        // Registers a package named "com.example.host" so the wrapper below that reports this name
        // matches an installed package.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.host" })
        // The wrapper returns itself as the application context, so the provider sees the host's
        // package name rather than the SDK's. With that context, request bodies must not be
        // logged.
        NCWContextProvider.init(object : ContextWrapper(context) {
            override fun getApplicationContext() = this
            override fun getPackageName() = "com.example.host"
        })
        try {
            // Drops the first request's lines so only the second request is checked.
            ShadowLog.clear()
            newConversation()
            assertTrue(httpLog().isNotEmpty() && httpLog().none { it.startsWith("Body:") })
        } finally {
            // Restores the SDK's own context in finally so later tests see it even when an
            // assertion fails.
            NCWContextProvider.init(context)
        }
    }

    @Test
    fun authenticationPassesAWellFormedTokenAndRefusesAnyOther() = runBlocking {
        // JWT segments are Base64url without padding. The token has a header, a payload carrying
        // sub "user-7" and the literal signature "sig".
        val encode = { json: String -> Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray()) }
        val jwt = encode("""{"alg":"HS256"}""") + "." + encode("""{"sub":"user-7"}""") + ".sig"
        val current = newConversation()

        // The current conversation is passed in, and the login must report that same conversation
        // as authenticated, with the sub claim as externalId.
        val login = repository.hitAuthenticateUserApi(jwt, "bot-1", "true", conversationId = current).data()
        assertEquals(current, login.authenticatedConversationId)
        assertEquals("user-7", login.externalId)

        // A string that is not three encoded segments comes back as an Error whose message is
        // "Invalid token".
        val refused = repository.hitAuthenticateUserApi("not-a-jwt", "bot-1", "true") as NCWState.Error
        assertEquals("Invalid token", refused.message)
    }

    @Test
    fun sentMessageIsAnsweredByTheBotOnTheConversationTopic() {
        val conversationId = newConversation()
        // Subscribes on the topic named by the conversation ID. -C 1 makes it exit after one
        // message, and -W 10 makes it give up after 10 seconds.
        val subscriber = ProcessBuilder("mosquitto_sub", "-h", "127.0.0.1", "-p", "1883", "-V", "mqttv5",
            "-t", conversationId, "-C", "1", "-W", "10").start()
        // Gives the subscriber time to subscribe; a reply published before then would not reach
        // it.
        Thread.sleep(500)

        assertEquals(200, send(conversationId, "hello").data().statusCode)

        // The 15-second wait outlasts the subscriber's own 10-second limit. The process ends
        // either way, so the parsed output below is what tells a reply from a timeout.
        assertTrue(subscriber.waitFor(15, TimeUnit.SECONDS))
        val reply = Gson().fromJson(subscriber.inputStream.reader().readText(), NCWGenericChannelResponse::class.java)
        assertEquals("BOT", reply.ownerType)
        assertEquals("m-hello", reply.requestPayload?.messagePayload?.messageId)
        // The bot replies with "You said: " followed by the user's text.
        assertEquals("You said: hello", reply.attachments?.single()?.attachment?.text)
    }

    @Test
    fun historyHoldsBothSidesAndPagesOlderByTimestamp() = runBlocking {
        val conversationId = newConversation()
        // Each of the three messages gets a bot reply, so the history holds six entries.
        listOf("one", "two", "three").forEach { send(conversationId, it) }
        // Every page asks with the same body, changing only the mode and the before timestamp. The
        // try count of 1 compares with the 2 that the unreachable-server test passes for two
        // tries.
        fun page(mode: NCWHistoryRequestMode, before: Long?) = runBlocking {
            repository.getChatHistory(NCWGetChatHistoryPayload(conversationId, NCWHistoryRequestBody(4, 7, before), "bot-1"),
                "", mode, 1, MutableLiveData<NCWState<NCWChatHistoryResult>>()).data().data.responses!!
        }

        // The latest four entries are the "two" and "three" turns with their replies, oldest
        // first, so the first entry is the user's "two".
        val latest = page(NCWHistoryRequestMode.INITIAL, null)
        assertEquals(listOf("USER", "BOT", "USER", "BOT"), latest.map { it.ownerType })
        assertEquals("two", latest.first().requestPayload?.messagePayload?.text)

        // Paging before the timestamp of "two" leaves only "one" and its reply. The mapping reads
        // the attachment text for bot rows and the message text for user rows.
        val older = page(NCWHistoryRequestMode.PAGING, latest.first().requestPayload?.messagePayload?.timestamp)
        assertEquals(listOf("one", "You said: one"),
            older.map { it.attachments?.firstOrNull()?.attachment?.text ?: it.requestPayload?.messagePayload?.text })
    }

    @Test
    fun fileGoesToThePresignedTargetAndIsServedBackAtTheAnsweredUrl() = runBlocking {
        // The encrypted file below needs a keystore, which this installs for Robolectric.
        FakeAndroidKeyStore.install()
        // The bytes include 0 and -1 so any change to the content in transit would show.
        val bytes = byteArrayOf(1, 2, 3, 0, -1)
        // Picked files are kept encrypted (NCWImageUtils); the upload sends their plain bytes.
        val file = File(context.cacheDir, "photo.png")
        NCWAppUtils.getEncryptedFile(context, file).openFileOutput().use { it.write(bytes) }
        val presigned = repository.getPreSignedUrl(NCWSignedUrlPayload("bot-1", newConversation(), file.name, "png")).data()

        // The private upload answers with the presigned private URL and the type image/png, taken
        // from the png extension. fileSize is 5, which is the plain byte count.
        val private = repository.uploadFile(file, presigned).data()
        assertEquals(presigned.privateFileUrl, private.url)
        assertEquals("image/png", private.type)
        assertEquals(5L, private.fileSize)

        // With privatePreSignedUrl set to null, the upload takes the public route.
        val public = repository.uploadFile(file, presigned.copy(privatePreSignedUrl = null)).data()
        // Both URLs must serve back exactly the plain bytes that were written.
        for (url in listOf(private.url, public.url)) assertEquals(bytes.toList(), URL(url).readBytes().toList())
    }

    @Test
    fun endChatIsAcknowledged() = runBlocking {
        val request = NCWEndChatRequest("bot-1", NCWRequestBody(botId = "bot-1", conversationId = newConversation(),
            eventType = "INFO_PILL", type = "EVENT", timestamp = System.currentTimeMillis()))
        // The backend acknowledges the end of the chat with status 200.
        assertEquals(200, repository.hitEndChatAPI(request).data().status)
    }

    @Test
    fun mqttCredentialsAreSavedAndReadBack() = runBlocking {
        // The credentials are saved encrypted, so the keystore is needed.
        FakeAndroidKeyStore.install()
        val credentials = repository.getAWSMQTTCredentials("bot-1", newConversation()).data()
        assertEquals("localhost", credentials.iotEndpoint)

        val saved = NCWAwsCredentialsRepository.getInstance(context).getAWSCredentials()!!
        // expiresIn is zeroed on both copies before comparing because the saved value is a
        // remaining time. The range check allows up to 10 seconds between the two reads.
        assertEquals(credentials.copy(expiresIn = 0), saved.copy(expiresIn = 0))
        assertTrue(saved.expiresIn in 3590..3600)
    }

    @Test
    fun httpErrorsAndAnUnreachableServerBecomeErrorAfterTheTriesAllowed() = runBlocking {
        // For an unknown conversation the backend's HTTP error comes back as an Error carrying the
        // backend's message.
        val unknown = repository.getAWSMQTTCredentials("bot-1", "no-such-conversation") as NCWState.Error
        assertEquals("unknown conversation no-such-conversation", unknown.message)

        // Nothing listens on port 1 of loopback, so every try fails to connect.
        NCWChatSdk.baseUrl = "http://127.0.0.1:1/"
        val liveData = MutableLiveData<NCWState<NCWChatHistoryResult>>()
        // A new repository is built after the URL change, and it is asked for two tries.
        val unreachable = NCWChatRepository(context).getChatHistory(NCWGetChatHistoryPayload("c", NCWHistoryRequestBody(4, 7), "bot-1"),
            "", NCWHistoryRequestMode.INITIAL, 2, liveData)
        // Runs the looper so values posted to the LiveData are delivered before they are checked.
        shadowOf(Looper.getMainLooper()).idle()
        // Two tries: the first failure is posted while the second runs.
        assertTrue(unreachable is NCWState.Error && !unreachable.message.isNullOrBlank())
        // The LiveData must end holding an Error as well.
        assertTrue(liveData.value is NCWState.Error)
    }

    companion object {
        /**
         * One backend is started when the companion object loads and is shared by every test in
         * the class.
         */
        private val backend = NCWBackendStandIn().start()

        @AfterClass
        @JvmStatic
        fun stopBackend() = backend.stop()
    }
}
