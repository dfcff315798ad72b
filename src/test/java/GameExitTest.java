import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Job 9: Exit on the title ends the game loop, goes through the ad browser's exit and destroys the MIDlet.
public class GameExitTest {
	@Test
	public void exitEndsTheGameAndDestroysTheMidlet() throws Exception {
		Phone.pastAds();
		Phone.title();
		Phone.press(52);
		assertEquals("Exit", GameConfig.textRenderer.menuLabels[GameConfig.textRenderer.selectedLevel]);
		Thread loop = GameConfig.sound.gameThread;
		Phone.press(53);
		Phone.await("the game loop ends", () -> !loop.isAlive());
		Phone.await("the MIDlet is destroyed", () -> !(MIDletBridge.getCurrentMIDlet() instanceof WRAPPER));
	}
}
