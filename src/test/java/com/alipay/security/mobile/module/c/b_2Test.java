/*
 * Fills a temporary folder with dated .log files plus one named for today, runs c over a b_2 built
 * with that folder and a sender lambda, then checks what was sent and which files remain. The
 * first run expects exactly one JSON record, with type "id" and an error field holding the
 * contents of the newest past file, 20200103.log, and only today's file left.
 */
package com.alipay.security.mobile.module.c;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class b_2Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private void write(String... names) throws Exception {
        for (String name : names) {
            try (FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), name))) {
                // Each file holds "log " plus its name, so the error field shows which file was
                // sent.
                out.write(("log " + name).getBytes("UTF-8"));
            }
        }
    }

    private HashSet<String> left() {
        return new HashSet<>(Arrays.asList(tmp.getRoot().list()));
    }

    @Test
    public void uploadsNewestPastLogAndPrunes() throws Exception {
        // Today's file name comes from the current date, so it never matches one of the fixed past
        // names.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log";
        String dir = tmp.getRoot().getPath();
        write("20200101.log", "20200102.log", "20200103.log", today);
        List<String> sent = new ArrayList<>();
        new c(new b_2(dir, json -> sent.add(json))).run();

        JSONObject record = new JSONObject(sent.get(0));
        assertEquals(1, sent.size());
        assertEquals("id", record.getString("type"));
        assertEquals("log 20200103.log", record.getString("error"));
        assertEquals(new HashSet<>(Arrays.asList(today)), left());

        write("20200104.log", "20200105.log");
        // With a sender that returns false, the test expects 20200104.log removed while
        // 20200105.log and today's file stay.
        new c(new b_2(dir, json -> false)).run();
        assertEquals(new HashSet<>(Arrays.asList("20200105.log", today)), left());
    }
}
