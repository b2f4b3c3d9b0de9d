/*
 * Stand-in for the Wintone licence library (com.kernal.lisence, not served): the device
 * fingerprint handed to the native engine.
 */
package com.kernal.lisence;

public class DeviceFP {
    public String deviceid;
}
