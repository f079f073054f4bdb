// Stand-in for the Polyv SDK's com.easefun.polyvsdk.SDKUtil (not served by any registry), with the
// helpers IjkUtil calls.
package com.easefun.polyvsdk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SDKUtil {

    // The whole file as UTF-8 text, null if it cannot be read.
    public static String getFile2String(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    // The video id a segment belongs to: the start of its file name up to the first "_",
    // e.g. "/abc_1_0.ts" gives "abc".
    public static String getVpidFromTsUrl(String tsUrl) {
        String name = tsUrl.substring(tsUrl.lastIndexOf('/') + 1);
        int i = name.indexOf('_');
        return i < 0 ? name : name.substring(0, i);
    }

    // Lower-case hex MD5 of the UTF-8 bytes.
    public static String MD5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // Message and stack trace, cut to maxLength characters unless maxLength is negative.
    public static String getExceptionFullMessage(Throwable e, int maxLength) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        String s = sw.toString();
        return maxLength >= 0 && s.length() > maxLength ? s.substring(0, maxLength) : s;
    }
}
