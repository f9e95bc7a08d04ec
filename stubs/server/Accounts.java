/*
 * Replacement for the app's HTTP server (not available): login and session, member profiles
 * (students and masters), the master lists, favourites ("my master"), blocks and the student
 * ranking.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import server.QubeServer.Req;

import static server.QubeServer.ok;
import static server.QubeServer.res;
import static server.Store.objects;
import static server.Store.sub;

class Accounts {
    static final String[] AGREES = {"Agree1", "Agree2", "Agree3", "Agree4", "Agree5", "Agree6", "Agree7"};
    static final String[] CLS = {"KorCls", "MathCls", "EngCls", "HisCls", "Stu1Cls", "Stu2Cls", "For2Cls"};
    static final String[] HOURS = {"h00", "h02", "h04", "h06", "h08", "h10", "h12", "h14", "h16", "h18", "h20", "h22"};

    static void register(QubeServer s) {
        s.r("/AppMem_User/app_csr_login.asp", Accounts::login);
        s.r("/AppMem_User/app_csr_mb_login.asp", Accounts::login);
        s.r("/AppMem_User/app_csr_mb_tab_login.asp", Accounts::login);
        s.r("/AppMem_User/app_csr_auto_login.asp", Accounts::autoLogin);
        s.r("/AppMem_User/app_csr_mb_auto_login.asp", Accounts::autoLogin);
        s.r("/AppMem_User/app_csr_stu_join.asp", Accounts::linkLogin);
        s.r("/AppMem_User/app_csr_join_reset.asp", Accounts::joinReset);
        s.r("/AppMem_User/app_csr_logout.asp", Accounts::logout);
        s.r("/AppMem_User/app_csr_mem_out.asp", Accounts::withdraw);
        s.r("/AppMem_User/app_csr_mem_upd.asp", Accounts::memberUpdate);
        s.r("/AppMem_User/app_csr_trans_chk.asp", Accounts::transCheck);
        s.r("/AppMem_User/app_csr_sub_config.asp", r -> rows(ok(), pick(r.me(), "sub_auth_01", "sub_auth_02", "sub_21_flg", "sub_22_flg", "sub_23_flg", "sub_24_flg")));
        s.r("/AppMem_User/app_csr_mb_stat.asp", r -> rows(ok(), pick(r.me(), "VIP_FLG")));
        s.d("/userInfoService.asmx/getUserSpecialMasterInfo", r -> ok().put("UserSpecialMasterInfoList", r.st.list("special_teachers")));
        s.d("/userInfoService.asmx/getStudentInfo", Accounts::studentInfo);
        s.d("/userInfoService.asmx/getMasterInfo2", Accounts::masterInfo);
        s.d("/userInfoService.asmx/getOtherMasterInfo2", Accounts::otherMasterInfo);
        s.d("/userInfoService.asmx/getStudentShortInfo", Accounts::studentShortInfo);
        s.d("/userInfoService.asmx/getMasterShortInfo2", Accounts::masterShortInfo);
        s.d("/userInfoService.asmx/setMemComment", r -> {
            r.me().put("Comment", r.s("Comment"));
            return ok();
        });
        s.d("/setMemImage.asp", r -> {
            r.me().put("MemberImage", r.s("ImageData"));
            return ok();
        });
        s.d("/userInfoService.asmx/checkMasterFirstLogin", r -> {
            r.me().put("MasterFirstLogin", "N");
            return ok();
        });
        s.d("/userInfoService.asmx/getRejectReason", r -> ok().put("Reason", r.me().optString("rejectReason")));
        s.d("/userInfoService.asmx/getMasterStatus", r -> okPick(r.me(), "Speed", "RepCnt", "Choice", "Satisfaction", "PopYN").put("Choice", choice(r.st, r.myKey())));
        s.d("/updateMasterInfo.asp", Accounts::masterJoin);
        s.d("/updateTransMasterInfo.asp", Accounts::masterJoin);
        s.d("/updateMasterSubMath.asp", Accounts::subjectAuth);
        s.d("/etcInfoService.asmx/getUnivList", r -> {
            JSONArray a = new JSONArray();
            for (JSONObject u : objects(r.st.list("univs"))) {
                if (u.optString("UnivName").contains(r.s("keyword"))) {
                    a.put(pick(u, "UnivCode", "UnivName"));
                }
            }
            return ok().put("UnivList", a);
        });
        s.d("/etcInfoService.asmx/getUnivClassList", r -> {
            JSONArray a = new JSONArray();
            for (JSONObject u : objects(r.st.list("univs"))) {
                JSONArray cls = u.optJSONArray("classes");
                for (int i = 0; r.s("UnivCode").equals(u.optString("UnivCode")) && cls != null && i < cls.length(); i++) {
                    a.put(new JSONObject().put("UnivClass", cls.getString(i)));
                }
            }
            return ok().put("UnivClassList", a);
        });
        s.d("/userInfoService.asmx/updateMasterSubjectInfo", r -> setList(r, "subjects", "MasterSubjectInfoList"));
        s.d("/userInfoService.asmx/updateMasterReplayTimeInfoo", r -> setList(r, "times", "MasterReplayTimeInfoList"));
        s.d("/userInfoService.asmx/updateMasterSpecialTeacherInfo", r -> setList(r, "mspecials", "MasterSpecialTeacherInfoList"));
        s.d("/userInfoService.asmx/getAllMasterList3", Accounts::allMasters);
        s.d("/userInfoService.asmx/getMyMasterList", r -> ok().put("MyMasterList", masterRows(r, myMasters(r.st, r.me()))));
        s.d("/userInfoService.asmx/getPorfMasterListInfo", r -> ok().put("MyMasterList", masterRows(r, specialMasters(r.st))));
        s.d("/userInfoService.asmx/getAvailbleMyMasterList", Accounts::availableMasters);
        s.d("/questionInfoService.asmx/SetMyMaster", Accounts::setMyMaster);
        s.d("/questionInfoService.asmx/BanMember", Accounts::ban);
        s.d("/userInfoService.asmx/getMyBanStudentList", r -> banList(r, "S", "MyBanStudentList"));
        s.d("/userInfoService.asmx/getMyBanMasterList", r -> banList(r, "M", "MyBanMasterList"));
        s.r("/RespCall_To/RespDetail/zzim_list.asp", Accounts::zzimList);
        s.r("/RespCall_To/RespDetail/zzim_mas_list.asp", Accounts::zzimStudents);
        s.r("/RespCall_To/RespHome/rank_list.asp", Accounts::rankList);
        s.r("/RespCall_To/RespHome/rank_stat.asp", r -> rankStat(r.st, r.me()));
    }

    // ---- login and session

    /** The login record the app stores (145/147 aData[0]); pay_done_yn only where the member has one. */
    static JSONObject loginRecord(JSONObject m) throws Exception {
        JSONObject o = pick(m, "mem_type", "mem_key", "enc_key", "enc_info", "rejectReason", "adm_yn", "joinMemFlg", "sub_auth_01", "sub_auth_02", "MemName");
        for (int i = 0; i < 6; i++) {
            o.put(AGREES[i], m.optString(AGREES[i], "N"));
        }
        o.put("pay_gift_cnt", m.optInt("pay_gift_cnt"));
        o.put("recjectCnt", m.has("recjectCnt") ? String.valueOf(m.get("recjectCnt")) : "");
        o.put("rejectStartDt", m.optString("rejectStartDt", "0"));
        o.put("rejectEndDt", m.optString("rejectEndDt", "0"));
        o.put("login_type", m.optInt("login_type", 1));
        if (m.has("pay_done_yn")) {
            o.put("pay_done_yn", m.getString("pay_done_yn"));
        }
        return o;
    }

    /** Starts a session: a fresh enc_key and today's attendance. */
    static JSONObject startSession(Req r, JSONObject m) throws Exception {
        m.put("enc_key", Store.newKey());
        JSONArray days = sub(m, "att_days");
        String today = Store.day(Store.now());
        if (days.length() == 0 || !today.equals(days.getString(days.length() - 1))) {
            days.put(today);
        }
        if (!r.s("pushKey").isEmpty()) {
            m.put("pushKey", r.s("pushKey"));
        }
        return rows(ok(), loginRecord(m));
    }

    /**
     * 0, 143, 150: mem_id and mem_pwd (plain, or AES with the version key as 95 sends it); 1026 for
     * an account whose integration is not confirmed yet (integrated_yn "N").
     */
    static JSONObject login(Req r) throws Exception {
        JSONObject m = r.st.memberById(r.s("mem_id"));
        String pwd = Store.decrypt(r.s("mem_pwd"), Store.versionKey(r.s("app_ver")));
        if (m == null || !(m.optString("mem_pwd").equals(r.s("mem_pwd")) || m.optString("mem_pwd").equals(pwd))) {
            return res("1001", "아이디 또는 비밀번호가 일치하지 않습니다.");
        }
        if ("N".equals(m.optString("integrated_yn"))) {
            return res("1026", "전산통합 확인이 필요한 계정입니다.");
        }
        return startSession(r, m);
    }

    /** 1, 144: the stored keys (checked by the dispatcher) give the record again. */
    static JSONObject autoLogin(Req r) throws Exception {
        return rows(ok(), loginRecord(r.me()));
    }

    /** 145: the linked account's id and password, AES with the link key. */
    static JSONObject linkLogin(Req r) throws Exception {
        String key = System.getProperty("qube.aes.key.link");
        String id = Store.decrypt(r.s("mem_id"), key);
        String pwd = Store.decrypt(r.s("mem_pwd"), key);
        JSONObject m = id == null ? null : r.st.memberById(id);
        if (m == null || !m.optString("mem_pwd").equals(pwd)) {
            return res("1001", "아이디 또는 비밀번호가 일치하지 않습니다.");
        }
        JSONObject reply = startSession(r, m);
        if ("B".equals(m.optString("mem_type"))) {
            return reply.put("result", "1025").put("msg", "가입 절차가 필요한 계정입니다.");
        }
        return reply;
    }

    /** 147: a new session for the member about to redo the student join. */
    static JSONObject joinReset(Req r) throws Exception {
        JSONObject m = r.me();
        m.put("enc_key", Store.newKey());
        return rows(ok(), loginRecord(m));
    }

    static JSONObject logout(Req r) throws Exception {
        r.me().put("enc_key", Store.newKey());
        return ok();
    }

    /** 26: withdrawal after the password check (as 95 sends it); the member's records stay, shown as withdrawn. */
    static JSONObject withdraw(Req r) throws Exception {
        JSONObject m = r.me();
        if (!m.optString("mem_pwd").equals(Store.decrypt(r.s("mem_pwd"), Store.versionKey(r.s("app_ver"))))) {
            return res("1001", "비밀번호가 일치하지 않습니다.");
        }
        r.st.map("members").remove(m.getString("mem_key"));
        r.st.list("withdrawn").put(m.put("out_dt", Store.now()));
        return ok();
    }

    /** 4: grade, school, terms and the student's class-grade and special-teacher lists. */
    static JSONObject memberUpdate(Req r) throws Exception {
        JSONObject m = r.me();
        for (String k : new String[]{"Grade", "Affiliation", "ClassGbn", "grd_agree", "spe_agree", "Agree1", "Agree2", "Agree3", "Agree4", "Agree5", "Agree6"}) {
            if (r.p.containsKey(k)) {
                m.put(k, r.s(k));
            }
        }
        if (r.p.containsKey("domCode1")) {
            m.put("specials", zip(r, new String[]{"domCode1", "domName1", "subCode1", "subName1", "teacherCode1", "teacherName1", "Grd1"},
                    new String[]{"DomCode", "DomName", "SubCode", "SubName", "TeacherCode", "TeacherName", "Grade"}));
        }
        if (r.p.containsKey("domCode2")) {
            m.put("classes", zip(r, new String[]{"domCode2", "domName2", "subCode2", "subName2", "Cls2"},
                    new String[]{"DomCode", "DomName", "SubCode", "SubName", "Class"}));
        }
        if ("B".equals(m.optString("mem_type"))) {
            m.put("mem_type", "S");
        }
        return rows(ok(), pick(m, "MegaPassYn", "acaYn", "ReJoinYn", "q3Yn"));
    }

    /** Index-aligned comma lists to records; "" gives none. */
    private static JSONArray zip(Req r, String[] from, String[] to) throws Exception {
        JSONArray out = new JSONArray();
        if (r.s(from[0]).isEmpty()) {
            return out;
        }
        String[][] cols = new String[from.length][];
        for (int i = 0; i < from.length; i++) {
            cols[i] = r.s(from[i]).split(",", -1);
        }
        for (int j = 0; j < cols[0].length; j++) {
            JSONObject o = new JSONObject();
            for (int i = 0; i < from.length; i++) {
                o.put(to[i], j < cols[i].length ? cols[i][j] : "");
            }
            out.put(o);
        }
        return out;
    }

    /** 95: a student's password check before switching to master. */
    static JSONObject transCheck(Req r) throws Exception {
        JSONObject m = r.me();
        String pwd = Store.decrypt(r.s("mem_pwd"), Store.versionKey(r.s("app_ver")));
        if (!m.optString("mem_pwd").equals(pwd)) {
            return res("1001", "비밀번호가 일치하지 않습니다.");
        }
        if (!"S".equals(m.optString("mem_type"))) {
            return res("1003", "학생 회원만 전환할 수 있습니다.");
        }
        return ok();
    }

    // ---- profiles

    static JSONObject studentInfo(Req r) throws Exception {
        JSONObject m = r.me();
        return okPick(m, "MemberImage", "Grade", "Affiliation", "Comment", "grd_agree", "spe_agree")
                .put("StudentClassInfoList", sub(m, "classes")).put("SpecialMasterInfoList", sub(m, "specials"));
    }

    static JSONObject masterInfo(Req r) throws Exception {
        JSONObject m = r.me();
        JSONObject o = okPick(m, "MemName", "MemberImage", "UnivName", "UnivClass", "StudentID", "SunengScore", "AllRepYN", "MemTransYn");
        for (String c : CLS) {
            o.put(c, m.optString(c));
        }
        return o.put("MasterReplayTimeInfoList", sub(m, "times"))
                .put("MasterSubjectInfoList", sub(m, "subjects")).put("MasterSpecialTeacherInfoList", sub(m, "mspecials"));
    }

    static JSONObject otherMasterInfo(Req r) throws Exception {
        JSONObject m = member(r, r.s("MemberKey"));
        JSONObject me = r.me();
        JSONObject o = okPick(m, "MemName", "MemberImage", "gDot", "ImgBandFlg", "UnivName", "UnivClass", "Comment", "StudentID", "SunengScore", "AllRepYN", "PopYN");
        o.put("MasterReplayTimeInfoList", sub(m, "times")).put("MasterSubjectInfoList", sub(m, "subjects")).put("MasterSpecialTeacherInfoList", sub(m, "mspecials"));
        o.put("MasterStatsInfo", new JSONObject().put("Choice", choice(r.st, m.getString("mem_key"))).put("Speed", m.optInt("Speed"))
                .put("Satisfaction", m.optString("Satisfaction", "0")).put("RepCnt", m.optInt("RepCnt")));
        long last = 0;
        for (JSONObject q : r.st.values("questions")) {
            if (m.getString("mem_key").equals(q.optString("RepMasterKey"))) {
                last = Math.max(last, q.optLong("RepDoneDt"));
            }
        }
        o.put("QstDt", last > 0 ? Store.fmt(last, "yyyy.MM.dd") : "");
        o.put("MyMaster", yn(isMyMaster(me, m)));
        o.put("BanMaster", yn(banned(me, m.getString("mem_key"))));
        return o.put("BanMemYn", yn(banned(m, me.getString("mem_key"))));
    }

    static JSONObject studentShortInfo(Req r) throws Exception {
        JSONObject m = member(r, r.s("MemberKey"));
        JSONObject o = okPick(m, "MemName", "MemberImage", "Grade", "Affiliation", "Comment", "acaYn");
        int asked = 0;
        for (JSONObject q : r.st.values("questions")) {
            if (m.getString("mem_key").equals(q.optString("mem_key"))) {
                asked++;
            }
        }
        o.put("QuestionCnt", asked).put("QstCpnCnt", Shop.tickets(m, null));
        long exp = Shop.firstExpiry(m);
        o.put("ExpireDate", exp > 0 ? Store.day(exp) : "").put("ExpDtHidden", yn(exp == 0));
        o.put("ChulSukCnt", sub(m, "att_days").length()).put("ClassNm", m.optString("ClassGbn"));
        o.put("GrdFlgYn", m.optString("grd_agree", "N")).put("SpeFlgYn", m.optString("spe_agree", "N"));
        o.put("SpecialTeachers", teacherNames(sub(m, "specials")));
        return o.put("MasterBanYn", yn(banned(r.me(), m.getString("mem_key"))));
    }

    static JSONObject masterShortInfo(Req r) throws Exception {
        JSONObject m = member(r, r.s("MemberKey"));
        JSONObject o = okPick(m, "MemberImage", "UnivName", "UnivClass", "Comment", "Class1");
        o.put("MasterName", m.optString("MemName")).put("ReplayCnt", m.optInt("RepCnt")).put("PointSum", m.optInt("Point"));
        return o.put("RefundSum01", Shop.refundSum(m, false)).put("RefundSum02", Shop.refundSum(m, true));
    }

    /** 68 / 96: the master application with its proof images; 96 switches a student. */
    static JSONObject masterJoin(Req r) throws Exception {
        JSONObject m = r.me();
        for (String k : new String[]{"UnivName", "UnivClass", "AllRepYN", "Agree1", "Agree2", "Agree3", "Agree4", "Agree5", "Agree6", "Agree7"}) {
            m.put(k, r.s(k));
        }
        for (String c : CLS) {
            m.put(c, r.s(c));
        }
        if (!r.s("StudentIDData").isEmpty()) {
            m.put("StudentID", r.s("StudentIDData"));
        }
        if (!r.s("SunengScoreData").isEmpty()) {
            m.put("SunengScore", r.s("SunengScoreData"));
        }
        if (r.path.contains("Trans")) {
            m.put("MemTransYn", "Y");
        }
        m.put("mem_type", r.st.map("settings").optBoolean("approve_masters") ? "M" : "C");
        return ok();
    }

    /** 146: the proof for math part 22 (sub_auth_01) or 24 (sub_auth_02); W while it waits for approval. */
    static JSONObject subjectAuth(Req r) throws Exception {
        JSONObject m = r.me();
        String field = "22".equals(r.s("sub_cd")) ? "sub_auth_01" : "24".equals(r.s("sub_cd")) ? "sub_auth_02" : null;
        if (field == null || r.s("ImageData").isEmpty()) {
            return res("1001", "인증 자료를 확인해 주세요.");
        }
        m.put(field + "_proof", r.s("ImageData")).put(field, r.st.map("settings").optBoolean("approve_masters") ? "Y" : "W");
        return ok();
    }

    private static JSONObject setList(Req r, String field, String list) throws Exception {
        r.me().put(field, r.arr(list));
        return ok();
    }

    // ---- master lists, favourites, blocks

    static List<JSONObject> masters(Store st) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : st.values("members")) {
            if ("M".equals(m.optString("mem_type"))) {
                out.add(m);
            }
        }
        return out;
    }

    static List<JSONObject> specialMasters(Store st) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : masters(st)) {
            if (sub(m, "mspecials").length() > 0) {
                out.add(m);
            }
        }
        return out;
    }

    static List<JSONObject> myMasters(Store st, JSONObject me) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray keys = sub(me, "my_masters");
        for (int i = 0; i < keys.length(); i++) {
            JSONObject m = st.member(keys.getString(i));
            if (m != null) {
                out.add(m);
            }
        }
        return out;
    }

    /** A master row of the lists (10, 11, 77, 74, 101, 138). */
    static JSONObject masterRow(Req r, JSONObject m) throws Exception {
        JSONObject o = pick(m, "MemberImage", "gDot", "ImgBandFlg", "UnivName", "UnivClass", "PopYN", "Satisfaction", "Class1");
        o.put("MasterKey", m.getString("mem_key")).put("MasterName", m.optString("MemName"));
        o.put("SpecialTeachers", teacherNames(sub(m, "mspecials"))).put("RepCnt", String.valueOf(m.optInt("RepCnt"))).put("Speed", m.optInt("Speed"));
        o.put("PopYn", m.optString("PopYN", "N"));
        if (r.me != null) {
            o.put("MyMaster", yn(isMyMaster(r.me, m))).put("BanMaster", yn(banned(r.me, m.getString("mem_key"))));
        } else {
            o.put("MyMaster", "N").put("BanMaster", "N");
        }
        return o;
    }

    static JSONArray masterRows(Req r, List<JSONObject> ms) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject m : ms) {
            a.put(masterRow(r, m));
        }
        return a;
    }

    static JSONObject allMasters(Req r) throws Exception {
        List<JSONObject> ms = masters(r.st);
        String kw = r.s("keyword");
        ms.removeIf(m -> !kw.isEmpty() && !(m.optString("MemName") + " " + m.optString("UnivName") + " " + m.optString("UnivClass")).contains(kw));
        int order = r.i("order", 0);
        Comparator<JSONObject> c = order == 1 ? Comparator.comparingInt(m -> -choice(r.st, m.optString("mem_key")))
                : order == 2 ? Comparator.comparingInt(m -> m.optInt("Speed", 9999))
                : order == 3 ? Comparator.comparingDouble(m -> -m.optDouble("Satisfaction", 0)) : Comparator.comparingInt(m -> -m.optInt("RepCnt"));
        ms.sort(c);
        int reps = 0;
        for (JSONObject m : masters(r.st)) {
            reps += m.optInt("RepCnt");
        }
        return ok().put("MasterList", masterRows(r, page(ms, r.i("Page", 1), r.i("PageCount", 15))))
                .put("tot_mas_cnt", masters(r.st).size()).put("tot_mas_rp_cnt", reps);
    }

    /** 74: my masters who teach the chosen subject and are not blocked either way. */
    static JSONObject availableMasters(Req r) throws Exception {
        JSONObject me = r.me();
        String dom = r.s("domCode").equals("E") ? "500" : r.s("domCode");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : myMasters(r.st, me)) {
            boolean teaches = false;
            for (JSONObject s : objects(sub(m, "subjects"))) {
                String d = s.optString("DomCode").equals("E") ? "500" : s.optString("DomCode");
                teaches |= d.equals(dom) && (r.s("subCode").isEmpty() || s.optString("SubCode").isEmpty() || s.optString("SubCode").equals(r.s("subCode")));
            }
            if (teaches && !banned(me, m.getString("mem_key")) && !banned(m, me.getString("mem_key"))) {
                out.add(m);
            }
        }
        return ok().put("MyMasterList", masterRows(r, out));
    }

    static JSONObject setMyMaster(Req r) throws Exception {
        JSONObject me = r.me();
        String key = r.s("MasterKey");
        member(r, key);
        JSONArray list = sub(me, "my_masters");
        remove(list, key);
        if ("Y".equals(r.s("SetFlg"))) {
            list.put(key);
        }
        return ok();
    }

    static JSONObject ban(Req r) throws Exception {
        JSONObject me = r.me();
        String key = r.s("TargetMemKey");
        member(r, key);
        JSONArray bans = sub(me, "bans");
        for (int i = bans.length() - 1; i >= 0; i--) {
            if (key.equals(bans.getJSONObject(i).optString("key"))) {
                bans.remove(i);
            }
        }
        if ("Y".equals(r.s("BanYn"))) {
            bans.put(new JSONObject().put("key", key).put("TargetFlg", r.s("TargetFlg")).put("RegDt", Store.now()));
            remove(sub(me, "my_masters"), key);
        }
        return ok();
    }

    static JSONObject banList(Req r, String flg, String name) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject b : objects(sub(r.me(), "bans"))) {
            JSONObject m = r.st.member(b.optString("key"));
            if (m == null || !flg.equals(b.optString("TargetFlg"))) {
                continue;
            }
            JSONObject o = "S".equals(flg) ? pick(m, "MemName", "MemberImage", "Grade", "Affiliation").put("MemKey", m.getString("mem_key"))
                    : pick(m, "MemberImage", "UnivName", "UnivClass").put("MasterKey", m.getString("mem_key")).put("MasterName", m.optString("MemName"));
            a.put(o.put("RegDt", String.valueOf(b.optLong("RegDt"))));
        }
        return ok().put(name, a);
    }

    /** 101: the masters a student has marked. */
    static JSONObject zzimList(Req r) throws Exception {
        JSONObject st = member(r, r.s("user_key"));
        return ok().put("aData", masterRows(r, page(myMasters(r.st, st), r.i("Page", 1), r.i("PageCount", 15))));
    }

    /** 103: the students who marked a master. */
    static JSONObject zzimStudents(Req r) throws Exception {
        String key = r.s("user_key");
        member(r, key);
        List<JSONObject> fans = new ArrayList<>();
        for (JSONObject m : r.st.values("members")) {
            if (contains(sub(m, "my_masters"), key)) {
                fans.add(m);
            }
        }
        JSONArray a = new JSONArray();
        for (JSONObject m : page(fans, r.i("Page", 1), r.i("PageCount", 15))) {
            a.put(pick(m, "MemberImage", "ClassGbn").put("StuKey", m.getString("mem_key")).put("StuName", m.optString("MemName"))
                    .put("Grade", m.optString("Grade")).put("GrdFlgYn", m.optString("grd_agree", "N")).put("SpeFlgYn", m.optString("spe_agree", "N"))
                    .put("SpecialTeachers", teacherNames(sub(m, "specials"))));
        }
        return ok().put("aData", a);
    }

    // ---- ranking (questions asked in the last 30 days)

    static int recentCount(Store st, String key) {
        int n = 0;
        long from = Store.now() - 30L * 86400000L;
        for (JSONObject q : st.values("questions")) {
            if (key.equals(q.optString("mem_key")) && q.optLong("RegDt") >= from) {
                n++;
            }
        }
        return n;
    }

    static List<JSONObject> ranked(Store st) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : st.values("members")) {
            if ("S".equals(m.optString("mem_type")) && recentCount(st, m.optString("mem_key")) > 0) {
                out.add(m);
            }
        }
        out.sort(Comparator.comparingInt(m -> -recentCount(st, m.optString("mem_key"))));
        return out;
    }

    static JSONObject rankList(Req r) throws Exception {
        List<JSONObject> all = ranked(r.st);
        int size = r.i("PageCount", 20);
        int first = (Math.max(r.i("Page", 1), 1) - 1) * size;
        JSONArray a = new JSONArray();
        List<JSONObject> pg = page(all, r.i("Page", 1), size);
        for (int i = 0; i < pg.size(); i++) {
            JSONObject m = pg.get(i);
            a.put(new JSONObject().put("lst_rnk", first + i + 1).put("lst_img", m.optString("MemberImage")).put("lst_nm", m.optString("MemName"))
                    .put("lst_grd_flg", m.optString("grd_agree", "N")).put("lst_grd", m.optInt("Grade")).put("lst_spe_flg", m.optString("spe_agree", "N"))
                    .put("lst_tec", teacherNames(sub(m, "specials"))).put("lst_cmt", m.optString("Comment"))
                    .put("lst_cnt", recentCount(r.st, m.getString("mem_key"))).put("lst_key", m.getString("mem_key")));
        }
        return ok().put("aData", a);
    }

    /** 139 (and 138 rnk_info): my rank, my subjects and hours of the last 30 days. */
    static JSONObject rankStat(Store st, JSONObject me) throws Exception {
        List<JSONObject> all = ranked(st);
        String key = me.getString("mem_key");
        int rank = 0;
        for (int i = 0; i < all.size(); i++) {
            if (key.equals(all.get(i).optString("mem_key"))) {
                rank = i + 1;
            }
        }
        JSONObject doms = new JSONObject();
        int[] hours = new int[24];
        int total = 0;
        long from = Store.now() - 30L * 86400000L;
        for (JSONObject q : st.values("questions")) {
            if (!key.equals(q.optString("mem_key"))) {
                continue;
            }
            total++;
            if (q.optLong("RegDt") >= from) {
                doms.put(q.optString("DomName"), doms.optInt(q.optString("DomName")) + 1);
                hours[Integer.parseInt(Store.fmt(q.optLong("RegDt"), "H"))]++;
            }
        }
        int recent = recentCount(st, key);
        JSONArray a = new JSONArray();
        String top = "";
        for (java.util.Iterator<String> it = doms.keys(); it.hasNext(); ) {
            String d = it.next();
            a.put(new JSONObject().put("rnk_cnt", doms.getInt(d)).put("rnk_dom", d));
            if (top.isEmpty() || doms.getInt(d) > doms.getInt(top)) {
                top = d;
            }
        }
        JSONObject b = new JSONObject();
        for (int h = 0; h < 24; h++) {
            b.put("rnk_no" + (h + 1), hours[h]);
        }
        return ok().put("rnk_tot_cnt", all.size()).put("my_rnk", rank).put("qst_hcnt", total).put("rnk_30_cnt", recent)
                .put("top_dom_nm", top).put("top_dom_rnk", recent == 0 ? 0 : doms.optInt(top) * 100 / recent).put("aData", a).put("bData", b);
    }

    // ---- helpers shared by the handlers

    /** A member named by the request, or a failure the app shows. */
    static JSONObject member(Req r, String key) throws Exception {
        JSONObject m = r.st.member(key);
        if (m == null) {
            throw new QubeServer.Fail("1004", "존재하지 않는 회원입니다.");
        }
        return m;
    }

    /** A record of the named fields ("" where the member has none). */
    static JSONObject pick(JSONObject m, String... keys) throws Exception {
        return pick(new JSONObject(), m, keys);
    }

    /** A "0000" reply (every result form) with the named fields. */
    static JSONObject okPick(JSONObject m, String... keys) throws Exception {
        return pick(ok(), m, keys);
    }

    private static JSONObject pick(JSONObject o, JSONObject m, String... keys) throws Exception {
        for (String k : keys) {
            o.put(k, m.has(k) && !m.isNull(k) ? m.get(k) : "");
        }
        return o;
    }

    /** Adds aData as a one-element array. */
    static JSONObject rows(JSONObject reply, JSONObject row) throws Exception {
        return reply.put("aData", new JSONArray().put(row));
    }

    static String yn(boolean b) {
        return b ? "Y" : "N";
    }

    static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.max(page - 1, 0) * Math.max(size, 1);
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    static boolean contains(JSONArray a, String v) {
        for (int i = 0; i < a.length(); i++) {
            if (v.equals(a.optString(i))) {
                return true;
            }
        }
        return false;
    }

    static void remove(JSONArray a, String v) {
        for (int i = a.length() - 1; i >= 0; i--) {
            if (v.equals(a.optString(i))) {
                a.remove(i);
            }
        }
    }

    static boolean isMyMaster(JSONObject me, JSONObject master) throws Exception {
        return me != null && contains(sub(me, "my_masters"), master.getString("mem_key"));
    }

    /** Whether member a has blocked member key b. */
    static boolean banned(JSONObject a, String b) throws Exception {
        if (a == null) {
            return false;
        }
        for (JSONObject o : objects(sub(a, "bans"))) {
            if (b.equals(o.optString("key"))) {
                return true;
            }
        }
        return false;
    }

    /** How many students chose this master as theirs. */
    static int choice(Store st, String key) {
        int n = 0;
        for (JSONObject m : st.values("members")) {
            n += contains(m.optJSONArray("my_masters") == null ? new JSONArray() : m.optJSONArray("my_masters"), key) ? 1 : 0;
        }
        return n;
    }

    static String teacherNames(JSONArray specials) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < specials.length(); i++) {
            JSONObject s = specials.optJSONObject(i);
            if (s != null && !s.optString("TeacherName").isEmpty()) {
                sb.append(sb.length() > 0 ? ", " : "").append(s.optString("TeacherName"));
            }
        }
        return sb.toString();
    }
}
