/*
 * Wraps an existing view as a Toolbar binding; bind throws ClassCastException if the view is not a
 * Toolbar.
 */
package com.fenravex.xgpstracker.databinding

import android.view.View
import androidx.appcompat.widget.Toolbar

class ToolBarBinding private constructor(val root: Toolbar) {
    companion object {
        @JvmStatic
        fun bind(view: View) = ToolBarBinding(view as Toolbar)
    }
}
