/*
 * Drives maps 2 and 3 through one game shared by all four tests, which run in name order because
 * each starts where the last one stopped. continueMap saves the wanted map and continues it from
 * the main menu. Tests a and b return to the main menu through the death menu, c leaves the
 * ScoreCanvas showing, and d closes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Maps 2 and 3, reached by continuing a save: the slide-in, the special unit, the explosion and the end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.SELECT);
        LossTest.play();
        Phone.press('#');
        Phone.press('#');
        assertEquals(2, Phone.screen());
    }

    /** Saves the given map as the one to continue, then continues it from the main menu. */
    private static void continueMap(int map) throws Exception {
        assertEquals(2, Phone.screen());
        // autoSave runs after currentMap is set, so the save names the wanted map, and Back on
        // screen 16 then resumes play on it.
        Phone.set("currentMap", map);
        Phone.call("autoSave");
        Phone.press(Phone.SELECT);
        assertEquals(16, Phone.screen());
        Phone.press(Phone.BACK);
        assertEquals(11, Phone.screen());
        assertEquals(map, Phone.get("currentMap"));
    }

    /** Walks into the special unit's zone and waits out the slide-in. */
    private static Object slideIn(int row, int col) throws Exception {
        Object special = Phone.unit((Integer) Phone.get("targetIndex"));
        // The special unit already carries 0x1000 here. The step with '6' detects the zone, which
        // locks the target until the slide-in ends, then leaves 0x200 set and a bar of 240
        // running.
        assertTrue(((Integer) Phone.of(special, "flags") & 0x1000) != 0);
        Phone.place(row, col);
        Phone.press('6');
        assertEquals(Phone.get("targetZone"), Phone.get("currentZone"));
        assertTrue((Boolean) Phone.get("targetLocked"));
        Phone.waitFor(() -> !(Boolean) Phone.get("targetLocked"));
        assertEquals("uncovered", 0x200, (Integer) Phone.of(special, "flags") & 0x200);
        assertTrue((Boolean) Phone.get("barActive"));
        assertEquals(240, Phone.get("barDuration"));
        return special;
    }

    private static void toDeathMenu() throws Exception {
        LossTest.toDeathMenu(Phone.KEY5);
        // Back on the death menu returns to the main menu, where the next continueMap asserts it
        // starts.
        Phone.press(Phone.BACK);
    }

    @Test
    public void a_map2SlidesInOnItsSpecialUnitWhoseDeathLoses() throws Exception {
        continueMap(2);
        assertEquals(1, Phone.get("targetIndex"));
        Object special = slideIn(14, 28);
        Phone.put(special, "hp", 0);
        toDeathMenu();
    }

    @Test
    public void b_map3LossExplodesFirst() throws Exception {
        continueMap(3);
        Phone.put(Phone.get("playerSprite"), "hp", 0);
        // A loss on map 3 enters control mode 3 first, with 60 debris rows and a shake that
        // settles to 0 with every unit marked dying.
        Phone.waitFor(() -> (Integer) Phone.get("controlMode") == 3);
        assertEquals(60, ((short[][]) Phone.get("debris")).length);
        Phone.waitFor(() -> (Integer) Phone.get("shakeOffset") == 0);
        for (int i = 0; i < (Integer) Phone.get("unitCount"); i++) {
            assertTrue(((Integer) Phone.of(Phone.unit(i), "flags") & 0x2000) != 0);
        }
        toDeathMenu();
    }

    @Test
    public void c_clearingMap3ShowsTheVictoryAndHandsTheTotalOn() throws Exception {
        continueMap(3);
        slideIn(12, 13);
        for (byte i : Phone.zoneUnits(1, 1)) Phone.put(Phone.unit(i), "hp", 1);
        Phone.waitFor(() -> ((boolean[]) Phone.get("zoneCleared"))[1]);
        Phone.place(52, 16);
        Phone.press('4');
        for (byte i : Phone.zoneUnits(0, 1)) Phone.put(Phone.unit(i), "hp", 1);
        Phone.waitFor(() -> (Boolean) Phone.get("mapCleared"));
        // A transition already under way here must have let the 240-long bar run out.
        assertTrue("waits for the bar", !(Boolean) Phone.get("transitionActive")
                || (Integer) Phone.get("barElapsed") >= 240);
        Phone.waitFor(() -> (Boolean) Phone.get("transitionActive"));
        PlayTest.barsIn();
        Phone.press(Phone.BACK);
        assertEquals(17, Phone.screen());
        Phone.waitFor(() -> (Integer) Phone.get("deathFrame") > (Integer) Phone.get("deathAnimLimit"));
        Phone.press(Phone.KEY5);
        assertEquals(14, Phone.screen());
        int total = (Integer) Phone.get("scoreTotal");
        assertTrue(total > 0);
        // OK stays down until the ScoreCanvas is current; it then holds the whole total, while the
        // game canvas is back on screen 2.
        Phone.display().keyPressed(Phone.OK);
        Phone.waitFor(() -> Phone.current().getClass().getName().equals("ScoreCanvas"));
        Phone.display().keyReleased(Phone.OK);
        assertEquals(2, Phone.screen());
        Object scores = Phone.current();
        assertEquals(total, Phone.of(scores, "score"));
    }

    @Test
    public void d_continuingTheFinishedGameGoesBackToTheMenu() throws Exception {
        Object scores = Phone.current();
        // Phone.key repeats Back until it takes effect. The first press returns the ScoreCanvas to
        // its screen 2, and the second shows the game canvas again.
        Phone.key(Phone.BACK, () -> (Integer) Phone.of(scores, "screen") == 2);
        Phone.key(Phone.BACK, () -> Phone.current() == Phone.canvas());
        assertEquals(2, Phone.screen());
        // After the last map the save remains, yet continuing it leads back to the main menu
        // instead of into play.
        Phone.press(Phone.SELECT);
        assertEquals(16, Phone.screen());
        assertEquals(true, Phone.get("hasSave"));
        Phone.press(Phone.BACK);
        assertEquals(2, Phone.screen());
    }
}
