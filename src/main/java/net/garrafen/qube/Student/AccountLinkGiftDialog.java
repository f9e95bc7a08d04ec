/*
 * Shows a full-screen translucent dialog from a fixed layout, where the only input is a close
 * view. onCreateDialog gives the root content layout side margins of 120 dp on tablets and 40 dp
 * elsewhere, converted to pixels by dpToPx. The close view then closes the dialog through
 * onDismiss. The dialog has no listener, so nothing is reported to the caller.
 */
package net.garrafen.qube.Student;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;

public class AccountLinkGiftDialog extends DialogFragment {


    // App Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.alert_fagment_s_account_link_gift);

        RelativeLayout rl_layout = (RelativeLayout) dialog.findViewById(R.id.rl_layout);
        // The cast requires rl_layout's parent to be a LinearLayout, otherwise it throws
        // ClassCastException.
        LinearLayout.LayoutParams scrollViewParams = (LinearLayout.LayoutParams) rl_layout.getLayoutParams();

        int margin = QubeUtils.isTablet(getActivity()) ? 120 : 40;

        scrollViewParams.setMargins(QubeUtils.dpToPx(margin), 0, QubeUtils.dpToPx(margin), 0);
        rl_layout.setLayoutParams(scrollViewParams);


        // 클릭 뷰 설정
        dialog.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDismiss(getDialog());
            }
        });
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
