/*
 * Shows a fixed list of carousel buttons as RecyclerView rows: each row is inflated from a layout,
 * filled with its button's title and styled by the quick-reply theme helper, and a tap passes that
 * button to the constructor callback.
 */
package com.obletor.chat.ui.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.obletor.chat.R
import com.obletor.chat.model.messages.NCWCarouselButton
import com.obletor.chat.utils.NCWThemeUtils

/**
 * A simple RecyclerView adapter for carousel buttons.
 */
class NCWCarouselButtonAdapter(
    private val items: List<NCWCarouselButton>,
    private val onButtonClick: (NCWCarouselButton) -> Unit
) : RecyclerView.Adapter<NCWCarouselButtonAdapter.ViewHolder>() {

    /**
     * Looks up the row container and label once per inflated view, so each bind reuses them.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val constRow: ConstraintLayout = itemView.findViewById(R.id.constRow)
        val carouselButton: TextView = itemView.findViewById(R.id.btnCoursel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.coursel_button, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val button = items[position]
        holder.carouselButton.text = button.title
        NCWThemeUtils.setQuickReply(holder.constRow, holder.carouselButton)

        // The listener is replaced on every bind, so a recycled row reports the button it
        // currently shows.
        holder.constRow.setOnClickListener {
            onButtonClick(button)
        }
    }

    override fun getItemCount(): Int = items.size
}
