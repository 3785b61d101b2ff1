/*
 * Boots the whole game on the phone and walks it from startup to the main menu; currentMap -1
 * means no save was found.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    /** The phone starts GTSMIDlet; its canvas shows, loads the save and runs the game loop. */
    @Test
    public void startsToTheMainMenu() throws Exception {
        Phone.start();
        assertSame(Phone.canvas(), Phone.current());
        assertEquals("no save yet", -1, Phone.get("currentMap"));
        long frame = Phone.frame();
        Phone.frames(3);
        assertTrue(Phone.frame() > frame);
        Phone.waitFor(() -> Phone.screen() == 15);
        Phone.press(Phone.OK);
        assertEquals(true, Phone.get("soundOn"));
        // Screen 1 comes only after barElapsed passes 25; KEY5 then opens the main menu, screen 2,
        // with its music player.
        Phone.waitFor(() -> (Integer) Phone.get("barElapsed") > 25);
        assertEquals(1, Phone.screen());
        Phone.press(Phone.KEY5);
        assertEquals(2, Phone.screen());
        assertNotNull("menu music", Phone.get("bgmPlayer"));
    }
}
