/**
 * Drives the player sprite GameConfig.spriteManager.sprites[0][0] from GameConfig flags:
 * updateMovement sets per-call amounts, frames and animations, tick advances counters and
 * completes zone warps, and respawn with tickPause handles losing a life and a 30-call hidden
 * pause. checkZoneEntry links the two paths, starting a warp from updateMovement and finishing it
 * from tick when warpCountdown reaches 32. Positions are stored scaled by 16, so >> 4 and << 4
 * convert to and from the units of the screen size and the zone tables.
 */
final class PlayerController
{
  /**
   * Respawn point used when lastKey is 0; the constructor sets it to (0, 16).
   */
  private int[] offset = new int[2];
  private int pauseTimer = 0;
  private int animTick = 0;
  /**
   * Half the screen less 8, scaled by 16: a 176-wide screen gives (88 - 8) << 4 = 1280, the x
   * clamp around the screen centre.
   */
  private int maxX = GameConfig.screenWidth / 2 - 8 << 4;
  private int maxY = GameConfig.screenHeight / 2 - 8 << 4;

  /**
   * Top-left corners of 32-unit zone squares in the same units as the screen size; checkZoneEntry
   * tests strictly inside each square.
   */
  private int[][] zoneCoords = { { 832, 896 }, { 832, 512 }, { 896, 208 }, { 160, 592 }, { 48, 80 }, { 32, 208 }, { 560, 592 }, { 560, 240 }, { 32, 576 }, { 560, 96 }, { 560, 432 }, { 576, 192 } };

  /**
   * Destination per zone, indexed like zoneCoords; an x of 0 makes the warp end through
   * GameFlow.markReady instead of relocating.
   */
  private int[][] exitCoords = { { 48, 64 }, { 704, 80 }, { 880, 672 }, { 0, 0 }, { 528, 208 }, { 0, 0 }, { 32, 96 }, { 0, 0 }, { 32, 96 }, { 288, 576 }, { 288, 192 }, { 0, 0 } };

  /**
   * First zone index scanned for each GameConfig.lastKey; the scan stops before
   * GameFlow.powerLevel.
   */
  static int[] zoneStart = { 0, 4, 6, 8, 12, 0, 0, 0 };
  private int activeZone = 0;
  /**
   * -1 when idle; a zone entry sets it to 64 and tick lowers it once per call down to -1,
   * relocating at 32.
   */
  static int warpCountdown = -1;
  /**
   * 1 after GameConfig.debug, 2 after GameConfig.muted, otherwise 0; reset on every updateMovement
   * call.
   */
  private int moveDir = 0;
  /**
   * 1 when a dash starts in this call, 2 in the pose entered through GameConfig.dirty, otherwise
   * 0.
   */
  private int moveState = 0;
  /**
   * Grows by 4 per call up to 64 while no dash runs and the sprite is not blocked, and returns to
   * 0 otherwise.
   */
  private int stopTimer = 0;
  /**
   * Nonzero during a dash; starts at 96 or 160 and falls by 8 per updateMovement call.
   */
  static int dashCountdown = 0;
  static boolean fastMode = false;
  static int spare = 0;
  /**
   * 1 after the debug-flag direction, 0 after the muted one; picks the even or odd frame of each
   * pair.
   */
  static byte facing = 0;
  private int checkX;
  private int checkY;
  /**
   * Makes the 64-unit y shift apply once on entering the dirty-flag pose and be undone once on
   * leaving it.
   */
  static boolean wasCrouched = false;
  private int idleTicks = 0;

  /**
   * true costs a life and respawns where the sprite stood; false respawns at offset when lastKey
   * is 0, else at (0, -32). Reaching zero lives ends the game and zeroes musicOn, which stops
   * updateMovement; otherwise winFlag is set so tickPause keeps the player hidden for 30 calls.
   */
  public final void respawn(boolean paramBoolean) {
    if (paramBoolean) {
      GameConfig.lifeCount--;
    }
    if (GameConfig.lifeCount <= 0) {
      GameFlow.gameOver();
      GameConfig.musicOn = 0;
      GameConfig.vibrate = 0;
      GameConfig.playerVisible = 0;
      return;
    }
    if (paramBoolean)
      GameConfig.spriteManager.sprites[0][0].init(GameConfig.spriteManager.sprites[0][0].position[0] / 16, GameConfig.spriteManager.sprites[0][0].position[1] / 16, (byte)64, (byte)64, (byte)0, (byte)0, 1, 0, (byte)-1, (byte)-1, (byte)0);
    else if (GameConfig.lastKey == 0)
      GameConfig.spriteManager.sprites[0][0].init(this.offset[0], this.offset[1], (byte)64, (byte)64, (byte)0, (byte)0, 1, 0, (byte)-1, (byte)-1, (byte)0);
    else {
      GameConfig.spriteManager.sprites[0][0].init(0, -32, (byte)64, (byte)64, (byte)0, (byte)0, 1, 0, (byte)-1, (byte)-1, (byte)0);
    }
    this.pauseTimer = 0;

    GameConfig.winFlag = 1;
    GameConfig.musicOn = 1;
    GameConfig.vibrate = 1;
    GameConfig.playerVisible = 0;
  }

  public final void tickPause()
  {
    // Counts only while winFlag is set; the 30th call clears it and makes the player visible.
    if (GameConfig.winFlag == 0) return;

    this.pauseTimer += 1;
    if (this.pauseTimer == 30) {
      this.pauseTimer = 0;
      GameConfig.winFlag = 0;
      GameConfig.playerVisible = 1;
    }
  }

  public final void tick() {
    // playerState cycles through 0, 1, 2, 3.
    if (++GameConfig.playerState >= 4) {
      GameConfig.playerState = 0;
    }
    this.animTick += 1;
    // animTick wraps at menuIndex only while vibrate is 1; otherwise it keeps counting.
    if ((this.animTick >= GameConfig.menuIndex) && (GameConfig.vibrate == 1)) {
      this.animTick = 0;
    }

    if (warpCountdown != -1) {
      warpCountdown -= 1;
      // Halfway through the 64-call warp: either finish through markReady or move camera and
      // player to the exit.
      if (warpCountdown == 32) {
        if (this.exitCoords[this.activeZone][0] == 0)
        {
          GameFlow.markReady();
          return;
        }

        // Called while warpCountdown is 32, so a hit moves the camera to the exit instead of
        // starting a new warp; the camera only moves if the player still overlaps a zone square.
        checkZoneEntry();
        GameConfig.spriteManager.spawnAtCamera(24, 19, 0, this.exitCoords[this.activeZone][0] + 8, this.exitCoords[this.activeZone][1], 96);

        GameConfig.spriteManager.spawnAtCamera(24, 19, 0, this.exitCoords[this.activeZone][0] + 24, this.exitCoords[this.activeZone][1], 32);

        GameConfig.musicOn = 1;

        // The player is placed relative to SpriteManager.spawnX and spawnY, scaled by 16.
        GameConfig.spriteManager.sprites[0][0].position[0] = (SpriteManager.spawnX << 4) - 224;
        GameConfig.spriteManager.sprites[0][0].position[1] = (SpriteManager.spawnY << 4) + 32;

        GameConfig.highScores[0] = 0;
        GameConfig.highScores[1] = 0;
      }
    }
  }

  /**
   * Converts the sprite's scaled, screen-centred position by adding the camera position and half
   * the screen, then looks for the first zone square containing it. Example: sprite x 160 (10
   * units), camera x 320 (20) and screen width 176 give checkX = 10 + 20 + 88 = 118. A hit cancels
   * any dash and returns true.
   */
  private boolean checkZoneEntry() {
    this.checkX = GameConfig.spriteManager.sprites[0][0].position[0] >> 4;
    this.checkY = GameConfig.spriteManager.sprites[0][0].position[1] >> 4;

    this.checkX += (TileMap.camera.position[0] >> 4);
    this.checkY += (TileMap.camera.position[1] >> 4);

    this.checkX += (GameConfig.screenWidth >> 1);
    this.checkY += (GameConfig.screenHeight >> 1);

    // An empty range, when zoneStart[lastKey] is not below powerLevel, means no zone can be hit.
    for (int i = zoneStart[GameConfig.lastKey]; i < GameFlow.powerLevel; i++) {
      if ((this.checkX > this.zoneCoords[i][0]) && (this.checkX < this.zoneCoords[i][0] + 32) && (this.checkY > this.zoneCoords[i][1]) && (this.checkY < this.zoneCoords[i][1] + 32))
      {
        dashCountdown = 0;

        if (warpCountdown == 32) {
          // Centres the camera on the exit, clamps it and copies the result into TileMap.scratchA
          // and scratchB.
          TileMap.camera.position[0] = (this.exitCoords[this.activeZone][0] << 4) - (GameConfig.screenWidth / 2 << 4);
          TileMap.camera.position[1] = (this.exitCoords[this.activeZone][1] << 4) - (GameConfig.screenHeight / 2 << 4);
          TileMap.clampCamera();
          TileMap.scratchA = TileMap.camera.position[0];
          TileMap.scratchB = TileMap.camera.position[1];
        } else {
          GameConfig.spriteManager.spawnAtCamera(24, 19, 0, this.zoneCoords[i][0] + 8, this.zoneCoords[i][1], 96);

          GameConfig.spriteManager.spawnAtCamera(24, 19, 0, this.zoneCoords[i][0] + 24, this.zoneCoords[i][1], 32);

          GameConfig.musicOn = 0;

          // musicOn 0 makes updateMovement return early until tick restores it at countdown 32.
          warpCountdown = 64;
          this.activeZone = i;
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Zeroes highScores[0] and [1], then fills [1] from the dash (negative, shrinking by 8) or the
   * stop timer (growing by 4 to 64) and [0] from plus or minus groundLevel, while choosing frames
   * and animations for sprite 0. Nothing past the reset runs while musicOn is 0.
   */
  public final void updateMovement()
  {
    GameConfig.highScores[0] = 0;
    GameConfig.highScores[1] = 0;

    if (GameConfig.musicOn == 0) return;
    this.moveDir = 0;
    this.moveState = 0;
    // A 96 dash lasts 12 calls (96, 88, ..., 8) and a 160 one lasts 20.
    if (dashCountdown != 0) {
      GameConfig.highScores[1] = -dashCountdown;
      dashCountdown -= 8;
      if (dashCountdown <= 0) {
        dashCountdown = 0;
      }
    }
    if ((dashCountdown == 0) && (!GameConfig.spriteManager.sprites[0][0].isBlocked())) {
      GameConfig.highScores[1] = this.stopTimer;
      this.stopTimer += 4;
      if (this.stopTimer >= 64) {
        this.stopTimer = 64;
      }
      if (facing == 0) {
        GameConfig.spriteManager.sprites[0][0].frame = 6;
      }
      if (facing == 1) {
        GameConfig.spriteManager.sprites[0][0].frame = 7;
      }
    }
    else
    {
      this.stopTimer = 0;
    }
    // A dash starts only when both timers are 0; checkZoneEntry may cancel it at once by zeroing
    // dashCountdown.
    if ((GameConfig.fading) && (this.stopTimer == 0) && (dashCountdown == 0)) {
      if (fastMode) {
        dashCountdown = 160;
      } else {
        dashCountdown = 96;
      }
      this.moveState = 1;

      if (!checkZoneEntry()) {
        if (facing == 0) {
          GameConfig.spriteManager.sprites[0][0].frame = 6;
        }
        if (facing == 1) {
          GameConfig.spriteManager.sprites[0][0].frame = 7;
        }
      }
    } else if (GameConfig.dirty) {
      if ((dashCountdown == 0) && (this.stopTimer == 0)) {
        this.moveState = 2;
        if (facing == 0)
          GameConfig.spriteManager.sprites[0][0].frame = 8;
        else {
          GameConfig.spriteManager.sprites[0][0].frame = 9;
        }
        // The shift happens only on the first call in this pose, so staying in it does not keep
        // moving the sprite.
        if (!wasCrouched) {
          GameConfig.spriteManager.sprites[0][0].position[1] += 64;
        }
        wasCrouched = true;

        GameConfig.spriteManager.sprites[0][0].animIndex = 0;
      }
    }
    else {
      if (wasCrouched) {
        GameConfig.spriteManager.sprites[0][0].position[1] -= 64;
        if (facing == 0)
          GameConfig.spriteManager.sprites[0][0].frame = 0;
        else {
          GameConfig.spriteManager.sprites[0][0].frame = 1;
        }

        GameConfig.spriteManager.sprites[0][0].animIndex = 0;
      }
      wasCrouched = false;
    }
    // Neither horizontal flag acts while moveState is 2.
    if ((GameConfig.debug) && (this.moveState != 2)) {
      this.moveDir = 1;
      GameConfig.highScores[0] = (-GameConfig.groundLevel);
      facing = 1;
    }
    else if ((GameConfig.muted) && (this.moveState != 2)) {
      this.moveDir = 2;
      GameConfig.highScores[0] = GameConfig.groundLevel;
      facing = 0;
    }

    // Clamp to plus or minus maxX and maxY around the screen centre.
    if (GameConfig.spriteManager.sprites[0][0].position[0] < -this.maxX)
      GameConfig.spriteManager.sprites[0][0].position[0] = (-this.maxX);
    if (GameConfig.spriteManager.sprites[0][0].position[0] > this.maxX) {
      GameConfig.spriteManager.sprites[0][0].position[0] = this.maxX;
    }
    if (GameConfig.spriteManager.sprites[0][0].position[1] < -this.maxY)
      GameConfig.spriteManager.sprites[0][0].position[1] = (-this.maxY);
    if (GameConfig.spriteManager.sprites[0][0].position[1] > this.maxY)
      GameConfig.spriteManager.sprites[0][0].position[1] = this.maxY;
    // Idle frames are reset on every call, so the +12 toggle and the +10 offset never accumulate.
    if ((this.moveState == 0) && (this.moveDir == 0) && (dashCountdown == 0) && (this.stopTimer == 0))
    {
      GameConfig.spriteManager.sprites[0][0].setAnimation((byte)0);
      if (facing == 0) {
        GameConfig.spriteManager.sprites[0][0].frame = 0;
      }
      if (facing == 1) {
        GameConfig.spriteManager.sprites[0][0].frame = 1;
      }

      // With pending set, frame 0 shows as 12 and frame 1 as 13.
      if (GameConfig.pending) {
        if (GameConfig.spriteManager.sprites[0][0].frame >= 12)
          GameConfig.spriteManager.sprites[0][0].frame -= 12;
        else
          GameConfig.spriteManager.sprites[0][0].frame += 12;
      }
      else {
        this.idleTicks += 1;
        // idleTicks 11 to 20 add 10 to the frame and then the count restarts, so the two idle
        // frames alternate every 10 calls.
        if (this.idleTicks > 10) {
          GameConfig.spriteManager.sprites[0][0].frame += 10;
          if (this.idleTicks == 20)
            this.idleTicks = 0;
        }
      }
    }
    else if (this.moveDir == 1)
    {
      // During a dash or the stop timer only the fixed frame is shown and the animation index is
      // cleared.
      if ((this.stopTimer != 0) || (dashCountdown != 0)) {
        GameConfig.spriteManager.sprites[0][0].frame = 7;
        GameConfig.spriteManager.sprites[0][0].animIndex = 0;
        return;
      }
      // Starts the animation only from index 0, so a running animation is not restarted on each
      // call.
      if (GameConfig.spriteManager.sprites[0][0].animIndex == 0)
        GameConfig.spriteManager.sprites[0][0].setAnimation((byte)2);
    }
    else if (this.moveDir == 2)
    {
      if ((this.stopTimer != 0) || (dashCountdown != 0)) {
        GameConfig.spriteManager.sprites[0][0].frame = 6;
        GameConfig.spriteManager.sprites[0][0].animIndex = 0;
        return;
      }
      if (GameConfig.spriteManager.sprites[0][0].animIndex == 0)
        GameConfig.spriteManager.sprites[0][0].setAnimation((byte)1);
    }
  }

  public PlayerController()
  {
    // Registers this instance as GameConfig.hud.
    GameConfig.hud = this;

    this.offset[0] = 0;
    this.offset[1] = 16;
  }
}
