/*
 * Keeps items in add order in a vector, with a label array indexed by item id that also decides
 * which ids navigation may stop on. Key and pointer input move the selection or step values and
 * leave a pending {item, command} pair, which update hands out once and then clears, so the owner
 * must call update each frame. Paint lays out the header and items centred in the form's height
 * and records each item's top and height, which handlePointer then uses for hit tests, so a
 * pointer only hits items that have been painted. Activate and close put the form's commands on
 * the soft keys through Platform and take them off again.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu and form widget behind every menu, dialog, panel page and achievement card: a header
 * and a column of items (type 0 choosable, 1 text, steppers and option rows), selected by item
 * id, with form commands on the soft keys.
 */
public final class MenuForm {
	/**
	 * Item types; type 1, a plain text line, has no constant, and it is never selected,
	 * highlighted or chosen.
	 */
	private static final int BUTTON = 0;
	private static final int STEPPER = 2;
	private static final int OPTIONS = 3;
	// The time of a slide of the selection, in milliseconds.
	private static final int SLIDE_MS = 175;
	/**
	 * Shared by every form, so a change shows on all forms at their next paint.
	 */
	private static boolean backdrop;
	// The label lines of each item, indexed by item id; null where there is no such item.
	public String[][] labels = new String[0][];
	/**
	 * Milliseconds left of a slide after a move up (left) or down (right); update counts both down
	 * to zero.
	 */
	public int slideLeft;
	public int slideRight;
	// Text centred on each line; the content is always centred in the form's height.
	public boolean centered;
	/**
	 * The order of adding is both the paint order and the order navigation steps through.
	 */
	private final Vector items = new Vector();
	/**
	 * Each entry is {command id, soft key slot}.
	 */
	private final Vector commands = new Vector();
	private String header;
	private Object headerArt;
	/**
	 * Kept from setGrid; a style of 3 or more paints the panel even with the backdrop off.
	 */
	private int style;
	private int align = 1;
	/**
	 * Stays -1 until setBounds; paint and pointer hits treat a negative edge as 0.
	 */
	private int left = -1;
	private int top = -1;
	private int width;
	private int height;
	/**
	 * An item id, not a position; -1 until the first item is added.
	 */
	private int selected = -1;
	/**
	 * The pending result; update returns it once and clears it.
	 */
	private int[] chosen;
	/**
	 * The sum of update deltas, which drives the frame blinking of items.
	 */
	private int time;
	/**
	 * The id under the last press, so that a release chooses only the item it was pressed on.
	 */
	private int pressed = -1;

	private static final class Item {
		int id;
		int type;
		String label;
		AnimSprite sprite;
		Image image;
		String[] options;
		int command;
		int min;
		int max;
		int value;
		Font2 font;
		int[] frames;
		// Top and height of the item as last painted, for pointer hits.
		int y;
		int h;
	}

	/**
	 * Only the style is kept.
	 */
	public void setGrid(int columns, int rows, int style) {
		this.style = style;
	}

	/** Bit 1 centres the text; without it the text starts at the left. */
	public void setAlignment(int align) {
		this.align = align;
	}

	/**
	 * Grows labels to id + 1 when needed, copying the old rows. A repeated id overwrites the label
	 * row, but find still returns the earlier item. The first item becomes selected, and a
	 * selected text item gives way to the next non-text item: adding text id 0 and then button id
	 * 3 moves the selection from 0 to 3.
	 */
	private Item add(int id, int type, String label, AnimSprite sprite, Image[] images, int command) {
		Item item = new Item();
		item.id = id;
		item.type = type;
		item.label = label;
		item.sprite = sprite;
		item.image = images == null || images.length == 0 ? null : images[0];
		item.command = command;
		this.items.addElement(item);
		if (id >= this.labels.length) {
			String[][] grown = new String[id + 1][];
			System.arraycopy(this.labels, 0, grown, 0, this.labels.length);
			this.labels = grown;
		}
		this.labels[id] = label == null ? null : new String[] { label };
		if (this.selected < 0 || this.find(this.selected).type == 1 && type != 1) {
			this.selected = id;
		}
		return item;
	}

	public void addItem(int item, int type, String label, AnimSprite sprite, int command) {
		this.add(item, type, label, sprite, null, command);
	}

	public void addItem(int item, int type, String label, Image[] images, int command) {
		this.add(item, type, label, null, images, command);
	}

	public void addHeader(String label, AnimSprite sprite, int command) {
		this.header = label;
		this.headerArt = sprite;
	}

	public void addHeader(String label, Image image, int command) {
		this.header = label;
		this.headerArt = image;
	}

	/**
	 * Options must hold at least one entry, because change takes the value modulo its length and
	 * paint reads options[value], which starts at 0.
	 */
	public void addRow(int item, String label, Image[] images, String[] options, Image[] optionImages, int command) {
		this.add(item, OPTIONS, label, null, images, command).options = options;
	}

	public void addRow(int item, String label, AnimSprite sprite, String[] options, AnimSprite optionSprite, int command) {
		this.add(item, OPTIONS, label, sprite, null, command).options = options;
	}

	/**
	 * The value starts at 0 and is only clamped on the first change: with min 1 and max 5, one
	 * step right gives max(1, min(5, 1)) = 1.
	 */
	public void addStepper(int item, String label, AnimSprite sprite, int min, int max, int command) {
		Item added = this.add(item, STEPPER, label, sprite, null, command);
		added.min = min;
		added.max = max;
	}

	public void addStepper(int item, String label, Image[] images, int min, int max, int command) {
		Item added = this.add(item, STEPPER, label, null, images, command);
		added.min = min;
		added.max = max;
	}

	/** A form command, shown on soft key slot while the form is active. */
	public void addCommand(int command, int slot) {
		// The slot is handed on to Platform.setMode on activate.
		this.commands.addElement(new int[] { command, slot });
	}

	public void setFont(int item, Font2 font) {
		Item found = this.find(item);
		if (found != null) {
			found.font = font;
		}
	}

	/** Frame times of an item: it blinks between its own font and the menu font. */
	public void setFrames(int item, int[] times) {
		Item found = this.find(item);
		if (found != null) {
			found.frames = times;
		}
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setBounds(int x, int y, int width, int height) {
		this.left = x;
		this.top = y;
		this.setSize(width, height);
	}

	public int getLeft() {
		return this.left;
	}

	public int getTop() {
		return this.top;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	public int getType() {
		return this.style;
	}

	/**
	 * Takes the widest of the header in the title font and each label in its own font, adding 60
	 * for a stepper's value, then 24 for margins, capped at maxWidth; a widest label of 100 gives
	 * 124.
	 */
	public int computeWidth(int maxWidth) {
		int widest = this.header == null ? 0 : FontHolder.titleFont.stringWidth(this.header);
		for (int i = 0; i < this.items.size(); i++) {
			Item item = (Item) this.items.elementAt(i);
			widest = Math.max(widest, this.fontOf(item).stringWidth(item.label == null ? "" : item.label) + (item.type == STEPPER ? 60 : 0));
		}
		return Math.min(maxWidth, widest + 24);
	}

	/**
	 * A 16 px margin plus the header plus each item, with labels wrapped to width and the sum
	 * capped at maxHeight.
	 */
	public int computeHeight(int width, int maxHeight) {
		int total = 16 + this.headerHeight(width);
		for (int i = 0; i < this.items.size(); i++) {
			total += this.itemHeight((Item) this.items.elementAt(i), width);
		}
		return Math.min(maxHeight, total);
	}

	/** Selects the item at a column and row of the grid, where there is one. */
	public void moveTo(int column, int row) {
		// Only column 0 holds items; the row is the position in add order.
		if (column == 0 && row < this.items.size()) {
			this.selected = ((Item) this.items.elementAt(row)).id;
		}
	}

	public void select(int item) {
		if (this.find(item) != null) {
			this.selected = item;
		}
	}

	public void goTo(int item) {
		this.select(item);
	}

	public int getSelected() {
		return this.selected;
	}

	/** The next item id after index that can be chosen, wrapping to the first. */
	public int nextIndex(int index) {
		return this.step(index, 1);
	}

	public int prevIndex(int index) {
		return this.step(index, -1);
	}

	/**
	 * An unknown index gives position -1, so a forward search starts at the first item. The double
	 * modulo keeps negative positions in range: with 3 items, position 0 and direction -1 give (-1
	 * % 3 + 3) % 3 = 2. Text items and ids without a label are passed over, the current item is
	 * tried last, and index comes back unchanged when nothing qualifies.
	 */
	private int step(int index, int direction) {
		int at = this.position(index);
		for (int n = 1; n <= this.items.size(); n++) {
			Item item = (Item) this.items.elementAt(((at + direction * n) % this.items.size() + this.items.size()) % this.items.size());
			if (item.type != 1 && !this.isHidden(item.id)) {
				return item.id;
			}
		}
		return index;
	}

	public boolean isHidden(int index) {
		// An item added with a null label counts as hidden, so navigation skips it although its
		// art is still painted.
		return index < 0 || index >= this.labels.length || this.labels[index] == null;
	}

	/**
	 * A stepper's number or an option row's index; 0 for an unknown id.
	 */
	public int getOption(int item) {
		Item found = this.find(item);
		return found == null ? 0 : found.value;
	}

	public void setValue(int item, int value) {
		Item found = this.find(item);
		if (found != null) {
			found.value = value;
		}
	}

	/** Opens the form: its commands go on the soft keys. */
	public void activate() {
		// Drops any choice left from earlier; the soft keys are replaced only when this form has
		// commands, so other forms' keys stay otherwise.
		this.chosen = null;
		if (this.commands.size() > 0) {
			Platform.clearRecords();
			for (int i = 0; i < this.commands.size(); i++) {
				int[] command = (int[]) this.commands.elementAt(i);
				Platform.setMode(command[0], command[1]);
			}
		}
	}

	public void close() {
		if (this.commands.size() > 0) {
			Platform.clearRecords();
		}
	}

	/** Runs the slides on; returns {item, command} once an item is chosen, {-1, command} for a form command. */
	public int[] update(int delta) {
		// A slide of 175 counts down through 75 to 0 with deltas of 100.
		this.time += delta;
		this.slideLeft = Math.max(0, this.slideLeft - delta);
		this.slideRight = Math.max(0, this.slideRight - delta);
		int[] result = this.chosen;
		this.chosen = null;
		return result;
	}

	/** Shows the frame of each item's sprite for a time in milliseconds. */
	public void advance(int time) {
		for (int i = 0; i < this.items.size(); i++) {
			AnimSprite sprite = ((Item) this.items.elementAt(i)).sprite;
			if (sprite != null) {
				// One frame per 100 ms: time 1250 with 4 frames shows frame 12 % 4 = 0.
				sprite.setFrame(time / 100 % sprite.getFrameCount());
			}
		}
	}

	public void handleKey(int key, int type) {
		// Type 3 reports a form command whose id equals key; only type 0, a press, goes on to
		// navigation.
		if (type == 3) {
			for (int i = 0; i < this.commands.size(); i++) {
				if (((int[]) this.commands.elementAt(i))[0] == key) {
					this.chosen = new int[] { -1, key };
				}
			}
			return;
		}
		if (type != 0) {
			return;
		}
		Item item = this.find(this.selected);
		// The codes are the key codes of the digits 2, 8, 4, 6 and 5, into which mapKey also turns
		// up, down, left, right and fire.
		switch (Platform.mapKey(key)) {
		case 50:
			this.move(this.prevIndex(this.selected), true);
			break;
		case 56:
			this.move(this.nextIndex(this.selected), false);
			break;
		case 52:
			this.change(item, -1);
			break;
		case 54:
			this.change(item, 1);
			break;
		case 53:
			this.choose(item);
			break;
		default:
			break;
		}
	}

	private void move(int next, boolean up) {
		// Only a real change of item starts a slide.
		if (next != this.selected) {
			this.selected = next;
			if (up) {
				this.slideLeft = SLIDE_MS;
			} else {
				this.slideRight = SLIDE_MS;
			}
		}
	}

	/** Steps a stepper within its range, or an option row round its options. */
	private void change(Item item, int by) {
		if (item != null && item.type == STEPPER) {
			// Clamped at the bounds, yet the item is still reported when the value cannot move.
			item.value = Math.max(item.min, Math.min(item.max, item.value + by));
			this.chosen = new int[] { item.id, item.command };
		} else if (item != null && item.type == OPTIONS) {
			// Wraps round: with 3 options, value 0 stepped by -1 gives (0 - 1 + 3) % 3 = 2.
			item.value = (item.value + by + item.options.length) % item.options.length;
			this.chosen = new int[] { item.id, item.command };
		}
	}

	private void choose(Item item) {
		if (item != null && item.type != 1) {
			this.chosen = new int[] { item.id, item.command };
			return;
		}
		// On a text item, fire reports the first form command of the confirm group (group 0), with
		// item -1.
		for (int i = 0; i < this.commands.size(); i++) {
			int command = ((int[]) this.commands.elementAt(i))[0];
			if (Platform.getKeyGroup(command) == 0) {
				this.chosen = new int[] { -1, command };
				return;
			}
		}
	}

	/** A press selects an item (steppers step on their left and right thirds); a release on it chooses it. */
	public void handlePointer(int x, int y, int type) {
		Item hit = null;
		// Uses the y and h from the last paint; when items overlap, the later one wins.
		for (int i = 0; i < this.items.size(); i++) {
			Item item = (Item) this.items.elementAt(i);
			if (item.type != 1 && y >= item.y && y < item.y + item.h) {
				hit = item;
			}
		}
		if (type == 0) {
			this.pressed = hit == null ? -1 : hit.id;
			if (hit != null) {
				this.selected = hit.id;
				// The left third steps -1 and the right third +1; the middle calls change with 0,
				// which reports the item unchanged. With width 120, an offset of 30 gives -1 and
				// an offset of 90 (past 80) gives +1.
				int third = x - Math.max(this.left, 0);
				if (hit.type == STEPPER || hit.type == OPTIONS) {
					this.change(hit, third < this.width / 3 ? -1 : third > 2 * this.width / 3 ? 1 : 0);
				}
			}
		} else if (type == 1 && hit != null && hit.id == this.pressed && hit.type == BUTTON) {
			this.choose(hit);
		}
	}

	public void paint(Graphics g) {
		this.paint(g, 0, 0);
	}

	public void paint(Graphics g, int x, int y) {
		x += Math.max(this.left, 0);
		y += Math.max(this.top, 0);
		if (backdrop || this.style >= 3) {
			g.setColor(0xF8F0DC);
			g.fillRoundRect(x, y, this.width, this.height, 12, 12);
			g.setColor(0x7A5230);
			g.drawRoundRect(x, y, this.width - 1, this.height - 1, 12, 12);
		}
		// The content height is summed so the block sits centred, at least 8 px from the top: a
		// height of 200 with content of 120 starts 40 px down.
		int content = this.headerHeight(this.width);
		for (int i = 0; i < this.items.size(); i++) {
			content += this.itemHeight((Item) this.items.elementAt(i), this.width);
		}
		int rowY = y + Math.max(8, (this.height - content) / 2);
		if (this.header != null) {
			rowY = this.paintLines(g, wrap(this.header, FontHolder.titleFont, this.width - 16), FontHolder.titleFont, x, rowY);
		}
		if (this.headerArt instanceof AnimSprite) {
			AnimSprite art = (AnimSprite) this.headerArt;
			art.paint(g, x + this.width / 2, rowY + art.getHeight() / 2);
			rowY += art.getHeight() + 4;
		}
		for (int i = 0; i < this.items.size(); i++) {
			Item item = (Item) this.items.elementAt(i);
			// Recorded for handlePointer.
			item.y = rowY;
			item.h = this.itemHeight(item, this.width);
			// The highlight is drawn first, so the art and text stay over it.
			if (item.id == this.selected && item.type != 1) {
				g.setColor(0xFFCC66);
				g.fillRoundRect(x + 4, rowY, this.width - 8, item.h - 2, 8, 8);
			}
			if (item.sprite != null) {
				item.sprite.paint(g, x + this.width / 2, rowY + item.sprite.getHeight() / 2);
				rowY += item.sprite.getHeight() + 2;
			} else if (item.image != null) {
				g.drawImage(item.image, x + this.width / 2, rowY, Graphics.TOP | Graphics.HCENTER);
				rowY += item.image.getHeight() + 2;
			}
			Font2 font = this.fontOf(item);
			// Odd frames of the item's frame times use the menu font instead of its own.
			if (item.frames != null && this.frameAt(item.frames) % 2 == 1) {
				font = FontHolder.menuFont;
			}
			if (item.type == STEPPER || item.type == OPTIONS) {
				font.drawString(g, item.label, x + 10, rowY + 2, Graphics.TOP | Graphics.LEFT);
				String value = item.type == STEPPER ? "< " + item.value + " >" : "< " + item.options[item.value] + " >";
				font.drawString(g, value, x + this.width - 10, rowY + 2, Graphics.TOP | Graphics.RIGHT);
				rowY += font.getHeight() + 4;
			} else if (item.label != null) {
				rowY = this.paintLines(g, wrap(item.label, font, this.width - 16), font, x, rowY + 2) + 2;
			}
		}
	}

	private int paintLines(Graphics g, String[] lines, Font2 font, int x, int y) {
		for (int i = 0; i < lines.length; i++) {
			// Lines are centred when bit value 1 of align is set or centered is true.
			if ((this.align & 1) != 0 || this.centered) {
				font.drawString(g, lines[i], x + this.width / 2, y, Graphics.TOP | Graphics.HCENTER);
			} else {
				font.drawString(g, lines[i], x + 8, y, Graphics.TOP | Graphics.LEFT);
			}
			y += font.getHeight();
		}
		return y;
	}

	/**
	 * Frame times must add to more than zero. With {300, 200}, time 650 gives 650 % 500 = 150,
	 * frame 0; time 420 passes 300 and gives frame 1.
	 */
	private int frameAt(int[] frames) {
		int total = 0;
		for (int i = 0; i < frames.length; i++) {
			total += frames[i];
		}
		int at = this.time % total;
		int frame = 0;
		while (at >= frames[frame]) {
			at -= frames[frame++];
		}
		return frame;
	}

	/**
	 * The header lines in the title font plus 4, and the sprite art plus 4; computeHeight and
	 * paint's centring both rely on it.
	 */
	private int headerHeight(int width) {
		int h = this.header == null ? 0 : wrap(this.header, FontHolder.titleFont, width - 16).length * FontHolder.titleFont.getHeight() + 4;
		return h + (this.headerArt instanceof AnimSprite ? ((AnimSprite) this.headerArt).getHeight() + 4 : 0);
	}

	/**
	 * Must match how far paint advances for each item, or the centring and pointer hits drift.
	 */
	private int itemHeight(Item item, int width) {
		int art = item.sprite != null ? item.sprite.getHeight() + 2 : item.image != null ? item.image.getHeight() + 2 : 0;
		Font2 font = this.fontOf(item);
		if (item.type == STEPPER || item.type == OPTIONS) {
			return art + font.getHeight() + 4;
		}
		return art + (item.label == null ? 0 : wrap(item.label, font, width - 16).length * font.getHeight() + 4);
	}

	private Font2 fontOf(Item item) {
		return item.font != null ? item.font : FontHolder.menuFont;
	}

	private Item find(int id) {
		int at = this.position(id);
		return at < 0 ? null : (Item) this.items.elementAt(at);
	}

	private int position(int id) {
		for (int i = 0; i < this.items.size(); i++) {
			if (((Item) this.items.elementAt(i)).id == id) {
				return i;
			}
		}
		return -1;
	}

	/** Splits text at each literal backslash-n and where a line would pass width. */
	public static String[] wrap(String text, Font2 font, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (true) {
			int end = text.indexOf("\\n", start);
			String part = text.substring(start, end < 0 ? text.length() : end);
			// Cuts at the last space where the head still fits; when no head fits, it cuts at the
			// first space, so a long first word overflows its line. A part with no space after its
			// first character stays whole even when too wide.
			while (font.stringWidth(part) > width && part.indexOf(' ') > 0) {
				int cut = part.lastIndexOf(' ');
				while (cut > 0 && font.stringWidth(part.substring(0, cut)) > width) {
					cut = part.lastIndexOf(' ', cut - 1);
				}
				if (cut <= 0) {
					cut = part.indexOf(' ');
				}
				lines.addElement(part.substring(0, cut));
				part = part.substring(cut + 1);
			}
			lines.addElement(part);
			if (end < 0) {
				break;
			}
			// Skips both characters of the backslash-n marker; empty text gives one empty line.
			start = end + 2;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** True when x, y is within 20 px of cx, cy on both axes. */
	public static boolean contains(int x, int y, int cx, int cy) {
		return Math.abs(x - cx) <= 20 && Math.abs(y - cy) <= 20;
	}

	/** Fills a rectangle with a vertical gradient from top to bottom in bands of step pixels. */
	public static void fillGradient(Graphics g, int x, int y, int width, int height, int top, int bottom, int step) {
		// Each band takes the colour at its top, and the last band is cut to the height left: from
		// 0x000000 to 0xFF0000 over 100 px, the band at 50 has red 255 * 50 / 100 = 127.
		for (int band = 0; band < height; band += step) {
			int r = blend(top >> 16 & 255, bottom >> 16 & 255, band, height);
			int gr = blend(top >> 8 & 255, bottom >> 8 & 255, band, height);
			int b = blend(top & 255, bottom & 255, band, height);
			g.setColor(r, gr, b);
			g.fillRect(x, y + band, width, Math.min(step, height - band));
		}
	}

	private static int blend(int from, int to, int at, int of) {
		return from + (to - from) * at / of;
	}

	/** An arrow up (direction 0) or down (1) centred on x, y; it bounces while time runs to 175. */
	public static void drawArrow(Graphics g, int x, int y, int direction, int time) {
		// The bounce shrinks from 3 px at time 0 to 0 at 175, with integer division truncating
		// toward zero: time 87 gives -264 / 175 = -1 for up. For up, the tip is 6 px above y and
		// the base 3 px below.
		int bounce = (direction == 0 ? -3 : 3) * (SLIDE_MS - time) / SLIDE_MS;
		int tip = direction == 0 ? -6 : 6;
		g.setColor(0x7A5230);
		g.fillTriangle(x - 8, y - tip / 2 + bounce, x + 8, y - tip / 2 + bounce, x, y + tip + bounce);
	}

	/** With the backdrop on, every form paints its panel behind its items. */
	public static void setBackdrop(boolean on) {
		backdrop = on;
	}
}
