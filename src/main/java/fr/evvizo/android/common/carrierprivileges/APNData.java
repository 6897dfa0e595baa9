/*
 * Holds one row of the Android APN table as ContentValues keyed by the provider's column names. A
 * row is built either from the current position of a Cursor, copying each column by name, or from
 * one of six presets chosen by an APN_TYPE_ constant, with an APN_SUB_ constant shaping the
 * mainland internet preset. enableAPN then writes a subscription id and the enabled flags into the
 * same values that getData returns. getType maps the values back to an APN_TYPE_ constant, and
 * each preset maps back to the constant it was built from. equals and hashCode delegate to those
 * values.
 */
package fr.evvizo.android.common.carrierprivileges;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.prirevex.operator.EvviZo;
import com.prirevex.operator.EvviZoReunion;
import com.prirevex.operator.PrirevexIt;

import fr.evvizo.android.common.log.Logger;

/**
 * APN IT & Co
 * Classe représentant une APN dans un contentValues afin de pouvoir manipuler les APN via un ContentResolver
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
public class APNData {

    /**
     * Used only for the debug lines in enableAPN and getType.
     */
    private static final Logger logger = Logger.getLogger(APNData.class);

    /**
     * The first URI addresses the system carriers table as a whole, and the second addresses its
     * preferred-APN entry.
     */
    public static final Uri APN_TABLE_URI = Uri.parse("content://telephony/carriers");
    public static final Uri APN_PREFER_URI = Uri.parse("content://telephony/carriers/preferapn");

    /**
     * The Cursor constructor finds each column by name with getColumnIndex, so the position notes
     * here don't tie a cursor's column order to that constructor.
     */
    public static String APN_PROJECTION[] = {
            "_id", // 0
            "name", // 1
            "apn", // 2
            "mmsc", // 3
            "mmsproxy", // 4
            "mmsport", // 5
            "bearer", //6
            "carrier_enabled", // 7
            "current", // 8
            "mcc", //9
            "mnc", // 10
            "mvno_match_data", // 11
            "mvno_type", // 12
            "numeric", // 13
            "password", // 14
            "port", // 15
            "protocol", // 16
            "proxy", // 17
            "roaming_protocol", // 18
            "server", // 19
            "sub_id", // 20
            "type", // 21
            "authtype", // 22
            "user", // 23
            "mvno_type", // 24
            "mvno_match_data", // 25
    };

    /**
     * Only the APN_TYPE_MAINLAND_INTERNET preset reads these values. APN_SUB_TWOEUR gives type
     * "default,supl" with an empty mmsc, and APN_SUB_FULL adds "mms" and an MMS URL. APN_SUB_NONE,
     * or any other value, leaves "type" and "mmsc" unset.
     */
    public static final int APN_SUB_NONE = 0;
    public static final int APN_SUB_TWOEUR = 1;
    public static final int APN_SUB_FULL = 2;
    /**
     * These values pick a preset in the second constructor and are the results of getType.
     * APN_TYPE_INVALID is only ever returned and builds nothing, because it has no case.
     */
    public static final int APN_TYPE_MAINLAND_INTERNET = 0;
    public static final int APN_TYPE_MAINLAND_MMS = 1;
    public static final int APN_TYPE_REUNION_ISLAND = 2;
    public static final int APN_TYPE_REUNION_INT = 3;
    public static final int APN_TYPE_ITALY_MAINLAND = 4;
    public static final int APN_TYPE_ITALY_INT = 5;
    public static final int APN_TYPE_INVALID = -1;

    /**
     * Données de l'apn
     */
    private ContentValues data;

    /**
     * Copies the row the cursor is positioned on, so the caller must have moved it onto a row
     * first. "_id" is not copied, so two rows with equal fields but different ids give APNData
     * objects that compare equal.
     */
    public APNData(Cursor c) {
        data = new ContentValues();

        data.put("name", c.getString(c.getColumnIndex("name")));
        data.put("apn", c.getString(c.getColumnIndex("apn")));
        // Integer-valued columns are read with getInt and stored as Integer, which matches the
        // types the presets store, so equals can compare the two kinds of object.
        data.put("authtype", c.getInt(c.getColumnIndex("authtype")));
        data.put("mmsc", c.getString(c.getColumnIndex("mmsc")));
        data.put("mmsproxy", c.getString(c.getColumnIndex("mmsproxy")));
        data.put("mmsport", c.getString(c.getColumnIndex("mmsport")));
        data.put("bearer", c.getInt(c.getColumnIndex("bearer")));
        data.put("carrier_enabled", c.getInt(c.getColumnIndex("carrier_enabled")));
        data.put("current", c.getInt(c.getColumnIndex("current")));
        data.put("mcc", c.getString(c.getColumnIndex("mcc")));
        data.put("mnc", c.getString(c.getColumnIndex("mnc")));
        data.put("mvno_match_data", c.getString(c.getColumnIndex("mvno_match_data")));
        data.put("mvno_type", c.getString(c.getColumnIndex("mvno_type")));
        data.put("numeric", c.getString(c.getColumnIndex("numeric")));
        data.put("password", c.getString(c.getColumnIndex("password")));
        data.put("port", c.getString(c.getColumnIndex("port")));
        data.put("protocol", c.getString(c.getColumnIndex("protocol")));
        data.put("proxy", c.getString(c.getColumnIndex("proxy")));
        data.put("roaming_protocol", c.getString(c.getColumnIndex("roaming_protocol")));
        data.put("server", c.getString(c.getColumnIndex("server")));
        data.put("sub_id", c.getInt(c.getColumnIndex("sub_id")));
        data.put("type", c.getString(c.getColumnIndex("type")));
        data.put("apn", c.getString(c.getColumnIndex("apn")));
        data.put("user", c.getString(c.getColumnIndex("user")));
    }

    /**
     * Starts from empty values and fills in the template for col. Any col outside the six cases
     * leaves data empty, and getType then reports APN_TYPE_INVALID. Every preset puts sub_id -1
     * and sets current and carrier_enabled to 1.
     */
    public APNData(int sub_id, int col) {
        data = new ContentValues();

        switch (col) {

            case APN_TYPE_MAINLAND_INTERNET:
                data.put("name", "Free");
                data.put("apn", "free");
                data.put("mmsproxy", "");
                data.put("mmsport", "");
                data.put("bearer", 0);
                data.put("current", 1);
                data.put("carrier_enabled", 1);
                data.put("mcc", EvviZo.MCC);
                data.put("mnc", EvviZo.MNC);
                data.put("numeric", EvviZo.PLMN);
                data.put("authtype", 0);
                data.put("user", "");
                data.put("password", "");
                data.put("port", "");
                data.put("protocol", "IP");
                data.put("proxy", "");
                data.put("roaming_protocol", "IP");
                data.put("server", "");
                // Holds -1 until enableAPN writes a real subscription id.
                data.put("sub_id", -1);
                // Unlike the Reunion and Italy home presets, which leave both MVNO fields empty,
                // this row is restricted to SIMs whose GID matches "ffffffff".
                data.put("mvno_type", "gid");
                data.put("mvno_match_data", "ffffffff");

                // There is no default branch. With APN_SUB_NONE or an unknown value, the row has
                // no "type" or "mmsc" key at all, rather than empty strings.
                switch (sub_id) {
                    case APN_SUB_TWOEUR:
                        data.put("type", "default,supl");
                        data.put("mmsc", "");
                        break;
                    case APN_SUB_FULL:
                        data.put("type", "default,supl,mms");
                        data.put("mmsc", "http://mms.free.fr");
                        break;
                }
                break;

            // This MMS-only preset carries the same network fields as the internet preset. Its apn
            // value "mmsfree" is what getType keys on.
            case APN_TYPE_MAINLAND_MMS:
                data.put("type", "mms");
                data.put("name", "Free MMS");
                data.put("apn", "mmsfree");
                data.put("mmsc", "http://mms.free.fr");
                data.put("mmsproxy", "");
                data.put("mmsport", "");
                data.put("bearer", 0);
                data.put("current", 1);
                data.put("carrier_enabled", 1);
                data.put("mcc", EvviZo.MCC);
                data.put("mnc", EvviZo.MNC);
                data.put("numeric", EvviZo.PLMN);
                data.put("authtype", 0);
                data.put("user", "");
                data.put("password", "");
                data.put("port", "");
                data.put("protocol", "IP");
                data.put("proxy", "");
                data.put("roaming_protocol", "IP");
                data.put("server", "");
                data.put("sub_id", -1);
                data.put("mvno_type", "gid");
                data.put("mvno_match_data", "ffffffff");
                break;

            // The home preset uses numeric "64703" from EvviZoReunion.PLMN and no MVNO matching.
            case APN_TYPE_REUNION_ISLAND:
                data.put("name", "Free Re");
                data.put("apn", "free.re");
                data.put("mmsproxy", "");
                data.put("mmsport", "");
                data.put("bearer", 0);
                data.put("current", 1);
                data.put("carrier_enabled", 1);
                data.put("mcc", EvviZoReunion.MCC);
                data.put("mnc", EvviZoReunion.MNC);
                data.put("numeric", EvviZoReunion.PLMN);
                data.put("authtype", 0);
                data.put("user", "");
                data.put("password", "");
                data.put("port", "");
                data.put("protocol", "IP");
                data.put("proxy", "");
                data.put("roaming_protocol", "IP");
                data.put("server", "");
                data.put("sub_id", -1);
                data.put("mvno_type", "");
                data.put("mvno_match_data", "");
                data.put("type", "default,supl,mms");
                data.put("mmsc", "http://mms.free.re");
                break;

            // The roaming variants use the mainland numeric 20815 and tell SIMs apart by the GID of
            // their operator.
            case APN_TYPE_REUNION_INT:
                data.put("name", "Free Re Int");
                data.put("apn", "free.re");
                data.put("mmsproxy", "");
                data.put("mmsport", "");
                data.put("bearer", 0);
                data.put("current", 1);
                data.put("carrier_enabled", 1);
                data.put("mcc", EvviZo.MCC);
                data.put("mnc", EvviZo.MNC);
                data.put("numeric", EvviZo.PLMN);
                data.put("authtype", 0);
                data.put("user", "");
                data.put("password", "");
                data.put("port", "");
                data.put("protocol", "IP");
                data.put("proxy", "");
                data.put("roaming_protocol", "IP");
                data.put("server", "");
                data.put("sub_id", -1);
                data.put("mvno_type", "gid");
                // With EvviZoReunion.GID this row matches SIMs whose GID is "f2330002" under
                // numeric "20815".
                data.put("mvno_match_data", EvviZoReunion.GID);
                data.put("type", "default,supl,mms");
                data.put("mmsc", "http://mms.free.re");
                break;

            // The Italy home preset uses numeric "22250" from PrirevexIt.PLMN and no MVNO
            // matching.
            case APN_TYPE_ITALY_MAINLAND:
                data.put("name", "Prirevex");
                data.put("apn", "prirevex");
                data.put("mmsproxy", "");
                data.put("mmsport", "");
                data.put("bearer", 0);
                data.put("current", 1);
                data.put("carrier_enabled", 1);
                data.put("mcc", PrirevexIt.MCC);
                data.put("mnc", PrirevexIt.MNC);
                data.put("numeric", PrirevexIt.PLMN);
                data.put("authtype", 0);
                data.put("user", "");
                data.put("password", "");
                data.put("port", "");
                data.put("protocol", "IP");
                data.put("proxy", "");
                data.put("roaming_protocol", "IP");
                data.put("server", "");
                data.put("sub_id", -1);
                data.put("mvno_type", "");
                data.put("mvno_match_data", "");
                data.put("type", "default,supl,mms");
                data.put("mmsc", "http://mms.prirevex.it");
                break;

            case APN_TYPE_ITALY_INT:
                data.put("name", "Prirevex Int");
                data.put("apn", "prirevex");
                data.put("mmsproxy", "");
                data.put("mmsport", "");
                data.put("bearer", 0);
                data.put("current", 1);
                data.put("carrier_enabled", 1);
                data.put("mcc", EvviZo.MCC);
                data.put("mnc", EvviZo.MNC);
                data.put("numeric", EvviZo.PLMN);
                data.put("authtype", 0);
                data.put("user", "");
                data.put("password", "");
                data.put("port", "");
                data.put("protocol", "IP");
                data.put("proxy", "");
                data.put("roaming_protocol", "IP");
                data.put("server", "");
                data.put("sub_id", -1);
                data.put("mvno_type", "gid");
                // With PrirevexIt.GID this row matches SIMs whose GID is "f003" under numeric
                // "20815".
                data.put("mvno_match_data", PrirevexIt.GID);
                data.put("type", "default,supl,mms");
                data.put("mmsc", "http://mms.prirevex.it");
                break;
        }
    }

    /**
     * Spécifie l'ID de subscription pour cette apn
     * Enable l'APN
     * @param subscription_id ID de subscription
     */
    public void enableAPN(int subscription_id) {
        // Changes data in place, so a ContentValues already handed out by getData sees the new
        // values. It also enables rows read from a cursor with carrier_enabled or current at 0.
        // Because equals and hashCode read data, both change after this call.
        data.put("sub_id", subscription_id);
        data.put("carrier_enabled", 1);
        data.put("current", 1);
        logger.d("ENABLE APN : "+subscription_id+" / "+data.getAsString("name")+" / "+data.getAsInteger("sub_id")+" - "+data.getAsInteger("carrier_enabled"));
    }

    /**
     * Récupération des données
     * @return ContentValues
     */
    public ContentValues getData() {
        // Returns the live ContentValues rather than a copy. Whatever the caller puts into it
        // changes this object, including its equality and hash.
        return data;
    }

    /**
     * Retourne le type de l'APN
     * @return int
     */
    public int getType() {
        // The checks run in order. The two mainland APNs are recognised by their "apn" value, and
        // all the rest by display name, because both Reunion APNs share "free.re" and both Italy
        // APNs share "prirevex". The "mmsfree" check must stay ahead of "free" even though
        // equalsIgnoreCase makes them exclusive. Comparisons ignore case, and a null field just
        // falls through to APN_TYPE_INVALID.
        logger.d("TYPE : "+data.getAsString("apn")+" - "+data.getAsString("name"));
        if (data.getAsString("apn")!=null && data.getAsString("apn").equalsIgnoreCase("mmsfree")) {
            return APN_TYPE_MAINLAND_MMS;
        } else if (data.getAsString("apn")!=null && data.getAsString("apn").equalsIgnoreCase("free")) {
            return APN_TYPE_MAINLAND_INTERNET;
        } else if (data.getAsString("name")!=null && data.getAsString("name").equalsIgnoreCase("Free Re")) {
            return APN_TYPE_REUNION_ISLAND;
        } else if (data.getAsString("name")!=null && data.getAsString("name").equalsIgnoreCase("Free Re Int")) {
            return APN_TYPE_REUNION_INT;
        } else if (data.getAsString("name")!=null && data.getAsString("name").equalsIgnoreCase("Prirevex")) {
            return APN_TYPE_ITALY_MAINLAND;
        } else if (data.getAsString("name")!=null && data.getAsString("name").equalsIgnoreCase("Prirevex Int")) {
            return APN_TYPE_ITALY_INT;
        }
        // Reached for the empty data left by an unknown col, or for any row whose apn and name
        // match none of the six checks.
        return APN_TYPE_INVALID;
    }

    /**
     * One line of the form numeric, match data right-aligned to 8 characters, then apn, e.g.
     * "20815     f003 prirevex". A null value prints as "null".
     */
    public String toDisplay() {
        return data.getAsString("numeric")+" "+fixedLengthString(data.getAsString("mvno_match_data"), 8)+" "+data.getAsString("apn");
    }

    /**
     * Builds a pattern such as "%1$8s" for length 8, which pads on the left to the width and never
     * truncates. For example, "f003" becomes "    f003", null becomes "    null", and "ffffffff"
     * stays as it is.
     */
    public static String fixedLengthString(String string, int length) {
        return String.format("%1$"+length+ "s",string);
    }

    /**
     * Retourne une description textuelle de l'APN
     * @return String
     */
    @Override
    public String toString() {
        // Lists the copied fields in a fixed order. A key that is absent prints as null, for
        // example "type" and "mmsc" for a mainland internet preset built with APN_SUB_NONE.
        return "APNData {" +
                "TYPE="+data.getAsString("type")+", "+
                "NAME=" + data.getAsString("name") + ", " +
                "APN=" + data.getAsString("apn") + ", "+
                "MMSC=" + data.getAsString("mmsc") + ", "+
                "MMSPROXY=" + data.getAsString("mmsproxy") + ", "+
                "MMSPORT=" + data.getAsString("mmsport") + ", "+
                "BEARER=" + data.getAsInteger("bearer") + ", "+
                "CARRIER_ENABLED=" + data.getAsInteger("carrier_enabled") + ", "+
                "CURRENT=" + data.getAsInteger("current") + ", "+
                "MCC=" + data.getAsString("mcc") + ", "+
                "MNC=" + data.getAsString("mnc") + ", "+
                "NUMERIC=" + data.getAsString("numeric") + ", "+
                "AUTH_TYPE="+data.getAsInteger("authtype")+", "+
                "USER="+data.getAsString("user")+", "+
                "PASSWORD="+data.getAsString("password")+", "+
                "PORT="+data.getAsString("port")+", "+
                "PROTOCOL="+data.getAsString("protocol")+", "+
                "PROXY="+data.getAsString("proxy")+", "+
                "MVNO_MATCH_DATA="+data.getAsString("mvno_match_data")+ ", " +
                "MVNO_TYPE="+data.getAsString("mvno_type")+ ", " +
                "ROAMING_PROTOCOL="+data.getAsString("roaming_protocol")+", "+
                "SERVER="+data.getAsString("server")+", "+
                "SUBSCRIPTION_ID="+data.getAsInteger("sub_id")+
                "}";
    }

    /**
     * Two objects are equal only when their ContentValues hold the same keys with equal values,
     * and value types count, so Integer 0 and String "0" differ. A preset therefore equals a
     * cursor row only if the row has the same sub_id and flags.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        APNData apnData = (APNData) o;

        return data.equals(apnData.data);
    }

    @Override
    public int hashCode() {
        // The hash is kept consistent with equals by using the same ContentValues. Because
        // enableAPN and callers of getData can mutate it, an instance should not be changed while
        // it is stored in a hash-based collection.
        return data.hashCode();
    }
}
