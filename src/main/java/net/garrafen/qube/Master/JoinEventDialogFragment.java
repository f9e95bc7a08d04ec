/*
 * Shows a full-screen translucent confirmation dialog whose confirm button closes it, and reports
 * each dismissal to an optional listener. A caller registers a DismissListener with setListener,
 * and onDismiss forwards to it after the framework's own dismissal handling.
 */
package net.garrafen.qube.Master;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import net.garrafen.qube.R;

public class JoinEventDialogFragment extends DialogFragment implements View.OnClickListener{
    /**
     * Null until setListener is called; while null, dismissals are simply not reported.
     */
    private DismissListener listener;

    public interface DismissListener {
        public void onDismissed();
    }

    public void setListener(DismissListener listener){
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (this.listener != null)
            this.listener.onDismissed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.alert_fagment_m_join_event);

        Button bt_confirm = (Button) dialog.findViewById(R.id.bt_confirm);
        bt_confirm.setOnClickListener(this);
        
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Only the confirm button is registered, so every click lands here; dismiss leads to
            // onDismiss, which notifies the listener.
            default:
                dismiss();
                break;
        }
    }
}
