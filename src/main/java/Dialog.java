/**
 * Builds and shows a one-column prompt menu, and keeps a separate bit set of flags. showPrompt
 * picks one localized label and an optional icon for each known prompt type, then hands them to
 * showMenu. showMenu fills a fresh MenuForm with one item per label and sizes it. It also resets
 * selection and scroll, records the type and marks the dialog visible. The menu size is worked out
 * from the screen only while menuWidth or menuHeight is still zero, and is then reused. setFlag
 * and hasFlag read and write flags on their own, apart from the menu state.
 */
public final class Dialog {
    static int selectedIndex;
    static int dialogType;
    static boolean visible;
    public static MenuForm menu;
    private static int menuWidth;
    private static int menuHeight;
    static int flags;
    static int marginY;
    static int marginX;
    static int scrollOffset;

    /**
     * icons must be at least as long as labels; a null icons array becomes an array of nulls, so
     * each item is added with no icon.
     */
    private static void showMenu(String title, String[] labels, AnimSprite[] icons, int type) {
        menu = new MenuForm();
        if (icons == null) {
            icons = new AnimSprite[labels.length];
        }
        menu.setGrid(1, labels.length, 3);
        menu.setAlignment(5);
        for (int i = 0; i < labels.length; i++) {
            menu.addItem(i, 1, labels[i], icons[i], -1);
        }
        // Computed once and cached. Both margins are a sixteenth of the screen width. For a
        // 240x320 screen: marginX = marginY = 15, so the menu is 210 by 290.
        if (menuWidth == 0 || menuHeight == 0) {
            int w = Platform.getWidth();
            int h = Platform.getHeight();
            marginX = w >> 4;
            marginY = Math.max(w >> 4, 0);
            menuWidth = w - (marginX * 2);
            menuHeight = h - (marginY * 2);
        }
        menu.setSize(menuWidth, menuHeight);
        dialogType = type;
        selectedIndex = 0;
        scrollOffset = 0;
        visible = true;
    }

    /**
     * Each known type yields a text label followed by a null label, with the icon in the second
     * slot. Types 128, 8192 and 16384 pass null icons, which showMenu turns into empty slots.
     */
    public static void showPrompt(int type) {
        String[] labels = null;
        AnimSprite[] icons = null;
        if (type == 2) {
            labels = new String[]{Platform.getString(96), null};
            icons = new AnimSprite[]{null, Images.icons[3]};
        } else if (type == 4) {
            labels = new String[]{Platform.getString(97), "\\n" + Platform.getString(98), null};
            icons = new AnimSprite[]{null, null, Images.icons[4]};
        } else if (type == 1024) {
            labels = new String[]{Platform.getString(100), null};
            icons = new AnimSprite[]{null, Images.icons[6]};
        } else if (type == 512) {
            labels = new String[]{Platform.getString(99), null};
            icons = new AnimSprite[]{null, Images.icons[7]};
        } else if (type == 2048) {
            labels = new String[]{Platform.getString(101), null};
            icons = new AnimSprite[]{null, Images.icons[5]};
        } else if (type == 8) {
            labels = new String[]{Platform.getString(104), null};
            icons = new AnimSprite[]{null, Images.icons[9]};
        } else if (type == 256) {
            labels = new String[]{Platform.getString(102), null};
            icons = new AnimSprite[]{null, Images.icons[8]};
        } else if (type == 16) {
            labels = new String[]{Platform.getString(105), null};
            icons = new AnimSprite[]{null, Images.icons[11]};
        } else if (type == 32) {
            labels = new String[]{Platform.getString(106), null};
            icons = new AnimSprite[]{null, Images.icons[12]};
        } else if (type == 64) {
            labels = new String[]{Platform.getString(107), null};
            icons = new AnimSprite[]{null, Images.icons[13]};
        } else if (type == 4096) {
            labels = new String[]{Platform.getString(103), null};
            icons = new AnimSprite[]{null, Images.icons[10]};
        } else if (type == 128) {
            labels = new String[]{Platform.getString(108), null};
        } else if (type == 8192) {
            labels = new String[]{Platform.getString(109), null};
        } else if (type == 16384) {
            labels = new String[]{Platform.getString(95), null};
        } else {
            // Unknown prompt types show nothing
            return;
        }
        showMenu(null, labels, icons, type);
    }

    /**
     * True when any bit of flag is set; a flag of 0 always gives false.
     */
    public static boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    /**
     * Bits only accumulate here; setting a bit that is already set changes nothing.
     */
    public static void setFlag(int flag) {
        flags |= flag;
    }
}
