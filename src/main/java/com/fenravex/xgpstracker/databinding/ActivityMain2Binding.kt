/*
 * View binding for the activity_main2 layout. It inflates the layout with no parent and looks up
 * the toolbar, bottom navigation, navigation host and no-network text once, exposing them as
 * fields.
 */
package com.fenravex.xgpstracker.databinding

import android.view.LayoutInflater
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentContainerView
import com.fenravex.xgpstracker.R
import com.google.android.material.bottomnavigation.BottomNavigationView

class ActivityMain2Binding private constructor(
    val root: CoordinatorLayout,
    val toolBar: ToolBarBinding,
    val bottomNavigation: BottomNavigationView,
    val navHostFragment: FragmentContainerView,
    val tvNoNetwork: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMain2Binding {
            // No parent is passed, so the caller must set root as the content view; the cast
            // throws if the layout's root is not a CoordinatorLayout.
            val v = inflater.inflate(R.layout.activity_main2, null, false) as CoordinatorLayout
            return ActivityMain2Binding(
                v, ToolBarBinding.bind(v.findViewById(R.id.tool_bar)), v.findViewById(R.id.bottomNavigation),
                v.findViewById(R.id.navHostFragment), v.findViewById(R.id.tvNoNetwork)
            )
        }
    }
}
