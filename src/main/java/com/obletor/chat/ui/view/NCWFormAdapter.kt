/*
 * The components of a custom form as RecyclerView rows. A text component takes the user's input; a
 * file component ("file") asks the screen for a file (onComponent), then shows the uploaded file or
 * the failed upload, which a tap retries (onRetry). submit hands over the form: an event payload
 * with each component's value under its output name, the values as the label to show, and the
 * uploaded files. setClickable(false) and updateView lock the rows once it is sent.
 */
package com.obletor.chat.ui.view

import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.RecyclerView
import com.obletor.chat.R
import com.obletor.chat.model.messages.Component
import com.obletor.chat.model.messages.FileUploadData
import com.obletor.chat.model.messages.NCWAttachmentList
import com.obletor.chat.utils.NCWThemeUtils

class NCWFormAdapter(
    private val components: List<Component>,
    private val onSubmit: (String?, String?, ArrayList<NCWAttachmentList>) -> Unit,
    private val onComponent: (Component?) -> Unit,
    private val onRetry: (Component?, FileUploadData) -> Unit,
    private var isClickable: Boolean = true
) : RecyclerView.Adapter<NCWFormAdapter.ComponentViewHolder>() {

    private val values = arrayOfNulls<String>(components.size)
    private val uploads = arrayOfNulls<NCWAttachmentList>(components.size)
    private val failedUploads = arrayOfNulls<FileUploadData>(components.size)

    fun setClickable(clickable: Boolean) {
        isClickable = clickable
    }

    fun updateView() = notifyDataSetChanged()

    fun setUploaded(component: Component, attachment: NCWAttachmentList) = update(component) {
        uploads[it] = attachment
        failedUploads[it] = null
    }

    fun setUploadFailed(component: Component, data: FileUploadData) = update(component) { failedUploads[it] = data }

    private fun update(component: Component, change: (Int) -> Unit) {
        val index = components.indexOfFirst { it === component }.takeIf { it >= 0 } ?: return
        change(index)
        notifyItemChanged(index)
    }

    /** A file component's value is its uploaded file's URL; a component without output goes under the default key. */
    fun submit() {
        val payload = components.indices.joinToString("&", "event://;LEARN_ATTRIBUTE_EVENT;") {
            "${components[it].output ?: "DEFAULT_OUTPUT_KEY_INPUT"}::value=${uploads[it]?.fileURL ?: values[it].orEmpty()}"
        }
        val labels = components.indices.joinToString("\n") { uploads[it]?.title ?: values[it].orEmpty() }
        onSubmit(payload, labels, ArrayList(uploads.filterNotNull()))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ComponentViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_form_component, parent, false))

    override fun onBindViewHolder(holder: ComponentViewHolder, position: Int) = holder.bind(position)

    override fun getItemCount() = components.size

    inner class ComponentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvLabel: TextView = itemView.findViewById(R.id.tvComponentLabel)
        private val etInput: EditText = itemView.findViewById(R.id.etComponent)
        private val btnFile: Button = itemView.findViewById(R.id.btnComponentFile)
        private val tvStatus: TextView = itemView.findViewById(R.id.tvComponentStatus)
        private var watcher: TextWatcher? = null

        fun bind(position: Int) {
            val component = components[position]
            val isFile = component.type.equals("file", ignoreCase = true)
            tvLabel.text = component.label
            NCWThemeUtils.setBotTextColor(tvLabel)

            etInput.removeTextChangedListener(watcher)
            etInput.visibility = if (isFile) View.GONE else View.VISIBLE
            etInput.setText(values[position])
            etInput.isEnabled = isClickable
            watcher = etInput.doAfterTextChanged { values[position] = it?.toString() }

            btnFile.visibility = if (isFile) View.VISIBLE else View.GONE
            btnFile.isEnabled = isClickable
            btnFile.setOnClickListener { onComponent(component) }

            val failed = failedUploads[position]
            tvStatus.text = if (failed != null) itemView.context.getString(R.string.ncw_upload_failed_retry) else uploads[position]?.title
            tvStatus.visibility = if (tvStatus.text.isNullOrEmpty()) View.GONE else View.VISIBLE
            tvStatus.setOnClickListener(if (failed != null && isClickable) View.OnClickListener { onRetry(component, failed) } else null)
        }
    }
}
