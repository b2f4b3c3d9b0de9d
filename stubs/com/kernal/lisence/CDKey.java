/*
 * Stand-in for the Wintone licence library (com.kernal.lisence, not served): activation-code
 * check. It always refuses.
 */
package com.kernal.lisence;

public class CDKey {

    /**
     * 校验激活码；不接受任何激活码
     */
    public boolean checkjhm(String jhm, String mcode, String sn) {
        return false;
    }
}
