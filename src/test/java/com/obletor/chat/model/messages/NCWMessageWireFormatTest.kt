/*
 * The JSON shapes the chat rests on: a streamed bot message as it arrives over MQTT, the webhook
 * payload the backend reads, and the packets published to the other tabs.
 */
package com.obletor.chat.model.messages

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.obletor.chat.model.MessageType
import com.obletor.chat.ui.view.helper.NCWAttachmentMessageMapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * A plain JVM test that uses only Gson and the model classes, with no Android runner.
 */
class NCWMessageWireFormatTest {

    /**
     * A default Gson, so the JSON names come from the model classes' own field names or
     * annotations.
     */
    private val gson = Gson()

    /**
     * Serialises to a tree so the tests can check keys by name and whether a key is present.
     */
    private fun json(any: Any): JsonObject = gson.toJsonTree(any).asJsonObject

    /**
     * A single user message serves as the source for every builder test. It carries one image
     * attachment titled "a.PNG" and one custom attribute with LIFE_TIME scope.
     */
    private val userMessage = NCWWebhookPayload(
        botRefId = "bot-1",
        isUser = true,
        requestBody = NCWWebhookRequestBody(
            conversationId = "conv-1",
            messagePayload = NCWMessagePayload(messageId = "m1", text = "hello", label = "hello", timestamp = 42L),
            attachmentList = listOf(NCWAttachmentList(type = "ai.msg.domain.responses.core.Image", title = "a.PNG")),
            additionalAttributes = NCWAdditionalAttributes(
                listOf(NCWCustomAttribute(type = "TEXT", name = "digital_voice_enabled", value = "true", scope = "LIFE_TIME"))
            )
        )
    )

    @Test
    fun streamedBotChunkParsesAndMapsToAChatRow() {
        // A raw chunk exactly as a bot response arrives: chunk index 2 of an aggregated response,
        // one custom field and one Text attachment.
        val raw = """{"triggerType":"RESPONSE","requestId":"r1","ownerType":"BOT",
            "requestPayload":{"messagePayload":{"messageId":"m1","label":"hello"}},
            "customPayload":{"CHUNK_INDEX":2,"CHUNK_STATUS":"SUCCESS","IS_CHUNK_AGGREGATED_RESPONSE":true},
            "customFields":[{"name":"DISABLE_INPUT_FIELD"}],
            "attachments":[{"type":"normal","attachment":{"type":"ai.msg.domain.responses.core.Text",
              "text":"Hi there","isReviewEnabled":true}}]}"""
        val response = gson.fromJson(raw, NCWGenericChannelResponse::class.java)

        assertEquals("RESPONSE", response.triggerType)
        assertEquals("r1", response.requestId)
        assertEquals("m1", response.requestPayload?.messagePayload?.messageId)
        assertEquals(2, response.customPayload?.CHUNK_INDEX)
        assertEquals("SUCCESS", response.customPayload?.CHUNK_STATUS)
        assertEquals(true, response.customPayload?.IS_CHUNK_AGGREGATED_RESPONSE)
        assertEquals("DISABLE_INPUT_FIELD", response.customFields?.single()?.name)

        val attachment = response.attachments!!.single()
        // The attachment's own type, here "normal", goes in as the type argument, with index 0.
        // The inner attachment type Text is what must make the row MessageType.TEXT.
        val row = NCWAttachmentMessageMapper.mapAttachmentToMessage(
            attachment, response.requestId!!, attachment.type!!, 0,
            response.customPayload, response.requestPayload?.messagePayload, null
        )!!
        assertEquals(MessageType.TEXT, row.type)
        assertEquals("Hi there", row.message)
        assertEquals("r1", row.requestID)
        // The review flag inside the attachment must reach the row.
        assertEquals(true, row.isReviewEnabled)
        // A partial attachment still gives the non-null lists the screen reads.
        assertEquals(0, row.buttons.size + row.multipleSourceDetails.size)
    }

    @Test
    fun webhookPayloadSerialisesWithTheBackendNames() {
        val body = json(userMessage).getAsJsonObject("requestBody")

        assertEquals(true, json(userMessage).get("isUser").asBoolean)
        assertEquals("conv-1", body.get("conversationId").asString)
        assertEquals("hello", body.getAsJsonObject("messagePayload").get("text").asString)
        // In the webhook body the custom attributes sit under the upper-case key
        // CUSTOM_ATTRIBUTES.
        val attribute = body.getAsJsonObject("additionalAttributes").getAsJsonArray("CUSTOM_ATTRIBUTES")[0].asJsonObject
        assertEquals("digital_voice_enabled", attribute.get("name").asString)
        assertEquals("LIFE_TIME", attribute.get("scope").asString)
    }

    @Test
    fun iotBuildersEmitTheDeclaredJsonNames() {
        // Builds the packet for the other tabs, addressed with "tab-1", and reads the first
        // element of its message array.
        val text = json(userMessage.toNCWAWSIOTWebhookPayload("tab-1")).getAsJsonArray("message")[0].asJsonObject
        assertEquals("m1", text.get("messageId").asString)
        assertEquals("TextResponse", text.get("type").asString)
        assertEquals("hello", text.getAsJsonObject("messageValue").get("text").asString)
        assertEquals(true, text.get("isUser").asBoolean)
        // In the IoT packet the same attributes sit under customAttributes, unlike the webhook's
        // CUSTOM_ATTRIBUTES.
        val attribute = text.getAsJsonObject("additionalAttributes").getAsJsonArray("customAttributes")[0].asJsonObject
        assertEquals("digital_voice_enabled", attribute.get("name").asString)
        assertEquals("LIFE_TIME", attribute.get("scope").asString)
        // These alternative names must be absent, so only the declared JSON names appear.
        assertFalse(text.has("id") || text.has("sentByUser") || attribute.has("key"))

        val image = json(userMessage.toNCWAWSIOTImagePayload()).getAsJsonArray("message")[0].asJsonObject
        // fileType comes out as lower-case "png", while the only file name in the message is
        // "a.PNG".
        assertEquals("png", image.getAsJsonObject("messageValue").get("fileType").asString)

        val form = json(userMessage.toNCWAWSIOTSchemaFormPayload()).getAsJsonArray("message")[0].asJsonObject
        // The schema-form packet is hidden, marked as owned by BOT, and carries the message ID as
        // requestId along with the conversation.
        assertEquals(true, form.get("hide").asBoolean)
        assertEquals("BOT", form.get("ownerType").asString)
        assertEquals("m1", form.get("requestId").asString)
        assertEquals("conv-1", form.get("conversationId").asString)

        val disable = json(createInputFieldDisableOnSendIotPayload("tab-1", true))
        // Event packets are flagged with isEvent and name their kind in event_type.
        assertEquals(true, disable.get("isEvent").asBoolean)
        assertEquals("INPUT_FIELD_DISABLE_ON_SEND", disable.get("event_type").asString)
        val endChat = json(createEndChatIotPayload("tab-1"))
        assertEquals("END_CHAT", endChat.get("event_type").asString)
        assertEquals("CHAT_ENDED", endChat.getAsJsonObject("payload").get("type").asString)
        // The end-chat packet carries no "event" key; its kind is given only in event_type and
        // payload.type.
        assertNull(endChat.get("event"))
    }
}
