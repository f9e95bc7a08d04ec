/*
 * Completes sign-up. The next button and the back key both run checkNextStep, which shows
 * JoinEventDialog to users who are not exam users but are app or mobile users. Everyone else goes
 * on at once. onDismissed, reached from the dialog's listener or directly, stores user type 1 and
 * member type name "S", then opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes.
 */
package net.garrafen.qube.Student;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MainActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.R;

public class S_JoinCompleteActivity extends BaseActivity implements JoinEventDialog.JoinEventListener{

    private void checkNextStep() {

        if (!MemberSession.getInstance().isExamUser()) {
            if (MemberSession.getInstance().isAppUser()) {
                JoinEventDialog dialogJoinEvent = new JoinEventDialog();
                dialogJoinEvent.setListener(this);
                dialogJoinEvent.show(getFragmentManager(), "");
                // Returning here defers navigation until the dialog calls onDismissed.
                return;

            } else if (MemberSession.getInstance().isMobileUser()) {
                JoinEventDialog dialogJoinEvent = new JoinEventDialog();
                dialogJoinEvent.setListener(this);
                dialogJoinEvent.show(getFragmentManager(), "");
                return;
            }
        }
        onDismissed();
    }

    @Override
    public void onDismissed() {

        /* Set Member type */
        MemberSession.getInstance().setUserType(this, 1);
        MemberSession.getInstance().setMemberTypeName(this, "S");

        /* move to Main */
        Intent intent = new Intent(this, MainActivity.class);
        // Clears activities above an existing MainActivity, and finish removes this screen so back
        // cannot return to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        checkNextStep();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_s_join_complete);

        LinearLayout llBtnNext = (LinearLayout) findViewById(R.id.ll_btn_next);
        llBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkNextStep();
            }
        });

    }

}
