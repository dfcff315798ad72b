/*
 * MIDlet entry point. Every startApp reads single-byte settings from /sets/game.ame into
 * GameConfig. On the first start it then creates the GameCanvas and runs it on its own thread;
 * after a pause it resumes the existing canvas instead. pauseApp and destroyApp only set flags on
 * the canvas and on this object.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ampe extends MIDlet
{
    private GameCanvas gameView;
    private Thread gameThread;
    private Display display;
    boolean paused;

    public void startApp()
    {
        byte[] buffer = new byte[1];
        InputStream stream;
        try
        {
            // Unassigned reads skip bytes of the config file
            stream = this.getClass().getResourceAsStream("/sets/game.ame");
            // Seventeen bytes in all: level, fps, one skipped, frame tick, five skipped, ground
            // level, four scores, lives, grid height, grid width; each is read as a signed byte.
            stream.read(buffer, 0, 1);
            GameConfig.level = buffer[0];
            stream.read(buffer, 0, 1);
            GameConfig.fps = buffer[0];
            // Frame time in milliseconds: 20 fps gives 50. An fps byte of 0 throws here, and the
            // catch skips every setting after it.
            GameConfig.startTime = 1000 / GameConfig.fps;
            stream.read(buffer, 0, 1);
            stream.read(buffer, 0, 1);
            GameConfig.frameTick = buffer[0];
            stream.read(buffer, 0, 1);
            stream.read(buffer, 0, 1);
            stream.read(buffer, 0, 1);
            stream.read(buffer, 0, 1);
            stream.read(buffer, 0, 1);
            stream.read(buffer, 0, 1);
            GameConfig.groundLevel = buffer[0];
            stream.read(buffer, 0, 1);
            GameConfig.scores[0] = buffer[0];
            stream.read(buffer, 0, 1);
            GameConfig.scores[1] = buffer[0];
            stream.read(buffer, 0, 1);
            GameConfig.scores[2] = buffer[0];
            stream.read(buffer, 0, 1);
            GameConfig.scores[3] = buffer[0];
            stream.read(buffer, 0, 1);
            GameConfig.lives = buffer[0];
            stream.read(buffer, 0, 1);
            GameConfig.gridHeight = buffer[0];
            stream.read(buffer, 0, 1);
            GameConfig.gridWidth = buffer[0];
            stream.close();
            // A grid width of 5 and a height of 4 give 45 + 24 + 27 = 96.
            GameConfig.dataSize = (GameConfig.gridWidth * 9) + (GameConfig.gridHeight * 6) + 27;
        }
        catch (Exception e)
        {
        }

        if (!this.paused)
        {
            display = Display.getDisplay(this);
            gameView = new GameCanvas(display); // it makes itself current: a second setCurrent hides it in MicroEmulator
            GameCanvas view = gameView;
            ampe app = this;
            view.midlet = app;
            gameThread = new Thread(gameView);
            Thread t = gameThread;
            view.gameThread = t;
            // Priority 10 is Thread.MAX_PRIORITY.
            gameThread.setPriority(10);
            gameThread.start();
        }
        else
        {
            // Resuming reuses the existing canvas and thread, although the settings above have
            // just been read again.
            gameView.resume();
            paused = false;
        }
    }

    public void pauseApp()
    {
        if (gameView != null) // none yet while the wrapper's start screen shows
            gameView.paused = true;
        paused = true;
    }

    public void destroyApp(boolean unconditional)
    {
        if (gameView != null)
            gameView.exitRequested = true;
    }
}
