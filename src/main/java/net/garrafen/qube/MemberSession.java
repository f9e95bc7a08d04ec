/*
 * Keeps the logged-in member's state in one process-wide object and mirrors part of it into the
 * private preferences file "pref_for_qube". getInstance creates the object lazily, and
 * resetSession replaces it and deletes the stored login keys, so code that kept an earlier
 * reference goes on reading the old object. Plain fields and getter/setter pairs hold values for
 * the current run only, while methods taking a Context read or write preference keys. getUserType,
 * getMemberTypeCode and getMemberTypeName reload their field from preferences, so the stored value
 * wins over memory.
 */
package net.garrafen.qube;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

/**
 * 회원 세션 관리
 */
public class MemberSession {

    /**
     * Only getInstance and resetSession assign this, both synchronized on the class; resetSession
     * swaps in a brand-new object rather than clearing fields.
     */
    private static MemberSession instance;
    public int lectureCount;
    public String linkGradeValue;
    public String linkAffiliation;
    public int videoLength;
    public String gradeValue;
    public String joinEncKey;
    public String joinMemKey;
    public boolean noticeVisible;
    public String emailAddr;
    public boolean emailVerified;
    public int examRound;
    public String zipCode;
    public String sunengScoreImage;
    public boolean hasLecture;
    private ArrayList<String> categoryNames;

    // 인증 관련
    private int userType = 0;
    private String memberId = "";
    private int memberTypeCode = 0;
    public String memberTypeName = "";
    private String memberKey = "";
    private String loginEncKey = "";
    private boolean masterJoined = false;
    private String pushKey = "";
    private boolean paymentUser = false;
    /**
     * Starts as null, while the stored copy read by getVipFlgPref defaults to an empty string; the
     * two are set independently.
     */
    private String vipFlag = null;
    private String gradeLetter = "";
    private int levelNumber = 0;
    private int lectureKind = 0;
    private String levelText = "";
    private String lectureKindName = "";
    private int askedQuestionCount = 0;
    /**
     * The constructor sets this to the moment the session object was created, so formatExpireDate
     * and getDDayText describe today until setExpireDate runs.
     */
    private Date expireDate = null;
    /**
     * When true, formatExpireDate and getDDayText return "-" without looking at expireDate.
     */
    private boolean noExpireDate = false;
    private int questionCount = 0;
    private int answerCount = 0;
    private String authToken = "";
    private boolean agreed = false;
    private boolean parent = false;
    private int grade = 0;
    private int courseCount = 0;
    private String userLabel = "";
    private String statusLabel = "";
    private String memberSeq = "";
    public int choiceCount = 0;
    public int replyCount = 0;
    public float satisfaction = 0.0F;
    public int answerSpeed = 0;
    public boolean popular = false;
    public boolean transferredFromStudent = false;
    public boolean locked = false;
    private boolean seatAllowed = false;
    private boolean mobileVerified = false;
    private boolean smsAgreed = false;
    private boolean emailAgreed = false;
    private boolean pushAgreed = false;
    private boolean adultUser = false;
    private boolean studentUser = false;
    private boolean pcLogin = false;
    private boolean appUser = false;
    private boolean examUser = false;
    private boolean mobileUser = false;
    private String pwdHint = "";
    private String pwdHintAnswer = "";
    private int remainTickets = 0;

    // 상태 플래그
    public boolean linkPersonalInfoAgreed = false;
    public boolean linkQaPushAgreed = false;
    public boolean linkNoticePushAgreed = false;
    public boolean linkOptionalAgreed = false;
    public boolean linkMarketingAgreed = false;
    public boolean linkEntrustAgreed = false;
    public boolean linkGradeAgreed = false;
    public boolean linkSpecialAgreed = false;
    public boolean specialAgreed = false;
    public String affiliation = "";
    public String studentIdImage = "";
    public int[] dayCounts = {0, 0, 0, 0, 0, 0, 0};
    public JSONArray subjectList = null;
    public boolean answersAllTimes = false;
    public JSONArray lectureList = null;
    public JSONArray answerTimes = null;
    public String bannerTitle = "";
    public String bannerUrl = "";
    public String bannerImageUrl = "";
    public JSONArray bannerList = null;
    public JSONArray eventList = null;
    public String birthDate = null;
    public String gender = null;
    public String phoneNumber = null;
    public long timestamp = 0L;
    public String registerDate = "";
    public String registerCode = null;
    public String couponCode = null;
    /**
     * Class type (ClassGbn) picked on the year screen and sent by the subject screen: classGbn for
     * the member's own account, linkClassGbn while linking another account.
     */
    public String classGbn = "";
    public String linkClassGbn = "";
    /**
     * Subjects the student chose: specialMasters holds the special masters (SpecialMasterInfoList) and
     * classSubjects the class subjects (StudentClassInfoList). linkSpecialMasters and linkClassSubjects hold the same
     * while an account is being linked and replace them once the server accepts the link.
     */
    public JSONArray specialMasters = null;
    public JSONArray classSubjects = null;
    public JSONArray linkSpecialMasters = null;
    public JSONArray linkClassSubjects = null;
    /**
     * Service terms agreement (Agree1) given while linking an account; serviceAgreed holds it for the
     * member's own account.
     */
    public boolean linkServiceAgreed = false;
    /**
     * Id and password typed on the account-link screen, kept so that screen can log in again once
     * the join steps are done.
     */
    public String linkUserId;
    public String linkPassword;
    /**
     * Login answer for an account that still needs the join steps, kept by S_AccountLinkActivity
     * while they run. Its key pair goes to joinMemKey and joinEncKey, its sub-auth values to
     * joinSubAuth1 and joinSubAuth2.
     */
    public int joinUserType;
    public String joinMemType;
    public String joinEncInfo;
    public int joinRejectCount;
    public String joinRejectReason;
    public String joinRejectStartDt;
    public String joinRejectEndDt;
    public boolean joinPayDone;
    public String joinMemId;
    public boolean joinMemFlag;
    public int joinLoginType;
    public String joinSubAuth2;
    private int cartCount = 0;
    private int wishCount = 0;
    /**
     * resetSession sets this to false; restoreLogin, or setUserType with a non-zero type, sets it
     * back to true.
     */
    private boolean syncEnabled = true;
    /**
     * Changed only through setAutoLogin, which ignores the call while the stored user type is 0.
     */
    private boolean autoLogin = true;
    private String groupName = "";
    private boolean needsAuthFlag = false;
    private String bookTitle = "";
    private String examTitle = "";
    private String examCode = "";
    private String examSubject = "";
    public String rejectReason = "";
    public String nickName = "";
    public boolean serviceAgreed = false;
    public boolean personalInfoAgreed = false;
    public boolean qaPushAgreed = false;
    public boolean noticePushAgreed = false;
    public boolean optionalAgreed = false;
    public boolean marketingAgreed = false;
    public boolean entrustAgreed = false;
    public boolean hasExamResult = false;
    public boolean hasExamPass = false;
    public String joinSubAuth1 = "";
    public String examDate = "";
    public String examScoreText = "";
    public JSONArray specialTeachers = null;
    public JSONArray resultList = null;
    public String message = "";
    public String messageUrl = "";
    private boolean loginChecked = false;
    private String couponName = "";
    private String serviceType = "";
    /**
     * Scratch calendar that getDDayText overwrites on every call; that method is not synchronized,
     * so it expects calls from one thread at a time.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Full-style date format for the default locale as of construction, used by formatExpireDate;
     * a later locale change shows only in a newly created session object.
     */
    private DateFormat dateFormat;

    /**
     * Synchronized so that two threads calling first cannot each create their own instance.
     */
    public static synchronized MemberSession getInstance() {
        if (instance == null) {
            instance = new MemberSession();
        }
        return instance;
    }

    private MemberSession() {
        this.expireDate = new Date();
        this.dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
        new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
    }

    /**
     * Builds a fresh session object first, then removes the stored member keys, encryption values,
     * member type keys and login type in one apply. Keys such as pref_dual_join, pref_mis_login,
     * pref_push_key, pref_payment_user_key, pref_ticket_count_key, pref_sub_auth_1,
     * pref_sub_auth_2 and pref_vip_flg stay. With pref_user_type_key gone, getUserType returns 0,
     * so setAutoLogin has no effect until setUserType stores a non-zero type.
     */
    public static synchronized void resetSession(Context context) {
        instance = new MemberSession();
        SharedPreferences.Editor editor = context
                .getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE).edit();
        // Both the saved login copies that restoreLogin reads and the active keys below are
        // removed, so a later restoreLogin writes empty strings into the active slots.
        editor.remove("pref_login_enc_key");
        editor.remove("pref_login_mem_key");
        editor.remove("pref_join_master_status");
        editor.remove("pref_mem_key");
        editor.remove("pref_enc_key");
        editor.remove("pref_enc_info");
        editor.remove("pref_user_type_key");
        editor.remove("pref_str_member_type_key");
        editor.remove("pref_int_member_type_key");
        editor.remove("pref_login_type");
        editor.apply();
        // Passing null writes an empty filter string, which getQuestionFilter reads back as null.
        instance.saveQuestionFilter(context, (int[]) null);
        // A new instance starts with sync enabled, so it is switched off here; restoreLogin or a
        // non-zero setUserType switches it on again.
        instance.setSyncEnabled(false);
    }

    public String getRegisterCode() {
        return registerCode;
    }

    public void setMemberKey(String mem_key) {
        memberKey = mem_key;
    }

    public int getLevelNumber() {
        return levelNumber;
    }

    public void setMemberId(String id) {
        memberId = id;
    }

    public String getLevelText() {
        return levelText;
    }

    public int getLectureKind() {
        return lectureKind;
    }

    public String getLectureKindName() {
        return lectureKindName;
    }

    public int getAskedQuestionCount() {
        return askedQuestionCount;
    }

    /**
     * Formats with dateFormat, the locale's full date style.
     */
    public String formatExpireDate() {
        return noExpireDate ? "-" : dateFormat.format(expireDate);
    }

    /**
     * Throws if setExpireDate was given null, since the date is used without a check.
     */
    public long getExpireMillis() {
        return expireDate.getTime();
    }

    /**
     * Counts whole days from the start of today to the last second of the expiry day. With expiry
     * today, 23:59:59 minus 00:00:00 is 86,399,000 ms, 0 days, "D-day". With expiry tomorrow it is
     * 172,799,000 ms, 1 day, "D-1". With expiry yesterday the end of that day is one second before
     * today starts, the difference is negative and an empty string is returned.
     */
    public String getDDayText() {
        if (noExpireDate) return "-";

        // Truncates the current time to local midnight so the hour of the call does not change the
        // day count.
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long today = calendar.getTimeInMillis();

        // Moves the expiry to the end of its day so the expiry date itself still counts as D-day
        // until midnight.
        calendar.setTimeInMillis(expireDate.getTime());
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);
        long target = calendar.getTimeInMillis();

        long diff = target - today;
        if (diff < 0) return "";

        // Integer division by the milliseconds in 24 hours drops any partial day.
        long days = diff / 86400000L;
        if (days > 0) {
            return String.format(Locale.getDefault(), "D-%d", days);
        } else if (days == 0) {
            return "D-day";
        }
        return "-";
    }

    public int getAnswerCount() {
        return answerCount;
    }

    public int getQuestionCount() {
        return questionCount;
    }

    public String getBookTitle() {
        return bookTitle;
    }

    public String getExamTitle() {
        return examTitle;
    }

    public String getExamCode() {
        return examCode;
    }

    public String getExamSubject() {
        return examSubject;
    }

    public boolean isNoExpireDate() {
        return noExpireDate;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public String getMemberId() {
        return memberId;
    }

    public boolean isPaymentUser() {
        return paymentUser;
    }

    public boolean isMasterJoined() {
        return masterJoined;
    }

    public boolean isSeatAllowed() {
        return seatAllowed;
    }

    public boolean isMobileVerified() {
        return mobileVerified;
    }

    public boolean isPcLogin() {
        return pcLogin;
    }

    public boolean isAppUser() {
        return appUser;
    }

    public boolean isPushAgreed() {
        return pushAgreed;
    }

    public boolean isLoginChecked() {
        return loginChecked;
    }

    public String getPushKey() {
        return pushKey;
    }

    public void setPushKey(String key) {
        pushKey = key;
    }

    public void setGrade(int value) {
        grade = value;
    }

    /**
     * Reads a stored flag that resetSession and clearMemberPrefs both leave in place; false when
     * never set.
     */
    public boolean isDualJoin(Context context) {
        return context.getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE)
                .getBoolean("pref_dual_join", false);
    }

    /**
     * Both resetSession and clearMemberPrefs remove this key, after which getEncInfo returns an
     * empty string.
     */
    public void setEncInfo(Context context, String enc_info) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE).edit();
        editor.putString("pref_enc_info", enc_info);
        editor.apply();
    }

    public void setDualJoin(Context context, boolean dual) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE).edit();
        editor.putBoolean("pref_dual_join", dual);
        editor.apply();
    }

    /**
     * Both resetSession and clearMemberPrefs remove this key, after which getLoginType falls back
     * to 1.
     */
    public void setLoginType(Context context, int type) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE).edit();
        editor.putInt("pref_login_type", type);
        editor.apply();
    }

    /**
     * Joins the values with "/", so {3, 7, 12} is stored as "3/7/12"; a null or empty array stores
     * an empty string. getQuestionFilter parses this format back.
     */
    public void saveQuestionFilter(Context context, int[] filter) {
        StringBuilder builder = new StringBuilder();
        if (filter != null && filter.length > 0) {
            builder.append(filter[0]);
            for (int i = 1; i < filter.length; i++) {
                builder.append("/").append(filter[i]);
            }
        }
        SharedPreferences.Editor editor = context
                .getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE).edit();
        editor.putString("pref_question_filter", builder.toString());
        editor.apply();
    }

    public void ignoreCount(int x) {
    }

    public boolean isParent() {
        return parent;
    }

    /**
     * True only for exactly "Y"; "y" or "N" give false, and a null argument throws.
     */
    public void setAgreed(String y) {
        agreed = y.equals("Y");
    }

    public void setUnusedFlag(boolean is_master) {
    }

    public void setPartialJoin(boolean is_partial_join) {
    }

    public void setMasterJoinDate(String master_join_date) {
    }

    public void setFullJoinDate(String full_join_date) {
    }

    /**
     * Copies the saved login member key and encryption key into the active pref_mem_key and
     * pref_enc_key slots, writing empty strings when none were saved. setAutoLogin then reads the
     * stored user type, which this method does not touch, so auto login is switched on only if a
     * non-zero type is already stored.
     */
    public void restoreLogin(Context context) {
        SharedPreferences prefs = context
                .getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE);
        setStoredMemKey(context,
                prefs.getString("pref_login_mem_key", ""));
        setEncKey(context,
                prefs.getString("pref_login_enc_key", ""));
        setSyncEnabled(true);
        setAutoLogin(context, true);
    }

    public String getPwdHint() {
        return pwdHint;
    }

    public String getPwdHintAnswer() {
        return pwdHintAnswer;
    }

    /** Stores the push target kind (toTalk, toQst, ...) that MainActivity.handlePushIntent routes by. */
    public void setPwdHint(String hint) {
        pwdHint = hint;
    }

    public void setPwdHintAnswer(String a) {
        pwdHintAnswer = a;
    }

    public boolean isSmsAgreed() {
        return smsAgreed;
    }

    public void setSmsAgreed(boolean agreed) {
        smsAgreed = agreed;
    }

    public boolean isEmailAgreed() {
        return emailAgreed;
    }

    public void setEmailAgreed(boolean agreed) {
        emailAgreed = agreed;
    }

    /**
     * True only when the stored login type is 2; with no stored type getLoginType returns 1, so
     * this is false.
     */
    public boolean isSubscriptionLogin(Context context) {
        return getLoginType(context) == 2;
    }

    public String getLoginEncKey() {
        return loginEncKey;
    }

    public void setLoginEncKey(String key) {
        loginEncKey = key;
    }

    public void setAdultUser(boolean adult) {
        adultUser = adult;
    }

    public boolean isAdultUser() {
        return adultUser;
    }

    /**
     * Accepts null, but then getExpireMillis and the date paths of formatExpireDate and
     * getDDayText throw unless noExpireDate is set.
     */
    public void setExpireDate(Date date) {
        expireDate = date;
    }

    public void setPaymentUser(boolean pay) {
        paymentUser = pay;
    }

    /**
     * Writes only the stored copy; the in-memory paymentUser read by isPaymentUser is set
     * separately through setPaymentUser.
     */
    public void setPaymentUserPref(Context context, boolean pay) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE).edit();
        editor.putBoolean("pref_payment_user_key", pay);
        editor.apply();
    }

    public boolean getPaymentUserPref(Context context) {
        return context
                .getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE)
                .getBoolean("pref_payment_user_key", false);
    }

    /**
     * Removes the same active member keys as resetSession but keeps the saved login copies and
     * pref_join_master_status. It leaves the in-memory fields and the singleton untouched.
     */
    public void clearMemberPrefs(Context context) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE).edit();
        editor.remove("pref_mem_key");
        editor.remove("pref_enc_key");
        editor.remove("pref_enc_info");
        editor.remove("pref_user_type_key");
        editor.remove("pref_str_member_type_key");
        editor.remove("pref_int_member_type_key");
        editor.remove("pref_login_type");
        editor.apply();
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String token) {
        authToken = token;
    }

    public boolean isStudentUser() {
        return studentUser;
    }

    public String getGradeLetter() {
        return gradeLetter;
    }

    /**
     * Reads the active key that setEncKey and restoreLogin write; empty after resetSession or
     * clearMemberPrefs.
     */
    public String getEncKey(Context context) {
        return context.getSharedPreferences("pref_for_qube",
                Context.MODE_PRIVATE).getString("pref_enc_key", "");
    }

    public String getEncInfo(Context context) {
        return context.getSharedPreferences("pref_for_qube",
                Context.MODE_PRIVATE).getString("pref_enc_info", "");
    }

    public String getStoredMemKey(Context context) {
        return context.getSharedPreferences("pref_for_qube",
                Context.MODE_PRIVATE).getString("pref_mem_key", "");
    }

    /**
     * Writes the active member key slot, the same one restoreLogin fills from the saved login
     * copy.
     */
    public void setStoredMemKey(Context context, String key) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE).edit();
        editor.putString("pref_mem_key", key);
        editor.apply();
    }

    public void setMisLogin(Context context, boolean mis) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE).edit();
        editor.putBoolean("pref_mis_login", mis);
        editor.apply();
    }

    /**
     * Reloads userType from preferences on every call, so the stored value overrides anything held
     * in memory; 0 when nothing is stored.
     */
    public int getUserType(Context context) {
        userType = context
                .getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE)
                .getInt("pref_user_type_key", 0);
        return userType;
    }

    /**
     * Writes the preference and the field together; any non-zero type also re-enables sync, while
     * 0 leaves the sync flag as it was.
     */
    public void setUserType(Context context, int type) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE).edit();
        editor.putInt("pref_user_type_key", type);
        editor.apply();
        userType = type;
        if (userType != 0) {
            setSyncEnabled(true);
        }
    }

    /**
     * Maps B, S, M, C, R and O to 1 through 6 and stores both the letter and the code in one
     * apply. After "S" set code 2, a call with "X" stores "X" together with code 2. A null name
     * throws before anything is applied.
     */
    public void setMemberTypeName(Context context, String name) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE).edit();
        editor.putString("pref_str_member_type_key", name);
        memberTypeName = name;
        // 문자 회원 구분을 숫자 코드로 변환 (해당 없으면 기존 값 유지)
        if (name.equals("B")) {
            memberTypeCode = 1;
        } else if (name.equals("S")) {
            memberTypeCode = 2;
        } else if (name.equals("M")) {
            memberTypeCode = 3;
        } else if (name.equals("C")) {
            memberTypeCode = 4;
        } else if (name.equals("R")) {
            memberTypeCode = 5;
        } else if (name.equals("O")) {
            memberTypeCode = 6;
        }
        // memberTypeCode holds whatever was last set here or loaded by getMemberTypeCode, and that
        // is what is stored for an unmatched letter.
        editor.putInt("pref_int_member_type_key", memberTypeCode);
        editor.apply();
    }

    public void setGradeLetter(String grade) {
        gradeLetter = grade;
    }

    public void setMasterJoined(boolean value) {
        masterJoined = value;
    }

    public void setCourseCount(int count) {
        courseCount = count;
    }

    public boolean isMobileUser() {
        return mobileUser;
    }

    /**
     * Parses the "/"-joined string written by saveQuestionFilter, so "3/7/12" gives {3, 7, 12}. A
     * missing or empty value gives null. Any token that fails to parse, as in "3//7" or "3/a",
     * also gives null, because the exception is swallowed and no partial array is returned.
     */
    public int[] getQuestionFilter(Context context) {
        String raw = context.getSharedPreferences("pref_for_qube",
                Context.MODE_PRIVATE).getString("pref_question_filter", null);
        if (!TextUtils.isEmpty(raw)) {
            try {
                String[] tokens = raw.split("/");
                int[] result = new int[tokens.length];
                for (int i = 0; i < result.length; i++) {
                    result[i] = Integer.parseInt(tokens[i]);
                }
                return result;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    public boolean isExamUser() {
        return examUser;
    }

    /**
     * Defaults to 1 when no type has been stored, including after resetSession or
     * clearMemberPrefs.
     */
    public int getLoginType(Context context) {
        return context.getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE)
                .getInt("pref_login_type", 1);
    }

    public String getCouponName() {
        return couponName;
    }

    /**
     * Stores only the preference copy; the in-memory pushKey used by getPushKey is set separately
     * through setPushKey.
     */
    public void setPushKeyPref(Context context, String key) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE).edit();
        editor.putString("pref_push_key", key);
        editor.apply();
    }

    public void setCouponName(String name) {
        couponName = name;
    }

    public void setMobileVerified(boolean value) {
        mobileVerified = value;
    }

    public void setWishCount(int count) {
        wishCount = count;
    }

    public void setCartCount(int count) {
        cartCount = count;
    }

    public int getGrade() {
        return grade;
    }

    public void setSubAuth1Pref(Context context, String val) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE).edit();
        editor.putString("pref_sub_auth_1", val);
        editor.apply();
    }

    public void setMemberSeq(String seq) {
        memberSeq = seq;
    }

    public void setPcLogin(boolean value) {
        pcLogin = value;
    }

    public void setSeatAllowed(boolean value) {
        seatAllowed = value;
    }

    /**
     * Reloads the code from preferences, replacing the field, and returns 0 if none is stored.
     */
    public int getMemberTypeCode(Context context) {
        memberTypeCode = context
                .getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE)
                .getInt("pref_int_member_type_key", 0);
        return memberTypeCode;
    }

    public String getMemberSeq() {
        return memberSeq;
    }

    public void setAskedQuestionCount(int cnt) {
        askedQuestionCount = cnt;
    }

    public void setSubAuth2Pref(Context context, String val) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE).edit();
        editor.putString("pref_sub_auth_2", val);
        editor.apply();
    }

    public void setServiceType(String type) {
        serviceType = type;
    }

    public void setSyncEnabled(boolean enabled) {
        syncEnabled = enabled;
    }

    public boolean isSyncEnabled() {
        return syncEnabled;
    }

    public boolean isNeedsAuth() {
        return needsAuthFlag;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String name) {
        groupName = name;
    }

    public void ignoreIndex(int idx) {
    }

    public void setVipFlgPref(Context context, String val) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE).edit();
        editor.putString("pref_vip_flg", val);
        editor.apply();
    }

    public void ignoreText(String text) {
    }

    public void setAppUser(boolean value) {
        appUser = value;
    }

    /**
     * Defaults to false; resetSession and clearMemberPrefs leave this key in place.
     */
    public boolean isMisLogin(Context context) {
        return context.getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE)
                .getBoolean("pref_mis_login", false);
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getPushKeyPref(Context context) {
        return context.getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE)
                .getString("pref_push_key", "");
    }

    public void setPushAgreed(boolean value) {
        pushAgreed = value;
    }

    public void setAnswerCount(int count) {
        answerCount = count;
    }

    public int getRemainTickets() {
        return remainTickets;
    }

    /**
     * Reads the stored count written by setTicketCount, independent of the in-memory
     * remainTickets.
     */
    public int getTicketCount(Context context) {
        return context
                .getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE)
                .getInt("pref_ticket_count_key", 0);
    }

    public void setLoginChecked(boolean checked) {
        loginChecked = checked;
    }

    public void setQuestionCount(int count) {
        questionCount = count;
    }

    public int getCourseCount() {
        return courseCount;
    }

    /**
     * Reloads memberTypeName from preferences, replacing the field; returns an empty string when
     * none is stored.
     */
    public String getMemberTypeName(Context context) {
        memberTypeName = context
                .getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE)
                .getString("pref_str_member_type_key", "");
        return memberTypeName;
    }

    public void setUserLabel(String label) {
        userLabel = label;
    }

    /**
     * Level 4 gives "N수생"; any other number, including 0 or negatives, follows "고", so 2 gives
     * "고2".
     */
    public static String levelLabel(int level) {
        if (level == 4) return "N수생";
        return String.format(Locale.getDefault(), "고%d", level);
    }

    public String getUserLabel() {
        return userLabel;
    }

    /**
     * Checks the grade letter before the level: "M" with 2 gives "중2" and "E" with 3 gives "초3",
     * even for level 4. Only other letters reach the level-4 case. A null letter throws.
     */
    public static String gradeLabel(String gradeLetter, int level) {
        if (gradeLetter.equals("M")) return "중" + level;
        if (gradeLetter.equals("E")) return "초" + level;
        if (level == 4) return "N수생";
        return "고" + level;
    }

    public String getSubAuth1Pref(Context context) {
        return context.getSharedPreferences("pref_for_qube",
                Context.MODE_PRIVATE).getString("pref_sub_auth_1", "");
    }

    public void setStatusLabel(String label) {
        statusLabel = label;
    }

    public void setStudentUser(boolean student) {
        studentUser = student;
    }

    public String getStatusLabel() {
        return statusLabel;
    }

    public String getSubAuth2Pref(Context context) {
        return context.getSharedPreferences("pref_for_qube",
                Context.MODE_PRIVATE).getString("pref_sub_auth_2", "");
    }

    /**
     * Same rule as setAgreed: only the exact string "Y" sets true, and null throws.
     */
    public void setParent(String flag) {
        parent = flag.equals("Y");
    }

    public void setMobileUser(boolean mobile) {
        mobileUser = mobile;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public void setExamUser(boolean value) {
        examUser = value;
    }

    public String getVipFlgPref(Context context) {
        return context.getSharedPreferences("pref_for_qube",
                Context.MODE_PRIVATE).getString("pref_vip_flg", "");
    }

    public String getVipFlag() {
        return vipFlag;
    }

    public void setVipFlag(String flag) {
        vipFlag = flag;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    /**
     * getUserType also refreshes userType from preferences; while the stored type is 0 the request
     * is ignored and autoLogin keeps its value.
     */
    public void setAutoLogin(Context context, boolean auto) {
        if (getUserType(context) != 0) {
            autoLogin = auto;
        }
    }

    public boolean isAgreed() {
        return agreed;
    }

    public void setTicketCount(Context context, int count) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE).edit();
        editor.putInt("pref_ticket_count_key", count);
        editor.apply();
    }

    public void setEncKey(Context context, String key) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE).edit();
        editor.putString("pref_enc_key", key);
        editor.apply();
    }

    public void setRemainTickets(int tickets) {
        remainTickets = tickets;
    }

    public void setNeedsAuth(boolean needsAuth) {
        needsAuthFlag = needsAuth;
    }

    /**
     * Follows the same rules as gradeLabel but compares the stored levelText as text against "4".
     * A level set as "04" therefore produces "고04".
     */
    public String getCurrentTypeLabel() {
        if (gradeLetter.equals("M")) return "중" + levelText;
        if (gradeLetter.equals("E")) return "초" + levelText;
        if (levelText.equals("4")) return "N수생";
        return "고" + levelText;
    }

    public void setRegisterCode(String code) {
        registerCode = code;
    }

    public String getRegisterDate() {
        return registerDate;
    }

    public void setRegisterDate(String date) {
        registerDate = date;
    }

    public void setNoExpireDate(boolean noExpireDate) {
        this.noExpireDate = noExpireDate;
    }

    /**
     * levelText is assigned before parsing, so a non-numeric level such as "N" updates the text,
     * throws NumberFormatException and leaves levelNumber at its previous value.
     */
    public void setLevel(String level) {
        levelText = level;
        levelNumber = Integer.parseInt(level);
    }

    /**
     * L, N and E, after trimming, map to 1, 2 and 3. Every other value, including lowercase
     * letters, maps to -1. A null kind throws.
     */
    public void setLectureKind(String kind) {
        // The trimmed value is kept as the name, so " L " is stored as "L".
        lectureKindName = kind = kind.trim();
        if (kind.equals("L")) {
            lectureKind = 1;
        } else if (kind.equals("N")) {
            lectureKind = 2;
        } else if (kind.equals("E")) {
            lectureKind = 3;
        } else {
            lectureKind = -1;
        }
    }

    /**
     * Keeps the caller's list object itself, so later changes to that list show up in
     * getCategoryNameArray.
     */
    public void setCategoryNames(ArrayList<String> categories) {
        categoryNames = categories;
    }

    /**
     * Copies the list into a new array, so edits made after this call do not show in the result;
     * throws if setCategoryNames was never called or was given null.
     */
    public String[] getCategoryNameArray() {
        String[] arr = new String[categoryNames.size()];
        categoryNames.toArray(arr);
        return arr;
    }

    public int getCartCount() {
        return cartCount;
    }

    public void setBookTitle(String title) {
        bookTitle = title;
    }

    public int getWishCount() {
        return wishCount;
    }

    public void setExamTitle(String title) {
        examTitle = title;
    }

    public void setExamCode(String code) {
        examCode = code;
    }

    public void setCouponCode(String code) {
        this.couponCode = code;
    }

    public void setExamSubject(String subject) {
        examSubject = subject;
    }
}
