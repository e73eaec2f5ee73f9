/*
 * Checks that a batch of custom keys and a reported exception both reach Crashlytics output, read
 * back from Robolectric's captured log for the FirebaseCrashlytics tag. get(0) fails if nothing
 * was logged under that tag.
 */
package com.fenvorio.rummyculture;

import static org.junit.Assert.assertTrue;

import com.fenvorio.rummyculture.utils.AppUtil;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {

    @Test
    public void crashlyticsGetsTheKeysAndTheException() {
        AppUtil.setCrashlyticsSuperkeysBatch(Collections.singletonMap("table", "7"));
        AppUtil.sendCrashlyticsException(new IllegalStateException("seat taken"));
        String report = ShadowLog.getLogsForTag("FirebaseCrashlytics").get(0).msg;
        assertTrue(report, report.contains("seat taken") && report.contains("table=7"));
    }
}
