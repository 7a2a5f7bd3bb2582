package unnamed;

/**
 * One part of a goal frame, in pixels << 8: where it stands and how far it reaches.
 */
public final class TileDef {
    public final int type;
    public final int x;
    public final int y;
    public final int z;
    /**
     * MatchScreen reads only x and width: the span the ball must cross between the posts.
     */
    public final int width;
    public final int depth;
    public final int height;
    public final int param;

    public TileDef(int type, int x, int y, int z, int width, int depth, int height, int param) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.z = z;
        this.width = width;
        this.depth = depth;
        this.height = height;
        this.param = param;
    }
}
