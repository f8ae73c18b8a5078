package com.cymelix.tb.sangihe.app.ui.notification;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.adapters.NotificationAdapter;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.NotificationResponse;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationFragment extends Fragment {

    private static final String TAG = "NotificationFragment";
    private RecyclerView rvNotifications;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout layoutEmpty;
    private TextView tvEmpty;

    private NotificationAdapter adapter;
    private List<NotificationResponse.NotificationItem> notificationList = new ArrayList<>();

    private ApiService apiService;
    private PreferencesManager prefManager;

    private NotificationBadgeListener badgeListener;

    // Store Call objects for cancellation
    private Call<NotificationResponse> loadCall;
    private Call<Void> markReadCall;
    private Call<Void> markAllReadCall;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "🔵 onCreateView called");
        return inflater.inflate(R.layout.fragment_notification, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d(TAG, "🔵 onViewCreated called");

        apiService = ApiClient.getClient().create(ApiService.class);
        prefManager = new PreferencesManager(requireContext());

        // Debug login status
        Log.d(TAG, "📱 User logged in: " + prefManager.isLoggedIn());
        Log.d(TAG, "📱 User token exists: " + (prefManager.getToken() != null ? "Yes" : "No"));

        if (getActivity() instanceof NotificationBadgeListener) {
            badgeListener = (NotificationBadgeListener) getActivity();
            Log.d(TAG, "✅ NotificationBadgeListener registered");
        } else {
            Log.w(TAG, "⚠️ Activity does not implement NotificationBadgeListener");
        }

        initViews(view);
        setupRecyclerView();
        setupSwipeRefresh();

        // Load data dari API
        loadNotifications();

        // Setup toolbar
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(v -> requireActivity().onBackPressed());
        }
    }

    private void initViews(View view) {
        Log.d(TAG, "🔵 initViews called");
        rvNotifications = view.findViewById(R.id.rv_notifications);
        progressBar = view.findViewById(R.id.progress_bar);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        layoutEmpty = view.findViewById(R.id.layout_empty);
        tvEmpty = view.findViewById(R.id.tv_empty);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_notification);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_mark_all_read) {
                markAllAsRead();
                return true;
            }
            return false;
        });

        progressBar.setVisibility(View.GONE);
        Log.d(TAG, "✅ Views initialized");
    }

    private void setupRecyclerView() {
        Log.d(TAG, "🔵 setupRecyclerView called");
        adapter = new NotificationAdapter(notificationList, new NotificationAdapter.OnNotificationClickListener() {
            @Override
            public void onItemClick(NotificationResponse.NotificationItem item) {
                Log.d(TAG, "Notification item clicked - ID: " + item.getId());
                NotificationDetailFragment detailFragment = NotificationDetailFragment.newInstance(item);
                requireActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, detailFragment)
                        .addToBackStack("NotifDetail")
                        .commit();
            }

            @Override
            public void onMarkReadClick(String id) {
                Log.d(TAG, "Mark read button clicked for notification ID: " + id);
                markAsRead(id);
            }
        });

        rvNotifications.setLayoutManager(new LinearLayoutManager(getContext()));
        rvNotifications.setAdapter(adapter);
        Log.d(TAG, "✅ RecyclerView setup completed");
    }

    private void setupSwipeRefresh() {
        Log.d(TAG, "🔵 setupSwipeRefresh called");
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary));
        swipeRefreshLayout.setOnRefreshListener(() -> {
            Log.d(TAG, "🔄 Swipe to refresh triggered");
            loadNotifications();
        });
    }

    private void loadNotifications() {
        showLoading(true);
        loadCall = apiService.getNotifications();
        loadCall.enqueue(new Callback<NotificationResponse>() {
            @Override
            public void onResponse(Call<NotificationResponse> call, Response<NotificationResponse> response) {
                if (!isAdded()) return;

                Log.d(TAG, "📡 isSuccessful: " + response.isSuccessful());
                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);

                if (response.isSuccessful() && response.body() != null) {
                    Log.d(TAG, "✅ Response body is not null");
                    Log.d(TAG, "📦 Response success flag: " + response.body().isSuccess());

                    if (response.body().isSuccess()) {
                        NotificationResponse.NotificationData data = response.body().getData();
                        if (data != null) {
                            Log.d(TAG, "📊 Unread count: " + data.getUnreadCount());

                            if (data.getNotifications() != null) {
                                Log.d(TAG, "📋 Total notifications received: " + data.getNotifications().size());

                                // Log setiap notifikasi
                                for (int i = 0; i < data.getNotifications().size(); i++) {
                                    NotificationResponse.NotificationItem item = data.getNotifications().get(i);
                                    Log.d(TAG, "  📌 [" + i + "] ID: " + item.getId() +
                                            ", Title: " + item.getTitle() +
                                            ", Read: " + item.isRead() +
                                            ", Category: " + item.getCategory());
                                }

                                notificationList.clear();
                                notificationList.addAll(data.getNotifications());
                                adapter.updateData(notificationList);

                                if (notificationList.isEmpty()) {
                                    Log.d(TAG, "📭 Notification list is EMPTY");
                                    showEmpty();
                                } else {
                                    Log.d(TAG, "✅ Showing " + notificationList.size() + " notifications");
                                    rvNotifications.setVisibility(View.VISIBLE);
                                    layoutEmpty.setVisibility(View.GONE);
                                }

                                // Update badge
                                if (badgeListener != null) {
                                    Log.d(TAG, "🔔 Updating badge with unread count: " + data.getUnreadCount());
                                    badgeListener.onNotificationBadgeChanged(data.getUnreadCount());
                                } else {
                                    Log.w(TAG, "⚠️ badgeListener is NULL, cannot update badge");
                                }
                            } else {
                                Log.w(TAG, "⚠️ Notifications list is NULL");
                                showEmpty();
                            }
                        } else {
                            Log.w(TAG, "⚠️ Response data is NULL");
                            showEmpty();
                        }
                    } else {
                        Log.e(TAG, "❌ Response success flag is FALSE");
                        showEmpty();
                    }
                } else {
                    Log.e(TAG, "❌ Response unsuccessful!");
                    Log.e(TAG, "❌ Response code: " + response.code());
                    try {
                        if (response.errorBody() != null) {
                            String errorBody = response.errorBody().string();
                            Log.e(TAG, "❌ Error body: " + errorBody);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "❌ Error reading error body: " + e.getMessage());
                    }
                    showEmpty();
                }
                Log.d(TAG, "🔵 ===== LOAD NOTIFICATIONS ENDED =====");
            }

            @Override
            public void onFailure(Call<NotificationResponse> call, Throwable t) {
                if (!isAdded()) return;

                Log.e(TAG, "❌ ===== API CALL FAILED =====");
                Log.e(TAG, "❌ Error message: " + t.getMessage());
                Log.e(TAG, "❌ Error cause: " + (t.getCause() != null ? t.getCause().getMessage() : "null"));
                Log.e(TAG, "❌ Stack trace:", t);

                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);
                showEmpty();

                String errorMessage = "Error: ";
                if (t instanceof UnknownHostException) {
                    errorMessage += "Tidak dapat terhubung ke server. Periksa koneksi internet.";
                } else if (t instanceof SocketTimeoutException) {
                    errorMessage += "Koneksi timeout. Server tidak merespon.";
                } else {
                    errorMessage += t.getMessage();
                }
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                Log.e(TAG, "🔵 ===== LOAD NOTIFICATIONS FAILED =====");
            }
        });
    }

    private void markAsRead(String notificationId) {
        Log.d(TAG, "🔵 ===== MARK AS READ STARTED =====");
        Log.d(TAG, "📌 Notification ID: " + notificationId);

        markReadCall = apiService.markNotificationRead(notificationId);
        Log.d(TAG, "🌐 API Call: POST /api/notifications/" + notificationId + "/read");

        markReadCall.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!isAdded()) return;
                Log.d(TAG, "📡 Mark read response - Code: " + response.code());
                if (response.isSuccessful()) {
                    Log.d(TAG, "✅ Notification marked as read successfully! ID: " + notificationId);
                    loadNotifications();
                } else {
                    Log.e(TAG, "❌ Failed to mark notification as read. Code: " + response.code());
                    try {
                        if (response.errorBody() != null) {
                            String errorBody = response.errorBody().string();
                            Log.e(TAG, "❌ Error body: " + errorBody);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "❌ Error reading error body: " + e.getMessage());
                    }
                    Toast.makeText(getContext(), getString(R.string.notif_mark_read_failed), Toast.LENGTH_SHORT).show();
                }
                Log.d(TAG, "🔵 ===== MARK AS READ ENDED =====");
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (!isAdded()) return;
                Log.e(TAG, "❌ Mark read API call failed!");
                Log.e(TAG, "❌ Error: " + t.getMessage());
                Toast.makeText(getContext(), String.format(getString(R.string.error_mark_read_prefix), t.getMessage()), Toast.LENGTH_SHORT).show();
                Log.d(TAG, "🔵 ===== MARK AS READ FAILED =====");
            }
        });
    }

    private void markAllAsRead() {
        Log.d(TAG, "🔵 ===== MARK ALL AS READ STARTED =====");

        markAllReadCall = apiService.markAllNotificationsRead();
        Log.d(TAG, "🌐 API Call: POST /api/notifications/mark-all-read");

        markAllReadCall.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!isAdded()) return;
                Log.d(TAG, "📡 Mark all read response - Code: " + response.code());
                if (response.isSuccessful()) {
                    Log.d(TAG, "✅ All notifications marked as read successfully!");
                    Toast.makeText(getContext(), getString(R.string.notif_mark_all_read_success), Toast.LENGTH_SHORT).show();

                    int oldUnreadCount = prefManager.getUnreadNotificationCount();
                    prefManager.clearUnreadNotificationCount();
                    Log.d(TAG, "📊 Unread count cleared. Old count: " + oldUnreadCount + " -> 0");

                    if (badgeListener != null) {
                        Log.d(TAG, "🔔 Updating badge to 0");
                        badgeListener.onNotificationBadgeChanged(0);
                    }
                    loadNotifications();
                } else {
                    Log.e(TAG, "❌ Failed to mark all as read. Code: " + response.code());
                    Toast.makeText(getContext(), getString(R.string.notif_mark_all_read_failed), Toast.LENGTH_SHORT).show();
                }
                Log.d(TAG, "🔵 ===== MARK ALL AS READ ENDED =====");
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (!isAdded()) return;
                Log.e(TAG, "❌ Mark all read API call failed!");
                Log.e(TAG, "❌ Error: " + t.getMessage());
                Toast.makeText(getContext(), String.format(getString(R.string.error_prefix), t.getMessage()), Toast.LENGTH_SHORT).show();
                Log.d(TAG, "🔵 ===== MARK ALL AS READ FAILED =====");
            }
        });
    }

    private void showLoading(boolean show) {
        Log.d(TAG, "🔄 showLoading: " + show);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            rvNotifications.setVisibility(View.GONE);
            layoutEmpty.setVisibility(View.GONE);
            swipeRefreshLayout.setEnabled(false);
        } else {
            swipeRefreshLayout.setEnabled(true);
        }
    }

    private void showEmpty() {
        Log.d(TAG, "📭 showEmpty called - Displaying empty state");
        rvNotifications.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setText("Tidak ada notifikasi");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "🟢 onResume called - Refreshing notifications");
        loadNotifications();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "🔴 onPause called");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "💀 onDestroyView called");
        if (loadCall != null) loadCall.cancel();
        if (markReadCall != null) markReadCall.cancel();
        if (markAllReadCall != null) markAllReadCall.cancel();
    }
}
