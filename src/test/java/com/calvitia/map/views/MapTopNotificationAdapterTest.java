/*
 * Checks the notification bar's adapter on its own: two notifications are bound into view holders
 * created under the SDK theme. The test reads each row's message and which button it hides. Clicks
 * on the remaining buttons reach the listener with the notification and its adapter position,
 * which the listener records as text.
 */
package com.calvitia.map.views;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvitia.map.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The notification bar's rows show their message and report taps. */
@RunWith(RobolectricTestRunner.class)
public class MapTopNotificationAdapterTest {

    @Test
    public void aNotificationRowShowsItsMessageAndReportsItsButtons() {
        // Rows are inflated in a context wrapped with the SDK's theme, so the row layout inflates
        // under that theme.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Calvitia);
        List<String> taps = new ArrayList<>();
        MapTopNotificationAdapter adapter = new MapTopNotificationAdapter(new MapTopNotificationAdapter.Listener() {
            @Override
            public void onInfoClicked(MapTopNotification notification, int position) {
                // Each tap is recorded as its kind, the notification's type and its adapter
                // position, so both the routing and the position are checked in a single list.
                taps.add("info " + notification.notificationType + " at " + position);
            }

            @Override
            public void onItemRemoved(MapTopNotification notification, int position) {
                taps.add("dismiss " + notification.notificationType + " at " + position);
            }
        });
        // The two notifications carry opposite flag pairs: the first row hides its dismiss button
        // and the second row hides its "learn more" button, as the checks below assert.
        adapter.setItems(Arrays.asList(new MapTopNotification(BaseMapFragment.TOP_NOTIFICATION_TYPE_MISSING_SENSORS_ERROR, "no sensors", true, false),
                new MapTopNotification(BaseMapFragment.TOP_NOTIFICATION_TYPE_WIFI_THROTTLING_WARNING, "throttled", false, true)));
        FrameLayout parent = new FrameLayout(context);
        // Each row gets its own holder, created and bound by hand the way a RecyclerView would do
        // it.
        MapTopNotificationAdapter.NotificationViewHolder first = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(first, 0);
        MapTopNotificationAdapter.NotificationViewHolder second = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(second, 1);

        assertEquals("no sensors", ((TextView) first.itemView.findViewById(R.id.tv_notification_message)).getText().toString());
        assertEquals(View.INVISIBLE, first.itemView.findViewById(R.id.iv_dismiss).getVisibility());
        assertEquals(View.INVISIBLE, second.itemView.findViewById(R.id.bt_learn_more).getVisibility());
        first.itemView.findViewById(R.id.bt_learn_more).performClick();
        second.itemView.findViewById(R.id.iv_dismiss).performClick();
        // The expected strings show the missing-sensors type as 10 and the Wi-Fi throttling type
        // as 1, each reported with the position it was bound at.
        assertEquals(Arrays.asList("info 10 at 0", "dismiss 1 at 1"), taps);
    }
}
