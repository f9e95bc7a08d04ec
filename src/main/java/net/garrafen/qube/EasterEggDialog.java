/*
 * Two-step admin dialog. A password screen appears first; when the entered text matches the
 * easter_pw string resource, that screen is hidden and a second screen replaces it. The second
 * screen flips the static ApiHelper.devMode flag between the development server and the live
 * server. Both screens live in one layout, and the second is shown only through
 * showServerStateDialog. The flip needs a listener from setListener, because the confirm button
 * does nothing while that listener is null.
 */
package net.garrafen.qube;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.garrafen.qube.network.ApiHelper;

public class EasterEggDialog extends Dialog {

    /**
     * Notified after devMode has been flipped and passed to ApiHelper.setServiceEnabled, so the
     * receiver sees the new value.
     */
    interface ServerSwitchListener {
        void onServerStateChanged();
    }

    private ServerSwitchListener listener;
    private ViewGroup passwordLayout;
    private ViewGroup serverStateLayout;

    public EasterEggDialog(Context context) {
        super(context);
    }

    public void setListener(ServerSwitchListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.alert_easter_dialog);

        passwordLayout = findViewById(R.id.easter_password_layout);
        serverStateLayout = findViewById(R.id.easter_server_state_layout);

        findViewById(R.id.easter_pwd_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText passwordEdit = findViewById(R.id.easter_pwd_edit_text_view);
                String pwd = passwordEdit.getText().toString();
                // The length check rejects an empty entry before the comparison; any mismatch
                // shows the retry toast and keeps the password screen up.
                if (pwd.length() > 0 && getContext().getResources().getString(R.string.easter_pw).equals(pwd)) {
                    Toast.makeText(getContext(), "관리자 확인 완료", Toast.LENGTH_SHORT).show();
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Closes the soft keyboard left open by the password field before that field's
                    // layout is hidden.
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    passwordLayout.setVisibility(View.GONE);
                    showServerStateDialog();
                } else {
                    Toast.makeText(getContext(), "패스워드를 확인 해주세요.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.easter_pwd_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    private void showServerStateDialog() {
        serverStateLayout.setVisibility(View.VISIBLE);

        // The message reflects the current flag: with devMode true it offers a switch to the live
        // server, otherwise to the development server.
        String info = ApiHelper.devMode ?
                "현재 [개발서버] 입니다. \n실서버로 바꾸겠습니까?" :
                "현재 [실서버] 입니다. \n개발서버로 바꾸겠습니까?";
        TextView termsTextView = findViewById(R.id.easter_server_state_info_text_view);
        termsTextView.setText(info);

        Button okButton = findViewById(R.id.easter_server_state_ok_button);
        Button cancelButton = findViewById(R.id.easter_server_state_cancel_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Flips the flag first, then hands the new value to setServiceEnabled and
                    // notifies the listener. Calling showServerStateDialog again rewrites the
                    // message for the new state; for example, true becomes false and the text now
                    // offers the development server.
                    ApiHelper.devMode= !ApiHelper.devMode;
                    ApiHelper.setServiceEnabled(getContext(), ApiHelper.devMode);
                    listener.onServerStateChanged();
                    showServerStateDialog();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
