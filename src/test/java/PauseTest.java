import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The phone pausing and hiding the game, through the host's calls. */
public class PauseTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.toMenu();
        Phone.newGame();
    }

    static MIDletAccess host() {
        // The host's access to this MIDlet, so startApp and pauseApp arrive as a phone sends them.
        return MIDletBridge.getMIDletAccess((MIDlet) Midlet.getInstance());
    }

    /** Frames drawn by the game's own loop while 6 is held, over a while. */
    static int walked() throws Exception {
        // shown again, the game waits behind its pause box for a key
        Thread.sleep(200);
        // Key 5 closes the pause box before the walk is measured.
        if (GameCanvas.suspended) {
            Phone.canvas.keyPressed(53);
            Phone.canvas.keyReleased(53);
        }
        int x = Phone.x(Phone.hero());
        // Real sleeps, not ticks: here only the game's own loop thread moves the hero.
        Phone.canvas.keyPressed(54);
        Thread.sleep(400);
        Phone.canvas.keyReleased(54);
        Thread.sleep(100);
        return Phone.x(Phone.hero()) - x;
    }

    @Test
    public void pauseAndResumeRunTheLoopAgain() throws Exception {
        // the harness stopped the loop as pauseApp does; the host resumes the game
        host().startApp();
        Thread loop = Phone.canvas.thread;
        assertTrue(walked() > 10);

        host().pauseApp();
        // The loop must end within 1 s of pauseApp, after which held keys move nothing.
        loop.join(1000);
        assertFalse(loop.isAlive());
        assertEquals(0, walked());

        host().startApp();
        // A startApp after a pause must start a new loop thread.
        assertNotSame(loop, Phone.canvas.thread);
        loop = Phone.canvas.thread;
        assertTrue(walked() > 10);
        // a start while running keeps the one loop
        host().startApp();
        assertSame(loop, Phone.canvas.thread);
        host().pauseApp();
        loop.join(1000);
    }

    @Test
    public void hiddenAndShownDuringPlayPauses() throws Exception {
        Midlet.paused = true;
        // Stops the loop, so frames are ticked by hand from here on.
        Phone.canvas.thread.join();
        if (GameCanvas.suspended) {
            Phone.press(53);
        }
        Phone.canvas.keyPressed(54);
        Phone.tick(2);
        assertTrue(GameCanvas.keyMoveRight);
        Phone.canvas.hideNotify();
        // hideNotify must release held keys.
        assertFalse(GameCanvas.keyMoveRight);
        Phone.canvas.showNotify();
        assertTrue(GameCanvas.suspended);
        int x = Phone.x(Phone.hero());
        Phone.tick(4);
        assertEquals(x, Phone.x(Phone.hero()));
        assertTrue(PlayTest.pixels(60, 70, 100, 100, 0x00FF00));

        // The first key only closes the pause box; the hero stays put.
        Phone.canvas.keyPressed(54);
        Phone.tick(4);
        Phone.canvas.keyReleased(54);
        assertFalse(GameCanvas.suspended);
        assertEquals(x, Phone.x(Phone.hero()));
        Phone.hold(54, 4);
        assertTrue(Phone.x(Phone.hero()) > x);
    }
}
