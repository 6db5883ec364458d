/*
 * Lists properties in a RecyclerView and lets each row download, stop, select or delete that
 * property's data, driven by a numeric download status. Binding reads the status from the
 * adapter's own downloadStatuses map if it has one, and from the core property manager otherwise,
 * then picks one of four row states. Status 0 shows a spinner and rechecks every second through
 * pollHandler. Taps on an available row pass a connectivity check before startDownload, whose
 * listener pushes progress into the visible row and records completion in downloadStatuses.
 * Deleting clears that record, and most actions refresh rows shortDelay later through the
 * adapter's notify calls.
 */
package com.calvitia.ui.views.adapters.property_lists;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calvitia.corepositioning.cppObjects.swig.CppPropertyData;
import com.calvitia.map.MapApi;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.core.map_download.PropertyDownloadManager;
import com.calvitia.positioning.core.models.internal.DownloadStatus;
import com.calvitia.positioning.coreObjects.PropertyInfo;
import com.calvitia.positioning.interfaces.PropertyDataDownloadListener;
import com.calvitia.ui.MapUiApi;
import com.calvitia.ui.R;
import com.calvitia.ui.fragments.dialogs.CalvitiaDialog;
import com.calvitia.ui.interfaces.DialogListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Rows come from the caller's properties list by index, so the positions captured in click
 * listeners and posted callbacks are indices into that list.
 */
public class SimplePropertyListRecyclerAdapter extends RecyclerView.Adapter<SimplePropertyListRecyclerAdapter.DatabaseDataViewHolder> {
    /**
     * Used for every drawable, string, dialog and toast the adapter creates, including those made
     * from delayed callbacks.
     */
    private Context hostContext;
    /**
     * Holds the row most recently inflated by onCreateViewHolder.
     */
    private View itemView;
    /**
     * Statuses this list learnt from its own downloads, by property id. Each row reads its own.
     */
    private final Map<Integer, DownloadStatus> downloadStatuses = new HashMap<>();
    /**
     * The list showing the rows while this adapter is its adapter; null otherwise.
     */
    private RecyclerView recyclerView;
    private MapApi mapApi;
    CoreApi coreApi;
    /**
     * Delay in milliseconds, 50 seconds, after onCached before the loading dialog from
     * selectProperty is dismissed if it is still showing.
     */
    private long timeoutMs = 50000;
    ArrayList<PropertyInfo> properties;
    /**
     * Half-second delay before rows refresh after a stop, data ready, completion, failure, delete
     * or download start, and before the loading dialog closes after onPlotted.
     */
    long shortDelay = 500;
    /**
     * Main-looper handler whose status checks use the holder as token, so one holder's pending
     * check can be cancelled without touching the others.
     */
    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    /**
     * Optional caller listener; selectProperty forwards onCached and onPlotted to it only when it
     * is non-null.
     */
    private MapApi.SelectPropertyListener selectListener = null;

    /**
     * Keeps the caller's list reference itself, so changes to that list appear on the next notify
     * call; every status, stop and delete call goes through the core API taken from mapUiApi.
     */
    public SimplePropertyListRecyclerAdapter(Context context, ArrayList<PropertyInfo> properties, MapApi.SelectPropertyListener selectPropertyListener, MapUiApi mapUiApi) {
        this.hostContext = context;
        this.properties = properties;
        this.selectListener = selectPropertyListener;
        this.mapApi = mapUiApi.getMapApi();
        this.coreApi = mapApi.getCoreApi();
    }

    /**
     * Caches the row's views once so binding only updates them; actionIcon and progressBar share a
     * slot, and each state makes exactly one of them visible.
     */
    public static class DatabaseDataViewHolder extends RecyclerView.ViewHolder {
        LinearLayout itemLayout;
        TextView nameText, sizeText;
        ImageView actionIcon;
        ProgressBar progressBar;

        DatabaseDataViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.ll_item_property_data);
            nameText = itemView.findViewById(R.id.tv_data_name);
            sizeText = itemView.findViewById(R.id.tv_data_size);
            actionIcon = itemView.findViewById(R.id.iv_data_action);
            progressBar = itemView.findViewById(R.id.pb_data_action);
        }
    }

    @NonNull
    @Override
    public DatabaseDataViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false so the RecyclerView adds the row itself, while the
        // parent still supplies the layout params.
        itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_simple_property_list_recycler_view_holder, parent, false);
        return new DatabaseDataViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull DatabaseDataViewHolder holder, int i) {
        holder.nameText.setText(properties.get(i).getLongName());
        bindDownloadState(holder, i);
    }

    @Override
    public int getItemCount() {
        return properties.size();
    }

    @Override
    public void onViewRecycled(@NonNull DatabaseDataViewHolder holder) {
        // Dropping the holder's pending status check stops a recycled row from being rebound for a
        // position it no longer shows.
        pollHandler.removeCallbacksAndMessages(holder);
    }

    private void bindDownloadState(DatabaseDataViewHolder holder, int i) {
        DownloadStatus downloadStatus = null;
        // Runs before any branch, so a status other than 0 also ends the polling for this holder.
        pollHandler.removeCallbacksAndMessages(holder);
        int propertyId = properties.get(i).getPropertyId();
        // A status stored for the property takes precedence over the property manager's
        if (downloadStatuses.containsKey(propertyId)) {
            downloadStatus = downloadStatuses.get(propertyId);
        } else {
            downloadStatus = coreApi.propertyManager().getDownloadStatus(propertyId);
        }
        // A status of 0 waits with a spinner, 3 and 4 show as downloaded, 2 as downloading, and
        // any other value, such as 1 or 5, falls through to bindAvailable.
        if (downloadStatus.getStatus() == 0) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.actionIcon.setVisibility(View.GONE);
            // The row ignores taps while the status is 0; after 1000 ms it rebinds at the same
            // position, which repeats every second until the status changes.
            holder.itemLayout.setOnClickListener(null);
            // The check is posted on the main looper with the holder as token, so binding the
            // holder again replaces it.
            pollHandler.postAtTime(() -> rebind(holder, i), holder, SystemClock.uptimeMillis() + 1000);
        } else if (downloadStatus.getStatus() == 3 || downloadStatus.getStatus() == 4) {
            bindComplete(holder, i);
        } else if (downloadStatus.getStatus() == 2) {
            bindInProgress(holder, i);
        } else {
            bindAvailable(holder, i);
        }
    }

    /**
     * Target of the posted status check; it rebinds using the position captured when the check was
     * posted.
     */
    private void rebind(DatabaseDataViewHolder holder, int i) {
        bindDownloadState(holder, i);
    }

    private void bindAvailable(DatabaseDataViewHolder holder, int i) {
        holder.actionIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(hostContext, R.drawable.ic_action_download_red));
        holder.progressBar.setVisibility(View.GONE);
        holder.actionIcon.setVisibility(View.VISIBLE);
        // Tapping the row and tapping the icon both lead to the same connectivity check and
        // download start.
        holder.itemLayout.setOnClickListener((view) -> {
            onItemClick(i, view);
        });
        holder.actionIcon.setOnClickListener((view) -> {
            onDownloadClick(i, view);
        });
        holder.sizeText.setTextAppearance(R.style.ItemPropertyData_Available);
        holder.sizeText.setText(hostContext.getResources().getString(R.string.property_data_before_size_available));
    }

    private void bindComplete(DatabaseDataViewHolder holder, int i) {
        // POSITION is captured for the delete dialog, while selection uses the property id read at
        // bind time.
        final int POSITION = i;
        holder.actionIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(hostContext, R.drawable.ic_action_cross));
        holder.progressBar.setVisibility(View.GONE);
        holder.actionIcon.setVisibility(View.VISIBLE);
        int propertyId = properties.get(POSITION).getPropertyId();
        holder.itemLayout.setOnClickListener((view) -> {
            selectProperty(propertyId, view);
        });
        holder.actionIcon.setOnClickListener((view) -> {
            confirmDelete(POSITION, view);
        });
        holder.sizeText.setTextAppearance(R.style.ItemPropertyData_Complete);
        holder.sizeText.setText(hostContext.getResources().getString(R.string.property_data_before_size_complete));
    }

    private void selectProperty(int propertyId, View view) {
        // The listener below closes this dialog shortDelay after onPlotted, or timeoutMs after
        // onCached if it is still showing then.
        AlertDialog progressDialog = com.calvitia.ui.utils.helpers.AndroidHelper.startProgressAlertDialog(hostContext, hostContext.getString(R.string.loading), 10, 12f, false);
        mapApi.selectPropertyAndDrawIfNeeded(propertyId, new MapApi.DefaultSelectPropertyListener() {
            @Override
            @MainThread
            public void onCached(boolean success, int pid) {
                // The default listener's handling runs before the caller's listener hears the
                // result.
                super.onCached(success, pid);
                if (selectListener != null) {
                    selectListener.onCached(success, pid);
                }
                new Handler(Looper.getMainLooper()).postDelayed(() -> dismissDialog(progressDialog, pid), timeoutMs);
            }

            private void dismissDialog(AlertDialog dialog, int pid) {
                // Checked because the dismissal after onPlotted usually comes well before this
                // timeout.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            @MainThread
            public void onPlotted(boolean success, int pid) {
                super.onPlotted(success, pid);
                new Handler(Looper.getMainLooper()).postDelayed(progressDialog::dismiss, shortDelay);
                if (selectListener != null) {
                    selectListener.onPlotted(success, pid);
                }
            }
        });
    }

    private void bindInProgress(DatabaseDataViewHolder holder, int position) {
        final int POSITION = position;
        int propertyId = properties.get(POSITION).getPropertyId();
        holder.actionIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(hostContext, R.drawable.ic_download_stop));
        holder.progressBar.setVisibility(View.GONE);
        holder.actionIcon.setVisibility(View.VISIBLE);
        // The row is inert during a download; only the stop icon reacts.
        holder.itemLayout.setOnClickListener(null);
        holder.actionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After the stop request, the row rebinds shortDelay later and shows whatever
                // status the manager reports then.
                coreApi.propertyManager().stopDownload(propertyId);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notifyItemChanged(POSITION);
                    }
                }, shortDelay);
            }
        });
        holder.sizeText.setTextAppearance(R.style.ItemPropertyData_InProgress);
        // Subscribes to the property's data progress and readiness; readiness rebinds the row
        // shortDelay later so it can move on from the downloading state.
        coreApi.propertyManager().deserializePropertyDataAsync(propertyId, new PropertyDataDownloadListener() {
            @Override
            public void onPropertyDataReady(CppPropertyData cppPropertyData) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notifyItemChanged(POSITION);
                    }
                }, shortDelay);
            }

            @Override
            public void onPropertyDataProgress(int progress, int totalProgress) {
                // Rounds to the nearest whole percent; for example, 37 of 80 gives 46.25 and shows
                // 46%.
                int percent = (int) Math.round(progress * 100.0 / totalProgress);
                holder.sizeText.setText(SimplePropertyListRecyclerAdapter.this.hostContext.getString(R.string.property_data_before_percent_in_progress) + percent + "%");
            }
        });
    }

    /**
     * The row at the position, while this adapter's list shows it, says how far its download got.
     */
    private void showProgress(int position, int progress, int total) {
        // Looks the row up by position, so progress lands only on a row currently laid out for
        // that position; the lookup gives null when the row is off-screen.
        RecyclerView.ViewHolder holder = recyclerView != null ? recyclerView.findViewHolderForAdapterPosition(position) : null;
        if (holder != null) {
            ((DatabaseDataViewHolder) holder).sizeText.setText(hostContext.getString(R.string.property_data_before_percent_in_progress) + Math.round(progress * 100.0 / total) + "%");
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    private void startDownload(int i, boolean isNetworkAvailable) {
        // Without a network this method does nothing.
        if (isNetworkAvailable) {
            int propertyId = properties.get(i).getPropertyId();
            // Kept apart because onFail's parameter shadows propertyId, so failures are matched
            // against this copy of the requested id.
            final int requestedPropertyId = propertyId;
            mapApi.startPropertyDownload(hostContext, propertyId, new PropertyDownloadManager.Listener() {
                // The download manager tells every listener about every property's download.
                @Override
                public void onProgress(int downloadingPropertyId, int progress, int total) {
                    if (downloadingPropertyId == propertyId) {
                        // Each report is posted to the main looper before views are touched, and
                        // it goes to the row at index i.
                        new Handler(Looper.getMainLooper()).post(() -> showProgress(i, progress, total));
                    }
                }

                @Override
                public void onComplete(int propertyId) {
                    // Uses the id the callback reports, which shadows the requested propertyId, so
                    // a completion of any property marks that property's own entry.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> markDownloaded(propertyId), shortDelay);
                }

                private void markDownloaded(int downloadedPropertyId) {
                    // Stores status 3 for the property, which bindDownloadState treats as complete
                    // and reads ahead of the property manager, then redraws every row.
                    downloadStatuses.put(downloadedPropertyId, new DownloadStatus((short) 3));
                    notifyDataSetChanged();
                }

                @Override
                public void onFail(int propertyId, Exception e) {
                    // The failure toast is shown at once for this listener's property, and the list
                    // is redrawn shortDelay later so rows reflect the status after the failure.
                    if (propertyId == requestedPropertyId) {
                        new Handler(Looper.getMainLooper()).post(this::showFailure);
                    }
                    new Handler(Looper.getMainLooper()).postDelayed(() -> notifyDataSetChanged(), shortDelay);
                }

                private void showFailure() {
                    Toast.makeText(hostContext, hostContext.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
                }
            });
            // The row rebinds shortDelay after the start so it can pick up the manager's new
            // status, for example 2, which shows the stop icon.
            new Handler().postDelayed(() -> refreshItem(i), shortDelay);
        }
    }

    private void refreshItem(int i) {
        notifyItemChanged(i);
    }

    private void confirmDelete(int i, View view) {
        // The property's long name fills the string's placeholder, and a question mark is
        // appended.
        String message = hostContext.getString(R.string.are_you_sure_you_want_to_delete, properties.get(i).getLongName()) + "?";
        CalvitiaDialog.show(hostContext, message, hostContext.getResources().getString(R.string.delete), hostContext.getResources().getString(android.R.string.cancel), false, new DialogListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
                // Removing this list's stored status makes the next bind fall back to the
                // manager's status instead of the stored 3.
                coreApi.propertyManager().delete(properties.get(i).getPropertyId());
                downloadStatuses.remove(properties.get(i).getPropertyId());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The whole list is redrawn, so every row rereads its status after the
                        // delete.
                        notifyDataSetChanged();
                    }
                }, shortDelay);
            }

            @Override
            public void onNegativeClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Reached from the download icon of an available row; the view argument plays no part.
     */
    private void onDownloadClick(int i, View view) {
        com.calvitia.ui.utils.helpers.AndroidHelper.checkConnectionAndNotify(hostContext, (isNetworkAvailable) -> {
            startDownload(i, isNetworkAvailable);
        });
    }

    /**
     * Reached from a tap on an available row and follows the same path as the icon.
     */
    private void onItemClick(int i, View view) {
        com.calvitia.ui.utils.helpers.AndroidHelper.checkConnectionAndNotify(hostContext, (isNetworkAvailable) -> {
            startDownload(i, isNetworkAvailable);
        });
    }
}
