/*
 * Shows a screen with a close button that goes back, and implements EventCallback with empty
 * methods, so no event delivered to it has any effect.
 */
package net.garrafen.qube.Student;

import android.os.Bundle;
import android.view.View;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.EventCallback;
import net.garrafen.qube.R;

public class S_MyViewActivity extends BaseActivity implements EventCallback, View.OnClickListener {
    /**
     * Every EventCallback method in this class has an empty body.
     */
    @Override
    public void onToggle(boolean status) {

    }

    @Override
    public void onItemChanged(int position, boolean isChecked) {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onResult(String selected, String pcode, String code) {

    }

    @Override
    public void onRetry() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s_my_view);

        View ibtnClose = findViewById(R.id.ibtn_close);
        ibtnClose.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_close:
                onBackPressed();
                break;
        }
    }
}
