/*
 * Drives ScoreCanvas end to end: each test submits a total or opens a menu entry, presses keys
 * until the canvas's screen field reaches a given value, reads its fields by reflection, then goes
 * back to the main menu. Tests run in name order and share state: the local high-score table grows
 * from test to test, ScoreServer keeps users and scores across them, and tests c and d end on
 * screen 2 so that d and e carry on from Phone.current(). Test h stops the server and test i
 * points the game elsewhere, so both must stay last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/** ScoreCanvas as GameCanvas opens it, against the stand-in score server on a free loopback port. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreTest {
    private static ScoreServer server;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, and the property then points the game at it; it
        // must be set before any upload.
        server = new ScoreServer(0);
        System.setProperty("score.server", "http://127.0.0.1:" + server.port());
        Phone.toMainMenu();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** The ScoreCanvas now shown; this JVM's view of it through reflection. */
    private static Object shown() throws Exception {
        Phone.waitFor(() -> Phone.current().getClass().getName().equals("ScoreCanvas"));
        return Phone.current();
    }

    private static int screen(Object canvas) throws Exception {
        return (Integer) Phone.of(canvas, "screen");
    }

    private static void keyTo(int code, Object canvas, int screen) throws Exception {
        // Presses the key and polls until the canvas reports the given screen number.
        Phone.key(code, () -> screen(canvas) == screen);
    }

    /** Back from ScoreCanvas to the game's main menu. */
    private static void leave(Object canvas) throws Exception {
        Phone.key(Phone.BACK, () -> Phone.current() == Phone.canvas());
        assertEquals(false, Phone.get("dialogOpen"));
    }

    private static Object submit(int total) throws Exception {
        Phone.call("submitScore", total);
        return shown();
    }

    private static void post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        // Reading the response makes the request complete before the test goes on; the server's
        // reply is discarded.
        c.getInputStream().close();
    }

    private static void openForm() throws Exception {
        Phone.key(Phone.SELECT, () -> Phone.current() instanceof Form);
    }

    /** Types a name into the form and chooses one of its commands. */
    private static void answerForm(Object canvas, String name, String command) throws Exception {
        Object form = Phone.current();
        Object field = Phone.of(canvas, "nameField");
        field.getClass().getMethod("setString", String.class).invoke(field, name);
        Object cmd = Phone.of(canvas, command);
        // Calls commandAction directly with the form as the source Displayable, as the display
        // would when a command is chosen.
        canvas.getClass().getMethod("commandAction", cmd.getClass(), Displayable.class).invoke(canvas, cmd, form);
    }

    private static void refused(Object canvas, String name) throws Exception {
        answerForm(canvas, name, "okCommand");
        // A refused name shows an Alert and then returns to the same Form, which the next answer
        // needs.
        Phone.waitFor(() -> Phone.current() instanceof Alert);
        Phone.waitFor(() -> Phone.current() instanceof Form);
    }

    @Test
    public void a_highScoreAsksForALegalNameAndStoresTheTable() throws Exception {
        Object canvas = submit(300);
        assertEquals(1, screen(canvas));
        openForm();
        // A name with a space and an empty name are both refused; cancel afterwards keeps the
        // default name.
        refused(canvas, "a b");
        refused(canvas, "");
        answerForm(canvas, "zed", "cancelCommand");
        assertSame(canvas, shown());
        assertEquals("YourName", Phone.of(canvas, "userName"));
        openForm();
        answerForm(canvas, "ace1", "okCommand");
        assertSame(canvas, shown());
        assertEquals("ace1", Phone.of(canvas, "userName"));
        keyTo(Phone.OK, canvas, 2);
        assertEquals("ace1", ((String[]) Phone.of(canvas, "names"))[0]);
        assertEquals("300", ((String[]) Phone.of(canvas, "scores"))[0]);
        leave(canvas);
    }

    @Test
    public void b_scoreBetweenTwoEntriesLandsBetweenThemAndTheTableIsKept() throws Exception {
        Object canvas = submit(100);
        keyTo(Phone.OK, canvas, 2);
        leave(canvas);
        canvas = submit(200);
        // The table is now 300, 100, 0, 0, 0; insertIndex reads 2 while 200 ends up in scores[1],
        // as the assertion below shows, so the field counts from one.
        assertEquals(2, Phone.of(canvas, "insertIndex"));
        keyTo(Phone.OK, canvas, 2);
        leave(canvas);
        canvas = submit(0);
        assertEquals("a lower total goes to the ranking menu", 6, screen(canvas));
        assertArrayEquals(new String[] {"300", "200", "100", "0", "0"}, (String[]) Phone.of(canvas, "scores"));
        // No name was entered for 200, so row 1 carries ace1 from test a.
        assertEquals("ace1", ((String[]) Phone.of(canvas, "names"))[1]);
        leave(canvas);
    }

    @Test
    public void c_uploadSignsUpANewNameThenSubmitsAKnownOne() throws Exception {
        Object canvas = submit(50);
        keyTo(Phone.OK, canvas, 2);
        // Screen 3 lists the upload: lines[1] holds the name and lines[4] the score line with the
        // total 50.
        keyTo(Phone.OK, canvas, 3);
        String[] lines = (String[]) Phone.of(canvas, "lines");
        assertEquals("ace1", lines[1]);
        assertEquals("您的得分 :50", lines[4]);
        keyTo(Phone.BACK, canvas, 2);
        // ace1 is unknown to the server, so the upload signs it up first; as the only score there,
        // 50 comes back as rank 1.
        keyTo(Phone.OK, canvas, 4);
        assertEquals(1, Phone.of(canvas, "rankIndex"));
        keyTo(Phone.BACK, canvas, 2);
    }

    @Test
    public void d_onlineTopListMarksTheOwnRow() throws Exception {
        Object canvas = Phone.current();
        // Seeds a higher user directly on the server in game 7; the online top list is built from
        // every game, so top ranks above ace1.
        post("/scoreuppost/signup.aspx", "userName=top&userPass=1");
        post("/scoreuppost/recvGS.aspx", "gameId=7&userName=top&userPass=1&userScore=9000");
        keyTo(Phone.SELECT, canvas, 7);
        // Lines run three per row (rank, name, score), so lines[4] is row 2's name: "1 top 9000",
        // then "2 ace1 50".
        assertEquals("ace1", ((String[]) Phone.of(canvas, "lines"))[4]);
        assertEquals("the second row is red", 2, Phone.of(canvas, "rankIndex"));
        keyTo(Phone.BACK, canvas, 2);
    }

    @Test
    public void e_rankBelowFiveShowsTheBestRank() throws Exception {
        Object canvas = Phone.current();
        for (int i = 0; i < 6; i++) {
            post("/scoreuppost/signup.aspx", "userName=p" + i + "&userPass=1");
            post("/scoreuppost/recvGS.aspx", "gameId=109&userName=p" + i + "&userPass=1&userScore=" + (1000 + i));
        }
        keyTo(Phone.OK, canvas, 5);
        // These six scores put ace1 seventh in game 109, and a rank past five opens screen 5
        // instead of test c's screen 4. The best-rank line reads 8 because the overall list also
        // has top's 9000 above.
        assertEquals(7, Phone.of(canvas, "rankIndex"));
        String[] lines = (String[]) Phone.of(canvas, "lines");
        int rows = (Integer) Phone.of(canvas, "rowCount");
        assertEquals("您的最高排名 :8", lines[rows * 3 + 2]);
        leave(canvas);
    }

    @Test
    public void f_rankingMenuShowsTheTopListAndTheChart() throws Exception {
        Phone.choose(2);
        Object canvas = shown();
        assertEquals(6, screen(canvas));
        // SELECT opens the overall top list, screen 8, headed by top; OK then opens the chart of
        // game 109, screen 12, headed by p5 with 1005.
        keyTo(Phone.SELECT, canvas, 8);
        assertEquals("top", ((String[]) Phone.of(canvas, "lines"))[1]);
        keyTo(Phone.BACK, canvas, 6);
        keyTo(Phone.OK, canvas, 12);
        assertEquals("p5", ((String[]) Phone.of(canvas, "lines"))[1]);
        keyTo(Phone.BACK, canvas, 6);
        leave(canvas);
        assertEquals(2, Phone.screen());
    }

    @Test
    public void g_zoneScreenScrollsAndDownloads() throws Exception {
        Phone.choose(3);
        Object canvas = shown();
        assertEquals(40, screen(canvas));
        byte[] state = (byte[]) Phone.of(canvas, "menuState");
        Phone.key(Phone.DOWN, () -> state[0] == 1);
        Phone.key(Phone.UP, () -> state[0] == 0);
        // UP from entry 0 wraps round to entry 4.
        Phone.key(Phone.UP, () -> state[0] == 4);
        // OK on entry 4 runs the download test; the canvas stays on screen 40 and shows a message
        // until it clears by itself.
        Phone.key(Phone.OK, () -> (Boolean) Phone.of(canvas, "showMessage"));
        assertEquals(40, screen(canvas));
        Phone.waitFor(() -> !(Boolean) Phone.of(canvas, "showMessage"));
        leave(canvas);
        assertEquals("the main menu, once", 2, Phone.screen());
    }

    @Test
    public void h_failuresShowTheMessageAndBackReturns() throws Exception {
        server.stop();
        Phone.choose(2);
        Object canvas = shown();
        keyTo(Phone.SELECT, canvas, 14);
        assertEquals("网络连接失败", ((String[]) Phone.of(canvas, "lines"))[0]);
        int[] keys = {Phone.DOWN, Phone.DOWN, Phone.UP, Phone.UP, Phone.RIGHT, Phone.LEFT, Phone.RIGHT, Phone.LEFT};
        int[] digits = {2, 2, 1, 1, 4, 3, 4, 3};
        for (int i = 0; i < keys.length; i++) {
            // Each arrow key shifts keySequence left four bits and adds its digit (down 2, up 1,
            // right 4, left 3), so the expected value is computed from the current one before each
            // press.
            int sequence = (Integer) Phone.of(canvas, "keySequence") << 4 | digits[i];
            Phone.key(keys[i], () -> (Integer) Phone.of(canvas, "keySequence") == sequence);
        }
        assertEquals("key codes shown", true, Phone.of(canvas, "debugDisplay"));
        keyTo(Phone.BACK, canvas, 6);
        leave(canvas);
        Phone.choose(3);
        Object zone = shown();
        // With the server stopped, the zone screen's OK leads to screen 54 instead of test g's
        // message.
        keyTo(Phone.OK, zone, 54);
        keyTo(Phone.BACK, zone, 40);
        leave(zone);
    }

    @Test
    public void i_unreadableRepliesToAnUploadShowTheFailureMessage() throws Exception {
        String[] query = new String[1];
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", e -> {
            // Only QueryCS gets a body, the reply set for each round; every other path, uploads
            // included, answers with no content, sent as length -1.
            byte[] body = (e.getRequestURI().getPath().endsWith("/QueryCS.aspx") ? query[0] : "").getBytes("UTF-8");
            e.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            e.getResponseBody().write(body);
            e.close();
        });
        http.start();
        System.setProperty("score.server", "http://127.0.0.1:" + http.getAddress().getPort());
        try {
            // A name reply of more than one character, then a known name whose upload gets no rank.
            String[] replies = {"yes", "y"};
            for (int i = 0; i < replies.length; i++) {
                query[0] = replies[i];
                Object canvas = submit(20 + i);
                keyTo(Phone.OK, canvas, 2);
                keyTo(Phone.OK, canvas, 14);
                assertEquals(replies[i], "网络连接失败", ((String[]) Phone.of(canvas, "lines"))[0]);
                keyTo(Phone.BACK, canvas, 6);
                leave(canvas);
            }
        } finally {
            // The property still names this server after it stops, so no test may follow this one.
            http.stop(0);
        }
    }
}
