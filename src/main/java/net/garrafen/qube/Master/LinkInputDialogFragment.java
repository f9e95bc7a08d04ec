/*
 * Collects a link URL in a full-screen dialog and hands it to the hosting editor activity through
 * insertLink. onCreateDialog wires the close, confirm and cancel buttons and keeps the text field,
 * and onClick validates on confirm before closing.
 */
package net.garrafen.qube.Master;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import net.garrafen.qube.R;

public class LinkInputDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Assigned in onCreateDialog, so isInputValid and onClick rely on the dialog having been
     * created.
     */
    private EditText linkInput;

    private boolean isInputValid(){
        boolean result = true;

        // Only emptiness is checked, so any text of length one or more passes; an empty field
        // shows the hint string as a toast.
        if(TextUtils.isEmpty(linkInput.getText().toString())) {
            result = false;
            Toast.makeText(getActivity(), getString(R.string.qcc_editor_link_hint), Toast.LENGTH_SHORT).show();
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bt_confirm:
                if(!isInputValid())
                    return;

                // The cast requires the host to be M_QccEditorActivity. There is no break, so a
                // successful insert falls through to the close and cancel branch; invalid input
                // returns early and leaves the dialog open.
                M_QccEditorActivity activity = (M_QccEditorActivity) getActivity();
                activity.insertLink(linkInput.getText().toString());
            case R.id.ibtn_close:
            case R.id.bt_cancel:
                onDismiss(getDialog());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.alert_fagment_m_qcc_link);

        dialog.findViewById(R.id.ibtn_close).setOnClickListener(this);
        dialog.findViewById(R.id.bt_confirm).setOnClickListener(this);
        dialog.findViewById(R.id.bt_cancel).setOnClickListener(this);

        linkInput = dialog.findViewById(R.id.et_link_url);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
