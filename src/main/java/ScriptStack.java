// 10-deep block stack for script execution.
final class ScriptStack {

    public ScriptStack()
    {
        top = 0;
        for (index = 0; index < 10; index++)
        {
            counts[index] = 0;
            types[index] = 0;
            returnPos[index] = 0;
        }
    }

    /**
     * Leaves entry 0 as a type 0 block resuming at 0, so the next runScript starts the script from
     * its first pair.
     */
    public final void reset() {
        top = 0;
        for (index = 0; index < 10; index++) {
            counts[index] = 0;
            types[index] = 0;
            returnPos[index] = 0;
        }
    }

    int top = 0;
    int counts[] = new int[10];
    byte types[] = new byte[10];
    int returnPos[] = new int[10];
    private int index;
}
