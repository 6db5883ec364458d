/*
 * Feeds a RecyclerView with map notification rows, each showing a message, an optional learn-more
 * button and an optional dismiss icon. Clicks on those controls go to the Listener given at
 * construction, together with the notification and its row position. With a null listener the
 * clicks are ignored. The list is replaced wholesale through setItems, which triggers a full
 * rebind.
 */
package com.calvitia.map.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.calvitia.map.R;
import com.calvitia.map.databinding.MapNotificationItemLayoutBinding;

import java.util.ArrayList;
import java.util.List;

public class MapTopNotificationAdapter extends RecyclerView.Adapter<MapTopNotificationAdapter.NotificationViewHolder>{
    static class NotificationViewHolder extends RecyclerView.ViewHolder  {
        private final MapNotificationItemLayoutBinding binding;

        private final Listener listener;

        NotificationViewHolder(MapNotificationItemLayoutBinding binding, Listener listener) {
            super(binding.getRoot());
            this.binding = binding;
            this.listener = listener;
        }
    }

    public interface Listener {
        void onInfoClicked(MapTopNotification notification, int position);
        void onItemRemoved(MapTopNotification notification, int position);
    }

    /**
     * Starts empty, so getItemCount returns 0 until setItems is called.
     */
    private List<MapTopNotification> notifications = new ArrayList<>();


    private final Listener listener;

    public MapTopNotificationAdapter(Listener listener) {
        this.listener = listener;
    }
    @NonNull
    @Override
    public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        MapNotificationItemLayoutBinding binding = DataBindingUtil.inflate(
                LayoutInflater.from(parent.getContext()),
                R.layout.map_notification_item_layout,
                parent,
                false);

        return new NotificationViewHolder(binding, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationViewHolder holder, int position) {
        MapTopNotification notification = notifications.get(position);

        holder.binding.tvNotificationMessage.setText(notification.notificationMessage);

        if (notification.isInfoAvailable) {
            holder.binding.btLearnMore.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the control's space, so the row keeps the same
            // layout whether or not the button or dismiss icon is shown.
            holder.binding.btLearnMore.setVisibility(View.INVISIBLE);
        }

        if (notification.isDismissible) {
            holder.binding.ivDismiss.setVisibility(View.VISIBLE);
        } else {
            holder.binding.ivDismiss.setVisibility(View.INVISIBLE);
        }

        // The lambdas capture the position at bind time and pass that value on; setItems rebinds
        // every row, which replaces them.
        holder.binding.btLearnMore.setOnClickListener(view -> handleInfoClick(notification, position, view));
        holder.binding.ivDismiss.setOnClickListener(view -> handleItemRemoved(notification, position, view));

        // Runs over the whole list, not only the row being bound, on every bind.
        notifications.forEach(MapTopNotificationAdapter::logDebugMessage);
    }

    private void handleInfoClick(MapTopNotification notification, int position, View view) {
        if (listener != null) {
            listener.onInfoClicked(notification, position);
        }
    }

    private void handleItemRemoved(MapTopNotification notification, int position, View view) {
        if (listener != null) {
            listener.onItemRemoved(notification, position);
        }
    }

    private static void logDebugMessage(MapTopNotification notification) {
        notification.getDebugMessage();
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    public void setItems(List<MapTopNotification> items) {
        // Keeps the caller's list itself, not a copy, so later changes to it are seen by
        // getItemCount and binding; a null list would make getItemCount throw.
        this.notifications = items;

        notifyDataSetChanged();
    }
}
