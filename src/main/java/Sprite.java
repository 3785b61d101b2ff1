/*
 * An animated unit: the player, each ally and hostile, the reticle, the objective marker and the
 * scratch sprites that draw hit markers, impact puffs and explosion debris. Its animations come
 * from the tables that GameCanvas.loadSpriteModel reads from a .sfb file:
 * - modules: per image region x, y, width, height;
 * - frames: per frame six bytes a part (unused, sprites index, module, transform, dx, dy), with
 *   meta rows whose [0] is the part count;
 * - animations: per animation five shorts an entry (dx, dy from the sprite's position, frame,
 *   transform, ticks), with info rows {entry count, flags}, where flags 1 makes it loop.
 * Transforms 1 and 2 flip horizontally and vertically. drawAt draws the current entry and then
 * counts one tick, so every sprite drawn once a frame animates at its own speed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    /**
     * MIDP region transforms for no flip, horizontal, vertical and both.
     */
    private static final int[] TRANSFORMS = {0, 2, 1, 3};

    public int x;
    public int y;
    public int hp;
    /**
     * Taken by damage; a hostile starts with 36.
     */
    public int stamina;
    /**
     * State bits named by GameCanvas's helpers: 0x20 recoil, 0x40 hit, 0x100-0x1000 unit states,
     * 0x2000 dying, 0x4000 hostile, 0x8000 dead.
     */
    public int flags;
    public byte dir;
    public byte zone;
    /**
     * Animation last asked for. GameCanvas may set it directly and then call playAnim with it.
     */
    public int animFrame;
    /**
     * Position in the animation mode: subX the entry, subY the ticks spent on it, -1 once an
     * animation that does not loop has ended. Scratch sprites save and restore these three.
     */
    public short subX;
    public short subY;
    public int mode;
    public int moveTimer;
    public int counter;
    public int targetIdx;
    /**
     * False hides the sprite: drawAt then draws nothing.
     */
    public boolean alerted = true;

    private short[][] anims;
    private short[][] animInfo;
    private byte[][] frames;
    private short[][] frameInfo;
    private short[][] modules;

    /**
     * Takes the tables in the order loadSpriteModel builds them.
     */
    public void spawn(short[][] anims, short[][] animInfo, byte[][] frames, short[][] frameInfo, short[][] modules) {
        this.anims = anims;
        this.animInfo = animInfo;
        this.frames = frames;
        this.frameInfo = frameInfo;
        this.modules = modules;
    }

    /**
     * Shares the model's tables and starts from a clean state.
     */
    public void spawnFrom(Sprite model) {
        spawn(model.anims, model.animInfo, model.frames, model.frameInfo, model.modules);
        flags = 0;
        dir = 0;
        playAnim(0, false);
    }

    public void spawnAt(int x, int y, boolean shown, int hp, byte zone) {
        setPos(x, y);
        alerted = shown;
        this.hp = hp;
        this.zone = zone;
        flags = 0;
    }

    public void setPos(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Plays animation anim. It starts from its first entry when it differs from the one playing
     * or when keep is false; otherwise it goes on where it is.
     */
    public void playAnim(int anim, boolean keep) {
        animFrame = anim;
        if (anim != mode || !keep) {
            mode = anim;
            resetAnim();
        }
    }

    /**
     * Plays anim and tells whether it has ended.
     */
    public boolean changeAnim(int anim) {
        playAnim(anim, true);
        return isDone();
    }

    public void resetAnim() {
        subX = 0;
        subY = 0;
    }

    /**
     * Holds the current entry for its full tick count again.
     */
    public void resetMove() {
        if (subY > 0) subY = 0;
    }

    /**
     * Places the sprite at (x, y) and plays anim, restarting a saved animation that had ended.
     */
    public void moveTo(int x, int y, int anim, boolean keep) {
        setPos(x, y);
        if (isDone()) resetAnim();
        playAnim(anim, keep);
    }

    public boolean isDone() {
        return subY < 0;
    }

    public boolean isLastFrame() {
        return anims != null && subX == animInfo[mode][0] - 1;
    }

    /**
     * Draws the current entry at the sprite's position less the camera, then counts a tick.
     */
    public void drawAt(int camX, int camY) {
        if (anims == null || mode < 0 || mode >= anims.length) return;
        short[] entries = anims[mode];
        int e = subX * 5;
        if (alerted) {
            Graphics g = GameCanvas.gfx;
            int flip = entries[e + 3];
            int f = entries[e + 2];
            byte[] parts = frames[f];
            for (int p = 0; p < frameInfo[f][0] * 6; p += 6) {
                short[] m = modules[parts[p + 2] & 0xFF];
                int dx = parts[p + 4];
                int dy = parts[p + 5];
                if ((flip & 1) != 0) dx = -dx - m[2];
                if ((flip & 2) != 0) dy = -dy - m[3];
                Image image = GameCanvas.sprites[parts[p + 1]];
                g.drawRegion(image, m[0], m[1], m[2], m[3], TRANSFORMS[(parts[p + 3] ^ flip) & 3],
                        x - camX + entries[e] + dx, y - camY + entries[e + 1] + dy, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (subY < 0 || ++subY < entries[e + 4]) return;
        subY = 0;
        if (subX + 1 < animInfo[mode][0]) subX++;
        else if ((animInfo[mode][1] & 1) != 0) subX = 0;
        else subY = -1;
    }

    public void addFlags(int bits) {
        flags |= bits;
    }

    public void clearFlags(int bits) {
        flags &= ~bits;
    }

    /**
     * A unit is alive until it is marked dead or its hp run out.
     */
    public boolean isAlive() {
        return (flags & 0x8000) == 0 && hp > 0;
    }

    public boolean isAlly() {
        return (flags & 0x4000) == 0;
    }

    public boolean isEnemy() {
        return (flags & 0x4000) != 0;
    }

    /**
     * A tracer's hit, taken from hp.
     */
    public void hurt(int amount) {
        hp -= amount;
    }

    /**
     * A shot's hit, taken from stamina.
     */
    public void damage(int amount) {
        stamina -= amount;
    }
}
