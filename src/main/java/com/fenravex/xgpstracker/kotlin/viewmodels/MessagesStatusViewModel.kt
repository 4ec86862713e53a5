package com.fenravex.xgpstracker.kotlin.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** Unread message and unseen notification counts shown as toolbar badges. */
class MessagesStatusViewModel : ViewModel() {
    val numMsg = MutableLiveData<Int>()
    val numNotif = MutableLiveData<Int>()
}
