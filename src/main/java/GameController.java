/*
 * Keeps the MIDlet and the game app in static fields so the rest of the game can reach them. The
 * constructor creates the app, start installs and initialises it, and pause refreshes it only once
 * start has finished. Exceptions are printed, not thrown.
 */
import javax.microedition.lcdui.Display;

public final class GameController {
    private static MMMMMMMIDlet midlet;
    private static GameApp app;
    private static boolean isGameStarted;
    private static GameApp pendingApp;

    public GameController(MMMMMMMIDlet midlet) {
        GameController.midlet = midlet;
        pendingApp = new GameApp();
    }

    public static void start() {
        try {
            app = pendingApp;
            app.init();
            // isGameStarted is set only if init, setState and refresh all complete without an
            // exception.
            app.setState(Settings.initialState);
            app.refresh();
            isGameStarted = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void pause() {
        try {
            if (isGameStarted && app != null) {
                app.refresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void quit() {
        midlet.exitGame();
    }

    public static boolean openUrl(String url) {
        try {
            // The MIDlet is destroyed after the request whether or not the request succeeded; the
            // return value only reports which.
            midlet.platformRequest(url);
            midlet.notifyDestroyed();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            midlet.notifyDestroyed();
            return false;
        }
    }

    public static Display getDisplay() {
        return Display.getDisplay(midlet);
    }

    public static String readAppProperty(String key) {
        try {
            return midlet.getAppProperty(key);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
