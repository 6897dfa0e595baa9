/*
 * Drives SIMFile and SIMContent against the SimCard shadow, which serves hex content for paths
 * made of a directory id and a file id, either as one transparent body or as linear fixed records.
 * Each test starts from an empty card, loads only the files it needs, and compares the decoded
 * texts exactly, so any change in a getter's spacing, padding or column layout shows here. SIMFile
 * reads a file the card lacks as "ERR :  File not found.", with two spaces; depending on the
 * getter, SIMContent passes that text on or shows "N/A".
 */
package fr.evvizo.android.common.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SimCard.class)
public class SIMContentTest {

    /**
     * Ten 0xff octets, the filler for unused bytes of a record.
     */
    private static final String FF = "ffffffffffffffffffff";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void emptyCard() {
        // SimCard keeps its files in static state, so each test must begin from a cleared card.
        SimCard.clear();
    }

    @Test
    public void simFileReadsTransparentAndLinearFixedFilesAndReportsAMissingOne() {
        StringBuilder bytes = new StringBuilder();
        // 130 octets counting up from 0x00. getFileLen must report octets (130), not hex
        // characters (260).
        for (int i = 0; i < 130; i++) {
            bytes.append(String.format("%02x", i));
        }
        SimCard.transparent("7FFF6F38", bytes.toString());
        SimCard.linearFixed("7FFF6F40", "0a0b0c0d", "1a1b1c1d");

        SIMFile transparent = new SIMFile(context, "7FFF6F38");
        assertEquals(bytes.toString(), transparent.getContent());
        assertEquals(130, transparent.getFileLen());
        assertEquals("transparent", transparent.getFileStructureName());

        SIMFile linear = new SIMFile(context, "7FFF6F40");
        assertEquals("linear fixed", linear.getFileStructureName());
        // Two records of four octets each. Records count from 1, so getRecord(2) is the second
        // record.
        assertEquals(2, linear.getRecordNb());
        assertEquals(4, linear.getRecordLen());
        assertEquals("1a1b1c1d", linear.getRecord(2));
        // getContent lists each record as its number right-aligned in three columns, a space, its
        // hex and a newline.
        assertEquals("  1 0a0b0c0d\n  2 1a1b1c1d\n", linear.getContent());

        // A path the card lacks gives the error text from getContent.
        assertEquals("ERR :  File not found.", new SIMFile(context, "7FFF6F99").getContent());
    }

    @Test
    public void simContentDecodesTheCardFiles() {
        SimCard.transparent("2FE2", "989305102143658709f1");
        SimCard.transparent("2F05", "656e6e6fffff");
        SimCard.transparent("7FFF6F07", "082922052143658709");
        SimCard.transparent("7FFF6F7E", "1234567822f2051234ff01");
        SimCard.transparent("7FFF6F46", "015072697265766578ffff");
        SimCard.transparent("7FFF6FCD", "a308800622f20502f851");
        // PNN: "Prirevex" / "PRX", then "Prirevex Italia" (a padding septet) / "Free€" (an escape),
        // then "Prirevex" / "A" (a one-character short name)
        SimCard.linearFixed("7FFF6FC5", "430880" + "50795a5eb697f1" + "450483" + "502916" + FF,
                "430f87" + "50795a5eb697f1a0243dcc4e8701" + "450786" + "4679b9bc2903",
                "430880" + "50795a5eb697f1" + "45028041" + FF + "ffff");
        // getOPL gives each record's network code and area range, then the short name of the PNN
        // record it points to; here those are the short names of records 1 and 2.
        SimCard.linearFixed("7FFF6FC6", "22f2050000fffe01", "02f8510000fffe02");
        // The two forbidden-network files are merged into one table, with RAT taken from the file.
        // A network only in the first file shows 2G, one only in the second shows 3G, and one in
        // both shows both.
        SimCard.transparent("7F206F7B", "02f810ffffff");
        SimCard.transparent("7FFF6F7B", "02f81002f801");
        // an MSISDN of unknown type of number, a service centre of international type
        SimCard.linearFixed("7FFF6F40", "ffff" + "07813316325476f8" + "ffffffffffff");
        SimCard.transparent("7FFF6F31", "0a");
        SimCard.transparent("7FFF6F3E", "f003ffff");
        // The service centre is of international type, so it gains a "+" prefix, which the MSISDN
        // above lacks.
        SimCard.linearFixed("7FFF6F42", "ffff" + "e1" + FF + "ffff" + "07913316325476f8ffffffff" + "0000ad");
        SimCard.transparent("7FFF6F61", "22f205c080" + "02f8100080");

        SIMContent sim = new SIMContent(context);

        assertEquals("8939500112345678901", sim.getICCID());
        assertEquals("Italy", sim.getSIMOffer());
        assertEquals("Oberthur", sim.getSIMBrand());
        assertEquals("triple cut", sim.getSIMType());
        // Each language code keeps a trailing space, and the ff filler is skipped.
        assertEquals("en no ", sim.getPL());
        assertEquals("222501234567890", sim.getIMSI());
        assertEquals("12345678", sim.getTMSI());
        assertEquals("22250 4660", sim.getLAI());
        assertEquals("not updated", sim.getLOCATION_UPDATE_STATUS());
        assertEquals("Prirevex", sim.getSPN());
        assertTrue(sim.getSPN_DISPLAY().startsWith(" REGISTERED PLMN DISPLAY : REQUIRED"));
        assertEquals("22250 20815 ", sim.getSPDI());
        assertEquals(Arrays.asList("Prirevex / PRX", "Prirevex Italia / Free€", "Prirevex / A"), sim.getPNN());
        assertEquals(Arrays.asList("22250 0000fffe PRX", "20815 0000fffe Free€"), sim.getOPL());
        assertEquals("PLMN  NAME             RAT\n20801 FR_Orange        2G 3G\n20810 FR_SFR              3G\n",
                sim.getFPLMN());
        assertEquals("33612345678", sim.getMSISDN());
        assertEquals("A (60 mins)", sim.getHPPLMN());
        assertEquals("F003FFFF", sim.getGID1());
        assertEquals("+33612345678", sim.getSMS_TS_SERVICE_CENTRE_ADDRESS());
        assertEquals("00 - phase 2 default alphabet", sim.getSMS_TP_DATA_CODING_SCHEME());
        assertEquals("7 days", sim.getSMS_VALIDITY_PERIOD());
        assertEquals(Arrays.asList(" 1 22250  2G 3G 4G ", " 2 20801  2G       "), sim.getOPLMNwACT());
        assertEquals("N/A", sim.getMBDN());
        // A missing file in a list getter gives a one-element list holding the error text.
        assertEquals(Arrays.asList("ERR :  File not found."), sim.getPLMNSEL());

        // a card without the second forbidden file still shows the first
        SimCard.clear();
        SimCard.transparent("7F206F7B", "02f810ffffff");
        // With only the first file, the 3G column is filled with spaces so that the columns keep
        // their widths.
        assertEquals("PLMN  NAME             RAT\n20801 FR_Orange        2G   \n", new SIMContent(context).getFPLMN());
    }
}
