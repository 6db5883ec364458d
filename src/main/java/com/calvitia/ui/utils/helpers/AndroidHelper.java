/*
 * Collects static helpers for Android UI chores that callers use independently: showing and hiding
 * the soft keyboard, a short vibration, resolving a list row's view by adapter position, a
 * confirm-to-exit dialog, centering a toolbar title, a self-sizing progress dialog, a share
 * chooser, resource URIs, JPEG-to-Base64 and SHA-256-to-Base64 conversion, and screen positions
 * for buttons fanned along an arc. The methods share no state and work only on the activity,
 * context or views passed in. One instance method walks a view's parents to make them wrap their
 * content.
 */
package com.calvitia.ui.utils.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.AnyRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.calvitia.ui.R;
import com.calvitia.ui.interfaces.OnActionCompleteCallback;
import com.calvitia.ui.utils.ui.AndroidUiUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class AndroidHelper {
    public static void hideKeyboard(final Activity activity) {
        // The window token comes from the focused view, so with nothing focused the method does
        // nothing.
        final View view = activity.getCurrentFocus();
        if (view != null) {
            final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            assert imm != null;
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(final Activity activity) {
        final View currentFocus = activity.getCurrentFocus();
        if (currentFocus != null) {
            final InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(currentFocus,0);
        }
    }

    public static void showKeyboard(final Context context, final View focusingView) {
        if (focusingView != null) {
            // The input method service is looked up through the application context, so the passed
            // context need not be an activity.
            final InputMethodManager imm = (InputMethodManager)context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(focusingView,0);
        }
    }

    public static void vibrate(final Activity activity) {
        final Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates in a single pulse of 500 milliseconds.
        v.vibrate(500);
    }

    public static View getAdapterViewByPosition(final int position, @NonNull final AdapterView<?> adapterView) {
        // Example: first visible position 10 with 5 children gives a last visible position of 14,
        // so position 12 returns child index 2, while position 20 asks the adapter for a new view.
        final int firstListItemPosition = adapterView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + adapterView.getChildCount() - 1;

        if (position < firstListItemPosition || position > lastListItemPosition ) {
            // The adapter builds a view with no recycled view to reuse; it is not attached to the
            // list, so changes to it are not shown on screen.
            return adapterView.getAdapter().getView(position, null, adapterView);
        } else {
            final int childIndex = position - firstListItemPosition;
            return adapterView.getChildAt(childIndex);
        }
    }

    /*
    =================================
            Connectivity
     =================================
     */
    public static void checkConnectionAndNotify(final Context context, final OnActionCompleteCallback callback) {
        // The callback hears whether a network is available; a null callback is ignored.
        if (callback != null) {
            callback.onActionComplete(AndroidUiUtils.isConnectionAvailable(context));
        }
    }

    public static void leaveAppDialog(final Activity context)
    {
        final AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
        final LayoutInflater layoutInflaterAndroid = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // The general dialog layout supplies the text view and both buttons; its text is replaced
        // with the exit question below.
        final View mView = layoutInflaterAndroid.inflate(R.layout.dialog_calvitia_general, null);
        mBuilder.setView(mView);

        final Dialog dialog = mBuilder.create();

        if(dialog.getWindow() != null)
        {
            dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
        }

        // Not cancelable, so back presses and outside taps do nothing and only the two buttons
        // close the dialog.
        dialog.setCancelable(false);
        final Button cancelBtn = (Button) mView.findViewById(R.id.btn_popup_negative),
                okBtn = (Button)mView.findViewById(R.id.btn_popup_positive);
        final TextView popupText = (TextView) mView.findViewById(R.id.tv_popup_text);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                // On API 21 and later the task is finished and removed from the recents list;
                // older versions only finish this activity.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    context.finishAndRemoveTask();
                }
                else{
                    context.finish();
                }
            }
        });

        popupText.setText(R.string.app_exit_confirm_text);

        dialog.show();
    }

    /*
    ===============================
            Toolbar
     ===============================
     */
    public static void centerToolbarTitle(final Toolbar toolbar) {
        final CharSequence title = toolbar.getTitle();
        final ArrayList<View> outViews = new ArrayList<>(1);
        // Collects views whose text matches the title and takes the first as the title view; if
        // none matches, the toolbar is left unchanged.
        toolbar.findViewsWithText(outViews, title, View.FIND_VIEWS_WITH_TEXT);
        if (!outViews.isEmpty()) {
            final TextView titleTextView = (TextView) outViews.get(0);
            titleTextView.setGravity(Gravity.CENTER);
            final Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams) titleTextView.getLayoutParams();
            // The title view is stretched to the toolbar's width so that its center gravity
            // centers the text across the whole bar rather than within its own wrapped width.
            layoutParams.width = Toolbar.LayoutParams.MATCH_PARENT;
            toolbar.requestLayout();
        }
    }

    public static String getImageBase64(final Bitmap bitmap)
    {
        try
        {
            final ByteArrayOutputStream imgByte = new ByteArrayOutputStream();
            // JPEG at quality 85; NO_WRAP keeps the Base64 output on a single line, and any
            // exception during compression or encoding yields null.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, imgByte);
            return Base64.encodeToString(imgByte.toByteArray(), Base64.NO_WRAP);
        }
        catch (Exception ignored)
        {
        }
        return null;
    }

    public static void tellAFriend(final Context context) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.tell_friend_content));

        final Intent chooserIntent = Intent.createChooser(shareIntent, context.getResources().getString(R.string.tell_friend_title));
        // NEW_TASK lets the chooser start from a non-activity context such as the application
        // context.
        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooserIntent);
    }

    /**
     * Method that returns the {@link Uri} of a resource
     */
    @NonNull
    public static Uri getUriFromResource(@NonNull final Context context, @AnyRes int resId) throws Resources.NotFoundException
    {
        Resources res = context.getResources();
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + res.getResourcePackageName(resId)
                + '/' + res.getResourceTypeName(resId)
                + '/' + res.getResourceEntryName(resId));
    }

    public static String hashAndEncode(final String str) {
        String result = null;
        try {
            // The 32-byte SHA-256 digest of the UTF-8 text encodes to a 44-character Base64 string
            // with one padding character; null is returned only if SHA-256 is unavailable.
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            final byte[] bytes = md.digest(str.getBytes(StandardCharsets.UTF_8));
            result = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (final NoSuchAlgorithmException e) {
        }
        return result;
    }

    @NonNull
    public static AlertDialog startProgressAlertDialog(final Context context, final String label,
                                                       final int margin, final float textSize,
                                                       final boolean cancel)
    {
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // label must not be null. A non-empty label gets padding and a text view beside the
        // spinner; an empty label gives a bare spinner on the transparent white background with no
        // padding.
        if(!label.isEmpty()) {
            layout.setPadding(margin, margin, margin, margin);
        }
        else{
            layout.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent_white));
        }
        layout.setGravity(Gravity.CENTER);
        final LinearLayout.LayoutParams lParamsAll = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lParamsAll.gravity = Gravity.CENTER;
        layout.setLayoutParams(lParamsAll);

        final ProgressBar pBar = new ProgressBar(context);
        pBar.setIndeterminate(true);
        if(!label.isEmpty()) {
            // Right padding separates the spinner from the label that follows it.
            pBar.setPadding(0, 0, margin, 0);
        }
        else{
            pBar.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent_white));
        }
        pBar.setLayoutParams(lParamsAll);

        final LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lParams.gravity = Gravity.CENTER;

        layout.addView(pBar);

        if(!label.isEmpty()) {
            final TextView message = new TextView(context);
            message.setText(label);
            message.setTextColor(Color.parseColor("#000000"));
            message.setTextSize(textSize);
            message.setLayoutParams(lParams);
            layout.addView(message);
        }

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        dialogBuilder.setCancelable(cancel);
        dialogBuilder.setView(layout);
        final AlertDialog loadingDialog = dialogBuilder.create();
        // The dialog is already shown when returned, so callers are responsible for dismissing it;
        // cancel decides whether back presses or outside taps can dismiss it.
        loadingDialog.show();

        final Window window = loadingDialog.getWindow();
        if (window != null) {
            final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom( loadingDialog.getWindow().getAttributes() );
            // The current window attributes are copied and only the size is changed to
            // WRAP_CONTENT, so the window shrinks to the spinner and label while keeping its other
            // settings.
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            loadingDialog.getWindow().setAttributes(layoutParams);
            window.setGravity( Gravity.CENTER );
        }

        return loadingDialog;
    }

    /**
     * Tries to force the parents of a {@link View} to wrap their content, as well as
     * providing a center gravity for {@link FrameLayout}s and
     * {@link android.view.WindowManager}s.
     */
    protected void forceWrapContent(final View v)
    {
        // Climbs from v toward the root: each parent gets WRAP_CONTENT width and, if its params
        // are frame or window params, horizontal centering. The walk ends at the first view
        // without a parent or at a parent that is not a View. Because the params are changed in
        // place rather than set again, the final requestLayout on the last view reached is what
        // applies them; if v has no parent, only v is laid out again.
        View current = v;
        do {
            // Force v to wrap_content
            View parent = null;
            Object paramsO;

            if (current.getParent() != null) {
                try {
                    parent = (View) current.getParent();
                } catch (final ClassCastException ignored) {
                    break; // Every parent is a view, this catch should never happen
                }
                paramsO = parent.getLayoutParams();

                try {
                    if (paramsO instanceof FrameLayout.LayoutParams) {
                        ((FrameLayout.LayoutParams) parent.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
                    } else if (paramsO instanceof WindowManager.LayoutParams) {
                        ((WindowManager.LayoutParams) parent.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
                    }
                } catch (final ClassCastException e) { // Vanishingly unlikely to occur
                    current = parent;
                    break;
                }

                (parent).getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;

                current = parent;
            }
        } while (current.getParent() != null);
        // Request a well-needed layout to fix positioning errors
        current.requestLayout();
    }

    public static List<Point> radialButtonFindDistributedPoints(final int count, final float arcAngle,
                                                                final boolean clockwise, final int centerX,
                                                                final int centerY, final float buttonSize,
                                                                final float buttonGap, final float minRadius,
                                                                final float maxRadius)
    {
        final List<Point> points = new ArrayList<>();
        // Dividing by count + 1 leaves a gap at both ends of the arc: count 3 over 90 degrees
        // gives steps of 22.5, placing buttons at 22.5, 45 and 67.5 degrees from the arc's
        // starting edge.
        final float angleStep = arcAngle / (count + 1);
        final float spacing = buttonGap + buttonSize;
        final double cosStep = Math.cos(Math.toRadians(angleStep));
        // Radius solved from the spacing between neighbouring buttons, clamped to the allowed range
        final float half = (float) (0.5 * cosStep);
        // Example: button size 40 and gap 10 give spacing 50; with a 22.5 degree step the cosine
        // is about 0.924, so half is about 0.462 and root about 35.36, giving about 35.82 before
        // the min and max radius clamp.
        final float root = (float) Math.sqrt(2.0F * spacing * spacing + cosStep * cosStep) * 0.5F;
        final float plusRoot = half + root;
        final float radius = Math.min(Math.max(plusRoot > 0.0F ? plusRoot : half - root, minRadius), maxRadius);
        final float startAngle;
        if (clockwise) {
            // The arc is centered on 180 degrees when clockwise and on 0 degrees otherwise; with a
            // 90 degree arc, clockwise starts at 225 and counts down to 202.5, 180 and 157.5 for
            // three buttons, while counterclockwise starts at -45 and counts up.
            startAngle = 0.5F * arcAngle + 180.0F;
        } else {
            startAngle = -0.5F * arcAngle;
        }
        for (int index = 0; index < count; index++) {
            final double distance = radius;
            final double angle = Math.toRadians(clockwise ? startAngle - (index + 1) * angleStep : (index + 1) * angleStep + startAngle);
            final int x = (int) Math.round(centerX + Math.cos(angle) * distance);
            // Sine is subtracted because screen y grows downward, so positive angles land above
            // the center; both coordinates are rounded to whole pixels.
            final int y = (int) Math.round(centerY - distance * Math.sin(angle));
            points.add(new Point(x, y));
        }
        return points;
    }
}
