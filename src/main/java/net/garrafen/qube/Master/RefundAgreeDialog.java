/*
 * Shows a full-screen translucent notice whose title and body text depend on a refund type, and
 * closes when its close icon is tapped. setRefundType must be called before onCreateDialog, since
 * the type is read only there; without the call the field keeps its default 0.
 */
package net.garrafen.qube.Master;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.garrafen.qube.R;

public class RefundAgreeDialog extends DialogFragment implements View.OnClickListener
{
	private TextView titleText;
	private TextView contentText;
	/**
	 * 0 selects the number texts and 1 the bank texts; any other value leaves the layout's own
	 * text.
	 */
	private int refundType;
	
	public void setRefundType(int refundType){
		this.refundType = refundType;
	}
	
	@Override
	public void onClick(View v)
	{
		// Only the close icon is wired to this listener, so any click here means close.
		onDismiss(getDialog());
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
		dialog.setContentView(R.layout.alert_fagment_m_refund_agree);
		
		dialog.findViewById(R.id.iv_close).setOnClickListener(this);
		
		//리펀드 타입에 따른 내용 구분
		titleText = (TextView)dialog.findViewById(R.id.tv_refund_agree_title);
		contentText = (TextView)dialog.findViewById(R.id.tv_refund_agree_content);
		
		switch(refundType){
		case 0:
			titleText.setText(R.string.activity_m_refund_description_number_title);
			contentText.setText(R.string.activity_m_refund_description_number_content);
			break;
		case 1:
			titleText.setText(R.string.activity_m_refund_description_bank_title);
			contentText.setText(R.string.activity_m_refund_description_bank_content);
			break;
		}
		
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
	}
}
