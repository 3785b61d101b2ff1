import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Losing a round on map 0: the death sequence, the death menu and both retry choices. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LossTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.SELECT);
        play();
    }

    /** From the briefing into play, the entry dialog ended with Back. */
    static void play() throws Exception {
        Phone.press(Phone.KEY5);
        PlayTest.barsIn();
        Phone.press(Phone.BACK);
        assertEquals(11, Phone.screen());
    }

    /** Stands beside a hostile of zone 0 with 1 hp left and waits for the death animation to end. */
    static void dieByFire() throws Exception {
        Phone.place(26, 37);
        Phone.press('4');
        Phone.put(Phone.get("playerSprite"), "hp", 1);
        toDeathMenu('9');
    }

    /** Waits for the death animation and its banner, then a key opens the death menu. */
    static void toDeathMenu(int key) throws Exception {
        Phone.waitFor(() -> (Integer) Phone.get("controlMode") == 2);
        assertTrue((Boolean) Phone.get("playerDown"));
        Phone.waitFor(() -> (Integer) Phone.get("deathFrame") > (Integer) Phone.get("deathAnimLimit"));
        Phone.press(key);
        assertEquals(18, Phone.screen());
    }

    @Test
    public void a_deathThenRetryReplaysTheMapFromItsBriefing() throws Exception {
        dieByFire();
        Phone.press(Phone.OK);
        assertEquals(19, Phone.screen());
        Phone.set("scoreTotal", 500);
        Phone.set("scoreRound", 100);
        Phone.press(Phone.OK);
        assertEquals(12, Phone.screen());
        assertEquals(400, Phone.get("scoreTotal"));
        assertEquals(5, Phone.of(Phone.get("playerSprite"), "hp"));
        play();
    }

    @Test
    public void b_deathThenBackResumesTheSave() throws Exception {
        dieByFire();
        Phone.press(Phone.OK);
        Phone.press(Phone.BACK);
        assertEquals(11, Phone.screen());
        assertEquals(0, Phone.get("controlMode"));
        assertEquals(5, Phone.of(Phone.get("playerSprite"), "hp"));
        assertEquals(1, Phone.get("timesRetried"));
        assertEquals(1, Phone.savedCounters()[5]);
    }

    @Test
    public void c_everyAllyDeadLosesTheRound() throws Exception {
        int allies = (Integer) Phone.get("allyCount");
        for (int i = 0; i < allies; i++) Phone.put(Phone.unit(i), "hp", 0);
        toDeathMenu(Phone.KEY5);
        Phone.press(Phone.BACK);
        assertEquals(2, Phone.screen());
    }
}
