/*
 * Boots the game through Phone, waits for state 15, then checks that texts, fonts, sprites, sound
 * players and twelve MIDI entries are loaded.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.sound.midi.MidiSystem;

import org.junit.Test;

public class StartTest {
	@Test
	public void loadingRunsItsNineStepsIntoTheLanguageMenu() throws Exception {
		Phone.start();
		Phone.waitState(15);
		assertEquals(213, ((byte[][]) Phone.get("GameCanvas", "texts")).length);
		for (String font : new String[] {"mainSprites", "igaSprite", "uiFont", "menuFont", "panelSprite"})
			assertNotNull(font, Phone.get("GameCanvas", font));
		Object[] sprites = (Object[]) Phone.get("GameScreen", "sprites");
		// Only slots 0, 2, 3 and 4 must be filled; slot 1 is not checked.
		for (int i : new int[] {0, 2, 3, 4})
			assertNotNull("sprites[" + i + "]", sprites[i]);
		assertNotNull(Phone.get("GameCanvas", "soundPlayers"));
		for (int i = 0; i < 12; i++) {
			byte[] midi = (byte[]) Phone.call("GameCanvas", null, "loadResourceEntry", "/sound", i);
			// getSequence throws on bytes that are not valid MIDI, failing the test.
			assertNotNull(MidiSystem.getSequence(new ByteArrayInputStream(midi)));
		}
	}
}
