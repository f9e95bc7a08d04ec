/*
 * Lets the user pick one video from external storage, grouped by folder, and either hand it back
 * to the caller or open the write screen with it. onCreate checks storage permissions, sets up the
 * folder spinner and the grid, clears the shared VideoListStore and starts VideoLoadTask; the
 * task's handler message reaches onVideoListLoaded, which fills the folder names and shows all
 * videos. Spinner position 0 means all videos and position n means store folder n - 1. Grid
 * positions become store indexes through that folder's video index list.
 */
package net.garrafen.qube.Media;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.caldeza.utility.SquareImageView;
import com.caldeza.utility.VideoListStore;
import com.caldeza.utility.VideoListStore.VideoFolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.garrafen.qube.AppUtils;
import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.Master.M_QccWriteActivity;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.WebView.WebViewActivity;

public class VideoGridActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Backs the spinner adapter; entry 0 is the all-videos label, so each later entry is one place
     * ahead of its store folder.
     */
    private ArrayList<String> folderNames = new ArrayList<>();
    private ArrayAdapter<String> folderAdapter;
    private GridView gridView;
    private VideoGridAdapter gridAdapter;
    /**
     * Holds grid positions, not store indexes, and at most one of them because toggleSelection
     * clears before adding.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<>();
    /**
     * A quarter of the screen width in pixels, used to cap thumbnail size.
     */
    private int columnWidth;
    /**
     * The spinner position last passed to selectFolder; submitSelectedVideo reads it to map the
     * selection back to a store index.
     */
    private int folderIndex = 0;
    /**
     * True when the caller wants the chosen video returned as a result instead of opening the
     * write screen.
     */
    private boolean pickMode = false;

    /**
     * Maps grid positions to store indexes: with filteredPositions null a position is the store
     * index itself, otherwise filteredPositions.get(position) is.
     */
    public class VideoGridAdapter extends BaseAdapter {
        private ArrayList<Integer> filteredPositions = new ArrayList<>();
        /**
         * Parallel lists from the store, indexed by store index; reloadData reads them again so
         * the adapter sees what the store holds after loading.
         */
        private ArrayList<String> paths = VideoListStore.getInstance().getVideoUrls();
        private ArrayList<Long> durations = VideoListStore.getInstance().getVideoDurations();

        VideoGridAdapter() {
        }

        void reloadData() {
            paths = VideoListStore.getInstance().getVideoUrls();
            durations = VideoListStore.getInstance().getVideoDurations();
        }

        void setFilteredPositions(ArrayList<Integer> positions) {
            filteredPositions = positions;
        }

        @Override
        public int getCount() {
            // With no filter every stored video is counted.
            if ( filteredPositions == null ) {
                return paths.size();
            }
            else {
                return filteredPositions.size();
            }
        }

        @Override
        public Object getItem(int i) {
            // Nothing is returned here; the grid click listener uses only the position.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup group) {
            ViewHolder holder;

            // A recycled view keeps its ViewHolder in the tag, so the child views are looked up
            // only when a cell is first inflated.
            if ( view == null ) {
                view = getLayoutInflater().inflate(R.layout.gallery_item_in_grid_video,
                        group, false);

                holder = new ViewHolder();
                holder.thumbnail = (SquareImageView)view.findViewById(R.id.iv_gallery_item_image);
                // Caps the thumbnail to one column width.
                holder.thumbnail.setMaxHeight(columnWidth);
                holder.thumbnail.setMaxWidth(columnWidth);

                holder.checkFrame = (ImageView)view.findViewById(R.id.iv_gallery_item_check_frame);
                holder.timeText = (TextView)view.findViewById(R.id.tv_video_time);
                view.setTag(holder);
            }
            else {
                holder = (ViewHolder)view.getTag();
            }

            // The check frame shows only for the selected grid position in the current folder's
            // listing.
            if (selectedPositions.indexOf(position) > -1 ) {
                holder.checkFrame.setVisibility(View.VISIBLE);
            }
            else {
                holder.checkFrame.setVisibility(View.GONE);
            }

            String url;
            long duration;

            // For a folder whose index list is [3, 7], grid position 1 shows store entry 7's
            // thumbnail and duration.
            if ( filteredPositions != null ) {
                url = paths.get(filteredPositions.get(position));
                duration = durations.get(filteredPositions.get(position));
            }
            else {
                url = paths.get(position);
                duration = durations.get(position);
            }

            Glide.with(VideoGridActivity.this).load(url)
                    .apply(RequestOptions.centerCropTransform())
                    .into(holder.thumbnail);
            holder.timeText.setText(QubeUtils.formatDuration(duration));

            return view;
        }
    }

    /**
     * Holds the activity weakly so a pending message does not keep a finished activity alive; if
     * the activity is gone the message is dropped.
     */
    static class MessageHandler extends Handler {
        private final WeakReference<VideoGridActivity> activityRef;

        MessageHandler(VideoGridActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoGridActivity activity = activityRef.get();
            if (activity != null)
                activity.onVideoListLoaded(msg);
        }
    }

    static class ViewHolder {
        SquareImageView thumbnail;
        ImageView checkFrame;
        TextView timeText;
    }

    /**
     * Acts only on the "end_success" result that VideoLoadTask sends. Each folder's name is the
     * text after its last '/', so "/storage/emulated/0/DCIM/Camera" becomes "Camera". The
     * all-videos label is inserted at index 0 after the loop so spinner position n lines up with
     * store folder n - 1.
     */
    private void onVideoListLoaded(Message msg) {
        if (msg.getData().getString("result").equals("end_success")) {
            selectedPositions.clear();

            ArrayList<VideoFolder> storedFolders = VideoListStore.getInstance().getFolders();

            for ( VideoFolder folder : storedFolders ) {
                String folderPath = folder.getPath();

                folderNames.add(
                        folderPath.substring(folderPath.lastIndexOf('/') + 1, folderPath.length()));
            }

            folderNames.add(0, getString(R.string.qcc_video_folder_all));
            folderAdapter.notifyDataSetChanged();

            // 전체 목록을 보여준다.
            selectFolder(0);
        }
    }

    /**
     * Tapping the selected cell deselects it; tapping any other cell replaces the selection, so at
     * most one video is ever selected.
     */
    private void toggleSelection(int index) {
        int index_pos_in_selArray = selectedPositions.indexOf(index);

        if (index_pos_in_selArray > -1) {
            selectedPositions.remove(index_pos_in_selArray);
        }
        else {
            selectedPositions.clear();
            selectedPositions.add(index);
        }

        gridAdapter.notifyDataSetChanged();
    }

    /**
     * Selection is reset because its positions belong to the previous listing. The grid is
     * detached while the data and filter change and then reattached, so every cell is rebuilt from
     * the new data.
     */
    private void selectFolder(int index) {
        folderIndex = index;
        selectedPositions.clear();
        gridView.setAdapter(null);
        gridAdapter.reloadData();

        if ( index == 0 ) {
            gridAdapter.setFilteredPositions(null);
        }
        else {
            // Spinner index minus one gives the store folder, matching the label added at position
            // 0.
            VideoFolder targetFolder = VideoListStore.getInstance().getFolders().get(index - 1);
            gridAdapter.setFilteredPositions(targetFolder.getVideoIndexes());
        }

        gridView.setAdapter(gridAdapter);
    }

    // grid에서 비디오 항목이 선택되었을 때 해당 비디오의 처리
    private void submitSelectedVideo() {
        int imageCount = selectedPositions.size();

        // With nothing selected the button does nothing.
        if (imageCount > 0) {
            ArrayList<String> videoUrl = VideoListStore.getInstance().getVideoUrls();
            ArrayList<Long> videoTime = VideoListStore.getInstance().getVideoDurations();
            ArrayList<Long> videoSize = VideoListStore.getInstance().getVideoSizes();

            String selectedVideoUrl;
            String selectedVideoTime;
            int targetIndex;
            VideoFolder folder = null;

            if ( folderIndex > 0 ) {
                folder = VideoListStore.getInstance().getFolders().get(folderIndex - 1);
            }

            //TODO 필터링 되었을 때
            if ( folderIndex > 0 ) {
                // Translates the grid position the same way the adapter does: with folder indexes
                // [3, 7] and grid position 1, URL, duration and size all come from store index 7.
                selectedVideoUrl = videoUrl.get(folder.getVideoIndexes().get(selectedPositions.get(0)));
                selectedVideoTime = QubeUtils.formatDuration(
                        videoTime.get(folder.getVideoIndexes().get(selectedPositions.get(0))));
                targetIndex = folder.getVideoIndexes().get(selectedPositions.get(0));
            }
            //TODO 필터링되지 않았을 때
            else {
                // Without a folder filter the grid position is already the store index.
                selectedVideoUrl = videoUrl.get(selectedPositions.get(0));
                selectedVideoTime = QubeUtils.formatDuration(videoTime.get(selectedPositions.get(0)));
                targetIndex = selectedPositions.get(0);
            }

            // Goes ahead only when QubeUtils.isLowStorage returns true for the video's size;
            // otherwise the size error dialog is shown.
            if ( QubeUtils.isLowStorage(videoSize.get(targetIndex)) ) {
                // In pick mode the URL and formatted duration go back to the caller and this
                // screen closes; otherwise the write screen opens with request code 279.
                if ( pickMode ) {
                    Intent intent = new Intent();
                    intent.putExtra("intent_qcc_write_video_url", selectedVideoUrl);
                    intent.putExtra("intent_qcc_write_video_time", selectedVideoTime);
                    setResult(RESULT_OK, intent);
                    onBackPressed();
                }
                else {
                    Intent intent = new Intent(this, M_QccWriteActivity.class);
                    intent.putExtra("intent_qcc_write_or_modify", "write");
                    intent.putExtra("intent_qcc_video_or_column", "video");
                    intent.putExtra("intent_qcc_write_video_url", selectedVideoUrl);
                    intent.putExtra("intent_qcc_write_video_time", selectedVideoTime);
                    startActivityForResult(intent, 279);
                }
            }
            else {
                MessageDialog dialog = new MessageDialog();
                dialog.setMessageRes(R.string.qcc_video_size_error);

                // The positive button's handler is empty.
                dialog.setPositiveButton(R.string.confirm, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {}
                });

                dialog.show(getFragmentManager(), "");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // RESULT_OK is passed up only when the write screen returned it for request 279; this
        // activity finishes after any result.
        if ( requestCode == 279 && resultCode == RESULT_OK ) {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        superOnBackPressed();
    }

    private void superOnBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch ( view.getId() )
        {
            case R.id.tv_btn_save:
                submitSelectedVideo();
                break;

            case R.id.tv_btn_make_qcc:
                Intent intent = new Intent(VideoGridActivity.this, WebViewActivity.class);
                // Opens WebViewActivity with target 16 and leaves this activity on the stack.
                intent.putExtra("intent_webview_goto_target", 16);
                startActivity(intent);
                break;

            case R.id.ibtn_close:
                onBackPressed();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If either storage permission is denied the activity closes before any layout is set.
        String[] packagePermissions = new String[] {
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE
        };

        int numDeniedPermissions = AppUtils.getDeniedPermissions(this, packagePermissions).length;

        if ( numDeniedPermissions > 0 ) {
            finish();
            return;
        }

        setContentView(R.layout.activity_video_grid);

        Intent intent = getIntent();
        // pickMode comes from a boolean extra under the key intent_qcc_write_video_url; when that
        // extra is absent it stays false.
        if ( intent.hasExtra("intent_qcc_write_video_url") ) {
            pickMode = intent.getBooleanExtra("intent_qcc_write_video_url", false);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // For a 1080-pixel-wide screen each column is 270 pixels.
        columnWidth = metrics.widthPixels / 4;

        Spinner sortSpinner = (Spinner)findViewById(R.id.sp_sort_type);
        folderAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, folderNames);
        sortSpinner.setAdapter(folderAdapter);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Spinner position i is passed straight to selectFolder, so 0 shows all videos.
                selectFolder(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        gridView = (GridView)findViewById(R.id.gv_gallery_image_gridview);
        gridAdapter = new VideoGridAdapter();
        gridView.setAdapter(gridAdapter);
        gridView.setSelection(0);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The grid's position i, not a store index, is what gets toggled.
                toggleSelection(i);
            }
        });

        // Clearing the store first means onVideoListLoaded builds from this load's results only.
        VideoListStore.getInstance().clear();

        // MediaStore에서 비디오 목록을 비동기로 읽어온다.
        new VideoLoadTask(this, new MessageHandler(this)).execute();

        findViewById(R.id.tv_btn_save).setOnClickListener(this);
        findViewById(R.id.ibtn_close).setOnClickListener(this);
        findViewById(R.id.tv_btn_make_qcc).setOnClickListener(this);
    }
}
