/*
 * Converts between a 128-step direction and x,y offsets. The constructor fills the shared rotTable
 * from a resource and registers the instance as GameConfig.background. computeVelocity scales a
 * table pair by a speed into angleOut, and computeDirection maps the vector between two points
 * back to a direction. Both keep their working values in static fields, so overlapping calls from
 * two threads would overwrite each other's results.
 */
import java.io.InputStream;

// Direction lookups: rotation table from /sets/rot.set, velocity from an angle
// and the angle from one point to another.
final class DirectionTable {

    public DirectionTable()
    {
        GameConfig.background = this;
        // The first read consumes two leading bytes and the second overwrites from index 0, so
        // rotTable ends up with the 256 bytes after them; any failure is swallowed and the table
        // stays all zero, which makes every velocity zero.
        try {
            InputStream stream1 = getClass().getResourceAsStream("/sets/rot.set");
            stream1.read(rotTable, 0, 2);
            stream1.read(rotTable, 0, 256);
            stream1.close();
        } catch (Exception e) { }
    }

    /**
     * Angles 128..255 fold to 0..127 (130 becomes 2) and 0..127 pass unchanged, keeping angle*2+1
     * inside the 256-byte table; each output is table entry times speed / 16.
     */
    public static void computeVelocity(int speed, int angle) {
        if (angle < 128)
            angle += 128;
        if (angle >= 128)
            angle -= 128;
        angleOut[0] = rotTable[angle << 1] * speed / 16;
        angleOut[1] = rotTable[(angle << 1) + 1] * speed / 16;
    }

    /**
     * Returns octant*16 plus an offset 0..15 taken from the smaller absolute delta over the
     * larger, scaled by 1024 to stay in integers. Example: from (0,0) to (-10,-20) gives
     * 15*((10<<10)/20)/1024 = 7 in octant 0, so 7. Exact axes and diagonals take fixed values
     * (negative y is 0, -x is 31, +y is 63, +x is 95), and identical points give 63.
     */
    public static int computeDirection(int x1, int y1, int x2, int y2) {
        deltaX = x2 - x1;
        deltaY = y2 - y1;
        absDeltaX = deltaX;
        absDeltaY = deltaY;
        if (absDeltaX < 0)
            absDeltaX = -absDeltaX;
        if (absDeltaY < 0)
            absDeltaY = -absDeltaY;
        if (deltaX < 0) {
            if (deltaY < 0) {
                if (absDeltaY > absDeltaX) {
                    sectorValue = 15 * ((absDeltaX << 10) / absDeltaY) / 1024;
                    quadrant = 0;
                } else if (absDeltaY < absDeltaX) {
                    sectorValue = 15 - 15 * ((absDeltaY << 10) / absDeltaX) / 1024;
                    quadrant = 1;
                } else {
                    sectorValue = 15;
                    quadrant = 0;
                }
            } else if (deltaY > 0) {
                if (absDeltaY > absDeltaX) {
                    sectorValue = 15 - 15 * ((absDeltaX << 10) / absDeltaY) / 1024;
                    quadrant = 3;
                } else if (absDeltaY < absDeltaX) {
                    sectorValue = 15 * ((absDeltaY << 10) / absDeltaX) / 1024;
                    quadrant = 2;
                } else {
                    sectorValue = 47;
                    quadrant = 0;
                }
            } else {
                quadrant = 0;
                sectorValue = 31;
            }
        } else if (deltaX > 0) {
            if (deltaY < 0) {
                if (absDeltaY > absDeltaX) {
                    sectorValue = 15 - 15 * ((absDeltaX << 10) / absDeltaY) / 1024;
                    quadrant = 7;
                } else if (absDeltaY < absDeltaX) {
                    sectorValue = 15 * ((absDeltaY << 10) / absDeltaX) / 1024;
                    quadrant = 6;
                } else {
                    sectorValue = 111;
                    quadrant = 0;
                }
            } else if (deltaY > 0) {
                if (absDeltaY > absDeltaX) {
                    sectorValue = 15 * ((absDeltaX << 10) / absDeltaY) / 1024;
                    quadrant = 4;
                } else if (absDeltaY < absDeltaX) {
                    sectorValue = 15 - 15 * ((absDeltaY << 10) / absDeltaX) / 1024;
                    quadrant = 5;
                } else {
                    sectorValue = 79;
                    quadrant = 0;
                }
            } else {
                quadrant = 0;
                sectorValue = 95;
            }
        } else if (deltaY < 0) {
            quadrant = 0;
            sectorValue = 0;
        } else {
            quadrant = 0;
            sectorValue = 63;
        }
        quadrant <<= 4;
        quadrant += sectorValue;
        if (quadrant < 0)
            quadrant += 128;
        if (quadrant >= 128)
            quadrant -= 128;
        return quadrant;
    }

    static byte rotTable[] = new byte[256];
    private static int deltaX;
    private static int absDeltaX;
    private static int deltaY;
    private static int absDeltaY;
    private static int sectorValue;
    private static int quadrant;
    static int angleOut[] = new int[2];
}
