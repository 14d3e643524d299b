/*
 * Models both the player and the enemies. Each Actor keeps its position, stats, an animation on
 * its own sprite sheet and a state that update() moves on once per tick. The player acts through
 * attack, selectWeapon and release, and strike damages enemies in GameScreen.actors slots 1..3
 * right away. Each enemy's update walks it toward actors[0], starts an attack when the player is
 * in reach and deals the damage when that animation ends. draw both paints the actor and advances
 * its frame, so the done flag that update reads moves only as fast as frames are drawn.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {

    public static final String[] weaponNames = new String[]{"短剑", "长枪", "大刀", "铁锤", "木棍"};

    /**
     * Frames of each animation: 0 idle, 1 walk, 2..6 an attack with weapon 0..4, 7 and 8 the
     * special moves with weapon 0 and 1, 9 hit, 10 death, 11 meditation. Only 0, 1 and 11 loop.
     * Frame f of animation a is the region (f * width, a * height) of the actor's sheet.
     */
    private static final int[] animFrames = new int[]{1, 2, 3, 3, 3, 3, 3, 4, 4, 2, 3, 1};

    public static Image   bossImage;
    public static boolean saveFlag;
    // Enemies placed by spawnAt and not dead yet
    public static int     enemyCount;

    /**
     * Top-left corner in map pixels; draw subtracts the camera to place it on screen.
     */
    public int x;
    public int y;
    /**
     * The box size is also one frame cell, so draw takes frames from a 20 by 30 grid on the sheet.
     */
    public int width = 20;
    public int height = 30;
    // 0 left, 1 right
    public int facing = 1;
    // -1 free, 0 idle, 1 an enemy's attack, 2 the player's swing, 7 meditating
    public int state;
    public int hp;
    public int maxHp;
    public int exp;
    public int attack;
    public int defense;
    public int level = 1;
    public int gold;
    public int itemCount;
    public int weaponIndex;
    public int weaponCount;
    /**
     * Each level adds 2 to strike damage and 10 to the forge price of that weapon.
     */
    public int[] weaponLevels;
    /**
     * Raised by one for each enemy a swing with that weapon hits.
     */
    public int[] weaponExps;
    public int frame;
    // Set once a non-looping animation has shown its last frame
    public boolean done;

    /**
     * -1 marks the player, and move and update branch on it; for an enemy it scales hp, attack,
     * defense and the reward.
     */
    private int   type;
    private int   anim;
    private Image sheet;

    static {
        // Loaded once, when the class is first used; a failed load only prints the trace and
        // leaves bossImage null.
        try {
            bossImage = Image.createImage("/boss.png");
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    // kind 0 is the player; kind 1 an enemy of type 0..5, free until spawnAt
    public Actor(int kind, int type) {
        this.type = kind == 0 ? -1 : type;
        try {
            // A failed load leaves sheet null and the constructor goes on.
            this.sheet = Image.createImage(kind == 0 ? "/player.png" : new StringBuffer().append("/enemy").append(type).append(".png").toString());
        } catch(IOException e) {
            e.printStackTrace();
        }
        if(kind == 0) {
            this.x = 200;
            this.y = 140;
            this.maxHp = 100;
            this.attack = 10;
            this.defense = 2;
            this.weaponCount = weaponNames.length;
            this.weaponLevels = new int[this.weaponCount];
            this.weaponExps = new int[this.weaponCount];
            for(int i = 0; i < this.weaponCount; i++) {
                this.weaponLevels[i] = 1;
            }
        } else {
            // A free enemy is skipped by update and strike until spawnAt places it.
            this.state = -1;
            // Type 2 gives maxHp 90, attack 10 and defense 2; type 0 gives 30, 4 and 0.
            this.maxHp = 30 + type * 30;
            this.attack = 4 + type * 3;
            this.defense = type;
        }
        this.hp = this.maxHp;
    }

    /**
     * Starts animation index unless it is playing already; a finished non-looping animation counts
     * as not playing. restart starts it over in any case.
     */
    public final void setAnim(int index, boolean restart) {
        if(restart || index != this.anim || this.done) {
            this.anim = index;
            this.frame = 0;
            this.done = false;
        }
    }

    public final void spawnAt(int x, int y) {
        this.x = x;
        this.y = y;
        this.state = 0;
        // Hp is refilled here, so a slot freed by a death comes back at full health.
        this.hp = this.maxHp;
        setAnim(0, true);
        // Lowered only when update frees a dead enemy; TileMap.load resets it to 0.
        enemyCount++;
    }

    /**
     * Steps by (dx, dy) unless the map's edge or a tile flagged on the blocking layer (-1: layer
     * 1) is under the new feet, the lower half of the box. The player takes the camera along.
     */
    public final void move(int dx, int dy, int layer) {
        if(dx < 0) {
            this.facing = 0;
        } else if(dx > 0) {
            this.facing = 1;
        }
        if(layer < 0) {
            layer = 1;
        }
        int nx = this.x + dx;
        int ny = this.y + dy;
        // The whole box must stay inside the map, which is cols * 20 by rows * 20 pixels; a step
        // that would leave it is dropped whole rather than shortened.
        if(nx < 0 || ny < 0 || nx + this.width > TileMap.cols * 20 || ny + this.height > TileMap.rows * 20) {
            return;
        }
        // Bit 0 of i picks the left or right edge (x or x + width - 1) and bit 1 the top or bottom
        // of the lower half; with height 30 those are rows y + 15 and y + 29. A 20 by 15 area
        // against 20 px tiles touches at most two tiles each way, so these four corners cover
        // every tile under the feet.
        for(int i = 0; i < 4; i++) {
            if(GameScreen.map.tileFlag(layer, nx + (i & 1) * (this.width - 1), ny + this.height / 2 + (i >> 1) * (this.height / 2 - 1)) != 0) {
                return;
            }
        }
        this.x = nx;
        this.y = ny;
        if(this.type == -1) {
            // Centres the player in a 176 by 208 view, clamped to the map: with cols 30 the map is
            // 600 px wide, so x 300 gives cameraX 212 and x 50 gives 0.
            TileMap.cameraX = Math.max(0, Math.min(this.x - 88, TileMap.cols * 20 - 176));
            TileMap.cameraY = Math.max(0, Math.min(this.y - 104, TileMap.rows * 20 - 208));
        }
    }

    public final void attack() {
        strike(2 + this.weaponIndex, 1);
    }

    // The special move of weapon i (7 and 9): it becomes the weapon in hand and strikes twice as hard
    public final void selectWeapon(int i) {
        this.weaponIndex = i;
        strike(7 + i, 2);
    }

    // Ends a held attack; a swing in play runs to its end first
    public final void release() {
        if(this.state != 2) {
            this.state = 0;
            setAnim(0, false);
        }
    }

    public final void restore() {
        this.hp = this.maxHp;
    }

    /**
     * Forging weapon i costs weaponLevels[i] * 10 gold and one item; without both nothing is paid
     * and false is returned.
     */
    public final boolean forge(int i) {
        if(this.gold < this.weaponLevels[i] * 10 || this.itemCount < 1) {
            return false;
        }
        this.gold -= this.weaponLevels[i] * 10;
        this.itemCount--;
        this.weaponLevels[i]++;
        return true;
    }

    // Starts the attack animation and hits every enemy within reach in front of the player
    private final void strike(int index, int power) {
        // A swing starts only from idle or meditation; calls during a swing do nothing.
        if(this.state != 0 && this.state != 7) {
            return;
        }
        this.state = 2;
        setAnim(index, false);
        for(int i = 1; i < 4; i++) {
            Actor enemy = GameScreen.actors[i];
            if(enemy != null && enemy.state != -1 && enemy.hp > 0 && inReach(enemy)) {
                // Damage lands at the start of the swing, not at its end. Attack 10 and weapon
                // level 1 against defense 2 give 12 - 2 = 10 at power 1 and 24 - 2 = 22 at power
                // 2; the result is never below 1.
                enemy.hp -= Math.max(1, (this.attack + this.weaponLevels[this.weaponIndex] * 2) * power - enemy.defense);
                this.weaponExps[this.weaponIndex]++;
            }
        }
    }

    // True when other stands within 24 px in front of this actor
    private final boolean inReach(Actor other) {
        // The reach box is 24 px wide, placed past the right edge when facing right or left of x
        // when facing left, and as tall as this actor.
        return SpriteDraw.overlaps(this.facing == 1 ? this.x + this.width : this.x - 24, this.y, 24, this.height, other.x, other.y, other.width, other.height);
    }

    public final void update() {
        if(this.type == -1) {
            // draw sets done after the swing's last frame, so the swing ends only once it has been
            // drawn in full.
            if(this.state == 2 && this.done) {
                this.state = 0;
            }
            if(this.state == 0) {
                // moveDirection 0 means standing and any other value walking; restart false keeps
                // a looping animation running rather than starting it over each tick.
                setAnim(GameScreen.moveDirection == 0 ? 0 : 1, false);
            } else if(this.state == 7 && this.hp < this.maxHp) {
                this.hp++;
            }
            if(GameScreen.currentMap != 1) {
                // Passes 0 or 1 at random each tick; Math.abs keeps a negative nextInt from giving
                // -1. On map 1 no spawn is asked for.
                GameScreen.spawnEnemy(Math.abs(GameScreen.rng.nextInt() % 2));
            }
            return;
        }
        if(this.state == -1) {
            return;
        }
        Actor player = GameScreen.actors[0];
        if(this.hp <= 0) {
            // The death animation plays out; then the slot is free and the player is paid.
            if(this.anim != 10) {
                setAnim(10, false);
            } else if(this.done) {
                this.state = -1;
                enemyCount--;
                // A type 2 enemy pays 15 gold and 20 exp. On reaching 100, exp drops to 0, so any
                // amount beyond 100 is not carried over.
                player.gold += 5 + this.type * 5;
                player.exp += 10 + this.type * 5;
                if(player.exp >= 100) {
                    player.level++;
                    player.maxHp += 20;
                    player.attack += 2;
                    player.exp = 0;
                }
                GameScreen.quest.countKill();
            }
            return;
        }
        // An attack lands when its animation ends, if the player is still within reach.
        if(this.state == 1) {
            if(this.done) {
                this.state = 0;
                if(inReach(player)) {
                    // A type 0 enemy (attack 4) against defense 2 deals 2, and never less than 1;
                    // a player who has left the reach box by the last frame takes nothing.
                    player.hp -= Math.max(1, this.attack - player.defense);
                }
            }
            return;
        }
        this.facing = player.x < this.x ? 0 : 1;
        if(inReach(player)) {
            this.state = 1;
            // Every enemy attacks with row 2 of its own sheet.
            setAnim(2, false);
            return;
        }
        setAnim(1, false);
        // The boxes are compared, so an enemy stops moving sideways once it overlaps the player in
        // x. The x and y steps are separate moves, so a wall on one axis does not stop the step on
        // the other.
        move(player.x + player.width < this.x ? -2 : player.x > this.x + this.width ? 2 : 0, 0, -1);
        move(0, player.y < this.y ? -2 : player.y > this.y ? 2 : 0, -1);
    }

    // Draws the current frame, mirrored when facing left, then moves the animation on
    public final void draw(Graphics g) {
        // Frames are mirrored when facing is 0, so the sheets face right.
        SpriteDraw.drawRegion(g, this.sheet, this.x - TileMap.cameraX, this.y - TileMap.cameraY, this.frame * this.width, this.anim * this.height, this.width, this.height, this.facing == 0);
        if(this.frame < animFrames[this.anim] - 1) {
            this.frame++;
        } else if(this.anim == 0 || this.anim == 1 || this.anim == 11) {
            this.frame = 0;
        } else {
            // done stays set and the last frame is drawn again on each call until setAnim starts
            // another animation.
            this.done = true;
        }
    }
}
