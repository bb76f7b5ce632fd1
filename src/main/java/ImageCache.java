import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The image pack, read from three resources: the index (a short image count, then count + 1 ints:
 * where each image starts in the data, and where the last one ends), the 8-byte PNG signature that
 * every image shares, and the data (the PNG files one after another, each without its signature).
 */
public final class ImageCache {
    public Image[] images;
    private boolean[] requested;
    private int[] offsets;
    private byte[] signature;
    private String dataName;

    public ImageCache(String indexName, String signatureName, String dataName) {
        this.dataName = dataName;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + indexName));
            offsets = new int[in.readShort() + 1];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = in.readInt();
            }
            in.close();

            InputStream sig = getClass().getResourceAsStream("/" + signatureName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b; (b = sig.read()) != -1;) {
                bytes.write(b);
            }
            sig.close();
            signature = bytes.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        images = new Image[offsets.length - 1];
        requested = new boolean[images.length];
    }

    public void request(short id) {
        requested[id] = true;
    }

    /**
     * Creates every requested image that is not loaded yet, reading the data once in id order.
     */
    public void load() {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + dataName));
            int pos = 0;
            for (int id = 0; id < images.length; id++) {
                if (requested[id] && images[id] == null) {
                    in.skipBytes(offsets[id] - pos);
                    byte[] png = new byte[signature.length + offsets[id + 1] - offsets[id]];
                    System.arraycopy(signature, 0, png, 0, signature.length);
                    in.readFully(png, signature.length, png.length - signature.length);
                    images[id] = Image.createImage(png, 0, png.length);
                    pos = offsets[id + 1];
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void release() {
        images = new Image[images.length];
        requested = new boolean[images.length];
    }
}
