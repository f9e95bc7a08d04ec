/*
 * Backs a RecyclerView chat list with one ArrayList of ChatMessage rows, where each row's viewType
 * picks both the layout and the holder class. loadHistory and loadQuestions fill the list from
 * server JSON through addMessage. createMessage adds a date row whenever the day changes and hides
 * repeated profiles and times within runs from the same side. onBindViewHolder copies each row
 * into its holder; for video rows it starts an HttpPostTask whose time callback either reads the
 * duration or hands off to ProgressCallback polling. Holders keep their bound position, so click
 * handlers and network callbacks can look the row up again in the shared list, and they read the
 * two SubjectText members set during loading.
 */
package net.garrafen.qube.chat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.Master.M_AnswerChatActivity;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.HttpPostTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 채팅 메시지 목록을 표시하는 어댑터
public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives taps that need the host: onImageClick gets the tapped row, the full message list
     * and both display names, and onCancelMessage gets the row to cancel or the non-image media
     * row tapped from its frame.
     */
    public interface ActionListener {
        void onImageClick(ChatMessage message, ArrayList<ChatMessage> messages, String myName, String partnerName);

        void onCancelMessage(ChatMessage message);
    }

    /**
     * Receives taps on a message row's profile area; onProfileImageClick also gets the profile
     * image URL and name of whichever side the row belongs to.
     */
    public interface MessageListener {
        void onProfileClick(ChatMessage message);

        void onProfileImageClick(ChatMessage message, String profileImage, String name);
    }

    /**
     * Holder for viewType 0 rows; it only shows the row's dateText.
     */
    class DateHolder extends RecyclerView.ViewHolder {

        public TextView dateText;

        public DateHolder(View itemView) {
            super(itemView);

            this.dateText = (TextView) itemView.findViewById(R.id.tv_date);
        }
    }

    /**
     * Holder shared by viewType 1 and 3 rows; its click handlers find the message through
     * position, so they act on whichever row was bound to it last.
     */
    public class MessageHolder extends RecyclerView.ViewHolder {

        /**
         * Set by onBindViewHolder and read by every click handler, and by the video callbacks to
         * check that the holder still shows their row; it stays 0 until the first bind.
         */
        public int position = 0;

        public TextView timeText;

        public LinearLayout profileLayout;
        public TextView nameText;
        public TextView subjectText;
        public ImageView profileImage;
        public TextView separatorText;

        public TextView messageText;

        public FrameLayout imageFrame;
        public ImageView messageImage;
        public LinearLayout videoPlayLayout;
        public TextView videoTimeText;
        public RelativeLayout videoProgressLayout;
        public TextView videoErrorText;

        public MessageHolder(View itemView) {
            super(itemView);

            this.timeText = (TextView) itemView.findViewById(R.id.tv_chat_time);

            this.profileLayout = (LinearLayout) itemView.findViewById(R.id.ll_profile_frame);
            // Every view in the profile area reports the same onProfileClick; without a
            // MessageListener, taps do nothing.
            this.profileLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (messageListener != null) {
                        ChatMessage message = getAdapter().messages.get(position);
                        messageListener.onProfileClick(message);
                    }
                }
            });

            this.nameText = (TextView) itemView.findViewById(R.id.tv_profile_name);
            this.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (messageListener != null) {
                        ChatMessage message = getAdapter().messages.get(position);
                        messageListener.onProfileClick(message);
                    }
                }
            });

            this.subjectText = (TextView) itemView.findViewById(R.id.tv_profile_subject);
            this.subjectText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (messageListener != null) {
                        ChatMessage message = getAdapter().messages.get(position);
                        messageListener.onProfileClick(message);
                    }
                }
            });

            this.profileImage = (ImageView) itemView.findViewById(R.id.iv_profile_image);
            this.profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (messageListener != null) {
                        ChatMessage message = getAdapter().messages.get(position);
                        // Row viewType 1 is the user's own side, so its image URL and name come
                        // from myMember; any other viewType uses partnerMember.
                        if (message.viewType == 1)
                            messageListener.onProfileImageClick(message, myMember.hint, myMember.description);
                        else
                            messageListener.onProfileImageClick(message, partnerMember.hint, partnerMember.description);
                    }
                }
            });

            this.separatorText = (TextView) itemView.findViewById(R.id.tv_profile_sep);

            this.messageText = (TextView) itemView.findViewById(R.id.tv_chat_text);
            // Caps the bubble width from the width given to the constructor: with width 500 the
            // cap is 500 × 2 × 0.8 = 800 pixels, less 38 dp converted to pixels.
            this.messageText.setMaxWidth((int) ((double) (screenWidth * 2) * 0.8) - QubeUtils.dpToPx(38));

            this.imageFrame = (FrameLayout) itemView.findViewById(R.id.fl_chat_image_frame);
            this.messageImage = (ImageView) itemView.findViewById(R.id.iv_chat_image);
            this.videoPlayLayout = (LinearLayout) itemView.findViewById(R.id.ll_chat_video_play);
            this.videoTimeText = (TextView) itemView.findViewById(R.id.tv_chat_video_play_time);

            this.imageFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        ChatMessage message = getAdapter().messages.get(position);
                        // Media type 1 is a still image and opens the viewer with the whole list;
                        // every other media type, such as a video (type 2), goes to
                        // onCancelMessage instead.
                        if (message.mediaType == 1)
                            actionListener.onImageClick(message, messages, myMember.description, partnerMember.description);
                        else
                            actionListener.onCancelMessage(message);
                    }
                }
            });

            this.videoProgressLayout = (RelativeLayout) itemView.findViewById(R.id.rl_chat_video_progress);
            this.videoErrorText = (TextView) itemView.findViewById(R.id.tv_chat_video_error);


            // The progress overlay is visible while a video is still converting; tapping it asks
            // for confirmation before the message is removed.
            this.videoProgressLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final MessageDialog dialog = new MessageDialog();
                    dialog.setMessageRes(R.string.activity_m_chat_video_delete);
                    dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                            // The activity removes the chat message first, and then a POST goes to
                            // the row's deleteUrl with its reply sent to fileCallback; context
                            // must be an M_AnswerChatActivity, or the cast throws.
                            ChatMessage message = getAdapter().messages.get(position);
                            ((M_AnswerChatActivity) context).requestDeleteChatMessage(message);
                            new HttpPostTask(fileCallback, null)
                                    .execute(new String[]{ message.deleteUrl });
                        }
                    });
                    dialog.setNegativeButton(R.string.cancel, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                        }
                    });
                    dialog.show(((M_AnswerChatActivity) context).getFragmentManager(), "");
                }
            });
        }

        final ChatAdapter getAdapter() {
            return ChatAdapter.this;
        }
    }

    /**
     * Holder for viewType 2 and 4 question rows; it has no profile area, only a time, a text and
     * one image.
     */
    class QuestionHolder extends RecyclerView.ViewHolder {

        public int position = 0;

        public TextView timeText;
        public TextView textText;
        public ImageView imageView;

        public QuestionHolder(View itemView) {
            super(itemView);

            this.timeText = (TextView) itemView.findViewById(R.id.tv_chat_time);
            this.textText = (TextView) itemView.findViewById(R.id.tv_chat_text);
            // Same width cap as the message bubbles.
            this.textText.setMaxWidth((int) ((double) (screenWidth * 2) * 0.8) - QubeUtils.dpToPx(38));

            this.imageView = (ImageView) itemView.findViewById(R.id.iv_chat_image);
            // Image taps open the viewer with the whole list; unlike MessageHolder, there is no
            // cancel branch.
            this.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        ChatMessage message = getAdapter().messages.get(position);
                        actionListener.onImageClick(message, messages, myMember.description, partnerMember.description);
                    }
                }
            });
        }

        final ChatAdapter getAdapter() {
            return ChatAdapter.this;
        }
    }

    /**
     * Holder for viewType 6 rows.
     */
    class CancelHolder extends RecyclerView.ViewHolder {

        private TextView cancelText;

        public CancelHolder(View itemView) {
            super(itemView);

            this.cancelText = (TextView) itemView.findViewById(R.id.tv_cancel);
            this.cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        // Uses the list's last row rather than a bound position; because
                        // addCancelMessage appends the cancel row, that row is the one passed as
                        // long as nothing has been added after it.
                        ChatMessage message = messages.get(messages.size() - 1);
                        actionListener.onCancelMessage(message);
                    }
                }
            });
        }
    }

    class CheckingHolder extends RecyclerView.ViewHolder {

        public TextView checkingText;

        public CheckingHolder(View itemView) {
            super(itemView);

            this.checkingText = (TextView) itemView.findViewById(R.id.tv_checking);

            // The label is built once, here, from the first character of partnerMember's name plus
            // a fixed suffix. partnerMember must therefore be set with a non-empty name before a
            // viewType 5 row is created, and a reused holder keeps its first label.
            String mastername = partnerMember.description;
            mastername = mastername.substring(0, 1) + "00 마스터가 문제를 확인 중입니다.";

            this.checkingText.setText(mastername);
        }
    }

    /**
     * Holder for viewType 7 rows; its layout needs no binding.
     */
    class MbestHolder extends RecyclerView.ViewHolder {

        public MbestHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Rows in display order, date rows included, and shared with ProgressCallback. Only
     * loadHistory, loadQuestions and clearMessages notify the RecyclerView, so after any other add
     * or remove the caller must notify it.
     */
    public ArrayList<ChatMessage> messages = new ArrayList<>();

    /**
     * Package-visible so that ProgressCallback can reach the activity and system services through
     * it.
     */
    Context context;
    private ActionListener actionListener;
    private MessageListener messageListener;
    /**
     * These produce every row's dateText and timeText; dateText groups rows by day and timeText
     * groups them by minute.
     */
    private DateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private int screenWidth = 0;

    /**
     * Set by loadHistory or loadQuestions: title holds the member key, hint the profile image URL,
     * description the display name and code the subject line. Binding, clicks and canShowImages
     * read them directly, so a load must run before rows are bound.
     */
    private SubjectText myMember = null;
    private SubjectText partnerMember = null;

    /**
     * Receives the reply to the delete request sent from the progress overlay; it only parses the
     * reply's error field, changes no view, and ignores any failure.
     */
    private DownloadCallback<HttpPostTask.Response> fileCallback = new DownloadCallback<HttpPostTask.Response>() {
        @Override
        public void onProgress(int size, int total) {
        }

        @Override
        public void onComplete() {
        }

        @Override
        public void onError(HttpPostTask.Response response) {
        }

        @Override
        public NetworkInfo getNetworkInfo() {
            // Returns the active network, or null when the device has none.
            ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return con.getActiveNetworkInfo();
        }

        @Override
        public void onSuccess(HttpPostTask.Response response) {
            try {
                JSONObject jobject = new JSONObject(response.body);
                jobject.getInt("error");
            } catch (Exception e) {
            }
        }
    };

    /**
     * Builds both formats once, in the default locale: dates use the full date style and times "a
     * h:mm", so 15:05 becomes "PM 3:05" in an English locale.
     */
    public ChatAdapter(Context context, int width, ActionListener actionListener, MessageListener messageListener) {
        this.context = context;
        this.dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
        this.timeFormat = new SimpleDateFormat("a h:mm", Locale.getDefault());
        this.screenWidth = width;
        this.actionListener = actionListener;
        this.messageListener = messageListener;
    }

    @Override
    public int getItemCount() {
        return this.messages.size();
    }

    /**
     * Each row's own viewType serves as the RecyclerView view type, so the cases in
     * onCreateViewHolder and onBindViewHolder must match the values given when rows are created.
     */
    @Override
    public int getItemViewType(int position) {
        return this.messages.get(position).viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view = null;

        // 0 is a date, 1 an own message, 2 a question with DlgFlg Q, 3 a partner message, 4 any
        // other question, 5 the checking notice, 6 cancel and 7 mbest; any other value leaves
        // holder null.
        switch (viewType) {
            case 0: {
                view = LayoutInflater.from(this.context).inflate(R.layout.chat_list_in_item_date, parent, false);
                holder = new DateHolder(view);
                break;
            }
            case 1: {
                view = LayoutInflater.from(this.context).inflate(R.layout.chat_list_in_item_send, parent, false);
                holder = new MessageHolder(view);
                break;
            }
            case 2: {
                view = LayoutInflater.from(this.context).inflate(R.layout.chat_list_in_item_send_none, parent, false);
                holder = new QuestionHolder(view);
                break;
            }
            case 3: {
                view = LayoutInflater.from(this.context).inflate(R.layout.chat_list_in_item_receive, parent, false);
                holder = new MessageHolder(view);
                break;
            }
            case 4: {
                view = LayoutInflater.from(this.context).inflate(R.layout.chat_list_in_item_receive_none, parent, false);
                holder = new QuestionHolder(view);
                break;
            }
            case 5: {
                view = LayoutInflater.from(this.context).inflate(R.layout.chat_list_in_item_checking, parent, false);
                holder = new CheckingHolder(view);
                break;
            }
            case 6: {
                view = LayoutInflater.from(this.context).inflate(R.layout.chat_list_in_item_report_cancel, parent, false);
                holder = new CancelHolder(view);
                break;
            }
            case 7: {
                view = LayoutInflater.from(this.context).inflate(R.layout.chat_list_in_item_mbest, parent, false);
                holder = new MbestHolder(view);
                break;
            }
        }

        return holder;
    }

    /**
     * Passes no thumbnail key, so the row gets no media, delete or status URL.
     */
    public ChatMessage createMessage(int viewType, int mediaType, long time, String message, String uploadKey) {
        return createMessage(viewType, mediaType, time, message, uploadKey, null);
    }

    /**
     * Builds a row for the given time but adds only a date row, if one is needed, to the list; the
     * caller adds the returned row, as addMessage does. Grouping compares the new row with the
     * list's current last row, so rows must be created in time order and each added before the
     * next is made.
     */
    public ChatMessage createMessage(int viewType, int mediaType, long time, String message, String uploadKey, String thumbKey) {
        Date date = new Date(time);

        // The last row must have a non-null dateText; loadHistory's mbest row holds an empty
        // string, which differs from every formatted date, so the next message gets a date row.
        ChatMessage previousMessage = (this.messages.size() > 0) ? this.messages.get(this.messages.size() - 1) : null;

        ChatMessage newMessage = new ChatMessage();
        newMessage.viewType = viewType;
        newMessage.mediaType = mediaType;
        // uploadKey is stored before it is swapped, so the row keeps the original key for matching
        // upload_file_key in server items while its URLs use a non-empty thumbKey; with an empty
        // thumbKey, the URLs use uploadKey.
        newMessage.uploadKey = uploadKey;
        if (thumbKey != null) {
            uploadKey = (!TextUtils.isEmpty(thumbKey)) ? thumbKey : uploadKey;
            newMessage.mediaUrl = ApiHelper.getBratetixMediaContentUrl() + uploadKey + ApiHelper.getDefaultAccessToken();
            newMessage.deleteUrl = ApiHelper.getBratetixDeleteUrl() + uploadKey + ApiHelper.getDefaultAccessToken();
            // statusUrl is the address that conversion polling requests; ProgressCallback clears
            // it once progress reaches 100.
            newMessage.statusUrl = ApiHelper.getBratetixUploadUrl() + ApiHelper.getDefaultAccessToken() + "&upload_file_key=" + uploadKey;
        }
        newMessage.dateText = this.dateFormat.format(date);
        newMessage.timeText = this.timeFormat.format(date);
        newMessage.text = message;
        newMessage.showProfile = true;
        newMessage.showTime = true;

        // A new day, or an empty list, first gets a date row, and the new row keeps both its
        // profile and its time.
        if (previousMessage == null || previousMessage.dateText.equals(newMessage.dateText) == false) {
            ChatMessage dateMessage = new ChatMessage();
            dateMessage.viewType = 0;
            dateMessage.mediaType = 0;
            dateMessage.dateText = this.dateFormat.format(date);
            this.messages.add(dateMessage);
        } else {
            // After a change of side, including right after a date row, the profile and time stay
            // visible.
            if (previousMessage.viewType != newMessage.viewType) {
                newMessage.showProfile = true;
                newMessage.showTime = true;
            } else {
                // Within a run from the same side, only the first row shows the profile, and the
                // earlier row loses its time when both fall in the same minute: "PM 3:05", "PM
                // 3:05", "PM 3:06" leaves times on only the second and third rows.
                newMessage.showProfile = false;
                if (previousMessage.timeText.equals(newMessage.timeText)) {
                    previousMessage.showTime = false;
                }
            }
        }

        return newMessage;
    }

    /**
     * Creates and appends in one step; nothing is notified.
     */
    public void addMessage(int viewType, int mediaType, long time, String message, String uploadKey) {
        addMessage(viewType, mediaType, time, message, uploadKey, null);
    }

    public void addMessage(int viewType, int mediaType, long time, String message, String uploadKey, String thumbKey) {
        ChatMessage chatMessage = createMessage(viewType, mediaType, time, message, uploadKey, thumbKey);
        this.messages.add(chatMessage);
    }

    /**
     * Adds a prepared row with no date grouping or date row, and builds its media URLs only when
     * uploadKey is non-empty.
     */
    public void appendMessage(ChatMessage message) {
        if (!TextUtils.isEmpty(message.uploadKey))
        {
            message.mediaUrl = ApiHelper.getBratetixMediaContentUrl() + message.uploadKey + ApiHelper.getDefaultAccessToken();
            message.deleteUrl = ApiHelper.getBratetixDeleteUrl() + message.uploadKey + ApiHelper.getDefaultAccessToken();
            message.statusUrl = ApiHelper.getBratetixUploadUrl() + ApiHelper.getDefaultAccessToken() + "&upload_file_key=" + message.uploadKey;
        }
        this.messages.add(message);
    }

    /**
     * Replaces the list with the history in messages and notifies once at the end.
     */
    public void loadHistory(final SubjectText myMember, final SubjectText partnerMember, JSONArray messages) {
        this.messages.clear();

        // With login type 2, the list starts with an mbest row (viewType 7) ahead of any date row.
        if (MemberSession.getInstance().getLoginType(this.context) == 2) {
            ChatMessage mbestMessage = new ChatMessage();
            mbestMessage.viewType = 7;
            mbestMessage.dateText = "";
            this.messages.add(mbestMessage);
        }

        // Stored before the loop, because the loop reads and updates their fields.
        this.myMember = myMember;
        this.partnerMember = partnerMember;

        try {
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                // Entries whose MemKey equals myMember.title become own rows (1); all others
                // become partner rows (3).
                int viewType = (message.getString("MemKey").equals(this.myMember.title) == false) ? 3 : 1;

                // A non-empty ProfileImage overwrites that side's hint, so the last entry that has
                // one wins; getString throws for a missing key, which ends the loop.
                String image = message.getString("ProfileImage");
                if (image != null && image.length() > 0) {
                    SubjectText member = viewType == 1 ? this.myMember : this.partnerMember;
                    member.hint = image;
                }

                if (viewType == 3) {
                    // partnerMember's name follows the latest partner entry.
                    this.partnerMember.description = message.getString("MemName");
                }

                // RegDt must be a decimal string of epoch milliseconds; a bad value throws
                // NumberFormatException and ends the loop.
                long time = Long.parseLong(message.getString("RegDt"));

                // Each entry expands into up to five image rows, one video row and one text row,
                // all at the same time and in that order. After a row from the other side, two
                // partner images and a text give three rows, with the profile on the first only
                // and the time on the last only.
                image = message.getString("Image1Url");
                if (image != null && image.length() > 0) {
                    addMessage(viewType, 1, time, image, null);
                }
                image = message.getString("Image2Url");
                if (image != null && image.length() > 0) {
                    addMessage(viewType, 1, time, image, null);
                }
                image = message.getString("Image3Url");
                if (image != null && image.length() > 0) {
                    addMessage(viewType, 1, time, image, null);
                }
                image = message.getString("Image4Url");
                if (image != null && image.length() > 0) {
                    addMessage(viewType, 1, time, image, null);
                }
                image = message.getString("Image5Url");
                if (image != null && image.length() > 0) {
                    addMessage(viewType, 1, time, image, null);
                }

                // 동영상 처리
                String video = message.getString("DngUrl");
                // A video row keeps the thumbnail as its text, DngUrl as its uploadKey, UpdKey
                // as the key for its media URLs and dtl_no, by which a converting video's
                // message is deleted (89).
                if (video != null && video.length() > 0) {
                    addMessage(viewType, 2, time, message.getString("DngThumbnaill"), video, message.getString("UpdKey"));
                    // The last row is the one just added, since any date row goes in before it;
                    // optString gives an empty string when dtl_no is absent, unlike the getString
                    // calls.
                    this.messages.get(this.messages.size() - 1).dtlNo = message.optString("dtl_no");
                }

                String text = message.getString("QstText");
                if (text != null && text.length() > 0) {
                    addMessage(viewType, 0, time, text, null);
                }
            }

        } catch (Exception e) {
            // Any failure keeps the rows added so far and skips the rest; the notify below still
            // runs.
            e.printStackTrace();
        }

        this.notifyDataSetChanged();
    }

    /**
     * Appends question rows without clearing the list, and resets both members: myMember from the
     * session and partnerMember as an empty SubjectText.
     */
    public void loadQuestions(JSONArray questions) {
        this.myMember = new SubjectText();
        this.myMember.title = MemberSession.getInstance().getStoredMemKey(this.context);
        this.myMember.description = MemberSession.getInstance().getMemberId();
        this.partnerMember = new SubjectText();

        try {
            for (int i = 0; i < questions.length(); i++) {
                JSONObject question = questions.getJSONObject(i);
                String type = question.getString("DlgFlg");
                // DlgFlg "Q" gives viewType 2; any other flag gives 4.
                int viewType = type.equals("Q") ? 2 : 4;

                long time = Long.parseLong(question.getString("RegDt"));

                // Each entry gives at most one image row followed by one text row, both at RegDt.
                String image = question.getString("Iamge1Url");
                if (image != null && image.length() > 0) {
                    addMessage(viewType, 1, time, image, null);
                }

                String text = question.getString("Content");
                if (text != null && text.length() > 0) {
                    addMessage(viewType, 0, time, text, null);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatMessage message = this.messages.get(position);
        // Only viewType 3 rows use partnerMember; rows of types 5, 6 and 7 are not bound here.
        SubjectText member = this.myMember;
        if (message.viewType == 3)
            member = this.partnerMember;

        // The holder's own view type picks the branch; for holders made by onCreateViewHolder, it
        // equals the row's viewType.
        switch (holder.getItemViewType()) {
            case 0: {
                DateHolder dateHolder = (DateHolder) holder;
                dateHolder.dateText.setText(message.dateText);
            }
            break;

            case 1:
            case 3: {
                MessageHolder messageHolder = (MessageHolder) holder;
                messageHolder.position = position;

                if (message.showProfile) {
                    messageHolder.profileLayout.setVisibility(View.VISIBLE);
                    messageHolder.nameText.setText(member.description);
                    messageHolder.subjectText.setText(member.code);

                    // A member whose name equals this fixed marker is shown as "-", with no
                    // separator or subject.
                    if (member.description.equals("탈퇴회원")) {
                        messageHolder.nameText.setText("-");
                        messageHolder.separatorText.setVisibility(View.GONE);
                        messageHolder.subjectText.setVisibility(View.GONE);
                    }

                    messageHolder.profileImage.setVisibility(View.VISIBLE);

                    // A non-empty hint is loaded as a circle with 1 dp of padding; otherwise the
                    // default drawable is used with no padding.
                    if (member.hint != null && member.hint.length() > 0) {
                        Glide.with(this.context).load(member.hint).apply(RequestOptions.circleCropTransform()).into(messageHolder.profileImage);
                        messageHolder.profileImage.setPadding(QubeUtils.dpToPx(1), QubeUtils.dpToPx(1), QubeUtils.dpToPx(1), QubeUtils.dpToPx(1));
                    } else {
                        Glide.with(this.context).load(R.drawable.none_profile_02).apply(RequestOptions.circleCropTransform()).into(messageHolder.profileImage);
                        messageHolder.profileImage.setPadding(0, 0, 0, 0);
                    }
                } else {
                    // INVISIBLE, unlike GONE, keeps the image's space in the layout.
                    messageHolder.profileLayout.setVisibility(View.GONE);
                    messageHolder.profileImage.setVisibility(View.INVISIBLE);
                }

                // A hidden time is made INVISIBLE too, so the row's layout does not shift.
                if (message.showTime) {
                    messageHolder.timeText.setVisibility(View.VISIBLE);
                    messageHolder.timeText.setText(message.timeText);
                } else {
                    messageHolder.timeText.setVisibility(View.INVISIBLE);
                }

                // For media rows, text holds the image URL, or for videos the thumbnail URL.
                if (message.mediaType != 0) {
                    messageHolder.messageText.setVisibility(View.GONE);
                    messageHolder.imageFrame.setVisibility(View.VISIBLE);

                    // Without a URL the image is cleared; with one, it loads only when
                    // canShowImages allows, and otherwise a centred placeholder icon is shown.
                    if (message.text == null || message.text.isEmpty()) {
                        messageHolder.messageImage.setImageBitmap(null);
                    } else {
                        if (canShowImages()) {
                            messageHolder.messageImage.setBackgroundResource(R.drawable.question_background);
                            Glide.with(this.context).load(message.text).apply(RequestOptions.centerCropTransform()).into(messageHolder.messageImage);
                        } else {
                            messageHolder.messageImage.setScaleType(ImageView.ScaleType.CENTER);
                            messageHolder.messageImage.setBackgroundResource(R.color.chat_image_background);
                            messageHolder.messageImage.setImageResource(R.drawable.ic_question_chat);
                        }
                    }

                    // Video details are fetched and shown only for viewers allowed to see images.
                    if (message.mediaType == 2 && canShowImages()) {
                        messageHolder.videoErrorText.setVisibility(View.GONE);
                        // The duration is fetched only once per message. The holder goes with the
                        // request and the message with its callback, so the answer updates this row's views.
                        if (!TextUtils.isEmpty(message.mediaUrl) && message.videoTime == null) {
                            messageHolder.videoTimeText.setVisibility(View.GONE);
                            // The holder is passed as the task's options and comes back as
                            // response.options.
                            new HttpPostTask(newTimeCallback(message), messageHolder).execute(new String[] { message.mediaUrl });
                        } else {
                            // A video row with no mediaUrl and no stored time returns here,
                            // leaving the video views as they are.
                            if (message.videoTime == null)
                                return;

                            // A time stored from an earlier answer is shown at once, with no new
                            // request.
                            messageHolder.videoProgressLayout.setVisibility(View.GONE);
                            messageHolder.videoPlayLayout.setVisibility(View.VISIBLE);
                            messageHolder.videoTimeText.setVisibility(View.VISIBLE);
                            messageHolder.videoTimeText.setText(message.videoTime);
                        }
                    } else {
                        // Images, and videos the viewer may not see, get no video overlay.
                        messageHolder.videoProgressLayout.setVisibility(View.GONE);
                        messageHolder.videoPlayLayout.setVisibility(View.GONE);
                        messageHolder.videoErrorText.setVisibility(View.GONE);
                    }
                } else {
                    messageHolder.imageFrame.setVisibility(View.GONE);
                    messageHolder.messageText.setVisibility(View.VISIBLE);
                    messageHolder.messageText.setText(message.text);
                }
            }
            break;

            case 2:
            case 4: {
                QuestionHolder questionHolder = (QuestionHolder) holder;
                questionHolder.position = position;

                if (message.showTime) {
                    questionHolder.timeText.setVisibility(View.VISIBLE);
                    questionHolder.timeText.setText(message.timeText);
                } else {
                    questionHolder.timeText.setVisibility(View.INVISIBLE);
                }

                // Text rows hide the image view; media rows use text as an image URL, under the
                // same canShowImages rule as message rows.
                if (message.mediaType == 0) {
                    questionHolder.imageView.setVisibility(View.GONE);
                    questionHolder.textText.setVisibility(View.VISIBLE);
                    questionHolder.textText.setText(message.text);
                } else {
                    questionHolder.textText.setVisibility(View.GONE);
                    questionHolder.imageView.setVisibility(View.VISIBLE);

                    if (message.text == null || message.text.isEmpty()) {
                        questionHolder.imageView.setImageBitmap(null);
                    } else {
                        if (canShowImages()) {
                            questionHolder.imageView.setBackgroundResource(R.drawable.question_background);
                            Glide.with(this.context).load(message.text).apply(RequestOptions.centerCropTransform()).into(questionHolder.imageView);
                        } else {
                            questionHolder.imageView.setScaleType(ImageView.ScaleType.CENTER);
                            questionHolder.imageView.setBackgroundResource(R.color.chat_image_background);
                            questionHolder.imageView.setImageResource(R.drawable.ic_question_chat);
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * True when the member key stored in MemberSession equals either side's title, or when the
     * session reports a paying user; both members must be set.
     */
    private boolean canShowImages() {
        return MemberSession.getInstance().getStoredMemKey(this.context).equals(this.myMember.title) ||
                MemberSession.getInstance().getStoredMemKey(this.context).equals(this.partnerMember.title) ||
                MemberSession.getInstance().isPaymentUser();
    }

    /**
     * Adds a viewType 5 row dated now; its dateText lets a later createMessage on the same day
     * skip the date row. Callers notify the list themselves.
     */
    public void addLoadingMessage() {
        ChatMessage newMessage = new ChatMessage();
        newMessage.viewType = 5;
        long time = System.currentTimeMillis();
        Date date = new Date(time);
        newMessage.dateText = this.dateFormat.format(date);
        this.appendMessage(newMessage);
    }

    /**
     * Adds a viewType 6 row with no dateText, so createMessage must not run while this row is
     * last.
     */
    public void addCancelMessage() {
        ChatMessage newMessage = new ChatMessage();
        newMessage.viewType = 6;
        this.appendMessage(newMessage);
    }

    public void removeLastMessage() {
        // Throws IndexOutOfBoundsException on an empty list, and the change is not notified.
        this.messages.remove(this.messages.size() - 1);
    }

    /**
     * Empties the list and refreshes the rows at once, so no stale row is bound while the chat is
     * loaded again.
     */
    public void clearMessages() {
        this.messages.clear();
        this.notifyDataSetChanged();
    }

    private DownloadCallback<HttpPostTask.Response> newProgressCallback(ChatMessage message) {
        // Each call makes a new ProgressCallback bound to one row.
        return new ProgressCallback(this, message);
    }

    /**
     * Reads the first status reply for a video row and then shows its duration, shows the error
     * text, or starts ProgressCallback polling.
     */
    private DownloadCallback<HttpPostTask.Response> newTimeCallback(final ChatMessage message) {
        return new DownloadCallback<HttpPostTask.Response>() {

            @Override
            public NetworkInfo getNetworkInfo() {
                ConnectivityManager con = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                return con.getActiveNetworkInfo();
            }

            @Override
            public void onProgress(int size, int total) {
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(HttpPostTask.Response response) {
            }

            @Override
            public void onSuccess(HttpPostTask.Response response) {
                try {
                    // The holder may have been rebound since the request. If it now shows another
                    // row, the answer is dropped and the video's row asks again when it is bound.
                    MessageHolder holder = (MessageHolder) response.options;
                    if (holder.position >= messages.size() || messages.get(holder.position) != message)
                        return;
                    JSONObject jobject = new JSONObject(response.body);
                    // With error 0, the result is read for a duration; any other value goes
                    // straight to the polling branch below.
                    int error = jobject.getInt("error");
                    if (error == 0) {
                        try {
                            JSONObject object = jobject.getJSONObject("result");
                            // result holds either an items.item array or a single item. In the
                            // array, the entry with the row's uploadKey is picked; if none
                            // matches, object stays the result itself, and the checks below run on
                            // it.
                            if (object.has("items")) {
                                JSONArray items = object.getJSONObject("items").getJSONArray("item");
                                int count = items.length();
                                if (count > 0) {
                                    for (int i = 0; i < count; i++) {
                                        JSONObject item = items.getJSONObject(i);
                                        if (message.uploadKey.equals(item.getString("upload_file_key"))) {
                                            object = items.getJSONObject(i);
                                            break;
                                        }
                                    }
                                }
                            } else {
                                object = object.getJSONObject("item");
                            }

                            if (object.has("duration")) {
                                String time = object.getString("duration");
                                // A duration counts only when it is non-empty and not "false" and
                                // transcoded_at is not "false"; a missing transcoded_at throws
                                // JSONException, which is logged and leaves the views unchanged.
                                if ((TextUtils.isEmpty(time) == false) && (time.equals("false") == false) && (object.getString("transcoded_at").equals("false") == false)) {
                                    // Leading zeros are trimmed: "00:01:23" becomes "1:23",
                                    // "00:12:34" becomes "12:34" and "01:02:03" becomes "1:02:03".
                                    if (time.startsWith("00:0")) {
                                        time = time.substring(4);
                                    } else if (time.startsWith("00:")) {
                                        time = time.substring(3);
                                    } else if (time.startsWith("0")) {
                                        time = time.substring(1);
                                    }
                                    // Once videoTime is stored, later binds show it without
                                    // another request.
                                    message.videoTime = time;

                                    holder.videoTimeText.setText(time);
                                    holder.videoTimeText.setVisibility(View.VISIBLE);
                                    holder.videoPlayLayout.setVisibility(View.VISIBLE);
                                    holder.videoProgressLayout.setVisibility(View.GONE);
                                    holder.videoErrorText.setVisibility(View.GONE);
                                } else {
                                    // A stage name containing "error" shows the error text;
                                    // otherwise polling starts when a statusUrl exists, and
                                    // without one the play overlay is shown.
                                    if (object.getString("transcoding_stage_name").contains("error")) {
                                        holder.videoProgressLayout.setVisibility(View.GONE);
                                        holder.videoPlayLayout.setVisibility(View.GONE);
                                        holder.videoErrorText.setVisibility(View.VISIBLE);
                                    } else {
                                        holder.videoErrorText.setVisibility(View.GONE);
                                        if (TextUtils.isEmpty(message.statusUrl) == false) {
                                            // Polling reuses this holder, which ProgressCallback
                                            // checks against the row before each update.
                                            new HttpPostTask(newProgressCallback(message),holder).execute(new String[]{message.statusUrl});
                                            holder.videoPlayLayout.setVisibility(View.GONE);
                                            holder.videoProgressLayout.setVisibility(View.VISIBLE);
                                        } else {
                                            holder.videoPlayLayout.setVisibility(View.VISIBLE);
                                            holder.videoProgressLayout.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            } else {
                                // An item with no duration is stored and shown as 00:00, so it is
                                // not requested again.
                                message.videoTime = "00:00";
                                holder.videoTimeText.setText("00:00");
                                holder.videoTimeText.setVisibility(View.VISIBLE);
                                holder.videoPlayLayout.setVisibility(View.VISIBLE);
                                holder.videoProgressLayout.setVisibility(View.GONE);
                                holder.videoErrorText.setVisibility(View.GONE);
                            }
                        } catch (JSONException je) {
                            Log.e("ChatAdapter","timeCallback je = " + je.toString());
                        }
                    } else {
                        holder.videoErrorText.setVisibility(View.GONE);
                        if (TextUtils.isEmpty(message.statusUrl) == false) {
                            new HttpPostTask(newProgressCallback(message),holder).execute(new String[]{message.statusUrl});
                            holder.videoPlayLayout.setVisibility(View.GONE);
                            holder.videoProgressLayout.setVisibility(View.VISIBLE);
                        } else {
                            holder.videoPlayLayout.setVisibility(View.VISIBLE);
                            holder.videoProgressLayout.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    // This also catches a holder that is not a MessageHolder and a body that fails
                    // to parse; nothing is retried.
                    Log.e("ChatAdapter","timeCallback e = " + e.toString());
                }
            }
        };
    }
}
