/*
 * Turns chat messages into spoken TalkBack announcements and sends every one through the single
 * shared announcement view. For sent messages, announceMessageSent picks a label from the
 * attachments or the typed text and wraps it with the send time. For received batches,
 * announceMessageReceived first checks and updates the caller-owned announcedMessageIds set, then
 * resolves the sender name and builds the text with buildCombinedDescription. That method falls
 * back to buildMessageDescription for single attachments. All spoken text comes from string
 * resources filled with counts, names and times.
 */
package com.obletor.chat.ui.view.helper

import android.content.Context
import android.view.View
import androidx.core.text.HtmlCompat
import com.obletor.chat.R
import com.obletor.chat.model.MessageType
import com.obletor.chat.model.NCWMessage
import com.obletor.chat.model.messages.NCWAttachmentList
import com.obletor.chat.utils.NCWAppUtils
import com.obletor.chat.utils.NCWThemeUtils
import com.obletor.chat.utils.logger.NCWLogEngine
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Handles all accessibility announcement logic for sent and received chat messages.
 *
 * TalkBack strategy:
 * - Use one announcement view to keep outcomes predictable.
 * - Remember announced request IDs so the same received batch is not announced twice.
 */
class NCWChatAnnouncementHelper(
    private val context: Context,
    private val announcementView: View,
    private val announcedMessageIds: MutableSet<String>,
    private val getAgentName: () -> String?
) {

    /**
     * Builds an accessibility description for a single rendered (visible) message,
     * using plain-language types suitable for spoken output.
     */
    private fun buildMessageDescription(msg: NCWMessage): String? {
        // Quick Reply text message — appends hint about buttons available below
        if (msg.type == MessageType.TEXT && msg.quickReply?.options.orEmpty().isNotEmpty()) {
            // The guard above already proved options is non-null and non-empty, so count is at
            // least 1.
            val count = msg.quickReply!!.options!!.size
            val hint = if (count == 1) {
                context.getString(R.string.ncw_a11y_ax_quick_reply_single)
            } else {
                context.getString(R.string.ncw_a11y_ax_quick_reply_count, count)
            }
            // HTML is decoded to plain text, and a blank value before or after decoding gives
            // null; for example "<b>Hi</b>" becomes "Hi".
            val body = msg.message
                ?.takeIf { it.isNotBlank() }
                ?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim() }
                ?.takeIf { it.isNotBlank() }
            // Example: body "Pick a plan" with 3 options gives "Pick a plan. " followed by the
            // count hint for 3; a missing body leaves only the hint.
            return if (body != null) "$body. $hint" else hint
        }

        // A null result means the message has nothing to speak, and callers then add no chunk for
        // it.
        return when {
            msg.type == MessageType.TEXT ->
                msg.message?.takeIf { it.isNotBlank() }
                    ?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim() }
                    ?.takeIf { it.isNotBlank() }
            msg.type == MessageType.IMAGE ->
                context.getString(R.string.ncw_a11y_ax_image)
            msg.type == MessageType.VIDEO ->
                context.getString(R.string.ncw_a11y_ax_video)
            // A file is spoken by its title when one is present, otherwise by the generic document
            // label.
            msg.type == MessageType.FILE ->
                msg.title?.takeIf { it.isNotBlank() }
                    ?: context.getString(R.string.ncw_a11y_ax_document)
            msg.type == MessageType.AUDIO ->
                context.getString(R.string.ncw_a11y_type_audio)
            msg.type == MessageType.CAROUSEL -> {
                // A null carousel list counts as 0, so both 0 and 1 items use the single-item
                // label.
                val count = msg.carouselItems?.size ?: 0
                if (count <= 1)
                    context.getString(R.string.ncw_a11y_ax_carousel_single)
                else
                    context.getString(R.string.ncw_a11y_ax_carousel_count, count)
            }
            msg.type == MessageType.CARD -> {
                // Title, decoded body and button count are joined with ". "; for example title
                // "Plans", body "Choose" and 2 buttons give "Plans. Choose. " plus the options
                // count for 2, while all three missing give null.
                val title = msg.title?.trim()?.takeIf { it.isNotBlank() }
                val body = msg.message
                    ?.takeIf { it.isNotBlank() }
                    ?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim() }
                    ?.takeIf { it.isNotBlank() }
                val buttonCount = msg.buttons.size
                val parts = mutableListOf<String>()
                title?.let { parts.add(it) }
                body?.let { parts.add(it) }
                if (buttonCount > 0) parts.add(context.getString(R.string.ncw_a11y_ax_options_count, buttonCount))
                if (parts.isEmpty()) null else parts.joinToString(". ")
            }
            msg.type == MessageType.MULTISOURCE -> {
                val count = msg.multipleSourceDetails.size
                when {
                    count == 0 -> null
                    count == 1 -> context.getString(R.string.ncw_a11y_ax_source_single)
                    else -> context.getString(R.string.ncw_a11y_ax_source_count, count)
                }
            }
            // Info messages are only trimmed, not HTML-decoded like text messages.
            msg.type == MessageType.MESSAGEINFO ->
                msg.message?.trim()?.takeIf { it.isNotBlank() }
            else -> null
        }
    }

    /**
     * Builds a spoken accessibility description for one or more rendered messages.
     */
    private fun buildCombinedDescription(messages: List<NCWMessage>): String? {
        val chunks = mutableListOf<String>()

        // Entries whose sender is "INDICATOR" are left out of all text, attachment and quick-reply
        // handling below.
        val realMessages = messages.filter { it.sender != "INDICATOR" }

        // Every text message adds its decoded text in list order, including text messages that
        // also carry quick replies.
        val textChunks = realMessages
            .filter { it.type == MessageType.TEXT }
            .mapNotNull { it.message?.trim()?.takeIf { m -> m.isNotBlank() } }
            .mapNotNull {
                HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT)
                    .toString()
                    .trim()
                    .takeIf { m -> m.isNotBlank() }
            }
        chunks.addAll(textChunks)

        // Non-text messages that carry quick-reply options are not counted as attachments.
        val attachmentMessages = realMessages.filter {
            it.type != MessageType.TEXT && it.quickReply?.options.isNullOrEmpty()
        }
        when {
            // One attachment is described by its type, but several collapse into a single count,
            // so three images become the attachments-count string for 3.
            attachmentMessages.size == 1 -> {
                buildMessageDescription(attachmentMessages.first())?.let { chunks.add(it) }
            }
            attachmentMessages.size > 1 -> {
                chunks.add(
                    context.getString(
                        R.string.ncw_a11y_ax_attachments_count,
                        attachmentMessages.size
                    )
                )
            }
        }

        // Only the last message with quick-reply options adds a hint, and it always comes after
        // the text and attachment chunks.
        realMessages.lastOrNull { !it.quickReply?.options.isNullOrEmpty() }
            ?.let { qrMsg ->
                val count = qrMsg.quickReply!!.options!!.size
                val hint = if (count == 1) {
                    context.getString(R.string.ncw_a11y_ax_quick_reply_single)
                } else {
                    context.getString(R.string.ncw_a11y_ax_quick_reply_count, count)
                }
                chunks.add(hint)
            }

        // When a single message yielded no chunk, its per-type description becomes the result.
        if (chunks.isEmpty() && realMessages.size == 1) {
            return buildMessageDescription(realMessages.first())
        }

        // An empty chunk list yields null, which makes announceMessageReceived return without
        // speaking.
        return chunks.takeIf(List<String>::isNotEmpty)?.joinToString(". ")
    }

    /**
     * Returns the human-readable message timestamp for accessibility announcements.
     *
     * Always in the device's default timezone.
     */
    fun formatAnnouncementTime(timestampMillis: Long): String {
        // A new formatter is built on each call and gives 24-hour time, for example 14:05.
        val formatter = SimpleDateFormat("HH:mm", Locale.getDefault())
        return formatter.format(Date(timestampMillis))
    }

    /**
     * Resolves a human-readable name for messages presented to the receiver.
     */
    fun resolveReceiverSenderName(): String =
        if (NCWAppUtils.ownerType == "AGENT") {
            // When the owner type is "AGENT", the agent name from the callback is used, or the
            // generic agent label if it is blank; otherwise the theme title is used, or the bot
            // label.
            getAgentName()?.takeIf { it.isNotBlank() }
                ?: context.getString(R.string.ncw_a11y_sender_agent)
        } else {
            NCWThemeUtils.themeData?.title?.takeIf { it.isNotBlank() }
                ?: context.getString(R.string.ncw_a11y_sender_bot)
        }

    /**
     * Announces a sent message for accessibility.
     */
    fun announceMessageSent(
        messageContent: String?,
        attachmentList: ArrayList<NCWAttachmentList>? = null,
        timestampMillis: Long = System.currentTimeMillis()
    ) {
        val sentAtLabel = formatAnnouncementTime(timestampMillis)

        // Attachments take priority over the typed text, which is ignored when any attachment is
        // present; with no attachments, null or blank text returns before anything is announced.
        val contentDesc: String? = when {
            (attachmentList?.size ?: 0) > 1 ->
                context.getString(R.string.ncw_a11y_ax_attachments_count, attachmentList!!.size)
            (attachmentList?.size ?: 0) == 1 -> {
                // Lowercasing with Locale.ROOT keeps the match independent of the device language.
                val item = attachmentList!![0]
                // The type is lowercased, so it is matched against lowercase names
                when (item.type?.lowercase(Locale.ROOT)) {
                    "ai.msg.domain.responses.core.video" ->
                        context.getString(R.string.ncw_a11y_ax_video)
                    "ai.msg.domain.responses.core.image" ->
                        context.getString(R.string.ncw_a11y_ax_image)
                    "ai.msg.domain.responses.core.genericfileattachment" ->
                        item.title?.takeIf { it.isNotBlank() }
                            ?: context.getString(R.string.ncw_a11y_ax_document)
                    else -> context.getString(R.string.ncw_a11y_type_attachment)
                }
            }
            else -> messageContent?.takeIf { it.isNotBlank() } ?: return
        }

        // The sent-message resource is filled with the time first and then the content
        // description.
        val announcement = context.getString(
            R.string.ncw_a11y_message_sent,
            sentAtLabel,
            contentDesc
        )
        announcementView.announceForAccessibility(announcement)
        NCWLogEngine.logDebugContext("A11y: Sent — $announcement", tag = "NCWAccessibility")
    }

    /**
     * Announces the receipt of new message(s) for accessibility.
     */
    fun announceMessageReceived(
        renderedMessages: List<NCWMessage>,
        timestampMillis: Long = System.currentTimeMillis()
    ) {
        // Deduplication is keyed only on the first message's requestID. If that ID is already in
        // the set, the whole batch is skipped, and if it is null, the batch is never treated as a
        // repeat.
        val firstVisible = renderedMessages.firstOrNull()
        firstVisible?.requestID?.let { id ->
            if (!announcedMessageIds.add(id)) {
                return
            }
        }
        // The remaining IDs are recorded without blocking this batch, so a later batch that starts
        // with one of them is skipped.
        renderedMessages.drop(1).mapNotNull { it.requestID }.forEach { id ->
            announcedMessageIds.add(id)
        }

        val senderName = resolveReceiverSenderName()
        val sentAtLabel = formatAnnouncementTime(timestampMillis)

        when {
            // An empty list announces nothing. A null description also returns silently, even
            // though its IDs were already recorded above.
            renderedMessages.size >= 1 -> {
                val fullDesc = buildCombinedDescription(renderedMessages) ?: return
                val announcement = context.getString(
                    R.string.ncw_a11y_message_received_text,
                    senderName,
                    sentAtLabel,
                    fullDesc
                )
                // The received announcement combines the sender name, time and description in that
                // order on the same shared view that sent messages use.
                announcementView.announceForAccessibility(announcement)
                NCWLogEngine.logDebugContext("A11y: Received — $announcement", tag = "NCWAccessibility")
            }
        }
    }
}
