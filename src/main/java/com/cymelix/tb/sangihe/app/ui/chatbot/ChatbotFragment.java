/*
 * Runs a question-and-answer chat with the server. onViewCreated sets up the list and calls
 * startSession, whose id is kept in sessionId and needed by both sendMessage and loadHistory. The
 * send button stays disabled until that id arrives, and again while each question is in flight.
 * After a successful send, the whole session history is fetched again and replaces the list, so
 * replies are never added locally. Every callback returns early once the fragment is no longer
 * added.
 */
package com.cymelix.tb.sangihe.app.ui.chatbot;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.ChatHistory;
import com.cymelix.tb.sangihe.app.models.ChatRequest;
import com.cymelix.tb.sangihe.app.models.ChatResponse;
import com.cymelix.tb.sangihe.app.models.ChatSession;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * TB chatbot. Opens a session, sends each question, then shows the session's questions and
 * answers in the order the server keeps them.
 */
public class ChatbotFragment extends Fragment {

    private static final String TAG = "ChatbotFragment";

    private RecyclerView rvChat;
    private EditText etMessage;
    private View btnSend;

    private ApiService apiService;
    /**
     * Stays null until startChatSession succeeds; because the send button stays disabled until
     * then, sendMessage never runs without it.
     */
    private String sessionId;
    /**
     * Owned by the fragment and handed by reference to the adapter. It is changed in place and
     * then notified, so it must never be reassigned.
     */
    private final List<ChatHistory> history = new ArrayList<>();
    private ChatHistoryAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chatbot, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        apiService = ApiClient.getClient().create(ApiService.class);

        rvChat = view.findViewById(R.id.rv_chat);
        etMessage = view.findViewById(R.id.et_message);
        btnSend = view.findViewById(R.id.btn_send);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // The toolbar's back arrow defers to the hosting activity's back handling.
        toolbar.setNavigationOnClickListener(v -> requireActivity().onBackPressed());

        adapter = new ChatHistoryAdapter(history);
        rvChat.setLayoutManager(new LinearLayoutManager(getContext()));
        rvChat.setAdapter(adapter);

        // Sending waits for a session.
        btnSend.setEnabled(false);
        btnSend.setOnClickListener(v -> sendMessage());
        startSession();
    }

    private void startSession() {
        apiService.startChatSession().enqueue(new Callback<ChatSession>() {
            @Override
            public void onResponse(Call<ChatSession> call, Response<ChatSession> response) {
                // The isAdded guard stops a late callback from touching a detached fragment, where
                // getContext() is null and getString would throw.
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null) {
                    sessionId = response.body().getSessionId();
                    // Sending is enabled only here. If the session request fails, the button stays
                    // disabled, because startSession runs only from onViewCreated.
                    btnSend.setEnabled(true);
                    Log.d(TAG, "Session started: " + sessionId);
                } else {
                    Toast.makeText(getContext(), "Gagal memulai percakapan", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ChatSession> call, Throwable t) {
                if (!isAdded()) return;
                // error_general is used as a format string, with the throwable's message as its
                // single argument.
                Toast.makeText(getContext(), String.format(getString(R.string.error_general), t.getMessage()),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void sendMessage() {
        String message = etMessage.getText().toString().trim();
        // Blank or whitespace-only input is dropped silently, with no error shown.
        if (message.isEmpty()) return;

        // Disabled while the question is in flight so it cannot be sent twice; both callbacks
        // enable it again.
        btnSend.setEnabled(false);
        apiService.sendChatMessage(new ChatRequest(sessionId, message)).enqueue(new Callback<ChatResponse>() {
            @Override
            public void onResponse(Call<ChatResponse> call, Response<ChatResponse> response) {
                if (!isAdded()) return;
                btnSend.setEnabled(true);
                if (response.isSuccessful()) {
                    // The input is cleared only after the server accepts the question, so a failed
                    // send leaves the text in place for another try.
                    etMessage.setText("");
                    // The full history is read again instead of adding the reply locally, so the
                    // list always matches what the server stores.
                    loadHistory();
                } else {
                    Toast.makeText(getContext(), "Gagal mengirim pertanyaan", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ChatResponse> call, Throwable t) {
                if (!isAdded()) return;
                btnSend.setEnabled(true);
                Toast.makeText(getContext(), String.format(getString(R.string.error_general), t.getMessage()),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadHistory() {
        apiService.getChatHistory(sessionId).enqueue(new Callback<List<ChatHistory>>() {
            @Override
            public void onResponse(Call<List<ChatHistory>> call, Response<List<ChatHistory>> response) {
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null) {
                    // The list is replaced, not merged: clear then addAll mirrors the server's
                    // list exactly. For example, a session with 3 stored exchanges shows 3 rows
                    // after every load.
                    history.clear();
                    history.addAll(response.body());
                    adapter.notifyDataSetChanged();
                    // Scrolls to the last row of the list as the server ordered it.
                    rvChat.scrollToPosition(history.size() - 1);
                }
            }

            @Override
            public void onFailure(Call<List<ChatHistory>> call, Throwable t) {
                // A failed history load is only logged, and the list keeps its previous rows.
                Log.e(TAG, "Load history failed", t);
            }
        });
    }

    /**
     * Static, so it holds no fragment reference. It reads the list it was given on every bind, so
     * changes to history appear after a notify.
     */
    private static class ChatHistoryAdapter extends RecyclerView.Adapter<ChatHistoryAdapter.ViewHolder> {
        private final List<ChatHistory> items;

        ChatHistoryAdapter(List<ChatHistory> items) {
            this.items = items;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chatbot_message, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Each row shows one stored exchange, with its question and answer together.
            ChatHistory item = items.get(position);
            holder.tvQuestion.setText(item.getQuestion());
            holder.tvAnswer.setText(item.getAnswer());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvQuestion, tvAnswer;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                tvQuestion = itemView.findViewById(R.id.tv_question);
                tvAnswer = itemView.findViewById(R.id.tv_answer);
            }
        }
    }
}
