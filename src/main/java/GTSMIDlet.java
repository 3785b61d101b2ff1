/*
 * The MIDlet the phone starts. The first startApp creates the one GameCanvas, whose constructor
 * shows it and starts the game thread; a later startApp, after the phone paused the MIDlet, hands
 * the same canvas back.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class GTSMIDlet extends MIDlet {
    /**
     * The running MIDlet; GameCanvas takes its Display from it and destroys it on exit.
     */
    public static GTSMIDlet instance;
    /**
     * The game canvas, which ScoreCanvas shows again when it closes.
     */
    public static Displayable mainDisplayable;

    public GTSMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (mainDisplayable == null) {
            mainDisplayable = new GameCanvas();
            return;
        }
        GameCanvas.markDisplayLost();
        ((GameCanvas) mainDisplayable).showAgain();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
