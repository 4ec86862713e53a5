/*
 * Shows a dialog with a code field and a join button. A non-blank code is posted as {"code": ...}
 * to the authenticated joinGroup endpoint. On success the callback toasts the group name, asks the
 * hosting MainActivity's view model to reload the joined groups, and dismisses the dialog. A 404
 * toasts the unknown-code text and any other error toasts the generic failure. A transport failure
 * toasts the no-network text. In all error cases the dialog stays open for another try.
 */
package com.fenravex.xgpstracker.utils

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.fenravex.xgpstracker.App
import com.fenravex.xgpstracker.R
import com.fenravex.xgpstracker.TokenManager
import com.fenravex.xgpstracker.models.GroupsResponse
import com.fenravex.xgpstracker.network.ApiService
import com.fenravex.xgpstracker.network.RetrofitBuilder
import com.fenravex.xgpstracker.ui.activities.MainActivity
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Joins a group with its code through the backend, then refreshes MainActivity's groups. */
class CodeDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.code_dialog_layout, null)
        val etCode = view.findViewById<EditText>(R.id.etCode)!!
        view.findViewById<Button>(R.id.btnJoinCode)!!.setOnClickListener {
            val code = etCode.text.toString().trim()
            // Trimming comes first, so a code of only spaces counts as empty and shows the field
            // error without sending a request.
            if (code.isEmpty()) etCode.error = getString(R.string.code_required) else join(code)
        }
        return AlertDialog.Builder(requireActivity()).setTitle(R.string.join_group).setView(view).create()
    }

    private fun join(code: String) {
        val body = JsonObject().apply { addProperty("code", code) }
        RetrofitBuilder.createServiceWithAuth(ApiService::class.java, TokenManager.getInstance(App.prefs))
            .joinGroup(body).enqueue(object : Callback<GroupsResponse> {
                override fun onResponse(call: Call<GroupsResponse>, response: Response<GroupsResponse>) {
                    // The response can arrive after the fragment is detached. In that case this
                    // returns quietly, because getString and Toast below need a context.
                    val ctx = context ?: return
                    val group = response.body()
                    if (response.isSuccessful && group != null) {
                        Toast.makeText(ctx, getString(R.string.group_joined, group.name), Toast.LENGTH_SHORT).show()
                        (activity as? MainActivity)?.myLocationViewModel?.getUserJoinedGroups()
                        dismiss()
                    } else Toast.makeText(
                        ctx, if (response.code() == 404) R.string.unknown_code else R.string.join_failed,
                        Toast.LENGTH_SHORT
                    ).show()
                }

                override fun onFailure(call: Call<GroupsResponse>, t: Throwable) {
                    context?.let { Toast.makeText(it, R.string.no_net, Toast.LENGTH_SHORT).show() }
                }
            })
    }
}
