/*
 * Static settings shared across the app. The server address is read from the regpluv.host system
 * property once, at class load, and both upload URLs are built from it, so setting the property
 * later changes nothing. Several fields are not final and work as shared mutable state.
 */
package ixvilor.movil.regpluv;

import android.location.LocationManager;

public final class Constants {
    public static final String GPSProv = LocationManager.GPS_PROVIDER;
    public static final String HOST = System.getProperty("regpluv.host", "pluv-server.example");
    public static final String SYS_URL = "http://" + HOST
            + "/sitio_nuevo/android.php/RegPluv/guardaRegistro";
    public static final String SYS_URL_UF = "http://" + HOST
            + "/sitio_nuevo/android.php/RegPluv/uploadFile";
    public static final Float MIN_ACCURACY = 20.0F;
    /**
     * Ten seconds in milliseconds (1000 * 10 = 10000). It is not final, so any code can change it.
     */
    public static long mTimeInterval = 1000 * 10;
    public static final String SYS_APP_NAME = "RegPluv";
    public static final int SQLITE_DB_VERSION = 1;
    public static final String SQLITE_DB_NAME = "db_RegPluv";
    public static final int SYS_PARAM_NUMBER = 11;
    public static final int SYS_PARAM_DEFAULT_NUMBER = 9;
    public static final String table1 = "puntos";
    public static double lastLatitud = -9999, lastLongitud = -9999,
            lastAccuracy = -9999;
    /**
     * Both arrays have SYS_PARAM_NUMBER (11) slots, and every slot is null until something fills
     * it.
     */
    public static final String SYS_FIELDS[] = new String[Constants.SYS_PARAM_NUMBER];
    public static final String SYS_VALUES[] = new String[Constants.SYS_PARAM_NUMBER];

    private Constants() {
        // constructor privado
    }

}
