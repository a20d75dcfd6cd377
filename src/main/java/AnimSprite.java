import javax.microedition.lcdui.Graphics;

/**
 * A sprite from the sprite table. The art is a placeholder: a flat rectangle of the sprite's
 * size, its colour brighter with each frame.
 */
public final class AnimSprite {
	/**
	 * The numbers are read from row 0 to 6: width, height, frame count, ms per frame, anchor x and
	 * y, colour.
	 */
	private int width;
	private int height;
	private int anchorX;
	private int anchorY;
	private int color;
	private int frameMs;
	private Frame[] frames;
	private int frame;
	private int time;
	private boolean loop;

	/** The sprite id of the table, as SpriteLoader reads it. */
	public AnimSprite(int id) {
		this(SpriteLoader.row(id), false);
	}

	AnimSprite(int[] row, boolean loop) {
		this.width = row[0];
		this.height = row[1];
		this.frames = new Frame[row[2]];
		this.frameMs = row[3];
		this.anchorX = row[4];
		this.anchorY = row[5];
		this.color = row[6];
		for (int i = 0; i < this.frames.length; i++) {
			this.frames[i] = new Frame();
			// Frame i takes entry 7 + i. Past the end of the row, every further frame takes the
			// row's last entry.
			this.frames[i].inset = row[Math.min(row.length - 1, 7 + i)];
		}
		this.loop = loop;
	}

	/** Runs the animation on by ms milliseconds. */
	public void update(int ms) {
		this.time += ms;
		// frameMs must be above zero, since it divides here. For example, with 100 ms frames and
		// time 950 this gives 9.
		this.frame = this.time / this.frameMs;
		// With 4 frames, frame 9 becomes 1 when looping and is clamped to 3 otherwise. A looping
		// sprite needs at least one frame.
		this.frame = this.loop ? this.frame % this.frames.length : Math.min(this.frame, this.frames.length - 1);
	}

	/** True once a sprite that does not loop has shown its last frame for its time. */
	public boolean isFinished() {
		return !this.loop && this.time >= this.frames.length * this.frameMs;
	}

	public void paint(Graphics g, int x, int y) {
		// The last frame is at full 256. The first of 4 frames is at 256 - 72 = 184.
		int shade = 256 - 96 * (this.frames.length - 1 - this.frame) / this.frames.length;
		// Each channel is scaled by shade / 256, so a shade of 256 leaves the colour unchanged.
		g.setColor((this.color >> 16 & 255) * shade >> 8, (this.color >> 8 & 255) * shade >> 8, (this.color & 255) * shade >> 8);
		g.fillRect(x - this.anchorX, y - this.anchorY, this.width, this.height);
	}

	public void release() {
		// After this, update, paint, getFrame and getFrameCount all throw.
		this.frames = null;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	public int getAnchorX() {
		return this.anchorX;
	}

	public Frame getFrame(int index) {
		return this.frames[index];
	}

	public void setFrame(int index) {
		this.frame = index;
	}

	public int getFrameCount() {
		return this.frames.length;
	}

	/** The last frame index. */
	public int getRange() {
		return this.frames.length - 1;
	}
}
