package fr.evvizo.android.common.sim;

/**
 * Decodes text in the GSM 7-bit default alphabet (3GPP TS 23.038), such as the network names of
 * EF PNN: septets packed least significant bit first into octets, given as hex text.
 */
public class Gsm7Bits {

	// The default alphabet, indexed by septet; the escape (0x1B) alone shows as a space.
	private static final String ALPHABET = "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞ ÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
			+ "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";

	// The extension table: pairs of the septet after an escape and the character it stands for.
	private static final int[] EXTENSION = {0x0A, '\f', 0x14, '^', 0x28, '{', 0x29, '}', 0x2F, '\\',
			0x3C, '[', 0x3D, '~', 0x3E, ']', 0x40, '|', 0x65, '€'};

	public String decode(String hex) {
		int octets = hex.length() / 2;
		int count = octets * 8 / 7;
		int[] septets = new int[count];
		for (int i = 0; i < count; i++) {
			int bit = i * 7;
			int value = octet(hex, bit / 8) >> (bit % 8);
			if (bit % 8 > 1)
				value |= octet(hex, bit / 8 + 1) << (8 - bit % 8);
			septets[i] = value & 0x7F;
		}
		// Seven octets hold eight septets: where only seven are meant, the last is zero padding.
		if (count > 0 && octets % 7 == 0 && septets[count - 1] == 0)
			count--;

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (septets[i] == 0x1B && i + 1 < count)
				sb.append(extension(septets[++i]));
			else
				sb.append(ALPHABET.charAt(septets[i]));
		}
		return sb.toString();
	}

	private int octet(String hex, int index) {
		return Integer.parseInt(hex.substring(2 * index, 2 * index + 2), 16);
	}

	// A septet that the extension table lacks shows as its default alphabet character.
	private char extension(int septet) {
		for (int i = 0; i < EXTENSION.length; i += 2) {
			if (EXTENSION[i] == septet)
				return (char) EXTENSION[i + 1];
		}
		return ALPHABET.charAt(septet);
	}
}
