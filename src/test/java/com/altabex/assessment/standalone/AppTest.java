/*
 * Starts the app through WebPage and checks that both plugins are registered on the bridge and
 * that getInstalledVersion answers this package name, version code 8, version name 1.7 and the
 * expected update origin.
 */
package com.altabex.assessment.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startsWithItsPluginsAndAnswersTheInstalledVersion() throws Exception {
        WebPage page = WebPage.open();
        assertNotNull(page.activity.getBridge().getPlugin("AppUpdate"));
        assertNotNull(page.activity.getBridge().getPlugin("ReportPdf"));

        JSONObject data = page.call("AppUpdate", "getInstalledVersion", "{}").getJSONObject("data");
        assertEquals("com.altabex.assessment.standalone", data.getString("appId"));
        assertEquals(8, data.getInt("versionCode"));
        assertEquals("1.7", data.getString("versionName"));
        assertEquals("https://app-updates.example", data.getString("updateOrigin"));
    }
}
