import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless host, in this class loader, then
 * stops the game's loop thread and ticks paint() by hand, one call per frame, as the loop would.
 */
public class Phone {
    static GameCanvas canvas;
    static Image frame;
    static Graphics g;

    /** Starts the MIDlet with its records kept in files under a home of its own. */
    static void boot(String home) throws Exception {
        // With --rms file the records go under user.home, so each home keeps its own runs and
        // settings.
        System.setProperty("user.home", home);
        // The system class loader lets the tests read the same statics the MIDlet runs on.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "Midlet"});
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for the MIDlet, its canvas and the loop thread to exist.
        while ((Midlet.getInstance() == null || GameCanvas.getInstance() == null
                || ((GameCanvas) GameCanvas.getInstance()).thread == null) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        canvas = (GameCanvas) GameCanvas.getInstance();
        // An off-screen frame of 132 × 176 that every paint() draws into.
        frame = Image.createImage(132, 176);
        g = frame.getGraphics();
        // Setting paused makes the loop thread end, and join waits for it, so only tick() paints
        // after this.
        Midlet.paused = true;
        canvas.thread.join();
        Thread.sleep(100);
        // Fairies and broom witches come at random, also in the tick before calm(): one seed
        // keeps every run alike.
        GameCanvas.random = new java.util.Random(1);
    }

    /** A new folder for the emulator's records. */
    static String home() throws Exception {
        File home = File.createTempFile("phone", "");
        // createTempFile reserves a unique name; the file is swapped for a folder of that name.
        home.delete();
        home.mkdirs();
        return home.getPath();
    }

    /** Boots with records of its own, then ticks at the loop's pace until the main menu shows. */
    static void toMenu() throws Exception {
        toMenu(home());
    }

    static void toMenu(String home) throws Exception {
        boot(home);
        long end = System.currentTimeMillis() + 8000;
        while (GameCanvas.screen != GameCanvas.SCREEN_MAIN_MENU && System.currentTimeMillis() < end) {
            tick(1);
            Thread.sleep(25);
        }
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            canvas.paint(g);
        }
    }

    /** Holds a key for the given frames, then releases it. */
    static void hold(int key, int frames) {
        canvas.keyPressed(key);
        tick(frames);
        canvas.keyReleased(key);
        // One more frame, so the release is handled before the next key.
        tick(1);
    }

    static void press(int key) {
        hold(key, 1);
    }

    /** Waits until the hero obeys keys again, then presses one. */
    static void act(int key) {
        // Waits up to 100 frames while a script holds the hero.
        for (int i = 0; i < 100 && GameCanvas.scriptLock; i++) {
            tick(1);
        }
        press(key);
    }

    /** Picks the main menu item with the given index (0 Continue ... 5 Exit). */
    static void menu(int item) {
        // The item must be one the menu offers, or this never returns: Continue is skipped with no
        // run saved.
        while (menuIndex() != item) {
            press(54);
        }
        press(53);
    }

    static int menuIndex() {
        return Integer.parseInt(read("menuIndex"));
    }

    /** Starts a new game and lets the hero land; random fairies and witches are kept out. */
    static void newGame() {
        menu(1);
        calm();
        tick(40);
    }

    /** Back to the main menu from play, then a new game. */
    static void fresh() {
        if (GameCanvas.screen == GameCanvas.SCREEN_GAME) {
            // gameState 0 first, so -4 leaves play rather than only closing a screen shown over
            // it.
            GameCanvas.gameState = 0;
            press(-4);
        }
        newGame();
    }

    static void calm() {
        GameCanvas.fairyChance = 0;
        GameCanvas.broomChance = 0;
    }

    static int hero() {
        return GameCanvas.heroIndex;
    }

    static int x(int s) {
        // Positions are kept in eighths with a group offset. For example, left 152 and offset 8
        // give 160 >> 3 = 20.
        return (GameCanvas.spriteLeft[s] + GameCanvas.groupOffset[GameCanvas.groupXIndex[s]]) >> 3;
    }

    static int y(int s) {
        return (GameCanvas.spriteTop[s] + GameCanvas.groupOffset[GameCanvas.groupYIndex[s]]) >> 3;
    }

    static int health(int s) {
        return GameCanvas.spriteData[GameCanvas.spriteBase[s] + 9];
    }

    static int kind(int s) {
        return GameCanvas.spriteData[GameCanvas.spriteBase[s] + 6];
    }

    /** The first live sprite of a type, or -1. */
    static int find(int type) {
        // Slots are searched in index order, 0 to 99.
        for (int i = 0; i < 100; i++) {
            if (GameCanvas.spriteType[i] == type) {
                return i;
            }
        }
        return -1;
    }

    /** Walks the hero toward x (4 and 6), jumping (1 or 3) where a block stops him. */
    static void walkTo(int target) {
        // At most 300 steps; within 2 px counts as arrived.
        for (int i = 0; i < 300 && Math.abs(x(hero()) - target) > 2; i++) {
            // A screen open over the game is closed before walking.
            if (GameCanvas.gameState != 0) {
                press(-4);
            }
            int from = x(hero());
            boolean right = from < target;
            // Holds two frames for every three pixels still to go, 1 to 10 frames. For example, 30
            // px gives 10 frames and 6 px gives 4.
            hold(right ? 54 : 52, Math.max(1, Math.min(10, Math.abs(from - target) * 2 / 3)));
            // No movement means a block: jump (key 3 or 1), then keep walking for 30 frames.
            if (x(hero()) == from) {
                press(right ? 51 : 49);
                hold(right ? 54 : 52, 30);
            }
        }
    }

    /** Walks into the door at x (as a level names it) and presses 0: it opens or leads on. */
    static void enter(int doorX) {
        // Five past the door's x puts the hero on it.
        walkTo(doorX + 5);
        press(48);
        tick(4);
        // Chances are zeroed again once the move is done, before the next 20 frames.
        calm();
        tick(20);
    }

    /** Walks to the sorceress standing at x (as a level names her) from her right side. */
    static void toSorceress(int x) {
        // Stops 40 px to her right, then walks left into her for 12 frames.
        walkTo(x + 40);
        hold(52, 12);
    }

    /** In level 1: gathers the first trade's items and brings them to the sorceress. */
    static void firstTrade() {
        walkTo(350);
        toSorceress(120);
        // Closes the screen the trade opens.
        press(-4);
    }

    /** Number of copies of an item in the inventory. */
    static int count(int item) {
        int n = 0;
        for (int i = 0; i < GameCanvas.inventorySize; i++) {
            if (GameCanvas.inventory[i] == item) {
                n++;
            }
        }
        return n;
    }

    /** Reads a private static of the game, for what the screen alone does not tell. */
    static String read(String field) {
        try {
            Class<?> c = field.startsWith("SoundPlayer.") ? SoundPlayer.class : GameCanvas.class;
            // Without a dot, indexOf gives -1, so the whole name is used.
            java.lang.reflect.Field f = c.getDeclaredField(field.substring(field.indexOf('.') + 1));
            f.setAccessible(true);
            return String.valueOf(f.get(null));
        } catch (Exception e) {
            // Reflection failures become unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts the game again in a new JVM on the same records, as a phone restarts the MIDlet,
     * and returns the named statics once the menu shows.
     */
    static Map<String, String> restart(String... fields) throws Exception {
        // Five fixed arguments, then the field names for main().
        String[] cmd = new String[fields.length + 5];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-Djava.awt.headless=true";
        cmd[2] = "-cp";
        cmd[3] = System.getProperty("java.class.path");
        cmd[4] = "Phone";
        System.arraycopy(fields, 0, cmd, 5, fields.length);
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // The child boots on the same home, so it reads the same records.
        pb.environment().put("PHONE_HOME", System.getProperty("user.home"));
        // stderr is merged, so one reader drains both streams.
        Process p = pb.redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        Map<String, String> values = new HashMap<String, String>();
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            int eq = line.indexOf('=');
            // Only "phone:name=value" lines count and other output is skipped; 6 is the length of
            // "phone:".
            if (line.startsWith("phone:") && eq > 0) {
                values.put(line.substring(6, eq), line.substring(eq + 1));
            }
        }
        // Waits for the exit only after the output has ended.
        p.waitFor();
        return values;
    }

    public static void main(String[] fields) throws Exception {
        toMenu(System.getenv("PHONE_HOME"));
        for (String f : fields) {
            // "pressN" presses key code N at that point in the list.
            if (f.startsWith("press")) {
                press(Integer.parseInt(f.substring(5)));
            } else if (f.equals("health")) {
                System.out.println("phone:health=" + health(hero()));
            } else if (f.equals("inventory")) {
                // Only the first inventorySize entries are printed, for example "[24]".
                byte[] items = new byte[GameCanvas.inventorySize];
                System.arraycopy(GameCanvas.inventory, 0, items, 0, items.length);
                System.out.println("phone:inventory=" + java.util.Arrays.toString(items));
            } else {
                System.out.println("phone:" + f + "=" + read(f));
            }
        }
        // Exits at once, so the parent's waitFor returns.
        System.exit(0);
    }
}
