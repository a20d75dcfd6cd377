/*
 * Drives a prompt flow of three MenuForm screens configured from stored records. The constructor
 * reads a link, a timeout and a limit. When the limit is non-zero, it counts each construction in
 * the persistent record "pc" and switches to state 1 once the count passes the limit. The host
 * calls tick with each key; tick builds the screens lazily, activates screens[state] when it is
 * not already current, and maps the command ids the active screen returns to finishing, opening
 * the link or exiting. hasOption, tick, getExitLabel and getState all short-circuit when no link
 * record exists.
 */
import javax.microedition.lcdui.Image;

public final class MenuController implements Runnable {
	MenuForm screen;
	private MenuForm[] screens;
	private String exitUrl;
	int state = 0;
	int extra;
	int timeoutMs;
	boolean finished;
	private int clickCount;
	private int maxClicks;
	private boolean showExit;
	boolean linkEnabled;
	boolean exited;

	public MenuController() {

		this.exitUrl = Platform.findRecord(10);
		this.linkEnabled = this.exitUrl != null;
		// A null record also counts as showing the link, although linkEnabled is then false.
		this.showExit = !"nolink".equals(this.exitUrl);
		String timeoutText;

		if ((timeoutText = Platform.findRecord(11)) != null) {
			// Record 11 holds seconds; a non-numeric value makes parseInt throw out of the
			// constructor.
			this.timeoutMs = Integer.parseInt(timeoutText) * 1000;
		}

		String maxText;

		if ((maxText = Platform.findRecord(12)) != null) {
			this.maxClicks = Integer.parseInt(maxText);

			if (this.maxClicks != 0) {
				byte[] data;

				// a persistent counter in record "pc" is bumped on every construction
				if ((data = Platform.readRecord("pc")) != null) {
					// The count is stored in one signed byte, so past 127 it reads back as
					// negative.
					this.clickCount = data[0];
				} else {
					data = new byte[1];
				}

				++this.clickCount;
				data[0] = (byte) this.clickCount;
				Platform.writeRecord("pc", data, 1);

				if (this.clickCount > this.maxClicks) {
					this.state = 1;
				}
			}
		}
	}

	public final boolean hasOption(int key) {
		if (!this.linkEnabled) {
			return false;
		}

		// Key 2 clears all records and picks the state from the counter; key 4 forces state 2 with
		// finished cleared. A return of true means the key was handled.
		if (key == 2) {
			Platform.clearRecords();

			if (this.clickCount > this.maxClicks) {
				this.state = 1;
			} else {
				this.state = 0;
			}

			return true;
		}

		if (key == 4) {
			this.finished = false;
			this.state = 2;
			return true;
		}

		return false;
	}

	public final int tick(int key) {
		if (!this.linkEnabled) {
			return 2;
		}

		if (this.exited) {
			return 0;
		}

		int result = 0;

		if (this.screens == null) {
			this.buildScreens();
		}

		// Input goes only to the screen that matches state; after a state change this tick just
		// activates the new screen and ignores the key.
		if (this.screen != null && this.screen == this.screens[this.state]) {
			int[] input;

			if ((input = this.screen.update(key)) != null) {
				// Commands 1 and 5 finish with result 4, command 24 opens the link and exits, and
				// command 6 exits; these are the commands added in buildScreens.
				if (input[1] == 1) {
					this.finished = true;
					result = 4;
				} else if (input[1] == 24) {
					MidletHost.platformRequest(this.exitUrl);
					this.exited = true;
				} else if (input[1] == 5) {
					this.finished = true;
					result = 4;
				} else if (input[1] == 6) {
					this.exited = true;
				}
			}
		} else {
			this.screen = this.screens[this.state];
			this.screen.activate();
		}

		// A finished flow resets to state 0, clears the records and drops the screens so that the
		// next tick rebuilds them.
		if (result != 0) {
			this.state = 0;
			Platform.clearRecords();
			this.screen = null;
			this.screens = null;
		}

		if (this.exited) {
			try {
				// Failures from destroyApp are ignored, and tick still returns its result.
				MidletHost.midlet.destroyApp(false);
			} catch (Exception ex) {
			}
		}

		return result;
	}

	public final void run() {
	}

	public final void buildScreens() {
		String bodyText = Platform.getString(246);
		String statusText;

		if (this.maxClicks > 0) {
			// Shows the remaining uses as maxClicks - clickCount + 1; for example, a limit of 5
			// with a count of 3 shows 3.
			bodyText = bodyText + "\\n"
					+ Platform.format(Platform.getString(247), new String[] { "" + (this.maxClicks - this.clickCount + 1) });

			if (this.clickCount > this.maxClicks) {
				statusText = Platform.getString(248);
			} else {
				statusText = Platform.getString(249);
			}
		} else {
			statusText = Platform.getString(249);
		}

		String screenText;
		String buttonLabel;

		if (this.showExit) {
			Platform.bindKey(24, 250, 0);
			screenText = statusText + "\\n" + Platform.getString(44);
			buttonLabel = Platform.getString(47);
		} else {
			buttonLabel = Platform.getString(251);
			screenText = statusText + "\\n" + buttonLabel;
		}

		this.screens = new MenuForm[3];
		String title = Platform.getString(252);
		this.screens[0] = new MenuForm();
		this.screens[0].setGrid(1, 2, 0);
		this.screens[0].addHeader(title, (Image) null, 1);
		this.screens[0].addItem(1, 1, bodyText, (Image[]) null, 0);
		this.screens[0].addCommand(1, 0);
		this.screens[0].setSize(Platform.getWidth(), Platform.getHeight());
		this.screens[1] = new MenuForm();
		this.screens[1].setGrid(1, 2, 0);
		this.screens[1].addHeader(title, (Image) null, 1);
		this.screens[1].addItem(1, 1, screenText, (Image[]) null, 0);

		if (this.showExit) {
			this.screens[1].addCommand(24, 0);
		}

		this.screens[1].addCommand(6, 1);
		this.screens[1].setSize(Platform.getWidth(), Platform.getHeight());
		this.screens[2] = new MenuForm();
		this.screens[2].setGrid(1, 2, 0);
		this.screens[2].addHeader(title, (Image) null, 1);
		this.screens[2].addItem(1, 1, buttonLabel, (Image[]) null, 0);

		if (this.showExit) {
			this.screens[2].addCommand(24, 0);
		}

		// Once the limit is passed, the last screen offers command 6 in place of 5, so choosing it
		// exits instead of finishing.
		if (this.clickCount > this.maxClicks) {
			this.screens[2].addCommand(6, 1);
		} else {
			this.screens[2].addCommand(5, 1);
		}

		this.screens[2].setSize(Platform.getWidth(), Platform.getHeight());
	}

	public final String getExitLabel() {
		if (!this.linkEnabled) {
			return null;
		}

		return Platform.getString(46);
	}

	public final int getState() {
		// The value 2 matches what tick returns when no link exists.
		return this.linkEnabled ? 4 : 2;
	}
}
