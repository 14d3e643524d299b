/*
 * Holds the current map. load parses a text file into a grid of 20 px tiles with two flag bits
 * each, plus warp zones. tileFlag answers the walking checks in Actor.move, and draw paints the
 * tiles under the camera. Map size, camera and warps are static and shared with Actor and
 * GameScreen, while the grid and image belong to the instance. load also resets the actor slots,
 * the enemy count and the quests, so a map change is just one call.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    /**
     * Camera top-left in map pixels; Actor.move clamps it to the map, but scroll does not.
     */
    public static int cameraX;
    public static int cameraY;
    public static int cols;
    public static int rows;
    // Rows of the view, from its top, where spawnEnemy may place an enemy
    public static int spawnRows;

    /**
     * Warp i: stepping into warpRects[i] {x, y, w, h} loads map warpMaps[i] and puts the
     * player on its tile warpTiles[i], counted row by row.
     */
    public static int[][] warpRects;
    public static int[]   warpMaps;
    public static short[] warpTiles;

    // The map's tiles sit in its bottom 20 px row; on map 1 the three NPC strips are above them.
    public Image mapImage;

    // One entry per tile, row by row: bit 0 is layer 0, bit 1 is layer 1. Layer 1 blocks walking.
    private byte[] tiles;
    private int    viewWidth;
    private int    viewHeight;
    /**
     * Read position in the map file, set back to 0 at the start of each load.
     */
    private int    pos;

    public TileMap(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /**
     * Reads /map/mN.txt: cols, rows and spawnRows, then rows lines of cols digits (0 open, 1 layer
     * 0, 3 both layers), then the warp count and one line per warp: x y w h map tile. The camera
     * and the player stay where the caller put them.
     */
    public final void load(int n) {
        // Set first, so the quest code called at the end of load already sees the new map.
        GameScreen.currentMap = n;
        try {
            InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/map/m").append(n).append(".txt").toString());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
            byte[] data = out.toByteArray();
            this.pos = 0;
            cols = read(data, false);
            rows = read(data, false);
            spawnRows = read(data, false);
            this.tiles = new byte[cols * rows];
            for(int i = 0; i < this.tiles.length; i++) {
                // Each tile is a single digit, so a row needs no separators; the digit's value is
                // the flag bits, which is why 3 sets both layers.
                this.tiles[i] = (byte)read(data, true);
            }
            int count = read(data, false);
            warpRects = new int[count][4];
            warpMaps = new int[count];
            warpTiles = new short[count];
            for(int i = 0; i < count; i++) {
                for(int j = 0; j < 4; j++) {
                    warpRects[i][j] = read(data, false);
                }
                warpMaps[i] = read(data, false);
                warpTiles[i] = (short)read(data, false);
            }
            this.mapImage = Image.createImage(new StringBuffer().append("/map/m").append(n).append(".png").toString());
        } catch(IOException e) {
            e.printStackTrace();
        }
        // The village has no enemies; every other map gets three free enemy slots of its type.
        if(n == 1) {
            GameScreen.clearActorSlots();
        } else {
            GameScreen.setActorLevel(n);
        }
        // Reset after the slots are set up, since a new map starts with no placed enemies.
        Actor.enemyCount = 0;
        GameScreen.quest.enterMap(n);
    }

    // Reads the next number from data, or only its next digit when one is set
    private int read(byte[] data, boolean one) {
        // Any non-digit, such as a space or line break, separates numbers.
        while(data[this.pos] < '0' || data[this.pos] > '9') {
            this.pos++;
        }
        int value = 0;
        do {
            // With one false, "12 3" gives 12 and then 3; with one true, "103" gives 1, 0 and 3.
            value = value * 10 + data[this.pos++] - '0';
        } while(!one && this.pos < data.length && data[this.pos] >= '0' && data[this.pos] <= '9');
        return value;
    }

    // Returns the flag of layer 0 or 1 for the tile under the pixel (x, y)
    public final int tileFlag(int layer, int x, int y) {
        // Pixel (45, 30) is column 2, row 1; the caller must keep the pixel inside the map, as
        // move does by checking the bounds first.
        return this.tiles[(y / 20) * cols + x / 20] >> layer & 1;
    }

    public final void draw(Graphics g) {
        g.setColor(96, 160, 64);
        g.fillRect(0, 0, this.viewWidth, this.viewHeight);
        int sheetY = this.mapImage.getHeight() - 20;
        // Only rows and columns that touch the view are drawn: cameraY 0 with a 208 px view gives
        // rows 0 to 10, cut off at the map's last row.
        for(int row = cameraY / 20; row <= (cameraY + this.viewHeight - 1) / 20 && row < rows; row++) {
            for(int col = cameraX / 20; col <= (cameraX + this.viewWidth - 1) / 20 && col < cols; col++) {
                // Tile 1 is drawn from x 0 of the sheet and tile 3 from x 40.
                int tile = this.tiles[row * cols + col];
                if(tile != 0) {
                    // Tile 0 is not drawn, so the green fill shows there.
                    SpriteDraw.drawRegion(g, this.mapImage, col * 20 - cameraX, row * 20 - cameraY, (tile - 1) * 20, sheetY, 20, 20, false);
                }
            }
        }
    }

    public final void scroll(int dx, int dy) {
        cameraX += dx;
        cameraY += dy;
    }
}
