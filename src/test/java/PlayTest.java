/*
 * Plays a new game from map 0 into map 1 as one story. The tests share one running game and run in
 * name order, each starting where the last one left the player, the zones and the save.
 * Phone.place puts the player on a tile, and the next key press takes the step that detects zones.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** A new game on map 0, played in order: briefing, dialog, walking, aiming, fire fight, pause, continue, clearing. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void start() throws Exception {
        // SELECT on the main menu's first entry starts a new game, whose briefing test a checks.
        Phone.toMainMenu();
        Phone.press(Phone.SELECT);
    }

    private static int playerX() throws Exception {
        return (Integer) Phone.of(Phone.get("playerSprite"), "x");
    }

    private static int playerY() throws Exception {
        return (Integer) Phone.of(Phone.get("playerSprite"), "y");
    }

    /** Waits for the letterbox bars to settle and the camera to stop, when the dialog takes keys. */
    static void barsIn() throws Exception {
        // The dialog takes keys once the top bar stops sliding, the game waits for a start press
        // and the camera scroll is back to 0.
        Phone.waitFor(() -> (Integer) Phone.get("slideSpeedTop") <= 0 && (Boolean) Phone.get("waitingStart")
                && (Integer) Phone.get("scrollY") == 0 && (Integer) Phone.get("scrollX") == 0);
    }

    private static void setHostilesHp(int zone, int hp) throws Exception {
        for (byte i : Phone.zoneUnits(zone, 1)) Phone.put(Phone.unit(i), "hp", hp);
    }

    @Test
    public void a_newGameShowsTheBriefingAndSaves() throws Exception {
        assertEquals(12, Phone.screen());
        assertEquals(0, Phone.get("currentMap"));
        // A new game saves at once, so record 1 already names map 0. '7' then leaves the briefing.
        assertEquals(0, Phone.savedCounters()[0]);
        Phone.press('7');
        assertEquals(11, Phone.screen());
    }

    @Test
    public void b_dialogPagesThroughItsEntriesAndEnds() throws Exception {
        barsIn();
        assertEquals(0, Phone.get("scriptIndex"));
        int rowsSeen = 0;
        // Up to 20 KEY5 presses page the dialog until the transition ends, each waiting for the
        // camera to rest. scriptIndex reaching 1 on the way is the objective's row.
        for (int i = 0; i < 20 && (Boolean) Phone.get("transitionActive"); i++) {
            int step = (Integer) Phone.get("dialogStep");
            Phone.press(Phone.KEY5);
            if ((Integer) Phone.get("scriptIndex") == 1) rowsSeen = 2;
            Phone.waitFor(() -> (Integer) Phone.get("scrollY") == 0 && (Integer) Phone.get("scrollX") == 0);
        }
        assertEquals("the objective's row played", 2, rowsSeen);
        assertFalse((Boolean) Phone.get("transitionActive"));
        assertEquals(0, Phone.get("slideTop"));
    }

    @Test
    public void c_walkStepsBlocksAndDetectsZones() throws Exception {
        Phone.place(32, 34);
        // Placed at column 34, the player stands at x 552 (34 * 16 + 8). '6' is stopped by the
        // wall at column 35, '4' moves 5 pixels left to 547, and '3' moves 4 right and 4 up.
        Phone.press('6');
        assertEquals("a wall at column 35", 552, playerX());
        Phone.press('4');
        assertEquals(547, playerX());
        int y = playerY();
        Phone.press('3');
        assertEquals(551, playerX());
        assertEquals(y - 4, playerY());
        assertEquals(0, Phone.get("currentZone"));
        // Each probe is {row, column, expected zone}: zone 0 spans rows 24 to 40 here, while rows
        // 23 and 41 give -1.
        int[][] probes = {{40, 40, 0}, {41, 40, -1}, {24, 24, 0}, {23, 24, -1}};
        for (int[] p : probes) {
            Phone.place(p[0], p[1]);
            Phone.press(p[0] == 40 || p[0] == 41 ? '4' : '6');
            assertEquals("row " + p[0] + " column " + p[1], p[2], Phone.get("currentZone"));
        }
        Phone.place(20, 20);
        Phone.hold('1', 10);
        int cameraX = (Integer) Phone.get("cameraX");
        int cameraY = (Integer) Phone.get("cameraY");
        // With a 768-pixel map and a 176 by 179 view, the camera stays within 0 to 592 and 0 to
        // 589. After ten frames of '1' it keeps margins of at least 20 and 26 pixels to the
        // player.
        assertTrue(cameraX >= 0 && cameraX <= 768 - 176);
        assertTrue(cameraY >= 0 && cameraY <= 768 - 179);
        assertTrue("the camera follows", playerX() - cameraX >= 20 && playerY() - cameraY >= 26);
    }

    @Test
    public void d_guideArrowMovesOnToTheNextObjective() throws Exception {
        Phone.place(33, 34);
        Phone.press('4');
        // The guide arrow points at zone 0 until its objective at row 30 is reached, then moves on
        // to zone 1.
        assertEquals(0, Phone.get("guideZone"));
        Phone.place(30, 34);
        Phone.press('4');
        assertTrue(((boolean[]) Phone.get("objectiveReached"))[0]);
        Phone.place(33, 34);
        Phone.press('4');
        assertEquals(1, Phone.get("guideZone"));
    }

    @Test
    public void e_aimShootsAndReloads() throws Exception {
        Object fallen = Phone.unit(Phone.zoneUnits(0, 1)[0]);
        // The first pick of a target falls on the first hostile, which is dying then with hp left,
        // as in the frames after a head shot.
        Phone.set("rng", new Random() {
            private boolean picked;

            @Override
            public int nextInt() {
                // Stack frame 0 is nextInt and frame 1 its caller, so frame 2 is pickTarget when
                // it draws through one helper. Every other draw gets 1.
                if (picked || !new Throwable().getStackTrace()[2].getMethodName().equals("pickTarget")) return 1;
                picked = true;
                try {
                    Phone.put(fallen, "flags", (Integer) Phone.of(fallen, "flags") | 0x2000);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                return 0;
            }
        });
        Phone.place(30, 34);
        Phone.press('4');
        // Holding KEY5 for 25 frames enters aim, control mode 1, and the pick skips the dying
        // hostile for the second one of zone 0. The real Random is then put back.
        Phone.hold(Phone.KEY5, 25);
        Phone.waitFor(() -> (Integer) Phone.get("controlMode") == 1);
        Phone.set("rng", new Random());
        int target = (Integer) Phone.get("targetEnemy");
        assertEquals("the living hostile", Phone.zoneUnits(0, 1)[1], target);
        // Moving the aim 40 pixels off makes the shot a miss. One of the 10 shots goes, and the
        // mark lands at the aim point in world pixels, in unitStates[target][3] and [4].
        Phone.set("aimX", (Integer) Phone.get("aimX") + 40);
        Phone.frames(2);
        Phone.press(Phone.KEY5);
        assertEquals(9, Phone.get("shotsLeft"));
        assertEquals(1, Phone.get("bulletsFired"));
        short[] mark = ((short[][]) Phone.get("unitStates"))[target];
        assertTrue("a miss marks the spot in world pixels", Math.abs(mark[3] - (Integer) Phone.get("aimX")) <= 4
                && Math.abs(mark[4] - (Integer) Phone.get("aimY")) <= 4);
        Phone.waitFor(() -> !(Boolean) Phone.get("recoiling"));
        // With one shot left, the next shot empties the magazine. Reloading drops to control mode
        // 0, then refills 10 shots and returns to aim by itself.
        Phone.set("shotsLeft", 1);
        Phone.set("aimX", (Integer) Phone.get("aimX") + 40);
        Phone.frames(2);
        Phone.press(Phone.KEY5);
        Phone.waitFor(() -> (Boolean) Phone.get("magazineReloading"));
        assertEquals(0, Phone.get("controlMode"));
        Phone.waitFor(() -> !(Boolean) Phone.get("magazineReloading"));
        assertEquals(10, Phone.get("shotsLeft"));
        assertEquals("aim resumes", 1, Phone.get("controlMode"));
        Phone.press('1');
        assertEquals(1, Phone.get("controlMode"));
        // '1' does not leave aim, but Back does, and the same press also pauses.
        Phone.press(Phone.BACK);
        assertEquals(0, Phone.get("controlMode"));
        assertEquals("the same key pauses", 13, Phone.screen());
        Phone.press(Phone.OK);
        assertEquals(11, Phone.screen());
    }

    @Test
    public void f_fireFightClearsTheZoneWhenItsLastHostileDies() throws Exception {
        // Hostiles at 1 hp fall to tracer hits. Clearing zone 0 saves the zone flags with zone 1
        // still uncleared, and each hostile then ends marked dead (0x8000).
        setHostilesHp(0, 1);
        Phone.waitFor(() -> ((boolean[]) Phone.get("zoneCleared"))[0]);
        assertTrue("tracers landed", (Integer) Phone.get("markCount") > 0);
        Phone.waitFor(() -> Phone.savedZones()[0]);
        assertFalse("saved", Phone.savedZones()[1]);
        for (byte i : Phone.zoneUnits(0, 1)) {
            Object unit = Phone.unit(i);
            Phone.waitFor(() -> ((Integer) Phone.of(unit, "flags") & 0x8000) != 0);
        }
    }

    @Test
    public void g_radarFreezesPlay() throws Exception {
        Phone.press('*');
        assertTrue((Boolean) Phone.get("radarActive"));
        Object hostile = Phone.unit(Phone.zoneUnits(1, 1)[0]);
        // While the radar is open, the hostiles' move timers stand still.
        int timer = (Integer) Phone.of(hostile, "moveTimer");
        Phone.frames(5);
        assertEquals(timer, Phone.of(hostile, "moveTimer"));
        Phone.press('*');
        assertFalse((Boolean) Phone.get("radarActive"));
    }

    @Test
    public void h_pauseResumesOrLeavesAndContinueKeepsTheClearedZone() throws Exception {
        // Hiding the canvas pauses the game, and the restarted MIDlet shows it again paused. OK
        // resumes, Back and '#' pause, and '#' on the pause screen leaves for the main menu.
        Phone.display().setCurrent(new Form("call"));
        Phone.waitFor(() -> Phone.screen() == 13);
        MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
        Phone.waitFor(() -> Phone.current() == Phone.canvas());
        Phone.frames(2);
        Phone.press(Phone.OK);
        assertEquals(11, Phone.screen());
        Phone.press(Phone.BACK);
        assertEquals(13, Phone.screen());
        Phone.press(Phone.OK);
        assertEquals(11, Phone.screen());
        Phone.press('#');
        assertEquals(13, Phone.screen());
        Phone.press('#');
        assertEquals(2, Phone.screen());
        // Continuing from the save restores zone 0 as cleared, with its allies and hostiles not
        // alive, and keeps zone 1's hostiles alive.
        Phone.press(Phone.SELECT);
        assertEquals(16, Phone.screen());
        Phone.press(Phone.BACK);
        assertEquals(11, Phone.screen());
        for (byte i : Phone.zoneUnits(0, 1)) assertFalse((Boolean) Phone.call(Phone.unit(i), "isAlive"));
        for (byte i : Phone.zoneUnits(0, 0)) assertFalse((Boolean) Phone.call(Phone.unit(i), "isAlive"));
        for (byte i : Phone.zoneUnits(1, 1)) assertTrue((Boolean) Phone.call(Phone.unit(i), "isAlive"));
    }

    @Test
    public void i_clearingTheMapShowsTheScoreAndMovesOn() throws Exception {
        if ((Boolean) Phone.get("transitionActive")) {
            barsIn();
            Phone.press(Phone.BACK);
        }
        assertFalse((Boolean) Phone.get("transitionActive"));
        Phone.place(12, 12);
        Phone.press('4');
        assertEquals(1, Phone.get("currentZone"));
        setHostilesHp(1, 1);
        // Clearing zone 1, the map's last, starts the closing dialog at script row 2. Back on it
        // opens the score screen, whose total is already saved, and OK goes to map 1's briefing
        // with map 1 saved.
        Phone.waitFor(() -> (Boolean) Phone.get("transitionActive"));
        assertTrue((Boolean) Phone.get("mapCleared"));
        barsIn();
        assertEquals("the closing row", 2, Phone.get("scriptIndex"));
        Phone.press(Phone.BACK);
        assertEquals(14, Phone.screen());
        assertTrue((Integer) Phone.get("scoreRound") > 0);
        assertEquals(Phone.get("scoreTotal"), Phone.savedCounters()[1]);
        Phone.press(Phone.OK);
        assertEquals(12, Phone.screen());
        assertEquals(1, Phone.get("currentMap"));
        assertEquals(1, Phone.savedCounters()[0]);
    }

    @Test
    public void j_dyingOnTheNextMapAndReplayingKeepsTheTotal() throws Exception {
        // LossTest shows a retry taking scoreRound off scoreTotal. Here the total stays as map 0's
        // clearing left it, both in memory and in the save.
        int total = (Integer) Phone.get("scoreTotal");
        LossTest.play();
        Phone.put(Phone.get("playerSprite"), "hp", 0);
        LossTest.toDeathMenu(Phone.KEY5);
        Phone.press(Phone.OK);
        assertEquals(19, Phone.screen());
        Phone.press(Phone.OK);
        assertEquals(12, Phone.screen());
        assertEquals("the cleared map's round stays", total, Phone.get("scoreTotal"));
        assertEquals(total, Phone.savedCounters()[1]);
    }
}
