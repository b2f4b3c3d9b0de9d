/*
 * Stand-in for the Wintone licence library (com.kernal.lisence, not served): version licence
 * file. No file is ever accepted.
 */
package com.kernal.lisence;

public class VersionAuthFileOperate {

    public int getVersionAuthFile(String filePath, String devcode, String projectType, String version,
            String deviceId) {
        return Common.REFUSED;
    }

    public int verifyVersionAuthFile(String filePath, String devcode, String projectType, String version) {
        return Common.REFUSED;
    }
}
