package com.htc.mirrorlinkserver;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    @Test
    public void appResourcesResolveByName() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.htc.mirrorlinkserver", context.getPackageName());
        int id = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
        assertEquals(R.string.app_name, id);
        assertEquals("MirrorLink Server", context.getString(id));
    }
}
