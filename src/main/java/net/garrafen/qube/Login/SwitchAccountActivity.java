/*
 * Asks for the account password and sends it, encrypted, to the server as request type 95; a zero
 * result opens SwitchAccountDialog. The switch button first checks for an empty password, then
 * calls requestSwitch, which builds a form-encoded body and starts a DownloadTask. onSuccess then
 * picks a dialog or a toast by result code. Confirming the dialog calls onSwitchConfirmed, which
 * locks the shared session, opens AccessTermsActivity with join type 2 and finishes this screen.
 * The requesting flag is cleared only in onComplete.
 */
package net.garrafen.qube.Login;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONObject;

public class SwitchAccountActivity extends BaseActivity
    implements SwitchAccountDialog.SwitchAccountListener, DownloadCallback<String> {
  private EditText passwordInput;
  private DownloadTask mTask;
  private boolean requesting = false;    // 동작 여부  (2회 이상 호출하지 않게 한다.
  /**
   * Tells onSuccess how to read the reply; requestSwitch sets it to 95 and nothing else here
   * changes it.
   */
  private int requestType = 0;
  MemberSession loginInfo;

  private void requestSwitch() {
    try {
      if (!requesting) {
        cancelRequest();
        requesting = true;
        String currentVersion    = QubeUtils.getAppVersion(this);
        StringBuffer postDataBuilder = new StringBuffer();
        postDataBuilder.append("mem_key=" + loginInfo.getStoredMemKey(this));
        postDataBuilder.append("&enc_key=" + loginInfo.getEncKey(this));
        // The password is encrypted with a key chosen by app version. Every plus sign is escaped,
        // because in a form-encoded body a literal plus is read as a space.
        String encPad =
            ApiHelper.encrypt(passwordInput.getText().toString(), ApiHelper.getVersionKey(currentVersion))
                .replace("+", "%2B");
        postDataBuilder.append("&mem_pwd=" + encPad);
        postDataBuilder.append("&app_key=YOUR_APP_KEY");
        postDataBuilder.append("&app_ver=" + currentVersion);
        postDataBuilder.append("&model=" + Build.MODEL);
        requestType = 95;
        mTask = new DownloadTask(SwitchAccountActivity.this, false, postDataBuilder.toString());
        mTask.execute(ApiHelper.buildApiPath(requestType));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void cancelRequest() {
    if (mTask != null) {
      mTask.cancel(true);
    }
  }

  @Override
  public void onComplete() {
    requesting = false;
    cancelRequest();
  }

  @Override
  public void onProgress(int progress, int type) {

  }

  @Override
  public NetworkInfo getNetworkInfo() {
    // getActiveNetworkInfo returns null when no network is active, and that null is passed back to
    // the caller.
    ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    return  networkInfo;
  }

  @Override
  public void onError(String errorMessage) {
  }

  @Override
  public void onSuccess(String jsonData) {
    try {
      JSONObject jsonObject    = new JSONObject(jsonData);
      switch (requestType) {
        case 95:
          // The result arrives as a string; a non-numeric value throws, is caught below, and no
          // message is shown.
          int resultCode = Integer.parseInt(jsonObject.getString("result"));
          // Code 0 opens the confirmation dialog, 1001 and 1003 show their own short toasts, and
          // any other code shows the long network error toast.
          if (resultCode == 0) {
            SwitchAccountDialog dialog = new SwitchAccountDialog();
            // The dialog gets this activity as its listener; it can also find the activity again
            // by type after recreation.
            dialog.setListener(this);
            dialog.show(getFragmentManager(), "");
          } else if (resultCode == 1001) { // wrong password
            Toast.makeText(SwitchAccountActivity.this, R.string.activity_remove_account_psd_error_msg, Toast.LENGTH_SHORT).show();
          } else if (resultCode == 1003) { // none student
            Toast.makeText(SwitchAccountActivity.this, R.string.activity_switch_account_error_no_student, Toast.LENGTH_SHORT).show();
          } else {
            Toast.makeText(SwitchAccountActivity.this, R.string.error_network, Toast.LENGTH_LONG).show();
          }
          break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_switch_account);

    loginInfo = MemberSession.getInstance();

    // 닫기
    findViewById(R.id.ibtn_close).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onBackPressed();
      }
    });

    passwordInput = findViewById(R.id.et_password);
    findViewById(R.id.btn_switch_account).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // An empty password gets the same toast as a wrong one, and no request is sent.
        if (passwordInput.getText().toString().length() <= 0) {
          Toast.makeText(SwitchAccountActivity.this, R.string.activity_remove_account_psd_error_msg, Toast.LENGTH_SHORT).show();
        } else {
          requestSwitch();
        }
      }
    });

  }

  @Override
  public void onSwitchConfirmed() {
    // The shared session is marked locked before the terms screen starts; finish then removes this
    // screen from the back stack.
    loginInfo.locked = true;
    Intent intent = new Intent(this, AccessTermsActivity.class);
    intent.putExtra("intent_join_type", 2);
    startActivity(intent);
    finish();
  }
}
