import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the MIDlet running in MicroEmulator in this JVM, headless, with the key codes of
 * the default device.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static HttpServer scoreServer;

    final Hero_N60 midlet;
    final MainCanvas canvas;
    private final Display display;
    private final DisplayAccess access;

    private Phone(Hero_N60 midlet) {
        this.midlet = midlet;
        this.canvas = midlet.gameCanvas;
        this.display = Display.getDisplay(midlet);
        this.access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Starts a fresh MIDlet; the statics a phone would lose at exit start over too. */
    static Phone start() {
        System.setProperty("java.awt.headless", "true");
        GameLevel.levelDone = false;
        GameLevel.soundOn = true;
        GameLevel.gameFinished = true;
        GameLevel.unlockedLevel = 0;
        MainCanvas.maxLevel = 0;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Hero_N60"});
        Hero_N60[] started = new Hero_N60[1];
        waitFor("the MIDlet", () -> {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            started[0] = midlet instanceof Hero_N60 ? (Hero_N60) midlet : null;
            return started[0] != null && started[0].gameCanvas != null;
        });
        return new Phone(started[0]);
    }

    /** The score-server stand-in, on a free port, that the game's URLs reach through the proxy settings. */
    static synchronized HttpServer scoreServer() throws IOException {
        if (scoreServer == null) {
            scoreServer = ScoreServer.start(0);
        }
        serverUp(true);
        return scoreServer;
    }

    /** Points the game's URLs at the stand-in, or at a port where nothing listens. */
    static void serverUp(boolean up) throws IOException {
        int port = scoreServer.getAddress().getPort();
        if (!up) {
            ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            port = free.getLocalPort();
            free.close();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
    }

    /**
     * A peer in the score server's place for one exchange: it answers OK, then tells whether the
     * game closed the connection within five seconds.
     */
    static Future<Boolean> peerSeesClose() throws IOException {
        ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("http.proxyPort", "" + peer.getLocalPort());
        FutureTask<Boolean> closed = new FutureTask<Boolean>(() -> {
            peer.setSoTimeout(20000);
            try (ServerSocket server = peer; Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                while (!in.readLine().isEmpty()) {
                }
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nOK".getBytes("UTF-8"));
                socket.setSoTimeout(5000);
                try {
                    return in.read() == -1;
                } catch (SocketTimeoutException e) {
                    return false;
                }
            }
        });
        new Thread(closed).start();
        return closed;
    }

    /** What the stand-in answers for the game's top ten. */
    static String worldTopTen() throws IOException {
        return fetch("/backend/globalhighscore.asp?game=HERO&series=N60&top=10");
    }

    /** Asks the stand-in directly, past the proxy. */
    static String fetch(String pathAndQuery) throws IOException {
        URL url = new URL("http://127.0.0.1:" + scoreServer.getAddress().getPort() + pathAndQuery);
        InputStream in = url.openConnection(Proxy.NO_PROXY).getInputStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            text.write(b);
        }
        in.close();
        return text.toString("UTF-8");
    }

    /** Ends the splash's countdown at once, and waits for the menu. */
    Phone atMenu() {
        set(canvas.loadingBar, "remaining", 0);
        waitFor("the menu", () -> canvas.isMenuShown);
        return this;
    }

    void stop() {
        if (!running()) {
            return;
        }
        onEventThread(() -> {
            if (canvas.level != null) {
                canvas.level.release();
            }
            canvas.stop();
        });
    }

    /**
     * Runs on the MIDlet's event thread after the key and paint events before it, as the phone
     * serves them, and waits for it (or for the MIDlet to be gone).
     */
    void onEventThread(Runnable action) {
        CountDownLatch done = new CountDownLatch(1);
        display.callSerially(() -> {
            action.run();
            done.countDown();
        });
        waitFor("the event thread", () -> done.getCount() == 0 || !running());
    }

    boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    /** A key goes down, or up, through the phone's own key handling. */
    void keyDown(int keyCode) {
        access.keyPressed(keyCode);
        onEventThread(() -> { });
    }

    void keyUp(int keyCode) {
        if (!running()) {
            return;
        }
        access.keyReleased(keyCode);
        onEventThread(() -> { });
    }

    void press(int keyCode) {
        keyDown(keyCode);
        keyUp(keyCode);
    }

    /** A record saved with this best level, read as the MIDlet reads its records at start. */
    void savedBestLevel(int best) throws Exception {
        byte[] data = new ScoreRecord("Ann::ann@example.com::Norway::", 100, "" + best).toByteArray();
        midlet.openStore().addRecord(data, 0, data.length);
        midlet.loadBestScore();
    }

    /** Plays level 1 until the time runs out, and fires past game over to the result prompt. */
    void toResultPrompt() {
        GameLevel level = play();
        set(level, "timeLeft", 0);
        waitFor("game over", () -> canvas.state == 5 && GameLevel.levelDone);
        press(FIRE);
        waitFor("the result prompt", () -> canvas.showResultPrompt);
    }

    /** Holds the key down until the check holds. */
    void hold(int keyCode, Check check) {
        keyDown(keyCode);
        try {
            waitFor("a held key's effect", check);
        } finally {
            keyUp(keyCode);
        }
    }

    Hero hero() {
        return (Hero) get(canvas.level, "hero");
    }

    /** Fires once: holds fire until the hero spends a shot. */
    void shoot() {
        Hero hero = hero();
        int ammo = hero.ammo;
        hold(FIRE, () -> hero.ammo != ammo);
    }

    /** Moves the crosshair over the enemy's spot, and waits for it to be up for a second more. */
    void aimAt(Enemy enemy) {
        Item crosshair = canvas.level.crosshair;
        int x = enemy.x + 2, y = enemy.y + 8;
        hold(crosshair.x < x ? RIGHT : LEFT, () -> Math.abs(crosshair.x - x) < 8);
        hold(crosshair.y < y ? DOWN : UP, () -> Math.abs(crosshair.y - y) < 8);
        waitFor("the enemy to come up", () -> enemy.visible
                && (Long) get(enemy, "phaseEnd") - System.currentTimeMillis() > 1000);
    }

    void shootAt(Enemy enemy) {
        aimAt(enemy);
        hold(FIRE, () -> !enemy.visible);
    }

    /** Moves the menu selection down to index. */
    void select(int index) {
        while (canvas.menu.getSelectedIndex() != index) {
            press(DOWN);
        }
    }

    /** The level in play, once its intro is over. */
    GameLevel play() {
        select(0);
        press(FIRE);
        waitFor("the level intro", () -> canvas.level != null && canvas.level.getState() == 4);
        press(FIRE);
        waitFor("play", () -> canvas.state == 2);
        return canvas.level;
    }

    /** The strings that one paint of the current canvas draws. */
    List<String> screenText() {
        return paint().texts;
    }

    /** One paint of the current canvas, kept. */
    TextGraphics paint() {
        TextGraphics g = new TextGraphics();
        onEventThread(() -> canvas.paint(g));
        return g;
    }

    Displayable current() {
        return display.getCurrent();
    }

    /** The screen of that type, once the display shows it. */
    <T extends Displayable> T showing(Class<T> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(current()));
        return type.cast(current());
    }

    /** Chooses a command of the current screen by its label, as its soft key does. */
    void command(String label) {
        Displayable screen = showing(Form.class);
        Vector commands = (Vector) call(screen, Displayable.class, "getCommands");
        for (Object command : commands) {
            if (((Command) command).getLabel().equals(label)) {
                access.commandAction((Command) command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    static void waitFor(String what, Check check) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!check.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    interface Check {
        boolean holds();
    }

    static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object owner, String name) {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new AssertionError("no field " + name);
    }

    private static Object call(Object owner, Class<?> type, String name) {
        try {
            java.lang.reflect.Method method = type.getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Keeps the strings and images drawn on it and draws nothing. */
    static final class TextGraphics extends Graphics {
        final List<String> texts = new ArrayList<String>();
        final List<Image> images = new ArrayList<Image>();

        public void drawString(String str, int x, int y, int anchor) {
            texts.add(str);
        }

        public void drawImage(Image img, int x, int y, int anchor) {
            images.add(img);
        }

        public void setColor(int rgb) {
        }

        public void setColor(int red, int green, int blue) {
        }

        public void setFont(Font font) {
        }

        public void fillRect(int x, int y, int width, int height) {
        }

        public void drawRect(int x, int y, int width, int height) {
        }

        public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
        }
    }
}
