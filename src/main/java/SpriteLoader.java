import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Reads the sprite table /sprites.txt (one line a sprite id or id range: width height frames
 * frameMs anchorX anchorY colour inset...) and makes sprites from it.
 */
public final class SpriteLoader {
	/**
	 * Filled once, on the first row() call; every id of one range shares one array.
	 */
	private static Hashtable table;
	private static final Random random = new Random();

	static int[] row(int id) {
		if (table == null) {
			table = new Hashtable();
			String[] lines = Platform.readLines("/sprites.txt");
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i];
				Vector words = new Vector();
				for (int start = 0, c = 0; c <= line.length(); c++) {
					if (c == line.length() || line.charAt(c) == ' ') {
						if (c > start) {
							words.addElement(line.substring(start, c));
						}
						start = c + 1;
					}
				}
				// The first word is the id or range and the numbers follow it, so every line needs
				// an id word.
				int[] row = new int[words.size() - 1];
				for (int w = 1; w < words.size(); w++) {
					// The seventh number, the colour, is read as hex; all others are decimal.
					row[w - 1] = Integer.parseInt((String) words.elementAt(w), w == 7 ? 16 : 10);
				}
				String ids = (String) words.elementAt(0);
				int dash = ids.indexOf('-');
				int first = Integer.parseInt(dash < 0 ? ids : ids.substring(0, dash));
				int last = dash < 0 ? first : Integer.parseInt(ids.substring(dash + 1));
				// A range such as 5-8 maps ids 5, 6, 7 and 8 to the same row array.
				for (int id2 = first; id2 <= last; id2++) {
					table.put(new Integer(id2), row);
				}
			}
		}
		// An id with no line gives null.
		return (int[]) table.get(new Integer(id));
	}

	public static AnimSprite[] loadSprites(int[] ids, boolean loop) {
		AnimSprite[] sprites = new AnimSprite[ids.length];
		for (int i = 0; i < ids.length; i++) {
			sprites[i] = new AnimSprite(row(ids[i]), loop);
		}
		return sprites;
	}

	/** A random index from 0 to n - 1. */
	public static int randomIndex(int n) {
		// Masking clears the sign bit, so the remainder is never negative; n must be above 0.
		return (random.nextInt() & 0x7fffffff) % n;
	}

	/** Loads the shared prompt icons. */
	public static void init() {
		int[] ids = new int[14];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = Images.FIRST_ICON + i;
		}
		Images.icons = loadSprites(ids, true);
	}
}
