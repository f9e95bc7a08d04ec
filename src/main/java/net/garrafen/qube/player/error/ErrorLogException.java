/*
 * An exception that also writes error context into the Crashlytics log. logErrorDetails records a
 * user ID, an error code and a device string. logErrorWithNetworkState records the ID and code,
 * then the current device time and an online/offline label. Each value goes out as its own log
 * call under the same tagged prefix.
 */
package net.garrafen.qube.player.error;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ErrorLogException extends Exception {

    public ErrorLogException() {
        super("에러 발생 기록 예외");
    }

    public void logErrorDetails(String userId, int errorCode, String userDevice) {
        FirebaseCrashlytics.getInstance().log("I/[에러 발생 기록 로그]: 사용자 ID : " + userId);
        FirebaseCrashlytics.getInstance().log("I/[에러 발생 기록 로그]: 에러코드 : " + errorCode);
        FirebaseCrashlytics.getInstance().log("I/[에러 발생 기록 로그]: 사용자 디바이스 : " + userDevice);
    }

    // Log error details with the device time and network state
    public void logErrorWithNetworkState(String userId, int errorCode, boolean isOnline) {
        Date currentDate = new Date();
        // HH gives a 24-hour clock in the default time zone. A new formatter on each call means no
        // SimpleDateFormat instance, which is not thread-safe, is shared.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedDate = formatter.format(currentDate);

        FirebaseCrashlytics.getInstance().log("I/[에러 발생 기록 로그]: 사용자 ID : " + userId);
        FirebaseCrashlytics.getInstance().log("I/[에러 발생 기록 로그]: 에러코드 : " + errorCode);
        FirebaseCrashlytics.getInstance().log("I/[에러 발생 기록 로그]: 사용자 디바이스 시간 : " + formattedDate);

        String networkState = isOnline ? "온라인" : "오프라인";
        FirebaseCrashlytics.getInstance().log("I/[에러 발생 기록 로그]: 사용자 네트워크 상태 : " + networkState);
    }
}
