/*
 * Collects the terms agreements for a new membership and records each choice in the shared
 * MemberSession before the join flow continues. onCreate reads the account-link flag and join type
 * from the launching intent, then clears whichever of the two agreement flag sets the link flag
 * selects, so the screen starts with nothing agreed. Checkbox clicks write into that same set, and
 * onJoinCompleteClicked checks it before launchNextScreen picks the student or master setup screen
 * from the join type. Service and personal-info agreement are required, and Q&A push agreement is
 * offered once more in a dialog.
 */
package net.garrafen.qube.Login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MainActivity;
import net.garrafen.qube.Master.M_SettingStudentIDActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.Student.S_SettingYearTypeActivity;
import net.garrafen.qube.WebView.WebViewActivity;

/**
 * 이용약관 화면
 */
public class AccessTermsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set once in onCreate from the intent. When true, every read and write on this screen goes to
     * the link* flags of MemberSession instead of the plain flags, so the two sets never mix here.
     */
    private boolean isAccountLink = false;
    /**
     * Stays 0 when the intent carries no join type. launchNextScreen only tests for 1, so 0 and 2
     * both lead to the master setup screen; 2 also switches the wording and shows the
     * optional-agreement row in onCreate.
     */
    private int joinType = 0;

    /**
     * Filled in onCreate in a fixed order: service, personal info, Q&A push, notice push,
     * optional, marketing, entrust. The completion dialogs depend on this order, since they use
     * index 2 for the Q&A push box.
     */
    private ArrayList<CheckBox> checkBoxes = new ArrayList<>();
    /**
     * Session singleton holding the agreement flags; assigned in onCreate and read by every
     * handler below.
     */
    private MemberSession settings;

    /**
     * 신규 가입 화면 이동
     */
    private void launchNextScreen() {
        // Student joins (type 1) go to year-type setup marked as a first join and carry the link
        // flag along; every other type goes to master student-ID setup with no extras.
        Intent intent = null;
        if (joinType == 1) {
            intent = new Intent(this, S_SettingYearTypeActivity.class);
            intent.putExtra("intent_join_first", true);
            intent.putExtra("intent_join_account_link", isAccountLink);
        } else {
            intent = new Intent(this, M_SettingStudentIDActivity.class);
        }
        startActivity(intent);
    }

    /**
     * Takes the pressed View and routes through onBackPressed, so the agreement flags are cleared
     * the same way as with the system back key.
     */
    public void onBackPressClicked(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first; afterwards the active flag set is cleared so
        // agreements given here are not left in the shared session after leaving.
        super.onBackPressed();
        if (isAccountLink) {
            settings.linkServiceAgreed = false;
            settings.linkPersonalInfoAgreed = false;
            settings.linkQaPushAgreed = false;
            settings.linkNoticePushAgreed = false;
            settings.linkOptionalAgreed = false;
            settings.linkMarketingAgreed = false;
            settings.linkEntrustAgreed = false;
        } else {
            settings.serviceAgreed = false;
            settings.personalInfoAgreed = false;
            settings.qaPushAgreed = false;
            settings.noticePushAgreed = false;
            settings.optionalAgreed = false;
            settings.marketingAgreed = false;
            settings.entrustAgreed = false;
        }
    }

    /**
     * Android toggles a CheckBox before delivering its click, so isChecked is already the new
     * state that gets copied into the matching session flag.
     */
    public void onCheckboxClicked(View view) {
        boolean isChecked = ((CheckBox) view).isChecked();

        switch (view.getId()) {
            case R.id.all_agree_check_box:
                // setChecked only changes the view and stores nothing in the session; callOnClick
                // then fires each box's own click listener.
                for (CheckBox checkbox: checkBoxes) {
                    checkbox.setChecked(isChecked);
                    checkbox.callOnClick();
                }
                break;
            // Each individual case writes the new state into one flag of the active set. For
            // example, ticking the Q&A push box with isAccountLink false sets qaPushAgreed to
            // true.
            case R.id.service_agree_check_box:
                if (isAccountLink) settings.linkServiceAgreed = isChecked;
                else settings.serviceAgreed = isChecked;
                break;
            case R.id.personal_agree_check_box:
                if (isAccountLink) settings.linkPersonalInfoAgreed = isChecked;
                else settings.personalInfoAgreed = isChecked;
                break;
            case R.id.qa_push_agree_check_box:
                if (isAccountLink) settings.linkQaPushAgreed = isChecked;
                else settings.qaPushAgreed = isChecked;
                break;
            case R.id.notice_push_agree_check_box:
                if (isAccountLink) settings.linkNoticePushAgreed = isChecked;
                else settings.noticePushAgreed = isChecked;
                break;
            case R.id.optioned_agree_check_box:
                if (isAccountLink) settings.linkOptionalAgreed = isChecked;
                else settings.optionalAgreed = isChecked;
                break;
            case R.id.marketing_agree_check_box:
                if (isAccountLink) settings.linkMarketingAgreed = isChecked;
                else settings.marketingAgreed = isChecked;
                break;
            case R.id.entrust_agree_check_box:
                if (isAccountLink) settings.linkEntrustAgreed = isChecked;
                else settings.entrustAgreed = isChecked;
                break;
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;

        // The service-rules detail link opens the web view with target 9; the other four detail
        // links share target 10.
        switch (view.getId()) {
            case R.id.tv_btn_terms_01: // 서비스 이용 규정(자세히보기)
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("intent_webview_goto_target", 9);
                startActivity(intent);
                break;
            case R.id.tv_btn_terms_02: // 개인정보 취급 방침(자세히보기)
            case R.id.tv_btn_terms_03: // Q&A 문제 푸시 (자세히보기)
            case R.id.tv_btn_terms_04: // 공지사항 푸시 (자세히보기)
            case R.id.tv_btn_terms_05: // 마케팅 활용 (자세히보기)
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("intent_webview_goto_target", 10);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_use);

        checkBoxes.add((CheckBox)findViewById(R.id.service_agree_check_box)); // 서비스 이용 규정 동의
        checkBoxes.add((CheckBox)findViewById(R.id.personal_agree_check_box)); // 개인정보 취급 방침 동의

        checkBoxes.add((CheckBox)findViewById(R.id.qa_push_agree_check_box)); // Q&A 문제 푸시 수신 동의
        checkBoxes.add((CheckBox)findViewById(R.id.notice_push_agree_check_box)); // 공지사항 푸시 수신 동의

        checkBoxes.add((CheckBox)findViewById(R.id.optioned_agree_check_box)); // 선택 동의

        checkBoxes.add((CheckBox)findViewById(R.id.marketing_agree_check_box)); // 마케팅 활용 동의 선택
        checkBoxes.add((CheckBox)findViewById(R.id.entrust_agree_check_box)); // 개인 정보 취급 업무의 위탁 안내 동의 선택

        findViewById(R.id.tv_btn_terms_01).setOnClickListener(this);
        findViewById(R.id.tv_btn_terms_02).setOnClickListener(this);
        findViewById(R.id.tv_btn_terms_03).setOnClickListener(this);
        findViewById(R.id.tv_btn_terms_04).setOnClickListener(this);
        findViewById(R.id.tv_btn_terms_05).setOnClickListener(this);

        // The extras are read before the session is touched because isAccountLink decides which
        // flag set is cleared below.
        if (getIntent().hasExtra("intent_join_account_link")) {
            isAccountLink = getIntent().getBooleanExtra("intent_join_account_link", false);
        }

        if (getIntent().hasExtra("intent_join_type")) {
            // The default of 1 applies only if the extra exists but is not an int. With no extra
            // at all, joinType stays 0.
            joinType = getIntent().getIntExtra("intent_join_type", 1);
        }

        // Join type 2 swaps the push label and description for the master wording and reveals the
        // optional-agreement row.
        if (joinType == 2) {
            ((TextView) findViewById(R.id.qu_push_agree)).setText(R.string.activity_access_term_M);
            ((TextView) findViewById(R.id.tv_agree_description)).setText(R.string.activity_Terms_agree_description_M);
            findViewById(R.id.ll_optioned_agree).setVisibility(View.VISIBLE);
        }

        settings = MemberSession.getInstance();

        // Clears the active set so each visit starts unagreed, even if an earlier visit left flags
        // set in the singleton.
        if (isAccountLink) {
            settings.linkServiceAgreed = false;
            settings.linkPersonalInfoAgreed = false;
            settings.linkQaPushAgreed = false;
            settings.linkNoticePushAgreed = false;
            settings.linkOptionalAgreed = false;
            settings.linkMarketingAgreed = false;
            settings.linkEntrustAgreed = false;
        } else {
            settings.serviceAgreed = false;
            settings.personalInfoAgreed = false;
            settings.qaPushAgreed = false;
            settings.noticePushAgreed = false;
            settings.optionalAgreed = false;
            settings.marketingAgreed = false;
            settings.entrustAgreed = false;
        }
    }

    /**
     * In account-link mode the screen backs out without a prompt, and onBackPressed clears the
     * link flags. Otherwise the user must confirm leaving the join flow.
     */
    public void onJoinCancelClicked(View view) {
        if (isAccountLink) {
            onBackPressed();
        } else {
            MessageDialog dialog = new MessageDialog();
            if (QubeUtils.isSmartTabInstalled(this)) {
                dialog.setMessageRes(R.string.activity_Terms_cancel_message_prime);
            } else {
                dialog.setMessageRes(R.string.activity_Terms_cancel_message);
            }
            dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClick() {
                    // A confirmed cancel wipes the whole session. It then either ends the task's
                    // activities when isSmartTabInstalled is true, or restarts MainActivity with
                    // CLEAR_TOP and NEW_TASK so the join screens above it are removed.
                    MemberSession.resetSession(AccessTermsActivity.this);
                    if (QubeUtils.isSmartTabInstalled(AccessTermsActivity.this)) {
                        finishAffinity();
                    } else {
                        Intent intent = new Intent(AccessTermsActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                }
            });
            dialog.show(getFragmentManager(), null);
        }
    }

    /**
     * Both branches apply the same rules to different flag sets. Without both service and
     * personal-info agreement, only an error dialog is shown. With them and Q&A push agreed, the
     * next screen opens at once. With them but no Q&A push, a dialog offers push again, and either
     * answer continues.
     */
    public void onJoinCompleteClicked(View view) {
        MessageDialog dialog;
        if (isAccountLink) {
            if (settings.linkServiceAgreed && settings.linkPersonalInfoAgreed) {
                if (settings.linkQaPushAgreed) {
                    launchNextScreen();
                } else {
                    dialog = new MessageDialog();
                    if (joinType == 1) {
                        dialog.setMessageRes(R.string.activity_s_join_push_popup);
                    } else {
                        dialog.setMessageRes(R.string.activity_m_join_push_popup);
                    }
                    dialog.setPositiveButton(R.string.activity_push_agree, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                            // Index 2 is the Q&A push box, so the view is ticked to match the flag
                            // set on the next line.
                            checkBoxes.get(2).setChecked(true);
                            settings.linkQaPushAgreed = true;
                            launchNextScreen();
                        }
                    });
                    dialog.setNegativeButton(R.string.activity_push_agree_no, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                            // Declining push still continues the join; Q&A push is not required.
                            launchNextScreen();
                        }
                    });
                    dialog.show(getFragmentManager(), null);
                }
            } else {
                // A required agreement is missing, so the user stays here and sees an error
                // message.
                dialog = new MessageDialog();
                dialog.setMessageRes(R.string.activity_Terms_agree_error_message);
                dialog.show(getFragmentManager(), null);
            }
        } else {
            if (settings.serviceAgreed && settings.personalInfoAgreed) {
                if (settings.qaPushAgreed) {
                    launchNextScreen();
                } else {
                    dialog = new MessageDialog();
                    if (joinType == 1) {
                        dialog.setMessageRes(R.string.activity_s_join_push_popup);
                    } else {
                        dialog.setMessageRes(R.string.activity_m_join_push_popup);
                    }
                    dialog.setPositiveButton(R.string.activity_push_agree, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                            // Same as the account-link branch, but on the plain qaPushAgreed flag.
                            checkBoxes.get(2).setChecked(true);
                            settings.qaPushAgreed = true;
                            launchNextScreen();
                        }
                    });
                    dialog.setNegativeButton(R.string.activity_push_agree_no, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                            launchNextScreen();
                        }
                    });
                    dialog.show(getFragmentManager(), null);
                }
            } else {
                dialog = new MessageDialog();
                dialog.setMessageRes(R.string.activity_Terms_agree_error_message);
                dialog.show(getFragmentManager(), null);
            }
        }
    }


}
