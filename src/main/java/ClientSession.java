/*
 * Runs a client's session with a game server. login opens a socket and sends one byte taken from
 * the name hash. It reads a 64-bit server seed and RSA-encrypts a block holding four seeds and the
 * formatted credentials. It then passes the same seeds to the stream's initModels and maps the
 * reply code to a login hook or a message. After login, readPackets is polled: it sends a
 * keep-alive after five quiet seconds and hands at most one incoming packet to handlePacket, which
 * updates the friend, ignore, settings and message-id fields. The send methods write on the same
 * connection, and the protected hooks let a subclass draw screens and react.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.io.IOException;
import java.math.BigInteger;

public class ClientSession extends LoaderApplet {

    /**
     * Sent as a 4-byte int in the login packet, right after the reconnect flag byte.
     */
    public static int protocolVersion = 1;
    /**
     * Copied onto each new PacketStream in login before the first packet is written.
     */
    public static int revision = 0;

    //*** Connection fields
    public String host;
    public int port;
    String username;
    String password;
    /**
     * Replaced by a new stream on every login attempt; readPackets and the send methods use it
     * without a null check, so a login must have run first.
     */
    public PacketStream connection;
    /**
     * Holds one packet per readPacket call, with the opcode byte at index 0 and the payload after
     * it.
     */
    byte[] inBuffer;
    /**
     * Automatic retries left after an exception in login; reconnect sets it to 10, and replies 0,
     * 1 and 25 reset it to 0.
     */
    int retries;
    /**
     * Time in milliseconds of the last received data or sent ping; readPackets compares it with
     * now to decide when to send a keep-alive.
     */
    long lastPing;

    //*** Social fields
    public int friendCount;
    /**
     * Parallel with friendWorlds; only the first friendCount entries count, and sortFriends swaps
     * both arrays together so each name keeps its world.
     */
    public long[] friendNames;
    /**
     * Zero is the value handlePacket treats as offline when it builds status messages; sortFriends
     * orders entries by this value, highest first.
     */
    public int[] friendWorlds;
    public int ignoreCount;
    /**
     * The first ignoreCount entries hold name hashes.
     */
    public long[] ignoreNames;
    /**
     * These four are filled from opcode 50 as signed bytes, so a wire value above 127 is stored as
     * a negative number.
     */
    public int brightness;
    public int musicVolume;
    public int soundVolume;
    public int chatEffects;

    //*** Login handshake
    private static BigInteger rsaExponent;
    private static BigInteger rsaModulus;
    /**
     * The 64-bit seed from the last handshake; a value of zero stops the login there.
     */
    public long sessionId;
    /**
     * While positive, login shows a message, waits two seconds and returns without connecting;
     * reply 14 sets it to 1500.
     */
    public int loginDelay;
    /**
     * Set to 1 after reply 25 and to 0 after reply 0; other replies leave it unchanged.
     */
    public int memberStatus;

    //*** Message dedup
    private final int recentLimit = 100;
    /**
     * Ring of private-message ids used to drop repeats: recentIndex is the next slot to overwrite
     * and recentCount the number of filled slots, capped at recentLimit.
     */
    private int[] recentMessageHashes;
    private int recentIndex;
    private int recentCount;

    static {
        // Both RSA values are parsed once, at class load, as decimal strings; if either is not a
        // valid number the class fails to initialize.
        rsaExponent = new BigInteger(StringTable.instance.get(1974));
        rsaModulus = new BigInteger(StringTable.instance.get(2052));
    }

    /**
     * Returns on every path after showing a message or calling a hook, so callers never see an
     * exception. Any exception in the main block, including socket I/O, is caught at the end and
     * may lead to a recursive retry.
     */
    protected final void login(String username, String password, boolean reconnect) {
        if (loginDelay > 0) {
            showMessage(StringTable.instance.get(8944), StringTable.instance.get(9303));
            try {
                Thread.sleep(2000L);
            } catch (Exception e) {
            }
            showMessage(StringTable.instance.get(9324), StringTable.instance.get(9361));
            return;
        }
        try {
            this.username = username;
            // Both name and password go through formatName with 20 before use; a name that is
            // blank after trimming stops the attempt before any socket is opened.
            String formattedUser = ArchiveReader.formatName(username, 20);
            this.password = password;
            String formattedPass = ArchiveReader.formatName(password, 20);
            if (formattedUser.trim().length() == 0) {
                showMessage(StringTable.instance.get(9384), StringTable.instance.get(9415));
                return;
            }
            if (reconnect) {
                // A reconnect draws its box straight onto the applet's graphics instead of going
                // through the showMessage hook.
                drawMessageBox(StringTable.instance.get(9449), StringTable.instance.get(9481));
            } else {
                showMessage(StringTable.instance.get(8944), StringTable.instance.get(9303));
            }
            connection = new PacketStream(openSocket(host, port), this);
            connection.revision = revision;
            long nameHash = ArchiveReader.hashName(formattedUser);
            connection.startPacket(32);
            // The first packet carries only 5 bits of the name hash, bits 16 to 20; a hash of
            // 0x1F0000 sends 31.
            connection.writeByte((int) (nameHash >> 16 & 31L));
            connection.endAndFlush();
            long serverSeed = connection.readLong();
            sessionId = serverSeed;
            if (serverSeed == 0L) {
                showMessage(StringTable.instance.get(9508), StringTable.instance.get(9530));
                return;
            }
            System.out.println(StringTable.instance.get(9561) + serverSeed);
            // Becomes 1 only when the applet is ready and a named parameter equals a set string;
            // any exception, such as a null from getParameter, leaves it 0.
            int hasFlag = 0;
            try {
                if (isReady() && getParameter(StringTable.instance.get(9580)).equals(StringTable.instance.get(9588))) {
                    hasFlag = 1;
                }
            } catch (Exception e) {
            }
            // Two client random ints in 0..99999998 plus the two server halves make the four
            // seeds. After the flush the same array seeds both key streams through initModels.
            int[] seeds = new int[4];
            seeds[0] = (int) (Math.random() * 99999999.0);
            seeds[1] = (int) (Math.random() * 99999999.0);
            seeds[2] = (int) (serverSeed >> 32);
            seeds[3] = (int) serverSeed;
            // The block is built as a 10 marker byte, five 4-byte ints and the two strings, each
            // ended by a newline byte. encryptRsa then rewrites the buffer from position 0 as a
            // length byte plus the ciphertext, and that is what the login packet copies.
            PacketBuffer loginBlock = new PacketBuffer(new byte[500]);
            loginBlock.position = 0;
            loginBlock.putByte(10);
            loginBlock.putInt(seeds[0]);
            loginBlock.putInt(seeds[1]);
            loginBlock.putInt(seeds[2]);
            loginBlock.putInt(seeds[3]);
            loginBlock.putInt(getKeyHash());
            loginBlock.putString(formattedUser);
            loginBlock.putString(formattedPass);
            loginBlock.encryptRsa(rsaExponent, rsaModulus);
            // Login packet: reconnect flag byte, protocol version int, hasFlag byte, then the
            // encrypted block. initModels runs only after this flush, so the packet goes out
            // before the stream is seeded.
            connection.startPacket(0);
            if (reconnect) {
                connection.writeByte(1);
            } else {
                connection.writeByte(0);
            }
            connection.writeInt(protocolVersion);
            connection.writeByte(hasFlag);
            connection.writeBytes(loginBlock.data, 0, loginBlock.position);
            connection.endAndFlush();
            connection.initModels(seeds);
            // Replies 25 and 0 both succeed and differ only in memberStatus; reply 1 calls
            // onRetry. During a reconnect, any other code returns to the login screen with no
            // message.
            int response = connection.readByte();
            System.out.println(StringTable.instance.get(9590) + response);
            if (response == 25) {
                memberStatus = 1;
                retries = 0;
                onLoggedIn();
                return;
            }
            if (response == 0) {
                memberStatus = 0;
                retries = 0;
                onLoggedIn();
                return;
            }
            if (response == 1) {
                retries = 0;
                onRetry();
                return;
            }
            if (reconnect) {
                showLoginScreen();
                return;
            }
            if (response == -1) {
                showMessage(StringTable.instance.get(9606), StringTable.instance.get(9629));
                return;
            }
            if (response == 3) {
                showMessage(StringTable.instance.get(9646), StringTable.instance.get(9676));
                return;
            }
            if (response == 4) {
                showMessage(StringTable.instance.get(9711), StringTable.instance.get(9747));
                return;
            }
            if (response == 5) {
                showMessage(StringTable.instance.get(9774), StringTable.instance.get(9803));
                return;
            }
            if (response == 6) {
                showMessage(StringTable.instance.get(9827), StringTable.instance.get(9865));
                return;
            }
            if (response == 7) {
                showMessage(StringTable.instance.get(9899), StringTable.instance.get(9924));
                return;
            }
            if (response == 8) {
                showMessage(StringTable.instance.get(9606), StringTable.instance.get(9954));
                return;
            }
            if (response == 9) {
                showMessage(StringTable.instance.get(9606), StringTable.instance.get(9978));
                return;
            }
            if (response == 10) {
                showMessage(StringTable.instance.get(10007), StringTable.instance.get(9747));
                return;
            }
            if (response == 11) {
                showMessage(StringTable.instance.get(10040), StringTable.instance.get(10070));
                return;
            }
            if (response == 12) {
                showMessage(StringTable.instance.get(10107), StringTable.instance.get(10070));
                return;
            }
            // Only reply 14 sets loginDelay, so the next login call shows a wait message instead
            // of connecting.
            if (response == 14) {
                showMessage(StringTable.instance.get(10137), StringTable.instance.get(10174));
                loginDelay = 1500;
                return;
            }
            if (response == 15) {
                showMessage(StringTable.instance.get(10203), StringTable.instance.get(10230));
                return;
            }
            if (response == 16) {
                showMessage(StringTable.instance.get(10253), StringTable.instance.get(10288));
                return;
            }
            if (response == 17) {
                showMessage(StringTable.instance.get(10305), StringTable.instance.get(10339));
                return;
            }
            if (response == 20) {
                showMessage(StringTable.instance.get(10364), StringTable.instance.get(10174));
                return;
            }
            // Any code not matched above, such as 2 or 13, falls through to this generic message.
            showMessage(StringTable.instance.get(9606), StringTable.instance.get(10393));
        } catch (Exception e) {
            System.out.println(e);
            // Retry path: sleep five seconds, decrement retries and call login again with the
            // stored credentials. With retries at 10 from reconnect, this nests at most ten calls
            // deep before giving up.
            if (retries > 0) {
                try {
                    Thread.sleep(5000L);
                } catch (Exception ignored) {
                }
                retries--;
                login(this.username, this.password, reconnect);
                return;
            }
            // Once the retries are used up, a failed reconnect clears the stored credentials and
            // shows the login screen.
            if (reconnect) {
                this.username = "";
                this.password = "";
                showLoginScreen();
            } else {
                showMessage(StringTable.instance.get(10420), StringTable.instance.get(10446));
            }
        }
    }

    /**
     * Sends packet 177 with no payload when a connection exists and ignores I/O failure. It clears
     * the stored credentials on every path, so a later reconnect stops at the blank-name check.
     */
    protected final void logout() {
        if (connection != null) {
            try {
                connection.startPacket(177);
                connection.endAndFlush();
            } catch (IOException ignored) {
            }
        }
        username = "";
        password = "";
        showLoginScreen();
    }

    /**
     * Called from readPackets when a flush fails; it gives login ten retries and the reconnect
     * flag, so a final failure falls back to the login screen.
     */
    protected void reconnect() {
        System.out.println(StringTable.instance.get(9287));
        retries = 10;
        login(username, password, true);
    }

    /**
     * Draws a 280×50 black box with a white outline at (116,147) and centres the two lines on
     * x=256 at y=162 and y=182. Since 116+140=256, the text sits on the box's centre line. It
     * disposes the Graphics it obtained.
     */
    protected final void drawMessageBox(String line1, String line2) {
        Graphics graphics = getGraphics();
        Font font = new Font(StringTable.instance.get(2228), Font.BOLD, 15);
        graphics.setColor(Color.black);
        graphics.fillRect(116, 147, 280, 50);
        graphics.setColor(Color.white);
        graphics.drawRect(116, 147, 280, 50);
        drawCentered(graphics, line1, font, 256, 162);
        drawCentered(graphics, line2, font, 256, 182);
        graphics.dispose();
    }

    //*** Packet dispatch loop
    protected final void readPackets() {
        // Any incoming data resets the timer, so a ping goes out only after more than 5000 ms with
        // neither received data nor an earlier ping. The ping is queued with endPacket, and the
        // flush call below writes the pending output.
        long now = System.currentTimeMillis();
        if (connection.hasData()) {
            lastPing = now;
        }
        if (now - lastPing > 5000L) {
            lastPing = now;
            connection.startPacket(14);
            connection.endPacket();
        }
        try {
            connection.flush(20);
        } catch (IOException e) {
            // A failed flush is treated as a dropped link: it starts the reconnect sequence and
            // skips reading.
            reconnect();
            return;
        }
        if (!canPoll()) {
            return;
        }
        // At most one packet is handled per call; a size of zero or less means nothing was read.
        int packetSize = connection.readPacket(inBuffer);
        if (packetSize > 0) {
            handlePacket(inBuffer[0] & 0xFF, packetSize);
        }
    }

    /**
     * rawOpcode is translated by connection.decodeOpcode before it is matched against the fixed
     * opcodes below; anything unmatched goes to onOtherPacket with the whole buffer.
     */
    private final void handlePacket(int rawOpcode, int size) {
        int opcode = connection.decodeOpcode(rawOpcode);
        if (opcode == 53) {
            // This payload is decoded with the platform's default charset, while private messages
            // below are decoded as UTF-8.
            onGameMessage(new String(inBuffer, 1, size - 1));
            return;
        }
        if (opcode == 183) {
            logout();
            return;
        }
        if (opcode == 36) {
            onDisconnect();
            return;
        }
        if (opcode == 30) { //** Friend list
            // Layout: a count byte at 1, then 9 bytes per friend (an 8-byte name hash and a world
            // byte). For i=2 the hash is read at 20 and the world at 28. The count is clamped to
            // the array length.
            friendCount = Math.min(ArchiveReader.unsigned(inBuffer[1]), friendNames.length);
            for (int i = 0; i < friendCount; i++) {
                friendNames[i] = ArchiveReader.readLong(inBuffer, 2 + i * 9);
                friendWorlds[i] = ArchiveReader.unsigned(inBuffer[10 + i * 9]);
            }
            sortFriends();
            return;
        }
        if (opcode == 108) { //** Friend status update
            // Layout: name hash at 1, status byte at 9. A known friend whose status moves between
            // zero and non-zero produces a message; a change from one non-zero value to another
            // only updates and re-sorts.
            long nameHash = ArchiveReader.readLong(inBuffer, 1);
            int status = inBuffer[9] & 0xFF;
            for (int i = 0; i < friendCount; i++) {
                if (friendNames[i] != nameHash) {
                    continue;
                }
                if (friendWorlds[i] == 0 && status != 0) {
                    onGameMessage(StringTable.instance.get(3653) + ArchiveReader.decodeName(nameHash) + StringTable.instance.get(10869));
                }
                if (friendWorlds[i] != 0 && status == 0) {
                    onGameMessage(StringTable.instance.get(3653) + ArchiveReader.decodeName(nameHash) + StringTable.instance.get(10884));
                }
                friendWorlds[i] = status;
                sortFriends();
                return;
            }
            // An unknown name is added as a new friend unless the arrays are full, in which case
            // the update is dropped.
            if (friendCount >= friendNames.length) {
                return;
            }
            friendNames[friendCount] = nameHash;
            friendWorlds[friendCount] = status;
            friendCount++;
            onGameMessage(StringTable.instance.get(3653) + ArchiveReader.decodeName(nameHash) + StringTable.instance.get(10900));
            sortFriends();
            return;
        }
        if (opcode == 84) { //** Ignore list
            // Ignore entries are 8 bytes each, with no world byte, starting at offset 2.
            ignoreCount = Math.min(ArchiveReader.unsigned(inBuffer[1]), ignoreNames.length);
            for (int i = 0; i < ignoreCount; i++) {
                ignoreNames[i] = ArchiveReader.readLong(inBuffer, 2 + i * 8);
            }
            return;
        }
        if (opcode == 50) { //** Social settings
            brightness = inBuffer[1];
            musicVolume = inBuffer[2];
            soundVolume = inBuffer[3];
            chatEffects = inBuffer[4];
            return;
        }
        if (opcode == 29) { //** Private message
            // Layout: sender hash at 1, a 4-byte message id at 9, UTF-8 text from 13. An id
            // already among the last 100 stored is dropped; only filled slots are compared.
            long nameHash = ArchiveReader.readLong(inBuffer, 1);
            int hash = ArchiveReader.readInt(inBuffer, 9);
            for (int i = 0; i < recentCount; i++) {
                if (recentMessageHashes[i] == hash) {
                    return;
                }
            }
            // Once 100 ids are stored, the oldest slot is overwritten; the 101st id lands in slot
            // 0 because recentIndex wraps to 0.
            recentMessageHashes[recentIndex] = hash;
            recentIndex = (recentIndex + 1) % recentLimit;
            recentCount = Math.min(recentCount + 1, recentLimit);
            // The length is size - 13 because size also counts the opcode byte at index 0.
            String message = new String(inBuffer, 13, size - 13, java.nio.charset.StandardCharsets.UTF_8);
            onGameMessage(StringTable.instance.get(3653) + ArchiveReader.decodeName(nameHash) + StringTable.instance.get(10937) + message);
            return;
        }
        onOtherPacket(opcode, size, inBuffer);
    }

    /**
     * Bubble sort by world, highest first, swapping names alongside; passes repeat until one makes
     * no swap. Equal worlds are never swapped, so their order is kept. For worlds {0,3,1}, the
     * first pass gives {3,0,1} and then {3,1,0}.
     */
    private final void sortFriends() {
        int swapped = 1;
        while (swapped != 0) {
            swapped = 0;
            for (int j = 0; j < friendCount - 1; j++) {
                if (friendWorlds[j] < friendWorlds[j + 1]) {
                    int tmpWorld = friendWorlds[j];
                    friendWorlds[j] = friendWorlds[j + 1];
                    friendWorlds[j + 1] = tmpWorld;
                    long tmpName = friendNames[j];
                    friendNames[j] = friendNames[j + 1];
                    friendNames[j + 1] = tmpName;
                    swapped = 1;
                }
            }
        }
    }

    /**
     * Only sends packet 145; the local fields change only when the server sends opcode 50.
     */
    protected final void sendSettings(int brightness, int musicVolume, int soundVolume, int chatEffects) {
        connection.startPacket(145);
        connection.writeByte(brightness);
        connection.writeByte(musicVolume);
        connection.writeByte(soundVolume);
        connection.writeByte(chatEffects);
        connection.endPacket();
    }

    /**
     * The request is sent even when the name is already ignored or the list holds 50 entries; the
     * local list skips duplicates and stops growing at 50.
     */
    protected final void addIgnore(String name) {
        long hash = ArchiveReader.hashName(name);
        connection.startPacket(121);
        connection.writeLong(hash);
        connection.endPacket();
        for (int i = 0; i < ignoreCount; i++) {
            if (ignoreNames[i] == hash) {
                return;
            }
        }
        if (ignoreCount >= 50) {
            return;
        }
        ignoreNames[ignoreCount++] = hash;
    }

    /**
     * Removes only the first match and shifts later entries left by one so the list stays
     * contiguous; the packet is sent whether or not a match exists.
     */
    protected final void removeIgnore(long nameHash) {
        connection.startPacket(202);
        connection.writeLong(nameHash);
        connection.endPacket();
        for (int j = 0; j < ignoreCount; j++) {
            if (ignoreNames[j] != nameHash) {
                continue;
            }
            ignoreCount--;
            for (int k = j; k < ignoreCount; k++) {
                ignoreNames[k] = ignoreNames[k + 1];
            }
            break;
        }
    }

    /**
     * The request always goes out. Locally, a new name is appended with world 0 unless it is
     * already present or friendCount has reached 100, and the list is not re-sorted here.
     */
    protected final void addFriend(String name) {
        connection.startPacket(42);
        connection.writeLong(ArchiveReader.hashName(name));
        connection.endPacket();
        long hash = ArchiveReader.hashName(name);
        for (int i = 0; i < friendCount; i++) {
            if (friendNames[i] == hash) {
                return;
            }
        }
        if (friendCount >= 100) {
            return;
        }
        friendNames[friendCount] = hash;
        friendWorlds[friendCount] = 0;
        friendCount++;
    }

    /**
     * Shifts both parallel arrays left from the first match; the closing message is shown even
     * when the hash was not in the list.
     */
    protected final void removeFriend(long nameHash) {
        connection.startPacket(7);
        connection.writeLong(nameHash);
        connection.endPacket();
        int j = 0;
        while (j < friendCount) {
            if (friendNames[j] != nameHash) {
                j++;
                continue;
            }
            friendCount--;
            for (int k = j; k < friendCount; k++) {
                friendNames[k] = friendNames[k + 1];
                friendWorlds[k] = friendWorlds[k + 1];
            }
            break;
        }
        onGameMessage(StringTable.instance.get(3653) + ArchiveReader.decodeName(nameHash) + StringTable.instance.get(4642));
    }

    /**
     * Packet 103: the recipient hash, then the first length bytes of message as given.
     */
    protected final void sendPrivateMessage(long nameHash, byte[] message, int length) {
        connection.startPacket(103);
        connection.writeLong(nameHash);
        connection.writeBytes(message, 0, length);
        connection.endPacket();
    }

    protected final void sendChatMessage(byte[] message, int length) {
        connection.startPacket(142);
        connection.writeBytes(message, 0, length);
        connection.endPacket();
    }

    protected final void sendCommand(String command) {
        connection.startPacket(171);
        connection.writeString(command);
        connection.endPacket();
    }

    //*** Hooks for subclasses
    protected void showMessage(String line1, String line2) {
    }

    protected final void onRetry() {
    }

    /**
     * Called after replies 25 and 0, with memberStatus already set and retries reset.
     */
    protected void onLoggedIn() {
    }

    /**
     * Called by logout, by a reconnect that gets a non-success code, and when a reconnect runs out
     * of retries.
     */
    protected void showLoginScreen() {
    }

    protected void onDisconnect() {
    }

    /**
     * Receives decoded opcodes not handled above; the payload in data starts at index 1.
     */
    protected void onOtherPacket(int opcode, int size, byte[] data) {
    }

    protected void onGameMessage(String s) {
    }

    /**
     * When this returns false, readPackets stops right after the flush and reads nothing.
     */
    protected final boolean canPoll() {
        return true;
    }

    /**
     * Written into the encrypted login block after the four seeds.
     */
    protected int getKeyHash() {
        return 0;
    }

    /**
     * Sets the default host from the string table and port 43594, and sizes the arrays: 200 friend
     * slots, 50 ignore slots and 100 message ids.
     */
    public ClientSession() {
        host = StringTable.instance.get(2207);
        port = 43594;
        username = "";
        password = "";
        inBuffer = new byte[5000];
        friendNames = new long[200];
        friendWorlds = new int[200];
        ignoreNames = new long[50];
        recentMessageHashes = new int[recentLimit];
    }
}
