/*
 * Holds the chat screen's state in LiveData and fills it from three repository calls: loading a
 * user's messages, sending a message and marking one as read. Each fetch or send posts true to
 * progress, then enqueues a Retrofit call and posts false to progress from whichever callback
 * fires. Fetched messages go to chatMsgList, the outcome of a send goes to successMessage, and any
 * transport failure goes to errorMessage. All writes use postValue, so when several land before
 * the main thread runs, observers see only the latest.
 */
package com.fenravex.xgpstracker.ui.viewmodels

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonElement
import com.fenravex.xgpstracker.kotlin.data.MessageRepository
import com.fenravex.xgpstracker.models.Message
import com.fenravex.xgpstracker.models.MessagesResponse
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChatViewModel(private val repository: MessageRepository) : ViewModel() {


    private val _chatMsgList = MutableLiveData<List<Message>>()
    val chatMsgList: LiveData<List<Message>> = _chatMsgList

    private val _errorMessage = MutableLiveData<String>()
    val errorMessage: LiveData<String> = _errorMessage

    private val _successMessage = MutableLiveData<String>()
    val successMessage: LiveData<String> = _successMessage

    private val _progress = MutableLiveData<Boolean>()
    val progress: LiveData<Boolean> = _progress


    fun getChatMessages(userId: Int) {
        _progress.postValue(true)
        // The coroutine only wraps enqueue, which returns at once; the result arrives later in one
        // of the two callbacks.
        viewModelScope.launch {
            repository.getChatMessages(userId).enqueue(object : Callback<MessagesResponse> {
                // Runs for every HTTP response, including error codes, so progress is cleared on
                // both success and server errors.
                override fun onResponse(
                    call: Call<MessagesResponse>,
                    response: Response<MessagesResponse>
                ) {
                    Log.d("TAG", "onResponseMessges: ${response.body()}")
                    _progress.postValue(false)
                    // Retrofit gives a null body for non-2xx replies, so a 500 from the server
                    // posts null here rather than an error message.
                    _chatMsgList.postValue(response.body()?.data)
                }

                override fun onFailure(call: Call<MessagesResponse>, t: Throwable) {
                    _progress.postValue(false)
                    t.printStackTrace()
                    Log.d("TAG", "onResponseChatFailed: ${t.message}")
                    // The throwable's message can be null, in which case observers receive null.
                    _errorMessage.postValue(t.message)
                }
            })
        }
    }

    /**
     * Reports the send result as the literal strings "success" or "failed", so observers must
     * compare against those exact values.
     */
    fun sendMessage(user: Int, title: String?, body: String) {
        _progress.postValue(true)
        viewModelScope.launch {
            repository.sendUserMessage(user, title, body)
                .enqueue(object : Callback<JsonElement> {
                    override fun onResponse(
                        call: Call<JsonElement>,
                        response: Response<JsonElement>
                    ) {
                        Log.d("TAG", "onResponseMessges: ${response.body()}")
                        _progress.postValue(false)
                        // A 404 reply still reaches onResponse and yields "failed"; only a
                        // transport failure reaches onFailure.
                        if (response.isSuccessful)
                            _successMessage.postValue("success")
                        else
                            _successMessage.postValue("failed")

                    }

                    override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                        _progress.postValue(false)
                        t.printStackTrace()
                        Log.d("TAG", "onResponseChatFailed: ${t.message}")
                        _errorMessage.postValue(t.message)
                    }
                })
        }
    }

    /**
     * Returns the launched Job so the caller can join or cancel the mark-as-read work.
     */
    fun markMessageAsRead(msgId: Int) : Job {
         return viewModelScope.launch {
             repository.markMessageAsRead(msgId)
         }
    }
}
