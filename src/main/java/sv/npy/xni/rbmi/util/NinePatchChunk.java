package sv.npy.xni.rbmi.util;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The padding of a serialized nine-patch chunk, as Bitmap.getNinePatchChunk() gives it.
 */
public class NinePatchChunk {
	public final Rect padding = new Rect();

	/**
	 * The chunk is in native byte order: four one-byte counts and two 32-bit offsets, then the
	 * paddings left, right, top and bottom as 32-bit ints.
	 */
	public static NinePatchChunk parse(byte[] chunk) {
		ByteBuffer b = ByteBuffer.wrap(chunk).order(ByteOrder.nativeOrder());
		NinePatchChunk c = new NinePatchChunk();
		b.position(12);
		c.padding.left = b.getInt();
		c.padding.right = b.getInt();
		c.padding.top = b.getInt();
		c.padding.bottom = b.getInt();
		return c;
	}
}
