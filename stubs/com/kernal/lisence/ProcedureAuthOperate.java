/*
 * Stand-in for the Wintone licence library (com.kernal.lisence, not served): online/serial-number
 * licence. It activates nothing and reads no licence file.
 */
package com.kernal.lisence;

import android.content.Context;
import android.os.Environment;

import java.io.IOException;

public class ProcedureAuthOperate {

    public ProcedureAuthOperate(Context context) {
    }

    public int getWintoneAuth(String projectType, String sn, String authfile, String mcode, String deviceId,
            String androId, String simId, String server) {
        return Common.REFUSED;
    }

    /**
     * 项目类型对应的授权文件路径
     */
    public String getOriginalAuthFilePathByProjectType(String projectType) {
        return Environment.getExternalStorageDirectory().toString() + "/wintone/" + projectType + ".lsc";
    }

    /**
     * 读取授权文件内容；无密钥，无法解出
     */
    public String[] readOriginalAuthFileContent(String filePath) throws IOException {
        throw new IOException("licence file not accepted: " + filePath);
    }
}
