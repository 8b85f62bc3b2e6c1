package com.ralnevan.android.shellappsdk.sample;

/**
 * Define Class
 *
 */
public final class GameDefine {

    /** Debug */
    public final static boolean DEBUG = false;
    /** URL cache check */
    public final static boolean ENABLE_URL_CACHE = false;
    /** Game archive server name */
    public final static String SERVER_NAME = "alpha/";
    /** File hash reference clear */
    public final static boolean FILE_HASH_REFERENCE_CLEAR = true;
}
