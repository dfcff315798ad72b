/*
 * Loads the game's texts and title image once, at construction: fixed-order UTF strings from
 * /sets/lang.ame into the menu, button, option, hint and about slots, up to 20 help lines from
 * /sets/help.ame, and the title image with its size. The instance registers itself as
 * GameConfig.textRenderer before loading. Each resource has its own try block, so a missing or
 * short file leaves only its own fields null or zero and the later loads still run.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

final class Resources
{
    boolean loaded;
    Image titleImage;
    int titleHeight;
    int titleWidth;
    int titleX;
    int titleY;
    int rowIndex;
    int lineY;
    int levelCount;
    int selectedLevel;
    String[] menuLabels;
    int menuIndex;
    String[] buttonLabels;
    private String[] hintLabels;
    String[] defaultCodes;
    String[] optionLabels;
    String[] aboutLines;
    String gameTitle;
    String helpTitle;
    String aboutTitle;
    String exitLabel;
    String backLabel;
    String[] helpText;
    int lineCount;
    int stateTicks;
    int scrollLine;
    int maxScroll;

    public Resources()
    {
        this.loaded = false;
        this.titleHeight = 0;
        this.titleWidth = 0;
        this.titleX = 0;
        this.titleY = 0;
        this.levelCount = 0;
        this.selectedLevel = 0;
        this.menuLabels = new String[5];
        this.menuIndex = 0;
        this.buttonLabels = new String[4];
        this.hintLabels = new String[3];
        this.defaultCodes = new String[]{"3", "5", "1"};
        this.optionLabels = new String[3];
        this.aboutLines = new String[2];
        this.helpText = new String[20];
        this.lineCount = 0;
        this.stateTicks = 0;
        this.scrollLine = 0;
        this.maxScroll = 0;
        GameConfig.textRenderer = this;

        try
        {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/sets/lang.ame"));
            // Assignments follow the file's string order, not the array indexes; the first string
            // and the last three are read only to advance the stream.
            stream.readUTF();
            this.menuLabels[0] = stream.readUTF();
            this.menuLabels[1] = stream.readUTF();
            this.menuLabels[2] = stream.readUTF();
            this.menuLabels[3] = stream.readUTF();
            this.menuLabels[4] = stream.readUTF();
            this.buttonLabels[0] = stream.readUTF();
            this.optionLabels[2] = stream.readUTF();
            this.optionLabels[0] = stream.readUTF();
            this.optionLabels[1] = stream.readUTF();
            this.buttonLabels[2] = stream.readUTF();
            this.aboutLines[0] = stream.readUTF();
            this.aboutLines[1] = stream.readUTF();
            this.buttonLabels[1] = stream.readUTF();
            this.hintLabels[0] = stream.readUTF();
            this.hintLabels[1] = stream.readUTF();
            this.gameTitle = stream.readUTF();
            this.buttonLabels[3] = stream.readUTF();
            // hintLabels[2] reuses the string read for buttonLabels[3] rather than having its own
            // entry.
            this.hintLabels[2] = this.buttonLabels[3];
            this.helpTitle = stream.readUTF();
            this.aboutTitle = stream.readUTF();
            this.exitLabel = stream.readUTF();
            this.backLabel = stream.readUTF();
            stream.readUTF();
            stream.readUTF();
            stream.readUTF();
            stream.close();
        }
        catch (Exception e)
        {
        }

        try
        {
            this.rowIndex = 0;
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/sets/help.ame"));

            // Reading stops at 20 strings or at the first failure, since end of file throws out of
            // the loop: a file with 12 strings leaves lineCount 12 and helpText[12] to [19] null.
            for(this.rowIndex = 0; this.rowIndex < 20; ++this.rowIndex)
            {
                this.helpText[this.rowIndex] = stream.readUTF();
                ++this.lineCount;
            }

            stream.close();
        }
        catch (Exception e)
        {
        }

        try
        {
            Image.createImage("/title/tiger.png");
        }
        catch (IOException e)
        {
        }

        try
        {
            // If the title image fails to load, titleImage stays null and its width and height
            // stay 0.
            this.titleImage = Image.createImage("/title/title.png");
            this.titleHeight = this.titleImage.getHeight();
            this.titleWidth = this.titleImage.getWidth();
        }
        catch (IOException e)
        {
        }

    }
}
