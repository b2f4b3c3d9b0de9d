/*
 * Stand-in for the Wintone licence library (com.kernal.lisence, not served): storage path and
 * licence-text decryption. It holds no key, so no licence text is ever decrypted.
 */
package com.kernal.lisence;

import android.os.Environment;

public class Common {

    /** The code every check of this stand-in answers: the licence is not accepted. */
    static final int REFUSED = -10015;

    /**
     * 外部存储根目录；未挂载时为空串
     */
    public String getSDPath() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory().toString();
        }
        return "";
    }

    /**
     * 解密授权内容；无密钥，不解出任何内容
     */
    public String getSrcPassword(String cipherText, String sysCertVersion) {
        return "";
    }
}
