import java.io.InputStream;

final class SetLoader
{
    int gridCols;
    int gridRows;
    int spacing;
    int offsetV;
    int offsetB;
    int valueO;
    int valueR;
    int tileSizeA;
    int extraS;
    int valueM;
    int valueF;
    int valueY;
    int valueR2;
    byte[] data;
    BigEndianInts reader;
    private int count;
    int[][] entries;
    int valueP;

    public SetLoader()
    {
        this.gridCols = 0;
        this.gridRows = 0;
        this.spacing = 128;
        this.offsetV = 0;
        this.offsetB = 0;
        this.valueF = 0;
        this.valueY = 0;
        this.valueR2 = 0;
        this.reader = new BigEndianInts();
        this.valueP = 0;
        GameConfig.input = this;
    }

    public final void load(String name)
    {
        this.data = null;
        System.gc();

        try
        {
            InputStream input = this.getClass().getResourceAsStream("/sets/" + name);
            int a = input.read();
            int b = input.read();
            int c = input.read();
            int d = input.read();
            this.count = BigEndianInts.makeInt(a, b, c, d);

            if (this.count == -99)
            {
                a = input.read();
                b = input.read();
                c = input.read();
                d = input.read();
                this.count = BigEndianInts.makeInt(a, b, c, d);
                this.data = new byte[this.count];
                input.read(this.data, 0, this.count);
                input.close();
                input = this.getClass().getResourceAsStream("/sets/ca" + name);
                a = input.read();
                b = input.read();
                c = input.read();
                d = input.read();
                this.gridCols = BigEndianInts.makeInt(a, b, c, d);
                a = input.read();
                b = input.read();
                c = input.read();
                d = input.read();
                this.gridRows = BigEndianInts.makeInt(a, b, c, d);
                a = input.read();
                b = input.read();
                c = input.read();
                d = input.read();
                this.spacing = BigEndianInts.makeInt(a, b, c, d);
                this.entries = new int[this.gridCols * this.gridRows][2];

                for(int i = 0; i < this.gridCols * this.gridRows; ++i)
                {
                    a = input.read();
                    b = input.read();
                    c = input.read();
                    d = input.read();
                    this.entries[i][0] = BigEndianInts.makeInt(a, b, c, d);
                    a = input.read();
                    b = input.read();
                    c = input.read();
                    d = input.read();
                    this.entries[i][1] = BigEndianInts.makeInt(a, b, c, d);
                }

                input.close();
            }
        }
        catch (Exception e)
        {
            System.out.println("Adder Load-Error!");
        }

    }
}
