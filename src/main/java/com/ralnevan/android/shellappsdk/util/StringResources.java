package com.ralnevan.android.shellappsdk.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * This is a wrapper class for vending out support for localized resources
 */


public class StringResources {

    /**
     * Looks up the id of a string resource by its name.
     * @param context
     * @param name
     * @return the resource id, or 0 if it is not found
     */
    static public int getStringId(Context context, String name) {

        // getIdentifier returns 0 for an unknown name instead of throwing, so 0 is the not-found
        // result on both paths.
        try {
            return context.getResources().getIdentifier(name, "string", context.getPackageName());
        } catch (Resources.NotFoundException nfe) {
            Logger.error("AdUtils", "Resouce not found. Name:" + name);
        }
        return 0;
    }

    /**
     * Will return a localized version of the string resource with the given name,
     * or null if there is none
     */
    public static String getStringByName(Context context, String name) {

        int resouce = getStringId(context, name);

        // 0 is never a valid resource id, so it means no such string exists.
        return resouce == 0 ? null : context.getString(resouce);
    }

}
