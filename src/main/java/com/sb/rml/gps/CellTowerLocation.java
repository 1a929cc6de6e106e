package com.sb.rml.gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.sb.rml.RmlApplication;
import com.sb.rml.persistence.GsmCellEntity;
import com.sb.rml.persistence.LocationEntity;
import com.sb.rml.utils.Ln;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the current GSM cell and resolves a cell's position over the cell position service.
 */
public class CellTowerLocation {
    private static final String TAG = CellTowerLocation.class.getName();

    /**
     * Setting (default SharedPreferences) holding the address of the cell position service. It is
     * asked with the query parameters cid and lac and answers "lat,lon" or "unknown".
     */
    public static final String PREF_CELL_SERVICE_URL = "cell_service_url";
    public static final String DEFAULT_CELL_SERVICE_URL = "http://localhost:8642/cell";

    /**
     * Used for both the connect and the read, so one lookup can block for about twice this long.
     */
    private static final int TIMEOUT = 5000;

    /**
     * With a GSM cell at hand, fills gce (cid, lac, cidlac) and cellLocation as a not yet resolved
     * cell fix (cidlac, time now, provider "cell", position 0/0). The accuracy stays 0 (unknown),
     * so the accuracy filter of the lists never drops cell fixes. Without a GSM cell both are left
     * alone and cidlac stays null.
     */
    public static void getCellLocation(Context ctx, LocationEntity cellLocation, GsmCellEntity gce) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        CellLocation cl = null;
        // Thrown when the location permission is missing. It is logged and handled as having no
        // cell.
        try {
            if (tm != null) {
                cl = tm.getCellLocation();
            }
        } catch (SecurityException e) {
            Ln.e(TAG, e);
        }
        // Also true for null, so a missing telephony service, a non-GSM cell and a missing
        // permission all end here.
        if (!(cl instanceof GsmCellLocation)) {
            Ln.d(TAG, "no gsm cell: " + cl);
            return;
        }
        GsmCellLocation gcl = (GsmCellLocation) cl;
        int cid = gcl.getCid();
        int lac = gcl.getLac();
        // -1 means unknown
        if (cid == -1 || lac == -1) {
            Ln.d(TAG, "gsm cell unknown: " + gcl);
            return;
        }
        // cellLocation takes the key gce has just built, so both hold the same cidlac.
        gce.setCidlac(cid, lac);
        cellLocation.cidlac = gce.cidlac;
        cellLocation.time = System.currentTimeMillis();
        cellLocation.provider = "cell";
        // Marks a cell row. PoiService.addPoi never assigns a poi to these rows.
        cellLocation.celllist = true;
        cellLocation.accuracy = 0;
        Ln.d(TAG, "gsm cell: " + gce.cidlac);
    }

    /**
     * Asks the cell position service for gce's cid/lac and sets latitude/longitude from its
     * answer. No answer, an unknown cell or an error leave them as they are (0/0).
     */
    public static void decodeCidlac(GsmCellEntity gce) {
        // The default is used while there is no application instance.
        String service = DEFAULT_CELL_SERVICE_URL;
        if (RmlApplication.inst != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RmlApplication.inst);
            service = sp.getString(PREF_CELL_SERVICE_URL, DEFAULT_CELL_SERVICE_URL);
        }
        HttpURLConnection conn = null;
        try {
            // Adds "&" when the address already has a query. E.g. a service ending in "?k=1" is
            // asked "?k=1&cid=…&lac=…".
            URL url = new URL(service + (service.indexOf('?') < 0 ? "?" : "&")
                    + "cid=" + gce.cid + "&lac=" + gce.lac);
            Ln.d(TAG, "decodeCidlac: " + url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // This sends the request. Any status but 200 leaves gce as it is.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Ln.d(TAG, "cell service answered " + conn.getResponseCode());
                return;
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String answer;
            try {
                // Only the first line of the answer is read.
                answer = in.readLine();
            } finally {
                in.close();
            }
            Ln.d(TAG, "cell service: " + answer);
            if (answer == null) {
                return;
            }
            // E.g. "52.5, 13.4" gives two trimmed parts. Any other number of parts is ignored.
            String[] latlon = answer.trim().split(",");
            if (latlon.length != 2) {
                // "unknown"
                return;
            }
            // Both values are parsed before either is set, so a bad longitude leaves the latitude
            // unchanged too.
            double latitude = Double.parseDouble(latlon[0].trim());
            double longitude = Double.parseDouble(latlon[1].trim());
            gce.latitude = latitude;
            gce.longitude = longitude;
        } catch (IOException e) {
            Ln.e(TAG, e);
        } catch (NumberFormatException e) {
            Ln.e(TAG, e);
        } finally {
            // Runs also after an error or an early return.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
