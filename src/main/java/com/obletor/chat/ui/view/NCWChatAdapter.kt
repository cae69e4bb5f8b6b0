/*
 * The chat list's adapter over the activity's message list. Rows: the user's text, the bot's or
 * agent's text (other bot message kinds show their text or title here until their own holders
 * exist), info pills, the loader shown while older messages page in and the typing indicator.
 * updateOrAppendMessage streams a bot text: while a message is being streamed its row takes each
 * longer chunk, and a message that isn't gets a new row.
 */
package com.obletor.chat.ui.view

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.airbnb.lottie.LottieAnimationView
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.obletor.chat.R
import com.obletor.chat.model.MessageType
import com.obletor.chat.model.NCWMessage
import com.obletor.chat.model.messages.FormSchema
import com.obletor.chat.utils.NCWAppUtils
import com.obletor.chat.utils.NCWParsingUtils
import com.obletor.chat.utils.NCWThemeUtils
import com.obletor.chat.utils.NCWTypingUtils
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
            HTML -> HtmlWebViewHolder(inflate(R.layout.item_chat_html), chatActionCallback)
            FORM -> FormViewHolder(inflate(R.layout.item_chat_form))
            WEB_FORM -> WebFormViewHolder(inflate(R.layout.item_chat_web_form), chatActionCallback)
            else -> ResponseViewHolder(inflate(R.layout.item_chat_bot), chatActionCallback)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val msg = messageList[position]
        when (holder) {
            is RequestViewHolder -> holder.tvMessage.text = msg.message
            is ResponseViewHolder -> holder.tvMessage.text =
                HtmlCompat.fromHtml(msg.message ?: msg.title.orEmpty(), HtmlCompat.FROM_HTML_MODE_COMPACT).trim()
            is PillViewHolder -> holder.tvMessage.text = msg.message
            is TypingViewHolder -> holder.bind()
            is HtmlWebViewHolder -> holder.bind(msg)
            is FormViewHolder -> bindForm(holder, msg)
            is WebFormViewHolder -> holder.bind(msg)
        }
        if (holder is ResponseViewHolder) bindLlmForm(holder, msg)
    }

    internal class RequestViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvMessage: TextView = itemView.findViewById(R.id.tvMessage)

        init {
            val user = NCWThemeUtils.configurations.user
            tvMessage.backgroundTintList = ColorStateList.valueOf(NCWThemeUtils.parseColor(user.backgroundColor))
            tvMessage.setTextColor(NCWThemeUtils.parseColor(user.textColor))
        }
    }

    class ResponseViewHolder(itemView: View, val chatActionCallback: NCWChatActionCallback) :
        RecyclerView.ViewHolder(itemView) {
        val tvMessage: TextView = itemView.findViewById(R.id.tvMessage)
        val llmForm: View = itemView.findViewById(R.id.llmForm)
        val rvLlmFormFields: RecyclerView = itemView.findViewById(R.id.rvLlmFormFields)
        val btnLlmSubmit: View = itemView.findViewById(R.id.btnLlmSubmit)
        val tvLlmSubmitted: View = itemView.findViewById(R.id.tvLlmSubmitted)

        init {
            tvMessage.backgroundTintList =
                ColorStateList.valueOf(NCWThemeUtils.parseColor(NCWThemeUtils.configurations.bot.backgroundColor))
            NCWThemeUtils.setBotTextColor(tvMessage)
        }

        fun setLlmButtonState(enabled: Boolean, button: View) {
            button.isEnabled = enabled
            button.alpha = if (enabled) 1f else 0.5f
        }

        fun showLlmSubmittedView() {
            tvLlmSubmitted.visibility = View.VISIBLE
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

    // Forms: the LLM schema form under a bot row, the inline HTML form, the custom form and the URL form.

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

    /**
     * An inline HTML form: the page loads hidden and shows once HtmlWebViewClient has applied its
     * state. The page posts through AndroidBridge (any origin: the page is loaded from data and
     * cannot navigate); a SUBMIT_EVENT goes to the screen with its data.
     */
    class HtmlWebViewHolder(itemView: View, val chatActionCallback: NCWChatActionCallback) :
        RecyclerView.ViewHolder(itemView) {
        private val webView: WebView = itemView.findViewById(R.id.htmlWebView)
        private var message: NCWMessage? = null

        init {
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
            webView.visibility = View.INVISIBLE
            webView.webViewClient = HtmlWebViewClient(msg, this)
            webView.loadDataWithBaseURL(null, msg.htmlContent.orEmpty(), "text/html", "UTF-8", null)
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
            tvMessage.backgroundTintList =
                ColorStateList.valueOf(NCWThemeUtils.parseColor(NCWThemeUtils.configurations.bot.backgroundColor))
            NCWThemeUtils.setBotTextColor(tvMessage)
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
        private const val HTML = 5
        private const val FORM = 6
        private const val WEB_FORM = 7
        /** A URL form's state (NCWMessage.htmlState) once its sheet is submitted or closed. */
        const val FORM_SUBMITTED = "submitted"
        const val FORM_CLOSED = "closed"
        /** An LLM or custom form's state (NCWMessage.llmFormStatus) once it is sent. */
        const val FORM_STATUS_SUBMITTED = "SUBMITTED"
    }
}
