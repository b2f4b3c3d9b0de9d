/*
 * Stand-in for the Wintone licence library (com.kernal.lisence, not served): the device's machine
 * code, an MD5 digest of the version and the device ids. It is an identifier, not a licence key.
 */
package com.kernal.lisence;

import java.security.MessageDigest;

public class MachineCode {

    /**
     * 由设备标识生成机器码
     */
    public String MachineNO(String version, String deviceId, String androId, String simId) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((version + "," + deviceId + "," + androId + "," + simId).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
