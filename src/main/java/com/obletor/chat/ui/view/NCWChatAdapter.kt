/*
 * The chat list's adapter over the activity's message list. Rows: the user's text, the bot's or
 * agent's text (other bot message kinds show their text or title here until their own holders
 * exist), info pills, the loader shown while older messages page in and the typing indicator.
 * updateOrAppendMessage streams a bot text: while a message is being streamed its row takes each
 * longer chunk, and a message that isn't gets a new row.
 */
package com.obletor.chat.ui.view

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.obletor.chat.R
import com.obletor.chat.model.MessageType
import com.obletor.chat.model.NCWMessage
import com.obletor.chat.utils.NCWAppUtils
import com.obletor.chat.utils.NCWThemeUtils
import com.obletor.chat.utils.NCWTypingUtils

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
            else -> ResponseViewHolder(inflate(R.layout.item_chat_bot), chatActionCallback)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val msg = messageList[position]
        when (holder) {
            is RequestViewHolder -> holder.bind(msg)
            is ResponseViewHolder -> holder.tvMessage.text =
                HtmlCompat.fromHtml(msg.message ?: msg.title.orEmpty(), HtmlCompat.FROM_HTML_MODE_COMPACT).trim()
            is PillViewHolder -> holder.tvMessage.text = msg.message
            is TypingViewHolder -> holder.bind()
        }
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

        init {
            tvMessage.backgroundTintList =
                ColorStateList.valueOf(NCWThemeUtils.parseColor(NCWThemeUtils.configurations.bot.backgroundColor))
            NCWThemeUtils.setBotTextColor(tvMessage)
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

    companion object {
        const val SENDER_USER = "USER"
        const val SENDER_INDICATOR = "INDICATOR"
        const val SENDER_LOADER = "LOADER"
        private const val USER = 0
        private const val BOT = 1
        private const val PILL = 2
        private const val LOADER = 3
        private const val TYPING = 4
    }
}
