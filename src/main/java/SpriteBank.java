// Animation frames per sprite category (16 each), loaded and released on demand.
public final class SpriteBank {

    public SpriteBank()
    {
        rowIndex = 0;
        while (rowIndex < GameConfig.maxItems) {
            loaded[rowIndex] = false;
            for (colIndex = 0; colIndex < 16; colIndex++)
                frames[rowIndex][colIndex] = new Picture();
            rowIndex++;
        }
    }

    /**
     * Cursors shared with GameFlow's stage-2 loop, which uses colIndex as the category and
     * rowIndex as the frame.
     */
    int rowIndex;
    int colIndex;
    int mask;
    int bits;
    /**
     * Fourteen masks: levels 0-6 and 7-13 each select bits 1 to 64.
     */
    int bitMasks[] = {
        1, 2, 4, 8, 16, 32, 64, 1, 2, 4,
        8, 16, 32, 64
    };
    boolean wanted[] = new boolean[GameConfig.maxItems];
    boolean loaded[] = new boolean[GameConfig.maxItems];
    Picture frames[][] = new Picture[GameConfig.maxItems][16];
}
