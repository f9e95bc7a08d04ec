/*
 * Shows a non-cancellable notice about a reported question. Its text comes from values the caller
 * passes through setDeleteInfo before the dialog is created. The one button sends the member keys
 * and the question index to API 129 through DownloadTask. The requesting flag is never cleared, so
 * each instance starts at most one request. When the task calls onComplete the dialog closes
 * itself, and onDismiss then tells the listener; onSuccess and onError do nothing.
 */
package net.garrafen.qube.Student;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.garrafen.qube.MemberSession;
import net.garrafen.qube.R;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

public class QuestionDeleteDialog extends DialogFragment implements View.OnClickListener, DownloadCallback<String> {

	private QuestionDeleteListener listener;

	/**
	 * These four fields are set only by setDeleteInfo. If that isn't called first, the texts are
	 * formatted with null, which appears as the text null, and idx_no is sent as null.
	 */
	private String targetContent;
	private String targetName;
	private String reason;
	private String questionIndex;

	/**
	 * Stays true after the first press, so later presses do nothing while the dialog stays open.
	 */
	private boolean requesting = false;
	private void requestDelete() {
		if (!requesting) {
			requesting = true;

			// The body is built as form-style key=value pairs joined by "&", with the values
			// appended as they are.
			StringBuffer body = new StringBuffer();
			body.append("mem_key=" + MemberSession.getInstance().getStoredMemKey(getActivity()))
					.append("&enc_key=" + MemberSession.getInstance().getEncKey(getActivity()))
					.append("&idx_no="+questionIndex);

			DownloadTask downloadTask = new DownloadTask(this, false, body.toString());
			downloadTask.execute(ApiHelper.buildApiPath(129));
		}
	}

	@Override
	public void onProgress(int progressCode, int percent) {
	}

	@Override
	public void onComplete() {
		// Closes on completion whatever the outcome; onSuccess does not read the result. A reply that
		// arrives after the host was destroyed finds this fragment detached and already dismissed.
		if (isAdded()) {
			dismissAllowingStateLoss();
		}
	}

	@Override
	public void onError(String message) {
	}

	public void setDeleteInfo(QuestionDeleteListener listener, String qContent, String name, String reason, String idxNo) {
		this.listener = listener;
		this.targetContent = qContent;
		this.targetName = name;
		this.reason = reason;
		this.questionIndex = idxNo;
	}

	@Override
	public NetworkInfo getNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo;
	}

	@Override
	public void onSuccess(String resultString) {
	}

	@Override
	public void onClick(View v) {
		requestDelete();
	}

	// App Lifecycle

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.alert_fagment_s_question_delete);


		// Back presses and outside taps cannot close it; within this class, only onComplete closes
		// it, and only after the button has sent the request.
		setCancelable(false);

		// content, name, reason
		TextView contentTextView = (TextView) dialog.findViewById(R.id.tv_question_delete_content);
		// The format string takes the question content first, then the name, in that order.
		contentTextView.setText(String.format(getString(R.string.question_report_student_content), targetContent, targetName));

		TextView reasonTextView = (TextView) dialog.findViewById(R.id.tv_question_delete_reason);
		reasonTextView.setText(String.format(getString(R.string.question_report_student_reason), reason));

		// 클릭 뷰 설정
		dialog.findViewById(R.id.bt_close).setOnClickListener(this);

		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// Runs for the dismissal triggered by onComplete, so the listener learns when the request
		// has finished.
		if (listener != null) {
			listener.onDismissed();
		}
	}

	public interface QuestionDeleteListener {
		public void onDismissed();
	}
}
