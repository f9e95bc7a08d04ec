/*
 * Builds request URLs and access-token query strings for the app's API and file servers, picks and
 * applies AES keys, and keeps one on/off flag in shared preferences. buildApiPath maps an integer
 * request code to an endpoint path and puts in front of it either the API base URL or, for upload
 * endpoints, the file base URL. Both base URLs, the video-host URLs and every key or token lookup
 * first check the qube.server system property. When it is set they point at that local server and
 * read keys and tokens from system properties; otherwise they use the built-in hosts and
 * placeholders. The public devMode flag switches the built-in API and file hosts, and the token
 * placeholder, to their development variants.
 */
package net.garrafen.qube.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Every member is static, and devMode is the only field, so the class keeps no other state between
 * calls.
 */
public class ApiHelper {
	/**
	 * Unlike getAccessToken this ignores devMode. The token comes from qube.access.token only when
	 * a local server is configured; otherwise the placeholder comes back. The leading question
	 * mark lets the result be appended straight to a URL that has no query string yet.
	 */
	public static String getDefaultAccessToken() {
		return "?access_token=" + setting("qube.access.token", "YOUR_ACCESS_TOKEN");
	}

	/**
	 * Turns a request code into a full URL. For example, code 39 sets fileBasePath, so the result
	 * is the file base URL plus /setMemImage.asp. Code 0 leaves fileBasePath empty, so the result
	 * is the API base URL plus /AppMem_User/app_csr_login.asp. Codes with no case, such as 8, 21,
	 * 50, 61, any negative value or anything above 153, fall to default and yield the bare API
	 * base URL rather than an exception.
	 */
	public static String buildApiPath(int method) {
        String apiPath = "/payInfoService.asmx/getCpnExpDtlList";
        // Stays empty unless the chosen case targets the file server. The final return uses only
        // its emptiness to choose between the two base URLs, so a new upload case must set it.
        String fileBasePath = "";

        switch (method) {
            // 로그인
            case 0:
                apiPath = "/AppMem_User/app_csr_login.asp";
                break;
            // 자동로그인
            case 1:
                apiPath = "/AppMem_User/app_csr_auto_login.asp";
                break;
            // 로그아웃
            case 2:
                apiPath = "/AppMem_User/app_csr_logout.asp";
                break;
            // 멤버 기본정보 조회
            case 3:
                apiPath = "/userInfoService.asmx/getUserSpecialMasterInfo";
                break;
            // 멤버 정보 수정
            case 4:
                apiPath = "/AppMem_User/app_csr_mem_upd.asp";
                break;
            // 선생님 기본정보 수정
            case 5:
                apiPath = "/userInfoService.asmx/updateMasterInfo";
                break;
            // 내 학생 상세 정보 조회
            case 6:
                apiPath = "/userInfoService.asmx/getStudentInfo";
                break;
            // 선생님 기본정보 조회
            case 7:
                apiPath = "/userInfoService.asmx/getMasterInfo2";
                break;
            // 선생님 프로필 보기
            case 9:
                apiPath = "/userInfoService.asmx/getOtherMasterInfo2";
                break;
            // 전체 선생님 조회
            case 10:
                apiPath = "/userInfoService.asmx/getAllMasterList3";
                break;
            // 내 선생님 조회
            case 11:
                apiPath = "/userInfoService.asmx/getMyMasterList";
                break;
            // 학생 기본상세 정보 조회
            case 12:
                apiPath = "/userInfoService.asmx/getStudentShortInfo";
                break;
            // 선생님 기본상세 정보 조회
            case 13:
                apiPath = "/userInfoService.asmx/getMasterShortInfo2";
                break;
            // 전문과외 질문 리스트 조회
            case 14:
                apiPath = "/questionInfoService.asmx/getQuestionList";
                break;
            // 답변 완료 된 학생 목록
            case 15:
                apiPath = "/questionInfoService.asmx/getMyQuestionForStudentList";
                break;
            // 답변 완료 된 선생님 목록
            case 16:
                apiPath = "/questionInfoService.asmx/getMyQuestionList";
                break;
            // 질문 등록
            case 17:
                apiPath = "/questionInfoService.asmx/insertQuestion";
                break;
            // 선생님 추가 질문 답변 조회
            case 18:
                apiPath = "/questionInfoService.asmx/getMyAnswerList";
                break;
            // 선생님 답변 이후 추가 질문 조회
            case 19:
                apiPath = "/questionInfoService.asmx/getQuestionDtlList";
                break;
            // 추가 질문 등록
            case 20:
                apiPath = "/questionInfoService.asmx/insertQuestionDtl";
                break;
            case 22:
                apiPath = "/codeInfoService.asmx/getDomList";
                break;
            case 23:
                apiPath = "/codeInfoService.asmx/getSubList";
                break;
            case 24:
                apiPath = "/etcInfoService.asmx/getPopularKeyword";
                break;
            // 1:1 게시판 리스트 조회
            case 25:
                apiPath = "/RespCall_To/RespBoard/bbsList.asp";
                break;
            // 회원 탈퇴
            case 26:
                apiPath = "/AppMem_User/app_csr_mem_out.asp";
                break;
            // 학생 평가 의견 등록
            case 27:
                apiPath = "/userInfoService.asmx/setMemComment";
                break;
            // 거절한 학생 목록 조회
            case 28:
                apiPath = "/userInfoService.asmx/getMyBanStudentList";
                break;
            // 거절한 선생님 목록 조회
            case 29:
                apiPath = "/userInfoService.asmx/getMyBanMasterList";
                break;
            // 1:1 게시판 상세 리스트 조회
            case 30:
                apiPath = "/boardInfoService.asmx/getBBSDlgList";
                break;
            // 1:1 게시판 댓글
            case 31:
                apiPath = "/boardInfoService.asmx/insertBBSDlgList";
                break;
            // 공통 코드 호출
            case 32:
                apiPath = "/codeInfoService.asmx/getCommonCode";
                break;
            // 질문회수권 사용 가능 내역 조회
            case 33:
                apiPath = "/payInfoService.asmx/getQstCpnUseList";
                break;
            // These keep the initial getCpnExpDtlList path
            case 34:
            case 38:
                break;
            // 휴대폰결제 리스트 조회 (구매권)
            case 35:
                apiPath = "/payInfoService.asmx/getMobileCpnList2";
                break;
            // 휴대폰결제 구매권 일반 이용권 구매
            case 36:
                apiPath = "/payInfoService.asmx/buyMobileCoupon";
                break;
            // 마일리지를 현금으로 전환
            case 37:
                apiPath = "/payInfoService.asmx/applyPointToCash";
                break;
            // 회원 이미지 변경
            case 39:
                // The file base URL is read when the URL is built, not cached, so it reflects
                // devMode and qube.server at the moment of the call.
                fileBasePath = getFileBaseUrl();
                apiPath = "/setMemImage.asp";
                break;
            case 40:
                apiPath = "/RespCall_To/RespBanner/bnr_lst.asp";
                break;
            // 질문 지원, 마이학생 등록
            case 41:
                apiPath = "/questionInfoService.asmx/SetMyMaster";
                break;
            case 42:
                apiPath = "/questionInfoService.asmx/BanMember";
                break;
            case 43:
                apiPath = "/userInfoService.asmx/getRejectReason";
                break;
            case 44:
                apiPath = "/RespCall_To/RespHome/mas_my_qst.asp";
                break;
            case 45:
                apiPath = "/RespCall_To/RespHome/mas_another_qst.asp";
                break;
            // 질문 답변 평가
            case 46:
                apiPath = "/questionInfoService.asmx/updateQuestionEval";
                break;
            case 47:
                apiPath = "/questionInfoService.asmx/answerQuestion";
                break;
            case 48:
                apiPath = "/payInfoService.asmx/getBankInfo";
                break;
            case 49:
                apiPath = "/payInfoService.asmx/setBankInfo";
                break;
            case 51:
                apiPath = "/payInfoService.asmx/setPhoneNumber";
                break;
            case 52:
                apiPath = "/userInfoService.asmx/checkMasterFirstLogin";
                break;
            // 구매권 조회
            case 53:
                apiPath = "/payInfoService.asmx/getPointUseList2";
                break;
            case 54:
                apiPath = "/RespCall_To/gift_get2.asp";
                break;
            case 55:
                apiPath = "/questionInfoService.asmx/getRemainTime";
                break;
            case 56:
                apiPath = "/questionInfoService.asmx/giveUpQuestion2";
                break;
            case 57:
                apiPath = "/questionInfoService.asmx/notiFyQuestion";
                break;
            case 58:
                apiPath = "/questionInfoService.asmx/getDefaultHashtagList";
                break;
            case 59:
                apiPath = "/userInfoService.asmx/updateMasterSubjectInfo";
                break;
            // 동영상 업로드 URL 얻어오기
            case 60:
                apiPath = "/AppUrl_Dng/get_upload_url.asp";
                break;
            case 62:
                apiPath = "/userInfoService.asmx/updateMasterReplayTimeInfoo";
                break;
            // 멤버 전문분야설정
            case 63:
                apiPath = "/userInfoService.asmx/updateMasterSpecialTeacherInfo";
                break;
            case 64:
                apiPath = "/payInfoService.asmx/getMonthMobCpnAmt";
                break;
            case 65:
                fileBasePath = getFileBaseUrl();
                apiPath = "/insertQuestionDtl.asp";
                break;
            case 66:
                fileBasePath = getFileBaseUrl();
                apiPath = "/insertQuestion.asp";
                break;
            case 67:
                fileBasePath = getFileBaseUrl();
                apiPath = "/insertBBSDlgList.asp";
                break;
            case 68:
                fileBasePath = getFileBaseUrl();
                apiPath = "/updateMasterInfo.asp";
                break;
            case 69:
                apiPath = "/AppMem_User/app_get_user_info.asp";
                break;
            case 70:
                apiPath = "/AppMem_User/app_set_user_info.asp";
                break;
            // 질문 평가 리스트 버튼
            case 71:
                apiPath = "/questionInfoService.asmx/getMyEvaledAnswer";
                break;
            // 질문 완료 리스트
            case 72:
                apiPath = "/questionInfoService.asmx/getMyAnsweredQuestion";
                break;
            case 73:
                apiPath = "/userInfoService.asmx/getMasterStatus";
                break;
            case 74:
                apiPath = "/userInfoService.asmx/getAvailbleMyMasterList";
                break;
            case 75:
                apiPath = "/payInfoService.asmx/setFreeCharge";
                break;
            case 76:
                apiPath = "/questionInfoService.asmx/notiFyQuestionCancel";
                break;
            case 77:
                apiPath = "/userInfoService.asmx/getPorfMasterListInfo";
                break;
            case 78:
                apiPath = "/questionInfoService.asmx/getProfAnswerdQuestion";
                break;
            case 79:
                apiPath = "/etcInfoService.asmx/getHashtag";
                break;
            case 80:
                apiPath = "/userInfoService.asmx/getRejectInfo";
                break;
            case 81:
                apiPath = "/RespCall_To/RespHome/my_noti_evt_chk.asp";
                break;
            case 82:
                apiPath = "/boardInfoService.asmx/getAlimList";
                break;
            case 83:
                apiPath = "/boardInfoService.asmx/setAlimView";
                break;
            case 84:
                apiPath = "/boardInfoService.asmx/deleteAlim";
                break;
            case 85:
                apiPath = "/etcInfoService.asmx/getUnivList";
                break;
            case 86:
                apiPath = "/etcInfoService.asmx/getUnivClassList";
                break;
            case 87:
                apiPath = "/RespCall_To/notice_chk.asp";
                break;
            case 88:
                apiPath = "/RespCall_To/aca_chk.asp";
                break;
            case 89:
                apiPath = "/RespCall_To/qst_dtl_del.asp";
                break;
            case 90:
                apiPath = "/questionInfoService.asmx/getMyDeletedQuestion";
                break;
            case 91:
                apiPath = "/questionInfoService.asmx/UpdateMyDeletedQuestion";
                break;
            case 92:
                apiPath = "/reInsertQuestion.asp";
                break;
            case 93:
                apiPath = "/RespCall_To/RespBanner/bnr_lst2.asp";
                break;
            case 94:
                apiPath = "/questionInfoService.asmx/myDelQst";
                break;
            case 95:
                apiPath = "/AppMem_User/app_csr_trans_chk.asp";
                break;
            case 96:
                fileBasePath = getFileBaseUrl();
                apiPath = "/updateTransMasterInfo.asp";
                break;
            case 97:
                apiPath = "/questionInfoService.asmx/getTransMyQuestionForStudentList";
                break;
            case 98:
                apiPath = "/RespCall_To/reg_chr_list.asp";
                break;
            case 99:
                apiPath = "/RespCall_To/search_dom_list.asp";
                break;
            case 100:
                apiPath = "/RespCall_To/RespDetail/question_list.asp";
                break;
            case 101:
                apiPath = "/RespCall_To/RespDetail/zzim_list.asp";
                break;
            case 102:
                apiPath = "/RespCall_To/RespDetail/answer_list.asp";
                break;
            case 103:
                apiPath = "/RespCall_To/RespDetail/zzim_mas_list.asp";
                break;
            case 104:
                apiPath = "/RespCall_To/RespBoard/AlimList.asp";
                break;
            case 105:
                apiPath = "/RespCall_To/RespBoard/AlimSend.asp";
                break;
            case 106:
                apiPath = "/RespCall_To/RespBoard/AlimView.asp";
                break;
            case 107:
                apiPath = "/RespCall_To/RespBoard/Alimdel.asp";
                break;
            case 108:
                apiPath = "/AppUrl_Dng/get_cast_upload_url.asp";
                break;
            case 109:
                apiPath = "/AppQcc_Data/cont_list.asp";
                break;
            case 110:
                apiPath = "/AppQcc_Data/cont_view.asp";
                break;
            case 111:
                apiPath = "/AppQcc_Data/rep_list.asp";
                break;
            case 112:
                apiPath = "/AppQcc_Data/rep_ins.asp";
                break;
            case 113:
            case 121:
                // Two request codes share this one upload endpoint on the file server.
                fileBasePath = getFileBaseUrl();
                apiPath = "/insertCast.asp";
                break;
            case 114:
                apiPath = "/AppQcc_Data/cast_del.asp";
                break;
            case 115:
                apiPath = "/AppQcc_Data/like_it.asp";
                break;
            case 116:
                apiPath = "/AppQcc_Data/hash_tag_step_01.asp";
                break;
            case 117:
                apiPath = "/AppQcc_Data/hash_tag_step_02.asp";
                break;
            case 118:
                apiPath = "/AppQcc_Data/hash_tag_step_03.asp";
                break;
            case 119:
                apiPath = "/AppQcc_Data/hash_tag_step_04.asp";
                break;
            case 120:
                fileBasePath = getFileBaseUrl();
                apiPath = "/setImage.asp";
                break;
            case 122:
                apiPath = "/AppQcc_Data/tab_acc_his.asp";
                break;
            case 123:
                apiPath = "/AppQcc_Data/rep_singo_sql.asp";
                break;
            case 124:
                apiPath = "/RespCall_To/bank_chk.asp";
                break;
            case 125:
                apiPath = "/RespCall_To/already_chk.asp";
                break;
            case 126:
                apiPath = "/RespCall_To/rtn_lnk_flg.asp";
                break;
            case 127:
                apiPath = "/RespCall_To/RespSingo/singo_sql.asp";
                break;
            case 128:
                apiPath = "/RespCall_To/RespSingo/singo_news.asp";
                break;
            case 129:
                apiPath = "/RespCall_To/RespSingo/singo_auth.asp";
                break;
            case 130:
                apiPath = "/AppMem_User/app_rcv_rtn_ps.asp";
                break;
            case 131:
                apiPath = "/AppMem_User/app_vri_chk.asp";
                break;
            case 132:
                apiPath = "/AppQcc_Data/qcc_recomm_list.asp";
                break;
            case 133:
                apiPath = "/AppQcc_Data/qcc_filter.asp";
                break;
            case 134:
                apiPath = "/AppQcc_Data/qcc_filter_cnt.asp";
                break;
            case 135:
                apiPath = "/RespCall_To/RespQst/qst_my_cnt.asp";
                break;
            case 136:
                apiPath = "/RespCall_To/RespBanner/bnr_click.asp";
                break;
            case 137:
                apiPath = "/RespCall_To/RespBanner/bnr_hit.asp";
                break;
            case 138:
                apiPath = "/RespCall_To/RespHome/app_home.asp";
                break;
            case 139:
                apiPath = "/RespCall_To/RespHome/rank_stat.asp";
                break;
            case 140:
                apiPath = "/RespCall_To/RespHome/rank_list.asp";
                break;
            case 141:
                apiPath = "/RespCall_To/filter_text.asp";
                break;
            case 142:
                fileBasePath = getFileBaseUrl();
                apiPath = "/insertQna.asp";
                break;
            case 143:
                apiPath = "/AppMem_User/app_csr_mb_login.asp";
                break;
            case 144:
                apiPath = "/AppMem_User/app_csr_mb_auto_login.asp";
                break;
            case 145:
                apiPath = "/AppMem_User/app_csr_stu_join.asp";
                break;
            case 146:
                fileBasePath = getFileBaseUrl();
                apiPath = "/updateMasterSubMath.asp";
                break;
            case 147:
                apiPath = "/AppMem_User/app_csr_join_reset.asp";
                break;
            case 148:
                apiPath = "/RespCall_To/RespApp/app_alt_msg.asp";
                break;
            case 149:
                apiPath = "/AppMem_User/app_csr_sub_config.asp";
                break;
            case 150:
                apiPath = "/AppMem_User/app_csr_mb_tab_login.asp";
                break;
            case 151:
                apiPath = "/AppMem_User/app_csr_mb_stat.asp";
                break;
            case 152:
                apiPath = "/AppPay_To/pay_aos_inApp_proc.asp";
                break;
            case 153:
                apiPath = "/RespCall_To/RespApp/app_alt_msg2.asp";
                break;

            // The path is cleared here, so an unknown code never keeps the initial coupon path
            // that codes 34 and 38 rely on.
            default:
                apiPath = "";
                break;
        }

        // Upload endpoints are served from the file server, all others from the API server
        return (TextUtils.isEmpty(fileBasePath) ? getApiBaseUrl() : fileBasePath) + apiPath;
	}

	/**
	 * Chooses the AES key by app version. Dots are removed and the rest is parsed as one integer,
	 * so "4.0.0" becomes 400 and gets the v400 key, while "3.9.1" becomes 391 and gets the legacy
	 * key. Both keys are placeholders unless a local server is configured.
	 */
	public static String getVersionKey(String version) {
		try {
			// A null version, or anything left that is not an integer once the dots are gone,
			// throws here. The catch below then falls back to the legacy key instead of failing.
			int versionNumber = Integer.parseInt(version.replace(".", ""));
			if (versionNumber >= 400) {
				return setting("qube.aes.key.v400", "YOUR_AES_KEY_V400");
			} else {
				return setting("qube.aes.key.legacy", "YOUR_AES_KEY_LEGACY");
			}
		} catch (Exception e) {
			return setting("qube.aes.key.legacy", "YOUR_AES_KEY_LEGACY");
		}
	}

	/**
	 * Encrypts the UTF-8 bytes of message with AES in CBC mode with PKCS5 padding and returns the
	 * result as Base64. The key is the raw UTF-8 bytes of keyString, so it must come to 16, 24 or
	 * 32 bytes for AES. Any other length, a null argument or any other failure is caught, its
	 * stack trace printed and an empty string returned, so callers see an error only as an empty
	 * result.
	 */
	public static String encrypt(String message, String keyString) {
        String outputString = "";

		try {
			byte[] key = keyString.getBytes("UTF-8");
			// The same fixed IV is used here and in decrypt, so decrypt(encrypt(m, k), k) gives
			// back m, and the receiving side must use the same IV as well.
			byte[] iv = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
			byte[] value = encryptAes(iv, key, message.getBytes("UTF-8"));
            // NO_WRAP keeps the output on one line with no line breaks, matching the NO_WRAP
            // decode in decrypt.
            outputString = Base64.encodeToString(value, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}

        return outputString;
	}

	/**
	 * Reverses encrypt. It Base64-decodes message, decrypts with the key bytes and the same IV,
	 * and reads the plaintext as UTF-8. Malformed Base64, a bad key length, a failed padding check
	 * or null input all end in the catch and yield an empty string, the same value a genuinely
	 * empty plaintext gives.
	 */
	public static String decrypt(String message, String keyString) {
        String outputString = "";

		try {
			byte[] key = keyString.getBytes("UTF-8");
			byte[] iv = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
			byte[] value = decryptAes(iv, key, Base64.decode(message, Base64.NO_WRAP));
            outputString = new String(value, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

        return outputString;
	}

	/**
	 * Stores the flag under pref_service_state_key in the pref_for_qube file, the same file and
	 * key isServiceEnabled reads. A null context makes this do nothing. apply writes to disk in
	 * the background but updates the in-memory preferences at once, so an isServiceEnabled call
	 * straight after sees the new value.
	 */
	public static void setServiceEnabled(Context context, boolean enabled) {
		if (context == null) {
			return ;
		}

		SharedPreferences pref = context.getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putBoolean("pref_service_state_key", enabled);
		editor.apply();
	}

	/**
	 * Returns false both for a null context and when the flag has never been stored.
	 */
	public static boolean isServiceEnabled(Context context) {
		if (context != null) {
			SharedPreferences pref = context.getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE);
			return pref.getBoolean("pref_service_state_key", false);
		}

		return false;
	}



	/**
	 * Throws rather than catching, leaving all error handling to decrypt. A new Cipher is
	 * requested on each call, so no cipher state is shared between calls or threads.
	 */
	private static byte[] decryptAes(byte[] iv, byte[] key, byte[] message) throws
			InvalidAlgorithmParameterException,
			InvalidKeyException,
			NoSuchAlgorithmException,
			BadPaddingException,
			IllegalBlockSizeException,
			NoSuchPaddingException {
		IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
		SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

		return cipher.doFinal(message);
	}

	/**
	 * Mirrors decryptAes in ENCRYPT_MODE. PKCS5 padding always adds 1 to 16 bytes, so a 16-byte
	 * message encrypts to 32 bytes and a 10-byte one to 16.
	 */
	private static byte[] encryptAes(byte[] iv, byte[] key, byte[] message) throws
			InvalidAlgorithmParameterException,
			InvalidKeyException,
			NoSuchAlgorithmException,
			BadPaddingException,
			IllegalBlockSizeException,
			NoSuchPaddingException {

		IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
		SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);

		return cipher.doFinal(message);
	}

	/**
	 * Read on every URL or token lookup rather than cached, so changing it affects only URLs built
	 * afterwards. While qube.server is set it has no effect on the two base URLs, because the
	 * local-server check comes first there.
	 */
	public static boolean devMode;

	/**
	 * The local server takes precedence over devMode, and its base URL is used for API calls
	 * exactly as given, with no path added.
	 */
	private static String getApiBaseUrl() {
		if (localServer() != null) {
			return localServer();
		} else if (devMode) {
			return "https://apidev.service.example";
		} else {
			return "https://api.service.example";
		}
	}

	/**
	 * Development files sit under an extra /dev segment on the same file host. The local server
	 * gets the production-style path without /dev, whatever devMode is.
	 */
	private static String getFileBaseUrl() {
		if (localServer() != null) {
			return localServer() + "/FileServer/file_asp/app";
		} else if (devMode) {
			return "https://files.service.example/FileServer/file_asp/app/dev";
		} else {
			return "https://files.service.example/FileServer/file_asp/app";
		}
	}

	/**
	 * With a local server both branches read qube.access.token, so devMode only changes which
	 * placeholder comes back when that property is unset or no local server is configured.
	 */
	public static String getAccessToken() {
		if (devMode) {
			return "?access_token=" + setting("qube.access.token", "YOUR_DEV_ACCESS_TOKEN");
		} else {
			return "?access_token=" + setting("qube.access.token", "YOUR_ACCESS_TOKEN");
		}
	}

	/**
	 * With a local server, each of the four video-host URLs shares its /bratetix prefix and the
	 * host argument is ignored; only the path after it differs.
	 */
	public static String getBratetixDeleteUrl() {
		return videoHost("https://api.kr.bratetix.com") + "/0/media/library/delete/";
	}

	public static String getBratetixUploadUrl() {
		return videoHost("https://api.kr.bratetix.com") + "/0/media/upload_file/index";
	}

	/**
	 * Same path as getBratetixMediaContentUrl. The two differ only in the URL scheme of the
	 * built-in host.
	 */
	public static String getBratetixContentUrl() {
		return videoHost("http://api.kr.bratetix.com") + "/0/media/library/media_content/";
	}

	public static String getBratetixMediaContentUrl() {
		return videoHost("https://api.kr.bratetix.com") + "/0/media/library/media_content/";
	}

	/**
	 * The local replacement server's base URL (system property qube.server, e.g.
	 * "http://127.0.0.1:8123"), or null when the app's own hosts are used.
	 */
	private static String localServer() {
		// Read fresh on each call, so setting or clearing the property at runtime switches every
		// later lookup.
		return System.getProperty("qube.server");
	}

	/**
	 * A key or token for the local server, from the system property of that name; without a local
	 * server, or with the property unset, the given placeholder.
	 */
	private static String setting(String property, String placeholder) {
		// For example, with qube.server set but qube.aes.key.link unset, getLinkKey still returns
		// its placeholder.
		return localServer() == null ? placeholder : System.getProperty(property, placeholder);
	}

	/** The video host, or the local server's stand-in for it under /bratetix. */
	private static String videoHost(String host) {
		return localServer() == null ? host : localServer() + "/bratetix";
	}

	/** The playback address of a video on the video host, or on the local server's stand-in. */
	public static String getBratetixPlayUrl(String key) {
		// The key is appended as given, without URL encoding.
		return (localServer() == null ? "https://v.kr.bratetix.com/" : localServer() + "/bratetix/v/") + key;
	}

	/** AES key of the account link (145 mem_id / mem_pwd). */
	public static String getLinkKey() {
		return setting("qube.aes.key.link", "ENCRYPTION_KEY_PLACEHOLDER");
	}
}
