/*
 * A ViewGroup that runs the back camera through the android.hardware.Camera API. It shows the live
 * preview on a SurfaceView through SurfaceHolder callbacks, takes still pictures, records video
 * with MediaRecorder, and reports progress through PreviewListener. open must come first, because
 * focus and capture call straight into the camera. Measuring chooses previewSize and
 * surfaceChanged applies it to the camera and the SurfaceView. A still comes from the camera's
 * JPEG callback, or from the last kept preview frame on Android Q and later and one listed model;
 * an AsyncTask rotates it and writes it to outputPath, then onSaved fires. Recording needs
 * prepareRecording first, and stopRecording also releases the camera.
 */
package com.caldeza.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {

    /**
     * onCaptureStarted fires just before the preview is stopped for a still. onSaved fires on the
     * main thread only after the file has been written and closed. onFocusComplete fires after
     * every autofocus attempt, whether it succeeded or not.
     */
    public interface PreviewListener {
        public void onCaptureStarted();
        public void onSaved();
        public void onFocusComplete();
    }

    /**
     * This is called from camera callbacks and from the tasks' onPostExecute with no null check,
     * so it must be supplied.
     */
    private PreviewListener listener;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Null until open succeeds and again after releaseCamera; most private helpers use it without
     * checking.
     */
    private Camera camera;
    /**
     * Filled by openCamera; onMeasure chooses a size only once this is non-null.
     */
    private List<Size> supportedPreviewSizes;
    /**
     * Chosen in onMeasure. It can be null when no size fits, and surfaceChanged then falls back to
     * the camera's current preview size. The same size is used for the preview, for the picture
     * and for decoding preview frames.
     */
    private Size previewSize;
    private Activity activity;
    private MediaRecorder mediaRecorder;
    /**
     * Set only by prepareRecording and never cleared; prepareVideoRecorder refuses to run until it
     * is true.
     */
    private boolean videoConfigured = false;
    /**
     * Written as a side effect of chooseOptimalSize. onLayout and surfaceChanged read it to swap
     * the camera's width and height when the view is taller than it is wide.
     */
    private boolean portrait = true;
    /**
     * Holds the newest raw frame, filled only when usesPreviewFrames is true; it stays null until
     * the first frame arrives.
     */
    private byte[] lastPreviewFrame;
    private int videoQuality = CamcorderProfile.QUALITY_480P;
    /**
     * In milliseconds, so the default is 12,000,000 ms = 200 minutes, until prepareRecording
     * replaces it.
     */
    private int maxDurationMs = 12000000;
    /**
     * In bytes; the default is 2^30, i.e. 1 GiB.
     */
    private int maxFileSizeBytes = 1073741824;
    /**
     * Shared by stills and video, so the last call to capture or prepareRecording decides it. The
     * save tasks read it when they run, not when they are queued.
     */
    private String outputPath;

    /**
     * Only registers this object as the holder callback. The SurfaceView is not added as a child
     * here, and onLayout positions child 0 only if one exists.
     */
    public CameraPreview(Context context, SurfaceView view, PreviewListener listener) {
        super(context);

        this.surfaceView = view;
        this.surfaceHolder = this.surfaceView.getHolder();
        this.surfaceHolder.addCallback(this);
        this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        this.listener = listener;
    }

    /**
     * Returns the largest-area size whose width/height ratio lies between 1.3 and MAX_RATIO and
     * which fits inside the view's long and short sides, or null if none fits. For a 1080x1920
     * view (portrait, max 1.5, bounds 1920x1080): 1920x1080 (ratio 1.78) is rejected, 1440x1080
     * (1.33) is kept, and 640x480 loses on area. Result: 1440x1080.
     */
    private Size chooseOptimalSize(List<Size> sizes, int width, int height) {
        // This side effect is the only place portrait is set, so a layout pass must run before the
        // orientation-dependent code.
        this.portrait = width <= height;

        double MAX_RATIO;
        if (this.portrait) {
            MAX_RATIO = 1.5;
        } else {
            MAX_RATIO = 2.0;
        }

        int MAX_WIDTH = Math.max(width, height);
        int MAX_HEIGHT = Math.min(width, height);

        Size optimalSize = null;
        for (Size size : sizes) {
            double ratio = (double)size.width / (double)size.height;
            if (1.3 <= ratio && ratio <= MAX_RATIO && size.width <= MAX_WIDTH && size.height <= MAX_HEIGHT) {
                if (null == optimalSize) {
                    optimalSize = size;
                } else if (optimalSize.width * optimalSize.height < size.width * size.height) {
                    optimalSize = size;
                }
            } else if ("SM-G160N".equals(android.os.Build.MODEL) && (size.width == 640 && size.height == 480)) {
                optimalSize = size;
                break;
            }
        }

        return optimalSize;
    }

    /**
     * Returns the clockwise degrees the preview must turn to look upright. Back camera with sensor
     * orientation 90: ROTATION_0 gives (90-0+360)%360 = 90, and ROTATION_90 gives 0. Front camera
     * with orientation 270 at ROTATION_0: (270+0)%360 = 270, then (360-270)%360 = 90.
     */
    private static int getDisplayOrientation(Activity activity, int id, Camera camera){
        int degrees;
        int rotation;
        CameraInfo info = new CameraInfo();

        Camera.getCameraInfo(id, info);
        rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }

        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            degrees = (info.orientation + degrees) % 360;
            // Front previews are mirrored, so the summed angle is negated.
            degrees = (360 - degrees) % 360;
        } else {
            // Adding 360 keeps the value non-negative before the modulo.
            degrees = (info.orientation - degrees + 360) % 360;
        }

        return degrees;
    }

    @SuppressLint("StaticFieldLeak")
    private class PreviewFrameSaveTask extends AsyncTask<byte[], Void, Void> {
        private boolean saved = false;

        @Override
        protected Void doInBackground(byte[]... data) {

            try {
                byte[] rawPreviewImage = data[0];
                int w = CameraPreview.this.previewSize.width;
                int h = CameraPreview.this.previewSize.height;
                // Decoding is halved only when both sides exceed 2160. A 3840x2160 frame stays at
                // full size because 2160 is not greater than 2160.
                int inSampleSize = (w > 2160 && h > 2160) ? 2 : 1;
                int orientation = CameraPreview.getDisplayOrientation(activity, Camera.CameraInfo.CAMERA_FACING_BACK, CameraPreview.this.camera);
                int previewFormat = CameraPreview.this.camera.getParameters().getPreviewFormat();
                // YuvImage accepts only NV21 and YUY2 data. Any other preview format, or a null
                // frame, throws here; the error is logged and onSaved is not called.
                YuvImage yuvImage = new YuvImage(rawPreviewImage, previewFormat, w, h, null);
                Rect rect = new Rect(0, 0, w, h);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                yuvImage.compressToJpeg(rect, 100, out);
                byte[] bytes = out.toByteArray();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inSampleSize = inSampleSize;
                Bitmap srcBmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                // The crop size is divided by the same factor as the decode so that it matches the
                // smaller bitmap, e.g. 4000x3000 with factor 2 becomes 2000x1500.
                Bitmap resultBmp = Bitmap.createBitmap(srcBmp, 0, 0, w / options.inSampleSize, h / options.inSampleSize, matrix, true);
                ByteArrayOutputStream out1 = new ByteArrayOutputStream();
                resultBmp.compress(Bitmap.CompressFormat.JPEG, 100, out1);
                byte[] result = out1.toByteArray();
                File file = new File(CameraPreview.this.outputPath);
                FileOutputStream fo = new FileOutputStream(file);
                try {
                    fo.write(result);
                    fo.flush();
                } finally {
                    fo.close();
                }
                // Set only after the stream is closed, so onSaved never reports a file that was
                // not fully written.
                saved = true;
            } catch (Exception e) {
                Log.e("Preview", e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (saved) {
                CameraPreview.this.listener.onSaved();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class PictureSaveTask extends AsyncTask<byte[], Void, Void> {
        private boolean saved = false;

        @Override
        protected Void doInBackground(byte[]... data) {

            try {
                int w = CameraPreview.this.camera.getParameters().getPictureSize().width;
                int h = CameraPreview.this.camera.getParameters().getPictureSize().height;
                // For example, a 4160x3120 picture decodes at factor 2 and is cropped to
                // 2080x1560.
                int inSampleSize = (w > 2160 && h > 2160) ? 2 : 1;
                int rotation = CameraPreview.getDisplayOrientation(activity, Camera.CameraInfo.CAMERA_FACING_BACK, CameraPreview.this.camera);
                byte[] binaryPicture = data[0];
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inSampleSize = inSampleSize;
                Bitmap srcBmp = BitmapFactory.decodeByteArray(binaryPicture, 0, binaryPicture.length, options);
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                Bitmap resultBmp = Bitmap.createBitmap(srcBmp, 0, 0, w / inSampleSize, h / inSampleSize, matrix, true);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                resultBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                byte[] result = out.toByteArray();
                File file = new File(CameraPreview.this.outputPath);
                FileOutputStream fo = new FileOutputStream(file);
                try {
                    fo.write(result);
                    fo.flush();
                } finally {
                    fo.close();
                }
                saved = true;
            } catch (Exception e) {
                // As in the frame task, a failure here is only logged and onSaved is not called.
                Log.e("Preview", e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (saved) {
                CameraPreview.this.listener.onSaved();
            }
        }
    }

    /**
     * Any camera already held is stopped and released first, so calling open twice does not leak
     * it. Camera id 0 is opened, which matches the id later passed to getDisplayOrientation.
     */
    private void openCamera(Activity activity) {
        this.activity = activity;
        if (null != this.camera) {
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
        }

        // With no cameras, the camera field stays null, the second block is skipped and nothing is
        // shown to the user.
        if (0 < Camera.getNumberOfCameras()) {
            try {
                this.camera = Camera.open(CameraInfo.CAMERA_FACING_BACK);
                camera.setDisplayOrientation(getDisplayOrientation(this.activity, Camera.CameraInfo.CAMERA_FACING_BACK, this.camera));
                camera.getParameters().setRotation(getDisplayOrientation(this.activity, Camera.CameraInfo.CAMERA_FACING_BACK, this.camera));
                camera.startPreview();
            } catch (RuntimeException e) {
                Toast.makeText(this.activity, "camera_not_found " + e.getMessage(), Toast.LENGTH_LONG).show();
                Log.d("Preview", "camera_not_found " + e.getMessage());
            }
        }

        if (null != this.camera) {
            Camera.Parameters parameters = this.camera.getParameters();
            this.supportedPreviewSizes = parameters.getSupportedPreviewSizes();
            // Triggers onMeasure, which needs supportedPreviewSizes to choose previewSize.
            requestLayout();

            try {
                // If the surface does not exist yet, surfaceCreated attaches it once it does.
                this.camera.setPreviewDisplay(this.surfaceHolder);
                this.camera.startPreview();
            } catch (Exception e) {
                Toast.makeText(this.activity, "Preview Exception " + e.getMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when there is no recorder. Otherwise the camera is relocked, because
     * prepareVideoRecorder unlocked it for MediaRecorder and the app must regain control before
     * using or releasing it.
     */
    private void releaseRecorder() {
        if (this.mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            this.mediaRecorder = null;
            if (camera != null) {
                this.camera.lock();
            }
        }
    }

    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

        public void onAutoFocus(boolean success, Camera camera) {
            listener.onFocusComplete();
        }
    };

    /**
     * The frame path stops the preview so the saved frame stays on screen, then saves
     * lastPreviewFrame. The other path asks only for the JPEG callback. Neither path restarts the
     * preview; that happens again only in surfaceChanged or open.
     */
    private void takePicture() {
        if (usesPreviewFrames()) {
            CameraPreview.this.listener.onCaptureStarted();
            this.camera.stopPreview();
            new PreviewFrameSaveTask().execute(this.lastPreviewFrame);
        } else {
            camera.takePicture(null, null, pictureCallback);
        }
    }

    private void startAutoFocus() {
        camera.autoFocus(autoFocusCallback);
    }

    /**
     * True on Android 10 (Q) and later, and on the one named model.
     */
    private boolean usesPreviewFrames() {
        boolean byByFrame = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
        return byByFrame || Build.MODEL.equals("LG-F540S");
    }

    /*
    @param outputPath: output file of the recorded video
     */
    private boolean prepareVideoRecorder(String outputPath) {
        // Returns false until prepareRecording has been called.
        if (!videoConfigured) {
            return false;
        }

        // Frees any earlier recorder and relocks the camera before unlocking it again below.
        this.releaseRecorder();

        try {
            this.mediaRecorder = new MediaRecorder();
            // MediaRecorder needs the camera unlocked before setCamera, and the sources must be
            // set before the profile. The profile sets the output format and encoders, and
            // everything must be set before prepare.
            this.camera.unlock();
            this.mediaRecorder.setCamera(camera);
            this.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            this.mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            // CamcorderProfile.get with only a quality argument uses the first back camera.
            CamcorderProfile profile = CamcorderProfile.get(this.videoQuality);
            // Forces an MPEG-4 container, whatever container the chosen quality lists by default.
            profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
            this.mediaRecorder.setProfile(profile);

            this.mediaRecorder.setOutputFile(outputPath);

            this.mediaRecorder.setMaxDuration(this.maxDurationMs);
            this.mediaRecorder.setMaxFileSize(this.maxFileSizeBytes);
            // This only tags the file with a rotation for players; the frames themselves are not
            // rotated.
            this.mediaRecorder.setOrientationHint(getDisplayOrientation(this.activity, Camera.CameraInfo.CAMERA_FACING_BACK, this.camera));
            this.mediaRecorder.setPreviewDisplay(this.surfaceHolder.getSurface());

            this.mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            Log.d("Preview", "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseRecorder();
            return false;
        } catch (Exception e) {
            Log.d("Preview", "IOException preparing MediaRecorder: " + e.getMessage());
            releaseRecorder();
            return false;
        }
        return true;
    }

    /**
     * Returns true only when both prepare and start succeed; on failure the recorder is freed and
     * the camera relocked.
     */
    private boolean startRecording() {
        if (!this.prepareVideoRecorder(this.outputPath)) {
            return false;
        }

        try {
            this.mediaRecorder.start();
        } catch (IllegalStateException e) {
            Log.d("Preview", "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseRecorder();
            return false;
        } catch (Exception e) {
            Log.d("Preview", "IOException preparing MediaRecorder: " + e.getMessage());
            releaseRecorder();
            return false;
        }
        return true;

    }

    /**
     * Reports true when there is no recorder. MediaRecorder.stop throws when no valid data was
     * recorded, for example right after start, and that case returns false.
     */
    private boolean stopMediaRecorder() {
        boolean stopped = false;

        try {
            if (this.mediaRecorder != null) this.mediaRecorder.stop();
            stopped = true;
        } catch (Exception e) {
            stopped = false;
        }

        return stopped;
    }

    private void releaseCamera() {
        // The recorder goes first so the camera is relocked before it is released.
        this.releaseRecorder();
        if (this.camera != null) {
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
        }
    }

    private void setFlashOnOff(boolean onOff) {
        Camera.Parameters params;
        try {
            params = camera.getParameters();
            // Torch mode keeps the flash lit continuously rather than firing it only for a shot.
            String mode = onOff ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            params.setFlashMode(mode);
            camera.setParameters(params);
        } catch (Exception e) {
            // A device without flash support, or a null camera, ends up here; the error is only
            // logged.
            Log.e("Preview", "setFlashOnOff e = " + e.toString());
        }
    }

    /*********************/
    /*** Public Methods **/
    /*********************/

    public void focus() {
        this.startAutoFocus();
    }

    public void open(Activity activity) {
        this.openCamera(activity);
    }

    public void capture(String outputPath) {
        // Must be set before takePicture, because the save task reads it when it runs.
        this.outputPath = outputPath;
        this.takePicture();
    }

    /**
     * Only stores the settings; no camera or recorder work happens until record. The duration is
     * in milliseconds and the size in bytes, as MediaRecorder expects.
     */
    public void prepareRecording(String outputPath, int videoQuality, int recordingDuration, int maxFileSize) {
        this.videoConfigured = true;
        this.outputPath = outputPath;
        this.videoQuality = videoQuality;
        this.maxDurationMs = recordingDuration;
        this.maxFileSizeBytes = maxFileSize;
    }

    /**
     * False when the recorder could not be prepared or started.
     */
    public boolean record() {
        return this.startRecording();
    }

    public void release() {
        // Removing the callback first stops frames from arriving after the camera is released.
        if (this.usesPreviewFrames() && this.camera != null) {
            this.camera.setPreviewCallback(null);
        }

        this.releaseCamera();
    }

    public boolean stopRecording() {
        boolean stopped = this.stopMediaRecorder();
        // The camera is released too, so open must be called again before another capture or
        // recording.
        this.releaseCamera();
        return stopped;
    }

    /*************** end of public methods ***************/

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Fits the child to the preview aspect ratio and centers it. With parent 1080x1920 and
        // preview 1920x1080 in portrait, the preview sides are swapped to 1080x1920, so the child
        // fills the parent.
        if (changed && getChildCount() > 0) {
            final View surfaceView = getChildAt(0);

            final int width = right - left;
            final int height = bottom - top;

            int previewWidth = width;
            int previewHeight = height;
            // Until a preview size is known, the child fills the whole parent.
            if (this.previewSize != null) {
                previewWidth = this.portrait ? this.previewSize.height : this.previewSize.width;
                previewHeight = this.portrait ? this.previewSize.width : this.previewSize.height;
            }

            // Center the child SurfaceView within the parent.
            if (width * previewHeight > height * previewWidth) {
                final int scaledChildWidth = previewWidth * height / previewHeight;
                surfaceView.layout((width - scaledChildWidth) / 2, 0, (width + scaledChildWidth) / 2, height);
            } else {
                final int scaledChildHeight = previewHeight * width / previewWidth;
                surfaceView.layout(0, (height - scaledChildHeight) / 2, width, (height + scaledChildHeight) / 2);
            }
        }
    }

    /**
     * Receives the JPEG bytes from takePicture, stops the preview and hands the bytes to
     * PictureSaveTask.
     */
    private PictureCallback pictureCallback = new PictureCallback() {
        public void onPictureTaken(byte[] data, Camera cam) {
            listener.onCaptureStarted();
            cam.stopPreview();
            new PictureSaveTask().execute(data);
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes whatever space is offered. Every measure pass chooses previewSize and portrait
        // again, and previewSize can become null if no size fits.
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        if (supportedPreviewSizes != null) {
            this.previewSize = chooseOptimalSize(supportedPreviewSizes, width, height);
        }
    }

    public void setFlashMode(boolean flashModeOn) {
        setFlashOnOff(flashModeOn);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (holder.getSurface() == null || this.camera == null) {
            return;
        }

        // The preview must be stopped before its size or parameters can change.
        camera.stopPreview();

        try {
            Parameters parameters = camera.getParameters();
            if (this.previewSize == null) {
                this.previewSize = parameters.getPreviewSize();
            }

            // maxSize is the fallback picture size: the last listed size with width/12 == height/9
            // (integer division) whose width is at least the preview width, or else the first
            // listed size. 1440x1080 gives 120 == 120 and matches; 1920x1080 gives 160 != 120 and
            // does not.
            List<Size> sizeList = parameters.getSupportedPictureSizes();
            Size maxSize = sizeList.get(0);
            for (int i = 0; i < sizeList.size(); i++) {
                if (sizeList.get(i).width/12 == sizeList.get(i).height/9) {
                    if (sizeList.get(i).width >= previewSize.width) {
                        maxSize = sizeList.get(i);
                    }
                }
            }

            ViewGroup.LayoutParams lp = this.surfaceView.getLayoutParams();
            // Camera sizes are given landscape, so in portrait the sides are swapped for the view.
            if (this.portrait) {
                lp.width = this.previewSize.height;
                lp.height = this.previewSize.width;
            } else {
                lp.width = this.previewSize.width;
                lp.height = this.previewSize.height;
            }
            this.surfaceView.setLayoutParams(lp);

            parameters.setPreviewSize(this.previewSize.width, this.previewSize.height);
            parameters.setPictureSize(this.previewSize.width, this.previewSize.height);

            // If the camera rejects the preview-sized picture, it retries with maxSize. A second
            // failure escapes to the outer catch, and the later parameter steps are skipped.
            try {
                this.camera.setParameters(parameters);
            } catch (Exception e) {
                parameters.setPictureSize(maxSize.width, maxSize.height);
                this.camera.setParameters(parameters);

                String message = "setParameters e = " + e.toString();
                Log.e("Preview", message);
            }

            try {
                this.camera.setPreviewDisplay(holder);
            } catch (Exception e) {
                String message = "setPreviewDisplay e = " + e.toString();
                Log.e("Preview", message);
            }

            // Only the newest frame is kept; each frame replaces the previous one.
            if (this.usesPreviewFrames()) {
                this.camera.setPreviewCallback(new PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        CameraPreview.this.lastPreviewFrame = data;
                    }
                });
            }
        } catch (Exception e) {
            String message = "surfaceChanged e = " + e.toString();
            Log.e("Preview", message);
        }

        // The preview restarts and autofocus runs even when the parameter block above failed.
        camera.startPreview();
        this.startAutoFocus();
    }

    /**
     * If the camera is not open yet, openCamera attaches the surface later.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (this.camera != null) {
                this.camera.setPreviewDisplay(holder);
            }
        } catch (IOException exception) {
            Log.e("Preview", "IOException caused by setPreviewDisplay()", exception);
        }
    }

    /**
     * Only stops the preview; the camera stays open until release or stopRecording.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (this.camera != null) {
            this.camera.stopPreview();
        }
    }



}
