/*
 * Shows a static screen whose only behavior is the close button, which acts like Back. Every
 * EventCallback method has an empty body.
 */
package net.garrafen.qube.Master;

import android.os.Bundle;
import android.view.View;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.EventCallback;
import net.garrafen.qube.R;

public class M_MyViewActivity extends BaseActivity
implements EventCallback, View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m_my_view);

        View ibtnClose = findViewById(R.id.ibtn_close);
        ibtnClose.setOnClickListener(this);

    }

    @Override
    public void onResult(String subjectKey, String masterKey, String masterName) {

    }

    @Override
    public void onToggle(boolean isDivided) {

    }

    @Override
    public void onItemChanged(int position, boolean isModified) {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onRetry() {

    }

    @Override
    public void onClick(View v) {
        // Only the close button is registered with this listener, so any other id falls through
        // with no effect.
        switch (v.getId()) {
            case R.id.ibtn_close :
                onBackPressed();
                break;
        }
    }

}
