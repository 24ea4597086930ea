/*
 * A color icon layout that runs the ContextSetup steps on its context after construction. It then
 * gives the child at index 1 the framework icon id, so lookups by android.R.id.icon reach it.
 */
package com.htc.lib1.cc.widget.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.htc.lib1.cc.util.ContextSetup;
import com.htc.lib1.cc.widget.ColorIconLayout;

@Deprecated
public class DontUsePreferenceColorIcon extends ColorIconLayout {

    public DontUsePreferenceColorIcon(Context context) {
        super(context);
        ContextSetup.prepare(context);
        ContextSetup.apply(context);
        assignChildIds();
    }

    @SuppressWarnings("unused")
    public DontUsePreferenceColorIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        ContextSetup.prepare(context);
        ContextSetup.apply(context);
        assignChildIds();
    }

    @SuppressWarnings("unused")
    public DontUsePreferenceColorIcon(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        ContextSetup.prepare(context);
        ContextSetup.apply(context);
        assignChildIds();
    }

    /**
     * Index 1 must hold an ImageView. If the layout has fewer than two children, getChildAt yields
     * null and the id stays as it was.
     */
    private void assignChildIds() {
        // Give the icon child the framework id.
        ImageView icon = (ImageView) getChildAt(1);

        if (icon != null) {
            icon.setId(android.R.id.icon);
        }
    }
}
