/*
 * Both constructors force single-line display with a trailing ellipsis, so layouts need not set
 * these attributes. The one-argument constructor delegates with null attributes. Later calls to
 * setSingleLine or setEllipsize can still change this.
 */
package com.alvonia.insight.performancelibrary.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that keeps its text on one line and ends it with an ellipsis where it is too long.
 */
public class SingleLineTextView extends AppCompatTextView {

    public SingleLineTextView(Context context) {
        this(context, null);
    }

    public SingleLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
