/*
 * Loads multi-part sprite frames, and the images they use, from a resource. The constructor reads
 * only the count and sizes the tables. getFrame marks a sprite as needed by giving it a bounds
 * slot. loadFrames then reads just the marked sprites, has the image cache load every image they
 * reference, and computes each sprite's bounds. So getFrame must be called for every needed sprite
 * before loadFrames, and release clears everything so the sequence can run again.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteLoader {
    private String resourceName;
    protected ImageCache imageCache;
    protected byte[][] flags;
    protected short[][][] frameImageIds;
    protected short[][][] frameX;
    protected short[][][] frameY;
    protected byte[][][] frameAlpha;
    /**
     * This table is static, so all loaders share it and each constructor replaces it. A non-null
     * entry means the sprite was requested; after loading it holds minX, minY, maxX and maxY.
     */
    private static short[][] boundsTable;

    public SpriteLoader(String resourceName) {
        this.resourceName = resourceName;
        this.imageCache = new ImageCache("i", "p", "d");

        try {
            DataInputStream in = new DataInputStream(
                    getClass().getResourceAsStream("/" + resourceName));
            // The header count is one more than the number of sprites, matching the offset table
            // that loadFrames reads.
            int spriteCount = in.readShort() - 1;

            flags = new byte[spriteCount][];
            frameImageIds = new short[spriteCount][][];
            frameX = new short[spriteCount][][];
            frameY = new short[spriteCount][][];
            frameAlpha = new byte[spriteCount][][];
            boundsTable = new short[spriteCount][];
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void loadFrames() {
        try {
            DataInputStream in = new DataInputStream(
                    getClass().getResourceAsStream("/" + resourceName));
            short totalEntries = in.readShort();
            int[] spriteOffsets = new int[totalEntries];

            for (int i = 0; i < spriteOffsets.length; i++) {
                spriteOffsets[i] = in.readInt();
            }

            int spriteCount = totalEntries - 1;
            int prevSprite = -1;

            for (int sprite = 0; sprite < spriteCount; sprite++) {
                if (boundsTable[sprite] != null) {
                    // Reading is sequential, so after sprite p the stream sits at the start of
                    // sprite p + 1; skipping the offset difference reaches the next requested
                    // sprite. For example, after sprite 2, a request for sprite 5 skips offsets[5]
                    // − offsets[3]. With nothing read yet, prevSprite is −1 and the skip counts
                    // from offsets[0].
                    if (sprite > prevSprite + 1) {
                        int offset = spriteOffsets[sprite]
                                - spriteOffsets[prevSprite + 1];
                        in.skipBytes(offset);
                    }

                    prevSprite = sprite;

                    // Sprite header data
                    int frameCount = in.readByte() & 0xFF;
                    frameImageIds[sprite] = new short[frameCount][];
                    frameX[sprite] = new short[frameCount][];
                    frameY[sprite] = new short[frameCount][];
                    frameAlpha[sprite] = new byte[frameCount][];
                    flags[sprite] = new byte[frameCount];

                    // Each frame record is a flags byte and an unsigned part count, then for each
                    // part an image id, x and y shorts, and one byte.
                    for (int f = 0; f < frameCount; f++) {
                        flags[sprite][f] = in.readByte();
                        int partCount = in.readByte() & 0xFF;

                        frameImageIds[sprite][f] = new short[partCount];
                        frameX[sprite][f] = new short[partCount];
                        frameY[sprite][f] = new short[partCount];
                        frameAlpha[sprite][f] = new byte[partCount];

                        for (int pp = 0; pp < partCount; pp++) {
                            frameImageIds[sprite][f][pp] = in.readShort();
                            // Ids are only queued here. The images exist only after
                            // imageCache.load, which computeBounds depends on.
                            imageCache.request(frameImageIds[sprite][f][pp]);
                            frameX[sprite][f][pp] = in.readShort();
                            frameY[sprite][f][pp] = in.readShort();
                            frameAlpha[sprite][f][pp] = in.readByte();
                        }
                    }
                }
            }

            in.close();
            imageCache.load();

            // Compute bounds for each sprite
            for (int sprite = 0; sprite < spriteCount; sprite++) {
                if (boundsTable[sprite] != null) {
                    computeBounds(sprite);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        System.gc();
    }

    public final Sprite getFrame(int index) {
        // An existing slot is kept, so asking for the same sprite twice still reads it once.
        if (boundsTable[index] == null) {
            boundsTable[index] = new short[4];
        }
        return new Sprite(this, index);
    }

    public final void release() {
        if (boundsTable == null) {
            return;
        }

        // Because every slot is cleared, each sprite must be requested through getFrame again
        // before the next loadFrames.
        for (int i = boundsTable.length - 1; i >= 0; i--) {
            flags[i] = null;
            frameImageIds[i] = null;
            frameX[i] = null;
            frameY[i] = null;
            frameAlpha[i] = null;
            boundsTable[i] = null;
        }

        imageCache.release();
    }

    private void computeBounds(int spriteIndex) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = -Integer.MAX_VALUE;
        int maxY = -Integer.MAX_VALUE;

        // Bounds are the union of all parts over all frames. Parts at (−10, −20) sized 16×24 and
        // at (4, −8) sized 8×8 give minX −10, minY −20, maxX max(6, 12) = 12 and maxY max(4, 0) =
        // 4.
        for (int f = frameImageIds[spriteIndex].length - 1; f >= 0; f--) {
            if (frameImageIds[spriteIndex][f] != null) {
                for (int pp = frameImageIds[spriteIndex][f].length - 1; pp >= 0; pp--) {
                    int imgW = imageCache.images[frameImageIds[spriteIndex][f][pp]].getWidth();
                    int imgH = imageCache.images[frameImageIds[spriteIndex][f][pp]]
                            .getHeight();

                    if (frameX[spriteIndex][f][pp] < minX) {
                        minX = frameX[spriteIndex][f][pp];
                    }
                    if (frameY[spriteIndex][f][pp] < minY) {
                        minY = frameY[spriteIndex][f][pp];
                    }

                    int right = frameX[spriteIndex][f][pp] + imgW;
                    if (right > maxX) {
                        maxX = right;
                    }

                    int bottom = frameY[spriteIndex][f][pp] + imgH;
                    if (bottom > maxY) {
                        maxY = bottom;
                    }
                }
            }
        }

        boundsTable[spriteIndex][0] = (short) minX;
        boundsTable[spriteIndex][1] = (short) minY;
        boundsTable[spriteIndex][2] = (short) maxX;
        boundsTable[spriteIndex][3] = (short) maxY;
    }
}
