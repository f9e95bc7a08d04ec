/*
 * A full-screen translucent dialog lets the user pick a report reason from four radio buttons,
 * type a description of up to 200 characters and pass the result to a ReportSubmitListener.
 * setReportTarget must be called before the dialog is created, because targetType decides in
 * onCreateDialog whether the first option shows and what options two and three say. Choosing the
 * fourth option enables the description, and choosing any other clears and disables it. On
 * confirm, the fourth option requires text; the listener then gets the target type, a reason key,
 * the text and the target index.
 */
package net.garrafen.qube;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class QccReportDialogFragment extends DialogFragment implements View.OnClickListener {
    public interface ReportSubmitListener {
        void submit(int targetType, int reportKey, String reportContent, int qccIdx);
    }

    private EditText reportInput;
    private TextView countText;

    /**
     * Index 0–3 of the checked radio button, kept in sync by the checked-change listener.
     */
    private int reportType = 0;
    private int targetType = 0;
    private int targetIndex = 0;

    private ReportSubmitListener listener = null;

    public void setReportTarget(ReportSubmitListener listener, int targetType, int targetIndex) {
        this.listener = listener;
        this.targetType = targetType;
        this.targetIndex = targetIndex;
    }

    @Override public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.ibtn_close:
            case R.id.bt_cancel:
                // Close and cancel both dismiss without calling the listener.
                onDismiss(getDialog());
                break;
            case R.id.bt_confirm:
                if(reportType == 3 && reportInput.getText().toString().length() <= 0) {  // the last option needs a description
                    // Shows an alert and returns, so the report dialog stays open for the user to
                    // add text.
                    MessageDialog alert = new MessageDialog();
                    alert.setMessageRes(R.string.qcc_report_alert);
                    alert.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() { @Override public void onButtonClick() { } });
                    alert.show(getFragmentManager(), "");
                    return;
                }

                // Without a listener, confirm does nothing and the dialog stays open.
                if(listener == null) return;
                // For target type 0 the key is reportType + 1, so options 1–4 send 1–4. Other
                // types send reportType as it is, so the visible options 2–4 send 1–3.
                listener.submit(targetType, targetType == 0 ? reportType + 1 : reportType, reportInput.getText().toString(), targetIndex);
                onDismiss(getDialog());
                break;
            default:
                break;
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        d.setContentView(R.layout.alert_fagment_qcc_report);

        d.findViewById(R.id.ibtn_close).setOnClickListener(this);
        d.findViewById(R.id.bt_cancel).setOnClickListener(this);
        d.findViewById(R.id.bt_confirm).setOnClickListener(this);

        countText = (TextView) d.findViewById(R.id.tv_report_description_count);
        reportInput = (EditText) d.findViewById(R.id.et_report_description);
        // Caps input at 200 characters, matching the counter that starts at (0/200).
        reportInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        countText.setText(String.format("(0/%d)", 200));

        reportInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Updates the counter on every change, e.g. 57 characters gives "(57/200)".
                countText.setText(String.format("(%d/200)", s.length()));
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        RadioGroup rg = (RadioGroup) d.findViewById(R.id.rg_report_group);
        RadioButton rb1 = (RadioButton) d.findViewById(R.id.rbtn_report_01);
        RadioButton rb2 = (RadioButton) d.findViewById(R.id.rbtn_report_02);
        RadioButton rb3 = (RadioButton) d.findViewById(R.id.rbtn_report_03);
        RadioButton rb4 = (RadioButton) d.findViewById(R.id.rbtn_report_04);

        // Type 0 preselects option 1. Other types hide option 1, preselect option 2 and set
        // reportType to 1 so the stored choice matches what is shown.
        if(targetType == 0) rb1.setChecked(true);
        else {
            reportType = 1;
            rb1.setVisibility(View.GONE);
            rb2.setChecked(true);
            rb2.setText(R.string.qcc_report_content_01);
            rb3.setText(R.string.qcc_report_content_02);
        }

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int id) {
                switch (id) {
                    case R.id.rbtn_report_01: reportType = 0; break;
                    case R.id.rbtn_report_02: reportType = 1; break;
                    case R.id.rbtn_report_03: reportType = 2; break;
                    case R.id.rbtn_report_04:
                        reportType = 3;
                        reportInput.setEnabled(true);
                        // Returning here skips the clearing below, so the description stays
                        // enabled for the fourth option.
                        return;
                    default: return;
                }

                // Options 1–3 discard any typed description and disable the field.
                reportInput.setText("");
                reportInput.setEnabled(false);
            }
        });

        return d;
    }

    @Override public void onDismiss(DialogInterface d) {
        super.onDismiss(d);
    }
}
