/*
 * Holds one chosen image. The gallery button opens GalleryGridActivity for a single pick with
 * request code 256, onActivityResult keeps the first returned path and shows it, and the send
 * button posts that path with the member keys and the part code. The answer's d field is parsed as
 * JSON once more, and bRet chooses between returning RESULT_OK to the caller and showing the
 * server's message. requesting keeps a second send from starting until onComplete clears it.
 */
package net.garrafen.qube.Master;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.Media.GalleryGridActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.R;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONObject;

/**
 * 과목 인증 요청 화면입니다.
 * Sends a proof for the math part named by the extra sub_cd ("22" or "24") with API 146; on
 * success M_SettingPartActivity marks that part as waiting for approval.
 */
public class M_SettingAuthActivity extends BaseActivity implements View.OnClickListener, DownloadCallback<String> {
    private ImageView proofImage;
    /**
     * Empty until a gallery pick; requestAuth refuses to send while it is empty.
     */
    private String imagePath = "";
    private boolean requesting = false;

    private void requestAuth() {
        if (requesting)
            return;
        if (imagePath.length() == 0) {
            Toast.makeText(this, R.string.activity_setting_auth_no_image, Toast.LENGTH_SHORT).show();
            return;
        }
        requesting = true;
        MemberSession session = MemberSession.getInstance();
        // The names and values arrays pair up by index, so ImageData is sent with the picked path.
        String[] names = {"enc_key", "mem_key", "sub_cd", "ImageData"};
        // sub_cd is the part code passed in by the screen that opened this one.
        String[] values = {session.getEncKey(this), session.getStoredMemKey(this), getIntent().getStringExtra("sub_cd"), imagePath};
        new DownloadTask(this, names, values).execute(ApiHelper.buildApiPath(146));
    }

    //////////// DownloadCallback

    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();
    }

    @Override
    public void onSuccess(String result) {
        try {
            // The d field holds JSON as a string, so it is parsed a second time.
            JSONObject obj = new JSONObject(new JSONObject(result).getString("d"));
            if (obj.getBoolean("bRet")) {
                setResult(RESULT_OK);
                finish();
            } else {
                // When the answer has no ResultMsg, the generic network error text is shown.
                Toast.makeText(this, obj.optString("ResultMsg", getString(R.string.error_network)), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            onComplete();
            Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onError(String errorMsg) {}

    @Override
    public void onProgress(int progressCode, int percentComplete) {}

    @Override
    public void onComplete() {
        requesting = false;
    }

    //////////// Activity Life Cycle

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the gallery's code 256 is handled; a cancelled pick or a result without the path
        // list leaves the previous image.
        if (requestCode == 256 && resultCode == RESULT_OK && data != null && data.hasExtra("intent_gallery_image_path_list")) {
            String[] paths = data.getStringArrayExtra("intent_gallery_image_path_list");
            // An empty list keeps the previous choice; with several paths only the first is used.
            if (paths.length > 0) {
                imagePath = paths[0];
                Glide.with(this).load(imagePath).into(proofImage);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_close:
                onBackPressed();
                break;
            case R.id.btn_gallery:
                Intent intent = new Intent(this, GalleryGridActivity.class);
                intent.putExtra("intent_gallery_select_max_count", 1);
                startActivityForResult(intent, 256);
                break;
            case R.id.btn_setting_auth:
                requestAuth();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_auth);

        proofImage = (ImageView) findViewById(R.id.iv_image);
        findViewById(R.id.ibtn_close).setOnClickListener(this);
        findViewById(R.id.btn_gallery).setOnClickListener(this);
        findViewById(R.id.btn_setting_auth).setOnClickListener(this);
    }
}
