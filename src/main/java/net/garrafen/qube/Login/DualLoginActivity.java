/*
 * Offers either a login on another tab or an account switch. onCreate reveals one of two layouts
 * depending on isSubscriptionLogin. The tab buttons reset the session and reopen LoginActivity.
 * The switch button opens DualLoginDialog, whose confirmation comes back through onConfirmed and
 * starts student year-type setup. Back asks for confirmation before clearing the session.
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
import net.garrafen.qube.Student.S_SettingYearTypeActivity;

/**
 * 계정 전환 화면이동 전 팝업
 * 이폼에서 LogOut 처리 된다.
 */
public class DualLoginActivity extends BaseActivity implements DualLoginDialog.DualLoginListener, View.OnClickListener {

    @Override
    public void onConfirmed() {
        // Reached when DualLoginDialog is confirmed. Starts student setup as a first join with the
        // account-switch flag, then finishes this screen.
        Intent intent = new Intent(this, S_SettingYearTypeActivity.class);
        intent.putExtra("intent_join_first", true);
        intent.putExtra("intent_account_switch_mbest", true); // 계정 전환
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        MessageDialog dialog = new MessageDialog();
        if (QubeUtils.isSmartTabInstalled(this))
            dialog.setMessageRes(R.string.activity_join_dual_cancel_prime);
        else
            dialog.setMessageRes(R.string.activity_join_dual_cancel);
        dialog.setPositiveButton(R.string.activity_join_dual_yes, new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClick() {
                // Same exit as the join screens: the session is reset, then either finishAffinity
                // runs or MainActivity is restarted on a cleared stack.
                MemberSession.resetSession(DualLoginActivity.this);
                // clear all activity
                if (QubeUtils.isSmartTabInstalled(DualLoginActivity.this)) {
                    finishAffinity();
                } else {
                    Intent intent = new Intent(DualLoginActivity.this, MainActivity.class);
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
    public void onClick(View view) {
        // Only btn_mbest_middle sets this. It falls through into the btn_garrafen_high case, so
        // both take the reset-and-login path and differ only in the tab flag, true versus false.
        boolean isMBestTab = false;

        switch (view.getId()) {
            case R.id.btn_mbest_middle:
                isMBestTab = true;
            case R.id.btn_garrafen_high:
                MemberSession.resetSession(this);
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("intent_login_tab", isMBestTab);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;

            case R.id.btn_garrafen_middle:
                // This activity is the listener, so a confirmed dialog arrives at onConfirmed.
                DualLoginDialog dialog = new DualLoginDialog();
                dialog.setListener(this);
                dialog.show(getFragmentManager(), "");
                break;
            case R.id.ibtn_close:
                onBackPressed();
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dual_login);

        MemberSession setting = MemberSession.getInstance();
        boolean isMBestLogin = setting.isSubscriptionLogin(this);
        // A subscription login reveals ll_garrafen_layout; any other login reveals
        // ll_mbest_layout.
        findViewById(isMBestLogin ? R.id.ll_garrafen_layout : R.id.ll_mbest_layout).setVisibility(View.VISIBLE);

        findViewById(R.id.ibtn_close).setOnClickListener(this);
        findViewById(R.id.btn_mbest_middle).setOnClickListener(this);
        findViewById(R.id.btn_garrafen_high).setOnClickListener(this);
        findViewById(R.id.btn_garrafen_middle).setOnClickListener(this);
    }
}
