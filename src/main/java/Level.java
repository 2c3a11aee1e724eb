import javax.microedition.lcdui.Graphics;

/**
 * One running scene: the map, its round start and end, and tower orders from the cursor. Mode 0
 * is a single-player map, 1 an online match, 2 the demo behind the menus.
 */
public final class Level {

    public TileMap map;
    public LevelInfo info;
    private int mode;

    public Level(int mapIndex, int mode) {
        this.mode = mode;
        // The round statics outlive a level; loadMap may restore round from the save.
        Navigator.round = 0;
        Navigator.phase = 0;
        Navigator.eventTick = 0;

        map = new TileMap();
        // A missing or unreadable map aborts the level, with the map index as the message.
        if (!map.loadMap("/map" + mapIndex + ".tmx")) {
            throw new RuntimeException("map " + mapIndex);
        }
        Viewport.setMap(map);
        info = new LevelInfo();

        // Online rounds are started by the server's next-round packet; the others start after the
        // same 300-tick break as between rounds (the first-map hint moves it to 600).
        if (mode != 1) {
            Navigator.eventTick = 300;
            Navigator.phase = 1;
        }
    }

    public void update() {
        map.update();
        info.tick = map.tickCount;

        // Only single-player maps unlock the next map and save here.
        if (mode == 0 && map.winnerIndex >= 0) {
            switch (GameScreen.state) {
                case 511576065:
                case 510658562:
                case -32765948:
                case -33552379:
                    // A won map unlocks the next one and its finished save is dropped.
                    if (map.winnerIndex == map.currentSide) {
                        // Bit sceneParam of settings[0] marks the next map open; e.g. map 2 sets
                        // value 4.
                        GameScreen.settings[0] |= 1 << GameScreen.sceneParam;
                        GameScreen.settings[5] = -1;
                        GameScreen.saveSettings();
                    }
                    GameScreen.state = -402653178;
                    break;
            }
        }
    }

    public void render(Graphics g) {
        map.render(g);
    }

    /**
     * Builds tower type at the tile for the player. Online the order goes to the server, which
     * sends it back to both sides as packet 90 {type, x, y, player, tick}.
     */
    public void buildTower(int type, int x, int y, MapUnit player) {
        if (mode != 1) {
            map.placeUnit(type, x, y, player.team);
            return;
        }
        int[] fields = { type, x, y, player.team, map.tickCount };
        // Each field takes four bytes from intToBytes, in order, so the 5 fields give 20 bytes.
        byte[] data = new byte[fields.length * 4];
        for (int i = 0; i < fields.length; i++) {
            byte[] b = GameRegistry.intToBytes(fields[i]);
            System.arraycopy(b, 0, data, i * 4, 4);
        }
        Logger.sendRaw(data, (byte) 90);
    }

    /**
     * A tower's death animation is over: it leaves the grid, and its build slot blocks walkers
     * again (release clears that bit).
     */
    public void onUnitFinished(int unitId) {
        MapUnit2 unit = TileMap.units[unitId];
        int x = unit.gridPos.x;
        int y = unit.gridPos.y;
        // The cell is read before release, so the build-slot check uses the tower's own tile.
        unit.release();
        if (TileMap.isBuildSlot(x, y)) {
            TileMap.setTileFlag(x, y, -1, true);
        }
    }
}
