/*
 * A two-line list item that renames its second and third children to Android's title and summary
 * ids, so lookups by those framework ids reach them. Every constructor runs in the same order: the
 * super constructor, then ContextSetup.prepare, then ContextSetup.apply, then the id pass.
 */
package com.htc.lib1.cc.widget.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.htc.lib1.cc.util.ContextSetup;
import com.htc.lib1.cc.widget.HtcListItem2LineText;

@Deprecated
public class DontUsePreference2LineText extends HtcListItem2LineText {

    public DontUsePreference2LineText(Context context) {
        super(context);
        ContextSetup.prepare(context);
        ContextSetup.apply(context);
        assignChildIds();
    }

    public DontUsePreference2LineText(Context context, int layoutId) {
        super(context, layoutId);
        ContextSetup.prepare(context);
        ContextSetup.apply(context);
        assignChildIds();
    }

    public DontUsePreference2LineText(Context context, AttributeSet attrs) {
        super(context, attrs);
        ContextSetup.prepare(context);
        ContextSetup.apply(context);
        assignChildIds();
    }

    public DontUsePreference2LineText(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        ContextSetup.prepare(context);
        ContextSetup.apply(context);
        assignChildIds();
    }

    /**
     * The parent layout must place the title at child index 1 and the summary at index 2.
     * getChildAt returns null past the last child, so a shorter layout leaves those ids unset. A
     * child of another type at either index fails the cast.
     */
    private void assignChildIds() {
        // Give the title and summary children the framework ids.
        TextView title = (TextView) getChildAt(1);

        if (title != null) {
            title.setId(android.R.id.title);
        }

        TextView summary = (TextView) getChildAt(2);

        if (summary != null) {
            summary.setId(android.R.id.summary);
        }
    }
}
