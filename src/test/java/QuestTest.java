/*
 * Plays one new game through the whole quest chain. Phone walks, travels between maps, presses
 * keys and fights, and after each stage the test checks QuestState's index and done flag. Each
 * stage starts where the previous one left the player, so the steps cannot be reordered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuestTest {

    @Test
    public void everyQuestLeadsToTheNextAndTheLastToTheEnding() throws Exception {
        Phone.freshHome();
        Phone.start(true);
        Phone.newGame();
        Actor p = GameScreen.actors[0];
        // Huge hp and attack keep every fight short and unlosable, so only the quest logic decides
        // the result.
        p.maxHp = p.hp = 100000;
        p.attack = 300;
        Phone.walkTo(1, 100);
        // 0: reaching the woods finds the scroll
        Phone.travel(5, 2, 20, 100);
        assertEquals(1, QuestState.questIndex);
        assertEquals(1, p.itemCount);
        assertTrue(Phone.messages().contains("任务完成"));
        // 1: twenty kills on the woods, shown as count/goal on the quest tab, fought off the warp
        Phone.walkTo(5, 100);
        // The quest count must equal the kills fight reports, so every kill on the woods counts.
        assertEquals(Phone.fight(2), GameScreen.quest.questCount);
        assertEquals(20, GameScreen.quest.questGoal);
        // Opens the menu, steps right to the quest tab and backs out twice; play, state 2, must
        // resume before the next fight.
        Phone.press(22);
        Phone.press(5);
        Phone.press(20);
        Phone.press(21);
        Phone.press(21);
        assertEquals(2, GameScreen.screenState);
        // At 19 of the goal of 20, a single kill completes the quest.
        GameScreen.quest.questCount = 19;
        Phone.fight(1);
        assertTrue(QuestState.questDone);
        // Finishing leaves the index at 1; only the next map load advances it.
        assertEquals(1, QuestState.questIndex);
        // 2 is done by the load that starts it; 3: one kill on the orchard
        Phone.travel(5, 3, 20, 100);
        assertEquals(3, QuestState.questIndex);
        assertFalse(QuestState.questDone);
        Phone.walkTo(5, 100);
        Phone.fight(1);
        assertTrue(QuestState.questDone);
        // 4: to the port, past the village, whose hint villager names it
        Phone.travel(2, 2, 360, 100);
        assertEquals(4, QuestState.questIndex);
        Phone.travel(2, 1, 360, 100);
        Phone.walkTo(2, 180);
        Phone.press(20);
        // The hint is split over two dialog lines, so the first two are joined before comparing.
        assertEquals("去西边的港口看看吧", GameScreen.dialogLines.elementAt(0) + "" + GameScreen.dialogLines.elementAt(1));
        while(GameScreen.screenState == 3) {
            Phone.press(20);
        }
        Phone.travel(2, 4, 360, 100);
        Phone.travel(2, 5, 360, 100);
        // 5: back to the village; 6: to the top of the mountain
        assertEquals(5, QuestState.questIndex);
        Phone.travel(5, 4, 20, 100);
        Phone.travel(5, 1, 20, 100);
        assertEquals(6, QuestState.questIndex);
        Phone.walkTo(5, 180);
        Phone.travel(1, 6, 180, 180);
        Phone.travel(1, 7, 180, 180);
        // 7: beating 南天霸 ends the game
        assertEquals(7, QuestState.questIndex);
        Phone.fight(1);
        // Beating the last foe shows state 14, which one select turns into 15.
        assertEquals(14, GameScreen.screenState);
        Phone.press(20);
        assertEquals(15, GameScreen.screenState);
    }
}
