/*
 * Shows a configurable dialog fragment. Builder puts the button labels, title, message, cancel
 * flag and a ButtonCallback into an arguments Bundle. build() attaches that Bundle, and show()
 * adds the fragment in a transaction, sending any failure to Crashlytics instead of throwing.
 * onCreate() copies each key that is present into a field and retains the instance; onCreateView()
 * sizes the window and calls bindViews(). bindViews() hides the parts that have no text, wires the
 * buttons through setupButton() and fills the list. setAdapter() has to be called before the view
 * is created, or no list section is shown.
 */
package net.garrafen.qube.player.m;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import net.garrafen.qube.R;
import net.garrafen.qube.player.n.StringUtils;

/**
 * Dialog fragment built from arguments read in onCreate(). It shows a title, a subtitle, a plain
 * or HTML message, up to two buttons and an optional list, or a custom layout in place of the text
 * parts.
 */
public class DefaultDialog extends DialogFragment {
    /**
     * Read from "left_Button" and "right_Button"; a button whose label is empty is hidden by
     * bindViews() and gets no click listener.
     */
    private String leftButtonText;
    private String rightButtonText;
    private String title;
    private String subtitle;
    /**
     * When both message and htmlMessage are set, message is shown and htmlMessage is ignored.
     */
    private String message;
    private String htmlMessage;

    /**
     * When true, the right button runs only its callback and leaves dismiss() to the caller.
     */
    private boolean userProgressBar;

    /**
     * Assigned only in setupButton(), so a button whose label was empty leaves its field null.
     */
    private Button rightButton;
    private Button leftButton;

    /**
     * onCancel() forwards to this listener only when it is non-null.
     */
    private DialogInterface.OnCancelListener cancelListener;
    private ButtonCallback buttonCallback;

    private CircularProgressBar progressBar;

    private ListView listView;

    private ListCallback listCallback;
    private DialogListAdapter adapter;

    private View customView;

    /**
     * Declares no methods; ButtonCallback implements it.
     */
    public interface DialogListener {
    }

    /**
     * When set, this receives list row taps in place of the adapter's onItemClick(); it is read
     * from the "list_callback" argument.
     */
    public interface ListCallback {
        void onItemClick(DefaultDialog dialog, View view, int position, long id);
    }

    /**
     * Both handlers do nothing by default, so a subclass overrides only the side it needs; the
     * dialog passes itself so the handler can reach it.
     */
    public static class ButtonCallback implements DialogListener, Parcelable {

        public ButtonCallback() {
        }

        public void onRightClick(DefaultDialog dialog) {
        }

        public void onLeftClick(DefaultDialog dialog) {
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        /**
         * Reads nothing, matching writeToParcel(), so an instance built by CREATOR is a plain
         * ButtonCallback with empty handlers.
         */
        protected ButtonCallback(Parcel in) {
        }

        public static final Creator<ButtonCallback> CREATOR = new Creator<ButtonCallback>() {
            @Override
            public ButtonCallback createFromParcel(Parcel in) {
                return new ButtonCallback(in);
            }

            @Override
            public ButtonCallback[] newArray(int size) {
                return new ButtonCallback[size];
            }
        };
    }

    /**
     * Both are true unless the "cancelable" or "cancel_outside" argument overrides them.
     */
    private boolean cancelable = true;
    private boolean cancelOutside = true;

    /**
     * -1 means no custom layout. Any other value is inflated in place of the title, subtitle and
     * message.
     */
    private int layoutId = -1;

    /**
     * Target 1 wires the left button and 2 the right; any other value throws
     * IllegalArgumentException. The found button is stored in its field, and the callback may be
     * null.
     */
    private void setupButton(final int target, View v, final ButtonCallback callback) {

        switch (target) {
            case 1:
                leftButton = v.findViewById(R.id.btnLeft);
                leftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            callback.onLeftClick(DefaultDialog.this);
                        }
                        // The left button always reaches dismiss(), after the callback.
                        dismiss();
                    }
                });
                break;
            case 2:
                rightButton = v.findViewById(R.id.btnRight);

                rightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            callback.onRightClick(DefaultDialog.this);
                        }
                        // With userProgressBar set, dismiss() is skipped here.
                        if(!userProgressBar){
                            dismiss();

                        }
                    }
                });
                break;
            default:
                throw new IllegalArgumentException("Button does not exist");
        }
    }

    /**
     * The three flags record whether the title, subtitle and button row are shown; the list
     * section uses them at the end to decide which separator lines appear.
     */
    private void bindViews(View rootView) {
        boolean shouldTitleVisible;
        boolean shouldAddLineVisible;
        boolean shouldBottomLineVisible;

        // The progress bar always starts hidden.
        progressBar = (CircularProgressBar) rootView.findViewById(R.id.material_progress_bar);
        progressBar.setVisibility(View.GONE);
        shouldBottomLineVisible = false;

        View buttonLayout = rootView.findViewById(R.id.layout_buttons);

        // With a custom layout both title flags are false, so the list's top line stays hidden in
        // this path.
        if (layoutId != -1) {
            shouldTitleVisible = shouldAddLineVisible = false;

            // Inflated without a parent, so the root's layout_ attributes from the XML are not
            // applied.
            customView = getActivity().getLayoutInflater().inflate(layoutId, null, false);
            LinearLayout layoutCustoms = (LinearLayout) rootView.findViewById(R.id.layoutCustomPanel);
            // Cleared first so the panel holds only the custom view.
            layoutCustoms.removeAllViews();
            layoutCustoms.addView(customView);

        } else {
            TextView txtTitle = (TextView) rootView.findViewById(R.id.txt_title);
            if (StringUtils.isNotEmpty(title)) {
                shouldTitleVisible = true;
                txtTitle.setText(title);
            } else {
                shouldTitleVisible = false;
                txtTitle.setVisibility(View.GONE);
            }

            final TextView txtSubtitle = (TextView) rootView.findViewById(R.id.txt_sub_title);
            if (StringUtils.isNotEmpty(subtitle)) {
                shouldAddLineVisible = true;
                txtSubtitle.setText(subtitle);
                txtSubtitle.setVisibility(View.VISIBLE);
            } else {
                txtSubtitle.setVisibility(View.GONE);
                shouldAddLineVisible = false;
            }

            TextView txtMessage = (TextView) rootView.findViewById(R.id.txtContent);
            // message is checked first; htmlMessage is used only when message is empty. With both
            // empty, the message TextView is hidden.
            if (StringUtils.isNotEmpty(message)) {
                txtMessage.setText(message);
            } else {
                if (StringUtils.isNotEmpty(htmlMessage)) {
                    Spanned sp = Html.fromHtml(htmlMessage);
                    txtMessage.setText(sp);
                } else {
                    txtMessage.setVisibility(View.GONE);
                }
            }

            // The header is hidden only when the title and subtitle are both absent; a subtitle on
            // its own keeps it visible.
            if (!shouldTitleVisible && !shouldAddLineVisible) {
                View topLayout = rootView.findViewById(R.id.layout_top_title);
                topLayout.setVisibility(View.GONE);
            }
        }

        // The label is set before setupButton() attaches the click handling.
        if (StringUtils.isNotEmpty(leftButtonText)) {
            shouldBottomLineVisible = true;
            Button btnLeft = (Button) rootView.findViewById(R.id.btnLeft);
            btnLeft.setText(leftButtonText);
            setupButton(1, rootView, buttonCallback);
        } else {
            Button btnLeft = ((Button) rootView.findViewById(R.id.btnLeft));
            btnLeft.setVisibility(View.GONE);
        }

        if (StringUtils.isNotEmpty(rightButtonText)) {
            shouldBottomLineVisible = true;
            Button btnRight = (Button) rootView.findViewById(R.id.btnRight);
            btnRight.setText(rightButtonText);
            setupButton(2, rootView, buttonCallback);
        } else {
            Button btnRight = ((Button) rootView.findViewById(R.id.btnRight));
            btnRight.setVisibility(View.GONE);
        }

        // The whole button area is hidden when neither label was given.
        if (!shouldBottomLineVisible) {
            View vButtSection = rootView.findViewById(R.id.rlButtonArea);
            vButtSection.setVisibility(View.GONE);
        }
        // The list section appears only when setAdapter() supplied an adapter.
        if (adapter != null) {
            View layout = rootView.findViewById(R.id.content_listview_layout);
            layout.setVisibility(View.VISIBLE);
            // The top separator shows when the title or subtitle is visible; the bottom one shows
            // when at least one button is visible.
            if (shouldTitleVisible || shouldAddLineVisible) {
                View topLine = rootView.findViewById(R.id.listview_top_line);
                topLine.setVisibility(View.VISIBLE);
            }
            if (shouldBottomLineVisible) {
                View bottomLine = rootView.findViewById(R.id.listview_bottom_line);
                bottomLine.setVisibility(View.VISIBLE);
            }

            listView = rootView.findViewById(R.id.contentListView);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A ListCallback takes precedence; without one, the tap goes to
                    // adapter.onItemClick() with the row position.
                    if (listCallback != null)
                        listCallback.onItemClick(DefaultDialog.this, view, position, id);
                    else {
                        adapter.onItemClick(position);
                    }
                }
            });

            // The list height is estimated from the first row only. The code calls getView(0) and
            // takes its measured height for every row.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            Display display = getDialog().getWindow().getWindowManager().getDefaultDisplay();
            display.getMetrics(displayMetrics);
            int heightPixels = displayMetrics.heightPixels;
            View viewList = adapter.getView(0, null, listView);
            // Passing 0 for both specs measures the row with no size limit.
            viewList.measure(0, 0);

            // Example: rows of 100 px, 5 rows and 2 px dividers give 500 + 4 * 2 = 508.
            int measureHeight = (viewList.getMeasuredHeight() * adapter.getCount()) + (listView.getDividerHeight() * (adapter.getCount() - 1));

            // The list may take up to 70% of the screen height; on a 2000 px screen that is 1400
            // px.
            double maxListHeight = heightPixels * 0.7;
            int defaultHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.p_300);
            int marginHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.p_120);

            ViewGroup.LayoutParams listViewParams = listView.getLayoutParams();
            // The list keeps its measured height unless that height plus the p_120 margin passes
            // the 70% limit. In that case it takes the fixed p_300 height and scrolls within it.
            listViewParams.height = (measureHeight + marginHeight > (int) maxListHeight) ?
                    defaultHeight : measureHeight;

            listView.setLayoutParams(listViewParams);
            listView.requestLayout();

        }
    }

    /**
     * Gives the dialog the list it shows below its texts; set before show. A row tap goes to the
     * adapter's onItemClick unless a ListCallback was given.
     */
    public void setAdapter(DialogListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onDestroyView() {
        // getDialog() is checked for null before its dismiss message is cleared, and only while
        // getRetainInstance() holds.
        if ((getDialog() != null) && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        // requestFeature() has to run before the dialog's content is set, which DialogFragment
        // does after onCreateView() returns.
        Window window = getDialog().getWindow();
        if (window != null) {
            rootView = inflater.inflate(R.layout.fragment_dialog_default, null);
            window.requestFeature(Window.FEATURE_NO_TITLE);
            WindowManager.LayoutParams params = window.getAttributes();
            // The width is fixed from dialog_frame_width, and the height wraps the content.
            params.width = getResources().getDimensionPixelSize(R.dimen.dialog_frame_width);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);

        } else {
            rootView = inflater.inflate(R.layout.fragment_dialog_default, null);
        }

        bindViews(rootView);

        // Both flags come from onCreate() and default to true.
        setCancelable(cancelable);
        getDialog().setCanceledOnTouchOutside(cancelOutside);

        return rootView;
    }

    /**
     * Each field takes its argument only when the key is present; otherwise it keeps its default,
     * such as layoutId -1 or true for both cancel flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            leftButtonText = getArguments().containsKey("left_Button") ? getArguments().getString("left_Button") : leftButtonText;
            rightButtonText = getArguments().containsKey("right_Button") ? getArguments().getString("right_Button") : rightButtonText;
            title = getArguments().containsKey("title") ? getArguments().getString("title") : title;
            subtitle = getArguments().containsKey("subtitle") ? getArguments().getString("subtitle") : subtitle;
            message = getArguments().containsKey("message") ? getArguments().getString("message") : message;
            htmlMessage = getArguments().containsKey("html_message") ? getArguments().getString("html_message") : htmlMessage;
            layoutId = getArguments().containsKey("linear_layout_id") ? getArguments().getInt("linear_layout_id") : layoutId;
            cancelable = getArguments().containsKey("cancelable") ? getArguments().getBoolean("cancelable") : cancelable;
            cancelOutside = getArguments().containsKey("cancel_outside") ? getArguments().getBoolean("cancel_outside") : cancelOutside;
            // The ButtonCallback arrives through the Bundle as a Parcelable.
            buttonCallback = getArguments().containsKey("button_callback") ? (ButtonCallback) getArguments().getParcelable("button_callback") : buttonCallback;
            listCallback = getArguments().containsKey("list_callback") ? (ListCallback) getArguments().getParcelable("list_callback") : listCallback;
            userProgressBar = getArguments().containsKey("user_progressbar") ? getArguments().getBoolean("user_progressbar") : userProgressBar;
        }
        // With the instance retained, fields set directly, such as the adapter, survive the
        // activity being recreated.
        setRetainInstance(true);
    }

    /**
     * Collects arguments for the keys that onCreate() reads; keys without a setter here keep their
     * field defaults.
     */
    public static class Builder {

        private final Bundle arguments = new Bundle();

        public Builder setLeftButton(String left_Button) {
            arguments.putString("left_Button", left_Button);
            return this;
        }

        public Builder setButtonCallback(ButtonCallback callback) {
            arguments.putParcelable("button_callback", callback);

            return this;
        }

        public Builder setTitle(String title) {
            arguments.putString("title", title);
            return this;
        }

        public Builder setMessage(String message) {
            arguments.putString("message", message);
            return this;
        }

        public Builder setRightButton(String right_Button) {
            arguments.putString("right_Button", right_Button);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            arguments.putBoolean("cancelable", cancelable);
            return this;
        }


        public DefaultDialog build() {
            DefaultDialog dialog = new DefaultDialog();
            dialog.setArguments(arguments);
            return dialog;
        }

        /**
         * commitAllowingStateLoss() lets the dialog be added even after the activity has saved its
         * state. On failure, a new exception carrying only the original message is recorded; an
         * IllegalStateException keeps its type and anything else becomes a plain Exception.
         * Nothing is rethrown to the caller.
         */
        public void show(FragmentManager fragmentManager, String tag) {
            try {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(build(), tag);
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                if (e instanceof IllegalStateException) {
                    FirebaseCrashlytics.getInstance().recordException(new IllegalStateException(e.getMessage()));
                } else {
                    FirebaseCrashlytics.getInstance().recordException(new Exception(e.getMessage()));
                }
            }
        }

    }

    /**
     * Forwards the cancel only when a listener was set; otherwise nothing happens.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }
}
