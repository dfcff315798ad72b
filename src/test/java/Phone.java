import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Test helper: runs the MIDlet in MicroEmulator's headless device, in this JVM, and presses its keys.
final class Phone {

	// Starts WRAPPER as the JAD names it, with the given JAD file
	static void start(String jad) throws Exception {
		Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad, "WRAPPER" });
	}

	// Starts WRAPPER again after it ended, as a user does from the phone's menu
	static void restart() throws Exception {
		Method common = Common.class.getDeclaredMethod("getInstance");
		common.setAccessible(true);
		((Common) common.invoke(null)).initMIDlet(true);
	}

	// A copy of the JAD in target/ whose Hovr-Server names http://localhost:port/
	static String jad(int port) throws Exception {
		Path copy = Paths.get("target", "hovr-" + port + ".jad");
		String text = new String(Files.readAllBytes(Paths.get("ninja-fighter.jad")), "UTF-8");
		Files.write(copy, text.replaceAll("Hovr-Server: .*", "Hovr-Server: http://localhost:" + port + "/").getBytes("UTF-8"));
		return copy.toString();
	}

	// The screen's command with this label, as its soft keys offer it
	static Command command(Displayable screen, String label) throws Exception {
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object command : (Vector<?>) commands.invoke(screen)) {
			if (((Command) command).getLabel().equals(label)) {
				return (Command) command;
			}
		}
		return null;
	}

	// Selects an item as the phone does: its default command to its item command listener
	static void select(Item item) throws Exception {
		Method listener = Item.class.getDeclaredMethod("getItemCommandListener");
		Field command = Item.class.getDeclaredField("defaultCommand");
		listener.setAccessible(true);
		command.setAccessible(true);
		((ItemCommandListener) listener.invoke(item)).commandAction((Command) command.get(item), item);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		return access == null || access.getDisplayAccess() == null ? null : access.getDisplayAccess().getCurrent();
	}

	static void press(int key) throws InterruptedException {
		display().keyPressed(key);
		Thread.sleep(150);
		display().keyReleased(key);
		Thread.sleep(150);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void await(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	// Starts the MIDlet and goes past the ad browser's error form (no ad server answers)
	static void pastAds() throws Exception {
		start(jad(1)); // the JAD's ad server, moved to a port where nothing answers
		await("ad error form", () -> Phone.current() instanceof AppContext && Messages.errorTitle.equals(current().getTitle()));
		AppContext ctx = (AppContext) current();
		display().commandAction(ctx.backCommand, ctx);
	}

	static void title() throws Exception {
		await("title", () -> GameConfig.keyState == 0 && GameConfig.textRenderer.levelCount == 1);
	}

	// Starts a new game from the title and waits until the level plays
	static void newGame() throws Exception {
		title();
		press(53);
		await("Press Fire", () -> GameConfig.scrolling);
		press(53);
		await("play", () -> GameConfig.keyState == 1 && player().state != 0);
	}

	static Sprite player() {
		return GameConfig.spriteManager.sprites[0][0];
	}

	// World x, y of the player in pixels
	static int[] where() {
		return new int[] { (player().position[0] >> 4) + (TileMap.camera.position[0] >> 4) + GameConfig.screenWidth / 2,
				(player().position[1] >> 4) + (TileMap.camera.position[1] >> 4) + GameConfig.screenHeight / 2 };
	}

	// Holds a key until the condition holds
	static void holdUntil(int key, String what, Condition condition) throws Exception {
		display().keyPressed(key);
		try {
			await(what, condition);
		} finally {
			display().keyReleased(key);
		}
	}
}
