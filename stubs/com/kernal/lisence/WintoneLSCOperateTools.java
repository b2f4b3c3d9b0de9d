/*
 * Stand-in for the Wintone licence library (com.kernal.lisence, not served): reads wt.lsc. It
 * decrypts nothing, so the information read is empty and grants nothing.
 */
package com.kernal.lisence;

public class WintoneLSCOperateTools {

    public static WintoneLSCXMLInformation ReadAuthFile(String deviceId) {
        return new WintoneLSCXMLInformation();
    }

    /**
     * 扣减剩余识别次数；不接受任何授权，无次数可减
     */
    public static void ModifyNumberInAuthFileByProjectType(String projectType) {
    }
}
