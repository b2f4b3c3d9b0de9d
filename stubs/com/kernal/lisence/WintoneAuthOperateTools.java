/*
 * Stand-in for the Wintone licence library (com.kernal.lisence, not served): checks a wt.lsc
 * licence's type, due date and count. It always refuses.
 */
package com.kernal.lisence;

public class WintoneAuthOperateTools {

    public static int accordTypeDateNumber(String projectType, String[] types, String[] dueDates,
            String[] sums) {
        return Common.REFUSED;
    }
}
