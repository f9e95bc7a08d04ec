/*
 * Hosts S_QccFragment as a search screen. When opened by a VIEW intent with a data URI, it hands
 * the text after the URI's first "=" to the fragment's first page as a search query. It is the
 * fragment's required EventCallback, with every callback left empty, and its close button goes
 * back.
 */
package net.garrafen.qube.Student;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.EventCallback;
import net.garrafen.qube.R;

public class S_QccSearchActivity extends BaseActivity implements
        EventCallback,
        View.OnClickListener{

    @Override
    public void onResult(String function, String result, String append) {

    }

    @Override
    public void onItemChanged(int position, boolean state){

    }

    @Override
    public void onCancel() { }

    @Override
    public void onRetry() { }

    @Override
    public void onToggle(boolean isLecCate) { }

    @Override
    public void onReset() { }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ibtn_close:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s_qcc_search);

        Intent intent = getIntent();
        final String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {

            final Uri intentUri = intent.getData();

            if (intentUri != null) {
                String data = intentUri.toString();

                // indexOf returns -1 when there is no "=", so the whole URI is kept. For "a?q=x=y"
                // the query becomes "x=y".
                data = data.substring(data.indexOf("=")+1);
                if (!TextUtils.isEmpty(data)) {
                    // The fragment with id fr_s_qcc comes from the layout set above; setQuery
                    // reaches it only once the fragment has added page 0.
                    S_QccFragment fragment = (S_QccFragment)getSupportFragmentManager().findFragmentById(R.id.fr_s_qcc);
                    fragment.setQuery(data);
                }
            }

        }

        findViewById(R.id.ibtn_close).setOnClickListener(this);
    }
}
