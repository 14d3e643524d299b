/*
 * Plays a paid new game from the cover, through the scripted opening on map 6, to free play in the
 * village. It checks the order of the script steps and the player's starting spot.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void paidNewGamePlaysTheOpeningIntoTheVillage() throws Exception {
        Phone.freshHome();
        // select during the logos skips to the cover
        Phone.start(true);
        // Payment is set on the emulator's SMS connection before the purchase page is reached.
        org.microemu.cldc.sms.Connection.paid = true;
        Phone.openMenu();
        Phone.press(20);
        Phone.press(21);
        assertEquals(19, GameScreen.screenState);
        assertEquals(6, GameScreen.currentMap);
        StringBuffer steps = new StringBuffer();
        int last = 0;
        long end = System.currentTimeMillis() + 40000;
        while(GameScreen.screenState == 19 && System.currentTimeMillis() < end) {
            int step = GameScreen.scriptStep;
            // A 't' is recorded only when text shows before any step.
            if(GameScreen.quest.textVisible && steps.length() == 0) {
                steps.append("t");
            }
            // Each change to a new non-zero step is added once, so a step seen over many polls
            // counts once.
            if(step != 0 && step != last) {
                steps.append(step);
            }
            last = step;
            // Dialog steps 6 and 9 wait for select; a tap is sent only when the queue is empty,
            // and the pause lets the dialog move on before the next check.
            if((step == 6 || step == 9) && GameScreen.keyCount == 0) {
                Phone.screen.keyPressed(20);
                Phone.screen.keyReleased(20);
                Thread.sleep(150);
            }
            Thread.sleep(10);
        }
        assertEquals("t712346589", steps.toString());
        assertEquals(12, GameScreen.screenState);
        Phone.press(20);
        assertEquals(13, GameScreen.screenState);
        assertEquals(1, GameScreen.currentMap);
        Phone.press(20);
        assertEquals(2, GameScreen.screenState);
        assertEquals(0, QuestState.questIndex);
        // The village starts the player where the Actor constructor put it.
        assertEquals(200, GameScreen.actors[0].x);
        assertEquals(140, GameScreen.actors[0].y);
    }
}
