/*
 * Loads one level's object set on demand. load(name) reads a four-byte header from /sets/ plus
 * name. Only when that value is -99 does it read a byte count and that many object bytes, then a
 * companion file /sets/ca plus name holding grid width, grid height, cell size and two ints per
 * grid cell. Every int is four read() results passed to BigEndianInts.makeInt. The constructor
 * registers the instance as GameConfig.input.
 */
import java.io.InputStream;

final class SetLoader
{
    int gridWidth;
    int gridHeight;
    int cellSize;
    int cursor;
    int objectType;
    int spriteId;
    int spriteWidth;
    int spriteHeight;
    int screenX;
    int screenY;
    int spawnKind;
    int spawnFacing;
    int spawnParam;
    byte[] objectData;
    BigEndianInts reader;
    private int count;
    int[][] cellIndex;
    int respawnTimer;

    public SetLoader()
    {
        this.gridWidth = 0;
        this.gridHeight = 0;
        // cellSize stays 128 until a ca file supplies its own value.
        this.cellSize = 128;
        this.cursor = 0;
        this.objectType = 0;
        this.spawnKind = 0;
        this.spawnFacing = 0;
        this.spawnParam = 0;
        this.reader = new BigEndianInts();
        this.respawnTimer = 0;
        GameConfig.input = this;
    }

    public final void load(String name)
    {
        // The previous object bytes are released and a collection requested before the new array
        // is allocated, so the old array can be reclaimed first.
        this.objectData = null;
        System.gc();

        try
        {
            InputStream input = this.getClass().getResourceAsStream("/sets/" + name);
            int a = input.read();
            int b = input.read();
            int c = input.read();
            int d = input.read();
            this.count = BigEndianInts.makeInt(a, b, c, d);

            // Any other header value leaves objectData null and the grid fields from the previous
            // load; the stream is only closed.
            if (this.count == -99)
            {
                a = input.read();
                b = input.read();
                c = input.read();
                d = input.read();
                this.count = BigEndianInts.makeInt(a, b, c, d);
                this.objectData = new byte[this.count];
                input.read(this.objectData, 0, this.count);
                input.close();
                input = this.getClass().getResourceAsStream("/sets/ca" + name);
                a = input.read();
                b = input.read();
                c = input.read();
                d = input.read();
                this.gridWidth = BigEndianInts.makeInt(a, b, c, d);
                a = input.read();
                b = input.read();
                c = input.read();
                d = input.read();
                this.gridHeight = BigEndianInts.makeInt(a, b, c, d);
                a = input.read();
                b = input.read();
                c = input.read();
                d = input.read();
                this.cellSize = BigEndianInts.makeInt(a, b, c, d);
                // One pair of ints per cell: a 4 by 3 grid gives 12 entries, read as 24 ints after
                // the three header ints.
                this.cellIndex = new int[this.gridWidth * this.gridHeight][2];

                for(int i = 0; i < this.gridWidth * this.gridHeight; ++i)
                {
                    a = input.read();
                    b = input.read();
                    c = input.read();
                    d = input.read();
                    this.cellIndex[i][0] = BigEndianInts.makeInt(a, b, c, d);
                    a = input.read();
                    b = input.read();
                    c = input.read();
                    d = input.read();
                    this.cellIndex[i][1] = BigEndianInts.makeInt(a, b, c, d);
                }
            }

            input.close();
        }
        catch (Exception e)
        {
            // A missing file or other exception ends the load with only a console message; fields
            // already assigned keep their new values.
            System.out.println("Adder Load-Error!");
        }

    }
}
