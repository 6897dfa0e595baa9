/*
 * Not part of the app: a stand-in for the SIM card (a device). A Robolectric shadow of
 * TelephonyManager, given with @Config(shadows = SimCard.class), whose iccTransmitApduBasicChannel
 * answers from a small in-memory card that the caller fills with elementary files by path (such as
 * "7FFF6F07"), each transparent with its bytes or linear fixed with its records, as hex text. The
 * answers are computed from those files: SELECT by path, GET RESPONSE (the FCP), READ BINARY and
 * READ RECORD. The rest of TelephonyManager is Robolectric's.
 */
package fr.evvizo.android.common.sim;

import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class SimCard extends ShadowTelephonyManager {

    private static final String OK = "9000";
    // path -> records; a transparent file is held as one record and marked in TRANSPARENT
    private static final Map<String, String[]> FILES = new HashMap<>();
    private static final Map<String, Boolean> TRANSPARENT = new HashMap<>();
    private static String selected;

    public static void clear() {
        FILES.clear();
        TRANSPARENT.clear();
        selected = null;
    }

    public static void transparent(String path, String hex) {
        FILES.put(path.toUpperCase(), new String[] {hex});
        TRANSPARENT.put(path.toUpperCase(), true);
    }

    public static void linearFixed(String path, String... records) {
        FILES.put(path.toUpperCase(), records);
        TRANSPARENT.put(path.toUpperCase(), false);
    }

    @Implementation
    protected String iccTransmitApduBasicChannel(int cla, int instruction, int p1, int p2, int p3, String data) {
        switch (instruction) {
            case 0xA4: // SELECT by path
                if (p1 != 0x08 || !FILES.containsKey(data.toUpperCase())) {
                    return "6A82";
                }
                selected = data.toUpperCase();
                return String.format("61%02x", fcp().length() / 2);
            case 0xC0: // GET RESPONSE
                return fcp() + OK;
            case 0xB0: { // READ BINARY at offset P1 P2
                String content = FILES.get(selected)[0];
                int offset = 2 * (p1 * 256 + p2);
                return content.substring(offset, offset + 2 * p3) + OK;
            }
            case 0xB2: { // READ RECORD P1, absolute
                String[] records = FILES.get(selected);
                return p1 >= 1 && p1 <= records.length ? records[p1 - 1] + OK : "6A83";
            }
            default:
                return "6D00";
        }
    }

    // The FCP template of the selected file: file descriptor (tag 82: 41 a shareable transparent
    // working EF, 42 a linear fixed one, then the data coding byte 21, the record length and
    // count) and file size (tag 80).
    private static String fcp() {
        String[] records = FILES.get(selected);
        int recordLength = records[0].length() / 2;
        String descriptor = TRANSPARENT.get(selected) ? "82024121"
                : String.format("82054221%04x%02x", recordLength, records.length);
        String body = descriptor + String.format("8002%04x", recordLength * records.length);
        return String.format("62%02x", body.length() / 2) + body;
    }
}
