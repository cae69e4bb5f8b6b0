/*
 * The sources under a multi-source answer, one row each showing its title (its link when it has
 * none); a tap hands that source to the row's callback.
 */
package com.obletor.chat.ui.view

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obletor.chat.R
import com.obletor.chat.model.messages.MultipleSourceDetail

internal class NCWSourceListAdapter(
    private val sources: List<MultipleSourceDetail>,
    private val onSourceClick: (MultipleSourceDetail) -> Unit
) : RecyclerView.Adapter<NCWSourceListAdapter.ViewHolder>() {

    class ViewHolder(val tvTitle: TextView) : RecyclerView.ViewHolder(tvTitle)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_source, parent, false) as TextView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val source = sources[position]
        holder.tvTitle.text = source.title ?: source.url
        holder.tvTitle.setOnClickListener { onSourceClick(source) }
    }

    override fun getItemCount() = sources.size
}
