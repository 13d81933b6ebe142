/*
 * Stand-in for the maker's FAST library (se.fennevik.fast), which no registry serves: reads FAST
 * stop-bit encoded values one byte at a time from the inner stream, with no read-ahead.
 */
package se.fennevik.fast.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;

public class FastInputStream extends InputStream {

	private final InputStream in;

	public FastInputStream(InputStream in) {
		this.in = in;
	}

	/** One byte of the inner stream; the end of the stream is an error inside a FAST value. */
	@Override
	public int read() throws IOException {
		int b = in.read();
		if (b < 0)
			throw new EOFException("End of stream inside a FAST message");
		return b;
	}

	/** Presence map: 7 bits a byte, the first bit of the first byte is bit 0. */
	public BitSet readPresenceMap() throws IOException {
		BitSet pmap = new BitSet();
		int index = 0;
		int b;
		do {
			b = read();
			for (int mask = 0x40; mask != 0; mask >>= 1, index++) {
				if ((b & mask) != 0)
					pmap.set(index);
			}
		} while ((b & 0x80) == 0);
		return pmap;
	}

	public long readUInt64() throws IOException {
		long value = 0;
		for (int i = 0; i < 10; i++) {
			int b = read();
			value = (value << 7) | (b & 0x7f);
			if ((b & 0x80) != 0)
				return value;
		}
		throw new FastCodecException("Integer overflow: more than 10 bytes");
	}

	public long readInt64() throws IOException {
		int b = read();
		long value = (b & 0x40) != 0 ? -1L : 0L;
		for (int i = 0; i < 10; i++) {
			value = (value << 7) | (b & 0x7f);
			if ((b & 0x80) != 0)
				return value;
			b = read();
		}
		throw new FastCodecException("Integer overflow: more than 10 bytes");
	}

	/** ASCII characters up to the one carrying the stop bit; a lone stop byte reads as "\0". */
	public String readAscii() throws IOException {
		StringBuilder str = new StringBuilder();
		int b;
		do {
			b = read();
			str.append((char) (b & 0x7f));
		} while ((b & 0x80) == 0);
		return str.toString();
	}

	/** Skips one stop-bit encoded value. */
	public void skipValue() throws IOException {
		while ((read() & 0x80) == 0) {
		}
	}
}
