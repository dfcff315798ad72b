/*
 * Starts the MIDlet twice against a local ad server. The first run uses an http connector that
 * throws SecurityException on every call; it expects the game with no request made, and exit
 * reaching the launcher. The second run restores the connector and sets the ads answer to 500; it
 * expects one request, then the error form, whose Back leads to the game.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

// Job 13: a refused network permission goes on without ads; an error from the server shows the error form,
// whose Back goes on into the game.
public class AdErrorTest {
	@Test
	public void refusedPermissionGoesOnAndServerErrorShowsTheErrorForm() throws Exception {
		AdServer server = AdServer.start(0);
		Object refusing = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ConnectorDelegate.class }, (proxy, method, args) -> {
			throw new SecurityException("network refused");
		});
		try {
			// From here every http open in the emulator throws SecurityException.
			ImplFactory.registerGCF("http", refusing);
			Phone.start(Phone.jad(server.port()));
			Phone.await("game", () -> Phone.current() instanceof GameCanvas);
			assertTrue(server.requests.isEmpty());
			((GameCanvas) Phone.current()).exitRequested = true;
			Phone.await("out, with no ads cached", () -> Phone.current() instanceof List);

			ImplFactory.unregistedGCF("http", refusing);
			server.adsStatus = 500;
			Phone.restart();
			Phone.await("error form", () -> Phone.current() instanceof AppContext && Messages.errorTitle.equals(Phone.current().getTitle()));
			AppContext form = (AppContext) Phone.current();
			assertEquals(1, server.requests.size());
			Phone.display().commandAction(Phone.command(form, "Back"), form);
			Phone.await("game", () -> Phone.current() instanceof GameCanvas);
		} finally {
			server.stop();
		}
	}
}
