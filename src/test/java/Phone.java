/*
 * Test helper that boots the game in the headless phone emulator and steers it like a user. It
 * calls GameScreen's own keyPressed and keyReleased, then polls its static fields until they show
 * the effect. Most helpers end with settle, which waits for the game's key queue to empty. restart
 * and main work as a pair: restart runs this class in a new JVM on the same home directory, and
 * main takes the resume path there and prints one line for the parent to read.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in the phone emulator, headless, with the keys.xml phone and its record stores
 * in files under user.home, and drives GameScreen through its own key events.
 */
public final class Phone {

    public static GameScreen screen;

    public static void start(boolean skipLogos) throws Exception {
        System.setProperty("java.awt.headless", "true");
        // Record stores are kept as files under user.home, so freshHome and restart control which
        // saves the game sees.
        Headless.main(new String[]{"--rms", "file", "--appclassloader", "system", "--device", "org/microemu/device/default/keys.xml", "GameMidlet"});
        // Polls until startApp has made a GameScreen current.
        while(screen == null) {
            Thread.sleep(20);
            screen = (GameScreen)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        if(skipLogos) {
            // Select during the logos jumps to the cover, state 1.
            press(20);
            waitFor(1, 2000);
        }
    }

    // Presses and releases key, returning once GameScreen has handled both
    public static void press(int key) throws InterruptedException {
        screen.keyPressed(key);
        screen.keyReleased(key);
        settle();
    }

    public static void settle() throws InterruptedException {
        // keyCount is how many keys GameScreen still has queued; the extra 250 ms gives the game
        // time to act on the last one.
        while(GameScreen.keyCount > 0) {
            Thread.sleep(10);
        }
        Thread.sleep(250);
    }

    public static void waitFor(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while(GameScreen.screenState != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if(GameScreen.screenState != state) {
            // Fails the calling test, naming the screen state actually reached.
            throw new AssertionError("screen " + GameScreen.screenState + ", not " + state);
        }
    }

    // Holds key until the player stands at or past x (or y, for up and down), then releases it
    public static void walkTo(int key, int target) throws InterruptedException {
        screen.keyPressed(key);
        long end = System.currentTimeMillis() + 20000;
        while(System.currentTimeMillis() < end) {
            Actor p = GameScreen.actors[0];
            // Keys 1 and 6 move up and down (y falls, y rises), 2 and 5 left and right. The check
            // runs every 10 ms, so the player may stop a little past target.
            if(key == 1 && p.y <= target || key == 6 && p.y >= target || key == 2 && p.x <= target || key == 5 && p.x >= target) {
                break;
            }
            Thread.sleep(10);
        }
        // The key is released even after the 20 s timeout.
        screen.keyReleased(key);
        settle();
    }

    /**
     * Starts the game again in a new JVM on the same record stores: it goes to the cover, prints
     * the music setting, then picks 重温往事 and prints what was loaded.
     */
    public static String restart() throws Exception {
        // Same classpath and user.home, so the child uses this run's record stores; stderr is
        // merged so one stream is read to its end.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "-Duser.home=" + System.getProperty("user.home"), "Phone").redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        String line;
        String last = "";
        while((line = in.readLine()) != null) {
            // Only the last line starting with "game " is kept; main prints it just before
            // exiting.
            if(line.startsWith("game ")) {
                last = line;
            }
        }
        p.waitFor();
        return last;
    }

    public static void main(String[] args) throws Exception {
        start(true);
        // Read on the cover, before the menu, to capture the setting loaded at startup.
        boolean music = GameScreen.musicOn;
        openMenu();
        // Down to entry 1, the resume entry, then select; the 1.5 s wait lets a load take effect.
        press(6);
        press(20);
        Thread.sleep(1500);
        Actor a = GameScreen.actors[0];
        System.out.println("game music " + music + " screen " + GameScreen.screenState + " map " + GameScreen.currentMap + " at " + a.x + "," + a.y + " level " + a.level + " gold " + a.gold + " weapon " + a.weaponLevels[0] + " quest " + QuestState.questIndex);
        // System.exit ends the child JVM even with emulator threads still running, so restart's
        // waitFor returns.
        System.exit(0);
    }

    // Select on the cover, then wait out the intro until up and down move the selection
    public static void openMenu() throws InterruptedException {
        press(20);
        Thread.sleep(3000);
    }

    /**
     * From the cover: 初入江湖 paid (the test's own call), the opening with a key on each dialog,
     * then the black screen and the village's message, each left with select, to the world.
     */
    public static void newGame() throws Exception {
        org.microemu.cldc.sms.Connection.paid = true;
        openMenu();
        press(20);
        press(21);
        long end = System.currentTimeMillis() + 40000;
        while(GameScreen.screenState != 12 && System.currentTimeMillis() < end) {
            // Only dialog steps wait for a key; screen 12 ends the opening.
            if(GameScreen.screenState == 19 && (GameScreen.scriptStep == 6 || GameScreen.scriptStep == 9)) {
                press(20);
            }
            Thread.sleep(20);
        }
        press(20);
        waitFor(13, 3000);
        press(20);
        waitFor(2, 1000);
    }

    // Walks with key into the warp ahead, landing on map at (x, y); the loading screen showed its name
    public static void travel(int key, int map, int x, int y) throws Exception {
        screen.keyPressed(key);
        long end = System.currentTimeMillis() + 20000;
        // Polls every millisecond so the landing spot is read before the held key walks the player
        // further.
        while((GameScreen.currentMap != map || GameScreen.screenState != 2) && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        int landedX = GameScreen.actors[0].x;
        int landedY = GameScreen.actors[0].y;
        screen.keyReleased(key);
        settle();
        org.junit.Assert.assertEquals(map, GameScreen.currentMap);
        org.junit.Assert.assertEquals(x, landedX);
        org.junit.Assert.assertEquals(y, landedY);
        // Index 0 is empty because maps are numbered from 1.
        org.junit.Assert.assertEquals(new String[]{"", "平安村", "竹林", "果园", "栈道", "港口", "华山小道", "华山顶"}[map], GameScreen.loadingText);
    }

    /**
     * Holds select until at least kills enemies have died and none is dying, then lets it go and
     * counts on until the last swing and the dying are over. While select is held, when the nearest
     * live enemy stands behind the player and none is dying, it lets go of select, taps the
     * direction to it (or away first, when the enemy is too close to pass) and holds select again.
     * Returns how many died.
     */
    public static int fight(int kills) throws InterruptedException {
        Actor p = GameScreen.actors[0];
        // Last seen state of each enemy slot; starting at -1 keeps a slot that is already free
        // from counting as a kill.
        int[] states = new int[]{-1, -1, -1, -1};
        int killed = 0;
        boolean dying = true;
        boolean held = true;
        screen.keyPressed(20);
        long end = System.currentTimeMillis() + 90000;
        while((held || dying || GameScreen.moveDirection != 0 || p.state == 2) && GameScreen.screenState == 2 && System.currentTimeMillis() < end) {
            dying = false;
            Actor target = null;
            for(int i = 1; i < 4; i++) {
                Actor enemy = GameScreen.actors[i];
                if(enemy != null) {
                    // A kill is a slot that went from placed to free with no hp left.
                    if(states[i] != -1 && enemy.state == -1 && enemy.hp <= 0) {
                        killed++;
                    }
                    states[i] = enemy.state;
                    dying |= enemy.state != -1 && enemy.hp <= 0;
                    // Nearest by the sum of the x and y distances.
                    if(enemy.state != -1 && enemy.hp > 0 && (target == null || Math.abs(enemy.x - p.x) + Math.abs(enemy.y - p.y) < Math.abs(target.x - p.x) + Math.abs(target.y - p.y))) {
                        target = enemy;
                    }
                }
            }
            if(held && killed >= kills && !dying) {
                screen.keyReleased(20);
                held = false;
            } else if(held && target != null && !dying && GameScreen.keyCount == 0) {
                // Turns only when the key queue is empty; at the same x the player simply turns
                // around.
                int side = target.x < p.x ? 0 : target.x > p.x ? 1 : 1 - p.facing;
                if(side != p.facing) {
                    // Further than 4 px away it taps toward the enemy; closer, it taps the facing
                    // direction to step away first and turns on a later pass. Key 2 is left and 5
                    // right.
                    int key = (Math.abs(target.x - p.x) > 4 ? side : p.facing) == 0 ? 2 : 5;
                    screen.keyReleased(20);
                    screen.keyPressed(key);
                    screen.keyReleased(key);
                    screen.keyPressed(20);
                }
            }
            Thread.sleep(5);
        }
        settle();
        return killed;
    }

    // The messages GameScreen has queued and not yet shown to their end
    public static java.util.Vector messages() throws Exception {
        // messageQueue is a private static field of GameScreen, so reflection is used to read it.
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField("messageQueue");
        f.setAccessible(true);
        return (java.util.Vector)f.get(null);
    }

    // A fresh home for the record stores of this JVM
    public static void freshHome() throws Exception {
        // createTempFile yields a unique name; the file is deleted and a directory is made in its
        // place.
        File home = File.createTempFile("home", "");
        home.delete();
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
    }
}
