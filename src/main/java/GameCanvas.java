/*
 * Runs a full-screen game on a canvas. run() loops on its own thread and applies one update per
 * frame, to either the gameplay objects or the menu held in Resources, then asks for a repaint.
 * paint() draws that frame and sets needsRepaint again, so the next update may run. Key handlers
 * only raise or lower flags in GameConfig; the menu logic in run() clears them once used.
 * GameConfig.keyState selects the phase (2 splash, 0 menu, 1 gameplay), while
 * GameConfig.wrapEnabled overrides it with a loading bar. The two soft keys fire whichever
 * PageOpener sits in stackFirst or stackSecond, which pushScreen and popScreen set.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Number of filled soft-key slots, cycling 0, 1, 0; it decides which slot the next pushScreen
     * fills.
     */
    private int stackSize = 0;
    /**
     * Screen whose command runs on the soft key with code -6.
     */
    private PageOpener stackFirst = null;
    /**
     * Screen whose command runs on the soft key with code -7.
     */
    private PageOpener stackSecond = null;

    /**
     * Fills the first slot when stackSize is 0 and otherwise the second, then wraps the count from
     * 2 back to 0, so a third push overwrites stackFirst. Example: push A gives first=A, size 1;
     * push B gives second=B, size 0; push C then replaces A.
     */
    public final void pushScreen(PageOpener screen) {
        if (this.stackSize == 0) {
            this.stackFirst = screen;
        } else if (this.stackSize == 1) {
            this.stackSecond = screen;
        }

        ++this.stackSize;
        if (this.stackSize == 2) {
            this.stackSize = 0;
        }

    }

    /**
     * Clears whichever slot holds this exact instance, compared by reference. It then recomputes
     * stackSize: 1 only when the first slot is filled and the second is empty, else 0. Example:
     * with first=menu and second=pause, popping pause leaves size 1, so the next push refills the
     * second slot.
     */
    public final void popScreen(PageOpener screen) {
        if (screen == this.stackFirst) {
            this.stackFirst = null;
        } else if (screen == this.stackSecond) {
            this.stackSecond = null;
        }

        if (this.stackSecond == null && this.stackFirst != null) {
            this.stackSize = 1;
        } else {
            this.stackSize = 0;
        }

    }

    /**
     * Each soft key fires at most once per press: keyPressed clears its flag and keyReleased sets
     * it again, so key auto-repeat cannot run a command over and over.
     */
    private boolean leftSoftReady = true;
    private boolean rightSoftReady = true;
    PageOpener gameScreen;
    PageOpener backScreen;
    PageOpener pauseScreen;
    PageOpener resumeScreen;
    PageOpener mainMenuScreen;
    /**
     * True until the first paint, which only clears the screen; hideNotify and showNotify ignore
     * events until then.
     */
    private boolean firstFrame = true;
    /**
     * Handshake between paint and run(): paint sets it after drawing, and run() performs one
     * update only while it is set and then clears it, so updates never outrun drawn frames.
     */
    private boolean needsRepaint = true;
    boolean exitRequested = false;
    boolean paused = false;
    /**
     * lastFrameMillis holds the time of the previous paced frame, used to sleep until
     * GameConfig.startTime ms have passed.
     */
    private long nowMillis;
    private long lastFrameMillis;
    /**
     * The two title images shown in turn while keyState is 2; an entry stays null when its
     * resource fails to load.
     */
    private Image[] splashImages;
    /**
     * Frames the current splash image has been on screen.
     */
    private int splashTicks;
    private int splashIndex;
    /**
     * Size of the area the first paint blacked out.
     */
    private int clipWidth;
    private int clipHeight;
    /**
     * Drawable size, clamped in the constructor to GameConfig.screenWidth and screenHeight.
     */
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Set when the canvas is larger than the game area; the game is then drawn shifted by offsetX
     * and offsetY.
     */
    private boolean centered;
    private int offsetX;
    private int offsetY;
    private TileMap background;
    private SpriteManager sprites;
    private ScriptManager renderer;
    private SetLoader tileMap;
    private PlayerController physics;
    private GameFlow effects;
    private Resources menu;
    private Display display;
    Thread gameThread;
    ampe midlet;
    /**
     * Counts frames while GameConfig.debug is raised, cycling 0, 1, 2; paint resets it to 0 once
     * the flag drops. rightHoldFrames does the same for GameConfig.muted.
     */
    private int leftHoldFrames;
    private int rightHoldFrames;
    /**
     * These initializers run before the constructor body. A missing or unsupported sound leaves
     * its field null, which play and stop accept.
     */
    Player introSound = loadSound("intro");
    Player gameSound = loadSound("game");
    Player endSound = loadSound("end");
    Player titleSound = loadSound("title");

    /**
     * Builds a WAV player from /sounds/<name>.wav. Any exception yields null, so a bad sound
     * resource does not stop the canvas from being built.
     */
    private Player loadSound(String name) {
        try {
            return Manager.createPlayer(getClass().getResourceAsStream("/sounds/" + name + ".wav"), "audio/x-wav");
        } catch (Exception e) {
            return null;
        }
    }

    // Plays only while the sound option is on
    public final void play(Player sound) {
        if (sound != null && GameConfig.toggleSetting == 0) {
            try {
                // Errors from the player are swallowed so a failing sound does not break the
                // caller.
                sound.start();
            } catch (Exception e) {
            }
        }
    }

    public final void stop(Player sound) {
        if (sound != null) {
            try {
                sound.stop();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds the subsystems and registers this canvas as GameConfig.sound, which is how the menu
     * code reaches the soft-key and sound methods. It then shows itself and fixes the game area
     * before any paint.
     */
    public GameCanvas(Display display) {
        this.splashImages = new Image[2];
        this.splashTicks = 0;
        this.splashIndex = 0;
        this.centered = false;
        this.offsetX = 0;
        this.offsetY = 0;
        this.background = new TileMap();
        this.sprites = new SpriteManager();
        new DirectionTable();
        this.renderer = new ScriptManager();
        this.tileMap = new SetLoader();
        this.physics = new PlayerController();
        this.effects = new GameFlow();
        this.menu = new Resources();
        this.leftHoldFrames = 0;
        this.rightHoldFrames = 0;
        GameConfig.sound = this;
        this.display = display;
        // The canvas is made current before getWidth and getHeight are read, so the size measured
        // is that of the shown full-screen canvas.
        this.display.setCurrent(this);
        this.canvasWidth = this.getWidth();
        this.canvasHeight = this.getHeight();
        // GameConfig.offsetX and offsetY keep the full, unclamped canvas size; paint uses them to
        // clear the whole display when the splash ends.
        GameConfig.offsetX = this.canvasWidth;
        GameConfig.offsetY = this.canvasHeight;
        // Centers a smaller game area. Example: a canvas 176 wide with screenWidth 128 gives
        // offsetX (176-128)/2 = 24 and canvasWidth 128.
        if (this.canvasWidth > GameConfig.screenWidth) {
            this.offsetX = (this.canvasWidth - GameConfig.screenWidth) / 2;
            this.centered = true;
            this.canvasWidth = GameConfig.screenWidth;
        }

        if (this.canvasHeight > GameConfig.screenHeight) {
            this.offsetY = (this.canvasHeight - GameConfig.screenHeight) / 2;
            this.centered = true;
            this.canvasHeight = GameConfig.screenHeight;
        }
        // By the MIDP Font constants, smallFont is monospace bold at medium size and largeFont is
        // monospace bold at small size.
        GameConfig.smallFont = Font.getFont(32, 1, 0);
        GameConfig.largeFont = Font.getFont(32, 1, 8);
        GameConfig.smallFont.getBaselinePosition();
        // fadeStep becomes the line height for the help text, and fadeLevel the row height for the
        // options list.
        GameConfig.fadeStep = GameConfig.largeFont.getHeight();
        GameConfig.fadeLevel = GameConfig.smallFont.getHeight();
        // One PageOpener per soft-key command; handleCommand tells them apart by reference, not by
        // label.
        this.gameScreen = new PageOpener(this, GameConfig.textRenderer.gameTitle);
        this.backScreen = new PageOpener(this, GameConfig.textRenderer.buttonLabels[3]);
        this.pauseScreen = new PageOpener(this, GameConfig.textRenderer.aboutTitle);
        this.resumeScreen = new PageOpener(this, GameConfig.textRenderer.exitLabel);
        this.mainMenuScreen = new PageOpener(this, GameConfig.textRenderer.helpTitle);
        this.splashIndex = 0;

        try {
            this.splashImages[0] = Image.createImage("/title/splash1.png");
        } catch (IOException e) {
            this.splashImages[0] = null;
        }

        try {
            this.splashImages[1] = Image.createImage("/title/splash2.png");
        } catch (IOException e) {
            this.splashImages[1] = null;
        }

        // Only a loaded first splash starts the splash phase; otherwise keyState keeps the value
        // it already had.
        if (this.splashImages[0] != null) {
            GameConfig.keyState = 2;
        }

    }

    /**
     * Maps keys to GameConfig flags: UP or the 2 key raises fading, LEFT or 4 raises debug, RIGHT
     * or 6 raises muted, DOWN or 8 raises dirty, and FIRE or 5 raises pending.
     */
    public final void keyPressed(int keyCode) {
        // getGameAction returns 0 for keys with no game action, and only then are the raw key
        // codes checked.
        switch (this.getGameAction(keyCode)) {
            case 0:
                switch (keyCode) {
                    // Code -7 runs the screen in stackSecond and -6 the one in stackFirst, each
                    // only if its key was released since its last press.
                    case -7:
                        if (this.rightSoftReady) {
                            this.handleCommand(this.stackSecond);
                        }

                        this.rightSoftReady = false;
                        return;
                    case -6:
                        if (this.leftSoftReady) {
                            this.handleCommand(this.stackFirst);
                        }

                        this.leftSoftReady = false;
                        return;
                    case 50:
                        GameConfig.fading = true;
                        return;
                    case 52:
                        GameConfig.debug = true;
                        return;
                    case 53:
                        GameConfig.pending = true;
                        // During gameplay a fire press also calls GameFlow.setViewport at once,
                        // not on the next update.
                        if (GameConfig.keyState == 1) {
                            GameFlow.setViewport();
                        }
                        return;
                    case 54:
                        GameConfig.muted = true;
                        return;
                    case 56:
                        GameConfig.dirty = true;
                    default:
                        return;
                }
            case 1:
                GameConfig.fading = true;
                return;
            case 2:
                GameConfig.debug = true;
                return;
            case 5:
                GameConfig.muted = true;
            case 3:
            case 4:
            case 7:
            default:
                return;
            case 6:
                GameConfig.dirty = true;
                return;
            case 8:
                GameConfig.pending = true;
                if (GameConfig.keyState == 1) {
                    GameFlow.setViewport();
                }
        }

    }

    /**
     * Mirrors keyPressed by lowering each flag on release, so a flag stays raised while its key is
     * held unless the menu logic clears it first.
     */
    public final void keyReleased(int keyCode) {
        switch (this.getGameAction(keyCode)) {
            case 0:
                switch (keyCode) {
                    case -7:
                        this.rightSoftReady = true;
                        return;
                    case -6:
                        this.leftSoftReady = true;
                        return;
                    case 50:
                        GameConfig.fading = false;
                        return;
                    case 52:
                        GameConfig.debug = false;
                        return;
                    case 53:
                        // Releasing fire also resets subIndex, the count of gameplay frames during
                        // which fire was held.
                        GameConfig.pending = false;
                        GameConfig.subIndex = 0;
                        return;
                    case 54:
                        GameConfig.muted = false;
                        return;
                    case 56:
                        GameConfig.dirty = false;
                    default:
                        return;
                }
            case 1:
                GameConfig.fading = false;
                return;
            case 2:
                GameConfig.debug = false;
                return;
            case 5:
                GameConfig.muted = false;
            case 3:
            case 4:
            case 7:
            default:
                return;
            case 6:
                GameConfig.dirty = false;
                return;
            case 8:
                GameConfig.pending = false;
                GameConfig.subIndex = 0;
        }

    }

    /**
     * Draws one frame for the current phase. While paused it draws nothing and leaves needsRepaint
     * alone, so run() stops updating until resume sets it.
     */
    protected final void paint(Graphics g) {
        // subIndex grows by one per painted gameplay frame while fire is held.
        if (GameConfig.keyState == 1 && GameConfig.pending) {
            ++GameConfig.subIndex;
        }

        if (GameConfig.debug) {
            ++this.leftHoldFrames;
            if (this.leftHoldFrames == 3) {
                this.leftHoldFrames = 0;
            }
        } else {
            this.leftHoldFrames = 0;
        }

        if (GameConfig.muted) {
            ++this.rightHoldFrames;
            if (this.rightHoldFrames == 3) {
                this.rightHoldFrames = 0;
            }
        } else {
            this.rightHoldFrames = 0;
        }

        if (!this.paused) {
            g.setFont(GameConfig.smallFont);
            // Cycles a pulsing grey for highlights: from 6316128 (0x606060) it adds 0x101010 per
            // frame up to 0xF0F0F0. Once the value exceeds 0xFF0000, the next frame resets it.
            if (GameConfig.colorTint > 16711680) {
                GameConfig.colorTint = 6316128;
            } else {
                GameConfig.colorTint += 1052688;
            }

            // The first frame only blacks out the clip, records the frame time and returns, so
            // nothing else is drawn until the next paint.
            if (this.firstFrame) {
                if (this.centered) {
                    g.getClipX();
                    g.getClipY();
                    this.clipWidth = g.getClipWidth();
                    this.clipHeight = g.getClipHeight();
                    g.setColor(0);
                    g.fillRect(0, 0, this.clipWidth, this.clipHeight);
                    // Moves the origin to the centered game area and limits drawing to it.
                    g.translate(this.offsetX, this.offsetY);
                    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    this.clipWidth = GameConfig.screenWidth;
                    this.clipHeight = GameConfig.screenHeight;
                } else {
                    g.getClipX();
                    g.getClipY();
                    this.clipWidth = g.getClipWidth();
                    this.clipHeight = g.getClipHeight();
                    g.setColor(0);
                    g.fillRect(0, 0, this.clipWidth, this.clipHeight);
                }

                this.firstFrame = false;
                this.lastFrameMillis = System.currentTimeMillis();
                this.needsRepaint = true;
                return;
            }

            // The translation is applied again on each paint; splash images are drawn without it,
            // at the canvas origin.
            if (this.centered && GameConfig.keyState != 2) {
                g.translate(this.offsetX, this.offsetY);
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            }

            if (GameConfig.wrapEnabled) {
                // loading screen with a progress bar
                int barWidth = GameConfig.screenWidth;
                int barY = GameConfig.screenHeight - 34;
                g.setColor(0);
                g.fillRect(0, 0, barWidth, barY + 34);
                g.setColor(GameConfig.colorGray);
                g.fillRect(0, barY - 16, barWidth, 32);
                g.setColor(GameConfig.colorDarkGray);
                g.fillRect(0, barY - 14, barWidth, 28);
                g.setColor(0);

                // One segment per 10 ticks, each barWidth/12 wide and spaced barWidth/10 apart.
                // Example: barWidth 128 and tick 35 give 3 segments of width 10 at x 0, 12 and 24.
                for (int i = 0; i < GameConfig.tick / 10; ++i) {
                    g.fillRect(i * (barWidth / 10), barY - 12, barWidth / 12, 24);
                }

                g.setColor(GameConfig.colorWhite);
                if (GameConfig.scrolling) {
                    // Anchor 17 is HCENTER|TOP, so the text is centered on x; anchor 20, used
                    // elsewhere, is TOP|LEFT.
                    g.drawString("Press Fire", barWidth / 2, barY - 8, 17);
                } else {
                    g.drawString(GameConfig.textRenderer.backLabel, barWidth / 2, barY - 8, 17);
                }

                GameFlow.applyBackgroundColor(g);
            } else {
                this.nowMillis = System.currentTimeMillis();
                // Paces the loop: if less than GameConfig.startTime ms have passed since the last
                // frame, it sleeps for the rest. Example: startTime 80 and elapsed 30 sleep 50 ms.
                long elapsed = this.nowMillis - this.lastFrameMillis;
                if (elapsed < GameConfig.startTime) {
                    try {
                        Thread.sleep(GameConfig.startTime - elapsed);
                    } catch (Exception e) {
                    }

                    this.nowMillis = System.currentTimeMillis();
                }

                this.nowMillis = System.currentTimeMillis();
                this.lastFrameMillis = this.nowMillis;
                if (GameConfig.keyState == 2) {
                    g.drawImage(this.splashImages[this.splashIndex], 0, 0, 20);
                    ++this.splashTicks;
                    // Each splash image stays for fps*3 frames. After the second, or when the next
                    // image is null, the phase switches to the menu, the images are dropped and
                    // the whole canvas is cleared using the unclamped size.
                    if (this.splashTicks == GameConfig.fps * 3) {
                        this.splashTicks = 0;
                        ++this.splashIndex;
                        if (this.splashIndex == 2) {
                            GameConfig.keyState = 0;
                            this.splashImages[0] = null;
                            this.splashImages[1] = null;
                            g.setColor(0);
                            g.fillRect(0, 0, GameConfig.offsetX, GameConfig.offsetY);
                        } else if (this.splashImages[this.splashIndex] == null) {
                            GameConfig.keyState = 0;
                            this.splashImages[0] = null;
                            this.splashImages[1] = null;
                            g.setColor(0);
                            g.fillRect(0, 0, GameConfig.offsetX, GameConfig.offsetY);
                        }
                    }
                } else {
                    if (GameConfig.keyState == 1) {
                        // Gameplay draw order is tiles, then sprites, then HUD, so later layers
                        // cover earlier ones.
                        this.background.drawTiles(g);
                        this.sprites.paintAll(g);
                        this.effects.drawHud(g);
                        if (GameConfig.inGame) {
                            GameConfig.game.nextLevel();
                        }
                    } else if (GameConfig.keyState == 0) {
                        // Menu state is chosen by levelCount: 0 sets up, 1 is the title screen, 2
                        // options, 4 help text, and 99 starts a new game. run() moves between them
                        // on input.
                        Resources menu = this.menu;
                        if (menu.levelCount == 0) {
                            g.setColor(0);
                            System.gc();
                            // stateTicks is set to -1 because it is incremented at the end of this
                            // paint, so the new state starts at 0.
                            menu.levelCount = 1;
                            menu.stateTicks = -1;
                            // Pushes gameScreen, whose soft-key command raises the fire flag on
                            // the title screen.
                            GameConfig.sound.pushScreen(GameConfig.sound.gameScreen);
                            GameConfig.pending = false;
                        } else if (menu.levelCount == 1) {
                            if (menu.titleImage != null && !GameFlow.gameCompleted) {
                                menu.titleX = GameConfig.screenWidth / 2;
                                menu.titleY = 0;
                                // The background is drawn first only when the title image does not
                                // exactly match the game area size.
                                if (menu.titleWidth != GameConfig.screenWidth || menu.titleHeight != GameConfig.screenHeight) {
                                    TileMap.drawBackground(g);
                                }
                                g.drawImage(menu.titleImage, menu.titleX, 0, 17);
                            } else {
                                TileMap.drawBackground(g);
                                if (GameFlow.gameCompleted) {
                                    // The completion message stays for 120 painted frames, after
                                    // which the plain title returns.
                                    if (++GameFlow.completedTicks == 120) {
                                        GameFlow.gameCompleted = false;
                                    }
                                    g.setColor(GameConfig.colorWhite);
                                    g.drawString("Well done.", 10, 4, 20);
                                    g.drawString("You are a real", 10, 20, 20);
                                    g.drawString("Ninja Fighter", 10, 36, 20);
                                    g.drawString("an can be proud.", 10, 52, 20);
                                } else {
                                    g.setColor(GameConfig.colorWhite);
                                    g.drawString("Ninja Fighter", GameConfig.screenWidth / 2, 20, 17);
                                }
                            }
                            g.setColor(GameConfig.colorWhite);
                            // When loaded is set, entry 0 shows exitLabel, because choosing it
                            // then returns to the game in progress instead of starting a new one.
                            if (menu.loaded && menu.selectedLevel == 0) {
                                g.drawString(menu.exitLabel, GameConfig.screenWidth / 2, GameConfig.screenHeight - 16, 17);
                            } else {
                                g.drawString(menu.menuLabels[menu.selectedLevel], GameConfig.screenWidth / 2, GameConfig.screenHeight - 16, 17);
                            }
                            // The arrows 35 px either side of center use the pulsing tint, marking
                            // that left and right change the entry.
                            g.setColor(GameConfig.colorTint);
                            g.drawString("<<", GameConfig.screenWidth / 2 - 35, GameConfig.screenHeight - 16, 17);
                            g.drawString(">>", GameConfig.screenWidth / 2 + 35, GameConfig.screenHeight - 16, 17);
                        } else if (menu.levelCount == 2) {
                            TileMap.drawBackground(g);
                            // rowIndex is a menu field reused here as the loop counter.
                            menu.rowIndex = 0;
                            while (menu.rowIndex < 4) {
                                g.setColor(GameConfig.colorWhite);
                                // The selected row is drawn in the pulsing tint. Rows 0 to 2 also
                                // show their current value at screenWidth/2 + 14, while row 3
                                // shows only its label.
                                if (menu.menuIndex == menu.rowIndex) {
                                    g.setColor(GameConfig.colorTint);
                                }
                                g.drawString(menu.buttonLabels[menu.rowIndex], 2, 2 + menu.rowIndex * GameConfig.fadeLevel, 20);
                                if (menu.rowIndex == 0) {
                                    g.drawString(menu.optionLabels[GameConfig.mode], GameConfig.screenWidth / 2 + 14, 2 + menu.rowIndex * GameConfig.fadeLevel, 20);
                                }
                                if (menu.rowIndex == 1) {
                                    g.drawString(menu.defaultCodes[GameConfig.difficulty], GameConfig.screenWidth / 2 + 14, 2 + menu.rowIndex * GameConfig.fadeLevel, 20);
                                }
                                if (menu.rowIndex == 2) {
                                    g.drawString(menu.aboutLines[GameConfig.toggleSetting], GameConfig.screenWidth / 2 + 14, 2 + menu.rowIndex * GameConfig.fadeLevel, 20);
                                }
                                ++menu.rowIndex;
                            }
                        } else if (menu.levelCount == 4) {
                            g.setFont(GameConfig.largeFont);
                            TileMap.drawBackground(g);
                            g.setColor(GameConfig.colorWhite);
                            menu.lineY = 0;
                            menu.rowIndex = menu.scrollLine;
                            // Draws as many lines as fit, screenHeight / fadeStep, starting at
                            // scrollLine, and skips indexes past lineCount. Example: height 128
                            // with line height 16 shows 8 lines.
                            while (menu.rowIndex < menu.scrollLine + GameConfig.screenHeight / GameConfig.fadeStep) {
                                if (menu.rowIndex < menu.lineCount) {
                                    g.drawString(menu.helpText[menu.rowIndex], 2, 2 + menu.lineY, 20);
                                    menu.lineY += GameConfig.fadeStep;
                                }
                                ++menu.rowIndex;
                            }
                        } else if (menu.levelCount == 99) {
                            // start a new game from the menu
                            GameConfig.wrapEnabled = true;
                            // tick restarts the loading bar that wrapEnabled turns on.
                            GameConfig.tick = 0;
                            GameConfig.game.stage = 0;
                            menu.levelCount = 1;
                            menu.stateTicks = -1;
                            GameConfig.coins = 0;
                            // Lives per difficulty: 0 gives 3, 1 gives 5, 2 gives 1; any other
                            // value keeps the old count.
                            if (GameConfig.difficulty == 0) {
                                GameConfig.lifeCount = 3;
                            }
                            if (GameConfig.difficulty == 1) {
                                GameConfig.lifeCount = 5;
                            }
                            if (GameConfig.difficulty == 2) {
                                GameConfig.lifeCount = 1;
                            }
                            GameFlow.powerLevel = 0;
                            GameConfig.game.bonusCount = 0;
                            GameConfig.inGame = false;
                            GameConfig.gameOver = false;
                            GameConfig.bossActive = false;
                            GameConfig.firstRun = true;
                            // Swaps the soft keys from gameScreen to mainMenuScreen and
                            // pauseScreen. When gameScreen was the only screen set, the pop
                            // empties both slots, so the pushes fill first, then second.
                            GameConfig.sound.popScreen(GameConfig.sound.gameScreen);
                            GameConfig.sound.pushScreen(GameConfig.sound.mainMenuScreen);
                            GameConfig.sound.pushScreen(GameConfig.sound.pauseScreen);
                            GameConfig.frameCounter = 0;
                            menu.titleImage = null;
                            System.gc();
                        }
                        // Counts painted frames in the current menu state.
                        ++menu.stateTicks;
                    }
                }
            }
            // Lets run() perform the next update.
            this.needsRepaint = true;
        }
    }

    /**
     * Loops on gameThread until exitRequested. In loading mode it advances GameConfig.tick and
     * repaints every 10 ms, and while paused it sleeps 100 ms per pass. Otherwise, once the
     * previous frame is painted, it updates gameplay or menu state, then repaints.
     */
    public final void run() {
        while (!this.exitRequested) {
            if (GameConfig.wrapEnabled) {
                // advanceLoadStage receives the last key and returns how far the bar moves this
                // step.
                GameConfig.tick = GameConfig.tick + this.effects.advanceLoadStage(GameConfig.lastKey);

                try {
                    Thread.sleep(10L);
                } catch (Exception e) {
                }

                this.repaint();
                // serviceRepaints blocks until the pending paint has run, so the next step starts
                // after the frame is drawn.
                this.serviceRepaints();
            } else if (this.paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            } else if (this.needsRepaint) {
                if (GameConfig.keyState == 1) {
                    // Update order for each gameplay frame: the player controller steps, then the
                    // main script runs on the background renderer and camera, then the camera
                    // updates, then all sprites.
                    this.physics.tickPause();
                    this.physics.updateMovement();
                    this.physics.tick();
                    this.renderer.mainScript.runScript(this.background.renderer, TileMap.camera);
                    TileMap.camera.update();
                    this.sprites.updateAll();

                    if (GameConfig.firstRun) {
                        // spawn map objects stored in the grid cells around the visible area
                        SetLoader loader = this.tileMap;
                        // TileMap.scratchA and scratchB are scaled by 16; shifting right by 4
                        // gives the units of the stored object coordinates.
                        int left = TileMap.scratchA >> 4;
                        int right = (TileMap.scratchA >> 4) + GameConfig.screenWidth;
                        int top = TileMap.scratchB >> 4;
                        int bottom = (TileMap.scratchB >> 4) + GameConfig.screenHeight;
                        // Converts the view to grid cells and widens it by one cell on each side,
                        // clamped to the grid. Example: cellSize 64, left 200 and screenWidth 128
                        // give columns 3 to 5, widened to 2 to 6.
                        int minCol = left / loader.cellSize;
                        int minRow = top / loader.cellSize;
                        int maxCol = right / loader.cellSize;
                        int maxRow = bottom / loader.cellSize;
                        --minCol;
                        --minRow;
                        ++maxCol;
                        ++maxRow;
                        if (minCol < 0) {
                            minCol = 0;
                        }
                        if (minRow < 0) {
                            minRow = 0;
                        }
                        if (maxCol >= loader.gridWidth) {
                            maxCol = loader.gridWidth - 1;
                        }
                        if (maxRow >= loader.gridHeight) {
                            maxRow = loader.gridHeight - 1;
                        }
                        int halfWidth = GameConfig.screenWidth >> 1;
                        int halfHeight = GameConfig.screenHeight >> 1;
                        for (int col = minCol; col <= maxCol; ++col) {
                            for (int row = minRow; row <= maxRow; ++row) {
                                // cellIndex holds, for each cell at col + row*gridWidth, the start
                                // offset into objectData and the number of 12-byte records. In
                                // each record, byte 0 is the type, 1 the kind, 2 the facing, x is
                                // read at 3, y at 7, and byte 11 is a parameter.
                                int start = loader.cellIndex[col + row * loader.gridWidth][0];
                                loader.cursor = start;
                                while (loader.cursor < start + loader.cellIndex[col + row * loader.gridWidth][1] * 12) {
                                    loader.objectType = loader.objectData[loader.cursor];
                                    // Only records with a non-negative type are candidates;
                                    // spawned ones are stored negated.
                                    if (loader.objectType >= 0) {
                                        // The first frame of the type's frame set gives the sprite
                                        // size used to widen the spawn window.
                                        loader.spriteId = GameConfig.spriteManager.sets[loader.objectType].frameSetIndex;
                                        loader.spriteWidth = GameConfig.spriteManager.pool.frames[loader.spriteId][0].width;
                                        loader.spriteHeight = GameConfig.spriteManager.pool.frames[loader.spriteId][0].height;
                                        loader.screenX = loader.reader.readInt(loader.objectData, loader.cursor + 3) - (TileMap.scratchA >> 4);
                                        loader.screenY = loader.reader.readInt(loader.objectData, loader.cursor + 7) - (TileMap.scratchB >> 4);
                                        // Spawns when the object lies within half a screen plus
                                        // its sprite size of the point (scratchA>>4, scratchB>>4)
                                        // on each axis; positions are passed relative to that
                                        // point.
                                        if (loader.screenX >= -loader.spriteWidth - halfWidth && loader.screenY >= -loader.spriteHeight - halfHeight
                                                && loader.screenX < halfWidth + loader.spriteWidth && loader.screenY < halfHeight + loader.spriteHeight) {
                                            loader.spawnKind = loader.objectData[loader.cursor + 1];
                                            loader.spawnFacing = loader.objectData[loader.cursor + 2];
                                            loader.spawnParam = loader.objectData[loader.cursor + 11];
                                            GameConfig.spriteManager.spawnObject(loader.objectType, loader.spawnKind, loader.spawnFacing, loader.screenX, loader.screenY, loader.spawnParam);
                                            // a negative type marks the object as already spawned
                                            loader.objectData[loader.cursor] = (byte) -loader.objectType;
                                        }
                                    }
                                    loader.cursor += 12;
                                }
                            }
                        }
                        // Every 150 updates in this mode, spawned records are checked for
                        // re-arming.
                        ++loader.respawnTimer;
                        if (loader.respawnTimer == 150) {
                            // periodically re-arm spawned objects that are off screen and may respawn
                            loader.respawnTimer = 0;
                            int restoreLeft = TileMap.scratchA >> 4;
                            int restoreRight = (TileMap.scratchA >> 4) + GameConfig.screenWidth;
                            int restoreTop = TileMap.scratchB >> 4;
                            int restoreBottom = (TileMap.scratchB >> 4) + GameConfig.screenHeight;
                            int restoreMinCol = restoreLeft / loader.cellSize;
                            int restoreMinRow = restoreTop / loader.cellSize;
                            int restoreMaxCol = restoreRight / loader.cellSize;
                            int restoreMaxRow = restoreBottom / loader.cellSize;
                            --restoreMinCol;
                            --restoreMinRow;
                            ++restoreMaxCol;
                            ++restoreMaxRow;
                            if (restoreMinCol < 0) {
                                restoreMinCol = 0;
                            }
                            if (restoreMinRow < 0) {
                                restoreMinRow = 0;
                            }
                            if (restoreMaxCol >= loader.gridWidth) {
                                restoreMaxCol = loader.gridWidth - 1;
                            }
                            if (restoreMaxRow >= loader.gridHeight) {
                                restoreMaxRow = loader.gridHeight - 1;
                            }
                            int restoreHalfWidth = GameConfig.screenWidth >> 1;
                            int restoreHalfHeight = GameConfig.screenHeight >> 1;
                            for (int col = restoreMinCol; col <= restoreMaxCol; ++col) {
                                for (int row = restoreMinRow; row <= restoreMaxRow; ++row) {
                                    int start = loader.cellIndex[col + row * loader.gridWidth][0];
                                    loader.cursor = start;
                                    while (loader.cursor < start + loader.cellIndex[col + row * loader.gridWidth][1] * 12) {
                                        loader.objectType = loader.objectData[loader.cursor];
                                        if (loader.objectType < 0) {
                                            loader.objectType = -loader.objectType;
                                            loader.spriteId = GameConfig.spriteManager.sets[loader.objectType].frameSetIndex;
                                            loader.spriteWidth = GameConfig.spriteManager.pool.frames[loader.spriteId][0].width;
                                            loader.spriteHeight = GameConfig.spriteManager.pool.frames[loader.spriteId][0].height;
                                            loader.screenX = loader.reader.readInt(loader.objectData, loader.cursor + 3) - (TileMap.scratchA >> 4);
                                            loader.screenY = loader.reader.readInt(loader.objectData, loader.cursor + 7) - (TileMap.scratchB >> 4);
                                            // A spawned record gets its positive type back only
                                            // when it lies outside the spawn window, its set has
                                            // respawnMode 1, and its type is not 21, 22, 23 or 25.
                                            if ((loader.screenX < -loader.spriteWidth - restoreHalfWidth || loader.screenY < -loader.spriteHeight - restoreHalfHeight
                                                    || loader.screenX >= restoreHalfWidth + loader.spriteWidth || loader.screenY >= restoreHalfHeight + loader.spriteHeight)
                                                    && GameConfig.spriteManager.sets[loader.objectType].respawnMode == 1 && loader.objectType != 21 && loader.objectType != 22
                                                    && loader.objectType != 23 && loader.objectType != 25) {
                                                loader.objectData[loader.cursor] = (byte) loader.objectType;
                                            }
                                        }
                                        loader.cursor += 12;
                                    }
                                }
                            }
                        }
                        // frameCounter counts gameplay updates since a new game reset it to 0.
                        ++GameConfig.frameCounter;
                    }
                } else if (GameConfig.keyState == 0) {
                    Resources menu = this.menu;
                    // Title screen input: left and right step selectedLevel over 0, 1, 3 and 4
                    // with wraparound, skipping 2. Each flag is cleared after one step, so holding
                    // a key moves the selection once.
                    if (menu.levelCount == 1) {
                        if (GameConfig.debug) {
                            --menu.selectedLevel;
                            if (menu.selectedLevel < 0) {
                                menu.selectedLevel = 4;
                            }
                            if (menu.selectedLevel == 2) {
                                menu.selectedLevel = 1;
                            }
                            GameConfig.debug = false;
                        } else if (GameConfig.muted) {
                            ++menu.selectedLevel;
                            if (menu.selectedLevel > 4) {
                                menu.selectedLevel = 0;
                            }
                            if (menu.selectedLevel == 2) {
                                menu.selectedLevel = 3;
                            }
                            GameConfig.muted = false;
                        } else if (GameConfig.pending) {
                            GameConfig.pending = false;
                            // With loaded set, entry 0 returns to the game left through
                            // mainMenuScreen and restores its soft keys; otherwise it goes to
                            // state 99, whose paint sets up a new game.
                            if (menu.selectedLevel == 0) {
                                if (menu.loaded) {
                                    menu.titleImage = null;
                                    System.gc();
                                    menu.loaded = false;
                                    GameConfig.sound.popScreen(GameConfig.sound.gameScreen);
                                    GameConfig.sound.pushScreen(GameConfig.sound.mainMenuScreen);
                                    GameConfig.sound.pushScreen(GameConfig.sound.pauseScreen);
                                    GameConfig.keyState = 1;
                                } else {
                                    menu.levelCount = 99;
                                    menu.stateTicks = 0;
                                }
                            } else if (menu.selectedLevel == 1) {
                                menu.levelCount = 2;
                                menu.menuIndex = 0;
                                menu.stateTicks = 0;
                                GameConfig.sound.pushScreen(GameConfig.sound.backScreen);
                            } else if (menu.selectedLevel == 3) {
                                menu.levelCount = 4;
                                menu.stateTicks = 0;
                                GameConfig.sound.pushScreen(GameConfig.sound.backScreen);
                                menu.scrollLine = 0;
                            } else if (menu.selectedLevel == 4) {
                                // Ends the run loop, which then hands over to WRAPPER.launch.
                                GameConfig.sound.exitRequested = true;
                            }
                        }
                    } else if (menu.levelCount == 2) {
                        if (GameConfig.fading) {
                            --menu.menuIndex;
                            if (menu.menuIndex < 0) {
                                menu.menuIndex = 3;
                            }
                            GameConfig.fading = false;
                        } else if (GameConfig.dirty) {
                            ++menu.menuIndex;
                            if (menu.menuIndex > 3) {
                                menu.menuIndex = 0;
                            }
                            GameConfig.dirty = false;
                        } else if (!GameConfig.pending && !GameConfig.muted) {
                            if (GameConfig.debug) {
                                GameConfig.debug = false;
                                if (menu.menuIndex == 0) {
                                    if (--GameConfig.mode == -1) {
                                        GameConfig.mode = 2;
                                    }
                                } else if (menu.menuIndex == 1) {
                                    if (--GameConfig.difficulty == -1) {
                                        GameConfig.difficulty = 2;
                                    }
                                } else if (menu.menuIndex == 2 && --GameConfig.toggleSetting == -1) {
                                    GameConfig.toggleSetting = 1;
                                }
                            }
                        } else {
                            // Right on row 3 changes nothing; only fire leaves from there.
                            GameConfig.muted = false;
                            if (menu.menuIndex == 3 && GameConfig.pending) {
                                menu.levelCount = 1;
                                GameConfig.sound.popScreen(GameConfig.sound.backScreen);
                            } else if (menu.menuIndex == 0) {
                                if (++GameConfig.mode == 3) {
                                    GameConfig.mode = 0;
                                }
                            } else if (menu.menuIndex == 1) {
                                if (++GameConfig.difficulty == 3) {
                                    GameConfig.difficulty = 0;
                                }
                            } else if (menu.menuIndex == 2 && ++GameConfig.toggleSetting == 2) {
                                GameConfig.toggleSetting = 0;
                            }
                            GameConfig.pending = false;
                        }
                    } else if (menu.levelCount == 4) {
                        if (menu.lineCount >= GameConfig.screenHeight / GameConfig.fadeStep) {
                            menu.maxScroll = menu.lineCount - GameConfig.screenHeight / GameConfig.fadeStep;
                        }
                        if (GameConfig.fading) {
                            --menu.scrollLine;
                            if (menu.scrollLine < 0) {
                                menu.scrollLine = 0;
                            }
                            GameConfig.fading = false;
                        } else if (GameConfig.dirty) {
                            ++menu.scrollLine;
                            if (menu.scrollLine > menu.maxScroll) {
                                menu.scrollLine = menu.maxScroll;
                            }
                            GameConfig.dirty = false;
                        }
                        if (GameConfig.pending) {
                            GameConfig.pending = false;
                            menu.levelCount = 1;
                            GameConfig.sound.popScreen(GameConfig.sound.backScreen);
                        }
                    }
                }
                // Clearing the flag here means no further update runs until paint sets it again.
                this.needsRepaint = false;
                this.repaint();
                this.serviceRepaints();
            }

        }

        // After the loop ends, the canvas releases the display and drops its drawing objects
        // before calling WRAPPER.launch with the midlet; any exception there is ignored.
        try {
            this.display.setCurrent(null);
            this.sprites = null;
            this.background = null;
            System.gc();
            WRAPPER.launch(this.midlet);
        } catch (Exception e) {
        }

    }

    /**
     * Sets needsRepaint as well as clearing paused: paint did not set it while paused, so run()
     * would otherwise never update again.
     */
    public final void resume() {
        this.needsRepaint = true;
        this.paused = false;
    }

    /**
     * The platform calls this when the canvas leaves the screen. After the first frame it pauses
     * both the midlet flag and the loop.
     */
    public final void hideNotify() {
        if (!this.firstFrame) {
            this.midlet.paused = true;
            this.paused = true;
        }

    }

    /**
     * The platform calls this when the canvas is shown again; it resumes only if a frame has
     * already been drawn.
     */
    public final void showNotify() {
        if (!this.firstFrame) {
            this.midlet.paused = false;
            this.resume();
        }

    }

    /**
     * Runs the soft-key command for a screen matched by reference; a null or unknown screen does
     * nothing.
     */
    private void handleCommand(PageOpener screen) {
        if (screen == this.gameScreen) {
            // gameScreen acts like a fire press.
            GameConfig.pending = true;
        } else if (screen == this.backScreen) {
            System.out.println("Back");
            // When textRenderer.levelCount is 2, row 3 is selected first, and when it is 3, row 2;
            // states 4 and 5 keep their index. The fire flag is then raised so the next menu
            // update acts on it.
            if (GameConfig.textRenderer.levelCount != 4 && GameConfig.textRenderer.levelCount != 5) {
                if (GameConfig.textRenderer.levelCount == 2) {
                    GameConfig.textRenderer.menuIndex = 3;
                } else if (GameConfig.textRenderer.levelCount == 3) {
                    GameConfig.textRenderer.menuIndex = 2;
                }
            }

            GameConfig.pending = true;
        } else {
            if (screen == this.pauseScreen) {
                // Swaps the right soft key to resumeScreen. With first=mainMenuScreen and
                // second=pauseScreen, the pop leaves stackSize 1, so the push fills the second
                // slot again.
                this.popScreen(this.pauseScreen);
                this.pushScreen(this.resumeScreen);

                try {
                    this.paused = true;
                } catch (Exception e) {
                }
            } else if (screen == this.resumeScreen) {
                this.popScreen(this.resumeScreen);
                this.pushScreen(this.pauseScreen);

                try {
                    this.resume();
                } catch (Exception e) {
                }
            } else if (screen == this.mainMenuScreen) {
                // Pops all three gameplay soft keys and pushes gameScreen. It then puts
                // textRenderer in title state 1 with entry 0 selected and loaded set, so entry 0
                // later returns to this game.
                this.popScreen(this.mainMenuScreen);
                this.popScreen(this.pauseScreen);
                this.popScreen(this.resumeScreen);
                this.pushScreen(this.gameScreen);
                GameConfig.textRenderer.menuIndex = 0;
                GameConfig.textRenderer.selectedLevel = 0;
                GameConfig.textRenderer.levelCount = 1;
                GameConfig.textRenderer.loaded = true;
                GameConfig.keyState = 0;
                // A paused game must be resumed here, because paint and updates stay frozen while
                // paused.
                if (this.paused) {
                    try {
                        this.resume();
                    } catch (Exception e) {
                    }
                }
            }

        }
    }
}
