/*
 * Runs one game object: a sprite whose position is kept in sixteenths of a pixel relative to the
 * view centre. Each frame, update steps a two-byte script from GameConfig.menu.objectScripts,
 * advances the animation, and fires triggers that spawn other sprites through
 * GameConfig.spriteManager. It then moves the sprite with tile collision, view compensation and
 * parent attachment. init readies a pooled instance and must run before update or paint, since it
 * loads the set data, resets the script stack and sets state to 1; a trigger firing calls init on
 * another free sprite, so one sprite's update can activate others. The static fields are scratch
 * values shared by every instance and are written and read within a single call, so these methods
 * assume calls that do not overlap.
 */
import javax.microedition.lcdui.Graphics;

final class Sprite {

    /**
     * 0 marks the sprite inactive and init sets it to 1. Script opcode 11, an ended kind 3
     * animation, a lost parent, a tile of class 1 or leaving the view set it back to 0.
     */
    byte state;
    byte kind;
    /**
     * Value of GameConfig.timer at init, which then counts up, so each spawn gets a new number;
     * attached children compare it with parentSerial to notice that their parent's slot was
     * reused.
     */
    int serial;
    byte sheet;
    /**
     * x and y in sixteenths of a pixel, relative to the view centre: init shifts its pixel
     * arguments left by 4, and paint divides by 16 and adds half the view size.
     */
    int[] position;
    /**
     * Movement direction, kept in 0..127 by adding 128 whenever it goes negative; it indexes
     * DirectionTable.rotTable in (x, y) pairs. angle uses the same range and drives turning frames
     * and aimed spawns.
     */
    byte heading;
    byte angle;
    int speed;
    byte animIndex;
    byte frame;
    private byte frameTimer;
    private boolean animDone;
    /**
     * One entry per trigger slot, GameConfig.gridWidth of them: triggerFlags holds 1 when the slot
     * may fire, and triggerCounters counts calls toward the slot's count for timed events.
     */
    byte[] triggerFlags;
    private byte[] triggerCounters;
    byte category;
    /**
     * 1 when the sprite follows the sprite at spriteManager.sprites[parentRow][parentCol];
     * parentOffset holds that parent's position as last read, and parentSerial holds the parent's
     * serial at init.
     */
    private byte attached;
    private byte parentRow;
    byte parentCol;
    int parentSerial;
    private int[] parentOffset;
    private byte solid;
    private byte clampToView;
    private int[] viewOffset;
    private int scriptIndex;
    ScriptStack script;
    /**
     * Mirror bits for movement: 1 or 3 negates the x step, 2 or 3 negates the y step. Opcode 25
     * folds them back into heading and sets 0.
     */
    int moveDir;
    /**
     * Width and height of the set's first frame, used as the margin when testing whether the
     * sprite has left the view.
     */
    private short hitW;
    private short hitH;
    /**
     * Static scratch values shared by all sprites; each is set and then read within one call, so
     * their values carry no meaning between calls.
     */
    private static int tileMask;
    private static int bumpState;
    private static int bumpStateY;
    /**
     * Position before this update's move, used to undo the move on an axis that hits a tile of
     * class 2.
     */
    private static int[] savedPos = new int[2];
    private static int triggerIndex;
    private static int tileType;
    private static int targetDefIndex;
    private static int matchBits;
    private static int flagBits;
    private static int maskTemp;
    private static int targetTypeId;
    private static int collisionResult;
    private static Sprite hitSprite;
    private static byte frameArg;
    private static byte drawPos;
    private static int mirror;
    private static int animKind;
    private static int screenTileX;
    private static int screenTileY;
    private static int tileY;
    private static int tileX;
    private static int tileIdxX;
    private static int tileInfo;
    private static int tileIdxY;
    private static int triggerCount;
    private static int savedX;
    private static int hitResult;
    private static int offsetY;
    private byte drawRow;
    private byte drawCol;
    private int[] drawOffset;

    /**
     * Builds an inactive pool entry; init must run before the sprite is updated or drawn.
     */
    public Sprite() {
        animDone = false;
        // Sized to GameConfig.gridWidth because fireTriggers and init walk that many trigger slots
        // of the set, so each set needs at least that many triggers.
        triggerFlags = new byte[GameConfig.gridWidth];
        triggerCounters = new byte[GameConfig.gridWidth];
        script = new ScriptStack();
        position = new int[2];
        parentOffset = new int[2];
        viewOffset = new int[2];
        drawOffset = new int[2];
        state = 0;
    }

    /**
     * Tests the tile class just below the sprite and, on a hit, lifts the sprite toward the band
     * above; returns true whenever the probe gives anything other than class 0.
     */
    public final boolean isBlocked() {
        savedX = position[1];
        // 224 sixteenths is 14 pixels: the probe point lies 14 pixels below the sprite, and
        // position[1] is restored right after, so only the lookup sees the shift.
        position[1] += 224;
        hitResult = getTileClass();
        position[1] = savedX;
        // Row within a 16-pixel band at the probe point, summing the camera position over 16, the
        // sprite's pixel y, the 14-pixel probe and half the screen height.
        offsetY = ((TileMap.camera.position[1] >> 4) + (position[1] >> 4) + 14 + (GameConfig.screenHeight >> 1)) % 16;
        // Unless PlayerController.wasCrouched is set, a hit moves the sprite up by offsetY - 1
        // pixels: with offsetY 5 it rises 4 pixels, which is 64 sixteenths.
        if (hitResult != 0 && !PlayerController.wasCrouched)
            position[1] -= (offsetY - 1) << 4;
        if (hitResult == 0)
            return false;
        else
            return true;
    }

    /**
     * Classifies the quarter tile under the sprite's centre. It returns 0 when the tile's info has
     * no bit for that quarter, 1 when it has one and the info is below 16, and 2 when it has one
     * and the info is 16 or more.
     */
    private int getTileClass() {
        Sprite self = this;
        screenTileX = TileMap.camera.position[0] / 16;
        screenTileY = TileMap.camera.position[1] / 16;
        tileMask = 0;
        if (screenTileX < 0)
            screenTileX = 0;
        if (screenTileY < 0)
            screenTileY = 0;
        // Each sum divided by 16 is the sprite's pixel offset from the view's top-left corner plus
        // the camera position over 16, with that camera part clamped at 0 above.
        tileY = (self.position[1] + (TileMap.pixelHeight << 3) + (screenTileY << 4)) / 16;
        tileX = (self.position[0] + (TileMap.pixelWidth << 3) + (screenTileX << 4)) / 16;
        // The bit test with tileSize - 1 takes the pixel within its tile, which holds only when
        // tileSize is a power of two; dividing by half a tile gives 0 for the left or top half and
        // 1 for the right or bottom half.
        tileIdxX = (tileX & TileMap.tileSize - 1) / (TileMap.tileSize / 2);
        tileIdxY = (tileY & TileMap.tileSize - 1) / (TileMap.tileSize / 2);
        // Quarter index 0 to 3 (left-top, right-top, left-bottom, right-bottom), which the chain
        // below turns into the single bit 1 << index; index 3, for example, becomes mask 8.
        tileMask = tileIdxX + (tileIdxY << 1);
        if (tileMask == 0)
            tileMask = 1;
        else if (tileMask == 1)
            tileMask = 2;
        else if (tileMask == 2)
            tileMask = 4;
        else if (tileMask == 3)
            tileMask = 8;
        // Tile id from GameConfig.camera.tiles, with points outside the map read as tile 0, whose
        // info then decides the result.
        tileType = tileY / TileMap.tileSize >= 0 && tileX / TileMap.tileSize >= 0 ? (tileY / TileMap.tileSize < TileMap.mapHeight && tileX / TileMap.tileSize < TileMap.mapWidth ? (int) GameConfig.camera.tiles[tileY / TileMap.tileSize][tileX / TileMap.tileSize] : 0) : 0;
        tileInfo = GameConfig.camera.tileInfo[tileType];
        matchBits = tileInfo & tileMask;
        // Example: info 5 (bits 1 and 4) gives class 1 with mask 1 and class 0 with mask 2; info
        // 19 with mask 1 gives class 2.
        if (matchBits == 0)
            return 0;
        if (matchBits != 0 && tileInfo < 16)
            return 1;
        else
            return 2;
    }

    /**
     * With i at 0 it moves both axes, with 1 only x and with 2 only y. Each step is rotTable times
     * speed divided by 16, truncated toward zero. It then sets state to 0 if the set's shape says
     * the sprite has left the view on a checked axis.
     */
    private void moveAxis(int i) {
        if (heading < 0)
            heading += 128;
        if (angle < 0)
            angle += 128;
        if (i == 0) {
            // Example: a rotTable value of 16 at speed 3 adds 3 sixteenths; with moveDir 1 it
            // subtracts 3.
            if (moveDir == 1 || moveDir == 3)
                position[0] -= DirectionTable.rotTable[heading << 1] * speed / 16;
            else
                position[0] += DirectionTable.rotTable[heading << 1] * speed / 16;
            if (moveDir == 2 || moveDir == 3)
                position[1] -= DirectionTable.rotTable[(heading << 1) + 1] * speed / 16;
            else
                position[1] += DirectionTable.rotTable[(heading << 1) + 1] * speed / 16;
            // Shape picks the culling: 1 and 2 test both axes, 5 and 6 only x, 3 and 4 only y. The
            // margin is frame size plus 8 pixels for shapes 1, 3 and 5, and plus 22 for 2, 4 and
            // 6. Other shapes are not culled in this branch.
            if (GameConfig.spriteManager.sets[kind].shape == 1) {
                // Example: a view 176 pixels wide with hitW 16 puts the limit at -88, so the
                // sprite is dropped once x / 16 + 24 < -88, that is below pixel -112.
                if (position[0] / 16 + (hitW + 8) < -TileMap.pixelWidth / 2) {
                    state = 0;
                    return;
                }
                if (position[0] / 16 - (hitW + 8) > TileMap.pixelWidth / 2) {
                    state = 0;
                    return;
                }
                if (position[1] / 16 + (hitH + 8) < -TileMap.pixelHeight / 2) {
                    state = 0;
                    return;
                }
                if (position[1] / 16 - (hitH + 8) > TileMap.pixelHeight / 2) {
                    state = 0;
                    return;
                }
            } else if (GameConfig.spriteManager.sets[kind].shape == 2) {
                if (position[0] / 16 + (hitW + 22) < -TileMap.pixelWidth / 2) {
                    state = 0;
                    return;
                }
                if (position[0] / 16 - (hitW + 22) > TileMap.pixelWidth / 2) {
                    state = 0;
                    return;
                }
                if (position[1] / 16 + (hitH + 22) < -TileMap.pixelHeight / 2) {
                    state = 0;
                    return;
                }
                if (position[1] / 16 - (hitH + 22) > TileMap.pixelHeight / 2) {
                    state = 0;
                    return;
                }
            } else if (GameConfig.spriteManager.sets[kind].shape == 5) {
                if (position[0] / 16 + (hitW + 8) < -TileMap.pixelWidth / 2) {
                    state = 0;
                    return;
                }
                if (position[0] / 16 - (hitW + 8) > TileMap.pixelWidth / 2) {
                    state = 0;
                    return;
                }
            } else if (GameConfig.spriteManager.sets[kind].shape == 6) {
                if (position[0] / 16 + (hitW + 22) < -TileMap.pixelWidth / 2) {
                    state = 0;
                    return;
                }
                if (position[0] / 16 - (hitW + 22) > TileMap.pixelWidth / 2) {
                    state = 0;
                    return;
                }
            } else if (GameConfig.spriteManager.sets[kind].shape == 3) {
                if (position[1] / 16 + (hitH + 8) < -TileMap.pixelHeight / 2) {
                    state = 0;
                    return;
                }
                if (position[1] / 16 - (hitH + 8) > TileMap.pixelHeight / 2) {
                    state = 0;
                    return;
                }
            } else if (GameConfig.spriteManager.sets[kind].shape == 4) {
                if (position[1] / 16 + (hitH + 22) < -TileMap.pixelHeight / 2) {
                    state = 0;
                    return;
                }
                if (position[1] / 16 - (hitH + 22) > TileMap.pixelHeight / 2) {
                    state = 0;
                    return;
                }
            }
        } else {
            // Single-axis step: i - 1 selects x or y, and moveDir equal to i or 3 mirrors that
            // axis, the same flips the full move uses.
            if (moveDir == i || moveDir == 3)
                position[i - 1] -= DirectionTable.rotTable[(heading << 1) + (i - 1)] * speed / 16;
            else
                position[i - 1] += DirectionTable.rotTable[(heading << 1) + (i - 1)] * speed / 16;
            // Only shapes 1 and 2 are culled on a single-axis step, with the same margins as the
            // full move.
            int hitSize = i == 1 ? hitW : hitH;
            int viewSize = i == 1 ? TileMap.pixelWidth : TileMap.pixelHeight;
            if (GameConfig.spriteManager.sets[kind].shape == 1) {
                if (position[i - 1] / 16 + (hitSize + 8) < -viewSize / 2) {
                    state = 0;
                    return;
                }
                if (position[i - 1] / 16 - (hitSize + 8) > viewSize / 2) {
                    state = 0;
                    return;
                }
            } else if (GameConfig.spriteManager.sets[kind].shape == 2) {
                if (position[i - 1] / 16 + (hitSize + 22) < -viewSize / 2) {
                    state = 0;
                    return;
                }
                if (position[i - 1] / 16 - (hitSize + 22) > viewSize / 2)
                    state = 0;
            }
        }
    }

    /**
     * Fires every enabled trigger slot whose event equals i. Events 1 and 2 are timed and fire
     * when the slot's counter reaches its count; any other event fires on every matching call. A
     * firing takes a free sprite from the manager and calls init on it with a position, direction
     * and parent built from the trigger's data and flag bits.
     */
    public final void fireTriggers(int i) {
        for (int j = 0; j < GameConfig.gridWidth; j++) {
            matchBits = GameConfig.spriteManager.sets[kind].triggers[j].event;
            if (matchBits == i && triggerFlags[j] == 1) {
                triggerCount = GameConfig.spriteManager.sets[kind].triggers[j].count;
                flagBits = GameConfig.spriteManager.sets[kind].triggers[j].flags & 2;
                // Flag bit 2 scales the count by GameConfig.mode: mode 1 halves it (7 becomes 3)
                // and mode 2 doubles it (7 becomes 14).
                if (flagBits == 2)
                    if (GameConfig.mode == 1)
                        triggerCount = GameConfig.spriteManager.sets[kind].triggers[j].count / 2;
                    else if (GameConfig.mode == 2)
                        triggerCount = GameConfig.spriteManager.sets[kind].triggers[j].count << 1;
                triggerCounters[j]++;
                // Timed counters reset when they fire, so a count of 4 fires on every fourth call,
                // while a count of 0 or 1 fires on every call.
                if (triggerCounters[j] >= triggerCount || i != 1 && i != 2) {
                    triggerCounters[j] = 0;
                    // Event 6 is one-shot: the slot disables itself after firing and stays off
                    // until opcode 12 or a new init enables it.
                    if (matchBits == 6)
                        triggerFlags[j] = 0;
                    targetDefIndex = GameConfig.spriteManager.sets[kind].triggers[j].targetDef;
                    targetTypeId = GameConfig.spriteManager.sets[targetDefIndex].typeId;
                    // If no free sprite exists the spawn is skipped, but the counter has already
                    // been reset, so a timed trigger waits a full count before it tries again.
                    hitSprite = GameConfig.spriteManager.findFreeSprite(targetTypeId, sheet);
                    if (hitSprite != null) {
                        drawOffset[0] = GameConfig.spriteManager.sets[kind].triggers[j].offset[0];
                        drawOffset[1] = GameConfig.spriteManager.sets[kind].triggers[j].offset[1];
                        frameArg = GameConfig.spriteManager.getLastSlot();
                        drawPos = GameConfig.spriteManager.sets[kind].triggers[j].drawOffset;
                        flagBits = GameConfig.spriteManager.sets[kind].triggers[j].flags;
                        maskTemp = flagBits & 8;
                        // Flag bit 8 aims relative to angle. When the current animation is of kind
                        // 5, the direction is rebuilt from the shown frame instead.
                        // DirectionTable.computeVelocity then takes offset[1] and that direction
                        // plus offset[0], and its results in DirectionTable.angleOut replace the
                        // spawn offset.
                        if (maskTemp == 8) {
                            if (GameConfig.spriteManager.sets[kind].animKinds[animIndex] == 5) {
                                // Example: turnBase 0, turnScale 16, animStart 10 and frame 12 add
                                // 32 to drawPos.
                                drawPos += GameConfig.spriteManager.sets[kind].turnBase[animIndex] + (frame - GameConfig.spriteManager.sets[kind].animStart[animIndex]) * GameConfig.spriteManager.sets[kind].turnScale[animIndex];
                                DirectionTable.computeVelocity(GameConfig.spriteManager.sets[kind].triggers[j].offset[1], drawPos + GameConfig.spriteManager.sets[kind].triggers[j].offset[0]);
                                drawOffset[0] = DirectionTable.angleOut[0];
                                drawOffset[1] = DirectionTable.angleOut[1];
                            } else {
                                drawPos += angle;
                            }
                        } else {
                            // Without bit 8 the spawn direction is the trigger's drawOffset plus
                            // heading. The byte sum can wrap: 100 + 60 gives -96, which the
                            // spawned sprite later normalizes to 32.
                            drawPos += heading;
                        }
                        maskTemp = flagBits & 0x10;
                        // Bit 0x10 replaces the direction with DirectionTable.computeDirection of
                        // sprite [0][0]'s position and this sprite's position, plus drawOffset.
                        if (maskTemp == 16) {
                            collisionResult = DirectionTable.computeDirection(GameConfig.spriteManager.sprites[0][0].position[0], GameConfig.spriteManager.sprites[0][0].position[1], position[0], position[1]);
                            drawPos = (byte) collisionResult;
                            drawPos += GameConfig.spriteManager.sets[kind].triggers[j].drawOffset;
                        }
                        mirror = 0;
                        maskTemp = flagBits & 0x40;
                        // Bit 0x40 spawns the sprite with moveDir 1, which mirrors its x steps.
                        if (maskTemp == 64)
                            mirror = 1;
                        drawRow = GameConfig.spriteManager.sets[kind].typeId;
                        drawCol = sheet;
                        maskTemp = flagBits & 4;
                        // The spawned sprite's parent is normally the slot given by this set's
                        // typeId and this sprite's sheet; bit 4 passes on this sprite's own parent
                        // instead. init uses a parent only when the spawned set's attachFlag is 1.
                        if (maskTemp == 4) {
                            drawRow = parentRow;
                            drawCol = parentCol;
                        }
                        // Arguments map by position in init: drawPos becomes both heading and
                        // angle, spawnType the speed, targetDef the set index, spawnParam the
                        // script index, mirror the moveDir, drawRow and drawCol the parent, and
                        // frameArg the sheet. The pixel position is this sprite's position over 16
                        // plus the offset.
                        hitSprite.init(position[0] / 16 + drawOffset[0], position[1] / 16 + drawOffset[1], drawPos, drawPos, GameConfig.spriteManager.sets[kind].triggers[j].spawnType, GameConfig.spriteManager.sets[kind].triggers[j].targetDef, GameConfig.spriteManager.sets[kind].triggers[j].spawnParam, mirror, drawRow, drawCol, frameArg);
                    }
                }
            }
        }

    }

    /**
     * Starts the animation at its first frame and clears animDone, so a kind 4 animation plays
     * forward again.
     */
    public final void setAnimation(byte index) {
        animDone = false;
        animIndex = index;
        frameTimer = 0;
        frame = GameConfig.spriteManager.sets[kind].animStart[index];
    }

    /**
     * Runs in a fixed order: script, direction wrap, animation, triggers for events 1, 2 and 6,
     * parent check, movement with collision, view compensation, then re-adding the parent's
     * position. The parent steps bracket the move, so both scripted and computed movement happen
     * relative to the parent.
     */
    public final void update() {
        Script current = GameConfig.menu.objectScripts[scriptIndex];
        {
            Sprite self = this;
            Script cmd = current;
            // The script resumes at the return position on top of this sprite's ScriptStack. It
            // runs two-byte instructions (opcode, operand) until it reaches the end, a waiting
            // block ends the frame, or a block opens after a finished count block.
            if (cmd.loaded) {
                // A resume point equal to the script length means the script has finished for this
                // sprite.
                if (self.script.returnPos[self.script.top] != cmd.length) {
                    cmd.unusedFlag = false;
                    int pos = self.script.returnPos[self.script.top];
                    cmd.actor = self;
                    while (pos != cmd.length) {
                        cmd.opcode = cmd.data[pos];
                        cmd.operand = cmd.data[pos + 1];
                        // Opcodes 0 to 4 and 26 open blocks and fall through to the push below; 99
                        // closes the top block; every other opcode acts at once and moves the
                        // pointer on by 2.
                        if (cmd.opcode != 0 && cmd.opcode != 1 && cmd.opcode != 2 && cmd.opcode != 3 && cmd.opcode != 4 && cmd.opcode != 26) {
                            if (cmd.opcode == 99) {
                                // closes the innermost open block: repeat it, pop it or stop here
                                if (self.script.types[self.script.top] != 0) {
                                    // Type 26 repeats its body operand times within the same
                                    // frame; with operand 3 it jumps back twice and pops on the
                                    // third 99.
                                    if (self.script.types[self.script.top] == 26) {
                                        self.script.counts[self.script.top]--;
                                        if (self.script.counts[self.script.top] <= 0) {
                                            pos += 2;
                                            self.script.top--;
                                        } else {
                                            pos = self.script.returnPos[self.script.top];
                                        }
                                    } else if (self.script.types[self.script.top] == 22) {
                                        pos += 2;
                                        self.script.top--;
                                    } else if (self.script.types[self.script.top] == 1) {
                                        // Type 1 waits on cmd.checkCondition with the stored
                                        // operand. Until the condition holds, the frame ends here
                                        // and the next update resumes at the block's start, so the
                                        // body runs once per frame.
                                        if (cmd.checkCondition(self.script.counts[self.script.top])) {
                                            pos += 2;
                                            self.script.top--;
                                        } else {
                                            break;
                                        }
                                    } else if (self.script.types[self.script.top] == 4) {
                                        // Type 4 waits on a global flag chosen by the operand (5
                                        // needsRedraw, 6 loaded, 7 touchMode), the same ids that
                                        // opcodes 12 and 13 set and clear; any other id never
                                        // passes.
                                        boolean flag = false;
                                        int flagId;
                                        if ((flagId = self.script.counts[self.script.top]) == 5)
                                            flag = GameConfig.needsRedraw;
                                        else if (flagId == 6)
                                            flag = GameConfig.loaded;
                                        else if (flagId == 7)
                                            flag = GameConfig.touchMode;
                                        if (flag) {
                                            pos += 2;
                                            self.script.top--;
                                        } else {
                                            break;
                                        }
                                    } else if (self.script.types[self.script.top] == 2 || self.script.types[self.script.top] == 3) {
                                        // Types 2 and 3 run their body once per frame for operand
                                        // frames: with operand 3, the first two 99s end the frame
                                        // and the third pops the block.
                                        self.script.counts[self.script.top]--;
                                        if (self.script.counts[self.script.top] <= 0) {
                                            pos += 2;
                                            self.script.top--;
                                            // unusedFlag stops the interpreter right after it
                                            // pushes the next block, so a block that follows a
                                            // finished count block starts on the next frame.
                                            cmd.unusedFlag = true;
                                        } else {
                                            break;
                                        }
                                    }
                                } else {
                                    // A block of type 0 never pops: its 99 ends the frame, and the
                                    // next update resumes at its start.
                                    break;
                                }
                                // continue skips the pos += 2 below, since each branch above has
                                // already moved pos or left the loop.
                                continue;
                            } else if (cmd.opcode == 5)
                                self.angle += cmd.operand;
                            else if (cmd.opcode == 6)
                                self.angle = cmd.operand;
                            else if (cmd.opcode == 7)
                                self.heading += cmd.operand;
                            else if (cmd.opcode == 8)
                                self.heading = cmd.operand;
                            else if (cmd.opcode == 9)
                                self.speed += cmd.operand;
                            else if (cmd.opcode == 10)
                                self.speed = cmd.operand;
                            else if (cmd.opcode == 11) {
                                // Operand 8 deactivates the sprite, and operand 9 fires event 3
                                // triggers first and then deactivates it; the other listed
                                // operands do nothing.
                                if (cmd.operand == 8)
                                    self.state = 0;
                                else if (cmd.operand == 9) {
                                    self.fireTriggers(3);
                                    self.state = 0;
                                } else if (cmd.operand == 10) {
                                } else if (cmd.operand == 4) {
                                } else if (cmd.operand == 11) {
                                }
                            } else if (cmd.opcode == 12) {
                                // Operands 5 to 7 set the global flags read by type 4 blocks;
                                // operands 12 to 16 enable trigger slots 0 to 4, the same mapping
                                // opcode 27 uses.
                                if (cmd.operand == 5)
                                    GameConfig.needsRedraw = true;
                                else if (cmd.operand == 6)
                                    GameConfig.loaded = true;
                                else if (cmd.operand == 7)
                                    GameConfig.touchMode = true;
                                else if (cmd.operand == 12)
                                    self.triggerFlags[0] = 1;
                                else if (cmd.operand == 13)
                                    self.triggerFlags[1] = 1;
                                else if (cmd.operand == 14)
                                    self.triggerFlags[2] = 1;
                                else if (cmd.operand == 15)
                                    self.triggerFlags[3] = 1;
                                else if (cmd.operand == 16)
                                    self.triggerFlags[4] = 1;
                            } else if (cmd.opcode == 13) {
                                // Clears the same flags and slots that opcode 12 sets.
                                if (cmd.operand == 5)
                                    GameConfig.needsRedraw = false;
                                else if (cmd.operand == 6)
                                    GameConfig.loaded = false;
                                else if (cmd.operand == 7)
                                    GameConfig.touchMode = false;
                                else if (cmd.operand == 12)
                                    self.triggerFlags[0] = 0;
                                else if (cmd.operand == 13)
                                    self.triggerFlags[1] = 0;
                                else if (cmd.operand == 14)
                                    self.triggerFlags[2] = 0;
                                else if (cmd.operand == 15)
                                    self.triggerFlags[3] = 0;
                                else if (cmd.operand == 16)
                                    self.triggerFlags[4] = 0;
                            } else if (cmd.opcode == 14)
                                self.position[0] = cmd.operand;
                            else if (cmd.opcode == 15)
                                self.position[1] = cmd.operand;
                            else if (cmd.opcode == 16)
                                self.position[0] += cmd.operand;
                            else if (cmd.opcode == 17)
                                self.position[1] += cmd.operand;
                            else if (cmd.opcode == 18) {
                            } else if (cmd.opcode == 19) {
                            } else if (cmd.opcode == 23) {
                                self.setAnimation(cmd.operand);
                            } else if (cmd.opcode == 24) {
                                // Opcode 24 turns angle using DirectionTable.computeDirection of
                                // sprite [0][0] and this sprite. Operand 19 copies that direction;
                                // any other operand adds Script.computeByte of the direction and
                                // the current angle, times the operand.
                                int i = DirectionTable.computeDirection(GameConfig.spriteManager.sprites[0][0].position[0], GameConfig.spriteManager.sprites[0][0].position[1], self.position[0], self.position[1]);
                                if (cmd.operand == 19) {
                                    self.angle = (new Integer(i)).byteValue();
                                } else {
                                    byte turn = Script.computeByte(i, self.angle);
                                    self.angle += turn * cmd.operand;
                                }
                            } else if (cmd.opcode == 25) {
                                // Before aiming, a mirrored sprite is made unmirrored by rewriting
                                // heading, each result wrapped into 0..127. With heading 20,
                                // moveDir 1 negates it to 108, moveDir 2 subtracts 64 and negates
                                // to give 44, and moveDir 3 subtracts 64 to give 84.
                                if (self.moveDir == 1) {
                                    self.moveDir = 0;
                                    self.heading = (new Integer(-self.heading)).byteValue();
                                    if (self.heading < 0)
                                        self.heading += 128;
                                } else if (self.moveDir == 2) {
                                    self.moveDir = 0;
                                    self.heading -= 64;
                                    if (self.heading < 0)
                                        self.heading += 128;
                                    self.heading = (new Integer(-self.heading)).byteValue();
                                    if (self.heading < 0)
                                        self.heading += 128;
                                } else if (self.moveDir == 3) {
                                    self.moveDir = 0;
                                    self.heading -= 64;
                                    if (self.heading < 0)
                                        self.heading += 128;
                                }
                                // Heading is then aimed the same way opcode 24 aims angle.
                                int i = DirectionTable.computeDirection(GameConfig.spriteManager.sprites[0][0].position[0], GameConfig.spriteManager.sprites[0][0].position[1], self.position[0], self.position[1]);
                                if (cmd.operand == 19) {
                                    self.heading = (new Integer(i)).byteValue();
                                } else {
                                    byte turn = Script.computeByte(i, self.heading);
                                    self.heading += turn * cmd.operand;
                                }
                            } else if (cmd.opcode == 27) {
                                // Opcode 27 fires trigger slot operand - 12 at once, ignoring its
                                // event, enable flag and counter, so operand 12 means slot 0. The
                                // spawn is built as in fireTriggers, except that bit 8 always adds
                                // angle and the trigger offset is used unrotated.
                                int index = cmd.operand - 12;
                                {
                                    Sprite self1 = self;
                                    triggerIndex = index;
                                    targetDefIndex = GameConfig.spriteManager.sets[self1.kind].triggers[triggerIndex].targetDef;
                                    targetTypeId = GameConfig.spriteManager.sets[targetDefIndex].typeId;
                                    hitSprite = GameConfig.spriteManager.findFreeSprite(targetTypeId, self1.sheet);
                                    if (hitSprite != null) {
                                        frameArg = GameConfig.spriteManager.getLastSlot();
                                        drawPos = GameConfig.spriteManager.sets[self1.kind].triggers[triggerIndex].drawOffset;
                                        flagBits = GameConfig.spriteManager.sets[self1.kind].triggers[triggerIndex].flags;
                                        maskTemp = flagBits & 8;
                                        if (maskTemp == 8)
                                            drawPos += self1.angle;
                                        else
                                            drawPos += self1.heading;
                                        maskTemp = flagBits & 0x10;
                                        if (maskTemp == 16) {
                                            collisionResult = DirectionTable.computeDirection(GameConfig.spriteManager.sprites[0][0].position[0], GameConfig.spriteManager.sprites[0][0].position[1], self1.position[0], self1.position[1]);
                                            drawPos = (byte) collisionResult;
                                            drawPos += GameConfig.spriteManager.sets[self1.kind].triggers[triggerIndex].drawOffset;
                                        }
                                        mirror = 0;
                                        maskTemp = flagBits & 0x40;
                                        if (maskTemp == 64)
                                            mirror = 1;
                                        self1.drawRow = GameConfig.spriteManager.sets[self1.kind].typeId;
                                        self1.drawCol = self1.sheet;
                                        maskTemp = flagBits & 4;
                                        if (maskTemp == 4) {
                                            self1.drawRow = self1.parentRow;
                                            self1.drawCol = self1.parentCol;
                                        }
                                        hitSprite.init(self1.position[0] / 16 + GameConfig.spriteManager.sets[self1.kind].triggers[triggerIndex].offset[0], self1.position[1] / 16 + GameConfig.spriteManager.sets[self1.kind].triggers[triggerIndex].offset[1], drawPos, drawPos, GameConfig.spriteManager.sets[self1.kind].triggers[triggerIndex].spawnType, GameConfig.spriteManager.sets[self1.kind].triggers[triggerIndex].targetDef, GameConfig.spriteManager.sets[self1.kind].triggers[triggerIndex].spawnParam, mirror, self1.drawRow, self1.drawCol, frameArg);
                                    }
                                }
                            }
                            pos += 2;
                            continue;
                        }
                        // block-opening opcodes are pushed onto the script stack
                        pos += 2;
                        // Each entry stores the block type, its operand as a count or condition
                        // id, and the position just after the opening instruction, where repeats
                        // and later frames resume.
                        self.script.top++;
                        self.script.types[self.script.top] = cmd.opcode;
                        self.script.counts[self.script.top] = cmd.operand;
                        self.script.returnPos[self.script.top] = pos;
                        if (cmd.unusedFlag)
                            break;
                    }
                }
            }
        }
        // Script opcodes can push these below 0, so they are wrapped into 0..127 again before the
        // animation and movement below use them.
        if (heading < 0)
            heading += 128;
        if (angle < 0)
            angle += 128;
        {
            Sprite self = this;
            animKind = GameConfig.spriteManager.sets[self.kind].animKinds[self.animIndex];
            if (!self.animDone) {
                // Kinds 1 to 3 advance one frame every animDelay updates. Past animEnd, kind 1
                // loops back to animStart, kind 2 holds animEnd, and kind 3 deactivates the
                // sprite.
                if (animKind == 1 || animKind == 2 || animKind == 3) {
                    self.frameTimer++;
                    if (self.frameTimer >= GameConfig.spriteManager.sets[self.kind].animDelay[self.animIndex]) {
                        self.frameTimer = 0;
                        self.frame++;
                        if (self.frame > GameConfig.spriteManager.sets[self.kind].animEnd[self.animIndex]) {
                            self.frame = GameConfig.spriteManager.sets[self.kind].animStart[self.animIndex];
                            if (animKind == 3)
                                self.state = 0;
                            else if (animKind == 2)
                                self.frame = GameConfig.spriteManager.sets[self.kind].animEnd[self.animIndex];
                        }
                    }
                } else if (animKind == 4) {
                    // Kind 4 plays forward to animEnd and then sets animDone, so the branch below
                    // plays it back to animStart, where animDone clears and it runs forward again.
                    self.frameTimer++;
                    if (self.frameTimer >= GameConfig.spriteManager.sets[self.kind].animDelay[self.animIndex]) {
                        self.frameTimer = 0;
                        self.frame++;
                        if (self.frame == GameConfig.spriteManager.sets[self.kind].animEnd[self.animIndex]) {
                            byte last = GameConfig.spriteManager.sets[self.kind].animEnd[self.animIndex];
                            self.frame = last;
                            self.animDone = true;
                        }
                    }
                } else if (animKind == 5) {
                    // Kind 5 picks the frame from angle instead of time: (angle - turnBase)
                    // wrapped into 0..127, divided by turnScale, added to animStart and clamped.
                    // With animStart 10, animEnd 17, turnBase 0, turnScale 16 and angle 40, the
                    // frame is 12.
                    byte base = GameConfig.spriteManager.sets[self.kind].turnBase[self.animIndex];
                    byte step = GameConfig.spriteManager.sets[self.kind].turnScale[self.animIndex];
                    self.frame = GameConfig.spriteManager.sets[self.kind].animStart[self.animIndex];
                    int i = self.angle - base;
                    if (i < 0)
                        i += 128;
                    if (i >= 128)
                        i -= 128;
                    self.frame += i / step;
                    if (self.frame > GameConfig.spriteManager.sets[self.kind].animEnd[self.animIndex])
                        self.frame = GameConfig.spriteManager.sets[self.kind].animEnd[self.animIndex];
                    if (self.frame < GameConfig.spriteManager.sets[self.kind].animStart[self.animIndex])
                        self.frame = GameConfig.spriteManager.sets[self.kind].animStart[self.animIndex];
                }
            } else {
                // While animDone is set, the frame steps backward at the same rate; within this
                // method only kind 4 sets or clears animDone.
                self.frameTimer++;
                if (self.frameTimer >= GameConfig.spriteManager.sets[self.kind].animDelay[self.animIndex]) {
                    self.frameTimer = 0;
                    self.frame--;
                    if (self.frame <= GameConfig.spriteManager.sets[self.kind].animStart[self.animIndex]) {
                        byte first = GameConfig.spriteManager.sets[self.kind].animStart[self.animIndex];
                        self.frame = first;
                        if (animKind == 4)
                            self.animDone = false;
                    }
                }
            }
        }
        // Event 1 fires every update, and event 2 only when the set's cost, held in category, is
        // below 10; both count toward their trigger's count. Event 6 fires once per enabled slot.
        fireTriggers(1);
        if (category < 10)
            fireTriggers(2);
        fireTriggers(6);
        {
            Sprite self = this;
            // If the parent's slot now holds another serial or is inactive, the child fires event
            // 3 triggers and deactivates. Otherwise the parent's last known position is
            // subtracted, so the move below works in parent-relative coordinates.
            if (self.attached == 1)
                if (GameConfig.spriteManager.sprites[self.parentRow][self.parentCol].serial != self.parentSerial || GameConfig.spriteManager.sprites[self.parentRow][self.parentCol].state == 0) {
                    self.fireTriggers(3);
                    self.attached = 0;
                    self.state = 0;
                } else {
                    self.position[0] -= self.parentOffset[0];
                    self.position[1] -= self.parentOffset[1];
                }
        }
        {
            Sprite self = this;
            savedPos[0] = self.position[0];
            savedPos[1] = self.position[1];
            // Solid sprites first test the tile they stand on, and class 1 ends the sprite. A
            // sprite whose set has typeId 0 instead fires event 3, calls
            // GameFlow.resetPlayerHealth and GameConfig.hud.respawn when GameConfig.playerVisible
            // is nonzero, and skips the move for this update.
            if (self.solid == 1) {
                bumpState = self.getTileClass();
                if (bumpState == 1) {
                    if (GameConfig.spriteManager.sets[self.kind].typeId == 0) {
                        if (GameConfig.playerVisible != 0) {
                            self.fireTriggers(3);
                            GameFlow.resetPlayerHealth();
                            GameConfig.hud.respawn(true);
                        }
                    } else {
                        self.fireTriggers(3);
                        self.state = 0;
                    }
                } else {
                    // On class 2 the saved position is shifted by the camera's delta, so undoing a
                    // blocked axis also carries the camera's movement; for typeId 0 it also zeroes
                    // PlayerController.dashCountdown.
                    if (bumpState == 2) {
                        if (GameConfig.spriteManager.sets[self.kind].typeId == 0)
                            PlayerController.dashCountdown = 0;
                        savedPos[0] += TileMap.camera.delta[0];
                        savedPos[1] += TileMap.camera.delta[1];
                    }
                    // Each axis is tried alone, probed and restored before the full move, and
                    // typeId 0 adds GameConfig.highScores as an extra step. If x hits class 2 and
                    // y is free, the full move runs and only x is put back, so the sprite slides
                    // along y.
                    self.moveAxis(1);
                    if (GameConfig.spriteManager.sets[self.kind].typeId == 0)
                        self.position[0] += GameConfig.highScores[0];
                    bumpState = self.getTileClass();
                    self.position[0] = savedPos[0];
                    self.moveAxis(2);
                    if (GameConfig.spriteManager.sets[self.kind].typeId == 0)
                        self.position[1] += GameConfig.highScores[1];
                    bumpStateY = self.getTileClass();
                    self.position[1] = savedPos[1];
                    self.moveAxis(0);
                    if (GameConfig.spriteManager.sets[self.kind].typeId == 0)
                        self.position[0] += GameConfig.highScores[0];
                    if (GameConfig.spriteManager.sets[self.kind].typeId == 0)
                        self.position[1] += GameConfig.highScores[1];
                    // Class 1 on either axis ends the sprite as in the standing test, except that
                    // here typeId 0 also gets state 0.
                    if (bumpState == 1 || bumpStateY == 1) {
                        if (GameConfig.spriteManager.sets[self.kind].typeId == 0) {
                            if (GameConfig.playerVisible != 0) {
                                self.fireTriggers(3);
                                self.state = 0;
                                GameFlow.resetPlayerHealth();
                                GameConfig.hud.respawn(true);
                            }
                        } else {
                            self.fireTriggers(3);
                            self.state = 0;
                        }
                    } else {
                        if (bumpState == 2)
                            self.position[0] = savedPos[0];
                        if (bumpStateY == 2) {
                            if (GameConfig.spriteManager.sets[self.kind].typeId == 0)
                                PlayerController.dashCountdown = 0;
                            self.position[1] = savedPos[1];
                        }
                    }
                }
            } else {
                // Non-solid sprites move on both axes without any tile test.
                self.moveAxis(0);
                if (GameConfig.spriteManager.sets[self.kind].typeId == 0)
                    self.position[0] += GameConfig.highScores[0];
                if (GameConfig.spriteManager.sets[self.kind].typeId == 0)
                    self.position[1] += GameConfig.highScores[1];
            }
        }
        {
            Sprite self = this;
            // Sprites with set flag bit 2 counter changes in TileMap.scratchA and scratchB: if
            // scratchA rises from 100 to 104, dx is -4 and x drops by 4 sixteenths.
            if (self.clampToView == 1) {
                int dx = self.viewOffset[0] - TileMap.scratchA;
                self.viewOffset[0] = TileMap.scratchA;
                int dy = self.viewOffset[1] - TileMap.scratchB;
                self.viewOffset[1] = TileMap.scratchB;
                self.position[0] += dx;
                self.position[1] += dy;
            }
        }
        {
            Sprite self = this;
            // Re-adds the parent's current position and records it for the next update's
            // subtraction, so the child moves with its parent plus its own movement.
            if (self.attached == 1) {
                self.parentOffset[0] = GameConfig.spriteManager.sprites[self.parentRow][self.parentCol].position[0];
                self.parentOffset[1] = GameConfig.spriteManager.sprites[self.parentRow][self.parentCol].position[1];
                self.position[0] += self.parentOffset[0];
                self.position[1] += self.parentOffset[1];
            }
        }
    }

    /**
     * Readies a pooled sprite: tx and ty are pixels from the view centre and become sixteenths.
     * The set index kind supplies the animation, cost, attachment, flags, frame size and triggers,
     * and a parentRow of -1 means no parent.
     */
    public final void init(int tx, int ty, byte heading, byte angle, byte speed, byte kind, int scriptIndex, int moveDir, byte parentRow, byte parentCol, byte sheet) {
        this.sheet = sheet;
        this.scriptIndex = scriptIndex;
        this.moveDir = moveDir;
        script.reset();
        this.kind = kind;
        position[0] = tx << 4;
        position[1] = ty << 4;
        this.heading = heading;
        this.angle = angle;
        this.speed = speed;
        animIndex = 0;
        frame = GameConfig.spriteManager.sets[kind].animStart[animIndex];
        frameTimer = 0;
        animDone = false;
        // category takes the set's cost, which later decides whether event 2 triggers run.
        category = GameConfig.spriteManager.sets[kind].cost;
        attached = GameConfig.spriteManager.sets[kind].attachFlag;
        clampToView = 0;
        solid = 0;
        int solidBit;
        // Set flag bit 4 makes the sprite solid. Bit 2 makes it follow TileMap.scratchA and
        // scratchB from their current values, and takes the place of parent capture.
        if ((solidBit = GameConfig.spriteManager.sets[kind].flags & 4) == 4)
            solid = 1;
        int clampBit;
        if ((clampBit = GameConfig.spriteManager.sets[kind].flags & 2) == 2) {
            viewOffset[0] = TileMap.scratchA;
            viewOffset[1] = TileMap.scratchB;
            clampToView = 1;
        } else if (attached == 1 && parentRow != -1) {
            this.parentRow = parentRow;
            this.parentCol = parentCol;
            parentOffset[0] = GameConfig.spriteManager.sprites[parentRow][parentCol].position[0];
            parentOffset[1] = GameConfig.spriteManager.sprites[parentRow][parentCol].position[1];
            parentSerial = GameConfig.spriteManager.sprites[parentRow][parentCol].serial;
        }
        state = 1;
        serial = GameConfig.timer;
        GameConfig.timer++;
        hitW = (short) GameConfig.spriteManager.pool.frames[GameConfig.spriteManager.sets[kind].frameSetIndex][0].width;
        hitH = (short) GameConfig.spriteManager.pool.frames[GameConfig.spriteManager.sets[kind].frameSetIndex][0].height;
        for (int t = 0; t < GameConfig.gridWidth; t++) {
            triggerCounters[t] = 0;
            int hiddenBit;
            // Trigger flag bit 0x20 starts the slot disabled, so it acts only after opcode 12
            // enables it or through opcode 27.
            if ((hiddenBit = GameConfig.spriteManager.sets[this.kind].triggers[t].flags & 0x20) == 32)
                triggerFlags[t] = 0;
            else
                triggerFlags[t] = 1;
        }
        fireTriggers(5); // the start triggers, once all the flags are set

    }

    /**
     * Draws the current frame centred on the sprite unless set flag bit 8 is on; anchor 3 is
     * Graphics.HCENTER | Graphics.VCENTER. Screen pixels are position over 16 plus half the view,
     * so x 160 in a 176-wide view draws at 98.
     */
    public final void paint(Graphics g) {
        maskTemp = GameConfig.spriteManager.sets[kind].flags & 8;
        if (maskTemp != 8)
            g.drawImage(GameConfig.spriteManager.pool.frames[GameConfig.spriteManager.sets[kind].frameSetIndex][frame].image, position[0] / 16 + TileMap.pixelWidth / 2, position[1] / 16 + TileMap.pixelHeight / 2, 3);
        // GameFlow.updateActorState runs whether or not the frame was drawn.
        GameFlow.updateActorState(this);
    }

}
