/*
 * Tracks the chain of quests and runs the scripted scenes. load runs one line of a text script per
 * call and stores that step's values in fields for GameScreen to act on. enterMap and countKill
 * move the quest index on. The quest index and the done and accepted flags are static and shared
 * with GameScreen, while the step fields belong to the one instance GameScreen.quest. enterMap
 * must run on every map load, because a finished kill quest only gives way to the next quest
 * there.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class QuestState {

    // Quest i is done on reaching map questMaps[i], or, with a goal, after questGoals[i] kills there
    private static final int[] questMaps  = new int[]{2, 2, 3, 3, 5, 1, 7, 7};
    /**
     * Quest 1 needs 20 kills on map 2, and quests 3 and 7 need one kill on maps 3 and 7; the
     * others are done just by arriving.
     */
    private static final int[] questGoals = new int[]{0, 20, 0, 1, 0, 0, 0, 1};

    public static int     questIndex;
    public static boolean questDone;
    public static boolean questAccepted;
    public static int     questStep;

    // 1 while the current quest counts kills
    public int   questState;
    public int[] questCounts = new int[4];
    public int   questProgress;
    public int   questGoal;
    public int   questCount;

    // Fields of the script step in GameScreen.scriptStep, set by load
    public int     dialogIndex;
    public Image   dialogImage;
    public int     flashFrame;
    public boolean textVisible;
    public String  overlayText = "";
    public int     barSize;
    public int     scrollX;
    public int     spawnSlot;
    public int     spawnType;
    public int     spawnRight;
    public int     spawnY;
    public int     sourceSlot;
    public int     actionType;
    public int     stepsLeft;
    public int     targetSlot;
    public int     animIndex;
    public int     dialogFrame;
    public int     stateAfter;
    public int     waitTimer;

    private Vector script;
    private int    scriptLine;

    /**
     * Runs the next line of the script at path, read on the first call. A line is a command and its
     * words, split by spaces: 1..9 set GameScreen.scriptStep with that step's fields, "t" shows its
     * word over the scene (no word hides it) and "s" sets GameScreen.screenState.
     */
    public final void load(String path) {
        // The script is read only once, so later calls keep using it whatever path they pass.
        if(this.script == null) {
            this.script = new Vector();
            try {
                InputStream in = getClass().getResourceAsStream(path);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int b;
                while((b = in.read()) != -1) {
                    out.write(b);
                }
                in.close();
                String text = new String(out.toByteArray(), "UTF-8");
                int start = 0;
                int end;
                // Only lines that end in '\n' are stored, and trim removes a '\r' in front of it.
                while((end = text.indexOf('\n', start)) != -1) {
                    this.script.addElement(text.substring(start, end).trim());
                    start = end + 1;
                }
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        Vector words = new Vector();
        // scriptLine rises on every call, so each call runs exactly one line, in file order.
        String line = (String)this.script.elementAt(this.scriptLine++);
        int start = 0;
        int end;
        // Words are split at each single space, so two spaces in a row give an empty word.
        while((end = line.indexOf(' ', start)) != -1) {
            words.addElement(line.substring(start, end));
            start = end + 1;
        }
        words.addElement(line.substring(start));
        String command = (String)words.elementAt(0);
        if(command.equals("t")) {
            this.textVisible = words.size() > 1;
            this.overlayText = this.textVisible ? (String)words.elementAt(1) : "";
            return;
        }
        if(command.equals("s")) {
            GameScreen.screenState = number(words, 1);
            return;
        }
        // Only the first character counts, so a command "12" is taken as step 1.
        switch(command.charAt(0) - '0') {
            case 1:
                questAccepted = number(words, 1) == 1;
                break;
            case 2:
                this.scrollX = number(words, 1);
                break;
            case 3:
                this.spawnSlot = number(words, 1);
                this.spawnType = number(words, 2);
                this.spawnRight = number(words, 3);
                this.spawnY = number(words, 4);
                break;
            case 4:
                this.sourceSlot = number(words, 1);
                this.actionType = number(words, 2);
                this.stepsLeft = number(words, 3);
                break;
            case 5:
                this.targetSlot = number(words, 1);
                this.animIndex = number(words, 2);
                this.dialogFrame = number(words, 3);
                this.stateAfter = number(words, 4);
                break;
            case 6:
                setDialog(words, 1);
                break;
            case 7:
                this.waitTimer = number(words, 1);
                break;
            case 8:
                this.flashFrame = 0;
                break;
            case 9:
                try {
                    this.dialogImage = Image.createImage((String)words.elementAt(1));
                } catch(IOException e) {
                    e.printStackTrace();
                }
                setDialog(words, 2);
                break;
        }
        // Every digit command sets the step, even one with no fields; t and s return earlier and
        // leave the step unchanged.
        GameScreen.scriptStep = command.charAt(0) - '0';
    }

    private static int number(Vector words, int i) {
        // Throws NumberFormatException for a word that is not a number and
        // ArrayIndexOutOfBoundsException when the line has too few words.
        return Integer.parseInt((String)words.elementAt(i));
    }

    private final void setDialog(Vector words, int first) {
        // The dialog is replaced, not appended to, and reading starts again at its first line.
        GameScreen.dialogLines.removeAllElements();
        for(int i = first; i < words.size(); i++) {
            GameScreen.dialogLines.addElement(words.elementAt(i));
        }
        this.dialogIndex = 0;
    }

    // Called by TileMap.load: ends a finished kill quest and the "go to" quests for map n
    public final void enterMap(int n) {
        // A kill quest finished on one map moves on when the next map loads; the quest it starts
        // may then be finished at once by the loop below.
        if(questDone) {
            questDone = false;
            startQuest(questIndex + 1);
        }
        // Entering map 2 at quest 0 finishes quest 0 and starts quest 1, whose goal of 20 ends the
        // loop. Entering map 7 at quest 6 finishes 6 and stops at 7, which has a goal of 1.
        while(questGoals[questIndex] == 0 && questMaps[questIndex] == n) {
            // The forge scroll is found on the way to the woods.
            if(questIndex == 0) {
                GameScreen.actors[0].itemCount++;
            }
            GameScreen.addMessage("任务完成");
            startQuest(questIndex + 1);
        }
    }

    private final void startQuest(int index) {
        questIndex = index;
        this.questGoal = questGoals[index];
        this.questState = this.questGoal > 0 ? 1 : 0;
        this.questCount = 0;
    }

    // Called when an enemy dies: counts it for a kill quest on that quest's map
    public final void countKill() {
        // Kills on other maps, during a go-to quest or after the goal is met are not counted.
        if(this.questState == 1 && !questDone && questMaps[questIndex] == GameScreen.currentMap) {
            this.questCount++;
            if(this.questCount >= this.questGoal) {
                questDone = true;
                GameScreen.addMessage("任务完成");
                if(questIndex == 7) {
                    // Finishing the last quest goes straight to screen state 14.
                    GameScreen.screenState = 14;
                }
            }
        }
    }
}
