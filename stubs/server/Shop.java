/*
 * Replacement for the app's HTTP server (not available): question tickets (bought in Google Play
 * and verified by 152 once per purchase token, or granted by an event), a master's points, their
 * cash refunds and mobile coupons.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import server.QubeServer.Req;

import static server.Accounts.pick;
import static server.QubeServer.ok;
import static server.QubeServer.res;
import static server.Store.objects;
import static server.Store.sub;

class Shop {
    static void register(QubeServer s) {
        s.d("/payInfoService.asmx/getQstCpnUseList", Shop::ticketUse);
        s.d("/payInfoService.asmx/getCpnExpDtlList", Shop::ticketLots);
        s.d("/payInfoService.asmx/setFreeCharge", Shop::freeCharge);
        s.r("/AppPay_To/pay_aos_inApp_proc.asp", Shop::purchase);
        s.r("/RespCall_To/RespApp/app_alt_msg2.asp", r -> Accounts.contains(r.st.list("overseas_ips"), r.addr) ? res("1001", "해외 IP 차단") : ok());
        s.d("/payInfoService.asmx/getPointUseList2", Shop::pointList);
        s.d("/payInfoService.asmx/getBankInfo", r -> {
            JSONObject b = r.me().optJSONObject("bank");
            return Accounts.okPick(b == null ? new JSONObject() : b, "BankOwnerName", "BnakName", "AccountNumber");
        });
        s.d("/payInfoService.asmx/applyPointToCash", Shop::cashOut);
        s.d("/payInfoService.asmx/getMobileCpnList2", Shop::coupons);
        s.d("/payInfoService.asmx/getMonthMobCpnAmt", r -> ok().put("MonthAmount", monthAmount(r.me())));
        s.d("/payInfoService.asmx/setPhoneNumber", r -> {
            if (!r.s("PhoneNumber").replaceAll("[^0-9]", "").matches("01[0-9]{8,9}")) {
                return res("1001", "휴대폰 번호를 확인해 주세요.");
            }
            r.me().put("PhoneNumber", r.s("PhoneNumber"));
            return ok();
        });
        s.r("/RespCall_To/gift_get2.asp", Shop::giftOrder);
        s.d("/payInfoService.asmx/buyMobileCoupon", Shop::buyCoupons);
    }

    // ---- tickets

    /** Unexpired tickets left (free only, paid only, or all when free is null). */
    static int tickets(JSONObject m, Boolean free) {
        int n = 0;
        for (JSONObject lot : objects(m.optJSONArray("tickets"))) {
            if (lot.optLong("ExpDt") > Store.now() && (free == null || free == !"유료".equals(lot.optString("FreeGbn")))) {
                n += lot.optInt("left");
            }
        }
        return n;
    }

    /** The earliest expiry among lots with tickets left, 0 if none. */
    static long firstExpiry(JSONObject m) {
        long first = 0;
        for (JSONObject lot : objects(m.optJSONArray("tickets"))) {
            if (lot.optInt("left") > 0 && lot.optLong("ExpDt") > Store.now() && (first == 0 || lot.optLong("ExpDt") < first)) {
                first = lot.optLong("ExpDt");
            }
        }
        return first;
    }

    /** Adds a lot of tickets and logs it. */
    static void grant(Store st, JSONObject m, int count, int days, boolean paid, String msg) throws Exception {
        long now = Store.now();
        sub(m, "tickets").put(new JSONObject().put("id", st.next("lot", null)).put("PayDt", now).put("FreeGbn", paid ? "유료" : "무료")
                .put("BuyMsg", msg).put("QstCpnCnt", count).put("left", count).put("ExpDt", now + days * 86400000L));
        log(m, count, msg);
    }

    /** Takes tickets from the lots that expire first; returns what was taken from which lot. */
    static JSONArray spend(JSONObject m, int count, String msg) throws Exception {
        List<JSONObject> lots = new ArrayList<>(objects(sub(m, "tickets")));
        lots.removeIf(l -> l.optInt("left") <= 0 || l.optLong("ExpDt") <= Store.now());
        lots.sort(Comparator.comparingLong(l -> l.optLong("ExpDt")));
        JSONArray used = new JSONArray();
        int need = count;
        for (JSONObject lot : lots) {
            int take = Math.min(need, lot.optInt("left"));
            if (take > 0) {
                lot.put("left", lot.optInt("left") - take);
                used.put(new JSONObject().put("id", lot.opt("id")).put("n", take));
                need -= take;
            }
        }
        log(m, -count, msg);
        return used;
    }

    /** Gives a deleted question's tickets back to the lots they came from. */
    static void refund(JSONObject m, JSONObject q) throws Exception {
        if (m == null) {
            return;
        }
        int back = 0;
        for (JSONObject u : objects(q.optJSONArray("used"))) {
            for (JSONObject lot : objects(sub(m, "tickets"))) {
                if (String.valueOf(lot.opt("id")).equals(String.valueOf(u.opt("id")))) {
                    lot.put("left", lot.optInt("left") + u.optInt("n"));
                    back += u.optInt("n");
                }
            }
        }
        q.put("used", new JSONArray());
        if (back > 0) {
            log(m, back, "질문 삭제 반환");
        }
    }

    static void log(JSONObject m, int count, String msg) throws Exception {
        sub(m, "ticket_log").put(new JSONObject().put("UseDt", Store.fmt(Store.now(), "yyyy.MM.dd")).put("UseMsg", msg).put("QstCnt", count));
    }

    static JSONObject ticketUse(Req r) throws Exception {
        JSONObject m = r.me();
        JSONArray log = new JSONArray();
        JSONArray all = sub(m, "ticket_log");
        for (int i = all.length() - 1; i >= 0; i--) {
            log.put(all.get(i));
        }
        return ok().put("FreeCpnCnt", tickets(m, true)).put("NotFreeCpnCnt", tickets(m, false)).put("TotolCpnCnt", tickets(m, null)).put("QstCpnUseList", log);
    }

    static JSONObject ticketLots(Req r) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject lot : objects(sub(r.me(), "tickets"))) {
            if (lot.optInt("left") > 0 && lot.optLong("ExpDt") > Store.now()) {
                a.put(pick(lot, "FreeGbn", "BuyMsg").put("PayDt", String.valueOf(lot.optLong("PayDt"))).put("QstCpnCnt", lot.optInt("left"))
                        .put("ExpDt", String.valueOf(lot.optLong("ExpDt"))));
            }
        }
        return ok().put("CpnExpDtlList", a);
    }

    /** 75: the event's free ticket, as often per kind (3 review, 4 share) as the event allows. */
    static JSONObject freeCharge(Req r) throws Exception {
        JSONObject m = r.me();
        JSONObject ev = r.st.map("events").optJSONObject(r.s("flg"));
        if (ev == null) {
            return res("1001", "진행 중인 이벤트가 아닙니다.");
        }
        JSONObject got = m.optJSONObject("free_charges");
        if (got == null) {
            got = new JSONObject();
            m.put("free_charges", got);
        }
        if (got.optInt(r.s("flg")) >= ev.optInt("limit", 1)) {
            return res("1002", "이미 참여한 이벤트입니다.");
        }
        got.put(r.s("flg"), got.optInt(r.s("flg")) + 1);
        grant(r.st, m, ev.optInt("tickets", 1), ev.optInt("days", 30), false, ev.optString("name", "이벤트 무료 질문권"));
        return ok();
    }

    /** 152: credits the product's tickets once per purchase token (1007 for a token seen before, 1006 for an unknown product). */
    static JSONObject purchase(Req r) throws Exception {
        JSONObject m = r.me();
        String token = r.s("PuchaseToken");
        JSONObject product = r.st.map("products").optJSONObject(r.s("ProductID"));
        if (product == null || token.isEmpty()) {
            return res("1006", "상품 정보를 확인할 수 없습니다.");
        }
        for (JSONObject p : objects(r.st.list("purchases"))) {
            if (token.equals(p.optString("token"))) {
                return res("1007", "이미 처리된 결제입니다.");
            }
        }
        r.st.list("purchases").put(new JSONObject().put("token", token).put("mem_key", m.getString("mem_key")).put("ProductID", r.s("ProductID")).put("time", Store.now()));
        grant(r.st, m, product.getInt("tickets"), product.optInt("days", 365), true, product.optString("name"));
        m.put("pay_done_yn", "Y");
        return ok();
    }

    // ---- points

    /** Points earned or spent ("A"); gbn 1 earning and coupons, gbn 2 cash refunds. */
    static void points(JSONObject m, int gbn, int amount, String msg, String stat) throws Exception {
        m.put("Point", m.optInt("Point") + amount);
        sub(m, "point_log").put(new JSONObject().put("gbn", gbn).put("dt", Store.now()).put("UseMsg", msg).put("Point", amount).put("RefundStat", stat).put("CnkStr", ""));
    }

    static void earn(JSONObject m, int amount, String msg) throws Exception {
        points(m, 1, amount, msg, "");
    }

    /** Sum of cash refunds in progress (done false) or paid (done true). */
    static int refundSum(JSONObject m, boolean done) {
        int n = 0;
        for (JSONObject p : objects(m.optJSONArray("point_log"))) {
            if (p.optInt("gbn") == 2 && p.optBoolean("done") == done && !p.optString("CnkStr").contains("취소")) {
                n -= p.optInt("Point");
            }
        }
        return n;
    }

    static JSONObject pointList(Req r) throws Exception {
        JSONObject m = r.me();
        int gbn = r.i("lst_gbn", 1);
        String from = r.s("lst_sdt").isEmpty() ? "0000-00-00" : r.s("lst_sdt");
        String to = r.s("lst_edt").isEmpty() ? "9999-99-99" : r.s("lst_edt");
        JSONArray a = new JSONArray();
        JSONArray all = sub(m, "point_log");
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject p = all.getJSONObject(i);
            String day = Store.day(p.optLong("dt"));
            if (p.optInt("gbn") == gbn && day.compareTo(from) >= 0 && day.compareTo(to) <= 0) {
                a.put(pick(p, "UseMsg", "Point", "RefundStat", "CnkStr").put("UseDt", Store.fmt(p.optLong("dt"), "yyyy.MM.dd")));
            }
        }
        return ok().put("MyPoint", m.optInt("Point")).put("RefundSum01", refundSum(m, false)).put("RefundSum02", refundSum(m, true)).put("PointUseList", a);
    }

    static JSONObject cashOut(Req r) throws Exception {
        JSONObject m = r.me();
        int amount = r.i("Amount", 0);
        if (m.optJSONObject("bank") == null) {
            return res("1002", "환급 계좌를 먼저 등록해 주세요.");
        }
        if (amount < r.st.map("settings").optInt("refund_min", 1) || amount > m.optInt("Point")) {
            return res("1001", "환급 가능한 포인트가 부족합니다.");
        }
        points(m, 2, -amount, "현금 환급 신청", "신청");
        return ok();
    }

    // ---- mobile coupons

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static JSONObject coupon(Store st, String code) {
        for (JSONObject c : objects(st.list("coupons"))) {
            if (code.equals(c.optString("MobileCpnCode"))) {
                return c;
            }
        }
        return null;
    }

    static JSONObject coupons(Req r) throws Exception {
        JSONObject m = r.me();
        JSONArray a = new JSONArray();
        for (JSONObject c : objects(r.st.list("coupons"))) {
            if (a.length() < 4) {
                a.put(new JSONObject(c.toString()).put("MD5String", md5(c.optString("MobileCpnCode") + m.getString("mem_key"))));
            }
        }
        return ok().put("PhoneNumber", m.optString("PhoneNumber")).put("MobileCpnList", a);
    }

    static int monthAmount(JSONObject m) {
        String month = Store.fmt(Store.now(), "yyyy-MM");
        int n = 0;
        for (JSONObject p : objects(m.optJSONArray("point_log"))) {
            if (p.optString("UseMsg").startsWith("모바일 쿠폰") && Store.fmt(p.optLong("dt"), "yyyy-MM").equals(month)) {
                n -= p.optInt("Point");
            }
        }
        return n;
    }

    /** 54: checks each chosen coupon's code and signature and keeps the order for 36. */
    static JSONObject giftOrder(Req r) throws Exception {
        JSONObject m = r.me();
        String[] codes = r.s("MobileCpnCode").split(",");
        String[] sigs = r.s("MD5String").split(",", -1);
        String[] phones = r.s("PhoneNumber").split(",", -1);
        JSONArray items = new JSONArray();
        for (int i = 0; i < codes.length; i++) {
            if (coupon(r.st, codes[i]) == null || i >= sigs.length || !md5(codes[i] + m.getString("mem_key")).equals(sigs[i])) {
                return res("1001", "쿠폰 정보가 올바르지 않습니다.");
            }
            items.put(codes[i]);
        }
        r.st.list("gifts").put(new JSONObject().put("mem_key", m.getString("mem_key")).put("codes", items)
                .put("PhoneNumber", phones.length > 0 ? phones[0] : "").put("time", Store.now()).put("done", false));
        return ok();
    }

    /** 36: pays the ordered coupons with points (catalog prices). */
    static JSONObject buyCoupons(Req r) throws Exception {
        JSONObject m = r.me();
        JSONObject order = null;
        for (JSONObject g : objects(r.st.list("gifts"))) {
            if (m.getString("mem_key").equals(g.optString("mem_key")) && !g.optBoolean("done")) {
                order = g;
            }
        }
        JSONArray list = r.arr("MobileCpnList");
        int total = 0;
        for (int i = 0; i < list.length(); i++) {
            String code = list.getJSONObject(i).optString("MobileCpnCode");
            JSONObject c = coupon(r.st, code);
            if (c == null || order == null || !Accounts.contains(order.getJSONArray("codes"), code)) {
                return res("1001", "쿠폰 신청 정보가 없습니다.");
            }
            total += c.optInt("MobileCpnAmt");
        }
        if (total == 0 || total > m.optInt("Point")) {
            return res("1002", "포인트가 부족합니다.");
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = coupon(r.st, list.getJSONObject(i).optString("MobileCpnCode"));
            points(m, 1, -c.optInt("MobileCpnAmt"), "모바일 쿠폰 교환 " + c.optString("MobileCpnName"), "");
        }
        order.put("done", true);
        return ok();
    }
}
