/*
 * Callable that shows the progress bar on true and hides it on false.
 */
package com.fenravex.xgpstracker.ui.activities

import android.view.View
import android.widget.ProgressBar

internal class ProgressBarVisibilityHandler(private val progressBar: ProgressBar) :
    Function1<Boolean, Unit> {
    override fun invoke(event: Boolean) {
        // GONE, unlike INVISIBLE, also frees the bar's layout space.
        progressBar.visibility =
            if (event) View.VISIBLE else View.GONE
    }
}
