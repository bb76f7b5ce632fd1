/**
 * Holds the game's canvas for GameController: shows it, starts its thread and ends the game.
 */
public final class GameApp {
    /**
     * The host's sound setting, copied into MusicPlayer.enabled at the end of the start-up load.
     */
    public static boolean soundEnabled = true;

    private GameCanvas canvas;

    public void init() {
        canvas = new GameCanvas(this);
        GameController.getDisplay().setCurrent(canvas);
        canvas.start();
    }

    public void setState(int state) {
        canvas.setState(state);
    }

    public void refresh() {
        canvas.repaint();
    }

    public void quit() {
        GameController.quit();
    }
}
