package com.fenravex.xgpstracker.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.fenravex.xgpstracker.R
import java.net.URI

/** The Web tab: loads its "link" argument, a path such as /blog, resolved against the website setting. */
class WebFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val url = URI(getString(R.string.website)).resolve(arguments?.getString("link").orEmpty())
        return WebView(requireContext()).apply { loadUrl(url.toString()) }
    }
}
