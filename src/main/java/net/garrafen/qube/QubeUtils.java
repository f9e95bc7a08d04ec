/*
 * Static helpers shared across the app: sizing and formatting text, binding server JSON to charts
 * and views, storing drawing sizes and the main-notice date in preferences, and querying the
 * device and installed launchers. All preference helpers use the same private file
 * "pref_for_qube", and hasNewMainNotice reads back the integer date that setMainNoticeDate writes.
 * The only static state is externalDir. initExternalDir sets it, getExternalDir sets it on first
 * use, and getExternalDirectory returns it as is, so it gives null until one of the other two has
 * run. The two chart binders read fixed JSON keys and print any exception, so a malformed response
 * leaves the views partly bound rather than failing the caller.
 */
package net.garrafen.qube;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import net.garrafen.qube.database.QubeShare;
import net.garrafen.qube.database.QubeShareHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class QubeUtils {
    /**
     * Cached app-specific external files directory; written only by initExternalDir and read by
     * both external-directory getters.
     */
    private static File externalDir;

    /**
     * Uses the system display density rather than a context, and the cast truncates; with density
     * 2.75, 10 dp gives 27.5 and returns 27 px.
     */
    public static int dpToPx(int dp) {
        return (int) (((float) dp) * Resources.getSystem().getDisplayMetrics().density);
    }

    // Covers every bounding box of the JSON with a near-opaque black view.
    public static FrameLayout buildBlurLayout(Context context, JSONObject json) {
        FrameLayout frameLayout = new FrameLayout(context);
        try {
            ArrayList<int[]> boxes = new ArrayList<>();
            // Each box is read as four integers used below as left offset, top offset, width and
            // height, all in raw pixels.
            JSONArray boxArray = json.getJSONArray("bbox");
            for (int i = 0; i < boxArray.length(); i++) {
                JSONArray box = boxArray.getJSONArray(i);
                boxes.add(new int[]{box.getInt(0), box.getInt(1), box.getInt(2), box.getInt(3)});
            }
            // Because "bbox" is parsed before "image_size", a missing or bad "image_size" throws
            // before any box view is added, leaving an empty layout with no layout params.
            JSONArray imageSize = json.getJSONArray("image_size");
            int imageWidth = imageSize.getInt(0);
            int imageHeight = imageSize.getInt(1);
            // The container takes the image's own pixel size, with no dp conversion, so the boxes
            // line up only if the image is shown at that same size.
            frameLayout.setLayoutParams(new ViewGroup.LayoutParams(imageWidth, imageHeight));
            int boxIndex = 0;
            while (boxIndex < boxes.size()) {
                int[] rect = boxes.get(boxIndex);
                View view = new View(context);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(rect[2], rect[3]);
                // FrameLayout stacks children at its top-left corner, so left and top margins are
                // what place each box at its absolute offset.
                layoutParams.setMargins(rect[0], rect[1], 0, 0);
                view.setLayoutParams(layoutParams);
                view.setBackgroundColor(Color.BLACK);
                view.setAlpha(0.9f);
                frameLayout.addView(view);
                boxIndex++;
            }
        } catch (Exception e) {
            Log.e("BlurImage", "Exception e = " + e);
        }
        return frameLayout;
    }

    /**
     * Returns the cached value without initializing it, so callers get null before initExternalDir
     * or getExternalDir has run once.
     */
    public static File getExternalDirectory() {
        return externalDir;
    }

    /**
     * Bar value labels: zero bars get an empty label so hours with no count stay unlabelled, and
     * other values are truncated, so 3.7 shows "3".
     */
    private static class ZeroHiddenFormatter extends ValueFormatter {
        @Override
        public String getFormattedValue(float value) {
            if (value == 0.0f) {
                return "";
            }
            return String.valueOf((int) value);
        }
    }

    /**
     * X-axis labels: the bar chart uses x values 0 to 23, so 0 shows "0시" and 23 shows "23시".
     */
    private static class HourLabelFormatter extends ValueFormatter {
        @Override
        public String getFormattedValue(float value) {
            return ((int) value) + "시";
        }
    }

    /**
     * Pie value labels; the "#,###" pattern drops decimals with grouping, so 33.6 shows "34 %" and
     * 1234 shows "1,234 %".
     */
    private static class PercentLabelFormatter extends ValueFormatter {
        private DecimalFormat decimalFormat = new DecimalFormat("#,###");

        PercentLabelFormatter() {
        }

        @Override
        public String getFormattedValue(float value) {
            return decimalFormat.format((double) value) + " %";
        }

        @Override
        public String getPieLabel(float value, PieEntry entry) {
            // bindDomainPieChart blanks the label of narrow slices, and this check hides their
            // percentage too, so a narrow slice shows no text at all.
            if (entry.getLabel().equals("")) {
                return "";
            }
            return getFormattedValue(value);
        }
    }

    /**
     * The high-home launcher is checked first, so "S" wins when both apps are installed, "P" needs
     * only the smart tab, and "N" means neither.
     */
    public static String getDeviceType(Context context) {
        return isHighHomeInstalled(context) ? "S" : isSmartTabInstalled(context) ? "P" : "N";
    }

    /**
     * Expects at least three colon-separated parts and drops the hour part only when it parses to
     * zero: "00:05:30" gives "05:30", "01:05:30" stays "01:05:30". Fewer than three parts or a
     * non-numeric hour throws and gives "".
     */
    public static String parseRankKey(String time) {
        if (TextUtils.isEmpty(time)) {
            return "";
        }
        try {
            StringBuilder sb = new StringBuilder();
            String[] split = time.split(":");
            if (Integer.parseInt(split[0]) > 0) {
                sb.append(split[0]);
                sb.append(":");
                sb.append(split[1]);
            } else {
                sb.append(split[1]);
            }
            sb.append(":");
            sb.append(split[2]);
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Emits "(tag) " for each tag found, in the order of the tags array, with a trailing space and
     * "" when none match. After a match the tag is removed from the local text with replaceAll,
     * which treats it as a regex, so later tags are matched against the reduced text and a
     * repeated tag only counts once.
     */
    public static String extractTags(String text, String[] tags) {
        StringBuilder sb = new StringBuilder();
        for (String tag : tags) {
            if (text.contains(tag)) {
                sb.append("(");
                sb.append(tag);
                sb.append(") ");
                text = text.replaceAll(tag, "");
            }
        }
        return sb.toString();
    }

    /**
     * The dialog is added through the activity's platform fragment manager under the tag from
     * error_network_tag. commitAllowingStateLoss lets this run even after the activity saved its
     * state, in which case the dialog may not survive a restore. With finishOnOk true the OK
     * button also finishes the activity.
     */
    public static void showNetworkError(final Activity activity, final boolean finishOnOk) {
        MessageDialog messageDialog = new MessageDialog();
        messageDialog.setMessageRes(R.string.error_network_2);
        messageDialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClick() {
                if (finishOnOk) {
                    activity.finish();
                }
            }
        });
        activity.getFragmentManager().beginTransaction().add(messageDialog, activity.getString(R.string.error_network_tag)).commitAllowingStateLoss();
    }

    public static void setDrawSizeHighlight(Context context, int size) {
        // The getters default to 2 for highlight and pen and to 1 for eraser.
        SharedPreferences.Editor edit = context.getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE).edit();
        edit.putInt("pref_draw_size_highlight", size);
        // apply writes to disk in the background, but the in-memory preferences are updated at
        // once, so getDrawSizeHighlight sees the new size right away.
        edit.apply();
    }

    /**
     * A null context is skipped without logging anything; otherwise a "screen_view" event is sent
     * to Firebase Analytics with the screen name and class as parameters.
     */
    public static void logScreenView(Context context, String screenName, String screenClass) {
        if (context != null) {
            Bundle bundle = new Bundle();
            bundle.putString("screen_name", screenName);
            bundle.putString("screen_class", screenClass);
            FirebaseAnalytics.getInstance(context).logEvent("screen_view", bundle);
        }
    }

    /**
     * Writes a record only when the high-home launcher is installed, carrying the app version from
     * getAppVersion and the message flag as a string.
     */
    public static void saveLaunchRecord(Context context, String encKey, String memKey, int messageVisible) {
        if (isHighHomeInstalled(context)) {
            try {
                // memKey is passed before encKey in the record. Failures are logged only and never
                // reach the caller.
                new QubeShareHelper(context).insert(new QubeShare(1, getAppVersion(context), memKey, encKey, String.valueOf(messageVisible)));
            } catch (Exception e) {
                Log.e("Launcher", "Qube can't write DB e = " + e);
            }
        }
    }

    public static void adjustTextSize(TextView textView, int length, int maxLength, float textSize) {
        // Each size step past maxLength shrinks textSize further. With maxLength = 10 and textSize = 20: length = 11 gives 19, 12
        // gives 18, 13 gives 17, and 15 gives 16. There is no lower bound, so a large length can drive
        // the size to zero or below.
        if (length > maxLength + 2) {
            textSize = (textSize - 3.0f) - (((float) (length - (maxLength + 3))) * 0.5f);
        } else if (length > maxLength + 1) {
            textSize = (textSize - 2.0f) - (((float) (length - (maxLength + 2))) * 0.5f);
        } else if (length > maxLength) {
            textSize -= 1.0f;
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
    }

    /**
     * Reads 24 counts rnk_no1 to rnk_no24 from "bData" and plots rnk_no1 at hour 0, through
     * rnk_no24 at hour 23. Every hour tied for the highest count is a peak. The peaks are joined
     * into hour ranges for tv_statistic_1, then the bar chart is styled and filled. A missing key
     * throws before any view is touched.
     */
    public static void bindRankBarChart(Fragment fragment, View view, JSONObject json) {
        String peakText;
        try {
            ArrayList<BarEntry> entries = new ArrayList<>();
            JSONObject hourData = json.getJSONObject("bData");
            StringBuilder sb = new StringBuilder();
            ArrayList peakHours = new ArrayList();
            int[] counts = {hourData.getInt("rnk_no1"), hourData.getInt("rnk_no2"), hourData.getInt("rnk_no3"), hourData.getInt("rnk_no4"), hourData.getInt("rnk_no5"), hourData.getInt("rnk_no6"), hourData.getInt("rnk_no7"), hourData.getInt("rnk_no8"), hourData.getInt("rnk_no9"), hourData.getInt("rnk_no10"), hourData.getInt("rnk_no11"), hourData.getInt("rnk_no12"), hourData.getInt("rnk_no13"), hourData.getInt("rnk_no14"), hourData.getInt("rnk_no15"), hourData.getInt("rnk_no16"), hourData.getInt("rnk_no17"), hourData.getInt("rnk_no18"), hourData.getInt("rnk_no19"), hourData.getInt("rnk_no20"), hourData.getInt("rnk_no21"), hourData.getInt("rnk_no22"), hourData.getInt("rnk_no23"), hourData.getInt("rnk_no24")};
            // Starting at 0 means that when all counts are zero every hour is a peak, which is why
            // the text falls back to "- 시" below.
            int maxCount = 0;
            for (int hour = 0; hour < 24; hour++) {
                maxCount = Math.max(maxCount, counts[hour]);
            }
            for (int hour = 0; hour < 24; hour++) {
                entries.add(new BarEntry((float) hour, (float) counts[hour]));
                // Peaks are collected in ascending hour order, which the range joining relies on
                // when it compares each peak with the one before it.
                if (maxCount == counts[hour]) {
                    peakHours.add(Integer.valueOf(hour));
                }
            }
            // Joins the peak hours into ranges such as "3시~5시, 8시~9시".
            if (peakHours.size() == 1) {
                // A single peak shows a one-hour range, so a peak at 7 gives "7시~8시" and a peak at
                // 23 gives "23시~24시".
                sb.append(peakHours.get(0));
                sb.append("시~");
                sb.append(((Integer) peakHours.get(0)).intValue() + 1);
                sb.append("시");
            } else {
                // Trace for peaks {3, 4, 8}: index 0 writes "3시"; index 1 follows 3, so it writes
                // nothing; the last index, 8, does not follow 4, so it closes the run with "~5시, "
                // and opens "8시~9시". The result is "3시~5시, 8시~9시". For {3, 4} the last index
                // extends the run instead, giving "3시~5시".
                for (int index = 0; index < peakHours.size(); index++) {
                    if (index == 0) {
                        sb.append(peakHours.get(index));
                    } else if (index == peakHours.size() - 1) {
                        int previous = index - 1;
                        if (((Integer) peakHours.get(previous)).intValue() + 1 == ((Integer) peakHours.get(index)).intValue()) {
                            sb.append("~");
                            sb.append(((Integer) peakHours.get(index)).intValue() + 1);
                        } else {
                            sb.append("~");
                            sb.append(((Integer) peakHours.get(previous)).intValue() + 1);
                            sb.append("시, ");
                            sb.append(peakHours.get(index));
                            sb.append("시~");
                            sb.append(((Integer) peakHours.get(index)).intValue() + 1);
                        }
                    } else {
                        int previous = index - 1;
                        if (((Integer) peakHours.get(previous)).intValue() + 1 == ((Integer) peakHours.get(index)).intValue()) {
                            // Skipping also skips the trailing "시" below, so a run of consecutive
                            // hours stays open until a gap or the last peak closes it.
                            continue;
                        }
                        sb.append("~");
                        sb.append(((Integer) peakHours.get(previous)).intValue() + 1);
                        sb.append("시, ");
                        sb.append(peakHours.get(index));
                    }
                    sb.append("시");
                }
            }
            TextView textView = (TextView) view.findViewById(R.id.tv_statistic_1);
            Object[] formatArgs = new Object[1];
            if (maxCount == 0) {
                peakText = "- 시";
            } else {
                peakText = sb.toString();
            }
            formatArgs[0] = peakText;
            // The string resource is a format with one argument passed through Html.fromHtml, so
            // it may carry markup around the peak text.
            textView.setText(Html.fromHtml(String.format(fragment.getString(R.string.activity_s_home_statistic_2_1), formatArgs)));
            BarChart barChart = (BarChart) view.findViewById(R.id.bc_statistic);
            barChart.getDescription().setEnabled(false);
            barChart.getLegend().setEnabled(false);
            barChart.setTouchEnabled(false);
            barChart.setPinchZoom(false);
            barChart.setDrawBarShadow(false);
            barChart.setDrawGridBackground(false);
            barChart.getAxisRight().setEnabled(false);
            YAxis axisLeft = barChart.getAxisLeft();
            // Counts are whole numbers, so the left axis starts at zero and never shows fractional
            // steps.
            axisLeft.setGranularity(1.0f);
            axisLeft.setAxisMinimum(0.0f);
            axisLeft.setTextSize(10.0f);
            axisLeft.setGridColor(fragment.getResources().getColor(R.color.grey_line_02));
            axisLeft.setAxisLineColor(fragment.getResources().getColor(R.color.grey_line_02));
            XAxis xAxis = barChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(false);
            // A granularity of 2 keeps x labels at least two hours apart even though 24 labels are
            // requested.
            xAxis.setGranularity(2.0f);
            xAxis.setLabelCount(24);
            xAxis.setTextSize(10.0f);
            xAxis.setValueFormatter(new HourLabelFormatter());
            BarDataSet dataSet = new BarDataSet(entries, "");
            dataSet.setColors(new int[]{fragment.getResources().getColor(R.color.title_bar_bg_start)});
            dataSet.setValueFormatter(new ZeroHiddenFormatter());
            dataSet.setValueTextSize(10.0f);
            dataSet.setValueTextColor(fragment.getResources().getColor(R.color.title_bar_bg_start));
            ArrayList dataSets = new ArrayList();
            dataSets.add(dataSet);
            BarData barData = new BarData(dataSets);
            // Bar width is in x units, so each bar fills half of the one-hour slot.
            barData.setBarWidth(0.5f);
            barData.setDrawValues(true);
            barChart.setData(barData);
            barChart.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds pie entries from the "aData" array, each with a count rnk_cnt and a domain label
     * rnk_dom. The title resource gets two values, rnk_30_cnt and rnk_tot_cnt. tv_statistic_2 gets
     * the top domain name and its share. Any missing key throws and is printed, leaving the views
     * partly bound.
     */
    public static void bindDomainPieChart(Fragment fragment, View view, JSONObject json, int titleRes) {
        try {
            ArrayList<PieEntry> entries = new ArrayList<>();
            ArrayList<Integer> colors = new ArrayList<>();
            // Five template palettes are joined into one list; the chart picks colors by entry
            // index and wraps around when there are more entries than colors.
            for (int color : ColorTemplate.VORDIPLOM_COLORS) {
                colors.add(Integer.valueOf(color));
            }
            for (int color : ColorTemplate.JOYFUL_COLORS) {
                colors.add(Integer.valueOf(color));
            }
            for (int color : ColorTemplate.COLORFUL_COLORS) {
                colors.add(Integer.valueOf(color));
            }
            for (int color : ColorTemplate.LIBERTY_COLORS) {
                colors.add(Integer.valueOf(color));
            }
            for (int color : ColorTemplate.PASTEL_COLORS) {
                colors.add(Integer.valueOf(color));
            }
            JSONArray domainArray = json.getJSONArray("aData");
            for (int index = 0; index < domainArray.length(); index++) {
                JSONObject item = domainArray.getJSONObject(index);
                entries.add(new PieEntry((float) item.getInt("rnk_cnt"), item.getString("rnk_dom")));
            }
            // A zero count is shown as "-" rather than "0" in the first field of the title.
            String formatNumber = formatNumber(json.getInt("rnk_30_cnt"));
            ((TextView) view.findViewById(R.id.tv_statistic_1)).setText(Html.fromHtml(String.format(fragment.getString(titleRes), formatNumber.equals("0") ? "-" : formatNumber, formatNumber(json.getInt("rnk_tot_cnt")))));
            ((TextView) view.findViewById(R.id.tv_statistic_2)).setText(Html.fromHtml(String.format(fragment.getString(R.string.activity_s_home_statistic_1_2), json.getString("top_dom_nm"), formatNumber(json.getInt("top_dom_rnk")) + "%")));
            PieChart pieChart = (PieChart) view.findViewById(R.id.pc_statistic);
            // With percent values on, the chart passes each slice's share of the total to
            // PercentLabelFormatter instead of the raw count.
            pieChart.setUsePercentValues(true);
            pieChart.setDrawCenterText(false);
            pieChart.setDrawHoleEnabled(false);
            pieChart.setRotationEnabled(false);
            pieChart.setHighlightPerTapEnabled(false);
            pieChart.setEntryLabelColor(fragment.getResources().getColor(R.color.black));
            pieChart.setEntryLabelTextSize(10.0f);
            pieChart.getDescription().setEnabled(false);
            pieChart.getLegend().setEnabled(false);
            PieDataSet dataSet = new PieDataSet(entries, "");
            dataSet.setColors(colors);
            PieData pieData = new PieData(dataSet);
            pieData.setValueFormatter(new PercentLabelFormatter());
            pieData.setValueTextSize(10.0f);
            pieData.setValueTextColor(fragment.getResources().getColor(R.color.black));
            pieChart.setData(pieData);
            // Slices too narrow for a label get an empty one.
            float[] drawAngles = pieChart.getDrawAngles();
            for (int index = 0; index < drawAngles.length; index++) {
                if (drawAngles[index] < 15.0f) {
                    dataSet.getEntryForIndex(index).setLabel("");
                }
            }
            pieChart.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String formatNumber(int number) {
        try {
            // Groups thousands using the default locale's symbols, so 1234567 gives "1,234,567" in
            // an English locale, 0 gives "0" and -1500 gives "-1,500".
            return new DecimalFormat("#,###").format((long) number);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Scans cookie strings for the URL-encoded name CK_USER_APP_INFO and stores the whole first
     * matching string through setCouponName, then stops. A null list or no match leaves the
     * session unchanged.
     */
    public static void saveUserAppInfoCookie(List<String> list) {
        if (list != null) {
            Iterator<String> it = list.iterator();
            while (it.hasNext()) {
                String next = it.next();
                if (next.contains("CK%5FUSER%5FAPP%5FINFO")) {
                    MemberSession.getInstance().setCouponName(next);
                    return;
                }
            }
        }
    }

    public static boolean isLowStorage(long bytes) {
        // Each division truncates, so bytes is reduced to whole GiB before the comparison.
        // Anything under 3 GiB, such as 2.9 GiB, counts as low. Zero and negative values also
        // count as low.
        return ((float) (((bytes / 1024) / 1024) / 1024)) <= 2.0f;
    }

    public static int getDrawSizeHighlight(Context context) {
        return context.getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE).getInt("pref_draw_size_highlight", 2);
    }

    public static TranslateAnimation createSlideAnimation(int offsetDp) {
        // The view starts offsetDp dp below its place and slides up into it over 200 ms.
        TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, (float) dpToPx(offsetDp), 0.0f);
        translateAnimation.setDuration(200);
        return translateAnimation;
    }

    /**
     * Truncates to whole seconds and pads minutes only when hours are shown: 3725000 ms is 1 h 2
     * min 5 s, giving "1:02:05", while 65000 ms gives "1:05" and 500 ms gives "0:00".
     */
    public static String formatDuration(long millis) {
        int totalSeconds = (int) (millis / 1000);
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours);
            sb.append(":");
            if (minutes < 10) {
                sb.append("0" + minutes);
            } else {
                sb.append(Integer.valueOf(minutes));
            }
        } else {
            sb.append(minutes);
        }
        sb.append(":");
        if (seconds < 10) {
            sb.append("0" + seconds);
        } else {
            sb.append(Integer.valueOf(seconds));
        }
        return sb.toString();
    }

    public static void setDrawSizePen(Context context, int size) {
        SharedPreferences.Editor edit = context.getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE).edit();
        edit.putInt("pref_draw_size_pen", size);
        edit.apply();
    }

    public static void adjustTextSizeAlt(TextView textView, int length, int maxLength, float textSize) {
        // This uses steeper steps than adjustTextSize. With maxLength = 10 and textSize = 20: length = 11 gives 19,
        // 12 gives 17.5, 13 gives 16, and 15 gives 14.4.
        if (length > maxLength + 2) {
            textSize = (textSize - 4.0f) - (((float) (length - (maxLength + 3))) * 0.8f);
        } else if (length > maxLength + 1) {
            textSize = (textSize - 2.5f) - (((float) (length - (maxLength + 2))) * 0.7f);
        } else if (length > maxLength) {
            textSize -= 1.0f;
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
    }

    public static int getDrawSizePen(Context context) {
        return context.getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE).getInt("pref_draw_size_pen", 2);
    }

    public static void setEraserSize(Context context, int size) {
        SharedPreferences.Editor edit = context.getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE).edit();
        edit.putInt("pref_eraser_size", size);
        edit.apply();
    }

    public static int getEraserSize(Context context) {
        return context.getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE).getInt("pref_eraser_size", 1);
    }

    // Stores today's date as yyyyMMdd, or the date six days ahead when mode is 1.
    public static void setMainNoticeDate(Context context, int mode) {
        SharedPreferences.Editor edit = context.getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE).edit();
        Calendar instance = Calendar.getInstance();
        if (mode == 1) {
            // Adding rolls over month and year, so Dec 28 becomes Jan 3.
            // Because hasNewMainNotice needs today to be later than the stored date, mode = 1
            // suppresses the notice until the seventh day. Any other mode suppresses it for the rest
            // of today.
            instance.add(Calendar.DAY_OF_MONTH, 6);
        }
        String date = instance.get(Calendar.YEAR) + "";
        int month = instance.get(Calendar.MONTH) + 1;
        if (month < 10) {
            date = date + ("0" + month);
        } else {
            date = date + Integer.valueOf(month);
        }
        int day = instance.get(Calendar.DAY_OF_MONTH);
        if (day < 10) {
            date = date + ("0" + day);
        } else {
            date = date + Integer.valueOf(day);
        }
        // The yyyyMMdd string is stored as an int, which keeps date order, so hasNewMainNotice can
        // compare dates with a plain greater-than.
        edit.putInt("main_notice_date", Integer.parseInt(date));
        // commit writes synchronously, unlike the draw-size setters' apply, so the date is on disk
        // when this returns.
        edit.commit();
    }

    /**
     * Only the first call per process looks up the directory; later calls return the cached File
     * even if storage changes.
     */
    public static File getExternalDir(Context context) {
        if (externalDir == null) {
            initExternalDir(context);
        }
        return externalDir;
    }

    /**
     * Needs the smart tab app installed. A grade letter of "E" picks the e_ descriptions and any
     * other letter picks the m_ ones. The stored VIP flag then picks _1 for synthesis or _2 for
     * special. Any other flag falls back to activity_store_impossible, the same string used when
     * the app is missing.
     */
    public static int getTabDescriptionRes(Context context) {
        if (!isSmartTabInstalled(context)) {
            return R.string.activity_store_impossible;
        }
        int tabKind = -1;
        if (MemberSession.getInstance().getGradeLetter().equals("E")) {
            if (MemberSession.getInstance().getVipFlgPref(context).equals(context.getString(R.string.q_prime_tab_synthesis))) {
                tabKind = 0;
            } else if (MemberSession.getInstance().getVipFlgPref(context).equals(context.getString(R.string.q_prime_tab_special))) {
                tabKind = 1;
            }
        } else if (MemberSession.getInstance().getVipFlgPref(context).equals(context.getString(R.string.q_prime_tab_synthesis))) {
            tabKind = 2;
        } else if (MemberSession.getInstance().getVipFlgPref(context).equals(context.getString(R.string.q_prime_tab_special))) {
            tabKind = 3;
        }
        if (tabKind == 0) {
            return R.string.q_prime_tab_description_e_1;
        }
        if (tabKind == 1) {
            return R.string.q_prime_tab_description_e_2;
        }
        if (tabKind == 2) {
            return R.string.q_prime_tab_description_m_1;
        }
        if (tabKind == 3) {
            return R.string.q_prime_tab_description_m_2;
        }
        return R.string.activity_store_impossible;
    }

    public static String getAppVersion(Context context) {
        String str = "4.0.2";
        if (!TextUtils.isEmpty(str)) {
            return str;
        }
        String str2 = "1.0.0";
        try {
            str2 = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // keep the default version
        }
        return TextUtils.isEmpty(str2) ? "1.0.0" : str2;
    }

    public static boolean isHighHomeInstalled(Context context) {
        // A launch intent is null both when the package is missing and when it has no launcher
        // activity, so either case counts as not installed.
        return context.getPackageManager().getLaunchIntentForPackage("com.awesomeit.garrafen_high_home") != null;
    }

    public static boolean isSmartTabInstalled(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage("kr.co.mbest.smartlearningtab") != null;
    }

    /**
     * Compares the default display's width and height, so a square screen or a null context counts
     * as not landscape.
     */
    public static boolean isLandscape(Context context) {
        if (context != null) {
            Display defaultDisplay = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
            Point point = new Point();
            defaultDisplay.getSize(point);
            if (point.x > point.y) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasNewMainNotice(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("pref_for_qube", Context.MODE_PRIVATE);
        Calendar instance = Calendar.getInstance();
        // When no date has been stored the default 0 is below any real date, so the notice counts
        // as new on first run.
        int storedDate = sharedPreferences.getInt("main_notice_date", 0);
        String date = instance.get(Calendar.YEAR) + "";
        int month = instance.get(Calendar.MONTH) + 1;
        if (month < 10) {
            date = date + ("0" + month);
        } else {
            date = date + Integer.valueOf(month);
        }
        int day = instance.get(Calendar.DAY_OF_MONTH);
        if (day < 10) {
            date = date + ("0" + day);
        } else {
            date = date + Integer.valueOf(day);
        }
        // Today is built in the same yyyyMMdd form setMainNoticeDate writes, so the two ints
        // compare in date order.
        int today = Integer.parseInt(date);
        if (today > storedDate) {
            return true;
        }
        return false;
    }

    public static boolean isTablet(Context context) {
        if (context != null) {
            // The flag comes from a boolean resource, so resource qualifiers decide it per device
            // configuration; a null context gives false.
            return context.getResources().getBoolean(R.bool.is_tablet);
        }
        return false;
    }

    /**
     * True on screens of Android's "small" size class, where lists use a smaller text size so
     * their rows still fit.
     */
    public static boolean isSmallScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    public static void initExternalDir(Context context) {
        // Takes the first entry, the primary external storage, and replaces any cached value on
        // each call.
        externalDir = ContextCompat.getExternalFilesDirs(context, null)[0];
    }
}
