package net.garrafen.qube.Media;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import net.garrafen.qube.Master.M_AnswerChatActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.QubeHost;
import net.garrafen.qube.R;
import net.garrafen.qube.Student.S_ImageEditActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import server.Store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs G1-G7: camera, gallery, video picker, crop, image pager, video player and chat video, started as their callers start them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MediaJobsTest.ShadowYuvImage.class)
public class MediaJobsTest {
    /** The camera's frame encoder, which Robolectric lacks: the frame's luma as a grey JPEG. */
    @Implements(YuvImage.class)
    public static class ShadowYuvImage {
        /**
         * Robolectric injects the YuvImage being shadowed here, so compressToJpeg can read the
         * frame bytes the camera code handed it.
         */
        @RealObject YuvImage yuv;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream out) {
            // The first width*height bytes are read as one luma byte per pixel in row order, so
            // this assumes the rectangle starts at 0,0 and spans the frame's full width.
            int[] pixels = new int[rect.width() * rect.height()];
            for (int i = 0; i < pixels.length; i++) {
                // The & 255 turns a signed byte back into 0..255: the byte (byte) 200 is stored as
                // -56, and -56 & 255 gives 200 again, so each colour channel gets 200.
                pixels[i] = Color.rgb(yuv.getYuvData()[i] & 255, yuv.getYuvData()[i] & 255, yuv.getYuvData()[i] & 255);
            }
            // The JPEG is written with the caller's quality, and the method returns whatever
            // Bitmap.compress reports.
            return Bitmap.createBitmap(pixels, rect.width(), rect.height(), Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }

    /**
     * Set anew for each test in setUp and used by the helpers for the files folder, the content
     * resolver and the package manager.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        QubeHost.server();
        app = RuntimeEnvironment.getApplication();
        MemberSession.resetSession(app);
        // Grants storage, camera and audio up front, so no screen stops at a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Sleeps 510 ms of real time before each click, then runs the main looper, so work posted by
     * the click is done before the test reads the screen.
     */
    private static void tap(View view) throws Exception {
        Thread.sleep(510);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Writes a PNG whose left half is red and whose right half is blue. For 200x100, columns 0-99
     * are red and 100-199 blue, because clipRect limits the second drawColor to the right half.
     */
    private String photo(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        canvas.clipRect(width / 2, 0, width, height);
        canvas.drawColor(Color.BLUE);
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return "file://" + file.getPath();
    }

    /**
     * Builds CameraActivity for the given media type after registering camera 0 with orientation
     * 90 and declaring the camera feature, which the screen needs before it can open a camera.
     */
    private Activity camera(int mediaType, Intent intent) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Activity screen = Robolectric.buildActivity(CameraActivity.class, intent.putExtra("intent_camera_media_type", mediaType)).setup().get();
        // Runs the setup work posted during launch before the fake surface is announced.
        ShadowLooper.idleMainLooper();
        // A Surface and a proxy SurfaceHolder that answers only getSurface, returning null for
        // every other method, are enough for the preview to be handed a surface.
        Surface surface = ReflectionHelpers.callConstructor(Surface.class);
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
        ((ShadowSurfaceView) shadowOf((View) screen.findViewById(R.id.surfaceView))).getFakeSurfaceHolder().getCallbacks()
                .forEach(callback -> callback.surfaceChanged(holder, 0, 320, 298));
        // Each callback registered on the surface view's fake holder has already been told the
        // surface changed to 320x298, so the preview is running when the screen is returned.
        return screen;
    }

    /**
     * Reaches the device camera through the third child of ll_camera_view and its private field
     * camera, so this depends on that child order and field name.
     */
    private static Camera deviceCamera(Activity screen) {
        Object preview = ((android.view.ViewGroup) screen.findViewById(R.id.ll_camera_view)).getChildAt(2);
        return ReflectionHelpers.getField(preview, "camera");
    }

    /** G1: a photo taken on the back camera comes back upright. */
    @Test
    public void g1CameraTakesAPhoto() throws Exception {
        // Media type 1 asks the camera screen for a photo.
        Activity screen = camera(1, new Intent(app, CameraActivity.class));
        Camera.Size size = deviceCamera(screen).getParameters().getPreviewSize();
        // A preview frame holds width*height luma bytes plus half as many chroma bytes, hence the
        // factor of 3/2.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Only the first half of the luma plane is set to 200, so the top half of the frame is
        // bright and the bottom half is black.
        Arrays.fill(frame, 0, size.width * size.height / 2, (byte) 200);
        shadowOf(deviceCamera(screen)).invokePreviewCallback(frame);
        tap(screen.findViewById(R.id.ibtn_camera_capture));

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Bitmap saved = BitmapFactory.decodeFile(shadowOf(screen).getResultIntent().getStringExtra("intent_camera_image_path").substring(7));
        // Width and height come back swapped, because the 90-degree orientation turns the frame
        // upright.
        assertEquals(size.height + "x" + size.width, saved.getWidth() + "x" + saved.getHeight());
        // After the turn the bright top half lies on the right: the top-right pixel is bright and
        // the top-left pixel is dark.
        assertTrue(Color.red(saved.getPixel(saved.getWidth() - 1, 0)) > 150);
        assertTrue(Color.red(saved.getPixel(0, 0)) < 50);
    }

    /** G1: a video recorded on the back camera comes back as its file. */
    @Test
    public void g1CameraRecordsAVideo() throws Exception {
        // The device's 480p recording profile, which the camera screen records with.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_480P,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 12000000, 30, 720, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 2));
        // Media type 2 asks for a video, and the 480p profile added just above lets recording
        // start.
        Activity screen = camera(2, new Intent(app, CameraActivity.class));
        Camera device = deviceCamera(screen);
        tap(screen.findViewById(R.id.ibtn_camera_capture));
        // The first tap starts recording, which leaves the camera unlocked for the recorder, and
        // the timer resets to 00:00.
        assertFalse(shadowOf(device).isLocked());
        assertEquals("00:00", ((TextView) screen.findViewById(R.id.tv_timer)).getText().toString());
        // The second tap stops recording and finishes the screen with the file path.
        tap(screen.findViewById(R.id.ibtn_camera_capture));

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getStringExtra("intent_camera_video_path").matches("file://.*/mega_qube/video_[0-9]+\\.mp4"));
        // Once the video is returned, the screen has released the camera.
        assertTrue(shadowOf(device).isReleased());
    }

    /** G1: a recording that can't start (no recording profile on this device) runs no timer and returns no video. */
    @Test
    public void g1ARecordingThatCannotStartReturnsNoVideo() throws Exception {
        // No camcorder profile is added here, unlike the recording test, so recording can't start.
        Activity screen = camera(2, new Intent(app, CameraActivity.class));
        tap(screen.findViewById(R.id.ibtn_camera_capture));
        // The timer stays empty because the recording never starts.
        assertEquals("", ((TextView) screen.findViewById(R.id.tv_timer)).getText().toString());
        tap(screen.findViewById(R.id.ibtn_camera_capture));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    private String media(Uri table, String folder, String name, long added, long duration) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // The duration is written to both SIZE and DURATION; only the video grid shows the
        // duration.
        values.put(MediaStore.MediaColumns.SIZE, duration);
        values.put(MediaStore.Video.VideoColumns.DURATION, duration);
        Uri row = app.getContentResolver().insert(table, values);
        values.clear();
        values.put(MediaStore.MediaColumns.DATE_ADDED, added);
        // DATE_ADDED is written by a separate update after the insert.
        app.getContentResolver().update(row, values, null, null);
        try (Cursor cursor = app.getContentResolver().query(row, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            return "file://" + cursor.getString(0);
        }
    }

    /**
     * Runs the looper before the click so the grid's items exist as children, then again so the
     * click's work completes. The position also serves as the item id.
     */
    private static void pick(GridView grid, int position) throws Exception {
        ShadowLooper.idleMainLooper();
        grid.performItemClick(grid.getChildAt(position), position, position);
        ShadowLooper.idleMainLooper();
    }

    /** G2: the gallery takes at most the number of images asked, in the order picked. */
    @Test
    public void g2GalleryPicksAtMostTheNumberAsked() throws Exception {
        // Dates 100 down to 95 make p0 the newest, and the grid's positions follow paths[i], as
        // the expected order at the end shows.
        String[] paths = new String[6];
        for (int i = 0; i < 6; i++) {
            paths[i] = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/", "p" + i + ".jpg", 100 - i, 0);
        }
        Activity screen = Robolectric.buildActivity(GalleryGridActivity.class, new Intent(app, GalleryGridActivity.class)
                .putExtra("intent_gallery_select_max_count", 5).putExtra("intent_photo_result_set", false)).setup().get();
        GridView grid = screen.findViewById(R.id.gv_gallery_image_gridview);
        // The five allowed picks take positions 4, 0, 1, 2 and 3; the sixth pick at position 5
        // goes over the limit and brings up the dialog.
        for (int i : new int[]{4, 0, 1, 2, 3, 5}) {
            pick(grid, i);
        }
        assertEquals("더 이상 선택할 수 없습니다.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString());
        // Position 4 was picked first, so its badge reads 1.
        assertEquals("1", ((TextView) grid.getChildAt(4).findViewById(R.id.tv_gallery_item_check)).getText().toString());
        // With intent_photo_result_set false, saving starts the image editor with the picked paths
        // in the order they were picked.
        tap(screen.findViewById(R.id.tv_btn_save));

        Intent editor = shadowOf(screen).getNextStartedActivity();
        assertEquals(S_ImageEditActivity.class.getName(), editor.getComponent().getClassName());
        assertArrayEquals(new String[]{paths[4], paths[0], paths[1], paths[2], paths[3]}, editor.getStringArrayExtra("intent_gallery_image_path_list"));
    }

    /** G2: a gallery asked for one image gives it back at the first tap. */
    @Test
    public void g2GalleryForOneImageReturnsTheFirstPick() throws Exception {
        String path = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/", "id.jpg", 100, 0);
        Activity screen = Robolectric.buildActivity(GalleryGridActivity.class, new Intent(app, GalleryGridActivity.class)
                .putExtra("intent_gallery_select_max_count", 1)).setup().get();
        pick(screen.findViewById(R.id.gv_gallery_image_gridview), 0);
        // Lets delayed main-looper work run for 100 ms, after which the one-image gallery has
        // finished with its result.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertArrayEquals(new String[]{path}, shadowOf(screen).getResultIntent().getStringArrayExtra("intent_gallery_image_path_list"));
    }

    /** G3: a video picked in a folder of the video grid goes back with its length. */
    @Test
    public void g3VideoGridPicksAVideoOfAFolder() throws Exception {
        // a.mp4 is in DCIM/Camera; b.mp4 and c.mp4 share the Movies folder, with b.mp4 added
        // later.
        media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/", "a.mp4", 300, 5000);
        media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/", "b.mp4", 200, 65000);
        String picked = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/", "c.mp4", 100, 3725000);
        Activity screen = Robolectric.buildActivity(VideoGridActivity.class, new Intent(app, VideoGridActivity.class)
                .putExtra("intent_qcc_write_video_url", true)).setup().get();
        ShadowLooper.idleMainLooper();
        Spinner folders = screen.findViewById(R.id.sp_sort_type);
        // Index 2 of the folder spinner is Movies, the folder selected next.
        assertEquals("Movies", folders.getAdapter().getItem(2));
        folders.setSelection(2);
        GridView grid = screen.findViewById(R.id.gv_gallery_image_gridview);
        // Inside Movies, b.mp4 (added at 200) comes before c.mp4 (added at 100), so position 1 is
        // c.mp4.
        pick(grid, 1);
        // c.mp4's 3725000 ms is 3725 s, which is 1 h 2 min 5 s, shown as 1:02:05.
        assertEquals("1:02:05", ((TextView) grid.getChildAt(1).findViewById(R.id.tv_video_time)).getText().toString());
        tap(screen.findViewById(R.id.tv_btn_save));

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(picked, shadowOf(screen).getResultIntent().getStringExtra("intent_qcc_write_video_url"));
        assertEquals("1:02:05", shadowOf(screen).getResultIntent().getStringExtra("intent_qcc_write_video_time"));
    }

    /** G4: the crop rectangle and the rotation reach the saved image. */
    @Test
    public void g4CropSavesTheRectangleTurnedAsAsked() throws Exception {
        // The 200x100 source with 90 degrees asked is turned into a 100x200 image before it is
        // cropped.
        Activity screen = Robolectric.buildActivity(CropImageActivity.class, new Intent(app, CropImageActivity.class)
                .putExtra("intent_image_path", photo("crop.png", 200, 100)).putExtra("intent_image_degrees", 90)).setup().get();
        ShadowLooper.idleMainLooper();
        View crop = screen.findViewById(R.id.cropImageView);
        // Draws the crop view once onto a scratch bitmap so its drawing code has run before any
        // touch arrives.
        crop.draw(new Canvas(Bitmap.createBitmap(crop.getWidth(), crop.getHeight(), Bitmap.Config.ARGB_8888)));
        // scale is the factor that fits the turned 100x200 image into the view, and right and
        // bottom are that image's lower-right corner in view coordinates once it is centred.
        float scale = Math.min(crop.getWidth() / 100f, crop.getHeight() / 200f);
        float right = (crop.getWidth() + 100 * scale) / 2, bottom = (crop.getHeight() + 200 * scale) / 2;
        // Presses at that corner, drags it up by 100 image pixels and lifts, leaving a 100x100
        // crop at the top of the turned image.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}}) {
            crop.dispatchTouchEvent(MotionEvent.obtain(0, 0, step[0], right, bottom - step[1] * scale, 0));
        }
        tap(screen.findViewById(R.id.ibtn_save));

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Bitmap saved = BitmapFactory.decodeFile(Uri.parse(shadowOf(screen).getResultIntent().getStringExtra("intent_image_path")).getPath());
        assertEquals("100x100", saved.getWidth() + "x" + saved.getHeight());
        // The pixel at 50,90 must be red, the colour of the source's left half.
        assertTrue(Color.red(saved.getPixel(50, 90)) > 200 && Color.blue(saved.getPixel(50, 90)) < 50);
    }

    /**
     * Joins the title bar's title and date with a bar, so one assertion checks both.
     */
    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.tv_title_bar_title)).getText() + "|" + ((TextView) screen.findViewById(R.id.tv_title_bar_date)).getText();
    }

    /** G5: the image pager pages through a chat's images and opens a QCC image link. */
    @Test
    public void g5ImagePagerPagesThroughAChatsImagesAndOpensAQccLink() throws Exception {
        // position 1 opens the pager on the second image, with that image's name and date in the
        // title bar.
        Activity screen = QubeHost.launch(ImageViewActivity.class, new Intent(app, ImageViewActivity.class)
                .putExtra("pathList", new String[]{photo("a.png", 40, 30), photo("b.png", 30, 40)}).putExtra("dateList", new String[]{"월요일", "화요일"})
                .putExtra("imageProfileNameList", new String[]{"최수학 마스터", "이서연 학생"}).putExtra("position", 1));
        ViewPager pager = screen.findViewById(R.id.viewpager_image);
        assertEquals(2, pager.getChildCount());
        assertEquals("이서연 학생|화요일", title(screen));
        pager.setCurrentItem(0);
        assertEquals("최수학 마스터|월요일", title(screen));

        // The QCC link's images are taken from the session's category names, so the two paths set
        // here are the post's images.
        MemberSession.getInstance().setCategoryNames(new java.util.ArrayList<>(Arrays.asList(photo("c.png", 40, 30), photo("d.png", 40, 30))));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("qube://qcc_image?title=%EB%A1%9C%EA%B7%B8%20%ED%95%A8%EC%88%98&idx=1"));
        assertEquals(ImageViewActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        screen = QubeHost.launch(ImageViewActivity.class, link);
        // idx=1 opens the second image, and the title parameter, decoded, becomes the title bar
        // text.
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.viewpager_image)).getCurrentItem());
        assertEquals("로그 함수", ((TextView) screen.findViewById(R.id.tv_title_bar_title)).getText().toString());
        // A QCC link to an image past the post's last one opens on the first image, without a crash.
        screen = QubeHost.launch(ImageViewActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("qube://qcc_image?title=%EB%A1%9C%EA%B7%B8&idx=5")));
        // idx=5 is past the two images, so the pager opens on item 0.
        assertEquals(0, ((ViewPager) screen.findViewById(R.id.viewpager_image)).getCurrentItem());
        assertEquals("로그", ((TextView) screen.findViewById(R.id.tv_title_bar_title)).getText().toString());
    }

    /** G6: a video plays in the WebView and its page may take the full screen. */
    @Test
    public void g6VideoPlaysFullScreenInAWebView() throws Exception {
        // The URL the app itself builds for a video key, so the test checks that this exact URL is
        // the one loaded.
        String url = net.garrafen.qube.network.ApiHelper.getBratetixPlayUrl("vkey1");
        Activity screen = QubeHost.launch(VideoPlayActivity.class, new Intent(app, VideoPlayActivity.class).putExtra("intent_video_play_url", url));
        WebView web = screen.findViewById(R.id.wv_web_main);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // A one-element array, because the lambda below can't assign to a local variable.
        boolean[] hidden = {false};
        View video = new View(screen);
        // Calling the chrome client's show hook directly stands in for the page asking for full
        // screen.
        shadowOf(web).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(video.isAttachedToWindow());
        // Hiding clears the full-screen flag, detaches the video view and calls the callback given
        // at show time.
        shadowOf(web).getWebChromeClient().onHideCustomView();
        assertEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertFalse(video.isAttachedToWindow());
        assertTrue(hidden[0]);
    }

    /**
     * Seeds a question for member 10002 with an empty dtl, so the first answer sent is dtl entry
     * 0. The key comes from the store's private next method and the row goes straight into its
     * private db object, both reached by reflection.
     */
    private Activity answerChat() throws Exception {
        Store store = QubeHost.server().store();
        String key = String.valueOf((long) ReflectionHelpers.callInstanceMethod(store, "next",
                ClassParameter.from(String.class, "question"), ClassParameter.from(String.class, "questions")));
        ((JSONObject) ReflectionHelpers.getField(store, "db")).getJSONObject("questions").put(key, new JSONObject("{mem_key:'10002',TargetFlg:'1',"
                + "DomCode:'5',DomName:'영어',SubCode:'',SubName:'',QstCnt:1,EnterDt:0,QstFlg:'N',Star:'',HashTag:'',Singo:'N',PubYN:'Y',HitNum:0,del:'',"
                + "imgs:[],dtl:[],QstText:'영작 좀 봐주세요.'}").put("QuestionKey", key).put("RegDt", System.currentTimeMillis()));
        // Logs in as master1 before the chat opens, so the chat is seen by the answering master.
        QubeHost.logIn(QubeHost.start(), "master1", "pass1234");
        return QubeHost.launch(M_AnswerChatActivity.class, new Intent(app, M_AnswerChatActivity.class).putExtra("intent_question_key", key));
    }

    /**
     * Opens the input menu and taps one media button, then feeds the started picker's request back
     * as RESULT_OK with the given result. Returns that request so a caller can check its extras.
     */
    private static Intent answer(Activity chat, int button, Intent result) throws Exception {
        tap(chat.findViewById(R.id.ibtn_input_more));
        tap(chat.findViewById(button));
        Intent asked = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(asked, Activity.RESULT_OK, result);
        QubeHost.follow(chat);
        return asked;
    }

    private JSONArray sendVideo(Activity chat) throws Exception {
        File file = new File(app.getFilesDir(), "video.mp4");
        // Writes a 64-byte file that starts with an MP4 mvhd box: size 64, the type, version and
        // flags, creation and modification times, a timescale of 1000 and a duration of 65000. At
        // 1000 units a second that gives 65 s, shown later as 1:05.
        Files.write(file.toPath(), ByteBuffer.allocate(64).putInt(64).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(65000).array());
        // The video button starts the camera in media type 2, the video mode.
        assertEquals(2, answer(chat, R.id.btn_media_video, new Intent().putExtra("intent_camera_video_path", "file://" + file.getPath()))
                .getIntExtra("intent_camera_media_type", 0));
        return QubeHost.server().store().question(chat.getIntent().getStringExtra("intent_question_key")).getJSONArray("dtl");
    }

    /**
     * Returns the first chat row that has a video progress view and a visible image frame, or null
     * when no such row is laid out.
     */
    private static View videoRow(Activity chat) {
        RecyclerView list = chat.findViewById(R.id.rv_chat_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.rl_chat_video_progress) != null
                    && list.getChildAt(i).findViewById(R.id.fl_chat_image_frame).getVisibility() == View.VISIBLE) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static JSONObject hostVideos() throws Exception {
        // optJSONObject returns null when the store's dump has no videos object.
        return new JSONObject(QubeHost.server().store().dump()).optJSONObject("videos");
    }

    /** G7: a master's chat video is uploaded, converted and played. */
    @Test
    @Config(qualifiers = "+h1200dp")
    public void g7ChatVideoUploadsConvertsAndPlays() throws Exception {
        // The +h1200dp qualifier gives a taller screen, so more chat rows fit and exist as
        // children for videoRow to find.
        Activity chat = answerChat();
        JSONArray dtl = sendVideo(chat);
        String video = dtl.getJSONObject(0).getString("DngUrl");
        // The host holds the upload under the dtl entry's DngUrl, with all 64 bytes.
        assertEquals(64, hostVideos().getJSONObject(video).getInt("size"));
        // Right after upload the row shows its progress view, because the video is still
        // converting.
        assertEquals(View.VISIBLE, videoRow(chat).findViewById(R.id.rl_chat_video_progress).getVisibility());

        // Runs 60 s of main-looper time so the chat's pending work can run and pick up the
        // converted video.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        QubeHost.follow(chat);
        View row = videoRow(chat);
        assertEquals(View.GONE, row.findViewById(R.id.rl_chat_video_progress).getVisibility());
        assertEquals("1:05", ((TextView) row.findViewById(R.id.tv_chat_video_play_time)).getText().toString());
        tap(row.findViewById(R.id.fl_chat_image_frame));
        Activity player = QubeHost.follow(chat);
        assertTrue(player instanceof VideoPlayActivity);
        // The player is sent to the host's /bratetix/v/ address for that video key.
        assertEquals(QubeHost.server().baseUrl() + "/bratetix/v/" + video, shadowOf((WebView) player.findViewById(R.id.wv_web_main)).getLastLoadedUrl());
    }

    /** G7: a converting chat video is deleted from the host and the chat. */
    @Test
    @Config(qualifiers = "+h1200dp")
    public void g7ChatVideoIsDeletedWhileConverting() throws Exception {
        Activity chat = answerChat();
        String video = sendVideo(chat).getJSONObject(0).getString("DngUrl");
        // Tapping the progress view while the video converts asks whether to delete it.
        tap(videoRow(chat).findViewById(R.id.rl_chat_video_progress));
        assertEquals("변환 중인 동영상을 삭제할까요?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString());
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.bt_positive));
        QubeHost.follow(chat);

        assertFalse(hostVideos().has(video));
        // Deleting removes the video from the host and the answer from the question's dtl, so the
        // dtl is empty again.
        assertEquals(0, QubeHost.server().store().question(chat.getIntent().getStringExtra("intent_question_key")).getJSONArray("dtl").length());
        assertEquals(null, videoRow(chat));
    }

    /** A photo larger than 2160 px each way is halved before upload, a smaller side keeps it whole. */
    @Test
    public void photosLargerThan2160EachWayAreHalvedBeforeUpload() throws Exception {
        Activity chat = answerChat();
        answer(chat, R.id.btn_media_gallery, new Intent().putExtra("intent_gallery_image_path_list",
                new String[]{photo("big.png", 2170, 2162), photo("wide.png", 2170, 1000)}));
        JSONArray dtl = QubeHost.server().store().question(chat.getIntent().getStringExtra("intent_question_key")).getJSONArray("dtl");
        String[] sizes = new String[2];
        for (int i = 0; i < 2; i++) {
            // Each upload is read back from its stored image URL and decoded to measure the size
            // actually sent.
            try (InputStream in = new URL(dtl.getJSONObject(i).getJSONArray("imgs").getString(0)).openStream()) {
                Bitmap sent = BitmapFactory.decodeStream(in);
                sizes[i] = sent.getWidth() + "x" + sent.getHeight();
            }
        }
        assertArrayEquals(new String[]{"1085x1081", "2170x1000"}, sizes);
    }
}
