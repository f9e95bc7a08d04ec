/*
 * Lists the students the user has blocked and lets the user unblock them. onCreate sets up the
 * RecyclerView and calls requestBanList, which sends request 28; onSuccess fills members from
 * MyBanStudentList or shows the empty text. An unblock tap opens a confirmation and sends request
 * 42; on result 0000 the chosen student is dropped from the list. Both requests share one
 * DownloadTask, the requesting flag and requestCode, so only one runs at a time and onSuccess
 * knows which reply it holds. onComplete calls requestBanList after every request, and retryState
 * limits the list fetch to once until a student screen returns RESULT_OK.
 */
package net.garrafen.qube.Master;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.garrafen.qube.AppUtils;
import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class M_BlockStudentActivity extends BaseActivity
    implements DownloadCallback<String> {
  /**
   * Set by request() and read by onSuccess; inside onActivityResult, the parameter of the same
   * name hides it.
   */
  private int               requestCode;
  private DownloadTask      task;
  private MemberSession     loginInfo;

  private RecyclerView      recyclerView;
  private TextView          emptyView;
  private StudentAdapter    adapter;
  private SimpleDateFormat  dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
  /**
   * Backs the adapter. A list reply replaces it with a new list, while an unblock reply removes
   * one entry in place.
   */
  private ArrayList<JSONObject>  members;
  private JSONObject            selectedMember;

  /**
   * One timestamp is shared by the close button, every unblock button and every row, so a tap on
   * any of them within 500ms of the last accepted tap is ignored.
   */
  private long              lastClickTime = 0;
  private boolean           requesting = false;        // 현재 요청 중인지 여부
  private int               retryState = 0;         // 차단 목록 요청 상태 (음수면 더 이상 요청하지 않음)

  public M_BlockStudentActivity() {
    members = new ArrayList<>();
  }

  private void requestBanList() {    // 차단 학생 리스트
    // 실패해도 요청을 계속하지 않기 위해 두번 이상
    if (retryState < 0) {
      return;
    }
    try {
      // Trace: starting at 0, the list request is sent and the state becomes 1. The next call,
      // made from onComplete, sees 1 and sets -1. Calls after that return at once until
      // onActivityResult sets 0 again.
      if (retryState == 0) {
        JSONObject params = new JSONObject();
        params.put("enc_key", loginInfo.getEncKey(this));
        params.put("mem_key", loginInfo.getStoredMemKey(this));
        request(28, params);
      } else {
        retryState = -1;
      }
      // 한 번만 요청하도록 상태를 증가시킨다.
      if (retryState >= 0) {
        retryState++;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Drops the call while another request runs. Otherwise it cancels any old task, records the code
   * for onSuccess, and sends jsonData as the body to the path built from that code.
   */
  private void request(int what, JSONObject jsonData) {
    if (!requesting) {
      cancelRequest();
      requesting = true;
      requestCode = what;
      task      = new DownloadTask(this, jsonData);
      task.execute(ApiHelper.buildApiPath(requestCode));
    }
  }

  private void requestUnban(JSONObject member) {  // 차단 해제
    try {
      // The unblock body nests the target under requestBanMember and, unlike the list request,
      // carries no enc_key.
      JSONObject params  = new JSONObject();
      JSONObject content = new JSONObject();
      content.put("mem_key", loginInfo.getStoredMemKey(this));
      content.put("TargetFlg", "S");    // S: 학생
      content.put("TargetMemKey", member.getString("MemKey"));
      content.put("BanYn", "N");    // N: 차단 해제
      params.put("requestBanMember", content);
      request(42, params);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void confirmUnblock(int position) {   // 차단 해제 확인
    try {
      // Stored in a field when the unban is sent, so the unban reply acts on the same object.
      final JSONObject member = members.get(position);
      // A row without MemName throws here, is caught below, and no dialog appears.
      String message = String.format(getString(R.string.activity_m_student_block_unblock_message), member.getString("MemName"));
      MessageDialog dialog = new MessageDialog();
      dialog.setMessage(message);
      dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
        @Override
        public void onButtonClick() {
          // selectedMember changes only when no request is running, the same case in which
          // request() sends; otherwise both keep their earlier state.
          if (!requesting) selectedMember = member;
          requestUnban(member);
        }
      });
      dialog.setNegativeButton(R.string.cancel, new MessageDialog.ButtonClickListener() {
        @Override
        public void onButtonClick() {
        }
      });
      dialog.show(getFragmentManager(), "");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // 네트워크 - 요청 취소
  public void cancelRequest() {
    if (task != null) {
      task.cancel(true);
    }
  }

  // 요청이 끝났을 때
  @Override
  public void onComplete() {
    // requesting is cleared before requestBanList so that its request() call is not dropped.
    requesting = false;
    cancelRequest();
    requestBanList();
  }

  @Override
  public void onProgress(int progress, int type) {
  }

  @Override
  public NetworkInfo getNetworkInfo() {
    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    return networkInfo;
  }

  @Override
  public void onError(String errorMessage) {
  }

  @Override
  public void onSuccess(String jsonData) {
    try {
      JSONObject allJsonObject    = new JSONObject(jsonData);
      // Each reply carries its payload as a JSON string under "d", so it is parsed a second time.
      JSONObject jsonObject       = new JSONObject(allJsonObject.getString("d"));
      switch (requestCode) {
        case 28:
          // The list reply keeps ResultCode inside ResponseResult, while the unblock reply below
          // has it at the top level.
          if (jsonObject.getJSONObject("ResponseResult").getString("ResultCode").equals("0000")) {
            // With no MyBanStudentList key, the current views are left as they are.
            if (!jsonObject.has("MyBanStudentList")) {
              return;
            }
            JSONArray jsonMembers = jsonObject.getJSONArray("MyBanStudentList");
            // A non-empty array replaces members and redraws; an empty one hides the list and
            // shows the empty text.
            if (jsonMembers.length() > 0) {
              members = AppUtils.toJsonObjectList(jsonMembers);
              adapter.notifyDataSetChanged();
            } else {
              recyclerView.setVisibility(View.GONE);
              emptyView.setVisibility(View.VISIBLE);
            }
          } else {
            Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
          }
          break;
        case 42:    // 차단 해제
          String resultCode = jsonObject.getString("ResultCode");
          if (resultCode.equals("0000")) {
            // Removes the entry picked in confirmUnblock; when it was the last one, the empty text
            // takes the list's place.
            members.remove(selectedMember);
            adapter.notifyDataSetChanged();
            if (members.size() == 0) {
              recyclerView.setVisibility(View.GONE);
              emptyView.setVisibility(View.VISIBLE);
            }
          } else {
            Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
          }
          break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 264 is the code used when a row opens the student view; a RESULT_OK from there resets
    // retryState so the list is fetched again.
    if (requestCode == 264 && resultCode == RESULT_OK) {
      retryState = 0;
      requestBanList();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_m_block_student);

    loginInfo = MemberSession.getInstance();

    // 닫기
    findViewById(R.id.ibtn_close).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (System.currentTimeMillis() - lastClickTime < 500) return; // 0.5초 제한
        lastClickTime = System.currentTimeMillis();

        // Leaving is blocked while a request is running.
        if (requesting) return;
        onBackPressed();
      }
    });

    recyclerView = (RecyclerView) findViewById(R.id.rv_student_list);
    recyclerView.setHasFixedSize(true);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
    linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    adapter = new StudentAdapter();
    recyclerView.setAdapter(adapter);
    recyclerView.setLayoutManager(linearLayoutManager);
    emptyView = (TextView) findViewById(R.id.tv_student_list_none);

    // retryState starts at 0, so this sends the first list request.
    requestBanList();
  }

  public class StudentAdapter extends RecyclerView.Adapter<StudentViewHolder> {
    @Override
    public StudentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.m_block_student_list_in_item, parent, false);
      StudentViewHolder holder = new StudentViewHolder(view);
      return holder;
    }

    @Override
    public void onBindViewHolder(StudentViewHolder holder, final int position) {
      // The holder stores its bound position so that its click listeners act on the row it
      // currently shows.
      holder.position = position;
      try {
        JSONObject member = members.get(position);
        String profileImage = member.getString("MemberImage");
        // An empty image value loads the placeholder with no padding; a URL is loaded
        // circle-cropped with 1dp padding on each side.
        if (profileImage == null || profileImage.length() <= 0) {
          Glide.with(M_BlockStudentActivity.this)
              .load(R.drawable.none_profile_02)
              .apply(RequestOptions.circleCropTransform())
              .into(holder.profileImage);
          holder.profileImage.setPadding(0, 0, 0, 0);
        } else {
          Glide.with(M_BlockStudentActivity.this).load(profileImage)
              .apply(RequestOptions.circleCropTransform())
              .into(holder.profileImage);

          holder.profileImage.setPadding(QubeUtils.dpToPx(1), QubeUtils.dpToPx(1), QubeUtils.dpToPx(1), QubeUtils.dpToPx(1));
        }
        holder.nameText.setText(member.getString("MemName"));
        String school = "";
        // Affiliation is optional; for example, Grade 3 with Affiliation X shows "3 X", and with
        // no Affiliation shows "3" plus a trailing space.
        if (member.has("Affiliation"))
          school = member.getString("Affiliation");
        holder.gradeText.setText(String.format("%s %s", member.getString("Grade"), school));
        // RegDt holds epoch milliseconds as a string. A value that fails to parse throws, the
        // catch prints it, and the date text keeps whatever it showed before.
        long realTime = Long.parseLong(member.getString("RegDt")); // 밀리초 기준값으로 변환
        Date date = new Date(realTime);
        holder.dateText.setText(dateFormat.format(date));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    public int getItemCount() {
      return members.size();
    }
  }

  public class StudentViewHolder extends RecyclerView.ViewHolder {
    public ImageView  profileImage;
    public TextView   nameText;
    public TextView   gradeText;
    public TextView   dateText;
    public TextView   unblockButton;

    public int        position = 0;

    public StudentViewHolder(View view) {
      super(view);

      profileImage = (ImageView) view.findViewById(R.id.iv_profile_image);
      nameText     = (TextView) view.findViewById(R.id.tv_profile_title_01);
      gradeText    = (TextView) view.findViewById(R.id.tv_profile_title_02);
      dateText     = (TextView) view.findViewById(R.id.tv_block_date);
      unblockButton = (TextView) view.findViewById(R.id.tv_btn_unblock);
      unblockButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (System.currentTimeMillis() - lastClickTime < 500) return; // 0.5초 제한
          lastClickTime = System.currentTimeMillis();
          // Unlike the row click below, this does not check requesting; the unblock request is
          // still dropped in request() if another request is running.
          confirmUnblock(position);
        }
      });

      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (System.currentTimeMillis() - lastClickTime < 500) return; // 0.5초 제한
          lastClickTime = System.currentTimeMillis();
          if (requesting) return;
          try {
            JSONObject member = members.get(position);
            Intent intent = new Intent(M_BlockStudentActivity.this, M_StudentViewActivity.class);
            intent.putExtra("intent_member_key", member.getString("MemKey"));
            // The result comes back to onActivityResult under code 264.
            startActivityForResult(intent, 264);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    }
  }


}
