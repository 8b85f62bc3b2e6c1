package com.ralnevan.android.shellappsdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ralnevan.android.shellappsdk.remotenotification.RegistrationStore;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Provides call back to get platforms device specific characteristics like OS version and device model.
 */
public class DeviceCharacteristics {

    private String deviceId;
    private String macAddress;
    private String networkOperator;
    private String uuid;

    /**
     * The application context is kept instead of the activity, so this object does not keep the
     * activity alive.
     */
    private Context appContext;

    /**
     * Reads the wifi and telephony based values once, when constructed.
     * @param activity
     */
    public DeviceCharacteristics(Activity activity) {

        // Must be set before the reads below, because resolveDeviceId and generateUuid use
        // appContext.
        appContext = activity.getApplicationContext();

        // Order matters: resolveDeviceId relies on macAddress having been read first.
        readMacAddress(activity);
        resolveDeviceId(activity);
        resolveUuid(activity);
        readNetworkOperator(activity);
    }

    /**
     * Leaves macAddress as an empty string, never null, when wifi state cannot be read or the
     * hidden placeholder is returned.
     */
    private void readMacAddress(Activity activity) {

        try {
            final WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            macAddress = connectionInfo.getMacAddress();
        } catch (SecurityException se) {
            Logger.info("Characteristics", "Could not get MAC Address.  The app does not have ACCESS_WIFI_STATE permission.");
            Logger.verbose("Characteristics", "The exception is:", se);
        }
        // Android 6.0 and later hide the MAC address behind this fixed value
        if (macAddress == null || "02:00:00:00:00:00".equals(macAddress)) {
            macAddress = "";
        }
    }

    /**
     * Prefers the MAC address as device id, then the persistent UUID, then a fixed constant.
     * Whichever is chosen is also saved under "device_id" in RegistrationStore.
     */
    private void resolveDeviceId(Activity activity) {

        String customDeviceId;

        if (macAddress != null && macAddress.length() > 0) {
            customDeviceId = macAddress;
            deviceId = customDeviceId;
            RegistrationStore.getInstance().saveString(appContext, "device_id", deviceId);
            return;
        }

        // Both telephony id, and wifi ids are not accessible
        Logger.info("Characteristics", "device has no Telephony or Wifi id");

        // Reached when macAddress is empty, which readMacAddress guarantees instead of null.
        String uuid = generateUuid();
        if (uuid != null) {
            customDeviceId = uuid;
            deviceId = customDeviceId;
            RegistrationStore.getInstance().saveString(appContext, "device_id", deviceId);
        } else {
            Logger.error("Characteristics", "Unexpected error:UUID is null.");
            // Fixed fallback so that deviceId and the saved "device_id" are never null.
            customDeviceId = "DEAD-BEEF";
            deviceId = customDeviceId;
            RegistrationStore.getInstance().saveString(appContext, "device_id", deviceId);
        }
    }

    /**
     * Falls back to an empty string, so uuid is never null after construction.
     */
    private void resolveUuid(Activity activity) {

        String customUuid;

        String generatedUuid = generateUuid();
        if (generatedUuid != null) {
            customUuid = generatedUuid;
            uuid = customUuid;
        } else {
            Logger.error("Characteristics", "Unexpected error:UUID is null.");
            customUuid = "";
            uuid = customUuid;
        }
    }

    /**
     * The operator name is empty when there is no SIM or network. "unknown" is used instead, so
     * getNetworkOperator never returns null or empty.
     */
    private void readNetworkOperator(Activity activity) {

        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String operatorNameString = tm.getNetworkOperatorName();
        if (operatorNameString != null && operatorNameString.length() > 0) {
            networkOperator = operatorNameString;
        } else {
            networkOperator = "unknown";
        }
    }

    private String generateUuid() {

        return PersistentUUID.getInstance().getUuid(appContext).toString();
    }

    /**
     * Gets the package name of the platform.
     * @return package name of the platform.
     */
    public String getPackageName() {

        return appContext.getPackageName();
    }

    /**
     * Gets the version code of the platform.
     * @return version code of the platform.
     */
    public int getVersionCode() {

        try {
            // Looking up the app's own package is not expected to fail. The checked exception is
            // rethrown unchecked so callers need no try.
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Gets the version name of the platform.
     * @return version name of the platform.
     */
    public String getVersionName() {

        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Gets the mobile network operator of the platform.
     * @return mobile operator of the platform.
     */
    public String getNetworkOperator() {

        return networkOperator;
    }

    /**
     * Gets the device name of the platform.
     * @return device name of the platform.
     */
    public static String getDevice() {

        return Build.DEVICE;
    }

    /**
     * Gets the CPU ABI of the platform.
     * @return CPU ABI of the platform.
     */
    public static String getCpuAbi() {

        return Build.CPU_ABI;
    }

    /**
     * Gets the OS version of the platform.
     * @return OS version of the platform.
     */
    public static String getOsVersion() {

        return Build.VERSION.RELEASE;
    }

    /**
     * Gets the model type of the platform.
     * @return model type of the platform.
     */
    public static String getModel() {

        return Build.MODEL;
    }

    /**
     * Gets the language of the platform.
     * @return language of the platform.
     */
    public static String getLanguage() {

        // Read on every call, so a locale change at runtime shows up here, unlike the fields fixed
        // in the constructor.
        return Locale.getDefault().getLanguage();
    }

    /**
     * Gets the time zone ID.
     * @return The time zone ID.
     */
    public static String getTimeZoneId() {

        // Also read per call, so it follows time zone changes made while the app runs.
        return TimeZone.getDefault().getID();
    }
}
