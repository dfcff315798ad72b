// Holds the level script and one script per object type.
final class ScriptManager {

    /**
     * Registers itself as GameConfig.menu and creates an empty Script per object type;
     * loadObjectScripts must run afterwards to load /scripts/object<i>.ame into each.
     */
    public ScriptManager()
    {
        GameConfig.menu = this;
        for (index = 0; index < GameConfig.maxTypes; index++)
            objectScripts[index] = new Script();
    }

    public final void loadObjectScripts() {
        for (index = 0; index < GameConfig.maxTypes; index++) {
            objectScripts[index].load((new StringBuffer()).append("/scripts/object").append(index).append(".ame").toString());
        }
    }

    Script mainScript = new Script();
    Script objectScripts[] = new Script[GameConfig.maxTypes];
    private int index;
}
