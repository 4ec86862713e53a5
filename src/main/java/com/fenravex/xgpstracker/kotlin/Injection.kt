/*
 * Builds ViewModel factories whose view models use a repository backed by an authenticated
 * ApiService, with the token read from the "prefs" preferences. Each factory call creates a new
 * service and repository, so view models from separate calls do not share one.
 */
package com.fenravex.xgpstracker.kotlin

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.fenravex.xgpstracker.TokenManager
import com.fenravex.xgpstracker.database.repositories.NotificationRepository
import com.fenravex.xgpstracker.kotlin.data.MessageRepository
import com.fenravex.xgpstracker.kotlin.viewmodels.MessageViewModel
import com.fenravex.xgpstracker.network.ApiService
import com.fenravex.xgpstracker.network.RetrofitBuilder
import com.fenravex.xgpstracker.ui.viewmodels.ChatViewModel
import com.fenravex.xgpstracker.ui.viewmodels.NotificationViewModel

object Injection {
    private fun apiService(context: Context) = RetrofitBuilder.createServiceWithAuth(
        ApiService::class.java,
        TokenManager.getInstance(context.getSharedPreferences("prefs", Context.MODE_PRIVATE))
    )

    fun provideViewModelFactory(context: Context): ViewModelProvider.Factory {
        // One repository serves both initializers in this factory, so a MessageViewModel and a
        // ChatViewModel made from it use the same instance.
        val repository = MessageRepository(apiService(context))
        // viewModelFactory picks the initializer by the requested class and throws for any class
        // it was not given.
        return viewModelFactory {
            initializer { MessageViewModel(repository) }
            initializer { ChatViewModel(repository) }
        }
    }

    fun provideNotifViewModelFactory(context: Context): ViewModelProvider.Factory {
        val repository = NotificationRepository(apiService(context))
        return viewModelFactory { initializer { NotificationViewModel(repository) } }
    }
}
