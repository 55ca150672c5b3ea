/*
 * Layouts of the ultrasound multiplexer: how many PA emission and reception lines it drives.
 */
package fr.m2m.hal.platform;

public enum EnumMuxUS {
	MUX_64_64(64, 64),
	MUX_32_32(32, 32);

	private final int countOfPAChannelEmissionMax;
	private final int countOfPAChannelReceptionMax;

	EnumMuxUS(int countOfPAChannelEmissionMax, int countOfPAChannelReceptionMax) {
		this.countOfPAChannelEmissionMax = countOfPAChannelEmissionMax;
		this.countOfPAChannelReceptionMax = countOfPAChannelReceptionMax;
	}

	public int getCountOfPAChannelEmissionMax() {
		return countOfPAChannelEmissionMax;
	}

	public int getCountOfPAChannelReceptionMax() {
		return countOfPAChannelReceptionMax;
	}
}
