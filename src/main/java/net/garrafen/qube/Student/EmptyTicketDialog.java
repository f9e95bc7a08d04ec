/*
 * Offers ways forward when the user has no tickets: a store button, an event button and a close
 * view. Every click goes through onClick. When a listener is set, onClick reports a code to it (1
 * for the store, 2 for the event) and then closes the dialog. The close view reports nothing and
 * only closes the dialog. When QubeUtils.isSmartTabInstalled is true, the event button is hidden
 * and never wired, so code 2 cannot occur.
 */
package net.garrafen.qube.Student;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;

public class EmptyTicketDialog extends DialogFragment implements View.OnClickListener {

	private EmptyTicketListener listener;

	public void setListener(EmptyTicketListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.bt_goto_event:
				if (listener != null) listener.onSelected(2);
				break;

			case R.id.bt_goto_store:
				if (listener != null) listener.onSelected(1);
				break;

		}

		// Runs after every case, including iv_close and any id not listed, so each click closes
		// the dialog.
		onDismiss(getDialog());
	}

	// App Lifecycle

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.alert_fagment_s_empty_ticket);

		if (QubeUtils.isSmartTabInstalled(getActivity())) {
			dialog.findViewById(R.id.bt_goto_event).setVisibility(View.GONE);
		} else {
			// 클릭 뷰 설정
			dialog.findViewById(R.id.bt_goto_event).setOnClickListener(this);
		}

		// 클릭 뷰 설정
		dialog.findViewById(R.id.bt_goto_store).setOnClickListener(this);
		dialog.findViewById(R.id.iv_close).setOnClickListener(this);

		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	public interface EmptyTicketListener {
		public void onSelected(int which);
	}
}
