/*
 * Replacement for the app's HTTP server (not available): the guide / FAQ boards, the 1:1 contact
 * and error-report conversations, the alarm inbox, banners and popups, and the app-level checks
 * (version, notice message, red dots, academy Wi-Fi, country gate).
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import server.QubeServer.Req;

import static server.Accounts.pick;
import static server.Accounts.rows;
import static server.Accounts.yn;
import static server.QubeServer.ok;
import static server.QubeServer.res;
import static server.Store.objects;

class Boards {
    static void register(QubeServer s) {
        s.r("/RespCall_To/RespBoard/bbsList.asp", Boards::bbsList);
        s.d("/boardInfoService.asmx/getBBSDlgList", Boards::dialogList);
        s.d("/boardInfoService.asmx/insertBBSDlgList", r -> dialog(r, r.s("Content"), ""));
        s.d("/insertQna.asp", r -> {
            JSONObject o = ok();
            for (int i = 1; i <= 5; i++) {
                if (!r.s("Iamge" + i + "Data").isEmpty()) {
                    o = dialog(r, "", r.s("Iamge" + i + "Data"));
                }
            }
            return o;
        });
        s.d("/insertBBSDlgList.asp", r -> dialog(r, "", r.s("Content")));
        s.r("/RespCall_To/RespBoard/AlimList.asp", Boards::alimList);
        s.r("/RespCall_To/RespBoard/AlimView.asp", r -> {
            for (JSONObject a : objects(r.st.list("alims"))) {
                if (r.s("seq").equals(a.optString("Seq"))) {
                    a.put("ViewYN", "Y");
                }
            }
            return ok();
        });
        s.r("/RespCall_To/RespBoard/Alimdel.asp", r -> {
            JSONArray all = r.st.list("alims");
            for (int i = all.length() - 1; i >= 0; i--) {
                JSONObject a = all.getJSONObject(i);
                if (r.s("seq").equals(a.optString("Seq")) && r.myKey().equals(a.optString("mem_key"))) {
                    all.remove(i);
                }
            }
            return ok();
        });
        s.r("/RespCall_To/RespBanner/bnr_lst.asp", r -> banners(r, false));
        s.r("/RespCall_To/RespBanner/bnr_lst2.asp", r -> banners(r, true));
        s.r("/RespCall_To/RespBanner/bnr_click.asp", r -> count(r, "clicks"));
        s.r("/RespCall_To/RespBanner/bnr_hit.asp", r -> count(r, "hits"));
        s.r("/RespCall_To/RespApp/app_alt_msg.asp", r -> {
            String msg = r.st.map("settings").optString("alt_msg");
            return msg.isEmpty() ? ok() : res("1001", msg);
        });
        s.r("/AppMem_User/app_vri_chk.asp", r -> {
            String min = r.st.map("settings").optString("min_app_ver", "0");
            return version(r.s("app_ver")) < version(min) ? res("2104", "새 버전으로 업데이트해 주세요.") : ok();
        });
        s.r("/RespCall_To/notice_chk.asp", r -> rows(ok(), new JSONObject().put("notiChk", yn(newNotice(r, "공지"))).put("almChk", yn(unreadAlim(r)))
                .put("qstChk", yn(questionDot(r)))));
        s.r("/RespCall_To/RespHome/my_noti_evt_chk.asp", r -> rows(ok(), new JSONObject().put("isGonggiNew", yn(newNotice(r, "공지")))
                .put("isEventNew", yn(newNotice(r, "이벤트")))));
        s.r("/RespCall_To/aca_chk.asp", Boards::academyCheck);
        s.r("/RespCall_To/filter_text.asp", r -> {
            JSONArray words = r.st.map("settings").getJSONArray("filter_words"), rows = new JSONArray();
            for (int i = 0; i < words.length(); i++) {
                rows.put(new JSONObject().put("word", words.getString(i)));
            }
            return ok().put("aData", rows);
        });
    }

    static int version(String v) {
        try {
            return Integer.parseInt(v.replace(".", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    /** 25: guide (2) and FAQ (3) entries for the member type; reading the guide marks notices seen. */
    static JSONObject bbsList(Req r) throws Exception {
        java.util.List<JSONObject> entries = new java.util.ArrayList<>();
        for (JSONObject b : objects(r.st.list("bbs"))) {
            String type = b.optString("MemType");
            if (r.s("BBSCode").equals(b.optString("BBSCode")) && (type.isEmpty() || type.contains(r.s("MemType")))) {
                entries.add(b);
            }
        }
        JSONArray a = new JSONArray();
        for (JSONObject b : Accounts.page(entries, r.i("page", 1), r.i("PageCount", 100))) {
            a.put(new JSONObject().put("BBSGbn", b.optString("BBSGbn")).put("Title", Store.enc(b.optString("Title"))).put("Content", Store.enc(b.optString("Content"))));
        }
        if (r.me != null && "2".equals(r.s("BBSCode"))) {
            r.me.put("notice_seen", Store.now());
        }
        return ok().put("BBSDataList", a);
    }

    /** Whether the notice board has a post of this kind newer than the member's last visit. */
    static boolean newNotice(Req r, String kind) {
        long seen = r.me == null ? 0 : r.me.optLong("notice_seen");
        for (JSONObject b : objects(r.st.list("bbs"))) {
            if ("2".equals(b.optString("BBSCode")) && b.optString("BBSGbn").contains(kind) && b.optLong("RegDt") > seen) {
                return true;
            }
        }
        return false;
    }

    static boolean unreadAlim(Req r) {
        for (JSONObject a : objects(r.st.list("alims"))) {
            if (r.me != null && r.me.optString("mem_key").equals(a.optString("mem_key")) && !"Y".equals(a.optString("ViewYN"))) {
                return true;
            }
        }
        return false;
    }

    /** A question of mine with something new for me (student: asked; master: answering). */
    static boolean questionDot(Req r) {
        if (r.me == null) {
            return false;
        }
        String key = r.me.optString("mem_key");
        for (JSONObject q : r.st.values("questions")) {
            if ((key.equals(q.optString("mem_key")) && q.optBoolean("dot_S")) || (key.equals(q.optString("RepMasterKey")) && q.optBoolean("dot_M"))) {
                return true;
            }
        }
        return false;
    }

    /** 30: my conversation on board 4 (1:1) or 5 (error reports). */
    static JSONObject dialogList(Req r) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject d : objects(r.st.list("dialogs"))) {
            if (r.myKey().equals(d.optString("mem_key")) && r.s("BBSCode").equals(d.optString("BBSCode"))) {
                a.put(pick(d, "DlgFlg", "Iamge1Url", "Content").put("RegDt", String.valueOf(d.optLong("RegDt"))));
            }
        }
        return ok().put("BBSDlgList", a);
    }

    /** 31 / 142 / 67: a message (text or one image) from the member. */
    static JSONObject dialog(Req r, String text, String image) throws Exception {
        String code = r.s("BBSCode");
        if (!code.equals("4") && !code.equals("5")) {
            return res("1001", "잘못된 게시판입니다.");
        }
        r.st.list("dialogs").put(new JSONObject().put("mem_key", r.myKey()).put("BBSCode", code).put("DlgFlg", "Q").put("RegDt", Store.now())
                .put("Content", text).put("Iamge1Url", image));
        return ok();
    }

    /** Puts a message in a member's alarm inbox. */
    static void alim(Store st, String to, JSONObject from, String title, String content) throws Exception {
        long seq = st.next("alim", null);
        st.list("alims").put(new JSONObject().put("Seq", seq).put("mem_key", to).put("Title", title).put("Content", content).put("SendKey", from == null ? "" : from.optString("mem_key"))
                .put("SendNM", from == null ? "" : from.optString("MemName")).put("SendImg", from == null ? "" : from.optString("MemberImage"))
                .put("AdminYN", yn(from == null)).put("ViewYN", "N").put("RegDt", Store.now()));
    }

    /** 104: the inbox; RegDt as "YYYY-MM-DD 오전 H:MM:SS". */
    static JSONObject alimList(Req r) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject al : objects(r.st.list("alims"))) {
            if (r.myKey().equals(al.optString("mem_key"))) {
                a.put(pick(al, "Seq", "Title", "SendKey", "SendNM", "SendImg", "AdminYN", "ViewYN").put("Content", Store.enc(al.optString("Content")))
                        .put("RegDt", Store.fmt(al.optLong("RegDt"), "yyyy-MM-dd a h:mm:ss")));
            }
        }
        return ok().put("AlimDataList", a.length() == 0 ? JSONObject.NULL : a);
    }

    /** 40 (banners) and 93 (popups) of a place (flg Q, M, Z). */
    static JSONObject banners(Req r, boolean popup) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject b : objects(r.st.list("banners"))) {
            if (b.optBoolean("popup") == popup && b.optString("flg").contains(r.s("flg")) && a.length() < r.i("count", 10)) {
                a.put(pick(b, "Seq", "ImageUrl", "tabImageUrl", "Link", "LinkType", "AdvYn"));
            }
        }
        return ok().put("aData", a);
    }

    static JSONObject count(Req r, String field) throws Exception {
        for (JSONObject b : objects(r.st.list("banners"))) {
            if (r.s("Seq").equals(b.optString("Seq"))) {
                b.put(field, b.optInt(field) + 1);
                return ok();
            }
        }
        return res("1004", "없는 배너입니다.");
    }

    /** 88: a student on an academy's Wi-Fi becomes an academy member (1503 tells the app to reload). */
    static JSONObject academyCheck(Req r) throws Exception {
        JSONObject me = r.me();
        JSONArray ssids = r.st.map("settings").optJSONArray("academy_ssids");
        String ssid = r.s("mac_addr").replace("\"", "");
        if (ssids != null && Accounts.contains(ssids, ssid) && !"Y".equals(me.optString("acaYn"))) {
            me.put("acaYn", "Y");
            return res("1503", "학원 회원으로 확인되었습니다.");
        }
        return ok();
    }

    /** The web pages the app's WebView opens under /AppWeb/: notices, one notice, events, the QCC guide. */
    static String page(Store st, String path, String query) throws Exception {
        StringBuilder body = new StringBuilder();
        String kind = path.endsWith("event.asp") ? "이벤트" : path.endsWith("notice_list.asp") ? "" : null;
        if (kind != null) {
            java.util.List<JSONObject> bbs = objects(st.list("bbs"));
            for (int i = 0; i < bbs.size(); i++) {
                JSONObject b = bbs.get(i);
                if ("2".equals(b.optString("BBSCode")) && b.optString("BBSGbn").contains(kind)) {
                    body.append("<li><a href=\"notice_view.asp?idx=").append(i).append("\">").append(esc(b.optString("Title"))).append("</a></li>");
                }
            }
            body.insert(0, "<ul>").append("</ul>");
        } else if (path.endsWith("notice_view.asp")) {
            JSONObject b = st.list("bbs").optJSONObject(Integer.parseInt(Video.param(query, "idx").replaceAll("[^0-9]", "0")));
            if (b == null) {
                return null;
            }
            body.append("<h3>").append(esc(b.optString("Title"))).append("</h3><p>").append(esc(b.optString("Content"))).append("</p>");
        } else if (path.endsWith("qcc_guide.asp")) {
            body.append("<p>").append(esc(st.map("settings").optString("qcc_guide"))).append("</p>");
        } else {
            return null;
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
    }
}
