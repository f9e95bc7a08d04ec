package net.garrafen.qube;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static net.garrafen.qube.QccJobs.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class QccJobsTest {
    @Before
    public void setUp() throws Exception {
        QubeHost.server();
        MemberSession.resetSession(RuntimeEnvironment.getApplication());
    }

    @Test
    public void d1StudentAndMasterBrowsePostsByCategory() throws Exception {
        Activity main = logIn("student1");
        Fragment qcc = qccTab(main);
        assertTrue(rowText(page(qcc).findViewById(R.id.rv_qcc_list)).contains("로그함수 그래프 그리기"));
        tap(main, qcc.getView().findViewById(R.id.ll_qcc_tab_u5_3));
        String study = rowText(page(qcc).findViewById(R.id.rv_qcc_list));
        assertTrue(study.contains("영어 지문 빨리 읽는 법"));
        assertFalse(study.contains("로그함수 그래프 그리기"));

        MemberSession.resetSession(main);
        main = logIn("master1");
        qcc = qccTab(main);
        tap(main, qcc.getView().findViewById(R.id.ll_qcc_tab_u5_2));
        assertEquals("로그함수 그래프 그리기", ((android.widget.TextView) row(page(qcc).findViewById(R.id.rv_qcc_list), "그래프").findViewById(R.id.tv_qcc_item_title)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_btn_make_qcc).getVisibility());
    }

    @Test
    public void d2StudentLikesAPostAndAMasterDeletesHisOwnFromTheList() throws Exception {
        Activity main = logIn("student1");
        View list = page(qccTab(main)).findViewById(R.id.rv_qcc_list);
        boolean liked = QubeHost.server().store().qcc("302").getJSONArray("likes").toString().contains("10001");
        tap(main, row(list, "영어 지문").findViewById(R.id.iv_qcc_item_like));
        assertNotEquals(liked, QubeHost.server().store().qcc("302").getJSONArray("likes").toString().contains("10001"));

        MemberSession.resetSession(main);
        main = logIn("master2");
        Fragment qcc = qccTab(main);
        Activity write = writeColumn(main, qcc, "지울 칼럼", "공부습관");
        tap(write, write.findViewById(R.id.tv_qcc_write_first_btn));
        back(answer(write, R.id.bt_positive), main);
        assertNotNull(post("지울 칼럼"));
        tap(main, row(page(qcc).findViewById(R.id.rv_qcc_list), "지울 칼럼").findViewById(R.id.rl_qcc_item_more));
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        org.robolectric.Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(2));
        answer(main, R.id.bt_positive);
        assertNull(post("지울 칼럼"));
    }

    @Test
    public void d3StudentFiltersPostsByTheCodesTheServerReads() throws Exception {
        Activity main = logIn("student1");
        Fragment qcc = qccTab(main);
        Activity filter = tap(main, page(qcc).findViewById(R.id.ll_qcc_filter));
        String all = ((TextView) filter.findViewById(R.id.tv_filter_confirm)).getText().toString();
        pick(filter, filter.findViewById(R.id.gv_part_1_list), "수학I");
        assertNotEquals(all, ((TextView) filter.findViewById(R.id.tv_filter_confirm)).getText().toString());
        back(tap(filter, filter.findViewById(R.id.tv_filter_confirm)), main);
        String shown = rowText(page(qcc).findViewById(R.id.rv_qcc_list));
        assertTrue(shown.contains("영어 지문 빨리 읽는 법"));
        assertFalse(shown.contains("로그함수"));
    }

    @Test
    public void d4StudentSearchesByHashtagStepByStep() throws Exception {
        Activity main = logIn("student1");
        Fragment qcc = qccTab(main);
        tap(main, qcc.getView().findViewById(R.id.ll_qcc_tab_u5_2));
        tap(main, page(qcc).findViewById(R.id.ll_hash_tag_layout));
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View steps = dialog.findViewById(R.id.rv_hashtag_list);
        tap(main, row(steps, "#공부법"));
        assertTrue(rowText(steps).contains("#공부법"));
        tap(main, row(steps, "#수학"));
        assertEquals("#수학I\n#수학II\n", rowText(steps));
        tap(main, row(steps, "#수학I"));
        tap(main, row(steps, "#지수와 로그"));
        tap(main, row(steps, "#로그함수"));
        tap(main, dialog.findViewById(R.id.bt_complete));
        String shown = rowText(page(qcc).findViewById(R.id.rv_qcc_list));
        assertTrue(shown.contains("로그함수 그래프 그리기"));
        assertFalse(shown.contains("수열의 합"));
    }
}
