/*
 * Drives the game's menus and special screens. A host calls handleKey each tick with the current
 * state number and the elapsed time, calls paintState or paintMenu to draw that state, and calls
 * onKeyEvent and onPointerEvent for input. It also calls changeState, onStateChange, onLeave and
 * onCommand as its state machine moves. Each state number selects a branch that either updates
 * fields here (splash, bubble board, notice overlay, key sequence) or forwards to static helpers
 * such as Carousel, Hud, Dialog, HighScores and FontHolder. The update, paint and input branches
 * of the same state share those helpers' static fields. Settings persist as a four-byte record
 * that saveSettings writes and the constructor reads back.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

    /**
     * Receives level slot selections from the constructor and from commands 35 and 39.
     */
    private DCDice dice;
    /**
     * Splash animation used by states 19, 36 and 37; created in phase 0 of screen 4 and released
     * in onLeave(4).
     */
    private AnimSprite splash;
    /**
     * Board of rows*columns bubbles, built in phase 3 of screen 4 and cleared in onLeave(4); null
     * outside that screen, which the update and paint branches of state 20 test for.
     */
    private Bubble[] bubbles;
    /**
     * Board dimensions; the bubble count, the spawn grid and the random pick in state 20 all
     * derive from rows*columns.
     */
    private int rows = 5;
    private int columns = 5;
    /**
     * Milliseconds since a bubble last popped or since the last random pick; drives both the
     * automatic pick at 250 and the game-over check at 2000.
     */
    private int idleTimer;
    /**
     * True while all rows*columns bubbles are still in play; paintState then covers the background
     * before drawing the bubbles.
     */
    private boolean boardFull;
    private Image background;
    /**
     * Set by a confirm key or a tap in states 19 and 20, or when the board empties; handleKey then
     * returns -2, and the splash states clear it again.
     */
    private boolean gameOver;
    private MenuForm currentMenu;
    /**
     * State most recently passed to changeState; updatePanel branches on it.
     */
    private int screenState;
    /**
     * Set by resetKeyState so that the next handleKey call can return 11 at once if it arrives in
     * state 27.
     */
    private boolean justEntered;
    /**
     * Track id last requested from the platform, or -1 for none; changeState compares against it
     * so that a track already playing is not restarted.
     */
    private int currentTrack = -1;
    /**
     * Records whether the last carousel ended with outcome 1 (checkLink accepted the link); while
     * it is true, changeState leaves the music alone on transitions into or out of state 23.
     */
    private boolean flagged;
    /**
     * Persisted in byte 3 of the settings record; decides whether main menu item 10 or item 11 is
     * offered.
     */
    private boolean promoOpened;
    private int previousState;
    /**
     * Index into Platform.getLevels(), or -1 while none is chosen; action 43 is enabled only while
     * it is -1, and saveSettings stores it as a byte.
     */
    private int selectedSlot = -1;
    // Key sequence that unlocks the hidden mode on the main menu
    private static final int[] secretCode = {55, 54, 50, 55, 52, 50, 52, 51, 50, 56};
    private boolean codeEntered;
    /**
     * Ring buffer of the last secretCode.length mapped keys on the main menu, allocated on the
     * first key; codePos is the running count of keys written.
     */
    private int[] codeHistory;
    private int codePos;
    /**
     * Centred notice shown on the main menu after the key sequence or command 2; closed when
     * overlayTimer runs out.
     */
    private MenuForm overlay;
    /**
     * Milliseconds left for the notice, counted down at the end of handleKey.
     */
    private int overlayTimer;
    /**
     * Both looked up once in the constructor, from platform records 23 and 5.
     */
    private boolean hasBonus;
    private boolean hasFeatureFive;
    private boolean useAltLabel = false;
    /**
     * Panel loaded in the constructor; it drives states 24, 25, 26, 29 and 30 and supplies the
     * exit label and several option checks.
     */
    private MenuController infoPanel;
    /**
     * True after entering state 27; in that state handleKey then leaves MidletHost.dirty
     * unchanged.
     */
    private boolean inSubmenu;
    private boolean helpAvailable;
    /**
     * One-shot flag from setSkipNext that makes the next handleKey call return 0 without updating
     * anything.
     */
    private boolean skipNextKey;
    /**
     * Font used for the animated main menu entries; falls back to defaultIcon when its resources
     * fail to load.
     */
    private Font2 titleImage;
    private Font2 defaultIcon;
    /**
     * True once all three loading phases of screen 0 have run; onLeave(0) resets it so that they
     * run again on the next entry.
     */
    private boolean initialized;
    /**
     * Cursor position saved by commands 5, 6 and 9 and restored by changeState on entering state
     * 16; -1 when nothing is pending.
     */
    private static int pendingMenuItem = -1;
    /**
     * State number passed to the latest handleKey call.
     */
    public static int lastKey;
    /**
     * Eight decorative sprites for the menu background, built in phase 2 of screen 0; handleKey
     * updates all of them but paintBackground paints only the second half.
     */
    private static Bubble[] floatingSprites;
    /**
     * Shared animation clock in milliseconds, wrapped at 60000; paintBackground divides it by
     * 10000 to pick one of six layers, and the selected menu label's animation reads it directly.
     */
    private static int scrollOffset;

    /**
     * Restores persisted state before any screen is shown: platform flags, the info panel, the
     * game data record, the chosen level slot, volume, the promo flag, high scores and cube
     * statistics. Each of these is reset to defaults when it is missing or cannot be read.
     */
    public GameScreen(DCDice dice, Font2 font1, Font2 font2, Font2 font3, Font2 defaultIcon) {
        this.dice = dice;
        FontHolder.init(font1, font2, font3, defaultIcon);
        this.defaultIcon = defaultIcon;
        this.hasFeatureFive = Platform.findRecord(5) != null;
        this.hasBonus = Platform.findRecord(23) != null;
        // useAltLabel is true when the panel reports state 4; it changes the label of menu 3 at
        // position 0 and decides which main menu entries animate.
        this.infoPanel = Platform.loadMenu();
        this.useAltLabel = this.infoPanel.getState() == 4;
        this.helpAvailable = this.infoPanel.hasOption(2);

        try {
            new Font2(null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        } catch (IOException e) {
        }

        byte[] gameData;
        // Only the first byte of the stored game data is read; any exception while reading it
        // wipes scores, dialog flags and achievements through resetGameData.
        if ((gameData = Platform.readRecord("gamedata")) != null) {
            try {
                ByteArrayInputStream stream = new ByteArrayInputStream(gameData);
                new DataInputStream(stream).read();
            } catch (Exception e) {
                resetGameData();
            }
        }

        this.currentTrack = -1;
        // Slot sources in order of precedence: the settings record below overrides platform record
        // 7, which overrides the single-level default; with none of them the slot stays -1.
        if (Platform.findRecord(7) != null) {
            this.selectedSlot = Platform.getSelectedSlot();
        } else if (Platform.getLevels().length == 1) {
            this.selectedSlot = 0;
        }

        byte[] settings;
        if ((settings = Platform.readRecord("settings")) != null) {
            // settings[0] is the slot byte written by saveSettings; a value outside the level
            // list, including a stored -1, falls back to slot 0.
            this.selectedSlot = settings[0];
            if (this.selectedSlot < 0 || this.selectedSlot >= Platform.getLevels().length) {
                this.selectedSlot = 0;
            }

            this.dice.selectSlot(this.selectedSlot);
            // Byte 1 holds the volume and byte 3 the promo flag; byte 2 is not read.
            Platform.setVolume(settings[1]);
            this.promoOpened = settings[3] == 1;
        }

        // When the stored scores cannot be loaded, defaults are built and saved at once, so the
        // next start finds a valid record.
        if (!HighScores.loadScores()) {
            HighScores.loadStrings();
            HighScores.resetScores();
            HighScores.saveScores();
        }

        // Missing statistics start fresh with 56 zeroed achievement slots, one per cell of the
        // level screen's progress strip.
        if (!CubeStats.load()) {
            CubeStats.achievements = new int[56];
            CubeStats.initState(2, true);
        }

        SpriteLoader.init();
    }

    /**
     * Builds a one-item notice that is 15/16 of the screen in each dimension, centred, shows
     * string 65 and lasts three seconds. The shift binds after the subtraction, so x is half the
     * leftover width: a 240-pixel screen gives width 240-15=225 and x=(240-225)>>1=7.
     */
    private void buildOverlay() {
        int width = Platform.getWidth() - (Platform.getWidth() >> 4);
        int height = Platform.getHeight() - (Platform.getHeight() >> 4);
        int x = Platform.getWidth() - width >> 1;
        int y = Platform.getHeight() - height >> 1;
        this.overlayTimer = 3000;
        this.overlay = new MenuForm();
        this.overlay.setGrid(1, 1, 3);
        this.overlay.addItem(0, 1, Platform.getString(65), (Image[]) null, -1);
        this.overlay.moveTo(1, 0);
        this.overlay.select(4);
        this.overlay.setBounds(x, y, width, height);
    }

    /**
     * Arms the one-time check for state 27 in handleKey and forgets the current track, so the next
     * changeState that picks music starts it even when the id is unchanged.
     */
    public final void resetKeyState() {
        this.justEntered = true;
        this.currentTrack = -1;
    }

    /**
     * Refreshes what the current screen state shows: state 23 resets the carousel, and states 24,
     * 25, 26, 29 and 30 rebuild the info panel's screens. States 20, 21, 22, 28 and 31 and all
     * unlisted states are left alone.
     */
    public final void updatePanel() {
        if (this.screenState != 20 && this.screenState != 21 && this.screenState != 31 && this.screenState != 28 && this.screenState != 22) {
            if (this.screenState == 23) {
                Carousel.reset();
                return;
            }
            if (this.screenState == 26 || this.screenState == 24 || this.screenState == 29 || this.screenState == 30 || this.screenState == 25) {
                this.infoPanel.buildScreens();
            }
        }
    }

    /**
     * Per-tick update that advances the branch for state by delta milliseconds. It returns -1 to
     * stay in the state, or another code for the caller's state machine: -2 and -3 from finished
     * screens, or pass-through codes from FontHolder, HighScores and the level screen. Branches
     * that return early also skip the overlay countdown at the end. lastKey and MidletHost.dirty
     * are set before the skip and entry checks, so even a skipped tick records its state.
     */
    public final int handleKey(int state, int delta) {
        lastKey = state;
        if (!this.inSubmenu || state != 27) {
            MidletHost.dirty = true;
        }

        if (this.skipNextKey) {
            this.skipNextKey = false;
            return 0;
        }

        if (this.justEntered) {
            this.justEntered = false;
            if (state == 27) {
                return 11;
            }
        }

        switch (state) {
            case 0:
            case 2:
            case 4:
            case 6:
            case 9:
            case 10:
            case 11:
            case 12:
            case 16:
            case 18:
                // Menu states keep the floating sprites and the shared clock moving; for example,
                // scrollOffset 59990 plus a delta of 20 wraps to 10.
                if (floatingSprites != null) {
                    for (int index = 0; index < floatingSprites.length; index++) {
                        floatingSprites[index].update(delta, true, true, false);
                    }

                    scrollOffset = (scrollOffset + delta) % 60000;
                }
                break;
            case 19:
            case 36:
            case 37:
                // The splash plays until it finishes or until gameOver is set by a key or a tap;
                // either way gameOver is cleared and LoadingScreen.active set before -2 is
                // returned.
                if (!this.gameOver && !this.splash.isFinished()) {
                    this.splash.update(delta);
                    break;
                }

                this.gameOver = false;
                LoadingScreen.active = true;
                return -2;
            case 20:
                if (this.gameOver) {
                    return -2;
                }

                // active counts bubbles still in play; remaining also counts finished bubbles that
                // are not locked, so the round can end only when nothing is in play and every
                // finished bubble is locked.
                if (this.bubbles != null) {
                    this.idleTimer += delta;
                    int active = 0;
                    int remaining = 0;

                    for (int index = 0; index < this.bubbles.length; index++) {
                        this.bubbles[index].update(delta, true, true, true);
                        // Any pop restarts the idle clock, which delays both the next automatic
                        // pick and game over.
                        if (this.bubbles[index].isPopped()) {
                            this.idleTimer = 0;
                        }

                        if (!this.bubbles[index].isDone()) {
                            active++;
                            remaining++;
                        } else if (!this.bubbles[index].isLocked()) {
                            remaining++;
                        }
                    }

                    if (active >= this.columns * this.rows) {
                        this.boardFull = true;
                    } else {
                        this.boardFull = false;
                    }

                    // After 250 ms without a pop, with a bubble still in play, one is picked at
                    // random and idleTimer is set to 150, so further picks follow every 100 ms
                    // until something pops. The loop can end because active > 0 means at least one
                    // bubble passes the isDone test. The break then skips the game-over check for
                    // this tick.
                    if (this.idleTimer >= 250 && active > 0) {
                        // Pick random bubbles until one that is still in play is found
                        boolean searching = true;
                        while (searching) {
                            int target = SpriteLoader.randomIndex(this.columns * this.rows);
                            if (!this.bubbles[target].isDone()) {
                                this.bubbles[target].setTarget(false, 100);
                                this.idleTimer = 150;
                                searching = false;
                            }
                        }
                        break;
                    }

                    // Game over needs two idle seconds with nothing left in play; with remaining
                    // at 0, active is 0 too, so the pick branch above cannot fire first.
                    if (this.idleTimer >= 2000 && remaining <= 0) {
                        this.gameOver = true;
                    }
                }
                break;
            case 21:
            case 22:
            case 23:
            case 28:
            // Carousel.index names the page to show: 0 and up for link pages, -1 for the back
            // page, -2 for the exit page. linkIndex remembers which page is active; when the two
            // differ, the new page is activated first and its events are handled from the next
            // tick on. Outcome 0 keeps the carousel running; 1 and 2 both return -3 after flagged
            // records whether it was 1.
            case 31: {
                MidletHost.dirty = true;
                int result = 0;
                Carousel.animTime += delta;
                int outcome;
                // With no links at all, the carousel ends immediately with outcome 2.
                if (Carousel.linkUrls.length == 0) {
                    outcome = 2;
                } else {
                    MenuForm page = null;
                    if (Carousel.index >= 0) {
                        page = Carousel.pages[Carousel.index];
                    } else if (Carousel.index == -1) {
                        page = Carousel.backPage;
                    } else if (Carousel.index == -2) {
                        page = Carousel.exitPage;
                    }

                    if (Carousel.activePage != null && Carousel.activePage == page) {
                        int[] event;
                        if ((event = Carousel.activePage.update(delta)) != null) {
                            // An event from the exit page returns to the link page saved before
                            // it; an event from the back page leaves the carousel with outcome 2.
                            if (Carousel.linkIndex < 0) {
                                if (Carousel.linkIndex == -2) {
                                    Carousel.index = Carousel.savedIndex;
                                } else {
                                    result = 2;
                                }
                            } else if (event[1] == Carousel.requiredType) {
                                if ((Carousel.linkUrl = Carousel.linkUrls[Carousel.linkIndex]).equals("nolink")) {
                                    Carousel.savedIndex = Carousel.linkIndex;
                                    Carousel.index = -2;
                                } else {
                                    boolean opened = MidletHost.checkLink(Carousel.linkUrl);
                                    if (opened) {
                                        result = 1;
                                    } else {
                                        Carousel.index = -1;
                                    }
                                }
                            } else {
                                result = 2;
                            }
                        }
                    } else {
                        Carousel.linkIndex = Carousel.index;
                        Carousel.activePage = page;
                        page.activate();
                    }

                    // Ending the carousel clears the platform records, resets both indices to 0
                    // and drops all pages and arrow images, so the carousel has to be set up again
                    // before it is used.
                    if (result != 0) {
                        Carousel.linkIndex = 0;
                        Carousel.index = 0;
                        Platform.clearRecords();
                        Carousel.activePage = null;
                        Carousel.pages = null;
                        Carousel.backPage = null;
                        Carousel.exitPage = null;
                        Carousel.leftArrow = null;
                        Carousel.rightArrow = null;
                    }

                    outcome = result;
                }

                if (outcome != 0) {
                    this.flagged = outcome == 1;
                    return -3;
                }
                break;
            }
            case 24:
            case 25:
            case 26:
            case 29:
            case 30: {
                int panelResult;
                // A non-zero tick result closes the panel: result 4 switches to the alternative
                // labels, state 26 returns -3, and the other panel states return -2.
                if ((panelResult = this.infoPanel.tick(delta)) != 0) {
                    this.useAltLabel = panelResult == 4;
                    if (state == 26) {
                        return -3;
                    }

                    return -2;
                }
                break;
            }
            case 27: {
                int fontResult;
                // Codes 11, 13, 14, 15 and 16 from FontHolder are passed through. Code 14 first
                // ends the round, passing false to endRound when the key sequence has been entered
                // and true otherwise, and hides the high scores.
                if ((fontResult = FontHolder.update(delta)) == 11) {
                    return 11;
                }

                if (fontResult == 13) {
                    return 13;
                }

                if (fontResult == 15) {
                    return fontResult;
                }

                if (fontResult == 16) {
                    return fontResult;
                }

                if (fontResult == 14) {
                    if (this.codeEntered) {
                        CubeStats.endRound(false);
                    } else {
                        CubeStats.endRound(true);
                    }

                    HighScores.hide();
                    return 14;
                }
                break;
            }
            case 38:
                // State 38 returns 10 while FontHolder is still loading, and continues to the end
                // of handleKey once it has loaded.
                if (!FontHolder.isLoaded()) {
                    return 10;
                }
                break;
            case 39:
                // On the first tick after Dialog.visible is set, records are cleared and platform
                // mode 1 requested; the flag is then dropped so this runs once. Bit 1 of
                // Dialog.scrollOffset, which onKeyEvent sets for the confirm key or for key 1 of
                // type 3, makes the state return 24.
                if (Dialog.visible) {
                    Platform.clearRecords();
                    Platform.setMode(1, 0);
                    Dialog.visible = false;
                }

                Dialog.menu.update(delta);
                Dialog.selectedIndex += delta;
                if ((Dialog.scrollOffset & 1) != 0) {
                    return 24;
                }

                return -1;
            case 40:
                return HighScores.update(delta);
            case 41:
                // Each tick that finds Hud.paused set clears the records and requests platform
                // mode 5.
                if (Hud.paused) {
                    Platform.clearRecords();
                    Platform.setMode(5, 0);
                }

                if (Hud.levelScreen != null) {
                    Hud.levelScreen.update(delta);
                }

                // Bit 2 of the held keys leaves the level screen with code 27.
                if ((Hud.heldKeys & 2) != 0) {
                    return 27;
                }

                // Bit 0x20 steps to the next level and bit 0x10 to the previous one, either on a
                // fresh press or, while held, each time holdTimer has run down. Each step rearms
                // holdTimer to 250 ms and starts the matching arrow animation.
                if ((Hud.heldKeys & 0x20) != 0 && Hud.holdTimer <= 0 || (Hud.pressedKeys & 0x20) != 0) {
                    int nextLevel;
                    // Levels are numbered 1 to 56 and wrap: from 56, (56+1)%57 is 0, which becomes
                    // 1.
                    if ((nextLevel = (Hud.lastLevel + 1) % 57) == 0) {
                        nextLevel = 1;
                    }

                    Hud.showLevel(nextLevel);
                    Hud.holdTimer = 250;
                    Hud.scrollY = 250;
                } else if ((Hud.heldKeys & 0x10) != 0 && Hud.holdTimer <= 0 || (Hud.pressedKeys & 0x10) != 0) {
                    int previousLevel;
                    // Adding 57 keeps the operand non-negative: from level 1, (1-1+57)%57 is 0,
                    // which becomes 56.
                    if ((previousLevel = (Hud.lastLevel - 1 + 57) % 57) == 0) {
                        previousLevel = 56;
                    }

                    Hud.showLevel(previousLevel);
                    Hud.holdTimer = 250;
                    Hud.scrollX = 250;
                }

                // Presses are consumed every tick while held bits persist, so only held keys
                // repeat.
                Hud.pressedKeys = 0;
                if (Hud.holdTimer > 0) {
                    Hud.holdTimer -= delta;
                }

                if (Hud.scrollX > 0) {
                    Hud.scrollX -= delta;
                }

                if (Hud.scrollY > 0) {
                    Hud.scrollY -= delta;
                }

                Hud.frameCount += delta;
                return -1;
            case 42:
                return HighScores.updateTable(delta);
            default:
                break;
        }

        // The notice is closed and released once its three seconds run out; only branches that
        // break rather than return reach this countdown.
        if (this.overlayTimer > 0) {
            this.overlayTimer -= delta;
            if (this.overlayTimer <= 0) {
                if (this.overlay != null) {
                    this.overlay.close();
                    this.overlay = null;
                }
            }
        }

        return -1;
    }

    /**
     * Draws the screen for state, matching the branches of handleKey; states without a case here
     * draw nothing.
     */
    public final void paintState(int state, Graphics g) {
        switch (state) {
            case 19:
                g.setColor(16777215);
                g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                this.splash.paint(g, Platform.getWidth() >> 1, Platform.getHeight() >> 1);
                return;
            case 20:
                g.setColor(16777215);
                g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                g.drawImage(this.background, Platform.getWidth() >> 1, Platform.getHeight() >> 1, 3);
                if (this.bubbles != null) {
                    // A full board paints over the background again before the bubbles are drawn,
                    // so only the bubbles show.
                    if (this.boardFull) {
                        g.setColor(16777215);
                        g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                    }

                    for (int index = 0; index < this.bubbles.length; index++) {
                        this.bubbles[index].paint(g, 0, 0);
                    }
                }
                break;
            case 21:
            case 22:
            case 23:
            case 28:
            case 31:
                paintBackground(g, state);
                // On the back or exit page, only that page is drawn, with no arrows.
                if (Carousel.linkIndex < 0) {
                    if (Carousel.linkIndex == -1) {
                        Carousel.backPage.paint(g, 0, 0);
                    }

                    if (Carousel.linkIndex == -2) {
                        Carousel.exitPage.paint(g, 0, 0);
                    }
                    return;
                }

                if (Carousel.activePage != null) {
                    int offsetX = 0;
                    // With several pages, the active page shifts right by the arrow width plus 5
                    // pixels.
                    if (Carousel.pageCount > 1) {
                        offsetX = Carousel.rightArrow.getWidth() + 5;
                    }

                    Carousel.activePage.paint(g, offsetX, 0);
                    if (Carousel.linkIndex > -1 && Carousel.pageCount > 1) {
                        // bounce steps through 0 to 4, changing every 120 ms of animTime, and
                        // moves both arrows outward by up to 4 pixels; animTime 600 gives 5%5=0,
                        // which puts the arrows back at 5 pixels from the edges.
                        int bounce = Carousel.animTime / 120 % 5;
                        g.drawImage(Carousel.leftArrow, 5 - bounce, Platform.getHeight() / 2, 6);
                        g.drawImage(Carousel.rightArrow, Platform.getWidth() - 5 + bounce, Platform.getHeight() / 2, 10);
                    }
                }
                return;
            case 24:
            case 25:
            case 26:
            case 29:
            case 30:
            case 36:
            case 37:
                paintBackground(g, state);
                if (this.infoPanel.linkEnabled && this.infoPanel.screen != null) {
                    this.infoPanel.screen.paint(g, 0, 0);
                }
                return;
            case 27:
                FontHolder.paint(g);
                return;
            case 32:
            case 33:
            case 34:
            case 35:
                g.setColor(0);
                g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                break;
            case 39:
                FontHolder.paint(g);
                if (Dialog.dialogType == 16 || Dialog.dialogType == 32 || Dialog.dialogType == 64) {
                    Dialog.menu.advance(Dialog.selectedIndex);
                }

                Dialog.menu.paint(g, Dialog.marginX, Dialog.marginY);
                return;
            case 40:
                HighScores.paintScores(g);
                return;
            // Level screen: title lines, a strip of 56 progress cells with the current level
            // marked, the level image, stats lines, a gauge for the selected level's achievement,
            // and the two arrows.
            case 41: {
                int width = Platform.getWidth();
                paintBackdrop(g);
                int lineY = 1;
                for (int line = 0; line < Hud.levelText.length; line++) {
                    Hud.smallFont.drawString(g, Hud.levelText[line], width / 2, lineY, 17);
                    lineY += Hud.smallFont.getHeight() + 1;
                }

                // Progress strip with one cell per level
                int barY = lineY;
                // The strip is centred: 56 cells of sprite 3 between end caps 1 and 2.
                int barX = (Platform.getWidth() - (56 * Hud.sprites[3].getWidth() + Hud.sprites[1].getWidth() + Hud.sprites[2].getWidth())) / 2;
                int cellX = barX + Hud.sprites[1].getWidth();
                Hud.sprites[1].paint(g, barX, barY);
                for (int level = 0; level < 56; level++) {
                    // Cells follow the sorted order in Hud.levelIds. Percent is capped at 99 so
                    // that the frame index frameCount*percent/100 stays below frameCount: with 4
                    // frames, 99 gives 3, whereas 100 would give 4.
                    int percent = Math.min(99, CubeStats.getAchievement(Hud.levelIds[level]));
                    Hud.sprites[3].setFrame(Hud.sprites[3].getFrameCount() * percent / 100);
                    Hud.sprites[3].paint(g, cellX, barY);
                    // lastLevel is 1-based, so the marker goes on cell lastLevel-1; its frame
                    // cycles with Hud.frameCount.
                    if (level == Hud.lastLevel - 1) {
                        Hud.sprites[4].setFrame(Hud.frameCount % Hud.sprites[4].getFrameCount());
                        Hud.sprites[4].paint(g, cellX, barY);
                    }

                    cellX += Hud.sprites[3].getWidth();
                }

                Hud.sprites[2].paint(g, cellX, barY);
                int screenY = barY + 5 * Hud.sprites[3].getHeight() / 4;
                int screenWidth = Platform.getWidth();
                Hud.levelScreen.paint(g, (screenWidth - Hud.levelScreen.getWidth()) / 2, screenY);
                int hintY = screenY + (Hud.levelScreen.getHeight() + Hud.bodyFont.getHeight() / 3);
                int panelWidth = Platform.getWidth();
                // The gauge reads the id stored at position lastLevel in the sorted list, not the
                // id equal to lastLevel.
                int currentLevel = Hud.levelIds[Hud.lastLevel - 1];
                for (int line = 0; line < Hud.statsText.length; line++) {
                    Hud.hintFont.drawString(g, Hud.statsText[line], panelWidth / 2, hintY, 17);
                    hintY += Hud.hintFont.getHeight() + 1;
                }

                // Gauge for the selected level
                int gaugeY = hintY + 2 * Hud.sprites[7].getHeight() / 3;
                int segments;
                // The gauge spans about two thirds of the panel in whole segments, plus its caps;
                // a 240-pixel panel with 10-pixel segments gives 2*24/3=16 segments.
                int gaugeWidth = (segments = 2 * (panelWidth / Hud.sprites[7].getWidth()) / 3) * Hud.sprites[7].getWidth() + Hud.sprites[5].getWidth() + Hud.sprites[6].getWidth();
                int gaugeX = (panelWidth - gaugeWidth) / 2 + Hud.sprites[5].getWidth();
                for (int segment = 0; segment < segments; segment++) {
                    Hud.sprites[7].paint(g, gaugeX + Hud.sprites[7].getWidth() * segment, gaugeY);
                }

                Hud.sprites[5].paint(g, gaugeX - Hud.sprites[5].getWidth(), gaugeY);
                Hud.sprites[6].paint(g, gaugeX + Hud.sprites[7].getWidth() * segments, gaugeY);
                int border = Hud.sprites[8].getFrame(0).inset;
                // The fill is clipped to the achievement's share of the inner width: gaugeWidth
                // 180, border 2 and achievement 50 give (180-4)*50/100=88 pixels. The clip is
                // reset to the full screen afterwards.
                int fillWidth = (gaugeWidth - (border << 1)) * CubeStats.getAchievement(currentLevel) / 100;
                g.setClip(gaugeX - Hud.sprites[5].getWidth() + border, 0, fillWidth, Platform.getHeight());
                for (int segment = 0; segment < segments; segment++) {
                    Hud.sprites[10].paint(g, gaugeX + Hud.sprites[10].getWidth() * segment, gaugeY);
                }

                Hud.sprites[8].paint(g, gaugeX - Hud.sprites[8].getWidth(), gaugeY);
                Hud.sprites[9].paint(g, gaugeX + Hud.sprites[10].getWidth() * segments, gaugeY);
                g.setClip(0, 0, panelWidth, Platform.getHeight());

                int arrowAreaWidth = Platform.getWidth();
                int screenHeight = Platform.getHeight();
                int leftX = Hud.sprites[11].getAnchorX();
                int rightX = arrowAreaWidth - Hud.sprites[12].getWidth() + Hud.sprites[12].getAnchorX();
                // scrollX and scrollY count down from 250 after a step and pick the arrow frame;
                // at zero each arrow rests on frame 0.
                if (Hud.scrollX > 0) {
                    Hud.sprites[11].setFrame(Hud.scrollX % Hud.sprites[11].getFrameCount());
                } else {
                    Hud.sprites[11].setFrame(0);
                }

                if (Hud.scrollY > 0) {
                    Hud.sprites[12].setFrame(Hud.scrollY % Hud.sprites[12].getFrameCount());
                } else {
                    Hud.sprites[12].setFrame(0);
                }

                Hud.sprites[11].paint(g, leftX, screenHeight / 2);
                Hud.sprites[12].paint(g, rightX, screenHeight / 2);
                return;
            }
            case 42:
                HighScores.paintTable(g);
                return;
            default:
                break;
        }
    }

    /**
     * Runs on every state transition: it adjusts per-state flags and the menu position, saves
     * settings when leaving state 4, switches background music, and stores the menu and state for
     * the other branches.
     */
    public final void changeState(int previous, int next, MenuForm menu) {
        switch (next) {
            case 0:
            case 37:
                this.inSubmenu = false;
                // Returning from state 23 moves the menu cursor to item 11; otherwise any pending
                // cursor restore is dropped.
                if (previous == 23) {
                    menu.goTo(11);
                    break;
                }

                if (pendingMenuItem != -1) {
                    pendingMenuItem = -1;
                }
                break;
            case 1:
            case 3:
            case 5:
            case 6:
            case 11:
            case 12:
            case 15:
            case 17:
                // Only menus without a position yet, with a negative left or top, are stretched to
                // the full screen.
                if (menu.getLeft() >= 0 && menu.getTop() >= 0) {
                    break;
                }

                menu.setBounds(0, 0, Platform.getWidth(), Platform.getHeight());
                break;
            case 4:
            case 10:
                this.inSubmenu = false;
                break;
            case 16:
                // Restores the cursor saved by commands 5, 6 and 9.
                if (pendingMenuItem != -1) {
                    menu.goTo(pendingMenuItem);
                    pendingMenuItem = -1;
                }
                break;
            case 27:
                this.inSubmenu = true;
                break;
            case 35:
                MidletHost.canvas.paused = true;
                break;
            default:
                break;
        }

        if (previous == 4) {
            this.saveSettings();
        }

        this.previousState = previous;
        // Music is left untouched when flagged is set and the transition enters or leaves state
        // 23; previousState already holds previous, so the two tests together cover both ends.
        if (!this.flagged || previous != 23) {
            if (!this.flagged || next != 23 && this.previousState != 23) {
                // With sound on and no track recorded, anything still playing is stopped first.
                if (Platform.isSoundOn() && this.currentTrack == -1) {
                    Platform.stopSound();
                }

                // Background music for the new state
                int track = -1;
                switch (next) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 40:
                    case 41:
                    case 42:
                    case 65536:
                        track = 65549;
                        break;
                    case 20:
                        track = 65549;
                        break;
                    case 27:
                    case 39:
                        // States 27 and 39 pick one of two tracks by Flags.mode, which commands 5,
                        // 6, 9 and 29 set.
                        if (Flags.mode == 0) {
                            track = 65550;
                            break;
                        }

                        track = 65551;
                        break;
                    default:
                        break;
                }

                // A track that is already playing is not restarted; currentTrack remembers it, and
                // -1 means silence.
                if (track == -1) {
                    Platform.stopSound();
                } else if (track != this.currentTrack) {
                    Platform.playSound(track, -1);
                }

                this.currentTrack = track;
            }
        }

        // Only the main menu state turns the menu backdrop on.
        if (next == 0) {
            MenuForm.setBackdrop(true);
        } else {
            MenuForm.setBackdrop(false);
        }

        this.currentMenu = menu;
        this.screenState = next;
    }

    /**
     * Pauses every floating sprite when pause is set, or resumes them when resume is set; does
     * nothing before the sprites exist.
     */
    public static void setSpritesPaused(final boolean pause, final boolean unused, final boolean resume) {
        if (floatingSprites != null) {
            for (int index = 0; index < floatingSprites.length; ++index) {
                if (pause) {
                    floatingSprites[index].pause(false);
                } else if (resume) {
                    floatingSprites[index].resume(false);
                }
            }

        }
    }

    /**
     * Handles one key event for the current state. confirm is true for mapped key 53 on a type 0
     * event, or for a type 3 event whose key group is 0.
     */
    public final void onKeyEvent(int state, int key, int type) {
        int mapped = Platform.mapKey(key);
        boolean confirm = type == 0 && mapped == 53 || type == 3 && Platform.getKeyGroup(key) == 0;

        switch (state) {
            case 0:
                // The key sequence is watched only while platform record 16 exists, and only on
                // type 0 events.
                if (type == 0 && Platform.findRecord(16) != null) {
                    if (this.codeHistory == null) {
                        this.codeHistory = new int[secretCode.length];
                    }

                    // The newest key lands in slot codePos%length, so the oldest sits at codePos+1
                    // and the comparison checks the last ten keys in order. After the tenth key,
                    // codePos is 9, slot 9 is written, and slots 0 to 9 are compared with entries
                    // 0 to 9. Unwritten slots hold 0, which no entry equals, so fewer than ten
                    // keys never match.
                    this.codeHistory[this.codePos % secretCode.length] = mapped;
                    boolean mismatch = false;

                    for (int index = 0; index < secretCode.length && !mismatch; index++) {
                        if (this.codeHistory[(this.codePos + index + 1) % secretCode.length] != secretCode[index]) {
                            mismatch = true;
                        }
                    }

                    if (!mismatch) {
                        this.codeEntered = true;
                        FontHolder.setCodeEntered();
                        this.buildOverlay();
                    }

                    ++this.codePos;
                }
                break;
            case 8:
                // Mapped keys 50 and 56 pass the second column of the selected level entry to
                // Platform.openUrl.
                if (type == 0 && (mapped == 50 || mapped == 56)) {
                    int selected = this.currentMenu.getSelected();
                    Platform.openUrl(Platform.getLevels()[selected][1]);
                    return;
                }
                break;
            case 19:
            case 20:
                if (confirm) {
                    this.gameOver = true;
                    return;
                }
                break;
            case 21:
            case 22:
            case 23:
            case 28:
            case 31:
                // On a link page, keys 52 and 54 turn the carousel back or forward with
                // wrap-around; the next handleKey tick activates the new index. The key also
                // reaches the active page.
                if (Carousel.activePage != null) {
                    if (Carousel.pages != null) {
                        int carouselKey = 0;
                        if (type == 0) {
                            carouselKey = Platform.mapKey(key);
                        }

                        if (Carousel.linkIndex >= 0) {
                            if (carouselKey == 52) {
                                if (--Carousel.index < 0) {
                                    Carousel.index = Carousel.pages.length - 1;
                                }
                            } else if (carouselKey == 54 && ++Carousel.index > Carousel.pages.length - 1) {
                                Carousel.index = 0;
                            }
                        }
                    }

                    Carousel.activePage.handleKey(key, type);
                }
                return;
            case 24:
            case 25:
            case 26:
            case 29:
            case 30:
                // Input reaches the info panel's screen only while linking is enabled and the
                // panel has not exited.
                if (this.infoPanel.linkEnabled && !this.infoPanel.exited) {
                    if (this.infoPanel.screen != null) {
                        this.infoPanel.screen.handleKey(key, type);
                    }
                    return;
                }
                return;
            case 27:
            case 32:
            case 33:
            case 34:
                // Type 3 events always reach FontHolder; other types reach it only while it
                // accepts keys, and are dropped otherwise.
                if (type != 3 && !FontHolder.acceptsKeys) {
                    break;
                }

                FontHolder.handleKey(key, type);
                return;
            case 39:
                if (Dialog.menu != null) {
                    Dialog.menu.handleKey(key, type);
                }

                // Dialog.scrollOffset collects direction and confirm bits. Type 3 keys 1 and 5 add
                // bits 1 and 2. A type 0 key replaces the whole value with one bit; confirm gives
                // 1, which handleKey turns into 24. A type 1 key clears its direction bit.
                if (type == 3) {
                    if (key == 1) {
                        Dialog.scrollOffset |= 1;
                    }

                    if (key == 5) {
                        Dialog.scrollOffset |= 2;
                    }
                }

                if (type == 0) {
                    switch (Platform.mapKey(key)) {
                        case 50:
                            Dialog.scrollOffset = 4;
                            return;
                        case 52:
                            Dialog.scrollOffset = 16;
                            return;
                        case 53:
                            Dialog.scrollOffset = 1;
                            break;
                        case 54:
                            Dialog.scrollOffset = 32;
                            return;
                        case 56:
                            Dialog.scrollOffset = 8;
                            return;
                        default:
                            break;
                    }
                    return;
                }

                if (type == 1) {
                    switch (Platform.mapKey(key)) {
                        case 50:
                            Dialog.scrollOffset &= ~4;
                            return;
                        case 52:
                            Dialog.scrollOffset &= ~0x10;
                            return;
                        case 54:
                            Dialog.scrollOffset &= ~0x20;
                            return;
                        case 56:
                            Dialog.scrollOffset &= ~8;
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 40:
            case 42:
                HighScores.handleKey(key, type);
                return;
            case 41:
                Hud.onKeyEvent(key, type);
                return;
            default:
                break;
        }
    }

    /**
     * Turns touches into the same actions as keys; on the main menu and the level screen, type 2
     * events are ignored, type 0 maps to key type 0, and any other type maps to 1.
     */
    public final void onPointerEvent(int state, int x, int y, int type) {
        switch (state) {
            case 0:
                if (type != 2) {
                    // Uses the same layout as paintMenu. Height 320, background 100 and rowHeight
                    // 30 give gap (320-90-100)/5=26 and listTop 26+100+52=178, with rows at
                    // 178-208, 208-238 and 238-268 and arrows centred at 163 and 283. The top row
                    // or up arrow acts as key 50, the middle row as 53, the bottom row or down
                    // arrow as 56, and anything else as 0.
                    int height = Platform.getHeight();
                    int width = Platform.getWidth();
                    int rowHeight = ButtonAssets.sprites[0].getHeight() + 1;
                    int gap;
                    int upArrowY = (gap = (height - rowHeight * 3 - this.background.getHeight()) / 5) + this.background.getHeight() + (gap << 1) - rowHeight / 2;
                    int listTop;
                    int listBottom = (listTop = gap + this.background.getHeight() + (gap << 1)) + rowHeight * 3;
                    int downArrowY = listBottom + rowHeight / 2;
                    int keyType = type == 0 ? 0 : 1;
                    // Translate the touch into the key of the row or arrow that was hit
                    int mappedKey = 0;
                    if (listTop <= y && y < listTop + rowHeight || MenuForm.contains(x, y, width / 2, upArrowY)) {
                        mappedKey = 50;
                    } else if (listTop + rowHeight <= y && y < listTop + (rowHeight << 1)) {
                        mappedKey = 53;
                    } else if (listTop + (rowHeight << 1) <= y && y < listTop + rowHeight * 3 || MenuForm.contains(x, y, width / 2, downArrowY)) {
                        mappedKey = 56;
                    }

                    // The mapped key goes both to the key-sequence watcher and to the menu itself.
                    this.onKeyEvent(state, mappedKey, keyType);
                    if (this.currentMenu != null) {
                        this.currentMenu.handleKey(mappedKey, keyType);
                    }
                }
                break;
            case 8:
                // Any type 0 touch opens the selected level's link, as keys 50 and 56 do.
                if (type == 0) {
                    int selected = this.currentMenu.getSelected();
                    Platform.openUrl(Platform.getLevels()[selected][1]);
                    return;
                }
                break;
            case 19:
            case 20:
                if (type == 0) {
                    this.gameOver = true;
                    return;
                }
                break;
            case 21:
            case 22:
            case 23:
            case 28:
            case 31:
                if (Carousel.activePage != null) {
                    // Arrow taps only count inside the vertical band of the arrow image centred on
                    // the screen middle, and only on a link page with more than one link.
                    if (type == 0 && Carousel.linkIndex >= 0 && Carousel.linkUrls.length > 1 && y <= Platform.getHeight() / 2 + Carousel.leftArrow.getHeight() / 2
                            && y > Platform.getHeight() / 2 - Carousel.leftArrow.getHeight() / 2) {
                        if (x <= Carousel.leftArrow.getWidth() + 5) {
                            if (--Carousel.index < 0) {
                                Carousel.index = Carousel.pages.length - 1;
                            }
                            return;
                        }

                        if (x >= Platform.getWidth() - Carousel.rightArrow.getWidth() - 5) {
                            if (++Carousel.index > Carousel.pages.length - 1) {
                                Carousel.index = 0;
                            }
                            return;
                        }
                    }

                    Carousel.activePage.handlePointer(x, y, type);
                }
                return;
            case 24:
            case 25:
            case 26:
            case 29:
            case 30:
                if (this.infoPanel.linkEnabled && !this.infoPanel.exited) {
                    if (this.infoPanel.screen != null) {
                        this.infoPanel.screen.handlePointer(x, y, type);
                    }
                    return;
                }
                return;
            case 27:
                FontHolder.handlePointer(x, y, type);
                return;
            case 32:
            case 33:
            case 34:
                return;
            case 36:
            case 37:
                return;
            case 39:
                Dialog.menu.handlePointer(x, y, type);
                return;
            case 40:
                HighScores.handlePointer(x, y, type);
                return;
            case 41:
                if (type != 2) {
                    int keyType = type == 0 ? 0 : 1;
                    int leftX = Hud.sprites[11].getAnchorX();
                    int rightX = Platform.getWidth() - Hud.sprites[12].getWidth() + Hud.sprites[12].getAnchorX();
                    int arrowKey = 0;
                    // Arrow taps become keys 52 and 54 for Hud; other touches go to the level
                    // image, and Hud still receives key 0.
                    if (MenuForm.contains(x, y, leftX, Platform.getHeight() / 2)) {
                        arrowKey = 52;
                    } else if (MenuForm.contains(x, y, rightX, Platform.getHeight() / 2)) {
                        arrowKey = 54;
                    } else if (Hud.levelScreen != null) {
                        Hud.levelScreen.handlePointer(x, y, type);
                    }

                    Hud.onKeyEvent(arrowKey, keyType);
                }
                return;
            case 42:
                HighScores.handlePointer(x, y, type);
                return;
            default:
                break;
        }
    }

    /**
     * Answers whether an action number is available; several answers are fixed, and the others
     * follow the slot, the help flag and the info panel options.
     */
    public final boolean isActionEnabled(int action) {
        switch (action) {
            case 43:
                if (this.selectedSlot == -1) {
                    return true;
                }
                return false;
            case 44:
                return this.helpAvailable;
            case 45:
                return true;
            case 46:
                return false;
            case 47:
                return this.infoPanel.hasOption(3);
            case 48:
                return this.infoPanel.hasOption(5);
            case 49:
                return false;
            case 50:
                return false;
            case 51:
                return true;
            case 52:
            case 53:
            case 54:
                return false;
            case 55: {
                // Action 55 is true only on the first call, because the call sets Dialog flag 1,
                // which stays set until resetGameData clears Dialog.flags.
                boolean firstTime = !Dialog.hasFlag(1);
                Dialog.setFlag(1);
                return firstTime;
            }
            default:
                return false;
        }
    }

    /**
     * The main menu (state 0) is drawn by hand: three rows of labels below the background image,
     * clipped to the list area, with the selected label centred and animated, and the notice
     * painted on top. Other states paint the menu itself.
     */
    public final void paintMenu(final int state, final Graphics g, final MenuForm menu) {
        paintBackground(g, state);
        // Check if this is the main menu
        if (state == 0) {
            int height = Platform.getHeight();
            int width = Platform.getWidth();
            int rowHeight = ButtonAssets.sprites[0].getHeight() + 1;
            int gap;
            int upArrowY = (gap = (height - rowHeight * 3 - this.background.getHeight()) / 5) + this.background.getHeight() + (gap << 1) - rowHeight / 2;
            int listTop;
            int listBottom;
            int downArrowY = (listBottom = (listTop = gap + this.background.getHeight() + (gap << 1)) + rowHeight * 3) + rowHeight / 2;
            g.drawImage(this.background, width / 2, gap, 17);
            int selected = menu.getSelected();
            g.setClip(0, listTop, width, listBottom - listTop);
            // If sliding up
            if (menu.slideLeft > 0) {
                // Draw item two below
                String labelTwoBelow = menu.labels[menu.nextIndex(menu.nextIndex(selected))][0];
                // During a slide, each label sits rowHeight*slideLeft/175 pixels above its resting
                // row: rowHeight 30 and slideLeft 70 lift it 12 pixels. The fourth label starts
                // below the list, and the clip hides whatever is outside it.
                int yTwoBelow = listTop + rowHeight * 3 - rowHeight * menu.slideLeft / 175;
                FontHolder.menuFont.drawString(g, labelTwoBelow, width / 2, yTwoBelow, 17);
                // Draw item one below
                String labelOneBelow = menu.labels[menu.nextIndex(selected)][0];
                int yOneBelow = listTop + (rowHeight << 1) - rowHeight * menu.slideLeft / 175;
                FontHolder.menuFont.drawString(g, labelOneBelow, width / 2, yOneBelow, 17);
                // Draw item above
                String labelAbove = menu.labels[menu.prevIndex(selected)][0];
                int yAbove = listTop + 0 - rowHeight * menu.slideLeft / 175;
                FontHolder.menuFont.drawString(g, labelAbove, width / 2, yAbove, 17);
                // Draw current item with TextRenderer
                TextRenderer.drawAnimated(g, menu.labels[selected][0], listTop + rowHeight - rowHeight * menu.slideLeft / 175, FontHolder.labelFont, scrollOffset);
            // If sliding down
            } else if (menu.slideRight > 0) {
                // Draw item two above
                String labelTwoAbove = menu.labels[menu.prevIndex(menu.prevIndex(selected))][0];
                // Mirror of the branch above: labels sit rowHeight*slideRight/175 pixels below
                // their resting rows, and the label two above enters from above the clip.
                int yTwoAbove = listTop - rowHeight + rowHeight * menu.slideRight / 175;
                FontHolder.menuFont.drawString(g, labelTwoAbove, width / 2, yTwoAbove, 17);
                // Draw item one below
                String labelOneBelow = menu.labels[menu.nextIndex(selected)][0];
                int yOneBelow = listTop + (rowHeight << 1) + rowHeight * menu.slideRight / 175;
                FontHolder.menuFont.drawString(g, labelOneBelow, width / 2, yOneBelow, 17);
                // Draw item above
                String labelAbove = menu.labels[menu.prevIndex(selected)][0];
                int yAbove = listTop + 0 + rowHeight * menu.slideRight / 175;
                FontHolder.menuFont.drawString(g, labelAbove, width / 2, yAbove, 17);
                // Draw current item with TextRenderer
                TextRenderer.drawAnimated(g, menu.labels[selected][0], listTop + rowHeight + rowHeight * menu.slideRight / 175, FontHolder.labelFont, scrollOffset);
            // Default positioning
            } else {
                // Draw option above (skip hidden items)
                String labelAbove = menu.labels[menu.prevIndex(selected)][0];
                if (!menu.isHidden(menu.prevIndex(selected))) {
                    FontHolder.menuFont.drawString(g, labelAbove, width / 2, listTop, 17);
                }
                // Draw option below (skip hidden items)
                String labelBelow = menu.labels[menu.nextIndex(selected)][0];
                if (!menu.isHidden(menu.nextIndex(selected))) {
                    FontHolder.menuFont.drawString(g, labelBelow, width / 2, listTop + (rowHeight << 1), 17);
                }
                // Draw current option with TextRenderer (skip hidden items)
                String labelCurrent = menu.labels[selected][0];
                if (!menu.isHidden(selected)) {
                    TextRenderer.drawAnimated(g, labelCurrent, listTop + rowHeight, FontHolder.labelFont, scrollOffset);
                }
            }
            g.setClip(0, 0, width, height);
            // Each arrow gets 175 minus its direction's slide value, floored at 0: 175 at rest and
            // 0 at the start of a full slide.
            MenuForm.drawArrow(g, width / 2, upArrowY, 0, Math.max(0, 175 - menu.slideLeft));
            MenuForm.drawArrow(g, width / 2, downArrowY, 1, Math.max(0, 175 - menu.slideRight));
        } else {
            // For other menus, call paint on the menu directly
            menu.paint(g);
        }
        if (state == 0 && this.overlay != null) {
            this.overlay.paint(g);
        }
    }

    /**
     * Menu states get the layered background, the icon and the second half of the floating
     * sprites; all other states get the gradient backdrop.
     */
    private static void paintBackground(final Graphics g, final int state) {
        if (state == 0 || state == 6 || state == 9 || state == 12 || state == 4 || state == 16 || state == 2 || state == 11 || state == 10 || state == 18) {
            // Because scrollOffset stays below 60000, the layer is always 0 to 5.
            FontHolder.paintLayer(g, scrollOffset / 10000);
            Platform.loadIcon().paint(g);
            if (floatingSprites != null) {
                for (int index = 0; index < floatingSprites.length; ++index) {
                    if (index >= floatingSprites.length / 2) {
                        floatingSprites[index].paint(g, 0, 0);
                    }
                }

            }
        } else {
            paintBackdrop(g);
        }
    }

    /**
     * Two vertical gradients meet at two thirds of the height, and the lower one extends 3 pixels
     * past the bottom; height 320 draws 0 to 213 and then 213 to 322.
     */
    public static void paintBackdrop(final Graphics g) {
        int width = Platform.getWidth();
        int height = Platform.getHeight();
        MenuForm.fillGradient(g, 0, 0, width, 2 * height / 3, 15329769, 12961221, 2);
        MenuForm.fillGradient(g, 0, (height << 1) / 3, width, height / 3 + 3, 12961221, 13684944, 2);
    }

    /**
     * Executes a menu command number: it unlocks the hidden mode, saves the cursor along with a
     * play mode, prepares the level screen, saves or changes settings, changes the level slot, or
     * resets game data.
     */
    public final void onCommand(final int command) {
        switch (command) {
            case 2:
                this.codeEntered = true;
                FontHolder.setCodeEntered();
                this.buildOverlay();
                return;
            case 3:
                this.promoOpened = true;
                break;
            case 5:
                // Commands 5, 6 and 9 remember the cursor for state 16 and set Flags.mode to 1, 0
                // or 2; command 29 sets mode 2 with nothing to restore.
                pendingMenuItem = this.currentMenu.getSelected();
                Flags.mode = 1;
                return;
            case 6:
                pendingMenuItem = this.currentMenu.getSelected();
                Flags.mode = 0;
                return;
            case 7:
                // Prepares the level screen: ids are sorted by achievement, input and animation
                // counters are cleared, fonts are taken from FontHolder, and level 1 is shown.
                Hud.selectedIndex = 0;
                Hud.levelIds = new int[56];

                for (int index = 0; index < Hud.levelIds.length; ++index) {
                    Hud.levelIds[index] = index;
                }

                // Order levels by achievement, highest first
                for (int index = 0; index < Hud.levelIds.length - 1; ++index) {
                    // Adjacent-swap sort: after a swap, index steps back one pair (minus two, then
                    // the loop's ++), so a moved id keeps rising until it is in place.
                    // Achievements 1, 3, 2 for ids 0, 1, 2 end as ids 1, 2, 0.
                    if (CubeStats.getAchievement(Hud.levelIds[index]) < CubeStats.getAchievement(Hud.levelIds[index + 1])) {
                        int swap = Hud.levelIds[index];
                        Hud.levelIds[index] = Hud.levelIds[index + 1];
                        Hud.levelIds[index + 1] = swap;
                        index = Math.max(-1, index - 2);
                    }
                }

                Hud.heldKeys = 0;
                Hud.holdTimer = 0;
                Hud.pressedKeys = 0;
                Hud.scrollX = 0;
                Hud.scrollY = 0;
                Hud.paused = true;
                Hud.frameCount = 0;
                Hud.smallFont = FontHolder.menuFont;
                Hud.titleFont = FontHolder.titleFont;
                Hud.bodyFont = FontHolder.bodyFont;
                Hud.hintFont = FontHolder.bodyFont;
                Hud.showLevel(1);
                return;
            case 8:
                HighScores.hide();
                return;
            case 9:
                pendingMenuItem = this.currentMenu.getSelected();
                Flags.mode = 2;
                return;
            case 17:
            case 24:
                FontHolder.reset();
                return;
            case 18:
            case 20:
            case 30:
            case 32:
                this.saveSettings();
                return;
            case 19:
            case 31: {
                // Command 31 reads option 1 and command 19 reads option 2, the same positions
                // updateHint fills for menus 4 and 10; a sound then plays before the settings are
                // saved.
                int option = command == 31 ? 1 : 2;
                Platform.setVolume(this.currentMenu.getOption(option));
                Platform.playSound(65548, 1);
                this.saveSettings();
                return;
            }
            case 21:
            case 22:
            case 33:
            case 34:
            case 36:
                resetGameData();
                return;
            case 29:
                pendingMenuItem = -1;
                Flags.mode = 2;
                return;
            case 35:
                // Command 35 switches the slot only when it differs from the platform's current
                // one, then saves and reloads the background image; command 39 switches and saves
                // unconditionally.
                this.selectedSlot = this.currentMenu.getSelected();
                if (this.selectedSlot != Platform.getSelectedSlot()) {
                    this.dice.selectSlot(this.selectedSlot);
                    this.saveSettings();
                    this.loadBackground();
                    return;
                }
                break;
            case 37:
                cycleSetting(true);
                return;
            case 38:
                cycleSetting(false);
                return;
            case 39:
                this.selectedSlot = this.currentMenu.getSelected();
                this.dice.selectSlot(this.selectedSlot);
                this.saveSettings();
                return;
            default:
                break;
        }
    }

    /**
     * Returns the text for a menu item, or null for an empty string. Menu 3 at position 0 shows
     * item 21 under the alternative labels, and menu 0 at position 0 uses the panel's exit label.
     */
    public final String getLabel(int menu, int item, int position) {
        if (menu == 3) {
            if (position == 0 && this.useAltLabel) {
                item = 21;
            }
        } else if (menu == 0) {
            if (position == 0) {
                return this.infoPanel.getExitLabel();
            }
        }
        // With bonus record 23 present, item 54 is formatted with the application name.
        if (item == 54 && this.hasBonus) {
            return Platform.format(Platform.getString(item), new String[] {Platform.getAppName()});
        }

        String label;
        if ((label = Platform.getString(item)) != null && label.length() == 0) {
            return null;
        }

        return label;
    }

    /**
     * In phase 2, copies the current volume into the settings form: option 1 in menu 4 and option
     * 2 in menu 10.
     */
    public final void updateHint(final int menu, final MenuForm form, final int phase) {
        if (phase == 2) {
            int volume = Platform.getVolume();
            switch (menu) {
                case 4:
                    form.setValue(1, volume);
                    break;
                case 10:
                    form.setValue(2, volume);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Item 9 cannot be selected when only one level exists; every other item can.
     */
    public static boolean canSelect(final int item) {
        switch (item) {
            case 9:
                if (Platform.getLevels().length == 1) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * True when either argument equals 1.
     */
    public static boolean isFlagSet(final int first, final int second) {
        if (second != 1 && first != 1) {
            return false;
        }
        return true;
    }

    /**
     * Item 0 maps to 3 until screen 0 has finished loading and to 0 afterwards; items 3 and 4 map
     * to 3 and 20, and all others map to 0.
     */
    public final int mapSelection(final int item) {
        switch (item) {
            case 0:
                if (this.initialized) {
                    return 0;
                }

                return 3;
            case 2:
                return 0;
            case 3:
                return 3;
            case 4:
                return 20;
            case 5:
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Loads the assets for a screen in numbered phases. Screen 0 runs phases 0 to 2 only until
     * initialized is set, and screen 4 builds the splash, the background and the bubble board in
     * phases 0, 1 and 3.
     */
    public final void onStateChange(final int screen, final int phase) {
        switch (screen) {
            case 0:
                if (!this.initialized) {
                    if (phase == 0) {
                        // defaultIcon stays the title font if loading either resource throws
                        // IOException.
                        this.titleImage = this.defaultIcon;

                        try {
                            this.titleImage = new Font2(Platform.loadImage(65546), Platform.loadData(65547), null, 16711680, 0);
                            return;
                        } catch (IOException e) {
                            return;
                        }
                    }

                    if (phase == 1) {
                        // The HUD sprites are loaded once and kept across visits; the order of ids
                        // fixes the sprite indices the level screen uses.
                        if (Hud.sprites == null) {
                            Hud.sprites = SpriteLoader.loadSprites(new int[] {131124, 131129, 131128, 131130, 131131, 131132, 131125,
                                    131134, 131133, 131127, 131126, 131135, 131136}, false);
                        }

                        HighScores.loadSprites();
                        ButtonAssets.load();
                        return;
                    }

                    if (phase == 2) {
                        ButtonAssets.reset();
                        ButtonAssets.prepareMenu();
                        FontHolder.setLoading(false);
                        floatingSprites = new Bubble[8];

                        // The first four sprites spawn at the corners of a 2x2 grid: indexes 0 to
                        // 3 give (250,250), (750,250), (250,750) and (750,750). The other four are
                        // reset and spawn at 500,500, and only these are painted by
                        // paintBackground.
                        for (int index = 0; index < floatingSprites.length; ++index) {
                            floatingSprites[index] = new Bubble();
                            floatingSprites[index].init(0, false, 6, false, null);
                            if (index < floatingSprites.length / 2) {
                                int spawnX = 250 + index % 2 * 500;
                                int spawnY = 250 + index / 2 * 500;
                                floatingSprites[index].spawn(true, spawnX, spawnY, false, true);
                                floatingSprites[index].spawn(true, spawnX, spawnY, true, false);
                            } else {
                                floatingSprites[index].reset();
                                floatingSprites[index].spawn(true, 500, 500, false, true);
                                floatingSprites[index].spawn(true, 500, 500, true, false);
                            }

                            floatingSprites[index].activate();
                        }

                        this.initialized = true;
                    }
                }
                break;
            case 3:
                if (phase == 0) {
                    // In phase 0, screen 3 rebuilds the panel screens when help is available and
                    // loads the loading screen's sprites and labels.
                    if (this.helpAvailable) {
                        this.infoPanel.buildScreens();
                    }

                    LoadingScreen.loadSprites();
                    LoadingScreen.loadLabels();
                }

                if (phase == 2) {
                    return;
                }
                break;
            case 4:
                if (phase == 0) {
                    this.splash = new AnimSprite(131075);
                    return;
                }

                if (phase == 1) {
                    this.loadBackground();
                    return;
                }

                if (phase == 3) {
                    ButtonAssets.reset();
                    ButtonAssets.prepareSplash();
                    ButtonAssets.prepareBubbles();
                    FontHolder.setLoading(true);
                    // Bubbles fill a rows*columns grid row by row. With 5 columns, x is
                    // column*200+100 and y is row*200+100 less 10 per column, so index 7 (column
                    // 2, row 1) spawns at 500,280. A second spawn at 500,500 follows.
                    this.bubbles = new Bubble[this.rows * this.columns];

                    for (int index = 0; index < this.bubbles.length; ++index) {
                        this.bubbles[index] = new Bubble();
                        this.bubbles[index].init(0, false, 6, false, null);
                        int column = index % this.columns;
                        int row = index / this.columns;
                        this.bubbles[index].spawn(true, column * (1000 / this.columns) + 500 / this.columns, row * (1000 / this.rows) + 500 / this.rows - column * 10, true,
                                false);
                        this.bubbles[index].spawn(true, 500, 500, false, true);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Leaving screen 0 drops the title font and clears initialized, so all load phases run again.
     * Leaving screen 4 releases the splash and drops the bubbles, which turns off the bubble
     * branches of handleKey and paintState.
     */
    public final void onLeave(final int screen) {
        switch (screen) {
            case 0:
                this.titleImage = null;
                this.initialized = false;
                break;
            case 4:
                this.splash.release();
                this.splash = null;
                this.bubbles = null;
                return;
            default:
                break;
        }
    }

    /**
     * Priority of a state: 100 for states 21, 22, 23, 26 and 34, 25 for state 38, and 0 otherwise.
     */
    public static int getPriority(final int state) {
        switch (state) {
            case 21:
            case 22:
            case 23:
            case 26:
            case 34:
                return 100;
            case 38:
                return 25;
            default:
                return 0;
        }
    }

    /**
     * Becoming active stops sound and forgets the track, so the next transition restarts the
     * music; becoming inactive resumes the canvas.
     */
    public final void setActive(final boolean active) {
        if (active) {
            Platform.stopSound();
            this.currentTrack = -1;
            return;
        }

        MidletHost.canvas.resume();
    }

    /**
     * Reacts to a sub-dialog result. Panel states 21 and 26 rebuild the panel screens on result 1,
     * carousel states 22 and 23 reset on 1 or save settings on 2, and states 34 and 38 forward the
     * result to FontHolder.
     */
    public final void onSubAction(final int screen, final int result) {
        switch (screen) {
            case 21:
            case 26:
                if (result == 1) {
                    this.infoPanel.hasOption(4);
                    this.infoPanel.buildScreens();
                    return;
                }
                break;
            case 22:
            case 23:
                if (result == 1) {
                    Carousel.reset();
                    return;
                }

                if (result == 2) {
                    this.saveSettings();
                    return;
                }
                break;
            case 34:
            case 38:
                FontHolder.onSubAction(result);
                break;
            default:
                break;
        }
    }

    private void loadBackground() {
        this.background = Platform.loadImage(65537);
    }

    /**
     * Turning the setting on raises volume to 3 only from silence and keeps any other level;
     * turning it off sets 0.
     */
    private static void cycleSetting(final boolean enable) {
        int volume = Platform.getVolume();
        if (enable) {
            if (volume == 0) {
                volume = 3;
            }
        } else {
            volume = 0;
        }

        Platform.setVolume(volume);
    }

    /**
     * Writes the four-byte settings record that the constructor reads: slot, volume, byte 2 left
     * at zero, and the promo flag. The byte casts keep the low eight bits, so a slot of -1 is
     * stored as -1, read back as out of range, and becomes 0. HighScores.registered is cleared as
     * well.
     */
    private void saveSettings() {
        byte[] data;
        (data = new byte[4])[0] = (byte) this.selectedSlot;
        HighScores.registered = false;
        data[1] = (byte) Platform.getVolume();
        data[3] = this.promoOpened ? (byte) 1 : (byte) 0;
        Platform.writeRecord("settings", data, 1);
    }

    /**
     * Clears scores, dialog flags and achievements, reinitialises the statistics, and writes an
     * empty game data record.
     */
    private static void resetGameData() {
        HighScores.resetScores();
        HighScores.saveScores();
        Dialog.flags = 0;
        CubeStats.achievements = new int[56];
        CubeStats.initState(2, true);
        Platform.writeRecord("gamedata", null, 1);
    }

    /**
     * Makes the next handleKey call return 0 without doing anything else.
     */
    public final void setSkipNext() {
        this.skipNextKey = true;
    }

    /**
     * Decides which items of menus 0, 4, 10 and 16 are built; unlisted items and menus are
     * enabled. Main menu items 10 and 11 are alternatives: with record 5 present, 10 shows before
     * the promo is opened and 11 after.
     */
    private boolean isMenuItemEnabled(final int menu, final int item) {
        switch (menu) {
            case 0:
                if (item == 6) {
                    return false;
                }
                if (item == 2) {
                    return false;
                }
                if (item == 10) {
                    if (this.hasFeatureFive && !this.promoOpened) {
                        return true;
                    }
                    return false;
                }
                if (item == 11) {
                    if (this.hasFeatureFive && this.promoOpened) {
                        return true;
                    }
                    return false;
                }
                if (item == 3) {
                    return false;
                }
                if (item == 0) {
                    if (this.infoPanel.getExitLabel() != null) {
                        return true;
                    }
                    return false;
                }
                if (item == 12) {
                    return false;
                }
                if (item == 4) {
                    return false;
                }
                if (item == 8) {
                    return this.hasBonus;
                }
                break;
            case 4:
                if (item == 0) {
                    return false;
                }
                if (item == 2) {
                    return false;
                }
                if (item == 1) {
                    return true;
                }
                if (item == 3) {
                    return false;
                }
                if (item == 5) {
                    if (Platform.getLevels().length > 1) {
                        return true;
                    }
                    return false;
                }
                if (item == 4) {
                    return false;
                }
                break;
            case 10:
                if (item == 1) {
                    return false;
                }
                if (item == 3) {
                    return false;
                }
                if (item == 2) {
                    return true;
                }
                if (item == 4) {
                    return false;
                }
                if (item == 5) {
                    return false;
                }
                break;
            case 16:
                if (item == 4) {
                    return false;
                }
                if (item == 5) {
                    return true;
                }
                if (item == 2) {
                    return true;
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Menus 8 and 9 list one row per level, using the level name from column 0 and bound to
     * command 39 for menu 8 or 35 for menu 9; other menus get the grid they ask for.
     */
    public final void addMenuItem(final int menu, final MenuForm form, final int columns, final int rows, final int style) {
        if (menu != 8 && menu != 9) {
            form.setGrid(columns, rows, style);
        } else {
            String[][] levels = Platform.getLevels();
            form.setGrid(columns, levels.length, style);
            int command = menu == 8 ? 39 : 35;

            for (int index = 0; index < levels.length; ++index) {
                form.addItem(index, 0, levels[index][0], (Image[]) null, command);
            }
        }
    }

    /**
     * A label is passed only when no sprite is given, so the sprite takes its place.
     */
    public static void addItemLabel(final MenuForm form, final String label, final AnimSprite sprite, final int command) {
        form.addHeader(sprite == null ? label : null, sprite, command);
    }

    /**
     * As above, with an image in place of the sprite.
     */
    public static void addItemImage(final MenuForm form, final String label, final Image image, final int command) {
        form.addHeader(image == null ? label : null, image, command);
    }

    public static void setPosition(final MenuForm form, final int column, final int row) {
        form.moveTo(column, row);
    }

    /**
     * Adds an item only if isMenuItemEnabled allows it. On the main menu, item 10 animates unless
     * the alternative labels are on (it has already passed the enabled check here), and item 0
     * animates only when they are on. Animated items use the title font with the six frame
     * durations given.
     */
    public final void addButton(final int menu, final MenuForm form, final int item, final int row, final String label, final AnimSprite sprite, final Image[] images, final int command) {
        if (this.isMenuItemEnabled(menu, item)) {
            if (sprite != null) {
                form.addItem(item, row, label, sprite, command);
            } else {
                form.addItem(item, row, label, images, command);
            }

            if (menu == 0) {
                // Highlighted main menu entries get an animated title font
                boolean animated = false;
                if (item == 10) {
                    if (!this.isMenuItemEnabled(0, 10) || !this.useAltLabel) {
                        animated = true;
                    }
                } else if (item == 0 && this.useAltLabel) {
                    animated = true;
                }

                if (animated) {
                    form.setFrames(item, new int[] {300, 300, 300, 300, 1000, 300});
                    form.setFont(item, this.titleImage);
                }
            }

        }
    }

    /**
     * Uses the sprite form when either the label sprite or the option sprite is given, and the
     * image form otherwise.
     */
    public final void addOptionRow(final int menu, final MenuForm form, final int item, final String label, final AnimSprite sprite, final Image[] images, final String[] options, final AnimSprite optionSprite, final Image[] optionImages, final int command) {
        if (this.isMenuItemEnabled(menu, item)) {
            if (sprite == null && optionSprite == null) {
                form.addRow(item, label, images, options, optionImages, command);
            } else {
                form.addRow(item, label, sprite, options, optionSprite, command);
            }

        }
    }

    /**
     * Adds a stepper from min to max once the enabled check passes.
     */
    public final void addLabel(final int menu, final MenuForm form, final int item, final String label, final AnimSprite sprite, final Image[] images, final int min, final int max, final int command) {
        if (this.isMenuItemEnabled(menu, item)) {
            if (sprite != null) {
                form.addStepper(item, label, sprite, min, max, command);
            } else {
                form.addStepper(item, label, images, min, max, command);
            }

        }
    }

    public static void setCursor(final MenuForm form, final int index) {
        form.select(index);
    }

    /**
     * Menus of type 4 or 5 are sized to their content and centred; every other menu covers the
     * whole screen.
     */
    public final void layoutMenu(final MenuForm form) {
        int width = Platform.getWidth();
        int height = Platform.getHeight();
        int x = 0;
        int y = 0;
        // Dialog-type menus are sized to their content and centred
        if (form.getType() == 4 || form.getType() == 5) {
            int screenWidth = Platform.getWidth();
            int screenHeight = Platform.getHeight();
            width = form.computeWidth(screenWidth);
            height = form.computeHeight(width, screenHeight);
            x = screenWidth - width >> 1;
            y = screenHeight - height >> 1;
        }

        form.setBounds(x, y, width, height);
    }

    /**
     * False for states 7, 8, 19 and 20, true otherwise.
     */
    public static boolean isAllowedKey(final int state) {
        switch (state) {
            case 7:
            case 8:
            case 19:
            case 20:
                return false;
            default:
                return true;
        }
    }

    public static void paintLayer(final Graphics g, final int layer) {
        LoadingScreen.paint(g, layer);
    }
}
