/*
 * Displays one notification passed in through the fragment arguments and, if it is unread, asks
 * the server to mark it read. newInstance stores the item as a Serializable in the arguments, so
 * the item comes back when the fragment is recreated. onViewCreated reads it back, fills four text
 * views and fires the mark-read request. It neither waits for that request nor shows its result.
 */
package com.cymelix.tb.sangihe.app.ui.notification;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.NotificationResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One notification in full. Opening an unread one marks it read on the server.
 */
public class NotificationDetailFragment extends Fragment {

    private static final String TAG = "NotificationDetail";
    private static final String ARG_ITEM = "notification";

    /**
     * Use this instead of the constructor: onViewCreated needs the argument it sets and fails
     * without it.
     */
    public static NotificationDetailFragment newInstance(NotificationResponse.NotificationItem item) {
        NotificationDetailFragment fragment = new NotificationDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEM, item);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notification_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // requireArguments throws if the fragment has no arguments, and a null item would fail at
        // the first getter below.
        NotificationResponse.NotificationItem item =
                (NotificationResponse.NotificationItem) requireArguments().getSerializable(ARG_ITEM);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // The toolbar arrow acts as the activity's Back.
        toolbar.setNavigationOnClickListener(v -> requireActivity().onBackPressed());

        ((TextView) view.findViewById(R.id.tv_title)).setText(item.getTitle());
        ((TextView) view.findViewById(R.id.tv_category)).setText(item.getCategory());
        ((TextView) view.findViewById(R.id.tv_time)).setText(item.getCreatedAt());
        ((TextView) view.findViewById(R.id.tv_message)).setText(item.getMessage());

        // Only unread items cost a request. The item held here is not changed, so isRead stays
        // false in this copy.
        if (!item.isRead()) {
            markRead(item.getId());
        }
    }

    private void markRead(String id) {
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        // Touches no views, so it may finish after the user has left the screen.
        apiService.markNotificationRead(id).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Only the status code is logged; neither outcome changes anything on screen.
                Log.d(TAG, "Mark read " + id + ": " + response.code());
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.e(TAG, "Mark read " + id + " failed", t);
            }
        });
    }
}
