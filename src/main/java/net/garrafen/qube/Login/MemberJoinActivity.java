package net.garrafen.qube.Login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.R;

/**
 * 회원가입 안내 화면입니다.
 * Qube uses the member portal's accounts: the guest signs up on the portal's page and then logs
 * in, after which the join steps run for the new member.
 */
public class MemberJoinActivity extends BaseActivity implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_close:
                onBackPressed();
                break;
            case R.id.btn_member_join:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.member-portal.example/mobile/smart/member/join_new.asp")));
                break;
            case R.id.btn_login:
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_join);

        findViewById(R.id.ibtn_close).setOnClickListener(this);
        findViewById(R.id.btn_member_join).setOnClickListener(this);
        findViewById(R.id.btn_login).setOnClickListener(this);
    }
}
