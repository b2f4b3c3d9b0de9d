/*
 * Stand-in for the Wintone licence library (com.kernal.lisence, not served): reads authmode.lsc.
 * It decrypts nothing, so the result never puts a licence mode in force.
 */
package com.kernal.lisence;

public class ModeAuthFileOperate {

    public ModeAuthFileResult ReadAuthFile(String cipherXml) {
        return new ModeAuthFileResult();
    }
}
