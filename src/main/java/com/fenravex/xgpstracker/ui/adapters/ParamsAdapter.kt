/*
 * Shows a fixed array of strings as plain text rows with no click handling; rows are inflated with
 * the given Context, not the parent's.
 */
package com.fenravex.xgpstracker.ui.adapters

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class ParamsAdapter(private val context: Context, private val items: Array<String>) :
    RecyclerView.Adapter<TextHolder>() {

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TextHolder(context, parent)

    override fun onBindViewHolder(holder: TextHolder, position: Int) {
        holder.text.text = items[position]
    }
}
