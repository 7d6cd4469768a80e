/*
 * Drives the game through the Phone helper across its levels. Each test starts from a new game in
 * level 1, moves the hero with key presses, ticks frames by hand, then reads the game's statics
 * and the drawn frame. The door test goes from level 1 to 3 and back. The saved-run test restarts
 * the game in a second JVM on the same records. The crystal test trades at two sorceresses before
 * the win screen, with assertBackground and lying as shared checks on the sprite tables and
 * images.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Doors between the four levels, saved runs and the crystal ending. */
public class LevelsTest {
    /**
     * Boots the MIDlet once for the class, with records in a fresh temporary home, and ticks until
     * the main menu shows; every test then shares that one running game.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.toMenu();
    }

    @Before
    public void newGame() {
        // Leaves play through the menu first if a test ended there, so no test depends on where
        // another left the hero.
        Phone.fresh();
    }

    /** Items of a kind still lying in the level. */
    static int lying(int item) {
        // Scans all 100 sprite slots; a slot counts only while its type is still 5 and its kind,
        // sprite data at offset 6, equals the item.
        int n = 0;
        for (int i = 0; i < 100; i++) {
            if (GameCanvas.spriteType[i] == 5 && Phone.kind(i) == item) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void doorsJoinLevelsInPairs() {
        // Phone.x shifts the fixed-point position right by 3, so one unit here is eight internal
        // units; a new game puts the hero at 20.
        assertEquals(20, Phone.x(Phone.hero()));
        assertBackground();
        // Holding key 6 for 3 frames walks him into the door beside the start.
        Phone.hold(54, 3);
        // touching the door: the HUD names its target, and "leave" while collectibles remain
        assertEquals(3, GameCanvas.doorLevel);
        assertTrue(GameCanvas.showShotHud && GameCanvas.showBottleHud);
        // Key 0 at a door leads on; four frames give the level change time to run before the
        // checks.
        Phone.press(48);
        Phone.tick(4);
        assertEquals(3, GameCanvas.levelIndex);
        // Arriving from level 1, the hero stands at 380 in level 3, by the door that leads back.
        assertEquals(380, Phone.x(Phone.hero()));
        assertBackground();
        Phone.hold(54, 3);
        assertEquals(1, GameCanvas.doorLevel);
        Phone.press(48);
        Phone.tick(4);
        assertEquals(1, GameCanvas.levelIndex);
        assertEquals(20, Phone.x(Phone.hero()));
    }

    @Test
    public void takenPickupsAndKilledEnemiesStayGone() {
        // Walking to 60 and then 280 picks up every item of kind 22 on the way, as the zero count
        // below shows.
        Phone.walkTo(60);
        Phone.walkTo(280);
        assertEquals(0, lying(22));
        Phone.walkTo(430);
        int devil = Phone.find(20);
        // Up to 20 shots, each after the hero obeys keys again; the loop stops as soon as the
        // devil's type turns negative.
        for (int i = 0; i < 20 && GameCanvas.spriteType[devil] >= 0; i++) {
            Phone.act(53);
            Phone.tick(5);
        }
        Phone.calm();
        Phone.walkTo(40);
        // Through the door at 20 into level 3 and back through its door at 380, so level 1 is
        // loaded again from what the run kept.
        Phone.enter(20);
        Phone.enter(380);
        assertEquals(1, GameCanvas.levelIndex);
        assertEquals(0, lying(22));
        assertEquals(-1, Phone.find(20));
        assertEquals(1, lying(6));

        // A new game starts the level over: all five kind-22 items and the devil are back.
        Phone.fresh();
        assertEquals(5, lying(22));
        assertTrue(Phone.find(20) >= 0);
    }

    @Test
    public void continueAfterARestartRestoresTheRun() throws Exception {
        // firstTrade gathers level 1's items and trades them for item 24, the one item the
        // restored inventory holds.
        Phone.firstTrade();
        Phone.walkTo(420);
        // Jumping right from 420 lands on the platform and takes its ring, setting flyingRing.
        Phone.press(51);
        Phone.hold(54, 10);
        Phone.tick(30);
        assertTrue(GameCanvas.flyingRing);
        Phone.walkTo(60);
        Phone.act(53);
        // Health two below the current value is written straight into the hero's sprite data at
        // offset 9, so the restored value can only come from what was saved.
        int health = Phone.health(Phone.hero()) - 2;
        GameCanvas.spriteData[GameCanvas.spriteBase[Phone.hero()] + 9] = (short) health;
        Phone.enter(20);
        assertEquals(3, GameCanvas.levelIndex);

        // The child handles the names in order, so menuIndex is read before key 5 is pressed, and
        // the rest after that press has picked the menu's first item.
        Map<String, String> next = Phone.restart("menuIndex", "press53", "levelIndex", "roomIndex",
                "health", "ammo", "recipeStep", "inventory", "flyingRing");
        assertEquals("0", next.get("menuIndex"));
        assertEquals("3", next.get("levelIndex"));
        assertEquals("0", next.get("roomIndex"));
        assertEquals("" + health, next.get("health"));
        assertEquals("" + GameCanvas.ammo, next.get("ammo"));
        assertEquals("1", next.get("recipeStep"));
        // rings stay in their room: 6 and 8 are not carried out
        assertEquals("[24]", next.get("inventory"));
        // flyingRing was true when the run left level 1 but comes back false, since the ring
        // stayed behind.
        assertEquals("false", next.get("flyingRing"));
    }

    @Test
    public void crystalEndsTheGame() throws Exception {
        Phone.firstTrade();
        // The first press at the door at 262 opens it with the key, the second leads on to level
        // 2.
        Phone.enter(262);
        Phone.enter(262);
        assertEquals(2, GameCanvas.levelIndex);
        assertBackground();
        // In level 2, four of item 19 are gathered up to 350 and traded at the sorceress at 100
        // for item 23.
        trade(350, 19, 4, 100, 23);
        Phone.enter(470);
        Phone.enter(470);
        assertEquals(4, GameCanvas.levelIndex);
        assertBackground();
        // In level 4, ten of item 21 gathered up to 360 are traded at the sorceress at 90 for item
        // 25.
        trade(360, 21, 10, 90, 25);
        Phone.enter(490);
        // ring 7, on the way: enemies no longer see the hero (his body box is gone)
        assertEquals(1, Phone.count(7));
        assertEquals(-1, Phone.find(8));
        Phone.enter(490);
        assertEquals(3, GameCanvas.levelIndex);
        assertBackground();

        Phone.walkTo(80);
        // Walking to 80 in level 3 and waiting 60 frames brings the win.
        Phone.tick(60);
        assertTrue(GameCanvas.gameWon);
        assertEquals(101, GameCanvas.spriteData[GameCanvas.spriteBase[Phone.hero()] + 3]);
        int sorceress = Phone.find(27);
        assertEquals(107, GameCanvas.spriteData[GameCanvas.spriteBase[sorceress] + 3]);
        // Two yellow bands show at once; the third, from y 142, appears only after more than three
        // seconds of wall-clock time, so the test sleeps rather than ticks.
        assertTrue(PlayTest.pixels(10, 20, 120, 50, 0xFFFF00));
        assertTrue(PlayTest.pixels(10, 125, 120, 140, 0xFFFF00));
        assertFalse(PlayTest.pixels(10, 142, 120, 160, 0xFFFF00));
        Thread.sleep(3100);
        Phone.tick(2);
        assertTrue(PlayTest.pixels(10, 142, 120, 160, 0xFFFF00));
        // Leaving the ending returns to the menu at New Game, index 1, so no run is left to
        // continue.
        Phone.press(-4);
        assertEquals(GameCanvas.SCREEN_MAIN_MENU, GameCanvas.screen);
        assertEquals(1, Phone.menuIndex());
    }

    /** Gathers a trade's items up to x, then trades them with the sorceress for the key. */
    static void trade(int x, int item, int count, int sorceress, int key) {
        Phone.walkTo(x);
        // The inventory must hold exactly count of the item before the trade and one key after it;
        // the closing press leaves the sorceress's screen.
        assertEquals(count, Phone.count(item));
        Phone.toSorceress(sorceress);
        assertEquals(1, Phone.count(key));
        Phone.press(-4);
    }

    /**
     * The background as drawn: tiles in worlds 1 and 2, where the hazard columns show the image's
     * second half, and the wide image in worlds 0 and 3.
     */
    static void assertBackground() {
        // Two frames let the level just entered be drawn before pixels are compared.
        Phone.tick(2);
        int[] want = new int[1];
        int[] got = new int[1];
        // Samples sx 5 and 69 of the 132-pixel frame, both at y 60; the next step, 133, ends the
        // loop.
        for (int sx = 5; sx < 132; sx += 64) {
            int x = GameCanvas.cameraX + sx;
            // Tiles are 64 pixels wide, so x >> 6 is the column; with cameraX 100 and sx 5, x is
            // 105, column 1 and ix 41, or 105 in a hazard column.
            int column = x >> 6;
            int ix = 0;
            int iy = 0;
            // Outside worlds 1 and 2 the expected colour is the image's pixel at 0, 0 for both
            // samples.
            if (GameCanvas.worldType == 1 || GameCanvas.worldType == 2) {
                boolean hazard = column >= GameCanvas.hazardStart && column < GameCanvas.hazardEnd;
                ix = (x & 63) + (hazard ? 64 : 0);
                // y wraps at 128, so the tile image repeats every 128 pixels down.
                iy = (GameCanvas.cameraY + 60) & 127;
            }
            GameCanvas.images[12].getRGB(want, 0, 1, ix, iy, 1, 1);
            Phone.frame.getRGB(got, 0, 1, sx, 60, 1, 1);
            // Only the RGB bits are compared; alpha is masked off.
            assertEquals(want[0] & 0xFFFFFF, got[0] & 0xFFFFFF);
        }
    }
}
