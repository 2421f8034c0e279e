/*
 * Wraps resource lookup for the activity; when the name array comes back null, the adapter shows a
 * fixed count of rows.
 */
package com.norteno.mus;

import android.content.Context;

public class ConsUtils {

    /**
     * Get String Array from the resources, or null if it can't be read.
     */
    public static String[] getStringArray(Context ctx, int resId) {
        String[] array = null;
        try {
            array = ctx.getResources().getStringArray(resId);
        } catch (Exception e) {}
        return array;
    }
}
