import javax.microedition.midlet.MIDlet;

/**
 * The class the host starts. The game is built on the first startApp only; a startApp after a
 * pause resumes the running game.
 */
public final class MMMMMMMIDlet extends MIDlet {
    private boolean started;

    public MMMMMMMIDlet() {
    }

    protected void startApp() {
        if (!started) {
            started = true;
            new GameController(this);
            GameController.start();
        }
    }

    protected void pauseApp() {
        GameController.pause();
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void exitGame() {
        destroyApp(true);
        notifyDestroyed();
    }
}
