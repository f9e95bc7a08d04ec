/*
 * Notice screen with three exits: close, open an external login page in a browser, or go to
 * LoginActivity.
 */
package net.garrafen.qube.Login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.R;

/**
 * 전산통합 확인 필요 계정 알림 화면
 */
public class InactiveAccountActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inactive_account);

        findViewById(R.id.ibtn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.btn_inactive_account_login).setOnClickListener(new View.OnClickListener() { // 전산 수정
            @Override
            public void onClick(View v) {
                // The page opens in whatever app handles ACTION_VIEW for that address, and this
                // screen stays on the stack.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.learning-portal.example/mobile/smart/login.asp"));
                startActivity(browserIntent);
            }
        });

        findViewById(R.id.btn_inactive_account_qube).setOnClickListener(new View.OnClickListener() { // 로그인 화면 이동
            @Override
            public void onClick(View v) {
                // LoginActivity is started without flags, and this screen stays open beneath it.
                Intent intent = new Intent(InactiveAccountActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });
    }
}
