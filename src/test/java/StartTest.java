import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void loadingRunsItsStepsIntoTheLanguageMenu() throws Exception {
		Phone.start();
		Phone.waitState(15);
		assertNotNull(Phone.get("GameCanvas", "texts"));
		assertNotNull(Phone.get("GameCanvas", "menuFont"));
		Object[] players = (Object[]) Phone.get("GameCanvas", "soundPlayers");
		assertEquals(12, players.length);
	}
}
