/*
 * Lets the user pick one of three report reasons, optionally write up to 500 characters of detail,
 * tick a confirmation box and submit. The radio group sets seletedIndex, which selects the
 * matching entry in the codes passed to setReportTarget. Confirm sends that entry's CommCode and
 * the detail text to OnReportSubmitListener. setReportTarget must be called before confirm is
 * pressed for anything to be sent.
 */
package net.garrafen.qube.Student;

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
import net.garrafen.qube.MessageDialog.ButtonClickListener;
import net.garrafen.qube.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportDialog extends DialogFragment implements android.view.View.OnClickListener{
	
	/**
	 * Whether the confirmation box is ticked. Confirm does nothing until it is.
	 */
	private boolean checked = false;
	/**
	 * Ranges from 0 to 2, following the radio buttons in order, and is used directly as the index
	 * into reportCodes.
	 */
	private int seletedIndex = 0;
	
	public interface OnReportSubmitListener {
		public void onSubmit(String code, String etc);
	}
	
	private EditText detailEdit;
	private TextView countText;
	private ImageView checkBoxImage;
	
	private JSONArray reportCodes;
	private OnReportSubmitListener listener;
	
    
    @Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
	}
    
    public void setReportTarget(OnReportSubmitListener c, JSONArray errorCodes) {
    	listener = c;
    	reportCodes = errorCodes;
    }
    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		
		dialog.setContentView(R.layout.alert_fagment_s_report);
		
		ImageButton btClose = (ImageButton) dialog.findViewById(R.id.ibtn_close);
		Button btCancel = (Button) dialog.findViewById(R.id.bt_cancel);
		Button btConfirm = (Button) dialog.findViewById(R.id.bt_confirm);
		
		btClose.setOnClickListener(this);
		btCancel.setOnClickListener(this);
		btConfirm.setOnClickListener(this);
		
		checkBoxImage = (ImageView) dialog.findViewById(R.id.iv_btn_check_box);
		
		LinearLayout layoutCheckBox = (LinearLayout) dialog.findViewById(R.id.ll_btn_check_box);
		layoutCheckBox.setOnClickListener(this);
		
		countText = (TextView) dialog.findViewById(R.id.tv_report_description_count);
		detailEdit = (EditText) dialog.findViewById(R.id.et_report_description);
		// The length filter and the counter both use 500, so the counter tops out at (500/500).
		detailEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(500)});
		countText.setText(String.format("(0/%d)", 500));
		
		detailEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				countText.setText(String.format("(%d/500)", s.length()));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.rg_report_group);
		RadioButton defultButton = (RadioButton) dialog.findViewById(R.id.rbtn_report_01);
		// This button is checked before the listener is attached, so setting the default does not
		// run the handler. The detail box keeps its layout state until another option is picked.
		defultButton.setChecked(true);
		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId) {
				// The first two reasons clear and lock the detail box; only the third reason takes
				// free text.
				case R.id.rbtn_report_01:
					seletedIndex = 0;
					detailEdit.setText("");
					detailEdit.setEnabled(false);
					break;
				case R.id.rbtn_report_02:
					seletedIndex = 1;
					detailEdit.setText("");
					detailEdit.setEnabled(false);
					break;
				case R.id.rbtn_report_03:
					seletedIndex = 2;
					detailEdit.setEnabled(true);
					break;
				}
			}
		});
		
		return dialog;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) 
    	{
    	case R.id.ibtn_close:
    	case R.id.bt_cancel:
    		onDismiss(getDialog());
    		break;
    	case R.id.bt_confirm:
    		// The third reason requires details. An empty box shows a message instead and keeps
    		// the dialog open.
    		if(seletedIndex == 2 && detailEdit.getText().toString().length() <= 0) {
    			MessageDialog popup = new MessageDialog();
    			popup.setMessage("상세 내용을 적어주세요.");
    			popup.setPositiveButton(android.R.string.ok, new ButtonClickListener() {
					@Override
					public void onButtonClick() {}
				});
				popup.show(getFragmentManager(), "");
    			return;
    		}
    		
    		try {
    			// Without the ticked box, confirm neither sends nor closes. With it, the dialog
    			// closes even when no listener or codes are set. A missing code entry or CommCode,
    			// however, throws first and leaves the dialog open.
    			if(checked) {
    				if(listener != null && reportCodes != null) {
    					JSONObject jo = reportCodes.getJSONObject(seletedIndex);
    					
    					listener.onSubmit(jo.getString("CommCode"), detailEdit.getText().toString());
    				}
    				
    				onDismiss(getDialog());
    			}
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    		
    		break;
    	case R.id.ll_btn_check_box:
    		// Each tap flips the tick and swaps the check image to match.
    		checked = !checked;
			
			if(checked) {
				checkBoxImage.setImageResource(R.drawable.check);
			} else {
				checkBoxImage.setImageResource(R.drawable.uncheck);
			}
			
			break;
    	}
	}

}
