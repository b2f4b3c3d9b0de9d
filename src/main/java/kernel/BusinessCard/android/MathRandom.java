package kernel.BusinessCard.android;

import java.util.Random;

/**
 * Random draw used to show the licence-expiry reminder only now and then.
 */
public class MathRandom {
	private final Random random = new Random();

	/**
	 * 随机返回 0~99 中的一个数，每个数的概率均为百分之一
	 */
	public int PercentageRandom() {
		return random.nextInt(100);
	}
}
