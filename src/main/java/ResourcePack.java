/*
 * Reads a whole pack into one byte array at construction and keeps each entry's name, offset and
 * length. find matches a name linearly and case-sensitively, and the other lookups return that
 * entry as copied bytes, an image or text.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A pack of named files in one resource of the MIDlet JAR, as the build writes it from a folder of
 * src/pack: a 2-byte entry count, then each entry's name (writeUTF) and 4-byte length, then the
 * entries' bytes one after another.
 */
public class ResourcePack {
	/**
	 * Starts empty, so a pack that fails to load still answers find with -1 rather than failing on
	 * null.
	 */
	private String[] names = new String[0];
	private int[] offsets;
	private int[] lengths;
	private byte[] data;

	/**
	 * inJar: the pack is a resource of the MIDlet JAR, which is where every pack of the game is. A
	 * pack that is missing or unreadable is empty: find gives -1 for every name.
	 */
	public ResourcePack(String path, boolean inJar) {
		try {
			InputStream stream = getClass().getResourceAsStream(path);
			DataInputStream in = new DataInputStream(stream);
			int count = in.readUnsignedShort();
			String[] entryNames = new String[count];
			offsets = new int[count];
			lengths = new int[count];
			// Offsets are running sums of the lengths because the entries' bytes follow the header
			// back to back: lengths 10 and 5 give offsets 0 and 10 and a 15-byte data array.
			int offset = 0;
			for (int idx = 0; idx < count; idx++) {
				entryNames[idx] = in.readUTF();
				lengths[idx] = in.readInt();
				offsets[idx] = offset;
				offset += lengths[idx];
			}
			data = new byte[offset];
			in.readFully(data);
			in.close();
			// Set last, so names stays empty if any read above throws.
			names = entryNames;
		} catch (Exception e) {
			System.out.println("no pack " + path);
		}
	}

	public int find(String name) {
		for (int idx = 0; idx < names.length; idx++) {
			if (names[idx].equals(name)) {
				return idx;
			}
		}
		return -1;
	}

	public byte[] loadBytes(String name) {
		int idx = find(name);
		if (idx < 0) {
			return null;
		}
		byte[] bytes = new byte[lengths[idx]];
		System.arraycopy(data, offsets[idx], bytes, 0, lengths[idx]);
		return bytes;
	}

	/**
	 * Null when the pack has no such image.
	 */
	public Image loadImage(String name) {
		int idx = find(name);
		if (idx < 0) {
			return null;
		}
		return Image.createImage(data, offsets[idx], lengths[idx]);
	}

	/**
	 * The entry as UTF-8 text, or null when the pack has no such entry.
	 */
	public String text(String name) {
		int idx = find(name);
		if (idx < 0) {
			return null;
		}
		try {
			return new String(data, offsets[idx], lengths[idx], "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
