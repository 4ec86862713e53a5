/*
 * View binding for the permission disclosure dialog layout; it inflates the layout without a
 * parent and looks up the accept and deny buttons once.
 */
package com.fenravex.xgpstracker.databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import com.fenravex.xgpstracker.R
import com.google.android.material.button.MaterialButton

class PermissionDisclosureDialogLayoutBinding private constructor(
    val root: LinearLayout,
    val btnAcceptDisclosure: MaterialButton,
    val btnDenyDisclosure: MaterialButton
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): PermissionDisclosureDialogLayoutBinding {
            // The cast throws if the layout's root is not a LinearLayout, and the view stays
            // detached until the caller attaches root.
            val v = inflater.inflate(R.layout.permission_disclosure_dialog_layout, null, false) as LinearLayout
            return PermissionDisclosureDialogLayoutBinding(
                v, v.findViewById(R.id.btnAcceptDisclosure), v.findViewById(R.id.btnDenyDisclosure)
            )
        }
    }
}
