import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.cldc.sms.Connection;

// The villagers, the forge, the in-game menu, the purchases and the saved game, in one game
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VillageTest {

    /**
     * The player, GameScreen.actors[0], shared by every test.
     */
    private static Actor p;

    @BeforeClass
    public static void start() throws Exception {
        Phone.freshHome();
        Phone.start(true);
        Phone.newGame();
        p = GameScreen.actors[0];
    }

    // Select beside a villager, then select until the text box is gone
    private static void talk() throws Exception {
        // State 3 is the open text box; the loop ends only once it closes.
        Phone.press(20);
        assertEquals(3, GameScreen.screenState);
        while(GameScreen.screenState == 3) {
            Phone.press(20);
        }
    }

    @Test
    public void a_smithOpensTheForge() throws Exception {
        Phone.walkTo(1, 100);
        Phone.walkTo(2, 60);
        Phone.press(20);
        assertEquals(4, GameScreen.dialogLines.size());
        assertEquals("如果你有卷轴和足", GameScreen.dialogLines.elementAt(0));
        talk();
        // Ending the smith's talk lands in the forge, state 21.
        assertEquals(21, GameScreen.screenState);
    }

    @Test
    public void b_forgeLevelsThePickedWeaponForItsCost() throws Exception {
        // With nothing to spend the forge refuses and the level stays 1.
        Phone.press(20);
        assertEquals("料不足", Phone.messages().lastElement());
        assertEquals(1, p.weaponLevels[0]);
        // One forge at level 1 costs 10 gold and one item: gold goes from 25 to 15, items from 1
        // to 0.
        p.gold = 25;
        p.itemCount = 1;
        Phone.press(20);
        assertEquals("短剑等级提升", Phone.messages().lastElement());
        assertEquals(2, p.weaponLevels[0]);
        assertEquals(15, p.gold);
        assertEquals(0, p.itemCount);
        // Level 10 is the cap.
        p.weaponLevels[0] = 10;
        Phone.press(20);
        assertEquals("等级已满", Phone.messages().lastElement());
        // Weapon 4 cannot be forged, whichever weapon is in hand; with it in hand the others can.
        p.gold = 100;
        p.itemCount = 2;
        p.weaponIndex = 4;
        // From weapon 0, left wraps the cursor to weapon 4, and a second left reaches 3, as the
        // levels of weapons 4 and 3 show.
        Phone.press(2);
        Phone.press(20);
        assertEquals("此武器不能打造", Phone.messages().lastElement());
        assertEquals(1, p.weaponLevels[4]);
        Phone.press(2);
        Phone.press(20);
        assertEquals(2, p.weaponLevels[3]);
        Phone.press(21);
        assertEquals(2, GameScreen.screenState);
    }

    @Test
    public void c_doctorHealsAndHintFollowsTheQuest() throws Exception {
        // After the doctor's talk, hp is back at maxHp and exp is 0.
        p.hp = 40;
        p.exp = 30;
        Phone.walkTo(5, 256);
        talk();
        assertEquals(2, GameScreen.screenState);
        assertEquals(p.maxHp, p.hp);
        assertEquals(0, p.exp);
        Phone.walkTo(2, 180);
        Phone.press(20);
        // Quest 0 is still open, so the hint points at the smith's scroll.
        assertEquals("快去帮铁匠找到卷", GameScreen.dialogLines.elementAt(0));
        talk();
        assertEquals(2, GameScreen.screenState);
    }

    @Test
    public void d_menuTabsMusicAndHelp() throws Exception {
        Phone.press(22);
        assertEquals(5, GameScreen.screenState);
        // Select enters the first tab, where right and left change the weapon in hand. Right takes
        // 0 to 1, then two lefts wrap 1 to 0 to 4.
        Phone.press(20);
        p.weaponIndex = 0;
        Phone.press(5);
        assertEquals(1, p.weaponIndex);
        Phone.press(2);
        Phone.press(2);
        assertEquals(4, p.weaponIndex);
        // Back to the tabs, two rights reach 系统; its second item opens the music screen, state 20,
        // where select leaves musicOn true.
        Phone.press(21);
        Phone.press(5);
        Phone.press(5);
        Phone.press(20);
        Phone.press(6);
        Phone.press(20);
        assertEquals(20, GameScreen.screenState);
        Phone.press(20);
        assertTrue(GameScreen.musicOn);
        Phone.press(21);
        assertEquals(5, GameScreen.screenState);
        // The item below opens help, state 4; three backs return to play.
        Phone.press(6);
        Phone.press(20);
        assertEquals(4, GameScreen.screenState);
        Phone.press(21);
        Phone.press(21);
        Phone.press(21);
        assertEquals(2, GameScreen.screenState);
    }

    @Test
    public void e_itemAndHealPurchasesHappenOnlyPaid() throws Exception {
        // Each pass runs once unpaid and once paid. Key 42 opens the heal purchase page, state 16,
        // where key 21 buys and key 22 leaves.
        for(int paid = 0; paid < 2; paid++) {
            Connection.paid = paid == 1;
            p.hp = 10;
            Phone.press(42);
            assertEquals(16, GameScreen.screenState);
            Phone.press(21);
            assertEquals(paid == 1 ? p.maxHp : 10, p.hp);
            Phone.press(22);
            assertEquals(2, GameScreen.screenState);
            int gold = p.gold;
            int items = p.itemCount;
            // Key 35 buys items: paid adds 10 gold and one item, unpaid nothing, so the expected
            // values scale by paid.
            Phone.press(35);
            Phone.press(21);
            assertEquals(gold + paid * 10, p.gold);
            assertEquals(items + paid, p.itemCount);
            Phone.press(22);
            assertEquals(2, GameScreen.screenState);
        }
    }

    // 系统, then 记录, confirmed on the purchase page and left with back
    private static void save() throws Exception {
        Phone.press(22);
        Phone.press(5);
        Phone.press(5);
        Phone.press(20);
        Phone.press(20);
        assertEquals(16, GameScreen.screenState);
        // Clearing the messages leaves only this save's result to check.
        Phone.messages().removeAllElements();
        Phone.press(21);
    }

    @Test
    public void f_saveHappensOnlyPaidAndResumesAfterARestart() throws Exception {
        Connection.paid = false;
        save();
        assertFalse(Phone.messages().contains("记录成功"));
        Phone.press(22);
        assertEquals(2, GameScreen.screenState);
        Connection.paid = true;
        // A save that cannot be written (a folder stands in the store's place) is not reported as made.
        File blocked = new File(Config.getConfigPath().listFiles()[0], "gamesave.rs");
        blocked.mkdir();
        save();
        assertFalse(Phone.messages().contains("记录成功"));
        Phone.press(22);
        // Removing the folder lets the next save be written.
        blocked.delete();
        // Distinct values show in the restart summary only if they were saved and loaded back.
        p.level = 3;
        p.gold = 77;
        p.weaponLevels[0] = 4;
        QuestState.questIndex = 2;
        save();
        assertTrue(Phone.messages().contains("记录成功"));
        Phone.press(22);
        assertEquals("game music true screen 2 map 1 at 180,100 level 3 gold 77 weapon 4 quest 2", Phone.restart());
    }

    @Test
    public void g_quitAsksFirst() throws Exception {
        // Taken before quitting, since afterwards MIDletBridge has no context for it.
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Phone.press(22);
        assertEquals(5, GameScreen.screenState);
        Phone.press(5);
        Phone.press(5);
        Phone.press(20);
        Phone.press(1);
        Phone.press(20);
        // The first answer, after right, returns to the menu; the second, after left, ends the
        // MIDlet.
        Phone.press(5);
        Phone.press(20);
        assertEquals(5, GameScreen.screenState);
        Phone.press(20);
        Phone.press(2);
        Phone.press(20);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
