import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The platform layer: strings per language, records, app properties, soft-key commands, sound,
 * resources by id, screen size and key mapping.
 */
public final class Platform {
	// The volume runs from 0 (off) to this maximum.
	public static final int MAX_VOLUME = 5;
	private static String[][] levels;
	private static String[] strings = new String[0];
	private static int selectedSlot;
	private static MenuController menu;
	// Soft-key commands by id, with the group of each (0 confirm, 2 back).
	private static Hashtable commands = new Hashtable();
	private static Hashtable groups = new Hashtable();
	private static Hashtable labelIds = new Hashtable();
	private static Vector shown = new Vector();
	private static int volume = 3;
	private static Player player;
	private static Sprite icon;

	/** The languages as {name, resource}, from the resource /languages.txt. */
	public static String[][] getLevels() {
		if (levels == null) {
			String[] lines = readLines("/languages.txt");
			levels = new String[lines.length][];
			for (int i = 0; i < lines.length; i++) {
				int tab = lines[i].indexOf('=');
				// Split at the first '='; every line must hold one.
				levels[i] = new String[] { lines[i].substring(0, tab), lines[i].substring(tab + 1) };
			}
		}
		return levels;
	}

	/** Loads the strings of one language, one "id=text" line each. */
	public static void openUrl(String resource) {
		String[] lines = readLines(resource);
		int max = 0;
		for (int i = 0; i < lines.length; i++) {
			// The first pass finds the highest id so the array can be sized. Ids may have gaps,
			// which stay null and read as "".
			max = Math.max(max, Integer.parseInt(lines[i].substring(0, lines[i].indexOf('='))));
		}
		String[] loaded = new String[max + 1];
		for (int i = 0; i < lines.length; i++) {
			int eq = lines[i].indexOf('=');
			loaded[Integer.parseInt(lines[i].substring(0, eq))] = lines[i].substring(eq + 1);
		}
		strings = loaded;
		// The soft-key labels follow the language.
		for (Enumeration ids = labelIds.keys(); ids.hasMoreElements();) {
			Integer id = (Integer) ids.nextElement();
			bindKey(id.intValue(), ((Integer) labelIds.get(id)).intValue(), getKeyGroup(id.intValue()));
		}
		// getLevels makes sure levels is loaded. A resource that is not listed leaves the slot
		// unchanged.
		for (int i = 0; i < getLevels().length; i++) {
			if (levels[i][1].equals(resource)) {
				selectedSlot = i;
			}
		}
	}

	public static int getSelectedSlot() {
		return selectedSlot;
	}

	/** The string of an id in the loaded language; an unknown id gives the empty string. */
	public static String getString(int id) {
		return id >= 0 && id < strings.length && strings[id] != null ? strings[id] : "";
	}

	/** Puts args[n] in place of each "{n}". */
	public static String format(String text, String[] args) {
		StringBuffer out = new StringBuffer();
		int at = 0;
		int open;
		// A '{' with no later '}' ends the substitution and the rest is copied as it is. The text
		// between braces must be a number below args.length: "{0} of {1}" with {"3","5"} gives "3
		// of 5".
		while ((open = text.indexOf('{', at)) >= 0 && text.indexOf('}', open) > open) {
			int close = text.indexOf('}', open);
			out.append(text.substring(at, open)).append(args[Integer.parseInt(text.substring(open + 1, close))]);
			at = close + 1;
		}
		return out.append(text.substring(at)).toString();
	}

	static String[] readLines(String resource) {
		Vector lines = new Vector();
		try {
			InputStream in = Platform.class.getResourceAsStream(resource);
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			// Runs one more turn at end of stream, so a last line without a newline is still kept.
			while ((c = reader.read()) != -1 || line.length() > 0) {
				if (c == '\n' || c == -1) {
					// Blank lines and lines starting with '#' are skipped; '\r' is dropped so CRLF
					// files read the same.
					if (line.length() > 0 && line.charAt(0) != '#') {
						lines.addElement(line.toString());
					}
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			}
			reader.close();
		} catch (Exception e) {
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** The one record of a record store, or null when there is none. */
	public static byte[] readRecord(String name) {
		try {
			// A store that does not exist throws and so reads as null.
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				// RMS numbers records from 1, so record 1 is the first one added.
				return store.getNumRecords() > 0 ? store.getRecord(1) : null;
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** Replaces the one record of a store; authMode is RecordStore's (0 private, 1 any). */
	public static void writeRecord(String name, byte[] data, int authMode) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true, authMode, true);
			try {
				// null data is written as an empty record.
				int length = data == null ? 0 : data.length;
				if (store.getNumRecords() > 0) {
					store.setRecord(1, data, 0, length);
				} else {
					store.addRecord(data, 0, length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	/** The app property (JAD or manifest attribute) "DCDice-n", or null. */
	public static String findRecord(int n) {
		// For example, n = 3 reads "DCDice-3".
		return MidletHost.midlet.getAppProperty("DCDice-" + n);
	}

	public static String getAppName() {
		return MidletHost.midlet.getAppProperty("MIDlet-Name");
	}

	/** The one MenuController, made on the first call. */
	public static MenuController loadMenu() {
		if (menu == null) {
			menu = new MenuController();
		}
		return menu;
	}

	/** Defines soft-key command id with the label of a string id, in a group (0 confirm, 2 back). */
	public static void bindKey(int id, int labelId, int group) {
		int type = group == 0 ? Command.OK : group == 2 ? Command.BACK : Command.SCREEN;
		// Rebinding an id replaces its Command object, with priority 1.
		commands.put(new Integer(id), new Command(getString(labelId), type, 1));
		groups.put(new Integer(id), new Integer(group));
		labelIds.put(new Integer(id), new Integer(labelId));
	}

	public static int getKeyGroup(int id) {
		Integer group = (Integer) groups.get(new Integer(id));
		// -1 for an id that was never bound.
		return group == null ? -1 : group.intValue();
	}

	/** Shows command id on the soft keys. */
	public static void setMode(int id, int slot) {
		Command command = (Command) commands.get(new Integer(id));
		// A command already on the soft keys is not added twice.
		if (command != null && !shown.contains(command)) {
			shown.addElement(command);
			MidletHost.canvas.addCommand(command);
		}
	}

	/** Removes every shown soft-key command. */
	public static void clearRecords() {
		for (int i = 0; i < shown.size(); i++) {
			MidletHost.canvas.removeCommand((Command) shown.elementAt(i));
		}
		shown.removeAllElements();
	}

	/** The last shown command of the back group (left) or of another group (right), or null. */
	static Command softKey(boolean left, boolean right) {
		Command found = null;
		for (int i = 0; i < shown.size(); i++) {
			Command command = (Command) shown.elementAt(i);
			boolean back = getKeyGroup(commandId(command)) == 2;
			if (left && back || right && !back) {
				found = command;
			}
		}
		return found;
	}

	/** The id of a command, or -1. */
	static int commandId(Command command) {
		for (Enumeration ids = commands.keys(); ids.hasMoreElements();) {
			Integer id = (Integer) ids.nextElement();
			// Compares by identity, so only the current Command of an id matches.
			if (commands.get(id) == command) {
				return id.intValue();
			}
		}
		return -1;
	}

	public static int getVolume() {
		return volume;
	}

	/** Sets the volume, 0 to MAX_VOLUME; 0 stops the sound. */
	public static void setVolume(int level) {
		// Out-of-range levels are clamped: 7 becomes 5 and -1 becomes 0.
		volume = Math.max(0, Math.min(MAX_VOLUME, level));
		if (volume == 0) {
			stopSound();
		} else if (player != null) {
			applyVolume(player);
		}
	}

	public static boolean isSoundOn() {
		return volume > 0;
	}

	/** Plays sound id loops times (-1 for ever); without sound or audio device nothing plays. */
	public static void playSound(int id, int loops) {
		// Only one sound plays at a time; any earlier one is closed first.
		stopSound();
		if (volume == 0) {
			return;
		}
		try {
			player = Manager.createPlayer(Platform.class.getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
			player.realize();
			player.setLoopCount(loops);
			applyVolume(player);
			player.start();
		} catch (Exception e) {
			// The failed player is dropped, so later volume changes do not touch it.
			player = null;
		}
	}

	private static void applyVolume(Player sound) {
		VolumeControl control = (VolumeControl) sound.getControl("VolumeControl");
		if (control != null) {
			// Scales to the 0..100 range of VolumeControl: level 3 becomes 60.
			control.setLevel(volume * 100 / MAX_VOLUME);
		}
	}

	public static void stopSound() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	/** Image resource id, or null when it is not there. */
	public static Image loadImage(int id) {
		try {
			return Image.createImage("/" + id + ".png");
		} catch (IOException e) {
			return null;
		}
	}

	/** The MIDlet icon, a layer drawn over the menu background. */
	public static Sprite loadIcon() {
		if (icon == null) {
			try {
				icon = new Sprite(Image.createImage("/icon.png"));
			} catch (IOException e) {
				// A 1x1 blank stands in, so the icon is never null.
				icon = new Sprite(Image.createImage(1, 1));
			}
		}
		return icon;
	}

	/** Data resource id, or null when it is not there. */
	public static byte[] loadData(int id) {
		InputStream in = Platform.class.getResourceAsStream("/" + id + ".bin");
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				out.write(b);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	public static int getWidth() {
		return MidletHost.canvas.getWidth();
	}

	public static int getHeight() {
		return MidletHost.canvas.getHeight();
	}

	/** Digit keys stay; the direction and fire actions become the digits 2, 4, 6, 8 and 5. */
	public static int mapKey(int key) {
		if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
			return key;
		}
		int action;
		try {
			// getGameAction throws for codes that are not valid keys; those come back unchanged.
			action = MidletHost.canvas.getGameAction(key);
		} catch (Exception e) {
			return key;
		}
		switch (action) {
		case Canvas.UP:
			return Canvas.KEY_NUM2;
		case Canvas.LEFT:
			return Canvas.KEY_NUM4;
		case Canvas.FIRE:
			return Canvas.KEY_NUM5;
		case Canvas.RIGHT:
			return Canvas.KEY_NUM6;
		case Canvas.DOWN:
			return Canvas.KEY_NUM8;
		default:
			return key;
		}
	}
}
