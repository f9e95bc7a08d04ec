/*
 * Drives the QCC post screens under Robolectric against the fake server, the way a member would:
 * logging in, tapping tabs, list rows, filters, hashtag steps, links and dialogs. Most of the work
 * is done by the static helpers of QccJobs. tap waits out the screens' double-tap guard and then
 * follows any screen it started, page finds the category page currently shown in the QCC tab, and
 * rows, rowText and row bind every adapter row, whether laid out or not, and read its visible
 * text. Server state is checked through QubeHost.server().store(), and setUp clears the session so
 * every test logs in afresh.
 */
package net.garrafen.qube;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import net.garrafen.qube.Master.M_MyQccActivity;
import net.garrafen.qube.Master.M_QccDetailActivity;
import net.garrafen.qube.Master.M_QccSearchActivity;
import net.garrafen.qube.Student.S_MyQccActivity;
import net.garrafen.qube.Student.S_QccDetailActivity;
import net.garrafen.qube.Student.S_QccSearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.net.URL;

import static net.garrafen.qube.QccJobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** QCC posts as members find them: lists, filters, hashtags, member lists, search screens (jobs D1-D4, D6, D11). */
@RunWith(RobolectricTestRunner.class)
public class QccBrowseTest {
    @Before
    public void setUp() throws Exception {
        QubeHost.server();
        // Clears the member session so a login from an earlier test does not carry over.
        MemberSession.resetSession(RuntimeEnvironment.getApplication());
    }

    /** D1: the QCC tab lists posts by category, for a student (tab 5) and a master (tab 4). */
    @Test
    public void d1StudentAndMasterBrowsePostsByCategory() throws Exception {
        // logIn starts the app and returns the main screen. qccTab then taps the QCC tab: index 3
        // when getUserType is 2, otherwise index 4.
        Activity main = logIn("student1");
        Fragment qcc = qccTab(main);
        // page looks up the current category fragment by its "android:switcher:<pager id>:<item>"
        // tag; rowText binds every adapter row, so posts below the fold count too.
        assertTrue(rowText(page(qcc).findViewById(R.id.rv_qcc_list)).contains("로그함수 그래프 그리기"));
        // Switching to the u5_3 category must replace the list, so a post from the first category
        // has to disappear.
        tap(main, qcc.getView().findViewById(R.id.ll_qcc_tab_u5_3));
        String study = rowText(page(qcc).findViewById(R.id.rv_qcc_list));
        assertTrue(study.contains("영어 지문 빨리 읽는 법"));
        assertFalse(study.contains("로그함수 그래프 그리기"));

        MemberSession.resetSession(main);
        main = logIn("master1");
        qcc = qccTab(main);
        tap(main, qcc.getView().findViewById(R.id.ll_qcc_tab_u5_2));
        // The row is found by part of its title, and then its full title view is checked.
        assertEquals("로그함수 그래프 그리기", ((TextView) row(page(qcc).findViewById(R.id.rv_qcc_list), "그래프").findViewById(R.id.tv_qcc_item_title)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_btn_make_qcc).getVisibility());
    }

    /** D1: the list a student reads stays when the screen turns. */
    @Test
    public void theListStaysWhenTheScreenTurns() throws Exception {
        // A MainActivity is built with the logged-in screen's intent; setup runs it through
        // create, start and resume before the rotation.
        org.robolectric.android.controller.ActivityController<MainActivity> turned =
                org.robolectric.Robolectric.buildActivity(MainActivity.class, logIn("student1").getIntent()).setup();
        qccTab(turned.get());
        // Switching to landscape and then calling configurationChange recreates the activity.
        // settle lets the new screen finish its work, and qccTab reopens the tab on the recreated
        // instance.
        RuntimeEnvironment.setQualifiers("+land");
        turned.configurationChange();
        settle(turned.get());
        assertTrue(rowText(page(qccTab(turned.get())).findViewById(R.id.rv_qcc_list)).contains("로그함수 그래프 그리기"));
    }

    /** D2: a list page: a student likes a post from its row, a master deletes his own post from its row menu. */
    @Test
    public void d2StudentLikesAPostAndAMasterDeletesHisOwnFromTheList() throws Exception {
        Activity main = logIn("student1");
        View list = page(qccTab(main)).findViewById(R.id.rv_qcc_list);
        // The starting like state is read from the server, so the test holds whether or not member
        // 10001 already liked post 302. The tap must flip it.
        boolean liked = QubeHost.server().store().qcc("302").getJSONArray("likes").toString().contains("10001");
        tap(main, row(list, "영어 지문").findViewById(R.id.iv_qcc_item_like));
        assertNotEquals(liked, QubeHost.server().store().qcc("302").getJSONArray("likes").toString().contains("10001"));
        ImageView heart = row(list, "영어 지문").findViewById(R.id.iv_qcc_item_like);
        // The row is bound again to read the current heart. A post that was liked should now show
        // ic_master_heart_normal, and one that was not should show ic_master_heart_select.
        assertEquals(liked ? R.drawable.ic_master_heart_normal : R.drawable.ic_master_heart_select, shadowOf(heart.getDrawable()).getCreatedFromResId());

        MemberSession.resetSession(main);
        main = logIn("master2");
        Fragment qcc = qccTab(main);
        // writeColumn fills in the title, the body through the editor screen and one tag. The send
        // button and the confirm dialog's positive button then post the column, and back hands the
        // write screen's result to main.
        Activity write = writeColumn(main, qcc, "지울 칼럼", "공부습관");
        tap(write, write.findViewById(R.id.tv_qcc_write_first_btn));
        back(answer(write, R.id.bt_positive), main);
        assertNotNull(post("지울 칼럼"));
        tap(main, row(page(qcc).findViewById(R.id.rv_qcc_list), "지울 칼럼").findViewById(R.id.rl_qcc_item_more));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu item with id 2 is clicked through the popup's own listener, because a shadow
        // popup is not tapped on screen. The confirm dialog that follows must remove the post from
        // the server.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(2));
        answer(main, R.id.bt_positive);
        assertNull(post("지울 칼럼"));
    }

    /** D3 and the rule of filter codes: the count and the list follow the codes the filter screen sends. */
    @Test
    public void d3StudentFiltersPostsByTheCodesTheServerReads() throws Exception {
        Activity main = logIn("student1");
        Fragment qcc = qccTab(main);
        Activity filter = tap(main, page(qcc).findViewById(R.id.ll_qcc_filter));
        // The confirm button's text is read before any choice; picking a subject in the first grid
        // has to change it.
        String all = ((TextView) filter.findViewById(R.id.tv_filter_confirm)).getText().toString();
        pick(filter, filter.findViewById(R.id.gv_part_1_list), "수학I");
        assertNotEquals(all, ((TextView) filter.findViewById(R.id.tv_filter_confirm)).getText().toString());
        // The filter screen's result goes back to main through back. The list must then keep the
        // English post and drop the log-function one.
        back(tap(filter, filter.findViewById(R.id.tv_filter_confirm)), main);
        String shown = rowText(page(qcc).findViewById(R.id.rv_qcc_list));
        assertTrue(shown.contains("영어 지문 빨리 읽는 법"));
        assertFalse(shown.contains("로그함수"));
    }

    /** D4 and the rule of hashtag steps: each step lists what the previous choice leads to; the search narrows the list. */
    @Test
    public void d4StudentSearchesByHashtagStepByStep() throws Exception {
        Activity main = logIn("student1");
        Fragment qcc = qccTab(main);
        tap(main, qcc.getView().findViewById(R.id.ll_qcc_tab_u5_2));
        tap(main, page(qcc).findViewById(R.id.ll_hash_tag_layout));
        // The hashtag picker is a dialog, so its step list is looked up in the dialog rather than
        // in the activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View steps = dialog.findViewById(R.id.rv_hashtag_list);
        tap(main, row(steps, "#공부법"));
        assertTrue(rowText(steps).contains("#공부법"));
        tap(main, row(steps, "#수학"));
        // After "#수학" the step list must hold exactly these two rows, in this order.
        assertEquals("#수학I\n#수학II\n", rowText(steps));
        tap(main, row(steps, "#수학I"));
        tap(main, row(steps, "#지수와 로그"));
        tap(main, row(steps, "#로그함수"));
        // bt_complete applies the chosen path; the list must keep the matching post and drop a
        // post from a different topic.
        tap(main, dialog.findViewById(R.id.bt_complete));
        String shown = rowText(page(qcc).findViewById(R.id.rv_qcc_list));
        assertTrue(shown.contains("로그함수 그래프 그리기"));
        assertFalse(shown.contains("수열의 합"));
    }

    /** D6: the post lists of one member: a master's posts for a student, a master's own from his my-qube tab. */
    @Test
    public void d6StudentSeesAMastersPostsAndTheMasterHisOwn() throws Exception {
        Activity main = logIn("student1");
        // intent_member_key 20001 limits the grid to that master's posts.
        Activity list = QubeHost.launch(S_MyQccActivity.class, new Intent(main, S_MyQccActivity.class).putExtra("intent_member_key", "20001"));
        String shown = rowText(list.findViewById(R.id.gv_qcc_list));
        assertTrue(shown.contains("로그함수 그래프 그리기"));
        assertFalse(shown.contains("영어 지문"));

        MemberSession.resetSession(main);
        main = logIn("master2");
        // Tab index 2 is the master's my-qube tab; its more link opens his own post list.
        Activity mine = tap(main, tab(main, 2).getView().findViewById(R.id.tv_my_qcc_more));
        shown = rowText(mine.findViewById(R.id.gv_qcc_list));
        assertTrue(shown.contains("영어 지문 빨리 읽는 법"));
        assertFalse(shown.contains("로그함수"));
    }

    /** D11: a hashtag link of a post opens the search screen with the posts of that tag (student and master). */
    @Test
    public void d11AHashtagOfAPostOpensTheSearchScreenWithItsPosts() throws Exception {
        Activity main = logIn("student1");
        Activity detail = QubeHost.launch(S_QccDetailActivity.class, new Intent(main, S_QccDetailActivity.class).putExtra("intent_qcc_index", 301).putExtra("intent_qcc_dng_yn", "N"));
        // tapLink clicks the URLSpan ending with the tag and opens whichever activity the package
        // manager resolves for the resulting view intent. A student is expected to get
        // S_QccSearchActivity and a master M_QccSearchActivity.
        Activity search = tapLink(detail.findViewById(R.id.tv_qcc_item_hash), "#고2");
        assertTrue(search instanceof S_QccSearchActivity);
        String shown = rowText(search.findViewById(R.id.rv_qcc_list));
        assertTrue(shown.contains("로그함수 한 번에 정리하기") && shown.contains("로그함수 그래프 그리기"));
        assertFalse(shown.contains("영어 지문"));

        MemberSession.resetSession(main);
        main = logIn("master2");
        detail = QubeHost.launch(M_QccDetailActivity.class, new Intent(main, M_QccDetailActivity.class).putExtra("intent_qcc_index", 302).putExtra("intent_qcc_dng_yn", "N"));
        search = tapLink(detail.findViewById(R.id.tv_qcc_item_hash), "#공부습관");
        assertTrue(search instanceof M_QccSearchActivity);
        shown = rowText(search.findViewById(R.id.rv_qcc_list));
        assertTrue(shown.contains("영어 지문 빨리 읽는 법"));
        assertFalse(shown.contains("로그함수"));
    }

    /** The rule of the video flag: dng_flg marks the row, dng_yn opens the video screen, which plays the server's video. */
    @Test
    public void aVideoPostIsFlaggedUnderBothNamesAndPlaysFromTheServer() throws Exception {
        Activity main = logIn("master1");
        Activity mine = QubeHost.launch(M_MyQccActivity.class, new Intent(main, M_MyQccActivity.class));
        View video = row(mine.findViewById(R.id.gv_qcc_list), "로그함수 그래프 그리기");
        // Only the video post shows the play icon in its row; the text-only post's icon is GONE.
        assertEquals(View.VISIBLE, video.findViewById(R.id.iv_qcc_item_play).getVisibility());
        assertEquals(View.GONE, row(mine.findViewById(R.id.gv_qcc_list), "로그함수 한 번에 정리하기").findViewById(R.id.iv_qcc_item_play).getVisibility());
        Activity detail = tap(mine, video.findViewById(R.id.rl_qcc_item_content));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.iv_qcc_item_play).getVisibility());
        // Tapping the content of a video post is expected to ask about using a network that is not
        // Wi-Fi. Only after bt_positive is a VideoView added as the first child of
        // rl_qcc_dng_content.
        tap(detail, detail.findViewById(R.id.rl_qcc_item_content));
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Wi-Fi가 아닌 네트워크"));
        answer(detail, R.id.bt_positive);
        VideoView player = (VideoView) ((ViewGroup) detail.findViewById(R.id.rl_qcc_dng_content)).getChildAt(0);
        String url = shadowOf(player).getVideoURIString();
        // The player must point at the server's video path, and reading that URL from the fake
        // server must return all 144 bytes of the video.
        assertTrue(url, url.endsWith("/bratetix/v/v303"));
        assertEquals(144, new URL(url).openStream().readAllBytes().length);
    }
}
