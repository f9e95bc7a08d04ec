/*
 * Replacement for the app's HTTP server (not available): questions, their chat messages (text,
 * images, videos), claiming and answering by masters, time limits, give-up, ratings, reports,
 * and the question lists of both home screens.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import server.QubeServer.Fail;
import server.QubeServer.Handler;
import server.QubeServer.Req;

import static server.Accounts.banned;
import static server.Accounts.page;
import static server.Accounts.pick;
import static server.Accounts.yn;
import static server.QubeServer.ok;
import static server.QubeServer.res;
import static server.Store.objects;
import static server.Store.sub;

class Questions {
    /** Answer time per spent ticket (QstCnt × 20 minutes). */
    static final long SLOT = 20L * 60 * 1000;

    static void register(QubeServer s) {
        s.d("/questionInfoService.asmx/getQuestionList", w(Questions::publicList));
        s.d("/questionInfoService.asmx/getMyQuestionForStudentList", w(Questions::studentList));
        s.d("/questionInfoService.asmx/getTransMyQuestionForStudentList", w(r -> listReply(r, asked(r, r.myKey(), false), false)));
        s.d("/questionInfoService.asmx/getMyAnswerList", w(Questions::answerList));
        s.d("/questionInfoService.asmx/getProfAnswerdQuestion", w(r -> listReply(r, answered(r, r.s("MasterKey")), true)));
        s.d("/questionInfoService.asmx/getMyAnsweredQuestion", w(Questions::answeredForStudent));
        s.d("/questionInfoService.asmx/getMyEvaledAnswer", w(Questions::evaledForMaster));
        s.d("/questionInfoService.asmx/getMyDeletedQuestion", w(Questions::deletedList));
        s.d("/questionInfoService.asmx/UpdateMyDeletedQuestion", w(r -> {
            own(r, r.s("qst_key")).put("del_ack", true);
            return ok();
        }));
        s.d("/questionInfoService.asmx/myDelQst", w(Questions::deleteQuestion));
        s.d("/RespCall_To/search_dom_list.asp", w(Questions::subjectsUsed));
        s.r("/RespCall_To/RespHome/mas_my_qst.asp", w(r -> masterBoard(r, true)));
        s.r("/RespCall_To/RespHome/mas_another_qst.asp", w(r -> masterBoard(r, false)));
        s.r("/RespCall_To/RespHome/app_home.asp", w(Questions::studentHome));
        s.r("/RespCall_To/RespDetail/question_list.asp", w(r -> detailList(r, asked(r, r.s("user_key"), false))));
        s.r("/RespCall_To/RespDetail/answer_list.asp", w(r -> detailList(r, answered(r, r.s("user_key")))));
        s.d("/insertQuestion.asp", w(r -> insertQuestion(r, false)));
        s.d("/reInsertQuestion.asp", w(r -> insertQuestion(r, true)));
        s.d("/questionInfoService.asmx/getQuestionDtlList", w(Questions::detail));
        s.d("/questionInfoService.asmx/insertQuestionDtl", w(Questions::addMessage));
        s.d("/insertQuestionDtl.asp", w(Questions::addMessage));
        s.r("/RespCall_To/qst_dtl_del.asp", w(Questions::deleteMessage));
        s.d("/questionInfoService.asmx/getRemainTime", w(r -> ok().put("Second", (Store.now() - mine(r, r.s("qst_no")).optLong("EnterDt")) / 1000)));
        s.r("/RespCall_To/already_chk.asp", w(Questions::alreadyCheck));
        s.d("/questionInfoService.asmx/answerQuestion", w(Questions::answer));
        s.d("/questionInfoService.asmx/giveUpQuestion2", w(Questions::giveUp));
        s.d("/questionInfoService.asmx/updateQuestionEval", w(Questions::evaluate));
        s.d("/questionInfoService.asmx/getDefaultHashtagList", w(Questions::hashtags));
        s.d("/codeInfoService.asmx/getCommonCode", r -> {
            JSONArray a = new JSONArray();
            for (int i = 0; i < r.st.list("codes").length(); i++) {
                a.put(new JSONObject().put("CommCode", r.st.list("codes").getString(i)));
            }
            return ok().put("CommonCodeList", a);
        });
        s.d("/questionInfoService.asmx/notiFyQuestion", w(r -> report(r, true)));
        s.d("/questionInfoService.asmx/notiFyQuestionCancel", w(r -> report(r, false)));
        s.r("/RespCall_To/RespSingo/singo_sql.asp", w(Questions::reportMessage));
        s.r("/RespCall_To/RespSingo/singo_news.asp", Questions::reportNews);
        s.r("/RespCall_To/RespSingo/singo_auth.asp", r -> {
            for (JSONObject n : objects(r.st.list("singo_news"))) {
                if (r.myKey().equals(n.optString("mem_key")) && r.s("idx_no").equals(n.optString("idx_no"))) {
                    n.put("auth", true);
                }
            }
            return ok();
        });
        s.r("/AppUrl_Dng/get_upload_url.asp", r -> Video.slot(r, r.s("user_id")));
    }

    /** Runs the time-limit sweep before a handler. */
    static Handler w(Handler h) {
        return r -> {
            sweep(r.st);
            return h.handle(r);
        };
    }

    /** Questions whose answer time ran out are deleted (QstGbn 1) and their tickets given back. */
    static void sweep(Store st) throws Exception {
        for (JSONObject q : st.values("questions")) {
            if ("N".equals(q.optString("QstFlg")) && q.optLong("EnterDt") > 0 && q.optString("del").isEmpty()
                    && Store.now() > q.optLong("EnterDt") + q.optInt("QstCnt", 1) * SLOT) {
                remove(st, q, "1");
            }
        }
    }

    static void remove(Store st, JSONObject q, String gbn) throws Exception {
        q.put("del", gbn);
        Shop.refund(st.member(q.optString("mem_key")), q);
    }

    // ---- lookups

    static JSONObject question(Req r, String key) throws Exception {
        JSONObject q = r.st.question(key);
        if (q == null) {
            throw new Fail("1004", "삭제되었거나 없는 질문입니다.");
        }
        return q;
    }

    /** A question of the calling student. */
    static JSONObject own(Req r, String key) throws Exception {
        JSONObject q = question(r, key);
        if (!r.myKey().equals(q.optString("mem_key"))) {
            throw new Fail("1005", "본인의 질문이 아닙니다.");
        }
        return q;
    }

    /** A question the calling master is answering. */
    static JSONObject mine(Req r, String key) throws Exception {
        JSONObject q = question(r, key);
        if (!r.myKey().equals(q.optString("RepMasterKey"))) {
            throw new Fail("5007", "다른 선생님이 답변 중인 질문입니다.");
        }
        return q;
    }

    /** Questions asked by a member, newest first; deleted ones only for the asker's own list. */
    static List<JSONObject> asked(Req r, String key, boolean withDeleted) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject q : r.st.values("questions")) {
            if (key.equals(q.optString("mem_key")) && !q.optBoolean("hidden") && (withDeleted || q.optString("del").isEmpty())) {
                out.add(q);
            }
        }
        out.sort(Comparator.comparingLong(q -> -q.optLong("RegDt")));
        return out;
    }

    /** Questions a master has taken, newest first. */
    static List<JSONObject> answered(Req r, String key) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject q : r.st.values("questions")) {
            if (key.equals(q.optString("RepMasterKey")) && q.optString("del").isEmpty()) {
                out.add(q);
            }
        }
        out.sort(Comparator.comparingLong(q -> -q.optLong("RegDt")));
        return out;
    }

    /** Keyword, Stat and SearchFilter of the list requests. */
    static List<JSONObject> filter(Req r, List<JSONObject> qs) throws Exception {
        String kw = r.s("Keyword");
        String stat = r.s("Stat");
        JSONArray sf = r.arr("SearchFilter");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject q : qs) {
            if (!kw.isEmpty() && !(q.optString("QstText") + " " + q.optString("DomName") + " " + q.optString("SubName")).contains(kw)) {
                continue;
            }
            if (stat.matches("[NGD]") && !stat.equals(q.optString("QstFlg"))) {
                continue;
            }
            boolean hit = sf.length() == 0;
            for (int i = 0; i < sf.length(); i++) {
                JSONObject f = sf.getJSONObject(i);
                hit |= dom(f.optString("DomCode")).equals(dom(q.optString("DomCode")))
                        && (f.optString("SubCode").isEmpty() || f.optString("SubCode").equals(q.optString("SubCode")));
            }
            if (hit) {
                out.add(q);
            }
        }
        return out;
    }

    static String dom(String code) {
        return "E".equals(code) ? "500" : code;
    }

    // ---- list rows

    /** A question row with every key the list callers read; RegDt in ms or as display text. */
    static JSONObject row(Store st, JSONObject q, JSONObject viewer, boolean msDate) throws Exception {
        JSONObject o = pick(q, "QuestionKey", "mem_key", "QstFlg", "DomCode", "DomName", "SubCode", "SubName", "TeacherName", "PubYN", "Singo", "Star", "HashTag");
        JSONObject student = st.member(q.optString("mem_key"));
        String mk = q.optString("RepMasterKey").isEmpty() ? q.optString("MasterKey") : q.optString("RepMasterKey");
        JSONObject master = st.member(mk);
        JSONArray imgs = sub(q, "imgs");
        o.put("MasterKey", mk).put("MasterName", master == null ? "" : master.optString("MemName"));
        o.put("MemName", student == null ? "탈퇴회원" : student.optString("MemName")).put("StudentName", o.getString("MemName"));
        o.put("Thumbnail", imgs.length() > 0 ? imgs.getString(0) : "");
        o.put("EnterDt", q.optLong("EnterDt") > 0 ? Store.dt(q.optLong("EnterDt")) : "");
        o.put("isSpecialTeacher", yn("2".equals(q.optString("TargetFlg"))));
        boolean asker = viewer != null && viewer.optString("mem_key").equals(q.optString("mem_key"));
        o.put("isDotFlg", yn(q.optBoolean(asker ? "dot_S" : "dot_M"))).put("DotYn", yn(q.optBoolean("dot_S")));
        o.put("Class", gradeClass(student, q)).put("HitNum", q.optInt("HitNum"));
        o.put("isDngRep", yn(hasVideo(q))).put("isDelFlg", yn(!q.optString("del").isEmpty()));
        o.put("RegDt", msDate ? String.valueOf(q.optLong("RegDt")) : Store.dt(q.optLong("RegDt")));
        for (int i = 0; i < 5; i++) {
            o.put("QstImg0" + (i + 1), i < imgs.length() ? imgs.getString(i) : "");
        }
        o.put("QstCnt", q.optInt("QstCnt", 1)).put("QstContent", q.optString("QstText"));
        o.put("Price", price(st, q)).put("bnsPrice", st.map("settings").optInt("bns_price"));
        String tgt = q.optString("TargetFlg");
        return o.put("tgtFlg", "3".equals(tgt) ? "My마스터" : "2".equals(tgt) ? "전문선생님" : "");
    }

    static int price(Store st, JSONObject q) {
        return q.optInt("QstCnt", 1) * st.map("settings").optInt("price_per_ticket", 1000);
    }

    /** The student's grade (등급) in the question's subject, "-" when unknown. */
    static String gradeClass(JSONObject student, JSONObject q) throws Exception {
        if (student != null) {
            for (JSONObject c : objects(sub(student, "classes"))) {
                if (dom(c.optString("DomCode")).equals(dom(q.optString("DomCode"))) && c.optString("SubCode").equals(q.optString("SubCode"))) {
                    return c.optString("Class", "-");
                }
            }
        }
        return "-";
    }

    static boolean hasVideo(JSONObject q) throws Exception {
        for (JSONObject d : objects(sub(q, "dtl"))) {
            if (!d.optString("DngUrl").isEmpty() && !d.optString("MemKey").equals(q.optString("mem_key"))) {
                return true;
            }
        }
        return false;
    }

    static JSONArray rows(Req r, List<JSONObject> qs, boolean msDate) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject q : qs) {
            a.put(row(r.st, q, r.me, msDate));
        }
        return a;
    }

    static JSONObject listReply(Req r, List<JSONObject> qs, boolean msDate) throws Exception {
        int pg = r.i("Page", 1);
        return ok().put("Page", pg).put("QuestionDataList", rows(r, page(filter(r, qs), pg, r.i("PageCount", 20)), msDate));
    }

    // ---- lists

    /** 14: the public board, paged below ridx (the newest key when page 1 was read). */
    static JSONObject publicList(Req r) throws Exception {
        List<JSONObject> all = new ArrayList<>();
        int today = 0;
        for (JSONObject q : r.st.values("questions")) {
            if (q.optString("del").isEmpty()) {
                all.add(q);
                today += Store.day(q.optLong("RegDt")).equals(Store.day(Store.now())) ? 1 : 0;
            }
        }
        all.sort(Comparator.comparingLong(q -> -q.optLong("QuestionKey")));
        List<JSONObject> qs = filter(r, all);
        int pg = r.i("Page", 1);
        long ridx = pg > 1 ? r.i("ridx", Integer.MAX_VALUE) : qs.isEmpty() ? 0 : qs.get(0).optLong("QuestionKey");
        qs.removeIf(q -> q.optLong("QuestionKey") > ridx);
        return ok().put("Page", pg).put("ridx", ridx).put("tot_qst_cnt", all.size()).put("tot_qst_today_cnt", today)
                .put("QuestionDataList", rows(r, page(qs, pg, r.i("PageCount", 20)), false));
    }

    /** 15: own questions (with deleted ones), or with my_key a student's questions for a master (ms dates, open ones left out). */
    static JSONObject studentList(Req r) throws Exception {
        if (r.p.containsKey("my_key")) {
            List<JSONObject> qs = asked(r, r.s("mem_key"), false);
            qs.removeIf(q -> "N".equals(q.optString("QstFlg")));
            return listReply(r, qs, true);
        }
        return listReply(r, asked(r, r.myKey(), true), false);
    }

    /** 18: a master's answers; with my_key (a student looking) the master is mem_key. */
    static JSONObject answerList(Req r) throws Exception {
        String key = r.p.containsKey("my_key") ? r.s("mem_key") : r.myKey();
        return listReply(r, answered(r, key), true);
    }

    /** 72: my questions answered and not yet rated. */
    static JSONObject answeredForStudent(Req r) throws Exception {
        List<JSONObject> qs = asked(r, r.myKey(), false);
        qs.removeIf(q -> !"G".equals(q.optString("QstFlg")));
        JSONArray a = new JSONArray();
        for (JSONObject q : qs) {
            a.put(pick(row(r.st, q, r.me, false), "QuestionKey", "MasterName", "Thumbnail", "DotYn"));
        }
        return ok().put("MyAnsweredQuestionList", a);
    }

    /** 71: my answers rated by the student and not yet opened since. */
    static JSONObject evaledForMaster(Req r) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject q : answered(r, r.myKey())) {
            if (!q.optString("Star").isEmpty() && !q.optBoolean("eval_seen")) {
                a.put(pick(row(r.st, q, r.me, false), "QuestionKey", "StudentName", "Thumbnail", "Star"));
            }
        }
        return ok().put("MyEvaledAnswerDataList", a);
    }

    /** 90: my questions deleted by timeout (1) or give-up (2), not yet acknowledged. */
    static JSONObject deletedList(Req r) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject q : asked(r, r.myKey(), true)) {
            String del = q.optString("del");
            if ((del.equals("1") || del.equals("2")) && !q.optBoolean("del_ack")) {
                JSONObject m = r.st.member(q.optString("gave_up_by", q.optString("RepMasterKey")));
                JSONObject o = pick(row(r.st, q, r.me, false), "QuestionKey", "QstImg01", "QstImg02", "QstImg03", "QstImg04", "QstImg05", "QstCnt", "QstContent", "DomCode");
                a.put(o.put("QstGbn", Integer.parseInt(del)).put("QmMasNm", m == null ? "" : m.optString("MemName")).put("QmSubCd", q.optString("SubCode")));
            }
        }
        return ok().put("MyDeletedQuestionList", a);
    }

    /** 94: the asker deletes an open, untaken question (tickets back) or clears a deleted one from the list. */
    static JSONObject deleteQuestion(Req r) throws Exception {
        JSONObject q = own(r, r.s("qst_no"));
        if (q.optString("del").isEmpty()) {
            if (!"N".equals(q.optString("QstFlg")) || q.optLong("EnterDt") > 0) {
                return res("5005", "답변이 진행 중인 질문은 삭제할 수 없습니다.");
            }
            remove(r.st, q, "S");
        }
        q.put("hidden", true).put("del_ack", true);
        return ok();
    }

    /** 99: subjects of my questions (or of user_key's / my answers), grouped by domain. */
    static JSONObject subjectsUsed(Req r) throws Exception {
        String key = r.s("user_key").isEmpty() ? r.myKey() : r.s("user_key");
        JSONObject who = Accounts.member(r, key);
        List<JSONObject> qs = "M".equals(who.optString("mem_type")) ? answered(r, key) : asked(r, key, false);
        JSONObject groups = new JSONObject();
        for (JSONObject q : qs) {
            String d = q.optString("DomCode");
            String sc = q.optString("SubCode");
            JSONObject e = sc.isEmpty() ? new JSONObject().put("pcode", "-1").put("code", d) : new JSONObject().put("pcode", d).put("code", sc);
            JSONArray g = groups.optJSONArray(d);
            if (g == null) {
                g = new JSONArray();
                groups.put(d, g);
            }
            boolean seen = false;
            for (JSONObject x : objects(g)) {
                seen |= x.toString().equals(e.toString());
            }
            if (!seen) {
                g.put(e);
            }
        }
        JSONArray out = new JSONArray();
        for (java.util.Iterator<String> it = groups.keys(); it.hasNext(); ) {
            out.put(groups.getJSONArray(it.next()));
        }
        return ok().put("result", out);
    }

    /** Whether a master may take this question (target, special teacher, blocks, own give-up). */
    static boolean forMaster(Store st, JSONObject q, JSONObject m) throws Exception {
        String key = m.optString("mem_key");
        JSONObject student = st.member(q.optString("mem_key"));
        if (banned(student, key) || banned(m, q.optString("mem_key")) || Accounts.contains(sub(q, "gave_up"), key)) {
            return false;
        }
        String tgt = q.optString("TargetFlg");
        if ("3".equals(tgt)) {
            return key.equals(q.optString("MasterKey"));
        }
        if ("2".equals(tgt)) {
            for (JSONObject t : objects(sub(m, "mspecials"))) {
                if (t.optString("TeacherCode").equals(q.optString("TeacherCode"))) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /** 44 (targeted at me or being answered by me) and 45 (open general questions). */
    static JSONObject masterBoard(Req r, boolean mineOnly) throws Exception {
        JSONObject me = r.me();
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject q : r.st.values("questions")) {
            if (!q.optString("del").isEmpty() || !"N".equals(q.optString("QstFlg"))) {
                continue;
            }
            boolean taking = me.optString("mem_key").equals(q.optString("RepMasterKey"));
            boolean open = q.optString("RepMasterKey").isEmpty() && forMaster(r.st, q, me);
            boolean targeted = !"1".equals(q.optString("TargetFlg"));
            if (mineOnly ? taking || (open && targeted) : open && !targeted) {
                out.add(q);
            }
        }
        out.sort(Comparator.comparingLong(q -> q.optLong("RegDt")));
        JSONObject bns = r.st.map("settings").optJSONObject("bns_info");
        return ok().put(mineOnly ? "myQuestion" : "qubeQuestion", rows(r, page(out, r.i("Page", 1), r.i("PageCount", 500)), false))
                .put("bns_info", bns == null ? new JSONObject() : bns);
    }

    /** 138: the student home board. */
    static JSONObject studentHome(Req r) throws Exception {
        JSONObject me = r.me();
        int today = 0;
        int total = 0;
        for (JSONObject q : r.st.values("questions")) {
            total++;
            today += Store.day(q.optLong("RegDt")).equals(Store.day(Store.now())) ? 1 : 0;
        }
        List<JSONObject> waiting = asked(r, me.getString("mem_key"), false);
        waiting.removeIf(q -> "D".equals(q.optString("QstFlg")));
        JSONObject qst = new JSONObject().put("qst_tot", total).put("today_qst_cnt", today).put("rsv_qst_cnt", waiting.size())
                .put("rsv_qst_list", rows(r, page(waiting, 1, 10), false));
        List<JSONObject> ms = Accounts.masters(r.st);
        int reps = 0;
        for (JSONObject m : ms) {
            reps += m.optInt("RepCnt");
        }
        ms.sort(Comparator.comparingInt(m -> -m.optInt("RepCnt")));
        JSONObject mas = new JSONObject().put("mas_cnt", ms.size()).put("mas_rp_cnt", reps).put("mas_hit_list", Accounts.masterRows(r, page(ms, 1, 10)));
        JSONObject rank = Accounts.rankStat(r.st, me);
        for (String k : new String[]{"result", "msg", "ResultCode", "ResultMsg", "ResponseResult", "bRet"}) {
            rank.remove(k);
        }
        return ok().put("qst_info", qst).put("rnk_info", rank).put("mas_info", mas).put("qcc_info", Qcc.homeInfo(r));
    }

    /** 100 / 102: a member's questions or answers on a profile page (answered ones only). */
    static JSONObject detailList(Req r, List<JSONObject> qs) throws Exception {
        qs.removeIf(q -> "N".equals(q.optString("QstFlg")) && r.path.contains("answer"));
        return ok().put("aData", rows(r, page(qs, r.i("Page", 1), r.i("PageCount", 15)), false));
    }

    // ---- asking

    /** 66 (multipart, new images) and 92 (form, re-ask with the old image URLs and URL-encoded text). */
    static JSONObject insertQuestion(Req r, boolean again) throws Exception {
        JSONObject me = r.me();
        int cnt = Math.max(r.i("QstCnt", 1), 1);
        if (Shop.tickets(me, null) < cnt) {
            return res("1003", "질문권이 부족합니다.");
        }
        if ("3".equals(r.s("TargetFlg")) && r.st.member(r.s("MasterKey")) == null) {
            return res("1004", "선택한 선생님을 찾을 수 없습니다.");
        }
        String key = String.valueOf(r.st.next("question", "questions"));
        JSONObject q = new JSONObject().put("QuestionKey", key).put("mem_key", me.getString("mem_key"));
        for (String k : new String[]{"TargetFlg", "TeacherCode", "TeacherName", "MasterKey", "DomCode", "DomName", "SubCode", "SubName"}) {
            q.put(k, r.s(k));
        }
        q.put("QstCnt", cnt).put("QstText", again ? r.dec("QstText") : r.s("QstText")).put("RegDt", Store.now()).put("EnterDt", 0);
        q.put("QstFlg", "N").put("Star", "").put("HashTag", "").put("Singo", "N").put("PubYN", "Y").put("HitNum", 0).put("del", "").put("dtl", new JSONArray());
        JSONArray imgs = new JSONArray();
        for (int i = 1; i <= 5; i++) {
            if (!r.s("Iamge" + i + "Data").isEmpty()) {
                imgs.put(r.s("Iamge" + i + "Data"));
            }
        }
        q.put("imgs", imgs);
        q.put("used", Shop.spend(me, cnt, "질문 등록"));
        if (again) {
            q.put("reask_of", r.s("qst_no"));
        }
        r.st.map("questions").put(key, q);
        return ok().put("QuestionKey", key);
    }

    // ---- the chat

    /** 19: the question and its messages; a master with QstGbn 1 takes an open question (another's answered one is only shown). */
    static JSONObject detail(Req r) throws Exception {
        JSONObject me = r.me();
        String myKey = me.getString("mem_key");
        JSONObject q = r.st.question(r.s("QuestionKey"));
        if (q == null || "S".equals(q.optString("del"))) {
            return res("1004", "삭제된 질문입니다.");
        }
        if ("1".equals(r.s("QstGbn"))) {
            if (!q.optString("del").isEmpty()) {
                return res("1004", "삭제된 질문입니다.");
            }
            if (Accounts.contains(sub(q, "gave_up"), myKey)) {
                return res("1010", "이미 답변을 포기한 질문입니다.");
            }
            if (q.optString("RepMasterKey").isEmpty()) {
                if (!"M".equals(me.optString("mem_type")) || !forMaster(r.st, q, me)) {
                    return res("1007", "답변할 수 없는 질문입니다.");
                }
                q.put("RepMasterKey", myKey).put("EnterDt", Store.now()).put("dot_S", true);
            } else if (!myKey.equals(q.optString("RepMasterKey")) && "N".equals(q.optString("QstFlg"))) {
                return res("1003", "다른 선생님이 답변 중인 질문입니다.");
            }
        }
        boolean asker = myKey.equals(q.optString("mem_key"));
        boolean answerer = myKey.equals(q.optString("RepMasterKey"));
        if (asker) {
            q.put("dot_S", false);
        } else if (answerer) {
            q.put("dot_M", false).put("eval_seen", true);
        } else {
            q.put("HitNum", q.optInt("HitNum") + 1);
        }
        JSONObject student = r.st.member(q.optString("mem_key"));
        JSONObject master = r.st.member(q.optString("RepMasterKey"));
        JSONObject info = pick(q, "mem_key", "DomName", "SubName", "QstFlg", "Star", "HashTag", "Singo");
        info.put("MemName", student == null ? "탈퇴회원" : student.optString("MemName")).put("Class", gradeClass(student, q));
        info.put("QstCnt", q.optInt("QstCnt", 1)).put("RegDt", String.valueOf(q.optLong("RegDt")));
        if (q.optLong("RepDoneDt") > 0) {
            info.put("RepDoneDt", String.valueOf(q.optLong("RepDoneDt")));
        }
        info.put("EnterDt", q.optLong("EnterDt") > 0 ? Store.dt(q.optLong("EnterDt")) : "");
        info.put("MasterEvalYn", yn(asker ? !q.optString("Star").isEmpty() : q.optBoolean("MasterEval")));
        boolean ban = master != null && (banned(student, master.getString("mem_key")) || banned(master, q.optString("mem_key")));
        info.put("banFlg", yn(ban));
        JSONObject mi = master == null ? null : new JSONObject().put("RepMasterKey", master.getString("mem_key")).put("RepMasterName", master.optString("MemName"))
                .put("UnivName", master.optString("UnivName")).put("UnivClass", master.optString("UnivClass"));
        JSONArray list = new JSONArray();
        JSONObject first = message(r.st, new JSONObject().put("dtl_no", "0").put("MemKey", q.optString("mem_key")).put("RegDt", q.optLong("RegDt"))
                .put("QstText", q.optString("QstText")).put("imgs", sub(q, "imgs")));
        first.put("QmDelYn", yn(asker && "N".equals(q.optString("QstFlg")) && q.optLong("EnterDt") == 0 && q.optString("del").isEmpty()));
        first.put("QmFlg", "3".equals(q.optString("TargetFlg")) ? 3 : 1);
        list.put(first);
        for (JSONObject d : objects(sub(q, "dtl"))) {
            list.put(message(r.st, d));
        }
        return ok().put("QuestionInfo", info).put("QuestionDtlMasterInfo", mi == null ? JSONObject.NULL : mi).put("QuestionDtlDataList", list);
    }

    /** A chat message as the chat reads it. */
    static JSONObject message(Store st, JSONObject d) throws Exception {
        JSONObject m = st.member(d.optString("MemKey"));
        JSONObject o = pick(d, "dtl_no", "MemKey", "QstText", "DngUrl", "UpdKey", "DngThumbnaill");
        o.put("MemName", m == null ? "" : m.optString("MemName")).put("ProfileImage", m == null ? "" : m.optString("MemberImage"));
        o.put("RegDt", String.valueOf(d.optLong("RegDt")));
        JSONObject video = Video.videos(st).optJSONObject(d.optString("UpdKey"));
        if (video != null) {
            o.put("DngThumbnaill", video.optString("thumbnail"));
        }
        JSONArray imgs = sub(d, "imgs");
        for (int i = 0; i < 5; i++) {
            o.put("Image" + (i + 1) + "Url", i < imgs.length() ? imgs.getString(i) : "");
        }
        return o;
    }

    /** 20 (text, or a video by its upload key) and 65 (one image): the asker or the answering master writes. */
    static JSONObject addMessage(Req r) throws Exception {
        String myKey = r.myKey();
        JSONObject q = question(r, r.s("QuestionKey"));
        boolean asker = myKey.equals(q.optString("mem_key"));
        boolean answerer = myKey.equals(q.optString("RepMasterKey"));
        if (!q.optString("del").isEmpty() || "D".equals(q.optString("QstFlg")) || "Y".equals(q.optString("Singo")) || !(asker || answerer)) {
            return res("1006", "메시지를 보낼 수 없는 질문입니다.");
        }
        String no = String.valueOf(r.st.next("dtl", null));
        JSONObject d = new JSONObject().put("dtl_no", no).put("MemKey", myKey).put("RegDt", Store.now()).put("QstText", r.s("QstText"));
        JSONArray imgs = new JSONArray();
        if (!r.s("Iamge1Data").isEmpty()) {
            imgs.put(r.s("Iamge1Data"));
        }
        d.put("imgs", imgs);
        String video = r.s("DngPath");
        if (!video.isEmpty()) {
            d.put("DngUrl", video).put("UpdKey", video).put("DngThumbnaill", "");
        }
        sub(q, "dtl").put(d);
        q.put(asker ? "dot_M" : "dot_S", true);
        return res("0000", no);
    }

    /** 89: the master deletes one of his own messages (success is 5004). */
    static JSONObject deleteMessage(Req r) throws Exception {
        JSONObject q = question(r, r.s("QuestionKey"));
        JSONArray dtl = sub(q, "dtl");
        for (int i = 0; i < dtl.length(); i++) {
            JSONObject d = dtl.getJSONObject(i);
            if (r.s("dtl_no").equals(d.optString("dtl_no"))) {
                if (!r.myKey().equals(d.optString("MemKey"))) {
                    return res("1005", "본인의 메시지만 삭제할 수 있습니다.");
                }
                dtl.remove(i);
                if (!d.optString("DngUrl").isEmpty()) {
                    r.st.removeFile(d.optString("DngUrl"));
                }
                return res("5004", "삭제되었습니다.");
            }
        }
        return res("1004", "이미 삭제된 메시지입니다.");
    }

    /** 125: 5007 when another master is answering the question or it is gone. */
    static JSONObject alreadyCheck(Req r) throws Exception {
        JSONObject q = question(r, r.s("QuestionKey"));
        String rep = q.optString("RepMasterKey");
        if (!q.optString("del").isEmpty() || (!rep.isEmpty() && !rep.equals(r.myKey()) && "N".equals(q.optString("QstFlg")))) {
            return res("5007", "이미 다른 선생님이 답변 중이거나 삭제된 질문입니다.");
        }
        return ok();
    }

    /** 47: the answering master finishes within the time; points and stats are credited. */
    static JSONObject answer(Req r) throws Exception {
        JSONObject q = mine(r, r.s("qst_no"));
        JSONObject me = r.me();
        if (!"N".equals(q.optString("QstFlg")) || !q.optString("del").isEmpty()) {
            return res("5007", "답변을 완료할 수 없는 질문입니다.");
        }
        long now = Store.now();
        q.put("QstFlg", "G").put("RepDoneDt", now).put("dot_S", true);
        int minutes = (int) ((now - q.optLong("EnterDt")) / 60000);
        int reps = me.optInt("RepCnt");
        me.put("Speed", (me.optInt("Speed") * reps + minutes) / (reps + 1)).put("RepCnt", reps + 1);
        Shop.earn(me, price(r.st, q) + r.st.map("settings").optInt("bns_price"), "답변 완료 (" + q.optString("QuestionKey") + ")");
        Boards.alim(r.st, q.optString("mem_key"), me, "답변이 완료되었습니다.", q.optString("DomName") + " 질문에 " + me.optString("MemName") + " 선생님이 답변했습니다.");
        return ok();
    }

    /** 56: the master gives up; a question meant for him alone (QmFlg 3) is deleted, others go back to the board. */
    static JSONObject giveUp(Req r) throws Exception {
        JSONObject q = mine(r, r.s("qst_no"));
        if (!"N".equals(q.optString("QstFlg"))) {
            return res("5007", "답변이 끝난 질문입니다.");
        }
        sub(q, "gave_up").put(r.myKey());
        q.put("gave_up_by", r.myKey());
        if ("3".equals(q.optString("TargetFlg"))) {
            remove(r.st, q, "2");
        } else {
            q.put("RepMasterKey", "").put("EnterDt", 0);
        }
        return ok();
    }

    /** 46: the asker rates the answer (question done, master's satisfaction), or the master rates the asker. */
    static JSONObject evaluate(Req r) throws Exception {
        String myKey = r.myKey();
        JSONObject q = question(r, r.s("QuestionKey"));
        if (myKey.equals(q.optString("mem_key"))) {
            if (!"G".equals(q.optString("QstFlg"))) {
                return res("1006", "평가할 수 없는 질문입니다.");
            }
            double star = Double.parseDouble(r.s("Star"));
            q.put("Star", r.s("Star")).put("HashTag", r.s("HashTag")).put("QstFlg", "D").put("eval_seen", false);
            JSONObject m = r.st.member(q.optString("RepMasterKey"));
            if (m != null) {
                int n = m.optInt("SatisfactionCnt");
                double avg = (m.optDouble("Satisfaction", 0) * n + star) / (n + 1);
                m.put("Satisfaction", String.format(java.util.Locale.US, "%.1f", avg)).put("SatisfactionCnt", n + 1);
            }
        } else if (myKey.equals(q.optString("RepMasterKey"))) {
            q.put("MasterEval", true).put("StuStar", r.s("Star")).put("StuHashTag", r.s("HashTag"));
        } else {
            return res("1005", "평가할 수 없는 질문입니다.");
        }
        return ok();
    }

    /** 58: the hashtag choices of the rating dialog and the question's current tags. */
    static JSONObject hashtags(Req r) throws Exception {
        JSONObject tags = r.st.map("settings").optJSONObject("hashtags");
        String type = "M".equals(r.s("mem_type")) ? "M" : "S";
        JSONObject q = r.st.question(r.s("qst_no"));
        String cur = q == null ? "" : q.optString("M".equals(type) ? "StuHashTag" : "HashTag");
        return ok().put("HashTagList", tags == null ? new JSONArray() : tags.optJSONArray(type)).put("HashTag", cur);
    }

    /** 57 reports a question's other party (Singo Y stops the chat); 76 withdraws the report. */
    static JSONObject report(Req r, boolean on) throws Exception {
        JSONObject q = question(r, r.s("QuestionKey"));
        String myKey = r.myKey();
        if (!myKey.equals(q.optString("mem_key")) && !myKey.equals(q.optString("RepMasterKey"))) {
            return res("1005", "신고할 수 없는 질문입니다.");
        }
        q.put("Singo", yn(on));
        r.st.list("reports").put(new JSONObject().put("kind", on ? "question" : "question_cancel").put("mem_key", myKey).put("QuestionKey", q.optString("QuestionKey"))
                .put("TargetMemKey", r.s("TargetMemKey")).put("Reason", r.s("Reason")).put("EtcString", r.s("EtcString")).put("time", Store.now()));
        return ok();
    }

    /** 127: the answering master reports a question's content. */
    static JSONObject reportMessage(Req r) throws Exception {
        JSONObject q = question(r, r.s("QuestionKey"));
        r.st.list("reports").put(new JSONObject().put("kind", "message").put("mem_key", r.myKey()).put("QuestionKey", q.optString("QuestionKey"))
                .put("singo_flg", r.s("singo_flg")).put("singo_flg_etc", r.s("singo_flg_etc")).put("time", Store.now()));
        return ok();
    }

    /** 128: notices to me about my questions deleted after reports, not yet acknowledged (129). */
    static JSONObject reportNews(Req r) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject n : objects(r.st.list("singo_news"))) {
            if (r.myKey().equals(n.optString("mem_key")) && !n.optBoolean("auth")) {
                a.put(pick(n, "str_txt", "singo_str", "idx_no").put("reg_dt", Store.dt(n.optLong("reg_dt"))));
            }
        }
        return ok().put("aData", a);
    }
}
