/*
 * A separator layout that assigns Android's title id to its first child, so lookups by
 * android.R.id.title reach it. Every constructor, including those that take a layout resource and
 * a text view id, runs the super constructor, then ContextSetup.prepare and ContextSetup.apply,
 * then the id pass.
 */
package com.htc.lib1.cc.widget.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.htc.lib1.cc.util.ContextSetup;
import com.htc.lib1.cc.widget.SeparatorLayout;

@Deprecated
public class DontUsePreferenceSeparator extends SeparatorLayout {

    public DontUsePreferenceSeparator(Context context) {
        super(context);
        ContextSetup.prepare(context);
        ContextSetup.apply(context);
        assignChildIds();
    }

    public DontUsePreferenceSeparator(Context context, int layoutId) {
        super(context, layoutId);
        ContextSetup.prepare(context);
        ContextSetup.apply(context);
        assignChildIds();
    }

    public DontUsePreferenceSeparator(Context context, int layoutId, int layoutTextViewId) {
        super(context, layoutId, layoutTextViewId);
        ContextSetup.prepare(context);
        ContextSetup.apply(context);
        assignChildIds();
    }

    public DontUsePreferenceSeparator(Context context, AttributeSet attrs) {
        super(context, attrs);
        ContextSetup.prepare(context);
        ContextSetup.apply(context);
        assignChildIds();
    }

    public DontUsePreferenceSeparator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ContextSetup.prepare(context);
        ContextSetup.apply(context);
        assignChildIds();
    }

    /**
     * Here the title sits at child index 0, unlike the two-line item. An empty layout yields null
     * from getChildAt and nothing is renamed. A first child that is not a TextView fails the cast.
     */
    private void assignChildIds() {
        // Give the title child the framework id.
        TextView title = (TextView) getChildAt(0);

        if (title != null) {
            title.setId(android.R.id.title);
        }
    }
}
