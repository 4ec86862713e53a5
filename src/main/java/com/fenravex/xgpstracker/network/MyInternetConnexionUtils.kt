/*
 * Exposes network reachability as LiveData and listens to the system's default network only while
 * the LiveData has active observers.
 */
package com.fenravex.xgpstracker.network

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.LiveData

/** true while a default network is up, false once it is lost. */
class MyInternetConnexionUtils(application: Application) : LiveData<Boolean>() {
    private val cm = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val callback = object : ConnectivityManager.NetworkCallback() {
        // These callbacks arrive on a ConnectivityManager thread, which is why postValue is used.
        override fun onAvailable(network: Network) = postValue(true)
        override fun onLost(network: Network) = postValue(false)
    }

    override fun onActive() {
        // Sets the value at once, so a new observer gets a value without waiting for the callback.
        value = cm.activeNetwork != null
        cm.registerDefaultNetworkCallback(callback)
    }

    override fun onInactive() = cm.unregisterNetworkCallback(callback)
}
