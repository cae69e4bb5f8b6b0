/*
 * Renders a schema-driven form in a RecyclerView, building each row's views in code and writing
 * what the user enters into the caller-supplied valuesMap. Each value is stored as a one-element
 * list keyed by the field's output. Rows show the value entered so far, else a prefilled value by
 * position from a newline-separated submitted string, so row i reads line i. After
 * setFormSubmitted, or from the start when isEditable is false, every row is rebuilt read-only.
 * createPayload and createLabelResponse read valuesMap in field order and pass PARTIAL-masked
 * values through the security processor when one exists; createLlmAttachmentList builds the
 * matching SUBMITTED attachment.
 */
package com.obletor.chat.ui.view

import android.app.DatePickerDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.obletor.chat.R
import com.obletor.chat.model.messages.NCWAttachmentList
import com.obletor.chat.model.messages.NCWSchema
import com.obletor.chat.model.messages.Values
import com.obletor.chat.utils.NCWAppUtils
import com.obletor.chat.utils.NCWThemeUtils
import com.obletor.chat.utils.security.NCWSecurityManager
import com.obletor.chat.utils.security.NCWSecurityProcessingMode
import com.obletor.chat.utils.security.NCWTokenWrapper
import java.util.Calendar
import java.util.Locale

/**
 * valuesMap is shared with the caller and mutated here. Keys are field.output, or "" when it is
 * null, so several fields without an output write to the same entry and the last write wins.
 */
class NCWLlmFormAdapter(
    private val fields: List<NCWSchema>,
    private val valuesMap: MutableMap<String, Any>,
    private val submittedValues: String? = null,
    private val isEditable: Boolean = true
) : RecyclerView.Adapter<NCWLlmFormAdapter.LlmFieldViewHolder>() {

    /**
     * Splits on "\n" and trims each line, so " a\nb " gives ["a", "b"]; index i prefills field i.
     * A null string gives an empty list, so no row is prefilled.
     */
    private val submittedValueList: List<String> =
        submittedValues?.split("\n")?.map { it.trim() } ?: emptyList()
    /**
     * Starts true when the form is not editable, so the very first bind already draws the rows
     * disabled.
     */
    private var isFormSubmitted: Boolean = !isEditable

    /**
     * Turns off input, focus, click and cursor, and dims the view to 70% opacity so the value
     * stays readable but cannot be changed.
     */
    private fun EditText.applyDisabledState() {
        isEnabled = false
        isFocusable = false
        isFocusableInTouchMode = false
        isClickable = false
        isCursorVisible = false
        alpha = 0.7f
    }

    /**
     * Every row uses the same layout; its field views are added later in bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LlmFieldViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_llm_form_field, parent, false)
        return LlmFieldViewHolder(view)
    }

    override fun onBindViewHolder(holder: LlmFieldViewHolder, position: Int) {
        holder.bind(fields[position], position)
    }

    override fun getItemCount(): Int = fields.size

    /**
     * Recycled holders keep their old children, so each bind clears the container and rebuilds the
     * views for the new field.
     */
    inner class LlmFieldViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val container: LinearLayout = itemView.findViewById(R.id.llFieldContainer)

        private fun isRequired(field: NCWSchema): Boolean = field.required == true

        /**
         * Takes the first value of the first attribute whose type is "placeholder", ignoring case;
         * returns "" when there is none, which leaves the hint blank.
         */
        private fun getPlaceholder(field: NCWSchema): String {
            return field.attributes?.find {
                it.type.equals("placeholder", true)
            }?.value?.firstOrNull() ?: ""
        }

        /**
         * Returns a new object on every call, so views never share one params instance; the 20 px
         * top margin spaces the rows apart.
         */
        private fun defaultLayoutParams(): LinearLayout.LayoutParams {
            return LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 20, 0, 0)
            }
        }

        /** The value entered so far, else the submitted line at the row's position. */
        private fun currentValue(field: NCWSchema, position: Int): String =
            (valuesMap[field.output ?: ""] as? List<*>)?.firstOrNull()?.toString()
                ?: submittedValueList.getOrNull(position).orEmpty()

        /**
         * Shared by text and date fields so both get the same rounded, light-bordered white box.
         */
        private fun createDrawable(view: View) {
            view.background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 16f
                setStroke(2, Color.parseColor("#D3D3D3")) // light gray border
                setColor(Color.WHITE) // White fill
            }
        }

        /**
         * Uses the first label, or "" if there are none, and appends " *" for required fields, so
         * label "Email" with required true shows "Email *".
         */
        private fun addLabel(field: NCWSchema) {
            val context = itemView.context
            TextView(context).apply {
                val labelText = field.labels.firstOrNull() ?: ""
                val requiredMarker = if (isRequired(field)) " *" else ""
                text = "$labelText$requiredMarker"
                textSize = 14f
                setTypeface(null, Typeface.BOLD)  // Makes label bold

                NCWThemeUtils.setBotTextColor(this)

                layoutParams = defaultLayoutParams()
            }.also { container.addView(it) }
        }

        /**
         * Builds the label, then a RelativeLayout that holds the EditText and, for PARTIAL
         * masking, an eye icon over its right edge.
         */
        private fun createEditText(field: NCWSchema, position: Int) {
            val context = itemView.context

            addLabel(field)

            val editTextWithEye = RelativeLayout(context).apply {
                layoutParams = defaultLayoutParams()
            }
            val editText = EditText(context).apply {
                hint = getPlaceholder(field)
                // The 140 px right padding keeps text clear of the 60 px eye icon and its 24 px
                // end margin.
                setPadding(32, 30, 140, 24)
                minHeight = 120
                textSize = 14f
                NCWThemeUtils.setBotTextColor(this)
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                setHintTextColor(ContextCompat.getColor(context, R.color.hint_color))

                createDrawable(this)

                layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                val labelText = field.labels.firstOrNull()
                // An email keyboard is used when output is "email" or the label contains "email";
                // otherwise a numeric keyboard for type "number", else plain text. The mask
                // branches below overwrite this choice.
                inputType =
                    if (field.output.equals("email", true) || labelText?.contains("email", true) == true) {
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    } else if (field.type.equals("number", true)) {
                        InputType.TYPE_CLASS_NUMBER
                    } else {
                        InputType.TYPE_CLASS_TEXT
                    }

                // The map is written directly because the text watcher is attached further down,
                // so this setText does not reach it; without the write, an unedited prefilled
                // value would be missing from the payload. A rebound row shows what was entered.
                val prefillValue = currentValue(field, position)
                if (prefillValue.isNotBlank()) {
                    setText(prefillValue)
                    valuesMap[field.output ?: ""] = listOf(prefillValue)
                }

                // Uppercased so that a lowercase maskType still matches the enum names.
                val maskType = field.maskType?.uppercase()

                // FULL masking hides the text as a password and adds no way to reveal it.
                if (maskType == NCWAppUtils.MaskType.FULL.toString()) {
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    transformationMethod = PasswordTransformationMethod.getInstance()

                    // Completely disable revealing by not adding the toggle icon
                } else if (maskType == NCWAppUtils.MaskType.PARTIAL.toString()) {
                    // PARTIAL masking also hides the text, but adds a toggle icon that shows and
                    // hides it.
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    transformationMethod = PasswordTransformationMethod.getInstance()

                    // Add eye toggle
                    val eyeIcon = ImageView(context).apply {
                        setImageResource(R.drawable.ncw_visibility_off_fill)
                        layoutParams = RelativeLayout.LayoutParams(60, 60).apply {
                            addRule(RelativeLayout.ALIGN_PARENT_END)
                            addRule(RelativeLayout.CENTER_VERTICAL)
                            marginEnd = 24
                        }
                        isClickable = true
                        isFocusable = true
                        elevation = 10f
                    }

                    // Captured by this field's click listener; each bind creates a new one, so a
                    // rebuilt row always starts hidden.
                    var isPasswordVisible = false
                    eyeIcon.setOnClickListener {
                        isPasswordVisible = !isPasswordVisible
                        if (isPasswordVisible) {
                            transformationMethod = null
                            eyeIcon.setImageResource(R.drawable.ncw_visibility_fill_open)
                        } else {
                            transformationMethod = PasswordTransformationMethod.getInstance()
                            eyeIcon.setImageResource(R.drawable.ncw_visibility_off_fill)
                        }
                        // Changing the transformation can move the cursor, so it is put back at
                        // the end of the text.
                        setSelection(text.length)
                    }

                    editTextWithEye.addView(eyeIcon) // Add eye icon
                }
                // Each change stores the whole current text as a single-element list, and empty
                // text is stored as "".
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable?) {
                        valuesMap[field.output ?: ""] = listOf(s?.toString() ?: "")
                    }
                })
                // Applied last, so the prefill and watcher are already set when the field is
                // locked.
                if (isFormSubmitted) {
                    applyDisabledState()
                }
            }

            // The EditText is added after the icon, so it would draw over it; the icon's elevation
            // of 10 keeps it on top and clickable.
            editTextWithEye.addView(editText)
            container.addView(editTextWithEye)
        }

        /**
         * The EditText only displays the date: it is neither focusable nor clickable, so taps fall
         * through to the bordered layout, which opens the picker.
         */
        private fun createDateField(field: NCWSchema, position: Int) {
            val context = itemView.context
            addLabel(field)

            val layout = RelativeLayout(context).apply {
                layoutParams = defaultLayoutParams()
                minimumHeight = 120
                createDrawable(this)
                setPadding(32, 24, 32, 24)
            }
            // EditText (for display)
            val editText = EditText(context).apply {
                hint = getPlaceholder(field)
                isFocusable = false
                isClickable = false
                isCursorVisible = false
                NCWThemeUtils.setBotTextColor(this)
                setHintTextColor(ContextCompat.getColor(context, R.color.hint_color))
                setBackgroundColor(Color.TRANSPARENT)
                textSize = 14f
                layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // Leaves 80 px at the end so the text does not run under the 50 px calendar
                    // icon.
                    marginEnd = 80
                    addRule(RelativeLayout.CENTER_VERTICAL)
                }
            }
            // Uses the same prefill rule as text fields and also records the value in valuesMap.
            val prefillDate = currentValue(field, position)
            if (prefillDate.isNotBlank()) {
                editText.setText(prefillDate)
                valuesMap[field.output ?: ""] = listOf(prefillDate)
            }

            // Calendar icon
            val calendarIcon = ImageView(context).apply {
                setImageResource(R.drawable.ncw_ic_calendar)
                layoutParams = RelativeLayout.LayoutParams(50, 50).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_END)
                    addRule(RelativeLayout.CENTER_VERTICAL)
                }
            }

            // The picker opens on today's date and is only wired while the form is still open.
            if (!isFormSubmitted) {
                layout.setOnClickListener {
                    val calendar = Calendar.getInstance()
                    // DatePicker months start at 0, so month 0 is written as "01"; the year is
                    // padded to four digits and the month and day to two, in ASCII digits.
                    DatePickerDialog(
                        context,
                        { _, year, month, day ->
                            val selectedDate = String.format(
                                Locale.US,
                                "%04d-%02d-%02d",
                                year,
                                month + 1,
                                day
                            ) // Format as YYYY-MM-DD
                            editText.setText(selectedDate)
                            valuesMap[field.output ?: ""] = listOf(selectedDate)
                        },
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                    ).show()
                }
            } else {
                // Once the form is submitted, the row is disabled and the icon is removed, so
                // nothing shows the field as tappable.
                layout.isEnabled = false
                calendarIcon.visibility = View.GONE
            }

            layout.addView(editText)
            layout.addView(calendarIcon)
            container.addView(layout)
        }

        /**
         * A componentName of "datepicker", in any case, gives a date row; anything else, including
         * null, gives a text field.
         */
        fun bind(field: NCWSchema, position: Int) {
            container.removeAllViews()

            when (field.componentName?.lowercase()) {
                "datepicker" -> createDateField(field, position)
                else -> createEditText(field, position) // fallback
            }
        }
    }

    /**
     * Only changes the UI: valuesMap is left as it is, and every row is rebuilt so its views are
     * disabled.
     */
    fun setFormSubmitted() {
        isFormSubmitted = true
        notifyDataSetChanged() // Re-bind all fields to apply disabled UI
    }

    internal suspend fun createPayload(): String {
        val sb = StringBuilder("event://;LEARN_ATTRIBUTE_EVENT;")
        for (field in fields) {
            // Anything that is not a List, or a missing entry, is read as "".
            val valueList = valuesMap[field.output ?: ""] as? List<*>
            var value = valueList?.firstOrNull()?.toString().orEmpty()
            val defaultKey = "DEFAULT_OUTPUT_KEY_INPUT"
            // Only PARTIAL-masked fields go through the processor, and only when one is
            // registered; FULL and unmasked values are appended unchanged. A null maskType never
            // matches.
            val processor = NCWSecurityManager.securityProcessor
            if (field.maskType.equals(
                    NCWAppUtils.MaskType.PARTIAL.toString(),
                    ignoreCase = true
                ) && processor != null
            ) {

                val mode =
                    NCWSecurityProcessingMode.EncryptWholeText(NCWTokenWrapper.MASKED_TOKEN)
                value = processor.process(value, mode).processedText
            }

            sb.append(
                "${field.output ?: defaultKey}::value=$value&"
            )
        }

        return sb.toString()
    }

    /**
     * Joins each field's value with "\n" and adds no trailing newline, which is the same layout
     * submittedValueList splits. A PARTIAL-masked value is replaced by the processor's output when
     * a processor exists.
     */
    internal suspend fun createLabelResponse(): String {
        val sb = StringBuilder()

        fields.forEachIndexed { index, field ->
            val valueList = valuesMap[field.output ?: ""] as? List<*>
            var value = valueList?.firstOrNull()?.toString().orEmpty()

            val processor = NCWSecurityManager.securityProcessor

            if (field.maskType.equals(NCWAppUtils.MaskType.PARTIAL.toString(), true) && processor != null
            ) {
                val mode =
                    NCWSecurityProcessingMode.EncryptWholeText(NCWTokenWrapper.MASKED_TOKEN)
                value = processor.process(value, mode).processedText
            }

            sb.append(value)
            if (index != fields.lastIndex) sb.append("\n")
        }

        return sb.toString()
    }

    /**
     * Marks the attachment as SUBMITTED with the current time in milliseconds, and replaces a null
     * request or question with "".
     */
    internal fun createLlmAttachmentList(attachmentId: String, requestId: String?, question: String?): NCWAttachmentList {
        return NCWAttachmentList(
            contentClass = "ai.msg.domain.responses.core.MessageInfoAttachment",
            id = attachmentId,
            values = Values(
                status = listOf("SUBMITTED"),
                request = listOf(requestId ?: ""),
                question = listOf(question ?: ""),
                defaultValue = listOf("true")
            ),
            timestamp = System.currentTimeMillis()
        )
    }
}
