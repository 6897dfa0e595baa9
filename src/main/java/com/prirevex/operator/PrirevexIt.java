/*
 * Constants for one network: MCC, MNC, their joined PLMN "22250", the GID "f003", an ICCID prefix
 * and a greeting.
 */
package com.prirevex.operator;

public class PrirevexIt {

    public static final String MNC = "50";
    public static final String MCC = "222";
    public static final String GID = "f003";

    public static final String PLMN = MCC + MNC;
    public static final String PREFIX_ICC_ID = "893950";

    public static final String HELLO = "Hello Prirevex !";

}
