/*
 * The chat list's adapter over the activity's message list. Rows: the user's text; the bot's or
 * agent's answer (text, file, card, carousel, multi-source with its sources, each with its review
 * control, and an LLM schema form when it has one); a text that offers quick replies, or an inline
 * HTML form; a custom form; a URL form that opens its sheet; an image or a video (opened full screen
 * on a tap); info pills, the loader shown while older messages page in and the typing indicator. Links in the
 * rows' text go to the chat screen's callback, like every other tap.
 * updateOrAppendMessage streams a bot text: while a message is being streamed its row takes each
 * longer chunk, and a message that isn't gets a new row.
 */
package com.obletor.chat.ui.view

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.ColorStateList
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.core.view.isVisible
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.obletor.chat.R
import com.obletor.chat.model.MessageType
import com.obletor.chat.model.NCWMessage
import com.obletor.chat.model.messages.FormSchema
import com.obletor.chat.model.messages.NCWAttachmentContent
import com.obletor.chat.model.theme.DefaultColors.NCWColors
import com.obletor.chat.utils.NCWAdaptiveImageView
import com.obletor.chat.utils.NCWAppUtils
import com.obletor.chat.utils.NCWMediaLoadRequest
import com.obletor.chat.utils.NCWMediaLoader
import com.obletor.chat.utils.NCWParsingUtils
import com.obletor.chat.utils.NCWShimmerLoadRequest
import com.obletor.chat.utils.NCWThemeUtils
import com.obletor.chat.utils.NCWTypingUtils
import com.obletor.chat.utils.animation.NCWChatAnimationHandler
import com.obletor.chat.utils.animation.NCWShimmerView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class NCWChatAdapter(
    private val messageList: MutableList<NCWMessage>,
    private val chatActionCallback: NCWChatActionCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** requestID|messageID of the message whose text is still being streamed, if any. */
    private var streamingKey: String? = null

    /**
     * [msg] carries the text streamed so far; [isLastChunk] ends its streaming. The caller keeps
     * [streamDelay] between chunks, so each chunk is shown at once.
     */
    @Suppress("UNUSED_PARAMETER")
    fun updateOrAppendMessage(msg: NCWMessage, isLastChunk: Boolean, streamDelay: Int) {
        val key = "${msg.requestID}|${msg.messageID}"
        val index = if (key == streamingKey) messageList.indexOfLast { "${it.requestID}|${it.messageID}" == key } else -1
        if (index >= 0) {
            messageList[index] = msg
            notifyItemChanged(index)
        } else {
            messageList.add(msg)
            notifyItemInserted(messageList.lastIndex)
        }
        streamingKey = if (isLastChunk) null else key
    }

    override fun getItemCount() = messageList.size

    override fun getItemViewType(position: Int): Int {
        val msg = messageList[position]
        return when {
            msg.sender == SENDER_USER -> USER
            msg.sender == SENDER_INDICATOR -> TYPING
            msg.sender == SENDER_LOADER -> LOADER
            msg.type == MessageType.MESSAGEINFO || msg.sender == NCWAppUtils.TERMS_ACCEPTED_PILL_SENDER -> PILL
            msg.type == MessageType.IMAGE || msg.type == MessageType.VIDEO -> MEDIA
            msg.type == MessageType.TEXT && !msg.quickReply?.options.isNullOrEmpty() -> HTML
            msg.type == MessageType.HTML -> HTML
            msg.type == MessageType.FORM -> FORM
            msg.type == MessageType.TEXT && isFormUrl(msg.message) -> WEB_FORM
            else -> BOT
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        fun inflate(layout: Int) = inflater.inflate(layout, parent, false)
        return when (viewType) {
            USER -> RequestViewHolder(inflate(R.layout.item_chat_user))
            PILL -> PillViewHolder(inflate(R.layout.item_chat_pill), chatActionCallback)
            LOADER -> LoaderViewHolder(inflate(R.layout.item_chat_loader))
            TYPING -> TypingViewHolder(inflate(R.layout.item_chat_typing))
            MEDIA -> MediaViewHolder(inflate(R.layout.item_chat_media))
            HTML -> HtmlWebViewHolder(inflate(R.layout.item_chat_html), chatActionCallback)
            FORM -> FormViewHolder(inflate(R.layout.item_chat_form))
            WEB_FORM -> WebFormViewHolder(inflate(R.layout.item_chat_web_form), chatActionCallback)
            else -> ResponseViewHolder(inflate(R.layout.item_chat_bot), chatActionCallback)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val msg = messageList[position]
        when (holder) {
            is RequestViewHolder -> holder.bind(msg)
            is ResponseViewHolder -> holder.bind(msg)
            is PillViewHolder -> holder.tvMessage.setLinkedHtml(msg.message) { url ->
                ClickableLinkSpan(holder, url, NCWColors.browserDefaultLinkColor)
            }
            is TypingViewHolder -> holder.bind()
            is HtmlWebViewHolder -> holder.bind(msg)
            is MediaViewHolder -> holder.bind(msg)
            is FormViewHolder -> bindForm(holder, msg)
            is WebFormViewHolder -> holder.bind(msg)
        }
        if (holder is ResponseViewHolder) bindLlmForm(holder, msg)
    }

    internal class RequestViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvMessage: TextView = itemView.findViewById(R.id.tvMessage)
        private val ivImage: ImageView = itemView.findViewById(R.id.ivImage)

        init {
            val user = NCWThemeUtils.configurations.user
            tvMessage.backgroundTintList = ColorStateList.valueOf(NCWThemeUtils.parseColor(user.backgroundColor))
            tvMessage.setTextColor(NCWThemeUtils.parseColor(user.textColor))
        }

        /** The text, and for an image the user sent, the image (from its uploaded URL) above it. */
        fun bind(msg: NCWMessage) {
            tvMessage.text = msg.message
            val image = msg.imagePayloadUrl.takeIf { msg.type == MessageType.IMAGE }
            ivImage.visibility = if (image != null) View.VISIBLE else View.GONE
            if (image != null) Glide.with(ivImage).load(image).into(ivImage)
        }
    }

    class ResponseViewHolder(itemView: View, val chatActionCallback: NCWChatActionCallback) :
        RecyclerView.ViewHolder(itemView) {
        val tvMessage: TextView = itemView.findViewById(R.id.tvMessage)
        private val hsvCards: View = itemView.findViewById(R.id.hsvCards)
        private val llCards: LinearLayout = itemView.findViewById(R.id.llCards)
        val sourceRecyclerView: RecyclerView = itemView.findViewById(R.id.sourceRecyclerView)
        private val tvSourcesToggle: TextView = itemView.findViewById(R.id.tvSourcesToggle)
        private val rvRating: RecyclerView = itemView.findViewById(R.id.rvRating)
        private val collapsedSourcesHeight = Ref.IntRef()
        val llmForm: View = itemView.findViewById(R.id.llmForm)
        val rvLlmFormFields: RecyclerView = itemView.findViewById(R.id.rvLlmFormFields)
        val btnLlmSubmit: View = itemView.findViewById(R.id.btnLlmSubmit)
        val tvLlmSubmitted: View = itemView.findViewById(R.id.tvLlmSubmitted)

        init {
            tvMessage.applyBotBubbleStyle()
            tvSourcesToggle.setOnClickListener { toggleSources() }
        }

        fun bind(msg: NCWMessage) {
            // A card's text shows on the card.
            val text = msg.message.takeUnless { msg.type == MessageType.CARD }
            tvMessage.isVisible = !text.isNullOrBlank()
            tvMessage.setLinkedHtml(text) { url -> LinkSpan(url, ResponseLinkCallback1(this)) }

            val cards = when (msg.type) {
                MessageType.CAROUSEL -> msg.carouselItems.orEmpty()
                MessageType.CARD -> listOf(NCWAttachmentContent(title = msg.title, text = msg.message, buttons = msg.buttons))
                else -> emptyList()
            }
            llCards.removeAllViews()
            cards.forEach { llCards.addView(cardView(it)) }
            hsvCards.isVisible = cards.isNotEmpty()

            // More than one source shows the first until the toggle opens the list.
            val sources = msg.multipleSourceDetails
            sourceRecyclerView.isVisible = sources.isNotEmpty()
            sourceRecyclerView.adapter = NCWSourceListAdapter(sources, SourceClickCallback(this))
            sourceRecyclerView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            tvSourcesToggle.isVisible = sources.size > 1
            tvSourcesToggle.setText(R.string.ncw_sources_show_all)
            if (sources.size > 1) {
                sourceRecyclerView.viewTreeObserver.addOnPreDrawListener(LayoutAdjustPreDrawListener(this, collapsedSourcesHeight))
            }

            rvRating.isVisible = msg.isReviewEnabled
            rvRating.adapter = NCWRatingAdapter { isPositive ->
                val requestId = msg.requestID.orEmpty()
                if (isPositive) chatActionCallback.onThumbUpClick(requestId, adapterPosition, msg.currentIndex)
                else chatActionCallback.onThumbDownClick(requestId, adapterPosition, msg.currentIndex)
            }
        }

        private fun toggleSources() {
            val open = sourceRecyclerView.layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT
            sourceRecyclerView.layoutParams.height =
                if (open) ViewGroup.LayoutParams.WRAP_CONTENT else collapsedSourcesHeight.element
            sourceRecyclerView.requestLayout()
            tvSourcesToggle.setText(if (open) R.string.ncw_sources_show_less else R.string.ncw_sources_show_all)
        }

        fun setLlmButtonState(enabled: Boolean, button: View) {
            button.isEnabled = enabled
            button.alpha = if (enabled) 1f else 0.5f
        }

        fun showLlmSubmittedView() {
            tvLlmSubmitted.visibility = View.VISIBLE
        }

        private fun cardView(card: NCWAttachmentContent): View =
            LayoutInflater.from(itemView.context).inflate(R.layout.item_chat_card, llCards, false).apply {
                backgroundTintList = tvMessage.backgroundTintList
                val tvTitle = findViewById<TextView>(R.id.tvCardTitle).apply { text = card.title }
                val tvText = findViewById<TextView>(R.id.tvCardText).apply { text = card.text ?: card.description }
                NCWThemeUtils.setBotTextColor(tvTitle)
                NCWThemeUtils.setBotTextColor(tvText)
                findViewById<View>(R.id.flCardImage).isVisible = card.largeImageUrl != null
                card.largeImageUrl?.let { url ->
                    NCWMediaLoader.loadShimmerOnly(
                        NCWShimmerLoadRequest(context, findViewById(R.id.ivCardImage), findViewById<NCWShimmerView>(R.id.cardShimmer), url)
                    )
                }
                findViewById<RecyclerView>(R.id.rvCardButtons).adapter =
                    NCWCarouselButtonAdapter(card.buttons, CarouselButtonCallback(this@ResponseViewHolder))
            }
    }

    /**
     * A text with quick replies: each option is a box like a card button; a tap picks it. An inline
     * HTML form shows its page instead of the text: the page loads hidden and shows once
     * HtmlWebViewClient has applied its state. The page posts through AndroidBridge (any origin: it
     * is loaded from data and cannot navigate); a SUBMIT_EVENT goes to the screen with its data.
     */
    class HtmlWebViewHolder(itemView: View, val chatActionCallback: NCWChatActionCallback) :
        RecyclerView.ViewHolder(itemView) {
        private val tvMessage: TextView = itemView.findViewById(R.id.tvMessage)
        private val llQuickReplies: LinearLayout = itemView.findViewById(R.id.llQuickReplies)
        private val webView: WebView = itemView.findViewById(R.id.htmlWebView)
        private var message: NCWMessage? = null

        init {
            tvMessage.applyBotBubbleStyle()
            @SuppressLint("SetJavaScriptEnabled")
            webView.settings.javaScriptEnabled = true
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                WebViewCompat.addWebMessageListener(webView, "AndroidBridge", setOf("*")) { _, posted, _, _, _ ->
                    onBridgeMessage(posted.data)
                }
            }
        }

        fun bind(msg: NCWMessage) {
            message = msg
            val isPage = msg.htmlContent != null
            tvMessage.isVisible = !isPage
            webView.visibility = if (isPage) View.INVISIBLE else View.GONE
            if (isPage) {
                webView.webViewClient = HtmlWebViewClient(msg, this)
                webView.loadDataWithBaseURL(null, msg.htmlContent.orEmpty(), "text/html", "UTF-8", null)
            } else {
                tvMessage.setLinkedHtml(msg.message) { url -> LinkSpan(url, chatActionCallback::handleHyperlinkClick) }
            }
            llQuickReplies.removeAllViews()
            val onPick = QuickReplyClickCallback(this)
            msg.quickReply?.options.orEmpty().forEach { option ->
                val row = LayoutInflater.from(itemView.context).inflate(R.layout.coursel_button, llQuickReplies, false)
                val label = row.findViewById<TextView>(R.id.btnCoursel).apply { text = option.title }
                NCWThemeUtils.setQuickReply(row.findViewById(R.id.constRow), label)
                row.setOnClickListener { onPick(option) }
                llQuickReplies.addView(row)
            }
        }

        fun revealWebView(view: WebView) {
            view.visibility = View.VISIBLE
        }

        fun onBridgeMessage(json: String?) {
            val msg = message ?: return
            val event = runCatching { JsonParser.parseString(json).asJsonObject }.getOrNull() ?: return
            val data = event.get("data")?.takeIf { it.isJsonObject }?.asJsonObject ?: return
            if (event.get("eventType")?.takeIf { it.isJsonPrimitive }?.asString == "SUBMIT_EVENT") {
                chatActionCallback.onHtmlFormSubmit(msg, data)
            }
        }
    }

    /** An image, or a video shown by a frame of itself; a tap opens it full screen. */
    internal class MediaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivMedia: NCWAdaptiveImageView = itemView.findViewById(R.id.ivMedia)
        private val ivPlay: ImageView = itemView.findViewById(R.id.ivPlay)

        fun bind(msg: NCWMessage) {
            val isVideo = msg.type == MessageType.VIDEO
            // A video attachment carries only its thumbnailUrl, the video itself.
            val url = (if (isVideo) msg.thumbnailUrl else msg.imagePayloadUrl).orEmpty()
            ivPlay.isVisible = isVideo
            with(NCWMediaLoader) {
                ivMedia.loadMedia(NCWMediaLoadRequest(itemView.context, url, isVideo = isVideo, skipIfUnchanged = true))
            }
            ivMedia.setOnClickListener {
                val type = if (isVideo) "video" else "image"
                NCWChatAnimationHandler.mediaExtra = url to type
                it.context.startActivity(
                    Intent(it.context, NCWFullScreenMediaActivity::class.java)
                        .putExtra("media_url", url).putExtra("media_type", type)
                )
            }
        }
    }

    class PillViewHolder(itemView: View, val chatActionCallback: NCWChatActionCallback) :
        RecyclerView.ViewHolder(itemView) {
        val tvMessage: TextView = itemView.findViewById(R.id.tvMessage)
    }

    internal class LoaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /** Types the theme's progressive messages when they are on; the icon always shows. */
    internal class TypingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvTyping: TextView = itemView.findViewById(R.id.tvTyping)
        private val lottieTyping: LottieAnimationView = itemView.findViewById(R.id.lottieTyping)

        fun bind() {
            val config = NCWThemeUtils.themeData?.progressiveTypingIndicator
            if (config?.enabled == true) {
                with(NCWTypingUtils) { tvTyping.playDurationTyping(config, lottieTyping) }
            } else {
                NCWTypingUtils.applyGradientIfEnabled(lottieTyping)
            }
        }
    }

    // Forms: the LLM schema form under a bot row, the custom form and the URL form.

    private fun isFormUrl(text: String?) = NCWParsingUtils.parseFormUrl(text) != NCWParsingUtils.FormUrlData()

    /** A bot message with a schema carries an LLM form: editable until it is submitted, then read-only. */
    private fun bindLlmForm(holder: ResponseViewHolder, msg: NCWMessage) {
        val fields = msg.schema.orEmpty()
        holder.llmForm.visibility = if (fields.isEmpty()) View.GONE else View.VISIBLE
        if (fields.isEmpty()) return
        val submitted = msg.llmFormStatus == FORM_STATUS_SUBMITTED
        val formAdapter = NCWLlmFormAdapter(fields, LinkedHashMap(), msg.llmSubmittedValues, !submitted)
        holder.rvLlmFormFields.adapter = formAdapter
        holder.tvLlmSubmitted.visibility = if (submitted) View.VISIBLE else View.GONE
        holder.btnLlmSubmit.visibility = if (submitted) View.GONE else View.VISIBLE
        (holder.btnLlmSubmit as TextView).text = msg.submitButtonLabel ?: holder.itemView.context.getString(R.string.ncw_submit)
        holder.setLlmButtonState(true, holder.btnLlmSubmit)
        holder.btnLlmSubmit.setOnClickListener { button ->
            holder.setLlmButtonState(false, button)
            val attachment = formAdapter.createLlmAttachmentList(msg.messageID.orEmpty(), msg.requestID, msg.message)
            holder.itemView.findViewTreeLifecycleOwner()?.lifecycleScope?.launch {
                LlmSubmitAction(formAdapter, holder, attachment, msg).invoke()
            }
        }
    }

    /** A custom form's text is the JSON list of its FormSchema; once sent, it stays locked. */
    private fun bindForm(holder: FormViewHolder, msg: NCWMessage) {
        val components = runCatching { Gson().fromJson<List<FormSchema>>(msg.message, FormSchemaListType().type) }
            .getOrNull().orEmpty().flatMap { it.components.orEmpty() }
        val submitted = msg.llmFormStatus == FORM_STATUS_SUBMITTED
        val onSubmit = FormSubmitCallback({ payload, values, attachments ->
            msg.llmFormStatus = FORM_STATUS_SUBMITTED
            holder.btnFormSubmit.isEnabled = false
            chatActionCallback.onSubmitForm(payload, values, attachments)
        }, holder)
        val formAdapter = NCWFormAdapter(
            components, onSubmit,
            FormComponentCallback { component -> holder.formAdapter?.let { chatActionCallback.onFormComponent(component, it) } },
            FormRetryCallback { component, data -> holder.formAdapter?.let { chatActionCallback.onFormRetry(component, data, it) } },
            !submitted
        )
        holder.formAdapter = formAdapter
        holder.rvFormComponents.adapter = formAdapter
        holder.btnFormSubmit.isEnabled = !submitted
        holder.btnFormSubmit.setOnClickListener { formAdapter.submit() }
    }

    class FormViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rvFormComponents: RecyclerView = itemView.findViewById(R.id.rvFormComponents)
        val btnFormSubmit: Button = itemView.findViewById(R.id.btnFormSubmit)
        var formAdapter: NCWFormAdapter? = null
    }

    /** A bot text that is a form URL: its text and button come from the URL and change once the form is submitted or closed. */
    class WebFormViewHolder(itemView: View, private val chatActionCallback: NCWChatActionCallback) :
        RecyclerView.ViewHolder(itemView) {
        private val tvMessage: TextView = itemView.findViewById(R.id.tvMessage)
        private val btnFormOpen: Button = itemView.findViewById(R.id.btnFormOpen)

        init {
            tvMessage.applyBotBubbleStyle()
        }

        fun bind(msg: NCWMessage) {
            val form = NCWParsingUtils.parseFormUrl(msg.message)
            val (text, button, disabled) = when (msg.htmlState) {
                FORM_SUBMITTED -> Triple(form.submittedText, form.submittedButtonText, form.disableOnSubmit)
                FORM_CLOSED -> Triple(form.closedText, form.closedButtonText, form.disableOnClose)
                else -> Triple(form.originalText, form.originalButtonText, false)
            }
            tvMessage.text = text.ifEmpty { form.originalText }
            btnFormOpen.text = button.ifEmpty { form.originalButtonText }
            btnFormOpen.isEnabled = !disabled
            btnFormOpen.setOnClickListener { chatActionCallback.openFormSheet(msg) }
        }
    }

    companion object {
        const val SENDER_USER = "USER"
        const val SENDER_INDICATOR = "INDICATOR"
        const val SENDER_LOADER = "LOADER"
        private const val USER = 0
        private const val BOT = 1
        private const val PILL = 2
        private const val LOADER = 3
        private const val TYPING = 4
        private const val MEDIA = 5
        private const val HTML = 6
        private const val FORM = 7
        private const val WEB_FORM = 8
        /** A URL form's state (NCWMessage.htmlState) once its sheet is submitted or closed. */
        const val FORM_SUBMITTED = "submitted"
        const val FORM_CLOSED = "closed"
        /** An LLM or custom form's state (NCWMessage.llmFormStatus) once it is sent. */
        const val FORM_STATUS_SUBMITTED = "SUBMITTED"
    }
}

/** A link in a row's text that hands its URL to [onLink] (the row's callback). */
private class LinkSpan(private val url: String, private val onLink: (String) -> Unit) : ClickableSpan() {
    override fun onClick(widget: View) = onLink(url)
}

/** Shows [html] with each of its links replaced by the span [linkSpan] makes for its URL. */
private fun TextView.setLinkedHtml(html: String?, linkSpan: (String) -> ClickableSpan) {
    val text = SpannableString(HtmlCompat.fromHtml(html.orEmpty(), HtmlCompat.FROM_HTML_MODE_COMPACT).trim())
    val links = text.getSpans(0, text.length, URLSpan::class.java)
    for (span in links) {
        text.setSpan(linkSpan(span.url), text.getSpanStart(span), text.getSpanEnd(span), text.getSpanFlags(span))
        text.removeSpan(span)
    }
    this.text = text
    if (links.isNotEmpty()) movementMethod = LinkMovementMethod.getInstance()
}

private fun TextView.applyBotBubbleStyle() {
    backgroundTintList = ColorStateList.valueOf(NCWThemeUtils.parseColor(NCWThemeUtils.configurations.bot.backgroundColor))
    NCWThemeUtils.setBotTextColor(this)
}
