import javax.microedition.lcdui.Graphics;

/**
 * A cube of the intro board and of the menu background. Positions are in a 1000 by 1000 space
 * over the screen. A cube flies to its target; an active cube drifts and bounces off the edges.
 * A pop shrinks it away.
 */
public final class Bubble {
	// The time a pop takes, in milliseconds.
	private static final int POP_MS = 300;
	private int x;
	private int y;
	private int targetX;
	private int targetY;
	private int speedX;
	private int speedY;
	private int size;
	private int color;
	private boolean active;
	private boolean paused;
	private int popDelay = -1;
	private int popTime;
	private boolean popped;
	private AnimSprite sprite;

	/** A cube of a colour (kind) and a side of 1/size of the screen width. */
	public void init(int kind, boolean drifting, int size, boolean paused, AnimSprite sprite) {
		this.size = size;
		this.active = drifting;
		this.paused = paused;
		this.sprite = sprite;
		// Kind 0 picks one of the six colours at random. Kind k takes colour k - 1.
		this.color = ButtonAssets.cubeColor(kind == 0 ? SpriteLoader.randomIndex(6) : kind - 1);
	}

	/** Sets the target and or the position to x, y. */
	public void spawn(boolean now, int x, int y, boolean target, boolean position) {
		if (target) {
			this.targetX = x;
			this.targetY = y;
		}
		if (position) {
			this.x = x;
			this.y = y;
		}
	}

	/** Back to a whole cube with a new colour. */
	public void reset() {
		this.popDelay = -1;
		this.popTime = 0;
		this.popped = false;
		this.color = ButtonAssets.cubeColor(SpriteLoader.randomIndex(6));
	}

	/** Starts drifting in a random direction. */
	public void activate() {
		this.active = true;
		this.speedX = SpriteLoader.randomIndex(121) - 60;
		this.speedY = SpriteLoader.randomIndex(121) - 60;
	}

	public void update(int delta, boolean move, boolean animate, boolean pop) {
		// Cleared on every call, even when paused, so isPopped holds for one update only.
		this.popped = false;
		if (this.paused) {
			return;
		}
		if (move && this.active) {
			// Speeds run from -60 to 60 units a second. In a 40 ms frame, a speed under 25 moves
			// nothing because the division drops the remainder.
			this.x += this.speedX * delta / 1000;
			this.y += this.speedY * delta / 1000;
			// Only the speed flips. The position is not clamped, so a cube can sit past the edge
			// for a frame.
			if (this.x < 0 || this.x > 1000) {
				this.speedX = -this.speedX;
			}
			if (this.y < 0 || this.y > 1000) {
				this.speedY = -this.speedY;
			}
		} else if (move) {
			// A quarter of the way to the target every 40 ms.
			this.x += (this.targetX - this.x) * Math.min(delta, 160) / 160;
			this.y += (this.targetY - this.y) * Math.min(delta, 160) / 160;
		}
		if (this.sprite != null && animate) {
			this.sprite.update(delta);
		}
		// The pop delay counts down only while pop is set. Once it passes zero, popTime starts at
		// 1, which makes isDone true and begins the shrink.
		if (pop && this.popDelay >= 0) {
			this.popDelay -= delta;
			if (this.popDelay < 0) {
				this.popped = true;
				this.popDelay = -1;
				this.popTime = 1;
			}
		} else if (this.popTime > 0 && this.popTime < POP_MS) {
			this.popTime += delta;
		}
	}

	/** Makes the cube pop after time milliseconds; keep leaves it where it is. */
	public void setTarget(boolean keep, int time) {
		// keep is not read here.
		this.popDelay = time;
	}

	/** True in the update in which the cube popped. */
	public boolean isPopped() {
		return this.popped;
	}

	/** True once a pop is on its way. */
	public boolean isDone() {
		return this.popDelay >= 0 || this.popTime > 0;
	}

	/** True once the pop is over and the cube is gone. */
	public boolean isLocked() {
		return this.popTime >= POP_MS;
	}

	public void pause(boolean all) {
		this.paused = true;
	}

	public void resume(boolean all) {
		this.paused = false;
	}

	public void paint(Graphics g, int offsetX, int offsetY) {
		// The side shrinks linearly. With a 240 wide screen and size 8 it is 30 px, then 15 at
		// popTime 150, then 0 at 300.
		int side = Platform.getWidth() / this.size * (POP_MS - Math.min(this.popTime, POP_MS)) / POP_MS;
		// The 1000 space maps onto the screen: x 500 on a 240 wide screen is pixel 120.
		int cx = offsetX + this.x * Platform.getWidth() / 1000;
		int cy = offsetY + this.y * Platform.getHeight() / 1000;
		// A cube with a sprite is painted at full size and never shrinks.
		if (this.sprite != null) {
			this.sprite.paint(g, cx, cy);
		} else if (side > 0) {
			ButtonAssets.paintCube(g, cx, cy, side, this.color);
		}
	}
}
