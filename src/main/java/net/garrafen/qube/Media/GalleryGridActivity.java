/*
 * Shows the device's images in a grid, filtered by a folder spinner, and lets the user pick one or
 * several. Each onResume clears the shared VideoListStore and starts an ImageLoadTask. The task's
 * completion message comes back through WeakHandler to onLoadResult, which fills the folder names
 * once and rebuilds the grid for the current folder. Grid positions map to indices in the store's
 * image path list, either directly or through the folder's image indices. Taps collect positions
 * in tap order, and a single-pick mode submits immediately. submitSelection turns the positions
 * into paths and either returns them or passes them to S_ImageEditActivity, whose OK result is
 * forwarded back.
 */
package net.garrafen.qube.Media;

import android.Manifest;
import android.content.Context;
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
import com.caldeza.utility.ImageLoadTask;
import com.caldeza.utility.SquareImageView;
import com.caldeza.utility.VideoListStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.garrafen.qube.AppUtils;
import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.R;
import net.garrafen.qube.Student.S_ImageEditActivity;

public class GalleryGridActivity extends BaseActivity {

    /**
     * Grid adapter that reads paths straight from VideoListStore and draws selection badges from
     * the activity's selectedPositions.
     */
    public class GalleryGridAdapter extends BaseAdapter {

        private ArrayList<String> imagePaths = null;
        /**
         * When null, grid position N is imagePaths index N. Otherwise it holds the current
         * folder's indices into imagePaths.
         */
        private ArrayList<Integer> selectedIndices = new ArrayList<>();

        public GalleryGridAdapter(Context context) {

            imagePaths = VideoListStore.getInstance().getImagePaths();
        }

        /**
         * Re-reads the store's path list, so the grid reflects the most recent load.
         */
        public void reload(){

            imagePaths = VideoListStore.getInstance().getImagePaths();

             VideoListStore.getInstance().getFolders();
        }

        public void setSelectedIndices(ArrayList<Integer> indices){

            selectedIndices = indices;
        }
        @Override
        public int getCount() {

            // Counts every image for the "all" view, or only the folder's entries when a folder is
            // selected.
            if(selectedIndices == null) {
                return imagePaths.size();
            }
            else
                return selectedIndices.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            ViewHolder vh;

            // Rows are recycled through a ViewHolder tag. thumbSize is set in onCreate before this
            // adapter is created, so the size limits are valid here.
            if (view == null) {

                view = getLayoutInflater().inflate(R.layout.gallery_item_in_grid_image, viewGroup, false);

                vh = new ViewHolder();
                vh.image = (SquareImageView) view.findViewById(R.id.iv_gallery_item_image);
                vh.image.setMaxHeight(thumbSize);
                vh.image.setMaxWidth(thumbSize);

                vh.checkFrame = (ImageView) view.findViewById(R.id.iv_gallery_item_check_frame);
                vh.checkText = (TextView) view.findViewById(R.id.tv_gallery_item_check);

                view.setTag(vh);

            } else {
                vh = (ViewHolder) view.getTag();
            }

            // The badge shows the 1-based tap order. If selectedPositions is [7, 2], position 2
            // shows "2".
            int idx = selectedPositions.indexOf(position);
            if (idx > -1) {
                vh.checkFrame.setVisibility(View.VISIBLE);
                vh.checkText.setText(String.format("%d", idx + 1));
                vh.checkText.setVisibility(View.VISIBLE);

            } else {
                vh.checkFrame.setVisibility(View.GONE);
                vh.checkText.setVisibility(View.GONE);
            }
            String path = null;
            // In a folder the position is translated first: with selectedIndices [4, 9], position
            // 1 loads imagePaths.get(9).
            if(selectedIndices != null) {
                Integer videoIdx = selectedIndices.get(position);
                path = imagePaths.get(videoIdx);
            }
            else
                path = imagePaths.get(position);

            Glide.with(GalleryGridActivity.this)
                    .load(path)
                    .apply(RequestOptions.centerCropTransform())
                    .into(vh.image);

            return view;
        }
    }

    /**
     * Caches one grid cell's child views so recycled cells skip findViewById.
     */
    static class ViewHolder {

        SquareImageView image;
        ImageView checkFrame;
        TextView checkText;
    }


    private Spinner sortSpinner;
    private ArrayList<String> folderNames = new ArrayList<String>();

    private GridView gridView;
    private GalleryGridAdapter adapter;
    private int thumbSize;

    /**
     * Grid positions within the current folder view, kept in the order they were tapped.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<>();

    //기존에 선택된 갯수(추후 최대 선택 가능갯수와 비교해서 선택여부 결정)
    private int alreadySelectedCount = 0;

    private TextView saveButton;

    /**
     * 0 is the "all images" entry. Value k greater than 0 means getFolders().get(k - 1), matching
     * the spinner list where the "all" label is inserted at the front.
     */
    private int folderIndex = 0;
    /**
     * A value of 1 makes a tap submit at once; a value of 0 hides the save button.
     */
    private int maxSelectCount = 1;

    private boolean returnResult = true; // false 이면 이미지 편집 화면으로, true 이면 결과 반환

    private boolean questionImageEdit = false; // 問題 imageviewer選択時 setting値

    /**
     * Holds the activity only weakly, so a load message that arrives after the activity is gone is
     * dropped instead of touching it.
     */
    static class WeakHandler extends Handler
    {
        private final WeakReference<GalleryGridActivity> activityRef;
        WeakHandler(GalleryGridActivity activity)
        {
            activityRef = new WeakReference<GalleryGridActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            GalleryGridActivity activity = activityRef.get();
            if(activity != null)
            {
                activity.onLoadResult(msg);
            }
        }
    }

    private ImageLoadTask loadTask;

    private ArrayAdapter<String> folderAdapter;

    //**************선택된 항목 결정됨**************//
    private void submitSelection(){

        // With nothing selected, the save button does nothing.
        if(selectedPositions.size() <= 0)
            return;

        ArrayList<String> pathList = VideoListStore.getInstance().getImagePaths();

        VideoListStore.VideoFolder folder = null;
        // Positions are relative to the folder view, so a selected folder's index list is needed
        // to reach real paths.
        if(folderIndex > 0){
            folder = VideoListStore.getInstance().getFolders().get(folderIndex - 1);
        }

        String[] imageFiles = new String[selectedPositions.size()];
        for(int i=0;i<selectedPositions.size();i++){

            if(folderIndex > 0){
                // Example: folder indices [4, 9, 12] with selected position 2 gives
                // pathList.get(12).
                imageFiles[i] = pathList.get(folder.getImageIndices().get(selectedPositions.get(i)));
            }
            else{
                imageFiles[i] = pathList.get(selectedPositions.get(i));
            }
        }

        // The intent's "intent_photo_result_set" extra picks between returning the paths and
        // opening the editor.
        if(returnResult) {
            Intent intent = new Intent();
            intent.putExtra("intent_gallery_image_path_list", imageFiles);
            setResult(RESULT_OK, intent);
            finish();
        }
        else{

            Intent intent = new Intent(this, S_ImageEditActivity.class);
            intent.putExtra("intent_photo_result_type", 256);
            intent.putExtra("intent_photo_type", 256);
            intent.putExtra("intent_gallery_image_path_list", imageFiles);
            intent.putExtra("intent_question_image_edit", questionImageEdit);
            // The editor's outcome comes back in onActivityResult.
            startActivityForResult(intent, 256);

        }
    }

    private void toggleSelection(final int _position, View view) {

        ImageView iv = (ImageView) view.findViewById(R.id.iv_gallery_item_check_frame);
        TextView tv = (TextView) view.findViewById(R.id.tv_gallery_item_check);

        // Deselecting removes the entry, so later badges renumber. For example, removing 8 from
        // [3, 8, 5] makes position 5 show "2".
        int idx = selectedPositions.indexOf(_position);
        if (idx > -1)
            selectedPositions.remove(idx);
        else {



            // Single-pick mode shows the check on the tapped cell directly and submits after 100
            // ms so the mark is briefly visible. It returns before the adapter refresh and does
            // not consult alreadySelectedCount.
            if(maxSelectCount == 1){

                selectedPositions.add(_position);
                iv.setVisibility(View.VISIBLE);
                tv.setVisibility(View.VISIBLE);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        submitSelection();
                    }
                }, 100L);

                return;
            }

            //선택된 갯수와 이전에 선택된 갯수가 max select count보다 작으면
            if(selectedPositions.size() + alreadySelectedCount < maxSelectCount) {

                selectedPositions.add(_position);
            }
            else{

                MessageDialog dialog = new MessageDialog();
                dialog.setMessageRes(R.string.gallery_gridview_message_max_select);
                dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClick() {

                    }
                });
                dialog.show(getFragmentManager(), "");

                return;
            }
        }

        // Redraws every cell so all badge numbers reflect the updated order.
        adapter.notifyDataSetChanged();

    }

    private void onLoadResult(Message msg){

        Bundle bundle = msg.getData();
        String result = bundle.getString("result");
        // Only an "end_success" result is acted on; any other result leaves the screen unchanged.
        if(result.equals("end_success") == false){

        }
        else{

            // Folder names are built only while the list is empty, so later reloads keep the first
            // list. Each name is the last path segment, e.g. "/storage/DCIM/Camera" becomes
            // "Camera".
            if(folderNames.size() <= 0) {

                for(VideoListStore.VideoFolder folder : VideoListStore.getInstance().getFolders()){

                    String path = folder.getPath();
                    folderNames.add(path.substring(path.lastIndexOf('/') + 1));
                }

                folderNames.add(0, getString(R.string.gallery_gridview_folder_all));

                folderAdapter.notifyDataSetChanged();
            }

            // Re-applies the current folder so the grid picks up the freshly loaded paths.
            selectFolder(folderIndex);
        }
    }

    private void selectFolder(int index){

        // Selected positions only mean something within one folder, so they are cleared when the
        // folder changes. Re-selecting the same folder keeps them.
        if(folderIndex != index){

            selectedPositions.clear();
            folderIndex = index;
        }

        // The adapter is detached while its data is swapped and then re-attached, making the grid
        // rebuild from scratch.
        gridView.setAdapter(null);
        adapter.reload();

        if(index == 0)
            adapter.setSelectedIndices(null);
        else {
            VideoListStore.VideoFolder folder = VideoListStore.getInstance().getFolders().get(index - 1);
            adapter.setSelectedIndices(folder.getImageIndices());
        }

        gridView.setAdapter(adapter);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){

        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the editor is passed on to this screen's caller; otherwise the
        // gallery stays open.
        if(resultCode == RESULT_OK){
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        String[] deniedPermissions = AppUtils.getDeniedPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});

        // If either storage permission is denied, the screen closes at once without asking for it.
        if(deniedPermissions.length > 0){

            finish();
            return;
        }

        setContentView(R.layout.activity_gallery_grid);


        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int maxOfEdge = displayMetrics.widthPixels;
        // Four thumbnails fit the screen width; for example, a width of 1080 pixels gives 270.
        thumbSize = maxOfEdge / 4;


        Intent intentReceiver = getIntent();
        if (intentReceiver.hasExtra("intent_gallery_select_max_count")) {
            maxSelectCount = intentReceiver.getIntExtra("intent_gallery_select_max_count", 1);
        }
        // With the extra absent returnResult stays true; with it present, the default used is
        // false.
        if (intentReceiver.hasExtra("intent_photo_result_set")) {
            returnResult = intentReceiver.getBooleanExtra("intent_photo_result_set", false);
        }

        if(intentReceiver.hasExtra("intent_question_image_edit")) {
            questionImageEdit = intentReceiver.getBooleanExtra("intent_question_image_edit", true);
        }

        sortSpinner = (Spinner) findViewById(R.id.sp_sort_type);

        folderAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, folderNames);
        sortSpinner.setAdapter(folderAdapter);
        // Spinner index N is passed as the folder index, which matches the folderIndex numbering.
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id){

                selectFolder(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent){

            }
        });


        gridView = (GridView)findViewById(R.id.gv_gallery_image_gridview);
        adapter = new GalleryGridAdapter(this);
        gridView.setAdapter(adapter);
        gridView.setSelection(0);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){

                toggleSelection(position, view);
            }
        });

        saveButton = (TextView)findViewById(R.id.tv_btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                submitSelection();
            }
        });

        findViewById(R.id.ibtn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });
        if(maxSelectCount == 0){
            saveButton.setVisibility(View.INVISIBLE);
        }

    }


    @Override
    protected void onResume(){

        super.onResume();

        // Clearing on every resume means a return to this screen reloads the image list from
        // scratch.
        VideoListStore.getInstance().clear();

        // The task reports back only through the weak handler, so a finished load does not keep
        // the activity alive.
        loadTask = new ImageLoadTask(this, new WeakHandler(this));
        loadTask.execute();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }
}
