import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

final class Resources
{
    boolean loaded;
    Image titleImage;
    int titleHeight;
    int imageHeight;
    int spacingX;
    int marginN;
    int index;
    int indexW;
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
    int helpCount;
    int progress;
    int lastKey;
    int mapCount;

    public Resources()
    {
        this.loaded = false;
        this.titleHeight = 0;
        this.imageHeight = 0;
        this.spacingX = 0;
        this.marginN = 0;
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
        this.helpCount = 0;
        this.progress = 0;
        this.lastKey = 0;
        this.mapCount = 0;
        GameConfig.textRenderer = this;

        try
        {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/sets/lang.ame"));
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
            this.index = 0;
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/sets/help.ame"));

            for(this.index = 0; this.index < 20; ++this.index)
            {
                this.helpText[this.index] = stream.readUTF();
                ++this.helpCount;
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
            this.titleImage = Image.createImage("/title/title.png");
            this.titleHeight = this.titleImage.getHeight();
            this.imageHeight = this.titleImage.getHeight();
        }
        catch (IOException e)
        {
        }

    }
}
