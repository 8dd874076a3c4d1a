// Stand-in for the product core's Hash: MurmurHash3 (x64, 128 bits) of values, as hex text of 32 (mur32) or 16 (mur16) digits.
package kd.isc.iscb.util.misc;

import java.nio.charset.StandardCharsets;

public final class Hash {
	private Hash() {
	}

	/** 32 hex digits: the 128-bit hash of the values' text. */
	public static String mur32(Object... values) {
		long[] h = murmur3(bytes(values));
		return String.format("%016x%016x", h[0], h[1]);
	}

	/** 16 hex digits: the first 64 bits of the hash of the values' text. */
	public static String mur16(Object... values) {
		return String.format("%016x", murmur3(bytes(values))[0]);
	}

	private static byte[] bytes(Object[] values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; values != null && i < values.length; i++) {
			if (i > 0) {
				sb.append('\u0000');
			}
			sb.append(values[i]);
		}
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static long[] murmur3(byte[] data) {
		final long c1 = 0x87c37b91114253d5L, c2 = 0x4cf5ad432745937fL;
		long h1 = 0, h2 = 0;
		int blocks = data.length / 16;
		for (int i = 0; i < blocks; i++) {
			long k1 = getLong(data, i * 16), k2 = getLong(data, i * 16 + 8);
			k1 *= c1; k1 = Long.rotateLeft(k1, 31); k1 *= c2; h1 ^= k1;
			h1 = Long.rotateLeft(h1, 27); h1 += h2; h1 = h1 * 5 + 0x52dce729;
			k2 *= c2; k2 = Long.rotateLeft(k2, 33); k2 *= c1; h2 ^= k2;
			h2 = Long.rotateLeft(h2, 31); h2 += h1; h2 = h2 * 5 + 0x38495ab5;
		}
		long k1 = 0, k2 = 0;
		int tail = blocks * 16, rest = data.length & 15;
		for (int i = rest - 1; i >= 8; i--) {
			k2 ^= (data[tail + i] & 0xffL) << ((i - 8) * 8);
		}
		if (rest > 8) {
			k2 *= c2; k2 = Long.rotateLeft(k2, 33); k2 *= c1; h2 ^= k2;
		}
		for (int i = Math.min(rest, 8) - 1; i >= 0; i--) {
			k1 ^= (data[tail + i] & 0xffL) << (i * 8);
		}
		if (rest > 0) {
			k1 *= c1; k1 = Long.rotateLeft(k1, 31); k1 *= c2; h1 ^= k1;
		}
		h1 ^= data.length; h2 ^= data.length;
		h1 += h2; h2 += h1;
		h1 = fmix(h1); h2 = fmix(h2);
		h1 += h2; h2 += h1;
		return new long[] { h1, h2 };
	}

	private static long getLong(byte[] b, int off) {
		long v = 0;
		for (int i = 7; i >= 0; i--) {
			v = (v << 8) | (b[off + i] & 0xffL);
		}
		return v;
	}

	private static long fmix(long k) {
		k ^= k >>> 33; k *= 0xff51afd7ed558ccdL; k ^= k >>> 33; k *= 0xc4ceb9fe1a85ec53L; k ^= k >>> 33;
		return k;
	}
}
