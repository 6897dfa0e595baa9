/*
 * Reads a fixed set of SIM files once, when constructed, and turns each into display text that a
 * getter returns. The constructor calls every read method in a set order. Each read builds a
 * SIMFile for one path and takes either the whole content (getContent) or numbered records
 * (getRecord from 1 to getRecordNb), both as hex text. It then decodes that text into its field.
 * Text starting with SIMFile.ERR_PREFIX is stored as the value, so a getter returns decoded data,
 * that error text or the "N/A" default. readOPL looks names up in the PNN list, so readPNN must
 * run first.
 */
package fr.evvizo.android.common.sim;

import android.content.Context;

import fr.evvizo.android.common.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * Top-level SIM Card interpreter. Using the interface provided by SIMFile, it
 * decodes key fields from the SIM files. The fields are made available as
 * string-valued members.
 *
 */
public class SIMContent {
	private static final Logger logger = Logger.getLogger(SIMContent.class);

	/* fields to be displayed, initialized to display an "N/A" string when read fails. */
	private String MSISDN = "N/A";
	private String ICCID = "N/A";
	private String SIMOffer = "N/A";
	private String SIMType = "N/A";
	private String SIMBrand = "N/A";
	private String PREFERED_LANGUAGES = "N/A";
	private String VoicemailTitle = "N/A";
	private String IMSI = "N/A";
	private String GID1 = "N/A";
	private String HPPLMN = "N/A";
	private String FPLMN = "N/A";
	private String MBDN = "N/A";
	private String SMSC = "N/A";
	private String SMS_TP_DESTINATION_ADDRESS = "N/A";
	private String SMS_TS_SERVICE_CENTRE_ADDRESS = "N/A";
	private String SMS_TP_PROTOCOL_IDENTIFIER = "N/A";
	private String SMS_TP_DATA_CODING_SCHEME = "N/A";
	private String SMS_TP_VALIDITY_PERIOD = "N/A";
	private String LOCI = "N/A";
	private String TMSI = "N/A";
	private String LAI = "N/A";
	private String SPN = "N/A";
	private String SPN_DISPLAY = "N/A";
	private String SPDI = "N/A";
	private String LOCATION_UPDATE_STATUS = "N/A";
	/**
	 * The list fields are cleared at the start of their read. A failed read leaves a single entry
	 * holding the error text.
	 */
	private ArrayList<String> PNN = new ArrayList<String>();
	private ArrayList<String> OPL = new ArrayList<String>();
	private ArrayList<String> OPLMNwACT = new ArrayList<String>();
	private ArrayList<String> PLMNSEL = new ArrayList<String>();

	/**
	 * Set by the constructor before any read, and passed to every SIMFile created.
	 */
	private Context mContext = null;

	/* Helper */
	private Hashtable<String, FplmnEntry> fplmnTable;

	/**
	 * One forbidden-network row, merged from both files read by readFPLMN through fplmnTable. The
	 * name defaults to the code itself, and a few fixed codes get a fixed label instead. The two
	 * flags record which file listed the code.
	 */
	private class FplmnEntry {
		public String plmnCode;
		public String plmnName;
		public boolean forbid2g;
		public boolean forbid3g;

		FplmnEntry(String code) {
			plmnCode = code;
			plmnName = code;

			if (code.equals("20801"))
				plmnName = "FR_Orange";
			if (code.equals("20802"))
				plmnName = "FR_Orange_ZB";
			if (code.equals("20810"))
				plmnName = "FR_SFR";
			if (code.equals("20811"))
				plmnName = "FR_SFR_Femto";
			if (code.equals("20813"))
				plmnName = "FR_SFR_ZB";
			if (code.equals("20815"))
				plmnName = "FR_Free";
			if (code.equals("20820"))
				plmnName = "FR_Bouygues";
			if (code.equals("20831"))
				plmnName = "FR_Mundio_Mobile";
			if (code.equals("20888"))
				plmnName = "FR_Bouygues_ZB";
			if (code.equals("22250"))
				plmnName = "IT_Free";
			if (code.equals("64703"))
				plmnName = "RE_Free";

			// Left-aligned and padded to 16 chars so that the flag columns in readFPLMN line up
			// under the header. A longer label is not cut.
			plmnName = String.format("%-16s", plmnName);
		}
	}

	/* CONSTRUCTOR */
	public SIMContent(Context context) {
		mContext = context;

		// Must exist before readFPLMN runs, since insertFPLMN fills it.
		fplmnTable = new Hashtable<String, FplmnEntry>();

		// readPNN is called before readOPL because OPL rows are labelled with names already stored
		// in PNN.
		readICCID();
		readPL();
		readIMSI();
		readLOCI();
		readSPN();
		readSPDI();
		readPNN();
		readOPL();
		readFPLMN();
		readMSISDN();
		readHPPLMN();
		readGID1();
		readSMSP();
		readMBDN();
		readOPLMNwACT();
		readPLMNSEL();
	}

	/* HELPER METHODS */
	private String byteSwap(String in) {
		// Swaps the two chars of each pair, turning nibble-swapped BCD into digit order, e.g.
		// "0218" gives "2081". The input needs an even length; an odd one makes charAt(i + 1)
		// throw.
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < in.length(); i = i + 2) {
			sb.append(in.charAt(i + 1));
			sb.append(in.charAt(i));
		}
		return sb.toString();
	}

	private String removeUnused(String in) {
		// Drops every lowercase 'f', the BCD filler, e.g. "208f01" gives "20801". Uppercase 'F' is
		// kept, so callers strip fillers before upper-casing.
		return in.replace("f", "");
	}

	private String convertToAscii(String hexstring) {
		// Turns each hex pair into one char and skips 0xff padding, e.g. "656eff" gives "en". On a
		// parse or substring error it logs the error and returns the chars decoded so far.
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < hexstring.length(); i = i + 2) {
				int hexbyte = Integer.parseInt(hexstring.substring(i, i + 2), 16);
				if (hexbyte != 0xff)
					sb.append(Character.toString((char) hexbyte));
			}
		} catch (Exception e) {
			logger.e(e.getMessage() + " " + hexstring);
		}
		return sb.toString();
	}

	/* INTERNAL METHODS */
	private void readPL() {
		// Starts empty so the loop can append each decoded code followed by a space.
		PREFERED_LANGUAGES = "";

		SIMFile pl = new SIMFile(mContext, "2F05");
		String result = pl.getContent();

		if (result.startsWith(SIMFile.ERR_PREFIX)) {
			PREFERED_LANGUAGES = result;
			return;
		}

		// Each language code takes 4 hex chars, two bytes; an unused "ffff" code is skipped.
		for (int i = 0; i < result.length(); i = i + 4) {
			String l = result.substring(i, i + 4);
			if (!l.equals("ffff"))
				PREFERED_LANGUAGES += convertToAscii(l) + " ";
		}
	}

	public String getPL() {
		return PREFERED_LANGUAGES;
	}

	private void readPLMNSEL() {
		PLMNSEL.clear();

		SIMFile plmnsel = new SIMFile(mContext, "7F206F30");
		String result = plmnsel.getContent();

		if (result.startsWith(SIMFile.ERR_PREFIX)) {
			PLMNSEL.add(result);
			return;
		}
		// Each entry is 6 hex chars (3 bytes). Integer division ignores a trailing partial entry.
		for (int i = 0; i < (result.length() / 6); i++) {
			String triplet = result.substring(6 * i, 6 * (i + 1));
			if (!triplet.startsWith("ffff")) { // not used, next !
				String plmn = byteSwap(triplet.substring(0, 6));
				plmn = removeUnused(plmn);
				// The number is the 1-based slot, so skipped slots leave gaps. For example, slot 3
				// holding "02f810" swaps to "208f01", drops the filler and is stored as " 3
				// 20801".
				PLMNSEL.add(String.format("%2d", i + 1) + " " + plmn);
			}
		}
	}

	public ArrayList<String> getPLMNSEL() {
		return PLMNSEL;
	}

	private void readOPLMNwACT() {
		OPLMNwACT.clear();

		SIMFile oplmnACT = new SIMFile(mContext, "7FFF6F61");
		String result = oplmnACT.getContent();

		if (result.startsWith(SIMFile.ERR_PREFIX)) {
			OPLMNwACT.add(result);
			return;
		}
		// Each entry is 5 bytes: 3 for the PLMN, then two access-technology bytes: the first holds
		// the 3G (0x80) and 4G (0x40) flags, the second the 2G one (0x80).
		for (int i = 0; i < (result.length() / 10); i++) {
			String quad = result.substring(10 * i, 10 * (i + 1));
			if (!quad.startsWith("ffff")) { // not used, next !
				String plmn = byteSwap(quad.substring(0, 6));
				plmn = removeUnused(plmn);
				// The first access byte (hex 6 to 8) is tested for 3G and 4G and the second (hex 8
				// to 10) for 2G. For example, "c0" then "80" sets all three.
				int act3g = Integer.parseInt(quad.substring(6, 8), 16);
				int act2g = Integer.parseInt(quad.substring(8, 10), 16);
				// Three fixed 3-char columns. A missing technology adds blanks so the columns stay
				// aligned across rows.
				String rats = "";
				if ((act2g & 0x80) != 0)
					rats += "2G ";
				else
					rats += "   ";
				if ((act3g & 0x80) != 0)
					rats += "3G ";
				else
					rats += "   ";
				if ((act3g & 0x40) != 0)
					rats += "4G ";
				else
					rats += "   ";

				OPLMNwACT.add(
						String.format("%2d", i + 1) + " " + String.format("%-6s", plmn) + " " + rats);
			}
		}
	}

	public ArrayList<String> getOPLMNwACT() {
		return OPLMNwACT;
	}

	private void readOPL() {
		OPL.clear();

		SIMFile opl = new SIMFile(mContext, "7FFF6FC6");
		// Records are numbered from 1, so the loop runs to getRecordNb inclusive.
		for (int i = 1; i <= opl.getRecordNb(); i++) {
			String result = opl.getRecord(i);

			// An error record ends the read and keeps the rows added so far. A short record only
			// adds an inline error and the loop goes on.
			if (result.startsWith(SIMFile.ERR_PREFIX)) {
				OPL.add(result);
				return;
			} else if (result.length() < 16) {
				OPL.add(SIMFile.ERR_PREFIX + " : " + SIMFile.ERR_INVALID_SIZE + " " + result.length());
			} else if (result.substring(0, 6).startsWith("ffff")) {
				// skip
			} else {

				String plmn = byteSwap(result.substring(0, 6));
				plmn = removeUnused(plmn);
				// The 4 bytes after the PLMN are kept as raw hex.
				String lac = result.substring(6, 14);
				// The last byte is a 1-based index into the PNN list. The check below falls back
				// to printing the number when it is 0 or beyond the list.
				int idxPNN = Integer.parseInt(result.substring(14, 16), 16);
				if (idxPNN >= 1 && PNN.size() >= idxPNN) {
					String longName = PNN.get(idxPNN - 1);
					// PNN entries read "long / short", so skipping "/" and the following space
					// keeps the short name. An entry without "/" gets indexOf -1, so the text from
					// its second char is used.
					longName = longName.substring(longName.indexOf("/") + 2);
					OPL.add(plmn + " " + lac + " " + longName);
				} else
					OPL.add(plmn + " " + lac + " " + idxPNN);
			}
		}
	}

	public ArrayList<String> getOPL() {
		return OPL;
	}

	private void readPNN() {
		PNN.clear();

		SIMFile pnn = new SIMFile(mContext, "7FFF6FC5");
		for (int i = 1; i <= pnn.getRecordNb(); i++) {
			String result = pnn.getRecord(i);
			if (result.startsWith(SIMFile.ERR_PREFIX)) {
				PNN.add(result);
				return;
			} else if (result.substring(0, 2).equals("ff")) { // not set, next !
				// skipped
			} else if (result.substring(0, 2).equals("43") == false) { // PNN FULL NAME IEI
				PNN.add(SIMFile.ERR_PREFIX + "can't decode " + result.substring(0, 2));
				return;
			} else {
				// len counts the value bytes, coding byte included. The coding byte sits at hex 4
				// to 6 and the text runs from 6 to 4 + 2*len. For example, with len 5 the text
				// spans 6 to 14 and the next tag is at 14 to 16.
				int len = Integer.parseInt(result.substring(2, 4), 16);
				int codingScheme = Integer.parseInt(result.substring(4, 6), 16);
				String longName = "";
				// Bit 0x08 of the coding byte only adds a marker before the decoded text.
				if ((codingScheme & 0x08) != 0) {
					longName += "[COUNTRY INITIALS] ";
				}
				Gsm7Bits g7 = new Gsm7Bits();
				longName += g7.decode(result.substring(6, 4 + 2 * len));

				// PNN SHORT NAME IEI
				if (result.substring(4 + 2 * len, 6 + 2 * len).equals("45") == false) {
					PNN.add(SIMFile.ERR_PREFIX + "can't decode");
					return;
				}

				String shortName = "";
				// Same layout as the full name, shifted by 2*len. The length byte is followed by
				// the coding byte, and the text ends at 8 + 2*len + 2*shortLen.
				int shortLen = Integer.parseInt(result.substring(6 + 2 * len, 8 + 2 * len), 16);
				if ((Integer.parseInt(
						result.substring(8 + 2 * len, 10 + 2 * len), 16)
						& 0x08) != 0) {
					shortName += "[COUNTRY INITIALS] ";
				}

				logger.d("SHORT : " + result.substring(10 + 2 * len,
						8 + 2 * len + 2 * shortLen));

				shortName += new Gsm7Bits().decode(result.substring(10 + 2 * len,
						8 + 2 * len + 2 * shortLen));

				// The " / " separator is what readOPL splits on.
				PNN.add(longName + " / " + shortName);
			}
		}
	}

	public ArrayList<String> getPNN() {
		return PNN;
	}

	private void readSPN() {

		SIMFile spn = new SIMFile(mContext, "7FFF6F46");

		String result = spn.getContent();

		if (result.startsWith(SIMFile.ERR_PREFIX)) {
			SPN = result;
			SPN_DISPLAY = result;
			return;
		}

		try {
			// The first byte holds the display flags and the rest the name. The name is decoded
			// with the 0xff padding removed.
			SPN = convertToAscii(result.substring(2));
			int flags = Integer.parseInt(result.substring(0, 2));
			SPN_DISPLAY = "";
			// Bits 0x01 and 0x02 each choose one of two fixed sentences. The second sentence
			// starts on a new line.
			if ((flags & 0x01) != 0) {
				SPN_DISPLAY += " REGISTERED PLMN DISPLAY : REQUIRED when registered is either HPLMN or PLMN in SPDI list.";
			} else {
				SPN_DISPLAY += " REGISTERED PLMN DISPLAY : NOT REQUIRED when registered is either HPLMN or a PLMN in SPDI list.";
			}
			if ((flags & 0x02) != 0) {
				SPN_DISPLAY += "\n SPN DISPLAY : NOT REQUIRED when registered PLMN is neither HPLMN or a PLMN in SPDI list.";
			} else {
				SPN_DISPLAY += "\n SPN DISPLAY : REQUIRED when registered PLMN is neither HPLMN or a PLMN in SPDI list.";
			}
		} catch (Exception e) {
			// Any decoding failure replaces both fields: the name gets a fixed message and the
			// display field gets the exception text.
			SPN = "Error decoding SPN";
			SPN_DISPLAY = e.getMessage();
		}
	}

	public String getSPN() {
		return SPN;
	}

	public String getSPN_DISPLAY() {
		return SPN_DISPLAY;
	}

	private void readSPDI() {
		SIMFile spdi = new SIMFile(mContext, "7FFF6FCD");

		String result = spdi.getContent();

		if (result.startsWith(SIMFile.ERR_PREFIX)) {
			SPDI = result;
			return;
		}
		// Only a first tag of 80 or a3 is decoded. Any other tag is reported with its first byte.
		if (!result.startsWith("80") && (!result.startsWith("a3"))) {
			SPDI = "Invalid Service provider PLMN list tag " + result.substring(0, 2);
			return;
		}
		if (result.length() < 5) {
			SPDI = "Invalid SPDI len";
			return;
		}
		// The length byte at hex 2 to 4 is checked only for the single-byte form. Values above 127
		// give an error text.
		int spdi_len = Integer.parseInt(result.substring(2, 4), 16);
		if (spdi_len > 127) {
			SPDI = SIMFile.ERR_PREFIX + "size to big, decode not implemented.";
			return;
		}

		SPDI = "";

		int spdi_nb = Integer.parseInt(result.substring(6, 8), 16);
		int i = 0;
		while (i < spdi_nb) {
			// Each PLMN is byte-swapped, stripped of fillers and appended with a trailing space.
			String swapped = byteSwap(result.substring(8 + 2 * i, 8 + 2 * i + 6));
			swapped = removeUnused(swapped);
			SPDI += swapped + " ";
			i = i + 3;
		}
	}

	public String getSPDI() {
		return SPDI;
	}

	private void readICCID() {
		SIMFile iccid = new SIMFile(mContext, "2FE2");

		String result = iccid.getContent();

		if (result.startsWith(SIMFile.ERR_PREFIX)) {
			ICCID = result;
			return;
		}

		// Swapping and removing the filler gives the digits in reading order, e.g. "1032f5" gives
		// "01235".
		ICCID = byteSwap(result);
		ICCID = removeUnused(ICCID);

		/* Identify the SIM offer, brand and type from the ICCID prefix */
		if (ICCID.startsWith("89331500")) {
			SIMOffer = "France Mainland";
			SIMBrand = "Gemalto";
			SIMType = "mini/micro";
		} else if (ICCID.startsWith("89331501")) {
			SIMOffer = "France Mainland";
			SIMBrand = "Oberthur";
			SIMType = "mini/micro";
		} else if (ICCID.startsWith("89331503")) {
			SIMOffer = "France Mainland";
			SIMBrand = "Gemalto";
			SIMType = "nano";
		} else if (ICCID.startsWith("89331504")) {
			SIMOffer = "France Mainland";
			SIMBrand = "Oberthur";
			SIMType = "nano";
		} else if (ICCID.startsWith("89262030")) {
			SIMOffer = "France La Reunion";
			SIMBrand = "Gemalto";
			SIMType = "triple cut";
		}

		if (ICCID.startsWith("89395001")) {
			SIMOffer = "Italy";
			SIMBrand = "Oberthur";
			SIMType = "triple cut";
		}
		if (ICCID.startsWith("89395000")) {
			SIMOffer = "Italy";
			SIMBrand = "Gemalto";
			SIMType = "triple cut";
		}
		if (ICCID.startsWith("89262031")) {
			SIMOffer = "Mayotte";
			SIMBrand = "Gemalto";
			SIMType = "triple cut";
		}
	}

	public String getICCID() {
		return ICCID;
	}


	public String getSIMType() {
		return SIMType;
	}

	public String getSIMBrand() {
		return SIMBrand;
	}

	public String getSIMOffer() {
		return SIMOffer;
	}

	private void readMSISDN() {
		SIMFile msisdn = new SIMFile(mContext, "7FFF6F40");

		// Only the first record is used. With no record the field keeps "N/A".
		if (msisdn.getRecordNb() >= 1) {
			String result = msisdn.getRecord(1);

			if (result.startsWith(SIMFile.ERR_PREFIX)) {
				MSISDN = result;
				return;
			}

			// The number part is the last 28 hex chars (14 bytes). Anything before it is a name
			// and is not used here.
			MSISDN = calledPartyBCDNumberDecoder(result.substring(result.length() - 28));
		}
	}

	public String getMSISDN() {
		return MSISDN;
	}

	public String getVoicemailTitle() {
		return VoicemailTitle;
	}

	private String calledPartyBCDNumberDecoder(String bcdnumber) {
		String result = "";

		logger.d("BCD:" + bcdnumber);
		// A leading "ffff" marks an empty entry, which gives "".
		if (bcdnumber.substring(0, 4).equals("ffff")) {
			return result;
		}

		// Byte 0 counts the bytes of the type byte plus the digits, so the digits span hex 4 to 2
		// + 2*clen. Byte 1 splits into nibbles: ctoa is the high one and cnpi, which is only
		// logged, the low one. For example, "07" then "91" gives 12 digit nibbles, ctoa 9 and cnpi
		// 1.
		int clen = Integer.parseInt(bcdnumber.substring(0, 2), 16);
		int ctoa = Integer.parseInt(bcdnumber.substring(2, 3), 16);
		int cnpi = Integer.parseInt(bcdnumber.substring(3, 4), 16);

		logger.d("LEN:" + clen + " TON:" + ctoa + " NPI:" + cnpi + " buflen:" + bcdnumber.length());
		if (clen == 0)
			return result;

	    // For example, "2143f5" swaps to "12345f" and becomes "12345".
	    String bcd = removeUnused(byteSwap(bcdnumber.substring(4, 2+2*clen)));
		// An international type of number (TON 1, after the extension bit) is shown with a
		// leading "+".
		if ((ctoa & 0x07) == 1)
			result = "+";
		result += bcd;

		return result;
	}

	private void readSMSP() {
		logger.d("Read SMSP");

		SIMFile smsp = new SIMFile(mContext, "7FFF6F42");

		if (smsp.getRecordNb() >= 1) {
			String result = smsp.getRecord(1);
			logger.d("REC:" + result);

			if (result.startsWith(SIMFile.ERR_PREFIX)) {
				SMS_TS_SERVICE_CENTRE_ADDRESS = result;
				SMS_TP_PROTOCOL_IDENTIFIER = result;
				SMS_TP_DATA_CODING_SCHEME = result;
				SMS_TP_VALIDITY_PERIOD = result;
				SMSC = result;
				return;
			}

			// The last 56 hex chars (28 bytes) are the fixed part after the optional name. Byte 0
			// is the indicator byte, the destination address is at 2 to 26, the centre address at
			// 26 to 50, then protocol, coding and validity take one byte each.
			String without_alpha_and_length = result.substring(result.length() - 56);
			int i = 0;
			int ParameterIndicators = Integer.parseInt(without_alpha_and_length.substring(i, i += 2),
					16);
			logger.d("without alpha : " + without_alpha_and_length);
			logger.d("result len : " + without_alpha_and_length.length());
			logger.d("ParameterIndicators : " + ParameterIndicators);

			logger.d("   destination address    : " + ((ParameterIndicators & 0x01) != 1));
			logger.d("   service center address : " + ((ParameterIndicators & 0x02) != 2));
			logger.d("   protocol identifier    : " + ((ParameterIndicators & 0x04) != 4));
			logger.d("   data coding scheme     : " + ((ParameterIndicators & 0x08) != 8));
			logger.d("   validity period        : " + ((ParameterIndicators & 0x10) != 16));

			// A cleared indicator bit means the parameter is present, so each decode runs only
			// when its bit is 0.
			if ((ParameterIndicators & 0x02) != 2) {
				String hexa = without_alpha_and_length.substring(26, 26 + 24);
				SMS_TS_SERVICE_CENTRE_ADDRESS = calledPartyBCDNumberDecoder(hexa);
			}

			if ((ParameterIndicators & 0x04) != 4) {
				// On a 2-char value this swaps the two nibbles, e.g. "01" gives "10".
				SMS_TP_PROTOCOL_IDENTIFIER = byteSwap(without_alpha_and_length.substring(50, 52));
			}

			if ((ParameterIndicators & 0x08) != 8) {
				SMS_TP_DATA_CODING_SCHEME = without_alpha_and_length.substring(52, 54);
				if (SMS_TP_DATA_CODING_SCHEME.equals("00"))
					SMS_TP_DATA_CODING_SCHEME += " - phase 2 default alphabet";
			}

			if ((ParameterIndicators & 0x10) != 16) {
				String raw_val = without_alpha_and_length.substring(54, 56);
				int iVal = Integer.parseInt(raw_val, 16);
				// Ranges: 0 to 143 gives (v+1)*5 minutes, so 143 is 720 minutes; 144 to 167 gives
				// 12 + 0.5*(v-143) hours, so 144 is 12.5 hours; 168 to 196 gives v-166 days, so
				// 168 is 2 days; from 197 on it gives v-192 weeks, so 197 is 5 weeks.
				if (iVal < 144) {
					iVal++;
					iVal *= 5;
					SMS_TP_VALIDITY_PERIOD = iVal + " minutes";
				} else if (iVal < 168) {
					iVal -= 143;
					double hours = 12 + 0.5 * iVal;
					SMS_TP_VALIDITY_PERIOD = hours + " hours";
				} else if (iVal < 197) {
					iVal -= 166;
					SMS_TP_VALIDITY_PERIOD = iVal + " days";
				} else {
					iVal -= 192;
					SMS_TP_VALIDITY_PERIOD = iVal + " weeks";
				}
			}

			// A raw dump: the whole 28-byte fixed part, nibble-swapped and upper-cased.
			SMSC = byteSwap(without_alpha_and_length).toUpperCase();
		}
	}

	public String getSMS_TS_SERVICE_CENTRE_ADDRESS() {
		return SMS_TS_SERVICE_CENTRE_ADDRESS;
	}

	public String getSMS_TP_DATA_CODING_SCHEME() {
		return SMS_TP_DATA_CODING_SCHEME;
	}

	public String getSMS_TP_PROTOCOL_IDENTIFIER() {
		return SMS_TP_PROTOCOL_IDENTIFIER;
	}

	public String getSMS_VALIDITY_PERIOD() {
		return SMS_TP_VALIDITY_PERIOD;
	}

	public String getSMSC() {
		return SMSC;
	}

	private void readMBDN() {
		SIMFile mbdn = new SIMFile(mContext, "7FFF6FC7");

		if (mbdn.getRecordNb() >= 1) {
			String raw = mbdn.getRecord(1);

			if (raw.startsWith(SIMFile.ERR_PREFIX)) {
				MBDN = raw;
				VoicemailTitle = raw;
				return;
			}

			// The title is everything before the last 28 hex chars. It is decoded as chars without
			// padding and wrapped in quotes. Both fields get the error text on failure.
			String raw_title = raw.substring(0, raw.length() - 28);
			MBDN = calledPartyBCDNumberDecoder(raw.substring(raw.length() - 28));
			VoicemailTitle = "\"" + convertToAscii(raw_title) + "\"";
		}
	}

	public String getMBDN() {
		return MBDN;
	}

	private void readHPPLMN() {
		SIMFile hpplmn = new SIMFile(mContext, "7FFF6F31");

		String result = hpplmn.getContent();

		if (result.startsWith(SIMFile.ERR_PREFIX)) {
			HPPLMN = result;
			return;
		}

		// The byte is a binary count of 6-minute steps, so "05" gives 30 mins and "0a" 60 mins.
		// Only the digits after the first char are shown.
		int minutes = Integer.parseInt(result, 16) * 6;

		// A zero byte means no periodic search, so a label replaces the minute count.
		if (minutes != 0)
			HPPLMN = result.toUpperCase().substring(1) + " (" + minutes + " mins)";
		else
			HPPLMN = result.toUpperCase().substring(1) + " (no periodic hpplmn scan)";
	}

	public String getHPPLMN() {
		return HPPLMN;
	}

	private void readGID1() {
		SIMFile gid1 = new SIMFile(mContext, "7FFF6F3E");

		String result = gid1.getContent();

		if (result.startsWith(SIMFile.ERR_PREFIX)) {
			GID1 = result;
		} else {
			// Kept as raw hex, only upper-cased.
			GID1 = result.toUpperCase();
		}
	}

	public String getGID1() {
		return GID1;
	}

	private void readLOCI() {

		SIMFile loci = new SIMFile(mContext, "7FFF6F7E");

		String result = loci.getContent();

		if (result.startsWith(SIMFile.ERR_PREFIX)) {
			LOCI = result;
			TMSI = result;
			LAI = result;
			LOCATION_UPDATE_STATUS = result;
			return;
		}

		// The layout is 4 bytes of TMSI (hex 0 to 8), then 5 bytes of LAI (hex 8 to 18). The
		// status byte sits at hex 20 to 22, and hex 18 to 20 is not read.
		LOCI = result;
		TMSI = result.substring(0, 8);
		LAI = result.substring(8, 18);

		String swapped = byteSwap(LAI.substring(0, 6));
		swapped = removeUnused(swapped);
		try {
			// The area code after the 3 PLMN bytes is shown in decimal, e.g. "1a2b" gives 6699. If
			// it fails to parse, the raw hex is kept.
			LAI = swapped + " " + Integer.parseInt(LAI.substring(6), 16);
		} catch (Exception e) {
			LAI = swapped + " " + LAI.substring(6);
		}

		LOCATION_UPDATE_STATUS = result.substring(20, 22);
		int hexloc = 0;
		try {
			hexloc = Integer.parseInt(LOCATION_UPDATE_STATUS, 16);
			hexloc = hexloc & (~(0x08)); // keep only the lowest three bits
			hexloc = hexloc & (~(0x10));
			hexloc = hexloc & (~(0x20));
			hexloc = hexloc & (~(0x40));
			hexloc = hexloc & (~(0x80));
			// Only the values 0 to 3 and 7 have labels; 4 to 6 give "unknown". If the status byte
			// fails to parse, the raw two hex chars stay in the field.
			switch (hexloc) {
			case 0:
				LOCATION_UPDATE_STATUS = "updated";
				break;
			case 1:
				LOCATION_UPDATE_STATUS = "not updated";
				break;
			case 2:
				LOCATION_UPDATE_STATUS = "PLMN not allowed";
				break;
			case 3:
				LOCATION_UPDATE_STATUS = "Location Area not allowed";
				break;
			case 7:
				LOCATION_UPDATE_STATUS = "reserved";
				break;
			default:
				LOCATION_UPDATE_STATUS = "unknown";
				break;
			}
		} catch (Exception e) {
			logger.e(e.getMessage());
		}
	}

	public String getTMSI() {
		return TMSI;
	}

	public String getLOCI() {
		return LOCI;
	}

	public String getLAI() {
		return LAI;
	}

	public String getLOCATION_UPDATE_STATUS() {
		return LOCATION_UPDATE_STATUS;
	}

	/**
	 * Read IMSI field from the SIM.
	 */
	private void readIMSI() {
		SIMFile imsi = new SIMFile(mContext, "7FFF6F07");

		String result = imsi.getContent();

		if (result.startsWith(SIMFile.ERR_PREFIX)) {
			IMSI = result;
			return;
		}

		// After the swap and upper-casing, the first three chars are dropped. For example, content
		// "0829..." swaps to "8092..." and keeps "2...".
		IMSI = byteSwap(result).toUpperCase().substring(3);
	}

	public String getIMSI() {
		return IMSI;
	}

	/**
	 * Insert FPLMN entry into Global FPLMN table
	 *
	 * @param fplmn
	 * @param rat
	 */
	private void insertFPLMN(String fplmn, int rat) {
		FplmnEntry entry;

		// The input is already swapped and upper-cased, with 6 chars per entry. An "FFFFFF" slot
		// is unused.
		for (int i = 0; i < fplmn.length(); i += 6) {
			String code = fplmn.substring(i, i + 6);

			if (code.equals("FFFFFF"))
				continue;

			code = code.replace("F", ""); // Has to be done all at one for 5 digit
											// codes

			entry = fplmnTable.get(code);
			// An existing entry is reused, so a code listed in both files gets both flags. A rat
			// other than 2, 3 or 4 adds the code with no flag.
			if (entry == null) {
				entry = new FplmnEntry(code);
			}

			switch (rat) {
			case 2:
				entry.forbid2g = true;
				break;
			case 3:
			case 4:
				entry.forbid3g = true;
				break;
			default:
				break;
			}

			fplmnTable.put(code, entry);
		}
	}

	/**
	 * Read FPLMN field from SIM, and display it in a human-readable way.
	 */
	private void readFPLMN() {

		SIMFile fplmn = new SIMFile(mContext, "7F206F7B");

		String result = fplmn.getContent();

		// If the first file fails, the error becomes the whole result and the second file is not
		// read.
		if (result.startsWith(SIMFile.ERR_PREFIX)) {
			FPLMN = result;
			return;
		}

		// Get the 2G ones
		String swapped = byteSwap(result).toUpperCase();
		insertFPLMN(swapped, 2);

		// Get the 3G ones
		fplmn = new SIMFile(mContext, "7FFF6F7B");

		result = fplmn.getContent();
		// If the second file fails, its codes are simply missing and the first file's rows still
		// print.
		if (!result.startsWith(SIMFile.ERR_PREFIX)) {
			swapped = byteSwap(result).toUpperCase();
			insertFPLMN(swapped, 3);
		}

		List<String> keyList = new ArrayList<String>(fplmnTable.keySet());
		// Rows are sorted by code as strings, e.g. "20801" comes before "20810".
		Collections.sort(keyList);

		StringBuilder sb = new StringBuilder();
		sb.append("PLMN  NAME             RAT\n");
		for (String k : keyList) {
			sb.append(fplmnTable.get(k).plmnCode);
			sb.append(" ");
			sb.append(fplmnTable.get(k).plmnName);
			sb.append(" ");
			sb.append((fplmnTable.get(k).forbid2g ? "2G" : "  "));
			sb.append(" ");
			sb.append((fplmnTable.get(k).forbid3g ? "3G" : "  "));
			sb.append("\n");
		}
		FPLMN = sb.toString();
	}

	public String getFPLMN() {
		return FPLMN;
	}
}
