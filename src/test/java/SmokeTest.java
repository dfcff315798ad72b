import static org.junit.Assert.*;

import org.junit.Test;

public class SmokeTest {
	@Test
	public void startShowsErrorWithoutServerThenGame() throws Exception {
		Phone.start("ninja-fighter.jad");
		Phone.await("ad form", () -> Phone.current() instanceof AppContext);
		Phone.await("error", () -> Messages.errorTitle.equals(Phone.current().getTitle()));
		AppContext ctx = (AppContext) Phone.current();
		Phone.display().commandAction(ctx.backCommand, ctx);
		Phone.await("game", () -> Phone.current() instanceof GameCanvas);
		System.out.println("keyState " + GameConfig.keyState);
	}
}
