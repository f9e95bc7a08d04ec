/*
 * Shows a full-screen translucent dialog from a fixed layout, gives its content column side
 * margins that depend on whether the device is a tablet, and closes when its close icon is tapped.
 * onCreateDialog builds and wires the dialog, and onClick routes the tap back into onDismiss.
 */
package net.garrafen.qube.Master;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;

public class CertiSchoolDialogFragment extends DialogFragment implements View.OnClickListener{
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.alert_fagment_m_certi_shool);

        LinearLayout l_layout = (LinearLayout) dialog.findViewById(R.id.ll_layout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) l_layout.getLayoutParams();
        // Margins are set in dp and converted by dpToPx: 120 dp on each side for tablets, 40 dp
        // otherwise, with top and bottom kept at 0.
        int margin = 0;

        if(QubeUtils.isTablet(getActivity()))
            margin = 120;
        else
            margin = 40;

        params.setMargins(QubeUtils.dpToPx(margin), 0, QubeUtils.dpToPx(margin), 0);
        l_layout.setLayoutParams(params);

        dialog.findViewById(R.id.iv_close).setOnClickListener(this);

        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Only the close icon is registered, and both labels share one branch, so any click
            // handled here closes the dialog.
            case R.id.iv_close:
            default:
                onDismiss(getDialog());
                break;
        }
    }
}
