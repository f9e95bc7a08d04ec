/*
 * Lets the user choose which course membership to join; both the screen and the outcome depend on
 * whether MemberSession reports a subscription login. onCreate picks the layout from that check.
 * onClick either starts the next join screen directly or shows a dialog that resets the session
 * and reopens LoginActivity on the other login tab. Backing out asks for confirmation, then clears
 * the session and leaves the join flow.
 */
package net.garrafen.qube.Login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MainActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;

/**
 * 수강 정보 여부 선택 화면
 */
public class DualJoinActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Session singleton, assigned at the start of onCreate and consulted on each join button
     * press.
     */
    private MemberSession settings;

    @Override
    public void onBackPressed() {
        // Cancelling the join asks first; the wording differs when isSmartTabInstalled reports
        // true.
        MessageDialog dialog = new MessageDialog();
        if (QubeUtils.isSmartTabInstalled(this))
            dialog.setMessageRes(R.string.activity_join_dual_cancel_prime);
        else
            dialog.setMessageRes(R.string.activity_join_dual_cancel);

        dialog.setPositiveButton(R.string.activity_join_dual_yes, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {
                        // Confirming drops the session and clears the join screens. With
                        // isSmartTabInstalled it calls finishAffinity; otherwise it restarts
                        // MainActivity on a cleared stack and finishes this screen.
                        MemberSession.resetSession(DualJoinActivity.this);
                        // clear all activity
                        if (QubeUtils.isSmartTabInstalled(DualJoinActivity.this)) {
                            finishAffinity();
                        } else {
                            Intent intent = new Intent(DualJoinActivity.this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
        // Declining takes no action.
        dialog.setNegativeButton(R.string.activity_join_dual_no, new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClick() {

            }
        });
        dialog.show(getFragmentManager(), "");
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch(v.getId()) {
            case R.id.ibtn_close:
                onBackPressed();
                break;
            // Under a subscription login the high button cannot join directly. The user is told to
            // log in again; on confirm the session is reset and LoginActivity opens with
            // intent_login_tab false. Without that login, the button goes to JoinActivity.
            case R.id.btn_join_high:
                if (settings.isSubscriptionLogin(this)) {
                    final MessageDialog dialog = new MessageDialog();
                    dialog.setMessageRes(R.string.activity_join_dual_alert_garrafen);
                    dialog.setPositiveButton(R.string.confirm, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                            MemberSession.resetSession(DualJoinActivity.this);
                            Intent intent = new Intent(DualJoinActivity.this, LoginActivity.class);
                            intent.putExtra("intent_login_tab", false);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    });
                    dialog.show(getFragmentManager(), "");
                    // Returning skips the shared startActivity below, because the dialog handles
                    // navigation.
                    return;
                } else intent = new Intent(this, JoinActivity.class);
                break;
            // Mirror of the high button: a subscription login goes straight to the terms screen as
            // a student join (type 1). Any other login shows a dialog that resets the session and
            // opens LoginActivity with intent_login_tab true.
            case R.id.btn_join_middle:
                if (settings.isSubscriptionLogin(this)) {
                    intent = new Intent(this, AccessTermsActivity.class);
                    intent.putExtra("intent_join_type", 1);
                } else {
                    final MessageDialog dialog = new MessageDialog();
                    dialog.setMessageRes(R.string.activity_join_dual_alert_mbest);
                    dialog.setPositiveButton(R.string.confirm, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                            MemberSession.resetSession(DualJoinActivity.this);
                            Intent intent = new Intent(DualJoinActivity.this, LoginActivity.class);
                            intent.putExtra("intent_login_tab", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    });
                    dialog.show(getFragmentManager(), "");
                    return;
                }
                break;
        }
        // intent stays null for the close button, so nothing is started then.
        if (intent != null) {
            startActivity(intent);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = MemberSession.getInstance();
        // With a subscription login and isSmartTabInstalled, the high button is hidden and the
        // description and middle button get alternative wording, leaving one join option.
        if (settings.isSubscriptionLogin(this)) {
            setContentView(R.layout.activity_dual_join_mbest);
            if (QubeUtils.isSmartTabInstalled(this)) {
                ((TextView)findViewById(R.id.tv_join_description)).setText(R.string.activity_join_dual_description_prime);
                findViewById(R.id.btn_join_high).setVisibility(View.GONE);
                ((Button)findViewById(R.id.btn_join_middle)).setText(R.string.activity_join_dual_middle_prime);
            }
        } else
            setContentView(R.layout.activity_dual_join);

        findViewById(R.id.ibtn_close).setOnClickListener(this);
        findViewById(R.id.btn_join_high).setOnClickListener(this);
        findViewById(R.id.btn_join_middle).setOnClickListener(this);
    }
}
