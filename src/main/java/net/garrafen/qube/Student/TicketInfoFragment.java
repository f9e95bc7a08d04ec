/*
 * Shows a dialog for choosing a ticket count between minCount and maxCount with minus and plus
 * buttons. setup stores the limits, starting count, a confirm flag and a mode, and onCreateDialog
 * builds the view from them. Mode 0 keeps the default title and may swap the second description
 * for subscription logins; other modes replace the title and the first description and hide the
 * second one. Confirm passes the count and flag to the ConfirmListener and closes the dialog.
 */
package net.garrafen.qube.Student;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import net.garrafen.qube.MemberSession;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;

public class TicketInfoFragment extends DialogFragment implements View.OnClickListener {

    private ConfirmListener mConfirmListener;
    private TextView mCountText;
    private ImageButton mPlusButton;
    private ImageButton mMinusButton;
    private int mode;
    private int maxCount = 3;
    private int count = 1;
    private int minCount = 1;
    private boolean confirmFlag = false;
    
    /**
     * Must be called before the dialog is created, since onCreateDialog reads every value set
     * here.
     */
    public void setup(final ConfirmListener listener, int count, int maxCount, int minCount, boolean confirmFlag, int mode) {
        mConfirmListener = listener;
        this.maxCount = maxCount;
        this.count = count;
        this.minCount = minCount;
        // A starting count below the minimum is raised to it, e.g. count 0 with minCount 1 becomes
        // 1.
        if (this.count < minCount) {
            this.count = minCount;
        }
        this.confirmFlag = confirmFlag;
        this.mode = mode;
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.bt_confirm:
                // The listener is optional; without one, confirm just closes the dialog.
                if (mConfirmListener != null) {
                    mConfirmListener.onConfirm(count, confirmFlag);
                }
                onDismiss(getDialog());
                break;
            case R.id.ibtn_close:
                onDismiss(getDialog());
                break;
            case R.id.ibtn_minus:
                // With minCount 1 and maxCount 3, count 2 drops to 1, which hides minus and shows
                // plus.
                if (count > minCount && count <= maxCount) {
                    count--;
                    mCountText.setText(String.format(Locale.getDefault(),"%d%s", count, getString(R.string.s_ticket_suffix)));
                }
                if (count <= minCount) {
                    mMinusButton.setVisibility(View.INVISIBLE);
                }
                if (count < maxCount) {
                    mPlusButton.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.ibtn_plus:
                // With maxCount 3, count 2 rises to 3, which hides plus and shows minus.
                if (count > 0 && count < maxCount) {
                    count++;
                    mCountText.setText(String.format(Locale.getDefault(),"%d%s", count, getString(R.string.s_ticket_suffix)));
                }
                if (count >= maxCount) {
                    mPlusButton.setVisibility(View.INVISIBLE);
                }
                if (count > minCount) {
                    mMinusButton.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.alert_fagment_s_ticket_info);
        LinearLayout layout = dialog.findViewById(R.id.ll_layout);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
        // Side margins in dp, widened on tablets to keep the box narrower.
        int padding = 40;
        if (QubeUtils.isTablet(getActivity())) {
            padding = 120;
        }
        layoutParams.setMargins(QubeUtils.dpToPx(padding), 0, QubeUtils.dpToPx(padding), 0);
        layout.setLayoutParams(layoutParams);

        if (mode == 0) {
            if (MemberSession.getInstance().isSubscriptionLogin(getActivity())) {
                TextView descriptionText = dialog.findViewById(R.id.tv_description_02);
                descriptionText.setText(R.string.alert_s_ticket_info_0_description_02_mbest);
            }
        } else {
            TextView titleText = dialog.findViewById(R.id.tv_title);
            titleText.setText(R.string.alert_s_ticket_info_1_title);
            TextView descriptionText1 = dialog.findViewById(R.id.tv_description_01);
            if (MemberSession.getInstance().isSubscriptionLogin(getActivity())) {
                descriptionText1.setText(R.string.alert_s_ticket_info_1_description_01_mbest);
            } else {
                descriptionText1.setText(R.string.alert_s_ticket_info_1_description_01);
            }
            View descriptionText2 = dialog.findViewById(R.id.tv_description_02);
            descriptionText2.setVisibility(View.GONE);
        }

        mMinusButton = dialog.findViewById(R.id.ibtn_minus);
        mPlusButton = dialog.findViewById(R.id.ibtn_plus);

        // Each step button is made visible only when a step in its direction is allowed from the
        // starting count.
        if (count > minCount) {
            mMinusButton.setVisibility(View.VISIBLE);
        }
        if (count < maxCount) {
            mPlusButton.setVisibility(View.VISIBLE);
        }
        mCountText = dialog.findViewById(R.id.tv_count);
        mCountText.setText(String.format(Locale.getDefault(),"%d%s", count, getString(R.string.s_ticket_suffix)));

        View closeButton = dialog.findViewById(R.id.ibtn_close);
        closeButton.setOnClickListener(this);

        View confirmButton = dialog.findViewById(R.id.bt_confirm);
        confirmButton.setOnClickListener(this);

        mMinusButton.setOnClickListener(this);
        mPlusButton.setOnClickListener(this);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public interface ConfirmListener {
        void onConfirm(int count, boolean confirmFlag);
    }
}
