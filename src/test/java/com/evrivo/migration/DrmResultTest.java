/*
 * Checks that DrmResult.parse reads back the answers built by buildLicensedUri and buildErrorUri.
 * A licence answer keeps its true or false flag, and an error answer or an unrecognized kind never
 * comes out licensed.
 */
package com.evrivo.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrmResultTest {

    @Test
    public void licenceAnswerRoundTrips() {
        assertTrue(DrmResult.parse("result_ok", DrmResult.buildLicensedUri(true)).licensed);
        assertFalse(DrmResult.parse("result_ok", DrmResult.buildLicensedUri(false)).licensed);
    }

    @Test
    public void errorAnswersAreNeverLicensed() {
        DrmResult timeout = DrmResult.parse("result_error", DrmResult.buildErrorUri(32001));
        assertFalse(timeout.licensed);
        DrmResult unknown = DrmResult.parse("result_error", DrmResult.buildErrorUri(7));
        assertFalse(unknown.licensed);
        // A licensed URI given under a kind other than result_ok still parses as unlicensed, so
        // the result depends on the kind passed as well as on the URI.
        assertFalse(DrmResult.parse("something", DrmResult.buildLicensedUri(true)).licensed);
    }
}
