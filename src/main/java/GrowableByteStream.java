/*
 * Collects bytes in an array that doubles when full, starting at the given size or 32 if that is
 * not positive. getBuffer hands back that array, valid only up to getCount.
 */
import java.io.OutputStream;

// An output stream into a buffer that grows as it fills.
final class GrowableByteStream extends OutputStream {
	private byte[] buffer;
	private int count;

	public GrowableByteStream(final int size) {
		buffer = new byte[size > 0 ? size : 32];
	}

	public final void write(final int b) {
		if (count == buffer.length) {
			byte[] larger = new byte[buffer.length << 1];
			System.arraycopy(buffer, 0, larger, 0, count);
			buffer = larger;
		}
		buffer[count++] = (byte) b;
	}

	public final int getCount() {
		return count;
	}

	public final byte[] getBuffer() {
		return buffer;
	}
}
