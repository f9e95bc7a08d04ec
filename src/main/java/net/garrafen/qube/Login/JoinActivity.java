/*
 * Lets a new member choose between student and master membership. The choice is passed to
 * AccessTermsActivity as intent_join_type 1 or 2. Back and the close button share a confirmation
 * dialog that resets the session and leaves the join flow.
 */
package net.garrafen.qube.Login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MainActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;

/**
 * 신규 회원 가입 시 멤버쉽 구분 화면 (수강생 / 마스터)
 */
public class JoinActivity extends BaseActivity implements View.OnClickListener {
    @Override
    public void onBackPressed() {
        // The dialog text changes when isSmartTabInstalled reports true. The confirmed action
        // clears the session and either calls finishAffinity or restarts MainActivity on a cleared
        // stack.
        MessageDialog dialog = new MessageDialog();
        if (QubeUtils.isSmartTabInstalled(this))
            dialog.setMessageRes(R.string.activity_join_dual_cancel_prime);
        else
            dialog.setMessageRes(R.string.activity_join_dual_cancel);

        dialog.setPositiveButton(R.string.activity_join_dual_yes, new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClick() {
                MemberSession.resetSession(JoinActivity.this);
                // clear all activity
                if (QubeUtils.isSmartTabInstalled(JoinActivity.this)) {
                    finishAffinity();
                } else {
                    Intent intent = new Intent(JoinActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        });
        dialog.setNegativeButton(R.string.activity_join_dual_no, new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClick() {

            }
        });
        dialog.show(getFragmentManager(), "");
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        switch(v.getId()) {
            case R.id.ibtn_close:
                onBackPressed();
                // The close and default cases return, so intent is always assigned by the time
                // startActivity is reached.
                return;
            case R.id.btn_join_student:
                intent = new Intent(this, AccessTermsActivity.class);
                // AccessTermsActivity sends type 1 to student year-type setup and type 2 to master
                // student-ID setup once the terms are agreed.
                intent.putExtra("intent_join_type", 1);
                break;
            case R.id.btn_join_master:
                intent = new Intent(this, AccessTermsActivity.class);
                intent.putExtra("intent_join_type", 2);
                break;
            default :
                return;
        }

        startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join);

        findViewById(R.id.ibtn_close).setOnClickListener(this);
        findViewById(R.id.btn_join_student).setOnClickListener(this);
        findViewById(R.id.btn_join_master).setOnClickListener(this);
    }
}
