package net.garrafen.qube;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import me.gujun.android.taggroup.TagGroup;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Steps the QCC post job tests share: logging in, tapping as a person does, dialogs, results. */
final class QccJobs {
    private QccJobs() {
    }

    /** Logs the member in from the program's start and returns the main screen. */
    static Activity logIn(String id) {
        return QubeHost.logIn(QubeHost.start(), id, "pass1234");
    }

    /** Taps the view once the screens' 500 ms double-tap guard has passed; follows what it starts. */
    static Activity tap(Activity screen, View view) throws InterruptedException {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) {
                throw new AssertionError("a hidden view is not there to tap: " + view);
            }
        }
        Thread.sleep(510);
        view.performClick();
        return settle(screen);
    }

    /** Follows what the screen started, lets a frame pass (layout) and follows again. */
    static Activity settle(Activity screen) {
        screen = QubeHost.follow(screen);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        return QubeHost.follow(screen);
    }

    /** Opens the QCC tab of the main screen (student tab 5, master tab 4) and returns it. */
    static Fragment qccTab(Activity main) throws InterruptedException {
        return MemberSession.getInstance().getUserType(main) == 2 ? tab(main, 3) : tab(main, 4);
    }

    /** Taps the main screen's tab button (0 to 4) and returns the tab's fragment. */
    static Fragment tab(Activity main, int index) throws InterruptedException {
        int[] buttons = {R.id.ll_btn_tab_01, R.id.ll_btn_tab_02, R.id.ll_btn_tab_03, R.id.ll_btn_tab_04, R.id.ll_btn_tab_05};
        tap(main, main.findViewById(buttons[index]));
        return ((MainActivity.TabPagerAdapter) ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter()).getItem(index);
    }

    /** The category page the QCC tab shows. */
    static View page(Fragment qcc) {
        ViewPager pager = qcc.getView().findViewById(R.id.vp_qcc_content);
        return qcc.getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem()).getView();
    }

    /** The shown texts under the view, one a line. */
    static String text(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** The list's rows as the list binds them, whether laid out or not. */
    static List<View> rows(View list) {
        List<View> out = new ArrayList<>();
        if (list instanceof RecyclerView) {
            RecyclerView.Adapter adapter = ((RecyclerView) list).getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder((RecyclerView) list, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                out.add(holder.itemView);
            }
        } else {
            Adapter adapter = ((AdapterView<?>) list).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                out.add(adapter.getView(i, null, (ViewGroup) list));
            }
        }
        return out;
    }

    /** The texts of the list's rows. */
    static String rowText(View list) {
        StringBuilder out = new StringBuilder();
        for (View row : rows(list)) {
            out.append(text(row));
        }
        return out.toString();
    }

    /** The list row that shows the text. */
    static View row(View list, String shown) {
        for (View row : rows(list)) {
            if (text(row).contains(shown)) {
                return row;
            }
        }
        throw new AssertionError("no row shows " + shown);
    }

    /** Taps the grid or list item that shows the text, as the widget reports a tap on it. */
    static Activity pick(Activity screen, View list, String shown) throws InterruptedException {
        List<View> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (text(rows.get(i)).contains(shown)) {
                Thread.sleep(510);
                ((AdapterView<?>) list).performItemClick(rows.get(i), i, i);
                return settle(screen);
            }
        }
        throw new AssertionError("no item shows " + shown);
    }

    /** Taps a button (bt_positive, bt_negative) of the dialog on top and follows. */
    static Activity answer(Activity screen, int button) throws InterruptedException {
        ShadowLooper.idleMainLooper();
        return tap(screen, ShadowDialog.getLatestDialog().findViewById(button));
    }

    /** Closes the screen with the result it set, handed to the screen that started it. */
    static Activity back(Activity child, Activity parent) {
        if (!child.isFinishing()) {
            child.finish();
        }
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        return QubeHost.follow(parent);
    }

    /** Types into the rich-text editor: its page reports the new HTML through this callback (no page script runs here). */
    static void type(View editor, String html) throws Exception {
        shadowOf((WebView) editor).getWebViewClient().shouldOverrideUrlLoading((WebView) editor, "re-callback://" + Uri.encode(html));
    }

    /** From the master's QCC tab, writes a column (title, body, one tag) up to sending; returns the write screen. */
    static Activity writeColumn(Activity main, Fragment qcc, String title, String tag) throws Exception {
        tap(main, page(qcc).findViewById(R.id.iv_qcc_write));
        Activity write = tap(main, page(qcc).findViewById(R.id.rv_qcc_write_column));
        ((EditText) write.findViewById(R.id.et_qcc_write_title)).setText(title);
        Activity editor = tap(write, write.findViewById(R.id.ll_qcc_write_content));
        type(editor.findViewById(R.id.qcc_editor), "<p>" + title + " 본문</p>");
        back(tap(editor, editor.findViewById(R.id.tv_complete)), write);
        TagGroup tags = write.findViewById(R.id.tag_group_edit);
        ((TextView) tags.getChildAt(tags.getChildCount() - 1)).setText(tag);
        tags.submitTag();
        return write;
    }

    /** The post the server holds under this title, or null. */
    static JSONObject post(String title) throws Exception {
        JSONObject posts = new JSONObject(QubeHost.server().store().dump()).getJSONObject("qcc");
        for (Iterator<String> it = posts.keys(); it.hasNext(); ) {
            JSONObject p = posts.getJSONObject(it.next());
            if (title.equals(p.getString("title"))) {
                return p;
            }
        }
        return null;
    }

    /** Opens the screen the system picks for the view intent the screen just sent (a tapped link). */
    static Activity opened(Activity from) throws Exception {
        Intent sent = shadowOf(from.getApplication()).getNextStartedActivity();
        String target = from.getPackageManager().resolveActivity(sent, 0).activityInfo.name;
        return QubeHost.launch(Class.forName(target).asSubclass(Activity.class), sent.setClassName(from, target));
    }

    /** Follows a link of a page shown in a web view, which hands it to the system. */
    static Activity link(Activity from, String url) throws Exception {
        from.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
        return opened(from);
    }

    /** A photo in the app's files, as the gallery hands it on ("file://" + path). */
    static String photo() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo" + System.nanoTime() + ".png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.YELLOW);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return "file://" + file.getPath();
    }

    /** Taps the link on the text that shows the words and opens the screen the system picks for it. */
    static Activity tapLink(View text, String words) throws Exception {
        Spanned shown = (Spanned) ((TextView) text).getText();
        for (URLSpan span : shown.getSpans(0, shown.length(), URLSpan.class)) {
            if (span.getURL().endsWith(words)) {
                span.onClick(text);
                return opened((Activity) text.getContext());
            }
        }
        throw new AssertionError("no link for " + words + " in " + shown);
    }
}
