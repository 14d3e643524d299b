/*
 * Drives one game through walking, map travel, attacks, fights and defeat. Keys are held with
 * Phone.screen's raw key events, with real sleeps between them, so results follow the game's own
 * timing. Tests run in name order on the same game. The enemies still fighting at the end of d are
 * what defeat the player in e.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Walking, travel, fighting and defeat, in one game started behind the paid new game
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.freshHome();
        Phone.start(true);
        Phone.newGame();
    }

    @Test
    public void a_walkStopsAtWallsAndTheCameraFollows() throws Exception {
        Actor p = GameScreen.actors[0];
        // Holding down walks on continuously; y is sampled mid-walk after one second.
        Phone.screen.keyPressed(6);
        Thread.sleep(1000);
        int y = p.y;
        Thread.sleep(1500);
        Phone.screen.keyReleased(6);
        Phone.settle();
        // Mid-walk, y has passed 140 and sits on a multiple of 4.
        assertTrue(y > 140 && y % 4 == 0);
        // The village's bottom wall starts at y 220; the feet stop above it.
        assertEquals(188, p.y);
        // The camera has scrolled 32 down to follow the player.
        assertEquals(32, TileMap.cameraY);
        Phone.walkTo(5, 360);
        Phone.screen.keyPressed(5);
        Thread.sleep(500);
        Phone.screen.keyReleased(5);
        Phone.settle();
        // Pushing right from x 360 moves nothing, so 360 is the rightmost x the player reaches
        // here.
        assertEquals(360, p.x);
        assertEquals(224, TileMap.cameraX);
    }

    @Test
    public void b_everyMapIsReachedAndLeft() throws Exception {
        Actor p = GameScreen.actors[0];
        // The trip crosses fighting maps; huge hp keeps it from ending in defeat.
        p.maxHp = p.hp = 100000;
        Phone.walkTo(2, 184);
        Phone.travel(1, 6, 180, 180);
        Phone.travel(1, 7, 180, 180);
        Phone.travel(6, 6, 180, 20);
        Phone.travel(6, 1, 180, 20);
        Phone.walkTo(6, 100);
        Phone.travel(2, 4, 360, 100);
        Phone.travel(2, 5, 360, 100);
        Phone.travel(5, 4, 20, 100);
        Phone.travel(5, 1, 20, 100);
        Phone.travel(5, 2, 20, 100);
        Phone.travel(5, 3, 20, 100);
        Phone.travel(2, 2, 360, 100);
    }

    @Test
    public void c_aTapOfSelectSwingsOnceAndALetGoDirectionStops() throws Exception {
        Actor p = GameScreen.actors[0];
        Phone.press(20);
        Thread.sleep(750);
        // A tap of select plays one swing and leaves the player idle, state 0, without moving.
        assertEquals(0, GameScreen.moveDirection);
        assertEquals(0, p.state);
        // Left pressed and let go while select is held and a swing plays
        Phone.screen.keyPressed(20);
        // Waits for the swing to start, so the left tap lands during it.
        while(p.state == 0) {
            Thread.sleep(5);
        }
        Phone.press(2);
        int x = p.x;
        Thread.sleep(500);
        // The tapped left neither moves the player nor leaves a direction pending after the swing.
        assertEquals(x, p.x);
        assertEquals(0, GameScreen.moveDirection);
        Phone.screen.keyReleased(20);
        Phone.settle();
    }

    @Test
    public void d_enemiesComeFightAndDieForExpAndGold() throws Exception {
        Actor p = GameScreen.actors[0];
        // At exp 95 the kills pass the level threshold: level becomes 2 and exp falls below 95.
        p.exp = 95;
        int gold = p.gold;
        Phone.walkTo(2, 300);
        // Held select attacks again each time the last attack ends.
        Phone.fight(1);
        assertEquals(2, p.level);
        assertTrue(p.exp < 95 && p.gold > gold && Actor.enemyCount <= 3);
        // The enemies hit back.
        long end = System.currentTimeMillis() + 20000;
        while(p.hp == p.maxHp && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(p.hp < p.maxHp);
        // 7 and 9: the special moves with weapon 0 and 1
        Phone.press(57);
        assertEquals(1, p.weaponIndex);
        Phone.press(55);
        assertEquals(0, p.weaponIndex);
        // The special moves add exp to weapon 0 or 1.
        assertTrue(p.weaponExps[0] + p.weaponExps[1] > 0);
    }

    @Test
    public void e_defeatReturnsToTheVillageHealedWhereMeditationHeals() throws Exception {
        Actor p = GameScreen.actors[0];
        // With hp at 1, the enemies left from d can defeat the player; the poll waits up to 60
        // seconds for map 1.
        p.maxHp = 100;
        p.hp = 1;
        long end = System.currentTimeMillis() + 60000;
        while(GameScreen.currentMap != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("负伤了", GameScreen.loadingText);
        assertEquals(1, GameScreen.currentMap);
        assertEquals(2, GameScreen.screenState);
        // Defeat puts the player at 200,140 in the village with hp refilled to maxHp, 100.
        assertEquals(200, p.x);
        assertEquals(140, p.y);
        assertEquals(100, p.hp);
        // 0: meditation restores hp until 0 again
        p.hp = 50;
        // Key 48 enters meditation, state 7; a second press leaves it.
        Phone.press(48);
        assertEquals(7, p.state);
        Thread.sleep(500);
        assertTrue(p.hp > 50);
        Phone.press(48);
        assertEquals(0, p.state);
    }
}
