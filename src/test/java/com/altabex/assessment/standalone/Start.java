/*
 * Each line is trimmed and split on whitespace into at most three parts, so the options JSON may
 * itself contain spaces; blank lines and lines with a single word give fewer than two parts and
 * are skipped.
 */
package com.altabex.assessment.standalone;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not part of the default test run: runs the app with the update server stand-in and
 * posts the calls of the file named by -Dcalls, one "plugin method {options}" a line, then prints
 * each reply and each activity that the app started.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        WebPage page = WebPage.open();
        for (String line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
            String[] call = line.trim().split("\\s+", 3);
            if (call.length < 2) {
                continue;
            }
            System.out.println("> " + line);
            // Each reply is printed wrapped as the bridge evaluates it, and a missing options part
            // defaults to {}.
            System.out.println("window.Capacitor.fromNative(" + page.call(call[0], call[1], call.length > 2 ? call[2] : "{}") + ")");
            // started returns one intent at a time and null when none is left, so this loop drains
            // every activity the call started.
            for (Intent intent = page.started(); intent != null; intent = page.started()) {
                System.out.println("started " + intent.toUri(0));
            }
        }
    }
}
