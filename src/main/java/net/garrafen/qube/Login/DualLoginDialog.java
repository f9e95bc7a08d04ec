/*
 * Shows a full-screen translucent dialog that asks the user to tick an agreement box before
 * confirming a dual login. The close icon and the OK button both go through onClick. OK reaches
 * the listener only when the box is checked; otherwise a MessageDialog shows the error and this
 * dialog stays open. The listener comes from setListener, or from a host activity that implements
 * the interface if it is still unset in onCreate.
 */
package net.garrafen.qube.Login;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;

public class DualLoginDialog extends DialogFragment implements View.OnClickListener {
  private CheckBox agreeCheckBox;
  private DualLoginListener  listener;

  /**
   * Implemented by the caller or by the host activity; onConfirmed runs once per accepted OK tap,
   * just before the dialog is dismissed.
   */
  public interface DualLoginListener {
    void onConfirmed();
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.iv_close:
        onDismiss(getDialog());
        break;
      case R.id.tv_dual_login_ok:
        if (agreeCheckBox.isChecked()) {
          // The listener comes from setListener or, after recreation, from a host activity that
          // implements it.
          if (listener != null) {
            listener.onConfirmed();
          }
          onDismiss(getDialog());
        } else {
          MessageDialog dialog = new MessageDialog();
          dialog.setMessageRes(R.string.activity_login_dual_agree_error);
          dialog.show(getFragmentManager(), null);
        }
        break;
    }
  }

  public void setListener(DualLoginListener listener) {
    this.listener = listener;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    if (listener == null && getActivity() instanceof DualLoginListener) {
      listener = (DualLoginListener) getActivity();
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
    dialog.setContentView(R.layout.alert_fagment_dual_login);

    // 화면 사이즈 조절
    ScrollView sv_layout = (ScrollView) dialog.findViewById(R.id.sv_layout);
    // The cast requires the ScrollView's parent in the layout to be a LinearLayout, or it throws
    // ClassCastException.
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sv_layout.getLayoutParams();
    // Side margins are 120dp on tablets and 40dp otherwise, converted to pixels for setMargins.
    int dps = QubeUtils.isTablet(getActivity()) ? 120 : 40;
    params.setMargins(QubeUtils.dpToPx(dps), 0, QubeUtils.dpToPx(dps), 0);
    sv_layout.setLayoutParams(params);

    dialog.findViewById(R.id.iv_close).setOnClickListener(this);
    dialog.findViewById(R.id.tv_dual_login_ok).setOnClickListener(this);
    // The checkbox field is set only here, so onClick depends on onCreateDialog having run first.
    agreeCheckBox = (CheckBox) dialog.findViewById(R.id.cb_dual_login_agree);

    return dialog;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
  }

}
