/*
 * Checks that ConditionalEngine reads values out of REDIRECT_RESPONSE using the rules stored under
 * the key it is given, split by the regex separator.
 */
package com.welrenex.highlander.conditional;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ConditionalEngineTest {

    @Test
    public void eachEntryReadsItsFirstGroupOrWholeMatchAndOneNotFoundGivesNothing() {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("REDIRECT_RESPONSE", "<a href=\"http://ads.example/x\">go</a>");
        properties.put("REDIRECT_IDENTIFIERS", "AD_URL=href=\"([^\"]+)\"|LINK=<a[^>]*>|ERROR_NO_ADS=(no ad)");
        // AD_URL yields its first group, LINK has no group so yields the whole match, and
        // ERROR_NO_ADS finds no "no ad" so is absent.
        Map<String, String> values = new ConditionalEngine("REDIRECT_IDENTIFIERS", properties, "\\|").process();
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("AD_URL", "http://ads.example/x");
        expected.put("LINK", "<a href=\"http://ads.example/x\">");
        assertEquals(expected, values);
    }
}
