/*
 * Shows a report form whose four radio buttons map to positions in a JSON array of report options,
 * with a 500-character description and a confirmation check box. setReportData stores the listener
 * and the options and must come before confirm. On confirm the selected position picks the option
 * object, whose CommCode string is sent with the description to the listener, and the dialog
 * closes. Only the fourth option enables the description and requires it; the others clear and
 * disable it.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportDialog extends DialogFragment implements View.OnClickListener
{
	private ImageView checkBoxView;
	private EditText descriptionEdit;
	private TextView countText;
	
	private ReportListener listener;
	private JSONArray reportOptions;
	
	private boolean checked = false;
	
	/**
	 * Index into reportOptions, 0 to 3, set by the radio listener; 0 matches the first button
	 * checked at creation.
	 */
	private int reportType = 0; // list position
	
	public void setReportData(ReportListener listener, JSONArray reportOptions)
	{
		this.listener = listener;
		this.reportOptions = reportOptions;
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
			checked ^= true;
			checkBoxView.setImageResource(checked ? R.drawable.check : R.drawable.uncheck);
			break;
		case R.id.bt_confirm:
		{		
			// Position 3 is the only one that requires a description; an empty one shows a message
			// and keeps the dialog open.
			if (reportType == 3 && descriptionEdit.getText().toString().length() <= 0) {
				MessageDialog message = new MessageDialog();
				message.setMessage("상세 내용을 적어주세요.");
				message.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
					
					@Override
					public void onButtonClick() {
					}
				});
				message.show(getFragmentManager(), "");
				return;				
			}
			
			try {
				// An unchecked box returns quietly, with no message, unlike the
				// missing-description case.
				if (!checked) {
					return;					
				}
				if(listener != null && reportOptions != null){
					// reportType 2, for example, reads the third element's CommCode. getJSONObject
					// throws if the position is out of range or not an object; the catch below
					// prints it and the dialog stays open.
					JSONObject option = reportOptions.getJSONObject(reportType);
					listener.onReportSubmitted(option.getString("CommCode"), descriptionEdit.getText().toString());					
				}
				// Runs even when the listener or options are missing, so confirm then closes
				// without reporting.
				onDismiss(getDialog());
			} catch (Exception e) {
				e.printStackTrace();
			}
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
		dialog.setContentView(R.layout.alert_fagment_m_report);
		
		ImageButton close = (ImageButton) dialog.findViewById(R.id.ibtn_close);
		Button cancel = (Button)	dialog.findViewById(R.id.bt_cancel);
		Button ok = (Button)	dialog.findViewById(R.id.bt_confirm);
		close.setOnClickListener(this);
		cancel.setOnClickListener(this);
		ok.setOnClickListener(this);
		
		checkBoxView = (ImageView) dialog.findViewById(R.id.iv_btn_check_box);
		LinearLayout checkBoxBtn = (LinearLayout) dialog.findViewById(R.id.ll_btn_check_box);
		checkBoxBtn.setOnClickListener(this);
		
		countText = (TextView)	dialog.findViewById(R.id.tv_report_description_count);
		descriptionEdit = (EditText)	dialog.findViewById(R.id.et_report_description);
		descriptionEdit.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(500) });
		// Counter reads "(n/500)" and tracks the field length; the filter above keeps n at or
		// below 500.
		countText.setText(String.format("(0/%d)", 500));
		descriptionEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				countText.setText(String.format("(%d/500)", s.length()));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});

		RadioGroup group =(RadioGroup) dialog.findViewById(R.id.rg_report_group);
		RadioButton firstBtn = (RadioButton) dialog.findViewById(R.id.rbtn_report_01);
		// Checked before the listener is attached, so no callback fires; reportType keeps its
		// initial 0, which matches this button.
		firstBtn.setChecked(true);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				switch(checkedId)
				{
					case R.id.rbtn_report_01:
						reportType = 0;
						descriptionEdit.setText("");
						descriptionEdit.setEnabled(false);
						break;
					case R.id.rbtn_report_02:
						reportType = 1;
						descriptionEdit.setText("");
						descriptionEdit.setEnabled(false);
						break;
					case R.id.rbtn_report_03:
						reportType = 2;
						descriptionEdit.setText("");
						descriptionEdit.setEnabled(false);
						break;
					case R.id.rbtn_report_04:
						reportType = 3;
						// The fourth option keeps any typed text and enables the field.
						descriptionEdit.setEnabled(true);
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
	
	public interface ReportListener
	{
		void onReportSubmitted(String reportCode, String description);
	}
}
