import static org.junit.Assert.fail;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;

import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's headless host, in this JVM, against the
 * stand-in server or a scripted responder on a free port of this machine. The default phone's
 * screen is 176x220.
 */
public abstract class Phone {

    protected GameServerStub server;
    protected MyMidlet midlet;
    /** Path (such as "auth") to the scripted responder's reply. */
    protected final Map<String, String> replies = new ConcurrentHashMap<>();
    /** The paths the scripted responder was asked for, in order. */
    protected final List<String> asked = new CopyOnWriteArrayList<>();
    private HttpServer scripted;

    protected MyMidlet start(String url, String... rms) throws Exception {
        File jad = File.createTempFile("phone", ".jad");
        jad.deleteOnExit();
        try (Writer w = new FileWriter(jad)) {
            w.write("Server-URL: " + url + "\n");
        }
        String[] args = {"--rms", rms.length > 0 ? rms[0] : "memory", "--appclassloader", "system",
            "--propertiesjad", jad.getPath(), "MyMidlet"};
        Headless.main(args);
        midlet = (MyMidlet) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** Starts the game against a new stand-in server holding the places in stubs/places. */
    protected MyMidlet startWithStub(String... rms) throws Exception {
        server = new GameServerStub(0, new File("stubs/places"));
        return start("http://127.0.0.1:" + server.port() + "/", rms);
    }

    /** Starts the game against a responder that answers each path with its entry in replies. */
    protected MyMidlet startScripted() throws Exception {
        scripted = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        scripted.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath().substring(1);
            asked.add(path);
            String reply = replies.getOrDefault(path, "");
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        scripted.start();
        return start("http://127.0.0.1:" + scripted.getAddress().getPort() + "/");
    }

    @After
    public void stopServers() {
        if (server != null) {
            server.stop();
        }
        if (scripted != null) {
            scripted.stop(0);
        }
    }

    protected Displayable screen() {
        return midlet.getDisplay().getCurrent();
    }

    protected static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** A private field's value. */
    protected static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The lobby, once it lists the places. */
    protected LobbyForm lobby() throws InterruptedException {
        waitFor("the lobby's places", () -> screen() instanceof LobbyForm
                && Boolean.FALSE.equals(get(screen(), "loadingPlaces")));
        return (LobbyForm) screen();
    }

    /** Enters the lobby's second place (id 3 in stubs/places) and waits until its map and touch controls are drawn. */
    protected GameCanvas enterSecondPlace() throws InterruptedException {
        LobbyForm lobby = lobby();
        lobby.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM8);
        lobby.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM5);
        waitFor("the map drawn", () -> screen() instanceof GameCanvas
                && Boolean.TRUE.equals(get(screen(), "touchLayoutDone")));
        return (GameCanvas) screen();
    }

    /** The phone's graphics for a screen, held to MIDP's rule that text has no VCENTER anchor. */
    protected Graphics midpGraphics() {
        Graphics2D g = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB).createGraphics();
        g.setClip(0, 0, 176, 220);
        return new J2SEDisplayGraphics(g, null) {
            public void drawString(String text, int x, int y, int anchor) {
                if ((anchor & VCENTER) != 0) {
                    throw new IllegalArgumentException("VCENTER anchor for text: " + text);
                }
                super.drawString(text, x, y, anchor);
            }
        };
    }

    /** Writes the settings record that Settings.load reads. */
    protected static void store(String record) throws Exception {
        byte[] data = record.getBytes("UTF-8");
        RecordStore rs = RecordStore.openRecordStore("JavaBloxSettings", true);
        if (rs.getNumRecords() > 0) {
            rs.setRecord(1, data, 0, data.length);
        } else {
            rs.addRecord(data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    /** A second guest made through the stand-in: {"SUCCESS", key, name, id}. */
    protected String[] guest() throws Exception {
        return server.answer("auth", "action=guest").split("\\|");
    }

    /** That guest's join at x, y, as its game would send it. */
    protected void join(String[] guest, String place, int x, int y) {
        ask("join", "key=" + guest[1] + "&place=" + place + "&x=" + x + "&y=" + y
                + "&dir=1&moving=0&jumping=0");
    }

    protected void say(String key, String place, String text) throws Exception {
        ask("chat", "action=send&key=" + key + "&place=" + place + "&message="
                + URLEncoder.encode(text, "UTF-8"));
    }

    private void ask(String path, String form) {
        try {
            server.answer(path, form);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** How many requests the stand-in has received that start with this text. */
    protected int received(String start) {
        synchronized (server) {
            return (int) server.received.stream().filter(r -> r.startsWith(start)).count();
        }
    }

    /** Waits until the game has sent three more joins, about a second. */
    protected void settle() throws InterruptedException {
        int joins = received("join ");
        waitFor("three more joins", () -> received("join ") >= joins + 3);
    }

    /** The position the stand-in holds for this game's player, as "x,y". */
    protected String position(String place) {
        synchronized (server) {
            Map<String, long[]> here = server.players.get(place);
            long[] p = here == null ? null : here.get(midlet.getUsername());
            return p == null ? "" : p[0] + "," + p[1];
        }
    }
}
