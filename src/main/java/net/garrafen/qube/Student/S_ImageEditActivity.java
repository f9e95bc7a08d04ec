/*
 * Lets a user review up to five photos, crop them and draw on them with pens, a highlighter or an
 * eraser, then passes the resulting image paths on. Four index-aligned lists hold, for each image,
 * its source URI, an optional crop result URI, a DrawingView overlay and an optional captured
 * bitmap of image plus strokes; currentIndex picks the one that is previewed and overlaid.
 * Thumbnail taps switch images or start the gallery or camera, and onActivityResult appends what
 * comes back to all four lists. saveDrawing always writes at currentIndex, so it must run before
 * the index changes and before saving. A global-layout listener scales the preview to the drawing
 * frame and sizes the overlay to match.
 */
package net.garrafen.qube.Student;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.caldeza.utility.DrawingView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import net.garrafen.qube.AppUtils;
import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.Media.CameraActivity;
import net.garrafen.qube.Media.CropImageActivity;
import net.garrafen.qube.Media.GalleryGridActivity;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;

public class S_ImageEditActivity extends BaseActivity
        implements View.OnClickListener {
    private LinearLayout drawButtonFrame;

    /**
     * Holds the preview and the current overlay; saveDrawing captures its drawing cache, so
     * strokes and image are saved as one picture.
     */
    private RelativeLayout drawFrameReal;
    private FrameLayout drawFrame;
    /**
     * Holds at most one child, the DrawingView of the current image, which showDrawingView swaps
     * in.
     */
    private FrameLayout drawingContainer;
    private LinearLayout penSizeFrame;
    private LinearLayout eraserSizeFrame;
    private ImageView previewImage;
    /**
     * Shared by every preview load; set in onCreate to load at source size with software bitmaps.
     */
    private RequestOptions glideOptions;
    /**
     * Last preview size seen or set by the layout listener, used to skip passes where the size has
     * not changed.
     */
    private int previewWidth;
    private int previewHeight;

    /**
     * Source URIs of the images in display order; its size also decides which thumbnail slots
     * count as filled.
     */
    private ArrayList<Uri> imageUris = new ArrayList<>();
    /**
     * One overlay per image at the same index as imageUris, so each image keeps its own strokes
     * when the user switches between them.
     */
    private ArrayList<DrawingView> drawingViews = new ArrayList<DrawingView>();
    /**
     * Crop result URI per image, or null when the image has not been cropped; getImageUri prefers
     * it over the source.
     */
    private ArrayList<Uri> editedUris = new ArrayList<>();
    /**
     * Captured composite of image plus strokes per image, or null until saveDrawing has run while
     * that image was current.
     */
    private ArrayList<Bitmap> editedBitmaps = new ArrayList<Bitmap>();

    /**
     * Index into the four parallel lists of the image being previewed and edited.
     */
    private int currentIndex;
    /**
     * Five slots each, matching the five thumbnail views in the layout, which caps the number of
     * images this screen can show.
     */
    private ImageView[] thumbImages = new ImageView[5];
    private ImageView[] thumbAddIcons = new ImageView[5];
    private ImageView[] thumbDeleteIcons = new ImageView[5];

    private ImageButton[] penButtons = new ImageButton[5];
    /**
     * Rotation per slot, sent to the crop screen with the current image.
     */
    private int[] rotationDegrees = new int[]{0, 0, 0, 0, 0};
    /**
     * Shared by the thumbnail, delete and button listeners, so a tap within 500 ms of any other
     * tap is ignored.
     */
    private long lastClickTime = 0;
    /**
     * 256 makes an empty thumbnail open the gallery and 257 the camera; any other value makes such
     * a tap do nothing.
     */
    private int photoType = 0;
    /**
     * Decides how saveImages delivers its paths; only 256 and 257 lead to a result or to the next
     * screen.
     */
    private int resultType = 0;
    /**
     * Set only for tablets in landscape in onCreate; when false, showCurrentImage skips the EXIF
     * orientation lookup.
     */
    private boolean exifRotationEnabled = false;
    /**
     * When true, saving opens the question screen instead of returning a result, and the flag is
     * forwarded to the gallery and camera screens.
     */
    private boolean fromQuestion = false;

    private ImageButton[] penSizeButtons = new ImageButton[5];
    private ImageButton[] eraserSizeButtons = new ImageButton[3];

    /**
     * Stroke widths chosen by a stored index from QubeUtils: five for pens and highlighter, three
     * for the eraser, matching the size button arrays.
     */
    private float[] penSizes = new float[]{2f, 4f, 6f, 8f, 10f};
    private float[] highlighterSizes = new float[]{10f, 16f, 24f, 32f, 40f};
    private float[] eraserSizes = new float[]{15f, 35f, 80f};

    /**
     * 0, 1 and 2 are the red, blue and black pens, 3 the highlighter and 4 the eraser, following
     * the order of penButtons.
     */
    private int penType = 0;
    /**
     * True while the pen or eraser size panel is open; the first stroke on an overlay closes it.
     */
    private boolean drawToolbarShown = false;
    private float density;
    private File questionDir;
    private Handler handler = new Handler();
    /**
     * Posted after a layout change so the frame redraws with the new preview and overlay sizes.
     */
    private Runnable invalidateTask = new Runnable() {
        @Override
        public void run() {
            if (drawFrame != null) {
                drawFrame.invalidate();
            }
        }
    };

    /**
     * Runs on every layout pass of the preview: when the loaded image is smaller than the frame,
     * it scales it up with its aspect ratio kept, then gives the overlay the same size so strokes
     * line up with the picture.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            int width = previewImage.getWidth();
            int height = previewImage.getHeight();

            // Skips zero sizes from a view not yet laid out and repeat passes at an unchanged
            // size; when the pass started by this listener's own setLayoutParams reports the size
            // just set, it ends here instead of scaling again.
            if (width <= 0 || height <= 0 || (previewWidth == width && previewHeight == height)) {
                previewWidth = width;
                previewHeight = height;
                return;
            }

            previewWidth = width;
            previewHeight = height;

            int frameWidth = drawFrame.getWidth();
            int frameHeight = drawFrame.getHeight();

            // Scales only when both sides are more than 10 px smaller than the frame. Example:
            // frame 1000x800 and image 400x300 give ratios 0.4 and 0.375, so the wider branch
            // fills the width: previewWidth 1000 and previewHeight 300 + 600*300/400 = 750, which
            // keeps 4:3.
            if (width + 10 < frameWidth && height + 10 < frameHeight) {
                float widthRatio = ((float) width) / ((float) frameWidth);
                float heightRatio = ((float) height) / ((float) frameHeight);

                ViewGroup.LayoutParams layoutParams;
                layoutParams = previewImage.getLayoutParams();

                // The side closer to its frame edge is grown to that edge and the other side
                // follows the image's ratio; an image of 300x400 in the same frame takes the else
                // branch and becomes 600x800.
                if (widthRatio > heightRatio) {
                    previewWidth = frameWidth;
                    layoutParams.width = previewWidth;

                    previewHeight = (int) (height + (float) (previewWidth - width) * (float) height / (float) width);
                    layoutParams.height = previewHeight;
                } else {
                    previewWidth = (int) (width + (float) (frameHeight - height) * (float) width / (float) height);
                    layoutParams.width = previewWidth;

                    previewHeight = frameHeight;
                    layoutParams.height = previewHeight;
                }
                previewImage.setLayoutParams(layoutParams);
            }

            // The overlay takes the preview size, whether scaled here or left as the image's own
            // size, so touch coordinates map onto the image area only.
            DrawingView drawingView = (DrawingView) drawingContainer.getChildAt(0);
            ViewGroup.LayoutParams layoutParams;

            layoutParams = drawingView.getLayoutParams();
            layoutParams.width = previewWidth;
            layoutParams.height = previewHeight;
            drawingView.setLayoutParams(layoutParams);

            // Lets the outer frame shrink to the preview, so the capture in saveDrawing holds just
            // the image and its strokes.
            layoutParams = drawFrameReal.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            drawFrameReal.setLayoutParams(layoutParams);

            handler.post(invalidateTask);
        }
    };
    /**
     * Picks a thumbnail slot from the view id: a filled slot becomes the current image, and an
     * empty one starts adding images.
     */
    private View.OnClickListener thumbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if ((System.currentTimeMillis() - lastClickTime) < 500) {
                return;
            }

            // Defaults to slot 0 if the id matches none of the five thumbnails.
            int buttonIndex = 0;

            lastClickTime = System.currentTimeMillis();

            switch (view.getId()) {
                case R.id.iv_thumb_image_01:
                    buttonIndex = 0;
                    break;
                case R.id.iv_thumb_image_02:
                    buttonIndex = 1;
                    break;
                case R.id.iv_thumb_image_03:
                    buttonIndex = 2;
                    break;
                case R.id.iv_thumb_image_04:
                    buttonIndex = 3;
                    break;
                case R.id.iv_thumb_image_05:
                    buttonIndex = 4;
                    break;
            }

            // A slot at or past the list size is empty, so the tap adds images instead of
            // switching.
            if (buttonIndex >= imageUris.size()) {
                int max;

                // Captures the current strokes first, because the gallery or camera result later
                // moves currentIndex to the newest image.
                saveDrawing();

                switch (photoType) {
                    case 256:
                        // Lets the gallery pick only as many images as free slots remain; with two
                        // images loaded, max is 3.
                        max = 5 - imageUris.size();

                        Intent data = new Intent(S_ImageEditActivity.this
                            .getApplicationContext(), GalleryGridActivity.class);

                        data.putExtra("intent_gallery_select_max_count", max);
                        data.putExtra("intent_question_image_edit", fromQuestion);

                        startActivityForResult(data, 256);

                        return;
                    case 257:
                        Intent intent = new Intent(S_ImageEditActivity.this
                            .getApplicationContext(), CameraActivity.class);

                        intent.putExtra("intent_camera_media_type", 1);
                        intent.putExtra("intent_question_image_edit", fromQuestion);

                        startActivityForResult(intent, 257);
                        break;
                }
            } else if (currentIndex != buttonIndex) {
                // Must run before currentIndex changes, since saveDrawing writes the capture at
                // currentIndex.
                saveDrawing();

                currentIndex = buttonIndex;

                showDrawingView(currentIndex);
                showCurrentImage();
            }
        }
    };
    /**
     * Removes the image of the tapped slot and shifts the later images down one slot.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if ((System.currentTimeMillis() - lastClickTime) < 500) {
                return;
            }

            int buttonIndex = 0;

            lastClickTime = System.currentTimeMillis();

            switch (view.getId()) {
                case R.id.iv_thumb_del_01:
                    buttonIndex = 0;
                    break;
                case R.id.iv_thumb_del_02:
                    buttonIndex = 1;
                    break;
                case R.id.iv_thumb_del_03:
                    buttonIndex = 2;
                    break;
                case R.id.iv_thumb_del_04:
                    buttonIndex = 3;
                    break;
                case R.id.iv_thumb_del_05:
                    buttonIndex = 4;
                    break;
            }

            // Removes the same index from all four lists so they stay aligned.
            imageUris.remove(buttonIndex);
            drawingViews.remove(buttonIndex);
            editedUris.remove(buttonIndex);
            editedBitmaps.remove(buttonIndex);

            // Every slot is reloaded because each image after the deleted one moves to the
            // previous slot.
            for (int i = 0; i < 5; i++) {
                RequestOptions defaultOptions = new RequestOptions()
                                                .transforms(new CenterCrop(),
                                                    new RoundedCorners((int) (3 * density)));

                if (i < imageUris.size()) {
                    Glide
                        .with(S_ImageEditActivity.this)
                        .load(getImageUri(i))
                        .apply(defaultOptions)
                        .into(thumbImages[i]);

                    thumbAddIcons[i].setVisibility(View.GONE);
                    thumbDeleteIcons[i].setVisibility(View.VISIBLE);
                } else {
                    Glide
                        .with(S_ImageEditActivity.this)
                        .load(R.drawable.background_empty_photo)
                        .apply(defaultOptions)
                        .into(thumbImages[i]);

                    thumbAddIcons[i].setVisibility(View.VISIBLE);
                    thumbDeleteIcons[i].setVisibility(View.GONE);
                }
            }

            // With no images left, the overlay is removed and the preview is loaded with -1, and
            // the method returns before any index lookup.
            if (imageUris.size() <= 0) {
                drawingContainer.removeAllViews();

                Glide.with(S_ImageEditActivity.this)
                    .load(-1)
                    .apply(glideOptions)
                    .into(previewImage);

                return;
            }

            // Keeps currentIndex on the same image where possible. Example with three images and
            // index 2: deleting slot 2 leaves two, so the index drops to 1; deleting slot 0 moves
            // the shown image to slot 1, so the index drops to 1; deleting a later slot needs no
            // change.
            if (buttonIndex == currentIndex) {
                if (buttonIndex >= imageUris.size()) {
                    currentIndex--;
                }
            } else if (buttonIndex < currentIndex) {
                currentIndex--;
            } else {
                return;
            }

            showDrawingView(currentIndex);
            showCurrentImage();
        }
    };


    /**
     * Loads the image at currentIndex into the preview, applying EXIF rotation itself for 90 and
     * 270 degrees when that is enabled.
     */
    private void showCurrentImage() {
        int degree;

        ViewGroup.LayoutParams layoutParams = previewImage.getLayoutParams();

        // Resets the preview to wrap its content so the layout listener measures the new image at
        // its own size before scaling it.
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        previewImage.setLayoutParams(layoutParams);

        if (exifRotationEnabled) {
            degree = 0;

            try {
                // Read from the file path of the URI, so this expects file URIs; any failure is
                // logged and the degree stays 0.
                int orientation = new ExifInterface(getImageUri(currentIndex).getPath())
                                      .getAttributeInt("Orientation", -1);

                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    degree = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    degree = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    degree = 270;
                }
            } catch (Exception e) {
                Log.e("S_ImageEditActivity", "e = " + e.toString());
            }
        } else {
            degree = 0;
        }

        // Only 90 and 270 decode and rotate the bitmap here; any other degree loads the URI
        // directly.
        if ((degree == 90) || (degree == 270)) {
            Bitmap targetBitmap;

            Matrix matrix = new Matrix();

            targetBitmap = BitmapFactory.decodeFile(getImageUri(currentIndex).getPath());

            // The file is decoded once to learn its width, then decoded again with inSampleSize
            // when the width is at least 1620 px. Example: 4032 / 810 = 4, so the second decode is
            // about 1008 px wide; a 1619 px image gives 1 and is kept.
            if (targetBitmap.getWidth() / 810 > 1) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = targetBitmap.getWidth() / 810;
                targetBitmap = BitmapFactory.decodeFile(getImageUri(
                    currentIndex).getPath(), options);
            }

            matrix.setRotate(degree);

            // Builds a rotated copy through the matrix; the filter flag smooths the result.
            targetBitmap = Bitmap.createBitmap(targetBitmap, 0, 0, targetBitmap
                                                                       .getWidth(), targetBitmap.getHeight(), matrix, true);
            Glide
                .with(this)
                .load(targetBitmap)
                .apply(glideOptions)
                .into(previewImage);
        } else {
            Glide
                .with(this)
                .load(getImageUri(currentIndex))
                .apply(glideOptions)
                .into(previewImage);
        }
    }

    /**
     * Returns true when there is at least one image; otherwise shows an error dialog whose OK
     * button only closes it, and returns false so the caller does nothing.
     */
    private boolean hasImages() {
        if (imageUris.size() > 0) {
            return true;
        }

        MessageDialog dialog = new MessageDialog();

        dialog.setMessageRes(R.string.activity_s_image_edit_error);
        dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClick() {
            }
        });
        dialog.show(getFragmentManager(), "");

        return false;
    }

    /**
     * Writes out one path per image, preferring the captured composite, then the crop result, then
     * the source, and delivers them according to resultType.
     */
    private void saveImages() {
        try {
            String[] paths = new String[imageUris.size()];

            for (int i = 0; i < imageUris.size(); i++) {
                File file;

                if (editedBitmaps.get(i) != null) {
                    // The file name comes from the current time in milliseconds, with a .jpg
                    // extension, inside questionDir.
                    file = new File(questionDir, String.format(
                        "test%d.jpg", System.currentTimeMillis()));

                    FileOutputStream fileOutputStream = new FileOutputStream(file);

                    try {
                        // Full-quality JPEG; the stream is closed in finally even when compression
                        // or flush throws.
                        editedBitmaps.get(i).compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                        fileOutputStream.flush();
                    } finally {
                        fileOutputStream.close();
                    }
                    paths[i] = "file://" + file.getPath();
                } else if (editedUris.get(i) != null) {
                    paths[i] = "file://" + editedUris.get(i).getPath();
                } else {
                    paths[i] = "file://" + imageUris.get(i).getPath();
                }
            }

            switch (resultType) {
                case 256:
                case 257:
                    // The question flow opens the send screen and leaves this one open; otherwise
                    // the paths go back to the caller and this screen finishes.
                    if (fromQuestion) {
                        Intent intent = new Intent(S_ImageEditActivity.this,
                            S_QuestionSendActivity.class);

                        intent.putExtra("intent_question_image_path_list", paths);
                        startActivity(intent);
                    } else {
                        Intent result = new Intent();

                        result.putExtra("intent_gallery_image_path_list", paths);

                        setResult(RESULT_OK, result);
                        finish();
                    }
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.activity_s_image_edit_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Captures the outer frame, the preview with the current overlay, as a bitmap stored at
     * currentIndex.
     */
    private void saveDrawing() {
        // With no images there is no slot to write, so nothing is captured.
        if (editedBitmaps.size() > 0) {
            drawFrameReal.setDrawingCacheEnabled(true);

            // The previous capture for this image is recycled before it is replaced, to free its
            // pixel memory.
            if (editedBitmaps.get(currentIndex) != null) {
                editedBitmaps.get(currentIndex).recycle();
            }

            editedBitmaps.set(currentIndex, Bitmap.createBitmap(drawFrameReal.getDrawingCache()));
            drawFrameReal.setDrawingCacheEnabled(false);
        }
    }

    /**
     * Sets the pen type and the stroke width for it on a new overlay. Example: penType 3 with
     * stored highlighter index 2 gives 24f; penType 4 takes from eraserSizes instead.
     */
    private void applyDrawSettings(DrawingView drawingView) {
        drawingView.setDrawPen(penType);
        drawingView.setDrawSize(penType == 4 ?
                                    eraserSizes[QubeUtils.getEraserSize(
                                        this)] : (penType == 3 ?
                                                      highlighterSizes[QubeUtils.getDrawSizeHighlight(
                                                          this)] : penSizes[QubeUtils.getDrawSizePen(
                                                          this)]));
    }

    /**
     * Returns the crop result when there is one, so the preview, thumbnails and crop input all
     * show the latest crop.
     */
    private Uri getImageUri(int index) {
        Uri imageUri = editedUris.get(index);

        return (imageUri == null) ? imageUris.get(index) : imageUri;
    }

    /**
     * Closes the size panels as soon as drawing starts on any overlay.
     */
    private DrawingView.StrokeListener drawListener = new DrawingView.StrokeListener() {
        @Override
        public void onStrokeStart() {
            if (drawToolbarShown) {
                drawToolbarShown = false;
                penSizeFrame.setVisibility(View.GONE);
                eraserSizeFrame.setVisibility(View.GONE);
            }

        }
    };

    /**
     * Sets the pen type on every overlay, marks the matching pen button as selected, then applies
     * the stored size for that type.
     */
    private void selectPen(int penType) {
        this.penType = penType;

        for (int i = 0; i < drawingViews.size(); i++) {
            drawingViews.get(i).setDrawPen(penType);
        }

        for (int i = 0; i < penButtons.length; i++) {
            if (i == penType) {
                penButtons[i].setSelected(true);
            } else {
                penButtons[i].setSelected(false);
            }
        }

        // The eraser has its own stored size and buttons; pens and highlighter share the five size
        // buttons but keep separate stored indexes.
        if (this.penType == 4) {
            selectEraserSize(QubeUtils.getEraserSize(this));
        } else {
            selectPenSize(this.penType == 3 ?
                              QubeUtils.getDrawSizeHighlight(this) : QubeUtils.getDrawSizePen(this));
        }
    }

    /**
     * Applies the width at index 0 to 4 to every overlay and marks that size button; the
     * highlighter reads from its own wider table.
     */
    private void selectPenSize(int index) {
        if (this.penType == 3) {
            for (int i = 0; i < drawingViews.size(); i++) {
                drawingViews.get(i).setDrawSize(highlighterSizes[index]);
            }
        } else {
            for (int i = 0; i < drawingViews.size(); i++) {
                drawingViews.get(i).setDrawSize(penSizes[index]);
            }
        }

        for (int i = 0; i < penSizeButtons.length; i++) {
            if (i == index) {
                penSizeButtons[i].setSelected(true);
            } else {
                penSizeButtons[i].setSelected(false);
            }
        }
    }

    /**
     * Applies the eraser width at index 0 to 2 to every overlay and marks that eraser button.
     */
    private void selectEraserSize(int eraserSize) {
        for (int i = 0; i < drawingViews.size(); i++) {
            drawingViews.get(i).setDrawSize(eraserSizes[eraserSize]);
        }

        for (int i = 0; i < eraserSizeButtons.length; i++) {
            if (i == eraserSize) {
                eraserSizeButtons[i].setSelected(true);
            } else {
                eraserSizeButtons[i].setSelected(false);
            }
        }
    }

    /**
     * Stores the chosen index for the highlighter or for pens, so each keeps its own size when the
     * user switches tools, then applies it.
     */
    private void onPenSizeChosen(int penSize) {
        if (this.penType == 3) {
            QubeUtils.setDrawSizeHighlight(this, penSize);
        } else {
            QubeUtils.setDrawSizePen(this, penSize);
        }

        selectPenSize(penSize);
    }

    /**
     * Stores the chosen eraser index before applying it, so later overlays and selectPen pick it
     * up.
     */
    private void onEraserSizeChosen(int eraserSize) {
        QubeUtils.setEraserSize(this, eraserSize);
        selectEraserSize(eraserSize);
    }

    /**
     * Puts only the overlay of the given index into the container; an index outside the list
     * leaves the container empty.
     */
    private void showDrawingView(int currentIndex) {
        drawingContainer.removeAllViews();

        for (int i = 0; i < imageUris.size(); i++) {
            if (currentIndex == i) {
                drawingContainer.addView(drawingViews.get(currentIndex));
            }
        }
    }

    /**
     * Handles results from the gallery (256), the camera (257) and the crop screen (267); only
     * added images fall through to select the newest image.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 256:
                // The break leaves the switch to select the
                // newest image. A return, on cancel or missing data, keeps the current selection.
                if (resultCode == RESULT_OK) {
                    if ((data != null) && data.hasExtra("intent_gallery_image_path_list")) {
                        String[] imagePaths = data.getStringArrayExtra("intent_gallery_image_path_list");
                        Uri imageUri;

                        // Each returned path is appended to all four lists with a new overlay set
                        // to the current tool and size, and its thumbnail is filled in the next
                        // slot.
                        for (String imagePath : imagePaths) {
                            imageUri = Uri.parse(imagePath);

                            imageUris.add(imageUri);
                            editedUris.add(null);
                            editedBitmaps.add(null);

                            DrawingView drawingView = new DrawingView(S_ImageEditActivity.this, null);

                            drawingView.setLayoutParams(
                                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT));
                            drawingView.setEventListener(drawListener);
                            applyDrawSettings(drawingView);
                            drawingViews.add(drawingView);

                            // The new image is always the last entry, so its slot is the list size
                            // minus one.
                            int i = imageUris.size() - 1;

                            RequestOptions defaultOptions = new RequestOptions()
                                                            .transforms(new CenterCrop(),
                                                                new RoundedCorners((int) (3 * density)));

                            Glide
                                .with(this)
                                .load(getImageUri(i))
                                .apply(defaultOptions)
                                .into(thumbImages[i]);

                            thumbAddIcons[i].setVisibility(View.GONE);
                            thumbDeleteIcons[i].setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }
                return;
            case 257:
                if (resultCode == RESULT_OK) {
                    if ((data != null) && data.hasExtra("intent_camera_image_path")) {
                        String imagePath = data.getStringExtra("intent_camera_image_path");
                        Uri imageUri;

                        // An empty path is ignored and the method returns, keeping the current
                        // selection; otherwise the single path goes through the same append steps
                        // as a gallery result.
                        if (imagePath.length() > 0) {
                            String[] paths = new String[]{imagePath};

                            for (String path : paths) {
                                imageUri = Uri.parse(path);

                                imageUris.add(imageUri);
                                editedUris.add(null);
                                editedBitmaps.add(null);

                                DrawingView drawingView = new DrawingView(S_ImageEditActivity.this, null);

                                drawingView.setLayoutParams(
                                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.MATCH_PARENT));
                                drawingView.setEventListener(drawListener);
                                applyDrawSettings(drawingView);
                                drawingViews.add(drawingView);

                                int i = imageUris.size() - 1;

                                RequestOptions defaultOptions = new RequestOptions()
                                                                .transforms(new CenterCrop(),
                                                                    new RoundedCorners((int) (3 * density)));

                                Glide
                                    .with(this)
                                    .load(getImageUri(i))
                                    .apply(defaultOptions)
                                    .into(thumbImages[i]);

                                thumbAddIcons[i].setVisibility(View.GONE);
                                thumbDeleteIcons[i].setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                    }
                }

                return;
            // Stores the crop result for the current image and shows it; the earlier crop file is
            // deleted only after the new one is in place, and the source file is never touched.
            case 267:
                if ((resultCode == RESULT_OK) && (data != null)) {
                    if (data.hasExtra("intent_image_path")) {
                        Uri imageUri = Uri.parse(data
                                                     .getStringExtra("intent_image_path"));

                        Uri oldImageUri = editedUris.get(currentIndex);

                        editedUris.set(currentIndex, imageUri);
                        showDrawingView(currentIndex);
                        showCurrentImage();

                        if (oldImageUri != null) {
                            new File(oldImageUri.getPath()).delete();
                        }
                    }
                }
                return;
            default:
                return;
        }

        // Reached only after images were added, so the newest image becomes the current one.
        currentIndex = imageUris.size() - 1;

        showDrawingView(currentIndex);
        showCurrentImage();
    }

    /**
     * Asks before leaving; confirming clears cached files and finishes, and cancel only closes the
     * dialog.
     */
    @Override
    public void onBackPressed() {
        MessageDialog dialog = new MessageDialog();

        dialog.setMessageRes(R.string.activity_s_image_edit_back_desc);
        dialog.setPositiveButton(R.string.activity_s_image_edit_back, new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClick() {
                AppUtils.clearCacheFiles();
                S_ImageEditActivity.this.finish();
            }
        });
        dialog.setNegativeButton(R.string.cancel, new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClick() {
            }
        });
        dialog.show(getFragmentManager(), "");
    }

    /**
     * Handles the toolbar buttons; taps within 500 ms of the previous one are ignored.
     */
    @Override
    public void onClick(View view) {
        if ((System.currentTimeMillis() - lastClickTime) < 500) {
            return;
        }

        lastClickTime = System.currentTimeMillis();

        switch (view.getId()) {
            case R.id.btn_draw_red:
                // The size panel opens only when the already-selected pen is tapped again or a
                // panel is already open. Example: red selected and panel hidden, tapping blue only
                // selects blue; tapping blue again opens the panel.
                if ((penType == 0) || drawToolbarShown) {
                    drawToolbarShown = true;
                    penSizeFrame.setVisibility(View.VISIBLE);
                    eraserSizeFrame.setVisibility(View.GONE);
                }

                selectPen(0);
                break;
            case R.id.btn_draw_blue:
                if ((penType == 1) || drawToolbarShown) {
                    drawToolbarShown = true;
                    penSizeFrame.setVisibility(View.VISIBLE);
                    eraserSizeFrame.setVisibility(View.GONE);
                }

                selectPen(1);
                break;
            case R.id.btn_draw_black:
                if ((penType == 2) || drawToolbarShown) {
                    drawToolbarShown = true;
                    penSizeFrame.setVisibility(View.VISIBLE);
                    eraserSizeFrame.setVisibility(View.GONE);
                }

                selectPen(2);
                break;
            case R.id.btn_draw_highlighter:
                if ((penType == 3) || drawToolbarShown) {
                    drawToolbarShown = true;
                    penSizeFrame.setVisibility(View.VISIBLE);
                    eraserSizeFrame.setVisibility(View.GONE);
                }

                selectPen(3);
                break;
            case R.id.btn_draw_eraser:
                if ((penType == 4) || drawToolbarShown) {
                    drawToolbarShown = true;
                    // The eraser shows its own size panel and hides the pen panel.
                    penSizeFrame.setVisibility(View.GONE);
                    eraserSizeFrame.setVisibility(View.VISIBLE);
                }

                selectPen(4);
                break;
            case R.id.btn_draw_size_1:
                onPenSizeChosen(0);
                break;
            case R.id.btn_draw_size_2:
                onPenSizeChosen(1);
                break;
            case R.id.btn_draw_size_3:
                onPenSizeChosen(2);
                break;
            case R.id.btn_draw_size_4:
                onPenSizeChosen(3);
                break;
            case R.id.btn_draw_size_5:
                onPenSizeChosen(4);
                break;
            case R.id.btn_eraser_size_1:
                onEraserSizeChosen(0);
                break;
            case R.id.btn_eraser_size_2:
                onEraserSizeChosen(1);
                break;
            case R.id.btn_eraser_size_3:
                onEraserSizeChosen(2);
                break;
            case R.id.ibtn_close:
                onBackPressed();
                break;
            case R.id.btn_image_crop:
                if (hasImages()) {
                    Intent intent = new Intent(S_ImageEditActivity.this,
                        CropImageActivity.class);

                    // Sends the current image, cropped before if it was, so crops can build on
                    // each other.
                    intent.putExtra("intent_image_path", getImageUri(currentIndex).toString());
                    intent.putExtra("intent_image_degrees", rotationDegrees[currentIndex]);
                    startActivityForResult(intent, 267);
                }
                break;
            case R.id.btn_image_drawing:
                if (hasImages()) {
                    // Marks the drawing button as active and shows the pen toolbar above the
                    // current overlay.
                    view.setSelected(true);

                    showDrawingView(currentIndex);

                    Button button = (Button) view;

                    button.setTextColor(ContextCompat.getColor(this, R.color.black));
                    drawButtonFrame.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_image_save:
                if (hasImages()) {
                    // Captures the current strokes first so the image being edited is saved with
                    // them.
                    saveDrawing();
                    saveImages();
                }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_s_image_edit);

        // Tablets lock to the orientation they start in, and EXIF rotation is used only in
        // landscape; on other devices the flag stays false.
        if (QubeUtils.isTablet(this)) {
            if (QubeUtils.isLandscape(this)) {
                exifRotationEnabled = true;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                exifRotationEnabled = false;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }

        Intent callIntent = getIntent();

        // Gallery paths and a camera path are both appended when present, with null edit slots to
        // keep the lists aligned.
        if (callIntent != null) {
            if (callIntent.hasExtra("intent_gallery_image_path_list")) {
                for (String imagePath : callIntent.getStringArrayExtra(
                    "intent_gallery_image_path_list")) {

                    this.imageUris.add(Uri.parse(imagePath));
                    this.editedUris.add(null);
                    this.editedBitmaps.add(null);
                }
            }

            if (callIntent.hasExtra("intent_camera_image_path")) {
                String path = callIntent.getStringExtra("intent_camera_image_path");

                this.imageUris.add(Uri.parse(path));
                this.editedUris.add(null);
                this.editedBitmaps.add(null);
            }

            if (callIntent.hasExtra("intent_photo_type")) {
                this.photoType = callIntent.getIntExtra("intent_photo_type", 256);
            }

            if (callIntent.hasExtra("intent_photo_result_type")) {
                this.resultType = callIntent.getIntExtra("intent_photo_result_type", 256);
            }

            if (callIntent.hasExtra("intent_question_image_edit")) {
                this.fromQuestion = callIntent.getBooleanExtra("intent_question_image_edit",
                    true);
            }
        }

        this.density = getResources().getDisplayMetrics().density;

        // Folder for the saved composites, created here so saveImages can write into it.
        this.questionDir = new File(QubeUtils.getExternalDir(
            this).getAbsolutePath() + "/mega_qube" + "/question");

        this.questionDir.mkdirs();

        DisplayMetrics metrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        this.thumbImages[0] = (ImageView) findViewById(R.id.iv_thumb_image_01);
        this.thumbImages[1] = (ImageView) findViewById(R.id.iv_thumb_image_02);
        this.thumbImages[2] = (ImageView) findViewById(R.id.iv_thumb_image_03);
        this.thumbImages[3] = (ImageView) findViewById(R.id.iv_thumb_image_04);
        this.thumbImages[4] = (ImageView) findViewById(R.id.iv_thumb_image_05);

        this.thumbAddIcons[0] = (ImageView) findViewById(R.id.iv_thumb_add_01);
        this.thumbAddIcons[1] = (ImageView) findViewById(R.id.iv_thumb_add_02);
        this.thumbAddIcons[2] = (ImageView) findViewById(R.id.iv_thumb_add_03);
        this.thumbAddIcons[3] = (ImageView) findViewById(R.id.iv_thumb_add_04);
        this.thumbAddIcons[4] = (ImageView) findViewById(R.id.iv_thumb_add_05);

        this.thumbDeleteIcons[0] = (ImageView) findViewById(R.id.iv_thumb_del_01);
        this.thumbDeleteIcons[1] = (ImageView) findViewById(R.id.iv_thumb_del_02);
        this.thumbDeleteIcons[2] = (ImageView) findViewById(R.id.iv_thumb_del_03);
        this.thumbDeleteIcons[3] = (ImageView) findViewById(R.id.iv_thumb_del_04);
        this.thumbDeleteIcons[4] = (ImageView) findViewById(R.id.iv_thumb_del_05);

        // Filled slots get a thumbnail and an overlay; overlays made here get their pen and size
        // from selectPen(0) at the end of onCreate.
        for (int i = 0; i < 5; i++) {
            this.thumbImages[i].setOnClickListener(this.thumbClickListener);
            this.thumbDeleteIcons[i].setOnClickListener(this.deleteClickListener);

            if (i < this.imageUris.size()) {
                RequestOptions defaultOptions = new RequestOptions()
                                                    .transforms(new CenterCrop(),
                                                        new RoundedCorners((int) (3 * this.density)));

                Glide
                    .with(this)
                    .load(getImageUri(i))
                    .apply(defaultOptions)
                    .into(this.thumbImages[i]);

                this.thumbAddIcons[i].setVisibility(View.GONE);
                this.thumbDeleteIcons[i].setVisibility(View.VISIBLE);

                DrawingView drawingView = new DrawingView(this, null);

                drawingView.setLayoutParams(
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                drawingView.setEventListener(this.drawListener);
                this.drawingViews.add(drawingView);
            }
        }

        // Needs at least one image from the intent, since get(0) on an empty list throws
        // IndexOutOfBoundsException.
        this.currentIndex = 0;

        this.drawFrame = (FrameLayout) findViewById(R.id.fl_draw_frame);
        this.drawFrameReal = (RelativeLayout) findViewById(R.id.rl_draw_frame_real);
        this.drawingContainer = (FrameLayout) findViewById(R.id.fl_drawing_view);
        this.drawingContainer.addView(this.drawingViews.get(this.currentIndex));
        this.glideOptions = new RequestOptions();
        // Integer.MIN_VALUE is Glide's original-size value, so images load at source size and not
        // at the view size; software bitmaps are kept because a hardware bitmap cannot be drawn
        // into the drawing cache that saveDrawing reads.
        this.glideOptions = this.glideOptions.override(Integer.MIN_VALUE).disallowHardwareConfig();

        this.previewImage = (ImageView) findViewById(R.id.iv_back_image);
        ViewTreeObserver viewTreeObserver;

        viewTreeObserver = this.previewImage.getViewTreeObserver();
        // Registered before the first load, so the preview is scaled to the frame as soon as the
        // image arrives.
        viewTreeObserver.addOnGlobalLayoutListener(this.layoutListener);

        showCurrentImage();

        this.drawButtonFrame = (LinearLayout) findViewById(R.id.ll_draw_btn_frame);

        // Three eighths of the screen width minus half of 171 dp, clamped at 0. Example: 1080 px
        // at density 3 gives 405 - 256.5, so 148 px, used as the right margin of the draw toolbar.
        int menuLeft = (int) (((metrics.widthPixels / 8) * 3) - (TypedValue.applyDimension(1,
            171f, metrics) / 2f));

        if (menuLeft < 0) {
            menuLeft = 0;
        }

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) drawButtonFrame.getLayoutParams();

        layoutParams.rightMargin = menuLeft;
        drawButtonFrame.setLayoutParams(layoutParams);

        this.penSizeFrame = (LinearLayout) findViewById(R.id.ll_draw_size_frame);
        this.eraserSizeFrame = (LinearLayout) findViewById(R.id.ll_eraser_size_frame);

        this.penButtons[0] = (ImageButton) findViewById(R.id.btn_draw_red);
        this.penButtons[1] = (ImageButton) findViewById(R.id.btn_draw_blue);
        this.penButtons[2] = (ImageButton) findViewById(R.id.btn_draw_black);
        this.penButtons[3] = (ImageButton) findViewById(R.id.btn_draw_highlighter);
        this.penButtons[4] = (ImageButton) findViewById(R.id.btn_draw_eraser);

        this.penSizeButtons[0] = (ImageButton) findViewById(R.id.btn_draw_size_1);
        this.penSizeButtons[1] = (ImageButton) findViewById(R.id.btn_draw_size_2);
        this.penSizeButtons[2] = (ImageButton) findViewById(R.id.btn_draw_size_3);
        this.penSizeButtons[3] = (ImageButton) findViewById(R.id.btn_draw_size_4);
        this.penSizeButtons[4] = (ImageButton) findViewById(R.id.btn_draw_size_5);

        this.eraserSizeButtons[0] = (ImageButton) findViewById(R.id.btn_eraser_size_1);
        this.eraserSizeButtons[1] = (ImageButton) findViewById(R.id.btn_eraser_size_2);
        this.eraserSizeButtons[2] = (ImageButton) findViewById(R.id.btn_eraser_size_3);

        findViewById(R.id.ibtn_close).setOnClickListener(this);
        findViewById(R.id.btn_image_crop).setOnClickListener(this);
        findViewById(R.id.btn_image_drawing).setOnClickListener(this);
        findViewById(R.id.btn_image_save).setOnClickListener(this);

        this.penButtons[0].setOnClickListener(this);
        this.penButtons[1].setOnClickListener(this);
        this.penButtons[2].setOnClickListener(this);
        this.penButtons[3].setOnClickListener(this);
        this.penButtons[4].setOnClickListener(this);

        this.penSizeButtons[0].setOnClickListener(this);
        this.penSizeButtons[1].setOnClickListener(this);
        this.penSizeButtons[2].setOnClickListener(this);
        this.penSizeButtons[3].setOnClickListener(this);
        this.penSizeButtons[4].setOnClickListener(this);

        this.eraserSizeButtons[0].setOnClickListener(this);
        this.eraserSizeButtons[1].setOnClickListener(this);
        this.eraserSizeButtons[2].setOnClickListener(this);

        // Runs after all overlays and buttons exist, because it updates every overlay and every
        // pen and size button.
        selectPen(0);
    }

    /**
     * Recycles every captured composite before the screen is destroyed; crop and output files on
     * disk are left in place.
     */
    @Override
    public void onDestroy() {
        for (int i = 0; i < imageUris.size(); i++) {
            if (editedBitmaps.get(i) != null) {
                editedBitmaps.get(i).recycle();
            }
        }

        super.onDestroy();
    }
}
