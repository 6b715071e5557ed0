package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;

import com.linkedin.android.spyglass.ui.MentionsEditText;

/**
 * The post editor: an edit text in which "@" mentions of registrants become single tokens.
 */
public class MelvovioEditText extends MentionsEditText {

    public MelvovioEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
