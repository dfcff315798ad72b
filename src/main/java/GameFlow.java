/*
 * Drives a level from loading to completion and draws the in-game HUD. The constructor registers
 * the instance as GameConfig.game, loads object scripts and objects, and reads the text table.
 * advanceLoadStage is then called repeatedly, one loading step per call, until the level script's
 * first pass runs and play starts. nextLevel and resetGame move on to the next level or back to
 * the title. applyBonus, drawHud and updateActorState share bonusCount, powerLevel,
 * PlayerController state and player sprite [0][0].
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game flow: staged level loading, level progression, HUD drawing and bonuses.
public final class GameFlow {
    public GameFlow() {
        GameConfig.game = this;
        GameConfig.menu.loadObjectScripts();
        GameConfig.spriteManager.loadObjects();
        GameConfig.tick = 0;
        stage = 0;
        try {
            int unusedIndex = 0;
            DataInputStream stream = new DataInputStream(
                    getClass().getResourceAsStream("/sets/text.ame"));
            try {
                // Reads 50 strings into the even slots 0, 2, ..., 98; if the resource is missing
                // or ends early, the exception is swallowed and the remaining slots stay null.
                for (int slot = 0; slot < 100; slot++, slot++)
                    texts[slot] = stream.readUTF();
            } finally {
                stream.close();
            }
        } catch (Exception e)
        {
        }
    }

    /**
     * Performs the step for the next stage and returns its share of progress: stages 1 to 6 return
     * 5, 40, 10, 15, 25 and 5, which sum to 100, and later calls return 0. Each step depends on
     * the earlier ones, so stage must be 0 when a level begins, as the constructor and nextLevel
     * ensure.
     */
    public final int advanceLoadStage(int level) {
        stage++;
        if (stage == 1) {
            GameConfig.spriteManager.clearAll();
            return 5;
        }
        if (stage == 2) {
            SpriteBank bank = GameConfig.spriteManager.pool;
            int selector = level;
            SpriteBank view = bank;
            // The level picks one bit from bitMasks. Levels 0..7 test it against each set's cols
            // and higher levels against rows, so level 3 gives mask 8 and wants every set whose
            // cols has bit 8.
            bank.mask = view.bitMasks[selector];
            {
                view.colIndex = 0;
                while (view.colIndex < GameConfig.maxItems) {
                    view.wanted[view.colIndex] = false;
                    view.colIndex++;
                }
                view.colIndex = 0;
                while (view.colIndex < GameConfig.maxSets) {
                    if (GameConfig.spriteManager.sets[view.colIndex] == null) {
                        view.colIndex++;
                        continue;
                    }
                    if (selector > 7)
                        view.bits = GameConfig.spriteManager.sets[view.colIndex].rows & view.mask;
                    else
                        view.bits = GameConfig.spriteManager.sets[view.colIndex].cols & view.mask;
                    if (view.bits == view.mask)
                        view.wanted[GameConfig.spriteManager.sets[view.colIndex].frameSetIndex] = true;
                    view.colIndex++;
                }
                view.colIndex = 0;
                // Wanted categories not yet loaded get frames /chars/img<category>a<frame>.png for
                // frames 0-15. Loaded categories no longer wanted drop their images, so afterwards
                // loaded matches wanted.
                while (view.colIndex < GameConfig.maxItems) {
                    if (view.wanted[view.colIndex]) {
                        if (!view.loaded[view.colIndex]) {
                            view.rowIndex = 0;
                            while (view.rowIndex < 16) {
                                view.frames[view.colIndex][view.rowIndex]
                                        .load((new StringBuffer()).append("/chars/img").append(view.colIndex)
                                                .append("a").append(view.rowIndex)
                                                .append(".png").toString());
                                view.rowIndex++;
                            }
                            view.loaded[view.colIndex] = true;
                        }
                        view.colIndex++;
                        continue;
                    }
                    if (view.loaded[view.colIndex]) {
                        view.rowIndex = 0;
                        while (view.rowIndex < 16) {
                            view.frames[view.colIndex][view.rowIndex].image = null;
                            view.rowIndex++;
                        }
                        view.loaded[view.colIndex] = false;
                        System.gc();
                    }
                    view.colIndex++;
                }
            }
            System.gc();
            return 40;
        }
        if (stage == 3) {
            ScriptManager menu = GameConfig.menu;
            String name = (new StringBuffer()).append("level").append(level).append(".ame").toString();
            ScriptManager manager = menu;
            menu.mainScript.load((new StringBuffer()).append("/scripts/").append(name).toString());
            return 10;
        }
        if (stage == 4) {
            GameConfig.camera.loadMap((new StringBuffer()).append("level").append(level).append(".map").toString());
            return 15;
        }
        if (stage == 5) {
            GameConfig.input.load((new StringBuffer()).append("adder").append(level).append(".ame").toString());
            return 25;
        }
        // From stage 6 on, each call sets GameConfig.scrolling. The block below runs once per
        // setting of GameConfig.pending, since it clears pending: it runs the level script's first
        // pass, updates the camera, resets control state, calls hud.respawn, and clears bonusCount
        // when lastKey is 0.
        if (stage > 5) {
            GameConfig.scrolling = true;
            if (GameConfig.pending) {
                GameConfig.pending = false;
                GameConfig.scrolling = false;
                System.gc();
                GameConfig.menu.mainScript.runScript(GameConfig.camera.renderer, TileMap.camera);
                TileMap.camera.update();
                PlayerController.fastMode = false;
                GameConfig.wrapEnabled = false;
                GameConfig.keyState = 1;
                GameConfig.frameCounter = 0;
                GameConfig.hud.respawn(false);
                byte key = GameConfig.lastKey;
                GameFlow flow = this;
                if (key == 0)
                    flow.bonusCount = 0;
                GameConfig.menuIndex = 5;
            }
            if (stage == 6)
                return 5;
        }
        return 0;
    }

    public static void markReady() {
        GameConfig.inGame = true;
    }

    // No life left: back to the title, as after the last level
    public static void gameOver() {
        resetGame();
    }

    /**
     * Resets stage and tick for a fresh advanceLoadStage sequence and advances GameConfig.lastKey.
     * When lastKey reaches GameConfig.level, the game is marked completed and resetGame returns to
     * the title.
     */
    public final void nextLevel() {
        GameConfig.wrapEnabled = true;
        GameConfig.tick = 0;
        stage = 0;
        GameConfig.lastKey++;
        GameConfig.inGame = false;
        if (GameConfig.lastKey == GameConfig.level) {
            completedTicks = 0;
            gameCompleted = true;
            resetGame();
        }
    }

    /**
     * Stops the three game tracks, starts the title track and clears the run flags. The title
     * image loads only while it is null, and a failed load leaves it null so the next call
     * retries.
     */
    public static void resetGame() {
        GameConfig.sound.stop(GameConfig.sound.introSound);
        GameConfig.sound.stop(GameConfig.sound.gameSound);
        GameConfig.sound.stop(GameConfig.sound.endSound);
        GameConfig.sound.play(GameConfig.sound.titleSound);
        GameConfig.lastKey = 0;
        GameConfig.wrapEnabled = false;
        GameConfig.keyState = 0;
        GameConfig.muted = false;
        GameConfig.debug = false;
        GameConfig.fading = false;
        GameConfig.dirty = false;
        GameConfig.pending = false;
        if (GameConfig.textRenderer.titleImage == null) {
            try {
                GameConfig.textRenderer.titleImage = Image.createImage((new StringBuffer()).append("/title/title.png").toString());
            } catch (IOException e1)
            {
            }
        }
    }

    public static void applyBackgroundColor(Graphics graphics) {
        graphics.setColor(GameConfig.colorWhite);
    }

    /**
     * Anchor 20 is TOP|LEFT and 17 is TOP|HCENTER in MIDP; the icons are frame 0 of categories 12,
     * 9 and 11 in the sprite pool.
     */
    public final void drawHud(Graphics graphics) {
        graphics.drawImage(GameConfig.spriteManager.pool.frames[12][0].image, 2, 2, 20);
        graphics.setColor(0);
        graphics.fillRect(16, 8, 18, 3);
        graphics.setColor(GameConfig.colorGreen);
        // (category << 4) / 8 is category*2 pixels, so category 8, which bonus kind 8 restores,
        // draws 16 pixels inside the 18-wide black box.
        barWidth = (GameConfig.spriteManager.sprites[0][0].category << 4) / 8;
        graphics.fillRect(17, 9, barWidth, 1);
        graphics.setColor(GameConfig.colorWhite);
        graphics.drawImage(GameConfig.spriteManager.pool.frames[9][0].image, 42, 2, 20);
        graphics.drawString((new StringBuffer()).append("x").append(bonusCount).toString(), 54, 0, 20);
        nextLevelMark = 0;
        // The level counter shows lastKey + 1 once powerLevel reaches the next zone's start in
        // PlayerController.zoneStart.
        if (powerLevel >= PlayerController.zoneStart[GameConfig.lastKey + 1])
            nextLevelMark = 1;
        graphics.drawImage(GameConfig.spriteManager.pool.frames[11][0].image, 82, 2, 20);
        graphics.drawString((new StringBuffer()).append("x").append(GameConfig.lastKey + nextLevelMark).toString(), 94, 0, 20);
        // spare drops by one on each HUD draw, so the 90 set by bonus kind 4 shows the message for
        // 90 draws.
        if (PlayerController.spare > 0) {
            PlayerController.spare--;
            graphics.setColor(GameConfig.colorWhite);
            graphics.drawString("Extra Power!", GameConfig.screenWidth / 2, 24, 17);
        }
    }

    /**
     * Only kinds 18 and 27 change: to the right of the player they take angle 96, otherwise angle
     * 32. Kind 18 switches between animIndex 1 (frame 3) and 0 (frame 0), restarting the frame
     * only when animIndex changes. Kind 27 keeps animIndex 4 (frame 1 right, 0 left), turns
     * animIndex 2 or 3 into 3 with frame 7 on the right or 2 with frame 6 on the left, and
     * otherwise behaves like kind 18 with frame 4.
     */
    public static void updateActorState(Sprite sprite) {
        label0:
        {
            label2:
            {
                label3:
                {
                    if (sprite.kind == 18) {
                        if (sprite.position[0] <= GameConfig.spriteManager.sprites[0][0].position[0])
                            break label0;
                        if (sprite.animIndex != 1) {
                            sprite.frame = 3;
                            sprite.animIndex = 1;
                        }
                        sprite.angle = 96;
                    } else if (sprite.kind == 27) {
                        if (sprite.position[0] <= GameConfig.spriteManager.sprites[0][0].position[0])
                            break label2;
                        if (sprite.animIndex == 2 || sprite.animIndex == 3)
                            break label3;
                        if (sprite.animIndex == 4) {
                            sprite.frame = 1;
                            sprite.animIndex = 4;
                        } else if (sprite.animIndex != 1) {
                            sprite.frame = 4;
                            sprite.animIndex = 1;
                        }
                        sprite.angle = 96;
                    }
                    return;
                }
                sprite.frame = 7;
                sprite.animIndex = 3;
                sprite.angle = 96;
                return;
            }
            if (sprite.animIndex == 2 || sprite.animIndex == 3) {
                sprite.frame = 6;
                sprite.animIndex = 2;
                sprite.angle = 32;
                return;
            }
            if (sprite.animIndex == 4) {
                sprite.frame = 0;
                sprite.animIndex = 4;
            } else if (sprite.animIndex != 0) {
                sprite.frame = 0;
                sprite.animIndex = 0;
            }
            sprite.angle = 32;
            return;
        }
        if (sprite.animIndex != 0) {
            sprite.frame = 0;
            sprite.animIndex = 0;
        }
        sprite.angle = 32;
    }

    public static void onSignal(int signal) {
        if (signal == 0)
            GameConfig.inGame = true;
    }

    public static void resetPlayerHealth() {
        GameConfig.spriteManager.sprites[0][0].state = 0;
    }

    /**
     * Kind 6 adds a bonus, 5 and 7 raise powerLevel, 4 starts fast mode with a spare of 90, and 8
     * sets the player's category to 8; other kinds do nothing.
     */
    public final void applyBonus(int kind) {
        if (kind == 6)
            bonusCount++;
        if (kind == 5 || kind == 7)
            powerLevel++;
        if (kind == 4) {
            PlayerController.fastMode = true;
            PlayerController.spare = 90;
        }
        if (kind == 8)
            GameConfig.spriteManager.sprites[0][0].category = 8;
    }

    /**
     * Only the fifth spawnEffect argument depends on facing: 32 when facing is 0, otherwise 96.
     */
    public static void setViewport() {
        if (PlayerController.facing == 0) {
            GameConfig.spriteManager.spawnEffect(1, 2, 0, 0, 32, 127);
            return;
        } else {
            GameConfig.spriteManager.spawnEffect(1, 2, 0, 0, 96, 127);
            return;
        }
    }

    int stage = 0;
    static boolean gameCompleted = false;
    static int completedTicks = 0;
    private String texts[] = new String[100];
    /**
     * Set once, when the class is first used, from the zone start of the level current at that
     * moment; applyBonus raises it.
     */
    static int powerLevel = PlayerController.zoneStart[GameConfig.lastKey];
    private int barWidth;
    int bonusCount;
    private int nextLevelMark;
}
