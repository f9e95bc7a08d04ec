/*
 * Runs one POST request off the UI thread and hands the outcome to a DownloadCallback.
 * onPreExecute checks connectivity through the listener, doInBackground posts to the URL given as
 * the first parameter and reads the body, and onPostExecute routes the Response to onError or
 * onSuccess and then onComplete. An optional MessageHolder is carried unchanged into successful
 * responses.
 */
package net.garrafen.qube.network;

import android.net.NetworkInfo;
import android.os.AsyncTask;

import net.garrafen.qube.chat.ChatAdapter.MessageHolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpPostTask extends AsyncTask<String, Integer, HttpPostTask.Response> {

    private DownloadCallback<Response> listener;
    private MessageHolder options;



    public HttpPostTask(DownloadCallback<Response> listener) {
        this.listener = listener;
    }

    public HttpPostTask(DownloadCallback<Response> listener, MessageHolder options) {
        this.listener = listener;
        this.options = options;
    }



    /**
     * Reads at most maxReadSize chars in chunks of up to 8192. With a content length of 500 the
     * caller passes 1500, so the buffer is 1500 chars.
     */
    private String readStream(InputStream stream, int maxReadSize) throws IOException {
        Reader reader = null;
        reader = new InputStreamReader(stream, "UTF-8");
        char[] rawBuffer = new char[Math.min(maxReadSize, 8192)];
        int readSize;
        StringBuffer buffer = new StringBuffer();

        while (((readSize = reader.read(rawBuffer)) != -1) && maxReadSize > 0) {
            if (readSize > maxReadSize) {
                readSize = maxReadSize;
            }

            buffer.append(rawBuffer, 0, readSize);

            maxReadSize -= readSize;
        }

        return buffer.toString();
    }

    /**
     * Sends a POST with no body, so any parameters must already be in the URL. A status other than
     * 200 becomes an IOException, and the finally block closes the stream and disconnects on every
     * path.
     */
    private String postRequest(final URL url) throws IOException {
        InputStream stream = null;
        HttpURLConnection connection = null;
        String result = null;

        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(20000);
            connection.setConnectTimeout(20000);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");

            connection.connect();

            publishProgress(0);

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP error code: " + responseCode);
            }

            stream = connection.getInputStream();

            publishProgress(1, 0);

            if (stream != null) {
                int contentLength = connection.getContentLength();
                // An unknown length (-1) lifts the limit; a known length gets a margin of 1000
                // chars.
                result = readStream(stream, contentLength >= 0 ? contentLength + 1000 : Integer.MAX_VALUE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (stream != null) {
                stream.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }



    @Override
    protected Response doInBackground(String... params) {
        Response result = null;

        // A cancelled task or a missing URL returns null, which onPostExecute ignores.
        if (!isCancelled() && params != null && params.length > 0) {
            String param = params[0];

            try {
                URL url = new URL(param);
                String resultString = postRequest(url);

                if (resultString == null) {
                    throw new IOException("No response received.");
                }

                Response cachedResponse = new Response(resultString, options);
                result = cachedResponse;
            } catch (Exception e) {
                // Every failure, including a malformed URL or a null body, becomes an error
                // Response with no options attached.
                result = new Response(e);
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Response result) {
        // onComplete runs after either branch, but only for a non-null result.
        if (result != null && listener != null) {
            if (result.exception != null) {
                listener.onError(result);
            } else if (result.body != null) {
                listener.onSuccess(result);
            }
            listener.onComplete();
        }
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            NetworkInfo info = listener.getNetworkInfo();
            // When offline, the listener gets onSuccess(null) and the task is cancelled, so
            // onPostExecute and onComplete never run for it.
            if (info == null || !info.isConnected()) {
                listener.onSuccess(null);
                cancel(true);
            }
        }
    }

    @Override
    protected void onCancelled(Response result) {
    }

    public class Response {
        public String body;
        public Exception exception;
        public MessageHolder options;

        public Response(Exception exception) {
            this.exception = exception;
        }

        public Response(String body, MessageHolder options) {
            this.body = body;
            this.options = options;
        }
    }
}
