/*
 * Stand-in for the platform's cache of the user's library (locker). The library itself, the
 * device's library database, is kept here in the shared preferences file "locker": one entry per
 * owned EAN with its state. It starts empty; a paid purchase (com.bn.nook.model.BillingStandIn)
 * adds an entry, archive and delete change it, and the download service's completion broadcast
 * gives an entry its local file. The in-store reading copies live only in memory, for the
 * session. There is no lending here: nothing is lent or borrowed. Thread-safe.
 */
package com.bn.nook.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.bn.nook.cloud.iface.DownloadServiceStandIn;
import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.bn.nook.platform.PlatformIface;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class LockerEanCache {
    /** The EAN whose subscription waits for the user's confirmation, or "". */
    public static String sEanConfirm = "";

    private static final String LIBRARY = "locker";
    private static final String ACTION_REFRESHED = "com.bn.nook.locker.ean.cache.refreshed";
    private static final String KEY_SAMPLE_OF = "sample_of";
    private static final String KEY_ARCHIVED = "archived";
    private static final String KEY_PATH = "path";

    private static final Object sLock = new Object();
    /** EAN to its library entry. */
    private static final Map<String, JSONObject> sItems = new HashMap<String, JSONObject>();
    /** EAN to the path of its in-store copy; null while the copy is not there yet. */
    private static final Map<String, String> sInStore = new HashMap<String, String>();
    private static Context sContext;

    /**
     * Learns where the download service put a file: an in-store copy asked for in this session,
     * or the content of a library entry.
     */
    private static final BroadcastReceiver sDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String ean = intent.getStringExtra(PlatformIface.getImpl().DownloadConsts.EXTRA_DOWNLOADED_EAN);
            String path = intent.getStringExtra(DownloadServiceStandIn.EXTRA_PATH);
            synchronized (sLock) {
                if (intent.getBooleanExtra(DownloadServiceStandIn.EXTRA_INSTORE, false)) {
                    if (sInStore.containsKey(ean)) {
                        sInStore.put(ean, path);
                    }
                } else {
                    JSONObject item = sItems.get(ean);
                    if (item != null) {
                        put(item, KEY_PATH, path);
                        save(ean, item);
                    }
                }
            }
        }
    };

    private LockerEanCache() {
    }

    /**
     * Loads the library at the application's start and starts listening to the download service.
     */
    public static void initialize(Context context) {
        Context appContext = context.getApplicationContext();
        synchronized (sLock) {
            if (sContext != appContext) {
                sContext = appContext;
                sInStore.clear();
                sEanConfirm = "";
                appContext.registerReceiver(sDownloadReceiver,
                        new IntentFilter(PlatformIface.getImpl().DownloadConsts.ACTION_POST_DOWNLOAD_BROADCAST),
                        Context.RECEIVER_NOT_EXPORTED);
            }
            load();
        }
        PurchaseDownloadInstallManager.getInstance().start(appContext);
    }

    /**
     * Reloads the library, then tells the app's screens.
     */
    public static void refresh(Context context) {
        synchronized (sLock) {
            load();
        }
        Intent refreshed = new Intent(ACTION_REFRESHED);
        refreshed.setPackage(context.getPackageName());
        context.sendBroadcast(refreshed);
    }

    public static boolean isPurchasedAndNotBorrowed(String ean) {
        synchronized (sLock) {
            return ean != null && sItems.containsKey(ean);
        }
    }

    public static boolean isPurchasable(String ean) {
        return !isPurchasedAndNotBorrowed(ean);
    }

    public static boolean isLent(String ean) {
        return false;
    }

    /**
     * The downloaded content of a library entry, or null when it is not on the device. An app's
     * package file is no installed app: there is no installer here.
     */
    public static String getValidFilePathOrPackageName(String ean) {
        String path = getLocalFilePath(ean);
        if (path == null || path.endsWith(".apk") || !new File(path).exists()) {
            return null;
        }
        return path;
    }

    /** The path the library holds for the EAN's content, or null. */
    public static String getLocalFilePath(String ean) {
        synchronized (sLock) {
            JSONObject item = sItems.get(ean);
            return item == null ? null : item.optString(KEY_PATH, null);
        }
    }

    public static boolean isArchived(String ean) {
        synchronized (sLock) {
            JSONObject item = sItems.get(ean);
            return item != null && item.optBoolean(KEY_ARCHIVED);
        }
    }

    /** For a sample in the library, the EAN of its full product; otherwise null. */
    public static String getProductEanOfSample(String ean) {
        synchronized (sLock) {
            JSONObject item = sItems.get(ean);
            return item == null ? null : item.optString(KEY_SAMPLE_OF, null);
        }
    }

    /**
     * Adds a purchased EAN to the library; sampleOf names the full product when it is a sample.
     */
    public static void add(String ean, String sampleOf) {
        JSONObject item = new JSONObject();
        put(item, KEY_SAMPLE_OF, sampleOf);
        synchronized (sLock) {
            sItems.put(ean, item);
            save(ean, item);
        }
    }

    /**
     * Archives (moves off the device) or unarchives a library entry. False when the EAN is not in
     * the library.
     */
    public static boolean setArchived(String ean, boolean archived) {
        synchronized (sLock) {
            JSONObject item = sItems.get(ean);
            if (item == null) {
                return false;
            }
            put(item, KEY_ARCHIVED, archived);
            if (archived) {
                item.remove(KEY_PATH);
            }
            save(ean, item);
            return true;
        }
    }

    /**
     * Deletes a library entry with its content. False when the EAN is not in the library.
     */
    public static boolean remove(String ean) {
        synchronized (sLock) {
            JSONObject item = sItems.remove(ean);
            if (item == null) {
                return false;
            }
            String path = item.optString(KEY_PATH, null);
            if (path != null) {
                new File(path).delete();
            }
            save(ean, null);
            return true;
        }
    }

    public static String getInStoreEan(String ean) {
        synchronized (sLock) {
            return sInStore.get(ean);
        }
    }

    public static boolean containsInStoreEan(String ean) {
        synchronized (sLock) {
            return sInStore.containsKey(ean);
        }
    }

    public static void putInStoreEan(String ean, String path) {
        synchronized (sLock) {
            sInStore.put(ean, path);
        }
    }

    public static void removeInStoreEan(String ean) {
        synchronized (sLock) {
            sInStore.remove(ean);
        }
    }

    public static void clearInStoreEans() {
        synchronized (sLock) {
            sInStore.clear();
        }
    }

    private static SharedPreferences library() {
        return sContext.getSharedPreferences(LIBRARY, Context.MODE_PRIVATE);
    }

    /** Called holding sLock. */
    private static void load() {
        sItems.clear();
        if (sContext == null) {
            return;
        }
        for (Map.Entry<String, ?> entry : library().getAll().entrySet()) {
            try {
                sItems.put(entry.getKey(), new JSONObject(String.valueOf(entry.getValue())));
            } catch (JSONException e) {
                // not a library entry
            }
        }
    }

    /** Writes the entry to the library, or removes it when item is null. Called holding sLock. */
    private static void save(String ean, JSONObject item) {
        if (sContext == null) {
            return;
        }
        if (item == null) {
            library().edit().remove(ean).commit();
        } else {
            library().edit().putString(ean, item.toString()).commit();
        }
    }

    private static void put(JSONObject item, String key, Object value) {
        try {
            item.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
