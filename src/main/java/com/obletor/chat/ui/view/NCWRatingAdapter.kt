/*
 * The review control under a bot answer (NCWRatingAdapter): thumbs up and down, each in an outlined
 * box; a tap marks its box and reports which was picked.
 * Styles rating choices as rounded outlined boxes, one helper for icon options and one for
 * numbered text options. Both build a new GradientDrawable on each call, sized by screen density
 * and colored from NCWColors, so calling again with a different selected flag replaces the
 * previous look.
 */
package com.obletor.chat.ui.view

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.obletor.chat.R
import com.obletor.chat.model.theme.DefaultColors.NCWColors
import com.obletor.chat.model.theme.NCWThemeManager

internal class NCWRatingAdapter(
    private val onRate: (isPositive: Boolean) -> Unit
) : RecyclerView.Adapter<NCWRatingAdapter.ViewHolder>() {

    private val options = listOf(
        R.drawable.ncw_ic_thumb_up to R.string.ncw_feedback_helpful,
        R.drawable.ncw_ic_thumb_down to R.string.ncw_feedback_not_helpful
    )

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivRating: ImageView = itemView.findViewById(R.id.ivRating)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_rating_option, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val (icon, label) = options[position]
        holder.ivRating.setImageResource(icon)
        holder.itemView.contentDescription = holder.itemView.context.getString(label)
        applySelectableStyle(holder.itemView, holder.ivRating, false)
        holder.itemView.setOnClickListener {
            applySelectableStyle(holder.itemView, holder.ivRating, true)
            onRate(position == 0)
        }
    }

    override fun getItemCount() = options.size
}

private fun applySelectableStyle(
    container: View,
    imageView: ImageView,
    selected: Boolean,
    cornerRadiusDp: Float = 6f
) {
    // Density converts dp to pixels; for example, the default 6dp radius at density 2.75 becomes
    // 16.5px.
    val density = container.resources.displayMetrics.density
    val colors = NCWColors
    val strokeColor = if (selected) colors.scrollButtonIconColor else colors.sheetBorderColor
    val iconTint = if (selected) colors.scrollButtonIconColor else colors.scrollButtonBorderColor

    container.background = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = cornerRadiusDp * density
        setColor(Color.TRANSPARENT)
        // Stroke width is density truncated to an int, but never below 1px; at density 0.75 it
        // would truncate to 0.
        setStroke(density.toInt().coerceAtLeast(1), strokeColor)
    }

    // The icon tint is set apart from the border color, so an unselected icon uses
    // scrollButtonBorderColor while its border uses sheetBorderColor.
    ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(iconTint))
}

private fun applySelectableStyleNumber(
    textView: TextView,
    selected: Boolean,
    cornerRadiusDp: Float = 6f
) {
    val density = textView.resources.displayMetrics.density

    val background = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = cornerRadiusDp * density

        if (selected) {
            setColor(NCWColors.scrollButtonIconColor)
            // When selected, the fill and stroke share one color, so the border blends into the
            // filled box.
            setStroke((1 * density).toInt(), NCWColors.scrollButtonIconColor)
            // Text is black in the dark theme and white otherwise.
            textView.setTextColor(if (NCWThemeManager.isDarkTheme()) Color.BLACK else Color.WHITE)
        } else {
            setColor(Color.TRANSPARENT)
            setStroke((1 * density).toInt(), NCWColors.sheetBorderColor)
            // Unselected text uses the same color as its border.
            textView.setTextColor(NCWColors.sheetBorderColor)
        }
    }

    textView.background = background
}
