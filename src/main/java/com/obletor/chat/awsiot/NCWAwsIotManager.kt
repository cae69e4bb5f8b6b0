/*
 * Keeps one shared MQTT5 client that connects to AWS IoT over a SigV4-signed WebSocket, and passes
 * messages from the active chat topic to a chat view model. initialize() builds the client once,
 * under lifecycleLock, and stores credentials that the signing handler reads again on each
 * request. connect() records the view model and topic, then starts the client. The client's
 * lifecycle callbacks set connectionStatus and its LiveData, subscribe the current topic after
 * each successful connection, and mark subscriptions stale on disconnect. Incoming publishes pass
 * a topic filter and are posted to the view model on the main thread; disconnectAndCleanup() tears
 * all of this down so that initialize() can build a new client.
 */
package com.obletor.chat.awsiot

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.obletor.chat.VoiceEngine.ErrorMessageAppender
import com.obletor.chat.ui.viewmodel.NCWChatViewModel
import com.obletor.chat.ui.viewmodel.NCWSingleLiveEvent
import com.obletor.chat.utils.datadogLogger.NCWDatadogLogContext
import com.obletor.chat.utils.datadogLogger.NCWDatadogLogEvent
import com.obletor.chat.utils.datadogLogger.NCWDatadogLogger
import com.obletor.chat.utils.logger.NCWLogEngine
import com.obletor.chat.utils.logger.NCWLogLevel
import com.obletor.chat.utils.logger.NCWLogScope
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.text.Charsets
import org.json.JSONObject
import software.amazon.awssdk.crt.auth.credentials.Credentials
import software.amazon.awssdk.crt.auth.credentials.DelegateCredentialsProvider
import software.amazon.awssdk.crt.mqtt5.Mqtt5Client
import software.amazon.awssdk.crt.mqtt5.Mqtt5ClientOptions
import software.amazon.awssdk.crt.mqtt5.OnAttemptingConnectReturn
import software.amazon.awssdk.crt.mqtt5.OnConnectionFailureReturn
import software.amazon.awssdk.crt.mqtt5.OnConnectionSuccessReturn
import software.amazon.awssdk.crt.mqtt5.OnDisconnectionReturn
import software.amazon.awssdk.crt.mqtt5.OnStoppedReturn
import software.amazon.awssdk.crt.mqtt5.PublishReturn
import software.amazon.awssdk.crt.mqtt5.QOS
import software.amazon.awssdk.crt.mqtt5.packets.ConnectPacket
import software.amazon.awssdk.crt.mqtt5.packets.PublishPacket
import software.amazon.awssdk.crt.mqtt5.packets.SubscribePacket
import software.amazon.awssdk.crt.mqtt5.packets.UnsubscribePacket
import software.amazon.awssdk.iot.AwsIotMqtt5ClientBuilder

/**
 * A singleton, so the client, the subscriptions and the connection status are shared by the whole
 * process.
 */
object NCWAwsIotManager {
    private const val TAG = "CONNECTION_STATUS: "
    /**
     * Sent in the CONNECT packet as the MQTT keep-alive interval: 300 seconds, or five minutes.
     */
    private const val KEEP_ALIVE_SECONDS = 300

    /**
     * Null until initialize() builds the client, and null again after disconnectAndCleanup();
     * methods copy it into a local before use so that a concurrent reset cannot change it partway
     * through.
     */
    @Volatile
    internal var mqtt5Client: Mqtt5Client? = null

    /**
     * Lets the view model be updated on the main thread, whatever thread delivers the MQTT
     * publish.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Maps each topic to whether a subscribe request has been issued and not invalidated since.
     * Disconnection, unsubscribing, or switching topics while offline sets it back to false, and
     * ensureSubscribed uses it to skip duplicate subscribes.
     */
    private val subscribedTopics = ConcurrentHashMap<String, AtomicBoolean>()

    /**
     * Held weakly so this singleton does not keep a view model alive; deliverMessage drops
     * messages once the reference is cleared.
     */
    @Volatile
    private var currentChatViewModel: WeakReference<NCWChatViewModel>? = null

    /**
     * The topic that is subscribed again after every successful connection; deliverMessage also
     * accepts messages on it even when its flag is false.
     */
    @Volatile
    private var currentTopic: String? = null

    /**
     * Only initialize() and disconnectAndCleanup() take this lock; the callbacks and the topic
     * methods run without it.
     */
    private val lifecycleLock = Any()
    @Volatile
    private var isInitialized = false

    @Volatile
    private var appContext: Context? = null

    /**
     * Replaced on every initialize() call, even when the client already exists, and read by the
     * credentials provider each time it signs a request.
     */
    @Volatile
    private var currentCredentials: NCWSessionCredentials? = null


    data class NCWSessionCredentials(
        val accessKey: String,
        val secretKey: String,
        val sessionToken: String
    )

    internal val connectionStatusLiveData = NCWSingleLiveEvent<String>()
    /**
     * Receives true once, on the first successful connection after a disconnection.
     */
    internal val connectionWasAbruptDisconnectLiveData = NCWSingleLiveEvent<Boolean>()


    /**
     * Written only through updateStatus; switchTopic reads it to decide whether to change
     * subscriptions at once.
     */
    @Volatile
    internal var connectionStatus: NCWConnectionStatus = NCWConnectionStatus.DISCONNECTED

    /**
     * Set by handleDisconnection and cleared after the next successful connection or by cleanup;
     * while it is true, connection attempts report RE_CONNECTED instead of CONNECTING.
     */
    @Volatile
    internal var wasAbruptDisconnect = false


    fun getConnectionStatusLiveData() = connectionStatusLiveData
    fun getIsAwsDisconnectedAbruptly() = connectionWasAbruptDisconnectLiveData
    fun getConnectionStatus(): NCWConnectionStatus = connectionStatus


    /**
     * The field is set before the LiveData post, so getConnectionStatus() shows the change before
     * observers run; postValue can be called from the client's callback threads.
     */
    private fun updateStatus(status: NCWConnectionStatus) {
        connectionStatus = status
        connectionStatusLiveData.postValue(status.toString())
    }

    /**
     * The codes listed are the ones formatMqttError names, except 128. For example, 135 gives
     * true, while 128 and null give false.
     */
    private fun isNonRetryableFailure(errorCode: Int?): Boolean {
        return errorCode in listOf(129, 130, 131, 133, 135, 151)
    }

    /**
     * Worked examples: (135, "bad token") gives "Not authorized: bad token"; (null, " ") gives
     * "Unknown error"; (144, null) gives "Error code 144".
     */
    private fun formatMqttError(errorCode: Int?, errorMessage: String?): String {
        val codeMessage = when (errorCode) {
            129 -> "Malformed packet"
            135 -> "Not authorized"
            151 -> "Banned"
            128 -> "Unspecified error"
            130 -> "Protocol error"
            131 -> "Implementation specific error"
            133 -> "Client identifier not valid"
            null -> "Unknown error"
            else -> "Error code $errorCode"
        }

        return if (errorMessage.isNullOrBlank()) codeMessage else "$codeMessage: $errorMessage"
    }

    /**
     * ERROR-level messages go to logError and all other levels to logInfo; every caller in this
     * object passes PUBLIC_VISIBLE in place of the default scope.
     */
    private fun logAwsStatus(status: AwsLogMessage, scope: NCWLogScope = NCWLogScope.INTERNAL_ONLY) {
        when (status.level) {
            NCWLogLevel.ERROR -> NCWLogEngine.logError(status.message, scope = scope)
            else -> NCWLogEngine.logInfo(status.message, scope = scope)
        }
    }


    /**
     * Credentials and context are stored before the isInitialized check, so later calls refresh
     * the credentials used by the existing client without rebuilding it.
     */
    fun initialize(
        context: Context,
        accessKey: String,
        secretKey: String,
        sessionToken: String,
        iotEndpoint: String
    ) {
        synchronized(lifecycleLock) {
            currentCredentials = NCWSessionCredentials(accessKey, secretKey, sessionToken)
            appContext = context.applicationContext

            // A repeated call stops here, so a different endpoint has no effect until
            // disconnectAndCleanup() resets the flag.
            if (isInitialized) return

            // Each build gets a new random client id, so every new client connects as a separate
            // MQTT client.
            val clientId = UUID.randomUUID().toString()
            // The signing region comes from the endpoint host; see regionFromEndpoint.
            val region = regionFromEndpoint(iotEndpoint)

            // Reads the latest credentials on every request, so initialize() can refresh them later
            val credentialsProvider = DelegateCredentialsProvider.DelegateCredentialsProviderBuilder().withHandler {
                // The volatile field is read once, so all three credential parts come from the
                // same credentials object.
                val currentCreds = currentCredentials
                Credentials(
                    (currentCreds?.accessKey ?: "").toByteArray(Charsets.UTF_8),
                    (currentCreds?.secretKey ?: "").toByteArray(Charsets.UTF_8),
                    (currentCreds?.sessionToken ?: "").toByteArray(Charsets.UTF_8)
                )
            }.build()

            val wsConfig = AwsIotMqtt5ClientBuilder.WebsocketSigv4Config().apply {
                this.credentialsProvider = credentialsProvider
                this.region = region
            }

            val builder = AwsIotMqtt5ClientBuilder.newWebsocketMqttBuilderWithSigv4Auth(
                iotEndpoint,
                wsConfig
            ).apply {
                withConnectProperties(
                    ConnectPacket.ConnectPacketBuilder()
                        .withClientId(clientId)
                        .withKeepAliveIntervalSeconds(KEEP_ALIVE_SECONDS.toLong())
                )

                // Sessions are rejoined only after a first successful connection. Queued QoS 1
                // publishes, the level used here, survive a disconnect, while QoS 0 publishes are
                // failed.
                withSessionBehavior(Mqtt5ClientOptions.ClientSessionBehavior.REJOIN_POST_SUCCESS)
                withOfflineQueueBehavior(Mqtt5ClientOptions.ClientOfflineQueueBehavior.FAIL_QOS0_PUBLISH_ON_DISCONNECT)

                // Each callback passes only plain values, such as the reason code and reason
                // string, read null-safely; the handlers never touch SDK packet objects.
                withLifeCycleEvents(object : Mqtt5ClientOptions.LifecycleEvents {
                    override fun onAttemptingConnect(
                        client: Mqtt5Client?,
                        onAttemptingConnectReturn: OnAttemptingConnectReturn?
                    ) {
                        handleAttemptingConnect()
                    }

                    override fun onConnectionSuccess(
                        client: Mqtt5Client?,
                        onConnectionSuccessReturn: OnConnectionSuccessReturn?
                    ) {
                        handleConnectionSuccess()
                    }

                    override fun onConnectionFailure(
                        client: Mqtt5Client?,
                        onConnectionFailureReturn: OnConnectionFailureReturn?
                    ) {
                        handleConnectionFailure(
                            onConnectionFailureReturn?.connAckPacket?.reasonCode?.value,
                            onConnectionFailureReturn?.connAckPacket?.reasonString
                        )
                    }

                    override fun onDisconnection(
                        client: Mqtt5Client?,
                        onDisconnectionReturn: OnDisconnectionReturn?
                    ) {
                        // With no disconnect packet the code is null, and the details read
                        // "Unknown error".
                        handleDisconnection(
                            onDisconnectionReturn?.disconnectPacket?.reasonCode?.value,
                            onDisconnectionReturn?.disconnectPacket?.reasonString
                        )
                    }

                    override fun onStopped(
                        client: Mqtt5Client?,
                        onStoppedReturn: OnStoppedReturn?
                    ) {
                        handleStopped()
                    }
                })

                withPublishEvents(object : Mqtt5ClientOptions.PublishEvents {
                    override fun onMessageReceived(
                        client: Mqtt5Client?,
                        publishReturn: PublishReturn?
                    ) {
                        handleIncomingPublish(
                            publishReturn?.publishPacket?.topic,
                            publishReturn?.publishPacket?.payload
                        )
                    }
                })
            }

            // The builder is closed once the client exists. The flag is set last, so if build()
            // throws, isInitialized stays false and a later call can try again.
            mqtt5Client = builder.build()
            builder.close()
            isInitialized = true
        }
    }

    /**
     * The view model and topic are stored before start(), because subscribing happens later in
     * handleConnectionSuccess and not here. Without initialize(), this only reports DISCONNECTED;
     * if start() throws, the status becomes UNKNOWN.
     */
    fun connect(chatViewModel: NCWChatViewModel, topic: String) {
        currentChatViewModel = WeakReference(chatViewModel)
        currentTopic = topic

        val mqtt5Client = mqtt5Client
        if (mqtt5Client == null) {
            updateStatus(NCWConnectionStatus.DISCONNECTED)
            NCWLogEngine.logError(
                "Cannot connect: MQTT client is not initialized. Call initialize() first.",
                scope = NCWLogScope.PUBLIC_VISIBLE
            )
            NCWDatadogLogger.log(
                NCWDatadogLogEvent(
                    message = "MQTT connect failed: client not initialized",
                    level = NCWDatadogLogger.Level.ERROR,
                    invokingFunction = "AWSIoTConnectWithoutInit"
                )
            )
            return
        }

        try {
            mqtt5Client.start()
        } catch (e: Exception) {
            updateStatus(NCWConnectionStatus.UNKNOWN)
            NCWDatadogLogger.log(
                NCWDatadogLogEvent(
                    message = "Unknown MQTT state error: ",
                    level = NCWDatadogLogger.Level.ERROR,
                    error = e,
                    invokingFunction = "AWSIoTUnknowState"
                )
            )
            NCWLogEngine.logError(
                ErrorMessageAppender.appendErrorMessage(e, StringBuilder("Unknown MQTT state error: ")),
                scope = NCWLogScope.PUBLIC_VISIBLE
            )
        }
    }

    /**
     * Takes the segment between ".iot." and ".amazonaws.com" in the host. An endpoint that does
     * not match, such as a custom domain, falls back to the default region.
     */
    internal fun regionFromEndpoint(endpoint: String): String {

        return Regex("""\.iot\.([a-z0-9-]+)\.amazonaws\.com""").find(endpoint)?.groupValues?.getOrNull(1)
            ?: "us-east-1"
    }

    /**
     * Connection attempts that follow a disconnection report RE_CONNECTED and send an error-level
     * Datadog event; attempts without a disconnection report CONNECTING.
     */
    internal fun handleAttemptingConnect() {
        if (wasAbruptDisconnect) {
            updateStatus(NCWConnectionStatus.RE_CONNECTED)
            logAwsStatus(
                AwsLogMessage.RECONNECTING,
                NCWLogScope.PUBLIC_VISIBLE
            )
            NCWDatadogLogger.log(
                NCWDatadogLogEvent(
                    message = "MQTT client entered RECONNECTING state",
                    level = NCWDatadogLogger.Level.ERROR,
                    invokingFunction = "AWSIoTReconnecting"
                )
            )
        } else {
            updateStatus(NCWConnectionStatus.CONNECTING)
            logAwsStatus(AwsLogMessage.CONNECTING, NCWLogScope.PUBLIC_VISIBLE)
        }
    }

    /**
     * The current topic is subscribed again here, because handleDisconnection cleared every flag.
     * The abrupt-disconnect event is posted before the flag is reset.
     */
    internal fun handleConnectionSuccess() {
        updateStatus(NCWConnectionStatus.CONNECTED)
        logAwsStatus(AwsLogMessage.CONNECTED, NCWLogScope.PUBLIC_VISIBLE)

        currentTopic?.let { ensureSubscribed(it) }

        if (wasAbruptDisconnect) {
            connectionWasAbruptDisconnectLiveData.postValue(true)
        }
        wasAbruptDisconnect = false
    }

    /**
     * A failed connection does not set wasAbruptDisconnect, so attempts after a failed first
     * connection still report CONNECTING. The retryable check only changes the log text; nothing
     * here stops the client.
     */
    internal fun handleConnectionFailure(errorCode: Int?, errorMessage: String?) {
        val errorDetails = formatMqttError(errorCode, errorMessage)

        updateStatus(NCWConnectionStatus.CONNECTION_LOST)

        logAwsStatus(AwsLogMessage.CONNECTION_LOST, NCWLogScope.PUBLIC_VISIBLE)


        NCWDatadogLogger.log(
            NCWDatadogLogEvent(
                message = "MQTT connection failure: $errorDetails",
                level = NCWDatadogLogger.Level.ERROR,
                invokingFunction = "AWSIoTConnectionFailure"
            )
        )

        if (isNonRetryableFailure(errorCode)) {
            NCWLogEngine.logError(
                "Non-retryable MQTT failure: $errorDetails - manual intervention may be required",
                scope = NCWLogScope.PUBLIC_VISIBLE
            )
        } else {
            NCWLogEngine.logError(
                "MQTT connection failed (will retry): $errorDetails",
                scope = NCWLogScope.PUBLIC_VISIBLE
            )
        }
    }

    /**
     * Clearing every flag makes the next handleConnectionSuccess subscribe currentTopic again.
     * Other topics stay unsubscribed until ensureSubscribed is called for them.
     */
    internal fun handleDisconnection(errorCode: Int?, errorMessage: String?) {
        val errorDetails = formatMqttError(errorCode, errorMessage)

        updateStatus(NCWConnectionStatus.CONNECTION_LOST)
        logAwsStatus(AwsLogMessage.CONNECTION_LOST, NCWLogScope.PUBLIC_VISIBLE)

        wasAbruptDisconnect = true

        subscribedTopics.values.forEach { it.set(false) }

        NCWDatadogLogger.log(
            NCWDatadogLogEvent(
                message = "MQTT disconnection: $errorDetails",
                level = NCWDatadogLogger.Level.ERROR,
                invokingFunction = "AWSIoTDisconnection"
            )
        )

        NCWLogEngine.logError("MQTT disconnected: $errorDetails", scope = NCWLogScope.PUBLIC_VISIBLE)
    }

    /**
     * Sets only the status; wasAbruptDisconnect and the subscription flags stay as they are.
     */
    internal fun handleStopped() {
        updateStatus(NCWConnectionStatus.DISCONNECTED)
    }

    internal fun handleIncomingPublish(topic: String?, payload: ByteArray?) {
        deliverMessage(topic, payload)
    }

    // Topic ops
    fun switchTopic(oldTopic: String, newTopic: String, chatViewModel: NCWChatViewModel) {
        // When connected, the subscriptions change at once. Otherwise only the old flag is
        // cleared, and the next successful connection subscribes newTopic through currentTopic.
        currentChatViewModel = WeakReference(chatViewModel)
        currentTopic = newTopic

        if (connectionStatus == NCWConnectionStatus.CONNECTED) {
            unsubscribeToTopic(oldTopic)
            ensureSubscribed(newTopic)
        } else {

            subscribedTopics[oldTopic]?.set(false)
        }
    }

    fun unsubscribeAwsTopic(topic: String) = unsubscribeToTopic(topic)


    fun disconnectAndCleanup() {
        synchronized(lifecycleLock) {
            try {
                NCWLogEngine.logInfo("Disconnecting AWS IoT MQTT and cleaning up", scope = NCWLogScope.PUBLIC_VISIBLE)

                // Unsubscribe requests are issued before the client is stopped. Iterating the keys
                // of a ConcurrentHashMap tolerates the flag updates that unsubscribeToTopic makes
                // along the way.
                subscribedTopics.keys.forEach { topic -> unsubscribeToTopic(topic) }
                subscribedTopics.clear()

                // stop() and close() are each wrapped separately, so a failing stop() does not
                // skip close() or the resets below.
                mqtt5Client?.let { client ->
                    runCatching { client.stop() }
                    runCatching { client.close() }
                }
                mqtt5Client = null

                currentTopic = null
                currentChatViewModel = null
                wasAbruptDisconnect = false
                // With the flag reset, the next initialize() builds a new client with a new client
                // id; connect() logs an error until that happens.
                isInitialized = false

                appContext = null
                currentCredentials = null

                updateStatus(NCWConnectionStatus.DISCONNECTED)
                NCWLogEngine.logInfo("AWS IoT MQTT disconnected and cleanup completed", scope = NCWLogScope.PUBLIC_VISIBLE)
            } catch (e: Exception) {
                NCWLogEngine.logError("Error during AWS IoT disconnect: ${e.message}", scope = NCWLogScope.PUBLIC_VISIBLE)
            }
        }
    }

    // Unsubscribes a single topic; disconnectAndCleanup() does the full teardown
    internal fun unsubscribeToTopic(topic: String) {

        // The flag is cleared in finally, whether the client is null or the call throws, so a
        // later ensureSubscribed subscribes again. The map entry itself is kept.
        try {
            val unsubscribe: UnsubscribePacket =
                UnsubscribePacket.UnsubscribePacketBuilder().withSubscription(topic).build()
            mqtt5Client?.unsubscribe(unsubscribe)
        } catch (e: Exception) {
            // ignored; the flag is cleared below either way
        } finally {
            subscribedTopics[topic]?.set(false)
        }
    }

    /**
     * getOrPut creates a false flag for a new topic. A true flag returns early, so repeated
     * connection successes do not subscribe twice. The flag means only that the request was
     * issued, because the result of subscribe() is not awaited.
     */
    private fun ensureSubscribed(topic: String) {
        val flag = subscribedTopics.getOrPut(topic) { AtomicBoolean(false) }
        if (flag.get()) return

        try {
            // With no client, the flag stays false and the method returns without logging.
            val mqtt5Client = mqtt5Client ?: run {
                flag.set(false); return
            }
            mqtt5Client.subscribe(
                SubscribePacket.SubscribePacketBuilder()
                    .withSubscription(topic, QOS.AT_LEAST_ONCE)
                    .build()
            )
            flag.set(true)
            NCWLogEngine.logInfo("Subscribed to topic: $topic (QOS1)", scope = NCWLogScope.PUBLIC_VISIBLE)
        } catch (e: Exception) {
            flag.set(false)

            NCWLogEngine.logError(ErrorMessageAppender.appendErrorMessage(e,StringBuilder("Subscribe failed for $topic: ")), scope = NCWLogScope.PUBLIC_VISIBLE)
        }
    }

    fun publishMessage(topic: String, message: String) {
        try {
            // The payload is the message encoded as UTF-8 and sent at QoS 1; the result of
            // publish() is not awaited, so the log below records only the hand-off.
            val publish = PublishPacket.PublishPacketBuilder()
                .withTopic(topic)
                .withQOS(QOS.AT_LEAST_ONCE)
                .withPayload(message.toByteArray(Charsets.UTF_8))
                .build()
            mqtt5Client?.publish(publish)
            NCWLogEngine.logInfo("Publish enqueued/sent to $topic", scope = NCWLogScope.INTERNAL_ONLY)
        } catch (e: Exception) {
            NCWLogEngine.logError(ErrorMessageAppender.appendErrorMessage(e,StringBuilder("Publish error on $topic: ")), scope = NCWLogScope.PUBLIC_VISIBLE)
        }
    }

    /**
     * Drops a message when the payload is null or the view model is gone. A message on a topic
     * passes when its flag is true or it is currentTopic; a message with a null topic always
     * passes.
     */
    private fun deliverMessage(topic: String?, data: ByteArray?) {
        if (data == null) return
        if (topic != null) {
            val flag = subscribedTopics[topic]
            if (flag == null || !flag.get()) {
                if (topic != currentTopic) return
            }
        }
        val text = runCatching { String(data, Charsets.UTF_8) }.getOrNull() ?: return
        val ref = currentChatViewModel?.get() ?: return

        // The lambda keeps a strong reference to the view model until the main thread runs it.
        mainHandler.post { ref.updateAwsMessage(text) }

        // Every message is delivered to the view model, but Datadog receives only the others. For
        // example, {"isUser":true} is delivered and not logged, while a payload that is not JSON
        // is logged in full.
        if (NCWDatadogLogger.isDatadogEnabled() && NCWDatadogLogger.isLoggerEnabled()) {
            val jsonObject = runCatching { JSONObject(text) }.getOrNull()
            val isUser = jsonObject?.optBoolean("isUser", false) ?: false
            val isEvent = jsonObject?.optBoolean("isEvent", false) ?: false

            if (isUser || isEvent) return

            NCWDatadogLogger.log(
                NCWDatadogLogEvent(
                    message = "AWSIoT.Receive",
                    level = NCWDatadogLogger.Level.INFO,
                    context = NCWDatadogLogContext(data = mapOf("raw_payload" to text)),
                    invokingFunction = "AWSIoTReceive"
                )
            )
        }
    }
}
