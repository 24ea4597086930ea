/*
 * A switch layout that, after construction and the ContextSetup steps, renames its
 * R.id.switchWidget child to the platform id named switchWidget, looked up by name at runtime.
 */
package com.htc.lib1.cc.widget.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.htc.lib1.cc.R;
import com.htc.lib1.cc.util.ContextSetup;
import com.htc.lib1.cc.widget.SwitchLayout;

@Deprecated
public class DontUsePreferenceSwitch extends SwitchLayout {

    public DontUsePreferenceSwitch(Context context) {
        super(context);
        ContextSetup.prepare(context);
        ContextSetup.apply(context);
        assignChildIds();
    }

    public DontUsePreferenceSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        ContextSetup.prepare(context);
        ContextSetup.apply(context);
        assignChildIds();
    }

    private void assignChildIds() {
        View switchWidget = findViewById(R.id.switchWidget);
        // A result of 0 means the android package has no id by that name, and the child keeps
        // R.id.switchWidget.
        int stdId = getResources().getIdentifier("switchWidget", "id", "android");
        if (stdId != 0) {
            switchWidget.setId(stdId);
        }
    }
}
