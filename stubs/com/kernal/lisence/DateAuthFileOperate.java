/*
 * Stand-in for the Wintone licence library (com.kernal.lisence, not served): date licence file.
 * No file is ever accepted, in either format.
 */
package com.kernal.lisence;

public class DateAuthFileOperate {

    /**
     * 是否为新格式授权文件；不识别任何文件
     */
    public static boolean judgeDateAuthFileBoolean(String filePath) {
        return false;
    }

    public int getDateAuth(String filePath, String devcode, String projectType, String deviceId) {
        return Common.REFUSED;
    }

    public int getOldDateAuth(String filePath, String devcode, String deviceId) {
        return Common.REFUSED;
    }

    public int verifyDateAuthFile(String filePath, String devcode, String projectType) {
        return Common.REFUSED;
    }

    public int verifyOldDateAuthFile(String filePath, String devcode) {
        return Common.REFUSED;
    }

    /** 授权到期日期；未读取任何授权，为空串 */
    public String getEndDateString() {
        return "";
    }
}
