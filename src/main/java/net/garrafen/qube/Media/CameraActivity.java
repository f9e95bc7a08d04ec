package net.garrafen.qube.Media;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.caldeza.utility.CameraPreview;

import java.io.File;

import net.garrafen.qube.AppUtils;
import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.Student.S_ImageEditActivity;

public class CameraActivity extends BaseActivity implements CameraPreview.PreviewListener {

    /**
     * FEATURE_CAMERA reports a camera facing away from the screen. onCreate, onPause and onResume
     * all branch on this check, so without such a camera the preview is never created.
     */
    public boolean hasCamera() {
        PackageManager packageManager = getPackageManager();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        }
        return false;
    }    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        //Check tablet
        boolean bTablet = net.garrafen.qube.QubeUtils.isTablet(this);
        // On tablets, the screen is locked to the sensor variant of its current orientation: it
        // can flip 180 degrees but cannot switch between portrait and landscape.
        if (bTablet) {
            int orientation = QubeUtils.isLandscape(this) ?
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE :
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;

            setRequestedOrientation(orientation);
        }

        if(!hasCamera()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.camera_none );
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    finish();
                }
            });
            // The dialog cannot be dismissed by back or an outside tap, so the only way out is OK,
            // which finishes the activity.
            builder.setCancelable(false);
            builder.show();
        } else {
            Intent intent = getIntent();
            if (intent.hasExtra("intent_camera_media_type")) {
                int type = intent.getIntExtra("intent_camera_media_type", 1);
                // Only type 2 selects video; any other value, including the default 1, keeps photo
                // mode.
                photoMode = type != 2;
            }
            if (intent.hasExtra("intent_photo_result_set")) {
                // Defaults to true from the field, so a photo is returned directly unless the
                // caller passes false to go through the editor.
                returnImagePath = intent.getBooleanExtra("intent_photo_result_set", false);
            }
            if (intent.hasExtra("intent_question_image_edit")) {
                questionImageEdit = intent.getBooleanExtra("intent_question_image_edit", true);
            }
            if (photoMode) {
                String[] requestPermissions = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                };
                String[] deniedPermissions = AppUtils.getDeniedPermissions(this, requestPermissions);
                // Permissions are only checked, not requested. If any is denied the activity
                // closes, and the return skips the rest of the setup.
                if ( deniedPermissions.length > 0) {
                    finish();
                    return;
                }
            } else {
                String[] requestPermissions = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.RECORD_AUDIO
                };
                String[] deniedPermissions = AppUtils.getDeniedPermissions(this, requestPermissions);
                if (deniedPermissions.length > 0) {
                    finish();
                    return;
                }
            }

            String filePath = QubeUtils.getExternalDir(this).getAbsolutePath() + "/mega_qube";
            outputDir = new File(filePath);
            // Creates the folder and any missing parents; photos and videos are written here with
            // timestamp names.
            outputDir.mkdirs();

            findViewById(R.id.ibtn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

            captureButton = findViewById(R.id.ibtn_camera_capture);
            flashButton = findViewById(R.id.ibtn_camera_flash);
            timerText = findViewById(R.id.tv_timer);
            if (photoMode) {
                captureButton.setImageResource(R.drawable.ic_camera_capture);
                flashButton.setVisibility(View.VISIBLE);
                timerText.setVisibility(View.GONE);
            } else {
                captureButton.setImageResource(R.drawable.ic_video_record);
                flashButton.setVisibility(View.GONE);
                timerText.setVisibility(View.VISIBLE);
            }

            captureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The same lastClickTime is shared by capture, flash and focus taps, so any
                    // one of them blocks the others for 500 ms.
                    if(System.currentTimeMillis() - lastClickTime < 500) return;
                    lastClickTime = System.currentTimeMillis();

                    // cameraView is null between onPause and the next onResume, so taps in that
                    // window are ignored.
                    if (cameraView == null) {
                        return;
                    }
                    if (photoMode) {
                        File outputFile = new File(outputDir, String.format("%d.jpg", System.currentTimeMillis()));
                        // Stored before capture because onSaved and onBackPressed both read
                        // outputPath to find the file.
                        outputPath = outputFile.getAbsolutePath();

                        cameraView.capture(outputPath);
                    } else {
                        if (recording) {
                            // If stopping fails, the back path runs instead, which deletes the
                            // file at outputPath and leaves without a result.
                            boolean result = cameraView.stopRecording();
                            if (result) {
                                recording = false;
                                captureButton.setImageResource(R.drawable.ic_video_record);
                                returnRecordedPath();
                            } else {
                                onBackPressed();
                            }
                        } else if (cameraView.record()) {
                            recording = true;
                            captureButton.setImageResource(R.drawable.ic_video_stop);
                            startTimer();
                        }
                    }
                }
            });

            // 플래시 연결
            flashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(System.currentTimeMillis() - lastClickTime < 500) return;
                    lastClickTime = System.currentTimeMillis();

                    if (cameraView == null) {
                        return;
                    }
                    // flashOn mirrors the state requested from the preview and starts as off on
                    // each launch of the activity.
                    if (flashOn) {
                        cameraView.setFlashMode(false);
                        flashButton.setImageResource(R.drawable.ic_camera_flash_off);
                    } else {
                        cameraView.setFlashMode(true);
                        flashButton.setImageResource(R.drawable.ic_camera_flash_on);
                    }
                    flashOn = !flashOn;
                }
            });

            // 카메라 포커스
            ((FrameLayout) findViewById(R.id.ll_camera_view)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(System.currentTimeMillis() - lastClickTime < 500) return;
                    lastClickTime = System.currentTimeMillis();

                    if (cameraView == null) {
                        return;
                    }
                    // Focus is only triggered until a capture starts. The capture button stays
                    // disabled until onFocusComplete enables it again, so a shot cannot begin
                    // mid-focus.
                    if (canCapture) {
                        captureButton.setEnabled(false);
                        cameraView.focus();
                    }
                }
            });
        }
    }    @Override
    protected void onPause() {
        super.onPause();

        if (hasCamera()) {
            // The timer is stopped and the recording flag reset, but no result is returned. The
            // preview is released and detached so that onResume builds a fresh one.
            handler.removeCallbacks(timerTask);
            if (recording) {
                recording = false;
                captureButton.setImageResource(R.drawable.ic_video_record);
            }
            cameraView.release();
            FrameLayout layout = (FrameLayout) findViewById(R.id.ll_camera_view);
            layout.removeView(cameraView);
            // Setting the field to null is what makes initCamera construct a new CameraPreview on
            // the next resume.
            cameraView = null;
        }
    }    @Override
    protected void onResume() {
        super.onResume();
        if ( hasCamera()) {
            initCamera();
        }
    }    private void initCamera() {
        if (cameraView == null) {

            // The preview wraps the layout's SurfaceView and reports capture, focus and save
            // events back to this activity as its PreviewListener.
            cameraView = new CameraPreview(this, (SurfaceView) findViewById(R.id.surfaceView), this);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            cameraView.setLayoutParams(params);

            FrameLayout layout = (FrameLayout) findViewById(R.id.ll_camera_view);
            layout.addView(cameraView);
            // Keeps the display awake while the preview is on screen.
            cameraView.setKeepScreenOn(true);
        }
        // Runs on every resume, whether the preview was just created or not.
        cameraView.open(this);
        if (!photoMode) {
            File file = new File(outputDir, String.format("video_%d.mp4", System.currentTimeMillis()));
            // In video mode, each resume chooses a new timestamped file and prepares the recorder
            // for it, so a later record call writes to outputPath.
            outputPath = file.getAbsolutePath();
            cameraView.prepareRecording(outputPath, 4, 12000000, 0x40000000);
        }
        // Undoes the hiding done by onCaptureStarted.
        captureButton.setVisibility(View.VISIBLE);
    }    private void startTimer() {
        recordStartTime = System.currentTimeMillis();
        // A zero delay shows 00:00 right away; timerTask then reposts itself every 500 ms.
        handler.postDelayed(timerTask, 0);
    }    private void stopRecording() {
        // Reached only when the five-minute limit hits. The stop result is not checked, and the
        // path is returned only after the user confirms the dialog.
        handler.removeCallbacks(timerTask);
        cameraView.stopRecording();
        recording = false;

        captureButton.setImageResource(R.drawable.ic_video_record);

        MessageDialog dialog = new MessageDialog();
        dialog.setMessageRes(R.string.camera_record_max);
        dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClick() {
                returnRecordedPath();
            }
        });
        dialog.show(getFragmentManager(), "");
    }    @Override
    public void onCaptureStarted() {
        captureButton.setVisibility(View.INVISIBLE);
        // Blocks focus taps on the preview frame from this point on.
        canCapture = false;
    }    @Override
    public void onFocusComplete() {
        captureButton.setEnabled(true);
    }    @Override
    public void onSaved() {
        // The media scanner broadcast makes the new photo visible to gallery apps.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(outputPath));
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);

        if(returnImagePath) {
            Intent intent = new Intent();
            intent.putExtra("intent_camera_image_path", "file://" + outputPath);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Intent intent = new Intent(CameraActivity.this, S_ImageEditActivity.class);
            intent.putExtra("intent_photo_result_type", 257);
            intent.putExtra("intent_photo_type", 257);
            intent.putExtra("intent_camera_image_path", "file://" + outputPath);
            intent.putExtra("intent_question_image_edit", questionImageEdit);
            // The editor's result comes back in onActivityResult, which passes an OK result
            // straight through to this activity's caller.
            startActivityForResult(intent, 257);
        }
    }    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any request code is accepted. A non-OK result keeps the camera open for another attempt.
        if(resultCode == RESULT_OK){
            setResult(RESULT_OK, data);
            finish();
        }
    }    private void returnRecordedPath() {
        // Removes the pending tick so the timer cannot fire stopRecording after the activity has
        // started finishing.
        handler.removeCallbacks(timerTask);
        Intent intent = new Intent();
        intent.putExtra("intent_camera_video_path", "file://" + outputPath);
        setResult(RESULT_OK, intent);
        finish();
    }    @Override
    public void onBackPressed() {
        // The close button also comes here. Back discards whatever file outputPath names, which is
        // a captured photo or the video prepared in initCamera.
        handler.removeCallbacks(timerTask);

        try {
            // outputPath is already an absolute path inside outputDir
            File file = new File(outputPath);
            // In photo mode before any capture, outputPath is null, so new File throws; the catch
            // keeps back working.
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onBackPressed();
    }    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            long nowTime = System.currentTimeMillis();
            // Example: 125000 ms elapsed gives 125 s, which is shown as 02:05.
            int time = (int) ((nowTime - recordStartTime) / 1000);
            int min = time / 60;
            int sec = time % 60;

            timerText.setText(String.format("%02d:%02d", min, sec));

            // The limit is reached at 300 s, when min becomes 5. Because of the 500 ms polling,
            // recording stops within about half a second after that.
            if (min >= 5 && sec >= 0) {
                stopRecording();
            } else  {
                handler.postDelayed(timerTask, 500);
            }
        }
    };    private CameraPreview cameraView;
    private ImageButton captureButton;
    private ImageButton flashButton;
    private TextView timerText;
    private File outputDir;
    private String outputPath;

    private boolean photoMode = true;
    private boolean canCapture = true;
    private boolean flashOn = false;
    private boolean recording = false;

    private long lastClickTime = 0;
    private boolean returnImagePath = true;
    private boolean questionImageEdit = false;
    private long recordStartTime = 0;
    /**
     * Created with the thread that constructs the activity, so timerTask runs on that thread and
     * can update timerText.
     */
    private Handler handler = new Handler();

}
