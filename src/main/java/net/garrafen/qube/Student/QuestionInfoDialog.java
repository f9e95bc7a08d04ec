/*
 * Shows a full-screen translucent dialog built from the question-info layout. It reveals one of
 * two brand sections depending on the stored login type and widens its side margins on tablets.
 * Both the close icon and the confirm button go to onClick, which dismisses the dialog through the
 * fragment's onDismiss.
 */
package net.garrafen.qube.Student;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import net.garrafen.qube.MemberSession;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;

public class QuestionInfoDialog extends DialogFragment implements android.view.View.OnClickListener{

    
    @Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		
		dialog.setContentView(R.layout.alert_fagment_s_question_info);
		// Login type 2 shows ll_mbest; any other type shows ll_garrafen.
		dialog.findViewById(MemberSession.getInstance().getLoginType(getActivity()) == 2 ? R.id.ll_mbest : R.id.ll_garrafen).setVisibility(View.VISIBLE);
		
		LinearLayout linear = (LinearLayout) dialog.findViewById(R.id.ll_layout);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linear.getLayoutParams();
		
		// Side margin in dp for each side of ll_layout: 40 on phones and 120 on tablets. It is
		// converted to pixels before being applied.
		int dp = 40; 
		
		if(QubeUtils.isTablet(getActivity()))
			dp = 120;
		
		params.setMargins(QubeUtils.dpToPx(dp), 0, QubeUtils.dpToPx(dp), 0);
		linear.setLayoutParams(params);

		dialog.findViewById(R.id.ibtn_close).setOnClickListener(this);
		dialog.findViewById(R.id.bt_confirm).setOnClickListener(this);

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
    		// Confirm has no body of its own and falls through to the close case, so both buttons
    		// dismiss the dialog the same way.
    		case R.id.bt_confirm: // 닫기
        	case R.id.ibtn_close:
        		onDismiss(getDialog());
        		break;
    	}
	}

}
