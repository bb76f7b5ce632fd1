public final class Settings {
    /**
     * The canvas state the game starts in: the start-up logos, which lead to the start-up load.
     */
    public static final int initialState = 0;
}
