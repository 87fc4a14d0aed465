package com.nornelin.english;

import com.nornelin.stubserver.StubServer;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the stub server before the first test and points Util's host settings (nornelin.api,
 * nornelin.site, nornelin.media) at it, so Util reads them in every Robolectric sandbox.
 * Registered as a surefire listener in pom.xml.
 */
public class StubServerRunListener extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        StubServer.startForTests();
    }
}
