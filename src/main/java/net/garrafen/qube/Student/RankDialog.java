/*
 * Shows a full-screen translucent dialog built from the rank layout, with ll_layout inset by 40 dp
 * per side on phones and 120 dp on tablets. Its only wired control is the close icon, whose click
 * reaches onClick and dismisses the dialog.
 */
package net.garrafen.qube.Student;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;

public class RankDialog extends DialogFragment implements android.view.View.OnClickListener{

    
    @Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		
		dialog.setContentView(R.layout.alert_fagment_s_rank);
		
		LinearLayout linear = (LinearLayout) dialog.findViewById(R.id.ll_layout);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linear.getLayoutParams();
		
		int dp = 40; 
		
		if(QubeUtils.isTablet(getActivity()))
			dp = 120;
			
		
		// Only the left and right margins are set here; top and bottom are forced to zero,
		// replacing whatever the layout gave them.
		params.setMargins(QubeUtils.dpToPx(dp), 0, QubeUtils.dpToPx(dp), 0);
		linear.setLayoutParams(params);
		
		dialog.findViewById(R.id.ibtn_close).setOnClickListener(this);
		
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
        	case R.id.ibtn_close: // 닫기
        		onDismiss(getDialog());
        		break;
    	}
	}

}
