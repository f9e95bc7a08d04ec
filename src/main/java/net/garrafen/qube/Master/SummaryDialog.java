/*
 * Pages through a JSONArray of summaries in a full-screen translucent dialog. Each page shows a
 * student name in the title, a thumbnail and a five-star rating. setData must supply the listener
 * and the array before the dialog is created, because onCreateDialog binds the views and
 * immediately calls refreshContent for index 0. The arrow buttons change currentIndex and redraw.
 * The move button reports the current index to the listener and then falls through to the close
 * case.
 */
package net.garrafen.qube.Master;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import net.garrafen.qube.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class SummaryDialog extends DialogFragment implements View.OnClickListener {
    public interface OnSummaryMoveListener {
        /**
         * Receives the index of the summary shown when the move button was pressed.
         */
        public void onMove(int movePosition);
    }    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Loads the layout into a plain Dialog instead of a DialogFragment view, so all view
        // lookups go through the dialog.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.alert_fagment_m_summary);

        // The five star views are filled by position; refreshContent iterates over them in this
        // order.
        starImages[0] = dialog.findViewById(R.id.iv_rate_01);
        starImages[1] = dialog.findViewById(R.id.iv_rate_02);
        starImages[2] = dialog.findViewById(R.id.iv_rate_03);
        starImages[3] = dialog.findViewById(R.id.iv_rate_04);
        starImages[4] = dialog.findViewById(R.id.iv_rate_05);

        moveButton = dialog.findViewById(R.id.bt_move);
        moveButton.setOnClickListener(this);
        closeButton = dialog.findViewById(R.id.bt_close);
        closeButton.setOnClickListener(this);

        titleText = dialog.findViewById(R.id.tv_title);
        moveLeftButton = dialog.findViewById(R.id.ibtn_move_left);
        moveRightButton = dialog.findViewById(R.id.ibtn_move_right);
        contentImage = dialog.findViewById(R.id.iv_content);

        moveLeftButton.setOnClickListener(this);
        moveRightButton.setOnClickListener(this);
        // Hidden at the start because currentIndex begins at 0; refreshContent sets it again
        // anyway.
        moveLeftButton.setVisibility(View.INVISIBLE);

        refreshContent();

        return dialog;
    }    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public void setData(OnSummaryMoveListener listener,
                               JSONArray data) {
        this.listener              = listener;
        summaries = data;
    }    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // No break here: after notifying the listener, execution continues into bt_close, so
            // moving also dismisses the dialog.
            case R.id.bt_move: {
                listener.onMove(currentIndex);
            }
            case R.id.bt_close: {
                // Closing goes through onDismiss with the current dialog.
                onDismiss(getDialog());
            } break;
            case R.id.ibtn_move_left: {
                // The left and right buttons are hidden at the ends, which keeps currentIndex
                // within 0 to length minus 1 as long as navigation is by these buttons.
                currentIndex--;
                refreshContent();
            } break;
            case R.id.ibtn_move_right: {
                currentIndex++;
                refreshContent();
            } break;
        }
    }    private void refreshContent() {
        // With a single summary, both arrows end up hidden.
        if (currentIndex == summaries.length() - 1) {
            moveRightButton.setVisibility(View.INVISIBLE);
        } else {
            moveRightButton.setVisibility(View.VISIBLE);
        }
        if (currentIndex == 0) {
            moveLeftButton.setVisibility(View.INVISIBLE);
        } else {
            moveLeftButton.setVisibility(View.VISIBLE);
        }
        try {
            // If the array is empty, or a key is missing, the exception is caught and only logged.
            // The views then keep their previous content.
            JSONObject item = summaries.getJSONObject(currentIndex);
            titleText.setText(String.format(getString(R.string.alert_m_summary_title), item.getString("StudentName")));
            String thumbnail = item.getString("Thumbnail");

            if (thumbnail != null && thumbnail.length() > 0) {
                Glide.with(getActivity()).load(thumbnail)
                        .apply(RequestOptions.centerCropTransform()).into(contentImage);
                contentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                // Clearing cancels any pending Glide load, so a previous item's thumbnail cannot
                // arrive after the placeholder is set.
                Glide.with(getActivity()).clear(contentImage);
                contentImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                contentImage.setImageResource(R.drawable.main_text_grey);
            }

            float star = Float.parseFloat(item.getString("Star"));
            int fullStarCount = (int)star;
            // Example: a rating of "3.5" gives 3 full stars, a half star at index 3 and an empty
            // star at index 4. A rating of "4.0" gives 4 full stars and 1 empty star.
            boolean bHalfStar = star - fullStarCount > 0 ? true : false;

            for(int i = 0; i < starImages.length; i++) {
                if(i < fullStarCount) {
                    starImages[i].setImageResource(R.drawable.rate_full);
                } else if(i == fullStarCount && bHalfStar == true) {
                    starImages[i].setImageResource(R.drawable.rate_half);
                } else {
                    starImages[i].setImageResource(R.drawable.rate_empty);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }    private JSONArray summaries = new JSONArray();
    private ImageButton moveLeftButton;
    private ImageButton moveRightButton;
    private ImageView contentImage;
    /**
     * Slots are filled in onCreateDialog; refreshContent uses them only after that point.
     */
    private ImageView[] starImages = { null, null, null, null, null };
    private TextView titleText;
    private Button moveButton;
    private Button closeButton;
    private OnSummaryMoveListener listener;
    /**
     * Index into summaries for the page on screen; it starts at 0 on every new instance.
     */
    private int currentIndex = 0;

}
