/*
 * Checks unit placement, shot results and round scoring inside the running game, reading and
 * writing its fields by name through Phone's reflection helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of play, run on map 0 while its briefing shows, so the game loop leaves the units alone. */
public class RulesTest {
    @BeforeClass
    public static void start() throws Exception {
        // SELECT on the main menu starts map 0, and the assertion pins its briefing, screen 12,
        // before any test runs.
        Phone.toMainMenu();
        Phone.press(Phone.SELECT);
        assertEquals(12, Phone.screen());
    }

    private static int flags(Object unit) throws Exception {
        return (Integer) Phone.of(unit, "flags");
    }

    @Test
    public void unitsStandOnTheirTilesByRowAndColumn() throws Exception {
        Object ally = Phone.unit(0);
        // With 16-pixel tiles, x = 6 * 16 + 8 = 104 centres the unit in column 6, and y = 17 * 16
        // - 2 = 270 is two pixels above the bottom of row 16.
        assertEquals("row 16, column 6", 6 * 16 + 8, Phone.of(ally, "x"));
        assertEquals(17 * 16 - 2, Phone.of(ally, "y"));
        assertEquals((byte) 1, Phone.of(ally, "zone"));
    }

    @Test
    public void headBodyAndMissShots() throws Exception {
        byte[] hostiles = Phone.zoneUnits(1, 1);
        Object head = Phone.unit(hostiles[0]);
        Object body = Phone.unit(hostiles[1]);
        // Writing 0x4000 whole marks both units hostile and clears every other bit, so each shot
        // starts with no hit or dying bits set.
        Phone.put(head, "flags", 0x4000);
        Phone.put(body, "flags", 0x4000);
        int kills = (Integer) Phone.get("headShots");
        int x = (Integer) Phone.of(head, "x");
        int y = (Integer) Phone.of(head, "y");
        // A point 23 pixels above the foot hits the head: one shot sets the dying bit 0x2000 and
        // counts a head shot.
        Phone.call("shootUnit", x + 1, y - 23, hostiles[0]);
        assertTrue("dying", (flags(head) & 0x2000) != 0);
        assertEquals(kills + 1, Phone.get("headShots"));

        x = (Integer) Phone.of(body, "x");
        y = (Integer) Phone.of(body, "y");
        // A point 16 pixels above the foot is a body hit, which lowers stamina and sets the hit
        // and recoil bits without killing.
        Phone.call("shootUnit", x, y - 16, hostiles[1]);
        assertEquals(29, Phone.of(body, "stamina"));
        assertEquals("hit and recoil", 0x60, flags(body) & 0x60);
        assertEquals(0, flags(body) & 0x2000);

        Phone.put(body, "flags", 0x4000);
        short[] mark = ((short[][]) Phone.get("unitStates"))[hostiles[1]];
        // Zeroed first so that the 2 read afterwards can only come from this miss.
        mark[2] = 0;
        Phone.call("shootUnit", x + 30, y - 16, hostiles[1]);
        assertEquals(29, Phone.of(body, "stamina"));
        assertEquals(0x4000, flags(body));
        assertEquals(2, mark[2]);
        assertEquals("the miss is marked where it landed", x + 30, mark[3]);
        assertEquals(y - 16, mark[4]);

        Phone.put(body, "stamina", 7);
        Phone.call("shootUnit", x, y - 16, hostiles[1]);
        assertTrue("the last body hit kills", (flags(body) & 0x2000) != 0);
    }

    @Test
    public void roundScoreAndItsReplay() throws Exception {
        Phone.set("timesRetried", 0);
        Phone.set("bulletsUsed", 0);
        Phone.set("enemyKills", 0);
        Phone.set("ctDead", 0);
        Phone.set("bulletsFired", 10);
        Phone.set("headShots", 8);
        Phone.set("scoreTotal", 40);
        Phone.set("mapCleared", true);
        // Accuracy is 8 * 100 / 10 = 80, and the round's 460 is added to the 40 already held,
        // giving 500.
        Phone.call("updateRoundStats");
        Phone.set("mapCleared", false);
        assertEquals(80, Phone.get("accuracy"));
        assertEquals(460, Phone.get("scoreRound"));
        assertEquals(500, Phone.get("scoreTotal"));
        ((boolean[]) Phone.get("zoneCleared"))[0] = true;
        Phone.call("resetReplay");
        assertEquals(40, Phone.get("scoreTotal"));
        assertFalse(((boolean[]) Phone.get("zoneCleared"))[0]);
        assertEquals(40, Phone.savedCounters()[1]);
    }
}
