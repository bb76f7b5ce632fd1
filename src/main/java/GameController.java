import javax.microedition.lcdui.Display;

public final class GameController {
    private static MMMMMMMIDlet mIDlet;
    private static GameApp engineCanvas;
    private static boolean isGameStarted;
    private static GameApp pendingCanvas;

    @SuppressWarnings("static-access")
    public GameController(MMMMMMMIDlet midlet) {
        mIDlet = midlet;
        pendingCanvas = new GameApp();
    }

    @SuppressWarnings("static-access")
    public static void start() {
        try {
            engineCanvas = pendingCanvas;
            engineCanvas.init();
            engineCanvas.setState(Settings.initialState);
            engineCanvas.refresh();
            // Set only after init, setState and refresh all return; if any of them fails, pause
            // does nothing.
            isGameStarted = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("static-access")
    public static void pause() {
        try {
            if (isGameStarted && engineCanvas != null) {
                engineCanvas.refresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("static-access")
    public static void quit() {
        mIDlet.exitGame();
    }

    public static boolean openUrl(String url) {
        try {
            mIDlet.platformRequest(url);
            // The MIDlet is destroyed on both paths, so the game ends whether or not the request
            // was accepted.
            mIDlet.notifyDestroyed();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            mIDlet.notifyDestroyed();
            return false;
        }
    }

    @SuppressWarnings("static-access")
    public static Display getDisplay() {
        return Display.getDisplay(mIDlet);
    }

    /**
     * Returns null when the lookup throws.
     */
    public static String readAppProperty(String key) {
        try {
            return mIDlet.getAppProperty(key);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
