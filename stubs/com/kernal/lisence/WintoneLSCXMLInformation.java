/*
 * Stand-in for the Wintone licence library (com.kernal.lisence, not served): the fields of a
 * wt.lsc licence file.
 */
package com.kernal.lisence;

public class WintoneLSCXMLInformation {
    public String anoString;
    public String snoString;
    public String deviceIdString;
    public String[] typeStrings;
    public String[] duedateStrings;
    public String[] sumStrings;
}
