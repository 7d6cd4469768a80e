/*
 * Boots one MIDlet for the whole class with fresh records, records how the splash gives way to the
 * menu, then checks the main menu, settings, help and about screens and the sounds through Phone.
 * Before each test backToMenu presses back up to three times, so every test starts on the main
 * menu. Settings are checked across restarts in a second JVM on the same records, and one test
 * reads SoundPlayer's private player by reflection. The exit test destroys the MIDlet the others
 * share.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu screens, in one MIDlet started as the host starts it. */
public class MenuTest {
    /**
     * Filled once in start: whether the splash was the first screen, the milliseconds until the
     * menu showed, and the menu item selected on arrival.
     */
    static boolean splashFirst;
    static long menuAfter;
    static int firstItem;

    @BeforeClass
    public static void start() throws Exception {
        Phone.boot(Phone.home());
        // Time is measured from the canvas's startTime, not from when this method runs.
        long t = Phone.canvas.startTime;
        splashFirst = GameCanvas.screen == GameCanvas.SCREEN_SPLASH;
        // Ticks at about the loop's pace, with an 8-second cap so a stuck splash fails the test
        // instead of hanging.
        while (GameCanvas.screen != GameCanvas.SCREEN_MAIN_MENU && System.currentTimeMillis() - t < 8000) {
            Phone.tick(1);
            Thread.sleep(25);
        }
        menuAfter = System.currentTimeMillis() - t;
        firstItem = Phone.menuIndex();
    }

    @Before
    public void backToMenu() {
        // At most three presses of -4, checking the screen before each, so a test that ends deeper
        // in the menus still returns.
        for (int i = 0; i < 3 && GameCanvas.screen != GameCanvas.SCREEN_MAIN_MENU; i++) {
            Phone.press(-4);
        }
    }

    @Test
    public void splashThenMenuWithoutContinue() {
        assertTrue(splashFirst);
        assertEquals(GameCanvas.SCREEN_MAIN_MENU, GameCanvas.screen);
        // The splash must last about four seconds: more than 3900 ms and under 5000.
        assertTrue("menu after " + menuAfter + " ms", menuAfter > 3900 && menuAfter < 5000);
        // no run saved: the menu starts at New Game and cycles past Continue
        assertEquals(1, firstItem);
        // Six presses of key 6 go all the way round from New Game, and index 0 is never reached.
        for (int i = 0; i < 6; i++) {
            Phone.press(54);
            assertTrue(Phone.menuIndex() != 0);
        }
    }

    @Test
    public void menuCyclesBothWays() {
        // Item 4 opens About and -4 returns with the cursor still on 4, so one press of key 6
        // reaches 5.
        Phone.menu(4);
        Phone.press(-4);
        Phone.press(54);
        assertEquals(5, Phone.menuIndex());
        // From 5, -62 wraps round to 1, skipping 0; key 4 wraps back to 5, and -61 moves back to
        // 4.
        Phone.press(-62);
        assertEquals(1, Phone.menuIndex());
        Phone.press(52);
        assertEquals(5, Phone.menuIndex());
        Phone.press(-61);
        assertEquals(4, Phone.menuIndex());
        // -1 selects the item under the cursor.
        Phone.press(-1);
        assertEquals(GameCanvas.SCREEN_ABOUT, GameCanvas.screen);
    }

    @Test
    public void settingsAreSavedAndReadOnTheNextStart() throws Exception {
        Phone.menu(2);
        assertEquals(GameCanvas.SCREEN_SETTINGS, GameCanvas.screen);
        // the cursor starts on the difficulty in force
        Phone.press(50);
        // One press of key 2 then -1 selects difficulty 0, one row above the difficulty in force.
        Phone.press(-1);
        assertEquals(0, GameCanvas.difficulty);
        // Two presses of key 8 then key 5 select difficulty 2.
        Phone.press(56);
        Phone.press(56);
        Phone.press(53);
        assertEquals(2, GameCanvas.difficulty);
        // Five more presses of key 8 reach the sound row; key 5 turns sound off, and SoundPlayer's
        // own flag follows the canvas's.
        for (int i = 0; i < 5; i++) {
            Phone.press(56);
        }
        Phone.press(53);
        assertFalse(GameCanvas.soundOn);
        assertEquals("false", Phone.read("SoundPlayer.enabled"));
        Phone.press(-4);
        assertEquals(GameCanvas.SCREEN_MAIN_MENU, GameCanvas.screen);

        // The values are read in a fresh JVM on the same records, so they must come from saved
        // settings.
        Map<String, String> next = Phone.restart("difficulty", "soundOn", "SoundPlayer.enabled");
        assertEquals("2", next.get("difficulty"));
        assertEquals("false", next.get("soundOn"));
        assertEquals("false", next.get("SoundPlayer.enabled"));

        Phone.menu(2);
        // From difficulty 2 one press of key 8 reaches sound and key 5 turns it on; two presses of
        // key 2 then select difficulty 1, and the restart shows both were saved.
        Phone.press(56);
        Phone.press(53);
        Phone.press(50);
        Phone.press(50);
        Phone.press(53);
        Phone.press(-4);
        next = Phone.restart("difficulty", "soundOn");
        assertEquals("1", next.get("difficulty"));
        assertEquals("true", next.get("soundOn"));
    }

    @Test
    public void helpAndAboutScrollWithinTheirText() {
        Phone.menu(3);
        assertEquals(GameCanvas.SCREEN_HELP, GameCanvas.screen);
        int lines = GameCanvas.textLineCount;
        assertTrue(lines > 9);
        // Every help line must be narrower than 110 pixels in the small font, so the text wraps
        // within the screen.
        for (int i = 0; i < lines; i++) {
            assertTrue(GameCanvas.smallFont.stringWidth(GameCanvas.textLines[i]) < 110);
        }
        // Key 2 at the top keeps the scroll at 0 rather than wrapping.
        Phone.press(50);
        assertEquals(0, GameCanvas.listScroll);
        for (int i = 0; i < 30; i++) {
            Phone.press(56);
        }
        // the ring and bottle icons stand beside their lines of the text
        int[] px = new int[1];
        int line = 24 + (GameCanvas.smallFont.getHeight() + 2) * (37 - GameCanvas.listScroll);
        Phone.frame.getRGB(px, 0, 1, 20, line - 5, 1, 1);
        assertEquals(bonusColour(), px[0] & 0xFFFFFF);
        for (int i = 0; i < lines; i++) {
            Phone.press(56);
        }
        // Scrolling stops when the last nine lines fill the view, so it ends at lines minus 9.
        assertEquals(lines - 9, GameCanvas.listScroll);
        Phone.press(-1);
        assertEquals(GameCanvas.SCREEN_MAIN_MENU, GameCanvas.screen);

        Phone.menu(4);
        assertEquals(GameCanvas.SCREEN_ABOUT, GameCanvas.screen);
        assertTrue(GameCanvas.textLineCount >= 3);
        Phone.press(56);
        // About's text fits in one view, so key 8 leaves the scroll at 0.
        assertEquals(0, GameCanvas.listScroll);
        Phone.press(-4);
        assertEquals(GameCanvas.SCREEN_MAIN_MENU, GameCanvas.screen);
    }

    static int bonusColour() {
        int[] px = new int[1];
        // Cuts a 1 by 1 image from image 2 at 0, 0 and returns that pixel's colour without alpha.
        javax.microedition.lcdui.Image.createImage(GameCanvas.images[2], 0, 0, 1, 1, 0).getRGB(px, 0, 1, 0, 0, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    @Test
    public void everySoundFindsItsResource() throws Exception {
        // Every public SoundPlayer field of GameCanvas must name a resource the class loader
        // finds; a failure reports the missing name.
        for (Field f : GameCanvas.class.getFields()) {
            if (f.getType() == SoundPlayer.class) {
                SoundPlayer s = (SoundPlayer) f.get(null);
                assertNotNull(s.resourceName, GameCanvas.class.getResourceAsStream(s.resourceName));
            }
        }
        // Playing a resource that does not exist must return without throwing.
        new SoundPlayer("/missing.mid").play();
    }

    @Test
    public void playingASoundAgainClosesItsOldPlayer() throws Exception {
        for (Field f : GameCanvas.class.getFields()) {
            if (f.getType() == SoundPlayer.class) {
                ((SoundPlayer) f.get(null)).stop();
            }
        }
        // Sound is turned on so play goes ahead whatever earlier tests left.
        SoundPlayer.setEnabled(true);
        SoundPlayer boom = new SoundPlayer("/boom.mid");
        // The private player field is read before and after play; play must make a new Player and
        // leave the old one CLOSED.
        Field player = SoundPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        Player old = (Player) player.get(boom);
        boom.play();
        assertNotSame(old, player.get(boom));
        assertEquals(Player.CLOSED, old.getState());
        boom.stop();
    }

    @Test
    public void zzExitDestroysTheMidlet() {
        // Exit must mark the MIDlet paused and leave no MIDlet context, or only the launcher's.
        Phone.menu(5);
        assertTrue(Midlet.paused);
        assertTrue(MIDletBridge.getMIDletContext() == null || MIDletBridge.getMIDletContext().isLauncher());
    }
}
