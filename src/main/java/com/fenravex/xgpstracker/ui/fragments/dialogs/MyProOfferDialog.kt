/*
 * Builds an alert dialog with a title, a message and a custom view that holds the two offer
 * buttons.
 */
package com.fenravex.xgpstracker.ui.fragments.dialogs

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.fenravex.xgpstracker.R

/** Offers the pro version: "get" opens its store page, "no" stops the offer for good. */
class MyProOfferDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.pro_offer_dialog, null)
        // The !! throws if the layout lacks the button id.
        view.findViewById<Button>(R.id.btnGetPro)!!.setOnClickListener {
            // The listing id is this app's package name with .pro appended.
            val uri = Uri.parse("https://play.google.com/store/apps/details?id=${requireContext().packageName}.pro")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
            // Each button dismisses the dialog itself, because buttons in a custom view do not
            // close it.
            dismiss()
        }
        view.findViewById<Button>(R.id.btnNoPro)!!.setOnClickListener {
            // Stores 1 under SHOW_PRO_DIALOG; apply writes to disk asynchronously.
            requireContext().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putInt("SHOW_PRO_DIALOG", 1).apply()
            dismiss()
        }
        return AlertDialog.Builder(requireActivity())
            .setTitle(R.string.pro_offer_title)
            .setMessage(R.string.pro_offer_message)
            .setView(view)
            .create()
    }
}
