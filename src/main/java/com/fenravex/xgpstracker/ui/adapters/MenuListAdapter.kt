/*
 * Lists menu labels as text rows and reports a tap by the row's position.
 */
package com.fenravex.xgpstracker.ui.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class MenuListAdapter(private val onClick: (Int) -> Unit) : RecyclerView.Adapter<TextHolder>() {
    private var menus: List<String> = emptyList()

    fun setListOfMenus(list: List<String>) {
        menus = list
        // Redraws every row, because no diff is made.
        notifyDataSetChanged()
    }

    override fun getItemCount() = menus.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TextHolder(parent.context, parent)

    override fun onBindViewHolder(holder: TextHolder, position: Int) {
        holder.text.text = menus[position]
        // The position is read at click time, so it stays correct after moves; it is
        // RecyclerView.NO_POSITION if the row has been removed.
        holder.itemView.setOnClickListener { onClick(holder.bindingAdapterPosition) }
    }
}
