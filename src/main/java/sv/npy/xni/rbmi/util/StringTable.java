package sv.npy.xni.rbmi.util;

/**
 * The program's table of texts (SQL, header names, file names and other strings), read by index.
 * By the owner's rule its entries stay out of the source: every index answers null here, no text
 * stands in their place and nothing is decoded.
 */
public class StringTable {
	public static String get(int index) {
		return null;
	}
}
