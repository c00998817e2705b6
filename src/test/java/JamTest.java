/*
 * Tests for the jam applet, each opening a page through AppletViewer and checking what it draws
 * and prints. open sends standard output into a shared buffer, so that waitFor and the asserts can
 * read the status and showDocument lines the viewer prints. It also records each applet, so the
 * @After method can stop it, dispose its frame and restore System.out. Mouse input goes through
 * the AWT event queue and is followed by a synchronous repaint, after which pixel reads the
 * applet's offscreen image directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;

// Each test opens a page in AppletViewer, the stand-in browser, as the README's start command does.
public class JamTest {
    /**
     * ARGB values in the form BufferedImage.getRGB returns; YELLOW equals Color.yellow's value,
     * and GREEN is compared with pixels inside the green item.
     */
    static final int YELLOW = 0xffffff00, GREEN = 0xff00c000;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    ArrayList<jam> opened = new ArrayList<jam>();

    jam open(String page) throws Exception {
        // Autoflush makes each println reach the buffer at once, so a polling waitFor can see it.
        System.setOut(new PrintStream(out, true));
        jam a = AppletViewer.open(page);
        opened.add(a);
        return a;
    }

    @After
    public void close() {
        // Because open adds to this list, an applet from a test that failed midway is still
        // stopped and its frame disposed here.
        for (jam a : opened) {
            a.stop();
            ((Frame) a.getParent()).dispose();
        }
        System.setOut(stdout);
    }

    // The browser delivers the event, then paints.
    void mouse(final jam a, final int id, final int x, final int y) throws Exception {
        // invokeAndWait blocks until the handler has run on the event dispatch thread, so the
        // repaint that follows sees its effects; the event has no modifiers and a click count of
        // 1.
        EventQueue.invokeAndWait(() -> a.dispatchEvent(new MouseEvent(a, id, 0, 0, x, y, 1, false)));
        paint(a);
    }

    void paint(final jam a) throws Exception {
        // Calling update directly draws synchronously, where repaint() would only queue a later
        // paint.
        EventQueue.invokeAndWait(() -> a.update(a.getGraphics()));
    }

    void waitFor(String line) throws Exception {
        // Polls every 100 ms for at most 200 tries, about 20 seconds, then asserts with the
        // awaited line as the message.
        for (int i = 0; i < 200 && !out.toString().contains(line); i++) Thread.sleep(100);
        assertTrue(line, out.toString().contains(line));
    }

    int pixel(jam a, int x, int y) {
        return ((BufferedImage) a.oimg).getRGB(x, y);
    }

    boolean shows(jam a, Color c) {
        for (int y = 0; y < a.height; y++)
            for (int x = 0; x < a.width; x++)
                if (pixel(a, x, y) == c.getRGB()) return true;
        return false;
    }

    @Test
    public void loadsThePictureAndTheItemsOfThePage() throws Exception {
        jam a = open("stubs/jam.html");
        assertEquals(240, a.width);
        assertEquals(160, a.height);
        // Arrays are indexed by item; item 1, for example, has the box x 150..220, y 30..80 and
        // the centre (185,55).
        assertArrayEquals(new int[] {20, 150, 70}, a.XL);
        assertArrayEquals(new int[] {80, 220, 150}, a.XH);
        assertArrayEquals(new int[] {20, 30, 100}, a.YL);
        assertArrayEquals(new int[] {60, 80, 145}, a.YH);
        assertArrayEquals(new int[] {50, 185, 110}, a.xc);
        assertArrayEquals(new int[] {40, 55, 122}, a.yc);
        paint(a);
        BufferedImage photo = ImageIO.read(new File("stubs/photo.png"));
        for (int y = 0; y < a.height; y++)
            for (int x = 0; x < a.width; x++)
                assertEquals(photo.getRGB(x, y), pixel(a, x, y));
    }

    @Test
    public void hoverOutlinesAndNamesTheItemUnderThePointer() throws Exception {
        jam a = open("stubs/jam.html");
        mouse(a, MouseEvent.MOUSE_MOVED, 185, 55);
        mouse(a, MouseEvent.MOUSE_MOVED, 186, 56);
        // x 150 is the left edge (XL) of the second box, so yellow there is the outline.
        assertEquals(YELLOW, pixel(a, 150, 55));
        assertTrue(out.toString().contains("status: (186,56)  green.html"));
        assertTrue(shows(a, Color.cyan));
        // At (120,10) the pointer is above every box, since every YL is at least 20.
        mouse(a, MouseEvent.MOUSE_MOVED, 120, 10);
        assertFalse(shows(a, Color.yellow));
        assertEquals(GREEN, pixel(a, 150, 55));
        mouse(a, MouseEvent.MOUSE_EXITED, 0, 0);
        assertFalse(shows(a, Color.cyan));
    }

    @Test
    public void leavingThePageEndsTheAnimationAndRestoresThePicture() throws Exception {
        jam a = open("stubs/jam.html");
        // data and dataNew are static on jam, so this clone holds the picture before any
        // animation.
        int[] original = jam.data.clone();
        a.start();
        Thread t = a.t;
        mouse(a, MouseEvent.MOUSE_PRESSED, 185, 55);
        Thread.sleep(500);
        a.stop();
        t.join(5000);
        assertFalse(t.isAlive());
        assertArrayEquals(original, jam.data);
        assertArrayEquals(original, jam.dataNew);
    }

    @Test
    public void clickScrollsTheItemToTheMiddleZoomsAndOpensItsAddress() throws Exception {
        jam a = open("stubs/jam.html");
        a.start();
        // time for the idle animation loop to be compiled, as when a user looks before clicking
        Thread.sleep(1000);
        mouse(a, MouseEvent.MOUSE_PRESSED, 183, 52);
        // a second click, on red, while the animation runs is ignored
        Thread.sleep(300);
        mouse(a, MouseEvent.MOUSE_PRESSED, 50, 40);
        waitFor("showDocument: " + new URL(a.getDocumentBase(), "green.html"));
        assertFalse(a.startAnimation);
        paint(a);
        // (120,80) is the middle of the 240 by 160 picture.
        assertEquals(GREEN, pixel(a, 120, 80));
        // 40 px right of the middle lies outside the scrolled box, inside it once zoomed
        assertEquals(GREEN, pixel(a, 160, 80));
    }

    @Test
    public void clickOutsideEveryBoxScrollsTheNearestCentreWrappingWithoutZoomAtMaxscale1() throws Exception {
        // Copies the page into target, with the picture path made relative to target and maxscale
        // changed from 3 to 1; Files.writeString fails if target does not exist.
        Files.writeString(Path.of("target/maxscale1.html"), Files.readString(Path.of("stubs/jam.html"))
            .replace("\"photo.png\"", "\"../stubs/photo.png\"").replace("\"maxscale\" value=\"3\"", "\"maxscale\" value=\"1\""));
        jam a = open("target/maxscale1.html");
        int[] original = jam.data.clone();
        a.start();
        // nearer the blue box, but nearer the red item's centre (50,40)
        mouse(a, MouseEvent.MOUSE_PRESSED, 65, 90);
        waitFor("showDocument: " + new URL(a.getDocumentBase(), "red.html"));
        // moved right 69 and down 39, by odd steps, toward (120,80)
        for (int y = 0; y < 160; y++)
            for (int x = 0; x < 240; x++)
                assertEquals(original[y * 240 + x], jam.dataNew[(y + 39) % 160 * 240 + (x + 69) % 240]);
    }
}
