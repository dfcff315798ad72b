// Camera position, moved each tick by direction and speed, kept within the map;
// records the scroll delta since the last tick.
final class Camera {

    public Camera()
    {
        position[0] = 0;
        position[1] = 0;
        frame = 0;
        speed = 0;
    }

    /**
     * Moves the camera along direction frame at speed. Then, only when GameConfig.frameTick is 1,
     * it nudges the camera after the player and clamps it, and finally publishes the position and
     * the scroll delta.
     */
    public final void update() {
        frame %= 127;
        // rotTable holds an x,y byte pair per direction at frame*2 and frame*2+1; an entry of 32
        // at speed 4 moves 32*4/16 = 8 units.
        position[0] += (DirectionTable.rotTable[frame << 1] * speed) / 16;
        position[1] += (DirectionTable.rotTable[(frame << 1) + 1] * speed) / 16;
        if (GameConfig.frameTick == 1) {
            // Each edge test compares the player's position >> 4 with a GameConfig.scores bound
            // and is skipped when that bound is -99. Here the camera moves left by
            // GameConfig.lives and, while it stays above 0, the player moves right by the same
            // amount.
            if (GameConfig.spriteManager.sprites[0][0].position[0] >> 4 < GameConfig.scores[2] &&
                GameConfig.scores[2] != -99) {
                position[0] -= GameConfig.lives;
                if (position[0] > 0)
                    GameConfig.spriteManager.sprites[0][0].position[0] += GameConfig.lives;
            }
            if (GameConfig.spriteManager.sprites[0][0].position[0] >> 4 > GameConfig.scores[3] &&
                GameConfig.scores[3] != -99) {
                position[0] += GameConfig.lives;
                if (position[0] < GameConfig.camera.scrollMinX)
                    GameConfig.spriteManager.sprites[0][0].position[0] -= GameConfig.lives;
            }
            if (GameConfig.spriteManager.sprites[0][0].position[1] >> 4 < GameConfig.scores[0] &&
                GameConfig.scores[0] != -99 && position[1] > 0) {
                // A negative GameConfig.highScores[1] moves camera and player by that step in
                // opposite directions. Zero uses GameConfig.lives instead: with lives 3 it lowers
                // camera y by 3 and raises player y by 3.
                if (GameConfig.highScores[1] == 0 || GameConfig.highScores[1] < 0) {
                    position[1] += GameConfig.highScores[1];
                    if (GameConfig.highScores[1] == 0)
                        position[1] -= GameConfig.lives;
                    GameConfig.spriteManager.sprites[0][0].position[1] -= GameConfig.highScores[1];
                    if (GameConfig.highScores[1] == 0)
                        GameConfig.spriteManager.sprites[0][0].position[1] += GameConfig.lives;
                }
            }
            if (GameConfig.spriteManager.sprites[0][0].position[1] >> 4 > GameConfig.scores[1] &&
                GameConfig.scores[1] != -99 && position[1] < GameConfig.camera.scrollMinY - 1) {
                if (GameConfig.highScores[1] == 0 || GameConfig.highScores[1] > 0) {
                    position[1] += GameConfig.highScores[1];
                    if (GameConfig.highScores[1] == 0)
                        position[1] += GameConfig.lives;
                    GameConfig.spriteManager.sprites[0][0].position[1] -= GameConfig.highScores[1];
                    if (GameConfig.highScores[1] == 0)
                        GameConfig.spriteManager.sprites[0][0].position[1] -= GameConfig.lives;
                }
            }
            // Clamps to 0..scrollMinX-1 and 0..scrollMinY-1 after every nudge above.
            if (position[0] < 0)
                position[0] = 0;
            if (position[0] >= GameConfig.camera.scrollMinX)
                position[0] = GameConfig.camera.scrollMinX - 1;
            if (position[1] < 0)
                position[1] = 0;
            if (position[1] >= GameConfig.camera.scrollMinY)
                position[1] = GameConfig.camera.scrollMinY - 1;
        }
        TileMap.scratchA = position[0];
        TileMap.scratchB = position[1];
        // delta is previous minus current, so moving from x 10 to 13 gives delta[0] = -3.
        delta[0] = lastPosition[0] - position[0];
        delta[1] = lastPosition[1] - position[1];
        lastPosition[0] = position[0];
        lastPosition[1] = position[1];
    }

    int position[] = new int[2];
    int frame;
    int speed;
    private int lastPosition[] = new int[2];
    int delta[] = new int[2];
}
