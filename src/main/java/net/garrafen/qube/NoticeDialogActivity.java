/*
 * Displays a single confirmation dialog over an otherwise empty screen and finishes as soon as the
 * dialog is confirmed or dismissed, with no closing animation.
 */
package net.garrafen.qube;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class NoticeDialogActivity extends BaseActivity {

    private static final String DIALOG_TAG = "notice_confirm_dialog";

    private void showConfirmDialog() {
        // A dialog restored under the same tag is removed first, so a recreated activity shows one
        // dialog, not two.
        Fragment restored = getFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (restored != null) {
            getFragmentManager().beginTransaction().remove(restored).commit();
        }
        MessageDialog dialog = new MessageDialog();
        dialog.setMessageRes(R.string.partnership_comment);
        dialog.setPositiveButton(R.string.confirm, new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClick() {
                finish();
            }
        });
        dialog.show(getFragmentManager(), DIALOG_TAG);
        // Dismissing the dialog in any way, not only through the confirm button, closes the
        // activity.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Zero resource ids turn off the exit animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showConfirmDialog();
    }
}
