/*
 * Shows a full-screen translucent completion notice from a fixed layout. Both the confirm button
 * and the close view go to onClick, which closes the dialog through onDismiss. The class holds no
 * listener or state, so the caller is never told which view closed it.
 */
package net.garrafen.qube.Student;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import net.garrafen.qube.R;

public class CompleteDialog extends DialogFragment implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.bt_confirm:
            case R.id.iv_close:
                onDismiss(getDialog());
                break;

        }
    }

    // App Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.alert_fagment_s_complete);

        // 클릭 뷰 설정
        dialog.findViewById(R.id.bt_confirm).setOnClickListener(this);
        dialog.findViewById(R.id.iv_close).setOnClickListener(this);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
