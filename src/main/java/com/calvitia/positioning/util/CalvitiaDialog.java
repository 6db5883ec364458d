/*
 * Static helpers that build and show modal dialogs. Two variants inflate the shared general
 * layout, one inflates a notify layout, and two use the platform AlertDialog buttons, one of them
 * with a text field. Every helper creates a fresh dialog per call, applies the shared
 * dialog_animation style, and reports button presses or cancellation through a listener. The three
 * layout-based helpers do their work directly on the calling thread, so they must be called on the
 * UI thread. inputString and simpleShow post their work through runOnUiThread, so they can be
 * called from any thread. Dismissal is not uniform: some helpers dismiss after the callback, while
 * others leave it to the listener.
 */
package com.calvitia.positioning.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvitia.positioning.R;
import com.calvitia.positioning.util.interfaces.DialogInterfaceListener;
import com.calvitia.positioning.util.interfaces.DialogListener;
import com.calvitia.positioning.util.interfaces.NotificationListener;
import com.calvitia.positioning.util.interfaces.OnEditTextResponseListener;

public class CalvitiaDialog {

    /**
     * Two-button dialog on the general layout. Neither button dismisses the dialog, so the
     * listener must call dismiss on the dialog it receives. listener must not be null, and
     * negativeButton must not be null because isEmpty is called on it.
     */
    public static void show(Context context, String message, String positiveButton, String negativeButton, final boolean setCancelable, final DialogListener listener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View viewLayout = inflater.inflate(R.layout.dialog_calvitia_general, null);

        alert.setView(viewLayout);

        // The window only exists once the dialog is created, so the animation is set after create
        // and before show.
        final Dialog dialog = alert.create();
        // set dialog animation
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;

        // When cancelable, a cancel such as a back press is reported as a negative click, so
        // callers handle both the same way.
        if (setCancelable){
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    listener.OnNegativeClick(dialog);
                }
            });
        } else {
            dialog.setCancelable(false);
        }




        // Set the positive button
        Button btnPositive = viewLayout.findViewById(R.id.btn_popup_positive);
        // Message text in the dialog
        TextView tvText = viewLayout.findViewById(R.id.tv_popup_text);
        // Set text for the button
        btnPositive.setText(positiveButton);


        // Set the negative button
        Button btnNegative = viewLayout.findViewById(R.id.btn_popup_negative);
        // A label with no characters hides the negative button and its separator so the positive
        // button stands alone, and no click handler is attached in that case.
        if (!negativeButton.isEmpty()){
            // Set text for the button
            btnNegative.setText(negativeButton);
            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.OnNegativeClick(dialog);
                }
            });
        } else {
            // The separator is looked up only here, since it matters just when the negative button
            // is hidden.
            viewLayout.findViewById(R.id.view_popup_middle_action_separator).setVisibility(View.GONE);
            btnNegative.setVisibility(View.GONE);
        }



        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnPositiveClick(dialog);
            }
        });

        // Set dialog Main text
        tvText.setText(message);




        if (!dialog.isShowing()){
            dialog.show();
        }

    }

    /**
     * Single-button, non-cancelable variant. The negative button and separator are always hidden,
     * and the positive button calls the optional listener and then dismisses the dialog itself.
     */
    public static void show(Activity activity, String message, String positiveButton, final DialogListener dialogListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View viewLayout = inflater.inflate(R.layout.dialog_calvitia_general, null);

        alert.setView(viewLayout);

        final Dialog dialog = alert.create();
        // set dialog animation
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
        dialog.setCancelable(false);

        // Set the positive button
        Button btnPositive = viewLayout.findViewById(R.id.btn_popup_positive);
        // Message text in the dialog
        TextView tvText = viewLayout.findViewById(R.id.tv_popup_text);
        // Set the negative button
        Button btnNegative = viewLayout.findViewById(R.id.btn_popup_negative);
        View separator = viewLayout.findViewById(R.id.view_popup_middle_action_separator);

        btnNegative.setVisibility(View.GONE);
        separator.setVisibility(View.GONE);

        // Set text for the button
        btnPositive.setText(positiveButton);

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be null. The dialog is dismissed either way, but only after the
                // callback has run.
                if(dialogListener != null){
                    dialogListener.OnPositiveClick(dialog);
                }
                dialog.dismiss();
            }
        });

        // Set dialog Main text
        tvText.setText(message);

        if (!dialog.isShowing()){
            dialog.show();
        }
    }

    /**
     * One-button notice on the notify layout. Both a confirm press and, when cancelable, a cancel
     * reach listener.onDismiss. The confirm button does not close the dialog itself, so onDismiss
     * must dismiss it. listener must not be null.
     */
    public static void notify(Context context, String message, String positiveButton, final boolean setCancelable, final NotificationListener listener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View viewLayout = inflater.inflate(R.layout.dialog_calvitia_notify, null);

        alert.setView(viewLayout);

        final Dialog dialog = alert.create();
        // set dialog animation
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;

        if (setCancelable){
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    listener.onDismiss(dialog);
                }
            });
        } else {
            dialog.setCancelable(false);
        }




        // Set the positive button
        Button btnPositive = viewLayout.findViewById(R.id.btn_confirm);
        // Message text in the dialog
        TextView tvText = viewLayout.findViewById(R.id.tv_popup_text);
        // Set text for the button
        btnPositive.setText(positiveButton);


        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDismiss(dialog);
            }
        });

        // Set dialog Main text
        tvText.setText(message);

        dialog.show();

    }

    /**
     * Asks for one line of text. When called off the UI thread, the method returns at once and the
     * answer arrives only through the listener. A null message, hint or button label omits that
     * part of the dialog.
     */
    public static void inputString(final Activity activity,
                                   final String message,
                                   final String hint,
                                   final String positiveButton,
                                   final String negativeButton,
                                   final boolean setCancelable,
                                   final OnEditTextResponseListener listener){
        try {
            activity.runOnUiThread (new Runnable () {
                @Override
                public void run () {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    final EditText text = new EditText(activity);
                    // Plain text input with sentence capitalisation requested from the keyboard.
                    text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    if (hint != null){
                        text.setHint(hint);
                    }
                    if (message != null){
                        builder.setMessage(message);
                    }

                    if (positiveButton != null){
                        builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null){
                                    // The listener gets the typed text on positive and null on
                                    // negative or cancel. A null result therefore means no answer,
                                    // while an empty string means the user confirmed an empty
                                    // field.
                                    listener.onEditTextResponse(text.getText().toString());
                                }
                                dialog.dismiss();
                            }
                        });
                    }

                    if (negativeButton != null){
                        builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null){
                                    listener.onEditTextResponse(null);
                                }
                                dialog.dismiss();
                            }
                        });
                    }

                    // The cancel listener is attached only when cancelling is possible. Without
                    // it, a cancel would close the dialog with no response reaching the listener.
                    builder.setCancelable(setCancelable);

                    if (setCancelable){
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (listener != null){
                                    listener.onEditTextResponse(null);
                                }
                            }
                        });
                    }

                    builder.setView(text);

                    final Dialog _dialog = builder.create();
                    // set dialog animation
                    _dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
                    // Asks for the keyboard to open together with the dialog so the user can type
                    // at once.
                    _dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);


                    _dialog.show();
                }
            });

        }catch (Exception e){

        }
    }

    /**
     * Message dialog with up to two platform buttons, each calling the optional listener and then
     * dismissing. No cancel listener is set, so when setCancelable is true a cancel closes the
     * dialog without any callback.
     */
    public static void simpleShow(final Activity activity,
                                  final String message,
                                  final String positiveButton,
                                  final String negativeButton,
                                  final boolean setCancelable,
                                  final DialogInterfaceListener listener){
        try {
            activity.runOnUiThread (new Runnable () {
                @Override
                public void run () {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    if (message != null){
                        builder.setMessage(message);
                    }

                    // A null label leaves that button out, so the message can be shown with one
                    // button or none.
                    if (positiveButton != null){
                        builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null){
                                    listener.OnPositiveClick(dialog);
                                }
                                dialog.dismiss();
                            }
                        });
                    }

                    if (negativeButton != null){
                        builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null){
                                    listener.OnNegativeClick(dialog);
                                }
                                dialog.dismiss();
                            }
                        });
                    }

                    builder.setCancelable(setCancelable);


                    final Dialog _dialog = builder.create();
                    // set dialog animation
                    _dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;


                    _dialog.show();
                }
            });

        }catch (Exception e){

        }
    }
}
