/*
 * Opens a minimal PDF through the ReportPdf plugin, checks the viewer intent and the cached file,
 * then checks two inputs that must not produce a report.
 */
package com.altabex.assessment.standalone;

import static com.altabex.assessment.standalone.WebPage.assertRejects;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportPdfTest {
    @Test
    public void opensTheReportInAViewerAndRejectsNoReport() throws Exception {
        WebPage page = WebPage.open();
        byte[] pdf = "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
        // java.util.Base64 produces the standard alphabet with padding, which Android's
        // Base64.DEFAULT decoding accepts.
        String options = new JSONObject().put("data", Base64.getEncoder().encodeToString(pdf)).toString();
        assertTrue(page.call("ReportPdf", "openReport", options).getBoolean("success"));
        Intent viewer = page.started();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertTrue(viewer.getDataString().startsWith("content://com.altabex.assessment.standalone.fileprovider/"));
        assertEquals("application/pdf", viewer.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Reading the file back shows the bytes arrive unchanged under reports/report.pdf in the
        // cache.
        File report = new File(page.activity.getCacheDir(), "reports/report.pdf");
        assertArrayEquals(pdf, Files.readAllBytes(report.toPath()));

        // An empty string decodes to zero bytes and ! is not a base64 character; both reject with
        // REPORT_INVALID before the file is written.
        assertRejects("REPORT_INVALID", page.call("ReportPdf", "openReport", "{\"data\": \"\"}"));
        assertRejects("REPORT_INVALID", page.call("ReportPdf", "openReport", "{\"data\": \"not base64!\"}"));
    }
}
