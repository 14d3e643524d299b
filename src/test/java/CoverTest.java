/*
 * Drives the cover screen through one emulator run. It covers the logos, menu wrapping, the key
 * queue, resume with no save, help and about, the unpaid purchase page, the music setting across a
 * restart, the frame corner transforms and quitting. Tests run in name order and share the game's
 * state, so each starts on the menu entry the previous one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

// The cover's jobs, in one run of the game from its start, unpaid
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CoverTest {

    @BeforeClass
    public static void start() throws Exception {
        // A new home directory means no record store is left from an earlier run.
        Phone.freshHome();
        Phone.start(false);
    }

    @Test
    public void a_logosLeadToTheCoverWhereTheMenuWraps() throws Exception {
        assertEquals(0, GameScreen.screenState);
        // Screen 1 is the cover, and the logos must hand over to it within 8 seconds.
        Phone.waitFor(1, 8000);
        Phone.openMenu();
        assertEquals(0, GameScreen.menuSelection);
        // Up from the first of six entries wraps to the last; two downs then go 5, 0, 1.
        Phone.press(1);
        assertEquals(5, GameScreen.menuSelection);
        Phone.press(6);
        Phone.press(6);
        assertEquals(1, GameScreen.menuSelection);
    }

    // Taps sent faster than the 100 ms frames are all handled; keys past a full queue are dropped
    @Test
    public void aa_queuedKeysAreHandledInTurnAndAFullQueueDropsTheRest() throws Exception {
        for(int i = 0; i < 3; i++) {
            Phone.screen.keyPressed(1);
            Phone.screen.keyReleased(1);
        }
        Phone.settle();
        // Three up taps from entry 1 step to 0, 5 and 4, so none was lost.
        assertEquals(4, GameScreen.menuSelection);
        for(int i = 0; i < 12; i++) {
            // Twelve presses with no release, more than the queue holds; settle then waits for it
            // to empty.
            Phone.screen.keyPressed(48);
        }
        Phone.settle();
        for(int i = 0; i < 3; i++) {
            Phone.screen.keyPressed(6);
            Phone.screen.keyReleased(6);
        }
        Phone.settle();
        // Down from 4 steps to 5, 0 and 1, so the queue works again after overflowing.
        assertEquals(1, GameScreen.menuSelection);
    }

    @Test
    public void b_resumeWithoutRecordSaysSo() throws Exception {
        Phone.press(20);
        assertEquals(1, GameScreen.screenState);
        assertEquals("没有记录", Phone.messages().elementAt(0));
        // A record cut short is no saved game either, and the store is closed again.
        RecordStore store = RecordStore.openRecordStore("gamesave", true);
        // A 4-byte record is too short to count as a save.
        store.addRecord(new byte[]{0, 0, 0, 9}, 0, 4);
        store.closeRecordStore();
        // The earlier message must be gone before the new one can be checked at the head of the
        // queue.
        while(!Phone.messages().isEmpty()) {
            Thread.sleep(20);
        }
        Phone.press(20);
        assertEquals(1, GameScreen.screenState);
        assertEquals("没有记录", Phone.messages().elementAt(0));
        // Deleted so later tests and the restart still find no save.
        RecordStore.deleteRecordStore("gamesave");
    }

    @Test
    public void c_helpAndAboutShowTheControls() throws Exception {
        // Moves from entry 1 to 2; each pass then steps down once, opens screen 4 and leaves it
        // with 21.
        Phone.press(6);
        for(int i = 3; i <= 4; i++) {
            Phone.press(6);
            assertEquals(i, GameScreen.menuSelection);
            Phone.press(20);
            assertEquals(4, GameScreen.screenState);
            Phone.press(21);
            assertEquals(1, GameScreen.screenState);
        }
    }

    @Test
    public void d_unpaidNewGameStaysOnThePurchasePage() throws Exception {
        Phone.press(6);
        Phone.press(6);
        assertEquals(0, GameScreen.menuSelection);
        Phone.press(20);
        // Screen 16 is the purchase page: unpaid, 21 keeps it there, and 22 returns to the cover
        // with no purchase pending.
        assertEquals(16, GameScreen.screenState);
        Phone.press(5);
        Phone.press(21);
        assertEquals(16, GameScreen.screenState);
        Phone.press(22);
        assertEquals(1, GameScreen.screenState);
        assertFalse(GameScreen.awaitingMainBuy);
    }

    @Test
    public void e_musicSettingIsSavedAndReadAtTheNextStart() throws Exception {
        Phone.press(6);
        Phone.press(6);
        Phone.press(20);
        assertEquals(20, GameScreen.screenState);
        Phone.press(20);
        // Select on the settings screen (20) leaves music on, and so do up and down afterwards.
        assertTrue(GameScreen.musicOn);
        Phone.press(1);
        Phone.press(6);
        assertTrue(GameScreen.musicOn);
        Phone.press(21);
        assertEquals(1, GameScreen.screenState);
        // Only the music store exists: resuming still finds no saved game.
        assertTrue(Phone.restart().startsWith("game music true screen 1 "));
    }

    @Test
    public void e2_frameCornersTurnToTheirPlaces() throws Exception {
        // A mark on the corner piece's outer pixel lands on the outer pixel of each drawn corner.
        Image corner = Image.createImage(20, 20);
        corner.getGraphics().fillRect(0, 0, 1, 1);
        // Each case gives flip, rotation and the pixel that must be black. A mutable image starts
        // white and draws in black by default, so only the marked corner is black.
        int[][] cases = {{0, 0, 0, 0}, {1, 0, 19, 0}, {2, 0, 0, 19}, {1, 90, 19, 19}};
        for(int i = 0; i < cases.length; i++) {
            Image drawn = Image.createImage(20, 20);
            SpriteDraw.drawRegion(drawn.getGraphics(), corner, 0, 0, 0, 0, 20, 20, cases[i][0], cases[i][1]);
            int[] pixel = new int[1];
            drawn.getRGB(pixel, 0, 1, cases[i][2], cases[i][3], 1, 1);
            assertEquals(0, pixel[0] & 0xFFFFFF);
        }
    }

    @Test
    public void f_quitEndsTheMidlet() throws Exception {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Three downs from entry 2 reach entry 5; its select ends the MIDlet, after which the
        // emulator holds no context for it.
        for(int i = 2; i < 5; i++) {
            Phone.press(6);
        }
        Phone.press(20);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
