import javax.microedition.lcdui.Graphics;

/**
 * A cube of the intro board and of the menu background.
 */
public final class Bubble {
	public void init(int kind, boolean locked, int size, boolean popped, AnimSprite sprite) {
	}

	public void spawn(boolean now, int x, int y, boolean target, boolean position) {
	}

	public void reset() {
	}

	public void activate() {
	}

	public void update(int delta, boolean move, boolean animate, boolean pop) {
	}

	public void setTarget(boolean stay, int time) {
	}

	public boolean isPopped() {
		return false;
	}

	public boolean isDone() {
		return true;
	}

	public boolean isLocked() {
		return true;
	}

	public void pause(boolean all) {
	}

	public void resume(boolean all) {
	}

	public void paint(Graphics g, int x, int y) {
	}
}
