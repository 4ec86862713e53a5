/*
 * Supplier returning the activity's default ViewModelProvider.Factory, read from the activity
 * again on every invoke call.
 */
package com.fenravex.xgpstracker.ui.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ViewModelFactoryLambda4(val activity: ComponentActivity) :
    Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
