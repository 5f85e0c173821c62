/*
 * Checks which host the FunNetworks URL builders use: the default apps host, the apps2 host once
 * that setting is on, and the be host while the devel file exists. Each builder takes the apps2
 * flag from isUseApps2 as an argument, so the setting changes only the URLs built after it is
 * read.
 */
package com.ixtenix.funnetworks;

import static org.junit.Assert.assertTrue;

import com.ixtenix.unity.UnityHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BackendSwitchTest {
    private LoopbackBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = new LoopbackBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
        // The devel file is removed after each test so that no later test starts on the be host.
        FunNetworks.getDevelFile().delete();
    }

    @Test
    public void develFileAndApps2SettingSwitchTheHostOfTheUrlsBuilt() throws Exception {
        UnityHelper app = backend.startApp();
        assertTrue(FunNetworks.buildRateAppUrl(FunNetworks.isUseApps2(app), 5)
                .startsWith("http://apps.funnetworks.example/rest/talkingFriends/v1/rate-app/Android/?appId=" + app.getPackageName()));

        FunNetworks.setUseApps2(app, true);
        assertTrue(FunNetworks.buildRateAppUrl(FunNetworks.isUseApps2(app), 5).startsWith("http://apps2.funnetworks.example/"));
        assertTrue(FunNetworks.buildVideoGalleryUrl(app, FunNetworks.isUseApps2(app), 0).startsWith("http://apps2.funnetworks.example/"));
        // Turning apps2 off again leaves the devel file as the only reason for the be host below.
        FunNetworks.setUseApps2(app, false);

        File devel = FunNetworks.getDevelFile();
        devel.getParentFile().mkdirs();
        assertTrue(devel.createNewFile());
        assertTrue(FunNetworks.buildRateAppUrl(FunNetworks.isUseApps2(app), 5).startsWith("http://be.funnetworks.example/"));
        assertTrue(FunNetworks.getHost(app).equals("be.funnetworks.example"));
        // The grid prefix is set from the app's resource before buildRequestUrl builds a URL from
        // it.
        FunNetworks.setGridURLPrefix(app.getString(com.ixtenix.unity.R.string.funnetworks_grid_url_prefix));
        assertTrue(FunNetworks.buildRequestUrl(0, 0, false, app, false, false, null)
                .startsWith("http://be.funnetworks.example/rest/talkingFriends/v3/Android/?appname=" + app.getPackageName()));
    }
}
