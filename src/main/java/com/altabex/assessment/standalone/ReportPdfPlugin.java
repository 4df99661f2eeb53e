/*
 * Exposes to the web page, as plugin ReportPdf, one call that writes a base64-encoded PDF into the
 * app cache and opens it in whatever activity handles PDFs, through a content URI from the app's
 * FileProvider. Decoding comes first, and a result of zero bytes rejects with REPORT_INVALID
 * before any file is touched. Any later failure, from making the folder to starting the viewer,
 * rejects with REPORT_OPEN_FAILED, and success resolves with no data.
 */
package com.altabex.assessment.standalone;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@CapacitorPlugin(name = "ReportPdf")
public class ReportPdfPlugin extends Plugin {
    /** Shows a report's PDF, sent base64-encoded by the page, in a PDF viewer. */
    @PluginMethod
    public void openReport(PluginCall call) {
        byte[] bytes;
        try {
            bytes = Base64.decode(call.getString("data"), Base64.DEFAULT);
        } catch (RuntimeException error) {
            // A missing value, or characters outside base64.
            bytes = new byte[0];
        }
        if (bytes.length == 0) {
            call.reject("REPORT_INVALID");
            return;
        }
        try {
            File directory = new File(getContext().getCacheDir(), "reports");
            // isDirectory is tested first because mkdirs returns false for a folder that already
            // exists, which would otherwise fail every call after the first.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("REPORT_OPEN_FAILED");
            }
            // One fixed name, so each report replaces the last one.
            File file = new File(directory, "report.pdf");
            try (var output = new FileOutputStream(file)) {
                output.write(bytes);
            }
            // The authority must match the FileProvider declared for this package.
            Uri uri = FileProvider.getUriForFile(
                getContext(), getContext().getPackageName() + ".fileprovider", file
            );
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            // Lets the viewer read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // With no activity for PDFs this throws, and the catch below turns that into
            // REPORT_OPEN_FAILED.
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception error) {
            call.reject("REPORT_OPEN_FAILED");
        }
    }
}
