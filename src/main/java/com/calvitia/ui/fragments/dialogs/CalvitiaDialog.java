/*
 * Static helpers that build and show modal Android alert dialogs, all with the same window
 * animation style, and pass button taps and cancellation back to caller-supplied listener
 * interfaces. Most methods inflate a custom layout and set it as the builder's view, then create
 * the Dialog. They then look up buttons and text inside that inflated view and attach click
 * handlers that capture the final Dialog reference. Methods taking an Activity wrap their work in
 * runOnUiThread, so they may be called from a background thread; the Context overloads build the
 * dialog on whatever thread calls them. Whether a tap closes the dialog itself differs per method,
 * so callers must check which ones leave dismissal to the listener.
 */
package com.calvitia.ui.fragments.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvitia.ui.R;
import com.calvitia.ui.interfaces.DialogInterfaceListener;
import com.calvitia.ui.interfaces.DialogListener;
import com.calvitia.ui.interfaces.NotificationListener;
import com.calvitia.ui.interfaces.OnEditTextResponseListener;

public class CalvitiaDialog {

    /**
     * Uses the builder's own positive and negative buttons, which AlertDialog dismisses after the
     * click handler returns. A cancel by back press or outside touch also goes to onNegativeClick,
     * so the listener cannot tell it apart from a negative tap. The listener is called without a
     * null check.
     */
    public static void showDialog(Context context, String message, String positiveButtonText, String negativeButtonText, boolean cancelable, final DialogListener listener){

        AlertDialog.Builder alertDialogBuilder;


        alertDialogBuilder = new AlertDialog.Builder(context);

        // A null parent with attachToRoot false leaves attaching the view to the builder, which
        // places it inside the dialog's content area.
        final View customLayout = LayoutInflater.from(context).inflate(R.layout.layout_dialog_general, null, false);
        TextView messageTextView = customLayout.findViewById(R.id.message);
        messageTextView.setText(message);
        alertDialogBuilder.setView(customLayout);

        alertDialogBuilder.setCancelable(cancelable);

        // The DialogInterface handed to the click callback is the AlertDialog itself, which is why
        // the cast to Dialog succeeds.
        alertDialogBuilder.setPositiveButton(positiveButtonText, (dialog, which) -> listener.onPositiveClick((Dialog)dialog));


        alertDialogBuilder.setNegativeButton(negativeButtonText, (dialog, which) -> listener.onNegativeClick((Dialog) dialog));


        alertDialogBuilder.setOnCancelListener(dialog -> listener.onNegativeClick((Dialog) dialog));

        alertDialogBuilder.show();
    }

    /**
     * The buttons here come from the inflated layout, not from the builder, so tapping them does
     * not close the dialog. The listener must dismiss the Dialog it receives, or the dialog stays
     * open.
     */
    public static void show(Context context, String message, String positiveText, String negativeText, boolean canDismiss, final DialogListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View infoDialog = inflater.inflate(R.layout.dialog_calvitia_general, null);

        builder.setView(infoDialog);

        final Dialog showDialog = builder.create();

        // With no window, the method returns before show(), so nothing appears and the listener is
        // never called.
        if (showDialog.getWindow() == null)
            return;

        // The animation style is written into the window attributes before show(), so the enter
        // transition already uses it.
        showDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
        showDialog.setCancelable(canDismiss);
        // The cancel listener is attached only when cancelling is allowed, because a
        // non-cancelable dialog never fires it.
        if (canDismiss) {
            showDialog.setOnCancelListener(dialogInterface -> listener.onNegativeClick(showDialog));
        }

        Button negativeButton = (Button) infoDialog.findViewById(R.id.btn_popup_negative);
        Button positiveButton = (Button) infoDialog.findViewById(R.id.btn_popup_positive);
        TextView descriptionText = (TextView) infoDialog.findViewById(R.id.tv_popup_text);

        negativeButton.setText(negativeText);
        positiveButton.setText(positiveText);

        negativeButton.setOnClickListener(v -> listener.onNegativeClick(showDialog));

        positiveButton.setOnClickListener(v -> listener.onPositiveClick(showDialog));
        descriptionText.setText(message);


        showDialog.show();
    }

    /**
     * This is the single-button form: the dialog cannot be cancelled, so the positive button is
     * the only way out. The handler closes the dialog itself after the optional listener runs.
     */
    public static void show(Activity activity, String message, String positiveText, DialogListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View infoDialog = inflater.inflate(R.layout.dialog_calvitia_general, null);

        builder.setView(infoDialog);

        final Dialog showDialog = builder.create();

        // Unlike the other overload, a missing window only skips the animation; the dialog is
        // still shown.
        if (showDialog.getWindow() != null)
            showDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;

        showDialog.setCancelable(false);

        Button positiveButton = (Button) infoDialog.findViewById(R.id.btn_popup_positive);
        TextView descriptionText = (TextView) infoDialog.findViewById(R.id.tv_popup_text);
        Button negativeButton = (Button) infoDialog.findViewById(R.id.btn_popup_negative);
        View middleActionSeparator = infoDialog.findViewById(R.id.view_popup_middle_action_separator);

        // single-button variant: hide the negative action and its separator
        negativeButton.setVisibility(View.GONE);
        middleActionSeparator.setVisibility(View.GONE);

        positiveButton.setText(positiveText);


        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPositiveClick(showDialog);
                }
                showDialog.dismiss();
            }
        });
        descriptionText.setText(message);

        showDialog.show();
    }

    /**
     * The ok button and a cancel both report onDismiss, but the button handler does not dismiss
     * the dialog. Closing it after a tap is left to the listener, which must not be null.
     */
    public static void notify(Context context, String message, String okText, boolean canDismiss, final NotificationListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View infoDialog = inflater.inflate(R.layout.dialog_calvitia_notify, null);

        builder.setView(infoDialog);

        final Dialog showDialog = builder.create();

        if (showDialog.getWindow() != null)
            showDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;

        showDialog.setCancelable(canDismiss);
        if (canDismiss) {
            showDialog.setOnCancelListener(dialogInterface -> listener.onDismiss(showDialog));
        }
        Button okButton = (Button) infoDialog.findViewById(R.id.btn_confirm);
        TextView descriptionText = (TextView) infoDialog.findViewById(R.id.tv_popup_text);

        okButton.setText(okText);


        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDismiss(showDialog);
            }
        });
        descriptionText.setText(message);


        showDialog.show();
    }

    /**
     * The layout has no button, so the returned Dialog is how the caller closes it later. When
     * canDismiss is false, that reference is the only way to close it. getWindow() is used here
     * without a null check.
     */
    static public Dialog autoNotify(Context context, String message, boolean canDismiss, final NotificationListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View infoDialog = inflater.inflate(R.layout.dialog_calvitia_auto_notify, null);

        builder.setView(infoDialog);

        final Dialog showDialog = builder.create();

        showDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;

        showDialog.setCancelable(canDismiss);
        if (canDismiss) {
            showDialog.setOnCancelListener(dialogInterface -> listener.onDismiss(showDialog));
        }

        TextView descriptionText = infoDialog.findViewById(R.id.tv_popup_text);


        descriptionText.setText(message);


        showDialog.show();

        return showDialog;
    }

    /**
     * Shows the notify layout and also closes it after autodimiss milliseconds. Closing on the
     * timer does not call the listener. Only the ok button or a cancel reports onDismiss.
     */
    static public void notifyAutoDismiss(final Activity activity, String message, String okText, boolean canDimiss, final long autodimiss, final NotificationListener listener) {
        // The catch covers only what runOnUiThread throws while running on the caller's thread.
        // Called from the UI thread, the Runnable runs at once, so its exceptions are swallowed
        // too. Called from another thread, the Runnable is queued, and its exceptions escape this
        // block.
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View infoDialog = inflater.inflate(R.layout.dialog_calvitia_notify, null);

                    builder.setView(infoDialog);

                    final Dialog showDialog = builder.create();

                    if (showDialog.getWindow() != null)
                        showDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;

                    showDialog.setCancelable(canDimiss);
                    if (canDimiss) {
                        // A cancel both reports onDismiss to the listener and explicitly dismisses
                        // the dialog.
                        showDialog.setOnCancelListener(dialogInterface -> {
                            if (listener != null) {
                                listener.onDismiss(showDialog);
                            }
                            showDialog.dismiss();
                        });
                    }
                    Button okButton = (Button) infoDialog.findViewById(R.id.btn_confirm);
                    TextView descriptionText = (TextView) infoDialog.findViewById(R.id.tv_popup_text);

                    okButton.setText(okText);

                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A Handler built without a Looper binds to the current thread's
                            // looper; click callbacks run on the main thread, so this is the main
                            // looper. Posting defers the dismissal until the click dispatch has
                            // finished.
                            Handler handler = new Handler();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The isShowing check stops onDismiss from firing if the timer
                                    // closed the dialog between the tap and the posted Runnable.
                                    if (showDialog.isShowing()) {
                                        if (listener != null) {
                                            listener.onDismiss(showDialog);
                                        }
                                        showDialog.dismiss();
                                    }
                                }
                            });
                        }
                    });
                    descriptionText.setText(message);

                    showDialog.show();

                    // dismiss automatically after the given delay
                    Handler handle = new Handler(Looper.getMainLooper());
                    // The delay is measured from show(). If the user already closed the dialog,
                    // isShowing is false and the Runnable does nothing. For example, autodimiss =
                    // 3000 closes an untouched dialog about three seconds after it appears.
                    handle.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (showDialog.isShowing()) {
                                showDialog.dismiss();
                            }
                        }
                    }, autodimiss);

                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Asks for one line of text. The EditText is the dialog's whole content view. A null okText or
     * cancelText leaves that button out, so with both null the dialog has no buttons.
     */
    static public void inputString(final Activity activity, final String message, final String hint, final String okText, final String cancelText, final boolean canDimiss, final OnEditTextResponseListener listener) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    final EditText input = new EditText(activity);

                    // Combining the class with the flag keeps plain single-line text input and
                    // asks the keyboard to capitalise the first letter of each sentence.
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

                    if (hint != null) {
                        input.setHint(hint);
                    }
                    if (message != null) {
                        builder.setMessage(message);
                    }

                    if (okText != null) {
                        builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null) {
                                    // The entered text is read when the button is tapped, so an
                                    // untouched field yields an empty string, never null.
                                    listener.onEditTextResponse(input.getText().toString());
                                }
                                dialog.dismiss();
                            }
                        });
                    }

                    if (cancelText != null) {
                        builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null) {
                                    // The cancel button reports null rather than an empty string,
                                    // so the listener can tell an explicit cancel from an empty
                                    // answer.
                                    listener.onEditTextResponse(null);
                                }
                                dialog.dismiss();
                            }
                        });
                    }

                    builder.setCancelable(canDimiss);

                    if (canDimiss) {
                        // A back press or outside touch also reports null, but only when canDimiss
                        // allows cancelling at all.
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (listener != null) {
                                    listener.onEditTextResponse(null);
                                }
                            }
                        });
                    }

                    builder.setView(input);

                    Dialog dlg = builder.create();
                    Window dlgWindow = dlg.getWindow();
                    if (dlgWindow != null) {
                        dlgWindow.getAttributes().windowAnimations = R.style.dialog_animation;
                        // Asks the system to show the soft keyboard as soon as the dialog's window
                        // takes focus, so the user can type without tapping the field first.
                        dlgWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                    dlg.show();
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * A plain message dialog whose buttons go to DialogInterfaceListener. That interface's method
     * names start with a capital letter, unlike DialogListener. No cancel listener is set, so a
     * back press closes the dialog, when canDimiss allows it, without notifying anyone.
     */
    static public void simpleShow(final Activity activity, final String message, final String okText, final String cancelText, final boolean canDimiss, final DialogInterfaceListener listener) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    if (message != null) {
                        builder.setMessage(message);
                    }

                    if (okText != null) {
                        builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null) {
                                    // The raw DialogInterface is passed through uncast, unlike the
                                    // Dialog-based listeners above.
                                    listener.OnPositiveClick(dialog);
                                }
                                dialog.dismiss();
                            }
                        });
                    }

                    if (cancelText != null) {
                        builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null) {
                                    listener.OnNegativeClick(dialog);
                                }
                                dialog.dismiss();
                            }
                        });
                    }

                    builder.setCancelable(canDimiss);

                    // The dialog is created before show() only so the window animation can be set
                    // on it first.
                    Dialog dlg = builder.create();

                    if (dlg.getWindow() != null)
                        dlg.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;

                    dlg.show();
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * The same flow as notify, plus a drawable placed in the layout's ImageView. As in notify, the
     * ok button reports onDismiss without closing the dialog, and the listener must not be null.
     */
    public static void notifyWithImage(Context context, Drawable image, String message, String okText, boolean canDismiss, final NotificationListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View infoDialog = inflater.inflate(R.layout.dialog_calvitia_notify, null);

        builder.setView(infoDialog);

        final Dialog showDialog = builder.create();

        if (showDialog.getWindow() != null)
            showDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;

        showDialog.setCancelable(canDismiss);
        if (canDismiss) {
            showDialog.setOnCancelListener(dialogInterface -> listener.onDismiss(showDialog));
        }
        Button okButton = (Button) infoDialog.findViewById(R.id.btn_confirm);
        TextView descriptionText = (TextView) infoDialog.findViewById(R.id.tv_popup_text);
        ImageView ivDestFlag = (infoDialog.findViewById(R.id.iv_dest_flag));

        okButton.setText(okText);


        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDismiss(showDialog);
            }
        });
        // setImageDrawable with a null drawable clears the ImageView, so the image stays empty
        // while the message still shows.
        ivDestFlag.setImageDrawable(image);
        descriptionText.setText(message);


        showDialog.show();
    }
}
