package com.welrenex.android.configuration;

import static org.junit.Assert.assertEquals;

import com.welrenex.highlander.regex.StaticRegularExpressions;
import com.welrenex.highlander.utils.TrackingURLs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PropertyStatesTest {

    @Test
    public void listenersGetTheCurrentStatesThenEachChange() {
        PropertyStates states = new PropertyStates(Collections.singletonMap("VIDEO_STARTED", "false"));
        List<String> heard = new ArrayList<String>();
        states.addListener((property, newState, previousState) -> heard.add(property + ":" + newState + "<-" + previousState));
        states.update("VIDEO_STARTED", "true");
        states.update("ON_DISMISSED", "true");
        assertEquals(Arrays.asList("VIDEO_STARTED:false<-null", "VIDEO_STARTED:true<-false", "ON_DISMISSED:true<-null"), heard);
        assertEquals("true", states.getProperty("VIDEO_STARTED"));
    }

    @Test
    public void trackingUrlsAndPropertyValuesAreFilledIn() {
        Map<String, String> props = new HashMap<String, String>();
        props.put(TrackingURLs.IMP_URL, "http:\\/\\/t.example\\/imp");
        props.put(TrackingURLs.IMP_URL3, "http://t.example/imp3");
        props.put(TrackingURLs.CLICK_URL2, "http://t.example/click2");
        TrackingURLs urls = new TrackingURLs(props);
        assertEquals(Arrays.asList("http://t.example/imp", "http://t.example/imp3"), urls.getImpUrls());
        assertEquals(Collections.singletonList("http://t.example/click2"), urls.getClickUrls());

        Map<String, String> values = new HashMap<String, String>();
        values.put("CACHEBUSTER", "$12");
        values.put("UA", "a\\b");
        values.put("MISSING", null);
        assertEquals("http://ad.example/?cb=$12&ua=a\\b&m=${MISSING}&o=${OTHER}",
                StaticRegularExpressions.replacePropertyValues(
                        "http://ad.example/?cb=${CACHEBUSTER}&ua=${UA}&m=${MISSING}&o=${OTHER}", values));
    }
}
