import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The link pages (states 21, 22, 23, 28 and 31): one page a link, paged with arrows, the back
 * page shown when a link cannot be opened and the exit page of a "nolink" link. The promotion
 * (state 23) has the link of app property 5; the other pages the links of properties 23, 24 and
 * on, as long as they are set.
 */
public final class Carousel {
	// The command that opens the link of a page, and its label string.
	static final int OPEN = 4;
	public static String[] linkUrls = new String[0];
	public static String linkUrl;
	public static MenuForm[] pages;
	public static MenuForm backPage;
	public static MenuForm exitPage;
	public static MenuForm activePage;
	public static Image leftArrow;
	public static Image rightArrow;
	public static int index;
	public static int linkIndex;
	public static int savedIndex;
	public static int pageCount;
	public static int animTime;
	public static int requiredType = OPEN;

	/** Builds the pages of the state that the engine is in. */
	public static void reset() {
		boolean promotion = MidletHost.canvas.state == 23;
		int count = 0;
		// Counts properties 23, 24 and so on up to the first unset one. Any later property is not
		// read.
		while (!promotion && Platform.findRecord(23 + count) != null) {
			count++;
		}
		// The promotion always has exactly one page.
		linkUrls = new String[promotion ? 1 : count];
		for (int i = 0; i < linkUrls.length; i++) {
			linkUrls[i] = Platform.findRecord(promotion ? 5 : 23 + i);
		}
		Platform.bindKey(OPEN, 37, 0);
		pageCount = linkUrls.length;
		leftArrow = arrow(true);
		rightArrow = arrow(false);
		// With more than one page, room is left for an arrow and a 5 px margin on each side. For
		// example, 240 wide with a 12 px arrow gives 206.
		int width = Platform.getWidth() - (pageCount > 1 ? 2 * (rightArrow.getWidth() + 5) : 0);
		String title = promotion ? Platform.getString(33) : Platform.format(Platform.getString(54), new String[] { Platform.getAppName() });
		pages = new MenuForm[pageCount];
		for (int i = 0; i < pageCount; i++) {
			// The page number out of the count, then the link.
			pages[i] = page(title, (i + 1) + "/" + pageCount + "\\n" + linkUrls[i], width, true);
		}
		// The back and exit pages have no OPEN command and take the full screen width.
		backPage = page(title, Platform.getString(39), Platform.getWidth(), false);
		exitPage = page(title, Platform.getString(38), Platform.getWidth(), false);
		index = 0;
		linkIndex = 0;
		animTime = 0;
		activePage = null;
	}

	private static MenuForm page(String title, String text, int width, boolean link) {
		MenuForm page = new MenuForm();
		page.setGrid(1, 1, 0);
		page.addHeader(title, (Image) null, -1);
		page.addItem(0, 1, text, (Image[]) null, -1);
		if (link) {
			page.addCommand(OPEN, 0);
		}
		page.addCommand(MainCanvas.BACK_KEY, 1);
		page.setSize(width, Platform.getHeight());
		return page;
	}

	/** A placeholder arrow: a triangle pointing left or right. */
	private static Image arrow(boolean left) {
		// 12 px wide: this is the arrow width that reset() subtracts from the page width.
		Image image = Image.createImage(12, 24);
		Graphics g = image.getGraphics();
		g.setColor(0x7A5230);
		g.fillTriangle(left ? 0 : 11, 12, left ? 11 : 0, 0, left ? 11 : 0, 23);
		return image;
	}
}
