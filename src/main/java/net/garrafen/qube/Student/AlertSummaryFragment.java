/*
 * Shows a dialog that pages through two JSON item lists, one per tab: tab 0 for items in progress
 * and tab 1 for deleted items. setData supplies the lists and a MoveListener, and onCreateDialog
 * wires the views and calls initTabs, which picks the first non-empty tab. The left and right
 * buttons move mPosition within the current tab's list, and showCurrentItem redraws the item at
 * that index. On tab 1 both action buttons send a request for the current item through
 * DownloadTask, and mMoveRequest tells onSuccess whether to close the dialog or drop that item
 * from the list.
 */
package net.garrafen.qube.Student;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.R;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertSummaryFragment extends DialogFragment implements View.OnClickListener, DownloadCallback<String> {

    private DownloadTask mApiTask;
    private TextView mTabIng;
    private TextView mTabDelete;
    private TextView mDescriptionText;
    private TextView mTitleText;
    private ImageButton mLeftButton;
    private ImageButton mRightButton;
    private ImageView mContentImage;
    private ImageView mRedDotImage;
    private Button mMoveButton;
    private Button mCloseButton;
    /**
     * Both lists start empty, so with no setData call initTabs hides both tabs.
     */
    private JSONArray mIngItems = new JSONArray();
    private JSONArray mDeleteItems = new JSONArray();
    private MoveListener mMoveListener;
    /**
     * Index into the list of the selected tab; reset to 0 on every tab change and after a removal.
     */
    private int mPosition = 0;
    /**
     * -1 until initTabs chooses a tab; 0 means mIngItems, 1 means mDeleteItems.
     */
    private int mSelectedTab = -1;
    /**
     * Tells onSuccess which request is answering: true closes the dialog, false removes the
     * current item.
     */
    private boolean mMoveRequest = false;

    /**
     * initTabs reads these lists while the dialog is built, so call this before the dialog is
     * shown.
     */
    public void setData(MoveListener moveListener, JSONArray ingItems, JSONArray deleteItems) {
        mMoveListener = moveListener;
        mIngItems = ingItems;
        mDeleteItems = deleteItems;
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager connectivityManager= (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onProgress(int progress, int total) {

    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onError(String msg) {

    }

    @Override
    public void onSuccess(String response) {
        try {
            if (mMoveRequest) {
                onDismiss(getDialog());
            } else {
                // The response's "d" field holds a JSON string that is parsed a second time to
                // reach ResultCode.
                JSONObject result = new JSONObject(response);
                JSONObject data = new JSONObject(result.getString("d"));
                String resultCode = data.getString("ResultCode");
                if (resultCode.equals("0000")) {
                    // 성공하면 현재 항목을 목록에서 제거
                    JSONArray items = new JSONArray();
                    // Copies every item except the one at mPosition, e.g. [A, B, C] with mPosition
                    // 1 becomes [A, C].
                    for (int i = 0; i < mDeleteItems.length(); i++) {
                        if (mPosition != i) {
                            items.put(mDeleteItems.getJSONObject(i));
                        }
                    }
                    mDeleteItems = items;
                    refreshAfterRemove();
                } else {
                    Toast.makeText(getActivity(), "네트워크 요청에 실패하였습니다. 잠시후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.bt_move: // 이동 버튼 클릭
                // On the deleted tab a move needs at least one ticket; with none the message
                // dialog is shown and the listener is not called.
                if (mSelectedTab == 1 && MemberSession.getInstance().getTicketCount(getActivity()) <= 0) {
                    MessageDialog messageDialog = new MessageDialog();
                    messageDialog.setMessageRes(R.string.alert_s_empty_ticket_title);
                    messageDialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {

                        }
                    });
                    messageDialog.show(getFragmentManager(), "");
                    return;
                }
                // The listener hears about the move before the dialog closes or the request is
                // sent.
                mMoveListener.onMove(mPosition, mSelectedTab);
                if (mSelectedTab == 0) {
                    onDismiss(getDialog());
                } else {
                    // The flag must be set before requestMove, because onSuccess reads it to
                    // decide what the response means.
                    mMoveRequest = true;
                    requestMove();
                }
                break;
            case R.id.bt_close: // 버튼 닫기 클릭
                if (mSelectedTab == 0) {
                    onDismiss(getDialog());
                } else {
                    // With the flag false, a "0000" result removes the current deleted item
                    // instead of closing the dialog.
                    mMoveRequest = false;
                    requestMove();
                }
                break;
            case R.id.tv_tab_ing:
                if (mSelectedTab != 0) {
                    setSelectedTab(0);
                }
                break;
            case R.id.tv_tab_delete:
                if (mSelectedTab != 1) {
                    setSelectedTab(1);
                }
                break;
            case R.id.ibtn_move_left:
                // No bounds check is made here; showCurrentItem hides the left button at index 0
                // and the right button at the last index.
                mPosition--;
                showCurrentItem();
                break;
            case R.id.ibtn_move_right:
                mPosition++;
                showCurrentItem();
                break;
        }
    }

    /**
     * Colours the chosen tab white on button_normal and the other black on grey_line, and relabels
     * the two buttons for that tab.
     */
    private void setSelectedTab(int tab) {
        mSelectedTab = tab;
        mPosition = 0;
        if (tab == 0) {
            mTabIng.setTextColor(getResources().getColor(android.R.color.white)); // 선택된 탭은 흰색 글씨로 지정
            mTabIng.setBackgroundResource(R.color.button_normal);
            mTabDelete.setTextColor(getResources().getColor(android.R.color.black)); // 선택 되지 않은 탭은 회색으로 지정
            mTabDelete.setBackgroundResource(R.color.grey_line);
            mMoveButton.setText(R.string.move);
            mCloseButton.setText(R.string.close);
        } else if (tab == 1) {
            mTabDelete.setTextColor(getResources().getColor(android.R.color.white));
            mTabDelete.setBackgroundResource(R.color.button_normal);
            mTabIng.setTextColor(getResources().getColor(android.R.color.black));
            mTabIng.setBackgroundResource(R.color.grey_line);
            mMoveButton.setText(R.string.alert_s_summary_re);
            mCloseButton.setText(R.string.cancel);
        }
        showCurrentItem();
    }

    private void initTabs() {
        // When both lists have items, tab 0 wins because tab 1 is only chosen while mSelectedTab
        // is still -1.
        if (mIngItems != null && mIngItems.length() > 0) {
            mSelectedTab = 0;
        } else {
            mTabIng.setVisibility(View.GONE);
        }

        if (mDeleteItems != null && mDeleteItems.length() > 0) {
            if (mSelectedTab < 0) {
                mSelectedTab = 1;
            }
        } else {
            mTabDelete.setVisibility(View.GONE);
        }

        setSelectedTab(mSelectedTab);
    }

    private void showCurrentItem() {
        if (mSelectedTab == 0) {
            // For a list of 3 items, position 2 hides the right button and position 0 hides the
            // left.
            if (mPosition == mIngItems.length() - 1) {
                mRightButton.setVisibility(View.INVISIBLE);
            } else {
                mRightButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (mPosition == mDeleteItems.length() - 1) {
                mRightButton.setVisibility(View.INVISIBLE);
            } else {
                mRightButton.setVisibility(View.VISIBLE);
            }
        }

        if (mPosition == 0) {
            mLeftButton.setVisibility(View.INVISIBLE);
        } else {
            mLeftButton.setVisibility(View.VISIBLE);
        }

        try {
            if (mSelectedTab == 0) {
                JSONObject item = mIngItems.getJSONObject(mPosition);
                mTitleText.setVisibility(View.VISIBLE);
                mTitleText.setText(
                        String.format(
                                getString(R.string.alert_s_summary_title),
                                item.getString("MasterName")
                        ));
                mDescriptionText.setText(getString(R.string.alert_s_summary_description));
                // An empty Thumbnail shows the main_text_grey drawable, centred inside, instead of
                // a cropped image loaded by Glide.
                String thuimbnail = item.getString("Thumbnail");
                if (thuimbnail != null && thuimbnail.length() > 0) {
                    mContentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    Glide.with(getActivity()).load(thuimbnail).apply(RequestOptions.centerCropTransform()).into(mContentImage);
                } else {
                    mContentImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    mContentImage.setImageResource(R.drawable.main_text_grey);
                }
                // The red dot shows only when DotYn is exactly "Y".
                if ("Y".equals(item.getString("DotYn"))) {
                    mRedDotImage.setVisibility(View.VISIBLE);
                } else {
                    mRedDotImage.setVisibility(View.GONE);
                }
            } else {
                JSONObject item = mDeleteItems.getJSONObject(mPosition);
                mTitleText.setVisibility(View.INVISIBLE);
                mRedDotImage.setVisibility(View.GONE);
                // A QstGbn of 2 gives the give-up text with QmMasNm filled in; any other value
                // gives the overtime text.
                if (item.getInt("QstGbn") == 2) {
                    mDescriptionText.setText(String.format(getString(R.string.alert_s_summary_giveup), item.getString("QmMasNm")));
                } else {
                    mDescriptionText.setText(getString(R.string.alert_s_summary_overtime));
                }
                String thumbnail = item.getString("QstImg01");
                if (thumbnail != null && thumbnail.length() > 0) {
                    mContentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    Glide.with(getActivity()).load(thumbnail).apply(RequestOptions.centerCropTransform()).into(mContentImage);
                } else {
                    mContentImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    mContentImage.setImageResource(R.drawable.main_text_grey);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends enc_key, mem_key and the QuestionKey of the deleted item at mPosition; the reply
     * arrives in onSuccess.
     */
    private void requestMove() {
        try {
            JSONObject params = new JSONObject();
            params.put("enc_key", MemberSession.getInstance().getEncKey(getActivity()));
            params.put("mem_key", MemberSession.getInstance().getMemberKey());
            JSONObject item = mDeleteItems.getJSONObject(mPosition);
            params.put("qst_key", item.getString("QuestionKey"));

            mApiTask = new DownloadTask(this, params);
            mApiTask.execute(ApiHelper.buildApiPath(91));
        } catch (Exception e) {

        }
    }

    private void refreshAfterRemove() {
        // Back to the first item, since the removed index may no longer exist.
        mPosition = 0;
        if ((mIngItems != null && mIngItems.length() > 0) || mDeleteItems.length() > 0) {
            // Once the deleted list is empty, initTabs hides its tab and switches to tab 0, which
            // must hold items to reach this branch.
            if (mDeleteItems.length() <= 0) {
                initTabs();
            } else {
                showCurrentItem();
            }
        } else {
            // Both lists are empty, so the dialog is closed.
            onDismiss(getDialog());
        }
    }

    /**
     * Receives the index of the current item and the selected tab when the move button is
     * accepted.
     */
    public interface MoveListener {
        void onMove(int position, int tab);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Translucent theme with no title bar, so the layout fills the dialog window.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.alert_fagment_s_summary);

        mTabIng = dialog.findViewById(R.id.tv_tab_ing);
        mTabIng.setOnClickListener(this);

        mTabDelete = dialog.findViewById(R.id.tv_tab_delete);
        mTabDelete.setOnClickListener(this);

        mDescriptionText = dialog.findViewById(R.id.tv_description);
        mMoveButton = dialog.findViewById(R.id.bt_move);
        mMoveButton.setOnClickListener(this);

        mCloseButton = dialog.findViewById(R.id.bt_close);
        mCloseButton.setOnClickListener(this);

        mTitleText = dialog.findViewById(R.id.tv_title);
        mLeftButton = dialog.findViewById(R.id.ibtn_move_left);
        mRightButton = dialog.findViewById(R.id.ibtn_move_right);
        mContentImage = dialog.findViewById(R.id.iv_content);
        mRedDotImage = dialog.findViewById(R.id.iv_red_dot);

        mLeftButton.setOnClickListener(this);
        mRightButton.setOnClickListener(this);
        mLeftButton.setVisibility(View.INVISIBLE);

        // Runs last because it sets tab colours, button labels, images and arrow visibility on
        // views found above.
        initTabs();

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
