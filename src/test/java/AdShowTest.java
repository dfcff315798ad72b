import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

// Job 11: the start and exit ads show by placement, expiry and count; what the user did is recorded and reported.
public class AdShowTest {
	@Test
	public void adsShowAtStartAndExitAndTheEntriesAreReported() throws Exception {
		AdServer server = AdServer.start(0);
		try {
			String page = "http://localhost:" + server.port() + "/page/shop";
			Phone.start(Phone.jad(server.port()));
			MenuCanvas first = awaitAd(null);
			Phone.press(-6);
			Phone.press('1'); // the ad's first entry opens its page; Back returns to the ad
			Phone.await("page", () -> Phone.current() instanceof AppContext && Phone.command(Phone.current(), "Back") != null);
			Phone.display().commandAction(((AppContext) Phone.current()).backCommand, Phone.current());
			MenuCanvas again = awaitAd(first);
			Phone.press(-6);
			Phone.press('6'); // Continue
			awaitAd(again);
			Phone.press(-6);
			Phone.press('4');
			Phone.await("game", () -> Phone.current() instanceof GameCanvas);
			RecordStore toc = RecordStore.openRecordStore("AdCacheTOC", false);
			assertEquals("a=T1-1-1:" + page + " a=T1-1-1 a=T1-2-1", entries(toc));
			((GameCanvas) Phone.current()).exitRequested = true;
			awaitAd(null); // ad 1 again: the start-only ad 2 and the expired ad 4 stay out
			Phone.press(-6);
			Phone.press('6');
			Phone.await("page ad", () -> Phone.current() instanceof AppContext && Phone.command(Phone.current(), "Continue") != null);
			AppContext exit = (AppContext) Phone.current();
			Phone.display().commandAction(Phone.command(exit, "Continue"), exit);
			Phone.await("destroyed", () -> Phone.current() instanceof List); // the emulator's launcher
			toc = RecordStore.openRecordStore("AdCacheTOC", false);
			assertEquals("a=T1-1-1:" + page + " a=T1-1-1 a=T1-2-1 a=T1-1-2 a=T1-3-1", entries(toc));
			assertEquals("0", AdCache.readString(RecordStore.openRecordStore("AdCache1", false), 4, null));
			// the next start reports them
			String reported = AdCache.readString(toc, 5, "");
			assertTrue(reported, reported.matches("(a=\\S+@[0-9]{13} ){4}a=\\S+@[0-9]{13}"));
			Phone.restart();
			Phone.await("report", () -> server.reports.size() == 2);
			assertEquals(reported, server.reports.get(1));
			// the phone pauses, resumes and destroys the MIDlet on the start screen, before the game exists
			MIDletAccess app = MIDletBridge.getMIDletAccess();
			app.pauseApp();
			app.startApp();
			app.destroyApp(true);
		} finally {
			server.stop();
		}
	}

	private static String entries(RecordStore toc) {
		return AdCache.readString(toc, 5, "").replaceAll("@[0-9]+", "");
	}

	private static MenuCanvas awaitAd(Displayable before) throws Exception {
		Phone.await("ad", () -> Phone.current() instanceof MenuCanvas && Phone.current() != before);
		return (MenuCanvas) Phone.current();
	}
}
