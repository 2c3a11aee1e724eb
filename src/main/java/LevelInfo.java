/**
 * Per-level figures sent along with every online packet.
 */
public final class LevelInfo {

    // Nothing sets a measured ping; the level's tick count is sent so the server sees the client's time.
    public int ping;
}
