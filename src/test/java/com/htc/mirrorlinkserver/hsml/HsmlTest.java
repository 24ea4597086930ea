/*
 * Checks, over a live session, that the head unit's application list carries the HSML entry and
 * that launching that entry returns an HSML URI and sets the server's version to 0.8. The phone
 * field starts the session and the @After method stops it.
 */
package com.htc.mirrorlinkserver.hsml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.htc.mirrorlinkserver.HeadUnit;
import com.htc.mirrorlinkserver.MirrorLinkStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HSML: its entry in the head unit's app list, and launching it. */
@RunWith(RobolectricTestRunner.class)
public class HsmlTest {
    private final MirrorLinkStart phone = new MirrorLinkStart();

    @After
    public void linkDown() {
        phone.stop();
    }

    @Test
    public void launchingTheHsmlEntrySwitchesHsmlTo08() throws Exception {
        HeadUnit headUnit = new HeadUnit(phone.startSession());
        String appList = HeadUnit.value(headUnit.soap("TmApplicationServer", "GetApplicationList",
                "AppListingFilter", "", "ProfileID", "0"), "AppListing");
        // Matched as one literal string, so the element order inside the entry must stay exactly
        // as written here.
        assertTrue(appList, appList.contains("<app><appID>0x80000005</appID><name>HsmlServer</name>"
                + "<allowedProfileIDs>0</allowedProfileIDs><remotingInfo><protocolID>HTC-HSML</protocolID>"));

        // The version is that of a fresh app process: HSML is off until launched.
        HsmlServer.getInstance().setVersion(0, 0);
        // The version was just reset to 0.0, so an AppURI of 0.8 and the check below show that the
        // launch itself sets it.
        assertEquals("HTC-HSML://0.8", HeadUnit.value(headUnit.soap("TmApplicationServer", "LaunchApplication",
                "AppID", "0x80000005", "ProfileID", "0"), "AppURI"));
        assertTrue(HsmlServer.getInstance().matchesVersion(0, 8));
    }
}
