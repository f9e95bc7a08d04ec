/*
 * A text view that shows text parsing as epoch milliseconds as a formatted date in the default
 * locale, and any other text unchanged.
 */
package net.garrafen.qube.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTextView extends AppCompatTextView {
    /**
     * One formatter is shared by every instance. The pattern gives year.month.day, an AM/PM
     * marker, then 12-hour hours and minutes.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd a hh:mm", Locale.getDefault());

    public DateTextView(Context context) {
        super(context);
    }

    public DateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DateTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        try {
            // Text that Long.parseLong() rejects, such as "abc" or "12.5", falls to the catch and
            // is shown as given; null text also lands there, because toString() throws.
            long date = Long.parseLong(text.toString());
            Date dt = new Date(date);
            super.setText(dateFormat.format(dt).toString(), type);
        } catch (Exception e) {
            super.setText(text, type);
        }
    }
}
