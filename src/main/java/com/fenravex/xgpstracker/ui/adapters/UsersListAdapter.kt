/*
 * Shows group members by name, with ListAdapter diffing by id and by data-class equality. A tap
 * calls onClick, and a long press calls onOptionClick only when one was given.
 */
package com.fenravex.xgpstracker.ui.adapters

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.fenravex.xgpstracker.models.UserLocationInfo

class UsersListAdapter(
    private val context: Context,
    private val onClick: (UserLocationInfo) -> Unit,
    private val onOptionClick: ((UserLocationInfo) -> Unit)?
) : ListAdapter<UserLocationInfo, TextHolder>(Diff) {

    object Diff : DiffUtil.ItemCallback<UserLocationInfo>() {
        override fun areItemsTheSame(a: UserLocationInfo, b: UserLocationInfo) = a.id == b.id
        override fun areContentsTheSame(a: UserLocationInfo, b: UserLocationInfo) = a == b
    }

    fun setListOfUsers(list: List<UserLocationInfo>) = submitList(list)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TextHolder(context, parent)

    override fun onBindViewHolder(holder: TextHolder, position: Int) {
        val u = getItem(position)
        holder.text.text = u.name
        holder.itemView.setOnClickListener { onClick(u) }
        // Returning true consumes the long press so no click follows it; with no onOptionClick, no
        // long-click listener is set at all.
        onOptionClick?.let { f -> holder.itemView.setOnLongClickListener { f(u); true } }
    }
}
