/*
 * Runs a shooter game on one MIDP Canvas. A thread started in the constructor repaints every 80
 * ms, and paint works out which keys were newly pressed and dispatches on screenState to a handler
 * that draws its screen and changes screenState on input. All methods share static state: the tile
 * map and zone tables from /tc, the units, the camera, the tracer and mark pools, the
 * text layout and a two-record save store. The splash and logo screens load images, sprite models
 * and map data over several frames, and loadLevel must run before the game screen draws.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Loop flag for run(). Only the exit menu entry clears it; the thread then leaves its loop and
     * calls destroyApp on the MIDlet.
     */
    public static boolean running = true;
    /**
     * Set by markDisplayLost. showAgain consumes it to make this canvas current again before
     * repainting.
     */
    public static boolean repaintPending;
    /**
     * Re-entry guard for paint. It starts true, so frames are skipped until initDisplay clears it;
     * paint holds it while drawing, and the exit entry sets it for good.
     */
    public static boolean painting = true;
    /**
     * While true, updateGame skips tracer, input and unit updates, but drawGame still draws the
     * scene.
     */
    public static boolean skipFrame;
    /**
     * Action bits currently held, built by keyToAction. keyPressed replaces the value rather than
     * adding to it, so only the latest key counts.
     */
    private static int keysDown;
    /**
     * Releases of keys that paint had not yet seen as held. At the end of that frame keysDown is
     * cleared, so a tap shorter than one frame still yields one edge.
     */
    private static int keysUp;
    /**
     * keysDown as it was at the start of the current frame. updatePlayerInput reads it as the held
     * state for walking and for the 5 key.
     */
    private static int keysPrev;
    /**
     * Bits that went from up to down since the previous frame, computed once at the top of paint.
     * Every screen handler reacts to these, so holding a key fires a menu action only once.
     */
    private static int keysEdge;
    /**
     * Frames during which keyPressed ignores input. run decrements it once per loop, and
     * setInputCooldown also clears every key bit.
     */
    private static long inputCooldown;
    /**
     * Selects the handler in paint: 0 splash, 1 logo and loading, 2 main menu, 3 help menu, 4
     * about, 5-9 help texts, 10 sound setting, 11 game, 12 briefing, 13 pause, 14 score, 15 sound
     * prompt, 16 continue prompt, 17 final banner, 18 death menu, 19 retry, 20 restart confirm, 22
     * return prompt.
     */
    private static int screenState = 0;

    public static Graphics gfx;
    private static Font font = Font.getFont(32, 0, 8);

    /**
     * Frame counter of the splash sequence. It is later reused as the reload countdown:
     * updateAimMode sets it, updatePlayerInput counts it down and drawReloadBar turns it into a bar
     * width.
     */
    private static int splashFrame;
    /**
     * One-based selection in the main, pause and death menus; each handler wraps it at its own
     * item count.
     */
    private static int menuIndex = 1;
    private static int subMenuIndex = 1;
    /**
     * One-based page number passed to drawTextPage; up and down clamp it between 1 and
     * textScrollMax.
     */
    private static int textScroll = 1;
    /**
     * Page count of the loaded text, from getPageCount.
     */
    private static int textScrollMax;

    /**
     * Holds up to three images of the current splash phase. It is set to null and followed by
     * System.gc() once the sequence ends, so the memory can be reclaimed.
     */
    private static Image[] splashImages;
    /**
     * Images loaded in spriteNames order. Sprite model rects refer to them by index, and index 1
     * also serves as the digit and tick sheet of the HUD.
     */
    public static Image[] sprites;
    /**
     * hashString of each sprite name, at the same index as in sprites. findSpriteIndex searches it
     * when a .sfb file names an image by hash.
     */
    private static int[] spriteIds;
    /**
     * Seeded in updateLogo. randomInRange, randomPositive and unit movement all need it, so no
     * level may load before that frame.
     */
    public static Random rng;

    /**
     * Order matters: the code uses index 0 for the player model, 1 for the reticle model and HUD
     * sheet, 2 for the hostile template, 4 for the objective marker and the last entry for
     * explosion debris.
     */
    public static String[] spriteNames = {
            "zhujue", "shuzi", "diren", "jujijing", "jiantou", "zhujiao_jl1"
    };

    /**
     * Scratch sprite that updateUnitAimInner loads with a marker's saved position, steps and
     * draws, so its own position means nothing between calls.
     */
    public static Sprite scratchSprite;
    /**
     * When true, the splash skips to the logo. During play it enables key 0 (lose), key 7 (every
     * unit but index 18 starts dying) and key 9 (finish the map).
     */
    public static boolean debugMode = false;

    /**
     * Number of live slots in shotLines. fireShot raises it for a new tracer and lowers it for
     * each expired slot it recycles.
     */
    public static int shotCount;
    /**
     * Tracer pool, 11 shorts per slot: [0] flags (2 live, 1 expired, 0 free), [1]-[8] the
     * endpoints of two segments in world pixels, [9] target unit index or -1 for the player, [10]
     * frames left before the hit lands.
     */
    private static short[][] shotLines;
    /**
     * Count of used entries in markPoints, kept the same way as screen is for shotLines.
     */
    public static int markCount;
    /**
     * Impact points, three shorts per slot: [0] flags as in shotLines, then world x and y.
     * fireShot adds one per shot.
     */
    private static short[][] markPoints;

    public static TileMap tileMap;
    /**
     * World pixel of the view's top-left corner. scrollLeft, scrollRight, scrollUp and scrollDown
     * clamp it to the map; the pan methods do not.
     */
    public static int cameraX;
    public static int cameraY;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Map index 0-3. loadGame sets -1 when no save exists, which the main menu reads as "start a
     * new game".
     */
    public static int currentMap;
    public static int zoneCount;
    /**
     * Index into the current map's zones, or -1 outside all of them; code that indexes per-zone
     * arrays with it must check for -1 first.
     */
    public static int currentZone;
    /**
     * Per map and zone, four tile values read from /tc. detectZone treats [0] and [1] as the top
     * row and left column and [2] and [3] as the extent, with bounds included.
     */
    public static byte[][][] zoneRects;
    /**
     * Per map and zone, the objective tile as row then column. Standing on it lets the player
     * enter aim mode, and the guide arrow and markers point at it.
     */
    public static byte[][][] zoneTiles;
    /**
     * Per zone, two arrays of unit indices into units: [0] allies and [1] hostiles, built by
     * spawnActors.
     */
    public static byte[][][] zoneUnitIndex;
    /**
     * Ally and hostile index lists of the zone most recently entered, swapped in by
     * setCurrentZoneAndMark.
     */
    public static byte[] allyIndices;
    public static byte[] enemyIndices;

    // Overlay and special unit of maps 2 and 3: row, column, unit row, unit column, direction.
    public static int[][] overlayTiles = {
            {14, 41, 14, 40, 2},
            {3, 16, 3, 17, 6}
    };

    /**
     * World pixel of overlayImage, set in loadMapOverlay from overlayTiles for maps 2 and 3.
     */
    public static int overlayX;
    public static int overlayY;
    public static Image overlayImage;

    /**
     * Rows of byte pairs from /tc. Each even position holds a dialog text id (0 is skipped), and
     * the next position holds the portrait kind 1-3 drawn beside it.
     */
    public static byte[][] dialogScript;
    /**
     * Rows from /tc: [0] map index, [1] camera action for moveCameraForScript, [2] and [3] a tile
     * row and column, [4] nonzero to draw a blip at that tile, [5] one-based row of dialogScript.
     */
    public static byte[][] scriptTable;

    /**
     * All units of the level: allies first (indices below allyCount), then hostiles, in the order
     * spawnActors found their tiles.
     */
    public static Sprite[] units;
    /**
     * Total unit count after spawnActors; the 20 here only matters before the first level loads.
     */
    public static int unitCount = 20;
    public static int allyCount;
    public static int enemyCount;
    /**
     * Set when a tracer hits the player; the game screen turns it into a 48-frame flashFrames
     * countdown.
     */
    public static boolean flashRequested;
    /**
     * Hostile template that spawnActors clones into each hostile unit.
     */
    public static Sprite enemyModel;
    /**
     * Marker state of the player in the layout updateUnitAimInner uses: [0], [1] and flag [2] for
     * the first phase, and [3], [4] and flag [5] for the second.
     */
    public static short[] playerStats = new short[6];
    /**
     * One marker state per unit, in the same six-short layout as playerStats, armed by hits and
     * tracers.
     */
    public static short[][] enemyPaths;

    /**
     * Zone of the unit placed from overlayTiles; entering it starts the slide-in that shows that
     * unit.
     */
    public static int targetZone;
    /**
     * Index in units of that unit, or -1 on maps without one; if it dies during play the round
     * is lost.
     */
    public static int targetIndex;
    /**
     * True while the slide-in that shows the targetIndex unit runs; drawGame then draws the
     * letterboxed view instead of normal play.
     */
    public static boolean targetLocked;

    /**
     * One timed bar used two ways. During loading, barElapsed counts frames against barDuration
     * to schedule asset loads; in play it shows a 240-frame countdown above the uncovered unit.
     */
    public static int barDuration;
    public static int barElapsed;
    public static int barX;
    public static int barY;
    public static int barWidth;
    public static int barHeight;
    public static int barFillColor;
    public static int barBorderColor;
    public static boolean barActive;

    /**
     * Current background music player; null after closeMusic until playMusic creates a new one.
     */
    public static Player bgmPlayer;
    public static boolean soundOn;
    /**
     * Index 0 loops without end and plays in menus; index 1 plays once and is loaded when play
     * starts.
     */
    public static String[] bgmFiles = {"/cs5.mid", "/fx.mid"};
    /**
     * Screen that hideNotify replaced with the return prompt; drawPressBack goes back to it.
     */
    public static int savedScreen;
    public static Image logoImage;
    /**
     * True while a ScoreCanvas is shown, so hideNotify leaves screenState alone; pauseGame
     * clears it.
     */
    public static boolean dialogOpen;
    /**
     * Frames the slide-in holds on its target after settling; endSlide runs when it reaches 0.
     */
    public static int shotTimer;
    /**
     * Screen that settings and help return to when the back key is pressed.
     */
    public static int previousScreen;
    /**
     * Scratch sprite that moveUnitWithStep loads with a unitStates position, moves and draws.
     */
    public static Sprite aimSprite;
    /**
     * Per unit, five shorts: [0] and [1] saved position of the scratch sprite, [2] mode (0 idle, 1
     * random jitter near the unit, 2 move to [3],[4] in world pixels).
     */
    public static short[][] unitStates;
    public static short[] playerAi = new short[3];

    /**
     * Allies alive when the level was loaded; updateRoundStats subtracts the allies still alive to
     * get this round's losses.
     */
    private static int totalCtCount;
    /**
     * True while startNewGame or restartLevel rebuilds a level. loadLevel then allocates fresh
     * zone arrays, and spawnActors does not kill units of zones the save marks cleared.
     */
    private static boolean replayMode;
    /**
     * True only when the save is on map 3 with every zone cleared; the continue prompt then offers
     * going back instead of continuing.
     */
    private static boolean hasSave;
    /**
     * Accumulated score stored in the save. scoreRound is what the last updateRoundStats added, so
     * resetReplay can take it back; a new game or a rebuilt map sets it to 0, as it has no round.
     */
    private static int scoreTotal;
    private static int scoreRound;
    private static int bulletsUsed;
    private static int enemyKills;
    private static int timesRetried;
    private static int ctDead;
    /**
     * Percent of shots that killed, or 0 when nothing was fired; shown with a prefix glyph on the
     * score screen.
     */
    private static int accuracy;
    private static int bulletsFired;
    /**
     * Kills of this round, counted by shootUnit; added to enemyKills when the map is cleared.
     */
    private static int headShots;
    private static int ctDeadRound;
    public static Sprite markerSprite;
    /**
     * Zone whose objective the guide arrow points at, chosen by getGuideDirection.
     */
    public static int guideZone;
    /**
     * Zone last seen by setCurrentZoneAndMark; only a change of it rebuilds the unit lists.
     */
    public static int lastZone;
    /**
     * Set on every zone change and consumed by pickTarget, which then picks a new aim
     * target.
     */
    public static boolean zoneChanged;
    /**
     * Per-zone flag saved as record 2; cleared zones keep their units dead when the level is
     * loaded outside replay.
     */
    public static boolean[] zoneCleared;
    /**
     * Radar sweep: each frame sweepRadius grows by sweepStep and sweepStep shrinks by 1, so the
     * ring slows down: 13, 25, 36, 46, 55, 63, 70, 76, 81, 85, 88. At 86 or more it restarts from
     * sweepMin with step sweepMax.
     */
    public static int sweepMin = 0;
    public static int sweepMax = 13;
    public static int sweepRadius = 0;
    public static int sweepStep = 13;
    /**
     * Distance of each living unit from the player in 8-pixel units, computed when the radar opens
     * and dropped when it closes.
     */
    public static int[] unitDistance;
    /**
     * Radar dot radius and blink counter per unit, sized to units each time the radar opens.
     */
    public static int[] dotSizes;
    public static int[] dotTimers;
    /**
     * Per-zone flag set once the player has stood on its objective tile; the guide arrow then
     * moves on to the next zone.
     */
    public static boolean[] objectiveReached;
    /**
     * While true, the game screen shows only the radar and runs no game logic; the * key toggles
     * it.
     */
    public static boolean radarActive;
    /**
     * True from triggerPlayerDeath until resetDeath; blocks the pause key and a second death.
     */
    public static boolean playerDown;
    /**
     * Death animation state: deathFadeX is the width of the black side bars, deathTextY the banner
     * top, deathFrame its fall speed up to deathAnimLimit, and deathBounce the rebound offset.
     */
    public static int deathFadeX;
    public static int deathAnimLimit;
    public static int deathTextY;
    public static int deathBounce;
    public static int deathFrame;
    /**
     * Frames left to show the head-shot image in the aim HUD; shootUnit sets it to 48 on a head
     * shot.
     */
    public static int headShotTimer;
    /**
     * Frames left for the speaking portrait's blink; each new dialog page resets it to 36.
     */
    public static int mouthTimer;
    /**
     * Per-ally blink counter of its HUD portrait after being hit, indexed by unit index.
     */
    public static int[] hitCooldowns;
    /**
     * Incremented once per paint; all blinking and bobbing phases are taken modulo small periods
     * of it.
     */
    public static long frameCounter;

    /**
     * Loaded at the first third of the logo countdown; none may be drawn before that frame.
     */
    public static Image normalModeIcon;
    public static Image aimModeIcon;
    public static Image portraitAlive;
    public static Image portraitHit;
    public static Image portraitDead;
    public static Image bulletIcon;
    public static Image menuBackground;
    public static Image arrowImage;
    public static Image playerFaceA;
    public static Image playerFaceB;
    public static Image officerFaceA;
    public static Image officerFaceB;
    public static Image headShotImage;
    public static Image pressHintImage;
    public static Image handImage;
    public static Image victoryBanner;
    public static Image defeatBanner;
    public static Image dialogFaceA;
    public static Image dialogFaceB;
    public static Image buttonSheet;
    public static Image dialogSheet;
    public static Image digitSheet;
    public static Image tileImage;
    /**
     * Countdown of the player-hit effect. It is set to 48; it drives the player's marker in walk
     * mode and a red border in aim mode on two of every four frames.
     */
    public static int flashFrames = 0;
    /**
     * Hit box width in pixels and its left offset from the unit's x. setAimDirection changes both
     * for the facing group, and inRect includes both edges.
     */
    public static byte hitWidth = 8;
    public static byte hitOffsetX = (byte) (hitWidth >> 1);
    /**
     * Unit aimed at in aim mode. Values below allyCount make pickTarget pick a new
     * hostile.
     */
    public static int targetEnemy;
    /**
     * Time of the last zone clear or dialog end; the guide arrow shows for 20 s after it.
     */
    public static long roundStartTime;
    /**
     * Frame tables from .sid files; each row is the x, y, width and height of a frame inside its
     * sheet image.
     */
    public static short[][] hudFrames;
    public static short[][] hudIconSheet;
    public static short[][] buttonFrames;
    public static short[][] dialogFrames;
    public static short[][] digitFrames;
    /**
     * Counts aim updates; the reticle only moves on even counts, which halves its speed.
     */
    public static long tickCount;
    public static Sprite playerSprite;
    /**
     * Reticle sprite of aim mode; its position is the shot point.
     */
    public static Sprite reticleSprite;
    /**
     * Play area size. The canvas is 204 high, and the HUD fills the rows from 179 down.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 179;
    /**
     * Reticle centre; saveAim and restoreAim bracket the recoil that moves aimY.
     */
    public static int savedAimX;
    public static int savedAimY;
    public static int aimX = 100;
    public static int aimY = 100;
    /**
     * True during the 9 frames of recoil after a shot.
     */
    public static boolean recoiling;
    /**
     * True while 5 has been held since fireStartTime. Any key release clears it, so the hold must
     * be unbroken.
     */
    public static boolean fireHeld;
    /**
     * True while the turn animation started by a long press plays; aimDelay then counts 12
     * frames before aim mode starts.
     */
    public static boolean takingAim;
    public static int aimDelay;
    public static long fireStartTime;
    /**
     * Radius in pixels of the reticle wobble and of the ring that getAimCandidates tests.
     */
    public static int aimRadius = 4;
    /**
     * Current wobble offset of the reticle, -4 to 4 with radius 4; it selects which tick frames
     * the aim HUD draws.
     */
    public static int wobbleX;
    public static int wobbleY;
    /**
     * Positions of the five tick marks relative to the reticle: hudOffsetY down the left side,
     * hudOffsetX along the bottom.
     */
    public static byte[] hudOffsetY = {-19, -4, 14, 31, 47};
    public static byte[] hudOffsetX = {-34, -18, 0, 16, 33};
    /**
     * Per facing group, a flat list of x,y offsets from a unit where aiming makes the wobbling
     * reticle cross head and body.
     */
    public static int[][] aimCandidates;
    public static int wobbleIndex = 0;

    /**
     * Sine and cosine scaled by 1024 at 15 steps of 24 degrees. Callers multiply and shift right
     * by 10, so radius 4 at index 1 gives x = 4*936>>10 = 3 and y = 4*416>>10 = 1.
     */
    public static final short[] sinTable = {0, 416, 761, 974, 1018, 888, 603, 216, -217, -605, -889, -1019, -976, -765, -423};
    public static final short[] cosTable = {1024, 936, 686, 319, -111, -516, -831, -1003, -1003, -832, -519, -115, 316, 685, 935};
    /**
     * Upward kick of the reticle on each recoil frame, subtracted from aimY; the array's length is
     * the recoil duration.
     */
    public static final byte[] recoilRise = {5, 7, 8, 9, 10, 8, 6, 4, 2};
    public static int recoilStep = 0;
    /**
     * Magazine size. shotsLeft counts down per shot, and a reload starts at 0.
     */
    public static int maxShots = 10;
    public static int shotsLeft = maxShots;
    /**
     * True while reloading after the magazine ran out; input is ignored and the HUD shows the
     * reload bar.
     */
    public static boolean magazineReloading;
    /**
     * True while the letterboxed dialog sequence runs; tracers then do no damage.
     */
    public static boolean transitionActive;
    /**
     * Letterbox bars: each frame the top grows by slideSpeedTop-- and the bottom by
     * slideSpeedBottom--. Starting at 8 and 10, they settle after 8 frames at 36 and 52 pixels.
     */
    public static int slideTop;
    public static int slideBottom;
    public static int slideSpeedTop;
    public static int slideSpeedBottom;
    /**
     * True once the bars have settled and the dialog or slide-in hold has begun.
     */
    public static boolean waitingStart = false;
    /**
     * Even index into the current dialogScript row; the text id is at this index and the portrait
     * kind at the next.
     */
    public static int dialogStep = 0;
    public static int scriptIndex = 0;
    /**
     * Camera saved when a cutscene, slide-in or aim mode starts, and put back when it ends.
     */
    public static int savedCameraX;
    public static int savedCameraY;
    public static int viewBottomLimit = screenHeight;
    /**
     * Scroll distance still to travel, negative for left or up; updateScrollMomentum consumes it a
     * few pixels per frame.
     */
    public static int scrollX = 0;
    public static int scrollY = 0;
    /**
     * Two thirds of the play area, 117 and 119 pixels; this is the margin scrollCameraTo keeps
     * ahead of the walking player.
     */
    public static final int scrollMarginX = screenWidth * 2 / 3;
    public static final int scrollMarginY = screenHeight * 2 / 3;
    /**
     * Current per-frame scroll step. It is reset from getScrollStepSize when a new scroll starts
     * and decreases by one each frame.
     */
    public static int scrollStepX = 0;
    public static int scrollStepY = 0;
    /**
     * Game sub-mode: 0 walking, 1 aiming through the reticle, 2 death animation, 3 final-map
     * explosion.
     */
    public static int controlMode = 0;
    public static int idleTicks = 0;
    public static boolean keyHeld;
    /**
     * Walking step in pixels along one axis; diagonal moves use one pixel less on each axis.
     */
    public static int scrollMaxX = 5;
    public static int scrollMaxY = 5;
    public static int diagOffsetX = scrollMaxX - 1;
    public static int diagOffsetY = scrollMaxY - 1;
    /**
     * Set when every zone of the map is cleared. It changes which dialog rows play and sends the
     * end of dialog to the score or final screen.
     */
    public static boolean mapCleared;
    /**
     * Tag names searched for in text files, chosen by index; index 5 is extended with a number to
     * pick one dialog.
     */
    public static final char[][] textHeaders = {{'H'}, {'A'}, {'S'}, {'P'}, {'U'}, {'D'}, {'I'}, {'G'}, {'C'}};
    /**
     * Letters that follow a backslash in text: the first ends a line, the second ends the page and
     * starts a new section.
     */
    public static final char[] escapeCodes = {'n', 'p'};

    /**
     * Result of layoutText: textBuffer holds the text, lineStarts and lineEnds the char range of
     * each wrapped line, pageStarts the one-based first line of each page, and pageBreaks the
     * pages where a section starts.
     */
    private static char[] textBuffer;
    private static int textLength;
    /**
     * Number of pages, returned by getPageCount.
     */
    private static int textPageCount;
    /**
     * Number of wrapped lines.
     */
    private static int textLineCount;
    /**
     * Height of all lines plus 10; the credits scroll uses it to know when to restart.
     */
    private static int textHeight;
    private static int textWidth;
    private static int textHeightLimit;
    private static int[] lineStarts;
    private static int[] lineEnds;
    private static int[] pageStarts;
    private static int[] pageBreaks;
    /**
     * Font height plus 3, set by setTextLayout.
     */
    private static int lineHeight;
    /**
     * Draw style of the loaded text: 3 for centred pages, 4 for scrolling credits, any other value
     * for left-aligned pages.
     */
    private static int textAlign;
    /**
     * Credits scroll position in pixels; -1 or an out-of-range value restarts it at one line.
     */
    private static int scrollOffset;
    /**
     * 0 wraps at any character; other values wrap at spaces.
     */
    private static int textAlignMode;
    public static Sprite debrisSprite;
    /**
     * 60 explosion debris, five shorts each: [0] and [1] saved position, [2] move mode (2 means
     * finished), [3] and [4] target in screen pixels.
     */
    public static short[][] debris;
    /**
     * Screen-shake amplitude of the explosion; 0 means no shake.
     */
    public static int shakeOffset;

    /**
     * Called by the system for each repaint. It must finish before the next frame, because tick
     * waits on serviceRepaints.
     */
    public final void paint(Graphics g) {
        // Drops frames that arrive before initDisplay or while a previous paint is still running.
        if (painting) return;
        painting = true;
        // A bit counts as an edge only on the first frame it is seen, so handlers see each press
        // once.
        keysEdge = ~keysPrev & keysDown;
        keysPrev = keysDown;
        gfx = g;
        gfx.setFont(font);
        // Counts drawn frames, not real time, and drives all blink periods.
        frameCounter += 1L;
        switch (screenState) {
            case 0: updateSplash(); break;
            case 1: updateLogo(); break;
            case 2: drawMainMenu(); break;
            case 3: drawHelpMenu(); break;
            case 4: drawAbout(); break;
            case 5: drawHelpText(); break;
            case 6: drawControlsText(); break;
            case 7: drawGuideText(); break;
            case 8: drawServiceText(); break;
            case 9: drawCreditsText(); break;
            case 10: drawSoundSettings(); break;
            case 11: drawGame(); break;
            case 12: drawBriefing(); break;
            case 13: drawPauseMenu(); break;
            case 14: drawScoreScreen(); break;
            case 15: drawSoundPrompt(); break;
            case 16: drawContinuePrompt(); break;
            case 17: drawVictoryScreen(); break;
            case 18: drawDeathMenu(); break;
            case 19: drawRetryScreen(); break;
            case 20: drawRestartConfirm(); break;
            case 22: drawPressBack(); break;
            default: break;
        }
        // A release arrived before this frame saw the key as held. This frame has now seen it, so
        // it is cleared here.
        if (keysUp != 0) keysDown = 0;
        keysUp = 0;
        // The Graphics object is only valid during this call, so no other method may draw after it
        // returns.
        gfx = null;
        painting = false;
    }

    /**
     * Retry choice after the death menu: 0x1000 replays the level from its briefing with the
     * running counters reset (a lost round added no score); 0x2000 reloads the save, counts the
     * retry in it and resumes play at once.
     */
    private static void drawRetryScreen() {
        drawTiledBackground();
        gfx.setColor(16777215);
        gfx.drawString("重玩本关:重新开始本关", 88, 72, 17);
        gfx.drawString("重试:继续本关", 88, 102, 17);
        // Soft-key labels from dialogSheet, anchored 2 pixels from the sides and 4 above the
        // bottom edge.
        drawArrow(dialogSheet, dialogFrames, 0, 176 - dialogFrames[0][2] - 2, 204 - dialogFrames[0][3] - 4, 0);
        drawArrow(dialogSheet, dialogFrames, 4, 2, 204 - dialogFrames[4][3] - 4, 0);
        if ((keysEdge & 0x1000) != 0) {
            resetReplay();
            restartLevel();
            return;
        }
        if ((keysEdge & 0x2000) != 0) {
            startLevel();
            timesRetried++;
            autoSave();
        }
    }

    /**
     * Shown after the death animation. Up and down move between the two entries and 5 opens the
     * chosen one; 0x1000 goes to the retry choice, and back or # returns to the main menu with the
     * menu music.
     */
    private static void drawDeathMenu() {
        drawTiledBackground();
        gfx.setClip(0, 0, 176, 204);
        gfx.drawImage(menuBackground, 0, 0, 20);
        String[] items = {"设置", "帮助"};
        int textY = 66;
        for (int i = 0; i < 2; i++) {
            int boxY = i * 28 + 64;
            gfx.setColor(28, 63, 83);
            gfx.drawRect(48, boxY, 79, 21);
            if (menuIndex - 1 == i) {
                gfx.setColor(255, 226, 132);
                gfx.drawRect(49, boxY + 1, 77, 19);
                gfx.setColor(55, 50, 35);
                gfx.fillRect(50, boxY + 2, 76, 18);
                gfx.setColor(16777215);
            } else {
                gfx.setColor(5, 103, 143);
                gfx.drawRect(49, boxY + 1, 77, 19);
                gfx.setColor(220, 220, 220);
            }
            gfx.drawString(items[i], (176 - font.stringWidth(items[i])) / 2, textY, 20);
            textY += 28;
        }
        gfx.setClip(0, 0, 176, 204);
        drawArrow(buttonSheet, buttonFrames, 20, 2, 204 - buttonFrames[20][3] - 4, 0);
        drawArrow(buttonSheet, buttonFrames, 19, 176 - buttonFrames[19][2] - 2, 204 - buttonFrames[19][3] - 4, 0);
        if ((keysEdge & 4) != 0) {
            // Decrementing past the first item wraps to the last; the next branch wraps the other
            // way.
            menuIndex = --menuIndex <= 0 ? 2 : menuIndex;
            return;
        }
        if ((keysEdge & 0x100) != 0) {
            menuIndex = ++menuIndex > 2 ? 1 : menuIndex;
            return;
        }
        if ((keysEdge & 0x20) != 0) {
            if (menuIndex == 1) {
                // previousScreen lets the settings and help screens come back to this menu.
                previousScreen = screenState;
                screenState = 10;
                subMenuIndex = 1;
                return;
            }
            if (menuIndex == 2) {
                previousScreen = screenState;
                screenState = 3;
                subMenuIndex = 1;
                return;
            }
        } else if ((keysEdge & 0x1000) != 0) {
            screenState = 19;
            // Blocks two frames of input so the key that chose retry does not also answer the
            // retry screen.
            setInputCooldown(2L);
            if (playerDown) {
                resetDeath();
                return;
            }
        } else if ((keysEdge & 0x2000) != 0 || (keysEdge & 0x800) != 0) {
            screenState = 2;
            menuIndex = 1;
            if (playerDown) resetDeath();
            closeMusic();
            playMusic(0);
            setMusicPlaying(true);
        }
    }

    /**
     * Final screen: the scene is drawn frozen while units keep animating, and the victory banner
     * drops in and bounces. After it settles, 5 opens the score screen.
     */
    private static void drawVictoryScreen() {
        drawMapLayersLow(0, 0, cameraX, cameraY, screenWidth, screenHeight);
        gfx.setClip(0, 0, 176, 204);
        playerSprite.drawAt(cameraX, cameraY);
        drawMapLayerTop(0, 0, cameraX, cameraY, screenWidth, screenHeight);
        gfx.setClip(0, 0, 176, 204);
        for (int i = 0; i < unitCount; i++) {
            updateUnitAttack(unitStates[i], units[i]);
            units[i].drawAt(cameraX, cameraY);
            updateUnitAim(enemyPaths[i], units[i]);
        }
        drawShotLines();
        drawHud(179);
        gfx.setClip(0, 0, 176, 204);
        gfx.drawImage(victoryBanner, 88, deathTextY, 17);
        // The banner falls 8, 9 ... 16 pixels per frame from -37. The 16-pixel step reaches 71,
        // which the check below snaps to 60 with a rebound of 6.
        if (deathFrame <= deathAnimLimit) {
            deathTextY += deathFrame++;
        } else if ((keysEdge & 0x20) != 0) {
            enterScoreScreen();
        }
        if (deathTextY >= 68) {
            deathTextY = 60;
            deathBounce = 6;
        }
        if (deathBounce != 0) {
            deathTextY = 60 + deathBounce;
            // Each frame the rebound shrinks by one and flips sign: 6, -5, 4, -3, 2, -1, 0. The
            // banner top goes 66, 55, 64, 57, 62, 59 and rests at 60.
            deathBounce = -deathBounce * (abs(deathBounce) - 1) / abs(deathBounce);
        }
    }

    /**
     * Asked once after the splash; either answer sets the sound flag and goes to the logo and
     * loading screen.
     */
    private static void drawSoundPrompt() {
        drawTiledBackground();
        gfx.setColor(16777215);
        gfx.drawString("是否在游戏中播放声音?", 88, 102, 17);
        drawArrow(buttonSheet, buttonFrames, 22, 2, 204 - buttonFrames[22][3] - 4, 0);
        drawArrow(buttonSheet, buttonFrames, 21, 176 - buttonFrames[21][2] - 2, 204 - buttonFrames[21][3] - 4, 0);
        if ((keysEdge & 0x1000) != 0) {
            screenState = 1;
            soundOn = true;
            return;
        }
        if ((keysEdge & 0x2000) != 0) {
            screenState = 1;
            soundOn = false;
        }
    }

    /**
     * Shown when a save exists. 0x1000 asks to confirm a new game; 0x2000 either continues the
     * saved map or, when the save is the finished game, returns to the main menu.
     */
    private static void drawContinuePrompt() {
        drawTiledBackground();
        gfx.setColor(16777215);
        gfx.drawString("新的任务:重新开始游戏", 88, 72, 17);
        if (!hasSave) gfx.drawString("继续任务:继续以前的任务", 88, 102, 17);
        else gfx.drawString("返回:返回主菜单", 88, 102, 17);
        drawArrow(buttonSheet, buttonFrames, 17, 176 - buttonFrames[17][2] - 2, 204 - buttonFrames[17][3] - 4, 0);
        if (!hasSave) drawArrow(buttonSheet, buttonFrames, 18, 2, 204 - buttonFrames[18][3] - 4, 0);
        else drawArrow(buttonSheet, buttonFrames, 16, 2, 204 - buttonFrames[16][3] - 4, 0);
        if ((keysEdge & 0x1000) != 0) {
            screenState = 20;
            return;
        }
        if ((keysEdge & 0x2000) != 0) {
            if (hasSave) {
                screenState = 2;
                closeMusic();
                playMusic(0);
                setMusicPlaying(true);
                return;
            }
            startLevel();
        }
    }

    /**
     * Confirms wiping progress: 0x1000 starts a new game, 0x2000 goes back to the continue prompt.
     */
    private static void drawRestartConfirm() {
        drawTiledBackground();
        gfx.setColor(16777215);
        gfx.drawString("重新开始会清除所有进度", 88, 102, 17);
        drawArrow(buttonSheet, buttonFrames, 22, 2, 204 - buttonFrames[22][3] - 4, 0);
        drawArrow(buttonSheet, buttonFrames, 21, 176 - buttonFrames[21][2] - 2, 204 - buttonFrames[21][3] - 4, 0);
        if ((keysEdge & 0x1000) != 0) {
            startNewGame();
            return;
        }
        if ((keysEdge & 0x2000) != 0) screenState = 16;
    }

    /**
     * Round results: losses, accuracy, retries, round score and total. 0x1000 moves on (submitting
     * the total after map 3); 0x2000 replays the map with its score taken back.
     */
    private static void drawScoreScreen() {
        drawTiledBackground();
        gfx.setColor(16777215);
        drawArrow(dialogSheet, dialogFrames, 2, 34, 50, 0);
        drawScore(142, 50, ctDead, false);
        drawArrow(dialogSheet, dialogFrames, 3, 34, 75, 0);
        drawScore(142, 75, accuracy, true);
        drawArrow(dialogSheet, dialogFrames, 4, 34, 100, 0);
        drawScore(142, 100, timesRetried, false);
        drawArrow(dialogSheet, dialogFrames, 5, 34, 130, 0);
        drawScore(142, 130, scoreRound, false);
        drawArrow(dialogSheet, dialogFrames, 6, 34, 155, 0);
        drawScore(142, 155, scoreTotal, false);
        drawArrow(dialogSheet, dialogFrames, 0, 2, 204 - dialogFrames[0][3] - 4, 0);
        // On the last map the prompt becomes the animated arrows.
        if (currentMap == 3) drawArrowsAnim();
        else drawArrow(dialogSheet, dialogFrames, 1, 174 - dialogFrames[1][2], 204 - dialogFrames[1][3] - 4, 0);
        if ((keysEdge & 0x1000) != 0) {
            if (currentMap == 3) {
                submitScore(scoreTotal);
                screenState = 2;
                return;
            }
            // Advances before restartLevel so it loads the next map, then saves so continuing
            // resumes there.
            currentMap++;
            restartLevel();
            autoSave();
            return;
        }
        if ((keysEdge & 0x2000) != 0) {
            resetReplay();
            restartLevel();
        }
    }

    /**
     * Pause overlay with the same two entries as the death menu; 0x1000 resumes play, and back or
     * # leaves to the main menu.
     */
    private static void drawPauseMenu() {
        clearScreen();
        gfx.setClip(0, 0, 176, 204);
        gfx.drawImage(menuBackground, 0, 0, 20);
        String[] items = {"设置", "帮助"};
        int textY = 66;
        for (int i = 0; i < 2; i++) {
            int boxY = i * 28 + 64;
            gfx.setColor(28, 63, 83);
            gfx.drawRect(48, boxY, 79, 21);
            if (menuIndex - 1 == i) {
                gfx.setColor(255, 226, 132);
                gfx.drawRect(49, boxY + 1, 77, 19);
                gfx.setColor(55, 50, 35);
                gfx.fillRect(50, boxY + 2, 76, 18);
                gfx.setColor(16777215);
            } else {
                gfx.setColor(5, 103, 143);
                gfx.drawRect(49, boxY + 1, 77, 19);
                gfx.setColor(220, 220, 220);
            }
            gfx.drawString(items[i], (176 - font.stringWidth(items[i])) / 2, textY, 20);
            textY += 28;
        }
        gfx.setClip(0, 0, 176, 204);
        drawArrow(buttonSheet, buttonFrames, 20, 2, 204 - buttonFrames[20][3] - 4, 0);
        drawArrow(buttonSheet, buttonFrames, 19, 176 - buttonFrames[19][2] - 2, 204 - buttonFrames[19][3] - 4, 0);
        if ((keysEdge & 4) != 0) {
            menuIndex = --menuIndex <= 0 ? 2 : menuIndex;
            return;
        }
        if ((keysEdge & 0x100) != 0) {
            menuIndex = ++menuIndex > 2 ? 1 : menuIndex;
            return;
        }
        if ((keysEdge & 0x20) != 0) {
            if (menuIndex == 1) {
                previousScreen = screenState;
                screenState = 10;
                subMenuIndex = 1;
                return;
            }
            if (menuIndex == 2) {
                previousScreen = screenState;
                screenState = 3;
                subMenuIndex = 1;
                return;
            }
        } else {
            if ((keysEdge & 0x1000) != 0) {
                screenState = 11;
                return;
            }
            if ((keysEdge & 0x2000) != 0 || (keysEdge & 0x800) != 0) {
                screenState = 2;
                menuIndex = 1;
                // Leaving mid-death resets the death state so the next game does not start in it.
                if (playerDown) resetDeath();
                closeMusic();
                playMusic(0);
                setMusicPlaying(true);
            }
        }
    }

    /**
     * Briefing text was loaded with style 4, so drawTextPage scrolls it upward in the 164x177
     * window; any key starts play.
     */
    private static void drawBriefing() {
        drawTiledBackground();
        gfx.setColor(0);
        gfx.fillRect(0, 0, 176, 204);
        gfx.setColor(16777215);
        drawTextPage(gfx, textScroll, 6, 6);
        if (keysEdge != 0) screenState = 11;
    }

    /**
     * Restricts drawing to the given size from the origin and fills that area; the clip stays set
     * for the caller.
     */
    private static void fillBackground(int width, int height, int color) {
        gfx.setColor(color);
        gfx.setClip(0, 0, width, height);
        gfx.fillRect(0, 0, width, height);
    }

    private static void fillWhite(int x, int y, int width, int height) {
        fillBackground(width, height, 16777215);
    }

    private static void clearScreen() {
        fillWhite(0, 0, 176, 204);
    }

    /**
     * Covers the whole canvas with tileImage. One extra column and row cover the remainder, so a
     * 32-pixel tile needs 6 columns for 176 pixels.
     */
    private static void drawTiledBackground() {
        gfx.setColor(0);
        gfx.setClip(0, 0, 176, 204);
        int tileX = 0;
        int cols = 176 / tileImage.getWidth() + 1;
        while (--cols >= 0) {
            int tileY = 0;
            int rows = 204 / tileImage.getHeight() + 1;
            while (--rows >= 0) {
                gfx.drawImage(tileImage, tileX, tileY, 20);
                tileY += tileImage.getHeight();
            }
            tileX += tileImage.getWidth();
        }
    }

    private static void drawImageCentered(Image image) {
        gfx.drawImage(image, (176 - image.getWidth()) / 2, (204 - image.getHeight()) / 2, 20);
    }

    /**
     * Three splash phases of 18 frames each: image a alone, then b as a full background with c
     * centred, then d. Each phase loads its images on its first frame; after frame 53 everything
     * is freed and the menu assets load.
     */
    private static void updateSplash() {
        if (debugMode) {
            splashImages = null;
            System.gc();
            splashFrame = 0;
            screenState = 1;
            // The splash may end before its last phase loaded the logo, so it is loaded here.
            logoImage = loadImage("logo");
            return;
        }
        clearScreen();
        try {
            // The array is only recreated at a phase start, after it was freed. Loading errors are
            // swallowed, so a missing image shows as nothing or fails at draw time.
            if (splashFrame % 18 == 0 && splashImages == null) splashImages = new Image[3];
            if (splashFrame == 0) {
                splashImages[0] = loadImage("a");
            } else if (splashFrame == 18) {
                splashImages[0] = loadImage("b");
                splashImages[1] = loadImage("c");
            } else if (splashFrame == 36) {
                splashImages[0] = loadImage("d");
                logoImage = loadImage("logo");
            }
        } catch (Exception e) {}
        if (splashFrame < 18) {
            drawImageCentered(splashImages[0]);
        } else if (splashFrame < 36) {
            gfx.drawImage(splashImages[0], 0, 0, 20);
            drawImageCentered(splashImages[1]);
        } else if (splashFrame < 54) {
            drawImageCentered(splashImages[0]);
        }
        if (splashFrame++ == 53) {
            splashImages = null;
            System.gc();
            splashFrame = 0;
            buttonFrames = loadSpriteTable(50);
            buttonSheet = loadImage("z1");
            tileImage = loadImage("diwen");
            screenState = 15;
            // Duration 24 is not shown as a bar in play. updateLogo compares barElapsed against
            // it to schedule loads on frames 1, 8 and 12, and waits for a key after frame 24.
            setupProgressBar(59, 175, 24, 58, 4, 65280, 16711680);
        }
    }

    /**
     * Shows the logo and a loading bar while assets load on fixed frames of the 24-frame
     * countdown, then waits for any key to open the main menu with music.
     */
    private static void updateLogo() {
        drawImageCentered(logoImage);
        if (++barElapsed > barDuration) {
            gfx.setColor(15728566);
            gfx.drawString("按任意键继续", (176 - font.stringWidth("按任意键继续")) / 2, 164, 20);
            if (keysEdge != 0) {
                setMusicPlaying(true);
                screenState = 2;
            }
            return;
        }
        drawProgressBar(0, 0);
        if (barElapsed == 1) {
            // Text layout and random numbers must exist before any text or level code runs, so
            // they are set up on the first frame.
            setTextFontHeight(font.getHeight());
            rng = new Random(System.currentTimeMillis());
            return;
        }
        // Images and frame tables load on frame 8, before the sprite models of frame 12 that draw
        // them.
        if (barElapsed == barDuration / 3) {
            aimModeIcon = loadImage("caidan2");
            normalModeIcon = loadImage("caidan3");
            portraitAlive = loadImage("touxiang1");
            portraitHit = loadImage("touxiang2");
            portraitDead = loadImage("touxiang3");
            bulletIcon = loadImage("zidan");
            menuBackground = loadImage("zhujiemian");
            arrowImage = loadImage("jiantou");
            headShotImage = loadImage("baotou");
            playerFaceA = loadImage("me1");
            playerFaceB = loadImage("me2");
            officerFaceA = loadImage("zhangguan1");
            officerFaceB = loadImage("zhangguan2");
            dialogFaceA = loadImage("d1");
            dialogFaceB = loadImage("d2");
            dialogSheet = loadImage("z2");
            digitSheet = loadImage("z5");
            pressHintImage = loadImage("5");
            handImage = loadImage("shou");
            victoryBanner = loadImage("z3");
            defeatBanner = loadImage("z4");
            hudIconSheet = loadSpriteTable(1);
            hudFrames = loadSpriteTable(2);
            dialogFrames = loadSpriteTable(51);
            digitFrames = loadSpriteTable(52);
            return;
        }
        if (barElapsed == barDuration / 2) {
            // Images must be registered with their hashes before loadSpriteModel resolves the
            // image ids in .sfb files, and loadMapData must run before any loadLevel.
            sprites = new Image[spriteNames.length];
            spriteIds = new int[spriteNames.length];
            for (int i = 0; i < spriteNames.length; i++) {
                sprites[i] = loadImage(spriteNames[i]);
                setSpriteId(hashString(spriteNames[i]), i);
            }
            playerSprite = loadSpriteModel(spriteNames[0]);
            reticleSprite = loadSpriteModel(spriteNames[1]);
            enemyModel = loadSpriteModel(spriteNames[2]);
            markerSprite = loadSpriteModel(spriteNames[4]);
            loadMapData();
            scratchSprite = new Sprite();
            scratchSprite.spawnFrom(playerSprite);
            aimSprite = new Sprite();
            aimSprite.spawnFrom(playerSprite);
            initAimCandidates();
            playMusic(0);
            // Uses the last name, so the debris model follows the list.
            debrisSprite = loadSpriteModel(spriteNames[spriteNames.length - 1]);
        }
    }

    /**
     * Starts at map 0 with all counters zeroed, shows the map 0 briefing, and saves at once so
     * Continue resumes here.
     */
    private static final void startNewGame() {
        currentMap = 0;
        replayMode = true;
        byte[] spawnTiles = {32, 32, 41, 27, 14, 2, 58, 20};
        // The spawn table holds a row and column pair per map; shifting by 4 turns tiles into
        // 16-pixel world coordinates, so map 0 starts at (512, 512).
        int x = spawnTiles[currentMap * 2 + 1] << 4;
        int y = spawnTiles[currentMap * 2] << 4;
        playerSprite.setPos(x, y);
        playerSprite.playAnim(15, false);
        loadLevel(0);
        replayMode = false;
        beginTransition();
        resetTextLayout();
        // Picks the dialog section tagged with header 5 plus the map number and lays it out in the
        // scrolling style 4.
        loadTextPageWithSuffix("/dialog.txt", 5, "" + currentMap, font, 4, 164, 177);
        screenState = 12;
        scoreTotal = 0;
        scoreRound = 0;
        headShots = 0;
        ctDeadRound = 0;
        bulletsFired = 0;
        bulletsUsed = 0;
        ctDead = 0;
        enemyKills = 0;
        timesRetried = 0;
        autoSave();
    }

    /**
     * Builds a level: the tile map first (it sets currentMap and the map size used by camera
     * clamps), then the units, the zone lists, and the per-unit state arrays sized by the new unit
     * count.
     */
    private static final void loadLevel(int level) {
        setTileMapForLevel(level);
        shotsLeft = maxShots;
        byte[] spawnTiles = {32, 32, 41, 27, 14, 2, 58, 20};
        int x = spawnTiles[currentMap * 2 + 1] << 4;
        int y = spawnTiles[currentMap * 2] << 4;
        playerSprite.setPos(x, y);
        playerSprite.playAnim(15, false);
        playerSprite.clearFlags(32768);
        clearAlert(playerSprite);
        // Centres at once, with clamping, so the level opens on the player without a scroll.
        centerCamera(playerSprite.x, playerSprite.y, false);
        beginTransition();
        playerSprite.hp = 5;
        targetZone = -1;
        targetIndex = -1;
        spawnActors(level);
        // Zone 0 lists must exist before play. lastZone and currentZone are reset below, so the
        // first detectZone call runs the zone change again.
        setCurrentZoneAndMark(0);
        shotLines = new short[20][11];
        markPoints = new short[100][3];
        playerStats = new short[6];
        enemyPaths = new short[unitCount][6];
        playerAi = new short[5];
        unitStates = new short[unitCount][5];
        hitCooldowns = new int[allyCount];
        // Outside replay, the zone flags loaded from the save are kept, so cleared zones stay
        // cleared.
        if (replayMode) objectiveReached = new boolean[zoneCount];
        if (replayMode) zoneCleared = new boolean[zoneCount];
        currentZone = -1;
        lastZone = -1;
        zoneChanged = false;
        transitionActive = false;
        controlMode = 0;
        targetEnemy = -1;
        guideZone = 0;
        magazineReloading = false;
        targetLocked = false;
        barActive = false;
        headShots = 0;
        ctDeadRound = 0;
        bulletsFired = 0;
        totalCtCount = 0;
        // Counts living allies for updateRoundStats; null entries are skipped.
        int n = units.length;
        while (--n >= 0) {
            if (units[n] != null && units[n].isAlly() && units[n].isAlive()) totalCtCount++;
        }
        loadMapOverlay(level);
    }

    /**
     * Maps 2 and 3 have an image drawn on the map at the overlayTiles tile; on map 2 it sits 16
     * pixels higher.
     */
    private static final void loadMapOverlay(int level) {
        overlayImage = null;
        int offsetY = 0;
        if (level == 2) {
            overlayImage = loadImage("renzhi");
            offsetY = -16;
        } else if (level == 3) {
            overlayImage = loadImage("lei");
        }
        if (level > 1) {
            int row = level - 2;
            overlayX = overlayTiles[row][1] * 16;
            overlayY = overlayTiles[row][0] * 16 + offsetY;
        }
    }

    /**
     * offsetY shifts the image along with the letterboxed map view. The map index test matches
     * loadMapOverlay, which leaves overlayImage null on maps 0 and 1.
     */
    private static final void drawMapOverlay(int offsetY) {
        if (currentMap > 1) {
            gfx.setClip(0, 0, 176, 204);
            drawImageRegion(overlayImage, 0, 0, overlayImage.getWidth(), overlayImage.getHeight(),
                    overlayX - cameraX, overlayY - cameraY + offsetY, 0);
        }
    }

    /**
     * Carousel of five boxes with the selection always in the middle box. The other boxes show the
     * two items before and the two after it, wrapping around the seven items.
     */
    private static final void drawMainMenu() {
        clearScreen();
        gfx.setClip(0, 0, 176, 204);
        gfx.drawImage(menuBackground, 0, 0, 20);
        String[] items = {"开始游戏", "排行榜", "CS地带", "设置", "帮助", "关于", "退出"};
        int textY = 20;
        for (int i = 0; i < 5; i++) {
            int boxY = i * 28 + 18;
            gfx.setColor(28, 63, 83);
            gfx.drawRect(48, boxY, 79, 21);
            if (i == 2) {
                gfx.setColor(255, 226, 132);
                gfx.drawRect(49, boxY + 1, 77, 19);
                gfx.setColor(55, 50, 35);
                gfx.fillRect(50, boxY + 2, 76, 18);
            } else {
                gfx.setColor(5, 103, 143);
                gfx.drawRect(49, boxY + 1, 77, 19);
            }
            int item;
            if (i == 2) {
                gfx.setColor(16777215);
                item = menuIndex - 1;
            } else {
                gfx.setColor(220, 220, 220);
                // For menuIndex 1 this gives items 5, 6, 0, 1, 2 from the top: box i shows
                // (menuIndex - 3 + i) modulo 7, with the length added first to avoid negatives.
                item = (menuIndex - 1 + items.length - 2 + i) % items.length;
            }
            gfx.drawString(items[item], (176 - font.stringWidth(items[item])) / 2, textY, 20);
            textY += 28;
        }
        drawMenuArrows();
        int count = items.length;
        if ((keysEdge & 4) != 0) {
            menuIndex = --menuIndex <= 0 ? count : menuIndex;
            return;
        }
        if ((keysEdge & 0x100) != 0) {
            menuIndex = ++menuIndex > count ? 1 : menuIndex;
            return;
        }
        if ((keysEdge & 0x20) != 0 || (keysEdge & 0x1000) != 0) {
            switch (menuIndex) {
                case 1:
                    System.out.println("MainMenu::currMap::" + currentMap);
                    // -1 comes from loadGame when no save exists. Otherwise the continue prompt is
                    // shown and the save is re-read so its numbers are current.
                    if (currentMap < 0) {
                        startNewGame();
                    } else {
                        screenState = 16;
                        loadGame();
                    }
                    closeMusic();
                    playMusic(1);
                    // Skips two frames of input so the choosing key does not act on the next
                    // screen.
                    setInputCooldown(2L);
                    menuIndex = 1;
                    return;
                case 2:
                    closeMusic();
                    openRanking();
                    return;
                case 3:
                    closeMusic();
                    openZoneScreen(false);
                    return;
                case 4:
                    previousScreen = screenState;
                    screenState = 10;
                    subMenuIndex = 1;
                    return;
                case 5:
                    previousScreen = screenState;
                    screenState = 3;
                    menuIndex = 1;
                    return;
                case 6:
                    // About text: header index 1, laid out as centred pages.
                    loadTextPage("/word.txt", 1, font, 3, 156, 174);
                    textScroll = 1;
                    screenState = 4;
                    textScrollMax = getPageCount();
                    return;
                case 7:
                    closeMusic();
                    // Stops drawing and ends the run loop, which then destroys the MIDlet.
                    painting = true;
                    running = false;
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * Help list. Each entry loads one tagged section of /word.txt as centred pages and opens its
     * reader screen; back returns to whichever menu opened the list.
     */
    private static void drawHelpMenu() {
        clearScreen();
        gfx.setClip(0, 0, 176, 204);
        gfx.drawImage(menuBackground, 0, 0, 20);
        String[] items = {"游戏简介", "操作说明", "游戏指南", "客服信息", "制作组"};
        int count = items.length;
        int textY = 38;
        for (int i = 0; i < count; i++) {
            int boxY = i * 28 + 36;
            gfx.setColor(28, 63, 83);
            gfx.drawRect(48, boxY, 79, 21);
            if (i == subMenuIndex - 1) {
                gfx.setColor(255, 226, 132);
                gfx.drawRect(49, boxY + 1, 77, 19);
                gfx.setColor(55, 50, 35);
                gfx.fillRect(50, boxY + 2, 76, 18);
                gfx.setColor(16777215);
            } else {
                gfx.setColor(5, 103, 143);
                gfx.drawRect(49, boxY + 1, 77, 19);
                gfx.setColor(220, 220, 220);
            }
            gfx.drawString(items[i], (176 - font.stringWidth(items[i])) / 2, textY, 20);
            textY += 28;
        }
        drawArrow(buttonSheet, buttonFrames, 16, 2, 204 - buttonFrames[16][3] - 4, 0);
        if ((keysEdge & 4) != 0) {
            subMenuIndex = --subMenuIndex <= 0 ? count : subMenuIndex;
            return;
        }
        if ((keysEdge & 0x100) != 0) {
            subMenuIndex = ++subMenuIndex > count ? 1 : subMenuIndex;
            return;
        }
        // Neither 5 nor 0x1000 was pressed, so only back has an effect here.
        if ((keysEdge & 0x20) == 0 && (keysEdge & 0x1000) == 0) {
            if ((keysEdge & 0x2000) != 0) {
                screenState = previousScreen;
                previousScreen = 0;
                menuIndex = 1;
            }
            return;
        }
        switch (subMenuIndex) {
            case 1:
                loadTextPage("/word.txt", 6, font, 3, 156, 174);
                textScroll = 1;
                textScrollMax = getPageCount();
                screenState = 5;
                return;
            case 2:
                loadTextPage("/word.txt", 8, font, 3, 156, 174);
                textScroll = 1;
                textScrollMax = getPageCount();
                screenState = 7;
                return;
            case 3:
                loadTextPage("/word.txt", 7, font, 3, 156, 174);
                textScroll = 1;
                textScrollMax = getPageCount();
                screenState = 6;
                return;
            case 4:
                loadTextPage("/word.txt", 4, font, 3, 156, 174);
                textScroll = 1;
                textScrollMax = getPageCount();
                screenState = 8;
                return;
            case 5:
                loadTextPage("/word.txt", 2, font, 3, 156, 174);
                textScroll = 1;
                textScrollMax = getPageCount();
                screenState = 9;
                return;
            default:
                return;
        }
    }

    /**
     * About reader: up and down page through the text within 1 and textScrollMax, and back returns
     * to the main menu.
     */
    private static void drawAbout() {
        drawTiledBackground();
        drawTextPage(gfx, textScroll, 10, 10);
        drawArrow(buttonSheet, buttonFrames, 16, 2, 204 - buttonFrames[16][3] - 4, 0);
        if ((keysEdge & 4) != 0) {
            textScroll = --textScroll <= 0 ? 1 : textScroll;
            return;
        }
        if ((keysEdge & 0x100) != 0) {
            textScroll = ++textScroll > textScrollMax ? textScrollMax : textScroll;
            return;
        }
        if ((keysEdge & 0x2000) != 0) {
            screenState = 2;
            menuIndex = 1;
        }
    }

    /**
     * Shared reader for the five help texts; back returns to the help list.
     */
    private static void drawHelpText() {
        drawTiledBackground();
        gfx.setColor(65280);
        drawTextPage(gfx, textScroll, 10, 10);
        drawArrow(buttonSheet, buttonFrames, 16, 2, 204 - buttonFrames[16][3] - 4, 0);
        if ((keysEdge & 4) != 0) {
            textScroll = --textScroll <= 0 ? 1 : textScroll;
            return;
        }
        if ((keysEdge & 0x100) != 0) {
            textScroll = ++textScroll > textScrollMax ? textScrollMax : textScroll;
            return;
        }
        if ((keysEdge & 0x2000) != 0) screenState = 3;
    }

    private static void drawControlsText() {
        drawHelpText();
    }

    private static void drawGuideText() {
        drawHelpText();
    }

    private static void drawServiceText() {
        drawHelpText();
    }

    private static void drawCreditsText() {
        drawHelpText();
    }

    /**
     * Shows the current sound state. 5 or 0x1000 flips it; back leaves and resumes music only when
     * returning to the main menu.
     */
    private static void drawSoundSettings() {
        drawTiledBackground();
        int frame = soundOn ? 12 : 13;
        short frameWidth = buttonFrames[frame][2];
        drawArrow(buttonSheet, buttonFrames, frame, (176 - frameWidth) / 2, 40, 0);
        drawArrow(buttonSheet, buttonFrames, 20, 2, 204 - buttonFrames[20][3] - 4, 0);
        if ((keysEdge & 0x1000) == 0 && (keysEdge & 0x20) == 0) {
            if ((keysEdge & 0x2000) != 0) {
                if (previousScreen == 2) setMusicPlaying(true);
                screenState = previousScreen;
                previousScreen = 0;
                menuIndex = 1;
            }
            return;
        }
        soundOn = !soundOn;
    }

    /**
     * Game screen, drawn one of three ways: the letterboxed dialog while transitionActive, the
     * letterboxed slide-in while targetLocked, or normal play by controlMode. The radar replaces
     * all of them when active.
     */
    private static void drawGame() {
        gfx.setClip(0, 0, 176, 204);
        if (debugMode) {
            if ((keysEdge & 1) != 0) {
                triggerPlayerDeath();
            } else if ((keysEdge & 0x80) != 0) {
                for (int i = 0; i < unitCount; i++) {
                    if (i != 18) markDying(units[i]);
                }
            } else if ((keysEdge & 0x200) != 0) {
                mapCleared = true;
                beginTransition();
            }
        }
        if ((keysEdge & 0x400) != 0) setRadarActive(!radarActive);
        // The radar screen returns before any update, so the game is frozen while it shows.
        if (radarActive) {
            drawRadar();
            return;
        }
        updateScrollMomentum();
        if (transitionActive) {
            // The bars slide in first; on the first settled frame the script row is chosen and its
            // first dialog opened.
            if (slideSpeedTop > 0) {
                waitingStart = false;
                slideTop += slideSpeedTop--;
                slideBottom += slideSpeedBottom--;
            } else if (!waitingStart) {
                waitingStart = true;
                dialogStep = 0;
                if (!mapCleared) {
                    // On entry, the map's first script row plays. After clearing, the search runs
                    // from the end to find the map's last row, which holds the closing dialog.
                    for (int i = 0; i < scriptTable.length; i++) {
                        if (scriptTable[i][0] == currentMap) {
                            scriptIndex = i;
                            break;
                        }
                    }
                } else {
                    int i = scriptTable.length;
                    while (--i >= 0) {
                        if (scriptTable[i][0] == currentMap) {
                            scriptIndex = i;
                            break;
                        }
                    }
                }
                moveCameraForScript();
                // Column 5 is the one-based dialogScript row, and dialogStep points at its first
                // text id.
                openDialogText(dialogScript[scriptTable[scriptIndex][5] - 1][dialogStep]);
            }
            handleDialogInput();
            // The bottom bar cuts into the map view only by what exceeds 25 pixels, the height
            // between rows 179 and 204.
            int top = slideBottom - 25 > 0 ? slideBottom - 25 : 0;
            int viewHeight = screenHeight;
            if (!waitingStart) {
                // While the bars slide, the map view shrinks to the gap between them, and cameraY
                // moves with the top bar, measured from the saved camera.
                viewHeight = Math.min(204 - slideTop - slideBottom, viewBottomLimit - slideTop - top);
                cameraY = top + slideTop + savedCameraY;
            }
            int offset = Math.max(slideTop, top);
            drawMapLayersLow(0, offset, cameraX, cameraY, screenWidth, viewHeight);
            drawMapOverlay(offset);
            updateShotLines();
            updateActors();
            int oldCameraX = cameraX;
            int oldCameraY = cameraY;
            // The map was drawn shifted down by offset, so units are drawn with the camera raised
            // by the same amount to line up.
            cameraY -= offset;
            gfx.setClip(0, 0, 176, 204);
            for (int i = 0; i < unitCount; i++) {
                updateUnitAttack(unitStates[i], units[i]);
                units[i].drawAt(cameraX, cameraY);
                updateUnitAim(enemyPaths[i], units[i]);
            }
            cameraX = oldCameraX;
            cameraY = oldCameraY;
            gfx.setClip(0, 0, 176, 204);
            playerSprite.playAnim(15, false);
            playerSprite.drawAt(cameraX, cameraY - offset);
            if (scriptTable[scriptIndex][4] != 0) {
                drawBlip((scriptTable[scriptIndex][3] << 4) - cameraX,
                        (scriptTable[scriptIndex][2] << 4) - cameraY + slideTop - 20);
            }
            drawMapLayerTop(0, offset, cameraX, cameraY, screenWidth, viewHeight);
            drawShotLines();
            drawLetterbox();
            // Portraits and text appear only when the bars are in and no scroll is pending.
            if (waitingStart && scrollSettled() && transitionActive) {
                gfx.setClip(0, 0, 176, 204);
                // The portrait kind stored after the current text id chooses which face is drawn.
                switch (dialogScript[scriptTable[scriptIndex][5] - 1][dialogStep + 1]) {
                    case 1:
                        gfx.drawImage(dialogFaceA, 1, 153, 20);
                        // The mouth frame shows on two of every four frames while mouthTimer
                        // counts down from 36.
                        if (mouthTimer-- > 0 && mouthTimer % 4 > 1) gfx.drawImage(dialogFaceB, 1, 186, 20);
                        break;
                    case 2:
                        gfx.drawImage(officerFaceA, 1, 153, 20);
                        if (mouthTimer-- > 0 && mouthTimer % 4 > 1) {
                            gfx.drawImage(officerFaceB, 1, 180, 20);
                            break;
                        }
                        // This portrait keeps its second frame after the blink ends.
                        if (mouthTimer <= 0) gfx.drawImage(officerFaceB, 1, 180, 20);
                        break;
                    case 3:
                        gfx.drawImage(playerFaceA, 1, 153, 20);
                        if (mouthTimer-- > 0 && mouthTimer % 4 > 1) gfx.drawImage(playerFaceB, 1, 185, 20);
                        break;
                    default:
                        break;
                }
                gfx.setColor(16777215);
                drawTextPage(gfx, textScroll, 55, 164);
            }
            drawArrowsAnim();
            return;
        }
        // Slide-in on the unit from overlayTiles. Once the bars settle, the camera scrolls to the
        // unit and holds for 48 frames; back ends it early once the scroll has stopped.
        if (targetLocked) {
            if (slideSpeedTop > 0) {
                waitingStart = false;
                slideTop += slideSpeedTop--;
                slideBottom += slideSpeedBottom--;
            } else if (!waitingStart) {
                waitingStart = true;
                // Smooth scroll, so the camera reaches the unit over several frames while
                // shotTimer counts down.
                centerCamera(units[targetIndex].x, units[targetIndex].y, true);
                shotTimer = 48;
            }
            int top = slideBottom - 25 > 0 ? slideBottom - 25 : 0;
            int viewHeight = screenHeight;
            if (!waitingStart) {
                viewHeight = Math.min(204 - slideTop - slideBottom, viewBottomLimit - slideTop - top);
                cameraY = top + slideTop + savedCameraY;
            }
            int offset = Math.max(slideTop, top);
            drawMapLayersLow(0, offset, cameraX, cameraY, screenWidth, viewHeight);
            drawMapOverlay(offset);
            updateShotLines();
            updateActors();
            int oldCameraX = cameraX;
            int oldCameraY = cameraY;
            cameraY -= offset;
            gfx.setClip(0, 0, 176, 204);
            for (int i = 0; i < unitCount; i++) {
                updateUnitAttack(unitStates[i], units[i]);
                units[i].drawAt(cameraX, cameraY);
                updateUnitAim(enemyPaths[i], units[i]);
            }
            cameraX = oldCameraX;
            cameraY = oldCameraY;
            gfx.setClip(0, 0, 176, 204);
            playerSprite.playAnim(15, false);
            playerSprite.drawAt(cameraX, cameraY - offset);
            drawMapLayerTop(0, offset, cameraX, cameraY, screenWidth, viewHeight);
            drawShotLines();
            drawProgressBar(cameraX, cameraY - offset);
            drawLetterbox();
            drawArrowsAnim();
            if (waitingStart && --shotTimer <= 0) endSlide();
            if ((keysEdge & 0x2000) != 0 && scrollSettled()) endSlide();
            return;
        }
        // Normal play: updates run first, then the scene is drawn for the current sub-mode.
        updateGame();
        gfx.setClip(0, 0, 176, 204);
        switch (controlMode) {
            case 0:
                drawMapLayersLow(0, 0, cameraX, cameraY, screenWidth, screenHeight);
                for (int i = 0; i < unitCount; i++) {
                    updateUnitAttack(unitStates[i], units[i]);
                    units[i].drawAt(cameraX, cameraY);
                    updateUnitAim(enemyPaths[i], units[i]);
                }
                drawMapOverlay(0);
                drawProgressBar(cameraX, cameraY);
                drawObjectiveMarkers();
                gfx.setClip(0, 0, 176, 204);
                // A new hit restarts the 48-frame effect; during it the player's marker states are
                // stepped each frame.
                if (flashRequested) {
                    flashRequested = false;
                    flashFrames = 48;
                }
                if (--flashFrames >= 0) {
                    updateUnitAttack(playerAi, playerSprite);
                    playerSprite.drawAt(cameraX, cameraY);
                    updateUnitAim(playerStats, playerSprite);
                } else {
                    playerSprite.drawAt(cameraX, cameraY);
                }
                drawObjectiveBlips();
                drawMapLayerTop(0, 0, cameraX, cameraY, screenWidth, screenHeight);
                gfx.setClip(0, 0, 176, 204);
                drawShotLines();
                // On the objective tile a hint is drawn above the player; otherwise the guide
                // arrow may show.
                if (isPlayerOnTarget()) drawPressHint(playerSprite.x - cameraX, playerSprite.y - 30 - cameraY);
                else drawGuideArrow();
                drawHud(179);
                updateProgressBar();
                break;
            // Aim mode draws the map only inside a 64-pixel square around the reticle;
            // drawDarkMask blacks out the rest.
            case 1: {
                int viewX = reticleSprite.x - cameraX - 32;
                int viewY = reticleSprite.y - cameraY - 32;
                drawMapLayersLow(viewX, viewY, viewX + cameraX, viewY + cameraY, 64, 64);
                updateProgressBar();
                drawMapOverlay(0);
                gfx.setClip(0, 0, 176, 204);
                for (int i = 0; i < unitCount; i++) {
                    updateUnitAttack(unitStates[i], units[i]);
                    units[i].drawAt(cameraX, cameraY);
                    updateUnitAim(enemyPaths[i], units[i]);
                }
                drawMapLayerTop(viewX, viewY, viewX + cameraX, viewY + cameraY, 64, 64);
                gfx.setClip(0, 0, 176, 204);
                drawDarkMask();
                reticleSprite.playAnim(0, true);
                reticleSprite.drawAt(cameraX, cameraY);
                drawAimHud();
                drawFlashBorder();
                drawHud(179);
                break;
            }
            case 2:
                drawMapLayersLow(0, 0, cameraX, cameraY, screenWidth, screenHeight);
                drawMapOverlay(0);
                gfx.setClip(0, 0, 176, 204);
                for (int i = 0; i < unitCount; i++) {
                    updateUnitAttack(unitStates[i], units[i]);
                    units[i].drawAt(cameraX, cameraY);
                    updateUnitAim(enemyPaths[i], units[i]);
                }
                drawMapLayerTop(0, 0, cameraX, cameraY, screenWidth, screenHeight);
                drawDeathAnimation();
                break;
            case 3: {
                int oldCameraX = cameraX;
                int oldCameraY = cameraY;
                // Screen shake: the offset flips sign each frame and shrinks.
                if (shakeOffset != 0) {
                    // Starting from 6, the offsets run -6, 5, -5, 4, -4, 3, -3, 2, -2, 1, -1, 0;
                    // updateExplosion acts when the value reaches 4 and 0.
                    if (shakeOffset > 0) shakeOffset = -shakeOffset;
                    else shakeOffset = -shakeOffset - 1;
                }
                // The camera is shaken only for drawing and is restored at the end of this case.
                cameraX += shakeOffset;
                cameraY += shakeOffset;
                drawMapLayersLow(0, 0, cameraX, cameraY, screenWidth, screenHeight);
                drawMapOverlay(0);
                if (flashRequested) {
                    flashRequested = false;
                    flashFrames = 48;
                }
                if (--flashFrames >= 0) {
                    playerSprite.drawAt(cameraX, cameraY);
                    updateUnitAim(playerStats, playerSprite);
                } else {
                    playerSprite.drawAt(cameraX, cameraY);
                }
                gfx.setClip(0, 0, 176, 204);
                for (int i = 0; i < unitCount; i++) {
                    updateUnitAttack(unitStates[i], units[i]);
                    units[i].drawAt(cameraX, cameraY);
                    updateUnitAim(enemyPaths[i], units[i]);
                }
                drawMapLayerTop(0, 0, cameraX, cameraY, screenWidth, screenHeight);
                updateExplosion();
                drawHud(179);
                cameraX = oldCameraX;
                cameraY = oldCameraY;
                break;
            }
            default:
                break;
        }
        // Back or # pauses, except during the death animation.
        if (((keysEdge & 0x2000) != 0 || (keysEdge & 0x800) != 0) && !playerDown) {
            screenState = 13;
            menuIndex = 1;
        }
    }

    /**
     * One step of game logic: tracers land, the player acts, then units act. All of it is skipped
     * while skipFrame is set.
     */
    private static void updateGame() {
        if (!skipFrame) {
            updateShotLines();
            updatePlayer();
            updateActors();
        }
    }

    /** Game Loop thread. */
    public final void run() {
        // Loads the save before painting starts, so the main menu knows whether a game exists; the
        // loop then ticks every 80 ms until running is cleared.
        Thread.yield();
        loadGame();
        initDisplay();
        while (running) {
            long start = System.currentTimeMillis();
            // The cooldown counts loop iterations, so setInputCooldown(2) blocks about two frames
            // of presses.
            if (inputCooldown > 0L) --inputCooldown;
            // tick blocks until the frame is painted, so the wait below only pads short frames up
            // to 80 ms.
            tick();
            while (System.currentTimeMillis() - start < 80L) Thread.yield();
        }
        GTSMIDlet.instance.destroyApp(true);
    }

    private void initDisplay() {
        setFullScreenMode(true);
        painting = false;
    }

    /**
     * Shows this canvas and starts the game thread; paint stays a no-op until the thread has run
     * initDisplay.
     */
    public GameCanvas() {
        Display.getDisplay(GTSMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Makes this canvas current again when markDisplayLost asked for it, then requests a repaint.
     */
    public final void showAgain() {
        if (repaintPending) {
            repaintPending = false;
            Display.getDisplay(GTSMIDlet.instance).setCurrent(this);
        }
        repaint();
    }

    public static void showWaiting() {
        Display.getDisplay(GTSMIDlet.instance).setCurrent(null);
    }

    public static void markDisplayLost() {
        repaintPending = true;
    }

    /**
     * Called when the canvas is hidden. Key state is dropped so no key stays held; the game goes
     * to the pause menu and any other screen to the return prompt. A ScoreCanvas in front, or
     * the prompt itself, leaves the state alone.
     */
    public final void hideNotify() {
        keysEdge = keysPrev = keysDown = 0;
        if (screenState != 22 && !dialogOpen) {
            savedScreen = screenState;
            if (screenState == 11) screenState = 13;
            else screenState = 22;
        }
        stopMusic();
    }

    public final void showNotify() {
    }

    /**
     * serviceRepaints waits until paint has run, which makes each loop iteration one complete
     * frame.
     */
    private void tick() {
        super.repaint();
        super.serviceRepaints();
    }

    /**
     * Maps the keypad digits '0'-'9', '*', '#' and several positive and negative device codes to
     * one action bit each. Navigation codes share the bits of keys 2, 4, 5, 6 and 8; unknown codes
     * give 0.
     */
    private static final int keyToAction(int keyCode) {
        switch (keyCode) {
            case 48: return 1;
            case 49: return 2;
            case 50: case 1: case -1: return 4;
            case 51: return 8;
            case 52: case 2: case -2: return 16;
            case 53: case 20: case -20: return 32;
            case 54: case 5: case -5: return 64;
            case 55: return 128;
            case 56: case 6: case -6: return 256;
            case 57: return 512;
            case 42: return 1024;
            case 35: return 2048;
            case 22: case -22: return 4096;
            case 21: case -21: return 8192;
            default: return 0;
        }
    }

    /**
     * The new action replaces any held one, so holding two keys acts on the last one pressed;
     * presses during the cooldown are lost.
     */
    public final void keyPressed(int keyCode) {
        keyHeld = true;
        if (inputCooldown > 0L) return;
        keysDown = keyToAction(keyCode);
    }

    /**
     * If paint already saw the key, it is released at once; otherwise it is kept until the end of
     * the next frame so the press is not lost.
     */
    public final void keyReleased(int keyCode) {
        keyHeld = false;
        fireHeld = false;
        int action = keyToAction(keyCode);
        if ((keysPrev & action) != 0) keysDown &= ~action;
        else keysUp |= action;
    }

    private static void setInputCooldown(long cooldown) {
        inputCooldown = cooldown;
        keysEdge = keysPrev = keysDown = 0;
    }

    /**
     * The clip is reset to the whole canvas first because earlier drawing may have narrowed it;
     * anchor 20 is TOP|LEFT.
     */
    public static final void drawImageRegion(Image image, int srcX, int srcY, int srcW, int srcH, int destX, int destY, int transform) {
        gfx.setClip(0, 0, 176, 204);
        gfx.drawRegion(image, srcX, srcY, srcW, srcH, transform, destX, destY, 20);
    }

    /**
     * Resources are named "/<name>.png"; a missing or broken image gives null.
     */
    private static Image loadImage(String path) {
        try { return Image.createImage("/" + path + ".png"); } catch (Exception e) { return null; }
    }

    /**
     * Reads "/<id>.sid": a count byte, then per entry one skipped byte and four little-endian
     * shorts x, y, width and height. On a read error it returns the table filled so far, or null.
     */
    private static final short[][] loadSpriteTable(int id) {
        short[][] table = null;
        try {
            DataInputStream in = new DataInputStream("a".getClass()
                    .getResourceAsStream("/" + id + ".sid"));
            byte count;
            table = new short[(count = in.readByte())][4];
            for (int i = 0; i < count; ++i) {
                in.readByte();
                for (int j = 0; j < 4; ++j) table[i][j] = readShort(in);
            }
            in.close();
            return table;
        } catch (Exception e) {}
        return table;
    }

    private static void setSpriteId(int id, int index) { spriteIds[index] = id; }

    /**
     * The hash must belong to a loaded sprite image. An unknown one throws, which loadSpriteModel
     * catches, ending the load.
     */
    private static final int findSpriteIndex(int id) {
        for (int i = 0; i < spriteIds.length; ++i) if (spriteIds[i] == id) return i;
        throw new IndexOutOfBoundsException();
    }

    /**
     * Multiply-by-33 string hash, since (h << 5) + h is 33h; "ab" gives 97 * 33 + 98 = 3299. It
     * must match the ids stored in .sfb files.
     */
    private static int hashString(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); ++i)
            h = (h << 5) + h + (s.charAt(i) & '\uFFFF');
        return h;
    }

    /**
     * Reads "/<name>.sfb" in little-endian order into the tables Sprite.spawn takes. Image ids in
     * the file are hashes, turned into sprites indices through the id map, and offset entries are
     * stored relative to the file's origin point.
     */
    private static Sprite loadSpriteModel(String name) {
        Sprite sprite = new Sprite();
        DataInputStream in = null;
        try {
            in = new DataInputStream("a".getClass()
                    .getResourceAsStream("/" + name + ".sfb"));
            // The 9 header bytes are skipped, and the two shorts after the origin are read and
            // dropped.
            in.skip(9L);
            short originX = readShort(in);
            short originY = readShort(in);
            readShort(in);
            readShort(in);
            short idCount = readShort(in);
            int[][] spriteIdMap = new int[idCount][2];
            for (int i = 0; i < idCount; ++i) {
                spriteIdMap[i][0] = in.readByte();
                spriteIdMap[i][1] = readInt(in);
            }
            short frameCount = readShort(in);
            short[][] animFrames = new short[frameCount][4];
            for (int i = 0; i < frameCount; ++i)
                for (int j = 0; j < 4; ++j) animFrames[i][j] = readShort(in);
            short rectGroups = readShort(in);
            byte[][] animFrameRects = new byte[rectGroups][];
            short[][] animFrameMeta = new short[rectGroups][3];
            for (int i = 0; i < rectGroups; ++i) {
                short rectCount = readShort(in);
                short flipFlag = readShort(in);
                short totalTicks = readShort(in);
                byte[] rects = new byte[rectCount * 6];
                for (int j = 0; j < rectCount; ++j) {
                    rects[j * 6 + 0] = in.readByte();
                    byte rawId = in.readByte();
                    // A raw id with no match leaves the image index at 0.
                    for (int k = 0; k < idCount; ++k)
                        if (spriteIdMap[k][0] == rawId)
                            rects[j * 6 + 1] = (byte) findSpriteIndex(spriteIdMap[k][1]);
                    rects[j * 6 + 2] = (byte) readShort(in);
                    // Only the low two bits of this value are kept.
                    rects[j * 6 + 3] = (byte) (readShort(in) & 3);
                    rects[j * 6 + 4] = (byte) readShort(in);
                    rects[j * 6 + 5] = (byte) readShort(in);
                }
                animFrameRects[i] = rects;
                animFrameMeta[i][0] = rectCount;
                animFrameMeta[i][1] = flipFlag;
                animFrameMeta[i][2] = totalTicks;
            }
            short offsetGroups = readShort(in);
            short[][] frameOffsets = new short[offsetGroups][];
            short[][] frameRects = new short[offsetGroups][2];
            for (int i = 0; i < offsetGroups; ++i) {
                short entryCount = readShort(in);
                short flip = (short) (readShort(in) & 3);
                short[] entries = new short[entryCount * 5];
                for (int j = 0; j < entryCount; ++j) {
                    entries[j * 5 + 0] = (short) (readShort(in) - originX);
                    entries[j * 5 + 1] = (short) (readShort(in) - originY);
                    entries[j * 5 + 2] = readShort(in);
                    entries[j * 5 + 3] = (short) (readShort(in) & 3);
                    entries[j * 5 + 4] = readShort(in);
                }
                frameOffsets[i] = entries;
                frameRects[i][0] = entryCount;
                frameRects[i][1] = flip;
            }
            sprite.spawn(frameOffsets, frameRects, animFrameRects, animFrameMeta, animFrames);
            System.gc();
            return sprite;
        } catch (Exception ex) {
            // On failure the stack trace is printed and the sprite is returned without its tables.
            ex.printStackTrace();
        }
        finally {
            try { if (in != null) in.close(); } catch (Exception x) { x.printStackTrace(); }
        }
        return sprite;
    }

    /**
     * Only the font height is passed. The line height becomes that plus 3, and alignment mode 0
     * selects wrapping at any character.
     */
    private static void setTextFontHeight(int fontHeight) { setTextLayout(fontHeight, 0); }

    private static void setTextLayout(int fontHeight, int align) {
        lineHeight = fontHeight + 3;
        textAlignMode = align;
    }

    /**
     * Clears the loaded text before a new section loads; scrollOffset -1 restarts the credits
     * scroll.
     */
    private static void resetTextLayout() {
        textLength = 0;
        textBuffer = null;
        lineStarts = null;
        pageStarts = null;
        scrollOffset = -1;
    }

    private static int getPageCount() { return textPageCount; }

    /**
     * Draws one page: from the page's first line up to the line before the next page's first, or
     * to the last line on the final page. Line numbers are one-based, and empty lines still take
     * vertical space.
     */
    private static void drawTextPage(Graphics g, int page, int x, int y) {
        int lineY = y;
        char[] text = textBuffer;
        int line = pageStarts[page - 1];
        int lastLine = page < textPageCount ? pageStarts[page] - 1 : textLineCount;
        Font currentFont = g.getFont();

        switch (textAlign) {
            case 3:
                // The post-increment in the loop test also draws the line equal to lastLine, so
                // the final page ends with the last line.
                do {
                    int start = lineStarts[line - 1];
                    int count = lineEnds[line - 1] - start;
                    if (count != 0)
                        g.drawChars(text, start, count,
                                x + (textWidth - currentFont.charsWidth(text, start, count)) / 2, lineY, 20);
                    lineY += lineHeight;
                } while (line++ < lastLine);
                return;

            case 4: {
                // Scrolling credits: lines near the window edges are drawn darker.
                int scrollLine = pageStarts[0];
                int totalLines = textLineCount;
                int bottom = y + textHeightLimit;
                // Moves 2 pixels per frame until the whole text has passed the window, then starts
                // again one line below the bottom.
                if (scrollOffset >= 0 && scrollOffset <= textHeight + textHeightLimit) scrollOffset += 2;
                else scrollOffset = lineHeight;
                int lineTop = bottom - scrollOffset;
                g.setClip(x, y, textWidth, textHeightLimit);
                int color = g.getColor();
                do {
                    int start = lineStarts[scrollLine - 1];
                    int count = lineEnds[scrollLine - 1] - start;
                    // Three bands, each one line high, at the top and bottom edges: lines partly
                    // above the window top get the darkest colour, then two lighter steps follow,
                    // and lines in the middle get the brightest.
                    int band1 = y - lineHeight + lineHeight;
                    int band2 = y - lineHeight + lineHeight * 2;
                    int band3 = y - lineHeight + lineHeight * 3;
                    int bandEnd3 = bottom - lineHeight * 3;
                    int bandEnd2 = bottom - lineHeight * 2;
                    int bandEnd1 = bottom - lineHeight;
                    if (count != 0 && lineTop > y - lineHeight && lineTop < bottom) {
                        int lineX = x + (textWidth - currentFont.charsWidth(text, start, count)) / 2;
                        if (lineTop >= band1 && lineTop <= bandEnd1) {
                            if (lineTop >= band2 && lineTop <= bandEnd2) {
                                if (lineTop >= band3 && lineTop <= bandEnd3) g.setColor(16316664);
                                else g.setColor(12105912);
                            } else {
                                g.setColor(10000536);
                            }
                        } else {
                            g.setColor(4210752);
                        }
                        g.drawChars(text, start, count, lineX, lineTop, 20);
                    }
                    lineTop += lineHeight;
                } while (scrollLine++ < totalLines);
                g.setColor(color);
                return;
            }

            default:
                do {
                    int start = lineStarts[line - 1];
                    int count = lineEnds[line - 1] - start;
                    if (count != 0) g.drawChars(text, start, count, x, lineY, 20);
                    lineY += lineHeight;
                } while (line++ < lastLine);
                return;
        }
    }

    /**
     * Wraps textBuffer to width and splits it into pages of the given height. It fills fixed
     * scratch arrays of 100 lines, 30 pages and 100 sections, so a text must stay within these
     * limits.
     */
    private static void layoutText(Font font, int align, int width, int height) {
        if (textBuffer == null) throw new NullPointerException();
        textWidth = width;
        textHeightLimit = height;

        char[] t = textBuffer;
        textAlign = align;
        int[] starts = new int[100];
        int[] ends = new int[100];
        int[] pageFirstLines = new int[30];
        int[] breaks = new int[100];

        int lineCount = 0;
        int pageCount = 0;
        int pos = 0;
        int breakCount = 0;
        int lineWidth = 0;
        // Starting at the height limit makes the first line open a page. After each page break, y
        // restarts at the font height and grows by lineHeight per line, so with a 12-pixel font
        // and height 174 a page holds 11 lines.
        int y = textHeightLimit;
        int n = textLength;
        boolean escaped = false;
        boolean newSection = true;

        if (textAlignMode == 0) {
            // Wrapping at any character.
            while (pos < n) {
                starts[lineCount++] = pos;
                if (y >= textHeightLimit) {
                    pageFirstLines[pageCount++] = lineCount;
                    y = lineHeight - 3;
                    if (newSection) { breaks[breakCount++] = pageCount; newSection = false; }
                }
                // Adds character widths until the next would reach width; a backslash escape ends
                // the line early and consumes both characters.
                for (int dx = font.charWidth(t[pos]); dx < width && pos < n;
                     dx += font.charWidth(t[pos < n ? pos : n - 1])) {
                    if (t[pos++] == '\\') {
                        char next = t[pos];
                        if (next == escapeCodes[0]) {
                            pos++;
                            escaped = true;
                            break;
                        }
                        if (next == escapeCodes[1]) {
                            pos++;
                            escaped = true;
                            // Forcing y to the limit makes the next line start a new page and a
                            // new section.
                            y = textHeightLimit;
                            newSection = true;
                            break;
                        }
                    }
                }
                // Leaves the two escape characters out of the line's range.
                ends[lineCount - 1] = escaped ? pos - 2 : pos;
                escaped = false;
                y += lineHeight;
            }
        } else {
            // Wrapping at spaces.
            int lineStart = 0;
            int lineEnd = 0;
            int wordWidth = 0;
            // Word wrap: wordWidth collects the current word. At a space or at the end, the word
            // joins the line if it fits; otherwise pos backs up one character so the word starts
            // the next line.
            while (pos < n) {
                starts[lineCount++] = lineStart;
                if (y >= textHeightLimit) {
                    pageFirstLines[pageCount++] = lineCount;
                    y = lineHeight - 3;
                    if (newSection) { breaks[breakCount++] = pageCount; newSection = false; }
                }
                while (pos < n) {
                    char c1 = t[pos++];
                    if (c1 == '\\') {
                        char next = t[pos];
                        if (next == escapeCodes[0]) {
                            pos++;
                            escaped = true;
                            lineStart = pos;
                            lineEnd = pos - 2;
                            lineWidth = wordWidth;
                            wordWidth = 0;
                            break;
                        }
                        if (next == escapeCodes[1]) {
                            pos++;
                            y = textHeightLimit;
                            escaped = true;
                            newSection = true;
                            lineStart = pos;
                            lineEnd = pos - 2;
                            lineWidth = wordWidth;
                            wordWidth = 0;
                            break;
                        }
                    } else if (c1 == ' ' || pos >= n) {
                        if (lineWidth + wordWidth > width) {
                            lineWidth = wordWidth;
                            wordWidth = 0;
                            pos--;
                            break;
                        }
                        lineWidth += wordWidth;
                        wordWidth = 0;
                        lineStart = pos;
                        // The line so far ends before the space, and a following line would start
                        // after it.
                        lineEnd = pos - 1;
                    }
                    wordWidth += font.charWidth(t[pos < n ? pos : n - 1]);
                }
                // The final line reaches the end of the text unless an escape ended it.
                if (pos >= n && !escaped) lineEnd = n;
                escaped = false;
                ends[lineCount - 1] = lineEnd;
                y += lineHeight;
            }
        }

        // Trimmed copies of the scratch arrays.
        lineStarts = new int[lineCount];
        System.arraycopy(starts, 0, lineStarts, 0, lineCount);
        lineEnds = new int[lineCount];
        System.arraycopy(ends, 0, lineEnds, 0, lineCount);
        pageStarts = new int[pageCount];
        System.arraycopy(pageFirstLines, 0, pageStarts, 0, pageCount);
        pageBreaks = new int[breakCount];
        System.arraycopy(breaks, 0, pageBreaks, 0, breakCount);
        textLineCount = lineCount;
        textPageCount = pageCount;
        textHeight = lineHeight * lineCount + 10;
    }

    private static void loadTextPage(String resourcePath, int key, Font font, int align, int pageWidth, int pageHeight) {
        readTextResource(resourcePath, key, null);
        layoutText(font, align, pageWidth, pageHeight);
    }

    private static void loadTextPageWithSuffix(String path, int key, String suffix, Font font, int align, int w, int h) {
        readTextResource(path, key, suffix);
        layoutText(font, align, w, h);
    }

    /**
     * Reads the file as little-endian 16-bit chars and keeps the text between the first and second
     * closing-style tag that matches the chosen header. Line breaks in the file are dropped, so
     * breaks come only from escapes; read errors surface as IllegalArgumentException.
     */
    private static void readTextResource(String path, int headerIndex, String suffix) {
        try {
            DataInputStream dis = new DataInputStream("a".getClass().getResourceAsStream(path));
            int len = textHeaders[headerIndex].length;
            char[] seq;

            if (headerIndex == 5) {
                int headerLength = len;
                // Header 5 is followed by the suffix, so header D with suffix "2" looks for the
                // tag D2.
                seq = new char[len += suffix.length()];
                System.arraycopy(textHeaders[headerIndex], 0, seq, 0, headerLength);
                char[] suffixChars = suffix.toCharArray();
                System.arraycopy(suffixChars, 0, seq, headerLength, suffixChars.length);
            } else {
                seq = new char[len];
                System.arraycopy(textHeaders[headerIndex], 0, seq, 0, len);
            }

            // Tag names are read into a 10-char buffer and the text into 1024 chars, so longer
            // ones fail.
            char[] line = new char[10];
            char[] buf = new char[1024];
            int j = 0;
            int len2 = 0;
            boolean f = false;
            boolean currToggled = false;
            boolean flagErr = false;
            // Reads and drops the first character of the file before parsing.
            readChar(dis);

            try {
                for (;;) {
                    char c = readChar(dis);
                    if (c == '\n' || c == '\r') continue;

                    if (c == '<') {
                        if ((c = readChar(dis)) == '/') {
                            do {
                                line[j++] = readChar(dis);
                            } while (line[j - 1] != '>');
                            // j counts the characters up to and including '>'; after removing the
                            // '>', it must equal the tag length for a match.
                            if (--j == len) {
                                for (int i = 0; i < j; ++i) {
                                    if (line[i] != seq[i]) { j = 0; break; }
                                }
                                if (j != 0) {
                                    // The first matching tag starts capture and the second stops
                                    // it.
                                    if (f) currToggled = true;
                                    else f = true;
                                }
                            }
                            j = 0;
                        }
                    } else if (f) {
                        // The first plain character after the opening tag begins the text;
                        // characters of the tag itself are never stored.
                        flagErr = true;
                    }

                    if (f && flagErr) {
                        if (currToggled) break;
                        buf[len2++] = c;
                    }
                }
            } catch (EOFException eof) {}

            // End of file also stops reading, keeping whatever was captured.
            dis.close();
            textBuffer = null;
            textLength = len2;
            textBuffer = new char[textLength];
            System.arraycopy(buf, 0, textBuffer, 0, textLength);
            System.gc();
        } catch (IOException e) { throw new IllegalArgumentException(); }
    }

    /**
     * Little-endian, unlike DataInputStream.readShort: bytes 0x34 then 0x12 give 0x1234.
     */
    private static short readShort(DataInputStream dis) throws IOException {
        int a = dis.read(), s = dis.read();
        if ((a | s) < 0) throw new EOFException();
        return (short) (a << 0 | s << 8);
    }

    private static int readInt(DataInputStream dis) throws IOException {
        int a = dis.read(), b = dis.read(), c = dis.read(), d = dis.read();
        if ((a | b | c | d) < 0) throw new EOFException();
        return a << 0 | b << 8 | c << 16 | d << 24;
    }

    /**
     * Low byte first, matching UTF-16 little-endian text.
     */
    private static char readChar(DataInputStream dis) throws IOException {
        int a = dis.read(), b = dis.read();
        if ((a | b) < 0) throw new EOFException();
        return (char) (b << 8 | a << 0);
    }

    /**
     * Scans from the end and returns whether any unit marked as ally is still alive;
     * updatePlayer loses the round when none is.
     */
    private static boolean anyAllyAlive() {
        int n = units.length;
        do { if (--n < 0) return false; } while (!units[n].isAlly() || !units[n].isAlive());
        return true;
    }

    /**
     * Mode 2 stays until its move finishes. Otherwise the state becomes 1 (jitter) or, on attack,
     * 2 with the given target.
     */
    private static void markUnitAlerted(short[] unitState, boolean attack, short targetX, short targetY) {
        if (unitState[2] == 2) return;
        unitState[2] = 1;
        if (attack) {
            unitState[2] = 2;
            unitState[3] = targetX;
            unitState[4] = targetY;
        }
    }

    /**
     * Mode 1 moves the marker to a random point 5-17 pixels left or right and 0-19 pixels above or
     * below the unit; mode 2 moves it to the stored point.
     */
    private static void updateUnitAttack(short[] state, Sprite sprite) {
        if (state[2] == 1) {
            int offsetX = (rng.nextInt() % 2 == 0 ? 1 : -1) * randomInRange(5, 18);
            int offsetY = (rng.nextInt() % 2 == 0 ? 1 : -1) * randomInRange(0, 20);
            moveUnitTo(state, sprite.x + offsetX, sprite.y - offsetY);
        } else if (state[2] == 2) {
            System.out.println("Hit by awp::X::" + state[3] + "::Y::" + state[4]);
            moveUnitTo(state, state[3], state[4]);
        }
    }

    private static void moveUnitTo(short[] state, int targetX, int targetY) { moveUnitWithStep(state, targetX, targetY, 48); }

    /**
     * Saves and restores the scratch sprite's position only for step 48, so other steps leave
     * state untouched; when the move reports done, the mode returns to 0.
     */
    private static void moveUnitWithStep(short[] state, int targetX, int targetY, int stepSize) {
        if (stepSize == 48) {
            aimSprite.subX = state[0];
            aimSprite.subY = state[1];
        }
        aimSprite.mode = stepSize;
        aimSprite.moveTo(targetX, targetY, stepSize, true);
        aimSprite.drawAt(cameraX, cameraY);
        if (stepSize == 48) {
            state[0] = aimSprite.subX;
            state[1] = aimSprite.subY;
            if (aimSprite.isDone()) state[2] = 0;
        }
    }

    /**
     * Reloads the save and the current map and goes straight into play. Without replay, zones
     * already cleared keep their units dead.
     */
    private static void startLevel() { loadGame(); loadLevel(currentMap); screenState = 11; }

    /**
     * Rebuilds the current map from its spawn point with fresh zone flags and shows the briefing;
     * replayMode is on only while the level loads.
     */
    private static void restartLevel() {
        replayMode = true;
        scoreRound = 0;
        int x = (new byte[]{32, 32, 41, 27, 14, 2, 58, 20})[(currentMap * 2) + 1] << 4;
        int y = (new byte[]{32, 32, 41, 27, 14, 2, 58, 20})[(currentMap * 2)] << 4;
        playerSprite.setPos(x, y);
        playerSprite.playAnim(15, false);
        loadLevel(currentMap);
        beginTransition();
        resetTextLayout();
        loadTextPageWithSuffix("/dialog.txt", 5, "" + currentMap, font, 4, 164, 177);
        screenState = 12;
        replayMode = false;
    }

    /**
     * Opens or creates the record store. Record 1 holds six ints (map, total score, bullets used,
     * kills, allies lost, retries); record 2 holds a count byte and one boolean per zone. On first
     * run it writes defaults with map -1 and one zone flag.
     */
    private static void loadGame() {
        System.out.println("LoadGame::Called");
        RecordStore store = null;
        ByteArrayOutputStream saveStream = null;
        DataOutputStream saveOut = null;
        ByteArrayInputStream loadStream = null;
        DataInputStream loadIn = null;
        byte[] data = null;

        try {
            store = RecordStore.openRecordStore("CS5GameDB", true);
            saveStream = new ByteArrayOutputStream();
            saveOut = new DataOutputStream(saveStream);
            int recordCount = store.getNumRecords();

            // The two addRecord calls on a new store get ids 1 and 2, which every later read and
            // autoSave assume.
            if (recordCount <= 0) {
                int[] defaults = new int[]{-1, 0, 0, 0, 0, 0};
                currentMap = -1;

                for (int i = 0; i < defaults.length; ++i) saveOut.writeInt(defaults[i]);

                data = saveStream.toByteArray();
                store.addRecord(data, 0, data.length);
                saveStream.reset();

                boolean[] flags = new boolean[1];
                saveOut.writeByte(flags.length);

                for (int i = 0; i < flags.length; ++i) saveOut.writeBoolean(flags[i]);

                data = saveStream.toByteArray();
                store.addRecord(data, 0, data.length);
            }
            else {
                data = store.getRecord(1);
                loadStream = new ByteArrayInputStream(data);
                loadIn = new DataInputStream(loadStream);
                int[] loaded = new int[6];

                for (int i = 0; i < loaded.length; ++i) loaded[i] = loadIn.readInt();

                currentMap = loaded[0];
                scoreTotal = loaded[1];
                bulletsUsed = loaded[2];
                enemyKills = loaded[3];
                ctDead = loaded[4];
                timesRetried = loaded[5];

                System.out.println("LoadGame::currMap::" + currentMap);
                data = store.getRecord(2);
                loadStream = new ByteArrayInputStream(data);
                loadIn = new DataInputStream(loadStream);
                // read() gives the count as an unsigned byte; objectiveReached is resized with it
                // so the per-zone arrays agree.
                zoneCleared = new boolean[loadIn.read()];
                objectiveReached = new boolean[zoneCleared.length];

                for (int i = 0; i < zoneCleared.length; ++i) zoneCleared[i] = loadIn.readBoolean();

                boolean roundWon = true;

                for (int i = zoneCleared.length; --i >= 0;)
                    if (!zoneCleared[i]) roundWon = false;

                // Only a save on map 3 with all zones cleared counts as finished.
                hasSave = currentMap == 3 && roundWon;
            }
        }
        catch (Exception x) { x.printStackTrace(); }
        finally {
            try {
                if (saveOut != null) saveOut.close();
                if (saveStream != null) saveStream.close();
                if (loadIn != null) loadIn.close();
                if (loadStream != null) loadStream.close();
                if (store != null) store.closeRecordStore();
            } catch (Exception x) { x.printStackTrace(); }
        }
    }

    /**
     * Writes the counters and zone flags to records 1 and 2, which loadGame must have created.
     * updateRoundStats runs first, so a cleared map's round is added before saving.
     */
    private static void autoSave() {
        System.out.println("AutoSave::Called");
        System.out.println("AutoSave::CurrMap::" + currentMap);
        System.out.println("AutoSave::score_Total::" + scoreTotal);
        System.out.println("AutoSave::amount_Bullets_Used::" + bulletsUsed);
        System.out.println("AutoSave::amount_Enemy_Killed::" + enemyKills);
        System.out.println("AutoSave::amount_CT_Dead::" + ctDead);
        System.out.println("AutoSave::times_Retried::" + timesRetried);
        RecordStore store = null;
        ByteArrayOutputStream saveStream = null;
        DataOutputStream saveOut = null;
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore("CS5GameDB", true);
            saveStream = new ByteArrayOutputStream();
            saveOut = new DataOutputStream(saveStream);
            updateRoundStats();
            int[] values = new int[]{currentMap, scoreTotal, bulletsUsed, enemyKills, ctDead, timesRetried};

            for (int i = 0; i < values.length; ++i) saveOut.writeInt(values[i]);

            data = saveStream.toByteArray();
            store.setRecord(1, data, 0, data.length);
            saveStream.reset();

            saveOut.writeByte(zoneCleared.length);
            System.out.println("AutoSave::flag_BtlfldCleared.length::" + zoneCleared.length);

            for (int i = 0; i < zoneCleared.length; ++i) {
                System.out.println("AutoSave::flag_BtlfldCleared::" + zoneCleared[i]);
                saveOut.writeBoolean(zoneCleared[i]);
            }
            data = saveStream.toByteArray();
            store.setRecord(2, data, 0, data.length);
        } catch (Exception x) { x.printStackTrace(); }
        finally {
            try {
                if (saveOut != null) saveOut.close();
                if (saveStream != null) saveStream.close();
                if (store != null) store.closeRecordStore();
            } catch (Exception x) { x.printStackTrace(); }
        }
    }

    /**
     * Draws value right-aligned, ending at x. Digits go from right to left with 2 pixels between
     * them, after an optional frame 10 at the far right; 42 at x 142 draws '2', then '4' further
     * left.
     */
    private static void drawScore(int x, int y, int value, boolean prefix) {
        char[] digits = String.valueOf(value).toCharArray();
        if (prefix) drawArrow(digitSheet, digitFrames, 10, x -= digitFrames[10][2], y, 0);

        for (int i = digits.length; --i >= 0;) {
            // Turns the character '0'..'9' into frame index 0-9.
            digits[i] -= 48;
            drawArrow(digitSheet, digitFrames, digits[i], x -= digitFrames[digits[i]][2] + 2, y, 0);
        }
    }

    /**
     * Precomputes aim offsets for the three facing groups with the current radius.
     */
    private static void initAimCandidates() {
        aimCandidates = new int[3][1];
        for (int i = 0; i < 3; ++i) aimCandidates[i] = getAimCandidates(aimRadius, i);
    }

    /**
     * Groups directions by facing: 0 and 4 (straight down or up) form group 0, 1-3 (right side)
     * group 1, and 5-7 (left side) group 2; other values give 0.
     */
    private static int getGroupIndex(int index) {
        int result = 0;
        switch (index) {
            case 0: case 4: result = 0; break;
            case 1: case 2: case 3: result = 1; break;
            case 5: case 6: case 7: result = 2; break;
        }
        return result;
    }

    /**
     * Two copies of HUD frame 1 in the lower right, shifted one pixel back and forth every two
     * frames.
     */
    private static void drawArrowsAnim() {
        int arrowX = 153;

        if (frameCounter % 4L > 1L) arrowX--;
        else arrowX++;

        drawArrow(arrowImage, hudFrames, 1, arrowX, 196, 0);
        drawArrow(arrowImage, hudFrames, 1, arrowX + 3, 196, 0);
    }

    /**
     * Two copies of HUD frame 2 above and below the carousel; the upper one uses transform 1
     * (mirrored and turned 180 degrees). Every two frames they move one pixel apart and then
     * together.
     */
    private static void drawMenuArrows() {
        int offsetY = 10;
        int gap = 147;

        if (frameCounter % 4L > 1L) {
            offsetY--;
            gap += 2;
        } else {
            offsetY++;
            gap -= 2;
        }

        drawArrow(arrowImage, hudFrames, 2, 85, offsetY, 1);
        drawArrow(arrowImage, hudFrames, 2, 85, offsetY + gap, 0);
    }

    /**
     * True when the player stands on the current zone's objective tile while the zone still has a
     * hostile; reaching the tile also marks that objective as reached. The zone check may mark the
     * zone cleared as a side effect.
     */
    private static boolean isPlayerOnTarget() {
        int playerTileRow = playerSprite.y >> 4;
        int playerTileCol = playerSprite.x >> 4;
        if (currentZone < 0) return false;
        if (!zoneHasTarget()) return false;

        if (playerTileRow == zoneTiles[currentMap][currentZone][0]
                && playerTileCol == zoneTiles[currentMap][currentZone][1]) {
            if (!objectiveReached[currentZone]) objectiveReached[currentZone] = true;
            return true;
        }

        return false;
    }

    /**
     * The round is lost when the player dies, when the overlayTiles unit dies, or when no ally is
     * left. After those checks, input is handled for walking or aiming.
     */
    private static void updatePlayer() {
        if (!playerSprite.isAlive() && !playerDown) triggerPlayerDeath();
        if (targetIndex > 0 && !units[targetIndex].isAlive()) triggerPlayerDeath();
        if (anyAllyAlive() == false) triggerPlayerDeath();
        if (controlMode == 0) updatePlayerInput();
        else if (controlMode == 1) updateAimMode();
    }

    /**
     * Resolves a shot at world point (tapX, tapY) against one unit. A unit with flag 0x200 only
     * has its marker sent to the point; a head-box hit kills, a body-box hit deals 7, and a miss
     * sends the marker to the point.
     */
    private static void shootUnit(int tapX, int tapY, int enemyIndex) {
        if (isPanicking(units[enemyIndex])) {
            System.out.println("Enemy Squated::" + enemyIndex);
            markUnitAlerted(unitStates[enemyIndex], true, (short) tapX, (short) tapY);
            return;
        }

        Sprite enemy;
        if (!(enemy = units[enemyIndex]).isAlive()) return;
        setAimDirection(getGroupIndex(enemy.dir));
        int ex = enemy.x;
        int ey = enemy.y;

        // With group 0 (width 8, offset 4) and a unit at (100, 200), the head box spans x 96-104
        // and y 175-179, and the body box y 179-187. The head test comes first, so y 179 counts as
        // a head shot.
        if (inRect(tapX, tapY, ex - hitOffsetX, ey - 25, hitWidth, 4)) { // Head Targetting
            markDying(enemy); ++headShots; enemy.damage(100);
            markUnitAlerted(enemyPaths[enemyIndex]);
            headShotTimer = 48;
            System.out.println("HeadShoot::" + enemyIndex);
        } else if (inRect(tapX, tapY, ex - hitOffsetX, ey - 25 + 4, hitWidth, 8)) { // Body Targetting
            markHit(enemy); markUnitAlerted(enemyPaths[enemyIndex]);
            markUnitAlerted(unitStates[enemyIndex], true, (short) tapX, (short) tapY);
            enemy.damage(7);
            // Hostiles start with 36 stamina in spawnActors.
            if (enemy.stamina <= 0) markDying(enemy);

            if (!enemy.isAlive()) { markDead(enemy); ++headShots; }
            else { markHit(enemy); setRecoil(enemy); }

            System.out.println("BodyShoot::" + enemyIndex);
        } else {
            markUnitAlerted(unitStates[enemyIndex], true, (short) tapX, (short) tapY);
            System.out.println("Bad Shoot::" + enemyIndex);
        }
    }

    /**
     * True when no scroll is pending; dialogs and the slide-in skip wait for this.
     */
    private static boolean scrollSettled() { return (scrollX == 0 && scrollY == 0); }

    /**
     * Loads dialog text number index into a 116x40 box as left-aligned pages and restarts the
     * portrait blink.
     */
    private static void openDialogText(int index) {
        loadTextPageWithSuffix("/dialog.txt", 5, String.valueOf(index), font, 1, 116, 40);
        textScroll = 1;
        mouthTimer = 36;
    }

    /**
     * Action 1 scrolls to the row's tile and action 4 back to the player; 2 and 3 leave the camera
     * where it is.
     */
    private static void moveCameraForScript() {
        switch (scriptTable[scriptIndex][1]) {
            case 1: centerCamera(scriptTable[scriptIndex][3] << 4, scriptTable[scriptIndex][2] << 4, true); break;
            case 2: break;
            case 3: break;
            case 4: centerCamera(playerSprite.x, playerSprite.y, true); break;
        }
    }

    /**
     * 5 turns the page, and once the last page is shown it moves to the next dialog entry,
     * skipping entries with id 0. Back ends the whole dialog at once.
     */
    private static void handleDialogInput() {
        if (scrollSettled() == false) return;
        if ((keysEdge & 0x20) != 0) {
            if (textScroll < getPageCount()) { ++textScroll; mouthTimer = 36; }
            else if (dialogStep < dialogScript[scriptTable[scriptIndex][5] - 1].length - 1) {
                advanceDialogStep();
                while (dialogScript[scriptTable[scriptIndex][5] - 1][dialogStep] == 0) advanceDialogStep();
                openDialogText(dialogScript[scriptTable[scriptIndex][5] - 1][dialogStep]);
            }
        } else if ((keysEdge & 0x2000) != 0) endDialog();
    }

    /**
     * Entries are pairs, so the step moves by 2. Past the row's end, the next script row plays if
     * it belongs to this map; rows with action 4 only play after the map is cleared.
     */
    private static void advanceDialogStep() {
        dialogStep += 2;
        if (dialogStep >= dialogScript[scriptTable[scriptIndex][5] - 1].length - 1) {
            dialogStep = 0;
            if (scriptIndex == scriptTable.length - 1 ||
                    scriptTable[scriptIndex + 1][0] != currentMap ||
                    (mapCleared == false && scriptTable[scriptIndex + 1][1] == 4)) {
                scriptIndex = 0;
                endDialog();
                return;
            }

            ++scriptIndex;
            moveCameraForScript();
        }
    }

    /**
     * After a cleared map's closing dialog, the score screen follows, or the final banner on map
     * 3. In every case the bars are removed and the camera restored.
     */
    private static void endDialog() {
        if (mapCleared) {
            mapCleared = false;
            if (currentMap == 3) startVictoryScreen();
            else screenState = 14;
        }

        transitionActive = false;
        slideBottom = 0;
        slideTop = 0;
        restoreCamera();
        // Restarts the guide arrow timer so the arrow shows after the dialog.
        roundStartTime = System.currentTimeMillis();
    }

    /**
     * Starts the dialog sequence from the first script row; a second call while one runs is
     * ignored.
     */
    private static void beginTransition() {
        if (transitionActive) return;
        transitionActive = true;
        slideBottom = 0;
        slideTop = 0;
        slideSpeedTop = 8;
        slideSpeedBottom = 10;
        scriptIndex = 0;
        dialogStep = 0;
        saveCamera();
    }

    /**
     * Starts the slide-in once; the camera is saved so endSlide can return to the player.
     */
    private static void startSlideIn() {
        if (targetLocked) return;
        targetLocked = true;
        waitingStart = false;
        slideBottom = 0;
        slideTop = 0;
        slideSpeedTop = 8;
        slideSpeedBottom = 10;
        saveCamera();
    }

    private static void endSlide() {
        shotTimer = 0;
        targetLocked = false;
        waitingStart = false;
        slideBottom = slideTop = 0;
        restoreCamera();
    }

    private static void drawLetterbox() {
        gfx.setClip(0, 0, 176, 204);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 176, slideTop);
        gfx.fillRect(0, 204 - slideBottom, 176, slideBottom);
    }

    /**
     * Draws the aim HUD around the reticle's screen position and, after a head shot, the head-shot
     * image for headShotTimer frames.
     */
    private static void drawAimHud() {
        int x = reticleSprite.x - cameraX;
        int y = reticleSprite.y - cameraY;
        drawShotsLeft(x, y);
        drawAimTicks(x, y);

        if (headShotTimer-- > 0) {
            gfx.setClip(0, 0, 176, 204);
            gfx.drawImage(headShotImage, 135, 5, 20);
        }
    }

    private static void drawShotsLeft(int x, int y) {
        // Shots left, drawn below and right of the reticle with frames 0-9 as digits; 10 is drawn
        // as a 1 and a 0.
        if (shotsLeft >= 10) {
            drawArrow(sprites[1], hudIconSheet, 1, x + 30, y + 69, 0);
            drawArrow(sprites[1], hudIconSheet, 0, x + 36, y + 69, 0);
        } else drawArrow(sprites[1], hudIconSheet, shotsLeft, x + 33, y + 69, 0);
    }

    /**
     * Five tick marks left of the reticle and five below it. The frame is 10 plus the wobble
     * offset plus the mark's position, and a negative offset reverses the order.
     */
    private static void drawAimTicks(int x, int y) {
        int xStart = x - 55;

        if (wobbleY >= 0) {
            int base = wobbleY;
            for (int i = 5; --i >= 0;) {
                int digitY = y + hudOffsetY[i] - 2;
                drawArrow(sprites[1], hudIconSheet, 10 + base + i, xStart, digitY, 0);
            }
        } else {
            // Makes the offset positive in place; updateWobble recomputes it on its next move.
            wobbleY = -wobbleY;
            int base = wobbleY;
            for (int i = 5; --i >= 0;) {
                int digitY = y + hudOffsetY[i] - 2;
                drawArrow(sprites[1], hudIconSheet, 10 + base + (4 - i), xStart, digitY, 0);
            }
        }

        y += 50;

        if (wobbleX >= 0) {
            int base = wobbleX;
            for (int i = 5; --i >= 0;) {
                int digitX = x + hudOffsetX[i] - 1;
                drawArrow(sprites[1], hudIconSheet, 10 + base + i, digitX, y, 0);
            }
        } else {
            wobbleX = -wobbleX;
            int base = wobbleX;
            for (int i = 5; --i >= 0;) {
                int digitX = x + hudOffsetX[i] - 1;
                drawArrow(sprites[1], hudIconSheet, 10 + base + (4 - i), digitX, y, 0);
            }
        }
    }

    /**
     * Fills four rectangles around a 64x64 hole centred on the reticle.
     */
    private static final void drawDarkMask() {
        gfx.setClip(0, 0, screenWidth, screenHeight);
        int x = reticleSprite.x - cameraX;
        int y = reticleSprite.y - cameraY;
        gfx.setColor(22, 22, 22);
        gfx.fillRect(0, 0, screenWidth, y - 32);
        gfx.fillRect(0, y + 32, screenWidth, screenHeight - y - 32);
        gfx.fillRect(0, y - 32, x - 32, 64);
        gfx.fillRect(x + 32, y - 32, screenWidth - x - 32, 64);
    }

    /**
     * Aim mode step. During recoil the reticle rises by recoilRise for 9 frames, then the aim
     * returns. Otherwise the reticle wobbles: 5 fires at it, back leaves aim mode, and 1 picks a
     * new target.
     */
    private static void updateAimMode() {
        if (recoiling) {
            reticleSprite.y = aimY - recoilRise[recoilStep++];

            if (recoilStep == recoilRise.length) {
                recoiling = false;
                restoreAim();

                // An empty magazine ends aim mode and starts the reload with the countdown at 36.
                if (shotsLeft == 0 && magazineReloading == false) {
                    cancelTarget();
                    magazineReloading = true;
                    splashFrame = 36;
                    return;
                }

                // Replaces a target that died during recoil.
                if (!units[targetEnemy].isAlive()) enterAimMode();
            }
            return;
        }

        // A dead target found outside recoil is also replaced before aiming.
        if (targetEnemy > 0 && isDead(units[targetEnemy])) enterAimMode();

        updateWobble();

        if ((keysEdge & 0x20) != 0) {
            if (recoiling != true) {
                recoiling = true;
                --shotsLeft;
                ++bulletsFired;
                recoilStep = 0;
                // Saves the aim before recoil so restoreAim can return to it after the 9 frames.
                saveAim();
                aimY = reticleSprite.y;
                aimX = reticleSprite.x;
                shootUnit(reticleSprite.x, reticleSprite.y, targetEnemy);
                setMusicPlaying(true);
            }
        } else if ((keysEdge & 0x2000) != 0) cancelTarget();
        else if ((keysEdge & 2) != 0) enterAimMode();
    }

    /**
     * Maps aiming frames 20-23 to the reload frames 24-27, defaulting to 27; getReloadEndAnim maps
     * them back.
     */
    private static int getReloadAnim() {
        int selection = 27;
        switch (playerSprite.animFrame) {
            case 20: selection = 24; break;
            case 21: selection = 25; break;
            case 22: selection = 27; break;
            case 23: selection = 26; break;
        }
        return selection;
    }

    private static int getReloadEndAnim() {
        int selection = 22;
        switch (playerSprite.animFrame) {
            case 24: selection = 20; break;
            case 25: selection = 21; break;
            case 26: selection = 23; break;
            case 27: selection = 22; break;
        }
        return selection;
    }

    /**
     * Red 3-pixel frame around the play area, drawn on two of every four frames while flashFrames
     * counts down from 48.
     */
    private static void drawFlashBorder() {
        if (flashRequested) {
            flashRequested = false;

            if (flashFrames <= 0) flashFrames = 48;
        }

        if (flashFrames <= 0) return;
        if (flashFrames-- % 4 > 1) return;

        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.setColor(0xFF0000);
        gfx.fillRect(0, 0, screenWidth, 3);
        gfx.fillRect(0, screenHeight - 3, screenWidth, 3);
        gfx.fillRect(0, 0, 3, screenHeight);
        gfx.fillRect(screenWidth - 3, 0, 3, screenHeight);
    }

    private static void saveAim() {
        savedAimX = aimX;
        savedAimY = aimY;
    }

    private static void restoreAim() {
        aimX = savedAimX;
        aimY = savedAimY;
    }

    /**
     * Every second call moves the reticle to the next of 15 points on the ring around aimX, aimY;
     * it does not move during recoil.
     */
    private static void updateWobble() {
        if (recoiling) return;

        if (tickCount++ % 2L > 0L) return;

        int idx = (wobbleIndex++) % 15;
        wobbleX = (aimRadius * cosTable[idx]) >> 10;
        wobbleY = (aimRadius * sinTable[idx]) >> 10;
        reticleSprite.x = wobbleX + aimX;
        reticleSprite.y = wobbleY + aimY;
    }

    /**
     * Map layers 0 and 1 lie under the units and layer 2 above them, so units must be drawn
     * between the two calls.
     */
    private static final void drawMapLayersLow(int dx, int dy, int ox, int oy, int vw, int vh) {
        for (int i = 0; i < 2; ++i) tileMap.drawLayer(gfx, i, true, dx, dy, ox, oy, vw, vh);
    }

    private static final void drawMapLayerTop(int dx, int dy, int ox, int oy, int vw, int vh) {
        for (int i = 2; i < 3; ++i) tileMap.drawLayer(gfx, i, true, dx, dy, ox, oy, vw, vh);
    }

    /**
     * Moves the camera toward a pending scroll with steps that shrink by one per frame. A
     * 100-pixel scroll starts with step 15 and moves 14, 13, 12 and so on down to 4, then 3,
     * clamped at 0.
     */
    private static void updateScrollMomentum() {
        if (scrollX != 0) {
            if (scrollX > 0) {
                int step = scrollMaxX - 1;
                if (scrollStepX-- >= step) step = scrollStepX;
                scrollRight(step);
                scrollX -= step;
                if (scrollX < 0) scrollX = 0;
            } else if (scrollX < 0) {
                int step = scrollMaxX - 1;
                if (scrollStepX-- >= step) step = scrollStepX;
                scrollLeft(step);
                scrollX += step;
                if (scrollX > 0) scrollX = 0;
            }
        }

        if (scrollY != 0) {
            if (scrollY > 0) {
                int step = scrollMaxY - 1;
                if (scrollStepY-- >= step) step = scrollStepY;

                scrollDown(step);
                scrollY -= step;

                if (scrollY <= 0) scrollY = 0;
            } else if (scrollY < 0) {
                int step = scrollMaxY - 1;
                if (scrollStepY-- > step) step = scrollStepY;

                scrollUp(step);
                scrollY += step;

                if (scrollY > 0) scrollY = 0;
            }
        }
    }

    /**
     * HUD bar starting at y: mode icon, ammo icon and count, reload bar, and the ally portraits of
     * the current uncleared zone, which blink for 10 frames after a hit.
     */
    private static void drawHud(int y) {
        gfx.setClip(-1, y - 4, 178, 29);
        gfx.setColor(0);
        gfx.fillRect(-1, y, 177, 25);
        gfx.fillRect(0, y - 4, 26, 4);
        gfx.setColor(9, 79, 12);
        gfx.fillRect(4, y, 18, 18);
        gfx.setColor(205, 208, 210);
        gfx.drawRect(2, y - 2, 21, 21);
        gfx.drawRect(31, y + 3, 43, 17);
        gfx.setColor(126, 127, 128);
        gfx.drawRect(3, y - 1, 19, 19);
        gfx.drawRect(32, y + 4, 41, 15);
        gfx.drawImage(bulletIcon, 36, y, 20);

        if (magazineReloading) drawReloadBar(55, 97, 64, 8);
        if (controlMode == 0) gfx.drawImage(normalModeIcon, 13, y + 1, 17);
        else gfx.drawImage(aimModeIcon, 13, y + 3, 17);

        if (currentZone >= 0 && !zoneCleared[currentZone]) {
            int count = allyIndices.length;

            while (--count >= 0) {
                byte index = allyIndices[count];
                // Portraits sit 25 pixels apart from x 80, one per ally of the zone.
                if (!units[index].isAlive()) { gfx.drawImage(portraitDead, 80 + count * 25, y + 1, 20); continue; }

                if (isHit(units[index]) && hitCooldowns[index] <= 0) {
                    hitCooldowns[index] = 10;
                    clearHit(units[index]);
                }

                if (--hitCooldowns[index] >= 0 && !isPanicking(units[index])) {
                    if ((hitCooldowns[index] + count) % 4 > 1) gfx.drawImage(portraitAlive, 80 + count * 25, y + 1, 20);
                    else gfx.drawImage(portraitHit, 80 + count * 25, y + 1, 20);
                }
                else if (units[index].isAlive()) gfx.drawImage(portraitAlive, 80 + count * 25, y + 1, 20);
            }
        }

        if (shotsLeft >= 10) {
            drawArrow(sprites[1], hudIconSheet, 1, 56, y + 6, 0);
            drawArrow(sprites[1], hudIconSheet, 0, 63, y + 6, 0);
        } else drawArrow(sprites[1], hudIconSheet, shotsLeft, 60, y + 6, 0);
    }

    /**
     * Frame and reload bar. The red fill is width minus splashFrame/24 of it, so at 12 a 64-pixel
     * bar is half filled, growing as the countdown falls; the label blinks.
     */
    private static void drawReloadBar(int x, int y, int width, int height) {
        gfx.setClip(0, 0, 176, 204);
        if (frameCounter % 5L > 1L) {
            gfx.setColor(65280);
            gfx.drawString("装弹中...", 88, y - 10, 33);
        }

        gfx.setColor(148, 137, 119);
        int right = x + width + 1;
        gfx.drawLine(x - 1, y, x - 1, y + height - 1);
        gfx.drawLine(right, y, right, y + height - 1);
        gfx.drawLine(x, y - 1, right - 1, y - 1);
        gfx.drawLine(x, y + height, right - 1, y + height);

        if (splashFrame > 0) {
            gfx.setColor(254, 3, 27);
            gfx.fillRect(x, y, width - splashFrame * width / 24, 8);
        }
    }

    /**
     * Walk mode step, in priority order: the reload countdown, the wait before aim mode, the
     * long-press animation, then movement by the held keypad key, or a one-second hold of 5 on the
     * objective tile that enters aim mode.
     */
    private static void updatePlayerInput() {
        if (magazineReloading) {
            // From 24 the reload animation plays, and the countdown only continues while it runs;
            // it ends at 0 with a full magazine and a return to aim mode.
            if (splashFrame == 24) {
                --splashFrame;
                playerSprite.playAnim(getReloadAnim(), true);
            }

            if (playerSprite.isDone() == false) {
                if (splashFrame-- % 4 > 2) playerSprite.playAnim(playerSprite.animFrame, true);
                return;
            }

            if (--splashFrame == 0) {
                magazineReloading = false;
                playerSprite.playAnim(getReloadEndAnim(), true);
                shotsLeft = maxShots;
                enterAimMode();
                if (controlMode == 0) playerSprite.playAnim(15, false);
                headShotTimer = 0;
            }
            return;
        }

        if (aimDelay > 0) {
            // After the turn animation, 12 frames pass before aim mode starts with the camera
            // saved.
            if (--aimDelay == 0) { saveCamera(); enterAimMode(); }
            return;
        }

        if (takingAim) {
            if (playerSprite.isLastFrame() && scrollSettled()) {
                playerSprite.playAnim(getAimAnim(), true);
                takingAim = false;
                aimDelay = 12;
            }
            return;
        }

        if ((keysPrev & 2) != 0) setAnimAndMove(0, 2);
        else if ((keysPrev & 4) != 0) setAnimAndMove(4, 4);
        else if ((keysPrev & 8) != 0) setAnimAndMove(1, 8);
        else if ((keysPrev & 0x10) != 0) setAnimAndMove(3, 16);
        else if ((keysPrev & 0x20) != 0) {
            if (currentZone < 0) return;
            if (!isPlayerOnTarget()) return;
            if (fireHeld == false) {
                if (scrollX == 0 && scrollY == 0) {
                    fireHeld = true;
                    fireStartTime = System.currentTimeMillis();
                }
            } else if (System.currentTimeMillis() - fireStartTime > 1000L) {
                fireHeld = false;

                if (inRange(12, 19, playerSprite.animFrame) && !takingAim) { takingAim = true; faceHostiles(); }
                else { saveCamera(); enterAimMode(); }
            }
        } else if ((keysPrev & 0x40) != 0) setAnimAndMove(2, 64);
        else if ((keysPrev & 0x80) != 0) setAnimAndMove(6, 128);
        else if ((keysPrev & 0x100) != 0) setAnimAndMove(7, 256);
        else if ((keysPrev & 0x200) != 0) setAnimAndMove(5, 512);

        playerSprite.playAnim(playerSprite.animFrame, true);
        settleIdleAnim();
    }

    /**
     * Guide arrow toward the first unreached objective: steady for 12 s after roundStartTime,
     * blinking until 20 s, and hidden when the objective is on screen.
     */
    private static void drawGuideArrow() {
        long elapsed;

        if ((elapsed = System.currentTimeMillis() - roundStartTime) > 20000L) return;
        int arrowX = -10, arrowY = -10;
        int row = getGuideDirection();
        int cmap = 0;
        int type = 0;

        if (isObjectiveOnScreen(guideZone)) return;

        switch (row) {
            case 0: arrowX = (screenWidth - 6) >> 1; arrowY = screenHeight - 3; cmap = 0; type = 2; break;
            case 1: arrowX = (screenWidth - 6) >> 1; arrowY = 5; cmap = 1; type = 2; break;
            case 2: arrowX = screenWidth - 3; arrowY = ((screenHeight - 5) >> 1); cmap = 0; type = 1; break;
            case 3: arrowX = 5; arrowY = ((screenHeight - 5) >> 1); cmap = 2; type = 1; break;
        }

        if (elapsed < 12000L) { drawArrow(arrowImage, hudFrames, type, arrowX, arrowY, cmap); return; }

        if (idleTicks++ % 4 > 1) drawArrow(arrowImage, hudFrames, type, arrowX, arrowY, cmap);
    }

    /**
     * Returns where the first unreached objective lies relative to the player: 0 below, 1 above, 2
     * right, 3 left, favouring vertical when distances are equal. If all objectives are reached,
     * zone 0 is used.
     */
    private static int getGuideDirection() {
        guideZone = 0;

        for (int i = 0; i < zoneCount; ++i) {
            if (!objectiveReached[i]) { guideZone = i; break; }
        }

        int dx = (zoneTiles[currentMap][guideZone][1] << 4) - playerSprite.x;
        int dy = (zoneTiles[currentMap][guideZone][0] << 4) - playerSprite.y;

        if (abs(dx) > abs(dy)) {
            if (dx > 0) return 2;
            return 3;
        }

        if (dy > 0) return 0;
        return 1;
    }

    /**
     * Draws row idx of a frame table from its sheet with the given transform.
     */
    private static void drawArrow(Image img, short[][] rows, int idx, int x, int y, int flipFlag) {
        drawImageRegion(img, rows[idx][0], rows[idx][1], rows[idx][2], rows[idx][3], x, y, flipFlag);
        gfx.setClip(0, 0, 176, 204);
    }

    private static final void setAnimAndMove(int a, int dir) {
        playerSprite.animFrame = a;
        moveInDirection(dir);
        detectZone();
    }

    /**
     * Enters aim mode with a one-frame input pause when a target was found; otherwise returns to
     * walk mode.
     */
    private static void enterAimMode() {
        if (pickTarget()) { controlMode = 1; wobbleIndex = 0; setInputCooldown(1L); }
        else cancelTarget();
    }

    private static void cancelTarget() { restoreCamera(); controlMode = 0; headShotTimer = 0; }

    /**
     * Picks a target and aim point. A new hostile is chosen when the current index is an ally
     * index, dead, or from an old zone; then a random aim offset is taken for its facing group,
     * and the camera pans to centre the aim.
     */
    private static boolean pickTarget() {
        if (!zoneHasTarget()) return false;

        if (targetEnemy < allyCount || !units[targetEnemy].isAlive() || zoneChanged) {
            if (zoneChanged) zoneChanged = false;

            int random;
            for (random = randomInRange(0, enemyIndices.length);
                 !units[enemyIndices[random]].isAlive() || isDying(units[enemyIndices[random]]);
                 random = randomInRange(0, enemyIndices.length)) {
            }

            targetEnemy = enemyIndices[random];
        }

        int group = getGroupIndex(units[targetEnemy].dir);
        if (aimCandidates == null) return false;  /* cached aim points for 3 facing groups */
        int pairIndex = randomInRange(0, aimCandidates[group].length >> 1) << 1;
        aimX = units[targetEnemy].x + aimCandidates[group][pairIndex];
        aimY = units[targetEnemy].y + aimCandidates[group][pairIndex + 1];
        scrollToward(aimX, aimY);
        return true;
    }

    /**
     * Lists offsets from a unit where the reticle ring of this radius crosses the head box at 2 to
     * 4 of its 15 points, the body box at 5 or more, and misses the 25-pixel-high unit box at 6 or
     * more.
     */
    private static int[] getAimCandidates(int radius, int group) {
        int[][] ring = new int[sinTable.length][2];
        int n = ring.length;
        while (--n >= 0) {
            ring[n][0] = radius * cosTable[n] >> 10;
            ring[n][1] = radius * sinTable[n] >> 10;
        }
        setAimDirection(group);
        // For radius 4 and group 0 this scans 33 rows by 16 columns; points is sized for every
        // cell, so it cannot overflow.
        int rows = 25 + 2 * radius;
        int cols = hitWidth + 2 * radius;
        int[] points = new int[rows * cols * 2];
        int count = 0;
        int row = rows;
        // Points where the reticle ring touches the head, the body and a little beside them.
        while (--row >= 0) {
            int col = cols;
            while (--col >= 0) {
                int headHits = 0;
                int misses = 0;
                int bodyHits = 0;
                int k = ring.length;
                while (--k >= 0) {
                    if (inRect(ring[k][0] + col, ring[k][1] + row, radius, radius, hitWidth, 4)) headHits++;
                    if (inRect(ring[k][0] + col, ring[k][1] + row, radius, radius + 4, hitWidth, 8)) bodyHits++;
                    if (!inRect(ring[k][0] + col, ring[k][1] + row, radius, radius, hitWidth, 25)) misses++;
                    // The loop counts k down, so k == 0 is the last ring point and all counts are
                    // complete.
                    if (k == 0 && headHits >= 2 && headHits <= 4 && bodyHits >= 5 && misses >= 6) {
                        // Turns the grid cell into an offset from the unit's x and foot y.
                        points[count] = col - hitOffsetX - radius;
                        points[count + 1] = row - 25 - radius;
                        count += 2;
                    }
                }
            }
        }
        int[] result = new int[count];
        System.arraycopy(points, 0, result, 0, count);
        return result;
    }

    /**
     * Facing group 0 uses an 8-pixel hit width and the others 7, with offset 3 for group 1.
     */
    private static void setAimDirection(int group) {
        hitWidth = (byte) (group == 0 ? 8 : 7);
        hitOffsetX = (byte) (group == 1 ? 3 : 4);
    }

    private static boolean inRect(int px, int py, int x, int y, int w, int h) {
        if (px >= x && px <= x + w && py >= y && py <= y + h) return true;
        return false;
    }

    /**
     * Returns whether a hostile of the current zone is neither dying nor dead. When none is, the
     * zone is marked cleared, so currentZone must be a valid index.
     */
    private static final boolean zoneHasTarget() {
        boolean anyTarget = false;
        int length = enemyIndices.length;
        while (--length >= 0) {
            if (!isDying(units[enemyIndices[length]]) &&
                    !isDead(units[enemyIndices[length]])) {
                anyTarget = true;
                break;
            }
        }

        if (!anyTarget) {
            markZoneCleared(currentZone);
        }
        return anyTarget;
    }

    /**
     * Marks a zone cleared only once. When all zones are cleared, maps 0 and 1 start the closing
     * dialog now and maps 2 and 3 wait for the progress bar; otherwise aim mode in this zone ends.
     * Every new clear is saved.
     */
    private static void markZoneCleared(int zoneIndex) {
        if (zoneCleared[zoneIndex]) {
            return;
        }
        zoneCleared[zoneIndex] = true;

        int allCleared = 1;
        int length = zoneCleared.length;
        while (--length >= 0) {
            if (!zoneCleared[length]) {
                allCleared = 0;
                break;
            }
        }

        if (allCleared != 0) {
            mapCleared = true;
            if (currentMap < 2) {
                beginTransition();
            }
        } else {
            roundStartTime = System.currentTimeMillis();
            if (zoneIndex == currentZone && controlMode == 1) {
                cancelTarget();
                playerSprite.playAnim(15, false);
            }
        }
        autoSave();
    }

    /**
     * Faces the player toward the summed offset of the zone's living hostiles and plays the
     * matching turn animation: 10 up, 11 down, 9 left, 8 right.
     */
    private static void faceHostiles() {
        if (!zoneHasTarget()) return;

        int d1 = 0;
        int d2 = 0;
        int n = enemyIndices.length;
        while (--n >= 0) {
            if (units[enemyIndices[n]].isAlive()) {
                d1 += units[enemyIndices[n]].x - playerSprite.x;
                d2 += units[enemyIndices[n]].y - playerSprite.y;
            }
        }

        int directionIndex;
        if (abs(d1) > abs(d2)) {
            directionIndex = d1 > 0 ? 3 : 2;
        } else {
            directionIndex = d2 > 0 ? 1 : 0;
        }

        byte[] attackAnims = new byte[]{10, 11, 9, 8};
        playerSprite.playAnim(attackAnims[directionIndex], false);
    }

    /**
     * The result lies from min up to max - 1; max must be greater than min.
     */
    private static int randomInRange(int min, int max) { return abs(rng.nextInt()) % (max - min) + min; }

    /**
     * When no key is held and a walking animation (0-7) has ended, switches to the frame 12
     * higher.
     */
    private static void settleIdleAnim() {
        if (keyHeld == false && inRange(0, 7, playerSprite.animFrame) && playerSprite.isLastFrame())
            playerSprite.playAnim(getFrameOffset(), false);
    }

    private static boolean inRange(int min, int max, int value) {
        if (value >= min && value <= max) return true;
        return false;
    }

    /**
     * Maps turn animations 8-11 to the aiming frames 20-23; other frames give 0.
     */
    private static int getAimAnim() {
        int v = 0;
        switch (playerSprite.animFrame) {
            case 8: v = 20; break;
            case 9: v = 21; break;
            case 10: v = 22; break;
            case 11: v = 23; break;
        }
        return v;
    }

    private static int getFrameOffset() { return playerSprite.animFrame + 12; }

    /**
     * Turns keypad bits into moves: 2 and 8 move vertically by scrollMaxY, 4 and 6 horizontally by
     * scrollMaxX, and the corner keys diagonally by 4 on each axis. The remaining arguments give
     * scroll directions and collision probe offsets.
     */
    private static void moveInDirection(int dir) {
        switch (dir) {
            case 2: tryMove(playerSprite.x - diagOffsetX, playerSprite.y - diagOffsetY, 0, 2, -5, 0, -8); break;
            case 4: tryMove(playerSprite.x, playerSprite.y - scrollMaxY, 0, -1, 5, -5, -8); break;
            case 8: tryMove(playerSprite.x + diagOffsetX, playerSprite.y - diagOffsetY, 0, 3, 5, 0, -8); break;
            case 16: tryMove(playerSprite.x - scrollMaxX, playerSprite.y, 2, -1, -5, 0, 0); break;
            case 64: tryMove(playerSprite.x + scrollMaxX, playerSprite.y, 3, -1, 5, 0, 0); break;
            case 128: tryMove(playerSprite.x - diagOffsetX, playerSprite.y + diagOffsetY, 2, 1, -5, 0, 0); break;
            case 256: tryMove(playerSprite.x, playerSprite.y + scrollMaxY, 1, -1, 5, -5, 0); break;
            case 512: tryMove(playerSprite.x + diagOffsetX, playerSprite.y + diagOffsetY, 1, 3, 5, 0, 0); break;
        }
    }

    /**
     * Moves only if both probe points on layer 2 are free. It then keeps the player inside the
     * view and scrolls ahead in each given direction (0 up, 1 down, 2 left, 3 right, -1 none).
     */
    private static final void tryMove(int x, int y, int scrollDirA, int scrollDirB, int blockOffsetX, int extraOffsetX, int blockOffsetY) {
        if (!tileMap.isBlocked(x + blockOffsetX, y + blockOffsetY, 2) &&
                !tileMap.isBlocked(x + extraOffsetX, y + blockOffsetY, 2)) {
            playerSprite.setPos(x, y);
            clampPlayerPos();

            if (scrollDirA != -1)
                scrollCameraTo(playerSprite.x, playerSprite.y, scrollMarginX, scrollMarginY, scrollDirA);

            if (scrollDirB != -1)
                scrollCameraTo(playerSprite.x, playerSprite.y, scrollMarginX, scrollMarginY, scrollDirB);
        }
    }

    /**
     * Keeps the player 20 pixels from the side edges, 26 below the top and not below the play
     * area.
     */
    private static void clampPlayerPos() {
        if (playerSprite.x < cameraX + 20) playerSprite.x = cameraX + 20;
        if (playerSprite.x > cameraX + screenWidth - 20) playerSprite.x = cameraX + screenWidth - 20;
        if (playerSprite.y < cameraY + 26) playerSprite.y = cameraY + 26;
        if (playerSprite.y > cameraY + screenHeight) playerSprite.y = cameraY + screenHeight;
    }

    /**
     * Sets the pending scroll so the point stays at least w or h pixels from the edge in dir. With
     * h 119 and the player 60 pixels below the top, moving up gives scrollY -59.
     */
    private static void scrollCameraTo(int x, int y, int w, int h, int dir) {
        int oldX = scrollX;
        int oldY = scrollY;

        switch (dir) {
            case 0: scrollY = y - cameraY < h ? -(h - (y - cameraY)) : 0; break;
            case 1: scrollY = cameraY + screenHeight - y < h ? h - (cameraY + screenHeight - y) : 0; break;
            case 2: scrollX = x - cameraX < w ? -(w - (x - cameraX)) : 0; break;
            case 3: scrollX = cameraX + screenWidth - x < w ? w - (cameraX + screenWidth - x) : 0; break;
        }

        // A new step size is taken only when the target moved by more than 25 pixels, so small
        // corrections keep the current momentum.
        if (scrollX != 0 && abs(scrollX - oldX) > 25) scrollStepX = getScrollStepSize(scrollX);
        if (scrollY != 0 && abs(scrollY - oldY) > 25) scrollStepY = getScrollStepSize(scrollY);
    }

    /**
     * Smooth mode sets pending scrolls with half-screen margins, which ends with the point
     * centred: a point 40 pixels from the left edge gives scrollX -(88 - 40) = -48. Otherwise the
     * camera jumps at once, clamped to the map.
     */
    private static void centerCamera(int targetX, int targetY, boolean smooth) {
        int scrollDX = targetX - (screenWidth >> 1) - cameraX;
        int scrollDY = targetY - (screenHeight >> 1) - cameraY;

        if (smooth) {
            if (scrollDX > 0) scrollCameraTo(targetX, targetY, screenWidth >> 1, screenHeight >> 1, 3);
            else scrollCameraTo(targetX, targetY, screenWidth >> 1, screenHeight >> 1, 2);

            if (scrollDY > 0) scrollCameraTo(targetX, targetY, screenWidth >> 1, screenHeight >> 1, 1);
            else scrollCameraTo(targetX, targetY, screenWidth >> 1, screenHeight >> 1, 0);

            return;
        }

        if (scrollDX > 0) scrollRight(scrollDX); else scrollLeft(-scrollDX);
        if (scrollDY > 0) scrollDown(scrollDY); else scrollUp(-scrollDY);
    }

    /**
     * Pans without map clamping so the point sits at the horizontal centre and 5/12 down the play
     * area (74 pixels).
     */
    private static void scrollToward(int targetX, int targetY) {
        int scrollDX = targetX - (screenWidth >> 1) - cameraX;
        int scrollDY = targetY - ((screenHeight * 5) / 12) - cameraY;

        if (scrollDX > 0) panRight(scrollDX);
        else panLeft(-scrollDX);

        if (scrollDY > 0) panDown(scrollDY);
        else panUp(-scrollDY);
    }

    private static void saveCamera() { savedCameraX = cameraX; savedCameraY = cameraY; }
    private static void restoreCamera() { cameraX = savedCameraX; cameraY = savedCameraY; }

    /**
     * 100 pixels give integerSqrt(200) + 1 = 15, so longer scrolls start faster.
     */
    private static int getScrollStepSize(int dist) {
        if (dist < 0) dist = -dist;
        if (dist == 0) return 0;
        return integerSqrt(dist << 1) + 1;
    }

    /**
     * Linear search for the largest i with i*i below n, so 200 gives 14 and 16 gives 3.
     */
    private static int integerSqrt(int n) {
        if (n <= 0) return 0;
        for (int i = 0; i < n; ++i)
            if (i * i < n && (i + 1) * (i + 1) >= n) return i;
        return 0;
    }

    /**
     * The camera stays between 0 and the map size minus the view size.
     */
    private static void scrollLeft(int amount) { cameraX = (cameraX - amount > 0) ? (cameraX - amount) : 0; }

    private static void scrollRight(int amount) {
        cameraX = (cameraX + amount < mapWidth - screenWidth) ? (cameraX + amount) : (mapWidth - screenWidth);
    }

    private static void scrollDown(int amount) {
        cameraY = (cameraY + amount < mapHeight - screenHeight) ? (cameraY + amount) : (mapHeight - screenHeight);
    }

    private static void scrollUp(int amount) { cameraY = (cameraY - amount > 0) ? (cameraY - amount) : 0; }

    /**
     * Unclamped pans, used by aim and death framing.
     */
    private static void panLeft(int amount) { cameraX -= amount; }
    private static void panRight(int amount) { cameraX += amount; }
    private static void panDown(int amount) { cameraY += amount; }
    private static void panUp(int amount) { cameraY -= amount; }

    /**
     * Draws the objective marker at the centre of each on-screen objective tile not yet reached in
     * an uncleared zone.
     */
    private static void drawObjectiveMarkers() {
        for (int i = 0; i < zoneCount; ++i) {
            if (!objectiveReached[i] && !zoneCleared[i] && isObjectiveOnScreen(i))
                drawObjectiveMarker((zoneTiles[currentMap][i][1] << 4) + 8,
                        (zoneTiles[currentMap][i][0] << 4) + 8);
        }
    }

    private static void drawObjectiveMarker(int x, int y) {
        markerSprite.setPos(x, y);
        markerSprite.playAnim(0, true);
        markerSprite.drawAt(cameraX, cameraY);
    }

    private static void drawObjectiveBlips() {
        for (int i = 0; i < zoneCount; ++i) {
            if (!objectiveReached[i] && !zoneCleared[i] && isObjectiveOnScreen(i))
                drawBlip((zoneTiles[currentMap][i][1] << 4) - cameraX,
                        (zoneTiles[currentMap][i][0] << 4) - cameraY);
        }
    }

    /**
     * Tests the objective tile's top-left corner against the view.
     */
    private static final boolean isObjectiveOnScreen(int index) {
        return inRect(zoneTiles[currentMap][index][1] << 4,
                zoneTiles[currentMap][index][0] << 4,
                cameraX, cameraY, screenWidth, screenHeight);
    }

    /**
     * Bobs the blip up and down one pixel over a six-frame cycle.
     */
    private static void drawBlip(int x, int y) {
        long phase;

        if ((phase = frameCounter % 6L) > 3L) ++y;
        else if (phase <= 1L) --y;

        drawArrow(arrowImage, hudFrames, 4, x + 3, y - 29, 0);
    }

    /**
     * Starts the loss sequence once. On map 3 the explosion plays first and calls this again when
     * it ends; at that point the death animation starts.
     */
    private static void triggerPlayerDeath() {
        if (playerDown) return;
        scrollY = 0;
        scrollX = 0;

        if (currentMap == 3 && controlMode != 3) { startExplosion(); return; }
        if (controlMode == 3 && shakeOffset != 0) return;
        playerDown = true;
        controlMode = 2;
        deathTextY = -37;
        deathAnimLimit = 16;
        deathFadeX = 0;
        deathFrame = 8;
        deathBounce = 0;
        magazineReloading = false;
        scrollToward(playerSprite.x + 4, playerSprite.y - 30);
    }

    /**
     * Clears the death state and returns to walk mode.
     */
    private static void resetDeath() {
        playerDown = false;
        deathAnimLimit = 0;
        deathFadeX = 0;
        deathFrame = 0;
        controlMode = 0;
    }

    /**
     * Sets up the banner drop of screen 17 with the same start values as the death animation.
     */
    private static void startVictoryScreen() {
        screenState = 17;
        deathTextY = -37;
        deathAnimLimit = 16;
        deathFrame = 8;
        deathBounce = 0;
        magazineReloading = false;
    }

    private static void enterScoreScreen() { screenState = 14; }

    /**
     * Black bars close 4 pixels per frame from both sides until they meet at 88. The banner then
     * drops and bounces as on the final screen, and a key opens the death menu.
     */
    private static void drawDeathAnimation() {
        gfx.setClip(0, 0, 176, 204);
        gfx.setColor(0);
        gfx.fillRect(0, 0, deathFadeX, 204);
        gfx.fillRect(176 - deathFadeX, 0, deathFadeX, 204);
        if (deathFadeX < 88) {
            deathFadeX += 4;
        } else if (deathFrame <= deathAnimLimit) {
            deathTextY += deathFrame++;
        } else if (keysEdge != 0) {
            resetDeath();
            screenState = 18;
        }
        // Reapplied on every frame of the animation, keeping the player in frame 29 with the dead
        // flag.
        playerSprite.playAnim(29, false);
        markDead(playerSprite);
        playerSprite.drawAt(cameraX, cameraY);
        markUnitAlerted(playerStats);
        updateUnitAim(playerStats, playerSprite);
        gfx.setClip(0, 0, 176, 204);
        gfx.drawImage(defeatBanner, 88, deathTextY, 17);
        if (deathTextY >= 68) {
            deathTextY = 60;
            deathBounce = 6;
        }
        if (deathBounce != 0) {
            deathTextY = 60 + deathBounce;
            deathBounce = -deathBounce * (abs(deathBounce) - 1) / abs(deathBounce);
        }
    }

    /**
     * Opening the radar computes distances and resets every dot to radius 4; closing it drops the
     * distances.
     */
    private static void setRadarActive(boolean active) {
        radarActive = active;
        if (active) {
            unitDistance = new int[unitCount];
            int i = unitCount;
            while (--i >= 0) {
                if (!units[i].isAlive()) continue;
                int dx = units[i].x - playerSprite.x >> 3;
                int dy = units[i].y - playerSprite.y >> 3;
                unitDistance[i] = integerSqrt(dx * dx + dy * dy);
            }
            if (dotSizes == null || dotSizes.length != units.length) dotSizes = new int[units.length];
            if (dotTimers == null || dotTimers.length != units.length) dotTimers = new int[units.length];
            int n = dotSizes.length;
            while (--n >= 0) dotSizes[n] = 4;
            int m = dotTimers.length;
            while (--m >= 0) dotTimers[m] = 0;
            return;
        }
        unitDistance = null;
    }

    /**
     * Radar centred at (88, 102), one pixel per 8 world pixels: a sweep ring, cross dashes, and a
     * dot per living unit, green for allies and red otherwise.
     */
    private static void drawRadar() {
        gfx.setClip(0, 0, 176, 204);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 176, 204);
        gfx.setColor(16777215);
        gfx.drawRect(0, 0, 175, 203);
        gfx.drawRect(4, 0, 167, 203);
        gfx.setColor(8, 186, 132);
        gfx.setClip(5, 1, 165, 202);
        sweepRadius += sweepStep--;
        if (sweepRadius >= 86) {
            sweepRadius = sweepMin;
            sweepStep = sweepMax;
        }
        gfx.drawArc(88 - sweepRadius, 102 - sweepRadius, sweepRadius << 1, sweepRadius << 1, 0, 360);
        int i = 3;
        while (--i >= 0) {
            // Only i = 2 and 0 are drawn, giving two 24-pixel dashes per arm with a gap between
            // them.
            if ((i & 1) != 0) continue;
            int leftX = 5 + i * 24;
            gfx.drawLine(leftX, 102, leftX + 24, 102);
            int rightX = 100 + i * 24;
            gfx.drawLine(rightX, 102, rightX + 24, 102);
            int topY = 91 - i * 24;
            gfx.drawLine(88, topY, 88, topY - 24);
            int bottomY = 113 + i * 24;
            gfx.drawLine(88, bottomY, 88, bottomY + 24);
        }
        gfx.drawRect(4, 78, 5, 48);
        gfx.drawRect(165, 78, 5, 48);
        int n = units.length;
        while (--n >= 0) {
            if (!units[n].isAlive()) continue;
            int dx = units[n].x - playerSprite.x >> 3;
            int dy = units[n].y - playerSprite.y >> 3;
            if (units[n].isAlly()) gfx.setColor(8, 186, 132);
            else gfx.setColor(222, 60, 16);
            // Whenever the sweep radius is at least the dot's size, the dot blinks, alternating
            // radius 2 and 4.
            if (sweepRadius >= dotSizes[n]) dotTimers[n] = 4;
            if (dotTimers[n] > 0) {
                if (dotTimers[n]-- % 4 > 1) dotSizes[n] = 2;
                else dotSizes[n] = 4;
            } else if (dotTimers[n] <= 0) {
                dotSizes[n] = 4;
            }
            gfx.fillArc(88 + dx - dotSizes[n], 102 + dy - dotSizes[n], dotSizes[n] << 1, dotSizes[n] << 1, 0, 360);
        }
    }

    /**
     * Draws the hint image above the player and a hand that bobs 0, 3, 2, 1 pixels over an 8-frame
     * cycle; both are hidden while reloading.
     */
    private static void drawPressHint(int x, int y) {
        if (magazineReloading) return;
        gfx.setClip(0, 0, 176, 204);
        gfx.drawImage(pressHintImage, x - 12, y - 30, 20);

        long phase;
        if ((phase = frameCounter % 8L) > 5L) ++y;
        else if (phase > 3L) y += 2;
        else if (phase > 1L) y += 3;

        gfx.drawImage(handImage, x - 12, y - 30 - 30, 20);
    }

    /**
     * Counts allies lost this round. Once the map is cleared, it adds the round to the totals and
     * scores it: a retry bonus, twice the accuracy percent, and 50 for each of 3 allowed ally
     * losses not yet used.
     */
    private static void updateRoundStats() {
        int ctAlive = 0;

        int length = units.length;
        while (--length >= 0) {
            if (units[length] != null && units[length].isAlly() && units[length].isAlive()) ctAlive++;
        }

        ctDeadRound = totalCtCount - ctAlive;
        System.out.println("amount_ct_dead::" + ctDeadRound);
        if (!mapCleared) return;

        bulletsUsed += bulletsFired;
        ctDead += ctDeadRound;
        enemyKills += headShots;

        int timeBonus = 0;
        // Retries give 150 for 0, 140 for 1, 125 for 2, 110 for 3, 30 for 4 and 0 for 5 or more,
        // after dividing by 100.
        switch (timesRetried) {
            case 1: timeBonus = 14000; break;
            case 2: timeBonus = 12500; break;
            case 3: timeBonus = 11000; break;
            default: timeBonus = 500 * (30 - 6 * timesRetried); break;
        }

        if (timeBonus < 0) timeBonus = 0;
        timeBonus /= 100;

        if (bulletsUsed == 0) accuracy = 0;
        else accuracy = 100 * enemyKills / bulletsUsed;

        // 8 kills from 10 shots give accuracy 80 and 160 points; with no allies lost and no
        // retries, the round scores 150 + 160 + 150 = 460.
        int accuracyScore = 20000 * accuracy / 10000;
        System.out.println("Amount_CT_Dead::" + ctDead);

        int ctDeadBonus = 5000 * (3 - ctDead) / 100;
        if (ctDeadBonus < 0) ctDeadBonus = 0;

        scoreRound = timeBonus + accuracyScore + ctDeadBonus;
        scoreTotal += scoreRound;
        headShots = 0;
        ctDeadRound = 0;
        bulletsFired = 0;
    }

    /**
     * Takes back the last round score, zeroes the running counters and zone flags, and saves, so a
     * replay starts the map clean.
     */
    private static void resetReplay() {
        System.out.println("ResetReplay::Called");
        scoreTotal -= scoreRound;
        enemyKills = 0;
        ctDead = 0;
        bulletsUsed = 0;
        timesRetried = 0;

        int length = zoneCleared.length;
        while (--length >= 0) zoneCleared[length] = false;

        autoSave();
    }

    /**
     * Clears dialogOpen and restarts the looping menu music, subject to soundOn.
     */
    public static void pauseGame() {
        dialogOpen = false;
        playMusic(0);
        setMusicPlaying(true);
    }

    /**
     * Shown after hideNotify; 5 returns to the saved screen and resumes music.
     */
    private static void drawPressBack() {
        fillBackground(176, 204, 0);
        gfx.setColor(0xFFFFFF);
        int textX = (176 - gfx.getFont().stringWidth("按5键返回")) / 2;
        gfx.drawString("按5键返回", textX, 30, 20);
        if ((keysEdge & 0x20) != 0) {
            screenState = savedScreen;
            setMusicPlaying(true);
        }
    }

    /**
     * True when no unit of the same side as sprite is alive in sprite's zone.
     */
    private static boolean isZoneCleared(Sprite sprite) {
        int group = 1;
        if (sprite.isAlly()) group = 0;
        int zone = sprite.zone;

        int i = zoneUnitIndex[zone][group].length;
        while (--i >= 0) {
            if (units[zoneUnitIndex[zone][group][i]].isAlive()) return false;
        }
        return true;
    }

    /**
     * Arms both marker phases of a six-short state.
     */
    private static void markUnitAlerted(short[] state) { state[2] = 1; state[5] = 1; }

    /**
     * Anchors the marker 16 pixels above the unit, 8 with flag 0x200, and 2 once the unit is dying
     * or dead.
     */
    private static void updateUnitAim(short[] state, Sprite sprite) {
        if (!isDying(sprite) && !isDead(sprite)) {
            if (isPanicking(sprite)) updateUnitAimStep(state, sprite.x, sprite.y - 8);
            else updateUnitAimStep(state, sprite.x, sprite.y - 16);
        }
        else updateUnitAimStep(state, sprite.x, sprite.y - 2);
    }

    /**
     * Phase 39 runs while [2] is 1 and phase 38 while [5] is 1; both may run in one frame.
     */
    private static void updateUnitAimStep(short[] state, int x, int y) {
        if (state[2] == 1) updateUnitAimInner(state, x, y, 39);
        if (state[5] == 1) updateUnitAimInner(state, x, y, 38);
    }

    /**
     * Loads the scratch sprite with the phase's saved position, steps it toward (x, y) and draws
     * it. Finishing phase 39 arms phase 38; finishing 38 ends it.
     */
    private static void updateUnitAimInner(short[] state, int x, int y, int speed) {
        if (speed == 39) {
            scratchSprite.subX = state[0];
            scratchSprite.subY = state[1];
        } else {
            scratchSprite.subX = state[3];
            scratchSprite.subY = state[4];
        }

        scratchSprite.mode = speed;
        scratchSprite.moveTo(x, y, speed, true);
        scratchSprite.drawAt(cameraX, cameraY);

        if (speed == 39) {
            state[0] = scratchSprite.subX;
            state[1] = scratchSprite.subY;
            if (scratchSprite.isDone()) { state[2] = 0; state[5] = 1; }
        } else {
            state[3] = scratchSprite.subX;
            state[4] = scratchSprite.subY;
            if (scratchSprite.isDone()) state[5] = 0;
        }
    }

    /**
     * currentZone is always updated, but the lists, zoneChanged and the slide-in trigger change
     * only when the zone changes.
     */
    private static final void setCurrentZoneAndMark(int index) {
        currentZone = index;
        if (index == lastZone) return;
        lastZone = index;
        zoneChanged = true;
        setEnemyList(index);
        setAllyList(index);
        if (targetZone == index) startSlideIn();
    }

    /**
     * Finds the zone containing the player's tile, scanning from the last zone so later zones win
     * overlaps. Outside all zones currentZone becomes -1 but lastZone is kept, so re-entering the
     * same zone is not a change.
     */
    private static final void detectZone() {
        int y = playerSprite.y / 16;
        int x = playerSprite.x / 16;
        int n = zoneRects[currentMap].length;

        do {
            if (--n < 0) { currentZone = -1; return; }
        } while (y < zoneRects[currentMap][n][0] || x < zoneRects[currentMap][n][1]
                || y > zoneRects[currentMap][n][0] + zoneRects[currentMap][n][2]
                || x > zoneRects[currentMap][n][1] + zoneRects[currentMap][n][3]);

        setCurrentZoneAndMark(n);
    }

    /**
     * Reads /tc: a map count, then per map a zone count and six bytes per zone, then dialogScript
     * and scriptTable, each as row and column counts followed by their bytes. Values pass through
     * byte, so any above 127 come back negative.
     */
    private static final void loadMapData() {
        try {
            InputStream is = "a".getClass().getResourceAsStream("/tc");
            if (is == null) return;

            DataInputStream d = new DataInputStream(is);
            byte maps = (byte) (d.read() & 0xFF);
            zoneRects = new byte[maps][][];
            zoneTiles = new byte[maps][][];

            for (int m = 0; m < maps; ++m) {
                byte zones = (byte) (d.read() & 0xFF);
                zoneRects[m] = new byte[zones][4];
                zoneTiles[m] = new byte[zones][2];

                for (int i = 0; i < zones; ++i) {
                    zoneRects[m][i][0] = (byte) (d.read() & 0xFF);
                    zoneRects[m][i][1] = (byte) (d.read() & 0xFF);
                    zoneRects[m][i][2] = (byte) (d.read() & 0xFF);
                    zoneRects[m][i][3] = (byte) (d.read() & 0xFF);
                    zoneTiles[m][i][0] = (byte) (d.read() & 0xFF);
                    zoneTiles[m][i][1] = (byte) (d.read() & 0xFF);
                }
            }

            byte dr = (byte) (d.read() & 0xFF);
            byte dc = (byte) (d.read() & 0xFF);
            dialogScript = new byte[dr][dc];

            for (int i = 0; i < dr; ++i)
                for (int j = 0; j < dc; ++j) dialogScript[i][j] = (byte) (d.read() & 0xFF);

            byte sr = (byte) (d.read() & 0xFF);
            byte sc = (byte) (d.read() & 0xFF);
            scriptTable = new byte[sr][sc];

            for (int i = 0; i < sr; ++i)
                for (int j = 0; j < sc; ++j) scriptTable[i][j] = (byte) (d.read() & 0xFF);

            d.close();
            System.gc();
        } catch (Exception x) { x.printStackTrace(); }
    }

    /**
     * Loads the map file named after the level and records its pixel size and index.
     */
    private static final void setTileMapForLevel(int levelIndex) {
        tileMap = new TileMap((byte) 0);
        tileMap.load("/" + levelIndex + ".m10", 6, 3, 0);
        mapWidth = tileMap.getWidth(0);
        mapHeight = tileMap.getHeight(0);
        currentMap = levelIndex;
    }

    /**
     * Creates one unit per occupied tile of map layers 0 (allies) and 1 (hostiles), allies first,
     * then builds per-zone index lists. Every unit tile must lie in a zone, or findZoneAt throws.
     */
    private static final void spawnActors(int levelIndex) {
        allyCount = 0;
        enemyCount = 0;
        int count = 0;
        int[][] tiles = new int[40][2];

        for (int l = 0; l < 2; ++l) {
            for (int row = 0; row < tileMap.getRows(0); ++row) {
                for (int col = 0; col < tileMap.getCols(0); ++col) {
                    if (!tileMap.hasTile(row, col, l)) continue;
                    // Grows the tile list by 20 when full.
                    if (count == tiles.length) {
                        int[][] newTiles = new int[count + 20][2];
                        System.arraycopy(tiles, 0, newTiles, 0, count);
                        tiles = newTiles;
                    }
                    if (l == 0) ++allyCount;
                    else ++enemyCount;
                    tiles[count][0] = row;
                    tiles[count][1] = col;
                    ++count;
                }
            }
        }

        units = null;
        units = new Sprite[count];

        for (int i = 0; i < count; ++i) {
            if (units[i] == null) {
                units[i] = new Sprite();
                if (i >= allyCount) units[i].spawnFrom(enemyModel);
                else units[i].spawnFrom(playerSprite);
            }

            // x is centred on the tile, and y sits 2 pixels above the tile's bottom edge.
            units[i].spawnAt(tiles[i][1] * 16 + 8, (tiles[i][0] + 1) * 16 - 2, true, 100,
                    findZoneAt(tiles[i][0], tiles[i][1]));

            // The unit on the overlayTiles tile gets its fixed direction, the covering flag and a
            // position 10 pixels up, and becomes the slide-in target.
            if (levelIndex > 1 && tiles[i][0] == overlayTiles[levelIndex - 2][2]
                    && tiles[i][1] == overlayTiles[levelIndex - 2][3]) {
                units[i].dir = (byte) overlayTiles[levelIndex - 2][4];
                setCovering(units[i]);
                targetZone = units[i].zone;
                targetIndex = i;
                units[i].setPos(units[i].x, units[i].y - 10);
            } else {
                units[i].addFlags(512);
                // A random start of 0-35 so units do not act in step.
                units[i].moveTimer = randomPositive() % 36;
            }

            // Hostiles get 36 hit points and 36 stamina; allies get 36 plus 20 per zone index.
            if (i >= allyCount) {
                units[i].addFlags(16384);
                units[i].hp = 36;
                units[i].stamina = 36;
            } else units[i].hp = 36 + units[i].zone * 20;
        }

        unitCount = count;
        zoneCount = zoneRects[currentMap].length;
        currentZone = 0;
        zoneUnitIndex = new byte[zoneCount][2][];

        for (int z = 0; z < zoneCount; ++z) {
            for (int g = 0; g < 2; ++g) {
                // Indices are stored as bytes, so a level must hold fewer than 128 units.
                byte[] indices = new byte[unitCount];
                int j = 0;
                for (int u = 0; u < unitCount; ++u) {
                    if (z == units[u].zone && (g == 0 && units[u].isAlly() || g == 1 && units[u].isEnemy())) {
                        indices[j++] = (byte) u;
                        // Outside replay, units in zones the save marks cleared are killed at
                        // once.
                        if (!replayMode && zoneCleared != null && zoneCleared[z]) {
                            markDead(units[u]);
                            units[u].alerted = false;
                        }
                    }
                }
                byte[] compact = new byte[j];
                System.arraycopy(indices, 0, compact, 0, j);
                zoneUnitIndex[z][g] = compact;
            }
        }
    }

    private static final void setAllyList(int zoneIndex) { allyIndices = zoneUnitIndex[zoneIndex][0]; }

    private static final void setEnemyList(int zoneIndex) { enemyIndices = zoneUnitIndex[zoneIndex][1]; }

    /**
     * The row is compared with [0] and [2] of each rectangle, the column with [1] and [3]; a tile
     * outside every zone throws.
     */
    private static byte findZoneAt(int row, int col) {
        for (int z = 0; z < zoneRects[currentMap].length; ++z) {
            if (row >= zoneRects[currentMap][z][0] && col >= zoneRects[currentMap][z][1]
                    && row <= zoneRects[currentMap][z][0] + zoneRects[currentMap][z][2]
                    && col <= zoneRects[currentMap][z][1] + zoneRects[currentMap][z][3])
                return (byte) z;
        }

        throw new IndexOutOfBoundsException();
    }

    /**
     * Unit state machine driven by flags, in priority order: dying plays to its end and becomes
     * dead, recoil plays out, covering units wait, units with 0x200 look for a target once their
     * timer passes 24, and alerted units fire. Each unit then shows the frame chosen by
     * getSpriteFrame.
     */
    private static void updateActors() {
        for (int i = 0; i < unitCount; ++i) {
            Sprite enemy;
            if (isDead(enemy = units[i])) continue;

            boolean resetAttack = true;
            if (isDying(enemy)) {
                if (enemy.changeAnim(getSpriteFrame(enemy))) markDead(enemy);
            }
            else if (isRecoilFlag(enemy)) {
                if (enemy.changeAnim(getSpriteFrame(enemy))) clearRecoil(enemy);
            }
            else if (isCoveringFlag(enemy) && isFleeingFlag(enemy)) {
                clearAlert(enemy);
            }
            else if (isPanicking(enemy)) {
                if (isCoveringFlag(enemy)) { resetAttack = false; enemy.resetMove(); }
                else if (enemy.moveTimer++ > 24) {
                    selectTargetFor(i);
                    if (enemy.targetIdx != -2) {
                        enemy.moveTimer = 24;
                        clearAlert(enemy);
                        setAlert(enemy);
                    } else {
                        enemy.moveTimer = 0;
                        enemy.counter = 0;
                        resetAttack = false;
                        enemy.resetMove();
                    }
                }
                else { resetAttack = false; enemy.resetMove(); }
            }
            else if (isCoveringFlag(enemy)) {
                // Only the slide-in uncovers the covering unit, which also starts its 240-frame
                // bar.
                if (targetLocked) { clearCover(enemy); startProgressBar(enemy.x - 8, enemy.y - 22); }
            }
            else {
                enemy.moveTimer--;
                resetAttack = false;

                // moveTimer falls from 24, so shots come at 20, 10 and 0. At -10 the fourth tick
                // resets the counter, and the unit returns to the 0x200 state.
                if (enemy.moveTimer % 10 == 0) {
                    enemy.counter++;
                    if (enemy.counter <= 3) {
                        selectTargetFor(i);
                        if (enemy.targetIdx != -2) {
                            enemy.resetAnim();
                            fireShot(i, enemy.targetIdx);
                        }
                    } else { enemy.counter = 0; clearCover(enemy); }
                }
                else { enemy.resetMove(); }
            }

            int frame = getSpriteFrame(enemy);
            units[i].playAnim(frame, resetAttack);
        }
    }

    private static final void selectTargetFor(int index) {
        Sprite sprite = units[index];
        sprite.targetIdx = findTargetInZone(sprite, sprite.zone);
        sprite.dir = (byte) getDirection(index, sprite.targetIdx);
    }

    /**
     * Uses the first free slot, recycling expired ones on the way and growing the pool by 20 when
     * full; the hit lands when updateShotLines runs the counter out.
     */
    private static final void fireShot(int shooter, int targetIdx) {
        if (shotCount == shotLines.length) {
            short[][] grown = new short[shotCount + 20][11];
            System.arraycopy(shotLines, 0, grown, 0, shotCount);
            shotLines = grown;
        }
        for (int i = 0; i < shotLines.length; i++) {
            if ((shotLines[i][0] & 1) != 0) {
                shotCount--;
                shotLines[i][0] = 0;
            }
            if (shotLines[i][0] == 0) {
                shotLines[i][0] |= 2;
                int fromX = units[shooter].x;
                int fromY = units[shooter].y;
                int toX;
                int toY;
                if (targetIdx == -1) {
                    toX = playerSprite.x;
                    toY = playerSprite.y;
                } else {
                    toX = units[targetIdx].x;
                    toY = units[targetIdx].y;
                }
                // From (0,0) to (60,30) the segments run (10,5)-(20,10) and (30,15)-(50,25),
                // leaving gaps at both ends.
                int dx = toX - fromX;
                int dy = toY - fromY;
                // Tracer: two segments along the line of fire.
                shotLines[i][1] = (short) (dx / 6 + fromX);
                shotLines[i][2] = (short) (dy / 6 + fromY);
                shotLines[i][3] = (short) (dx / 3 + fromX);
                shotLines[i][4] = (short) (dy / 3 + fromY);
                shotLines[i][5] = (short) (dx / 2 + fromX);
                shotLines[i][6] = (short) (dy / 2 + fromY);
                shotLines[i][7] = (short) (dx * 5 / 6 + fromX);
                shotLines[i][8] = (short) (dy * 5 / 6 + fromY);
                shotLines[i][9] = (short) targetIdx;
                // Counter 2 means the hit lands on the third updateShotLines call, and the tracer
                // is drawn until then.
                shotLines[i][10] = 2;
                shotCount++;
                addMarkPoint(toX, toY);
                return;
            }
        }
    }

    private static void drawShotLines() {
        int color = gfx.getColor();
        gfx.setClip(0, 0, 176, 204);
        for (int i = 0; i < shotLines.length; i++) {
            if ((shotLines[i][0] & 2) != 0 && shotLines[i][10] > 0) {
                // Tracers aimed at allies get one colour, all others another.
                if (shotLines[i][9] >= 0 && units[shotLines[i][9]].isAlly()) gfx.setColor(15904308);
                else gfx.setColor(13987616);
                gfx.drawLine(shotLines[i][1] - cameraX, shotLines[i][2] - cameraY, shotLines[i][3] - cameraX, shotLines[i][4] - cameraY);
                gfx.drawLine(shotLines[i][5] - cameraX, shotLines[i][6] - cameraY, shotLines[i][7] - cameraX, shotLines[i][8] - cameraY);
            }
        }
        gfx.setColor(color);
    }

    /**
     * While a tracer is live, its target's marker stays armed. When it expires, a unit takes 1
     * damage (unless it has flag 0x200 and is not the slide-in target), or the player does; no
     * damage is dealt during the dialog sequence.
     */
    private static void updateShotLines() {
        for (int i = 0; i < shotLines.length; i++) {
            if ((shotLines[i][0] & 2) != 0) {
                if (shotLines[i][9] == -1) markUnitAlerted(playerAi, false, (short) 0, (short) 0);
                else markUnitAlerted(enemyPaths[shotLines[i][9]]);
                if (shotLines[i][10]-- <= 0) {
                    shotLines[i][0] = 1;
                    if (shotLines[i][9] >= 0 && (!isPanicking(units[shotLines[i][9]]) || targetIndex == shotLines[i][9])) {
                        Sprite unit = units[shotLines[i][9]];
                        // Units outside the current zone are only marked, not hurt.
                        if (!transitionActive && currentZone == unit.zone) unit.hurt(1);
                        markHit(unit);
                        markUnitAlerted(unitStates[shotLines[i][9]], false, (short) 0, (short) 0);
                        if (unit.hp <= 0) {
                            markDying(unit);
                            // The death of a zone's last hostile clears the zone.
                            if (unit.isEnemy() && isZoneCleared(unit)) markZoneCleared(unit.zone);
                        }
                    } else if (shotLines[i][9] == -1) {
                        if (!transitionActive) playerSprite.hurt(1);
                        flashRequested = true;
                        markHit(playerSprite);
                        markUnitAlerted(playerStats);
                        if (playerSprite.hp <= 0) {
                            markDead(playerSprite);
                            triggerPlayerDeath();
                        }
                    }
                }
            }
        }
    }

    /**
     * Same slot scheme as fireShot, growing by 20 when full.
     */
    private static final void addMarkPoint(int x, int y) {
        if (markCount == markPoints.length) {
            short[][] grown = new short[markCount + 20][3];
            System.arraycopy(markPoints, 0, grown, 0, markCount);
            markPoints = grown;
        }
        for (int i = 0; i < markPoints.length; i++) {
            if ((markPoints[i][0] & 1) != 0) {
                markCount--;
                markPoints[i][0] = 0;
            }
            if (markPoints[i][0] == 0) {
                markPoints[i][0] |= 2;
                markPoints[i][1] = (short) x;
                markPoints[i][2] = (short) y;
                markCount++;
                return;
            }
        }
    }

    private static int getSpriteFrame(Sprite sprite) {
        int frame = sprite.animFrame;
        byte dir = sprite.dir;
        int flags = sprite.flags;
        if (sprite.isAlly()) return getAllyAnim(flags, dir, frame);
        return getEnemyAnim(flags, dir, frame);
    }

    /**
     * Frame by flag priority: dead 29, dying 28, 0x100 frames 40-47, 0x200 or 0x80 frames 8-11 and
     * 31-34, otherwise 12-19, indexed by direction 0-7.
     */
    private static int getAllyAnim(int flags, int dir, int frame) {
        if ((flags & 0x8000) != 0) {
            frame = 29;
        } else if ((flags & 0x2000) != 0) {
            frame = 28;
        } else if ((flags & 0x100) != 0) {
            switch (dir) {
                case 0: frame = 43; break;
                case 1: frame = 45; break;
                case 2: frame = 41; break;
                case 3: frame = 47; break;
                case 4: frame = 42; break;
                case 5: frame = 46; break;
                case 6: frame = 40; break;
                case 7: frame = 44; break;
            }
        } else if ((flags & 0x200) != 0) {
            switch (dir) {
                case 0: frame = 11; break;
                case 1: frame = 31; break;
                case 2: frame = 8; break;
                case 3: frame = 33; break;
                case 4: frame = 10; break;
                case 5: frame = 34; break;
                case 6: frame = 9; break;
                case 7: frame = 32; break;
            }
        } else if ((flags & 0x80) != 0) {
            switch (dir) {
                case 0: frame = 11; break;
                case 1: frame = 31; break;
                case 2: frame = 8; break;
                case 3: frame = 33; break;
                case 4: frame = 10; break;
                case 5: frame = 34; break;
                case 6: frame = 9; break;
                case 7: frame = 32; break;
            }
        } else if ((flags & 0x800) != 0) {
            switch (dir) {
                case 0: frame = 19; break;
                case 1: frame = 17; break;
                case 2: frame = 14; break;
                case 3: frame = 13; break;
                case 4: frame = 16; break;
                case 5: frame = 12; break;
                case 6: frame = 15; break;
                case 7: frame = 18; break;
            }
        } else {
            switch (dir) {
                case 0: frame = 19; break;
                case 1: frame = 17; break;
                case 2: frame = 14; break;
                case 3: frame = 13; break;
                case 4: frame = 16; break;
                case 5: frame = 12; break;
                case 6: frame = 15; break;
                case 7: frame = 18; break;
            }
        }
        return frame;
    }

    /**
     * Same scheme for hostiles: dead 41, dying 40, recoil 24-31, 0x100 16-23, 0x200 or 0x80 32-39,
     * otherwise 0-7.
     */
    private static int getEnemyAnim(int flags, int dir, int frame) {
        if ((flags & 0x8000) != 0) {
            frame = 41;
        } else if ((flags & 0x2000) != 0) {
            frame = 40;
        } else if ((flags & 0x20) != 0) {
            switch (dir) {
                case 0: frame = 24; break;
                case 1: frame = 31; break;
                case 2: frame = 26; break;
                case 3: frame = 28; break;
                case 4: frame = 25; break;
                case 5: frame = 29; break;
                case 6: frame = 27; break;
                case 7: frame = 30; break;
            }
        } else if ((flags & 0x100) != 0) {
            switch (dir) {
                case 0: frame = 16; break;
                case 1: frame = 23; break;
                case 2: frame = 18; break;
                case 3: frame = 20; break;
                case 4: frame = 17; break;
                case 5: frame = 21; break;
                case 6: frame = 19; break;
                case 7: frame = 22; break;
            }
        } else if ((flags & 0x200) != 0) {
            switch (dir) {
                case 0: frame = 32; break;
                case 1: frame = 39; break;
                case 2: frame = 34; break;
                case 3: frame = 36; break;
                case 4: frame = 33; break;
                case 5: frame = 37; break;
                case 6: frame = 35; break;
                case 7: frame = 38; break;
            }
        } else if ((flags & 0x80) != 0) {
            switch (dir) {
                case 0: frame = 32; break;
                case 1: frame = 39; break;
                case 2: frame = 34; break;
                case 3: frame = 36; break;
                case 4: frame = 33; break;
                case 5: frame = 37; break;
                case 6: frame = 35; break;
                case 7: frame = 38; break;
            }
        } else if ((flags & 0x800) != 0) {
            switch (dir) {
                case 0: frame = 0; break;
                case 1: frame = 7; break;
                case 2: frame = 2; break;
                case 3: frame = 4; break;
                case 4: frame = 1; break;
                case 5: frame = 5; break;
                case 6: frame = 3; break;
                case 7: frame = 6; break;
            }
        } else {
            switch (dir) {
                case 0: frame = 0; break;
                case 1: frame = 7; break;
                case 2: frame = 2; break;
                case 3: frame = 4; break;
                case 4: frame = 1; break;
                case 5: frame = 5; break;
                case 6: frame = 3; break;
                case 7: frame = 6; break;
            }
        }
        return frame;
    }

    private static boolean isDead(Sprite sprite) {
        if ((sprite.flags & 0x8000) != 0) return true;
        return false;
    }

    private static void markDead(Sprite sprite) { sprite.addFlags(32768); }

    private static boolean isDying(Sprite sprite) {
        if ((sprite.flags & 0x2000) != 0) return true;
        return false;
    }

    private static void markDying(Sprite sprite) { sprite.addFlags(8192); }

    private static void markHit(Sprite sprite) { sprite.addFlags(64); }

    private static boolean isHit(Sprite sprite) {
        if ((sprite.flags & 0x40) != 0) return true;
        return false;
    }

    private static void clearHit(Sprite sprite) { sprite.clearFlags(64); }

    private static void setRecoil(Sprite sprite) { sprite.addFlags(32); }

    private static boolean isRecoilFlag(Sprite sprite) {
        if ((sprite.flags & 0x20) != 0) return true;
        return false;
    }

    private static void clearRecoil(Sprite sprite) { sprite.clearFlags(32); }

    /**
     * Clears both 0x100 and 0x200.
     */
    private static void clearAlert(Sprite sprite) { sprite.clearFlags(768); }

    private static boolean isPanicking(Sprite sprite) {
        if ((sprite.flags & 0x200) != 0) return true;
        return false;
    }

    private static boolean isCoveringFlag(Sprite sprite) {
        if ((sprite.flags & 0x1000) != 0) return true;
        return false;
    }

    private static void setCovering(Sprite sprite) { sprite.addFlags(4096); }

    /**
     * Clears bits 0x100 through 0x800 and sets 0x200, the state updateActors treats as waiting to
     * pick a target.
     */
    private static final void clearCover(Sprite sprite) {
        sprite.clearFlags(3840);
        sprite.addFlags(512);
    }

    private static void setAlert(Sprite sprite) { sprite.addFlags(256); }

    private static boolean isFleeingFlag(Sprite sprite) {
        if ((sprite.flags & 0x800) != 0) return true;
        return false;
    }

    /**
     * -2 keeps the current facing, and -1 faces the player.
     */
    private static int getDirection(int index, int targetIdx) {
        if (targetIdx == -2) return units[index].dir;
        int fromX = units[index].x;
        int fromY = units[index].y;
        int toX;
        int toY;
        if (targetIdx == -1) {
            toX = playerSprite.x;
            toY = playerSprite.y;
        } else {
            toX = units[targetIdx].x;
            toY = units[targetIdx].y;
        }
        return directionBetween(fromX, fromY, toX, toY);
    }

    /**
     * Eight directions: 0 down, 4 up, 2 right, 6 left, 1 and 3 down-right and up-right, 5 and 7
     * up-left and down-left. (10, 3) gives slope 300 and direction 2; (10, -10) gives -1000 and
     * direction 3.
     */
    private static int directionBetween(int x1, int y1, int x2, int y2) {
        int dx;
        if ((dx = x2 - x1) == 0) {
            if (y1 > y2) return 4;
            return 0;
        }
        // Slope in thousandths.
        int slope = (y2 - y1) * 1000 / dx;
        if (slope <= 500 && slope >= -500) {
            if (x1 < x2) return 2;
            return 6;
        }
        if (slope >= -2000 && slope <= -500) {
            if (x1 < x2) return 3;
            return 7;
        }
        if (slope < 2000 && slope > -2000) {
            if (slope >= 500 && slope <= 2000) {
                if (x1 < x2) return 1;
                return 5;
            }
            return 0;
        }
        if (y1 > y2) return 4;
        return 0;
    }

    /**
     * Allies pick a random living hostile of their zone, or -2. Hostiles pick the player within 64
     * pixels, else a random living ally, else the player if it is in their zone, else -2. The
     * chosen list must not be empty, since its length is the modulus.
     */
    private static int findTargetInZone(Sprite sprite, int zone) {
        if (sprite.isAlly()) {
            int length = zoneUnitIndex[zone][1].length;
            int pick = randomPositive() % length;
            for (int i = 0; i < length; i++) {
                if (units[zoneUnitIndex[zone][1][pick]].isAlive()) return zoneUnitIndex[zone][1][pick];
                if (++pick >= length) pick -= length;
            }
            return -2;
        }
        if (abs(sprite.x - playerSprite.x) <= 64 && abs(sprite.y - playerSprite.y) <= 64) return -1;
        int length = zoneUnitIndex[zone][0].length;
        int pick = randomPositive() % length;
        for (int i = 0; i < length; i++) {
            if (units[zoneUnitIndex[zone][0][pick]].isAlive()) return zoneUnitIndex[zone][0][pick];
            if (++pick >= length) pick -= length;
        }
        if (sprite.zone == currentZone) return -1;
        return -2;
    }

    /**
     * Absolute value of a random int; rng must be seeded first.
     */
    private static int randomPositive() {
        return abs((int) rng.nextLong());
    }

    private static int abs(int value) {
        if (value < 0) return -value;
        return value;
    }

    /**
     * 240-frame bar, 18 by 4 pixels, at a world point.
     */
    private static void startProgressBar(int x, int y) {
        setupProgressBar(x, y, 240, 18, 4, 65280, 16711680);
    }

    private static void setupProgressBar(int x, int y, int duration, int width, int height, int fillColor, int borderColor) {
        barDuration = duration;
        barElapsed = 0;
        barX = x;
        barY = y;
        barWidth = width;
        barHeight = height;
        barFillColor = fillColor;
        barBorderColor = borderColor;
        barActive = true;
    }

    /**
     * Counts the bar's frames and holds it full; on maps 2 and 3 a cleared map waits for this
     * before its closing dialog.
     */
    private static void updateProgressBar() {
        if (barElapsed++ > barDuration) {
            barElapsed = barDuration;
            if (mapCleared) beginTransition();
        }
    }

    /**
     * The fill width grows with elapsed time: 12 of 24 frames on a 58-pixel bar gives 29. The
     * offsets turn world coordinates into screen coordinates.
     */
    private static void drawProgressBar(int offsetX, int offsetY) {
        if (barActive) {
            gfx.setClip(0, 0, 176, 204);
            int filled = barElapsed * barWidth / barDuration;
            gfx.setColor(barBorderColor);
            gfx.drawRect(barX - offsetX, barY - offsetY, barWidth, barHeight);
            gfx.setColor(barFillColor);
            gfx.fillRect(barX + 1 - offsetX, barY + 1 - offsetY, filled - 1, barHeight - 1);
        }
    }

    /**
     * dialogOpen is set first, so hideNotify keeps the current screen while ScoreCanvas is
     * shown.
     */
    private static final void openZoneScreen(boolean flag) {
        dialogOpen = true;
        ScoreCanvas serviceScreen = new ScoreCanvas(Display.getDisplay(GTSMIDlet.instance), GTSMIDlet.mainDisplayable);
        serviceScreen.showEndScreen(flag);
    }

    private static final void openRanking() {
        dialogOpen = true;
        ScoreCanvas serviceScreen = new ScoreCanvas(Display.getDisplay(GTSMIDlet.instance), GTSMIDlet.mainDisplayable);
        serviceScreen.startGame(109);
    }

    private static final void submitScore(int score) {
        dialogOpen = true;
        ScoreCanvas serviceScreen = new ScoreCanvas(Display.getDisplay(GTSMIDlet.instance), GTSMIDlet.mainDisplayable);
        serviceScreen.submitScore(109, score);
    }

    /**
     * Creates and prefetches a MIDI player at volume 80 without starting it; index 0 loops forever
     * and the others play once. Errors are swallowed.
     */
    private static void playMusic(int index) {
        try {
            bgmPlayer = Manager.createPlayer("a".getClass().getResourceAsStream(bgmFiles[index]), "audio/midi");
            bgmPlayer.realize();
            bgmPlayer.prefetch();
            ((VolumeControl) bgmPlayer.getControl("VolumeControl")).setLevel(80);
            if (index == 0) {
                bgmPlayer.setLoopCount(-1);
                return;
            }
            bgmPlayer.setLoopCount(1);
        } catch (Exception e) {
        }
    }

    private static void stopMusic() {
        try {
            if (bgmPlayer != null) bgmPlayer.stop();
        } catch (Exception e) {}
    }

    /**
     * Closing drops the player, so later setMusicPlaying calls do nothing until playMusic runs.
     */
    private static void closeMusic() {
        if (bgmPlayer != null) {
            try {
                bgmPlayer.close();
                bgmPlayer = null;
            } catch (Exception e) {}
        }
    }

    /**
     * Starts playback only when sound is on; otherwise stops it.
     */
    private static void setMusicPlaying(boolean play) {
        if (bgmPlayer != null) {
            try {
                if (play && soundOn) {
                    bgmPlayer.start();
                    return;
                }
                bgmPlayer.stop();
            } catch (MediaException e) {}
        }
    }

    /**
     * Scatters 60 debris toward random screen points with mode 0 or 1, starts the 6-pixel shake
     * and switches to the explosion sub-mode.
     */
    private static void startExplosion() {
        debris = new short[60][5];
        int length = debris.length;
        while (--length >= 0) {
            debris[length][0] = 0;
            debris[length][1] = 1;
            debris[length][2] = (short) (randomPositive() % 2);
            debris[length][3] = (short) (randomPositive() % 176);
            debris[length][4] = (short) (randomPositive() % 204);
        }
        shakeOffset = 6;
        controlMode = 3;
    }

    /**
     * Each unfinished debris moves on about one frame in four. At shake 4 every unit starts dying,
     * and when the shake and all debris are done the death sequence follows.
     */
    private static void updateExplosion() {
        boolean finished = true;
        int length = debris.length;
        while (--length >= 0) {
            if (debris[length][2] == 2) continue;
            if (finished) finished = false;
            if (randomPositive() % 4 > 0) continue;
            updateDebris(debris[length]);
        }
        if (shakeOffset == 4) {
            for (int i = 0; i < unitCount; i++) {
                markDying(units[i]);
            }
        }
        if (shakeOffset == 0 && finished) triggerPlayerDeath();
    }

    private static void updateDebris(short[] state) {
        moveDebris(state, state[3], state[4], state[2]);
    }

    /**
     * Modes 0 and 1 keep their position in state and finish by setting mode 2; debris is drawn in
     * screen coordinates.
     */
    private static void moveDebris(short[] state, int x, int y, int mode) {
        if (mode < 2) {
            debrisSprite.subX = state[0];
            debrisSprite.subY = state[1];
        }
        debrisSprite.mode = mode;
        debrisSprite.moveTo(x, y, mode, true);
        debrisSprite.drawAt(0, 0);
        if (mode < 2) {
            state[0] = debrisSprite.subX;
            state[1] = debrisSprite.subY;
            if (debrisSprite.isDone()) state[2] = 2;
        }
    }
}
