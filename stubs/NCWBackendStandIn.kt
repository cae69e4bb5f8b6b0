/*
 * Stand-in for the chat backend: the HTTP API that NCWApiInterface declares (and api/v1/datadog,
 * where NCWRemoteLoggingService posts), served on 127.0.0.1 from in-memory state. It keeps
 * conversations and their history (both sides, paged by timestamp); a bot answers each sent
 * message on the conversation's MQTT topic (the conversation id) through the broker stand-in's
 * plain listener (mosquitto_pub to 127.0.0.1:1883); presigned upload targets take the form POST,
 * keep the file and serve it back; sign-in is a plain check (a well-formed JWT passes); events,
 * feedback, surveys, forms, device status and logs are recorded. The theme, language strings,
 * masking policy and survey rule are the JSON files in stubs/backend-data.
 * Alone: mvn -B test-compile exec:java@backend -Dbackend.port=PORT; in tests: NCWBackendStandIn().start().
 */
package com.obletor.chat.stubs

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class NCWBackendStandIn(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    /** Each conversation's messages, both sides, oldest first, in the channel-response shape. */
    val history = ConcurrentHashMap<String, MutableList<JsonObject>>()
    /** The calls the backend only records (events, feedback, surveys, logs, ...): path to body. */
    val recorded = CopyOnWriteArrayList<Pair<String, JsonObject>>()
    private val ended = ConcurrentHashMap.newKeySet<String>()
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val uploadSecret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val formKey = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val publisher = Executors.newSingleThreadExecutor { Thread(it, "standin-mqtt").apply { isDaemon = true } }
    private val gson = Gson()
    private val clock = AtomicLong()

    /** The server's time, strictly increasing, so no two turns share a timestamp. */
    private fun now() = clock.updateAndGet { maxOf(it + 1, System.currentTimeMillis()) }

    private class HttpError(val code: Int, message: String) : Exception(message)

    private class Req(val ex: HttpExchange, val bytes: ByteArray) {
        val json: JsonObject by lazy { if (bytes.isEmpty()) JsonObject() else JsonParser.parseString(String(bytes)).asJsonObject }
        fun header(name: String): String? = ex.requestHeaders.getFirst(name)
        fun query(name: String): String? = ex.requestURI.rawQuery?.split('&')
            ?.firstOrNull { it.substringBefore('=') == name }?.let { URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        fun str(vararg path: String): String? = path.fold(json as JsonElement?) { e, k -> e?.takeIf { it.isJsonObject }?.asJsonObject?.get(k) }
            ?.takeIf { it.isJsonPrimitive }?.asString
    }

    private val routes: Map<String, (Req) -> Any?> = mapOf(
        "POST api/v1/getConversationId" to { _ -> mapOf("conversationID" to newConversation()) },
        "POST api/v1/login" to ::login,
        "POST api/v1/logout" to { r -> claims(r.str("jwtToken")); mapOf("message" to "Logged out", "statusCode" to 200) },
        "GET api/v1/getThemeConfig" to { _ -> data("theme.json") },
        "GET api/v1/getLanguageStrings" to { r -> data("language-${r.query("code")}.json") },
        "GET api/v1/getBotPciPolicy" to { _ -> data("pci-policy.json") },
        "GET api/v1/getFormConstant" to { r ->
            if (r.query("fileName") != "cw-form-encryption-public-key.pem") throw HttpError(404, "no such file")
            "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(formKey.public.encoded) + "\n-----END PUBLIC KEY-----\n"
        },
        "POST api/v1/getChatHistory" to ::chatHistory,
        "POST api/v1/sendMessage" to ::sendMessage,
        "POST api/v1/sendTranscript" to { r -> conversation(r, r.str("conversationId")); ack(r, "Transcript sent to ${r.str("email")}") },
        "GET api/v1/getDownloadTranscriptUrl" to { r -> conversation(r); mapOf("url" to "${baseUrl}transcripts/${r.header("x-conversation-id")}") },
        "GET api/v1/getLastMessageReqId" to { r ->
            mapOf("requestId" to conversation(r).lastOrNull { it["ownerType"].asString == "USER" }?.get("requestId")?.asString)
        },
        "POST api/v1/getPreSignedUrl" to ::preSignedUrl,
        "POST api/v1/endChat" to { r -> ended += r.str("requestBody", "conversationId").orEmpty(); event(r) },
        "POST api/v1/customEvent" to ::event,
        "POST api/v1/reauthorizationEvent" to ::event,
        "POST api/v1/restartChat" to { r -> ended += r.str("requestBody", "conversationId").orEmpty(); event(r) },
        "POST api/v1/termsEvent" to ::event,
        "POST api/v1/secureForm" to { r -> ack(r, "Secure form requested") },
        "POST api/v1/feedback" to { r -> ack(r, "Feedback saved") },
        "GET api/v1/getSurveyRule" to { _ -> data("survey-rule.json") },
        "POST api/v1/submitSurvey" to { r -> ack(r, "Survey submitted") },
        "GET api/v1/getAWSMQTTCredentials" to { r ->
            conversation(r)
            mapOf("accessKey" to "AKID" + token(8), "secretKey" to token(20), "sessionToken" to token(32),
                "iotEndpoint" to "localhost", "expiresIn" to 3600)
        },
        "POST api/v1/updateDeviceStatus" to { r -> record(r); mapOf("success" to true, "message" to "Device status updated") },
        "POST api/v1/getStreamingSpeech" to ::speech,
        "GET api/v1/getSpeechToken" to { _ -> mapOf("payload" to mapOf("token" to token(24), "region" to "local", "expiresIn" to 600)) },
        "POST api/v1/datadog" to { r -> record(r); mapOf("status" to "ok") },
    )

    fun start(): NCWBackendStandIn = apply {
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimStart('/')
        val req = Req(ex, ex.requestBody.readBytes())
        try {
            when {
                ex.requestMethod == "POST" && path.startsWith("upload/") -> {
                    ex.responseHeaders.add("Location", "${baseUrl}files/${upload(req)}")
                    ex.sendResponseHeaders(204, -1)
                }
                path.startsWith("files/") -> send(ex, 200, files[path.removePrefix("files/")] ?: throw HttpError(404, "no such file"))
                path.startsWith("transcripts/") -> send(ex, 200, transcript(path.removePrefix("transcripts/")).toByteArray())
                else -> {
                    val route = routes["${ex.requestMethod} $path"] ?: throw HttpError(404, "no route ${ex.requestMethod} /$path")
                    when (val result = route(req)) {
                        is String -> send(ex, 200, result.toByteArray())
                        else -> send(ex, 200, gson.toJson(result).toByteArray(), "application/json")
                    }
                }
            }
        } catch (e: Exception) {
            val code = (e as? HttpError)?.code ?: 400
            send(ex, code, gson.toJson(mapOf("message" to e.message, "statusCode" to code)).toByteArray(), "application/json")
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String = "application/octet-stream") {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong().takeIf { it > 0 } ?: -1)
        ex.responseBody.write(body)
    }

    private fun data(name: String): JsonElement = javaClass.getResourceAsStream("/backend-data/$name")
        ?.use { JsonParser.parseString(it.readBytes().decodeToString()) } ?: throw HttpError(404, "no $name")

    private fun token(bytes: Int) = ByteArray(bytes).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun newConversation() = UUID.randomUUID().toString().also { history[it] = CopyOnWriteArrayList() }

    private fun conversation(r: Req, id: String? = r.header("x-conversation-id")) =
        history[id] ?: throw HttpError(404, "unknown conversation $id")

    private fun record(r: Req) { recorded += r.ex.requestURI.path.trimStart('/') to r.json }

    private fun ack(r: Req, message: String): Any {
        record(r)
        return mapOf("message" to message, "statusCode" to 200)
    }

    private fun event(r: Req): Any {
        record(r)
        return mapOf("statusMessage" to "Event received", "statusCode" to "200", "status" to 200)
    }

    /** The JWT check is a plain sign-in stand-in: three dot-separated parts whose first two are JSON. */
    private fun claims(jwt: String?): JsonObject = try {
        val parts = jwt!!.split('.')
        require(parts.size == 3 && parts[2].isNotEmpty())
        JsonParser.parseString(Base64.getUrlDecoder().decode(parts[0]).decodeToString()).asJsonObject
        JsonParser.parseString(Base64.getUrlDecoder().decode(parts[1]).decodeToString()).asJsonObject
    } catch (e: Exception) {
        throw HttpError(401, "Invalid token")
    }

    private fun login(r: Req): Any {
        val claims = claims(r.str("jwtToken"))
        val conversationId = r.str("conversationId")?.takeIf { history.containsKey(it) } ?: newConversation()
        return mapOf("authenticatedConversationId" to conversationId, "message" to "Authenticated", "statusCode" to 200,
            "externalId" to (claims["sub"]?.asString ?: "user-" + claims.hashCode()))
    }

    /** The newest numberOfMessages turns of the last numberOfDays; a PAGING request takes those before its timestamp. */
    private fun chatHistory(r: Req): Any {
        val messages = conversation(r, r.str("conversationId"))
        val before = r.str("requestBody", "timestamp")?.takeIf { r.query("mode") == "PAGING" }?.toLong() ?: Long.MAX_VALUE
        val since = System.currentTimeMillis() - r.str("requestBody", "numberOfDays")!!.toLong() * 86_400_000
        val page = messages.filter { it["timestamp"].asLong in since until before }
            .takeLast(r.str("requestBody", "numberOfMessages")!!.toInt())
        return mapOf("data" to mapOf("responses" to page))
    }

    /** Keeps the user's turn and the bot's answer, and publishes the answer on the conversation's topic. */
    private fun sendMessage(r: Req): Any {
        val request = r.json["requestBody"]?.asJsonObject ?: throw HttpError(400, "no requestBody")
        val conversationId = r.str("requestBody", "conversationId")
        val messages = conversation(r, conversationId)
        if (conversationId in ended) throw HttpError(409, "conversation ended")
        val requestId = UUID.randomUUID().toString()
        val received = now()
        request.getAsJsonObject("messagePayload")?.addProperty("timestamp", received)
        messages += turn("REQUEST", "USER", requestId, request, received, null)
        val answer = "You said: " + r.str("requestBody", "messagePayload", "text").orEmpty()
        val at = now()
        val reply = turn("RESPONSE", "BOT", requestId, request, at, mapOf("type" to "normal", "attachment" to
            mapOf("type" to "ai.msg.domain.responses.core.Text", "id" to UUID.randomUUID().toString(), "text" to answer, "timestamp" to at)))
        messages += reply
        publisher.execute { publish(conversationId!!, gson.toJson(reply)) }
        return mapOf("message" to "Message sent", "statusCode" to 200)
    }

    /** One turn in the shape a channel response has, stamped (also in the extra "timestamp") with the server's time. */
    private fun turn(trigger: String, owner: String, requestId: String, request: JsonObject, at: Long, attachment: Any?) =
        gson.toJsonTree(mapOf("triggerType" to trigger, "requestId" to requestId, "ownerType" to owner, "timestamp" to at,
            "requestPayload" to request, "attachments" to listOfNotNull(attachment))).asJsonObject

    private fun text(turn: JsonObject): String = turn["attachments"].asJsonArray.firstOrNull()
        ?.asJsonObject?.getAsJsonObject("attachment")?.get("text")?.asString
        ?: turn.getAsJsonObject("requestPayload").getAsJsonObject("messagePayload")?.get("text")?.asString.orEmpty()

    private fun publish(topic: String, payload: String) {
        try {
            val p = ProcessBuilder("mosquitto_pub", "-h", "127.0.0.1", "-p", "1883", "-V", "mqttv5", "-q", "1", "-t", topic, "-m", payload)
                .redirectErrorStream(true).start()
            if (p.waitFor() != 0) System.err.println("mosquitto_pub: " + p.inputStream.readBytes().decodeToString())
        } catch (e: Exception) {
            System.err.println("bot reply not published on $topic: $e")
        }
    }

    private fun transcript(conversationId: String) = (history[conversationId] ?: throw HttpError(404, "unknown conversation"))
        .joinToString("\n") { "${Instant.ofEpochMilli(it["timestamp"].asLong)} ${it["ownerType"].asString}: ${text(it)}" }

    private fun sign(policy: String) = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(uploadSecret, "HmacSHA256")) }
        .doFinal(policy.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun preSignedUrl(r: Req): Any {
        val key = UUID.randomUUID().toString() + "/" + (r.str("fileName") ?: "file")
        fun target(bucket: String, key: String): Any {
            val policy = Base64.getEncoder().encodeToString(gson.toJson(mapOf("expiration" to Instant.now().plusSeconds(900).toString(),
                "conditions" to listOf(mapOf("bucket" to bucket), mapOf("key" to key)))).toByteArray())
            return mapOf("url" to "${baseUrl}upload/$bucket", "fields" to mapOf("key" to key, "bucket" to bucket,
                "X-Amz-Algorithm" to "AWS4-HMAC-SHA256", "X-Amz-Credential" to "standin/${Instant.now()}",
                "X-Amz-Date" to Instant.now().toString(), "Policy" to policy, "X-Amz-Signature" to sign(policy)))
        }
        return mapOf("message" to "ok", "statusCode" to 200, "preSignedUrl" to target("public", key),
            "privatePreSignedUrl" to target("private", "private/$key"), "privateFileUrl" to "${baseUrl}files/private/$key")
    }

    /** Takes an S3-style form POST: the fields the presign answer gave (checked against their signature), then the file. */
    private fun upload(r: Req): String {
        val boundary = "--" + r.header("Content-Type")!!.substringAfter("boundary=").trim('"')
        val form = String(r.bytes, Charsets.ISO_8859_1).split(boundary).drop(1).dropLast(1).associate { part ->
            val name = Regex("name=\"([^\"]*)\"").find(part.substringBefore("\r\n\r\n"))!!.groupValues[1]
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        }
        val policyJson = form["Policy"]?.takeIf { form["X-Amz-Signature"] == sign(it) }
            ?.let { JsonParser.parseString(Base64.getDecoder().decode(it).decodeToString()).asJsonObject } ?: throw HttpError(403, "bad signature")
        val key = form["key"]
        // Only the expiry and the key condition are checked here, while S3 enforces every policy
        // condition, the bucket among them, and refuses form fields the policy does not list.
        if (Instant.parse(policyJson["expiration"].asString) < Instant.now() ||
            policyJson["conditions"].asJsonArray.none { it.asJsonObject["key"]?.asString == key }) throw HttpError(403, "policy refused")
        files[key!!] = (form["file"] ?: throw HttpError(400, "no file")).toByteArray(Charsets.ISO_8859_1)
        return key
    }

    /** Speech as a short WAV (8 kHz, 8 bit): a tone per word, sent the way a serialised Node Buffer looks. */
    private fun speech(r: Req): Any {
        val words = r.str("text").orEmpty().split(Regex("\\s+")).count { it.isNotBlank() }
        val pcm = ByteArray(words * 800) { i -> (128 + 60 * Math.sin(i * 2 * Math.PI * 440 / 8000)).toInt().toByte() }
        fun le(v: Int, n: Int) = ByteArray(n) { (v shr (8 * it)).toByte() }
        val wav = "RIFF".toByteArray() + le(36 + pcm.size, 4) + "WAVEfmt ".toByteArray() + le(16, 4) + le(1, 2) + le(1, 2) +
            le(8000, 4) + le(8000, 4) + le(1, 2) + le(8, 2) + "data".toByteArray() + le(pcm.size, 4) + pcm
        return mapOf("message" to "ok", "statusCode" to 200,
            "payload" to mapOf("content" to mapOf("type" to "Buffer", "data" to wav.map { it.toInt() and 0xff })))
    }
}

fun main(args: Array<String>) {
    val backend = NCWBackendStandIn(args.firstOrNull()?.toInt() ?: 8080).start()
    println("chat backend stand-in on ${backend.baseUrl} (Ctrl-C stops it)")
    Thread.currentThread().join()
}
