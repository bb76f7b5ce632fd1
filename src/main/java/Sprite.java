import javax.microedition.lcdui.Graphics;

/**
 * One sprite of a SpriteLoader. The loader fills its part tables only in loadFrames, after the
 * sprite is made, so they are read from the loader at each draw; until then nothing is drawn.
 */
public final class Sprite {
    private SpriteLoader loader;
    private int index;
    private int frame;
    private boolean looping = true;

    public Sprite(SpriteLoader loader, int index) {
        this.loader = loader;
        this.index = index;
    }

    /**
     * Draws every part of frame (current frame + n), each part's image at (x + part x, y + part y).
     */
    public void draw(Graphics g, int x, int y, int n) {
        short[][] imageIds = loader.frameImageIds[index];
        if (imageIds == null) {
            return;
        }
        int f = frame + n;
        for (int p = 0; p < imageIds[f].length; p++) {
            g.drawImage(loader.imageCache.images[imageIds[f][p]], x + loader.frameX[index][f][p],
                    y + loader.frameY[index][f][p], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * After the last frame a looping sprite starts again at 0; any other stays on its last frame.
     */
    public void nextFrame() {
        short[][] imageIds = loader.frameImageIds[index];
        if (imageIds != null && ++frame >= imageIds.length) {
            frame = looping ? 0 : imageIds.length - 1;
        }
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }
}
