/*
 * Wraps Graphics.drawRegion to draw parts of sprite sheets mirrored or turned. Also tests two
 * rectangles for overlap, which the reach and hit checks use.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteDraw {

    // Draws the region (sx, sy, w, h) of img with its top-left at (x, y), mirrored left-right when
    // mirror is set
    public static final void drawRegion(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h, boolean mirror) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the top-left of the drawn
        // region.
        g.drawRegion(img, sx, sy, w, h, mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, 20);
    }

    /**
     * flip 0 draws as is, 1 mirrors left-right and 2 mirrors top-bottom; rotation then turns the
     * region clockwise by 0, 90, 180 or 270 degrees. A top-left frame corner drawn with (1, 0) is
     * the top-right corner, (2, 0) the bottom-left and (1, 90) the bottom-right.
     */
    public static final void drawRegion(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h, int flip, int rotation) {
        // A top-bottom mirror is a left-right mirror turned by 180 degrees.
        if(flip == 2) {
            // flip 2 at rotation 0 thus becomes TRANS_MIRROR_ROT180, which draws the region upside
            // down.
            rotation += 180;
        }
        int transform;
        // Only multiples of 90 match: 450 acts as 90, and any other value, negative ones included,
        // draws unrotated.
        switch(rotation % 360) {
            case 90:
                transform = flip == 0 ? Sprite.TRANS_ROT90 : Sprite.TRANS_MIRROR_ROT90;
                break;
            case 180:
                transform = flip == 0 ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR_ROT180;
                break;
            case 270:
                transform = flip == 0 ? Sprite.TRANS_ROT270 : Sprite.TRANS_MIRROR_ROT270;
                break;
            default:
                transform = flip == 0 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR;
                break;
        }
        g.drawRegion(img, sx, sy, w, h, transform, x, y, 20);
    }

    // True when the two rectangles share at least one pixel
    public static final boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges are exclusive: boxes at x 0 and x 20, each 20 wide, do not overlap, since 20 < 20
        // is false.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }
}
