package com.norteno.mus;

import android.content.Context;

public class ConsUtils {

    /**
     * Get String Array from the resources, or null if it can't be read.
     */
    public static String[] getImageQualityAsString(Context ctx, int resIds) {
        String[] array = null;
        try {
            array = ctx.getResources().getStringArray(resIds);
        } catch (Exception e) {}
        return array;
    }
}
