/*
 * Runs a small action-RPG on a 176×208 full-screen GameCanvas. The constructor starts a game
 * thread that loops about every 100 ms through processKeys, applyMoveDirection, updateLogic and
 * repaintNow, while keyPressed and keyReleased queue raw key codes from the event thread. The
 * integer screenState chooses both the key handler in processKeys and the drawing branch in paint,
 * so handlers move between logo, cover, world, dialog, menu, script and purchase screens just by
 * assigning it. Most game state is static and shared with Actor, TileMap, QuestState and
 * SpriteDraw; actors[0] is the player and slots 1 to 3 hold enemies. Progress and music settings
 * persist in record stores, and purchases are made by sending text messages through the wireless
 * messaging API.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Implements Runnable so the same object is the body of gameThread; the key callbacks and the loop
 * share its fields, and only the key queue is guarded by the object's lock.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Destination number and order codes passed to sendSms; handleHelpKey and handleBuyPromptKey
     * read them at send time, not at construction.
     */
    public static String smsNumber      = "10000000";
    public static String orderCodeMain  = "YOUR_ORDER_CODE_MAIN";
    public static String orderCodeSave  = "YOUR_ORDER_CODE_SAVE";
    public static String orderCodeRestore = "YOUR_ORDER_CODE_RESTORE";
    public static String orderCodeItem  = "YOUR_ORDER_CODE_ITEM";

    /**
     * Set just before a switch to screen 16 by the cover, the world keys or the system menu.
     * handleHelpKey tests them in this order, and its back key clears all four.
     */
    public static boolean awaitingMainBuy = false;
    public static boolean awaitingSaveBuy = false;
    public static boolean awaitingRestoreBuy = false;
    public static boolean awaitingItemBuy = false;

    /**
     * Current step of the scripted scene on screen 19: 0 lets quest.load pick up the next command,
     * and the other values are run by updateLogic, updateDialog or paint until they set it back to
     * 0.
     */
    public static int     scriptStep = 0;
    /**
     * Restored by loadMusicRecord and written by saveMusicRecord; every map change and the
     * new-game path check it before starting track 0.
     */
    public static boolean musicOn    = false;
    /**
     * Text drawn by drawLoadingScreen on screen 6; setLoadingText sets it together with the
     * screen.
     */
    public static String  loadingText = "加载中";

    /**
     * Page 0 or 1 of the purchase/help screen, chosen by handleHelpKey and kept between visits.
     */
    private byte    helpPage = 0;

    /**
     * Positions of the three NPCs on map 1, in parallel with npcYs and npcMirrored.
     */
    private final int[]     npcXs        = new int[]{40, 280, 160};
    private final int[]     npcYs        = new int[]{100, 100, 80};
    private       boolean[] npcMirrored  = new boolean[]{false, false, false};
    /**
     * Names of the three menu tabs, indexed by menuCursor while submenuState is 0.
     */
    private final String[]  statusTabs   = new String[]{"状态", "任务", "系统"};
    /**
     * Rows of the system list; handleSystemMenuKey maps cursor 0 to save, 1 to music, 2 to control
     * help and 3 to exit, so the order here must match that switch.
     */
    private final String[]  menuItems    = new String[]{"记录", "音乐", "帮助", "退出"};
    /**
     * Six cover entries. Only the count is used: drawCover takes each label from row i*15 of
     * coverText, so the order of that image decides what each row shows.
     */
    private final String[]  mainMenuItems= new String[]{"初入江湖", "重温往事", "音乐开关", " 宝典", " 关于 ", "解甲归田"};
    /**
     * Indexed directly by map number in goToMap; index 0 is blank because maps are numbered from
     * 1, and the array must reach the highest map (7).
     */
    private final String[]  townNames    = new String[]{"", "平安村", "竹林", "果园", "栈道", "港口", "华山小道", "华山顶"};
	/**
	 * Indexed by QuestState.questIndex in drawQuestPanel, which wraps each entry four characters
	 * per line.
	 */
	private final String[]  questTexts   = new String[]{"去林地找打造卷轴", "到林地打败二十个土匪", "去果园找王姑娘", "到果园打败土匪头目", "去港口调查", "赶回平安村", "去华山山顶找南天霸", "打败南天霸"};
    /**
     * Indexed by hitTestNpc's result: 0 and 1 for the first two NPCs, 2 + questIndex for the
     * third, so entries from 2 on follow quest progress. handleGameKey splits the chosen entry
     * into 8-character dialog lines.
     */
    public  String[]        storyTexts   = new String[]{"如果你有卷轴和足够的黄水晶，我就能把你的武器变得更加锋利", "受伤了的时候，就来找我吧", "快去帮铁匠找到卷轴吧，就在东边的林子里", "一定要把那些土匪赶出去", "我实在是放心不下王姑娘，快去找她吧，一刀", "擒贼先擒王，打败他们的头目就能彻底打击他们的势力", "去西边的港口看看吧", "......", "......", "......"};


    /**
     * Eight rows per page drawn 20 px apart on screen 16; the last row of each page is the key
     * hint.
     */
    public static final String[] helpTextPage1 = {"非常感谢你的使用", "每一个好的游戏,", "都是由广大的用户", "提供宝贵意见来制", "做的,希望我们的游", "戏,能在休闲的时间", "里面,带给你愉快", "右键:确定,左键:返回"};
    public static final String[] helpTextPage2 = {"在游戏开始的时候", "以及游戏中存档的", "功能,以及在游戏", "运行时候按下*,#", "都是需要您发送2个", "短信的,每条收费", "二元,谢谢使用", "右键:确定,左键:返回"};
    /**
     * Nine rows for screen 4, drawn from y 15 in 20 px steps.
     */
    public static final String[] controlHelpTexts = {"左键/4键：向左移动", "右键/6键：向右移动", "上键/2键：向上移动", "下键/8键：向下移动", "确定键：普通攻击", "7,9键：使用必杀技", "0键：打坐", "左软键：菜单/确定", "右软键: 取消/返回"};

    // Ending screen text
    public static final String[] endingTexts = {
        "经历了层层的磨难",
        "孩子终于再次回到",
        "父母的身边",
        "他们紧紧的拥抱着",
        "这一刻",
        "时间仿佛也感动得",
        "静止了下来",
        "这时的天堂上",
        "有一个人正静静的",
        "看着这一切",
        "那从未摘下过的墨",
        "镜下，两行泪水慢",
        "慢的流了下来...",
        "", "", "", "", "", 
        "", "", "", "", "", "", "",
        "", "", "",
        "敬请留意我们的",
        "更多精彩游戏",
        "", ""
    };

    /**
     * Slot 0 is the player; slots 1 to 3 are enemies filled by setActorLevel, spawnEnemy and
     * script step 3, and a slot whose state is -1 counts as free.
     */
    public static Actor[] actors;
    /**
     * Which logo sheet screen 0 shows, and how many milliseconds it has been up, advanced by 100
     * per frame in updateLogic.
     */
    private int logoIndex;
    private int logoTimer;

    /**
     * Read by processKeys and paint every frame; see paint for the screen each value draws.
     */
    public static int      screenState;
    /**
     * Screen that back returns to from the music panel (20) and the control help (4); callers set
     * it just before switching.
     */
    public static int      previousScreen;
    /**
     * The run loop calls midlet.closeMidlet only when both are set. Loads raise exiting alone
     * around their slow part and lower it again, while exitGame sets both.
     */
    private boolean  exiting;
    private boolean  shutdown;

    /**
     * Replaced each time initGame runs, which happens at construction and again when the logos
     * end.
     */
    public static TileMap    map;
    public static QuestState quest;
    public SoundPlayer       sound;


    /**
     * Off-screen 176×208 image and its Graphics, created in initGame and published for other
     * classes; the drawing in this class goes to screenGraphics instead.
     */
    public static Graphics mapGraphics;
    public static Image mapBuffer;

    // Logo screens, shown in turn on screen 0
    private Image[] logoImages;

    // Cover images
    private Image coverText;
    private Image coverBg;
    private Image coverSword;
    private Image coverTitle;

    // Misc images
    private static Image numberImage;
    private Image        frameImage;
    public static Image  forgItemImage;
    private Image        actorStateImage;
    private Image        npcDeadImage;
    private Image        actorHeadImage;
    private Image        frameNameImage;
    private Image        systemIcon;
    private Image        weaponImage;
    private Image        stateIcon;

    /**
     * menuOpen blocks key 22 in the world while the menu is up. menuCursor is shared by the tab
     * row and the system list, so each handler resets it to 0 when it changes level.
     */
    private boolean menuOpen;
    private int     menuCursor;
    /**
     * 0 is the tab row, 1 the actor panel, 2 the quest panel and 3 the system list; dispatchKey
     * and drawSubScreen both switch on it.
     */
    private int     submenuState;
    public static Random    rng;
    private Font    font;
    /**
     * Result of hitTestNpc, kept while the dialog is open so handleTextBoxKey knows which NPC's
     * action to run when it closes.
     */
    private byte    npcIndex;
    /**
     * Geometry of the dialog box; drawTextBox animates it, and handleTextBoxKey resets it to 68/40
     * when a dialog closes.
     */
    private int     textBoxX;
    private int     textBoxWidth;
    private boolean textBoxOpen;
    /**
     * First-in first-out toast texts: addMessage appends, and drawMessageBar shows the head for
     * ten paints and then removes it.
     */
    private static Vector messageQueue;
    private int     messageTimer;
    /**
     * Held action applied every frame by applyMoveDirection: 0 none, 1 up, 2 left, 3 down, 4
     * right, 5 attack. Any key release in the world puts it back to 0.
     */
    public static byte      moveDirection;
    /**
     * Read only by drawIdle, which leaves screen 7 once it passes 100.
     */
    public static byte      idleTimer;
    public GameMidlet       midlet;
    public static int      currentMap;
    /**
     * Selected cover entry, 0 to 5 with wrap-around.
     */
    public static int      menuSelection;
    /**
     * Cover state: 0 waits for start, 1 slides the title and swords in, 3 pushes the selected
     * sword out, and 2 accepts menu input.
     */
    private int     menuStage;
    /**
     * Exit confirmation inside the system list; confirmChoice 0 is yes and 1 is no, matching the
     * red word in drawConfirmPanel.
     */
    private boolean confirmOpen;
    private int     confirmChoice;
    /**
     * Top y of the ending text. It starts at 208, the screen bottom, drops by one per paint and is
     * reset by drawScrollingText when the scroll ends.
     */
    private int     scrollOffset;
    /**
     * Permutation of actor slots 0 to 3 that drawWorld re-sorts by y every frame.
     */
    public int[]   drawOrder;
    /**
     * Lines of the current dialog, filled by handleGameKey or by scripts and paged through
     * quest.dialogIndex.
     */
    public static Vector    dialogLines;
    public Thread gameThread = new Thread(this);
    public static SpriteDraw  helper;
    public Graphics screenGraphics;

    /**
     * Arrow bob offset on the music panel, cycling 0, 1, 2.
     */
    private byte    bobFrame;
    /**
     * Queue of at most ten raw key events. keyStateBuffer holds 0 for a press and 1 for a release
     * at the same index, and keyCount is the queue length.
     */
    public static int[]    keyBuffer = new int[10];
    public static int[]    keyStateBuffer = new int[10];
    public static int      keyCount = 0;

    // Cover menu animation
    private int coverX;
    private int coverSwordOffset;
    private int coverTextY;

    public GameScreen(GameMidlet midlet) {
        // GameCanvas(false) keeps key events flowing to keyPressed and keyReleased.
        super(false);
        this.scrollOffset = 208;
        this.drawOrder = new int[4];
        // Graphics of the GameCanvas buffer; repaintNow paints into it and flushGraphics puts it
        // on screen.
        this.screenGraphics = super.getGraphics();
        bobFrame = 0;
        coverX = 176;
        coverSwordOffset = 0;
        coverTextY = -30;
        super.setFullScreenMode(true);
        this.midlet = midlet;
        // The thread is started last, after the logos are loaded, so its first paint on screen 0
        // finds the sheets.
        this.initGame();
        this.loadLogos();
        screenState = 0;
        this.gameThread.start();
    }

    /**
     * Builds a fresh set of shared objects; calling it again discards the previous actors, quest,
     * map, sound and queued messages.
     */
    private final void initGame() {
        quest = new QuestState();
        helper = new SpriteDraw();
        messageQueue = new Vector();
        sound = new SoundPlayer();
        map = new TileMap(176, 208);
        actors    = new Actor[4];
        // Player actor. The three others start as Actor(1, 1), the same as setActorLevel gives map
        // 3.
        actors[0] = new Actor(0, 0);
        for(int i = 1; i < 4; i++) {
            actors[i] = new Actor(1, 1);
        }
        rng = new Random();
        this.textBoxX = 68;
        this.textBoxWidth = 40;
        mapBuffer   = Image.createImage(176, 208);
        // The layout math elsewhere assumes 16 px per character.
        font        = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

        mapGraphics = mapBuffer.getGraphics();
        // Start from the identity order; drawWorld sorts it in place from then on.
        for(int i = 0; i < 4; i++) {
            this.drawOrder[i] = i;
        }
        dialogLines = new Vector();
    }

    /**
     * Any IOException is printed and stops loading at that sheet, leaving the later slots unset.
     */
    private final void loadLogos() {
        this.logoImages = new Image[3];
        try {
            this.logoImages[0] = Image.createImage("/mon.png");
            this.logoImages[1] = Image.createImage("/sp.png");
            this.logoImages[2] = Image.createImage("/logo.png");
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees the sheets once screen 1 takes over, so drawLoading no longer reads them.
     */
    private final void releaseLogos() {
        this.logoImages[0] = null;
        this.logoImages[1] = null;
        this.logoImages[2] = null;
    }

    /**
     * Loaded when the logos end and cleared by releaseCoverImages when play starts or a record is
     * loaded.
     */
    private final void loadCoverImages() {
        try {
            this.coverBg = Image.createImage("/cover.png");
            this.coverTitle = Image.createImage("/coverTitle.png");
            this.coverSword = Image.createImage("/coverSword.png");
            this.coverText = Image.createImage("/coverText.png");
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    private void releaseCoverImages() {
        this.coverText = null;
        this.coverBg = null;
        this.coverSword = null;
        this.coverTitle = null;
    }

    /**
     * Images for panels and numbers; as in the other loaders, the first failing file stops the
     * rest from loading.
     */
    private final void loadItemImages() {
        try {
            forgItemImage = Image.createImage("/ForgItem.png");
            this.frameImage = Image.createImage("/Frame.png");
            this.actorStateImage = Image.createImage("/actorState.png");
            this.npcDeadImage = Image.createImage("/npcDead.png");
            numberImage = Image.createImage("/num.png");
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    private final void loadHudImages() {
        try {
            this.actorHeadImage = Image.createImage("/ActorHead.png");
            Image.createImage("/selectFrame.png");
            forgItemImage = Image.createImage("/ForgItem.png");
            this.frameNameImage = Image.createImage("/FrameName.png");
            this.systemIcon = Image.createImage("/SystemIco.png");
            this.weaponImage = Image.createImage("/Weapon.png");
            this.stateIcon = Image.createImage("/stateIco.png");
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Paints synchronously on the calling thread, which lets updateLogic and goToMap put a loading
     * screen up before slow work in the middle of a frame.
     */
    private void repaintNow() {
        paint(this.screenGraphics);
        super.flushGraphics();
    }

    // Clears the non-player actor slots
    public static final void clearActorSlots() {
        for(int i = 0; i < 3; i++) {
            actors[i + 1] = null;
        }
    }

    // Fills the enemy slots with enemies of type mapIndex - 2, the type of map mapIndex
    public static final void setActorLevel(int mapIndex) {
        switch(mapIndex) {
        // Map 1 has NPCs instead of enemies, so its slots are left as they are.
        case 1:
            return;
        case 2:
            int i = 0;
            while(i < 3) {
                actors[i + 1] = new Actor(1, 0);
                i++;
            }
            return;
        case 3:
            int i1 = 0;
            while(i1 < 3) {
                actors[i1 + 1] = new Actor(1, 1);
                i1++;
            }
            return;
        case 4:
            int i2 = 0;
            while(i2 < 3) {
                actors[i2 + 1] = new Actor(1, 2);
                i2++;
            }
            return;
        case 5:
            int i3 = 0;
            while(i3 < 3) {
                actors[i3 + 1] = new Actor(1, 3);
                i3++;
            }
            return;
        case 6:
            int i4 = 0;
            while(i4 < 3) {
                actors[i4 + 1] = new Actor(1, 4);
                i4++;
            }
            return;
        case 7:
            int i5 = 0;
            while(i5 < 3) {
                actors[i5 + 1] = new Actor(1, 5);
                i5++;
            }
        }
    }

    /**
     * Key presses on screen 2. Direction keys only set moveDirection; the movement itself happens
     * in applyMoveDirection every frame until keyReleased clears it.
     */
    private final void handleGameKey(int key) {
        switch(key) {
            // Codes 1/50 set up, 2/52 left, 5/54 right and 6/56 down; 50, 52, 54 and 56 are the
            // digit keys 2, 4, 6 and 8.
            case 1:
            case 50:
                moveDirection = 1;
                return;
            case 2:
            case 52:
                moveDirection = 2;
                return;
            case 5:
            case 54:
                moveDirection = 4;
                return;
            case 6:
            case 56:
                moveDirection = 3;
                return;
            case 20:
            case 53:
                // When moveDirection is already 5 an attack is being held and the press is
                // ignored. Off map 1 this key starts an attack; on map 1 it talks to an
                // overlapping NPC instead.
                if(moveDirection == 5) {
                    return;
                }
                if(currentMap != 1) {
                    moveDirection = 5;
                    return;
                }
                // hitTestNpc gives -1 when no NPC overlaps, and then nothing changes.
                this.npcIndex = (byte)hitTestNpc();
                if(this.npcIndex != -1) {
                    screenState = 3;
                    moveDirection = 0;
                    actors[0].state = 0;
                    dialogLines.removeAllElements();
                    // Split into 8-character lines. A 26-character text gives lines from offsets
                    // 0, 8 and 16, then offset 24 leaves a 2-character tail; a 16-character text
                    // gives one full line and an 8-character tail, so the tail is empty only when
                    // the text is.
                    int offset = 0;
                    while(offset + 8 < this.storyTexts[this.npcIndex].length()) {
                        String line = this.storyTexts[this.npcIndex].substring(offset, offset + 8);
                        dialogLines.addElement(line);
                        offset = offset + 8;
                    }
                    int len = this.storyTexts[this.npcIndex].length() - offset;
                    String line = this.storyTexts[this.npcIndex].substring(offset, offset + len);
                    dialogLines.addElement(line);
                    byte slot = this.npcIndex;
                    // hitTestNpc returns 2 + questIndex for the third NPC so it can pick a later
                    // storyTexts entry. npcMirrored has only three slots, so every such index is
                    // folded back to 2.
                    if(slot > 2) {
                        slot = 2;
                    }
                    // npcMirrored is what drawNpcs passes as the last drawRegion argument for that
                    // NPC, set from the player's facing at the moment of talking.
                    switch(actors[0].facing) {
                    case 0:
                        this.npcMirrored[slot] = false;
                        break;
                    case 1:
                        this.npcMirrored[slot] = true;
                        break;
                    }
                }
                return;
            case 22:
                // menuOpen blocks reopening the menu until handleMenuKey closes it.
                if(!this.menuOpen) {
                    moveDirection = 0;
                    this.menuOpen = true;
                    this.submenuState = 0;
                    screenState = 5;
                }
                return;
            case 35:
                // The '#' and '*' keys open the purchase page for an item or a restore without
                // setting previousScreen; the back key there sends both to screen 2.
                awaitingItemBuy = true;
                screenState = 16;
                return;
            case 42:
                awaitingRestoreBuy = true;
                screenState = 16;
                return;
            case 48:
                // Key 0 enters state 7 with animation 11 from idle, and leaves it back to idle
                // with animation 0; other states ignore it.
                if(actors[0].state == 7) {
                    actors[0].state = 0;
                    actors[0].setAnim(0, false);
                    return;
                }
                if(actors[0].state == 0) {
                    actors[0].state = 7;
                    actors[0].setAnim(11, false);
                    return;
                }
                return;
            case 49:
                return;
            case 51:
                return;
            case 55:
                // Keys 7 and 9 choose weapon 0 or 1.
                actors[0].selectWeapon(0);
                return;
            case 57:
                actors[0].selectWeapon(1);
                return;
            default:
                return;
        }
    }

    /**
     * Tab row of the in-game menu (screen 5, submenuState 0). Keys 2 and 5 cycle menuCursor
     * through the three tabs, and confirm opens the chosen tab as submenuState 1 to 3.
     */
    private final void handleMenuKey(int key) {
        switch(key) {
            case 1:
                return;
            case 2:
                this.menuCursor--;
                if(this.menuCursor < 0) {
                    this.menuCursor = 2;
                }
                return;
            case 5:
                this.menuCursor++;
                if(this.menuCursor > 2) {
                    this.menuCursor = 0;
                }
                return;
            case 20:
            case 22:
            case 53:
                this.submenuState = this.menuCursor + 1;
                this.menuCursor = 0;
                return;
            case 21:
                // Back closes the menu and returns the player to idle in the world.
                this.menuOpen = false;
                actors[0].state = 0;
                screenState = 2;
                return;
            default:
                return;
        }
    }

    /**
     * Routes screen-5 keys to the handler of the open menu level.
     */
    private final void dispatchKey(int key) {
        switch(this.submenuState) {
            case 0:
                handleMenuKey(key);
                return;
            case 1:
                handleActorInfoKey(key);
                return;
            case 2:
                handleQuestPanelKey(key);
                return;
            case 3:
                handleSystemMenuKey(key);
                return;
            default:
                return;
        }
    }

    /**
     * Only back does anything: the quest panel has nothing to select.
     */
    private final void handleQuestPanelKey(int key) {
        switch(key) {
            case 2:
            case 52:
                return;
            case 5:
            case 54:
                return;
            case 20:
            case 53:
                return;
            case 21:
                this.submenuState = 0;
                this.menuCursor = 0;
                return;
            default:
                return;
        }
    }

    /**
     * Keys 2/52 and 5/54 step the equipped weapon through 0 to weaponCount - 1 with wrap-around;
     * index 0 with three weapons goes to 2.
     */
    private final void handleActorInfoKey(int key) {
        switch(key) {
            case 2:
            case 52:
                actors[0].weaponIndex--;
                if(actors[0].weaponIndex < 0) {
                    actors[0].weaponIndex = actors[0].weaponCount - 1;
                }
                return;
            case 5:
            case 54:
                actors[0].weaponIndex++;
                if(actors[0].weaponIndex > actors[0].weaponCount - 1) {
                    actors[0].weaponIndex = 0;
                }
                return;
            case 20:
            case 53:
                return;
            case 21:
                this.submenuState = 0;
                this.menuCursor = 0;
                return;
            default:
                return;
        }
    }

    /**
     * Shows the on/off value with arrows above and below that move apart by bobFrame pixels, which
     * cycles once every three paints.
     */
    private final void drawMusicPanel(Graphics g) {
        drawFramedBox(g, 24, 60, 128, 88);
        g.setColor(0, 0, 0);
        g.drawString("状态", 40, 96, 20);
        if(musicOn) {
            g.drawString("开", 106, 96, 20);
        } else {
            g.drawString("关", 106, 96, 20);
        }
        SpriteDraw.drawRegion(g, this.frameNameImage, 109, 87 - this.bobFrame, 26, 6, 9, 6, 0, 0);
        SpriteDraw.drawRegion(g, this.frameNameImage, 109, 115 + this.bobFrame, 26, 0, 9, 6, 0, 0);
        this.bobFrame++;
        if(this.bobFrame > 2) {
            this.bobFrame = 0;
        }
    }

    private final void handleMusicKey(int key) {
        // Direction keys and confirm both flip musicOn and start or stop track 0 at once.
        switch(key) {
            case 1:
            case 6:
            case 50:
            case 56:
                musicOn = !musicOn;
                if(musicOn) {
                    this.sound.play(0, -1);
                } else {
                    this.sound.stop();
                }
                break;
            case 20:
            case 53:
                musicOn = !musicOn;
                if(musicOn) {
                    this.sound.play(0, -1);
                } else {
                    this.sound.stop();
                }
                break;
            case 21:
                screenState = previousScreen;
                break;
        }

        // Runs after every key, including back and unlisted keys, so the store is rewritten each
        // time.
        saveMusicRecord();
    }

    /**
     * System list inside the menu. Keys 1 and 6 move the row cursor over the four items with
     * wrap-around; keys 2 and 5 move only the yes/no choice, and only while the confirm box is
     * open.
     */
    private final void handleSystemMenuKey(int key) {
        switch(key) {
            case 1:
                this.menuCursor--;
                if(this.menuCursor < 0) {
                    this.menuCursor = this.menuItems.length - 1;
                }
                return;
            case 2:
                if(this.confirmOpen) {
                    this.confirmChoice--;
                    if(this.confirmChoice < 0) {
                        this.confirmChoice = 1;
                    }
                    return;
                }
                return;
            case 5:
                if(this.confirmOpen) {
                    this.confirmChoice++;
                    if(this.confirmChoice > 1) {
                        this.confirmChoice = 0;
                    }
                    return;
                }
                return;
            case 6:
                this.menuCursor++;
                if(this.menuCursor > this.menuItems.length - 1) {
                    this.menuCursor = 0;
                }
                return;
            case 20:
            case 22:
            case 53:
                // Rows 0 to 2 store previousScreen (5) so music and control help can return to the
                // menu. Row 3 opens the confirm on the first press and acts on it on the second.
                switch(this.menuCursor) {
                    case 0:
                        awaitingSaveBuy = true;
                        previousScreen = screenState;
                        screenState = 16;
                        break;
                    case 1:
                        previousScreen = screenState;
                        screenState = 20;
                        break;
                    case 2:
                        previousScreen = screenState;
                        screenState = 4;
                        break;
                    case 3:
                        if(this.confirmOpen) {
                            if(this.confirmChoice == 0)
                                exitGame();
                            else {
                                this.confirmOpen = false;
                            }
                        } else {
                            this.confirmOpen = true;
                        }
                        break;
                }
                return;
            case 21:
                // Back closes the confirm first, and only a second back returns to the tab row.
                if(this.confirmOpen) {
                    this.confirmOpen = false;
                } else {
                    this.submenuState = 0;
                    this.menuCursor = 0;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Dialog keys on screen 3. The first confirm finishes the slide-in at once; later ones page
     * through the lines, and the last page closes the dialog and runs the NPC's action.
     */
    private final void handleTextBoxKey(int key) {
        switch(key) {
            case 20:
            case 53:
                if(!this.textBoxOpen) {
                    this.textBoxX = 8;
                    this.textBoxWidth = 164;
                    this.textBoxOpen = true;
                    return;
                }
                // Two lines per page: with 5 lines the pages start at 0, 2 and 4, and at index 4
                // (not below 3) the dialog closes.
                if(quest.dialogIndex < dialogLines.size() - 2) {
                    quest.dialogIndex += 2;
                    return;
                } else {
                    dialogLines.removeAllElements();
                    // NPC 0 opens the forge on the equipped weapon, NPC 1 restores HP and sets exp
                    // to 0, and any other index, including 2 + questIndex, returns to the world.
                    switch(this.npcIndex) {
                        case 0:
                            screenState = 21;
                            upgradeIndex = actors[0].weaponIndex;
                            break;
                        case 1:
                            actors[0].hp = actors[0].maxHp;
                            actors[0].exp = 0;
                            screenState = 2;
                            addMessage("体力恢复");
                            break;
                        case 2:
                            screenState = 2;
                            break;
                        default:
                            screenState = 2;
                            break;
                    }
                    // Reset the box so the next dialog slides in again.
                    quest.dialogIndex = 0;
                    this.textBoxOpen = false;
                    this.textBoxX = 68;
                    this.textBoxWidth = 40;
                    return;
                }
        }
    }

    /**
     * Any confirm or back key on the black screen 12 loads map 1 keeping the player's state and
     * shows the message screen 13.
     */
    private final void handleDialogKey(int key) {
        switch(key) {
            case 20:
            case 21:
            case 22:
            case 53:
                goToMap(1, true);
                screenState = 13;
                if(musicOn) {
                    this.sound.play(0, -1);
                }
                break;
        }
    }

    /**
     * Any of these four keys leaves screen 13 for the world.
     */
    private final void handleIntroKey(int key) {
        switch(key) {
            case 20:
                screenState = 2;
                break;
            case 21:
                screenState = 2;
                return;
            case 22:
                screenState = 2;
                return;
            case 53:
                screenState = 2;
                return;
            default:
                return;
        }
    }

    /**
     * Purchase page (screen 16). Direction keys pick help page 0 or 1, codes 20, 21 and 53 send
     * the order messages for the purchase flag that is set, and 22 backs out.
     */
    private final void handleHelpKey(int key) {
        switch(key) {
        case 1:
        case 2:
            this.helpPage = 0;
            return;
        case 5:
        case 6:
            this.helpPage = 1;
            return;
        case 20:
        case 21:
        case 53:
            // The flags are checked in this order, so the first one set takes precedence. They are
            // cleared when the page is left by the main purchase or by back.
            if (awaitingMainBuy) {
                // Two sends; the new game starts only when both report success, and a failed first
                // send skips the second.
                if(sendSms(smsNumber, orderCodeMain))
                if(sendSms(smsNumber, orderCodeMain))
                  startBattleScene();
            } else if (awaitingSaveBuy) {
                // Three sends in a chain, each only if the previous one succeeded; the save runs
                // only if all three did. The restore and item paths below follow the same pattern.
                boolean confirmed = sendSms(smsNumber, orderCodeSave);
                if (confirmed)
                  confirmed = sendSms(smsNumber, orderCodeSave);
                if (confirmed)
                  confirmed = sendSms(smsNumber, orderCodeSave);
                if (confirmed)
                  saveGameRecord();
            } else if (awaitingRestoreBuy) {
                boolean confirmed = sendSms(smsNumber, orderCodeRestore);
                if (confirmed)
                  confirmed = sendSms(smsNumber, orderCodeRestore);
                if (confirmed)
                  confirmed = sendSms(smsNumber, orderCodeRestore);
                if (confirmed)
                  actors[0].restore();
            } else if (awaitingItemBuy) {
                boolean confirmed = sendSms(smsNumber, orderCodeItem);
                if (confirmed)
                  confirmed = sendSms(smsNumber, orderCodeItem);
                if (confirmed)
                  confirmed = sendSms(smsNumber, orderCodeItem);
                if (confirmed) {
                  // A completed item purchase adds one item and 10 gold.
                  actors[0].itemCount++;
                  actors[0].gold = actors[0].gold + 10;
                }
            }
            break;
        case 22:
            // Back returns to the cover for the main purchase and to the world for the other
            // three.
            if (awaitingMainBuy)
              screenState = 1;
            else if (awaitingSaveBuy)
              screenState = 2;
            else if (awaitingRestoreBuy)
              screenState = 2;
            else if (awaitingItemBuy)
              screenState = 2;
            awaitingMainBuy = awaitingSaveBuy = awaitingRestoreBuy = awaitingItemBuy = false;
            // Leaving the page also closes the menu the save was started from.
            this.menuOpen = false;
            return;
        }
    }

    /**
     * Only back (21) leaves, to the screen saved in previousScreen.
     */
    private final void handleControlHelpKey(int key) {
        switch(key) {
            case 21:
                screenState = previousScreen;
                break;
        }
    }

    // Set loading text and switch to loading screen
    private void setLoadingText(String text) {
        loadingText = text;
        screenState = 6;
    }

    // Start a new game with the opening script
    private final void startBattleScene() {
        setLoadingText("加载中");
        repaintNow();
        exiting = true;
        releaseCoverImages();
        goToMap(6, true);
        if (musicOn) {
            this.sound.play(0, -1);
        }
        // goToMap left screenState at 2; this replaces it so the opening script runs.
        screenState = 19;
        awaitingMainBuy = false;
        exiting = false;
    }

    /**
     * Cover menu keys. Keys 1 and 6 move the selection only once the menu is shown (stage 2 or 3)
     * and restart the sword push; moving up from entry 0 wraps to 5. Confirm starts the intro in
     * stage 0 and acts on a selection only in stage 2.
     */
    private final void handleCoverKey(int key) {
        switch(key) {
            case 1:
                if(this.menuStage == 2 || this.menuStage == 3) {
                    menuSelection--;
                    this.menuStage = 3;
                    coverSwordOffset = 0;
                    if(menuSelection < 0) {
                        menuSelection = this.mainMenuItems.length - 1;
                    }
                }
                break;
            case 6:
                if(this.menuStage == 2 || this.menuStage == 3) {
                    menuSelection++;
                    this.menuStage = 3;
                    coverSwordOffset = 0;
                    if(menuSelection >= this.mainMenuItems.length) {
                        menuSelection = 0;
                    }
                }
                break;
            case 20:
            case 22:
            case 53:
                switch(this.menuStage) {
                    case 0:
                        this.menuStage = 1;
                        return;
                    case 1:
                        return;
                    case 2:
                        switch(menuSelection) {
                            case 0:
                                previousScreen = 1;
                                screenState = 16;
                                awaitingMainBuy = true;
                                return;
                            case 1:
                                // New game goes through the purchase page (screen 16) instead.
                                // Loading reports "没有记录" when there is no "gamesave" store; see
                                // loadGameRecord.
                                if(!loadGameRecord()) {
                                    addMessage("没有记录");
                                } else {
                                    // exiting is raised while the saved map loads and lowered
                                    // afterwards; shutdown stays false, so the run loop carries
                                    // on.
                                    exiting = true;
                                    releaseCoverImages();
                                    goToMap(currentMap, false);
                                    if(musicOn) {
                                        this.sound.play(0, -1);
                                    }
                                    screenState = 2;
                                    exiting = false;
                                }
                                return;
                            case 2:
                                previousScreen = 1;
                                screenState = 20;
                                return;
                            // Entries 3 and 4 both open the control help.
                            case 3:
                                previousScreen = 1;
                                screenState = 4;
                                return;
                            case 4:
                                previousScreen = 1;
                                screenState = 4;
                                return;
                            case 5:
                                exitGame();
                                return;
                        }
                }
        }
    }

    /**
     * Any confirm or back key during the logos jumps straight to the cover with freshly built game
     * state, by the same steps as updateLogic case 0.
     */
    private final void handleLogoKey(int key) {
        switch(key) {
            case 20:
            case 21:
            case 22:
            case 53:
                releaseLogos();
                initGame();
                this.logoIndex = 0;
                loadCoverImages();
                loadHudImages();
                loadItemImages();
                loadMusicRecord();
                screenState = 1;
        }
    }

    /**
     * The ending text can be skipped to the credits; on the credits screen the same keys just keep
     * screen 15.
     */
    private final void handleEndingKey(int key) {
        switch(key) {
            case 20:
            case 21:
            case 22:
            case 53:
                screenState = 15;
        }
    }

    private final void handleCreditsKey(int key) {
        switch(key) {
            case 20:
            case 21:
            case 22:
            case 53:
                screenState = 15;
        }
    }

    /**
     * Screen 23: confirm sends one main order and starts the game only if it reports success; back
     * returns to the cover.
     */
    private final void handleBuyPromptKey(int key) {
        switch(key) {
            case 20:
            case 22:
            case 53:
                if (sendSms(smsNumber, orderCodeMain))
                  startBattleScene();
                return;
            case 21:
                screenState = 1;
        }
    }

    /**
     * Runs on the event thread while processKeys reads the same arrays on the game thread; the
     * append and processKeys' shift hold the screen's lock. Each press is appended at keyCount with
     * state 0, and dropped when the queue is full. keyBuffer and keyStateBuffer are parallel and
     * must always move together.
     */
    public final synchronized void keyPressed(int key) {
        if(keyCount == keyBuffer.length) return;
        keyBuffer[keyCount] = key;
        keyStateBuffer[keyCount] = 0;
        keyCount++;
    }

    // Advances the script text shown during a cutscene
    private final void updateDialog() {
        switch(scriptStep) {
            // Step 6 shows one line per key press, drawn at y 190 by paint; after the last line
            // the script continues.
            case 6:
                if(quest.dialogIndex < dialogLines.size() - 1) {
                    quest.dialogIndex++;
                    return;
                }
                quest.dialogIndex = 0;
                scriptStep = 0;
                return;
            // Step 9 pages three lines per key press under quest.dialogImage, then drops the
            // image.
            case 9:
                if(quest.dialogIndex < dialogLines.size() - 3) {
                    quest.dialogIndex += 3;
                    return;
                }
                quest.dialogIndex = 0;
                quest.dialogImage = null;
                scriptStep = 0;
                return;
            default:
                return;
        }
    }

    /**
     * Queues a release with state 1, on the same terms as keyPressed; processKeys acts on releases
     * only on screen 2.
     */
    public final synchronized void keyReleased(int key) {
        if(keyCount == keyBuffer.length) return;
        keyBuffer[keyCount] = key;
        keyStateBuffer[keyCount] = 1;
        keyCount++;
    }

    /**
     * Draws the three NPCs of map 1 from map.mapImage, each a 14×35 frame at x = i*14 with an
     * elliptical shadow. An NPC is skipped unless its x lies strictly inside the 176-px view, so
     * the one at x 40 disappears once cameraX reaches 40. From questIndex 5 the third NPC is drawn
     * with npcDeadImage instead.
     */
    private final void drawNpcs(Graphics g) {
        for(int i = 0; i < 3; i++) {
            if(i == 2) {
                if(QuestState.questIndex >= 5) {
                    if(this.npcXs[i] <= TileMap.cameraX || this.npcXs[i] >= TileMap.cameraX + 176)
                        continue;
                    g.drawImage(this.npcDeadImage, this.npcXs[i] - TileMap.cameraX, (this.npcYs[i] + map.mapImage.getHeight()) - this.npcDeadImage.getHeight() - TileMap.cameraY, 20);
                    continue;
                }
                if(this.npcXs[i] <= TileMap.cameraX || this.npcXs[i] >= TileMap.cameraX + 176)
                    continue;
                g.setColor(88, 89, 89);
                g.fillArc((this.npcXs[i] - 2) - TileMap.cameraX, (this.npcYs[i] + map.mapImage.getHeight()) - 5 - TileMap.cameraY, 20, 7, 0, 360);
                if(!this.npcMirrored[i]) {
                    SpriteDraw.drawRegion(g, map.mapImage, this.npcXs[i] - TileMap.cameraX, this.npcYs[i] - TileMap.cameraY, i * 14, 0, 14, 35, false);
                } else {
                    SpriteDraw.drawRegion(g, map.mapImage, this.npcXs[i] - TileMap.cameraX, this.npcYs[i] - TileMap.cameraY, i * 14, 0, 14, 35, true);
                }
            } else {
                if(this.npcXs[i] <= TileMap.cameraX || this.npcXs[i] >= TileMap.cameraX + 176)
                    continue;
                g.setColor(88, 89, 89);
                g.fillArc((this.npcXs[i] - 2) - TileMap.cameraX, (this.npcYs[i] + map.mapImage.getHeight()) - 5 - TileMap.cameraY, 20, 7, 0, 360);
                if(!this.npcMirrored[i]) {
                    SpriteDraw.drawRegion(g, map.mapImage, this.npcXs[i] - TileMap.cameraX, this.npcYs[i] - TileMap.cameraY, i * 14, 0, 14, 35, false);
                } else {
                    SpriteDraw.drawRegion(g, map.mapImage, this.npcXs[i] - TileMap.cameraX, this.npcYs[i] - TileMap.cameraY, i * 14, 0, 14, 35, true);
                }
            }
        }

    }

    /**
     * Draws the map, then the actors in y order, then the HP and exp bars. On map 1 only the NPCs
     * and the player are drawn, so the enemy slots are not read there.
     */
    private final void drawWorld(Graphics g) {
        map.draw(g);
        if(currentMap == 1) {
            this.drawNpcs(g);
        }
        if(currentMap != 1) {
            // Exchange sort of drawOrder by actor y, smallest first, so actors lower on screen are
            // painted over those above them.
            for(int i = 0; i < this.drawOrder.length - 1; i++) {
                for(int j = i + 1; j < this.drawOrder.length; j++) {
                    if(actors[this.drawOrder[i]].y > actors[this.drawOrder[j]].y) {
                        int k = this.drawOrder[i];
                        this.drawOrder[i] = this.drawOrder[j];
                        this.drawOrder[j] = k;
                    }
                }

            }

            for(int i = 0; i < this.drawOrder.length; i++) {
                // State -1 marks a free or hidden slot.
                if(actors[this.drawOrder[i]].state != -1) {
                    actors[this.drawOrder[i]].draw(g);
                }
            }

        } else {
            actors[0].draw(g);
        }
        // The HUD is hidden during scripted scenes.
        if(screenState != 19) {
            SpriteDraw.drawRegion(g, this.actorStateImage, 3, 3, 0, 0, 32, 32, 0, 0);
            SpriteDraw.drawRegion(g, this.actorStateImage, 35, 5, 0, 33, 45, 12, 0, 0);
            SpriteDraw.drawRegion(g, this.actorStateImage, 35, 20, 0, 33, 45, 12, 0, 0);
            g.setColor(255, 0, 0);
            // Both bars are 38 px when full: hp 30 of 120 gives 38*30/120 = 9 px, and exp is
            // measured out of 100.
            g.fillRect(37, 8, 38 * actors[0].hp / actors[0].maxHp, 5);
            g.setColor(255, 255, 0);
            g.fillRect(37, 23, 38 * actors[0].exp / 100, 5);
        }
    }

    /**
     * Tab row: a highlight square behind the icon under menuCursor, three system icons, a framed
     * strip, and the selected tab's name in a small box below.
     */
    private final void drawMenuPanel(Graphics g) {
        g.setColor(177, 130, 81);
        g.fillRect(24, 40, 128, 40);
        g.setColor(208, 170, 131);
        switch(this.menuCursor) {
            case 0:
                g.fillRect(38, 47, 26, 26);
                break;
            case 1:
                g.fillRect(74, 47, 26, 26);
                break;
            case 2:
                g.fillRect(111, 47, 26, 26);
                break;
            default:
                break;
        }
        SpriteDraw.drawRegion(g, this.systemIcon, 42, 50, 20, 0, 20, 20, false);
        SpriteDraw.drawRegion(g, this.systemIcon, 78, 50, 40, 0, 20, 20, false);
        SpriteDraw.drawRegion(g, this.systemIcon, 114, 50, 0, 0, 20, 20, false);
        SpriteDraw.drawRegion(g, this.frameImage, 24, 40, 0, 0, 20, 20, 0, 0);
        SpriteDraw.drawRegion(g, this.frameImage, 132, 40, 0, 0, 20, 20, 1, 0);
        SpriteDraw.drawRegion(g, this.frameImage, 24, 60, 0, 0, 20, 20, 2, 0);
        SpriteDraw.drawRegion(g, this.frameImage, 132, 60, 0, 0, 20, 20, 1, 90);
        g.setColor(147, 117, 9);
        g.drawLine(44, 40, 132, 40);
        g.drawLine(44, 79, 132, 79);
        g.drawLine(24, 60, 24, 60);
        g.drawLine(151, 60, 151, 60);
        g.setColor(255, 234, 0);
        g.drawLine(44, 41, 132, 41);
        g.drawLine(44, 78, 132, 78);
        g.drawLine(25, 60, 25, 60);
        g.drawLine(150, 60, 150, 60);
        g.setColor(0, 0, 0);
        g.drawLine(44, 42, 132, 42);
        g.drawLine(44, 77, 132, 77);
        g.drawLine(26, 60, 26, 60);
        g.drawLine(149, 60, 149, 60);
        drawFramedBox(g, 58, 134, 60, 30);
        g.setColor(255, 255, 255);
        g.drawString(this.statusTabs[this.menuCursor], 88, 140, 17);
    }

    private final void drawMenuItems(Graphics g) {
        drawFramedBox(g, 24, 40, 128, 128);
        // The shift binds after the subtraction: (128 - 4*20) >> 1 = 24, which centres the four
        // rows at y 64, 84, 104 and 124.
        int offset = 128 - this.menuItems.length * 20 >> 1;
        for(int i = 0; i < this.menuItems.length; i++) {
            if(i == this.menuCursor) {
                drawOutlinedText(g, this.menuItems[i], 88, 40 + i * 20 + offset, 16771584, 5454110, 17);
                g.setColor(35064);
                // The dots sit beside the text on the 16-px-per-character assumption: for a
                // 2-character item they land at x 63 and 106.
                g.fillArc(88 - (this.menuItems[i].length() >> 1) * 16 - 9, 40 + i * 20 + 5 + offset, 5, 5, 0, 360);
                g.fillArc(88 + (this.menuItems[i].length() >> 1) * 16 + 2, 40 + i * 20 + 5 + offset, 5, 5, 0, 360);
            } else {
                drawOutlinedText(g, this.menuItems[i], 88, 40 + i * 20 + offset, 13281413, 5454110, 17);
            }
        }
        if(this.confirmOpen) {
            this.drawConfirmPanel(g);
        }
    }

    /**
     * Actor panel: portrait, attack, the equipped weapon with arrows when more than one is owned,
     * its level and experience, then gold and item count; every number goes through drawNumber.
     */
    private final void drawActorInfo(Graphics g) {
        drawFramedBox(g, 24, 40, 128, 128);
        g.drawImage(this.actorHeadImage, 27, 44, 20);
        SpriteDraw.drawRegion(g, this.frameNameImage, 112, 46, 6, 0, 20, 10, false);
        g.setColor(255, 234, 0);
        g.drawRect(99, 54, 44, 18);
        g.drawRect(99, 72, 44, 18);
        SpriteDraw.drawRegion(g, this.stateIcon, 109, 57, 12, 0, 12, 12, false);
        drawNumber(g, actors[0].attack, 124, 57);
        g.drawString("一刀", 121, 72, 17);
        g.setColor(255, 234, 0);
        g.drawRect(105, 93, 32, 32);
        g.setColor(255, 234, 0);
        g.drawLine(26, 128, 150, 128);
        g.setColor(0, 0, 0);
        g.drawLine(26, 129, 150, 129);
        SpriteDraw.drawRegion(g, this.weaponImage, 109, 97, actors[0].weaponIndex * 23, 0, 23, 25, false);
        if(actors[0].weaponCount > 1) {
            // A 0 to 2 px wobble taken from the clock, so its speed does not depend on the frame
            // rate.
            int shift = (int)(System.currentTimeMillis() % 3L);
            SpriteDraw.drawRegion(g, this.frameNameImage, 96 - shift, 105, 0, 0, 6, 10, false);
            SpriteDraw.drawRegion(g, this.frameNameImage, 141 + shift, 105, 0, 0, 6, 10, true);
        }
        g.setColor(255, 255, 255);
        g.drawString(Actor.weaponNames[actors[0].weaponIndex], 28, 131, 20);
        SpriteDraw.drawRegion(g, this.stateIcon, 62, 131, 12, 0, 12, 12, false);
        drawNumber(g, actors[0].weaponLevels[actors[0].weaponIndex], 78, 133);
        SpriteDraw.drawRegion(g, this.stateIcon, 62, 149, 0, 0, 12, 12, false);
        drawNumber(g, actors[0].weaponExps[actors[0].weaponIndex], 78, 151);
        g.setColor(255, 234, 0);
        g.drawLine(101, 130, 101, 165);
        SpriteDraw.drawRegion(g, forgItemImage, 104, 131, 0, 0, 15, 15, false);
        drawNumber(g, actors[0].gold, 124, 133);
        SpriteDraw.drawRegion(g, forgItemImage, 104, 149, 15, 0, 16, 16, false);
        drawNumber(g, actors[0].itemCount, 124, 151);
    }

    /**
     * Draws value with the 9-px digit strip. For each digit 0 to 9 it scans the text and draws
     * that glyph at x + 9*k wherever it occurs, so 305 draws '0' at x+9, '3' at x and '5' at x+18;
     * any other character, such as a minus sign, leaves an empty cell.
     */
    private static void drawNumber(Graphics g, int value, int x, int y) {
        char[] chars = Integer.toString(value).toCharArray();
        for(int digit = 0; digit < 10; digit++) {
            for(int k = 0; k < chars.length; k++) {
                if(digit + 48 == chars[k]) {
                    SpriteDraw.drawRegion(g, numberImage, x + 9 * k, y, digit * 9, 0, 9, 11, false);
                }
            }

        }

    }

    /**
     * Like drawNumber but takes text and also draws '/' from x 90 of the strip; "3/20" fills four
     * 9-px cells.
     */
    private static void drawFormattedNumber(Graphics g, String text, int x, int y) {
        char[] chars = text.toCharArray();
        for(int digit = 0; digit < 10; digit++) {
            for(int k = 0; k < chars.length; k++) {
                if(chars[k] == '/') {
                    SpriteDraw.drawRegion(g, numberImage, x + 9 * k, y, 90, 0, 9, 11, false);
                } else if(digit + 48 == chars[k]) {
                    SpriteDraw.drawRegion(g, numberImage, x + 9 * k, y, digit * 9, 0, 9, 11, false);
                }
            }

        }

    }

    private final void drawQuestPanel(Graphics g) {
        drawFramedBox(g, 24, 40, 128, 128);
        g.setColor(255, 0, 0);
        g.drawString("任务提示", 88, 60, 17);
        g.setColor(255, 255, 255);
        int i;

        // Four characters per line from y 80, then the remainder: a 10-character text gives lines
        // at 80 and 100 and a 2-character tail at 120, and an 8-character text ends with an empty
        // tail line.
        for(i = 0; i < this.questTexts[QuestState.questIndex].length() / 4; i++) {
            g.drawString(this.questTexts[QuestState.questIndex].substring(i * 4, i * 4 + 4), 88, 80 + i * 20, 17);
        }

        g.drawString(this.questTexts[QuestState.questIndex].substring(i * 4, this.questTexts[QuestState.questIndex].length()), 88, 80 + i * 20, 17);
        // Either the done label, or for questState 1 with a goal above 1 the count as "count/goal"
        // centred on x 88: "3/20" is 36 px wide, so it starts at 70.
        if(QuestState.questDone) {
            g.drawString("任务完成", 88, 138, 17);
        } else if(quest.questState == 1 && quest.questGoal > 1) {
            String s1 = new StringBuffer().append(quest.questCount).append("/").append(quest.questGoal).toString();
            drawFormattedNumber(g, s1, 88 - s1.length() * 9 / 2, 152);
        }
    }

    /**
     * Fills the box, stamps frameImage's 20×20 corner at each corner with a different transform
     * argument, and draws three 1-px edge lines inset 0, 1 and 2 px in dark gold, yellow and black
     * between the corners. Boxes smaller than 40 px in either direction make the corners overlap.
     */
    private final void drawFramedBox(Graphics g, int x, int y, int width, int height) {
        g.setColor(177, 130, 81);
        g.fillRect(x, y, width, height);
        SpriteDraw.drawRegion(g, this.frameImage, x, y, 0, 0, 20, 20, 0, 0);
        SpriteDraw.drawRegion(g, this.frameImage, (x + width) - 20, y, 0, 0, 20, 20, 1, 0);
        SpriteDraw.drawRegion(g, this.frameImage, x, (y + height) - 20, 0, 0, 20, 20, 2, 0);
        SpriteDraw.drawRegion(g, this.frameImage, (x + width) - 20, (y + height) - 20, 0, 0, 20, 20, 1, 90);
        g.setColor(147, 117, 9);
        g.drawLine(x + 20, y, (x + width) - 20, y);
        g.drawLine(x + 20, y + height - 1, (x + width) - 20, y + height - 1);
        g.drawLine(x, y + 20, x, (y + height) - 20);
        g.drawLine((x + width) - 1, y + 20, (x + width) - 1, (y + height) - 20);
        g.setColor(255, 234, 0);
        g.drawLine(x + 20, y + 1, (x + width) - 20, y + 1);
        g.drawLine(x + 20, (y + height) - 2, (x + width) - 20, (y + height) - 2);
        g.drawLine(x + 1, y + 20, x + 1, (y + height) - 20);
        g.drawLine((x + width) - 2, y + 20, (x + width) - 2, (y + height) - 20);
        g.setColor(0, 0, 0);
        g.drawLine(x + 20, y + 2, (x + width) - 20, y + 2);
        g.drawLine(x + 20, (y + height) - 3, (x + width) - 20, (y + height) - 3);
        g.drawLine(x + 2, y + 20, x + 2, (y + height) - 20);
        g.drawLine((x + width) - 3, y + 20, (x + width) - 3, (y + height) - 20);
    }

    /**
     * Draws the panel matching submenuState over the world for screens 5 and 11.
     */
    private final void drawSubScreen(Graphics g) {
        switch(this.submenuState) {
            case 0:
                this.drawMenuPanel(g);
                return;
            case 1:
                this.drawActorInfo(g);
                return;
            case 2:
                this.drawQuestPanel(g);
                return;
            case 3:
                this.drawMenuItems(g);
            default:
                return;
        }
    }

    /**
     * Each message is visible for ten paints; on the eleventh it is removed and nothing is drawn
     * that frame. With 16 px per character, a 4-character message gives width 90 and startX 43, so
     * the box spans x 39 to 137.
     */
    private void drawMessageBar(Graphics g) {
        if(messageQueue.size() != 0) {
            String message = messageQueue.elementAt(0).toString();
            int startX = 88 - (message.length() * 16) / 2 - 13;
            int width = message.length() * 16 + 26;
            if(this.messageTimer < 10) {
                drawFramedBox(g, startX - 4, 166, width + 8, 30);
                g.setColor(255, 0, 0);
                this.messageTimer++;
                g.drawString(message, startX + 12, 172, 20);
            } else {
                this.messageTimer = 0;
                messageQueue.removeElementAt(0);
            }
        }
    }

    private void drawLoadingScreen(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(255, 255, 255);
		// Anchor 17 centres the text horizontally on x 88.
		g.drawString(loadingText, 88, 96, 17);
		g.setColor(0, 0, 0);
    }

    private void drawTextBox(Graphics g) {
        if (!this.textBoxOpen) {
            // Slide-in animation: from x 68 and width 40, after 10 frames textBoxX is 8 and
            // textBoxWidth is 160. At that point the box counts as open.
            this.textBoxX -= 6;
            this.textBoxWidth += 12;
            if (this.textBoxX <= 8)
                this.textBoxOpen = true;
            g.setColor(186, 112, 59);
            // The box is always drawn at y 156. Opening by key sets textBoxWidth to 164, which
            // gives a box 168 wide.
            drawFramedBox(g, this.textBoxX - 2, 156, this.textBoxWidth + 4, 44);
            g.setColor(0, 0, 0);
        } else {
            g.setColor(186, 112, 59);
            drawFramedBox(g, this.textBoxX - 2, 156, this.textBoxWidth + 4, 44);
            g.setColor(0, 0, 0);
            // Both start empty, so a last page with one line leaves the second row blank.
            String text1 = new String();
            String text2 = new String();
            if (quest.dialogIndex < dialogLines.size())
                text1 = (String)dialogLines.elementAt(quest.dialogIndex);
            if (quest.dialogIndex + 1 < dialogLines.size())
                text2 = (String)dialogLines.elementAt(quest.dialogIndex + 1);
            g.drawString(text1, 25, 159, 20);
            g.drawString(text2, 25, 179, 20);
        }
    }

    /**
     * Stage 1 lowers the title 2 px per paint from y -30 to 10 (20 paints), then moves the swords
     * from x 176 to 166 (5 paints) and enters stage 3. Stage 3 pushes the selected sword left 20
     * px per paint until the offset reaches 80, then stage 2 draws it there with its label from
     * coverText.
     */
    private final void drawCover(Graphics g) {
        g.drawImage(this.coverBg, 0, 0, 20);
        g.drawImage(this.coverTitle, 88, this.coverTextY, 17);
        if(this.menuStage > 0) {
            for(int i = 0; i < this.mainMenuItems.length; i++) {
                // Every sword is drawn at coverX first; stages 2 and 3 draw the selected one again
                // further left.
                g.drawImage(this.coverSword, this.coverX, i * 25 + 40, 20);
            }

        }
        switch(this.menuStage) {
            case 0:
                g.setColor(255, 255, 255);
                g.drawString("按确定键开始", 40, 178, 20);
                g.setColor(0, 0, 0);
                return;
            case 1:
                if(this.coverTextY < 10) {
                    this.coverTextY += 2;
                } else if(this.coverX > 166) {
                    this.coverX -= 2;
                } else {
                    this.menuStage = 3;
                }
                return;
            case 2:
                for(int i = 0; i < this.mainMenuItems.length; i++) {
                    if(i == menuSelection) {
                        g.drawImage(this.coverSword, this.coverX - this.coverSwordOffset, i * 25 + 40, 20);
                        SpriteDraw.drawRegion(g, this.coverText, (this.coverX - this.coverSwordOffset) + 10, i * 25 + 41 + 13, 0, i * 15, 53, 15, false);
                    } else {
                        g.drawImage(this.coverSword, this.coverX, i * 25 + 40, 20);
                    }
                }

                return;
            case 3:
                for(int i = 0; i < this.mainMenuItems.length; i++) {
                    if(i == menuSelection) {
                        g.drawImage(this.coverSword, this.coverX - this.coverSwordOffset, i * 25 + 40, 20);
                        this.coverSwordOffset += 20;
                        if(this.coverSwordOffset >= 80) {
                            this.menuStage = 2;
                        }
                    } else {
                        g.drawImage(this.coverSword, this.coverX, i * 25 + 40, 20);
                    }
                }

                return;
        }
    }

    private static void drawBlackFill(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
    }

    /**
     * Fixed two-line message for screen 13, drawn over the world after screen 12 loads map 1.
     */
    private static void drawBossMessage(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(6, 156, 168, 44);
        g.setColor(186, 112, 59);
        g.fillRect(8, 158, 164, 40);
        g.setColor(0, 0, 0);
        g.setColor(255, 255, 255);
        g.drawString("不知道师傅突然找我", 15, 160, 20);
        g.drawString("有什么事？", 15, 180, 20);
        g.setColor(0, 0, 0);
    }

    /**
     * Screen 14: the ending text scrolls up and then hands over to the credits screen (15).
     */
    private final void drawEndingStart(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        this.drawScrollingText(g, endingTexts, (byte)15);
    }

    private static void drawCredits(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(255, 255, 255);
        g.drawString("", 40, 5, 20);
        g.drawString("", -8, 30, 20);
        g.drawString("", 56, 50, 20);
        g.drawString("", 56, 70, 20);
        g.drawString("", 56, 90, 20);
        g.setColor(0, 0, 0);
    }

    /**
     * Screen 0: the current logo sheet full screen with a loading caption.
     */
    private final void drawLoading(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(this.logoImages[this.logoIndex], 0, 0, 20);
        g.setColor(255, 255, 255);
        g.drawString("读取中...请稍等", 40, 178, 20);
    }

    /**
     * Draws the screen for screenState, then the toast bar on every screen but 0. It also steps
     * several animations (cover, text box, script flash, ending scroll, toast timer), so every
     * call advances them, including the extra calls made through repaintNow.
     */
    public final void paint(Graphics g) {
        g.setFont(this.font);
        switch(screenState) {
            case 0:
                this.drawLoading(g);
                break;
            case 1:
                this.drawCover(g);
                break;
            case 2:
                this.drawWorld(g);
                break;
            case 3:
                this.drawWorld(g);
                this.drawTextBox(g);
                break;
            case 4:
                this.drawControlHelp(g);
                break;
            case 5:
                this.drawWorld(g);
                this.drawSubScreen(g);
                break;
            case 6:
                drawLoadingScreen(g);
                break;
            case 7:
                drawIdle(g);
                break;
            // Draws the same as screen 5, but processKeys has no handler for 11, so keys are
            // dropped there.
            case 11:
                this.drawWorld(g);
                this.drawSubScreen(g);
                break;
            case 12:
                drawBlackFill(g);
                break;
            case 13:
                this.drawWorld(g);
                drawBossMessage(g);
                break;
            case 14:
                this.drawEndingStart(g);
                break;
            case 15:
                drawCredits(g);
                break;
            case 16:
                this.drawHelpPage(g);
                break;
            case 19:
                this.drawWorld(g);
                drawScriptBars(g);
                switch(scriptStep) {
                    case 6:
                        g.setColor(255, 255, 255);
                        if(quest.dialogIndex < dialogLines.size()) {
                            g.drawString((String)dialogLines.elementAt(quest.dialogIndex), 88, 190, 17);
                        }
                        break;
                    // Step 8 flashes four boss frames for two paints each, then resets flashFrame
                    // and ends the step; updateLogic does nothing for step 8, so the script waits
                    // meanwhile.
                    case 8:
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, 176, 208);
                        if(quest.flashFrame < 2) {
                            SpriteDraw.drawRegion(g, Actor.bossImage, 63, 91, 0, 0, 49, 27, false);
                            quest.flashFrame++;
                        } else if(quest.flashFrame < 4) {
                            SpriteDraw.drawRegion(g, Actor.bossImage, 63, 91, 49, 0, 49, 27, true);
                            quest.flashFrame++;
                        } else if(quest.flashFrame < 6) {
                            SpriteDraw.drawRegion(g, Actor.bossImage, 78, 87, 0, 27, 22, 24, false);
                            quest.flashFrame++;
                        } else if(quest.flashFrame < 8) {
                            SpriteDraw.drawRegion(g, Actor.bossImage, 65, 89, 50, 23, 46, 29, false);
                            quest.flashFrame++;
                        } else {
                            quest.flashFrame =0;
                            scriptStep=0;
                        }
                        break;
                    case 9:
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, 176, 208);
                        g.drawImage(quest.dialogImage, 24, 30, 20);
                        g.setColor(255, 255, 255);
                        if(quest.dialogIndex < dialogLines.size()) {
                            g.drawString((String)dialogLines.elementAt(quest.dialogIndex), 88, 118, 17);
                        }
                        if(quest.dialogIndex + 1 < dialogLines.size()) {
                            g.drawString((String)dialogLines.elementAt(quest.dialogIndex + 1), 88, 143, 17);
                        }
                        if(quest.dialogIndex + 2 < dialogLines.size()) {
                            g.drawString((String)dialogLines.elementAt(quest.dialogIndex + 2), 88, 168, 17);
                        }
                        break;
                }
                // The overlay blacks out the whole scene on top of any step, with an optional
                // centred line.
                if(quest.textVisible) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, 176, 208);
                    if(quest.overlayText.length() > 0) {
                        g.setColor(255, 255, 255);
                        g.drawString(quest.overlayText, 88, 104, 17);
                    }
                }
                break;
            case 20:
                this.drawMusicPanel(g);
                break;
            case 21:
                this.drawWorld(g);
                this.drawUpgradePanel(g);
                break;
            case 22:
                this.drawWorld(g);
                this.drawHealPanel(g);
                break;
            case 23:
                drawBlankScreen(g);
                break;
            default:
                break;
        }
        if(screenState != 0) {
            drawMessageBar(g);
        }
    }

    private int  upgradeIndex;    // weapon selected on the forge screen
    private int  healChoice;   // 0=yes, 1=no

    /**
     * Forge panel for upgradeIndex: current level and experience, and the cost as level*10 of the
     * first forge item and 1 of the second, so level 3 shows 30 and 1. At level 10 or more both
     * costs read 0 with the full label.
     */
    private final void drawUpgradePanel(Graphics g) {
        drawFramedBox(g, 24, 40, 128, 128);
        SpriteDraw.drawRegion(g, this.weaponImage, 44, 50, this.upgradeIndex * 23, 0, 23, 25, false);
        g.setColor(255, 255, 255);
        g.drawRect(43, 49, 25, 27);
        int anim = (int)(System.currentTimeMillis() % 3L);
        SpriteDraw.drawRegion(g, this.frameNameImage, 31 + anim, 57, 0, 0, 6, 10, false);
        SpriteDraw.drawRegion(g, this.frameNameImage, 75 - anim, 57, 0, 0, 6, 10, true);
        SpriteDraw.drawRegion(g, this.stateIcon, 86, 50, 12, 0, 12, 12, false);
        SpriteDraw.drawRegion(g, this.stateIcon, 86, 70, 0, 0, 12, 12, false);
        drawNumber(g, actors[0].weaponLevels[this.upgradeIndex], 116, 50);
        drawNumber(g, actors[0].weaponExps[this.upgradeIndex], 116, 70);
        SpriteDraw.drawRegion(g, forgItemImage, 86, 100, 0, 0, 15, 16, false);
        SpriteDraw.drawRegion(g, forgItemImage, 86, 125, 15, 0, 16, 16, false);
        g.drawString("消耗", 44, 100, 20);
        if(actors[0].weaponLevels[this.upgradeIndex] >= 10) {
            drawNumber(g, 0, 116, 100);
            drawNumber(g, 0, 116, 125);
            g.drawString("等级已满", 88, 145, 17);
        } else {
            drawNumber(g, actors[0].weaponLevels[this.upgradeIndex] * 10, 116, 100);
            drawNumber(g, 1, 116, 125);
            g.drawString("打造吗？", 88, 145, 17);
        }
    }

    /**
     * Yes/no prompt; the word matching healChoice is drawn red.
     */
    private final void drawHealPanel(Graphics g) {
        drawFramedBox(g, 24, 40, 128, 128);
        g.setColor(255, 255, 255);
        g.drawString("需要治疗吗？", 88, 80, 17);
        if(this.healChoice == 0) {
            g.setColor(255, 0, 0);
        } else {
            g.setColor(255, 255, 255);
        }
        g.drawString("是", 63, 120, 20);
        if(this.healChoice == 1) {
            g.setColor(255, 0, 0);
        } else {
            g.setColor(255, 255, 255);
        }
        g.drawString("否", 88, 120, 20);
    }

    /**
     * Yes/no box for exit; the red word is confirmChoice, 0 for yes.
     */
    private final void drawConfirmPanel(Graphics g) {
        drawFramedBox(g, 24, 40, 128, 128);
        g.setColor(255, 255, 255);
        g.drawString("确定吗", 88, 70, 17);
        if(this.confirmChoice == 0) {
            g.setColor(255, 0, 0);
            g.drawString("是", 64, 110, 20);
            g.setColor(255, 255, 255);
            g.drawString("否", 96, 110, 20);
        } else {
            g.setColor(255, 255, 255);
            g.drawString("是", 64, 110, 20);
            g.setColor(255, 0, 0);
            g.drawString("否", 96, 110, 20);
        }
    }

    /**
     * Rows from y 25 to 165, then the page number near the bottom.
     */
    private final void drawHelpPage(Graphics g) {
        drawFramedBox(g, 0, 0, 176, 208);
        g.setColor(0, 0, 0);
        if(this.helpPage == 0) {
            for(int i = 0; i < helpTextPage1.length; i++) {
                g.drawString(helpTextPage1[i], 18, i * 20 + 25, 20);
            }
            g.drawString("1/2", 76, 188, 20);
        } else {
            for(int j = 0; j < helpTextPage2.length; j++) {
                g.drawString(helpTextPage2[j], 18, j * 20 + 25, 20);
            }
            g.drawString("2/2", 76, 188, 20);
        }
    }

    private final void drawControlHelp(Graphics g) {
        drawFramedBox(g, 0, 0, 176, 208);
        g.setColor(0, 0, 0);
        for(int i = 0; i < controlHelpTexts.length; i++) {
            g.drawString(controlHelpTexts[i], 18, i * 20 + 15, 20);
        }

    }

    // Empty framed screen
    private final void drawBlankScreen(Graphics g) {
        drawFramedBox(g, 0, 0, 176, 208);
        g.setColor(0, 0, 0);
    }

    /**
     * Screen 7 draws nothing but a colour change; once idleTimer passes 100 it returns to the
     * world and clears the timer. This method does not advance idleTimer.
     */
    private static void drawIdle(Graphics g) {
        g.setColor(0, 0, 0);
        if(idleTimer > 100) {
            screenState = 2;
            idleTimer = 0;
        } else {
            return;
        }
    }

    // Moves or attacks with the player according to the held direction
    private static void applyMoveDirection() {
        if(actors[0].state != 1) {
            switch(moveDirection) {
                case 0:
                    return;
                case 1:
                    actors[0].move(0, -4, -1);
                    return;
                case 2:
                    actors[0].move(-4, 0, -1);
                    return;
                case 3:
                    actors[0].move(0, 4, -1);
                    return;
                case 4:
                    actors[0].move(4, 0, -1);
                    return;
                case 5:
                    actors[0].attack();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Messages are shown one at a time, in the order added, by drawMessageBar.
     */
    public static final void addMessage(String text) {
        messageQueue.addElement(text);
    }

    // Save music settings to record store
    private static void saveMusicRecord() {
        RecordStore store;
        try {
            RecordStore.deleteRecordStore("music");
        } catch(RecordStoreException e) {
            e.printStackTrace();
        }
        try {
            store = RecordStore.openRecordStore("music", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                dos.writeBoolean(musicOn);
                dos.writeInt(SoundPlayer.musicVolume);
            } catch(IOException e) {
                e.printStackTrace();
            }
            byte arr[] = baos.toByteArray();
            store.addRecord(arr, 0, arr.length);
            try {
                baos.close();
                dos.close();
            } catch(IOException e) {
                e.printStackTrace();
            }

            store.closeRecordStore();
        } catch(RecordStoreException e) {
            e.printStackTrace();
        }
    }

    // Save game progress to record store
    private void saveGameRecord() {
        RecordStore store;
        try {
            RecordStore.deleteRecordStore("gamesave");
        } catch(RecordStoreException e) {
            e.printStackTrace();
        }
        try {
            store = RecordStore.openRecordStore("gamesave", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                dos.writeInt(actors[0].attack);
                dos.writeInt(actors[0].hp);
                dos.writeInt(actors[0].maxHp);
                dos.writeInt(actors[0].exp);
                dos.writeInt(actors[0].defense);
                dos.writeInt(actors[0].level);
                dos.writeInt(actors[0].itemCount);
                dos.writeInt(actors[0].gold);
                dos.writeInt(currentMap);
                dos.writeInt(actors[0].x);
                dos.writeInt(actors[0].y);
                dos.writeInt(TileMap.cameraX);
                dos.writeInt(TileMap.cameraY);
                dos.writeInt(QuestState.questIndex);
                dos.writeBoolean(QuestState.questDone);
                dos.writeInt(quest.questState);
                dos.writeInt(quest.questCounts[0]);
                dos.writeInt(quest.questCounts[1]);
                dos.writeInt(quest.questCounts[2]);
                dos.writeInt(quest.questCounts[3]);
                dos.writeInt(quest.questProgress);
                dos.writeInt(quest.questGoal);
                dos.writeInt(quest.questCount);
                dos.writeInt(actors[0].weaponIndex);
                dos.writeInt(actors[0].weaponCount);
                // One level/experience pair per weaponLevels entry; the load loop uses the same
                // length.
                for(int i = 0; i < actors[0].weaponLevels.length; i++) {
                    dos.writeInt(actors[0].weaponLevels[i]);
                    dos.writeInt(actors[0].weaponExps[i]);
                }

                dos.writeInt(QuestState.questStep);
                dos.writeBoolean(Actor.saveFlag);
            } catch(IOException e) {
                e.printStackTrace();
            }
            byte arr[] = baos.toByteArray();
            store.addRecord(arr, 0, arr.length);
            try {
                baos.close();
                dos.close();
            } catch(IOException e) {
                e.printStackTrace();
            }

            store.closeRecordStore();
        } catch(RecordStoreException e) {
            e.printStackTrace();
            return;
        }
        addMessage("记录成功");
    }

    // Load music settings from record store
    private static boolean loadMusicRecord() {
        RecordStore store = null;
        String recordStores[] = RecordStore.listRecordStores();
        if(recordStores == null) return false;
        try {
            store = RecordStore.openRecordStore("music", false);
            byte[] obtain = store.getRecord(1);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(obtain));
            musicOn = dis.readBoolean();
            SoundPlayer.musicVolume = dis.readInt();
            dis.close();
            store.closeRecordStore();
        } catch(RecordStoreException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    // Load game progress from record store
    private boolean loadGameRecord() {
        RecordStore store = null;
        String recordStores[] = RecordStore.listRecordStores();
        // listRecordStores returns null when this suite has no stores at all; that and a missing
        // "gamesave" store are reported as false.
        if(recordStores == null) return false;
        try {
            store = RecordStore.openRecordStore("gamesave", false);
            // Only record 1 is read, the single record saveGameRecord writes.
            byte[] obtain = store.getRecord(1);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(obtain));
            actors[0].attack = dis.readInt();
            actors[0].hp = dis.readInt();
            actors[0].maxHp = dis.readInt();
            actors[0].exp = dis.readInt();
            actors[0].defense = dis.readInt();
            actors[0].level = dis.readInt();
            actors[0].itemCount = dis.readInt();
            actors[0].gold = dis.readInt();
            currentMap = dis.readInt();
            actors[0].x = dis.readInt();
            actors[0].y = dis.readInt();
            TileMap.cameraX = dis.readInt();
            TileMap.cameraY = dis.readInt();
            QuestState.questIndex = dis.readInt();
            QuestState.questDone = dis.readBoolean();
            quest.questState = dis.readInt();
            quest.questCounts[0] = dis.readInt();
            quest.questCounts[1] = dis.readInt();
            quest.questCounts[2] = dis.readInt();
            quest.questCounts[3] = dis.readInt();
            quest.questProgress = dis.readInt();
            quest.questGoal = dis.readInt();
            quest.questCount = dis.readInt();
            actors[0].weaponIndex = dis.readInt();
            actors[0].weaponCount = dis.readInt();
            for(int i = 0; i < actors[0].weaponLevels.length; i++) {
                actors[0].weaponLevels[i] = dis.readInt();
                actors[0].weaponExps[i] = dis.readInt();
            }

            QuestState.questStep = dis.readInt();
            Actor.saveFlag = dis.readBoolean();
            dis.close();
            store.closeRecordStore();
        } catch(RecordStoreException e) {
            e.printStackTrace();
            return false;
        } catch(IOException e) {
            // A record cut short is no saved game, though the fields read before the failure keep
            // their new values. The store is closed so that a later save can delete it.
            e.printStackTrace();
            try {
                store.closeRecordStore();
            } catch(RecordStoreException ex) {
                ex.printStackTrace();
            }
            return false;
        }
        return true;
    }

    private static int spawnDelay = 0; // calls since the last spawn attempt

    // Tries to spawn an enemy at the left (0) or right (1) edge of the view
    public static final void spawnEnemy(int side) {
        if(Actor.enemyCount < 3 && screenState == 2) {
            if(spawnDelay < 3) {
                spawnDelay++;
                return;
            }
            spawnDelay = 0;
            int spawnX = 0;
            int spawnY = 0;
            switch(side) {
                case 0:
                    if(Math.abs(rng.nextInt() % 3) == 0) {
                        int row = Math.abs(rng.nextInt() % TileMap.spawnRows);
                        spawnX = TileMap.cameraX;
                        spawnY = TileMap.cameraY + row * 20;
                        break;
                    }
                    return;
                case 1:
                    if(Math.abs(rng.nextInt() % 3) == 0) {
                        int row = Math.abs(rng.nextInt() % TileMap.spawnRows);
                        spawnX = TileMap.cameraX + 176;
                        spawnY = TileMap.cameraY + row * 20;
                        break;
                    }
                    return;
                default:
                    break;
            }
            // A failed one-in-three roll has returned above. The clamps keep the spot inside the
            // map's last tile.
            if(spawnX < 0) {
                spawnX = 0;
            } else if(spawnX > (TileMap.cols - 1) * 20) {
                spawnX = (TileMap.cols - 1) * 20;
            }
            if(spawnY < 0) {
                spawnY = 0;
            } else if(spawnY > (TileMap.rows - 1) * 20) {
                spawnY = (TileMap.rows - 1) * 20;
            }
            // The spot is refused only when both tile layers are flagged there.
            if(map.tileFlag(1, spawnX, spawnY) != 0 && map.tileFlag(0, spawnX, spawnY) != 0) {
                return;
            }
            for(int k = 0; k < 3; k++) {
                if(actors[k + 1].state == -1) {
                    actors[k + 1].spawnAt(spawnX, spawnY);
                    return;
                }
            }
        }
    }

    /**
     * Tests the player's box against each NPC's 26×35 box, which starts 5 px left of the NPC's x;
     * the first overlap in slot order wins.
     */
    private int hitTestNpc() {
        for(int i = 0; i < this.npcXs.length; i++) {
            if(SpriteDraw.overlaps(actors[0].x, actors[0].y, actors[0].width, actors[0].height, this.npcXs[i] - 5, this.npcYs[i], 26, 35)) {
                if(i == 2) {
                    return i + QuestState.questIndex;
                }
                return i;
            }
        }

        return -1;
    }

    /**
     * Per-frame logic: logo timing on screen 0, actor updates, warps and death on screen 2, and
     * the scripted scene on 19. Other screens change only through keys or paint.
     */
    private void updateLogic() {
        switch(screenState) {
            case 0:
                this.logoTimer += 100;
                // Each sheet stays for 20 frames, about 2 seconds.
                if(this.logoTimer >= 2000) {
                    this.logoIndex++;
                    this.logoTimer = 0;
                    // After the last sheet, the sheets are freed and the game state is rebuilt
                    // before the cover is loaded. handleLogoKey repeats these steps and must stay
                    // in step with them.
                    if(this.logoIndex > this.logoImages.length - 1) {
                        releaseLogos();
                        initGame();
                        this.logoIndex = 0;
                        loadCoverImages();
                        loadHudImages();
                        loadItemImages();
                        loadMusicRecord();
                        screenState = 1;
                    }
                }
                break;
            case 2:
                // Null slots are skipped, as after clearActorSlots.
                for(int i = 0; i < actors.length; i++) {
                    if(actors[i] != null) {
                        actors[i].update();
                    }
                }

                // Warps test the lower half of the player against each rectangle and take only the
                // first hit. The target tile index is turned into pixels after the new map is
                // loaded, using its column count: with 30 columns tile 65 is x 100, y 40.
                for(int i = 0; i < TileMap.warpRects.length; i++) {
                    if(SpriteDraw.overlaps(actors[0].x, actors[0].y + actors[0].height / 2, actors[0].width, actors[0].height / 2, TileMap.warpRects[i][0], TileMap.warpRects[i][1], TileMap.warpRects[i][2], TileMap.warpRects[i][3])) {
                        short tile = TileMap.warpTiles[i];
                        goToMap(TileMap.warpMaps[i], false);
                        actors[0].x = (tile % TileMap.cols) * 20;
                        actors[0].y = (tile / TileMap.cols) * 20;
                        // Centre the camera on the player (half of 176×208), then keep the view
                        // inside the map.
                        TileMap.cameraX = actors[0].x - 88;
                        TileMap.cameraY = actors[0].y - 104;
                        if(TileMap.cameraX < 0) {
                            TileMap.cameraX = 0;
                        }
                        if(TileMap.cameraY < 0) {
                            TileMap.cameraY = 0;
                        }
                        if(TileMap.cameraX + 176 > TileMap.cols * 20) {
                            TileMap.cameraX = TileMap.cols * 20 - 176;
                        }
                        if(TileMap.cameraY + 208 > TileMap.rows * 20) {
                            TileMap.cameraY = TileMap.rows * 20 - 208;
                        }
                        break;
                    }
                }

                // On death the player revives with full HP at (200, 140) on map 1, with the camera
                // at x 112 and y 0.
                if(actors[0].hp <= 0) {
                    setLoadingText("负伤了");
                    repaintNow();
                    actors[0].hp = actors[0].maxHp;
                    moveDirection = 0;
                    actors[0].x = 200;
                    actors[0].y = 140;
                    TileMap.cameraX = actors[0].x - 88;
                    TileMap.cameraY = 0;
                    map.load(1);
                    screenState = 2;
                    repaintNow();
                }
                break;
            case 19:
                switch(scriptStep) {
                    // Step 0 calls quest.load with the scene's script file every frame; the other
                    // steps each run one command over several frames and return to 0 when it
                    // completes.
                    case 0:
                        quest.load("/script/s1.txt");
                        return;
                    case 1:
                        // Step 1 grows the letterbox bars 2 px per frame to 20 while questAccepted
                        // is set, or shrinks them to 0 and then ends the scene by going to the
                        // world.
                        if(QuestState.questAccepted) {
                            if( quest.barSize < 20) {
								quest.barSize += 2;
                            } else {
                                scriptStep = 0;
                            }
                        } else if(quest.barSize > 0) {
                            quest.barSize -= 2;
                        } else {
                            scriptStep = 0;
                            screenState = 2;
                        }
                        return;
                    case 2:
                        // Step 2 scrolls the map 2 px per frame and counts scrollX toward 0;
                        // scrollX 10 gives five frames of map.scroll(2, 0).
                        if(quest.scrollX > 0) {
                            map.scroll(2, 0);
                            quest.scrollX -= 2;
                            if(quest.scrollX <= 0) {
                                scriptStep = 0;
                            }
                        } else {
                            map.scroll(-2, 0);
                            quest.scrollX += 2;
                            if(quest.scrollX >= 0) {
                                scriptStep = 0;
                            }
                        }
                        return;
                    case 3:
                        // Step 3 replaces spawnSlot with a new actor of spawnType just outside the
                        // left or right edge of the view.
                        actors[quest.spawnSlot] = null;
                        actors[quest.spawnSlot] = new Actor(1, quest.spawnType);
                        if(quest.spawnRight == 0) {
                            actors[quest.spawnSlot].spawnAt(TileMap.cameraX - 20, quest.spawnY);
                        } else {
                            actors[quest.spawnSlot].spawnAt(TileMap.cameraX + 176, quest.spawnY);
                        }
                        scriptStep = 0;
                        return;
                    case 4:
                        // Step 4 walks sourceSlot 4 px per frame for stepsLeft frames: actionType
                        // 0 up, 1 left, 2 down, 3 right, with facing 0 for left and 1 for right.
                        switch(quest.actionType) {
                            case 1:
                                actors[quest.sourceSlot].facing = 0;
                                break;
                            case 3:
                                actors[quest.sourceSlot].facing = 1;
                                break;
                        }
                        if(quest.stepsLeft > 0) {
                            actors[quest.sourceSlot].setAnim(1, false);
                            switch(quest.actionType) {
                                case 0:
                                    actors[quest.sourceSlot].move(0, -4, -1);
                                    break;
                                case 1:
                                    actors[quest.sourceSlot].move(-4, 0, -1);
                                    break;
                                case 2:
                                    actors[quest.sourceSlot].move(0, 4, -1);
                                    break;
                                case 3:
                                    actors[quest.sourceSlot].move(4, 0, -1);
                                    break;
                            }
                            quest.stepsLeft--;
                        } else {
                            actors[quest.sourceSlot].setAnim(0, false);
                            scriptStep = 0;
                        }
                        return;
                    case 5:
                        // Step 5 starts animIndex on targetSlot at dialogFrame and marks it
                        // started by setting animIndex to -1, then waits for the actor's done
                        // flag; stateAfter 0 returns it to animation 0, and 1 hides it with state
                        // -1.
                        if(quest.animIndex == -1) {
                            if(actors[quest.targetSlot].done) {
                                switch(quest.stateAfter) {
                                    case 0:
                                        actors[quest.targetSlot].setAnim(0, false);
                                        break;
                                    case 1:
                                        actors[quest.targetSlot].state = -1;
                                        break;
                                }
                                scriptStep = 0;
                            }
                        } else {
                            actors[quest.targetSlot].setAnim(quest.animIndex, false);
                            quest.animIndex = -1;
                            actors[quest.targetSlot].frame = quest.dialogFrame;
                        }
                        return;
                    // Step 6 waits for keys, which updateDialog handles.
                    case 6:
                        return;
                    case 7:
                        // Step 7 waits waitTimer milliseconds at 100 per frame, then goes on into
                        // case 8, which returns.
                        quest.waitTimer -= 100;
                        if(quest.waitTimer <= 0) {
                            scriptStep = 0;
                        }
                    case 8:
                        return;
                }
                return;
            default:
                return;
        }
        return;
    }

    /** Handles keys while the forge panel is open */
    private final void handleUpgradeKey(int key) {
        switch(key) {
            case 2:
            case 52:
                this.upgradeIndex--;
                if(this.upgradeIndex < 0) {
                    this.upgradeIndex = actors[0].weaponCount - 1;
                }
                return;
            case 5:
            case 54:
                this.upgradeIndex++;
                if(this.upgradeIndex > actors[0].weaponCount - 1) {
                    this.upgradeIndex = 0;
                }
                return;
            case 20:
            case 22:
            case 53:
                if(this.upgradeIndex == 4) {
                    addMessage("此武器不能打造");
                    return;
                }
                if(actors[0].weaponLevels[this.upgradeIndex] > 9) {
                    addMessage("等级已满");
                    return;
                }
                if(actors[0].forge(this.upgradeIndex)) {
                    addMessage(new StringBuffer().append(Actor.weaponNames[this.upgradeIndex]).append("等级提升").toString());
                    return;
                }
                addMessage("料不足");
                return;
            case 21:
                screenState = 2;
                return;
            default:
                return;
        }
    }

    /** Handles keys while heal panel is open */
    private final void handleHealKey(int key) {
        // Keys 2 and 5 toggle yes/no; confirm with yes refills HP, and every exit leaves
        // healChoice at 0 and returns to the world.
        switch(key) {
            case 2:
                this.healChoice--;
                if(this.healChoice < 0) {
                    this.healChoice = 1;
                }
                return;
            case 5:
                this.healChoice++;
                if(this.healChoice > 1) {
                    this.healChoice = 0;
                }
                return;
            case 20:
            case 22:
                if(this.healChoice == 0) {
                    actors[0].hp = actors[0].maxHp;
                    screenState = 2;
                } else {
                    this.healChoice = 0;
                    screenState = 2;
                }
                return;
            case 21:
                this.healChoice = 0;
                screenState = 2;
                return;
            default:
                return;
        }
    }

    /** Process first key in keyBuffer and remove it */
    private final void processKeys() {
        if(keyCount <= 0) return;
        int key = keyBuffer[0];
        if(keyStateBuffer[0] == 0) { // key pressed
            switch(screenState) {
                case 0: handleLogoKey(key); break;
                case 1: handleCoverKey(key); break;
                case 2: handleGameKey(key); break;
                case 3: handleTextBoxKey(key); break;
                case 4: handleControlHelpKey(key); break;
                case 5: dispatchKey(key); break;
                case 12: handleDialogKey(key); break;
                case 13: handleIntroKey(key); break;
                case 14: handleEndingKey(key); break;
                case 15: handleCreditsKey(key); break;
                case 16: handleHelpKey(key); break;
                // On the script screen any key advances the dialog; the key code is ignored.
                case 19: updateDialog(); break;
                case 20: handleMusicKey(key); break;
                case 21: handleUpgradeKey(key); break;
                case 22: handleHealKey(key); break;
                case 23: handleBuyPromptKey(key); break;
            }
        } else {
            // A release in the world stops movement unless the player is in state 1; direction
            // releases return the player to state 0, and the attack release calls release().
            if(screenState == 2) {
                if(actors[0].state != 1) {
                    moveDirection = 0;
                    switch(key) {
                        case 1: case 50: actors[0].state = 0; break;
                        case 2: case 52: actors[0].state = 0; break;
                        case 5: case 54: actors[0].state = 0; break;
                        case 6: case 56: actors[0].state = 0; break;
                        case 20: case 53: actors[0].release(); break;
                    }
                }
            }
        }
        // Removes the handled event from the head under the same lock as the appends, moving both
        // parallel arrays together.
        synchronized(this) {
            for(int i=0; i<keyCount-1; i++ ) {
                keyBuffer[i] = keyBuffer[i+1]; keyStateBuffer[i] = keyStateBuffer[i+1];
            }
            if( keyCount>0 ) keyCount--;
        }
    }

    /** Cleanup and shut down game */
    private final void exitGame() {
        exiting = true;
        shutdown = true;
        sound.stop();
        sound = null;
        System.gc();
    }

    /**
     * Loop with a fixed step of about 100 ms: a frame whose work takes 30 ms sleeps 70, and one
     * over 100 ms starts the next frame at once. Keys, movement and logic all run before the
     * paint, so a change made this frame is drawn in the same frame.
     */
    public final void run() {
        while(true) {
            long startTime = System.currentTimeMillis();
            processKeys();
            applyMoveDirection();
            updateLogic();
            repaintNow();
            long elapsed = System.currentTimeMillis() - startTime;
            long sleepTime = 100L - elapsed;
            if(sleepTime > 0L) {
                try {
                    Thread.sleep(sleepTime);
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if(exiting && shutdown) {
                midlet.closeMidlet();
            }
        }
    }

    /**
     * With keepPlayerState false, the map's name is shown as the loading text; townNames is
     * indexed by mapIndex and must cover it. Callers that need a screen other than the world
     * set screenState after this returns.
     */
    private void goToMap(int mapIndex, boolean keepPlayerState) {
        // The map name is painted before map.load, which runs on this same thread, so the loading
        // screen stays up for the whole load.
        if(!keepPlayerState) {
          setLoadingText(this.townNames[mapIndex]);
          repaintNow();
        }
        map.load(mapIndex);
        repaintNow();
        screenState = 2;
    }

    // Draw text with outline/border effect
    private static void drawOutlinedText(Graphics g, String text, int x, int y, int fillColor, int outlineColor, int anchor) {
        // Draw outline in 4 directions
        g.setColor(outlineColor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        // Draw fill color on top
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    // Scroll ending text from bottom to top
    private final void drawScrollingText(Graphics g, String[] textLines, byte nextScreen) {
        // -1 keeps 0xFFFFFF in its low 24 bits, so the text is white.
        g.setColor(-1);
        int startY = this.scrollOffset--;
        for(int i = 0; i < textLines.length; i++) {
            // Each call moves the text up one pixel; lines are 18 px apart, and rows at y 190 or
            // below are not drawn.
            int drawY = i * 18 + startY;
            if(drawY < 190) {
                g.drawString(textLines[i], 0, drawY, 20);
            }
        }
        // For the 32 ending lines the scroll ends when startY reaches -33*16 = -528, after 737
        // paints; the offset is then reset to 208 and nextScreen takes over.
        if(startY == -(textLines.length + 1) * 16) {
            scrollOffset = 208;
            screenState = nextScreen;
        }
    }

    // Draw black letterbox bars during script dialog
    private void drawScriptBars(Graphics g) {
        // Top and bottom bars quest.barSize px tall, grown and shrunk by script step 1.
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, quest.barSize);
        g.fillRect(0, 208 - quest.barSize, 176, quest.barSize);
    }

    // SMS send — returns true if sent successfully
    private static boolean sendSms(String dest, String msg) {
        MessageConnection conn = null;
        boolean result = true;
        try {
            String url = new StringBuffer().append("sms://").append(dest).toString();
            conn = (MessageConnection) Connector.open(url);
            TextMessage text = (TextMessage) conn.newMessage("text");
            text.setAddress(url);
            text.setPayloadText(msg);
            conn.send(text);
        } catch(Throwable ex) {
            result = false;
        }
        if(conn != null) {
            try {
                conn.close();
            } catch(Exception e) {
                return false;
            }
        }
        return result;
    }

}
