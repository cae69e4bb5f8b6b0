/*
 * Lists languages as rows with a radio button, showing each language's label and selection flag
 * and applying theme colors. A tap on the row or on its radio button calls onLanguageClick
 * with that language. The adapter does not change selection itself, so the caller must update the
 * list and refresh it.
 */
package com.obletor.chat.ui.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obletor.chat.R
import com.obletor.chat.model.theme.DefaultColors.NCWColors
import com.obletor.chat.model.theme.NCWLanguage
import com.obletor.chat.utils.NCWThemeUtils

class NCWLanguageAdapter(
    private val items: List<NCWLanguage>,
    private val onLanguageClick: (NCWLanguage) -> Unit
) : RecyclerView.Adapter<NCWLanguageAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        val radio: RadioButton = itemView.findViewById(R.id.radio)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_quick_menu, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.tvTitle.text = item.label
        holder.radio.visibility = View.VISIBLE
        // The checked state comes only from item.isSelected, so recycled rows reflect the data
        // rather than earlier taps.
        holder.radio.isChecked = item.isSelected
        NCWThemeUtils.setRadioButtonColor(holder.radio)
        NCWThemeUtils.setTitleColor(holder.tvTitle)
        holder.itemView.findViewById<View>(R.id.viewCamera).setBackgroundColor(NCWColors.sheetBorderColor)
        holder.itemView.setOnClickListener {
            onLanguageClick(item)
        }
        // Forwards radio taps to the row click, so both paths invoke the callback through one
        // listener.
        holder.radio.setOnClickListener {
            holder.itemView.performClick()
        }

    }

    override fun getItemCount(): Int = items.size
}
