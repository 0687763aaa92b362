/*
 * Runs as tick, frame and input callbacks from ClientSession: onTick drives the login panel until
 * login succeeds, then reads packets, sends typed lines and handles the tab panels, while onFrame
 * draws whichever screen is current. Packets handled in onOtherPacket overwrite the player, NPC,
 * inventory, stats and fatigue fields that the map drawing, findTarget and the static getters
 * read. The synchronized interact, useItem and showMessage share the client's lock with onTick and
 * onFrame. The static getters read the same fields without that lock.
 */
import java.awt.Graphics;

/**
 * The program: the login screen, the game screen with its map, messages, social lists, settings
 * and automation panel, and the packets that fill them. Started as an application through main,
 * or as an applet.
 */
public class mudclient extends ClientSession {

    /**
     * Static, so shared by every instance; startAutomation sets it, stopAutomation clears it, and
     * the Start/Stop label follows it.
     */
    static boolean running;
    static boolean started;
    /**
     * Shown under the Start button; null shows an empty label, and startAutomation resets it to
     * null.
     */
    static String stopReason;
    Runnable loader;
    /**
     * An NPC type set through the Target button and matched against npcType by findTarget.
     */
    int targetId;
    /**
     * Both are cleared by startAutomation; restHandled is cleared again on each fatigue packet
     * (195), and healHandled on each stats packet (194).
     */
    boolean restHandled;
    boolean healHandled;
    /**
     * 1 while automation runs, 0 after stopAutomation or handleInterrupt; read through
     * getRunState.
     */
    int runState;
    /**
     * Changed through the Fatigue button from the input line, with no range check.
     */
    int fatigueLimit = 95;
    boolean eatingEnabled = true;
    ConnectionWatchdog watchdog;

    Renderer renderer;
    Scene scene;
    TileMap tileMap;
    PolyModel[] objectModels;
    byte[] soundData;
    AudioStream audio;

    // Player, NPCs, inventory, stats and fatigue, as the server last sent them.
    int playerX;
    int playerY;
    /**
     * -1 until the first position packet (191) arrives; the map drawing and map clicks are skipped
     * while it is negative.
     */
    int plane = -1;
    boolean busy;
    /**
     * World tile of the loaded map's corner, one 48-tile region below and left of the player's
     * region; map, path and wall coordinates are relative to it.
     */
    int regionX;
    int regionY;
    int npcCount;
    /**
     * Parallel arrays: slot i of each describes the same NPC, and only the first npcCount slots
     * are current.
     */
    int[] npcIndex = new int[250];
    int[] npcType = new int[250];
    int[] npcX = new int[250];
    int[] npcY = new int[250];
    int inventoryCount;
    /**
     * Parallel like the NPC arrays; only the first inventoryCount slots are current.
     */
    int[] inventoryId = new int[30];
    int[] inventoryAmount = new int[30];
    int[] currentStats = new int[18];
    int[] maxStats = new int[18];
    int fatigue;
    int[] pathX = new int[9216];
    int[] pathY = new int[9216];

    boolean loggedIn;
    Widget loginPanel;
    /**
     * Each int field from here on is an id returned by the Widget call that created the element,
     * used later to address it.
     */
    int loginLine1;
    int loginLine2;
    int userField;
    int passField;
    int loginButton;

    Widget gamePanel;
    int messageList;
    int inputLine;
    /**
     * Social, Settings, Auto and Logout hit areas; the last logs out instead of switching tab.
     */
    int[] tabButtons = new int[4];
    /**
     * Ids shown for tabs 0 to 2; showTab hides the ids of every other tab.
     */
    int[][] tabWidgets = new int[3][];
    int socialList;
    int addFriendButton;
    int addIgnoreButton;
    int removeButton;
    int messageButton;
    int settingsList;
    int delayList;
    int eatDelayList;
    int eatingLabel;
    int eatingButton;
    int targetLabel;
    int targetButton;
    int fatigueLabel;
    int fatigueButton;
    int startLabel;
    int startButton;
    int reasonLabel;

    public mudclient() {
        loader = () -> {
            // The frame is 512 by 344, the same size as the Renderer built in onLoad.
            startLoader(512, 344, "Client", false);
            // Tab moves between the login fields, so AWT must not take it for focus traversal.
            frame.setFocusTraversalKeysEnabled(false);
        };
    }

    /**
     * The first argument replaces host and the second port; a port that does not parse makes main
     * throw NumberFormatException.
     */
    public static void main(String[] args) {
        mudclient client = new mudclient();
        if (args.length > 0) {
            client.host = args[0];
        }
        if (args.length > 1) {
            client.port = Integer.parseInt(args[1]);
        }
        new DelayedStartThread(client);
    }

    /**
     * Builds the renderer, scene, map and one model per object type, then loads the land, map and
     * sound archives before any panel exists. onTick, onFrame and onMouseClick test loginPanel for
     * null, so they do nothing until this finishes.
     */
    protected void onLoad() {
        renderer = new Renderer(512, 344);
        scene = new Scene();
        tileMap = new TileMap(scene, renderer);
        objectModels = new PolyModel[TileTable.objectType.length];
        for (int i = 0; i < objectModels.length; i++) {
            objectModels[i] = new PolyModel(1, 1, true, true, false, false, true);
        }
        tileMap.primaryData = loadResource("data/land", "land", 20);
        tileMap.auxData = loadResource("data/map", "map", 50);
        soundData = loadResource("data/sounds", "sounds", 80);
        audio = new AudioStream();
        createLoginPanel();
        createGamePanel();
    }

    private void createLoginPanel() {
        loginPanel = new Widget(renderer, 10);
        loginLine1 = loginPanel.addLabel(256, 110, "", 4, true);
        loginLine2 = loginPanel.addLabel(256, 130, "", 4, true);
        loginPanel.addLabel(256, 165, "Username", 1, true);
        userField = loginPanel.addCenteredTextField(256, 185, 200, 20, 2, 20, false, true);
        loginPanel.addLabel(256, 215, "Password", 1, true);
        passField = loginPanel.addCenteredTextField(256, 235, 200, 20, 2, 20, true, true);
        // The Login label is placed on the hit area, so it is drawn over it.
        loginButton = loginPanel.addHitArea(256, 275, 120, 24);
        loginPanel.addLabel(256, 275, "Login", 4, true);
        loginPanel.setFocus(userField);
    }

    private void createGamePanel() {
        gamePanel = new Widget(renderer, 60);
        messageList = gamePanel.addList(4, 287, 504, 42, 0, 50, true);
        inputLine = gamePanel.addLabel(256, 335, "", 1, true);
        String[] tabs = {"Social", "Settings", "Auto", "Logout"};
        int[] tabX = {316, 378, 436, 486};
        for (int i = 0; i < 4; i++) {
            gamePanel.addLabel(tabX[i], 10, tabs[i], 1, true);
            tabButtons[i] = gamePanel.addHitArea(tabX[i], 10, 52, 18);
        }
        // Friends fill rows 0 to friendCount-1 and ignores follow them; handleSocialPanel relies
        // on that split.
        socialList = gamePanel.addSelectList(292, 24, 216, 180, 0, 250, true);
        addFriendButton = addButton(345, 220, "Add friend");
        addIgnoreButton = addButton(455, 220, "Add ignore");
        removeButton = addButton(345, 245, "Remove");
        messageButton = addButton(455, 245, "Message");
        // Each button adds its hit area and then its label, whose id is one higher, so both are
        // listed to be shown and hidden together.
        tabWidgets[0] = new int[] {socialList, addFriendButton, addFriendButton + 1, addIgnoreButton, addIgnoreButton + 1,
            removeButton, removeButton + 1, messageButton, messageButton + 1};
        settingsList = gamePanel.addSelectList(292, 24, 216, 80, 1, 4, true);
        tabWidgets[1] = new int[] {settingsList};
        delayList = gamePanel.addSelectList(292, 24, 100, 64, 0, 4, true);
        gamePanel.setItem(delayList, 0, StringTable.instance.get(1965));
        gamePanel.setItem(delayList, 1, StringTable.instance.get(1959));
        gamePanel.setItem(delayList, 2, StringTable.instance.get(3659));
        gamePanel.setItem(delayList, 3, StringTable.instance.get(3665));
        // Row 1 of each list is the default; getDelaySetting and getEatDelaySetting return the
        // selected row's text.
        gamePanel.selected[delayList] = 1;
        eatDelayList = gamePanel.addSelectList(400, 24, 100, 64, 0, 3, true);
        gamePanel.setItem(eatDelayList, 0, StringTable.instance.get(1959));
        gamePanel.setItem(eatDelayList, 1, StringTable.instance.get(3665));
        gamePanel.setItem(eatDelayList, 2, StringTable.instance.get(3731));
        gamePanel.selected[eatDelayList] = 1;
        eatingButton = addButton(400, 105, "");
        // addButton adds the label straight after the hit area, so its id is one more;
        // handleAutomationPanel rewrites these labels every tick.
        eatingLabel = eatingButton + 1;
        targetButton = addButton(400, 130, "");
        targetLabel = targetButton + 1;
        fatigueButton = addButton(400, 155, "");
        fatigueLabel = fatigueButton + 1;
        startButton = addButton(400, 180, "");
        startLabel = startButton + 1;
        reasonLabel = gamePanel.addLabel(400, 205, "", 1, true);
        tabWidgets[2] = new int[] {delayList, eatDelayList, eatingButton, eatingLabel, targetButton, targetLabel,
            fatigueButton, fatigueLabel, startButton, startLabel, reasonLabel};
        // Starts on the Social tab with the other two hidden.
        showTab(0);
    }

    /**
     * A hit area with its label right after it; returns the hit area.
     */
    private int addButton(int x, int y, String label) {
        int button = gamePanel.addHitArea(x, y, 104, 20);
        gamePanel.addLabel(x, y, label, 1, true);
        return button;
    }

    /**
     * Tab 3 owns no widgets; onTick only passes 0 to 2.
     */
    private void showTab(int tab) {
        for (int i = 0; i < tabWidgets.length; i++) {
            for (int id : tabWidgets[i]) {
                if (i == tab) {
                    gamePanel.show(id);
                } else {
                    gamePanel.hide(id);
                }
            }
        }
    }

    protected synchronized void onTick() {
        if (loginPanel == null) {
            return;
        }
        if (!loggedIn) {
            loginPanel.updateMouse(mouseX, mouseY, 0, button);
            // The non-short-circuit | consumes all three clicks in the same tick, so a click on
            // either field or the button triggers login once.
            if (loginPanel.consumeClick(userField) | loginPanel.consumeClick(passField) | loginPanel.consumeClick(loginButton)) {
                login(loginPanel.getText(userField), loginPanel.getText(passField), false);
            }
            return;
        }
        readPackets();
        // readPackets can end in onDisconnect, which clears loggedIn, so the tick stops before
        // touching the game panel.
        if (!loggedIn) {
            return;
        }
        gamePanel.updateMouse(mouseX, mouseY, 0, button);
        if (submittedBuffer.length() > 0) {
            // Lines starting with :: go out as commands without the prefix, e.g. "::home" sends
            // "home".
            if (submittedBuffer.startsWith("::")) {
                sendCommand(submittedBuffer.substring(2));
            } else {
                byte[] line = submittedBuffer.getBytes();
                sendChatMessage(line, line.length);
            }
            clearInput();
        }
        for (int i = 0; i < 3; i++) {
            if (gamePanel.consumeClick(tabButtons[i])) {
                showTab(i);
            }
        }
        if (gamePanel.consumeClick(tabButtons[3])) {
            logout();
            return;
        }
        handleSocialPanel();
        handleSettingsPanel();
        handleAutomationPanel();
    }

    private void clearInput() {
        typedText = "";
        submittedText = "";
        typedBuffer = "";
        submittedBuffer = "";
    }

    private void handleSocialPanel() {
        // Read before any click is handled, so Remove and Message act on the row selected at the
        // start of this tick.
        int entry = gamePanel.selected[socialList];
        if (gamePanel.consumeClick(addFriendButton)) {
            addFriend(typedText);
            clearInput();
        }
        if (gamePanel.consumeClick(addIgnoreButton)) {
            addIgnore(typedText);
            clearInput();
        }
        if (gamePanel.consumeClick(removeButton)) {
            // Rows below friendCount are friends and the next ignoreCount rows ignores; e.g. with
            // 3 friends, row 4 removes ignoreNames[1].
            if (entry >= 0 && entry < friendCount) {
                removeFriend(friendNames[entry]);
            } else if (entry >= friendCount && entry < friendCount + ignoreCount) {
                removeIgnore(ignoreNames[entry - friendCount]);
            }
        }
        if (gamePanel.consumeClick(messageButton) && entry >= 0 && entry < friendCount) {
            byte[] message = typedBuffer.getBytes();
            sendPrivateMessage(friendNames[entry], message, message.length);
            clearInput();
        }
        // Rebuilt every tick from the friend and ignore arrays, whose base-37 names are decoded
        // for display.
        gamePanel.clearItems(socialList);
        for (int i = 0; i < friendCount; i++) {
            gamePanel.setItem(socialList, i, ArchiveReader.decodeName(friendNames[i]) + " (" + friendWorlds[i] + ")");
        }
        for (int i = 0; i < ignoreCount; i++) {
            gamePanel.setItem(socialList, friendCount + i, ArchiveReader.decodeName(ignoreNames[i]));
        }
    }

    private void handleSettingsPanel() {
        // Each setting is a 0 or 1 toggle: a click flips only the selected row, e.g. brightness 0
        // becomes 1, and all four values are sent together before the fields change.
        int[] values = {brightness, musicVolume, soundVolume, chatEffects};
        if (gamePanel.consumeClick(settingsList)) {
            int clicked = gamePanel.selected[settingsList];
            values[clicked] = 1 - values[clicked];
            sendSettings(values[0], values[1], values[2], values[3]);
            brightness = values[0];
            musicVolume = values[1];
            soundVolume = values[2];
            chatEffects = values[3];
        }
        String[] names = {"Brightness", "Music", "Sound", "Chat effects"};
        for (int i = 0; i < 4; i++) {
            gamePanel.setItem(settingsList, i, names[i] + ": " + values[i]);
        }
    }

    private void handleAutomationPanel() {
        if (gamePanel.consumeClick(eatingButton)) {
            eatingEnabled = !eatingEnabled;
        }
        if (gamePanel.consumeClick(targetButton)) {
            // targetId and fatigueLimit stay unchanged when the input line does not parse.
            targetId = parseInput(targetId);
        }
        if (gamePanel.consumeClick(fatigueButton)) {
            fatigueLimit = parseInput(fatigueLimit);
        }
        if (gamePanel.consumeClick(startButton)) {
            if (running) {
                stopAutomation();
            } else {
                startAutomation();
            }
        }
        gamePanel.setText(eatingLabel, eatingEnabled ? "Eating: on" : "Eating: off");
        gamePanel.setText(targetLabel, "Target NPC: " + targetId);
        gamePanel.setText(fatigueLabel, "Fatigue limit: " + fatigueLimit);
        gamePanel.setText(startLabel, running ? "Stop" : "Start");
        gamePanel.setText(reasonLabel, stopReason == null ? "" : stopReason);
    }

    /**
     * The input line's number, or the old value when it does not parse.
     */
    private int parseInput(int old) {
        // The input is cleared only when it parses, so unparseable text stays in the line.
        try {
            old = Integer.parseInt(typedText.trim());
            clearInput();
        } catch (NumberFormatException ignored) {
        }
        return old;
    }

    /**
     * Clears the stop reason and both handled flags, then creates a fresh watchdog for this run.
     */
    void startAutomation() {
        running = true;
        runState = 1;
        stopReason = null;
        restHandled = false;
        healHandled = false;
        watchdog = new ConnectionWatchdog(this);
    }

    void stopAutomation() {
        running = false;
        runState = 0;
        // onStop calls this even if automation never started, when watchdog is still null.
        if (watchdog != null) {
            watchdog.interrupt();
        }
    }

    /**
     * Draws into the renderer's buffer first, then copies it to the component; getGraphics is null
     * while the component is not displayable, and the copy is then skipped.
     */
    protected synchronized void onFrame() {
        if (loginPanel == null) {
            return;
        }
        if (loggedIn) {
            drawGameScreen();
        } else {
            renderer.clear();
            loginPanel.drawAll();
        }
        Graphics graphics = getGraphics();
        if (graphics != null) {
            renderer.draw(graphics, 0, 0);
            graphics.dispose();
        }
    }

    /**
     * The map covers the left 285 by 285 pixels at 3 pixels per tile, and the player is a 3 by 3
     * white square at his offset from the region corner; e.g. playerX 100 with regionX 48 draws at
     * x 156.
     */
    private void drawGameScreen() {
        renderer.clear();
        if (plane >= 0) {
            renderer.drawSprite(0, 0, tileMap.viewRange - 1);
            renderer.fillRect((playerX - regionX) * 3, (playerY - regionY) * 3, 3, 3, 0xffffff);
        }
        renderer.drawVLine(287, 0, 285, 0x808080);
        renderer.drawHLine(0, 285, 512, 0x808080);
        gamePanel.setText(inputLine, typedBuffer + "*");
        gamePanel.drawAll();
    }

    protected void onKey(int key) {
        if (loginPanel != null && !loggedIn) {
            loginPanel.handleKey(key);
        }
    }

    /**
     * Clicks inside the 285 by 285 map become walk targets at 3 pixels per tile, e.g. x 150 gives
     * tile 50 from the region corner; other clicks go to the game panel.
     */
    protected void onMouseClick(int button, int x, int y) {
        if (loginPanel == null) {
            return;
        }
        if (!loggedIn) {
            loginPanel.updateMouse(x, y, 1, 1);
        } else if (x < 285 && y < 285 && plane >= 0) {
            walkTo(x / 3, y / 3);
        } else {
            gamePanel.updateMouse(x, y, 1, 1);
        }
    }

    /**
     * Finds a path over the loaded region to the tile and sends it as packet 187, first step
     * first; sends nothing when there is none.
     */
    void walkTo(int tileX, int tileY) {
        int count = tileMap.findPath(playerX - regionX, playerY - regionY, tileX, tileY, tileX, tileY, pathX, pathY, false);
        if (count == -1) {
            return;
        }
        connection.startPacket(187);
        connection.writeByte(count);
        for (int i = count - 1; i >= 0; i--) {
            // Steps go out in world tiles, converted back by adding the region corner.
            connection.writeShort(pathX[i] + regionX);
            connection.writeShort(pathY[i] + regionY);
        }
        connection.endPacket();
    }

    protected void showMessage(String line1, String line2) {
        loginPanel.setText(loginLine1, line1);
        loginPanel.setText(loginLine2, line2);
        // Calls onFrame directly so the text appears without waiting for the next frame.
        onFrame();
    }

    protected void onLoggedIn() {
        loggedIn = true;
        lastPing = System.currentTimeMillis();
        // Hides the map until the first position packet of this session arrives.
        plane = -1;
        clearInput();
        gamePanel.clearItems(messageList);
    }

    protected void showLoginScreen() {
        loggedIn = false;
        if (connection != null) {
            connection.close();
        }
        showMessage("", "");
    }

    protected void onDisconnect() {
        showLoginScreen();
    }

    protected synchronized void onGameMessage(String message) {
        gamePanel.addItem(messageList, message, true);
    }

    /**
     * Every case skips byte 0 of data, so fields start at index 1.
     */
    protected void onOtherPacket(int opcode, int size, byte[] data) {
        if (opcode == 191) {
            int x = ArchiveReader.readUnsignedShort(data, 1);
            int y = ArchiveReader.readUnsignedShort(data, 3);
            int newPlane = data[5] & 0xff;
            // Positions group into 48-tile regions offset by 24; e.g. x 70 gives (70+24)/48 = 1,
            // so regionX becomes 0. The map is rebuilt only when the region or plane changes.
            if ((x + 24) / 48 != (playerX + 24) / 48 || (y + 24) / 48 != (playerY + 24) / 48 || newPlane != plane) {
                tileMap.refreshTileAt(x, y, newPlane);
                tileMap.buildOverlayObjects(objectModels);
                regionX = ((x + 24) / 48 - 1) * 48;
                regionY = ((y + 24) / 48 - 1) * 48;
            }
            playerX = x;
            playerY = y;
            plane = newPlane;
            busy = data[6] != 0;
        } else if (opcode == 192) {
            // Each NPC takes 8 bytes: index, type, x and y as unsigned shorts.
            npcCount = data[1] & 0xff;
            for (int i = 0; i < npcCount; i++) {
                npcIndex[i] = ArchiveReader.readUnsignedShort(data, 2 + i * 8);
                npcType[i] = ArchiveReader.readUnsignedShort(data, 4 + i * 8);
                npcX[i] = ArchiveReader.readUnsignedShort(data, 6 + i * 8);
                npcY[i] = ArchiveReader.readUnsignedShort(data, 8 + i * 8);
            }
        } else if (opcode == 193) {
            // Each item takes 6 bytes: an unsigned short id and a signed 4-byte amount.
            inventoryCount = data[1] & 0xff;
            for (int i = 0; i < inventoryCount; i++) {
                inventoryId[i] = ArchiveReader.readUnsignedShort(data, 2 + i * 6);
                inventoryAmount[i] = ArchiveReader.readInt(data, 4 + i * 6);
            }
        } else if (opcode == 194) {
            int count = data[1] & 0xff;
            for (int i = 0; i < count; i++) {
                currentStats[i] = data[2 + i * 2] & 0xff;
                maxStats[i] = data[3 + i * 2] & 0xff;
            }
            // Cleared on every stats update, as restHandled is on every fatigue update.
            healHandled = false;
        } else if (opcode == 195) {
            fatigue = ArchiveReader.readUnsignedShort(data, 1);
            restHandled = false;
        } else if (opcode == 196) {
            // World position is made relative to the region corner; byte 5 zero means a wall
            // facing dir, nonzero an object, and byte 9 says whether it was added or removed.
            int x = ArchiveReader.readUnsignedShort(data, 1) - regionX;
            int y = ArchiveReader.readUnsignedShort(data, 3) - regionY;
            int dir = data[6] & 0xff;
            int id = ArchiveReader.readUnsignedShort(data, 7);
            boolean added = data[9] != 0;
            if (data[5] == 0 && added) {
                tileMap.setWallFlags(x, y, dir, id);
            } else if (data[5] == 0) {
                tileMap.clearWallFlags(x, y, dir, id);
            } else if (added) {
                tileMap.setObjectFlags(x, y, id);
            } else {
                tileMap.clearObjectFlags(x, y, id);
            }
        } else if (opcode == 197 && soundData != null) {
            // The rest of the packet is an entry name in the sound archive, decoded with the
            // platform's default charset; an unknown name gives null and nothing plays.
            byte[] entry = ArchiveReader.readEntry(new String(data, 1, size - 1), 0, soundData);
            if (entry != null) {
                audio.setBuffer(entry, 0, entry.length);
            }
        }
    }

    protected void onStop() {
        stopAutomation();
        if (audio != null) {
            audio.stop();
        }
    }

    /**
     * The slot of the NPC of that type nearest the player, or -1 if there is none.
     */
    int findTarget(int type) {
        int found = -1;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < npcCount; i++) {
            int dx = npcX[i] - playerX;
            int dy = npcY[i] - playerY;
            if (npcType[i] == type && dx * dx + dy * dy < best) {
                best = dx * dx + dy * dy;
                found = i;
            }
        }
        return found;
    }

    boolean isBusy() {
        return busy;
    }

    synchronized void interact(int slot) {
        // Sends the NPC's server index from packet 192; slot is a position in those arrays, such
        // as findTarget returns.
        connection.startPacket(190);
        connection.writeShort(npcIndex[slot]);
        connection.endPacket();
    }

    /**
     * An interrupt comes from stopping the automation, so the watchdog's loop ends.
     */
    void handleInterrupt() {
        runState = 0;
    }

    int getFatigue() {
        return fatigue;
    }

    /**
     * Uses the first inventory slot that holds the item; nothing if none does.
     */
    synchronized void useItem(int id) {
        for (int i = 0; i < inventoryCount; i++) {
            if (inventoryId[i] == id) {
                connection.startPacket(189);
                // The inventory slot, not the item id, identifies the item to the server.
                connection.writeByte(i);
                connection.endPacket();
                return;
            }
        }
    }

    synchronized void showMessage(String message) {
        onGameMessage(message);
    }

    void log(String message) {
        System.out.println(message);
    }

    /**
     * These static getters take the client explicitly and read its fields without taking its lock.
     */
    static int getRunState(mudclient client) {
        return client.runState;
    }

    static String getDelaySetting(mudclient client) {
        // Returns the selected row's text rather than its index; by default that is row 1, string
        // 1959.
        return client.gamePanel.items[client.delayList][client.gamePanel.selected[client.delayList]];
    }

    static String getEatDelaySetting(mudclient client) {
        return client.gamePanel.items[client.eatDelayList][client.gamePanel.selected[client.eatDelayList]];
    }

    static int getFatigueLimit(mudclient client) {
        return client.fatigueLimit;
    }

    static boolean isEatingEnabled(mudclient client) {
        return client.eatingEnabled;
    }

    /**
     * Sums every slot holding the id, since one id may fill several slots; 0 when none does.
     */
    static int countItem(mudclient client, int id) {
        int total = 0;
        for (int i = 0; i < client.inventoryCount; i++) {
            if (client.inventoryId[i] == id) {
                total += client.inventoryAmount[i];
            }
        }
        return total;
    }

    static int[] getMaxStats(mudclient client) {
        // Returns the live array, which the next stats packet overwrites in place.
        return client.maxStats;
    }

    static int[] getCurrentStats(mudclient client) {
        return client.currentStats;
    }
}
