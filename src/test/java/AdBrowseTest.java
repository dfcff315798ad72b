import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

// Job 12: a menu entry opens its page through the server; links and forms (GET and POST) browse on; Back returns,
// from an error page too (job 13).
public class AdBrowseTest {
	@Test
	public void menuEntryLinksAndFormsBrowseAndBackReturnsToTheAd() throws Exception {
		AdServer server = AdServer.start(0);
		try {
			String base = "http://localhost:" + server.port() + "/page/";
			Phone.start(Phone.jad(server.port()));
			Phone.await("ad", () -> Phone.current() instanceof MenuCanvas);
			MenuCanvas ad = (MenuCanvas) Phone.current();
			Phone.press(-6);
			Phone.press('1');
			AppContext page = awaitPage("Page shop");
			((FormField) item(page, FormField.class, "Name")).setString("iron star");
			Phone.display().commandAction(Phone.command(page, "Send"), page);
			awaitPage("Page search");
			assertNotNull(item(page, StringItem.class, "GET q=iron star"));
			Phone.select(item(page, StringItem.class, "Order now"));
			awaitPage("Page order");
			((FormField) item(page, FormField.class, "Name")).setString("Kunoichi & co");
			Phone.display().commandAction(Phone.command(page, "Send"), page);
			awaitPage("Page ordered");
			assertNotNull(item(page, StringItem.class, "POST name=Kunoichi & co"));
			assertEquals(Arrays.asList("GET " + base + "shop", "GET " + base + "search?q=iron%20star", "GET " + base + "order",
					"POST " + base + "ordered"), server.requests.subList(1, 5));
			Phone.display().commandAction(page.backCommand, page);
			Phone.await("the ad again", () -> Phone.current() instanceof MenuCanvas && Phone.current() != ad);
			Phone.press(-6);
			Phone.press('4'); // the server's menu options follow the ad's entries
			awaitPage("Page help");
			// an unknown address answers 404: the error form, whose Back returns to the ad too
			Phone.display().commandAction(page.backCommand, page);
			Phone.await("the ad again", () -> Phone.current() instanceof MenuCanvas);
			Phone.press(-6);
			Phone.press('2');
			AppContext error = awaitPage(Messages.errorTitle);
			assertNotNull(item(error, StringItem.class, Messages.errorText));
			Phone.display().commandAction(error.backCommand, error);
			Phone.await("the ad again", () -> Phone.current() instanceof MenuCanvas);
		} finally {
			server.stop();
		}
	}

	private static AppContext awaitPage(String title) throws Exception {
		Phone.await(title, () -> Phone.current() instanceof AppContext && title.equals(Phone.current().getTitle())
				&& Phone.command(Phone.current(), "Back") != null);
		return (AppContext) Phone.current();
	}

	// The item of this class whose label or text is this
	private static Item item(AppContext page, Class<?> type, String text) {
		for (int i = 0; i < page.size(); i++) {
			Item item = page.get(i);
			if (type.isInstance(item) && (text.equals(item.getLabel()) || item instanceof StringItem && text.equals(((StringItem) item).getText()))) {
				return item;
			}
		}
		return null;
	}
}
