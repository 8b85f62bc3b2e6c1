/*
 * Fetches the device advertising id from Google Play Services and keeps it in a process-wide
 * cache. getInstance builds a singleton whose constructor first checks the app's manifest
 * meta-data for the Play Services version, then queries the id. cacheAdvertisingIdAsync moves that
 * blocking work off the main thread when called from it, then fires the callback. The static
 * cached flag and id are read and written under the class lock, and are set only when an id exists
 * and limited ad tracking is off.
 */
package com.ralnevan.android.shellappsdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdHelper {

    /**
     * Stays false until setCachedId runs, so every call to cacheAdvertisingId before then repeats
     * the lookup.
     */
    private static boolean cached = false;
    private static String cachedId;

    public interface AdvertisingIdCallback {
        public void onComplete();
    }

    private AdvertisingIdClient.Info info = null;
    private static AdvertisingIdHelper instance;

    private AdvertisingIdHelper(Context context) {
        loadAdvertisingInfo(context);
    }

    public static AdvertisingIdHelper getInstance(Context context) {
        // An instance whose lookup failed has a null info, so it is replaced and the lookup runs
        // again; an instance with info is reused.
        if (instance == null || instance.info == null) {
            instance = new AdvertisingIdHelper(context);
        }
        return instance;
    }
    
    private static void cacheAdvertisingId(Context context){
        if (!isCached()) {
            AdvertisingIdHelper helper = AdvertisingIdHelper.getInstance(context);
            String advId = helper.getId();
            boolean limitedAdTracking = helper.isLimitAdTracking();

            // Cache the advertising id
            if (advId != null && !limitedAdTracking) {
                // isLimitAdTracking returns true when info is null, so a failed lookup always
                // lands in the else branch and nothing is cached.
                setCachedId(advId);
            } else {
                Logger.error("AnalyticsEvent", "Did not cache advertising id.");
            }
        }
    }
    
    public static void cacheAdvertisingIdAsync(final Context context, final AdvertisingIdCallback callback){
        // On the main looper the lookup runs in an AsyncTask, and onComplete is called from
        // onPostExecute back on the main thread. On any other thread, both the lookup and the
        // callback run synchronously on the caller's thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                	cacheAdvertisingId(context);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    callback.onComplete();
                }
            }.execute();
        }else{
        	cacheAdvertisingId(context);
        	callback.onComplete();
        }
    }

    public String getId() {
        return info != null ? info.getId() : null;
    }

    public boolean isLimitAdTracking() {
        // With no info, the answer defaults to true, so an unknown state is treated as tracking
        // limited.
        return info != null ? info.isLimitAdTrackingEnabled() : true;
    }

    /**
     * Throws RuntimeException if the Google Play Services meta data
     * cannot be found.
     */
    private void loadAdvertisingInfo(Context context) {

        // Try to load the advertising info
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            throw new RuntimeException("Could not access Google Play Services. Does your AndroidManifest.xml allow it?");
        }

        String packageName = context.getPackageName();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (applicationInfo == null) {
                throw new RuntimeException("Invalid ApplicationInfo");
            }

            if (applicationInfo.metaData == null) {
                throw new RuntimeException("Could not find meta data for Google Play Services");
            }

            // A missing key, a missing metaData bundle or an unknown package name each end in a
            // RuntimeException that escapes the constructor and getInstance.
            Object version = applicationInfo.metaData.get("com.google.android.gms.version");
            if (version == null) {
                throw new RuntimeException("Could not find meta data for Google Play Services");
            }

            Logger.verbose("AdIdHelper", "Found meta data for Google Play Services");
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Exception while searching for Google Play Services meta data: " + e.getMessage());
        }

        // Each caught failure is only logged. That leaves info null, so getId returns null and the
        // next getInstance tries again.
        try {
            // Obtain the advertising info.
            // Should not be called on the main thread
            info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IllegalStateException e) {
            Logger.warn("AdIdHelper", "indicating this method was called on the main thread: ", e);
        } catch (GooglePlayServicesRepairableException e) {
            Logger.warn("AdIdHelper", "there was a recoverable error connecting to Google Play Services: ", e);
        } catch (IOException e) {
            Logger.warn("AdIdHelper", "signaling connection to Google Play Services failed: ", e);
        } catch (GooglePlayServicesNotAvailableException e) {
            Logger.warn("AdIdHelper", "Google Play is not installed on this device: ", e);
        }
    }

    public synchronized static boolean isCached() {
        return cached;
    }

    /**
     * Marks the cache as filled for whatever id is passed; cacheAdvertisingId only passes non-null
     * ids.
     */
    public synchronized static void setCachedId(String advId) {
        cached = true;
        cachedId = advId;
    }

    public synchronized static String getCachedId() {
        return cachedId;
    }
    
}
