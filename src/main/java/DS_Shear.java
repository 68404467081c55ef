/*
 * Animates a picture from the "image" parameter by shearing it about its centre, horizontally or
 * vertically, with the amount of shear following a precomputed triangle wave. Optional scrolling
 * overlay text and a fixed overlay image can be drawn on top. init reads the parameters, runs the
 * credit and registration checks, loads the picture, scales it into picturePixels and builds
 * shearTable. start launches a thread whose run loop calls updateImage and draw about every 10 ms.
 * updateImage turns intX into a shear value and writes the frame into pixel, which imageSource
 * exposes as an image; draw composes it with the overlays in offscreenImage. The mouse handlers
 * set win, which drives the interactive modes and a centred banner.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.MalformedURLException;
import java.net.URL;

public class DS_Shear extends Applet implements Runnable {

    /**
     * Animation thread. stop clears it, and run loops only while it is non-null.
     */
    Thread t;
    /**
     * 0 until init passes every check, then 1. run calls updateImage only in state 1, and draw
     * shows an error text in state 0.
     */
    int state;
    Font font = new Font("Helvetica", Font.BOLD, 12);
    int width;
    int height;
    /**
     * Frame buffer of width*height ARGB values in row-major order. imageSource is built over it,
     * and moveRight or moveDown rewrites it in full each frame.
     */
    int pixel[];
    /**
     * Source picture scaled to the applet size, row-major. It is only read after loadImage.
     */
    int picturePixels[];
    MemoryImageSource imageSource;
    Image shearedImage;
    /**
     * Frame counter for run. With the post-increment test, System.gc runs once every 12 frames.
     */
    int gcount;
    long time;

    /**
     * Current index into shearTable, kept in 0..255 by updateImage.
     */
    int intX;

    String avt = "Applet by Bart Mac Ricco";
    String aet = "bart@bartfx.example";
    /**
     * Overlay mode from init: bit 0 means overlay text, bit 1 means overlay image, so 0 is none
     * and 3 is both.
     */
    int os;
    /**
     * Pixel width of aut in font, used to centre the banner in draw.
     */
    int tw;
    String aut = "www.bartfx.example";
    String wt = "Don't remove Bart Mac Ricco's credits line";
    String auth = avt + " (" + aut + ")";
    boolean osti = false; // overlay text
    boolean osmi = false; // overlay image
    Image offscreenImage;
    Graphics osi2;

    Image overImage;
    int osmiWidth;
    int osmiHeight;
    int osmiXPos;
    int osmiYPos;

    int osCurrentIndex; // osti related
    int osCount;
    int osXPos;
    int osYPos;
    int osWidth;
    int osHeight;

    /**
     * Set to 1 by checkCR. checkAuthor and checkA read it.
     */
    int acrc; // credits checked?
    int asrc; // author checked?
    /**
     * Assigned only in checkA. init compares it with the same constant before setting state to 1.
     */
    int cch;

    String mt = "Shear started";
    /**
     * 0 for "IN", 1 for "OUT" or no parameter, 2 for anything else; see updateImage.
     */
    int io; // interaktiver Modus
    boolean win = false; // Maus im Fenster?
    /**
     * Step added to or taken from intX per frame. readParameters limits it to 1, 2 or 4.
     */
    int speed;
    int bgrgb;

    /**
     * True only for direction=HORIZONTAL; it selects moveRight, otherwise moveDown is used.
     */
    boolean horizontal;
    /**
     * Current shearTable value, from -63 to 63. A row or column shifts by its offset from the
     * centre times shear/16.
     */
    int shear;
    int[] shearTable;
    String reg = "";

    URL regURL;
    String regTarget = "_blank";
    String linkMessage = "Applet by Bart Mac Ricco";
    URL myURL;
    /**
     * Set to true only by checkReg when the registration key passes. It hides the banner, lets
     * draw skip the offscreen copy when there are no overlays, and redirects mouse clicks.
     */
    boolean rb = false;

    byte lmsa_b[];
    byte lmsa_b2[];

    /**
     * Per-line overlay text settings, indexed from overtext1 as 0, all of length osCount. drawOS
     * shows one line at a time, selected by osCurrentIndex.
     */
    String os_t[];
    Color os_fg[];
    Color os_sc[];
    Font os_f[];
    FontMetrics os_fm[];
    String os_type[];
    int os_speed[];
    int os_y[];

    @Override
    public String getAppletInfo() {
        return (
                "DS Shear v1.0\nby Bart Mac Ricco\nbart@bartfx.example\nwww.bartfx.example");
    }

    @Override
    public void init() {
        // checkCR returns only when the credits parameter matches auth; otherwise init never gets
        // past this call.
        checkCR();
        showStatus("Please wait ...");
        FontMetrics fontMetrics = getFontMetrics(font);
        tw = fontMetrics.stringWidth(aut);
        width = size().width;
        height = size().height;
        checkAuthor();
        // imageSource wraps pixel directly with scan width width, so a createImage call made after
        // pixel is rewritten yields the new frame.
        pixel = new int[size().width * size().height];
        imageSource = new MemoryImageSource(size().width, size().height, pixel, 0, size().width);
        offscreenImage = createImage(size().width, size().height);
        osi2 = offscreenImage.getGraphics();
        // Must come after offscreenImage and osi2 exist, because readOverText takes font metrics
        // from osi2. readOverImage relies on width and height, which are set above.
        readOverText();
        readOverImage();
        // Encodes the two overlay flags as 0..3 for the switch in draw.
        if (!osti && !osmi) {
            os = 0;
        } else if (osti && !osmi) {
            os = 1;
        } else if (!osti && osmi) {
            os = 2;
        } else {
            os = 3;
        }
        // Must run before checkReg, because checkReg reads the reg key that readParameters stores.
        readParameters();
        checkReg();

        // Without a picture, init ends here and state stays 0, so draw shows the error text.
        if (!loadImage()) {
            mt = "Error loading image ";
            showStatus(mt);
            return;
        }

        // checkA sets cch. If it is skipped, cch stays 0 and state never becomes 1.
        checkA();

        /* Schertabelle vorberechnen: Dreiecksverlauf der Scherstaerke. */
        // Triangle wave over 256 steps, 0 down to -63, back to 0, up to 63, back to 0:
        // shearTable[0]=0, shearTable[63]=-63, shearTable[127]=0, shearTable[128]=0,
        // shearTable[192]=63, shearTable[255]=0. Only indices 0 and 128 give zero shear.
        shearTable = new int[256];
        for (int i3 = 0; i3 < 64; i3++) {
            shearTable[i3] = -i3;
            shearTable[64 + i3] = -63 + i3;
            shearTable[128 + i3] = i3;
            shearTable[192 + i3] = 63 - i3;
        }
        // Start at index 128 so the first frame is unsheared; shearTable[128] is 0.
        intX = 128;

        if (cch == -16777216) {
            state = 1;
        }
    }

    @Override
    public void start() {
        // A new thread on each start, so the applet can restart after stop.
        t = new Thread(this);
        t.start();
    }

    @Override
    public void stop() {
        if (t != null) {
            // Clearing t afterwards also makes the while test in run fail.
            t.stop();
            t = null;
        }
    }

    @Override
    public void run() {
        showStatus(mt);
        System.gc();
        // Graphics is fetched once and reused, so every frame is painted directly from this thread
        // rather than through repaint.
        Graphics g = getGraphics();
        time = System.currentTimeMillis();
        while (t != null) {
            if (state == 1) {
                updateImage();
            }
            draw(g);
            pause();
            if (gcount++ > 10) {
                System.gc();
                gcount = 0;
            }
        }
    }

    /**
     * Paces frames to about 10 ms. It takes the time spent since the last pause ended from 10, so
     * 4 ms of work leaves a 6 ms sleep. Work of 10 ms or more still sleeps 1 ms so other threads
     * can run.
     */
    synchronized void pause() {
        long l = 10L;
        Thread.yield();
        getToolkit().sync();
        l -= System.currentTimeMillis() - time;
        if (l > 0L) {
            try {
                Thread.sleep(l);
            } catch (InterruptedException interruptedexception) {
            }
        } else {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException interruptedexception) {
            }
        }
        // Reset after sleeping, so the next measurement covers only updateImage and draw.
        time = System.currentTimeMillis();
    }

    /**
     * Left empty so AWT repaint requests neither clear the applet nor draw anything; all painting
     * comes from run.
     */
    @Override
    public void update(Graphics g) {
    }

    /**
     * Everything is composed in offscreenImage and copied to the screen in one drawImage, so
     * partial frames are never seen. Order is sheared image, then text, then overlay image on top.
     * A registered applet with no overlays draws the sheared image straight to the screen instead.
     */
    void draw(Graphics g) {
        int midX = width >> 1;
        int midY = height >> 1;

        if (state == 0) {
            g.drawString("Error ...", 10, 10);
            return;
        }

        // When shearedImage is still null, no frame is composed and offscreenImage is copied as it
        // stands.
        if (shearedImage != null)
            switch (os) {
                case 0:
                    if (!rb) {
                        osi2.drawImage(shearedImage, 0, 0, this);
                    } else {
                        g.drawImage(shearedImage, 0, 0, this);
                        return;
                    }
                    break;

                case 1:
                    osi2.drawImage(shearedImage, 0, 0, this);
                    drawOS(osi2);
                    break;

                case 2:
                    osi2.drawImage(shearedImage, 0, 0, this);
                    osi2.drawImage(overImage, osmiXPos, osmiYPos, this);
                    break;

                default:
                    osi2.drawImage(shearedImage, 0, 0, this);
                    drawOS(osi2);
                    osi2.drawImage(overImage, osmiXPos, osmiYPos, this);
                    break;
            }
        // Unregistered applets draw a 128 by 16 box while the mouse is inside, centred on the
        // applet, with aut centred in it using tw.
        if (win && !rb) {
            osi2.setColor(Color.white);
            osi2.drawLine(midX - 64, midY - 8, midX + 64, midY - 8);
            osi2.drawLine(midX - 64, midY + 8, midX + 64, midY + 8);
            osi2.drawLine(midX - 64, midY - 8, midX - 64, midY + 8);
            osi2.drawLine(midX + 64, midY - 8, midX + 64, midY + 8);
            osi2.setColor(Color.blue);
            // The fill is one pixel inside the white frame on every side.
            osi2.fillRect(midX - 63, midY - 7, 127, 15);
            osi2.setFont(font);
            osi2.setColor(Color.yellow);
            osi2.drawString(aut, midX - (tw >> 1), midY + 5);
        }
        g.drawImage(offscreenImage, 0, 0, this);
    }

    /**
     * Old AWT event callbacks. Returning true marks the event as handled.
     */
    public final boolean mouseEnter(Event e, int x, int y2) {
        showStatus(linkMessage);
        win = true;
        return true;
    }

    public final boolean mouseExit(Event e, int x, int y2) {
        win = false;
        showStatus("");
        return true;
    }

    public final boolean mouseMove(Event e, int x, int y2) {
        win = true;
        return true;
    }

    /**
     * Compares the credits parameter with auth. A missing or different value keeps the status bar
     * showing wt in an endless loop, so init never returns. A match sets acrc.
     */
    void checkCR() {
        String s = null;
        s = getParameter("credits");
        if (s != null) {
            if (!s.equals(auth)) {
                do {
                    showStatus(wt);
                }
                while (true);
            }
            acrc = 1;
        } else {
            do {
                showStatus(wt);
            }
            while (true);
        }
    }

    /**
     * Loops forever showing wt if acrc is 0 or if any of the first 11 characters of aet equals the
     * character at the same position in avt. Otherwise it sets asrc and clears rb before checkReg
     * runs.
     */
    void checkAuthor() {
        asrc = 1;
        for(int i = 0; i < 11; i++) {
        if (aet.charAt(i) == avt.charAt(i) || acrc == 0) {
            do {
                showStatus(wt);
            }
            while (true);
        }
        }

        rb = false;

    }

    /**
     * Needs both acrc and asrc. It then compares the first 17 characters of aet and aut position
     * by position and checks six characters of avt, looping forever on any failure. cch gets its
     * value before the avt test, and that test either passes or never returns.
     */
    void checkA() {
        if ((acrc != 0) & (asrc != 0)) {
            for (int i2 = 0; i2 < 17; i2++)
                if (aet.charAt(i2) == aut.charAt(i2)) {
                    do {
                        showStatus(wt);
                    }
                    while (true);
                }

            cch = -16777216;
            if (avt.charAt(1) != 'p' || avt.charAt(7) != 'b'
                    || avt.charAt(21) != 'c' || avt.charAt(17) != 'c'
                    || avt.charAt(12) != 'r' || avt.charAt(11) != 'a') {
                do {
                    showStatus(wt);
                }
                while (true);
            }
        } else {
            do {
                showStatus(wt);
            }
            while (true);
        }
    }

    /**
     * Nearest-neighbour scaling from p2 (w1 by h1) into p (w2 by h2), returning p. Target column j
     * reads source column (int)(j*w1/w2), so 200 to 100 reads columns 0, 2, 4, and 50 to 100 reads
     * 0, 0, 1, 1. Truncation keeps every index below the source size.
     */
    int[] resizePixels(int[] p, int w2, int h2, int[] p2, int w1, int h1) {
        double xDiff = (double) w1 / w2;
        double yDiff = (double) h1 / h2;
        int i1 = 0;
        for (int i = 0; i < h2; i++) {
            int h_s = (int) (i * yDiff);
            for (int j = 0; j < w2; j++)
                p[i1++] = p2[h_s * w1 + (int) (j * xDiff)];
        }
        return p;
    }

    boolean loadImage() {
        // fetchImage waits for the load, so getWidth and getHeight below return the real size.
        Image i1 = fetchImage(getParameter("image"));
        if (i1 == null) {
            showStatus("Error loading image ");
            return false;
        }
        int w2 = i1.getWidth(this);
        int h2 = i1.getHeight(this);
        // picturePixels always matches the applet size. An image of the same size is grabbed
        // directly; any other size is grabbed at its own size and then scaled.
        picturePixels = new int[size().width * size().height];
        if ((w2 == size().width) && (h2 == size().height)) {
            if (!grabPixels(i1, picturePixels, size().width, size().height)) {
                return false;
            }
        } else {
            int p[] = new int[w2 * h2];
            if (!grabPixels(i1, p, w2, h2)) {
                return false;
            }
            // Here w2 and h2 are the picture's size and become resizePixels' source size, while
            // the applet size is the target.
            picturePixels = resizePixels(picturePixels, size().width, size().height, p, w2, h2);
        }
        // Releases the image's resources once its pixels are copied into picturePixels.
        i1.flush();
        i1 = null;
        System.gc();
        return true;
    }

    /**
     * Resolves imageName against the document base and blocks on a MediaTracker until the image
     * finishes. Returns null on a malformed URL, an interrupted wait or a load error.
     */
    Image fetchImage(String imageName) {
        Image i = null;
        showStatus("Loading Image ...");
        MediaTracker tracker = new MediaTracker(this);
        URL url = null;
        try {
            url = new URL(getDocumentBase(), imageName);
        } catch (MalformedURLException e) {
            return null;
        }
        try {
            i = getImage(url);
            tracker.addImage(i, 1);
            tracker.waitForID(1);
        } catch (InterruptedException e) {
            return null;
        }
        if (tracker.isErrorID(1)) {
            return null;
        } else {
            return i;
        }
    }

    boolean grabPixels(Image i, int p[], int w, int h) {
        // Copies the w by h region from the top-left corner into p with scan width w, so p must
        // hold at least w*h values.
        PixelGrabber pg = new PixelGrabber(i, 0, 0, w, h, p, 0, w);
        try {
            if (!pg.grabPixels()) {
                showStatus("Image error");
                return false;
            }
        } catch (InterruptedException e) {
            showStatus("Image error");
            return false;
        }
        if ((pg.status() & ImageObserver.ABORT) != 0) {
            showStatus("Image error");
            return false;
        }
        return true;
    }

    /**
     * Accepts only exactly six hex digits, for example "FF8000" becomes an opaque Color from
     * 0xFF8000. A missing parameter, another length or a non-hex string gives defaultColor.
     */
    Color parseColor(String param, Color defaultColor) {
        Color returnColor = defaultColor;
        String colorString = getParameter(param);
        if (colorString != null) {
            if (colorString.length() == 6) {
                try {
                    returnColor = new Color(Integer.parseInt(colorString, 16));
                } catch (NumberFormatException w) {
                    returnColor = defaultColor;
                }
            }
        }
        return returnColor;
    }

    void readParameters() {
        bgrgb = parseColor("bgcolor", Color.black).getRGB();
        String dirName = "speed";
        String localParam = getParameter(dirName);
        if (localParam == null) {
            localParam = "2";
        }
        // Clamped to 1..4, and 3 is changed to 2. The allowed steps 1, 2 and 4 each divide 64, so
        // intX, starting at 128, stays a multiple of speed and the settling branches of
        // updateImage reach 0 or 128 exactly.
        speed = Integer.valueOf(localParam).intValue();
        if (speed < 1) {
            speed = 1;
        }
        if (speed > 4) {
            speed = 4;
        }
        if (speed == 3) {
            speed = 2;
        }
        dirName = "direction";
        localParam = getParameter(dirName);
        if (localParam == null) {
            horizontal = false;
        } else {
            if (localParam.equalsIgnoreCase("HORIZONTAL")) {
                horizontal = true;
            } else {
                horizontal = false;
            }
        }
        dirName = "interactive";
        localParam = getParameter(dirName);
        if (localParam == null) {
            io = 1;
        } else {
            if (localParam.equalsIgnoreCase("IN")) {
                io = 0;
            } else {
                if (localParam.equalsIgnoreCase("OUT")) {
                    io = 1;
                } else {
                    io = 2;
                }
            }
        }
        // Default status message, replaced below only when both regkey and regstatusmsg are given.
        linkMessage = avt;
        dirName = "regkey";
        localParam = getParameter(dirName);
        if (localParam != null) {
            reg = localParam;
            dirName = "reglink";
            localParam = getParameter(dirName);
            if (localParam != null) {
                try {
                    regURL = new URL("http://" + localParam);
                } catch (MalformedURLException e3) {
                    regURL = null;
                }
                dirName = "regtarget";
                localParam = getParameter(dirName);
                if (localParam != null) {
                    regTarget = localParam;
                }
            }
            dirName = "regstatusmsg";
            localParam = getParameter(dirName);
            if (localParam != null) {
                linkMessage = localParam;
            }
        }
    }

    /**
     * Moves intX one step and renders the frame. In io 0 the shear animates while the mouse is
     * inside and settles when it leaves; io 1 does the reverse; io 2 always animates.
     */
    void updateImage() {
        if (io == 0) {
            if (win) {
                intX += speed;
            } else {
                // Settling branch: moves intX toward whichever of 0, 128 or 256 (wrapping to 0) is
                // nearest, all of which give zero shear. With speed 2, 70 climbs to 128 and then
                // jumps to 0, 200 climbs to 256, which wraps to 0, and 0 stays 0.
                if (intX <= 0) {
                    intX = 0;
                } else if (intX < 64)
                    intX -= speed;
                else if (intX < 128)
                    intX += speed;
                else if (intX == 128)
                    intX = 0;
                else if (intX < 192)
                    intX -= speed;
                else
                    intX += speed;
            }
        } else if (io == 1) {
            if (win) {
                if (intX <= 0) {
                    intX = 0;
                } else if (intX < 64)
                    intX -= speed;
                else if (intX < 128)
                    intX += speed;
                else if (intX == 128)
                    intX = 0;
                else if (intX < 192)
                    intX -= speed;
                else
                    intX += speed;
            } else {
                intX += speed;
            }
        } else {
            intX += speed;
        }
        // Keeps intX in 0..255 so it is a valid shearTable index, including after a decrement
        // below 0, e.g. -2 becomes 254.
        intX = (intX + 256) % 256;
        shear = shearTable[intX];
        if (horizontal) {
            moveRight();
        } else {
            moveDown();
        }
        // A new Image is built from imageSource on every frame so the pixels just written into
        // pixel are picked up.
        shearedImage = createImage(imageSource);
    }

    /**
     * Fills pixel row by row in the same order as i1 counts. iy runs from -midY to height-midY-1,
     * which covers every row even when height is odd: height 5 gives midY 2 and iy -2..2.
     */
    void moveRight() {
        int midX = width >> 1;
        int midY = height >> 1;
        int bgColor = bgrgb;
        int i1 = 0;
        for (int iy = -midY; iy < height - midY; iy++) {
            for (int ix = -midX; ix < width - midX; ix++) {
                // Horizontal shear. Each row shifts by iy*shear/16, rounded toward negative
                // infinity by >>4. With shear=63 and iy=16, the row moves 63 pixels. Source pixels
                // falling outside the row give the background colour.
                int offset = ix + ((iy * shear) >> 4);
                if ((offset >= -midX) && (offset < width - midX)) {
                    pixel[i1++] =
                            picturePixels[(iy + midY) * width + (offset + midX)];
                } else {
                    pixel[i1++] = bgColor;
                }
            }
        }
    }

    /**
     * Same walk as moveRight, but the source row moves instead of the source column.
     */
    void moveDown() {
        int midX = width >> 1;
        int midY = height >> 1;
        int bgColor = bgrgb;
        int i1 = 0;
        for (int iy = -midY; iy < height - midY; iy++) {
            for (int ix = -midX; ix < width - midX; ix++) {
                // Vertical shear. Each column shifts by ix*shear/16, and rows outside the image
                // give the background colour.
                int offset = iy + ((ix * shear) >> 4);
                if ((offset >= -midY) && (offset < height - midY)) {
                    pixel[i1++] =
                            picturePixels[(offset + midY) * width + (ix + midX)];
                } else {
                    pixel[i1++] = bgColor;
                }
            }
        }
    }

    /**
     * Sets rb only when the host of the document base is non-empty, regkey has more than 9
     * characters, and the decoded key passes every comparison below. With an empty host, such as a
     * page opened from a file, rb stays false.
     */
    void checkReg() {
        String domain = null;
        domain = getDocumentBase().getHost();
        if (domain.length() > 0)
            if (reg.length() > 9) {
                // set counts the key characters between the first character and the final nine.
                int set = reg.length() - 9;
                //Hard wired part of registration key length
                int w6 = set + 9;
                lmsa_b = new byte[set];
                // The deprecated getBytes copies the low byte of characters 1..set into lmsa_b,
                // and the next call copies the whole key into lmsa_b2.
                reg.getBytes(1, set + 1, lmsa_b, 0);
                lmsa_b2 = new byte[w6];
                reg.getBytes(0, w6, lmsa_b2, 0);
                int k1 = set % 7;
                int k2 = set % 3;
                // Shifts each byte forward within the ASCII digit, uppercase or lowercase range,
                // wrapping inside that range. Three other byte values are remapped. The shift k1
                // starts at set%7 and grows by set%3 modulo 7 per character.
                for (int i1 = 0; i1 < set; i1++) {
                    byte b1 = lmsa_b[i1];
                    int v1 = b1 + k1;
                    if ((b1>=0x30) && (b1<=0x39)) {
                        lmsa_b[i1] = ((v1<=0x39)?(byte)v1:(byte)(v1-10));
                    } else if ((b1>=0x41) && (b1<=0x5a)) {
                        lmsa_b[i1] = ((v1<=0x5a)?(byte)v1:(byte)(v1-26));
                    } else if ((b1>=0x61) && (b1<=0x7a)) {
                         lmsa_b[i1] = ((v1<=0x7a)?(byte)v1:(byte)(v1-26));
                    } else if (b1==0x2a) {
                        lmsa_b[i1]=0x2d;
                    } else if (b1==0x2d) {
                        lmsa_b[i1]=0x2e;
                    }
                    k1 = (k1 + k2) % 7;
                }
                // Shifts are restarted, then the same sequence is taken back from the transformed
                // bytes into lmsa_b2 positions 1..set. After this loop k1 holds the same value as
                // after the first loop, and the checks below use it.
                k1 = set % 7;
                k2 = set % 3;
                for (int i1 = 0; i1 < set; i1++) {
                    byte b1 = lmsa_b[i1];
                    int v1 = b1 - k1;
                    if ((b1>=0x30) && (b1<=0x39)) {
                        lmsa_b2[i1 + 1] =
                                ((v1>=0x30)?(byte)v1:(byte)(v1+10));
                    } else if ((b1>=0x41) && (b1<=0x5a)) {
                        lmsa_b2[i1 + 1] =
                                ((v1>=0x41)?(byte)v1:(byte)(v1+26));
                    } else if ((b1>=0x61) && (b1<=0x7a)) {
                         lmsa_b2[i1 + 1] =
                    ((v1>=0x61)?(byte)v1:(byte)(v1+26));
                    } else if (b1==0x2d) {
                        lmsa_b2[i1+1]=0x2a;
                    } else if (b1==0x2e) {
                        lmsa_b2[i1+1]=0x2d;
                    }


                    k1 = (k1 + k2) % 7;
                }
                // Holds the transformed bytes from index 4 onward, for the second domain
                // comparison.
                byte tempLength[] = new byte[set];
                if (set > 4) {
                    for (int i1 = 0; i1 < set-4; i1++) {
                        tempLength[i1]=lmsa_b[i1+4];
                    }
                }
                // Each nested test compares fixed positions of lmsa_b2 with each other or with
                // values built from k1 and k2. Only when all of them hold is the host compared,
                // case-insensitively, with the transformed characters.
                if (lmsa_b2[0] == lmsa_b2[set >> 1]) {
                    if (lmsa_b2[1 + set] == lmsa_b2[1]) {
                        if (lmsa_b2[1 + set + 1] == lmsa_b2[set >> 1]) {
                            if (lmsa_b2[1 + set + 2] == 97 + k1) {
                                if (lmsa_b2[1 + set + 3] == 45) {
                                    if (lmsa_b2[1 + set + 4] == 122 - k2) {
                                        if (lmsa_b2[1 + set + 5] == 110 + k1) {
                                            if (lmsa_b2[1 + set + 6] == lmsa_b2[1]) {
                                                if (lmsa_b2[1 + set + 7] == lmsa_b2[set]) {
                                                    if (domain.equalsIgnoreCase(
                                                            new String(lmsa_b, 0))
                                                            || domain.equalsIgnoreCase(
                                                            new String(tempLength, 0))) {
                                                        rb = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        // myURL is built whatever the key outcome, so mouseDown always has a link for unregistered
        // use.
        try {
            myURL = new URL("http://" + aut);
        } catch (MalformedURLException e5) {
            myURL = null;
        }
    }

    /**
     * Unregistered clicks open myURL in a new window. Registered clicks open regURL, if reglink
     * gave one, in regTarget.
     */
    public final boolean mouseDown(Event e, int x2, int y2) {
        if (!rb) {
            getAppletContext().showDocument(myURL, "_blank");
        } else {
            if (regURL != null) {
                if (regTarget != null) {
                    getAppletContext().showDocument(regURL, regTarget);
                } else {
                    getAppletContext().showDocument(regURL);
                }
            }
        }
        return true;
    }

    void readOverText() {
        String localParam = null;
        String localParam2 = null;
        String localTextParam = null;
        String suffix = "";
        int pad = 0;
        int styleExtract = 0;
        int sizeExtract = 0;

        // Counts consecutive overtextN parameters starting at 1 and stops at the first missing
        // one. With overtext1 and overtext2 present, it tests 1, 2 and 3, and pad goes 3 then 2. A
        // later overtext4 after a gap is ignored.
        do {
            suffix = "overtext"+String.valueOf(++pad);
        }
        while (getParameter(suffix)!=null);

        pad--;

        if (pad>0) { // overlay text found, initialize arrays
            osti = true;
            osCount = pad;
            os_t = new String[osCount];
            os_fg = new Color[osCount];
            os_sc = new Color[osCount];
            os_f = new Font[osCount];
            os_fm = new FontMetrics[osCount];
            os_type = new String[osCount];
            os_speed = new int[osCount];
            os_y = new int[osCount];

            for(int i=0;i<osCount;i++) {
                //Text
                localParam = "overtext"+String.valueOf(i+1);
                localParam2 = getParameter(localParam);
                os_t[i] = localParam2;

                //Colors
                os_fg[i] = parseColor("overtextcol"+String.valueOf(i+1), Color.white);
                os_sc[i] = parseColor("overtextcols"+String.valueOf(i+1), Color.black);

                //Vertical position for scrollleft or scrollright
                localTextParam = "overtexty"+String.valueOf(i+1);
                localParam = getParameter(localTextParam);
                if (localParam==null) {
                    // Default baseline offset of 10 for horizontal scrolling; os_reset adds a
                    // fraction of the text height.
                    os_y[i]=10;
                } else {
                    os_y[i]=Integer.parseInt(localParam);
                }

                //Font
                localTextParam = "overTextFont"+String.valueOf(i+1);
                localParam = getParameter(localTextParam);
                if (localParam==null) {
                    localParam = "Helvetica";
                }

                //Style
                localTextParam = "overTextStyle"+String.valueOf(i+1);
                localParam2 = getParameter(localTextParam);
                if (localParam2==null) {
                    styleExtract = Font.PLAIN;
                } else if (localParam2.equalsIgnoreCase("PLAIN")) {
                    styleExtract = Font.PLAIN;
                } else if (localParam2.equalsIgnoreCase("BOLD")) {
                    styleExtract = Font.BOLD;
                } else if (localParam2.equalsIgnoreCase("ITALIC")) {
                    styleExtract = Font.ITALIC;
                } else if (localParam2.equalsIgnoreCase("BOLD ITALIC")) {
                    styleExtract = Font.BOLD + Font.ITALIC;
                } else {
                    styleExtract = Font.PLAIN;
                }

                //Size
                localTextParam = "overTextSize"+String.valueOf(i+1);
                localParam2 = getParameter(localTextParam);
                if (localParam2==null) {
                    sizeExtract = 24;
                } else {
                    // A non-numeric size throws NumberFormatException out of init.
                    sizeExtract = Integer.parseInt(localParam2);
                }

                os_f[i]=new Font(localParam,styleExtract,sizeExtract);
                // Metrics come from osi2, so offscreenImage must exist before this method is
                // called.
                os_fm[i]=osi2.getFontMetrics(os_f[i]);

                //Effect
                localTextParam = "overTextType"+String.valueOf(i+1);
                os_type[i]=getParameter(localTextParam);
                if (os_type[i]==null) {
                    os_type[i]="scrollleft";
                }

                //Speed
                localParam = "overtextspeed"+String.valueOf(i+1);
                localParam2 = getParameter(localParam);
                if (localParam2==null) {
                    os_speed[i]=2;
                } else {
                    os_speed[i]=Integer.valueOf(localParam2).intValue();
                    // Values outside 1..4 fall back to 2, unlike speed, which is clamped.
                    if ((os_speed[i]<1) || (os_speed[i]>4)) {
                            os_speed[i]=2;
                    }
                }
            }

            // osCurrentIndex is still 0 here, so the first text line is set up.
            os_reset();
        }
    }

    /**
     * Places the current text just outside the visible area on the side it scrolls in from, and
     * caches its width and height for drawOS's end test. Horizontal types use os_y plus half and
     * an eighth of the height: height 28 and os_y 10 give 27.
     */
    void os_reset() {
        //Initialize effect and effect related parameters
        osWidth=os_fm[osCurrentIndex].stringWidth(os_t[osCurrentIndex]);
        osHeight=os_fm[osCurrentIndex].getHeight();

        if (os_type[osCurrentIndex].equalsIgnoreCase("scrolldown")) {
            osXPos=(width-osWidth)>>1;
            osYPos=0;
        } else if (os_type[osCurrentIndex].equalsIgnoreCase("scrollup")) {
            osXPos=(width-osWidth)>>1;
            osYPos=height+osHeight;
        } else if (os_type[osCurrentIndex].equalsIgnoreCase("scrollright")) {
            osXPos=-osWidth;
            osYPos=os_y[osCurrentIndex]+(osHeight>>1)+(osHeight>>3);
        } else {
            //Left scrolling is the default case
            osXPos=width;
            osYPos=os_y[osCurrentIndex]+(osHeight>>1)+(osHeight>>3);
        }
    }

    /**
     * Draws the current line with a one-pixel shadow down and to the right, then moves it by its
     * speed. When it passes fully out of view, the next line, wrapping to index 0 after the last,
     * is set up by os_reset. Only called when osti is true.
     */
    void drawOS(Graphics g) {
        //Main procedure for overlay drawing operations
        g.setFont(os_f[osCurrentIndex]);
        g.setColor(os_sc[osCurrentIndex]);
        g.drawString(os_t[osCurrentIndex],osXPos+1,osYPos+1);
        g.setColor(os_fg[osCurrentIndex]);
        g.drawString(os_t[osCurrentIndex],osXPos,osYPos);

        //Change vertical or horizontal position according to effect
        if (os_type[osCurrentIndex].equalsIgnoreCase("scrolldown")) {
            osYPos+=os_speed[osCurrentIndex];
        } else if (os_type[osCurrentIndex].equalsIgnoreCase("scrollup")) {
            osYPos-=os_speed[osCurrentIndex];
        } else if (os_type[osCurrentIndex].equalsIgnoreCase("scrollright")) {
            osXPos+=os_speed[osCurrentIndex];
        } else {
            //Left scrolling is the default case
            osXPos-=os_speed[osCurrentIndex];
        }

        //Check for effect completion and reset position and effect parameters
        if ((osYPos>(height+osHeight))||(osYPos<-osHeight)||(osXPos>width)||(osXPos<-osWidth)) {
            osCurrentIndex++;
            if (osCurrentIndex>=osCount) {
                osCurrentIndex=0;
            }
            os_reset();
        }
    }

    /**
     * Reads after width and height are set, because the default position centres the image: width
     * 300 and image width 100 give x = 150-50 = 100. osmi stays false when the parameter is
     * missing or the load fails.
     */
    void readOverImage() {
        String dirName = null;
        String localParam = null;
        dirName = "OverImage";
        localParam = getParameter(dirName);
        if (localParam != null) {
            overImage = fetchImage(localParam);
        }
        if (overImage != null) {
            osmi = true;
            osmiWidth = overImage.getWidth(this);
            osmiHeight = overImage.getHeight(this);
            dirName = "OverImageX";
            localParam = getParameter(dirName);
            if (localParam == null) {
                osmiXPos = (width >> 1) - (osmiWidth >> 1);
            } else {
                osmiXPos = Integer.valueOf(localParam).intValue();
            }
            dirName = "OverImageY";
            localParam = getParameter(dirName);
            if (localParam == null) {
                osmiYPos = (height >> 1) - (osmiHeight >> 1);
            } else {
                osmiYPos = Integer.valueOf(localParam).intValue();
            }
        }
    }
}
