/*
 * Shows an event-joining notice whose text depends on MemberSession. App users get a visible title
 * built from their member id plus one set of strings; other members get a hidden title and another
 * set. The single button calls dismiss. onDismiss then notifies the listener, so the listener
 * hears of any dismissal of the dialog, not only button presses.
 */
package net.garrafen.qube.Student;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.garrafen.qube.MemberSession;
import net.garrafen.qube.R;

public class JoinEventDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Optional; while null, dismissals are not reported.
     */
    private JoinEventListener listener;

    public void setListener(JoinEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // dismiss closes the dialog, which leads to onDismiss below and from there to the
        // listener.
        dismiss();
    }

    // App Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.alert_fagment_s_join_event);

        // 클릭 뷰 설정
        Button button = (Button) dialog.findViewById(R.id.bt_confirm);
        button.setOnClickListener(this);

        // All four views must exist in this layout, or the setText and setVisibility calls below
        // throw NullPointerException.
        TextView titleTextView = (TextView) dialog.findViewById(R.id.tv_event_title);
        TextView contentTextView = (TextView) dialog.findViewById(R.id.tv_event_content);
        TextView descriptionTextView = (TextView) dialog.findViewById(R.id.tv_event_description);
        TextView descriptionTextView02 = (TextView) dialog.findViewById(R.id.tv_event_description_02);
        MemberSession session = MemberSession.getInstance();

        // App users see a title built from the member's name, so that format string needs a
        // placeholder for it. Other members get no title.
        if (session.isAppUser()) {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(String.format(getString(R.string.alert_s_join_event_megapass), session.getMemberId()));
            contentTextView.setText(getString(R.string.alert_s_join_event_megapass_title));
            descriptionTextView.setText(getString(R.string.alert_s_join_event_mega_description_01));
            descriptionTextView02.setText(getString(R.string.alert_s_join_event_mega_description_02));
        } else {
            titleTextView.setVisibility(View.GONE);
            contentTextView.setText(getString(R.string.alert_s_join_event_nomal_title));
            descriptionTextView.setText(getString(R.string.alert_s_join_event_nomal_description_01));
            descriptionTextView02.setText(getString(R.string.alert_s_join_event_normal_description_02));
        }

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Null-checked because setListener may never have been called.
        if (listener != null) {
            listener.onDismissed();
        }
    }

    public interface JoinEventListener {
        public void onDismissed();
    }
}
