/*
 * Runs one HTTP or HTTPS request on an AsyncTask worker thread and hands the reply body, as a
 * string, to a DownloadCallback. Each constructor fixes the body kind: a JSON object, multipart
 * fields where some names carry local image or HTML files, a raw string, or a single video file
 * streamed with a precomputed length. doInBackground picks requestHttp or requestHttps from the
 * URL prefix; both build the same body, accept only status 200 and read the reply with readStream,
 * and return null on any failure, which doInBackground turns into an exception result.
 * onPreExecute can stop the task early when there is no connection, and onPostExecute maps the
 * result to onError or onSuccess, followed by onComplete. A running video upload reports progress
 * from the worker thread and can be paused through setPaused.
 */
package net.garrafen.qube.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import net.garrafen.qube.QubeUtils;

import org.json.JSONObject;

/**
 * Background Task
 * JSON, File, Video
 */

public class DownloadTask extends AsyncTask<String, Integer, DownloadTask.DownloadTaskResult> {

    /**
     * Log tag for resizeImage and uploadFile messages; the request methods and the part writers
     * log under their own tags.
     */
    private static final String TAG = "DownloadTask";

    /**
     * Code 0 is the first argument of onProgress during video upload and is also published once
     * the request body is sent; code 1 is published just before the reply is read.
     */
    public static final int PROGRESS_CODE_FILE_UPLOAD = 0;
    public static final int PROGRESS_CODE_DOWNLOAD_RESPONSE_READ = 1;

    /**
     * Receives every outcome and is set by each constructor. A null callback makes onPreExecute
     * skip the network check and makes onPostExecute only record the problem.
     */
    private DownloadCallback<String> callback;
    // 1: HTTP, 2: HTTPS
    private int protocol = 2;
    // 1: GET, 2: POST
    private int method = 2;
    // 0: JSON, 1: multipart fields, 2: raw string body, 3: video
    private int requestType = 0;
    /**
     * Path of the video for requestType 3, or the whole request body text for requestType 2; one
     * constructor fills it for both cases.
     */
    private String filePath;
    /**
     * Parallel arrays for requestType 1: fileNames[i] is the part name and fileValues[i] its text
     * value or file path, so fileValues needs at least as many entries as fileNames.
     */
    private String[] fileNames;
    private String[] fileValues;


    /**
     * Read by the video upload loop under this object's lock after every chunk, and cleared
     * through setPaused.
     */
    private boolean paused = false;

    /**
     * Body for requestType 0, turned into text with toString only when the request is written.
     */
    private JSONObject jsonBody;

    /**
     * JSON POST task; requestType 0 selects the application/json branch in both request methods.
     */
    public DownloadTask(DownloadCallback<String> callback, JSONObject json) {
        setCallback(callback);
        requestType = 0;

        jsonBody = json;
    }

    /**
     * With isVideo false, fullFilePath is sent as the literal body text rather than read as a
     * file; with isVideo true the file it names is streamed after its first seven characters are
     * dropped.
     */
    public DownloadTask(DownloadCallback<String> callback, boolean isVideo, String fullFilePath)  {
        setCallback(callback);
        if(isVideo)
            requestType = 3;
        else
            requestType = 2;

        filePath = fullFilePath;
    }

    /**
     * The parameter named filePath fills fileValues, not the filePath field, which stays null for
     * this request type.
     */
    public DownloadTask(DownloadCallback<String> callback, String[] fileName, String[] filePath)  {
        setCallback(callback);
        fileNames = fileName;
        fileValues = filePath;

        requestType = 1;
    }

    /**
     * static class for returning from doInBackground
     */
    static class DownloadTaskResult {
        /**
         * Each constructor sets exactly one of the two fields, so onPostExecute checks exception
         * first and treats a non-null resultValue as success.
         */
        public Exception exception;
        public String resultValue;

        public DownloadTaskResult(String resultValue) {
            this.resultValue = resultValue;
        }

        public DownloadTaskResult(Exception exception) {
            this.exception = exception;
        }
    }


    /**
     * Returns null without touching the network when the task was cancelled or no URL was passed;
     * only the first argument is used as the URL and any further arguments are ignored.
     */
    @Override
    protected DownloadTaskResult doInBackground(String... strings) {
        DownloadTaskResult downloadTaskResult = null;
        if (!isCancelled() && strings != null && strings.length > 0) {
            String urlString = strings[0];
            try {
                String resultString = "";
                if(urlString.startsWith("http://")) {
                    protocol = 1;
                }  else {
                    protocol = 2;
                }

                URL url = new URL(urlString);
                if(protocol == 1) {
                    resultString = requestHttp(url);
                } else {
                    resultString = requestHttps(url);
                }

                // Both request methods catch their own errors and return null, so a non-200
                // status, a timeout or a failed upload all arrive here as this generic IOException
                // and the real cause reaches only the log.
                if(resultString != null) {
                    downloadTaskResult = new DownloadTaskResult(resultString);
                } else {
                    throw new IOException("No response received.");
                }

            } catch(Exception e) {
                // Records the message together with the URL; a MalformedURLException from new URL
                // also lands here and becomes the exception result.
                FirebaseCrashlytics.getInstance().recordException(new Exception("DownloadTask doInBackground exception = " + e.getMessage() + " | url -> " + urlString));
                downloadTaskResult = new DownloadTaskResult(e);
            }
        }

        return downloadTaskResult;
    }

    /**
     * Updates the DownloadCallback with the result.
     * @param result DownloadTaskResult
     */
    @Override
    protected void onPostExecute(DownloadTaskResult result) {
        // Runs on the main thread. After cancel, AsyncTask calls onCancelled instead of this
        // method, so the early stop in onPreExecute never reaches here.
        if (result != null && callback != null) {
            if (result.exception != null) {
                // An exception without a message passes null to onError.
                callback.onError(result.exception.getMessage());
            }
            else if (result.resultValue != null) {
                callback.onSuccess(result.resultValue);
            }
            // onComplete follows both the error and the success paths, but only when a result
            // object exists.
            callback.onComplete();
        } else if(result == null && callback != null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("DownloadTask onPostExecute result is null"));
            callback.onSuccess(null);

        } else {
            FirebaseCrashlytics.getInstance().recordException(new Exception("DownloadTask onPostExecute DownloadCallBack is null"));
        }
    }

    /**
     * Before Execute, Inspect Network Status
     */
    @Override
    protected void onPreExecute() {
        // Runs on the main thread before doInBackground; without a callback the check is skipped
        // and the request goes ahead.
        if(callback != null) {
            NetworkInfo networkInfo = callback.getNetworkInfo();
            if(networkInfo == null || !networkInfo.isConnected()) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("DownloadTask onPreExecute networkInfo is null or isConnected() false"));
                // onSuccess(null) signals the missing network; cancel(true) then makes
                // doInBackground return at its isCancelled check and routes the end to the empty
                // onCancelled, so no onComplete follows.
                callback.onSuccess(null);
                cancel(true);
            }
        }
    }

    /**
     * Pauses or resumes a running video upload
     * @param paused
     */
    public void setPaused(boolean paused) {
        // notify() must hold this object's monitor, hence the synchronized block; it wakes the
        // upload loop waiting in uploadFile. Setting true takes effect only at the next chunk.
        this.paused = paused;
        if(!paused) {
            synchronized (this) {
                notify();
            }
        }
    }


    /**
     * HTTP Request
     * @param url
     * @return response body, or null on error
     * @throws IOException
     */
    private String requestHttp(URL url) throws IOException {

        InputStream is = null;
        String stringResult = null;
        HttpURLConnection urlConnection = null;

        // Connect and read timeouts are both 60 seconds; a timeout lands in the catch below and
        // the method returns null.
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(60000);
            urlConnection.setConnectTimeout(60000);

            // method starts at 2, so the POST branch is taken unless method is set to 1.
            if(method == 1) {
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("GET");
            } else {
                // setUseCaches(false) is set here but not in requestHttps; otherwise both methods
                // build the same request.
                urlConnection.setRequestProperty("Accept","application/json");
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestMethod("POST");

                // Parts are delimited by lines of this string; it equals "--" plus the boundary
                // named in the Content-Type header, as multipart requires, and the closing line
                // adds a trailing "--".
                String boundary = "------WebKitFormBoundaryxUkV7bzBxTMxfiSb";
                DataOutputStream dos;
                switch(requestType) {
                    case 0 : // JSON
                        // The JSON text is encoded with the platform default charset.
                        urlConnection.setRequestProperty("Content-Type", "application/json");
                        String jsonString = jsonBody.toString();
                        OutputStream os = urlConnection.getOutputStream();
                        os.write(jsonString.getBytes());
                        os.flush();
                        os.close();

                        break;
                    case 3 : // video
                        // guessContentTypeFromName returns null for unknown extensions; the text
                        // "null" is then counted here and written in uploadFile alike, so the
                        // lengths still agree.
                        String contentType = "Content-Type: " + URLConnection.guessContentTypeFromName(filePath);
                        String boundaryStr = "------WebKitFormBoundaryxUkV7bzBxTMxfiSb\r\n";
                        String boundaryMidStr = "------WebKitFormBoundaryxUkV7bzBxTMxfiSb--\r\n";
                        String crlfStr = "\r\n";

                        String multiStr = "Content-Disposition: form-data; name=\"upload-file\";";
                        String secondStr = "filename=\"video.mp4\"\r\n";
                        multiStr += secondStr;
                        multiStr += contentType;

                        // Body length compute
                        int bodyLength = boundaryStr.getBytes().length + boundaryMidStr.getBytes().length + multiStr.getBytes().length + crlfStr.getBytes().length + crlfStr.getBytes().length + crlfStr.getBytes().length;
                        // The first 7 characters of filePath are dropped to reach the local file,
                        // as in uploadFile and resizeImage.
                        File videoFile = new File(filePath.substring(7));

                        // The total must equal what is actually written: the opening boundary
                        // line, the part header (uploadFile gets "video", giving the same
                        // filename="video.mp4" text as secondStr), two CRLFs, the file bytes, one
                        // CRLF and the closing line. For a 5,000,000-byte file the header is
                        // bodyLength + 5,000,000; in fixed-length mode a mismatch makes the
                        // connection raise an error.
                        long totalLength = bodyLength + videoFile.length();
                        urlConnection.setRequestProperty("Content-Length",String.valueOf(totalLength));

                        // Fixed-length mode streams the body instead of buffering the whole video
                        // in memory; the long overload used here needs API 19.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            urlConnection.setFixedLengthStreamingMode(videoFile.length() + bodyLength);

                        urlConnection.setRequestProperty("Content-Type","multipart/form-data;boundary=----WebKitFormBoundaryxUkV7bzBxTMxfiSb");
                        dos = new DataOutputStream(urlConnection.getOutputStream());
                        dos.writeBytes(boundary + "\r\n");

                        // Blocks while paused and reports progress through the callback as the
                        // file is copied.
                        uploadFile(dos, "video", filePath);
                        dos.writeBytes(boundary + "--" + "\r\n");
                        break;
                    case 1 : // multipart fields
                        urlConnection.setRequestProperty("Content-Type","multipart/form-data;boundary=----WebKitFormBoundaryxUkV7bzBxTMxfiSb");
                        dos = new DataOutputStream(urlConnection.getOutputStream());
                        // Names in this list, or containing "Iamge", are sent as file parts; every
                        // other name becomes a text field. Each part, of either kind, starts with
                        // its own boundary line.
                        for(int i=0;i<fileNames.length;i++) {
                            if(fileNames[i].equals("StudentIDData") || fileNames[i].equals("SunengScoreData") || fileNames[i].equals("DngPath") || fileNames[i].equals("ImageData") || fileNames[i].equals("Image1Path") || fileNames[i].equals("Content") || fileNames[i].contains("Iamge")) {
                                dos.writeBytes(boundary + "\r\n");

                                // On this endpoint file parts are sent unchanged as text/html;
                                // elsewhere uploadFile re-encodes them as JPEG first.
                                if(url.toString().contains("updateMasterSubMath.asp")) {
                                    uploadHtmlFile(dos, fileNames[i], fileValues[i]);
                                } else {
                                    uploadFile(dos, fileNames[i], fileValues[i]);
                                }
                            } else {
                                dos.writeBytes(boundary + "\r\n");
                                writeTextField(dos, fileNames[i], fileValues[i]);
                            }
                        }

                        dos.writeBytes(boundary + "--" + "\r\n");
                        break;
                    case 2 : // raw string body
                        // No Content-Type is set for the raw string body, and the string is
                        // encoded with the platform default charset.
                        os = urlConnection.getOutputStream();
                        os.write(filePath.getBytes());
                        os.flush();
                        os.close();
                        break;
                }
            }

            // getOutputStream has already opened the connection on POST paths, so connect()
            // matters only for GET; getResponseCode sends the request if needed and waits for the
            // reply.
            urlConnection.connect();
            publishProgress(PROGRESS_CODE_FILE_UPLOAD);
            int responseCode = urlConnection.getResponseCode();

            // Any status other than 200, other 2xx codes included, is thrown here and caught
            // below, so the method returns null.
            if(responseCode != HttpsURLConnection.HTTP_OK) {
                throw new IOException("HTTP error code: " + responseCode);
            }

            is = urlConnection.getInputStream();

            publishProgress(PROGRESS_CODE_DOWNLOAD_RESPONSE_READ, 0);
            if(is != null) {
                // Caps readStream at the declared length plus 1000 characters. getContentLength
                // returns -1 when the length is unknown, giving 999, which falls to the 250000
                // default; a declared 4,000 bytes gives a cap of 5,000.
                int contentLength = urlConnection.getContentLength() + 1000;
                if(contentLength < 1000)
                    contentLength = 250000;

                stringResult = readStream(is, contentLength);
                if(stringResult != null) {
                    // Cookies are stored only after a body was read; readStream returns an empty
                    // string, not null, for an empty reply, so this runs whenever the reply stream
                    // opened. Map.get yields null when no Set-Cookie header came back.
                    QubeUtils.saveUserAppInfoCookie(urlConnection.getHeaderFields().get("Set-Cookie"));
                }
            }

        } catch (Exception ex) {
            // Every exception in the try, including RuntimeException from uploadFile or
            // resizeImage, is logged and swallowed, and stringResult stays null.
            Log.e("Downlaod HTTP", ex.toString());
        } finally {
            // A failing close throws IOException out of this method, which doInBackground turns
            // into an exception result.
            if(is != null)
                is.close();

            if(urlConnection != null)
                urlConnection.disconnect();
        }

        return stringResult;
    }

    /**
     * Image Resize by EXIF Information
     * @param filePath Not Resize Original image file path
     * @return File Resize Setting process image file
     */
    private File resizeImage (String filePath) {
        // Output goes to a fixed resize folder under the external directory, named after the
        // source's last path segment, so sources with the same file name share one output path.
        File outPutFile = new File(QubeUtils.getExternalDirectory().getAbsolutePath() + "/mega_qube/resize");
        if(!outPutFile.exists()) {
            outPutFile.mkdirs();
        }

        // Drops the first seven characters before using the path as a local file, the same rule
        // applied to video paths.
        filePath = filePath.substring(7);
        String[] fileNames = filePath.split("/");
        outPutFile = new File(outPutFile, fileNames[fileNames.length-1]);

        // This first full decode serves only to read the image size.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        int sampleSize = 1;
        // Halves each dimension only when both exceed 2160 pixels: 4032x3024 decodes at 2016x1512,
        // while 4032x2000 stays at full size.
        if(bitmapWidth > 2160 && bitmapHeight > 2160)
            sampleSize = 2;

        int angle = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            // A missing orientation tag makes parseInt throw, which the catch below turns into
            // angle 0; mirrored orientations also keep 0.
            String orientValue = exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
            int exifOrientation = Integer.parseInt(orientValue);
            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "resize error: " + e.toString());
        }

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;

            Bitmap resultBitmap = BitmapFactory.decodeFile(filePath, options);
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);

            // Rotates by the EXIF angle with filtering so the saved JPEG is upright; angle 0 gives
            // an identity matrix.
            Bitmap rotatedBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(), matrix, true);
            FileOutputStream fos = new FileOutputStream(outPutFile);
            boolean compressed;
            try {
                // Quality 100 is the highest JPEG setting; the finally closes the stream even if
                // compress throws.
                compressed = rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
            if(!compressed) {
                throw new IOException("JPEG compress failed");
            }

        } catch (Exception e) {
            // Deletes any partial output and rethrows unchecked, so uploadFile's IOException
            // handler skips it and the request method's catch ends the whole request with null.
            Log.e(TAG, "resize error : " + e.toString());
            outPutFile.delete();
            throw new RuntimeException(e);
        }

        return outPutFile;
    }

    /**
     * Image or video file upload to Web server
     * @param os DataOutputStream
     * @param fileName file name
     * @param filePath file path
     */
     private void uploadFile(DataOutputStream os,String fileName, String filePath) {
        // 파일이 있을 경우
        if(filePath != null && filePath.length() > 0){
            FileInputStream fis = null;
            try {
                File sourceFile;
                // Video parts read the path after its first seven characters directly; image parts
                // are replaced by a resized JPEG copy.
                if(requestType == 3) {
                    sourceFile = new File(filePath.substring(7));
                    fis = new FileInputStream(sourceFile);
                    // This header must match multiStr in the request methods byte for byte, since
                    // that text was counted in the fixed Content-Length.
                    String param = "Content-Disposition: form-data; name=\"upload-file\";filename=\"" + fileName + ".mp4\"\r\nContent-Type: ";
                    String params = param + URLConnection.guessContentTypeFromName(filePath);
                    os.writeBytes(params);
                } else {
                    sourceFile = resizeImage(filePath);
                    fis = new FileInputStream(sourceFile);
                    // Image parts always claim image/jpg and a .jpg name, matching the JPEG that
                    // resizeImage writes.
                    os.writeBytes("Content-Disposition: form-data; name=\"" +fileName + "\";filename=\"" + fileName + ".jpg\"\r\nContent-Type: image/jpg");
                }

                // The two CRLFs end the last header line and add the blank line that precedes the
                // file bytes.
                os.writeBytes("\r\n");
                os.writeBytes("\r\n");

                int length = -1;
                // Copies in 1024-byte chunks; the final read may be shorter.
                int uploadLength = 1024;
                double totalLength = sourceFile.length();
                double uploadContentLength = 0;
                byte[] buffer = new byte[uploadLength];

                int percent = 0, prevPercent = 0;
                while ((length = fis.read(buffer)) != -1)
                {
                    os.write(buffer, 0, length);

                    // progress and pausing only apply to video uploads
                    if(requestType == 3) {
                        uploadContentLength += length;
                        // Percent is truncated to an int and reported only when it rises, so at
                        // most about 100 calls: a 10,240-byte file reports 10, 20 and so on up to
                        // 100, one per chunk. onProgress runs on this worker thread, not the main
                        // thread.
                        percent = (int) (uploadContentLength / totalLength * 100.0);
                        if (percent > prevPercent)
                        {
                            callback.onProgress(DownloadTask.PROGRESS_CODE_FILE_UPLOAD, percent);
                            prevPercent = percent;
                        }

                        // Checked after every chunk under this object's lock; wait releases the
                        // lock until setPaused(false) calls notify. An interrupt while waiting is
                        // logged and the upload carries on.
                        synchronized (this) {
                            if(paused) {
                                try {
                                    this.wait();
                                } catch (Exception ex) {
                                    Log.e(TAG, "uploadFile() wait e = " + ex.toString());
                                }
                            }
                        }
                    }
                }

                // The trailing CRLF ends the part before the caller writes its next boundary line.
                os.writeBytes("\r\n");
                fis.close();

                // Only the temporary resized copy is deleted; the original image and the video
                // file are left in place.
                if(requestType != 3) {
                    sourceFile.delete();
                }
            } catch (IOException e) {
                // Logged and rethrown unchecked, which the request method's catch turns into a
                // null result.
                Log.e("Debug", "error: " + e.getMessage(), e);
                throw new RuntimeException(e);
            } finally {
                if(fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } else {
            // With an empty or null path, ImageData still sends an empty text field; any other
            // name writes nothing more here.
            if(fileName.equals("ImageData"))
                writeTextField(os, fileName, "");
        }
    }

    /**
     * HTML 파일 발송
     * @param os
     * @param fileName
     * @param filePath
     */
    private void uploadHtmlFile(DataOutputStream os,String fileName, String filePath) {
        FileInputStream fis = null;
        try {
            // The path is used whole, without the seven-character drop that uploadFile applies.
            File sourceFile = new File(filePath);
            // The filename sent is the part name plus the source extension, so "/a/page.html"
            // under part Content gives "Content.html"; with no dot, lastIndexOf is -1 and the
            // entire path becomes the extension.
            int lastIdx = filePath.lastIndexOf(".");
            String fileExt = filePath.substring(lastIdx + 1);

            fis = new FileInputStream(sourceFile);

            // Content-Type is always text/html, whatever the extension; this part reports no
            // progress and ignores pausing.
            os.writeBytes("Content-Disposition: form-data; name=\"" + fileName + "\";filename=\"" + fileName + "." + fileExt + "\"\r\nContent-Type: text/html");
            os.writeBytes("\r\n");
            os.writeBytes("\r\n");

            int length = -1;
            int uploadLength = 1024;
            byte[] buffer = new byte[uploadLength];
            while ((length = fis.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }

            os.writeBytes("\r\n");
            fis.close();
        } catch (IOException e) {
            Log.e("Debug", "error: " + e.getMessage(), e);
            throw new RuntimeException(e);
        } finally {
            if(fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * 입력하는 form field를 request에 쓰기
     * @param os
     * @param fieldName
     * @param fieldValue
     */
    private void writeTextField(DataOutputStream os,String fieldName, String fieldValue){
        try {
            // The part name DngPath_qcc is sent as DngPath; any other name goes out unchanged.
            os.writeBytes("Content-Disposition: form-data; name=\"" + (fieldName.equals("DngPath_qcc") ? "DngPath" : fieldName) + "\"\r\n");
            os.writeBytes("\r\n");
            // Value bytes use the platform default charset, while the header goes through
            // writeBytes, which keeps only the low byte of each char.
            os.write(fieldValue.getBytes());
            os.writeBytes("\r\n");
        } catch (IOException e) {
            // Unlike file parts, a write error here is only logged, and the caller keeps writing
            // the remaining parts.
            Log.e("Debug", "error: " + e.getMessage(), e);
        }
    }

    /**
     * HTTPS Request
     * @param url
     * @return response body, or null on error
     * @throws IOException
     */
    private String requestHttps(URL url) throws IOException {

        InputStream is = null;
        String stringResult = null;
        HttpsURLConnection urlConnection = null;

        try {
            // Builds the same request as requestHttp for every requestType, over an
            // HttpsURLConnection.
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setReadTimeout(60000); // try 60 sec
            urlConnection.setConnectTimeout(60000);

            if(method == 1) {
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("GET");
            } else {
                urlConnection.setRequestProperty("Accept","application/json");
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");

                String boundary = "------WebKitFormBoundaryxUkV7bzBxTMxfiSb";
                DataOutputStream dos;
                switch(requestType) {
                    case 0 : // JSON
                        urlConnection.setRequestProperty("Content-Type", "application/json");
                        String jsonString = jsonBody.toString();
                        OutputStream os = urlConnection.getOutputStream();
                        os.write(jsonString.getBytes());
                        os.flush();
                        os.close();

                        break;
                    case 3 : // video
                        String contentType = "Content-Type: " + URLConnection.guessContentTypeFromName(filePath);
                        String boundaryStr = "------WebKitFormBoundaryxUkV7bzBxTMxfiSb\r\n";
                        String boundaryMidStr = "------WebKitFormBoundaryxUkV7bzBxTMxfiSb--\r\n";
                        String crlfStr = "\r\n";

                        String multiStr = "Content-Disposition: form-data; name=\"upload-file\";";
                        String secondStr = "filename=\"video.mp4\"\r\n";
                        multiStr += secondStr;
                        multiStr += contentType;

                        // Body length compute
                        int bodyLength = boundaryStr.getBytes().length + boundaryMidStr.getBytes().length + multiStr.getBytes().length + crlfStr.getBytes().length + crlfStr.getBytes().length + crlfStr.getBytes().length;
                        File videoFile = new File(filePath.substring(7));

                        long totalLength = bodyLength + videoFile.length();
                        urlConnection.setRequestProperty("Content-Length",String.valueOf(totalLength));

                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            urlConnection.setFixedLengthStreamingMode(videoFile.length() + bodyLength);
                        urlConnection.setRequestProperty("Content-Type","multipart/form-data;boundary=----WebKitFormBoundaryxUkV7bzBxTMxfiSb");
                        dos = new DataOutputStream(urlConnection.getOutputStream());
                        dos.writeBytes(boundary + "\r\n");

                        uploadFile(dos, "video", filePath);
                        dos.writeBytes(boundary + "--" + "\r\n");
                        break;
                    case 1 : // multipart fields
                        urlConnection.setRequestProperty("Content-Type","multipart/form-data;boundary=----WebKitFormBoundaryxUkV7bzBxTMxfiSb");
                        dos = new DataOutputStream(urlConnection.getOutputStream());
                        for(int i=0;i<fileNames.length;i++) {
                            if(fileNames[i].equals("StudentIDData") || fileNames[i].equals("SunengScoreData") || fileNames[i].equals("DngPath") || fileNames[i].equals("ImageData") || fileNames[i].equals("Image1Path") || fileNames[i].equals("Content") || fileNames[i].contains("Iamge")) {
                                dos.writeBytes(boundary + "\r\n");

                                if(url.toString().contains("updateMasterSubMath.asp")) {
                                    uploadHtmlFile(dos, fileNames[i], fileValues[i]);
                                } else {
                                    uploadFile(dos, fileNames[i], fileValues[i]);
                                }
                            } else {
                                dos.writeBytes(boundary + "\r\n");
                                writeTextField(dos, fileNames[i], fileValues[i]);
                            }
                        }

                        dos.writeBytes(boundary + "--" + "\r\n");
                        break;
                    case 2 : // raw string body
                        os = urlConnection.getOutputStream();
                        os.write(filePath.getBytes());
                        os.flush();
                        os.close();
                        break;
                }
            }

            urlConnection.connect();
            publishProgress(PROGRESS_CODE_FILE_UPLOAD);
            int responseCode = urlConnection.getResponseCode();

            // Same status rule as requestHttp: only 200 passes, and the thrown IOException is
            // caught below.
            if(responseCode != HttpsURLConnection.HTTP_OK) {
                throw new IOException("HTTPS error code: " + responseCode);
            }

            is = urlConnection.getInputStream();

            publishProgress(PROGRESS_CODE_DOWNLOAD_RESPONSE_READ, 0);

            if(is != null) {
                // Same cap as requestHttp: declared length plus 1000 characters, or 250000 when
                // the length is unknown.
                int contentLength = urlConnection.getContentLength() + 1000;
                if(contentLength < 1000)
                    contentLength = 250000;
                stringResult = readStream(is, contentLength);
                if(stringResult != null) {
                    QubeUtils.saveUserAppInfoCookie(urlConnection.getHeaderFields().get("Set-Cookie"));
                }
            }

        } catch (Exception ex) {
            // Errors are logged under the HTTPS tag and leave stringResult null.
            Log.e("Downlaod HTTPS", ex.toString());
        } finally {

            if(is != null)
                is.close();

            if(urlConnection != null)
                urlConnection.disconnect();
        }

        return stringResult;
    }

    /**
     * HTTP Request - Read Input Stream
     * @param stream
     * @param len maximum number of characters to keep
     * @return
     * @throws IOException
     */
    private String readStream(InputStream stream, int len) throws IOException {
        // Reads UTF-8 text until end of stream or until len characters are kept. The read comes
        // before the len check, so once the cap is reached one more chunk is read and dropped, and
        // readSize is clipped: with len 5 and reads of 3 then 4 characters, 3 plus 2 are kept. The
        // caller closes the stream.
        Reader reader = null;
        reader = new InputStreamReader(stream, "UTF-8");
        char[] rawBuffer = new char[len];
        int readSize;

        StringBuffer buffer = new StringBuffer();
        while((readSize = reader.read(rawBuffer)) != -1 && len > 0) {
            if(readSize > len) {
                readSize = len;
            }

            buffer.append(rawBuffer, 0, readSize);
            len -= readSize;
        }

        return buffer.toString();
    }

    /**
     * Call DownloadCallBack interface when task finish or change state
     * @param callback
     */
    void setCallback(DownloadCallback<String> callback) {
        this.callback = callback;
    }


    /**
     * Empty, so a task stopped in onPreExecute ends with only the onSuccess(null) sent there.
     */
    @Override
    protected void onCancelled(DownloadTaskResult result) {
    }
}
