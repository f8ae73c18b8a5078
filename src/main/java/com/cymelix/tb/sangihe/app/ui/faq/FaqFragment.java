/*
 * Shows the FAQ entries. onViewCreated sets up the toolbar and the list, and loadFaqs fetches the
 * entries once. The callback either fills faqList in place, which the adapter reads directly, or
 * puts a message in tvEmpty. The request is kept in apiCall so onDestroyView can cancel it.
 */
package com.cymelix.tb.sangihe.app.ui.faq;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.Faq;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Frequently asked questions about TB, each with its answer.
 */
public class FaqFragment extends Fragment {

    private static final String TAG = "FaqFragment";

    private RecyclerView rvFaqs;
    private ProgressBar progressBar;
    private TextView tvEmpty;

    /**
     * Shared by reference with the adapter: change it in place and notify, but never reassign it.
     */
    private final List<Faq> faqList = new ArrayList<>();
    private FaqAdapter adapter;
    /**
     * Kept only so onDestroyView can cancel the request.
     */
    private Call<List<Faq>> apiCall;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_faq, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rvFaqs = view.findViewById(R.id.rv_faqs);
        progressBar = view.findViewById(R.id.progress_bar);
        tvEmpty = view.findViewById(R.id.tv_empty);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> requireActivity().onBackPressed());

        adapter = new FaqAdapter(faqList);
        rvFaqs.setLayoutManager(new LinearLayoutManager(getContext()));
        rvFaqs.setAdapter(adapter);

        loadFaqs();
    }

    private void loadFaqs() {
        // The spinner is shown and the message hidden at the start of the load, so no earlier text
        // stays visible.
        progressBar.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);

        // The service is built inline because this is the fragment's only request.
        apiCall = ApiClient.getClient().create(ApiService.class).getFaqs();
        apiCall.enqueue(new Callback<List<Faq>>() {
            @Override
            public void onResponse(Call<List<Faq>> call, Response<List<Faq>> response) {
                // Skips late callbacks after the fragment is detached, where getString would
                // throw.
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);

                // On a non-success response the list is left unchanged and only the message is
                // shown.
                if (response.isSuccessful() && response.body() != null) {
                    faqList.clear();
                    faqList.addAll(response.body());
                    adapter.notifyDataSetChanged();
                    // A successful but empty response clears the rows and shows the empty message.
                    if (faqList.isEmpty()) {
                        showEmpty("Belum ada FAQ");
                    }
                } else {
                    showEmpty("Gagal memuat FAQ");
                    // Logs the HTTP status code of the failed response.
                    Log.e(TAG, "Response error: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<List<Faq>> call, Throwable t) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                // error_general is used as a format string, with the throwable's message as its
                // argument.
                showEmpty(String.format(getString(R.string.error_general), t.getMessage()));
            }
        });
    }

    /**
     * Only ever shows tvEmpty; the next load hides it again at its start.
     */
    private void showEmpty(String message) {
        tvEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setText(message);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels a request still in flight when the view goes away.
        if (apiCall != null) apiCall.cancel();
    }

    /**
     * Static, holding only the list it is given; it reflects changes to faqList after each notify.
     */
    private static class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.ViewHolder> {
        private final List<Faq> faqs;

        FaqAdapter(List<Faq> faqs) {
            this.faqs = faqs;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_faq, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Faq faq = faqs.get(position);
            holder.tvQuestion.setText(faq.getQuestion());
            holder.tvAnswer.setText(faq.getAnswer());
        }

        @Override
        public int getItemCount() {
            return faqs.size();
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
