/*
 * Tests DS_Shear by hosting it in an undisplayed AWT Frame with one dynamic proxy acting as both
 * its AppletStub and AppletContext. Parameters come from the params map, pictures from PNG files
 * written once per class into a temp directory, and status text and showDocument calls are
 * captured in fields. Each test builds an applet through applet() or started(), which first
 * disposes the previous frame, then calls updateImage, draw and mouse events directly and reads
 * the applet's fields. Generated pictures encode each pixel's own coordinates, so sheared or
 * scaled output can be checked by position.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives DS_Shear as its host does: in a Frame, with parameters, images, status and documents from this test. */
class DS_ShearTest {
    /**
     * Every applet is sized W by H; BLACK carries the alpha byte because ARGB ints read back from
     * pixel arrays and BufferedImage.getRGB include it.
     */
    static final int W = 160, H = 40, BLACK = 0xff000000;
    static final String CREDITS = "Applet by Bart Mac Ricco (www.bartfx.example)";
    /**
     * Status text expected when the credits parameter is missing or altered, as checked by
     * stopsInInit.
     */
    static final String WT = "Don't remove Bart Mac Ricco's credits line";

    @TempDir
    static Path dir;

    /**
     * The proxy reads this map on every getParameter call, so tests can change a value after init
     * and re-read it with readParameters or readOverText.
     */
    final Map<String, String> params = new HashMap<>();
    /**
     * Each entry is the URL and the target separated by a space, with target "null" for the
     * one-argument form.
     */
    final List<String> documents = new ArrayList<>();
    /**
     * Volatile because stopsInInit polls it while init writes it on another thread.
     */
    volatile String status;
    Frame frame;

    @BeforeAll
    static void pictures() throws Exception {
        // p.png has applet size, big.png twice that to exercise scaling, black.png is a plain
        // backdrop for overlays, and o.png is a small red overlay.
        picture("p.png", W, H, -1);
        picture("big.png", 2 * W, 2 * H, -1);
        picture("black.png", W, H, BLACK);
        picture("o.png", 8, 4, 0xffff0000);
    }

    /** A picture whose pixel at (x, y) is (x << 8) | y, or all of one colour. */
    static void picture(String name, int w, int h, int rgb) throws Exception {
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                b.setRGB(x, y, rgb == -1 ? (x << 8) | y : rgb);
        ImageIO.write(b, "png", dir.resolve(name).toFile());
    }

    static int at(int x, int y) {
        // Expected applet pixel for source (x, y), e.g. at(81, 10) is 0xff00510a.
        return BLACK | (x << 8) | y;
    }

    /**
     * Returns an applet that is not yet initialised; pairs alternate name and value, later ones
     * override the default credits and image, and a null value makes getParameter return null.
     */
    DS_Shear applet(String... pairs) throws Exception {
        close();
        params.clear();
        params.put("credits", CREDITS);
        params.put("image", "p.png");
        for (int k = 0; k < pairs.length; k += 2)
            params.put(pairs[k], pairs[k + 1]);
        // page.html need not exist; it only gives relative image names such as p.png the temp
        // directory as their base.
        URL base = new File(dir.toFile(), "page.html").toURI().toURL();
        Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AppletStub.class, AppletContext.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getParameter": return params.get(a[0]);
                        case "getDocumentBase": case "getCodeBase": return base;
                        // Returning the proxy itself routes context calls into this same handler.
                        case "getAppletContext": return p;
                        // The Toolkit image loads asynchronously, so a missing file only shows up
                        // as a load failure inside the applet.
                        case "getImage": return Toolkit.getDefaultToolkit().createImage((URL) a[0]);
                        case "showStatus": status = (String) a[0]; return null;
                        case "showDocument": documents.add(a[0] + " " + (a.length > 1 ? a[1] : null)); return null;
                        default: return null;
                    }
                });
        DS_Shear s = new DS_Shear();
        // The stub is set before init so parameter and base lookups already answer.
        s.setStub((AppletStub) host);
        frame = new Frame();
        frame.add(s);
        s.setSize(W, H);
        // addNotify creates native peers without showing the frame, so this needs a non-headless
        // display.
        frame.addNotify();
        return s;
    }

    /**
     * Runs init on the test thread; started() is used when init is expected to return.
     */
    DS_Shear started(String... pairs) throws Exception {
        DS_Shear s = applet(pairs);
        s.init();
        return s;
    }

    @AfterEach
    void close() {
        // applet() also calls this, so at most one frame is open at a time.
        if (frame != null) frame.dispose();
    }

    /** What the applet puts on the screen: draw(g) into an image of the test's own. */
    static BufferedImage frameOf(DS_Shear s) {
        // Drawing into an image of the test's own makes results independent of the screen; each
        // call also advances the overlay animation, which later tests rely on.
        BufferedImage b = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics g = b.getGraphics();
        s.draw(g);
        g.dispose();
        return b;
    }

    static void mouse(DS_Shear s, int id) {
        // dispatchEvent delivers synchronously, so the effect is visible as soon as this returns.
        s.dispatchEvent(new MouseEvent(s, id, 0, 0, 5, 5, 1, false));
    }

    static void stepTo(DS_Shear s, int step) {
        // 256 updates cover the whole step table once; the assert fails if the step is never
        // reached.
        for (int k = 0; k < 256 && s.intX != step; k++) s.updateImage();
        assertEquals(step, s.intX);
    }

    @Test
    void shearsVerticallyByDefault() throws Exception {
        DS_Shear s = started("bgcolor", "FF8000");
        s.moveDown();
        assertArrayEquals(s.picturePixels, s.pixel, "the start step is unsheared");
        stepTo(s, 192);
        // Step 192 gives a shear of 63, which is shifted right by 4 to get a 3 or 4 row offset.
        assertEquals(63, s.shear);
        // Column x = 81 (ix = 1) reads 63 >> 4 = 3 rows lower, column 79 (ix = -1) 4 rows higher.
        assertEquals(at(81, 10), s.pixel[7 * W + 81]);
        assertEquals(at(79, 3), s.pixel[7 * W + 79]);
        // Column 81 at the bottom row would read 3 rows below the picture, so the background
        // colour fills it, here with alpha set.
        assertEquals(0xffff8000, s.pixel[(H - 1) * W + 81]);
        assertEquals(0xffff8000, frameOf(s).getRGB(81, H - 1));
        assertUnshearedAtOddSize();
    }

    /** An odd-sized applet, still while the mouse is out, draws every row of its picture unshifted. */
    void assertUnshearedAtOddSize(String... pairs) throws Exception {
        DS_Shear s = applet(pairs);
        s.setSize(W - 1, H - 1);
        // Put after applet(), which clears params; interactive "in" keeps the step at 0 while no
        // mouse has entered.
        params.put("interactive", "in");
        s.init();
        s.updateImage();
        assertEquals(0, s.shear);
        assertArrayEquals(s.picturePixels, s.pixel);
    }

    @Test
    void shearsHorizontally() throws Exception {
        // The direction value is matched ignoring case.
        DS_Shear s = started("direction", "hoRIZontal");
        stepTo(s, 192);
        // Row 21 is one below the middle of 40, so it reads 3 columns right (10 + 3 = 13); row 19
        // reads 4 columns left (10 - 4 = 6).
        assertEquals(at(13, 21), s.pixel[21 * W + 10]);
        assertEquals(at(6, 19), s.pixel[19 * W + 10]);
        // At the right edge the shifted column falls past the width, so the default black
        // background shows.
        assertEquals(BLACK, s.pixel[21 * W + W - 1]);
        assertUnshearedAtOddSize("direction", "horizontal");
    }

    @Test
    void mouseModesShearAndEaseBack() throws Exception {
        DS_Shear in = started("interactive", "in");
        in.updateImage();
        assertEquals(0, in.intX, "IN: still while the mouse is out");
        mouse(in, MouseEvent.MOUSE_ENTERED);
        in.updateImage();
        // In IN mode each update advances the step by 2 once the mouse is inside.
        assertEquals(2, in.intX);

        DS_Shear out = started();
        out.updateImage();
        // With no interactive parameter the applet shears while the mouse is out; one update
        // already leaves the step at 130.
        assertEquals(130, out.intX, "OUT: shears while the mouse is out");
        mouse(out, MouseEvent.MOUSE_ENTERED);
        // Each quarter of the table eases back to a zero-shear step.
        for (int from : new int[] {30, 100, 160, 200}) {
            out.intX = from;
            stepTo(out, 0);
            // Once at 0 with the mouse inside, further updates keep it there.
            out.updateImage();
            assertEquals(0, out.intX);
        }
        mouse(out, MouseEvent.MOUSE_EXITED);
        out.updateImage();
        assertEquals(2, out.intX);

        DS_Shear always = started("interactive", "always");
        always.updateImage();
        mouse(always, MouseEvent.MOUSE_ENTERED);
        always.updateImage();
        // ALWAYS mode keeps stepping while the mouse is inside: two updates give 132.
        assertEquals(132, always.intX);
    }

    @Test
    void otherSizesAreScaledNearestNeighbour() throws Exception {
        DS_Shear s = started("image", "big.png");
        assertEquals(W * H, s.picturePixels.length);
        assertEquals(at(0, 0), s.picturePixels[0]);
        // Target (37, 11) takes source (74, 22) exactly; any averaging would mix the
        // coordinate-coded values.
        assertEquals(at(2 * 37, 2 * 11), s.picturePixels[11 * W + 37]);
        assertEquals(at(2 * (W - 1), 2 * (H - 1)), s.picturePixels[W * H - 1]);
    }

    @Test
    void overlayTextsScrollInTurn() throws Exception {
        // Keys are spelt as the applet asks for them, because map lookup is case-sensitive;
        // overtext4 after a missing overtext3 shows counting stops at the first gap.
        DS_Shear s = started("image", "black.png", "overtext1", "Hi", "overtextcol1", "00FF00",
                "overtextcols1", "0000FF", "overTextStyle1", "bold italic", "overTextSize1", "10",
                "overtexty1", "5", "overtextspeed1", "3", "overtext2", "Ho", "overTextType2", "scrolldown",
                "overtext4", "gap");
        assertEquals(2, s.osCount);
        // os is 1 with texts only; the overlay image test gives 2 for an image alone and 3 for
        // both.
        assertEquals(1, s.os);
        assertEquals(new Font("Helvetica", Font.BOLD | Font.ITALIC, 10), s.os_f[0]);
        assertEquals(new Color(0x00ff00), s.os_fg[0]);
        assertEquals(new Color(0x0000ff), s.os_sc[0]);
        assertEquals(24, s.os_f[1].getSize());
        assertEquals(W, s.osXPos);
        // The start y is overtexty 5 plus half and an eighth of the text height.
        assertEquals(5 + (s.osHeight >> 1) + (s.osHeight >> 3), s.osYPos);
        s.updateImage();
        BufferedImage f = null;
        for (int k = 0; k < 20; k++) f = frameOf(s);
        // Twenty draws at text speed 3 move the text 60 pixels left of the right edge.
        assertEquals(W - 60, s.osXPos);
        assertTrue(has(f, 0x00ff00) && has(f, 0x0000ff), "text and its shadow are drawn");
        // Drawing until the first text ends brings up the second, a scrolldown text that starts
        // centred at y 0 and moves 2 per frame.
        for (int k = 0; k < 500 && s.osCurrentIndex == 0; k++) frameOf(s);
        assertEquals((W - s.osWidth) >> 1, s.osXPos);
        assertEquals(0, s.osYPos);
        frameOf(s);
        assertEquals(2, s.osYPos);
        for (int k = 0; k < 500 && s.osCurrentIndex == 1; k++) frameOf(s);
        assertEquals(W, s.osXPos, "after the last text, the first starts again");
    }

    static boolean has(BufferedImage f, int rgb) {
        // Alpha is masked off so rgb is compared as six hex digits.
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                if ((f.getRGB(x, y) & 0xffffff) == rgb) return true;
        return false;
    }

    @Test
    void overlayImageIsCentredOrPlaced() throws Exception {
        DS_Shear s = started("image", "black.png", "OverImage", "o.png", "overtext1", "Hi");
        assertEquals(3, s.os);
        // The 8 by 4 overlay is centred, giving its top-left corner at (76, 18).
        assertEquals(W / 2 - 4, s.osmiXPos);
        assertEquals(H / 2 - 2, s.osmiYPos);
        s.updateImage();
        BufferedImage f = frameOf(s);
        assertEquals(0xffff0000, f.getRGB(W / 2, H / 2));
        // Column 84 is just past the overlay's 8-pixel width.
        assertEquals(BLACK, f.getRGB(W / 2 + 4, H / 2));

        s = started("OverImage", "o.png", "OverImageX", "3", "OverImageY", "2");
        assertEquals(2, s.os);
        s.updateImage();
        // Placed at (3, 2), so (6, 4) falls inside the 8 by 4 overlay.
        assertEquals(0xffff0000, frameOf(s).getRGB(6, 4));
    }

    @Test
    void hoverShowsLinkMessageAndLabel() throws Exception {
        DS_Shear s = started("image", "black.png");
        s.updateImage();
        mouse(s, MouseEvent.MOUSE_ENTERED);
        // Hovering shows the credits text without its bracketed part, and a blue and white label
        // appears over the picture.
        assertEquals("Applet by Bart Mac Ricco", status);
        BufferedImage f = frameOf(s);
        assertEquals(0xff0000ff, f.getRGB(W / 2 - 62, H / 2 + 6));
        assertEquals(0xffffffff, f.getRGB(W / 2 + 63, H / 2 - 8));
        mouse(s, MouseEvent.MOUSE_EXITED);
        assertEquals("", status);
        assertEquals(BLACK, frameOf(s).getRGB(W / 2 - 62, H / 2 + 6));

        // A wrong regkey leaves the applet unregistered, but regstatusmsg still replaces the hover
        // status.
        s = started("regkey", "WRONG-KEY-123", "regstatusmsg", "Visit us");
        mouse(s, MouseEvent.MOUSE_ENTERED);
        assertEquals("Visit us", status);
    }

    @Test
    void clickOpensAuthorPageWhileUnregistered() throws Exception {
        DS_Shear s = started();
        mouse(s, MouseEvent.MOUSE_PRESSED);
        // While unregistered, reglink and regtarget are ignored; both clicks open the same author
        // page in _blank.
        s = started("regkey", "WRONG-KEY-123", "reglink", "example.org", "regtarget", "_self");
        mouse(s, MouseEvent.MOUSE_PRESSED);
        assertEquals(Arrays.asList("http://www.bartfx.example _blank", "http://www.bartfx.example _blank"), documents);
    }

    /** init() never returns on wrong credits: it runs on a thread of the test's own, which is stopped afterwards. */
    @SuppressWarnings("deprecation")
    void stopsInInit(String expected, String... pairs) throws Exception {
        DS_Shear s = applet(pairs);
        status = null;
        // A daemon thread keeps a hanging init from blocking the JVM's exit.
        Thread t = new Thread(s::init);
        t.setDaemon(true);
        t.start();
        // Polls for up to 100 times 50 ms, that is 5 seconds.
        for (int k = 0; k < 100 && !expected.equals(status); k++) Thread.sleep(50);
        assertEquals(expected, status);
        // A live thread shows that init has not returned.
        assertTrue(t.isAlive());
        t.stop();
        t.join(1000);
    }

    @Test
    void missingOrWrongCreditsStopTheApplet() throws Exception {
        stopsInInit(WT, "credits", null);
        stopsInInit(WT, "credits", "Applet by somebody else");
    }

    @Test
    void unloadablePictureShowsTheError() throws Exception {
        DS_Shear s = applet("image", "missing.png");
        // init must return within 10 seconds even when the picture cannot load.
        assertTimeoutPreemptively(Duration.ofSeconds(10), s::init);
        assertEquals("Error loading image ", status);
        assertEquals(0, s.state);
        assertTrue(has(frameOf(s), 0xffffff), "the error text is drawn");
        // Calling run directly must leave the error status in place.
        s.run();
        assertEquals("Error loading image ", status, "the start keeps the error in the status");
    }

    @Test
    void colourParametersTakeSixHexDigitsOnly() throws Exception {
        // a, b and c are arbitrary names read only through parseColor; the three-digit form and
        // non-hex digits fall back to the default.
        DS_Shear s = started("a", "FF8000", "b", "F80", "c", "GGGGGG");
        assertEquals(BLACK, s.bgrgb);
        assertEquals(new Color(0xff8000), s.parseColor("a", Color.red));
        assertEquals(Color.red, s.parseColor("b", Color.red));
        assertEquals(Color.red, s.parseColor("c", Color.red));
    }

    @Test
    void speedsAreLimited() throws Exception {
        DS_Shear s = started("overtext1", "x");
        assertEquals(2, s.speed);
        // Each pair is a given speed and the speed read back; 3 coming back as 2 shows values are
        // not simply clamped to 1..4.
        int[][] speeds = {{0, 1}, {9, 4}, {3, 2}};
        for (int[] c : speeds) {
            params.put("speed", String.valueOf(c[0]));
            s.readParameters();
            assertEquals(c[1], s.speed, "speed " + c[0]);
        }
        // For text speed, 0 and 5 give the default 2, while 4 is kept.
        int[][] textSpeeds = {{0, 2}, {5, 2}, {4, 4}};
        for (int[] c : textSpeeds) {
            params.put("overtextspeed1", String.valueOf(c[0]));
            s.readOverText();
            assertEquals(c[1], s.os_speed[0], "overtextspeed " + c[0]);
        }
    }

    @Test
    void overlayStyleNames() throws Exception {
        DS_Shear s = started("overtext1", "x");
        // Style names match ignoring case, and an unknown name such as heavy gives plain.
        String[] names = {"plain", "Bold", "ITALIC", "Bold Italic", "heavy"};
        int[] styles = {Font.PLAIN, Font.BOLD, Font.ITALIC, Font.BOLD | Font.ITALIC, Font.PLAIN};
        for (int k = 0; k < names.length; k++) {
            params.put("overTextStyle1", names[k]);
            s.readOverText();
            assertEquals(styles[k], s.os_f[0].getStyle(), names[k]);
        }
    }

    @Test
    void stepWrapsBelowZeroAndPast255() throws Exception {
        DS_Shear s = started("interactive", "in");
        // In IN mode with the mouse out the step moves down by 2, so 1 becomes -1 and wraps to
        // 255.
        s.intX = 1;
        s.updateImage();
        assertEquals(255, s.intX);
        s = started("interactive", "always");
        // In ALWAYS mode 254 + 2 reaches 256 and wraps to 0.
        s.intX = 254;
        s.updateImage();
        assertEquals(0, s.intX);
    }
}
