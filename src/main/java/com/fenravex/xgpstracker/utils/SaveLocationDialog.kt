/*
 * Collects a description for a position that was passed in through the arguments. The position is
 * stored as JSON under that description, and the same string goes to the host. The dialog must be
 * created through newInstance, since save reads every field from requireArguments. The host
 * activity must implement SaveLocationDialogListener for the cast in save to succeed.
 */
package com.fenravex.xgpstracker.utils

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.fenravex.xgpstracker.R
import com.google.gson.JsonObject

/**
 * Saves the position in the arguments (lat, lng, accuracy, date) under a description in prefs
 * OBJECT_LOCATION and hands the JSON to the activity.
 */
class SaveLocationDialog : DialogFragment() {
    interface SaveLocationDialogListener {
        fun updateResult(jsonObject: String)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.save_location_dialog, null)
        val etDesc = view.findViewById<EditText>(R.id.etDescription)!!
        view.findViewById<Button>(R.id.btnSaveLocation)!!.setOnClickListener {
            val desc = etDesc.text.toString().trim()
            if (desc.isEmpty()) etDesc.error = getString(R.string.description_required) else save(desc)
        }
        return AlertDialog.Builder(requireActivity()).setTitle(R.string.save_location_title).setView(view).create()
    }

    private fun save(desc: String) {
        val args = requireArguments()
        val json = JsonObject().apply {
            addProperty("description", desc)
            addProperty("lat", args.getDouble("lat"))
            addProperty("lng", args.getDouble("lng"))
            // Each value is read with the type the caller stored it under. A key that is absent
            // reads back as 0.
            addProperty("accuracy", args.getFloat("accuracy"))
            addProperty("date", args.getLong("date"))
        }.toString()
        // The entry is keyed by the description, so saving again with the same text overwrites the
        // earlier position.
        requireContext().getSharedPreferences("OBJECT_LOCATION", Context.MODE_PRIVATE).edit()
            .putString(desc, json).apply()
        (requireActivity() as SaveLocationDialogListener).updateResult(json)
        dismiss()
    }

    companion object {
        /** Copies the bundle: FindObject reuses one Bundle for every opening. */
        @JvmStatic
        fun newInstance(bundle: Bundle) = SaveLocationDialog().apply { arguments = Bundle(bundle) }
    }
}
