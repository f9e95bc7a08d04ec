/*
 * Lets the user attach one image, from the gallery or the camera, and tick seven grade check
 * boxes, then stores both in the shared MemberSession before opening M_SettingPartActivity.
 * onClick starts the pickers with request codes 256 and 257, and onActivityResult matches those
 * codes to read the returned path and show it with Glide. The chosen path is kept in the imagePath
 * field until the next button copies it, along with the check box states, into the session.
 * onCreate must bind the views and check boxes before any click or result can touch them.
 */
package net.garrafen.qube.Master;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.Media.CameraActivity;
import net.garrafen.qube.Media.GalleryGridActivity;
import net.garrafen.qube.R;

public class M_SettingGradeCardActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Shared session object from MemberSession.getInstance(); this screen only writes
     * sunengScoreImage and dayCounts into it.
     */
    private MemberSession setting;

    private ImageView imageView;
    /**
     * Last accepted image path; it is only replaced when a picker returns a non-empty path, so a
     * cancelled pick keeps the earlier image.
     */
    private String imagePath = "";
    /**
     * These are filled in onCreate in cb_grade_1 to cb_grade_7 order, and that order is relied on
     * when copying into setting.dayCounts.
     */
    private CheckBox[] gradeCheckBoxes = new CheckBox[7];

    /**
     * Time of the last accepted click, used by onClick to drop taps that come within 500 ms of it.
     */
    private long lastClickTime = 0;

    private CompoundButton.OnCheckedChangeListener gradeCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checked boxes get white text and unchecked ones get main_text; this runs only on a
            // change, so the starting colour comes from the layout.
            buttonView.setTextColor(ContextCompat.getColor(M_SettingGradeCardActivity.this, (isChecked ? R.color.white : R.color.main_text)));
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This local shadows the field and stays null unless a result gives a usable path, which
        // decides whether the field and image are updated below.
        String imagePath = null;

        switch (requestCode) {
            case 256: // gallery
                if(resultCode == Activity.RESULT_OK) {
                    if (data != null && data.hasExtra("intent_gallery_image_path_list")) {
                        String[] getImagePathList = data.getStringArrayExtra("intent_gallery_image_path_list");
                        // Only the first path is used, which matches the max count of 1 sent when
                        // the gallery was opened.
                        if(getImagePathList.length > 0 && getImagePathList[0].length() > 0) {
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            imagePath = getImagePathList[0];
                        }
                    }
                }
                break;

            case 257: // camera
                if(resultCode == Activity.RESULT_OK) {
                    if (data != null && data.hasExtra("intent_camera_image_path")) {
                        String pathFile = data.getStringExtra("intent_camera_image_path");
                        if(pathFile.length() > 0) {
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            imagePath = pathFile;
                        }
                    }
                }
                break;
        }

        if(imagePath != null) {
            this.imagePath = imagePath;
            Glide.with(this).load(this.imagePath).into(imageView);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks at 1000 ms and 1300 ms differ by 300, so the second is ignored; lastClickTime
        // only moves on accepted clicks.
        if (System.currentTimeMillis() - lastClickTime < 500) {
            return;
        }
        lastClickTime = System.currentTimeMillis();

        Intent intent;
        int request = 0;

        switch (v.getId()) {
            case R.id.ibtn_close:
                onBackPressed();
                return;

            case R.id.ibtn_gallery:
                intent = new Intent(this, GalleryGridActivity.class);
                intent.putExtra("intent_gallery_select_max_count", 1);
                request = 256;
                break;

            case R.id.ibtn_camera:
                intent = new Intent(this, CameraActivity.class);
                intent.putExtra("intent_camera_media_type", 1);
                request = 257;
                break;

            case R.id.ll_btn_next:

                setting.sunengScoreImage = this.imagePath;

                for (int i = 0; i < 7; i++) {
                    // Each box becomes 1 or 0 by index; for example, ticking only boxes 1 and 3
                    // gives {1,0,1,0,0,0,0}.
                    setting.dayCounts[i] = (gradeCheckBoxes[i].isChecked() ? 1 : 0);
                }

                Intent partIntent = new Intent(M_SettingGradeCardActivity.this, M_SettingPartActivity.class);
                partIntent.putExtra("intent_join_first", true);
                startActivity(partIntent);
                return;

            default:
                // Every branch that does not assign intent returns first, so intent is always set
                // when the call below is reached.
                return;
        }

        startActivityForResult(intent, request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m_setting_grade_card);

        setting = MemberSession.getInstance();

        findViewById(R.id.ibtn_close).setOnClickListener(this);
        findViewById(R.id.ibtn_gallery).setOnClickListener(this);
        findViewById(R.id.ibtn_camera).setOnClickListener(this);
        findViewById(R.id.ll_btn_next).setOnClickListener(this);

        imageView = (ImageView) findViewById(R.id.iv_image);

        gradeCheckBoxes[0] = (CheckBox) findViewById(R.id.cb_grade_1);
        gradeCheckBoxes[1] = (CheckBox) findViewById(R.id.cb_grade_2);
        gradeCheckBoxes[2] = (CheckBox) findViewById(R.id.cb_grade_3);
        gradeCheckBoxes[3] = (CheckBox) findViewById(R.id.cb_grade_4);
        gradeCheckBoxes[4] = (CheckBox) findViewById(R.id.cb_grade_5);
        gradeCheckBoxes[5] = (CheckBox) findViewById(R.id.cb_grade_6);
        gradeCheckBoxes[6] = (CheckBox) findViewById(R.id.cb_grade_7);

        for (CheckBox checkBox : gradeCheckBoxes) {
            // The listener is attached after all seven boxes are found, so the loop needs every
            // lookup above to return a view.
            checkBox.setOnCheckedChangeListener(gradeCheckListener);
        }
    }
}
