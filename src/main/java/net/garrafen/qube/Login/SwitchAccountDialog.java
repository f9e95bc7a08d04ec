/*
 * Shows a full-screen translucent dialog that makes the user tick an agreement box before an
 * account switch goes ahead. The close icon and the OK button share onClick. With the box checked,
 * OK calls onSwitchConfirmed on the listener and dismisses; without it, a MessageDialog shows the
 * agreement error over this dialog. The listener is resolved at click time, so a host activity
 * that implements the interface is used even when setListener was never called.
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

public class SwitchAccountDialog extends DialogFragment implements View.OnClickListener {
  private CheckBox agreeCheckBox;
  private SwitchAccountListener listener;

  public interface SwitchAccountListener {
    void onSwitchConfirmed();
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.iv_close:
        onDismiss(getDialog());
        break;
      case R.id.tv_switch_account_ok:
        if (agreeCheckBox.isChecked()) {
          // The listener comes from setListener, or from the host activity after recreation.
          if (listener == null && getActivity() instanceof SwitchAccountListener) {
            listener = (SwitchAccountListener) getActivity();
          }
          if (listener != null) {
            listener.onSwitchConfirmed();
          }
          onDismiss(getDialog());
        } else {
          MessageDialog dialog = new MessageDialog();
          dialog.setMessageRes(R.string.activity_switch_account_agree_error);
          dialog.show(getFragmentManager(), null);
        }
        break;
    }
  }

  public void setListener(SwitchAccountListener listener) {
    this.listener = listener;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
    dialog.setContentView(R.layout.alert_fagment_switch_account);

    // 화면 사이즈 조절
    ScrollView sv_layout = (ScrollView) dialog.findViewById(R.id.ll_layout);
    // The view found under R.id.ll_layout is cast to ScrollView and its params to
    // LinearLayout.LayoutParams; either cast throws if the layout differs.
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sv_layout.getLayoutParams();
    // Margins are 120dp a side on tablets and 40dp otherwise.
    int dps = QubeUtils.isTablet(getActivity()) ? 120 : 40;
    params.setMargins(QubeUtils.dpToPx(dps), 0, QubeUtils.dpToPx(dps), 0);
    sv_layout.setLayoutParams(params);

    dialog.findViewById(R.id.iv_close).setOnClickListener(this);
    dialog.findViewById(R.id.tv_switch_account_ok).setOnClickListener(this);
    // Assigned only here, so clicks rely on onCreateDialog having run.
    agreeCheckBox = (CheckBox) dialog.findViewById(R.id.cb_switch_account_agree);

    return dialog;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
  }

}
