/*
 * Robolectric tests of paid tickets and master points, run against the store held by
 * QubeHost.server(): students buy tickets through Play billing bound by StoreJobs.playStore(), and
 * masters read, spend and cash out points. checkout and pay chain a purchase: bind billing, open
 * StoreActivity, wait for product details, tap the item, then hand the purchase screen a paid
 * result and follow wherever the app lands. Results are checked both on screen and directly in the
 * store's member records and lists, which some tests edit beforehand to set up a case. setUp
 * re-reads the store and clears the session before each test.
 */
package net.garrafen.qube;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.ProxyBillingActivity;

import net.garrafen.qube.Master.M_PointCouponActivity;
import net.garrafen.qube.Master.M_PointRefundActivity;
import net.garrafen.qube.Store.StoreActivity;
import net.garrafen.qube.Student.S_EventActivity;

import org.json.JSONArray;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;

import server.Store;

import static net.garrafen.qube.StoreJobs.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Store, tickets, points, coupons and refunds (E1-E8). */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {
    /**
     * Each test reads and edits member records and lists here directly, for example removing
     * "tickets" or "pay_done_yn" before logging in.
     */
    private Store server;

    @Before
    public void setUp() throws Exception {
        server = QubeHost.server().store();
        MemberSession.resetSession(RuntimeEnvironment.getApplication());
    }

    /** Opens the store with the drawer's intent and taps the high-school 5-ticket item; returns the screen that follows. */
    static Activity checkout(Activity main) throws Exception {
        // Billing must be bound before StoreActivity launches, because the activity connects to
        // the store service when it starts.
        StoreJobs.playStore();
        Activity store = QubeHost.launch(StoreActivity.class, new Intent(main, StoreActivity.class));
        // StoreJobs.await stops after 500 rounds of about 10 ms without failing, so if the details
        // never arrive, the tap below still runs and the later asserts report the problem.
        StoreJobs.await(() -> billingReady(store));
        // In these tests this item is sku "16", and buying it credits 5 tickets (see e1).
        return tap(store, R.id.ll_high_2);
    }

    /** Pays on the purchase screen and returns the screen the app then ends on. */
    static Activity pay(Activity billing, String token) throws Exception {
        // The sku must match the item that checkout tapped.
        StoreJobs.pay(billing, "16", token);
        // A payment ends in one of two ways: the app starts another activity or it shows a dialog,
        // so the loop waits for either one.
        StoreJobs.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null || !StoreJobs.dialogText().isEmpty());
        return QubeHost.follow(billing);
    }

    /**
     * Product details are ready once the private field skuDetails is non-null; it is read by
     * reflection because there is no other way to see it.
     */
    private static boolean billingReady(Activity store) {
        try {
            java.lang.reflect.Field f = StoreActivity.class.getDeclaredField("skuDetails");
            f.setAccessible(true);
            return f.get(store) != null;
        } catch (Exception e) {
            // If the field is missing or unreadable, the test fails at once with this exception
            // instead of waiting out the timeout inside await.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Counts a member's usable tickets as the sum of "left" over every lot; for example, lots with
     * 3 and 2 left give 5. A member with no "tickets" array counts as 0.
     */
    private static int tickets(JSONObject member) {
        int n = 0;
        // The null check comes first in the condition, so a member without the array never reaches
        // length().
        for (int i = 0; member.optJSONArray("tickets") != null && i < member.optJSONArray("tickets").length(); i++) {
            n += member.optJSONArray("tickets").optJSONObject(i).optInt("left");
        }
        return n;
    }

    @Test
    public void e1StudentBuysTicketsAndTheServerCreditsThem() throws Exception {
        Activity main = QubeHost.logIn(QubeHost.start(), "student2", "pass1234");
        int before = tickets(server.member("10002"));
        // nanoTime makes the token differ from every earlier purchase, so the contains check below
        // can match only this payment.
        String token = "e1-" + System.nanoTime();
        Activity billing = checkout(main);
        assertTrue(billing instanceof ProxyBillingActivity);
        assertTrue(pay(billing, token) instanceof MainActivity);
        // The server must credit exactly the 5 tickets of item "16".
        assertEquals(before + 5, tickets(server.member("10002")));
        assertTrue(server.list("purchases").toString().contains(token));
        // A completed purchase also sets the member's payment flag to "Y".
        assertEquals("Y", server.member("10002").getString("pay_done_yn"));
    }

    /**
     * No playStore() call here, so no billing service is bound: the store warns on launch, tapping
     * the item stays on StoreActivity with a second warning, and the purchases list stays exactly
     * as it was.
     */
    @Test
    public void e1WithoutAStoreServiceBillingAnswersUnpaid() throws Exception {
        Activity main = QubeHost.logIn(QubeHost.start(), "student1", "pass1234");
        String before = server.list("purchases").toString();
        Activity store = QubeHost.launch(StoreActivity.class, new Intent(main, StoreActivity.class));
        assertEquals(main.getString(R.string.activity_store_billing_BILLING_UNAVAILABLE), ShadowToast.getTextOfLatestToast());
        assertTrue(tap(store, R.id.ll_high_2) instanceof StoreActivity);
        assertEquals(main.getString(R.string.activity_store_billing_ITEM_UNAVAILABLE), ShadowToast.getTextOfLatestToast());
        assertEquals(before, server.list("purchases").toString());
    }

    @Test
    public void e1TheStoreRefusesWithoutThePaymentFlagOnCompanionDevicesAndOverseas() throws Exception {
        server.member("10001").remove("pay_done_yn");
        Activity main = QubeHost.logIn(QubeHost.start(), "student1", "pass1234");
        assertTrue(tap(main, R.id.btn_store) instanceof MainActivity);
        // The expected dialog text is the message, a newline, the button label, and a final
        // newline, as StoreJobs.dialogText joins visible texts one per line.
        assertEquals(main.getString(R.string.payment_user_comment) + "\n확인\n", StoreJobs.dialogText());
        ComponentName home = new ComponentName("com.awesomeit.garrafen_high_home", "com.awesomeit.garrafen_high_home.Main");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering a MAIN/LAUNCHER filter makes the package look like an installed, launchable
        // app to queries through the package manager.
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(home, launcher);
        tap(main, R.id.btn_store);
        assertTrue(StoreJobs.dialogText().startsWith(main.getString(R.string.activity_store_impossible)));
        StoreJobs.tapDialog(R.id.bt_positive);
        assertTrue(QubeHost.follow(main) instanceof Contact1to1Activity);
        // The finally block removes the entry again even if an assert fails, so later tests are
        // not blocked.
        server.list("overseas_ips").put("127.0.0.1");
        try {
            assertTrue(checkout(main) instanceof StoreActivity);
            assertTrue(StoreJobs.dialogText().startsWith(main.getString(R.string.activity_store_overseas_block)));
        } finally {
            server.list("overseas_ips").remove(0);
        }
    }

    /**
     * Seeds purchases with the token before paying, so the server sees the payment as already
     * recorded. The app then sends its request three times, credits nothing and offers a way to
     * contact support.
     */
    @Test
    public void e1Rule152RetriesTwiceOnAnAnswer1007ThenOffersContact() throws Exception {
        Activity main = QubeHost.logIn(QubeHost.start(), "student1", "pass1234");
        String token = "e1-seen-" + System.nanoTime();
        server.list("purchases").put(new JSONObject().put("token", token).put("mem_key", "10001").put("ProductID", "16"));
        int before = tickets(server.member("10001"));
        Activity billing = checkout(main);
        int[] requests = {0};
        // The executor is swapped only after checkout, so it counts just the tasks the payment
        // starts, running each one inline on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            requests[0]++;
            r.run();
        });
        Activity end = pay(billing, token);
        // 3 requests means the first try plus two retries.
        assertEquals(3, requests[0]);
        assertEquals(before, tickets(server.member("10001")));
        assertTrue(StoreJobs.dialogText().startsWith(main.getString(R.string.activity_store_server_error)));
        StoreJobs.tapDialog(R.id.bt_positive);
        assertTrue(QubeHost.follow(end) instanceof Contact1to1Activity);
    }

    @Test
    public void e4MasterSeesPointsAndRefundsInThePointStoreTab() throws Exception {
        // On tab 05 the master's name and points must match the server record, with points shown
        // through QubeUtils.formatNumber and an "A" suffix.
        Activity main = QubeHost.logIn(QubeHost.start(), "master1", "pass1234");
        tap(main, R.id.ll_btn_tab_05);
        JSONObject me = server.member("20001");
        assertEquals(me.getString("MemName"), ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(QubeUtils.formatNumber(me.getInt("Point")) + "A", ((TextView) main.findViewById(R.id.tv_point)).getText().toString());
        // Both buttons open their screens: coupons and cash refunds.
        assertTrue(tap(main, R.id.btn_mobile_coupon) instanceof M_PointCouponActivity);
        assertTrue(tap(main, R.id.btn_cash_refund) instanceof M_PointRefundActivity);
    }

    @Test
    public void e5MasterReadsPointHistoryByPeriod() throws Exception {
        // The default history includes a 30,000A entry; after the week filter, the start date
        // moves back 7 days and that entry drops out while a 2,000A entry remains, so the 30,000A
        // entry is dated more than a week ago.
        Activity main = QubeHost.logIn(QubeHost.start(), "master1", "pass1234");
        tap(main, R.id.ll_btn_tab_05);
        Activity history = tap(main, R.id.ll_refund_area);
        assertTrue(StoreJobs.rows(history.findViewById(R.id.lv_point_list)).contains(" 답변 완료 30,000A"));
        tap(history, R.id.tv_my_point_week);
        Calendar weekAgo = Calendar.getInstance();
        // Calendar.add with -7 crosses month and year boundaries correctly, matching what the
        // screen computes for the week's start date.
        weekAgo.add(Calendar.DAY_OF_MONTH, -7);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(weekAgo.getTime()), ((TextView) history.findViewById(R.id.tv_my_point_date_start)).getText().toString());
        assertTrue(StoreJobs.rows(history.findViewById(R.id.lv_point_list)).contains(" 답변 완료 (5001) 2,000A"));
        assertFalse(StoreJobs.rows(history.findViewById(R.id.lv_point_list)).contains(" 답변 완료 30,000A"));
    }

    @Test
    public void e6MasterExchangesPointsForAGiftCoupon() throws Exception {
        Activity main = QubeHost.logIn(QubeHost.start(), "master1", "pass1234");
        tap(main, R.id.ll_btn_tab_05);
        // Points before the exchange, to check the 1,000-point charge for coupon 01 on screen and
        // on the server.
        int before = server.member("20001").getInt("Point");
        Activity coupons = tap(main, R.id.btn_mobile_coupon);
        ((EditText) coupons.findViewById(R.id.et_coupon_phone)).setText("010-1234-5678");
        tap(coupons, R.id.tv_btn_coupon_info_save);
        assertTrue(StoreJobs.dialogText().startsWith("발송 정보가 저장되었습니다."));
        assertEquals("010-1234-5678", server.member("20001").getString("PhoneNumber"));
        tap(coupons, R.id.rl_coupon_01);
        tap(coupons, R.id.btn_coupon_request);
        assertEquals("편의점 1천원권", ((TextView) coupons.findViewById(R.id.tv_result_coupon_content)).getText().toString());
        assertEquals(QubeUtils.formatNumber(before - 1000) + "A", ((TextView) coupons.findViewById(R.id.tv_result_point_remainder)).getText().toString());
        assertEquals(before - 1000, server.member("20001").getInt("Point"));
        // Reads the newest entry of gifts, taking it to be this order, with its single code and
        // its done flag set.
        JSONObject order = server.list("gifts").getJSONObject(server.list("gifts").length() - 1);
        assertEquals("[\"C1000\"]", order.getJSONArray("codes").toString());
        assertTrue(order.getBoolean("done"));
    }

    @Test
    public void e7MasterCashesOutPointsAfterAgreeing() throws Exception {
        // The first taps clear and adjust the request and open a number description dialog, which
        // is closed. The final selection asks to refund 10,000 won; confirming it takes 10,000
        // points and logs a pending refund entry.
        Activity main = QubeHost.logIn(QubeHost.start(), "master1", "pass1234");
        tap(main, R.id.ll_btn_tab_05);
        int before = server.member("20001").getInt("Point");
        Activity refund = tap(main, R.id.btn_cash_refund);
        tap(refund, R.id.iv_refund_request_delete);
        tap(refund, R.id.tv_refund_plus1);
        tap(refund, R.id.tv_refund_gather_1);
        assertTrue(StoreJobs.dialogText().startsWith(main.getString(R.string.activity_m_refund_description_number_title)));
        StoreJobs.tapDialog(R.id.iv_close);
        tap(refund, R.id.ll_btn_refund_gather_1);
        tap(refund, R.id.ll_btn_refund_gather_2);
        tap(refund, R.id.btn_refund_request);
        assertTrue(StoreJobs.dialogText().startsWith("10,000원을 환급하시겠습니까?"));
        StoreJobs.tapDialog(R.id.bt_positive);
        // The refund request runs after the dialog closes; follow lets it finish before the result
        // text and the server are read.
        QubeHost.follow(refund);
        assertEquals("10,000A", ((TextView) refund.findViewById(R.id.tv_result_minus_point)).getText().toString());
        assertEquals(before - 10000, server.member("20001").getInt("Point"));
        // endsWith checks the trailing fields of the last log entry in its stored key order:
        // message, -10000 points, status, empty CnkStr.
        assertTrue(server.member("20001").getJSONArray("point_log").toString().endsWith("\"UseMsg\":\"현금 환급 신청\",\"Point\":-10000,\"RefundStat\":\"신청\",\"CnkStr\":\"\"}]"));
    }

    @Test
    public void e6e7CouponAndRefundAmountsAreCheckedAgainstThePointsHeld() throws Exception {
        // master2 holds fewer points than either request needs: coupon 04 is refused with the
        // over-point message formatted with 11000, refunds need 11,000A held, and a request
        // without an amount is refused as well.
        Activity main = QubeHost.logIn(QubeHost.start(), "master2", "pass1234");
        tap(main, R.id.ll_btn_tab_05);
        String before = server.member("20002").toString();
        Activity coupons = tap(main, R.id.btn_mobile_coupon);
        tap(coupons, R.id.rl_coupon_04);
        tap(coupons, R.id.btn_coupon_request);
        assertTrue(StoreJobs.dialogText().startsWith(main.getString(R.string.activity_m_coupon_over_point, 11000)));
        Activity refund = tap(main, R.id.btn_cash_refund);
        tap(refund, R.id.tv_refund_plus1);
        assertTrue(StoreJobs.dialogText().startsWith("환급신청 가능한 포인트가 부족합니다.\n11,000A 이상 보유 시 신청이 가능합니다."));
        tap(refund, R.id.btn_refund_request);
        assertTrue(StoreJobs.dialogText().startsWith(main.getString(R.string.activity_m_refund_no_money)));
        // Comparing the whole record's JSON text shows that none of the refused requests changed
        // any field.
        assertEquals(before, server.member("20002").toString());
    }

    /**
     * With no tickets, asking by text stays on MainActivity and offers two ways out. The store
     * button leads to the same payment-flag dialog as in the store-refusal test, and after that
     * dialog is dismissed, the event button opens S_EventActivity.
     */
    @Test
    public void e2AStudentWithoutTicketsIsOfferedTheStoreOrTheEvent() throws Exception {
        server.member("10001").remove("tickets");
        Activity main = QubeHost.logIn(QubeHost.start(), "student1", "pass1234");
        tap(main, R.id.ll_btn_tab_02);
        assertTrue(tap(main, R.id.ll_btn_question_text) instanceof MainActivity);
        assertTrue(StoreJobs.dialogText().contains("스토어 가기"));
        StoreJobs.tapDialog(R.id.bt_goto_store);
        assertTrue(StoreJobs.dialogText().startsWith(main.getString(R.string.payment_user_comment)));
        StoreJobs.tapDialog(R.id.bt_positive);
        tap(main, R.id.ll_btn_question_text);
        StoreJobs.tapDialog(R.id.bt_goto_event);
        assertTrue(QubeHost.follow(main) instanceof S_EventActivity);
    }

    @Test
    public void e3AStudentChoosesHowManyTicketsToSpend() throws Exception {
        // Buys 5 tickets first so that the student has several to choose from.
        Activity main = pay(checkout(QubeHost.logIn(QubeHost.start(), "student2", "pass1234")), "e3-" + System.nanoTime());
        tap(main, R.id.ll_btn_tab_02);
        Activity send = tap(main, R.id.ll_btn_question_text);
        tap(send, R.id.tv_ticket_use_count);
        assertTrue(StoreJobs.dialogText().contains("1개"));
        // Two taps raise the count from 1 to 3.
        StoreJobs.tapDialog(R.id.ibtn_plus);
        StoreJobs.tapDialog(R.id.ibtn_plus);
        assertTrue(StoreJobs.dialogText().contains("3개"));
        // At 3 the plus button is hidden, so the count cannot rise further on this screen.
        assertEquals(View.INVISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.ibtn_plus).getVisibility());
        StoreJobs.tapDialog(R.id.bt_confirm);
        // The confirmed count is copied onto the send screen.
        assertEquals("3개", ((TextView) send.findViewById(R.id.tv_ticket_use_count)).getText().toString());
    }

    @Test
    public void e8TheTicketExpiryShowsInMyQubeAndTheDrawer() throws Exception {
        Activity main = pay(checkout(QubeHost.logIn(QubeHost.start(), "student2", "pass1234")), "e8-" + System.nanoTime());
        // MAX_VALUE is the starting point for the minimum; the purchase above adds a live lot, so
        // at least one qualifies.
        long first = Long.MAX_VALUE;
        JSONArray lots = server.member("10002").getJSONArray("tickets");
        for (int i = 0; i < lots.length(); i++) {
            // Only lots with tickets left that have not yet expired count; the earliest of their
            // ExpDt values is what the screens should show.
            if (lots.getJSONObject(i).getInt("left") > 0 && lots.getJSONObject(i).getLong("ExpDt") > System.currentTimeMillis()) {
                first = Math.min(first, lots.getJSONObject(i).getLong("ExpDt"));
            }
        }
        // Counts calendar days in the system zone, not 24-hour spans: an expiry 30 days ahead
        // gives "D-30".
        long days = ChronoUnit.DAYS.between(LocalDate.now(), Instant.ofEpochMilli(first).atZone(ZoneId.systemDefault()).toLocalDate());
        tap(main, R.id.ll_btn_tab_03);
        assertEquals(new SimpleDateFormat("yy/MM/dd").format(first), ((TextView) main.findViewById(R.id.tv_expried_date)).getText().toString());
        assertEquals("D-" + days, ((TextView) main.findViewById(R.id.tv_expried_dday)).getText().toString());
        String drawer = ((TextView) main.findViewById(R.id.tv_tickets_expired)).getText().toString();
        // Passing the drawer text as the message shows the actual text if the check fails.
        assertTrue(drawer, drawer.startsWith(new SimpleDateFormat("yyyy년 M월 d일").format(first)) && drawer.endsWith("만료"));
    }

    @Test
    public void e8WithoutTicketsTheExpiryAndDDayAreADashAndTheDrawerHidesThem() throws Exception {
        // Removing the array leaves the member with 0 tickets, which the tab shows as "0Q", with
        // dashes for the expiry and D-day.
        server.member("10001").remove("tickets");
        Activity main = QubeHost.logIn(QubeHost.start(), "student1", "pass1234");
        tap(main, R.id.ll_btn_tab_03);
        assertEquals("0Q", ((TextView) main.findViewById(R.id.tv_ticket_count)).getText().toString());
        assertEquals("-", ((TextView) main.findViewById(R.id.tv_expried_date)).getText().toString());
        assertEquals("-", ((TextView) main.findViewById(R.id.tv_expried_dday)).getText().toString());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tv_tickets_expired).getVisibility());
    }
}
