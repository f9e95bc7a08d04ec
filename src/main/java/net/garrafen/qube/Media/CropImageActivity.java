/*
 * Lets the user crop and rotate one image, then returns the saved result to the caller. The image
 * URI and a starting rotation come from the launching intent in onCreate. The image loads
 * asynchronously into CropImageView, and once loading finishes the stored rotation is applied. The
 * buttons act on the view, and saving writes a timestamped JPEG into a crop folder under the
 * external directory. When the asynchronous save completes, the new file's URI goes back in the
 * launching intent with RESULT_OK. tempDir is set in onCreate and must exist before a save click
 * asks for an output URI.
 */
package net.garrafen.qube.Media;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.caldeza.utility.CropImageView;

import java.io.File;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;

public class CropImageActivity extends BaseActivity implements View.OnClickListener, CropImageView.OnSetImageUriCompleteListener, CropImageView.OnCropImageCompleteListener {

  private CropImageView cropImageView;
  private Uri imageUri;

  // 사진의 회전값
  private int degrees = 0;
  /**
   * Output folder for cropped files, assigned and created in onCreate and read by createOutputUri.
   */
  private File tempDir;

  /** Create a file Uri for saving the cropped image */
  protected Uri createOutputUri() {
    try {
      // The name is the current time in milliseconds, so a save at millis 5000 writes 5000.jpg
      // inside tempDir.
      return Uri.fromFile(new File(tempDir, String.format("%d.jpg", System.currentTimeMillis())));
    } catch (Exception e) {
      // Any failure is rethrown unchecked, so the click handler that called this needs no checked
      // handling.
      throw new RuntimeException("Failed to create temp file for output image", e);
    }
  }

  @Override
  public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error)
  {
      // On a load failure the dialog's OK button leaves the screen. On success the intent's
      // rotation is applied only now, because the image was not yet loaded when onCreate ran.
      if(error != null)
      {

          MessageDialog dialog = new MessageDialog();
          dialog.setMessageRes(R.string.activity_s_image_edit_not_load_image);
          dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
              @Override
              public void onButtonClick() {
                  onBackPressed();
              }
          });
          dialog.show(getFragmentManager(), "");


      }
      else
          cropImageView.rotateImage(degrees);
  }

  @Override
  public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
    // The launching intent is reused, so the caller gets its own extras back, with
    // "intent_image_path" replaced by the cropped file's URI string.
    Intent intent = getIntent();
    intent.putExtra("intent_image_path", result.getUri().toString());
    setResult(RESULT_OK, intent);

    // Called after setResult, so the screen closes carrying RESULT_OK.
    onBackPressed();
  }

  /**
   * Time of the last click that was handled, used to drop rapid repeat taps.
   */
  private long lastClickTime = 0;



  @Override
  public void onClick(View v) {

    // A click within 500 ms of the last handled click is ignored. For example, after a handled
    // click at t=1000, a click at t=1300 is dropped and one at t=1600 runs. Dropped clicks do not
    // move the timestamp.
    if (System.currentTimeMillis() - lastClickTime < 500)
      return;
    lastClickTime = System.currentTimeMillis();

    switch (v.getId()) {
      case R.id.ibtn_rotate_left:
        cropImageView.rotateImage(-90);
        break;
      case R.id.ibtn_rotate_right:
        cropImageView.rotateImage(90);
        break;
      case R.id.ibtn_size:
        cropImageView.setCropRect(null);
        break;
      case R.id.ibtn_restore:
        cropImageView.resetCropRect();
        break;
      case R.id.ibtn_save:
        // Saving runs asynchronously; the finished result arrives in onCropImageComplete.
        cropImageView.saveCroppedImageAsync(createOutputUri());
        break;
      case R.id.ibtn_close:
        onBackPressed();
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_crop_image);
      getWindow().getDecorView().setSystemUiVisibility(4);


    tempDir = new File(QubeUtils.getExternalDir(this).getAbsolutePath() + "/mega_qube/crop");
    tempDir.mkdirs();

    // The caller must supply "intent_image_path"; its string is parsed as the URI to load.
    imageUri = Uri.parse(this.getIntent().getStringExtra("intent_image_path"));
    degrees  = this.getIntent().getIntExtra("intent_image_degrees", 0);

    cropImageView = (CropImageView) findViewById(R.id.cropImageView);
    // Both listeners are registered before setImageUriAsync, so load and crop completion reach
    // this activity.
    cropImageView.setOnSetImageUriCompleteListener(this);
    cropImageView.setOnCropImageCompleteListener(this);

    cropImageView.setShowCropOverlay(true);
      cropImageView.setImageUriAsync(imageUri);
      cropImageView.initCropWindow();

    findViewById(R.id.ibtn_close).setOnClickListener(this);
    findViewById(R.id.ibtn_save).setOnClickListener(this);
    findViewById(R.id.ibtn_rotate_left).setOnClickListener(this);
    findViewById(R.id.ibtn_rotate_right).setOnClickListener(this);
    findViewById(R.id.ibtn_restore).setOnClickListener(this);
    findViewById(R.id.ibtn_size).setOnClickListener(this);
  }

}
