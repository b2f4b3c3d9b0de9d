package com.zalrevio.plugin;

import com.squareup.leakcanary.AnalysisResult;
import com.squareup.leakcanary.DisplayLeakService;
import com.squareup.leakcanary.HeapDump;
import com.zalrevio.core.L;

/**
 * 内存泄露分析结果服务：除 LeakCanary 的默认通知外，把每次泄露的摘要输出到日志
 */
public class CustomLeakService extends DisplayLeakService {
    private static final String TAG = "CustomLeakService";

    /**
     * LeakCanary calls this after its own notification. It returns early when the analysis found
     * no leak or the leak is on the excluded list, so only actual leaks reach the warning log.
     */
    @Override
    protected void afterDefaultHandling(HeapDump heapDump, AnalysisResult result, String leakInfo) {
        if (!result.leakFound || result.excludedLeak) {
            return;
        }
        L.w(TAG, leakInfo);
    }
}
