/*
 * A view holder for the row_text layout, whose root view is used as a TextView; any other root
 * makes the cast throw.
 */
package com.fenravex.xgpstracker.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenravex.xgpstracker.R

class TextHolder(context: Context, parent: ViewGroup) :
    RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_text, parent, false)) {
    val text = itemView as TextView
}
