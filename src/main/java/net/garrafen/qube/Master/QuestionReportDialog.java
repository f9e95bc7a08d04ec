/*
 * Shows a full-screen translucent dialog where the user picks one of nine report reasons from a
 * radio group, may type a short description, and must tick a confirmation box before submitting.
 * The radio listener writes reportType and turns the description field on or off. The confirm
 * button reads reportType, the field and the checked flag, then hands the type and text to the
 * ReportSubmitListener and dismisses. Only reason 8 enables the description and requires it to be
 * non-empty. setListener has to be called before confirm is pressed, or a valid confirm returns
 * without notifying or closing.
 */
package net.garrafen.qube.Master;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.R;

public class QuestionReportDialog extends DialogFragment implements View.OnClickListener
{

	private ReportSubmitListener listener;
	
	private ImageView checkBoxView;
	private TextView countText;
	private EditText descriptionEdit;
	/**
	 * Toggled by the check-box row; confirm is refused with an error message until it is true.
	 */
	private boolean checked = false;
	
	/**
	 * Reason code handed to the listener; onCreateDialog sets it to 1 before any radio change, and
	 * the radio listener sets values 1 to 9.
	 */
	private int reportType = 0; 

	
	/**
	 * Used for every reason except 8: it wipes any text typed under reason 8 and disables the
	 * field, so that text is not carried over to another reason.
	 */
	private void selectReportType(int reportType){
		this.reportType = reportType;
		descriptionEdit.setText("");
		descriptionEdit.setEnabled(false);
	}
	
	public void setListener(ReportSubmitListener listener){
		this.listener = listener;
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.ibtn_close:
		case R.id.bt_cancel:
			onDismiss(getDialog());
			break;
		case R.id.ll_btn_check_box:
			// XOR with true flips the flag, and the image is then switched to match the new state.
			checked ^= true;
			checkBoxView.setImageResource(checked ? R.drawable.check : R.drawable.uncheck);
			break;
		case R.id.bt_confirm:
		{		
			// Reason 8 demands a description; an empty one shows an error and keeps the dialog
			// open.
			if (reportType == 8 && descriptionEdit.getText().toString().length() <= 0) {
				MessageDialog message = new MessageDialog();
				message.setMessageRes(R.string.question_report_etc_error);
				message.show(getFragmentManager(), "");
				return;				
			}
			
			if (!checked)
			{
				MessageDialog message = new MessageDialog();
				message.setMessageRes(R.string.question_report_check_error);
				message.show(getFragmentManager(), "");
				return;
			}
			// Without a listener the click ends here and the dialog stays open.
			if(listener == null)
				return;
			listener.onReportSubmitted(reportType, descriptionEdit.getText().toString());
			onDismiss(getDialog());
			break;
		}
		}
	}
	
	//프래그먼트 생성 초기 설
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = new Dialog(getActivity(),  android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.alert_fagment_m_question_report);
		
		dialog.findViewById(R.id.ibtn_close).setOnClickListener(this);
		dialog.findViewById(R.id.bt_cancel).setOnClickListener(this);
		dialog.findViewById(R.id.bt_confirm).setOnClickListener(this);
		
		countText = (TextView)	dialog.findViewById(R.id.tv_report_description_count);
		descriptionEdit = (EditText)	dialog.findViewById(R.id.et_report_description);
		// Caps input at 25 characters; the watcher below refreshes the counter from the current
		// length on every change.
		descriptionEdit.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(25) });
		countText.setText(String.format(getString(R.string.question_report_count), 0));
		descriptionEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				countText.setText(String.format(getString(R.string.question_report_count), s.length()));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});

		
		checkBoxView = (ImageView) dialog.findViewById(R.id.iv_btn_check_box);
		dialog.findViewById(R.id.ll_btn_check_box).setOnClickListener(this);
		
		// Default reason used until the user touches the radio group; this line checks no button
		// itself.
		reportType = 1;
		RadioGroup group =(RadioGroup) dialog.findViewById(R.id.rg_report_group);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				switch(checkedId)
				{
					case R.id.rbtn_report_01:
						selectReportType(1);
						break;
					case R.id.rbtn_report_02:
						selectReportType(2);
						break;
					case R.id.rbtn_report_03:
						selectReportType(3);
						break;
					case R.id.rbtn_report_04:
						selectReportType(4);
						break;
					case R.id.rbtn_report_05:
						selectReportType(5);
						break;
					case R.id.rbtn_report_06:
						selectReportType(6);
						break;
					case R.id.rbtn_report_07:
						selectReportType(7);
						break;
					case R.id.rbtn_report_08:
						// Reason 8 sets the field directly instead of calling selectReportType, so
						// any typed text is kept and the field is enabled.
						reportType = 8;
						descriptionEdit.setEnabled(true);
						break;
					case R.id.rbtn_report_09:
						selectReportType(9);
						break;
				}
			}
		});

		
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
	}
	
	public interface ReportSubmitListener
	{
		void onReportSubmitted(int reportType, String description);
	}
}
