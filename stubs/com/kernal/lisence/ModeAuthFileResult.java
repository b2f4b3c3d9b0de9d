/*
 * Stand-in for the Wintone licence library (com.kernal.lisence, not served): the licence modes
 * read from authmode.lsc. No mode is ever in force and every check refuses.
 */
package com.kernal.lisence;

public class ModeAuthFileResult {

    public boolean isTF(String projectType) {
        return false;
    }

    public boolean isSIM(String projectType) {
        return false;
    }

    public boolean isCheckDevType(String projectType) {
        return false;
    }

    public boolean isCheckPRJMode(String projectType) {
        return false;
    }

    public int isAllowDevTypeAndDevCode(String projectType, String devcode) {
        return Common.REFUSED;
    }

    public int isCheckPRJOK(String projectType, String devcode, String packageName, String appName,
            String companyName) {
        return Common.REFUSED;
    }

    /** 授权到期时间；未读取任何授权，为空串 */
    public String getExpiratioTime() {
        return "";
    }
}
