/*
 * Replacement for the app's HTTP server (not available): QCC posts written by masters (columns
 * and videos, drafts), their comments, likes, reports, categories, filters and hashtag steps.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import server.QubeServer.Req;

import static server.Accounts.banned;
import static server.Accounts.contains;
import static server.Accounts.page;
import static server.Accounts.pick;
import static server.Accounts.rows;
import static server.Accounts.yn;
import static server.QubeServer.ok;
import static server.QubeServer.res;
import static server.Store.objects;
import static server.Store.sub;

class Qcc {
    static final String[] DATA = {"aData", "bData", "cData", "dData", "eData", "fData"};

    static void register(QubeServer s) {
        s.r("/AppQcc_Data/cont_list.asp", Qcc::list);
        s.r("/AppQcc_Data/qcc_recomm_list.asp", r -> {
            List<JSONObject> ps = filtered(r, false);
            ps.sort(Comparator.comparingInt(p -> -sub(p, "likes").length()));
            return ok().put("aData", items(r, page(ps, r.i("Page", 1), r.i("PageSize", 20))));
        });
        s.r("/AppQcc_Data/cont_view.asp", Qcc::view);
        s.r("/AppQcc_Data/rep_list.asp", Qcc::comments);
        s.r("/AppQcc_Data/rep_ins.asp", Qcc::comment);
        s.d("/insertCast.asp", Qcc::save);
        s.r("/AppQcc_Data/cast_del.asp", r -> {
            JSONObject p = post(r);
            if (!r.myKey().equals(p.optString("mem_key")) && !"Y".equals(r.me().optString("adm_yn"))) {
                return res("1005", "본인의 글만 삭제할 수 있습니다.");
            }
            r.st.map("qcc").remove(p.optString("idx"));
            return ok();
        });
        s.r("/AppQcc_Data/like_it.asp", r -> {
            JSONArray likes = sub(post(r), "likes");
            Accounts.remove(likes, r.myKey());
            if ("Y".equals(r.s("like_yn"))) {
                likes.put(r.myKey());
            }
            return ok();
        });
        for (int step = 1; step <= 4; step++) {
            final String level = String.valueOf(step);
            s.r("/AppQcc_Data/hash_tag_step_0" + step + ".asp", r -> {
                JSONArray a = new JSONArray();
                for (JSONObject h : objects(r.st.list("hash_steps"))) {
                    if (level.equals(h.optString("step")) && ("1".equals(level) || r.s("step_cd").equals(h.optString("parent")))) {
                        a.put(pick(h, "step_cd", "step_nm", "step_dng_yn"));
                    }
                }
                return ok().put("aData", a);
            });
        }
        s.d("/setImage.asp", r -> {
            r.me();
            return r.s("ImageData").isEmpty() ? res("1001", "이미지가 없습니다.") : ok().put("img_url", r.s("ImageData"));
        });
        s.r("/AppQcc_Data/tab_acc_his.asp", r -> {
            JSONObject seen = r.me().optJSONObject("qcc_seen");
            if (seen == null) {
                seen = new JSONObject();
                r.me().put("qcc_seen", seen);
            }
            seen.put(r.s("cat"), Store.now());
            return ok();
        });
        s.r("/AppQcc_Data/rep_singo_sql.asp", Qcc::report);
        s.r("/AppQcc_Data/qcc_filter.asp", Qcc::filters);
        s.r("/AppQcc_Data/qcc_filter_cnt.asp", r -> ok().put("aData", new JSONObject().put("tot_cnt", filtered(r, false).size())));
        s.r("/AppUrl_Dng/get_cast_upload_url.asp", r -> Video.slot(r, r.s("user_id")));
    }

    static JSONObject post(Req r) throws Exception {
        JSONObject p = r.st.qcc(r.s("pidx").isEmpty() ? r.s("idx") : r.s("pidx"));
        if (p == null) {
            throw new QubeServer.Fail("1004", "삭제되었거나 없는 글입니다.");
        }
        return p;
    }

    static JSONObject cat(Store st, String cd) {
        for (JSONObject c : objects(st.list("qcc_cats"))) {
            if (cd.equals(c.optString("cat_cd"))) {
                return c;
            }
        }
        return new JSONObject();
    }

    /** The hashtag names in a text: "#a #b c" or "#a,#b c" give "a" and "b c". */
    static List<String> tags(String text) {
        List<String> out = new ArrayList<>();
        for (String t : text.split("[#,]")) {
            if (!t.trim().isEmpty()) {
                out.add(t.trim());
            }
        }
        return out;
    }

    /**
     * Whether a post passes the filter codes: in each filter group with a chosen code, a post that
     * carries a tag of the group must carry a chosen one; a group it has no tag of lets it pass.
     */
    static boolean passes(Store st, JSONObject p, String codes) {
        List<String> chosen = Arrays.asList(codes.split(","));
        Set<Integer> asked = new HashSet<>(), carried = new HashSet<>(), hit = new HashSet<>();
        for (JSONObject f : objects(st.list("qcc_filters"))) {
            boolean on = chosen.contains(f.optString("ftCode")), has = tags(p.optString("tag")).contains(f.optString("ftName"));
            if (on) {
                asked.add(f.optInt("grp"));
            }
            if (has) {
                carried.add(f.optInt("grp"));
            }
            if (on && has) {
                hit.add(f.optInt("grp"));
            }
        }
        carried.retainAll(asked);
        return hit.containsAll(carried);
    }

    /**
     * Published posts (mode my: also my drafts; mode like: the ones I like) narrowed by cat,
     * target_key, dngYn, keyword, hashtag (every one of the comma-joined tags) and ftCode, leaving
     * out authors blocked either way.
     */
    static List<JSONObject> filtered(Req r, boolean withMode) throws Exception {
        String me = r.me == null ? "" : r.me.optString("mem_key");
        String mode = withMode ? r.s("mode") : "";
        String kw = r.dec("keyword");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : r.st.values("qcc")) {
            String author = p.optString("mem_key");
            boolean draft = "2".equals(p.optString("list_gbn"));
            if (mode.equals("my") ? !author.equals(me) : draft || (mode.equals("like") && !contains(sub(p, "likes"), me))) {
                continue;
            }
            if (banned(r.me, author) || banned(r.st.member(author), me)) {
                continue;
            }
            if (!r.s("cat").isEmpty() && !r.s("cat").equals(p.optString("cat"))) {
                continue;
            }
            if (!r.s("target_key").isEmpty() && !r.s("target_key").equals(author)) {
                continue;
            }
            if ("Y".equals(r.s("dngYn")) && !"1".equals(p.optString("dng_flg"))) {
                continue;
            }
            JSONObject m = r.st.member(author);
            String text = p.optString("title") + " " + p.optString("content") + " " + p.optString("tag") + " " + (m == null ? "" : m.optString("MemName"));
            if (!kw.isEmpty() && !text.contains(kw)) {
                continue;
            }
            if (tags(p.optString("tag")).containsAll(tags(r.dec("hashtag"))) && passes(r.st, p, r.s("ftCode"))) {
                out.add(p);
            }
        }
        out.sort(Comparator.comparingLong(p -> -p.optLong("reg_dt")));
        return out;
    }

    /** A post row of the lists, with every key the list callers read. */
    static JSONObject item(Req r, JSONObject p) throws Exception {
        JSONObject m = r.st.member(p.optString("mem_key"));
        JSONObject o = pick(p, "idx", "mem_key", "title", "dng_flg", "img", "list_gbn", "duration");
        o.put("idx", p.optInt("idx")).put("uni_nm", m == null ? "" : m.optString("UnivName")).put("cls_nm", m == null ? "" : m.optString("UnivClass"));
        o.put("mem_nm", m == null ? "" : m.optString("MemName")).put("mem_img", m == null ? "" : m.optString("MemberImage"));
        o.put("dng_yn", yn("1".equals(p.optString("dng_flg"))));
        o.put("etm", seconds(p.optString("duration")));
        o.put("new_yn", yn(Store.now() - p.optLong("reg_dt") < 3 * 86400000L));
        o.put("like_yn", yn(r.me != null && contains(sub(p, "likes"), r.me.optString("mem_key"))));
        o.put("rep_cnt", live(p).size()).put("hit_cnt", p.optInt("hit_cnt")).put("like_cnt", sub(p, "likes").length()).put("singo_cnt", p.optInt("singo_cnt"));
        String day = Store.day(p.optLong("reg_dt"));
        return o.put("reg_dt", day).put("dt", day);
    }

    static int seconds(String hms) {
        int s = 0;
        for (String part : hms.split(":")) {
            try {
                s = s * 60 + Integer.parseInt(part.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return s;
    }

    static JSONArray items(Req r, List<JSONObject> ps) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject p : ps) {
            a.put(item(r, p));
        }
        return a;
    }

    static List<JSONObject> live(JSONObject p) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : objects(p.optJSONArray("comments"))) {
            if (!c.optBoolean("del")) {
                out.add(c);
            }
        }
        return out;
    }

    /** 109: a page of posts, up to 3 recommended, the categories (with new marks) and the total. */
    static JSONObject list(Req r) throws Exception {
        List<JSONObject> ps = filtered(r, true);
        String sort = r.s("sortby");
        if (sort.equals("hit")) {
            ps.sort(Comparator.comparingInt(p -> -p.optInt("hit_cnt")));
        } else if (sort.equals("like")) {
            ps.sort(Comparator.comparingInt(p -> -sub(p, "likes").length()));
        } else if (sort.equals("rep")) {
            ps.sort(Comparator.comparingInt(p -> -live(p).size()));
        }
        List<JSONObject> rec = new ArrayList<>(ps);
        rec.removeIf(p -> "2".equals(p.optString("list_gbn")));
        rec.sort(Comparator.comparingInt(p -> -sub(p, "likes").length()));
        JSONArray cats = new JSONArray();
        JSONObject seen = r.me == null ? null : r.me.optJSONObject("qcc_seen");
        for (JSONObject c : objects(r.st.list("qcc_cats"))) {
            boolean fresh = false;
            for (JSONObject p : r.st.values("qcc")) {
                fresh |= c.optString("cat_cd").equals(p.optString("cat")) && p.optLong("reg_dt") > (seen == null ? 0 : seen.optLong(c.optString("cat_cd")));
            }
            cats.put(pick(c, "cat_cd", "cat_nm", "cat_dng_yn").put("cat_new_yn", yn(fresh)));
        }
        return ok().put("aData", items(r, page(ps, r.i("Page", 1), r.i("PageSize", 10)))).put("bData", items(r, page(rec, 1, 3))).put("cData", cats)
                .put("dData", new JSONObject().put("tot_cnt", ps.size()).put("adm_yn", r.me == null ? "N" : r.me.optString("adm_yn", "N")));
    }

    /** 110: one post (a draft only to its author); blocked authors give 1009. */
    static JSONObject view(Req r) throws Exception {
        JSONObject p = post(r);
        String me = r.me == null ? "" : r.me.optString("mem_key");
        String author = p.optString("mem_key");
        if ("2".equals(p.optString("list_gbn")) && !author.equals(me)) {
            return res("1004", "삭제되었거나 없는 글입니다.");
        }
        if (banned(r.me, author) || banned(r.st.member(author), me)) {
            return res("1009", "차단된 회원의 글은 볼 수 없습니다.");
        }
        if (!author.equals(me)) {
            p.put("hit_cnt", p.optInt("hit_cnt") + 1);
        }
        JSONObject c = cat(r.st, p.optString("cat"));
        JSONObject o = item(r, p).put("dng_flg", p.optString("dng_flg")).put("upload_key", p.optString("upload_key"));
        o.put("encode_url", p.optString("upload_key").isEmpty() ? "" : r.base + "/bratetix/v/" + p.optString("upload_key"));
        o.put("cat_nm", c.optString("cat_nm")).put("cat_color", c.optString("cat_color", "#6E4FD8")).put("cat_gbn", p.optString("cat"));
        o.put("reg_dt", Store.dt(p.optLong("reg_dt"))).put("content", Store.enc(p.optString("content")).replace("+", "%20")).put("hash_tag", p.optString("tag"));
        return rows(ok(), o);
    }

    /** 111: comments as threads (a top-level one, then its replies). */
    static JSONObject comments(Req r) throws Exception {
        JSONObject p = post(r);
        List<JSONObject> ordered = new ArrayList<>();
        for (JSONObject c : live(p)) {
            if (c.optString("top").isEmpty()) {
                ordered.add(c);
                for (JSONObject d : live(p)) {
                    if (c.optString("rep_seq").equals(d.optString("top"))) {
                        ordered.add(d);
                    }
                }
            }
        }
        JSONArray a = new JSONArray();
        for (JSONObject c : page(ordered, r.i("Page", 1), r.i("PageSize", 20))) {
            JSONObject m = r.st.member(c.optString("mem_key"));
            JSONObject to = r.st.member(c.optString("to_key"));
            a.put(new JSONObject().put("rep_seq", c.optInt("rep_seq")).put("dph", c.optString("top").isEmpty() ? "1" : "2")
                    .put("dph_mem_nm", to == null ? "" : to.optString("MemName")).put("mem_key", c.optString("mem_key"))
                    .put("mem_nm", m == null ? "탈퇴회원" : m.optString("MemName")).put("mem_type", m == null ? "S" : m.optString("mem_type"))
                    .put("mem_img", m == null ? "" : m.optString("MemberImage")).put("rep_dt", Store.fmt(c.optLong("rep_dt"), "yyyy.MM.dd HH:mm"))
                    .put("rep_cont", Store.enc(c.optString("rep_cont"))).put("singo_cnt", c.optInt("singo_cnt")));
        }
        return ok().put("aData", a).put("bData", new JSONObject().put("tot_cnt", ordered.size()).put("adm_yn", r.me().optString("adm_yn", "N")));
    }

    static JSONObject findComment(JSONObject p, String seq) {
        for (JSONObject c : live(p)) {
            if (seq.equals(c.optString("rep_seq"))) {
                return c;
            }
        }
        return null;
    }

    /** 112: write (top-level or a reply to pseq), edit or delete a comment. */
    static JSONObject comment(Req r) throws Exception {
        JSONObject me = r.me();
        JSONObject p = post(r);
        String mode = r.s("mode");
        String text = r.dec("cont");
        if (mode.equals("ins")) {
            if (text.trim().isEmpty()) {
                return res("1007", "댓글 내용을 입력해 주세요.");
            }
            JSONObject parent = r.s("pseq").isEmpty() ? null : findComment(p, r.s("pseq"));
            if (!r.s("pseq").isEmpty() && parent == null) {
                return res("1010", "삭제된 댓글입니다.");
            }
            JSONObject c = new JSONObject().put("rep_seq", String.valueOf(r.st.next("comment", null))).put("mem_key", me.getString("mem_key"))
                    .put("rep_cont", text).put("rep_dt", Store.now());
            if (parent != null) {
                c.put("top", parent.optString("top").isEmpty() ? parent.optString("rep_seq") : parent.optString("top")).put("to_key", parent.optString("mem_key"));
            }
            sub(p, "comments").put(c);
            if (!p.optString("mem_key").equals(me.getString("mem_key"))) {
                Boards.alim(r.st, p.optString("mem_key"), me, "QCC에 댓글이 달렸습니다.", p.optString("title"));
            }
            return ok();
        }
        JSONObject c = findComment(p, r.s("pseq"));
        if (c == null) {
            return res("1010", "삭제된 댓글입니다.");
        }
        if (!me.getString("mem_key").equals(c.optString("mem_key")) && !"Y".equals(me.optString("adm_yn"))) {
            return res("1007", "본인의 댓글만 수정하거나 삭제할 수 있습니다.");
        }
        if (mode.equals("upd")) {
            c.put("rep_cont", text);
        } else {
            c.put("del", true);
        }
        return ok();
    }

    /** 113 (publish) and 121 (draft, answers pidx): new post, update of idx, or a draft made public. */
    static JSONObject save(Req r) throws Exception {
        JSONObject me = r.me();
        if (!"M".equals(me.optString("mem_type"))) {
            return res("1005", "선생님만 글을 쓸 수 있습니다.");
        }
        JSONObject p = r.s("idx").isEmpty() ? null : r.st.qcc(r.s("idx"));
        if (p != null && !me.getString("mem_key").equals(p.optString("mem_key"))) {
            return res("1005", "본인의 글만 수정할 수 있습니다.");
        }
        if (p == null) {
            String idx = String.valueOf(r.st.next("qcc", "qcc"));
            p = new JSONObject().put("idx", idx).put("mem_key", me.getString("mem_key")).put("reg_dt", Store.now()).put("hit_cnt", 0)
                    .put("likes", new JSONArray()).put("comments", new JSONArray());
            r.st.map("qcc").put(idx, p);
        }
        p.put("title", r.dec("title")).put("content", r.dec("content")).put("cat", r.s("cat")).put("tag", r.dec("tag"));
        p.put("img", r.s("ImageData").isEmpty() ? r.s("tmp_img") : r.s("ImageData")).put("dng_flg", r.s("dng_flg").isEmpty() ? "2" : r.s("dng_flg"));
        if ("1".equals(p.optString("dng_flg")) && !r.s("DngPath").isEmpty()) {
            p.put("upload_key", r.s("DngPath")).put("duration", Video.duration(r.st, r.s("DngPath")));
        }
        boolean draft = "temp".equals(r.s("mode"));
        if (!draft && "2".equals(p.optString("list_gbn"))) {
            p.put("reg_dt", Store.now());
        }
        p.put("list_gbn", draft ? "2" : "1");
        return ok().put("pidx", p.optString("idx"));
    }

    /** 123: reports a post (gbn cast) or a comment (gbn reply), once per member. */
    static JSONObject report(Req r) throws Exception {
        JSONObject me = r.me();
        boolean reply = "reply".equals(r.s("gbn"));
        JSONObject target = null;
        if (reply) {
            for (JSONObject p : r.st.values("qcc")) {
                target = target != null ? target : findComment(p, r.s("rep_seq"));
            }
        } else {
            target = post(r);
        }
        if (target == null) {
            return res("1004", "삭제된 글입니다.");
        }
        if (contains(sub(target, "reporters"), me.getString("mem_key"))) {
            return res("1008", "이미 신고한 글입니다.");
        }
        sub(target, "reporters").put(me.getString("mem_key"));
        target.put("singo_cnt", target.optInt("singo_cnt") + 1);
        r.st.list("reports").put(new JSONObject().put("kind", reply ? "qcc_reply" : "qcc_cast").put("mem_key", me.getString("mem_key"))
                .put("pidx", r.s("pidx")).put("rep_seq", r.s("rep_seq")).put("int_gbn", r.s("int_gbn")).put("str_etc", r.dec("str_etc")).put("time", Store.now()));
        return ok();
    }

    /** 133: the filter groups (aData..fData); ftYn Y where a post in the category carries the tag. */
    static JSONObject filters(Req r) throws Exception {
        JSONObject reply = ok();
        List<JSONObject> ps = filtered(r, false);
        for (JSONObject f : objects(r.st.list("qcc_filters"))) {
            boolean any = false;
            for (JSONObject p : ps) {
                any |= tags(p.optString("tag")).contains(f.optString("ftName"));
            }
            String group = DATA[Math.min(Math.max(f.optInt("grp"), 0), 5)];
            JSONArray a = reply.optJSONArray(group);
            if (a == null) {
                a = new JSONArray();
                reply.put(group, a);
            }
            a.put(pick(f, "ftCode", "ftName").put("ftYn", yn(any)));
        }
        return reply;
    }

    /** 138 qcc_info: totals and the most viewed posts. */
    static JSONObject homeInfo(Req r) throws Exception {
        List<JSONObject> ps = filtered(r, false);
        int reps = 0;
        for (JSONObject p : ps) {
            reps += live(p).size();
        }
        ps.sort(Comparator.comparingInt(p -> -p.optInt("hit_cnt")));
        return new JSONObject().put("qcc_tot_cnt", ps.size()).put("qcc_rep_cnt", reps).put("qcc_hit_list", items(r, page(ps, 1, 10)));
    }
}
