package com.fenravex.xgpstracker.ui.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ViewModelExtrasLambda3(val extrasProducer: Function0<CreationExtras?>?,val activity: ComponentActivity) :
    Function0<CreationExtras> {
    // Falls back to the activity's default extras when no producer is given or it yields null.
    override fun invoke(): CreationExtras {
        // extrasProducer is a val, so this check lets it be smart-cast and invoked.
        if (extrasProducer != null) {
            extrasProducer.invoke()?.let { return it }
        }
        return activity.defaultViewModelCreationExtras
    }
}
