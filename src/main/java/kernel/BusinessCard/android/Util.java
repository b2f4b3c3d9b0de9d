/*
 * Static helpers: one reads /proc/cpuinfo to tell whether the CPU is 64-bit ARM, the other runs
 * the system vibrator.
 */
package kernel.BusinessCard.android;

import android.content.Context;
import android.os.Vibrator;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * CPU and vibration helpers for BuCardBean.
 */
public class Util {
	private static final String PROC_CPU_INFO_PATH = "/proc/cpuinfo";

	/**
	 * 根据 /proc/cpuinfo 判断是否为 64 位 CPU（AArch64 / ARMv8）
	 */
	public static boolean isCPUInfo64() {
		try {
			BufferedReader br = new BufferedReader(new FileReader(PROC_CPU_INFO_PATH));
			try {
				String line;
				while ((line = br.readLine()) != null) {
					String lower = line.toLowerCase(Locale.ROOT);
					// Lower-casing with Locale.ROOT keeps the match independent of the device
					// locale. A line such as "CPU architecture: 8" also counts. An unreadable file
					// returns false.
					if (lower.contains("aarch64") || lower.contains("arm64")
							|| lower.matches("cpu architecture\\s*:\\s*(8|9)\\b.*")) {
						return true;
					}
				}
			} finally {
				br.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 震动指定毫秒数
	 */
	public static void Vibrate(Context context, long milliseconds) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// The VIBRATE permission is required.
		vibrator.vibrate(milliseconds);
	}
}
