/**
 * Public-field data holder with no behaviour: a Sprite grid with matching labels, origin, cell
 * size, position and state values.
 */
public final class SceneData {
    public int originX;
    public int originY;
    public int rows;
    public int columns;
    public int cellWidth;
    public int cellHeight;
    public Sprite[][] cells;
    public String[][] labels;
    public int x;
    public int y;
    public int facing;
    public int radius;
    public int kind;
    public int animState;
}
