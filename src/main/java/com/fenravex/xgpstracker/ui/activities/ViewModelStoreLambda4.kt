/*
 * Supplier that returns the activity's own viewModelStore each time it is invoked, without
 * caching.
 */
package com.fenravex.xgpstracker.ui.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreLambda4(val activity: ComponentActivity) :
    Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
