/*
 * Selects one SIM file by path with ISO 7816-4 APDUs over the basic channel during construction,
 * then reads it, leaving every result in fields the getters return. selectEF sends SELECT, issues
 * GET RESPONSE when the card asks, and hands the control parameters to decodeSCP, which fills
 * size, descriptor fields and record layout. Transparent files are read with 100-byte READ BINARY
 * chunks, linear fixed ones with one READ RECORD per record. Failures become content strings
 * starting with ERR_PREFIX, and undecoded fields stay -1. Card data travels as hex strings, two
 * characters per byte.
 */
package fr.evvizo.android.common.sim;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import fr.evvizo.android.common.log.Logger;

import java.util.ArrayList;

/**
 * Marked for API 21 because every card exchange here uses the basic-channel APDU call added at
 * that level.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SIMFile {
    public static final String ERR_PREFIX = "ERR : ";
    public static final String ERR_INVALID_SIZE = "INVALID SIZE";
    // File Access Condition
    public static final int FILE_ACCESSIBILITY_NOT_SHAREABLE = 0;
    /**
     * Type codes 0 and 1 come from bits 5-3 of the descriptor byte, 0x38 and 0x39 from its low six
     * bits when those three bits are all set.
     */
    public static final int FILE_ACCESSIBILITY_SHAREABLE = 1;
    public static final int FILE_TYPE_WORKING_EF = 0;
    public static final int FILE_TYPE_INTERNAL_EF = 1;
    public static final int FILE_TYPE_DF_OR_ADF = 0x38;
    public static final int FILE_TYPE_BER_TLV = 0x39;
    /**
     * Structure codes are the low three bits of the descriptor byte, or its low six bits in the
     * 0x38 and 0x39 cases.
     */
    public static final int FILE_STRUCTURE_NO_INFORMATION = 0;
    public static final int FILE_STRUCTURE_TRANSPARENT = 1;
    public static final int FILE_STRUCTURE_LINEAR_FIXED = 2;
    public static final int FILE_STRUCTURE_CYCLIC = 6;
    public static final int FILE_STRUCTURE_DF_OR_ADF = 0x38;
    public static final int FILE_STRUCTURE_BER_TLV = 0x39;
    private static final Logger logger = Logger.getLogger(SIMFile.class);
    private TelephonyManager mTM;
    private String content;
    /**
     * Decoded values; -1 means the matching tag never appeared or selection failed before
     * decoding.
     */
    private int file_accessibility;
    private int file_type;
    private int file_structure;
    private int record_len;
    private int record_nb;
    private int file_len;
    /**
     * One hex string per record, index 0 holding record 1; filled only for linear fixed files.
     */
    private ArrayList<String> records;

    public SIMFile(Context context, String FileName) {
        mTM = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        file_accessibility = -1;
        file_type = -1;
        file_structure = -1;
        record_len = -1;
        record_nb = -1;
        file_len = -1;
        records = new ArrayList<String>();

        // Selection and reading run here; nothing reads the card after construction.
        selectEF(FileName);
    }

    /**
     * Walks the TLV list inside the reply: tag byte, length byte, value. The cursor starts at 4 to
     * skip the outer template tag and its length. Example: '80020100' sets file_len to 0x0100 =
     * 256.
     */
    private void decodeSCP(String data) {

        int cursor = 4;
        int ftv_len;
        int tag;

        // Parsing runs to the end of the string, so a trailing 9000 status word reads as tag 0x90
        // with length 00 and is skipped by two characters.
        while (cursor < data.length()) {
            tag = Integer.parseInt(data.substring(cursor, cursor + 2), 16);
            cursor += 2;
            switch (tag) {
                case 0x80: // file size
                    ftv_len = Integer.parseInt(data.substring(cursor, cursor + 2), 16);
                    cursor += 2;
                    // Byte count doubled to hex characters; a two-byte size spans four characters.
                    ftv_len *= 2;
                    file_len = Integer.parseInt(data.substring(cursor, cursor + ftv_len), 16);
                    cursor += ftv_len;
                    break;
                case 0x82: // File descriptor
                    ftv_len = Integer.parseInt(data.substring(cursor, cursor + 2), 16);
                    // The descriptor byte is the first value byte; 0x42 gives accessibility 1
                    // (bits 7-6), type 0 (bits 5-3) and structure 2 (bits 2-0).
                    int file_descriptor = Integer.parseInt(data.substring(cursor + 2, cursor + 4), 16);
                    file_accessibility = readIntFromMaskedBytes(file_descriptor, 0xC0);
                    file_type = readIntFromMaskedBytes(file_descriptor, 0x38);
                    // All three type bits set means both fields take the low six bits, so
                    // descriptor 0x78 yields 0x38 for type and structure.
                    if (file_type == 7) {
                        file_type = readIntFromMaskedBytes(file_descriptor, 0x3F);
                        file_structure = readIntFromMaskedBytes(file_descriptor, 0x3F);
                    } else {
                        file_structure = readIntFromMaskedBytes(file_descriptor, 0x7);
                    }

                    if (file_structure == FILE_STRUCTURE_CYCLIC || file_structure == FILE_STRUCTURE_LINEAR_FIXED) {
                        // record length and record count follow the data coding byte
                        record_len = Integer.parseInt(data.substring(cursor + 6, cursor + 10), 16);
                        // With value 42 21 00 1C 0A the record length is 0x001C = 28 and the count
                        // 0x0A = 10.
                        record_nb = Integer.parseInt(data.substring(cursor + 10, cursor + 12), 16);
                    }
                    logger.d("0x82 acc:" + file_accessibility + " type:" + file_type + " struct:" + file_structure);
                    // Skips the length byte plus ftv_len value bytes: length 5 moves the cursor 12
                    // characters.
                    cursor += 2 * (ftv_len + 1);
                    break;
                case 0x83: // File ID
                    // The +1 counts the length byte itself, so one doubling skips length and value
                    // together.
                    ftv_len = Integer.parseInt(data.substring(cursor, cursor + 2), 16) + 1;
                    cursor += 2 * ftv_len;
                    break;
                case 0x8A: // Life Cycle Status
                    ftv_len = Integer.parseInt(data.substring(cursor, cursor + 2), 16) + 1;
                    cursor += 2 * ftv_len;
                    break;
                case 0x8B: // Security attributes, referenced format
                case 0x88: // Short file identifier
                case 0x90:
                case 0xA5: // Proprietary Information
                    ftv_len = Integer.parseInt(data.substring(cursor, cursor + 2), 16) + 1;
                    cursor += 2 * ftv_len;
                    break;
                default:
                    // Unknown tags are skipped the same way; a truncated string makes substring or
                    // parseInt throw, which selectEF's catch turns into error content.
                    logger.d("DONT'T KNOW TAG !");
                    ftv_len = Integer.parseInt(data.substring(cursor, cursor + 2), 16) + 1;
                    cursor += 2 * ftv_len;
                    break;


            }
        }
    }

    private void selectEF(String FileName) {

        String result = "";
        String response = "";
        // SELECT uses P1 0x08 (path from the master file) and P2 0x04 (return control parameters);
        // Lc is the path length in bytes, so a 12-character hex path sends 6.
        try {

            // select transparent ef
            result = mTM.iccTransmitApduBasicChannel(0x00, 0xA4, 0x08, 0x04, FileName.length() / 2, FileName);

            logger.d("SELECT RESULT : " + result);

            // A bare 61xx status means xx reply bytes are waiting, fetched with GET RESPONSE using
            // xx as the expected length; 6125 asks for 37 bytes.
            if (result.substring(0, 2).equals("61")) {
                // send get response time to got the content
                response = mTM.iccTransmitApduBasicChannel(0x00, 0xC0, 0x00, 0x00, Integer.parseInt(result.substring(2, 4), 16), "");
                decodeSCP(response);
                logger.d("SELECT RESP 61 : " + response + " - " + file_len);
            } else if (result.substring(0, 2).equals("62")) {
                decodeSCP(result);
                logger.d("SELECT RESP 62 : " + result + " - " + file_len);
            } else if (result.toUpperCase().equals("6A82")) {
                content = ERR_PREFIX + " File not found.";
                return;
            }

            // Any other status leaves file_len at -1, so this branch reports both raw replies.
            if (file_len <= 0) {
                content = ERR_PREFIX + " can't SELECT SIM file - " + result + " RESP : " + response;
            } else {
                // Cyclic and other structures fall to the default, even though decodeSCP may have
                // filled their record fields.
                switch (file_structure) {
                    case FILE_STRUCTURE_TRANSPARENT:
                        content = readTransparentEF(FileName, file_len);
                        break;
                    case FILE_STRUCTURE_LINEAR_FIXED:
                        records.clear();
                        content = "";
                        // Card records are numbered from 1; each content line is the number padded
                        // to three columns, a space and the hex data, e.g. '  1 ' then the hex.
                        for (int record_num = 1; record_num <= record_nb; record_num++) {
                            logger.d("add record " + record_num + " on " + record_nb);
                            records.add(record_num - 1, readRecordEF(FileName, record_num, record_len));
                            content += String.format("%3d", record_num) + " " + records.get(record_num - 1) + "\n";
                        }
                        break;
                    default:
                        content = ERR_PREFIX + " FILE STRUCTURE decoding not implemented";
                        break;
                }
            }
        } catch (Exception e) {
            logger.e(e.getMessage());
            content = ERR_PREFIX + " " + e.getMessage();
        }
    }

    /**
     * Reads len bytes in 100-byte chunks, then one read for the remainder, joining the data
     * without status words. Example: len 250 reads 100 at offset 0, 100 at offset 100, then 50 at
     * offset 200.
     */
    private String readTransparentEF(String FileName, int len) {
        int step = 100;
        String result = "";

        logger.d(" ");
        logger.d("Read Transparent EF " + FileName + " len:" + len);

        try {
            StringBuilder content = new StringBuilder();
            int loop_number = len / step;
            int modulo = len % step;

            int offset_1;
            int offset_2;
            for (int i = 0; i < loop_number; i++) {
                int offset = i * step;
                // The offset splits into P1 (high byte) and P2 (low byte); offset 300 gives P1 1
                // and P2 44.
                offset_1 = offset / 256;
                offset_2 = offset % 256;
                logger.d("read step=" + i + ", offset=" + offset + ", offset_1=" + offset_1 + ", offset_2=" + offset_2);
                result = mTM.iccTransmitApduBasicChannel(0x00, 0xB0, offset_1, offset_2, step, "");
                // The last four hex characters are the two status bytes the call appends.
                String temp = result.substring(0, result.length() - 4);
                logger.d("read " + temp);
                content.append(temp);
            }

            // Skipped when len is a multiple of 100.
            if (modulo > 0) {
                logger.d("read modulo=" + modulo);
                int offset = loop_number * step;
                offset_1 = offset / 256;
                offset_2 = offset % 256;
                logger.d("read step=" + loop_number + ", offset=" + offset + ", offset_1=" + offset_1 + ", offset_2=" + offset_2);
                result = mTM.iccTransmitApduBasicChannel(0x00, 0xB0, offset_1, offset_2, modulo, "");
                String temp = result.substring(0, result.length() - 4);
                content.append(temp);
                logger.d("read " + temp);
            }
            return content.toString();
        } catch (Exception e) {
            // A failure drops the data already read and returns only the error text.
            logger.e(e.getMessage());
            return ERR_PREFIX + " " + e.getMessage();
        }
    }

    /**
     * Sends READ RECORD with the record number in P1 and P2 0x04 (absolute numbering), expecting
     * record_len bytes; on failure the error text is stored as that record.
     */
    private String readRecordEF(String FileName, int record_num, int record_len) {
        String result = "";

        logger.d(" ");
        logger.d("Read Record EF " + FileName + " - record: " + record_num + " - length: " + record_len);

        try {
            result = mTM.iccTransmitApduBasicChannel(0x00, 0xB2, record_num, 0x04, record_len, "");
            logger.d("RES LEN : " + result.length());
            String temp = result.substring(0, result.length() - 4);
            logger.d("read " + temp);
            return temp;
        } catch (Exception e) {
            logger.e(e.getMessage());
            return ERR_PREFIX + " " + e.getMessage();
        }
    }

    public int getFileLen() {
        return file_len;
    }

    public int getFileAccessibility() {
        return file_accessibility;
    }

    public int getFileType() {
        return file_type;
    }

    public int getFileStructure() {
        return file_structure;
    }

    public int getRecordLen() {
        return record_len;
    }

    public int getRecordNb() {
        return record_nb;
    }

    /**
     * -1 or an unlisted code yields 'unknown' followed by the number.
     */
    public String getFileStructureName() {
        String name = "unknown " + file_structure;
        switch (file_structure) {
            case FILE_STRUCTURE_TRANSPARENT:
                name = "transparent";
                break;
            case FILE_STRUCTURE_LINEAR_FIXED:
                name = "linear fixed";
                break;
            case FILE_STRUCTURE_CYCLIC:
                name = "cyclic";
                break;
            case FILE_STRUCTURE_DF_OR_ADF:
                name = "DF or ADF";
                break;
            case FILE_STRUCTURE_BER_TLV:
                name = "BER TLV";
                break;
            case FILE_STRUCTURE_NO_INFORMATION:
                name = "no information";
                break;
        }
        return name;
    }

    public String getFileTypeString() {
        String type = "unknown " + file_type;
        switch (file_type) {
            case FILE_TYPE_INTERNAL_EF:
                type = "internal EF";
                break;
            case FILE_TYPE_WORKING_EF:
                type = "working EF";
                break;
            case FILE_TYPE_DF_OR_ADF:
                type = "DF or ADF";
                break;
            case FILE_TYPE_BER_TLV:
                type = "BER TLV";
                break;
        }
        return type;
    }

    public String getFileAccessibilityString() {
        String type = "unknown " + file_accessibility;
        switch (file_accessibility) {
            case FILE_ACCESSIBILITY_NOT_SHAREABLE:
                type = "not shareable";
                break;
            case FILE_ACCESSIBILITY_SHAREABLE:
                type = "shareable";
                break;
        }
        return type;
    }

    public String getContent() {
        return content;
    }

    /**
     * Takes a 1-based record number; numbers past the last record give null.
     */
    public String getRecord(int number) {
        if (number - 1 < records.size())
            return records.get(number - 1);
        else
            return null;
    }

    public ArrayList<String> getRecords() {
        return records;
    }

    /**
     * Collects the descriptor bits selected by the mask, lowest first, and packs them into
     * consecutive low bits. Example: 0x42 with mask 0xC0 takes bit 6 (1) then bit 7 (0), giving 1.
     */
    public int readIntFromMaskedBytes(int fileDesciptor, int mask) {
        int moveRight = 0;
        int result = 0;
        while (mask != 0) {
            if ((mask & 0x1) == 1) {
                result |= ((fileDesciptor & 0x1) << moveRight);
                moveRight++;
            }
            // The unsigned shift lets the mask reach zero and end the loop even when it is
            // negative.
            fileDesciptor >>>= 1;
            mask >>>= 1;
        }
        return result;
    }

}
