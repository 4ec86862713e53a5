/*
 * Shows groups in a RecyclerView through ListAdapter, which diffs each submitted list on a
 * background thread and updates only the rows that changed. A tap on a row calls onClick, and a
 * tap on its option button calls onOptionClick, each with the group bound to that row.
 */
package com.fenravex.xgpstracker.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.fenravex.xgpstracker.R
import com.fenravex.xgpstracker.models.GroupsResponse

class GroupListAdapter(
    private val onClick: (GroupsResponse) -> Unit,
    private val onOptionClick: (GroupsResponse) -> Unit
) : ListAdapter<GroupsResponse, GroupListAdapter.VH>(Diff) {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.tvRowName)
        val option: ImageButton = v.findViewById(R.id.btnRowOption)
    }

    object Diff : DiffUtil.ItemCallback<GroupsResponse>() {
        /**
         * Rows match by id, and contents compare by data-class equality, so any changed field
         * rebinds the row.
         */
        override fun areItemsTheSame(a: GroupsResponse, b: GroupsResponse) = a.id == b.id
        override fun areContentsTheSame(a: GroupsResponse, b: GroupsResponse) = a == b
    }

    /**
     * ListAdapter ignores a second submit of the same list instance, so pass a new list each time.
     */
    fun setListOfGroups(list: List<GroupsResponse>) = submitList(list)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.row_group, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val g = getItem(position)
        holder.name.text = g.name
        holder.itemView.setOnClickListener { onClick(g) }
        holder.option.setOnClickListener { onOptionClick(g) }
    }
}
