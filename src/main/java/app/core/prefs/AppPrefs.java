/*
 * Static facade over a lazily created PrefsStore that keeps session data, the server list, the
 * domain, flags and ad configuration under short string keys. Most values go straight to and from
 * the store on each call. The ad config, the location and the decrypted domain are also cached in
 * static fields, filled on first read and replaced by their setters. saveUser spreads a login
 * session over several keys plus the update info, location and ping flag. Every ad getter goes
 * through getConfig, which falls back to a new AdInfo when reading throws.
 */
package app.core.prefs;

import android.text.TextUtils;

import com.google.gson.Gson;

import fsm1969.model.ServerInfo;
import app.model.AdInfo;
import app.model.LocationInfo;
import app.model.SessionInfo;
import app.model.UpdateInfo;
import app.util.PrefsStore;
import app.util.TripleDesCipher;

import java.util.ArrayList;
import java.util.Iterator;

public class AppPrefs {



    /**
     * Holds the decrypted domain in memory, while the store keeps only the encrypted form under
     * DM.
     */
    private static String domain;

    /**
     * Created on the first getPrefs call with fsm1969.App's context. Every accessor goes through
     * getPrefs, so no separate init call is needed.
     */
    private static PrefsStore prefs;

    public static int getOpenAdDelay() {
        return getConfig().getAdParam().openAd.delay;
    }

    public static boolean isAdEnabled() {
        return getConfig().getAdParam().ad.enabled == 1;
    }

    public static boolean isSplashEnabled() {
        return getConfig().getAdParam().splash.enabled == 1;
    }

    public static int getSplashDelay() {
        return getConfig().getAdParam().splash.delay;
    }

    public static boolean hasRated() {
        return getPrefs().isFlagSet("RAT");
    }

    public static void markRated() {
        getPrefs().putBoolean("RAT", true);
    }

    /**
     * Round-robin counter that returns the stored index and stores the next one modulo total.
     * Example: with total 3 and stored 2, it returns 2 and stores 0. When total is 0 or less,
     * nothing is written and the stored value comes back unchanged, which avoids a division by
     * zero.
     */
    public static int nextServerIndex(int total) {
        int current = getPrefs().getInt("CCNT");
        if (total > 0) {
            getPrefs().putInt("CCNT", (current + 1) % total);
        }
        return current;
    }


    public static ServerInfo getCurrentProfile() {
        String json = getPrefs().getString("CPP");
        // The default ServerInfo survives only if Gson throws. Gson returns null for a null or
        // empty string, so callers can still receive null.
        ServerInfo profile = new ServerInfo();
        try {
            Gson gson = new Gson();
            profile = gson.fromJson(json, ServerInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return profile;
    }

    public static void setCurrentProfile(ServerInfo profile) {
        getPrefs().putObject("CPP", profile);
    }

    /**
     * In-memory ad configuration, null until setConfig or the first getConfig.
     */
    private static AdInfo settings;

    /**
     * Persisting is left to AdInfo.save, while getConfig reads the stored copy only while this
     * cache is empty.
     */
    public static void setConfig(AdInfo config) {
        settings = config;
        settings.save();
    }

    private static LocationInfo ispInfo;

    public static void setLocation(LocationInfo info) {
        ispInfo = info;
        info.save();
    }

    public static void saveUser(SessionInfo session) {
        // UAL is later compared with "1" and "2" by getUserAccountLevel, and TIDS is split on ";"
        // by getTidList.
        getPrefs().putString("UID", session.sessionId);
        getPrefs().putString("UST", session.token);
        getPrefs().putString("UAL", session.level);
        getPrefs().putString("TIDS", session.getTorList());
        // The session's appinfo is the update info. setLocation updates both the cache and the
        // stored copy.
        setUpdateInfo(session.appInfo);
        // Only the country, city and ISP are filled, and the whole cached location is replaced.
        LocationInfo location = new LocationInfo();
        location.countryName = (session.getCountry());
        location.city = (session.getCity());
        location.connection.isp = (session.getIsp());
        setLocation(location);
        // Ping is enabled only when fakeMode equals 1; any other value disables it.
        setPingEnabled(session.fakeMode == 1);
    }


    public static void setUpdateInfo(UpdateInfo plan) {
        getPrefs().putObject("UPI", plan);
    }

    public static void setAuthKey(String key) {
        getPrefs().putString("AICK", key);
    }

    public static void setServerList(ArrayList<ServerInfo> list) {
        // Widened to ArrayList<Object> to match putObjectList, and getServerList casts the
        // elements back.
        ArrayList<Object> convertedList = new ArrayList<>();
        convertedList.addAll(list);
        getPrefs().putObjectList("SVL", convertedList);
    }

    public static void setDufFlag(boolean flag) {
        getPrefs().putBoolean("DUF", flag);
    }

    public static AdInfo getConfig() {
        try {
            if (settings == null) {
                // The store is read only while the cache is empty, so later changes to the stored
                // copy are not seen until setConfig runs.
                settings = (AdInfo) getPrefs().getObject("usr001310", AdInfo.class);
            }
        } catch (Exception e) {
            // Any read failure replaces the cache with a default AdInfo, whose values every ad
            // getter then uses.
            settings = new AdInfo();
        }
        return settings;
    }

    public static void setFakeServerInterval(int interval) {
        getPrefs().putInt("FIV", interval);
    }

    public static void setDomain(String encryptedDomain) {
        // Decrypting once here lets getDomain return the cache without decrypting again in this
        // process.
        domain = TripleDesCipher.decrypt(encryptedDomain);
        getPrefs().putString("DM", encryptedDomain);
    }

    public static void setDomainList(ArrayList<String> domainList) {
        getPrefs().putStringList("DL", domainList);
    }

    public static void setPingEnabled(boolean enabled) {
        getPrefs().putBoolean("EFK", enabled);
    }

    public static String getAuthKey() {
        return getPrefs().getString("AICK");
    }

    public static void setAccessKey(String key) {
        getPrefs().putString("IKE", key);
    }

    public static void setFakeServerList(ArrayList<String> list) {
        getPrefs().putStringList("FUL", list);
    }

    public static void setResetFlag(boolean enabled) {
        getPrefs().putBoolean("RST", enabled);
    }

    public static String getDomain() {
        if (TextUtils.isEmpty(domain)) {
            // Reloads from DM when the cache is null or empty, for example after a process
            // restart.
            domain = TripleDesCipher.decrypt(getPrefs().getString("DM"));
        }
        return domain;
    }

    public static ArrayList<String> getDomainList() {
        ArrayList<String> result = getPrefs().getStringList("DL");
        // A missing list becomes an empty one, so callers can iterate without a null check.
        return result == null ? new ArrayList<>() : result;
    }

    public static int getFakeServerInterval() {
        int interval = getPrefs().getInt("FIV");
        // A stored 0 counts as unset and maps to 100.
        return interval == 0 ? 100 : interval;
    }

    public static ArrayList<String> getFakeServerList() {
        ArrayList<String> result = getPrefs().getStringList("FUL");
        return result == null ? new ArrayList<>() : result;
    }

    public static PrefsStore getPrefs() {
        if (prefs == null) {
            prefs = new PrefsStore(fsm1969.App.AppContext);
        }
        return prefs;
    }

    public static LocationInfo getLocation() {
        if (ispInfo == null) {
            try {
                // The ISP_INFO key is read here, while setLocation persists through info.save().
                ispInfo = (LocationInfo) getPrefs().getObject("ISP_INFO", LocationInfo.class);
            } catch (Exception e) {
                ispInfo = new LocationInfo();
            }
        }
        return ispInfo;
    }

    public static ArrayList<ServerInfo> getServerList() {
        ArrayList<ServerInfo> serverList = new ArrayList<>();
        ArrayList<Object> objectList = getPrefs().getObjectList("SVL", ServerInfo.class);
        if (objectList != null && objectList.size() != 0) {
            Iterator<Object> iterator = objectList.iterator();
            while (iterator.hasNext()) {
                Object obj = iterator.next();
                serverList.add((ServerInfo) obj);
            }
        }
        return serverList;
    }


    public static String getUserToken() {
        return getPrefs().getString("UST");
    }


    public static ArrayList<String> getTidList() {
        ArrayList<String> result = new ArrayList<>();
        String raw = getPrefs().getString("TIDS");
        if (!TextUtils.isEmpty(raw)) {
            // Empty pieces are dropped. Example: "a;;b;" splits into a, "" and b, because split
            // discards trailing empties, and the result is [a, b].
            String[] parts = raw.split(";");
            for (String part : parts) {
                if (!TextUtils.isEmpty(part)) {
                    result.add(part);
                }
            }
        }
        return result;
    }

    public static UpdateInfo getUpdateInfo() {
        try {
            return (UpdateInfo) getPrefs().getObject("UPI", UpdateInfo.class);
        } catch (Exception e) {
            // Read failures return null here, unlike getConfig and getLocation, which fall back to
            // new objects.
            return null;
        }
    }

    public static int getUserAccountLevel() {
        // Any value other than "1" or "2", including null, maps to level 0.
        if ("1".equals(getPrefs().getString("UAL"))) return 1;
        if ("2".equals(getPrefs().getString("UAL"))) return 2;
        return 0;
    }

    public static String getUserId() {
        return getPrefs().getString("UID");
    }

    public static String getAccessKey() {
        return getPrefs().getString("IKE");
    }

    public static Boolean getDufFlag() {
        return getPrefs().getBoolean("DUF", false);
    }

    public static boolean isBannerEnabled() {
        return getConfig().getAdParam().banner.enabled == 1;
    }



    public static Boolean isPingEnabled() {
        return getPrefs().getBoolean("EFK", true);
    }

    public static boolean isInterstitialEnabled() {
        return getConfig().getAdParam().interstitial.enabled == 1;
    }

    public static int getInterstitialDelay() {
        return getConfig().getAdParam().interstitial.delay;
    }

    public static boolean isNativeEnabled() {
        return getConfig().getAdParam().nativeAd.enabled == 1;
    }

    public static int getNativeDelay() {
        return getConfig().getAdParam().nativeAd.delay;
    }

    public static boolean isRewardEnabled() {
        return getConfig().getAdParam().reward.enabled == 1;
    }

    public static int getRewardDelay() {
        return getConfig().getAdParam().reward.delay;
    }
    public static boolean isOpenAdEnabled() {
        return getConfig().getAdParam().openAd.enabled == 1;
    }
}
