package com.netease.mpay.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows a message with up to two buttons. Any button closes the dialog and then calls its listener,
 * if one was given.
 */
public class ConfirmDialog {
    private final Context context;

    public ConfirmDialog(Context context) {
        this.context = context;
    }

    /**
     * A message without buttons; back or a touch outside closes it.
     */
    public void show(String message) {
        // No button is shown, so back or a touch outside is the only way to close this dialog.
        show(message, null, null, null, null, true);
    }

    public void show(String message, String button) {
        show(message, button, null);
    }

    public void show(String message, String button, DialogInterface.OnClickListener listener) {
        // Not cancelable, so the user must press the button, and its listener always runs.
        show(message, button, listener, null, null, false);
    }

    /**
     * A null button text leaves that button out. Returns the shown dialog, whose buttons a caller
     * may give other click listeners.
     */
    public Dialog show(String message, String positive, DialogInterface.OnClickListener positiveListener,
                     String negative, DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        Dialog dialog = new Dialog(context, R.style.NeteaseMpay_AlertDialog);
        dialog.setContentView(R.layout.netease_mpay__alert_dialog);
        dialog.setCancelable(cancelable);
        // A touch outside follows the same flag as back.
        dialog.setCanceledOnTouchOutside(cancelable);
        ((TextView) dialog.findViewById(R.id.netease_mpay__alert_message)).setText(message);
        setButton(dialog, R.id.netease_mpay__alert_positive, positive, positiveListener, DialogInterface.BUTTON_POSITIVE);
        setButton(dialog, R.id.netease_mpay__alert_negative, negative, negativeListener, DialogInterface.BUTTON_NEGATIVE);
        dialog.show();
        return dialog;
    }

    private static void setButton(final Dialog dialog, int id, String text,
                                  final DialogInterface.OnClickListener listener, final int which) {
        Button button = (Button) dialog.findViewById(id);
        // GONE rather than INVISIBLE, so the other button takes the freed space. A listener given
        // with a null text is never called.
        if (text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the listener runs, so the listener may open another
                // dialog.
                dialog.dismiss();
                if (listener != null) {
                    // which lets one listener shared by both buttons tell them apart.
                    listener.onClick(dialog, which);
                }
            }
        });
    }

    /**
     * A progress dialog kept by the fragment manager, so it survives a configuration change. Its
     * layout, text id, message and cancelable flag travel in the arguments.
     */
    public static class ProgressDialogBuilder extends DialogFragment {
        /**
         * Not kept in the arguments, so a fragment recreated after a configuration change has no
         * listener and reports cancel to no one.
         */
        private DialogInterface.OnCancelListener cancelListener;

        public static ProgressDialogBuilder create(int layout, int textId, String message,
                                                   DialogInterface.OnCancelListener listener, boolean cancelable) {
            ProgressDialogBuilder fragment = new ProgressDialogBuilder();
            Bundle args = new Bundle();
            args.putInt("layout", layout);
            args.putInt("textId", textId);
            args.putString("message", message);
            fragment.setArguments(args);
            // The flag lives on the fragment itself and is read back in onCreateDialog through
            // isCancelable().
            fragment.setCancelable(cancelable);
            fragment.cancelListener = listener;
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            // No listener is given to the dialog. A cancel reaches this fragment's onCancel, which
            // passes it on.
            return ProgressDialog.createProgressDialog(getActivity(), args.getInt("layout"), args.getInt("textId"),
                    args.getString("message"), isCancelable(), null);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (cancelListener != null) {
                cancelListener.onCancel(dialog);
            }
        }

        /**
         * Shows the dialog even after the activity has saved its state.
         */
        public void showAllowStateLoss(FragmentManager manager, String tag) {
            manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
        }

        /**
         * Removes the fragment, which closes its dialog, even after the activity has saved its state.
         */
        public void dismissAllowingStateLoss() {
            // Null when the fragment was never added or has already been removed; then there is
            // nothing to remove.
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
