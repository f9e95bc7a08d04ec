/*
 * Alert popup whose message, button labels, width and listeners are stored by setters and applied
 * only when onCreateDialog builds the dialog, so they must be set before it is shown. Either
 * button runs its listener, if one is set, and then dismisses. The dismiss listener is called
 * whenever onDismiss runs.
 */
package net.garrafen.qube;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 간단한 Alert Dialog 구현
 */
public class MessageDialog extends DialogFragment implements View.OnClickListener {

    public interface ButtonClickListener {
        public void onButtonClick();
    }

    private ButtonClickListener positiveListener = null;
    private ButtonClickListener negativeListener = null;
    private int positiveTextRes = R.string.confirm;
    private int negativeTextRes = R.string.cancel;
    private String positiveText = "";
    private String negativeText = "";
    private String message = "";
    /**
     * While this stays at R.string.empty, the string message is used; any other resource id
     * replaces that message in onCreateDialog.
     */
    private int messageRes = R.string.empty;
    /**
     * Shared by both buttons, so the last button setter called picks the mode for both. For
     * example, a string positive followed by a resource negative shows the positive's resource
     * label, which is confirm by default.
     */
    private int buttonMode = 0;  // 0 : resource, 1 : string
    /**
     * 0 keeps the layout's width; any other value is converted with QubeUtils.dpToPx.
     */
    private int widthDp = 0;
    private DialogInterface.OnDismissListener dismissListener;

    public void setMessageRes(int messageRes) {
        this.messageRes = messageRes;
    }

    /**
     * 부정 클릭
     */
    public void setNegativeButton(int messageRes, ButtonClickListener listener) {
        this.buttonMode = 0;
        this.negativeListener = listener;
        this.negativeTextRes = messageRes;
    }


    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }


    public void setMessage(String message) {
        this.message = message;
    }

    public void setNegativeButton(String message, ButtonClickListener listener) {
        this.buttonMode = 1;
        this.negativeListener = listener;
        this.negativeText = message;
    }

    public void setWidthDp(int width) {
        this.widthDp = width;
    }

    /**
     * 긍정 클릭
     */
    public void setPositiveButton(int messageRes, ButtonClickListener listener) {
        this.buttonMode = 0;
        this.positiveListener = listener;
        this.positiveTextRes = messageRes;
    }

    public void setPositiveButton(String message, ButtonClickListener listener) {
        this.buttonMode = 1;
        this.positiveListener = listener;
        this.positiveText = message;
    }


    @Override
    public void onClick(View v) {
        // Ids other than the two buttons skip the listeners but still reach dismiss.
        switch (v.getId()) {
            case R.id.bt_positive:
                if (positiveListener != null) {
                    positiveListener.onButtonClick();
                }
                break;

            case R.id.bt_negative:
                if (negativeListener != null) {
                    negativeListener.onButtonClick();
                }
                break;
        }

        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Resolved here rather than in setMessageRes because getString needs the fragment to be
        // attached.
        if (messageRes != R.string.empty) {
            message = getString(messageRes);
        }

        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.alert_fagment_notice);

        // Only the content column's width is overridden; for example, setWidthDp(300) sets it to
        // dpToPx(300) pixels.
        if (widthDp != 0) {
            LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.ll_content);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll.getLayoutParams();
            params.width = QubeUtils.dpToPx(widthDp);
            ll.setLayoutParams(params);
        }


        ((TextView) dialog.findViewById(R.id.tv_message)).setText(message);

        // positive
        Button bt = (Button) dialog.findViewById(R.id.bt_positive);
        // Resource mode keeps the layout's text size; string mode also sets 12sp.
        if (buttonMode == 0) {
            bt.setText(positiveTextRes);
        } else {
            bt.setText(positiveText);
            bt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
        bt.setOnClickListener(this);

        // negative
        bt = (Button) dialog.findViewById(R.id.bt_negative);
        if (buttonMode == 0) {
            bt.setText(negativeTextRes);
        } else {
            bt.setText(negativeText);
            bt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
        bt.setOnClickListener(this);
        // The negative button appears only when a negative listener was given, whatever its label.
        if (negativeListener == null) {
            bt.setVisibility(View.GONE);
        }

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Runs after the framework's own dismissal handling in super.onDismiss.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }


}
