/*
 * Inflates the disclosure page and wires two text links that open URLs taken from string resources
 * through an ACTION_VIEW intent.
 */
package com.fenravex.xgpstracker.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.fenravex.xgpstracker.R

class DisclosureFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.disclosure_fragment_layout, container, false)

        // Both link views must exist in disclosure_fragment_layout, since listeners are attached
        // to them directly.
        val tvWebsite = view.findViewById<TextView>(R.id.tvWalkthroughFinalWebsite)
        val tvPrivacy = view.findViewById<TextView>(R.id.tvWalkthroughFinalPrivacy)

        tvWebsite.setOnClickListener {
            val webpage: Uri = Uri.parse(getString(R.string.website))
            val intent = Intent(Intent.ACTION_VIEW, webpage)
            // The website link opens only when some installed activity can handle the intent;
            // otherwise the tap does nothing.
            if (intent.resolveActivity(requireContext().packageManager) != null) {
                startActivity(intent)
            }
        }

        tvPrivacy.setOnClickListener {
            val webpage: Uri = Uri.parse(getString(R.string.my_privacy))
            val intent = Intent(Intent.ACTION_VIEW, webpage)
            startActivity(intent)
        }


        // The view is returned unattached, because inflate was called with attachToRoot false.
        return view
    }

}
