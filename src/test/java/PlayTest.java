/*
 * Plays level 1 from a new game with key presses through Phone, checking movement, shots, the
 * staff kick, pickups and the inventory screen, enemies, the random fairy and broom witch, the
 * sorceress's trade and the locked door. The game is booted once for the class, and each test
 * starts a new game, so every test begins with the hero at the level's start. Checks read the
 * sprite tables, type and sprite data at fixed offsets, and the drawn frame. pixels is the colour
 * search the other test classes share.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Playing level 1 from New Game, with the keys a player presses. */
public class PlayTest {
    /**
     * One boot, with records in a fresh home, for all tests in the class.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.toMenu();
    }

    @Before
    public void newGame() {
        Phone.fresh();
    }

    static int hero() {
        return Phone.hero();
    }

    /**
     * Negative once a sprite is gone, as the shot and enemy checks rely on.
     */
    static int type(int s) {
        return GameCanvas.spriteType[s];
    }

    @Test
    public void heroStandsWalksJumpsAndLands() {
        assertEquals(2, type(hero()));
        // The hero stands as type 2 at y 205, give or take 1.
        assertEquals(205, Phone.y(hero()), 1);
        int x = Phone.x(hero());
        Phone.hold(54, 20);
        assertTrue(Phone.x(hero()) > x + 20);
        // 60 frames of key 4 reach the left edge, where x stops at 0.
        Phone.hold(52, 60);
        assertEquals(0, Phone.x(hero()));

        // 2 jumps from the ground only: pressed again in the air it adds nothing
        int top = 999;
        Phone.press(50);
        for (int i = 0; i < 40; i++) {
            // Key 2 jumps; the second press at frame 8 comes in the air, and the top over 40
            // frames must still be one jump's, 146 give or take 3.
            if (i == 8) {
                Phone.press(50);
            }
            Phone.tick(1);
            top = Math.min(top, Phone.y(hero()));
        }
        assertEquals(146, top, 3);
        assertEquals(2, type(hero()));
        // After landing the hero is type 2 again, and key 3 jumps forward to the right.
        Phone.press(51);
        Phone.tick(40);
        assertTrue(Phone.x(hero()) > 20);

        // a block stops him from the side, and he lands on it with a jump
        Phone.walkTo(280);
        Phone.hold(54, 20);
        // The block's side stops him at 290, give or take 1.
        assertEquals(290, Phone.x(hero()), 1);
        Phone.press(51);
        Phone.hold(54, 20);
        Phone.tick(10);
        // On the block he stands at 212 minus 35, and the camera has scrolled past 150.
        assertEquals(212 - 35, Phone.y(hero()), 1);
        assertTrue(GameCanvas.cameraX > 150);

        // the platform carries him; its ring lets him jump in the air, up to the ceiling
        Phone.walkTo(420);
        // From 420 a jump to the right lands on the platform at 190 minus 35 and takes its ring.
        Phone.press(51);
        Phone.hold(54, 10);
        Phone.tick(30);
        assertEquals(190 - 35, Phone.y(hero()), 1);
        assertTrue(GameCanvas.flyingRing);
        top = 999;
        // Twenty jumps, four frames apart, climb until the ceiling holds him between -30 and 20.
        for (int i = 0; i < 20; i++) {
            Phone.press(50);
            Phone.tick(4);
            top = Math.min(top, Phone.y(hero()));
        }
        assertTrue(top >= -30 && top < 20);
    }

    @Test
    public void shotsCostAmmoUnlessRingEightIsHeld() {
        // A new game gives 5 ammo; key 5 puts a type 26 shot in play and takes one.
        assertEquals(5, GameCanvas.ammo);
        Phone.press(53);
        int shot = Phone.find(26);
        assertTrue(shot >= 0);
        assertEquals(4, GameCanvas.ammo);
        int x = Phone.x(shot);
        Phone.tick(2);
        // The shot flies left, toward smaller x.
        assertTrue(Phone.x(shot) < x);
        Phone.tick(8);
        // it has burst on the wall
        assertTrue(type(shot) < 0);
        // act waits out scriptLock before each of the four shots, so all of them fire and ammo
        // reaches 0.
        for (int i = 0; i < 4; i++) {
            Phone.act(53);
        }
        assertEquals(0, GameCanvas.ammo);
        Phone.tick(10);
        // With no ammo, key 5 makes no shot.
        Phone.press(53);
        assertEquals(-1, Phone.find(26));

        // The pickup near 60 sets unlimitedShots, and a shot then fires while ammo stays 0.
        Phone.walkTo(60);
        assertTrue(GameCanvas.unlimitedShots);
        Phone.press(53);
        assertTrue(Phone.find(26) >= 0);
        assertEquals(0, GameCanvas.ammo);
    }

    @Test
    public void staffKickHitsAnEnemy() {
        Phone.walkTo(430);
        int devil = Phone.find(20);
        // Waits until the devil comes within 22 of the hero.
        while (Phone.x(devil) > Phone.x(hero()) + 22) {
            Phone.tick(1);
        }
        // Key 8 kicks with the staff; the hero's sprite data at offset 3 reads 17 at once.
        Phone.press(56);
        assertEquals(17, GameCanvas.spriteData[GameCanvas.spriteBase[hero()] + 3]);
        Phone.tick(4);
        Phone.tick(20);
        // The kick leaves the devil at 2 of its 3 health.
        assertEquals(2, Phone.health(devil));
    }

    @Test
    public void pickupsFillTheInventoryAndItsScreen() {
        // -1 opens the inventory screen, gameState 1, with yellow in its middle, and -4 closes it
        // back to play.
        Phone.press(-1);
        assertEquals(1, GameCanvas.gameState);
        assertTrue(pixels(40, 70, 92, 88, 0xFFFF00));
        Phone.press(-4);
        assertEquals(0, GameCanvas.gameState);

        // the life bottle heals 5, up to the difficulty's cap of 10
        GameCanvas.spriteData[GameCanvas.spriteBase[hero()] + 9] = 7;
        // From health 7 the bottle at 90 would give 12, so reading 10 shows the cap.
        Phone.walkTo(90);
        assertEquals(10, Phone.health(hero()));
        // Up to 350 the hero gathers five of item 22 and one each of 5 and 8.
        Phone.walkTo(350);
        assertEquals(5, Phone.count(22));
        assertEquals(1, Phone.count(5));
        assertEquals(1, Phone.count(8));
        Phone.press(-1);
        // one icon an item, with its count beside it
        int bonus = MenuTest.bonusColour();
        // Icons sit every 20 pixels from x 15: the three kinds held fill the first three slots,
        // and the fourth stays empty.
        assertTrue(pixels(15, 24, 26, 33, bonus));
        assertTrue(pixels(35, 24, 46, 33, bonus));
        assertTrue(pixels(55, 24, 66, 33, bonus));
        assertFalse(pixels(75, 24, 86, 33, bonus));
        // Green shows below the second icon and not below the first.
        assertTrue(pixels(35, 34, 45, 50, 0x00FF00));
        assertFalse(pixels(15, 34, 25, 50, 0x00FF00));
        Phone.press(-4);
        assertEquals(0, GameCanvas.gameState);
    }

    static int health(int s) {
        // Gives 0 for a freed slot, so a dead sprite's leftover data is not read as health.
        return type(s) < 0 ? 0 : Phone.health(s);
    }

    /**
     * Scans from x0, y0 up to but not including x1, y1 and returns on the first pixel whose RGB
     * equals rgb, alpha masked off; an empty rectangle gives false.
     */
    static boolean pixels(int x0, int y0, int x1, int y1, int rgb) {
        int[] px = new int[1];
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                Phone.frame.getRGB(px, 0, 1, x, y, 1, 1);
                if ((px[0] & 0xFFFFFF) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void enemiesWalkTurnAttackAndDie() {
        Phone.walkTo(430);
        int devil = Phone.find(20);
        // Within 20 frames the devil walks left, toward the hero.
        int x = Phone.x(devil);
        Phone.tick(20);
        assertTrue(Phone.x(devil) < x);
        int health = Phone.health(hero());
        // Type 15 is the hero being hit: the hit costs 1 health and knocks him left of 430.
        while (type(hero()) != 15) {
            Phone.tick(1);
        }
        assertEquals(health - 1, Phone.health(hero()));
        assertTrue(Phone.x(hero()) < 430);

        // each shot takes one of its 3 health, and at 0 it is gone
        for (int i = 0; i < 10 && health(devil) > 0; i++) {
            int before = health(devil);
            // Each round waits, at most 30 frames, for the shot to leave play, then checks the
            // devil lost at most one health.
            Phone.act(53);
            for (int t = 0; t < 30 && Phone.find(26) >= 0; t++) {
                Phone.tick(1);
            }
            assertTrue(health(devil) >= before - 1);
        }
        // After its death neither type 20 nor 21 remains.
        Phone.tick(4);
        assertEquals(-1, Phone.find(20));
        assertEquals(-1, Phone.find(21));
    }

    @Test
    public void deathEndsTheRunAndHidesContinue() {
        Phone.walkTo(430);
        // Stands in the devil's path until heroDead, capped at 2000 frames.
        for (int i = 0; i < 2000 && !GameCanvas.heroDead; i++) {
            Phone.tick(1);
        }
        assertTrue(GameCanvas.heroDead);
        // While dead, key 2 and -1 neither leave the game screen nor open the inventory.
        Phone.press(50);
        Phone.press(-1);
        assertEquals(GameCanvas.SCREEN_GAME, GameCanvas.screen);
        assertEquals(0, GameCanvas.gameState);
        // -4 ends the run: the menu comes back on New Game, with index 0 hidden.
        Phone.press(-4);
        assertEquals(GameCanvas.SCREEN_MAIN_MENU, GameCanvas.screen);
        assertEquals(1, Phone.menuIndex());
    }

    @Test
    public void menuDuringPlayAndContinue() {
        Phone.hold(54, 20);
        int x = Phone.x(hero());
        // -4 during play opens the menu on index 0, and key 5 resumes at the same x.
        Phone.press(-4);
        assertEquals(GameCanvas.SCREEN_MAIN_MENU, GameCanvas.screen);
        assertEquals(0, Phone.menuIndex());
        Phone.press(53);
        assertEquals(GameCanvas.SCREEN_GAME, GameCanvas.screen);
        assertEquals(x, Phone.x(hero()));
        Phone.hold(54, 10);
        assertTrue(Phone.x(hero()) > x);
    }
    @Test
    public void enemiesTurnAtABlockAndButt() {
        // from the platform the hero is out of their reach: they walk by and turn at the block
        Phone.walkTo(420);
        // The same jump onto the platform as in the first test.
        Phone.press(51);
        Phone.hold(54, 10);
        Phone.tick(30);
        int devil = Phone.find(20);
        int unicorn = Phone.find(23);
        // Up to 600 frames until both enemies' facing, offset 2, leaves 0; both must face 1, with
        // the unicorn left of 420 and still at 3 health.
        for (int i = 0; i < 600 && (facing(devil) == 0 || facing(unicorn) == 0); i++) {
            Phone.tick(1);
        }
        assertEquals(1, facing(devil));
        assertEquals(1, facing(unicorn));
        assertTrue(Phone.x(unicorn) < 420);
        assertEquals(3, Phone.health(unicorn));

        int health = Phone.health(hero());
        boolean butted = false;
        // Every 20 frames, when the hero obeys keys, he walks to 15 left of the unicorn, until a
        // type 25 sprite appears.
        for (int i = 0; i < 600 && !butted; i++) {
            if (i % 20 == 0 && !GameCanvas.scriptLock) {
                Phone.walkTo(Phone.x(unicorn) - 15);
            }
            Phone.tick(1);
            butted = Phone.find(25) >= 0;
        }
        assertTrue(butted);
        // Within 10 frames of that the hero turns type 15 and has lost health.
        for (int i = 0; i < 10 && type(hero()) != 15; i++) {
            Phone.tick(1);
        }
        assertEquals(15, type(hero()));
        assertTrue(Phone.health(hero()) < health);
    }

    static int facing(int s) {
        return GameCanvas.spriteData[GameCanvas.spriteBase[s] + 2];
    }

    @Test
    public void fairyHealsAndLeaves() {
        // Health 4 and a fairy chance of 10000 for four frames bring a fairy; the chance goes back
        // to 0 so no second one comes.
        GameCanvas.spriteData[GameCanvas.spriteBase[hero()] + 9] = 4;
        GameCanvas.fairyChance = 10000;
        Phone.tick(4);
        GameCanvas.fairyChance = 0;
        int fairy = Phone.find(18);
        int y = Phone.y(fairy);
        for (int i = 0; i < 300 && type(fairy) == 18; i++) {
            // The hero follows the fairy's x, holding key 6 or 4 two frames at a time, until the
            // fairy is gone; by round 20 it must have come down.
            Phone.hold(Phone.x(hero()) < Phone.x(fairy) + 4 ? 54 : 52, 2);
            if (i == 20) {
                assertTrue(Phone.y(fairy) > y);
            }
        }
        // The fairy leaves him at 5, from the 4 set above.
        assertEquals(5, Phone.health(hero()));
        assertEquals(-1, Phone.find(18));
    }

    @Test
    public void broomWitchDropsAnElfThatAttacks() {
        // At 240 a broom witch, type 6, is forced in the same way, carrying a type 16 load.
        Phone.walkTo(240);
        GameCanvas.broomChance = 10000;
        Phone.tick(4);
        GameCanvas.broomChance = 0;
        int witch = Phone.find(6);
        int load = Phone.find(16);
        int x = Phone.x(witch);
        // Waits until the load changes type; meanwhile the witch has flown right.
        for (int i = 0; i < 400 && type(load) == 16; i++) {
            Phone.tick(1);
        }
        assertTrue(Phone.x(witch) > x);
        // the load falls as a seed, grows into an elf beside the hero, walks and attacks
        assertEquals(9, type(load));
        // seen counts the frames the load's slot spends in each type.
        int[] seen = new int[32];
        int health = Phone.health(hero());
        for (int i = 0; i < 400 && Phone.health(hero()) == health; i++) {
            Phone.tick(1);
            seen[type(load)]++;
        }
        // On the way to its attack the load must have been type 11 and 13.
        assertTrue(seen[11] > 0 && seen[13] > 0);
        assertTrue(Phone.health(hero()) < health);
        int x0 = Phone.x(load);
        for (int i = 0; i < 40; i++) {
            Phone.tick(1);
            seen[type(load)]++;
        }
        // Forty frames later it has also been type 12 and has moved.
        assertTrue(seen[12] > 0 && Phone.x(load) != x0);
    }
    @Test
    public void sorceressAsksThenTrades() {
        // Walking into the sorceress at 105 without the items opens her dialog, gameState 2; key 0
        // beside her opens it again.
        Phone.walkTo(105);
        Phone.hold(54, 6);
        assertEquals(2, GameCanvas.gameState);
        Phone.press(-4);
        Phone.tick(10);
        assertEquals(0, GameCanvas.gameState);
        Phone.press(48);
        Phone.tick(2);
        assertEquals(2, GameCanvas.gameState);
        Phone.press(-4);

        // With five of item 22 and item 5 in hand, meeting her trades them for item 24, and the
        // inventory screen opens.
        Phone.walkTo(350);
        assertEquals(5, Phone.count(22));
        Phone.toSorceress(120);
        assertEquals(1, GameCanvas.gameState);
        assertEquals(0, Phone.count(22));
        assertEquals(0, Phone.count(5));
        assertEquals(1, Phone.count(24));
    }

    @Test
    public void lockedDoorOpensWithItsKey() {
        // Key 0 at the locked door, type 30, leaves it shut and shows message 24 for a while.
        Phone.walkTo(270);
        int door = Phone.find(30);
        Phone.press(48);
        assertEquals(30, type(door));
        assertEquals("24", Phone.read("messageId"));
        assertTrue(Integer.parseInt(Phone.read("messageTimer")) > 0);
        // the HUD names the level behind it
        assertEquals(2, GameCanvas.doorLevel);

        // With item 24 from the first trade the same press opens it, turning its type to 31.
        Phone.firstTrade();
        Phone.walkTo(270);
        Phone.press(48);
        assertEquals(31, type(door));
    }
}
