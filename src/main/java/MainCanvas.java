import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The engine: a full-screen canvas running the frame loop. It owns the state number and the
 * menus, loads the resource groups in phases and hands updates, painting and input to
 * GameScreen, turning the events that GameScreen returns into transitions.
 */
public final class MainCanvas extends Canvas implements Runnable, CommandListener {
	// The frame time the loop aims at, in milliseconds.
	private static final int FRAME_MS = 40;
	// Targets that are not states: back, next step of the boot, end the MIDlet, start a round.
	private static final int BACK = -2;
	private static final int BOOT = -4;
	private static final int EXIT = -5;
	private static final int ROUND = -6;
	// Item kinds of the menu table.
	private static final int BUTTON = 0;
	private static final int STEPPER = 1;
	// The soft-key commands: OK, back and exit, with their label string ids and groups.
	static final int OK = 1;
	static final int BACK_KEY = 5;
	static final int EXIT_KEY = 6;
	// The key codes of the left and right soft keys.
	private static final int SOFT_LEFT = -6;
	private static final int SOFT_RIGHT = -7;
	/**
	 * The menus: state, style (4 is a dialog sized to its content), back target, header string
	 * (-1 none), target of the items that addMenuItem adds, then per item: id, kind, label
	 * string, command, target (-1 stays).
	 */
	private static final int[][] MENUS = {
			{ 0, 0, -1, -1, -1, 0, BUTTON, 46, -1, 26, 1, BUTTON, 10, -1, 16, 5, BUTTON, 11, -1, 4, 7, BUTTON, 12, 7, 41, 8, BUTTON, 54, -1, 22,
					9, BUTTON, 13, 8, 42, 10, BUTTON, 33, 3, 23, 11, BUTTON, 34, 3, 23, 13, BUTTON, 14, -1, 3 },
			{ 2, 4, -1, 24, -1, 0, BUTTON, 19, 37, 0, 1, BUTTON, 20, 38, 0 },
			{ 3, 4, BACK, 22, -1, 0, BUTTON, 19, -1, EXIT, 1, BUTTON, 20, -1, BACK },
			{ 4, 0, 0, 11, -1, 1, STEPPER, 15, 31, -1, 5, BUTTON, 16, -1, 9, 6, BUTTON, 17, -1, 12, 7, BUTTON, 18, -1, 0 },
			{ 8, 0, -1, 16, BOOT },
			{ 9, 0, 4, 16, 4 },
			{ 10, 0, 27, 25, -1, 0, BUTTON, 26, -1, 27, 2, STEPPER, 15, 19, -1, 6, BUTTON, 27, 17, 27, 7, BUTTON, 28, -1, 0 },
			{ 12, 4, 4, 23, -1, 0, BUTTON, 19, 36, 4, 1, BUTTON, 20, -1, 4 },
			{ 16, 0, 0, 29, -1, 0, BUTTON, 81, 6, ROUND, 1, BUTTON, 82, 5, ROUND, 2, BUTTON, 32, 9, ROUND, 5, BUTTON, 18, -1, 0 } };
	public boolean paused;
	boolean stopped;
	private GameScreen game;
	/**
	 * It stays -1 until the first go after the boot load. Until then paint shows the loading bar
	 * and input is ignored.
	 */
	int state = -1;
	private int[] table;
	private MenuForm menu;
	private int previous;
	private int resumeState;
	private int bootStep;
	// Groups still to load, the phases done and all phases of the load, and the state after it.
	private int[] loadGroups;
	private int loadGroup;
	private int loadPhase;
	private int phasesDone;
	private int phasesTotal;
	private int afterLoad;

	public MainCanvas() {
		this.setFullScreenMode(true);
		this.setCommandListener(this);
		Platform.bindKey(OK, 2, 0);
		Platform.bindKey(BACK_KEY, 6, 2);
		Platform.bindKey(EXIT_KEY, 3, 2);
		Platform.bindKey(FontHolder.PAUSE, 36, 2);
	}

	/** Starts the loop with the boot load: groups 3 and 4, then the splash. */
	public void start(GameScreen game) {
		this.game = game;
		// The load is set up before the thread starts, so the first step already loads.
		this.load(new int[] { 3, 4 }, 19);
		new Thread(this).start();
	}

	public void resume() {
		this.paused = false;
	}

	private void load(int[] groups, int next) {
		Platform.clearRecords();
		this.loadGroups = groups;
		this.loadGroup = 0;
		this.loadPhase = 0;
		this.phasesDone = 0;
		this.phasesTotal = 0;
		for (int i = 0; i < groups.length; i++) {
			this.phasesTotal += this.game.mapSelection(groups[i]);
		}
		this.afterLoad = next;
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (!this.stopped) {
			long now = System.currentTimeMillis();
			// Capped at 200 ms so a stall cannot make animations jump. last advances even while
			// paused, so resuming starts from a small delta.
			int delta = (int) Math.min(now - last, 200);
			last = now;
			if (!this.paused) {
				this.step(delta);
				this.repaint();
				this.serviceRepaints();
			}
			try {
				// Sleeps out the rest of the 40 ms frame, but at least 5 ms, so input events can
				// take the lock.
				Thread.sleep(Math.max(5, FRAME_MS - (System.currentTimeMillis() - now)));
			} catch (InterruptedException e) {
			}
		}
	}

	/** One frame: a load phase, or the state's update and the transition it asks for. */
	synchronized void step(int delta) {
		// While loading, no state updates. keyEvent and pointerEvent also drop input then.
		if (this.loadGroups != null) {
			// One phase of one group a frame, so the loading bar moves.
			int group = this.loadGroups[this.loadGroup];
			if (this.loadPhase < this.game.mapSelection(group)) {
				this.game.onStateChange(group, this.loadPhase++);
				this.phasesDone++;
			} else if (++this.loadGroup == this.loadGroups.length) {
				this.loadGroups = null;
				this.game.setSkipNext();
				this.go(this.afterLoad);
			} else {
				this.loadPhase = 0;
			}
			return;
		}
		// The game update runs first. A menu choice returns early, so that frame's event is
		// dropped.
		int event = this.game.handleKey(this.state, delta);
		if (this.menu != null) {
			int[] chosen = this.menu.update(delta);
			if (chosen != null) {
				this.choose(chosen[0], chosen[1]);
				return;
			}
		}
		switch (event) {
		case -2:
			// Event -2 from the splash leads to state 20. From state 20 or any other state it goes
			// on with the boot.
			if (this.state == 19) {
				this.go(20);
			} else if (this.state == 20) {
				this.game.onLeave(4);
				this.bootNext();
			} else {
				this.bootNext();
			}
			break;
		case -3:
			this.game.onSubAction(this.state, 2);
			this.go(0);
			break;
		case 10:
		case 11:
			this.go(10);
			break;
		case 13:
			this.go(39);
			break;
		case 14:
			this.go(40);
			break;
		case 24:
			this.go(27);
			break;
		case 25:
			// The table opens through its command, as from the main menu.
			this.game.onCommand(8);
			this.go(42);
			break;
		case 26:
		case 27:
		case 28:
			this.go(0);
			break;
		default:
			break;
		}
	}

	/** After the intro: the language menu, the trial panel, the menu assets, the sound prompt. */
	private void bootNext() {
		while (true) {
			// bootStep only grows. Steps whose action is off are skipped in the same call, and
			// past step 2 every call goes to the main menu.
			switch (this.bootStep++) {
			case 0:
				if (this.game.isActionEnabled(43)) {
					this.go(8);
					return;
				}
				break;
			case 1:
				if (this.game.isActionEnabled(44)) {
					this.go(24);
					return;
				}
				break;
			case 2:
				// State 2 follows once group 0 is loaded.
				this.load(new int[] { 0 }, 2);
				return;
			default:
				this.go(0);
				return;
			}
		}
	}

	/** An item (or, with item -1, a form command) of the open menu was chosen. */
	private void choose(int item, int command) {
		if (item < 0) {
			// Only commands of key group 2 act here, and they go to the menu's back target.
			if (Platform.getKeyGroup(command) == 2) {
				this.go(this.table[2]);
			}
			return;
		}
		if (command >= 0) {
			this.game.onCommand(command);
			if (command == 35 || command == 39) {
				this.game.updatePanel();
			}
		}
		// The default is the table's shared target. An item's own entry overrides it, and -1 stays
		// in the state.
		int target = this.table[4];
		for (int i = 5; i < this.table.length; i += 5) {
			if (this.table[i] == item) {
				target = this.table[i + 4];
			}
		}
		if (target != -1) {
			this.go(target);
		}
	}

	private void go(int next) {
		if (next == BACK) {
			// previous never becomes 35, so back after a pause still leads where it did before.
			next = this.previous;
		} else if (next == BOOT) {
			this.bootNext();
			return;
		} else if (next == EXIT) {
			MidletHost.midlet.destroyApp(true);
			return;
		} else if (next == ROUND) {
			// A new round, the loading screen with its tip, then the round.
			FontHolder.reset();
			// The board is built before the load, so state 27 opens on a new round.
			this.load(new int[] { 3 }, 27);
			return;
		}
		// A refused state leaves everything as it was, records included.
		if (!GameScreen.canSelect(next)) {
			return;
		}
		Platform.clearRecords();
		this.table = null;
		// A state without a row in MENUS gets no menu.
		for (int i = 0; i < MENUS.length; i++) {
			if (MENUS[i][0] == next) {
				this.table = MENUS[i];
			}
		}
		this.menu = this.table == null ? null : this.buildMenu(next);
		// changeState gets the old state, before state is updated.
		this.game.changeState(this.state, next, this.menu);
		if (this.state != 35) {
			this.previous = this.state;
		}
		this.state = next;
		if (this.menu != null) {
			this.menu.activate();
		}
		if (next == 21 || next == 22 || next == 23 || next == 26) {
			// The link pages and the upsell screen are built as they open.
			this.game.onSubAction(next, 1);
		}
	}

	private MenuForm buildMenu(int state) {
		MenuForm form = new MenuForm();
		int[] menu = this.table;
		// Every item takes five entries after the five header entries. For example, the main menu
		// has 10.
		this.game.addMenuItem(state, form, 1, (menu.length - 5) / 5, menu[1]);
		int position = 0;
		// A header takes position 0 and shifts the item positions by one.
		if (menu[3] >= 0) {
			GameScreen.addItemLabel(form, this.game.getLabel(state, menu[3], position++), null, -1);
		}
		for (int i = 5; i < menu.length; i += 5) {
			String label = this.game.getLabel(state, menu[i + 2], position++);
			if (menu[i + 1] == STEPPER) {
				this.game.addLabel(state, form, menu[i], label, null, null, 0, Platform.MAX_VOLUME, menu[i + 3]);
			} else {
				// The row argument is the form's item type: 0, choosable.
				this.game.addButton(state, form, menu[i], 0, label, null, null, menu[i + 3]);
			}
		}
		// The main menu starts with its cursor on item 1.
		GameScreen.setCursor(form, state == 0 ? 1 : form.getSelected());
		this.game.layoutMenu(form);
		this.game.updateHint(state, form, 2);
		// The back command is added only when the menu has a back target.
		if (menu[2] != -1 && GameScreen.isAllowedKey(state)) {
			form.addCommand(BACK_KEY, 1);
		}
		return form;
	}

	protected void paint(Graphics g) {
		// Paint takes the lock that step and input take, so it never sees a state halfway through
		// a change.
		synchronized (this) {
			// For example, 3 of 12 phases shows 25 percent.
			if (this.loadGroups != null || this.state < 0) {
				GameScreen.paintLayer(g, this.phasesTotal == 0 ? 0 : this.phasesDone * 100 / this.phasesTotal);
			} else if (this.menu != null) {
				this.game.paintMenu(this.state, g, this.menu);
			} else {
				this.game.paintState(this.state, g);
			}
			// The labels of the shown soft-key commands, back on the left and the others on the right.
			Command left = Platform.softKey(true, false);
			Command right = Platform.softKey(false, true);
			// Reset because a state's painter may have left a narrower clip.
			g.setClip(0, 0, this.getWidth(), this.getHeight());
			FontHolder.smallFont.drawString(g, left == null ? null : left.getLabel(), 2, this.getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
			FontHolder.smallFont.drawString(g, right == null ? null : right.getLabel(), this.getWidth() - 2, this.getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/** The soft keys of a full-screen canvas come as keys: they choose the command on their side. */
	protected void keyPressed(int key) {
		// In full-screen mode soft keys arrive as key codes. With a command on that side they go
		// on as type 3, otherwise as a plain key.
		Command command = Platform.softKey(key == SOFT_LEFT, key == SOFT_RIGHT);
		if (command != null) {
			this.keyEvent(Platform.commandId(command), 3);
		} else {
			this.keyEvent(key, 0);
		}
	}

	protected void keyReleased(int key) {
		// Soft-key releases are dropped, because their press went on as a command.
		if (key != SOFT_LEFT && key != SOFT_RIGHT) {
			this.keyEvent(key, 1);
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		this.keyEvent(Platform.commandId(command), 3);
	}

	synchronized void keyEvent(int key, int type) {
		if (this.loadGroups == null && this.state >= 0) {
			if (this.menu != null) {
				this.menu.handleKey(key, type);
			}
			this.game.onKeyEvent(this.state, key, type);
		}
	}

	protected void pointerPressed(int x, int y) {
		this.pointerEvent(x, y, 0);
	}

	protected void pointerReleased(int x, int y) {
		this.pointerEvent(x, y, 1);
	}

	protected void pointerDragged(int x, int y) {
		this.pointerEvent(x, y, 2);
	}

	synchronized void pointerEvent(int x, int y, int type) {
		if (this.loadGroups == null && this.state >= 0) {
			this.game.onPointerEvent(this.state, x, y, type);
			// The main menu maps its touches to keys itself.
			if (this.menu != null && this.state != 0) {
				this.menu.handlePointer(x, y, type);
			}
		}
	}

	/** Going to the background pauses in state 35; coming back returns to the state it left. */
	protected synchronized void hideNotify() {
		if (this.game != null) {
			this.game.setActive(true);
			GameScreen.setSpritesPaused(true, false, false);
			// The pause state is entered only once. A second hide while in state 35 keeps
			// resumeState.
			if (this.loadGroups == null && this.state >= 0 && this.state != 35) {
				this.resumeState = this.state;
				this.go(35);
			}
		}
	}

	protected synchronized void showNotify() {
		if (this.game != null) {
			this.game.setActive(false);
			this.game.resetKeyState();
			GameScreen.setSpritesPaused(false, false, true);
			// When hidden during a load, state 35 is never entered, so nothing is resumed.
			if (this.state == 35) {
				this.go(this.resumeState);
			}
		}
	}
}
