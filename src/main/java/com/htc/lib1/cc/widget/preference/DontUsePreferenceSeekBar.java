/*
 * A seek bar widget that, after its constructor and the ContextSetup steps, moves the view found
 * by R.id.seekbar onto the platform id named seekbar, resolved by name at runtime.
 */
package com.htc.lib1.cc.widget.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.htc.lib1.cc.R;
import com.htc.lib1.cc.util.ContextSetup;
import com.htc.lib1.cc.widget.HtcSeekBar;

@Deprecated
public class DontUsePreferenceSeekBar extends HtcSeekBar {

    public DontUsePreferenceSeekBar(Context context) {
        super(context);
        ContextSetup.prepare(context);
        ContextSetup.apply(context);
        assignChildIds();
    }

    public DontUsePreferenceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        ContextSetup.prepare(context);
        ContextSetup.apply(context);
        assignChildIds();
    }

    public DontUsePreferenceSeekBar(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        ContextSetup.prepare(context);
        ContextSetup.apply(context);
        assignChildIds();
    }

    private void assignChildIds() {
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The id is looked up by name rather than read from android.R.id. getIdentifier returns 0
        // when the android package has no id of that name, and in that case the view keeps
        // R.id.seekbar.
        int stdId = getResources().getIdentifier("seekbar", "id", "android");

        if (stdId != 0) {
            seekBar.setId(stdId);
        }
    }
}
