/*
 * Shows a full-screen translucent dialog that asks the user to tick an agreement box before
 * linking accounts. onCreateDialog sets the layout, sets the scroll area's side margins and sends
 * the close and OK views to onClick. If OK is pressed with the box unticked, a MessageDialog
 * appears and this dialog stays open. If the box is ticked, the listener's onConfirm runs and the
 * dialog then closes. agreeCheckBox is only assigned in onCreateDialog, so onClick depends on the
 * dialog already having been created.
 */
package net.garrafen.qube.Student;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;

public class AccountLinkDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * May stay null; onClick then tries the host activity, and if that doesn't implement the
	 * interface, OK just closes the dialog.
	 */
	private AccountLinkListener listener;

	private CheckBox agreeCheckBox;

	public void setListener(AccountLinkListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.tv_account_link_ok:
				if(!agreeCheckBox.isChecked()){
					MessageDialog dialog = new MessageDialog();
					dialog.setMessageRes(R.string.activity_switch_account_agree_error);
					dialog.show(getFragmentManager(), null);

					return;
				}
				// The listener comes from setListener, or from the host activity after recreation.
				if (listener == null && getActivity() instanceof AccountLinkListener) {
					listener = (AccountLinkListener) getActivity();
				}
				if (listener != null) {
					listener.onConfirm();
				}
				// falls through to dismiss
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
		dialog.setContentView(R.layout.alert_fagment_s_account_link);

		ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.sv_layout);
		// The cast requires the ScrollView's parent in the layout to be a LinearLayout, otherwise
		// it throws ClassCastException.
		LinearLayout.LayoutParams scrollViewParams = (LinearLayout.LayoutParams) scrollView.getLayoutParams();

		// The margin is in dp, 120 on tablets and 40 otherwise, and dpToPx converts it because
		// setMargins takes pixels.
		int margin = QubeUtils.isTablet(getActivity()) ? 120 : 40;

		scrollViewParams.setMargins(QubeUtils.dpToPx(margin), 0, QubeUtils.dpToPx(margin), 0);
		scrollView.setLayoutParams(scrollViewParams);

		// 클릭 뷰 설정
		dialog.findViewById(R.id.iv_close).setOnClickListener(this);
		dialog.findViewById(R.id.tv_account_link_ok).setOnClickListener(this);
		agreeCheckBox = (CheckBox)dialog.findViewById(R.id.cb_account_link_agree);
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	/**
	 * Called only after OK is pressed with the agreement box ticked, just before the dialog
	 * closes.
	 */
	public interface AccountLinkListener {
		void onConfirm();
	}
}
