/*
 * Collects a student ID photo and a school and subject choice during sign-up, then stores them in
 * the shared MemberSession and opens the grade card screen. onCreate wires every click target to
 * onClick and asks for storage and camera permissions. The gallery, camera and school-search
 * screens are started for results under codes 256, 257 and 271. onActivityResult fills mImagePath
 * or mSchoolName and mSubjectName from what those screens send back. The next button proceeds only
 * once both an image path and a school name are present, and shows a message dialog naming what is
 * absent otherwise.
 */
package net.garrafen.qube.Master;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;

import com.bumptech.glide.Glide;

import net.garrafen.qube.AppUtils;
import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.Media.CameraActivity;
import net.garrafen.qube.Media.GalleryGridActivity;
import net.garrafen.qube.R;

public class M_SettingStudentIDActivity extends BaseActivity implements View.OnClickListener {
    private ImageView mIvImage;
    /**
     * Starts empty so the next button, which trims and tests it, treats the screen as having no
     * photo until a gallery or camera result arrives.
     */
    private String mImagePath = "";
    private String mSchoolName = "";
    private String mSubjectName = "";
    private TextView mSchoolName2;
    private MemberSession mMemberSession;

    /**
     * Time of the last accepted tap; onClick drops taps that come within 500 ms of it, so a double
     * tap cannot launch a screen twice.
     */
    private long lastClickTime = 0;


    /**
     * Reads the image in two passes, first for its size only and then decoded with a sample size,
     * and re-encodes it as JPEG. Any exception, such as a short input string or an undecodable
     * file, yields an empty array.
     */
    private byte[] compressImage(String inputUri) {
        try{
        byte[] image = new byte[0];
        String inputPath = inputUri.substring(7);
        File f = new File(inputPath);
        Uri uri = Uri.fromFile(f);
        String imagePath = uri.getPath();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels, which the
        // scale calculation below needs.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile( imagePath, options );
        // The new size we want to scale to
        final int REQUIRED_SIZE = 1000;

        // Sample size that brings the longer side down to about REQUIRED_SIZE
        final int width = options.outWidth;
        final int height = options.outHeight;

        // The longer side divided by 1000, plus one, so the sample size is never below 1. A
        // 4000x3000 photo gives 4000/1000+1 = 5, while an 800x600 one gives 0+1 = 1 and keeps full
        // size.
        final int scale = (width > height ? width : height) / REQUIRED_SIZE + 1;
        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        // No density scaling and full 32-bit colour, so only inSampleSize changes the decoded
        // size.
        options.inScaled = false;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        image = baos.toByteArray();

        return image;
        } catch (Exception ex) {
            return new byte[0];
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // These codes match the ones onClick passes to startActivityForResult.
        switch (requestCode) {
            case 256:
                if (resultCode == RESULT_OK && data != null && data.hasExtra("intent_gallery_image_path_list")) {
                    String[] paths = data.getStringArrayExtra("intent_gallery_image_path_list");

                    // Only the first path is used; the gallery is opened with a maximum selection
                    // count of 1.
                    if (paths.length > 0 && paths[0].length() > 0) {
                        mIvImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        mImagePath = paths[0];
                        Glide.with(this)
                                .load(mImagePath)
                                .into(mIvImage);
                        compressImage(mImagePath);
                    }
                }
                break;

            case 257:
                if (resultCode == RESULT_OK && data != null && data.hasExtra("intent_camera_image_path")) {
                    String path = data.getStringExtra("intent_camera_image_path");

                    if (path.length() > 0) {
                        mIvImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        mImagePath = path;
                        Glide.with(this)
                                .load(mImagePath)
                                .into(mIvImage);
                    }
                }
                break;

            case 271:
                if (resultCode == RESULT_OK && data != null && data.hasExtra("intent_school_name") && data.hasExtra("intent_subject_name")) {
                    mSchoolName = data.getStringExtra("intent_school_name");
                    mSubjectName = data.getStringExtra("intent_subject_name");

                    // Shows school and subject joined by one space, for example "Central High
                    // Math".
                    mSchoolName2.setText(String.format("%s %s", mSchoolName, mSubjectName));
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if(System.currentTimeMillis() - lastClickTime < 500){
            return;
        }
        lastClickTime = System.currentTimeMillis();
        switch (view.getId()) {
            case R.id.ibtn_close:
                onBackPressed();
                break;

            case R.id.tv_btn_school_info:
                CertiSchoolDialogFragment navigateFragment = new CertiSchoolDialogFragment();
                navigateFragment.show(getFragmentManager(), "");
                break;

            case R.id.ibtn_gallery: {
                Intent intent = new Intent(this, GalleryGridActivity.class);
                intent.putExtra("intent_gallery_select_max_count", 1);

                startActivityForResult(intent, 256);
            }
            break;

            case R.id.ibtn_camera: {
                Intent intent = new Intent(this, CameraActivity.class);
                intent.putExtra("intent_camera_media_type", 1);

                startActivityForResult(intent, 257);
            }
            break;

            case R.id.ll_school_search_frame: {
                Intent intent = new Intent(this, M_SearchSchoolActivity.class);

                startActivityForResult(intent, 271);
            }
            break;

            case R.id.ll_btn_next:
                int titleId = 0;

                // The three checks cover each missing combination; titleId stays 0 only when both
                // the image path and the school name are non-blank, and then the else branch runs.
                if (TextUtils.isEmpty(mImagePath.trim()) && TextUtils.isEmpty(mSchoolName.trim())) {
                    titleId = R.string.activity_m_setting_student_id_no_all;
                }

                if (TextUtils.isEmpty(mImagePath.trim()) && !TextUtils.isEmpty(mSchoolName.trim())) {
                    titleId = R.string.activity_m_setting_student_id_no_image;
                }

                if (!TextUtils.isEmpty(mImagePath.trim()) && TextUtils.isEmpty(mSchoolName.trim())) {
                    titleId = R.string.activity_m_setting_student_id_no_school;
                }

                if (titleId != 0) {
                    MessageDialog messageDialog = new MessageDialog();
                    messageDialog.setMessageRes(titleId);
                    // The OK listener is empty, so the dialog just closes and the user stays on
                    // this screen to fill the gap.
                    messageDialog.setPositiveButton(android.R.string.ok,
                            new MessageDialog.ButtonClickListener() {
                                @Override
                                public void onButtonClick() {
                                }
                            }
                    );
                    messageDialog.show(getFragmentManager(), "");

                    return;
                } else {
                    // The path is stored as is, the school name goes into the user label and the
                    // subject into the status label, before the next screen opens.
                    mMemberSession.studentIdImage = mImagePath;
                    mMemberSession.setUserLabel(mSchoolName);
                    mMemberSession.setStatusLabel(mSubjectName);

                    Intent intent = new Intent(this, M_SettingGradeCardActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_m_setting_student_id);
        mMemberSession = MemberSession.getInstance();
        findViewById(R.id.ibtn_close).setOnClickListener(this);
        findViewById(R.id.tv_btn_school_info).setOnClickListener(this);
        mIvImage = findViewById(R.id.iv_image);
        findViewById(R.id.ibtn_gallery).setOnClickListener(this);
        findViewById(R.id.ibtn_camera).setOnClickListener(this);
        findViewById(R.id.ll_school_search_frame).setOnClickListener(this);
        mSchoolName2 = findViewById(R.id.tv_school_name);
        findViewById(R.id.ll_btn_next).setOnClickListener(this);
        // Storage and camera permissions are requested together under request code 1, as the
        // gallery and camera screens need them.
        AppUtils.requestPermissions(
                this, 1,
                new String[]{
                        "android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.CAMERA"
                });

    }
}
