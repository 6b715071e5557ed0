package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Text view of a post that highlights parts of its text in blue, as the post editor shows
 * mentions. Mode 0 shows plain text, mode 2 highlights web addresses and mode 5 highlights every
 * word of the custom pattern (the mentioned names). The mode applies to the next setText.
 */
public class MelvovioTextView extends AppCompatTextView {

    private static final int MODE_URL = 2;
    private static final int MODE_CUSTOM = 5;

    private int mode;
    private List<String> customPattern = new ArrayList<>();

    public MelvovioTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setModeType(int mode) {
        this.mode = mode;
    }

    public void setCustomPattern(ArrayList<String> customPattern) {
        this.customPattern = customPattern;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (text == null || (mode != MODE_URL && mode != MODE_CUSTOM)) {
            super.setText(text, type);
            return;
        }
        Spannable spannable = new SpannableString(text);
        String plain = text.toString();
        if (mode == MODE_URL) {
            Matcher matcher = Patterns.WEB_URL.matcher(plain);
            while (matcher.find()) {
                highlight(spannable, matcher.start(), matcher.end());
            }
        } else {
            for (String word : customPattern) {
                if (word.isEmpty()) continue;
                for (int start = plain.indexOf(word); start >= 0; start = plain.indexOf(word, start + word.length())) {
                    highlight(spannable, start, start + word.length());
                }
            }
        }
        super.setText(spannable, BufferType.SPANNABLE);
    }

    private void highlight(Spannable spannable, int start, int end) {
        spannable.setSpan(new ForegroundColorSpan(Color.BLUE), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
