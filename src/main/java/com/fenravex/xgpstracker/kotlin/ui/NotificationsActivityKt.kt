/*
 * Shows the notifications from NotificationViewModel in a RecyclerView, reusing the messages
 * screen layout and its generic row adapter. onCreate sets up the adapter, observes the list and
 * error LiveData, and then asks the view model to fetch. Each fetched list replaces the adapter's
 * items, and each error shows a short toast.
 */
package com.fenravex.xgpstracker.kotlin.ui

import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenravex.xgpstracker.MyBaseActivity
import com.fenravex.xgpstracker.R
import com.fenravex.xgpstracker.kotlin.Injection
import com.fenravex.xgpstracker.models.Notification
import com.fenravex.xgpstracker.ui.viewmodels.NotificationViewModel

/** The notifications list, opened by the toolbar's bell; the backend marks the listed ones seen. */
class NotificationsActivityKt : MyBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messages)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setTitle(R.string.menu_notifications)

        // The binder lambda fills each row's title and body views from one Notification.
        val adapter = MessageRowAdapter<Notification>({ notification, tvTitle, tvBody ->
            tvTitle.text = notification.title
            tvBody.text = notification.body
        })
        val rvNotifications = findViewById<RecyclerView>(R.id.rvMessages)
        rvNotifications.layoutManager = LinearLayoutManager(this)
        rvNotifications.adapter = adapter

        val viewModel = ViewModelProvider(this, Injection.provideNotifViewModelFactory(this))[NotificationViewModel::class.java]
        // A null list is shown as empty.
        viewModel.notificationList.observe(this) { adapter.items = it.orEmpty() }
        viewModel.errorMessage.observe(this) { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
        // Runs at every onCreate, so a rotation fetches again even though the view model is kept.
        viewModel.getNotifications()
    }
}
