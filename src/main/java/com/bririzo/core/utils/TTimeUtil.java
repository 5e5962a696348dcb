package com.bririzo.core.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TTimeUtil {

    /**
     * The current time as a PDF date string, e.g. "D:20240131142530+01'00'".
     */
    public static String getCurrentDate() {
        String date = new SimpleDateFormat("yyyyMMddHHmmssZ", Locale.US).format(new Date());
        // "+0100" -> "+01'00'"
        return "D:" + date.substring(0, 17) + "'" + date.substring(17) + "'";
    }
}
