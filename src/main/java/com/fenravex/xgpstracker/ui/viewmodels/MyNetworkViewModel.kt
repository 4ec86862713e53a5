/*
 * Exposes one connectivity helper built from the application context, kept for as long as this
 * view model lives.
 */
package com.fenravex.xgpstracker.ui.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.fenravex.xgpstracker.network.MyInternetConnexionUtils

@Suppress("DEPRECATION")
class MyNetworkViewModel(application: Application) : AndroidViewModel(application) {

    val connexionLiveData = MyInternetConnexionUtils(application)
}
