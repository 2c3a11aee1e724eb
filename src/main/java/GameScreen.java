/*
 * Runs the game as a state machine on the static field state. update, paint and keyPressed each
 * switch on it: they handle a few exact codes directly and treat every other value as a bit set
 * that picks which subsystems (level, Screen2, cursor, menu, overlay, messages, logger) update,
 * draw or take keys. Boot runs 150 → 153 → 154 → 65691 → 65692 → 65693, with a menu state first
 * when no language is stored. The first key then leads to 158, which builds a Level for the chosen
 * sceneMode. Settings and frame statistics persist as 4-byte integers in two records, read once by
 * loadSettings and rewritten whole by saveSettings.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Screen {
    public static Level level;
    /**
     * Exact codes in the switches take priority; otherwise the bits mean: 31/30/29 menu
     * update/draw/keys, 28/27 level update/draw, 26/25 Screen2 update/draw, 22/21/20 cursor
     * update/draw/keys, 19/18/17 message update/draw/keys, 16 loading draw, 15/13 overlay
     * draw/keys, 12/11 logger draw/tick. For example, -134217698 (0xF800001E) updates and draws
     * the level and the menu, and sends keys to the menu.
     */
    public static int state;
    /**
     * Selects what case 158 builds: 0 gives a level whose camera then centres on the opponent
     * (state 159), 1 gives a mode-1 level (state 2150), and 2 gives the menu background; any other
     * value builds nothing and leaves state at 158.
     */
    public static int sceneMode = 2;
    public static int sceneParam = 0;
    /**
     * 21 persisted values. By their use here, index 0 holds opened-map bits, 6 grows by
     * MenuItem.mode, 7 is 1 in low-memory mode, 9 is a fixed frame delay when non-negative, 10 is
     * the language index (-1 unset), 11–14 are parsed from storageKey and 15–18 are parts of an
     * entered key.
     */
    public static int[] settings;
    public static boolean paused = false;
    /**
     * loadSettings derives settings 11–14 from this value, so it must be assigned first, as case
     * 150 does.
     */
    public static String storageKey = "";
    /**
     * Polled through its status field in states -134217683 and -134217684, and cleared once that
     * status ends the wait.
     */
    public static SmsSender pendingAction = null;
    public static String licenseTag = "";
    /**
     * 0 or 1, flipping every two days of the system clock.
     */
    public static int dayParity;
    /**
     * Stays 0 if the property is absent or checkLicense throws before the sum is stored.
     */
    private static int checksum;

    /**
     * Starting at 150 makes the first update run the boot sequence; GameRegistry.loadSettings runs
     * only when checkLicense passes.
     */
    public GameScreen(GameCanvas2 canvas) {
        super(canvas);
        state = 150;
        if (checkLicense()) {
            GameRegistry.loadSettings();
        }
    }

    public final void update() {
        // Queued commands and any screen-size change are handled every frame, before the state
        // dispatch.
        CommandQueue.update();
        checkScreenSize();
        switch (state) {
            case -134217683:
                if (level != null) {
                    level.update();
                }
                MenuScreen.update();
                // Any non-zero status ends the wait and returns to the main menu state -134217698;
                // until then the level keeps animating under the menu.
                if (pendingAction.status != 0) {
                    pendingAction = null;
                    state = -134217698;
                    return;
                }
                break;
            case -134217684:
                MenuScreen.update();
                // Status 2 adds MenuItem.mode to settings[6] when it is above 1, persists it,
                // waits a second and goes to -401866744; status 1 goes there without the addition;
                // any other status keeps waiting.
                if (pendingAction.status == 2) {
                    if (MenuItem.mode > 1) {
                        settings[6] = settings[6] + MenuItem.mode;
                        MenuItem.mode = 1;
                        saveSettings();
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    pendingAction = null;
                    state = -401866744;
                    break;
                } else if (pendingAction.status == 1) {
                    state = -401866744;
                    pendingAction = null;
                    return;
                } else {
                    return;
                }
            case 150:
                // booting stays true until state 153 clears it.
                GameRegistry.booting = true;
                storageKey = GameRegistry.getImei();
                if (storageKey == null || storageKey.equals("")) {
                    state = 162;
                }
                // loadSettings only works while settings is null, so it reads storage at first
                // start and again after dispose.
                loadSettings();
                // A stored non-negative settings[9] replaces the automatic frame delay.
                if (settings[9] >= 0) {
                    autoFrameDelay = false;
                    frameDelay = settings[9];
                }
                // Loading runs at 96 fps; case 65692 drops to 24.
                setFps(96);
                updateDayParity();
                state = 153;
                return;
            case 151:
                GameRegistry.booting = true;
                // Reached after a first out-of-memory error: frees sprites, the level, the cache
                // and strings, waits two seconds, then reboots at 150 with settings[7] now 1.
                Sprites.clear();
                level = null;
                Sprites.cacheImage = null;
                Sprites.cacheEnabled = false;
                Strings.reset();
                try {
                    Thread.sleep(2000);
                } catch (Exception e2) {
                }
                state = 150;
                return;
            case 153:
                GameRegistry.booting = false;
                // -1 means no language is stored yet, so a menu state comes before loading;
                // otherwise the language loads and sprite loading starts on the next frame.
                if (settings[10] == -1) {
                    state = -402653155;
                    return;
                } else {
                    Strings.loadLanguage(settings[10]);
                    state = 154;
                    return;
                }
            case 154:
                Sprites.restartLoading();
                state = 65691;
                GameRegistry.booting = false;
                return;
            case 158:
                try {
                    MessageWriter.reset();
                    switch (sceneMode) {
                        case 0:
                            level = new Level(sceneParam, 0);
                            state = 159;
                            break;
                        case 1:
                            level = new Level(sceneParam, 1);
                            state = 2150;
                            break;
                        case 2:
                            Sprites.prepareCache();
                            // In low-memory mode or on a small screen no background level is
                            // built, and paint shows the black backdrop in its place.
                            if (settings[7] != 0 || GameCanvas2.smallScreen) {
                                level = null;
                            } else {
                                level = new Level(0, 2);
                            }
                            state = -134217698;
                            break;
                    }
                } catch (Throwable e3) {
                    // A first OutOfMemoryError switches to low-memory mode and reboots; any other
                    // failure falls back to sceneMode 2 on the next frame.
                    if (e3 instanceof OutOfMemoryError) {
                        onOutOfMemory();
                    } else {
                        showMainMenu();
                    }
                }
                System.gc();
                return;
            case 159:
                // The camera is placed so the opponent's first spawn tile lands at screen
                // centre; for example a tile coordinate of 10 with tileSize 24 on a 240-wide
                // screen gives camX = 240 - 120 = 120.
                int camX = (getOpponentUnit().waypoints[0].x * TileMap.tileSize) - (width >> 1);
                int camY = (getOpponentUnit().waypoints[0].y * TileMap.tileSize) - (height >> 1);
                // Adding the half screen back puts the cursor on the spawn tile's own pixel
                // position (240 in the example above), while the viewport's corner sits at camX,
                // camY.
                CursorController.reset(camX + (width >> 1), camY + (height >> 1));
                Viewport.scrollTo(camX, camY, true, true);
                state = 511576065;
                return;
            case 65691:
                // loadNext is called once per frame and returns progress; a result of 100 or more
                // ends loading. settings[7] passes the low-memory flag.
                if (Sprites.loadNext(settings[7]) >= 100) {
                    System.gc();
                    state = 65692;
                    return;
                }
                return;
            case 65692:
                // Normal mode frees the ground cache, made again later; low-memory mode turns it
                // off.
                if (settings[7] == 0) {
                    Sprites.freeCache();
                } else {
                    Sprites.cacheImage = null;
                    Sprites.cacheEnabled = false;
                }
                System.gc();
                state = 65693;
                setFps(24);
                return;
            case 510658562:
            case 511576065:
                // Held keys are polled each frame, with two key codes per direction mapped to one.
                // 510658562 (0x1E700802) shares this update but has no case in keyPressed, so it
                // gets presses through its bit 20 like other bit-set states.
                if (keys[15] || keys[4]) {
                    CursorController.handleKey(15);
                }
                if (keys[13] || keys[6]) {
                    CursorController.handleKey(13);
                }
                if (keys[12] || keys[2]) {
                    CursorController.handleKey(12);
                }
                if (keys[14] || keys[8]) {
                    CursorController.handleKey(14);
                }
                CursorController.update();
                level.update();
                Screen2.update();
                if (MessageWriter.active) {
                    MessageWriter.update();
                }
                Logger.tick();
                return;
            default:
                // Other states are bit sets selecting which subsystems update
                if ((state & 268435456) == 268435456 && level != null) {
                    level.update();
                }
                if ((67108864 & state) == 67108864) {
                    Screen2.update();
                }
                if ((4194304 & state) == 4194304) {
                    CursorController.update();
                }
                if ((Integer.MIN_VALUE & state) == Integer.MIN_VALUE) {
                    MenuScreen.update();
                }
                if ((524288 & state) == 524288 && MessageWriter.active) {
                    MessageWriter.update();
                }
                if ((2048 & state) == 2048) {
                    Logger.tick();
                }
                break;
        }
    }

    public final void paint(Graphics g) {
        switch (state) {
            // Shown after a second out-of-memory error; any key then quits through keyPressed.
            case 152:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, width, height);
                g.setColor(200, 0, 0);
                String[] lines = {"Not enough", "memory :((", "Press any", "key to quit..."};
                int lineHeight = g.getFont().getHeight();
                int y = 0;
                for (int i = 0; i < lines.length; i++) {
                    y += lineHeight;
                    g.drawString(lines[i], 0, y, 0);
                }
                return;
            case 158:
                // While a scene is being built, only the backdrop is drawn.
                Sprites.drawBackdrop(g);
                return;
            // Shown for state 162, with the same layout as 152.
            case 162:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, width, height);
                g.setColor(200, 0, 0);
                String[] lines2 = {"Cant get access", "to storage memory", "on this device, ", "sorry.", "Press any", "key to quit..."};
                int lineHeight2 = g.getFont().getHeight();
                int y2 = 0;
                for (int i2 = 0; i2 < lines2.length; i2++) {
                    y2 += lineHeight2;
                    g.drawString(lines2[i2], 0, y2, 0);
                }
                return;
            default:
                // Layers draw in a fixed back-to-front order. For -401866744 (0xE80C0008) the
                // level, the menu and any active message are drawn; bit 28 is clear, so update
                // leaves the level frozen.
                if ((state & 134217728) == 134217728) {
                    if (level == null) {
                        Sprites.drawBackdrop(g);
                    } else {
                        level.render(g);
                    }
                }
                // The boot states 65691–65693 carry only this drawing bit, so the loading screen
                // is all they show.
                if ((65536 & state) == 65536) {
                    Sprites.paintLoading(g);
                }
                if ((state & 33554432) == 33554432) {
                    Screen2.render(g);
                }
                if ((state & 2097152) == 2097152) {
                    CursorController.render(g);
                }
                if ((state & 1073741824) == 1073741824) {
                    MenuScreen.render(g);
                }
                if ((state & 32768) == 32768) {
                    Overlay.render(g);
                }
                if ((state & 262144) == 262144 && MessageWriter.active) {
                    MessageWriter.render(g);
                }
                if ((state & 4096) == 4096) {
                    Logger.paint(g);
                    return;
                }
                return;
        }
    }

    public static final void keyPressed(int key) {
        switch (state) {
            case 152:
            case 162:
                // Any non-negative key quits from either message screen.
                if (key >= 0) {
                    MenuScreen.quitGame();
                    return;
                }
                return;
            case 65693:
                // The first key after loading also enables screen-size checks before the main menu
                // opens.
                GameRegistry.sizeCheckOn = true;
                if (key >= 0) {
                    showMainMenu();
                    return;
                }
                return;
            case 511576065:
                if (MessageWriter.active) {
                    MessageWriter.handleKey(key);
                } else {
                    CursorController.moveCooldown = 0;
                    CursorController.handleKey(key);
                }
                switch (key) {
                    // In mode 1, key 17 opens state 268494951, which keeps updating the level but
                    // draws only the overlay and sends it keys. Otherwise the key cycles the rate
                    // 24 → 48 → 96 → 24 and leaves any other rate unchanged.
                    case 17:
                        if (sceneMode == 1) {
                            state = 268494951;
                            return;
                        }
                        switch (framesPerSecond) {
                            case 24:
                                setFps(48);
                                return;
                            case 48:
                                setFps(96);
                                return;
                            case 96:
                                setFps(24);
                                return;
                            default:
                                return;
                        }
                    case 18:
                        // Key 18 ends a mode-1 scene into menu state -134211476; in other modes it
                        // opens the pause menu -401866744.
                        if (sceneMode == 1) {
                            state = -134211476;
                            return;
                        } else {
                            state = -401866744;
                            if (MessageWriter.active) {
                                MessageWriter.handleKey(key);
                                return;
                            }
                            return;
                        }
                    default:
                        return;
                }
            default:
                // Only the first matching bit receives a key, tested in the order message, cursor,
                // menu, overlay; a message takes keys only while active.
                if ((state & 131072) == 131072 && MessageWriter.active) {
                    MessageWriter.handleKey(key);
                    return;
                }
                if ((1048576 & state) == 1048576) {
                    CursorController.moveCooldown = 0;
                    CursorController.handleKey(key);
                    return;
                }
                if ((state & 536870912) == 536870912) {
                    MenuScreen.handleKey(key);
                    return;
                }
                if ((state & 8192) == 8192) {
                    Overlay.handleKey(key);
                    return;
                }
                return;
        }
    }

    public static void setScene(int param, int mode) {
        // settings[5] is reset in memory only and nothing here saves it; the level is built on the
        // next update in case 158.
        settings[5] = -1;
        sceneParam = param;
        sceneMode = mode;
        state = 158;
    }

    /**
     * Returns false only for the listed play states, including 511576065 and 510658562; menus,
     * loading and every other state count as out of play.
     */
    public final boolean isOutOfPlay() {
        switch (state) {
            case -134215677:
            case -33552379:
            case -32765948:
            case 510658562:
            case 511576065:
                return false;
            default:
                return true;
        }
    }

    public final void onFocusGained() {
        paused = false;
    }

    public final void onFocusLost() {
        paused = true;
        // Losing the screen (Screen.pause) during a mode-0 scene moves to the pause menu
        // -401866744, so play waits there.
        if (state == 511576065 && sceneMode == 0) {
            state = -401866744;
        }
    }

    private static void loadSettings() {
        if (settings == null) {
            // fpsHistory is created alongside settings, so both arrays exist before the first
            // saveSettings.
            settings = new int[21];
            fpsHistory = new int[48];
            int pos = 0;
            byte[] data = RecordStorage.readRecord("params");
            if (data != null) {
                for (int i = 0; i < settings.length; i++) {
                    // Each value comes from four consecutive bytes, so the record covers 21 × 4 =
                    // 84 bytes in index order.
                    int n = GameRegistry.bytesToInt(data[pos], data[pos + 1], data[pos + 2], data[pos + 3]);
                    settings[i] = n;
                    pos += 4;
                }
                // settings[1] grows by one on each load from storage; it starts at 1 on first run.
                settings[1] = settings[1] + 1;
            } else {
                // First run seeds settings[2] from the clock, marks unset entries with -1 and
                // saves at once, so the record exists next time.
                settings[2] = GameRegistry.abs((int) System.currentTimeMillis());
                settings[5] = -1;
                settings[0] = 0;
                settings[3] = Integer.MAX_VALUE;
                settings[1] = 1;
                settings[6] = 1;
                settings[8] = -1;
                settings[10] = -1;
                settings[9] = -1;
                settings[7] = 0;
                settings[11] = -1;
                settings[12] = -1;
                settings[13] = -1;
                settings[14] = -1;
                settings[20] = -1;
                settings[19] = -1;
                saveSettings();
            }
            // Without this record, fpsHistory stays all zero.
            byte[] fpsData = RecordStorage.readRecord("fpsstatistics");
            if (fpsData != null) {
                int pos2 = 0;
                for (int i2 = 0; i2 < fpsHistory.length; i2++) {
                    int n2 = GameRegistry.bytesToInt(fpsData[pos2], fpsData[pos2 + 1], fpsData[pos2 + 2], fpsData[pos2 + 3]);
                    fpsHistory[i2] = n2;
                    pos2 += 4;
                }
            }
            // Fields 11–14 are filled from storageKey only while all four are -1, so once saved
            // they are kept on later loads.
            if (settings[11] == -1 && settings[12] == -1 && settings[13] == -1 && settings[14] == -1) {
                settings[11] = GameRegistry.parseImeiField(storageKey, 11);
                settings[12] = GameRegistry.parseImeiField(storageKey, 12);
                settings[13] = GameRegistry.parseImeiField(storageKey, 13);
                settings[14] = GameRegistry.parseImeiField(storageKey, 14);
                saveSettings();
            }
            // GameRegistry.currentIndex mirrors settings[8], which is -1 on first run.
            GameRegistry.currentIndex = settings[8];
        }
    }

    public static final void saveSettings() {
        // After dispose, settings is null and nothing is written.
        if (settings == null) {
            return;
        }
        // The layout mirrors loadSettings: four bytes per value in index order, with i2–i5 only
        // stepping the write position.
        byte[] data = new byte[settings.length * 4];
        int pos = 0;
        for (int i = 0; i < settings.length; i++) {
            byte[] buf = GameRegistry.intToBytes(settings[i]);
            int i2 = pos + 1;
            data[pos] = buf[0];
            int i3 = i2 + 1;
            data[i2] = buf[1];
            int i4 = i3 + 1;
            data[i3] = buf[2];
            int i5 = i4 + 1;
            data[i4] = buf[3];
            pos = i5;
        }
        // Both records are rewritten whole on every call, even when a single value changed.
        RecordStorage.writeRecord("params", data);
        byte[] fpsData = new byte[fpsHistory.length * 4];
        int pos2 = 0;
        for (int i6 = 0; i6 < fpsHistory.length; i6++) {
            byte[] buf2 = GameRegistry.intToBytes(fpsHistory[i6]);
            int i7 = pos2 + 1;
            fpsData[pos2] = buf2[0];
            int i8 = i7 + 1;
            fpsData[i7] = buf2[1];
            int i9 = i8 + 1;
            fpsData[i8] = buf2[2];
            int i10 = i9 + 1;
            fpsData[i9] = buf2[3];
            pos2 = i10;
        }
        RecordStorage.writeRecord("fpsstatistics", fpsData);
    }

    public final void dispose() {
        // Clearing settings means a later loadSettings rereads storage, and saveSettings does
        // nothing until then.
        MenuScreen.clearCache();
        Sprites.clear();
        Strings.releaseMetrics();
        level = null;
        settings = null;
        storageKey = null;
        pendingAction = null;
        licenseTag = null;
        System.gc();
    }

    public static MapUnit getActiveUnit() {
        if (level != null) {
            TileMap map = level.map;
            // currentSide indexes players; getOpponentUnit takes index 1 for side 0 and index 0
            // for any other side.
            return map.players[map.currentSide];
        }
        return null;
    }

    public static MapUnit getOpponentUnit() {
        if (level != null) {
            TileMap map = level.map;
            return map.players[map.currentSide == 0 ? 1 : 0];
        }
        return null;
    }

    public static final void onOutOfMemory() {
        // An out-of-memory error while already in low-memory mode shows screen 152. The first one
        // sets settings[7] to 1, saves it and goes to 151, which frees memory and reboots.
        if (settings[7] == 1) {
            saveSettings();
            state = 152;
            return;
        }
        settings[7] = 1;
        saveSettings();
        state = 151;
    }

    public static final void showMainMenu() {
        sceneMode = 2;
        state = 158;
    }

    public static final boolean isMapOpen(int bit) {
        // Map 0 is always open; map n needs bit n-1 of settings[0]. For example, with settings[0]
        // = 5 (binary 101) maps 1 and 3 are open and map 2 is not. Java masks the shift count to
        // five bits, so map 33 tests the same bit as map 1.
        if (bit == 0) {
            return true;
        }
        int mask = 0 | (1 << (bit - 1));
        if ((settings[0] & mask) == mask) {
            return true;
        }
        return false;
    }

    private static void checkScreenSize() {
        // Runs only after the first key past loading has enabled it, and only when a recorded
        // lastSize differs from currentSize; -1 means no size is recorded yet.
        if (!GameRegistry.sizeCheckOn) {
            return;
        }
        if (lastSize == -1 || lastSize == currentSize) {
            return;
        }
        // Cached images are dropped and the thread sleeps three seconds before text is reloaded
        // for the new size.
        Sprites.cacheImage = null;
        Sprites.cacheGraphics = null;
        System.gc();
        try {
            Thread.sleep(3000);
        } catch (Throwable th) {
        }
        Strings.loadLanguage(settings[10]);
        System.gc();
        if (level != null) {
            Viewport.setMap(level.map);
            level.map.screenRect.setBounds(0, 0, width, height);
        }
        Screen2.pendingRefresh = true;
        CommandQueue.resetZones();
        // Recording the new size makes this work run once per change.
        lastSize = currentSize;
        // A ground cache built for another size is freed and marked invalid.
        if (Sprites.cacheEnabled && Sprites.cacheSize != -1 && Sprites.cacheSize != currentSize) {
            Sprites.freeCache();
            Sprites.cacheValid = false;
        }
    }

    // Checks the checksum of the "MIDlet-1" property tail and that no "MIDlet-2" entry exists
    private static final boolean checkLicense() {
        boolean result = true;
        try {
            int[] keyChars = {77, 73, 68, 108, 101, 116, 45, 49};
            String keyName = "";
            String prop = null;
            for (int i = 0; i < keyChars.length; i++) {
                keyName = new StringBuffer().append(keyName).append((char) keyChars[i]).toString();
            }
            String value = GameMidlet.inst.getAppProperty(keyName);
            if (value != null) {
                // Only the last six characters of the property value are summed.
                String tail = value.substring(value.length() - 6, value.length());
                int sum = 0;
                for (int i2 = 0; i2 < tail.length(); i2++) {
                    sum += tail.charAt(i2);
                }
                result = sum == 607;
                // The sum is stored whether or not it matched, so getChecksum reports the computed
                // value.
                checksum = sum;
                // Raising the last character code by one builds the next entry's name from the
                // same array.
                keyChars[7] = keyChars[7] + 1;
                String name2 = "";
                for (int i3 = 0; i3 < keyChars.length; i3++) {
                    name2 = new StringBuffer().append(name2).append((char) keyChars[i3]).toString();
                }
                String alt = GameMidlet.inst.getAppProperty(name2);
                if (alt != null) {
                    result = false;
                }
            } else {
                result = false;
            }
        } catch (Exception e) {
        }
        return result;
    }

    // The only checksum the code defines: the property tail sum that checkLicense tests.
    public static final int getChecksum() {
        return checksum;
    }

    private static void updateDayParity() {
        long time = System.currentTimeMillis();
        // Whole days since the epoch are halved, then taken mod 2: days 0–1 give 0, days 2–3 give
        // 1 and days 4–5 give 0 again.
        dayParity = (int) ((time / 86400000) / 2) % 2;
    }

    public static final boolean verifyKey(String licenseText) {
        // The four parsed parts stay in settings even when the check fails, but they are written
        // to storage here only on success.
        settings[15] = GameRegistry.parseKeyPart(licenseText, 15);
        settings[16] = GameRegistry.parseKeyPart(licenseText, 16);
        settings[17] = GameRegistry.parseKeyPart(licenseText, 17);
        settings[18] = GameRegistry.parseKeyPart(licenseText, 18);
        // A key matches when parts 15 and 16 equal the stored fields 11 and 12; parts 17 and 18
        // are kept but not compared.
        if (settings[15] == settings[11] && settings[16] == settings[12]) {
            RecordStorage.saveEncoded("localKey", licenseText);
            saveSettings();
            return true;
        }
        return false;
    }
}
