/*
 * Loads the unread message count and the message list from MessageRepository into LiveData for the
 * UI. Both loads go through the private postTo helper, which enqueues the Retrofit call and posts
 * its mapped body, so they share one error stream.
 */
package com.fenravex.xgpstracker.kotlin.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenravex.xgpstracker.kotlin.data.MessageRepository
import com.fenravex.xgpstracker.models.Message
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MessageViewModel(private val repository: MessageRepository) : ViewModel() {
    private val _unreadTotal = MutableLiveData<Int>()
    val unreadTotal: LiveData<Int> = _unreadTotal

    private val _messages = MutableLiveData<List<Message>>()
    val messages: LiveData<List<Message>> = _messages

    private val _errorMessage = MutableLiveData<String>()
    val errorMessage: LiveData<String> = _errorMessage

    fun getUnreadMessagesTotal() = repository.getUnreadMessagesTotal().postTo(_unreadTotal) { it }

    /**
     * Only the data list inside the wrapper is published.
     */
    fun getMessages() = repository.getMessages().postTo(_messages) { it.data }

    /** Posts the mapped body of a successful reply; a failure goes to errorMessage. */
    private fun <T, R> Call<T>.postTo(target: MutableLiveData<R>, map: (T) -> R) =
        enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                // A reply without a body, as with a non-2xx status, posts nothing and sets no
                // error.
                response.body()?.let { target.postValue(map(it)) }
            }

            // t.message may be null, and is then posted as null.
            override fun onFailure(call: Call<T>, t: Throwable) = _errorMessage.postValue(t.message)
        })
}
