/*
 * Inbox screen that loads the signed-in user's messages through MessageViewModel and shows them
 * with a small generic row adapter defined below. Each change in the view model's LiveData
 * replaces the adapter's whole list, and its errors appear as toasts. The adapter takes a bind
 * function that writes an item into the row's two texts and a click function, which keeps the row
 * layout separate from the Message type.
 */
package com.fenravex.xgpstracker.kotlin.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenravex.xgpstracker.ChatActivity
import com.fenravex.xgpstracker.MyBaseActivity
import com.fenravex.xgpstracker.R
import com.fenravex.xgpstracker.kotlin.Injection
import com.fenravex.xgpstracker.kotlin.viewmodels.MessageViewModel
import com.fenravex.xgpstracker.models.Message

/** The inbox; a tap opens the conversation with the message's sender. */
class MessagesActivityKt : MyBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messages)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setTitle(R.string.messages_title)

        // Row text and tap behaviour are passed in as lambdas; a tap passes the message's id and
        // sender id under the extra names that ChatActivity reads.
        val adapter = MessageRowAdapter<Message>({ message, tvSender, tvBody ->
            tvSender.text = message.senderName
            // Title and body share one text view on separate lines, and a null part is skipped: a
            // message with title null and body "Hi" shows just "Hi".
            tvBody.text = listOfNotNull(message.title, message.body).joinToString("\n")
        }) { message ->
            startActivity(
                Intent(this, ChatActivity::class.java)
                    .putExtra("msgid", message.id)
                    .putExtra("sender", message.senderId)
            )
        }
        val rvMessages = findViewById<RecyclerView>(R.id.rvMessages)
        rvMessages.layoutManager = LinearLayoutManager(this)
        rvMessages.adapter = adapter

        val viewModel = ViewModelProvider(this, Injection.provideViewModelFactory(this))[MessageViewModel::class.java]
        // Each emission swaps in the full list, which redraws every row.
        viewModel.messages.observe(this) { adapter.items = it }
        viewModel.errorMessage.observe(this) { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
        viewModel.getMessages()
    }
}

/** The rows of message_row: [bind] fills an item's two texts, a tap hands the item to [onClick]. */
internal class MessageRowAdapter<T>(
    private val bind: (T, TextView, TextView) -> Unit,
    private val onClick: (T) -> Unit = {}
) : RecyclerView.Adapter<MessageRowAdapter.Holder>() {
    // Assigning a new list is the only way the rows change; the setter then redraws everything,
    // with no per-item diffing.
    var items: List<T> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val tvSender: TextView = view.findViewById(R.id.tvMsgSender)
        val tvBody: TextView = view.findViewById(R.id.tvMsgBody)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.message_row, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        bind(item, holder.tvSender, holder.tvBody)
        // The listener is reset on every bind, so a recycled row reports the item it now shows.
        holder.itemView.setOnClickListener { onClick(item) }
    }
}
