/*
 * Shows a non-cancelable location disclosure dialog backed by the "prefs" store. Accepting saves
 * DISCLOSURE_CONSENT_ACCEPT true and DISCLOSURE_CONSENT_SHOW false, cancels notification 12131217,
 * sets App.isLocationConsentOk and requests location permission if it is missing. Denying saves
 * the opposite flags. Either button dismisses the dialog.
 */
package com.fenravex.xgpstracker.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.fenravex.xgpstracker.App
import com.fenravex.xgpstracker.R
import com.fenravex.xgpstracker.databinding.PermissionDisclosureDialogLayoutBinding
import com.fenravex.xgpstracker.utils.Utils

class DisclosureDialogFragment : DialogFragment() {
    /**
     * Holds the inflated view only from dialog creation until onDestroyView clears it.
     */
    private var binding: PermissionDisclosureDialogLayoutBinding? = null
    private val TAG = "CodeDialogFragment"
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val sharedPrefs =
            requireContext().applicationContext.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        val editor = sharedPrefs.edit()
        binding = PermissionDisclosureDialogLayoutBinding.inflate(LayoutInflater.from(context))
        val builder = AlertDialog.Builder(requireActivity())
        builder.setView(binding!!.root)
        binding?.btnAcceptDisclosure?.setOnClickListener {
            try {
                editor.apply {
                    putBoolean("DISCLOSURE_CONSENT_ACCEPT", true).apply()
                    putBoolean("DISCLOSURE_CONSENT_SHOW", false).apply()
                    NotificationManagerCompat.from(requireContext()).cancel(12131217)
                }
                App.isLocationConsentOk = true
                // The permission prompt appears only when the check fails, so accepting with
                // permission already granted asks nothing.
                if (!Utils.checkLocationPermission(requireActivity())) {
                    Utils.getLocationPermission(requireActivity())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Runs after the try block, so the dialog closes even if a step above threw.
            dismiss()
        }
        binding?.btnDenyDisclosure?.setOnClickListener {
            try {
                editor.apply {
                    putBoolean("DISCLOSURE_CONSENT_SHOW", true).apply()
                    putBoolean("DISCLOSURE_CONSENT_ACCEPT", false).apply()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            dismiss()
        }
        return builder.create().apply {
            // Back presses and outside taps can't close it, so one of the two buttons must be
            // used.
            setCancelable(false)
            window!!.attributes.windowAnimations = R.style.MyDialogSlide
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Skipped when the manager is destroyed or has saved its state, where committing the show
        // transaction would throw.
        if (manager.isDestroyed || manager.isStateSaved)
            return
        super.show(manager, tag)
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }
}
