/**
 * Per-level figures sent along with every online packet.
 */
public final class LevelInfo {

    // the level's tick count, sent as the header's ping so the server sees the client's time
    public int tick;
}
