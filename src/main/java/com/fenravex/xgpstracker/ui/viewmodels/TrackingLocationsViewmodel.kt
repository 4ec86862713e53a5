/*
 * Builds one MyInternetConnexionUtils from the Application when constructed and exposes it as
 * connexionLiveData for screens to use.
 */
package com.fenravex.xgpstracker.ui.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import com.fenravex.xgpstracker.network.MyInternetConnexionUtils

class TrackingLocationsViewmodel(application: Application):AndroidViewModel(application) {
    val connexionLiveData = MyInternetConnexionUtils(application)
}
