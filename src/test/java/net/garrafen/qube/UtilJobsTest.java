/*
 * Runs under Robolectric and checks four groups of app code against fixed expectations: the
 * generated R view ids copied into ResourceIds, the static subject catalog and its lookups, the
 * formatting and device helpers in QubeUtils, and the touch and text handling of three custom
 * widgets. The tests share only the application object. The catalog test swaps the static catalog
 * and restores it in a finally block. The helper test depends on call order, because preference
 * writes and package installs change later answers.
 */
package net.garrafen.qube;

import android.app.Activity;
import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.caldeza.utility.ResourceIds;

import net.garrafen.qube.chat.SubjectCatalog;
import net.garrafen.qube.ui.BannerViewPager;
import net.garrafen.qube.ui.DateTextView;
import net.garrafen.qube.ui.QccCategoryViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The frozen view ids, the subject catalogs, the app's helpers and its own widgets. */
@RunWith(RobolectricTestRunner.class)
public class UtilJobsTest {
    /**
     * Robolectric's application, used as the Context for the preference and package lookups in the
     * helper test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // K4
    @Test
    public void k4TheFrozenIdsAreTheViewIdsOfR() {
        // Each ResourceIds field must hold the same integer as the generated R id, so code that
        // refers to views through ResourceIds finds the same views.
        assertEquals(R.id.title, ResourceIds.title);
        assertEquals(R.id.CropOverlayView, ResourceIds.CropOverlayView);
    }

    // M3
    @Test
    public void m3TheSubjectCatalogsFindSubjectsByTheServersCodes() {
        // Spaces around the first code are ignored, and the second code picks a child subject
        // under that parent.
        assertEquals("수학I", SubjectCatalog.findSubjectByText(" 2 ", "11").getName());
        // With an empty second code, the parent subject itself comes back.
        assertEquals("수학", SubjectCatalog.findSubjectByText("2", "").getName());
        assertEquals("문과상담", SubjectCatalog.findSubjectByText("E", "11").getName());
        // An unknown code yields a subject with an empty name rather than null, so getName can be
        // called without a check.
        assertEquals("", SubjectCatalog.findSubjectByCode(777).getName());
        assertEquals("초등수학", SubjectCatalog.getSubjectForGradeE(101).getName());
        assertEquals("특목/경시수학", SubjectCatalog.getSubjectForOtherGrade(202).getName());
        // The default catalog has nine groups, with three subjects in the last one.
        assertEquals(9, SubjectCatalog.getGroupCount());
        assertEquals(3, SubjectCatalog.getLastGroupSubjects().size());
        try {
            // Building a catalog replaces the shared static one. The payload's d field holds JSON
            // as a string, so the inner quotes are escaped twice: once for the string inside d and
            // once for the Java literal.
            new SubjectCatalog("{\"d\":\"{\\\"result\\\":[[{\\\"name\\\":\\\"수학\\\",\\\"code\\\":2,\\\"pname\\\":\\\"\\\",\\\"pcode\\\":-1},"
                    + "{\\\"name\\\":\\\"미적분\\\",\\\"code\\\":14,\\\"pname\\\":\\\"수학\\\",\\\"pcode\\\":2}]],\\\"resultB\\\":[],\\\"resultC\\\":[]}\"}");
            assertEquals(1, SubjectCatalog.getGroupCount());
            assertEquals("미적분", SubjectCatalog.findSubjectByCode(14).getName());
        } finally {
            // Restores the default catalog even if an assertion above fails, as the count check
            // below confirms by seeing nine groups again.
            new SubjectCatalog("{}");
        }
        assertEquals(9, SubjectCatalog.getGroupCount());
    }

    // M4
    @Test
    public void m4TheHelpersFormatAndCheckAsTheScreensNeed() throws Exception {
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s, giving 1:02:05. Under an hour the hour
        // field is dropped, so 65000 ms gives 1:05.
        assertEquals("1:02:05 1:05", QubeUtils.formatDuration(3725000) + " " + QubeUtils.formatDuration(65000));
        // A zero hour is dropped, so 0:12:34 becomes 12:34, while a non-zero hour is kept. A value
        // with no colon gives an empty string, which leaves the trailing space in the expected
        // text.
        assertEquals("12:34 2:05:30 ", QubeUtils.parseRankKey("0:12:34") + " " + QubeUtils.parseRankKey("2:05:30") + " " + QubeUtils.parseRankKey("12"));
        // Each word of the text found in the list is wrapped in parentheses and followed by a
        // space; the word that is not in the list adds nothing.
        assertEquals("(바보) (멍청이) ", QubeUtils.extractTags("바보 멍청이 안녕", new String[]{"바보", "멍청이", "나빠"}));
        assertEquals("1,234,567", QubeUtils.formatNumber(1234567));
        // The L suffix keeps the product in long, since 3 * 1024^3 is 3221225472, beyond the int
        // maximum. One byte below three gibibytes counts as low storage, while exactly three does
        // not.
        assertTrue(QubeUtils.isLowStorage(3L * 1024 * 1024 * 1024 - 1));
        assertFalse(QubeUtils.isLowStorage(3L * 1024 * 1024 * 1024));
        assertTrue(QubeUtils.hasNewMainNotice(app));
        // Storing date 0 makes the notice count as seen, so the check turns false; these two
        // assertions depend on running in this order.
        QubeUtils.setMainNoticeDate(app, 0);
        assertFalse(QubeUtils.hasNewMainNotice(app));
        assertEquals("4.0.2", QubeUtils.getAppVersion(app));
        // Order matters here: with neither package installed the type is N, the first install
        // gives P, and once the second is installed as well the answer is S.
        assertEquals("N", QubeUtils.getDeviceType(app));
        PushJobsTest.install("kr.co.mbest.smartlearningtab");
        assertEquals("P", QubeUtils.getDeviceType(app));
        PushJobsTest.install("com.awesomeit.garrafen_high_home");
        assertEquals("S", QubeUtils.getDeviceType(app));
    }

    // M5
    @Test
    public void m5TheWidgetsHoldSwipesAndShowDates() {
        // A fully set-up activity gives the widgets a real Context; the single down event is
        // reused for every touch check.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // A two-page adapter: instantiateItem adds a plain View and returns it as the key, so
        // isViewFromObject can match by identity.
        PagerAdapter pages = new PagerAdapter() {
            public int getCount() {
                return 2;
            }

            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }
        };
        BannerViewPager banner = new BannerViewPager(screen);
        banner.setAdapter(pages);
        // The banner pager neither intercepts nor consumes a down event, so touches pass through
        // it.
        assertFalse(banner.onInterceptTouchEvent(down) || banner.onTouchEvent(down));
        QccCategoryViewPager category = new QccCategoryViewPager(screen);
        category.setAdapter(pages);
        // The category pager consumes touches while enabled; after setEnable(false) it neither
        // intercepts nor consumes them.
        assertTrue(category.onTouchEvent(down));
        category.setEnable(false);
        assertFalse(category.onInterceptTouchEvent(down) || category.onTouchEvent(down));

        DateTextView date = new DateTextView(screen);
        // A text of epoch milliseconds is shown as a date. 1700000000000 is 2023-11-14 22:13:20
        // UTC, and the pattern allows the 14th or 15th because the local time zone can move it
        // past midnight.
        date.setText("1700000000000");
        assertTrue(date.getText().toString().matches("2023\\.11\\.1[45] .+ \\d\\d:\\d\\d"));
        // Text that is not a number is shown unchanged.
        date.setText("어제");
        assertEquals("어제", date.getText().toString());
    }
}
