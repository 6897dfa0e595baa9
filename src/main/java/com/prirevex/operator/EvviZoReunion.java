/*
 * Constants for one network: its MCC and MNC, the PLMN they join into ("64703"), a GID, an ICCID
 * prefix and a greeting.
 */
package com.prirevex.operator;

public class EvviZoReunion {

    public static final String MNC = "03";
    public static final String MCC = "647";
    public static final String GID = "f2330002";

    public static final String PLMN = MCC + MNC;
    public static final String PREFIX_ICC_ID = "8926203";

    public static final String HELLO = "Hello FM Reunion !";

}
