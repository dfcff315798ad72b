/*
 * Interprets a compact bytecode of opcode/operand byte pairs read by load. runScript executes
 * pairs from the resume point of the innermost block on a ScriptStack, setting a Camera's
 * direction, speed and position and some global flags. It returns when a block must wait, so
 * calling it once per tick spreads a script over time. checkCondition answers tests about actor,
 * and computeByte is a standalone helper.
 */
import java.io.InputStream;

// Bytecode script loaded from a resource; runs against a camera and a block stack.
final class Script {

    public Script()
    {
        data = null;
        loaded = false;
    }

    /**
     * Does nothing if no script is loaded or the innermost block resumes at the end. Opcodes 0-4
     * push a block that resumes at the pair after its opener. At 99, a waiting block stops the
     * call, and the next call restarts at that block's resume point, so its body runs once per
     * call. Types 1 and 4 wait until a condition holds, types 2 and 3 repeat count times (an
     * operand of 0 or less still runs once), and type 0 repeats forever.
     */
    public final void runScript(ScriptStack stack, Camera camera) {
        label0:
        {
            if (!loaded)
                break label0;
            if (stack.returnPos[stack.top] == length)
                break label0;
            this.state = camera;
            int i = stack.returnPos[stack.top];
            while (i != length)
            {
                opcode = data[i];
                operand = data[i + 1];
                // opcodes 0-4 open a block, 99 closes the innermost one
                if (opcode == 0 || opcode == 1 || opcode == 2 || opcode == 3 || opcode == 4) {
                    i += 2;
                    stack.top++;
                    stack.types[stack.top] = opcode;
                    stack.counts[stack.top] = operand;
                    stack.returnPos[stack.top] = i;
                } else
                if (opcode == 99) {
                    if (stack.types[stack.top] == 0)
                        break;
                    if (stack.types[stack.top] == 22) {
                        i += 2;
                        stack.top--;
                    } else
                    if (stack.types[stack.top] == 1) {
                        // Condition 2 holds when the camera's speed is 0, and 5, 6 and 7 read the
                        // flags that opcodes 12 and 13 set and clear; any other number never
                        // holds.
                        boolean flag = false;
                        int j = stack.counts[stack.top];
                        if (j == 2)
                            flag = state.speed == 0;
                        else
                        if (j == 5)
                            flag = GameConfig.needsRedraw;
                        else
                        if (j == 6)
                            flag = GameConfig.loaded;
                        else
                        if (j == 7)
                            flag = GameConfig.touchMode;
                        if (flag) {
                            i += 2;
                            stack.top--;
                        } else {
                            break;
                        }
                    } else
                    if (stack.types[stack.top] == 4) {
                        // Same as type 1 but without condition 2, so a type 4 block waiting on 2
                        // never ends.
                        boolean flag1 = false;
                        int k = stack.counts[stack.top];
                        if (k == 5)
                            flag1 = GameConfig.needsRedraw;
                        else
                        if (k == 6)
                            flag1 = GameConfig.loaded;
                        else
                        if (k == 7)
                            flag1 = GameConfig.touchMode;
                        if (flag1) {
                            i += 2;
                            stack.top--;
                        } else {
                            break;
                        }
                    } else
                    if (stack.types[stack.top] == 2 || stack.types[stack.top] == 3) {
                        stack.counts[stack.top]--;
                        if (stack.counts[stack.top] <= 0) {
                            i += 2;
                            stack.top--;
                        } else {
                            break;
                        }
                    }
                } else {
                    // These opcodes act at once and step over their pair. Opcodes 14 and 15 place
                    // the camera at operand * tileSize << 4, with the multiplication binding
                    // first, so operand 3 with tileSize 8 gives 384. Unknown opcodes are skipped.
                    if (opcode == 8)
                        camera.frame = operand;
                    else
                    if (opcode == 10)
                        camera.speed = operand;
                    else
                    if (opcode == 11) {
                        if (operand == 11)
                            GameFlow.markReady();
                    } else
                    if (opcode == 12) {
                        if (operand == 5)
                            GameConfig.needsRedraw = true;
                        if (operand == 6)
                            GameConfig.loaded = true;
                        if (operand == 7)
                            GameConfig.touchMode = true;
                    } else
                    if (opcode == 13) {
                        if (operand == 5)
                            GameConfig.needsRedraw = false;
                        if (operand == 6)
                            GameConfig.loaded = false;
                        if (operand == 7)
                            GameConfig.touchMode = false;
                    } else
                    if (opcode == 14)
                        camera.position[0] = operand * TileMap.tileSize << 4;
                    else
                    if (opcode == 15)
                        camera.position[1] = operand * TileMap.tileSize << 4;
                    i += 2;
                }
            }

        }
    }

    /**
     * Codes 0 and 1 hold when actor is within 39 units of the player on x or y, 2 when actor's
     * speed is 0, and 4 when no live sprite of the actor set's typeId names actor as its parent by
     * sheet and serial; 5 to 7 read the global flags. actor must be set first, and other codes
     * give false.
     */
    public final boolean checkCondition(int conditionType) {
        if (conditionType == 0)
        {
            if (actor.position[0] > GameConfig.spriteManager.sprites[0][0].position[0] - 40 && actor.position[0] < GameConfig.spriteManager.sprites[0][0].position[0] + 40)
                return true;
        } else
        if (conditionType == 1)
        {
            if (actor.position[1] > GameConfig.spriteManager.sprites[0][0].position[1] - 40 && actor.position[1] < GameConfig.spriteManager.sprites[0][0].position[1] + 40)
                return true;
        } else
        if (conditionType == 2)
        {
            if (actor.speed == 0)
                return true;
        } else
        if (conditionType == 4)
        {
            for (pos = 0; pos < GameConfig.spriteSlots; pos++)
                if (GameConfig.spriteManager.sprites[GameConfig.spriteManager.sets[actor.kind].typeId][pos].state != 0 && GameConfig.spriteManager.sprites[GameConfig.spriteManager.sets[actor.kind].typeId][pos].parentCol == actor.sheet && GameConfig.spriteManager.sprites[GameConfig.spriteManager.sets[actor.kind].typeId][pos].parentSerial == actor.serial)
                    return false;
            return true;
        } else
        if (conditionType == 5)
        {
            if (GameConfig.needsRedraw)
                return true;
        } else
        if (conditionType == 6)
        {
            if (GameConfig.loaded)
                return true;
        } else
        if (conditionType == 7)
        {
            if (GameConfig.touchMode)
                return true;
        }
        return false;
    }

    /**
     * Wraps param1 - param2 to a byte and adds 128 to negatives, giving 0..127, then returns -1
     * above 64 and 1 otherwise: 5 - 10 = -5 becomes 123 and gives -1, while 10 - 5 = 5 gives 1.
     */
    public static byte computeByte(int param1, byte param2)
    {
        tmpValue = param1 - param2;
        if ((tmpByte = new Integer(tmpValue).byteValue()) < 0)
            tmpByte += 128;
        if (tmpByte > 127)
            tmpByte -= 128;
        if (tmpByte > 64)
            return -1;
        else
            return 1;
    }

    /**
     * The two header bytes multiply to the byte count, so 2 and 10 give 20 bytes, or 10 pairs. On
     * any failure the exception is swallowed and loaded keeps its previous value.
     */
    public final void load(String param)
    {
        byte[] header = new byte[2];
        try {
            InputStream inputstream;
            inputstream = getClass().getResourceAsStream(param);
            inputstream.read(header, 0, 2);
            byte[] buffer = new byte[header[0] * header[1]];
            inputstream.read(buffer, 0, header[0] * header[1]);
            inputstream.close();
            length = header[0] * header[1];
            data = new byte[length];
            for (int i = 0; i < length; i++)
                data[i] = buffer[i];
            loaded = true;
        } catch (Exception exception1) {
        }
    }

    int length;
    private int pos;
    byte data[];
    boolean loaded = false;
    byte opcode;
    byte operand;
    Sprite actor;
    private Camera state;
    private static int tmpValue;
    private static byte tmpByte;
    boolean unusedFlag = false;
}
