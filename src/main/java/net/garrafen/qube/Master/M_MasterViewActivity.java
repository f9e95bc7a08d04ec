/*
 * Loads another member's profile and two paged lists from the server and shows them on one screen.
 * At startup loadMasterInfo sends the header request, and each onComplete calls it again, so the
 * header, the first student page and the first answer page load one after another. Requests go out
 * through DownloadTask with this activity as the callback. onSuccess parses each reply according
 * to requestCode, and onComplete clears loading so the next request can start. Later pages are
 * requested by the two scroll listeners, which advance the page counters and depend on the hasMore
 * flags that onSuccess sets when a full page arrives.
 */
package net.garrafen.qube.Master;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.Media.ImageViewActivity;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.Student.S_QuestionChatActivity;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Profile screen for another member: a header with name, school and photo, plus two tabs, the
 * answered questions (tab 0) and the students (tab 1). Only one server request runs at a time. The
 * shared requestCode tells onSuccess which response has arrived, and the loading flag blocks new
 * requests until onComplete clears it.
 */
public class M_MasterViewActivity extends BaseActivity implements View.OnClickListener, DownloadCallback<String> {
	
	// server connection
	private DownloadTask task;
	/**
	 * Set just before each task starts and read in onSuccess. A newer request must never overwrite
	 * it while an older task can still deliver, which is why every start cancels the previous task
	 * first.
	 */
	private int requestCode;

	/**
	 * Supplies the stored member key and encryption key sent with every request.
	 */
	private MemberSession session;
	/**
	 * Key of the member whose profile is shown, read from the launching intent. It is sent as
	 * MemberKey in the header request and as user_key in both list requests.
	 */
	private String memberKey = "";
	/**
	 * Shared by every click handler here, so a tap within 500 ms of the previous accepted tap is
	 * ignored. For taps at 1000 ms and 1300 ms, the second is dropped because 300 < 500.
	 */
	private long lastClickTime = 0;
	/**
	 * Set when a request starts and cleared in onComplete; every loader and click handler checks
	 * it first.
	 */
	private boolean loading = false;
	
	/**
	 * Last values reported by the grid's onScroll. They are kept because onScrollStateChanged
	 * receives only the new state and needs them to tell whether the end of the grid is visible.
	 */
	private int firstVisibleItem, visibleItemCount, totalItemCount; // scroll
	/**
	 * Step counter for the startup chain in loadMasterInfo rather than a count of failures; -1
	 * ends the chain.
	 */
	private int retryCount = 0;
	
	// view
	private ImageView profileImage;
	private TextView profileName;
	private TextView profileSubject;
	/**
	 * Filled from the header response and reused as the caption when the profile photo is opened
	 * full screen.
	 */
	private String masterName = "";
	private TextView answerTab, studentTab;
    /**
     * Loading indicator shown by the list loaders and hidden by onSuccess for 102 and 103, whether
     * the reply succeeds, carries an error code or fails to parse.
     */
    private View footer;

    // 0 - answer
    // 1 - student
	private int tabIndex = 1;


	// tab 0 : answer
	// -------------------------------------------------------------------------------------------
	private GridView answerGrid;
    private AnswerAdapter answerAdapter;
	/**
	 * One-based; the value 1 makes onSuccess replace answerList instead of appending to it.
	 */
	private int answerPage = 1;
	private int answerPageSize = 20;
	/**
	 * Set true only by onSuccess when a full page arrives, and cleared by the scroll listener
	 * before it asks for the next page, so one scroll to the bottom triggers at most one request.
	 */
	private boolean answerHasMore = false;
    /**
     * Backing data for AnswerAdapter, replaced on page 1 and appended to on later pages.
     */
    private JSONArray answerList = new JSONArray();

    /**
     * Binds one answered question per grid cell from answerList, reusing convertView when the grid
     * supplies one.
     */
    private class AnswerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return answerList.length();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Each cell reads Thumbnail, QstFlg, isSpecialTeacher, Singo, Star, RegDt and isDngRep.
         * RegDt is cut to its first 10 characters with hyphens turned into dots, so a value
         * starting in yyyy-MM-dd form shows as yyyy.MM.dd. Any exception, such as a missing key,
         * stops binding at that point and the cell is returned as it is.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup group) {

            View view = convertView;

            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.m_my_answer_list_in_item, group, false);
            }

            ImageView imgQuestion = (ImageView) view.findViewById(R.id.iv_question_item_image);
            ImageView imgStatus = (ImageView) view.findViewById(R.id.iv_question_item_status);
            ImageView imgPlay = (ImageView) view.findViewById(R.id.iv_question_item_play);
            ImageView imgStatusSpecial = (ImageView) view.findViewById(R.id.iv_question_item_status_special);

            ImageView[] imgRate = new ImageView[5];
            imgRate[0] = (ImageView) view.findViewById(R.id.iv_rate_01);
            imgRate[1] = (ImageView) view.findViewById(R.id.iv_rate_02);
            imgRate[2] = (ImageView) view.findViewById(R.id.iv_rate_03);
            imgRate[3] = (ImageView) view.findViewById(R.id.iv_rate_04);
            imgRate[4] = (ImageView) view.findViewById(R.id.iv_rate_05);

            TextView tvRateTitle = ((TextView) view.findViewById(R.id.tv_rating_title));
            TextView tvDate = ((TextView) view.findViewById(R.id.tv_date));

            LinearLayout llRateFrame = (LinearLayout) view.findViewById(R.id.ll_rating_frame);
            View llRateBgFrame = (View) view.findViewById(R.id.ll_rating_bg_frame);
            TextView tvReport = (TextView) view.findViewById(R.id.tv_report);


            // Data Bind
            try {
                JSONObject item = answerList.getJSONObject(position);

                String thumb = item.getString("Thumbnail");

                // Question Image
                if (thumb != null && thumb.length() > 0) {
                    // With a thumbnail the image is cropped to fill the cell; without one a grey
                    // placeholder icon is centred inside it.
                    imgQuestion.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    Glide.with(M_MasterViewActivity.this).load(thumb).apply(RequestOptions.centerCropTransform()).into(imgQuestion);
                } else {
                    imgQuestion.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    imgQuestion.setImageResource(R.drawable.main_text_icon_grey);
                }

                // Question Status ( 완료 / 진행 / 미채택 )
                String status = item.getString("QstFlg");
                String isSpecialTeacher = item.getString("isSpecialTeacher");

                // D shows the complete icon, N or G the in-progress icon, and any other flag the
                // incomplete icon.
                if (status.equals("D")) {
                    imgStatus.setImageResource(R.drawable.ic_complete);
                } else if (status.equals("N") || status.equals("G")) {
                    imgStatus.setImageResource(R.drawable.ic_ing);
                } else {
                    imgStatus.setImageResource(R.drawable.ic_incomplete);
                }

                // Special Teacher Flag
                if ((status.equals("D") || status.equals("G")) && isSpecialTeacher.equals("Y")) {
                    // The special badge needs both a D or G status and isSpecialTeacher equal to
                    // Y, so an N status never shows it, even for a special teacher.
                    imgStatusSpecial.setVisibility(View.VISIBLE);
                } else {
                    imgStatusSpecial.setVisibility(View.GONE);
                }

                // Is Report
                String singo = item.getString("Singo");
                // Singo equal to Y shows the report label; any other value hides it.
                if (singo.equals("Y")) {
                    tvReport.setVisibility(View.VISIBLE);
                } else {
                    tvReport.setVisibility(View.GONE);
                }
                

                // Rating
                String rateStar = item.getString("Star");
                // An empty Star hides both rating frames with INVISIBLE rather than GONE, so the
                // cell keeps the height of rated cells.
                if (rateStar.isEmpty() == false) {

                    llRateBgFrame.setVisibility(View.VISIBLE);
                    llRateFrame.setVisibility(View.VISIBLE);

                    float rate = Float.parseFloat(rateStar);

                    // Whole stars come from truncating the rating, and any fractional part adds
                    // one half star. For 3.5, fullCount is 3 and halfChecked is true, so icons 0
                    // to 2 are full, icon 3 is half and icon 4 is empty. For 4.0, four icons are
                    // full and one is empty.
                    int fullCount = (int) rate;
                    boolean halfChecked = ( ( rate - fullCount) > 0.0f ) ? true : false;

                    for (int i = 0 ; i < imgRate.length ; i ++) {
                        if (i < fullCount) {
                            imgRate[i].setImageResource(R.drawable.rate_full);
                        } else if(i == fullCount && halfChecked) {
                            imgRate[i].setImageResource(R.drawable.rate_half);
                        } else {
                            imgRate[i].setImageResource(R.drawable.rate_empty);
                        }
                    }
                } else {
                    llRateBgFrame.setVisibility(View.INVISIBLE);
                    llRateFrame.setVisibility(View.INVISIBLE);
                }

                // Date
                tvDate.setText(item.getString("RegDt").substring(0, 10).replace("-", "."));

                // is Dang
                String isDng = item.getString("isDngRep");
                // The play icon is shown only when isDngRep is Y.
                if (isDng.equals("Y")) {
                    imgPlay.setVisibility(View.VISIBLE);
                } else{
                    imgPlay.setVisibility(View.GONE);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }


            return view;
        }
    }

    /**
     * Guarded by loading, so a call while any request is running is dropped. The startup sequence
     * sends page 1, the scroll listener advances answerPage before calling, and the server gets it
     * as Page.
     */
    private void loadAnswers() {

        if (loading) {
            return;
        }

        // Shown before the request starts and hidden again in onSuccess once the 102 reply is
        // handled.
        footer.setVisibility(View.VISIBLE);

        cancelTask();

        // Set before the task starts, so scroll events that arrive meanwhile find loading true and
        // do nothing.
        loading = true;

        // 질문 리스트 조회
        StringBuffer param = new StringBuffer()
                .append("mem_key=" + session.getStoredMemKey(this))
                .append("&enc_key=" + session.getEncKey(this))
                .append("&user_key=" + memberKey)
                .append("&Page=" + answerPage)
                .append("&PageCount=" + answerPageSize);

        // The routing key for onSuccess (case 102). Set right before the task starts.
        requestCode = 102;

        // This constructor takes the form-encoded parameter string, while sendRequest passes a
        // JSON object. The endpoint path comes from the request code.
        task = new DownloadTask(M_MasterViewActivity.this, false, param.toString());
        task.execute(new String[]{ApiHelper.buildApiPath(requestCode)});
    }

    // -------------------------------------------------------------------------------------------

	// tab 1 : student
	// -------------------------------------------------------------------------------------------
    private RecyclerView studentView;
    private TextView studentEmptyText;
    private LinearLayoutManager layoutManager;
    private StudentAdapter studentAdapter;

    /**
     * Starts at 0 and is set to 1 by the startup chain before the first student request, so
     * onSuccess sees page 1 and replaces the list.
     */
    private int studentPage = 0;
    private int studentPageSize = 15;
    /**
     * Works like answerHasMore: it becomes true only after a full page of 15 and is cleared by the
     * scroll listener before the next request.
     */
    private boolean studentHasMore = false;

    private JSONArray studentItems = new JSONArray();

    /**
     * Binds studentItems into recycler rows, each showing photo, name, grade label and, when
     * present, the special teachers text.
     */
    private class StudentAdapter extends RecyclerView.Adapter<StudentHolder> {

        public StudentAdapter() {
        }

        @Override
        public StudentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.m_student_list_in_item, parent, false);
            return new StudentHolder(view);
        }

        @Override
        public void onBindViewHolder(StudentHolder holder, int i) {

            try {
                JSONObject item = studentItems.getJSONObject(i);

                String imageUrl = item.getString("MemberImage");
                // A photo is loaded circle-cropped with 1 dp padding; without one the placeholder
                // drawable is used with no padding.
                if (imageUrl != null && imageUrl.length() > 0) {
                    Glide.with(M_MasterViewActivity.this).load(imageUrl).apply(RequestOptions.circleCropTransform()).into(holder.imgProfile);
                    holder.imgProfile.setPadding(QubeUtils.dpToPx(1),QubeUtils.dpToPx(1),QubeUtils.dpToPx(1),QubeUtils.dpToPx(1));
                } else {
                    Glide.with(M_MasterViewActivity.this).load(R.drawable.none_profile_02).apply(RequestOptions.circleCropTransform()).into(holder.imgProfile);
                    holder.imgProfile.setPadding(0, 0, 0, 0);
                }

                holder.tvName.setText(item.getString("StuName"));
                // Integer.parseInt throws on a non-numeric Grade, and the catch below then skips
                // the teacher line for that row.
                holder.tvGrade.setText(MemberSession.gradeLabel(item.getString("ClassGbn"), Integer.parseInt(item.getString("Grade"))));

                if (!TextUtils.isEmpty(item.getString("SpecialTeachers"))) {
                    holder.tvTeacher.setVisibility(View.VISIBLE);
                    holder.tvTeacher.setText(item.getString("SpecialTeachers"));
                } else {
                    holder.tvTeacher.setVisibility(View.GONE);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

            // Stored outside the try so it is set even when binding fails, because the holder's
            // click handler uses it to find StuKey.
            holder.itemPosition = i;
        }

        @Override
        public int getItemCount() {
            return studentItems.length();
        }
    }

    /**
     * Holds the row views and opens the student's own profile when the row is tapped.
     */
    private class StudentHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView imgProfile;
        public TextView tvName;
        public TextView tvGrade;
        public TextView tvTeacher;
        public int itemPosition = 0;

        public StudentHolder(View view) {
            super(view);
            imgProfile = (ImageView) view.findViewById(R.id.iv_profile_image);
            tvName = (TextView) view.findViewById(R.id.tv_profile_name);
            tvGrade = (TextView) view.findViewById(R.id.tv_profile_grade);
            tvTeacher = (TextView) view.findViewById(R.id.tv_profile_teacher);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Shares lastClickTime with the activity, so a row tap and a header tap within 500 ms
            // count as one.
            if ( (System.currentTimeMillis() - lastClickTime) < 500 ) {
                return;
            }
            lastClickTime = System.currentTimeMillis();

            // Row taps are ignored while any request is in flight.
            if (loading) { return; }

            // The listener is set on the row's root view in the constructor, so this branch runs
            // only when that root has the id card_view.
            switch (view.getId()) {
                case R.id.card_view:
                    try {
                        JSONObject item = studentItems.getJSONObject(itemPosition);
                        Intent intent = new Intent(M_MasterViewActivity.this, M_StudentViewActivity.class);
                        intent.putExtra("intent_member_key", item.getString("StuKey"));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Uses the same guard, footer and task handling as loadAnswers, but for the student list,
     * requestCode 103 and studentPage.
     */
    private void loadStudents() {
        if (loading) {
            return;
        }

        footer.setVisibility(View.VISIBLE);

        cancelTask();

        loading = true;

        // 학생 리스트 조회
        StringBuffer param = new StringBuffer()
                .append("mem_key=" + session.getStoredMemKey(this))
                .append("&enc_key=" + session.getEncKey(this))
                .append("&user_key=" + memberKey)
                .append("&Page=" + studentPage)
                .append("&PageCount=" + studentPageSize);

        requestCode = 103;

        task = new DownloadTask(M_MasterViewActivity.this, false, param.toString());
        task.execute(new String[]{ApiHelper.buildApiPath(requestCode)});
    }

    //--------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m_master_view);

        session = MemberSession.getInstance();
        // Without the member key the activity finishes; with it, memberKey selects whose profile
        // and lists are requested.
        if (getIntent().hasExtra("intent_member_key")) {
            memberKey = getIntent().getStringExtra("intent_member_key");
        } else {
            finish();
        }

        findViewById(R.id.ibtn_close).setOnClickListener(this);

        profileImage = (ImageView) findViewById(R.id.iv_profile_image);
        profileName = (TextView) findViewById(R.id.tv_profile_name);
        profileSubject = (TextView) findViewById(R.id.tv_profile_subject);
        answerTab = (TextView) findViewById(R.id.tv_tab_answer);
        studentTab = (TextView) findViewById(R.id.tv_tab_student);
        footer = (View) findViewById(R.id.footer);


        // tab 0: answer
        answerGrid = (GridView)findViewById(R.id.gv_answer_list);
        answerAdapter = new AnswerAdapter();
        answerGrid.setAdapter(answerAdapter);

        // Tapping a grid cell opens the question chat for that cell's QuestionKey, with
        // intent_question_mode set to true.
        answerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if ( (System.currentTimeMillis() - lastClickTime) < 500 ) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();

                try {
                    JSONObject item = answerList.getJSONObject(position);
                    Intent intent = new Intent(M_MasterViewActivity.this, S_QuestionChatActivity.class);
                    intent.putExtra("intent_question_key", item.getString("QuestionKey"));
                    intent.putExtra("intent_question_mode", true);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        answerGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // Only records the counts; the load decision is made in onScrollStateChanged.
                firstVisibleItem = i;
                visibleItemCount = i1;
                totalItemCount = i2;
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Loads more only when scrolling has stopped with the last item visible and the
                // last reply was a full page. For example, first 12, visible 8 and total 20 give
                // 12 + 8 == 20.
                if( ( firstVisibleItem + visibleItemCount ) == totalItemCount && i == SCROLL_STATE_IDLE && answerHasMore ) {
                    // Cleared before the request so that further idle events at the bottom do not
                    // ask for the same page again.
                    answerHasMore = false;
                    answerPage ++;
                    loadAnswers();
                }
            }
        });



        // tab 1: student
        studentView = (RecyclerView) findViewById(R.id.rv_student_list);
        // Tells RecyclerView that changes to the content do not change the list's own size.
        studentView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        studentAdapter = new StudentAdapter();
        studentView.setAdapter(studentAdapter);
        studentView.setLayoutManager(layoutManager);
        studentView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Triggers when the last row is on screen. onScrolled can fire many times per
                // gesture, and clearing studentHasMore plus the loading check keep this to one
                // request per page.
                if (layoutManager.findLastVisibleItemPosition() == studentAdapter.getItemCount()-1 && studentHasMore && !loading) {
                    studentHasMore = false;
                    studentPage = studentPage + 1;
                    loadStudents();
                }
            }
        });
        studentEmptyText = (TextView) findViewById(R.id.tv_student_list_none);

        // Starts the chain of header, student and answer requests; the later steps are sent from
        // onComplete.
        loadMasterInfo();
	}

    @Override
    public void onClick(View view) {

        if ( (System.currentTimeMillis() - lastClickTime) < 500 ) {
            return;
        }
        lastClickTime = System.currentTimeMillis();

        // Taps are ignored while a request runs, including the close button.
        if (loading) { return; }

        switch (view.getId()) {

            case R.id.ibtn_close:
                onBackPressed();
                break;

            case R.id.tv_tab_answer:
            case R.id.tv_tab_student:
                // Maps the tab ids to the indices used by selectTab: the answer tab to 0 and the
                // student tab to 1.
                int newTabIndex = (view.getId() == R.id.tv_tab_answer) ? 0 : 1;
                selectTab(newTabIndex);
                break;


        }
    }

    /**
     * Does nothing when the tab is already selected; otherwise it restyles both tab labels and
     * swaps which list is visible. tabIndex starts at 1, so the startup call selectTab(1) leaves
     * the views as the layout defines them.
     */
    private void selectTab(int index) {

        if (tabIndex == index)
            return;

        tabIndex = index;

        switch (tabIndex) {
            case 0:     // 답변 한 질문, Answer
                answerTab.setBackgroundResource(R.drawable.tab_selected);
                answerTab.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                studentTab.setBackgroundResource(R.drawable.tab_right_unselected);
                studentTab.setTextColor(ContextCompat.getColor(this, R.color.sub_text));

                studentView.setVisibility(View.GONE);
                answerGrid.setVisibility(View.VISIBLE);
                break;

            case 1:     // 담당 학생, Student
                studentTab.setBackgroundResource(R.drawable.tab_selected);
                studentTab.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                answerTab.setBackgroundResource(R.drawable.tab_left_unselected);
                answerTab.setTextColor(ContextCompat.getColor(this, R.color.sub_text));

                answerGrid.setVisibility(View.GONE);
                studentView.setVisibility(View.VISIBLE);
                break;
        }
    }
    
    /**
     * Runs once at startup and again from every onComplete. retryCount picks the step: 0 requests
     * the header info (13), 1 loads student page 1 (103), 2 loads answer page 1 (102), and 3 sets
     * -1, so every later completion, including page loads, returns right away.
     */
    private void loadMasterInfo() {
    	
    	if (retryCount < 0) {
    		return;
		}
    		
		try { 
	    	switch (retryCount) {
	    	
	    		// Step 0 sends the header request through sendRequest with a JSON body wrapped
	    		// under requestOtherMemberInfo, unlike the form parameters of the list loaders.
	    		case 0:
            		JSONObject obj = new JSONObject();
            		JSONObject param = new JSONObject();

            		param.put("enc_key", session.getEncKey(this));
    		    	param.put("mem_key", session.getStoredMemKey(this));
    		    	param.put("MemberKey", memberKey);
		    	
    		    	obj.put("requestOtherMemberInfo", param);
		    	
    		    	sendRequest(13, obj);
		    	
	                break;
	
	        	case 1:
	        		selectTab(1);
                    // Must be set before loadStudents so that onSuccess treats the response as page
                    // 1 and replaces the list.
                    studentPage = 1;
                    loadStudents();
	        		break;

	        	// Step 2 uses answerPage as it stands, which is still 1 at startup because
	        	// answerHasMore stays false until the first answer reply.
	        	case 2:
	        		loadAnswers();
	        		break;
	            
	            // Step 3 and beyond end the chain.
	            default:
	                retryCount = -1;
	                break;
	        }
    	
    		// Only steps 0 to 2 advance the counter. After the default branch it stays at -1.
    		if (retryCount >= 0)
    			retryCount ++;
  
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
    }

    /**
     * The parameter shadows the field, so the field is written through this.requestCode. Like the
     * list loaders, this returns without sending when loading is set.
     */
    private void sendRequest(int requestCode, JSONObject request) {
    	
    	if (loading)
    		return;
    	
    	cancelTask();
    	loading = true;
    	
		this.requestCode = requestCode;
		
		task = new DownloadTask(M_MasterViewActivity.this, request);
        task.execute(new String[]{ApiHelper.buildApiPath(this.requestCode)});
	}

    /**
     * Does nothing before the first task is created; otherwise it asks the current task to cancel
     * with interruption allowed.
     */
    public void cancelTask() {
        if (task != null) {
            task.cancel(true);
        }
    }


    /* Download Callback Interface */
    @Override
    public void onComplete() {
        // loading must be cleared before loadMasterInfo, because each next step checks it and
        // would return without sending if it were still set.
        loading = false;

        cancelTask();

        // Advances the startup chain; once retryCount is -1 this returns at once, so later page
        // loads end here.
        loadMasterInfo();
    }

    @Override
    public void onProgress(int process, int total) {}

    @Override
    public NetworkInfo getNetworkInfo() {
        // getActiveNetworkInfo returns null when there is no default network.
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();
    }

    @Override
    public void onError(String message) {
    }

    @Override
    public void onSuccess(String result) {

        try {
            // The 102 and 103 replies carry result and aData at the top level, while the 13 reply
            // nests its data as a JSON string under d.
            JSONObject root = new JSONObject(result);

            switch (requestCode) {
                /*
                 *  API CALL BACK.. API별 결과값 처리
                 */

                case 102:
                    if (root.getString("result").equals("0000")) {
                        JSONArray tempAnswerList = root.getJSONArray("aData");

                        JSONArray arr = new JSONArray();
                        for (int i = 0 ; i < tempAnswerList.length() ; i++) {
                            JSONObject obj = tempAnswerList.getJSONObject(i);

                            // Questions with QstFlg N are dropped from the grid. The hasMore check
                            // below still compares the unfiltered count, so a page of 20 with 3
                            // such items adds 17 cells yet still sets answerHasMore.
                            if (obj.getString("QstFlg").equals("N") == false)
                                arr.put(tempAnswerList.get(i));
                        }


                        // Page 1 replaces the list, and later pages are appended item by item.
                        if (answerPage == 1) {
                            answerList =  arr;
                        } else {
                            for (int i = 0 ; i < arr.length() ; i ++) {
                                answerList.put(arr.getJSONObject(i));
                            }
                        }

                        // A short page leaves answerHasMore false, since the scroll listener
                        // cleared it before requesting this page.
                        if (tempAnswerList.length() == answerPageSize) {
                            answerHasMore = true;
                        }

                        answerAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(M_MasterViewActivity.this, "네트워크 요청에 실패하였습니다. 잠시후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
                    }
                    footer.setVisibility(View.GONE);
                    break;

                case 103:
                    if (root.getString("result").equals("0000")) {

                        JSONArray tempStudentList = root.getJSONArray("aData");

                        if (studentPage == 1) {
                            // An empty first page hides the list and shows the empty text; on
                            // later pages an empty reply simply adds nothing.
                            if (tempStudentList.length() > 0) {
                                studentItems = tempStudentList;
                                studentEmptyText.setVisibility(View.GONE);
                                studentView.setVisibility(View.VISIBLE);
                            } else {
                                studentView.setVisibility(View.GONE);
                                studentEmptyText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Later student pages are appended one object at a time to the
                            // existing array.
                            for (int i = 0 ; i < tempStudentList.length() ; i ++) {
                                studentItems.put(tempStudentList.getJSONObject(i));
                            }
                        }

                        // 다음 페이지가 있다면.. hasMore를 true로
                        if (tempStudentList.length() == studentPageSize ) {
                            // A full page of 15 means another page may exist; a shorter page
                            // leaves the flag false, which stops further paging.
                            studentHasMore = true;
                        }

                        studentAdapter.notifyDataSetChanged();

                    } else {
                        Toast.makeText(M_MasterViewActivity.this, "네트워크 요청에 실패하였습니다. 잠시후 다시 시도해주세요.", Toast.LENGTH_LONG).show();
                    }
                    footer.setVisibility(View.GONE);
                    break;


                case 13:
                	String data = root.getString("d");
                	
                	// The d value is itself a JSON document, so it is parsed a second time, and
                	// the result code sits under ResponseResult.ResultCode.
                	JSONObject dataStr = new JSONObject(data);
		            JSONObject resultStr = dataStr.getJSONObject("ResponseResult");
		            
		            if (resultStr.getString("ResultCode").equals("0000")) {
		            	masterName = dataStr.getString("MasterName");
		            	profileName.setText(masterName);
		            	// The subject line joins UnivName and UnivClass with one space.
		            	profileSubject.setText(String.format("%s %s", dataStr.getString("UnivName"), dataStr.getString("UnivClass")));

		            	final String memberImage = dataStr.getString("MemberImage");
		            	if (memberImage != null && memberImage.length() > 0) {
		    				Glide.with(this).load(memberImage).apply(RequestOptions.circleCropTransform()).into(profileImage);
		    				profileImage.setPadding(QubeUtils.dpToPx(1),QubeUtils.dpToPx(1),QubeUtils.dpToPx(1),QubeUtils.dpToPx(1));
		    				// The photo opens full screen only when one exists, and the viewer
		    				// receives one-element arrays for the path and the caption.
		    				profileImage.setOnClickListener(new View.OnClickListener() {
		                        @Override
		                        public void onClick(View v) {
		                            if (!TextUtils.isEmpty(memberImage)) {
		                                Intent intent = new Intent(M_MasterViewActivity.this, ImageViewActivity.class);
		                                intent.putExtra("pathList", new String[]{memberImage});
		                                intent.putExtra("imageProfileNameList", new String[]{masterName + " 마스터"});
		                                startActivity(intent);
		                            }
		                        }
		                    });
		            	} else {
		            		// Without a photo the placeholder is shown with no padding and no tap
		            		// action.
		            		Glide.with(this).load(R.drawable.none_profile_02).apply(RequestOptions.circleCropTransform()).into(profileImage);
		                	profileImage.setPadding(0, 0, 0, 0);
		                }
		            	
		            } else {
                        Toast.makeText(M_MasterViewActivity.this, "네트워크 요청에 실패하였습니다. 잠시후 다시 시도해주세요.", Toast.LENGTH_LONG).show();		            	
		            }
               
                	break;
            }

        } catch (Exception e) {
            // A parse failure on the student reply shows the empty text, and for every code the
            // footer is hidden.
            switch (requestCode) {
                case 103:
                    studentView.setVisibility(View.GONE);
                    studentEmptyText.setVisibility(View.VISIBLE);
                    break;
            }
            footer.setVisibility(View.GONE);
        }
    }

}
