/*
 * Static Android UI helpers: a single progress dialog held in a static field that the show and
 * dismiss calls share, a network availability check, a RecyclerView divider decoration, and dp/px
 * conversions based on the display's horizontal dpi.
 */
package com.calvitia.ui.utils.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calvitia.ui.R;

public class AndroidUiUtils {
    /**
     * Only the most recently shown dialog is tracked. Showing a second one before dismissing the
     * first overwrites this reference, so dismissLoadingIndicators can then close only the newer
     * dialog.
     */
    private static ProgressDialog progressDialog;

    public static void showLoadingIndicatorCancelable(Context context, String message, DialogInterface.OnCancelListener cancelListener) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(true);
        // When the user cancels the dialog, the event is forwarded to the caller's listener. A
        // null listener is allowed and simply ignored.
        progressDialog.setOnCancelListener(dialogInterface -> onLoadingCancelled(cancelListener, dialogInterface));
        progressDialog.show();
    }

    private static void onLoadingCancelled(DialogInterface.OnCancelListener cancelListener, DialogInterface dialogInterface) {
        if (cancelListener != null)
            cancelListener.onCancel(dialogInterface);
    }

    public static void showLoadingIndicator(Context activity, String message) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message);
        // The user cannot cancel this dialog, so it stays up until dismissLoadingIndicators runs.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void dismissLoadingIndicators() {
        // The reference is cleared only when the dialog was showing. A dialog that is no longer
        // showing stays referenced until the next show call replaces it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public static boolean isConnectionAvailable(Context context){
        // A null context reports no connection instead of throwing.
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = null;

        if(cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        // A network that is still connecting also counts as available.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Draws a divider below each attached child. It spans the parent's width minus left and right
     * padding, and is drawn over the item content.
     */
    public static class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
        private Drawable divider;

        public SimpleDividerItemDecoration(Context context) {
            divider = ContextCompat.getDrawable(context, R.drawable.line_divider);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The divider starts below the child's bottom margin and is as tall as the
                // drawable's intrinsic height. For example, bottom 200, margin 8 and height 2 give
                // a band from 208 to 210.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    public static int dpToPx(Context context, int dp) {
        // The scale is the physical horizontal dpi divided by 160, not the logical density. With
        // xdpi 320, 10 dp becomes 20 px.
        return Math.round(dp * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public static int pxToDp(Context context, int px) {
        // This is the inverse scale. With xdpi 320, 45 px gives 22.5, which Math.round turns into
        // 23, so a round trip need not return the starting value.
        return Math.round(px / (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }
}
