/*
 * Shows a chat with one user as a plain list of message bodies and sends new ones through
 * ChatViewModel. The view model's LiveData drives the screen: the message list refills the
 * adapter, a "success" result clears the input and reloads the conversation, and errors show as
 * toasts. The first load and the read mark are requested only after the observers are registered.
 */
package com.fenravex.xgpstracker;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import com.fenravex.xgpstracker.kotlin.Injection;
import com.fenravex.xgpstracker.models.Message;
import com.fenravex.xgpstracker.ui.viewmodels.ChatViewModel;

import java.util.ArrayList;
import java.util.List;

/** The conversation with the user given by the "sender" extra; "msgid" is marked read. */
public class ChatActivity extends MyBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        setSupportActionBar(findViewById(R.id.toolbar));
        // Without the extra, sender is 0, and that id is then used for both loading and sending.
        int sender = getIntent().getIntExtra("sender", 0);
        List<String> bodies = new ArrayList<>();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, bodies);
        ((ListView) findViewById(R.id.lvChat)).setAdapter(adapter);
        EditText etMessage = findViewById(R.id.etMessage);

        ChatViewModel viewModel = new ViewModelProvider(this, Injection.INSTANCE.provideViewModelFactory(this))
                .get(ChatViewModel.class);
        viewModel.getChatMsgList().observe(this, list -> {
            bodies.clear();
            if (list != null) for (Message m : list) bodies.add(m.getBody());
            adapter.notifyDataSetChanged();
        });
        viewModel.getSuccessMessage().observe(this, s -> {
            // Only the exact string "success" counts; any other value leaves the typed text in
            // place.
            if ("success".equals(s)) {
                etMessage.setText("");
                viewModel.getChatMessages(sender);
            }
        });
        viewModel.getErrorMessage().observe(this, e -> Toast.makeText(this, e, Toast.LENGTH_SHORT).show());
        findViewById(R.id.btnSend).setOnClickListener(v -> {
            String text = etMessage.getText().toString().trim();
            // Blank or whitespace-only input sends nothing, and the title is sent as null.
            if (!text.isEmpty()) viewModel.sendMessage(sender, null, text);
        });

        viewModel.getChatMessages(sender);
        viewModel.markMessageAsRead(getIntent().getIntExtra("msgid", 0));
    }
}
