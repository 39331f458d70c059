package com.welvelia.android.util.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import com.welvelia.android.util.device.Prefs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import java.lang.reflect.Method;

public class NetworkUtils {

    private static final Logger logger = LoggerFactory.getLogger(NetworkUtils.class);

    /**
     * Managers are cached for the application context of the last context passed in. updateContext
     * clears them whenever that application context changes.
     */
    private static Context context = null;
    private static ConnectivityManager connectivityManager = null;
    private static TelephonyManager telephonyManager = null;
    private static WifiManager wifiManager = null;

    /**
     * Modes de connexions disponibles :
     * <ul>
     * <li>GPRS</li>
     * <li>EDGE</li>
     * <li>UMTS</li>
     * <li>LTE</li>
     * <li>WiFi</li>
     * <li>Filaire</li>
     * </ul>
     *
     * @param aAllowGprs     Autorise GPRS
     * @param aAllowEdge     Autorise EDGE
     * @param aAllowUmts     Autorise UMTS
     * @param aAllowLte      Autorise LTE
     * @param aAllowWifi     Autorise Wifi
     * @param aAllowFiliaire Autorise Filaire
     */
    public static boolean isDataAllowed(Context context, boolean aAllowGprs, boolean aAllowEdge, boolean aAllowUmts,
                                        boolean aAllowLte, boolean aAllowWifi, boolean aAllowFiliaire) {

        // Filaire
        if (aAllowFiliaire) {
            // Links are checked in order: wired, then Wi-Fi, then mobile. The first allowed and
            // connected link returns true.
            if (isEthernetConnected(context)) {
                return true;
            }
        }

        // Wifi
        if (aAllowWifi) {
            if (isWifiConnected(context)) {
                return true;
            }
        }

        // A faster mobile type also satisfies slower permissions: with only aAllowGprs, types 1,
        // 2, 3 and 13 all pass. Type 0 passes only the UMTS check. A missing telephony manager
        // gives false even when mobile is connected.
        if (aAllowLte || aAllowUmts || aAllowEdge || aAllowGprs) {
            if (isMobileConnected(context, false)) {
                TelephonyManager telephonyManager = getTelephonyManager(context);
                if (telephonyManager == null) {
                    return false;
                }
                int networkType = telephonyManager.getNetworkType();
                handleNetworkType(networkType);

                // LTE
                if (aAllowLte && (networkType == 13)) {
                    return true;
                }

                // UMTS
                if (aAllowUmts && ((networkType == 0) || (networkType >= 3))) {
                    return true;
                }

                // EDGE
                if (aAllowEdge && (networkType >= 2)) {
                    return true;
                }

                // GPRS
                if (aAllowGprs && (networkType >= 1)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same precedence as isDataAllowed, without the permission flags. Returns 32 for wired, 16 for
     * Wi-Fi, then 5, 3, 2 or 1 from the mobile network type, and 0 when nothing matches or the
     * telephony manager is missing.
     */
    public static int getConnectionType(Context context) {
        int connectionType = 0;
        boolean ethernetConnected = isEthernetConnected(context);
        if (ethernetConnected) {
            return 32;

        }
        if (isWifiConnected(context)) {
            return 16;

        } else {
            if (isMobileConnected(context, false)) {
                TelephonyManager telephonyManager = getTelephonyManager(context);
                if (telephonyManager == null) {
                    return connectionType;
                }
                int networkType = telephonyManager.getNetworkType();
                handleNetworkType(networkType);
                if (networkType == 13) {
                    return 5;
                }
                // Type 0 maps to 3, as in the UMTS check of isDataAllowed.
                if ((networkType == 0) || (networkType >= 3)) {
                    return 3;
                }
                if (networkType >= 2) {
                    return 2;
                }
                if (networkType >= 1) {
                    return 1;
                }
            }
        }
        return connectionType;
    }

    /**
     * @param excludeWifi Test indiquant si WiFi doit être exclu (utilisation de la connexion mobile alors que Wifi activé).
     * @return True si la connexion réseau mobile est active, False sinon
     */
    public static boolean isMobileConnected(Context context, boolean excludeWifi) {
        NetworkInfo mobileInfo = getMobileNetworkInfo(context);
        if (mobileInfo != null) {
            // The exclusion depends on Wi-Fi being enabled, not connected, so mobile counts as
            // disconnected whenever the Wi-Fi radio is on.
            if (excludeWifi) {
                return (mobileInfo.isConnected() && !isWifiEnabled(context));
            }
            return mobileInfo.isConnected();
        }
        return false;
    }

    /**
     * @return true si en itinérance, false sinon.
     */
    public static boolean isRoaming(Context context) {
        TelephonyManager telephonyManager = getTelephonyManager(context);
        if (telephonyManager != null) {
            return (telephonyManager.isNetworkRoaming());
        }
        return false;
    }

    /**
     * @return True si le mode avion est actif, sinon False
     */
    public static boolean isAirplaneModeOn(Context context) {
        // An absent setting counts as off.
        return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
    }

    /**
     * @return True si l'itinérance est active, sinon False
     */
    public static boolean isDataRoamingEnabled(Context context) {
        String s = Settings.Secure.getString(context.getContentResolver(), Settings.Global.DATA_ROAMING);
        // A missing setting counts as enabled; otherwise only "1" does.
        return (s == null) || (s.equalsIgnoreCase("1"));
    }

    /**
     * Tests permettant de verifier si l'operateur de la carte SIM utilisée correspond au code operateur 20810
     *
     * @return true si la carte SIM est associée au code operateur 20810 / false si le SIM est inconnu ou associé à un
     *         autre operateur
     */
    public static boolean isMainOperator(Context context) {
        return isOperatorMatching(context, "20810");
    }

    /**
     * Tests permettant de verifier si l'operateur de la carte SIM utilisée correspond au code operateur 64710
     *
     * @return true si la carte SIM est associée au code operateur 64710 / false si le SIM est inconnu ou associé à un
     *         autre operateur
     */
    public static boolean isAltOperator(Context context) {
        return isOperatorMatching(context, "64710");
    }

    /**
     * Tests permettant de verifier si l'operateur de la carte SIM utilisée correspond au code operateur passé en
     * parametre.
     *
     * @return true si la carte SIM est est associée au code operateur / false si le SIM est inconnu ou associé à un
     *         autre operateur
     */
    public static boolean isOperatorMatching(final Context context, final String operatorCode) {

        boolean isOperator = false;

        final String simCode = getSimOperator(context);

        if (simCode != null) {
            // This is a substring test, not equality: "20810" matches any SIM code that contains
            // it.
            isOperator = simCode.contains(operatorCode);
        }

        return isOperator;
    }

    /**
     * <ul>
     * <li>Détection du téléphone CDMA et récupération du code operateur via les propriétés système</li>
     * <li>Sinon, ou en cas d'echec, récupère le code operateur du réseau</li>
     * </ul>
     */
    public static String getOperatorCode(final Context context) {

        String resultOperator;

        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {

            // On CDMA phones the home operator comes from SystemProperties.get through reflection,
            // and any failure falls back to the network operator. Unlike getSimOperator, an empty
            // network operator is returned unchanged.
            if (TelephonyManager.PHONE_TYPE_CDMA == telephonyManager.getPhoneType()) {

                try {
                    Class<?> c = Class.forName("android.os.SystemProperties");
                    Method get = c.getMethod("get", String.class);
                    resultOperator = (String) get.invoke(c, "ro.cdma.home.operator.numeric");
                } catch (final Exception e) {
                    resultOperator = telephonyManager.getNetworkOperator();
                }

            } else {
                resultOperator = telephonyManager.getNetworkOperator();
            }
        } else {
            resultOperator = "00000";
        }
        return resultOperator;
    }

    /**
     * Réccupère le code operateur associé au SIM si le SIM est disponible
     */
    public static String getSimOperator(final Context context) {

        String resultOperator;

        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            resultOperator = "00000";
        } else {
            resultOperator = tm.getSimOperator();
            // A SIM in any state other than READY or UNKNOWN yields "00000" even if a code was
            // read. With UNKNOWN, the reported code is kept.
            int simState = tm.getSimState();
            if (simState != TelephonyManager.SIM_STATE_READY && simState != TelephonyManager.SIM_STATE_UNKNOWN) {
                resultOperator = "00000";
            }

            // Null or empty codes become "00000", so this method never returns null.
            if (resultOperator == null || resultOperator.length() <= 0) {
                resultOperator = "00000";
            }
        }
        return resultOperator;
    }

    /**
     * Réccupère le code associé au SIM si le SIM est disponible en cache sinon le code du dernier SIM utilisé
     */
    public static String getSimCodeCached(final Context context) {

        // The last real SIM code is kept in the "simcode" preference, and "00000" is never stored.
        // An absent SIM therefore keeps returning the previous code, or "00000" if none was ever
        // saved. Any failure leaves the stored value unchanged.
        String resultOperator = Prefs.getSecureStringOrDefault(context, "simcode", "00000");

        try {
            final String sim = getSimOperator(context);
            if (sim != null && sim.length() > 0 && !sim.equals("00000")) {
                Prefs.putSecureString(context, "simcode", sim);
                resultOperator = sim;
            }
        } catch (Throwable t) {
        }

        return resultOperator;
    }

    /**
     * @return True si le Wifi est actif, sinon False
     */
    public static boolean isWifiEnabled(Context context) {
        WifiManager wm = getWifiManager(context);
        if (wm == null) {
            return false;
        }
        return wm.isWifiEnabled();
    }

    /**
     * @return True si une connexion Wifi est actuellement ouverte, sinon False
     */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo wifiInfo = getWifiNetworkInfo(context);
        if (wifiInfo == null) {
            return false;
        } else {
            return wifiInfo.isConnected();
        }
    }

    /**
     * @return True si une connexion Wifi est en cours de coupure ou Wifi inactif, sinon False
     */
    public static boolean isWifiDisconnected(Context context) {
        // This is not a pure query: it calls disconnectWifi, which turns Wi-Fi off and blocks for
        // 5 s.
        switch (disconnectWifi(context)) {
            case ALREADY_DISCONNECT:
            case DISCONNECTED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Ferme la connexion Wifi a la demande de l'utilisateur
     *
     * @return Code indiquant le résultat de l'opération
     */
    public static WifiDisconnectResult disconnectWifi(Context context) {
        // Blocks the caller for a fixed 5 s after switching Wi-Fi off, then reports whether the
        // radio is still on. Exceptions, including an interrupted sleep, map to EXCEPTION.
        WifiDisconnectResult res = WifiDisconnectResult.EXCEPTION;
        try {
            WifiManager wifiManager = getWifiManager(context);
            if (wifiManager == null) {
                return WifiDisconnectResult.EXCEPTION;
            }
            if (wifiManager.isWifiEnabled()) {
                if (wifiManager.disconnect()) {
                }
                wifiManager.setWifiEnabled(false);
                Thread.sleep(5000);
                if (wifiManager.isWifiEnabled()) {
                    res = WifiDisconnectResult.UNABLE_TO_DISCONNECT;
                } else {
                    res = WifiDisconnectResult.DISCONNECTED;
                }
            } else {
                res = WifiDisconnectResult.ALREADY_DISCONNECT;
            }
        } catch (Exception e) {
            res = WifiDisconnectResult.EXCEPTION;
        }
        return res;
    }

    /**
     * Verifie si le device capte sur une borne
     */
    public static boolean hasNetworkOperator(Context context) {
        TelephonyManager telephonyManager = getTelephonyManager(context);
        if (telephonyManager != null) {
            // Rejects null, empty and the literal text "null" in any case.
            return (telephonyManager.getNetworkOperator() != null && !telephonyManager.getNetworkOperator().equals("")
                    && !telephonyManager.getNetworkOperator().equalsIgnoreCase("null")) ? true : false;
        } else {
            return false;
        }
    }

    /**
     * Rétablit la connexion Wifi
     *
     * @return True si l'opération s'est correctement effectuée, sinon False
     */
    public static boolean reconnectWifi(Context context) {
        // True only means the platform accepted the enable or reconnect request, not that a link
        // is up. A radio that is off is switched on rather than reconnected.
        try {
            WifiManager wifiManager = getWifiManager(context);
            if (wifiManager != null) {
                if (!wifiManager.isWifiEnabled()) {
                    if (wifiManager.setWifiEnabled(true)) {
                        return true;
                    }
                } else {
                    if (wifiManager.reconnect()) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public static String getWifiSsid(Context context) {
        WifiManager wm = getWifiManager(context);
        if (wm == null) {
            return null;
        }
        WifiInfo infos;
        // Returns null when the manager or the connection info is missing.
        if ((infos = wm.getConnectionInfo()) != null) {
            return infos.getSSID();
        }
        return null;
    }

    /**
     * @return True si la connexion Ethernet est active, sinon False
     */
    public static boolean isEthernetConnected(Context context) {
        NetworkInfo wifiInfo = getEthernetNetworkInfo(context);
        if (wifiInfo == null) {
            return false;
        } else {
            return wifiInfo.isConnected();
        }
    }

    /**
     * Each getter calls updateContext first, so a manager fetched for another application context is
     * never returned.
     */
    private static synchronized ConnectivityManager getConnectivityManager(Context context) {
        updateContext(context);
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) NetworkUtils.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }

    private static synchronized TelephonyManager getTelephonyManager(Context context) {
        updateContext(context);
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) NetworkUtils.context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager;
    }

    /**
     * Méthode pour obtenir le gestionnaire Wifi
     *
     * @return Gestionnaire Wifi
     */
    private static synchronized WifiManager getWifiManager(final Context context) {
        updateContext(context);
        if (wifiManager == null) {
            wifiManager = (WifiManager) NetworkUtils.context.getSystemService(Context.WIFI_SERVICE);
        }
        return wifiManager;
    }

    private static NetworkInfo getMobileNetworkInfo(Context context) {
        updateContext(context);
        ConnectivityManager cm = getConnectivityManager(context);
        if (cm == null) {
            return null;
        } else {
            return cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        }
    }

    private static NetworkInfo getWifiNetworkInfo(Context context) {
        updateContext(context);
        ConnectivityManager cm = getConnectivityManager(context);
        if (cm == null) {
            return null;
        } else {
            return cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
    }

    private static NetworkInfo getEthernetNetworkInfo(Context context) {
        updateContext(context);
        ConnectivityManager cm = getConnectivityManager(context);
        if (cm == null) {
            return null;
        } else {
            return cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        }
    }

    /**
     * Mise à jour du contexte
     */
    private static synchronized void updateContext(final Context context) {
        // Application contexts are compared by identity. A different one drops all three cached
        // managers.
        if (context == null) {
            throw new NullPointerException("Null context parameter");
        }
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (NetworkUtils.context != appContext) {
            NetworkUtils.context = appContext;
            connectivityManager = null;
            telephonyManager = null;
            wifiManager = null;
        }
    }

    private static void handleNetworkType(int networkType) {
        switch (networkType) {
            default:
                break;
        }
    }

    /**
     * Resultat de la déconnexion du Wifi.
     */
    public enum WifiDisconnectResult {
        /**
         * Le Wifi était déjà désactivé
         */
        ALREADY_DISCONNECT,
        /**
         * Le Wifi a été arrété.
         */
        DISCONNECTED,
        /**
         * Incapable de déconnecter le Wifi
         */
        UNABLE_TO_DISCONNECT,
        /**
         * Exception survenue durant la déconnexion
         */
        EXCEPTION,
    }
}
