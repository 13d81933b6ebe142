/*
 * Stand-in for the maker's FAST library (se.fennevik.fast), which no registry serves: writes FAST
 * stop-bit encoded values straight through to the inner stream, with no buffering of its own.
 */
package se.fennevik.fast.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.BitSet;

public class FastOutputStream extends OutputStream {

	private final OutputStream out;

	public FastOutputStream(OutputStream out) {
		this.out = out;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	/** Presence map in as few bytes as hold its highest set bit, at least one. */
	public void writePresenceMap(BitSet pmap) throws IOException {
		int bytes = Math.max(1, (pmap.length() + 6) / 7);
		for (int i = 0; i < bytes; i++) {
			int b = 0;
			for (int bit = 0; bit < 7; bit++) {
				if (pmap.get(i * 7 + bit))
					b |= 0x40 >> bit;
			}
			write(i == bytes - 1 ? b | 0x80 : b);
		}
	}

	public static int sizeOfUInt64(long value) {
		int size = 1;
		while (size < 10 && (value >>> (7 * size)) != 0)
			size++;
		return size;
	}

	private static int sizeOfInt64(long value) {
		int size = 1;
		while (size < 10 && (value >= (1L << (7 * size - 1)) || value < -(1L << (7 * size - 1))))
			size++;
		return size;
	}

	public void writeUInt64(long value) throws IOException {
		writeGroups(value, sizeOfUInt64(value));
	}

	public void writeInt64(long value) throws IOException {
		writeGroups(value, sizeOfInt64(value));
	}

	private void writeGroups(long value, int size) throws IOException {
		for (int i = size - 1; i > 0; i--)
			write((int) (value >> (7 * i)) & 0x7f);
		write((int) value & 0x7f | 0x80);
	}

	/** Block size prefix: always four 7-bit groups, the stop bit on the last. */
	public void writeUInt28(int value) throws IOException {
		writeGroups(value & 0x0fffffff, 4);
	}

	/** ASCII characters with the stop bit on the last; the empty string is written as "\0". */
	public void writeAscii(String value) throws IOException {
		if (value.isEmpty()) {
			write(0x80);
			return;
		}
		int last = value.length() - 1;
		for (int i = 0; i < last; i++)
			write(value.charAt(i) & 0x7f);
		write(value.charAt(last) & 0x7f | 0x80);
	}
}
