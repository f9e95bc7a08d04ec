/*
 * Replacement for the app's HTTP server (not available): the video host the app uses for chat and
 * QCC videos. 60/108 hand out an upload slot (upload_url + upload_file_key); the app posts the file
 * there; the media-content, upload-status and delete calls (access_token checked) answer from the
 * kept file, whose duration is read from its MP4 header; GET /bratetix/v/<key> plays it back.
 * Conversion stands in for the host's time by its status calls: each one takes it half-way, and
 * until it is done media-content answers transcoded_at "false" and no thumbnail.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import server.QubeServer.Req;

import static server.Accounts.rows;
import static server.QubeServer.ok;

class Video {
    /** 60 / 108: a new upload slot on this host. */
    static JSONObject slot(Req r, String user) throws Exception {
        String key = "v" + Store.newKey().substring(0, 20);
        videos(r.st).put(key, new JSONObject().put("upload_file_key", key).put("user_id", user).put("title", r.s("title")).put("created", Store.now()));
        return rows(ok(), new JSONObject().put("upload_url", r.base + "/bratetix/upload/" + key).put("upload_file_key", key));
    }

    static JSONObject videos(Store st) throws Exception {
        JSONObject v = st.db.optJSONObject("videos");
        if (v == null) {
            v = new JSONObject();
            st.db.put("videos", v);
        }
        return v;
    }

    /** The "H:MM:SS" length of an uploaded video, "" if unknown. */
    static String duration(Store st, String key) throws Exception {
        JSONObject v = videos(st).optJSONObject(key);
        return v == null ? "" : v.optString("duration");
    }

    static JSONObject error(int code, String msg) throws Exception {
        return new JSONObject().put("error", code).put("message", msg);
    }

    /** Calls under /bratetix/: upload/<key>, 0/media/library/media_content/<key>, 0/media/upload_file/index, 0/media/library/delete/<key>. */
    static JSONObject handle(Store st, String path, String query, String type, byte[] body, String base) throws Exception {
        synchronized (st) {
            String key = path.substring(path.lastIndexOf('/') + 1);
            if (path.startsWith("/bratetix/upload/")) {
                JSONObject v = videos(st).optJSONObject(key);
                if (v == null) {
                    return error(404, "업로드 주소가 올바르지 않습니다.");
                }
                byte[] data = null;
                if (type != null && type.contains("boundary=")) {
                    for (QubeServer.Multipart.Part p : QubeServer.Multipart.parse(body, "--" + type.substring(type.indexOf("boundary=") + 9).trim())) {
                        data = "upload-file".equals(p.name) ? p.data : data;
                    }
                }
                if (data == null || data.length == 0) {
                    return error(400, "업로드된 파일이 없습니다.");
                }
                st.putVideo(key, data);
                v.put("size", data.length).put("duration", mp4Duration(data)).put("progress", 0);
                return error(0, "업로드가 완료되었습니다.");
            }
            String token = param(query, "access_token");
            if (!System.getProperty("qube.access.token", "").equals(token)) {
                return error(401, "access_token이 올바르지 않습니다.");
            }
            if (path.endsWith("/upload_file/index")) {
                key = param(query, "upload_file_key");
            }
            JSONObject v = videos(st).optJSONObject(key);
            if (v == null || !v.has("size")) {
                return error(404, "영상이 없습니다.");
            }
            if (path.contains("/library/delete/")) {
                videos(st).remove(key);
                st.removeFile(key);
                return error(0, "삭제되었습니다.");
            }
            if (path.endsWith("/upload_file/index") && v.optInt("progress") < 100) {
                v.put("progress", v.optInt("progress") + 50);
                if (v.optInt("progress") == 100) {
                    v.put("transcoded_at", Store.dt(Store.now())).put("thumbnail", base + "/bratetix/v/" + key);
                }
            }
            JSONObject item = new JSONObject().put("upload_file_key", key).put("media_content_key", key).put("title", v.optString("title"))
                    .put("duration", v.optString("duration")).put("transcoded_at", v.optString("transcoded_at", "false"))
                    .put("transcoding_stage_name", v.has("transcoded_at") ? "completed" : "transcoding")
                    .put("transcoding_progress", String.valueOf(v.optInt("progress"))).put("channels", new JSONArray().put(new JSONObject().put("media_content_key", key)
                            .put("url", base + "/bratetix/v/" + key)));
            JSONObject result = path.endsWith("/upload_file/index") ? new JSONObject().put("items", new JSONObject().put("item", new JSONArray().put(item)))
                    : new JSONObject().put("item", item);
            return error(0, "").put("result", result);
        }
    }

    static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return "";
    }

    /** Reads the movie header (mvhd) of an MP4: duration / timescale as "HH:MM:SS". */
    static String mp4Duration(byte[] data) {
        int at = QubeServer.Multipart.indexOf(data, "mvhd".getBytes(StandardCharsets.ISO_8859_1), 0);
        long seconds = 0;
        if (at >= 0 && at + 32 < data.length) {
            ByteBuffer b = ByteBuffer.wrap(data);
            int version = data[at + 4];
            long scale = version == 1 ? b.getInt(at + 24) & 0xffffffffL : b.getInt(at + 16) & 0xffffffffL;
            long units = version == 1 ? b.getLong(at + 28) : b.getInt(at + 20) & 0xffffffffL;
            seconds = scale > 0 ? units / scale : 0;
        }
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
