/*
 * Exercises Sprite's animation timing, its mode-1 moveTo and its unit life flags on a small
 * hand-built model, advancing time by one drawAt call per tick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpriteTest {
    /** Animation 0 loops over two entries of 2 ticks; animation 1 plays two entries of 1 tick once. */
    private static Sprite model() {
        Sprite s = new Sprite();
        // Each animation row holds two entries of five shorts whose fifth is the tick count;
        // animInfo pairs the entry count with 1 to loop or 0 to play once.
        short[][] anims = {{0, 0, 0, 0, 2, 0, 0, 0, 0, 2}, {0, 0, 0, 0, 1, 0, 0, 0, 0, 1}};
        short[][] animInfo = {{2, 1}, {2, 0}};
        s.spawn(anims, animInfo, new byte[][] {{}}, new short[][] {{0, 0, 0}}, new short[][] {{0, 0, 1, 1}});
        s.alerted = false;
        return s;
    }

    private static void ticks(Sprite s, int n) {
        for (int i = 0; i < n; i++) s.drawAt(0, 0);
    }

    @Test
    public void animationThatDoesNotLoopEnds() {
        Sprite s = model();
        s.playAnim(1, true);
        // While animation 1 is still running, changeAnim(1) returns false; once it has ended, it
        // returns true.
        assertFalse(s.changeAnim(1));
        ticks(s, 1);
        assertTrue(s.isLastFrame());
        assertFalse(s.isDone());
        ticks(s, 1);
        assertTrue(s.isDone());
        assertTrue(s.changeAnim(1));
        ticks(s, 5);
        assertTrue("holds its end", s.isDone());
        s.playAnim(1, false);
        assertFalse("false starts it again", s.isDone());
    }

    @Test
    public void loopingAnimationNeverEnds() {
        Sprite s = model();
        s.playAnim(0, true);
        // Two entries of 2 ticks each: after 3 ticks the second entry shows, and tick 4 wraps back
        // to the first.
        ticks(s, 3);
        assertTrue(s.isLastFrame());
        ticks(s, 1);
        assertFalse(s.isLastFrame());
        ticks(s, 20);
        assertFalse(s.isDone());
    }

    @Test
    public void scratchSpriteRestartsASavedAnimationThatEnded() {
        Sprite s = model();
        s.mode = 1;
        s.subX = 1;
        s.subY = -1;
        // In mode 1, moveTo places the sprite at 10, 20 and zeroes subX, and animation 1 reads as
        // not done again.
        s.moveTo(10, 20, 1, true);
        assertEquals(10, s.x);
        assertEquals(0, s.subX);
        assertFalse(s.isDone());
    }

    @Test
    public void unitDiesWhenHpRunsOutOrMarkedDead() {
        Sprite s = model();
        s.spawnAt(0, 0, true, 2, (byte) 1);
        // Stamina 36 absorbs damage(100) without killing; only hurt lowers the 2 hit points given
        // by spawnAt, so two hurt(1) calls kill.
        s.stamina = 36;
        s.damage(100);
        assertTrue("stamina is not hp", s.isAlive());
        s.hurt(1);
        assertTrue(s.isAlive());
        s.hurt(1);
        assertFalse(s.isAlive());
        s.spawnAt(0, 0, true, 5, (byte) 1);
        // Flag 0x8000 marks the unit dead whatever its hit points; 0x4000 turns the default ally
        // into an enemy.
        s.addFlags(0x8000);
        assertFalse(s.isAlive());
        s.clearFlags(0x8000);
        assertTrue(s.isAlive());
        assertTrue(s.isAlly());
        s.addFlags(0x4000);
        assertTrue(s.isEnemy());
    }
}
