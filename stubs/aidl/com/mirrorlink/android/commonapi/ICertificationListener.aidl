// Stand-in for the MirrorLink Common API (outside code): written from CommonApiServer's use.
package com.mirrorlink.android.commonapi;

interface ICertificationListener {
    oneway void onCertificationStatusChanged();
}
