import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The engine: a full-screen canvas running the frame loop. It owns the state number, loads the
 * resource groups in phases and hands updates, painting and input to GameScreen.
 */
public final class MainCanvas extends Canvas implements Runnable, CommandListener {
	// The frame time the loop aims at, in milliseconds.
	private static final int FRAME_MS = 40;
	public boolean paused;
	private GameScreen game;
	private int state = -1;
	// Groups still to load, the phases done and all phases of the load, and the state after it.
	private int[] loadGroups;
	private int loadGroup;
	private int loadPhase;
	private int phasesDone;
	private int phasesTotal;
	private int afterLoad;
	private final Object lock = new Object();

	public MainCanvas() {
		this.setFullScreenMode(true);
		this.setCommandListener(this);
	}

	/** Starts the loop with the boot load: groups 3 and 4, then the splash. */
	public void start(GameScreen game) {
		this.game = game;
		this.load(new int[] { 3, 4 }, 19);
		new Thread(this).start();
	}

	public void resume() {
		this.paused = false;
	}

	private void load(int[] groups, int next) {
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
		while (MidletHost.midlet != null) {
			long now = System.currentTimeMillis();
			int delta = (int) Math.min(now - last, 200);
			last = now;
			if (!this.paused) {
				synchronized (this.lock) {
					this.update(delta);
				}
				this.repaint();
				this.serviceRepaints();
			}
			try {
				Thread.sleep(Math.max(5, FRAME_MS - (System.currentTimeMillis() - now)));
			} catch (InterruptedException e) {
			}
		}
	}

	private void update(int delta) {
		if (this.loadGroups != null) {
			// One phase of one group a frame, so the loading bar moves.
			int group = this.loadGroups[this.loadGroup];
			if (this.loadPhase < this.game.mapSelection(group)) {
				this.game.onStateChange(group, this.loadPhase++);
				this.phasesDone++;
			} else if (++this.loadGroup == this.loadGroups.length) {
				this.loadGroups = null;
				this.setState(this.afterLoad);
			} else {
				this.loadPhase = 0;
			}
			return;
		}
		this.game.handleKey(this.state, delta);
	}

	private void setState(int next) {
		this.game.changeState(this.state, next, null);
		this.state = next;
	}

	protected void paint(Graphics g) {
		synchronized (this.lock) {
			if (this.loadGroups != null || this.state < 0) {
				GameScreen.paintLayer(g, this.phasesTotal == 0 ? 0 : this.phasesDone * 100 / this.phasesTotal);
			} else {
				this.game.paintState(this.state, g);
			}
		}
	}

	protected void keyPressed(int key) {
		this.keyEvent(key, 0);
	}

	protected void keyReleased(int key) {
		this.keyEvent(key, 1);
	}

	public void commandAction(Command command, Displayable displayable) {
		this.keyEvent(Platform.commandId(command), 3);
	}

	private void keyEvent(int key, int type) {
		synchronized (this.lock) {
			if (this.loadGroups == null && this.state >= 0) {
				this.game.onKeyEvent(this.state, key, type);
			}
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

	private void pointerEvent(int x, int y, int type) {
		synchronized (this.lock) {
			if (this.loadGroups == null && this.state >= 0) {
				this.game.onPointerEvent(this.state, x, y, type);
			}
		}
	}

	protected void hideNotify() {
		synchronized (this.lock) {
			if (this.game != null) {
				this.game.setActive(true);
			}
		}
	}

	protected void showNotify() {
		synchronized (this.lock) {
			if (this.game != null) {
				this.game.setActive(false);
				this.game.resetKeyState();
			}
		}
	}
}
