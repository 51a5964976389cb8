/*
 * Uploads and prunes daily log files in one directory. a() starts a thread whose task calls the
 * private b(). That method sorts the file names, uploads the newest finished log wrapped as JSON
 * through the uploader, and deletes older files. A file named after today's date is kept because
 * it is still being written.
 */
package com.alipay.security.mobile.module.c;

import com.alipay.security.mobile.module.http.v2.a_2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class b_2 {
    /**
     * The directory and the uploader are both set once in the constructor.
     */
    private File a = null;
    private a_2 b = null;

    public b_2(String rootPath, a_2 uploader)  {
        this.a = new File(rootPath);
        this.b = uploader;
    }
    
    // Wraps the given text in a JSON error record.
    private static String a(String info){
        JSONObject errorJsonObj = new JSONObject();
        try {
            errorJsonObj.put("type","id");
            errorJsonObj.put("error",info);
        } catch (Exception e) {
            // If building the JSON fails, the caller uploads an empty string.
            return "";
        }
        return errorJsonObj.toString();
    }

    public static void a(b_2 clean) throws JSONException {
        clean.b();
    }
    
    private synchronized void b() throws JSONException {
        if (a == null) {
            return;
        }
        
        if ((!a.exists()) || (!a.isDirectory()) || (a.list().length == 0)) {
            return;
        }

        ArrayList<String> ordefiles = new ArrayList<String>();
        String[] files = a.list();
        for (String file : files) {
            ordefiles.add(file);
        }

        // Sorting by name puts yyyyMMdd-named logs in date order, so the last entry is the newest.
        Collections.sort(ordefiles);
        String lastDay = ordefiles.get(ordefiles.size() - 1);

        // notDeleteCount counts how many of the newest sorted files survive. For example, with
        // five files, the newest being today's and the upload failing, it reaches 2 and only the
        // first three files are deleted.
        int notDeleteCount = 0;
        int ordefilesSize = ordefiles.size();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        Date now = Calendar.getInstance().getTime();
        // Today's log is still being written: keep it and upload the previous one instead.
        if (lastDay.equals(formatter.format(now) + ".log")) {
            // If today's file is the only one, nothing is uploaded or deleted.
            if (ordefiles.size() < 2) {
                return;
            }
            notDeleteCount++;
            lastDay = ordefiles.get(ordefiles.size() - 2);
        }
        String response = com.alipay.security.mobile.module.a.b_2.a(a.getAbsolutePath(), lastDay);
        String json = b_2.a(response);
        // A failed upload keeps the chosen file for a later run. After a successful upload that
        // file is deleted along with the older ones.
        if (!this.b.a(json)) {
            notDeleteCount++;
        }

        for (int i = 0; i < ordefilesSize - notDeleteCount; i++) {
            String day = ordefiles.get(i);
            (new File(a, day)).delete();
        }
    }

    public final void a() {
        new Thread(new c(this)).start();
    }
}
