/*
 * Mixers and lines are dynamic proxies that answer only the few methods a source line needs; every
 * other method falls back to none, which gives false, zero, an empty array or null by return type.
 * Each line keeps its own format, starting from LINE's 44.1 kHz, 16-bit stereo format and replaced
 * by whatever format is passed to open.
 */
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test helper: a sound device for machines without one, so that the host's MIDI player really opens
 * the bytes it is handed. Its lines take audio at the pace it would play and discard it.
 */
public class SilentMixer extends MixerProvider {
    /**
     * The empty braces make an anonymous subclass, because Mixer.Info's constructor is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "discards audio", "1") {
    };
    private static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat(44100, 16, 2, true, false));

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        // Each call returns a new proxy whatever info is asked for, and each getLine on it hands
        // out a fresh line.
        return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Mixer.class}, (mixer, m, a) -> {
            switch (m.getName()) {
                case "getMixerInfo": return INFO;
                case "getSourceLineInfo": return new Line.Info[] {LINE};
                case "isLineSupported": return ((Line.Info) a[0]).getLineClass() == SourceDataLine.class;
                case "getLine": return line();
                default: return none(m.getReturnType());
            }
        });
    }

    private static SourceDataLine line() {
        // A one-element array lets the handler lambda replace the format when the line is opened.
        AudioFormat[] format = {((DataLine.Info) LINE).getFormats()[0]};
        return (SourceDataLine) Proxy.newProxyInstance(SilentMixer.class.getClassLoader(), new Class<?>[] {SourceDataLine.class}, (line, m, a) -> {
            switch (m.getName()) {
                case "open":
                    // open() with no arguments passes null here and keeps the default format.
                    if (a != null) {
                        format[0] = (AudioFormat) a[0];
                    }
                    return null;
                case "getFormat": return format[0];
                case "getLineInfo": return LINE;
                case "getBufferSize":
                // Reporting 8192 free bytes lets a writer go ahead without waiting for space.
                case "available": return 8192;
                case "isOpen":
                case "isRunning":
                case "isActive": return true;
                case "write":
                    // Sleeps for as long as the bytes would take to play, length divided by frame
                    // rate times frame size: 17640 bytes at 44100 frames/s of 4 bytes gives 100
                    // ms. It then reports every byte as written.
                    Thread.sleep((long) ((int) a[2] * 1000L / (format[0].getFrameRate() * format[0].getFrameSize())));
                    return a[2];
                default: return none(m.getReturnType());
            }
        });
    }

    /**
     * Void and object-returning methods get null; an empty array lets callers loop over the result
     * without special cases.
     */
    private static Object none(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type.isArray()) return java.lang.reflect.Array.newInstance(type.getComponentType(), 0);
        return null;
    }
}
