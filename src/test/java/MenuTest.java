/*
 * One game, started at the main menu, is shared by tests that run in name order. Each ends back on
 * the main menu for the next one, except the last, which ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Menus, help, settings and interruption, from the main menu of one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu();
    }

    @Test
    public void a_carouselWrapsBothWays() throws Exception {
        // The carousel starts on entry 1 of 7. Up wraps to 7 and Down back to 1, while '8' and '2'
        // step down and up like the arrows.
        assertEquals(1, Phone.get("menuIndex"));
        Phone.press(Phone.UP);
        assertEquals(7, Phone.get("menuIndex"));
        Phone.press(Phone.DOWN);
        Phone.press('8');
        assertEquals(2, Phone.get("menuIndex"));
        Phone.press('2');
        assertEquals(1, Phone.get("menuIndex"));
    }

    @Test
    public void b_settingsToggleSoundAndReturn() throws Exception {
        Phone.choose(4);
        assertEquals(10, Phone.screen());
        boolean sound = (Boolean) Phone.get("soundOn");
        // KEY5 and OK both flip soundOn, so the pair leaves it as it was.
        Phone.press(Phone.KEY5);
        assertEquals(!sound, Phone.get("soundOn"));
        Phone.press(Phone.OK);
        assertEquals(sound, Phone.get("soundOn"));
        Phone.press(Phone.BACK);
        assertEquals(2, Phone.screen());
    }

    @Test
    public void c_eachHelpEntryPagesItsText() throws Exception {
        Phone.choose(5);
        // Help entries 1 to 5 open these screens in this order, not in number order.
        int[] screens = {5, 7, 6, 8, 9};
        for (int entry = 1; entry <= 5; entry++) {
            assertEquals(3, Phone.screen());
            Phone.press(Phone.SELECT);
            assertEquals(screens[entry - 1], Phone.screen());
            int pages = (Integer) Phone.get("textScrollMax");
            assertTrue(pages >= 1);
            // One Down more than textScrollMax shows the scroll stopping at its maximum. Up then
            // goes back one, never below 1, so a one-page text stays at 1.
            for (int i = 0; i <= pages; i++) Phone.press(Phone.DOWN);
            assertEquals(pages, Phone.get("textScroll"));
            Phone.press(Phone.UP);
            assertEquals(Math.max(1, pages - 1), Phone.get("textScroll"));
            Phone.press(Phone.BACK);
            Phone.press(Phone.DOWN);
        }
        assertEquals(3, Phone.screen());
        Phone.press(Phone.BACK);
        assertEquals(2, Phone.screen());
    }

    @Test
    public void d_aboutPagesAndReturns() throws Exception {
        Phone.choose(6);
        assertEquals(4, Phone.screen());
        assertEquals(2, Phone.get("textScrollMax"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, Phone.get("textScroll"));
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(1, Phone.get("textScroll"));
        Phone.press(Phone.BACK);
        assertEquals(2, Phone.screen());
        // Leaving About puts the carousel back on entry 1, though choose had moved it to 6.
        assertEquals(1, Phone.get("menuIndex"));
    }

    @Test
    public void e_hiddenMenuShowsTheReturnPromptAndResumes() throws Exception {
        Object canvas = Phone.canvas();
        // Covering the canvas with a Form sends the menu to screen 22. After the pause and start,
        // GTSMIDlet hands the same canvas back, which still shows that prompt until KEY5.
        Phone.display().setCurrent(new Form("call"));
        Phone.waitFor(() -> Phone.screen() == 22);
        MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
        Phone.waitFor(() -> Phone.current() == canvas);
        Phone.frames(2);
        assertEquals(22, Phone.screen());
        Phone.press(Phone.KEY5);
        assertEquals(2, Phone.screen());
    }

    @Test
    public void f_exitDestroysTheMidlet() throws Exception {
        Phone.press(Phone.UP);
        assertEquals(7, Phone.get("menuIndex"));
        Phone.display().keyPressed(Phone.SELECT);
        // Exit, entry 7, is reached by wrapping Up from entry 1. It ends the MIDlet: the emulator
        // drops it, GameCanvas.running turns false and its context is gone.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        assertEquals(false, Phone.get("running"));
        assertEquals("the MIDlet's context is gone", null, MIDletBridge.getMIDletContext(Phone.midlet));
    }
}
