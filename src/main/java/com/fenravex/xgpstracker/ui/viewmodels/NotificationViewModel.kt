/*
 * Holds notification screen state in LiveData and fills it from two repository calls: the
 * unseen-notification count and the full notification list. Each call is enqueued with Retrofit
 * inside viewModelScope, and its callbacks write results to unreadTotal or notificationList and
 * transport failures to errorMessage. Only the list fetch toggles progress.
 */
package com.fenravex.xgpstracker.ui.viewmodels

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenravex.xgpstracker.database.repositories.NotificationRepository
import com.fenravex.xgpstracker.models.Notification
import com.fenravex.xgpstracker.models.NotificationsResponse
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotificationViewModel(private val repository: NotificationRepository) : ViewModel() {


    private val _notificationList = MutableLiveData<List<Notification>>()
    val notificationList: LiveData<List<Notification>> = _notificationList

    private val _errorMessage = MutableLiveData<String>()
    val errorMessage: LiveData<String> = _errorMessage

    private val _successMessage = MutableLiveData<String>()
    val successMessage: LiveData<String> = _successMessage

    private val _progress = MutableLiveData<Boolean>()
    val progress: LiveData<Boolean> = _progress

    private val _unreadTotal = MutableLiveData<Int>()
    val unreadTotal: LiveData<Int> = _unreadTotal


    /**
     * Leaves unreadTotal unchanged on an error reply or an empty body, so the last known count
     * stays visible.
     */
    fun getUnSeenNotifTotal() {
        viewModelScope.launch {
            repository.getUnseenNotificationTotal().enqueue(object : Callback<Int> {
                override fun onResponse(call: Call<Int>, response: Response<Int>) {
                    if (response.isSuccessful && response.body() != null) {
                        // Assigns value directly instead of posting it, which takes effect
                        // immediately but must happen on the main thread.
                        _unreadTotal.value = response.body()
                    }
                }

                override fun onFailure(call: Call<Int>, t: Throwable) {
                    t.printStackTrace()
                    _errorMessage.postValue(t.message)
                }
            })
        }
    }

    /**
     * Sets progress before launching so observers can show loading before the request is queued.
     */
    fun getNotifications() {
        _progress.postValue(true)
        viewModelScope.launch {
            repository.getNotifications().enqueue(object : Callback<NotificationsResponse> {
                override fun onResponse(
                    call: Call<NotificationsResponse>,
                    response: Response<NotificationsResponse>
                ) {
                    Log.d("TAG", "onResponseMessges: ${response.body()}")
                    _progress.postValue(false)
                    // An error reply has no body, so the list is set to null rather than left as
                    // it was.
                    _notificationList.postValue(response.body()?.data)
                }

                // Clears progress here as well, so a failed request does not leave the loading
                // state on.
                override fun onFailure(call: Call<NotificationsResponse>, t: Throwable) {
                    _progress.postValue(false)
                    t.printStackTrace()
                    Log.d("TAG", "onResponseChatFailed: ${t.message}")
                    _errorMessage.postValue(t.message)
                }
            })
        }
    }
}
