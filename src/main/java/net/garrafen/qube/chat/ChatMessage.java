package net.garrafen.qube.chat;

/**
 * One row of a chat list: a date header, a message or a status row. ChatAdapter picks the layout
 * from viewType and fills the fields below; the chat screens read and set them directly.
 */
public class ChatMessage {

    /** Layout of the row: 0 date header, 1 sent, 2 sent without profile, 3 received, 4 received without profile, 5 checking, 6 cancel, 7 mbest. */
    public int viewType;
    /** 0 text, 1 image, 2 video. */
    public int mediaType;
    /** The message text, or the image or thumbnail URL of a media row. */
    public String text;
    /** Date header text and time text of the row, as ChatAdapter formats them. */
    public String dateText;
    public String timeText;
    /** Whether the row shows the sender's profile and its time; ChatAdapter hides repeats. */
    public boolean showProfile;
    public boolean showTime;
    /** Key of an uploaded video and the URLs built from it to play, delete and poll it. */
    public String uploadKey;
    public String mediaUrl;
    public String deleteUrl;
    public String statusUrl;
    /** Play time of a video once the media server has reported it, e.g. "3:25". */
    public String videoTime;
    /** Server number of a sent message (the ResultMsg of the send), used to delete it later. */
    public String dtlNo;
}
