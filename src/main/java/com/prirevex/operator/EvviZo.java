package com.prirevex.operator;

public class EvviZo {

    public static final String MNC = "15";
    public static final String MCC = "208";
    public static final String GID = null;

    /**
     * PLMN is MCC followed by MNC, giving "20815", the "numeric" value of the mainland APN rows.
     */
    public static final String PLMN = MCC + MNC;
    public static final String PREFIX_ICC_ID = "893315";

    public static final String HELLO = "Hello Free Mobile !";

}
