import javax.microedition.lcdui.Image;

/**
 * The link pages (states 21, 22, 23, 28 and 31).
 */
public final class Carousel {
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
	public static int requiredType;

	public static void reset() {
	}
}
