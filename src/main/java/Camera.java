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

    public final void update() {
        frame %= 127;
        position[0] += (DirectionTable.rotTable[frame << 1] * speed) / 16;
        position[1] += (DirectionTable.rotTable[(frame << 1) + 1] * speed) / 16;
        if (GameState.frameTick == 1) {
            if (GameState.spriteManager.slots[0][0].position[0] >> 4 < GameState.scores[2] &&
                GameState.scores[2] != -99) {
                position[0] -= GameState.lives;
                if (position[0] > 0)
                    GameState.spriteManager.slots[0][0].position[0] += GameState.lives;
            }
            if (GameState.spriteManager.slots[0][0].position[0] >> 4 > GameState.scores[3] &&
                GameState.scores[3] != -99) {
                position[0] += GameState.lives;
                if (position[0] < GameState.camera.scrollMinX)
                    GameState.spriteManager.slots[0][0].position[0] -= GameState.lives;
            }
            if (GameState.spriteManager.slots[0][0].position[1] >> 4 < GameState.scores[0] &&
                GameState.scores[0] != -99 && position[1] > 0) {
                if (GameState.highScores[1] == 0 || GameState.highScores[1] < 0) {
                    position[1] += GameState.highScores[1];
                    if (GameState.highScores[1] == 0)
                        position[1] -= GameState.lives;
                    GameState.spriteManager.slots[0][0].position[1] -= GameState.highScores[1];
                    if (GameState.highScores[1] == 0)
                        GameState.spriteManager.slots[0][0].position[1] += GameState.lives;
                }
            }
            if (GameState.spriteManager.slots[0][0].position[1] >> 4 > GameState.scores[1] &&
                GameState.scores[1] != -99 && position[1] < GameState.camera.scrollMinY - 1) {
                if (GameState.highScores[1] == 0 || GameState.highScores[1] > 0) {
                    position[1] += GameState.highScores[1];
                    if (GameState.highScores[1] == 0)
                        position[1] += GameState.lives;
                    GameState.spriteManager.slots[0][0].position[1] -= GameState.highScores[1];
                    if (GameState.highScores[1] == 0)
                        GameState.spriteManager.slots[0][0].position[1] -= GameState.lives;
                }
            }
            if (position[0] < 0)
                position[0] = 0;
            if (position[0] >= GameState.camera.scrollMinX)
                position[0] = GameState.camera.scrollMinX - 1;
            if (position[1] < 0)
                position[1] = 0;
            if (position[1] >= GameState.camera.scrollMinY)
                position[1] = GameState.camera.scrollMinY - 1;
        }
        TileMap.scratchA = position[0];
        TileMap.scratchB = position[1];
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
