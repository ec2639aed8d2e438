import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends FullCanvas implements Runnable {
    private boolean fullGaugeFlag;
    private boolean extraResourcesFlag;
    private static int menuBaseY = 117;
    private static int menuLineHeight = 24;
    private static int menuWidth = 100;
    private RecordStore recordStore;
    private int recordId = 0;
    private MenuScreen mainMenu;
    private MenuScreen subMenu;
    private MenuScreen optionsMenu;
    private MenuScreen helpMenu;
    private MenuScreen pauseMenu;
    private String[] textLines;
    private int menuIndex;
    private String[] characterNames = {"\u4e0d\u77e5\u706b\u821e", "\u514b\u52b3\u8428", "\u7279\u745e",
            "\u5c71\u5d0e\u9f99\u4e8c", "\u91d1\u5bb6\u6f58", "\u4e1c\u4e08", "\u5b89\u8fea", "\u739b\u8389"};
    private String currentName;
    private int textIndex;
    private Image logoImage;
    private Image titleImage;
    private int titleFrame;
    private Image menuImage;
    private byte difficulty;
    private int frameCounter;
    private int cursorX;
    private int cursorY;
    private Image[] images;
    private String[] helpText;
    private int scrollPos;
    private int scrollMax;
    private int[] keyStates;
    public static int loadStep = 0;
    private Image[][] spriteImages;
    private RecordStore settingsStore;
    private static byte stageMode;
    private String playerCharName;
    private String enemyCharName;
    private byte loadPhase;
    private static byte volumeLevel;
    private static long lastTime;
    private static int frameDelay;
    private int pressedKey;
    private boolean fadeActive;
    private int keyRepeat;
    private int keyHeld;
    private static int gameMode;
    public String scriptName;
    private Fighter player;
    private TextLines mapLayers;
    public int levelNumber;
    private static int tileWidth;
    private static int tileHeight;
    public static int cameraX;
    public static int cameraZ;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    private short[][] collisionMap;
    private int collisionTileWidth;
    private int collisionTileHeight;
    private static int scriptTimer;
    private int scriptPointer;
    private int scriptLoopStart;
    private int scriptLoopCount;
    private Fighter focusSprite;
    private boolean scriptPaused;
    private byte scriptWaitType;
    private byte scriptWaitCount;
    private boolean battleStarted;
    private TextLines sprites;
    private int currentPlayerIndex;
    private static byte playerCharacter;
    private static String packIndexPath;
    private byte shakeStep;
    private byte shakeType;
    private byte shakeCount;
    private short fadeHeight;
    private byte fadeType;
    private byte fadeSpeed;
    private boolean discardPlayer;
    private int layerCount;
    private Image[] overlayImages;
    private boolean kyoLocked;
    private boolean kimLocked;
    private boolean leonaLocked;
    private boolean hintShown;
    private boolean bgmOn;
    private boolean effectsOn;
    private boolean bonusActive;
    private byte[] unlockFlags;
    public static int screenState;
    private static long[] timers;
    private int stageProgress;
    private int stageTicks;
    private static String[] resourceNames;
    private static Object[] resources;
    private int enemyCount;

    /**
     * 999 in either argument keeps that coordinate; depth always follows the vertical position.
     */
    private void applyFrameOffset(Fighter fighter, int i, int i2) {
        if (i != 999) {
            fighter.posX = toCenterPixel(i, i2)[0];
        }
        if (i2 != 999) {
            fighter.posY = toCenterPixel(i, i2)[1];
        }
        fighter.posZ = fighter.posY;
    }

    /**
     * The top sprite sits a full body height above the fighter's position.
     */
    private void placeLeftChild(Fighter fighter, boolean z, int i) {
        fighter.topSprite.hidden = false;
        fighter.topSprite.posY = fighter.posY - fighter.height;
        updateSpriteFrame(fighter.topSprite, i, fighter.getFacing(), true);
    }

    /**
     * The counter is saved before zeroing so it can be restored later; the sub-sprite starts at
     * the origin on frame 0.
     */
    private void resetHitbox(Fighter fighter, int i) {
        fighter.subSprite.hidden = false;
        fighter.savedCounter = fighter.counter;
        fighter.counter = 0;
        fighter.subSprite.posY = 0;
        fighter.subSprite.posX = 0;
        updateSpriteFrame(fighter.subSprite, 0, fighter.getFacing(), true);
    }

    /**
     * Vertical placement of the effect sprite depends on the fighter's state; the final branch
     * nets 18 pixels above mid-body.
     */
    private void placeBodyHitbox(Fighter fighter, int i) {
        fighter.effectSprite.hidden = false;
        if (matchesState(fighter, 1)) {
            if (i == 1) {
                fighter.effectSprite.posY = fighter.posY - 42;
            } else {
                fighter.effectSprite.posY = fighter.posY;
            }
        } else if (matchesState(fighter, 4)) {
            fighter.effectSprite.posY = fighter.posY - 40;
        } else if (matchesState(fighter, 3)) {
            fighter.effectSprite.posY = fighter.posY - 40;
        } else if (matchesState(fighter, 5)) {
            fighter.effectSprite.posY = fighter.posY - 40;
        } else if (matchesState(fighter, 8)) {
            fighter.effectSprite.posY = fighter.posY - 50;
        } else if (matchesState(fighter, 2)) {
            fighter.effectSprite.posY = (fighter.posY - (fighter.height / 2)) + 5;
        } else if (matchesState(fighter, 6)) {
            fighter.effectSprite.posY = fighter.posY;
        } else {
            fighter.effectSprite.posY = (fighter.posY - (fighter.height / 2)) - 20;
            fighter.effectSprite.posY += 2;
        }
        fighter.effectSprite.posZ = fighter.posZ;
        // Offset is added when facing 2 and subtracted otherwise, and the speed points the
        // opposite way: facing 1 moves at -15.
        fighter.effectSprite.posX = fighter.posX + (fighter.getFacing() == 2 ? fighter.offsetX : -fighter.offsetX);
        fighter.effectSprite.speedX = fighter.getFacing() == 1 ? -15 : 15;
        updateSpriteFrame(fighter.effectSprite, i, fighter.getFacing(), true);
    }

    private Fighter getPlayer(int i) {
        return (Fighter) this.sprites.elementAt(i);
    }

    /**
     * "-1" and "-2" are group selectors, and the player's script name always maps to slot 0. An
     * unknown name also yields -1, which callers treat as every sprite but the player.
     */
    private int findPlayerIndex(String str) {
        if (str.equals("-1")) {
            return -1;
        }
        if (str.equals("-2")) {
            return -2;
        }
        if (str.equals("玩家")) {
            return 0;
        }
        for (int i = 0; i < this.sprites.size(); i++) {
            if (str.equals(getPlayer(i).name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * -1 removes every sprite but slot 0, -2 removes all of them; a single removal counts down
     * enemyCount only for kinds that pass isValidSlot.
     */
    private void deletePlayer(int i) {
        new StringBuffer().append("del=").append(i).toString();
        if (i == -1) {
            for (int index = this.sprites.size() - 1; index > 0; index--) {
                this.sprites.removeElementAt(index);
            }
            this.currentPlayerIndex = 1;
            return;
        }
        if (i == -2) {
            this.sprites.removeAllElements();
            this.currentPlayerIndex = 0;
            return;
        }
        if (isValidSlot(getPlayer(i).kind)) {
            this.enemyCount--;
        }
        new StringBuffer().append("delindex=").append(i).append(" max=").append(this.sprites.size()).append(" cur").append(this.currentPlayerIndex).toString();
        this.sprites.removeElementAt(i);
    }

    /**
     * -1 covers every sprite but slot 0; -2 covers only kinds passing isValidSlot; a single index
     * also resets the AI state and changes the unit's state.
     */
    private void disableAi(int i) {
        if (i == -1) {
            for (int i2 = 1; i2 < this.sprites.size(); i2++) {
                getPlayer(i2).aiDisabled = true;
            }
            return;
        }
        if (i == -2) {
            for (int i3 = 0; i3 < this.sprites.size(); i3++) {
                if (isValidSlot(getPlayer(i3).kind)) {
                    getPlayer(i3).aiDisabled = true;
                    new StringBuffer().append("-------isDisableAi--------=").append(getPlayer(i3).kind).toString();
                    new StringBuffer().append("---name----isDisableAi--------=").append(getPlayer(i3).name).toString();
                }
            }
            return;
        }
        Fighter player = getPlayer(i);
        player.aiDisabled = true;
        player.aiState = 0;
        changeUnitState(player, null, (short) 32512);
    }

    /**
     * Unlike disableAi, -2 here re-enables every sprite regardless of kind.
     */
    private void enableAi(int i) {
        if (i == -1) {
            for (int i2 = 1; i2 < this.sprites.size(); i2++) {
                getPlayer(i2).aiDisabled = false;
            }
        } else if (i == -2) {
            for (int i3 = 0; i3 < this.sprites.size(); i3++) {
                getPlayer(i3).aiDisabled = false;
            }
        } else {
            getPlayer(i).aiDisabled = false;
        }
    }

    private void setSpriteVisible(String str, boolean z) {
        int findPlayerIndex = findPlayerIndex(str);
        // This also runs for names that match no sprite, since findPlayerIndex returns -1 for
        // them.
        if (findPlayerIndex == -1) {
            for (int i = 1; i < this.sprites.size(); i++) {
                getPlayer(i).hidden = z;
            }
            return;
        }
        new StringBuffer().append("setSprVisible name = ").append(str).append(" = ").append(z ? "true" : "false").toString();
        new StringBuffer().append("index = ").append(findPlayerIndex).toString();
        getPlayer(findPlayerIndex).hidden = z;
        new StringBuffer().append("sprite_getOnIndex(2).isHide = ").append(getPlayer(2).hidden).toString();
    }

    // Attack box of the first sprite against the body box of the second, within the second's depth range.
    private static boolean spritesOverlap(Fighter attacker, Fighter target) {
        if (Math.abs(attacker.posZ - target.posZ) <= target.depth) {
            int i = attacker.getAttackBox(0) + attacker.posX;
            int i2 = attacker.getAttackBox(1) + attacker.posY;
            int i3 = attacker.getAttackBox(2) + attacker.posX;
            int i4 = attacker.getAttackBox(3) + attacker.posY;
            int i5 = target.getBodyBox(0) + target.posX;
            int i6 = target.getBodyBox(1) + target.posY;
            int i7 = target.getBodyBox(2) + target.posX;
            int i8 = target.getBodyBox(3) + target.posY;
            if (i5 + 1 <= i3 - 1 && i + 1 <= i7 - 1 && i6 + 1 <= i4 - 1 && i2 + 1 <= i8 - 1
                    && !(i == i3 && i2 == i4) && !(i5 == i7 && i6 == i8)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each frame entry takes two bytes per step; the first byte, read unsigned, is the tile shown.
     */
    private static int getTileAt(Animation animation, int i, int i2) {
        return animation.frameData[i][(i2 << 1) + 0] & 255;
    }

    private void updateSpriteFrame(Fighter fighter, int i, int i2, boolean z) {
        Animation animation = getAnimation(fighter.animationIds);
        // Restart the action when forced or when it changes; otherwise the running frame counters
        // are kept.
        if (z | (i != fighter.animState[1])) {
            fighter.animState[1] = i;
            fighter.animState[2] = 0;
            fighter.animState[3] = 0;
            fighter.animState[0] = getTileAt(animation, fighter.animState[1], fighter.animState[2]);
            fighter.animDone = false;
            fighter.lastFrame = -1;
            // changingAction holds the new action only while setFacing runs and is -1 again
            // afterwards.
            fighter.changingAction = fighter.animState[1];
            fighter.setFacing(i2);
            fighter.changingAction = -1;
        }
        boolean z2 = fighter.animDone;
    }

    /**
     * Returns null when the entry is missing or is not a decodable image, so callers must tolerate
     * null images.
     */
    private static Image loadImage(String str) {
        try {
            byte[] data = readPackedResource(str);
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null on any read failure, the same way loadImage does.
     */
    private static ByteArrayInputStream openResource2(String str) {
        try {
            return new ByteArrayInputStream(readPackedResource(str));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // The index lists name, offset and length per entry; entry data is stored with every byte shifted by 8.
    private static byte[] readPackedResource(String str) throws IOException {
        // Index layout: a base offset, an entry count, then per entry a UTF name, a long offset
        // (base added) and an int length.
        DataInputStream dataInputStream = new DataInputStream(str.getClass().getResourceAsStream(packIndexPath));
        short readShort = dataInputStream.readShort();
        short readShort2 = dataInputStream.readShort();
        String[] strArr = new String[readShort2];
        long[] jArr = new long[readShort2];
        int[] iArr = new int[readShort2];
        for (int i = 0; i < readShort2; i++) {
            strArr[i] = dataInputStream.readUTF();
            // The stored offset is shifted by the base from the header.
            jArr[i] = dataInputStream.readLong() + readShort;
            iArr[i] = dataInputStream.readInt();
        }
        // Entry data is read from "/pack/" followed by the entry's position in the index, with the
        // length from the index; no match returns null.
        for (int i2 = 0; i2 < strArr.length; i2++) {
            if (str.equals(strArr[i2])) {
                DataInputStream dataInputStream2 = new DataInputStream(str.getClass().getResourceAsStream(new StringBuffer().append("/pack/").append(i2).toString()));
                byte[] bArr = new byte[iArr[i2]];
                dataInputStream2.readFully(bArr);
                dataInputStream2.close();
                // Undo the shift with byte wraparound, e.g. stored 5 becomes -3 (0xFD) and stored
                // 0 becomes -8.
                for (int i3 = 0; i3 < bArr.length; i3++) {
                    bArr[i3] = (byte) (bArr[i3] - 8);
                }
                return bArr;
            }
        }
        dataInputStream.close();
        return null;
    }

    /**
     * A running shake is never replaced; a count of -1 repeats until stopShake, and counts below
     * -1 are ignored.
     */
    private void startShake(int i, int i2, boolean z) {
        if (this.shakeCount != 0) {
            return;
        }
        if (i2 < -1) {
            return;
        }
        this.shakeType = (byte) i;
        this.shakeCount = (byte) i2;
        this.shakeStep = (byte) 0;
    }

    private void stopShake() {
        this.shakeCount = (byte) 0;
        this.shakeStep = (byte) 0;
        this.shakeType = (byte) -1;
    }

    private void applyShake(Graphics graphics) {
        if (this.shakeCount != 0) {
            byte b = 0;
            byte b2 = 0;
            // Types 1 and 2 jitter horizontally or vertically by these amounts; type 3 moves
            // diagonally.
            byte[] bArr = {-4, 4, -2, 2, -1, 1};
            switch (this.shakeType) {
                case 1:
                    b = bArr[this.shakeStep];
                    break;
                case 2:
                    b2 = bArr[this.shakeStep];
                    break;
                case 3:
                    byte[] bArr2 = {1, -1, -1, 0, 0, 0};
                    b = bArr2[this.shakeStep];
                    b2 = bArr2[this.shakeStep];
                    break;
                // Types 4 and 5 only shorten the cycle to two steps; the offset stays zero.
                case 4:
                    bArr = new byte[]{1, -1};
                    break;
                case 5:
                    bArr = new byte[]{1, 0};
                    break;
            }
            graphics.translate(b, b2);
            // The old step is compared, so a six-entry table wraps after step 5: one cycle is six
            // frames, and each cycle uses up one count.
            if (this.shakeStep++ > bArr.length - 2) {
                this.shakeStep = (byte) 0;
                if (this.shakeCount != -1) {
                    this.shakeCount = (byte) (this.shakeCount - 1);
                    if (this.shakeCount == 0) {
                        this.shakeCount = (byte) 0;
                    }
                }
                graphics.translate(0, 0);
            }
        }
    }

    /**
     * Types 1 and 3 close the bars by 6 pixels per frame, types 2 and 4 open them by 6 pixels per
     * frame.
     */
    private void startFade(int i) {
        this.fadeType = (byte) i;
        this.fadeActive = true;
        if (this.fadeType == 1 || this.fadeType == 3) {
            this.fadeSpeed = (byte) 6;
            // Closing while bars are already showing on screen state 4 ends at once and releases
            // any script waiting on the fade.
            if (this.fadeHeight > 0 && screenState == 4) {
                this.fadeType = (byte) 0;
                this.fadeSpeed = (byte) 0;
                removeWaitEvents();
                this.fadeActive = false;
                return;
            }
            return;
        }
        if (this.fadeType == 2 || this.fadeType == 4) {
            this.fadeSpeed = (byte) -6;
        }
    }

    private void drawFade(Graphics graphics) {
        if (this.fadeType > 0) {
            this.fadeHeight = (short) (this.fadeHeight + this.fadeSpeed);
            if (this.fadeSpeed > 0) {
                // Types 1 and 2 stop above 52 pixels; types 3 and 4 stop above 104, half of the
                // 208-pixel height, so the screen is covered. Type 1 stops at 54 after nine
                // frames.
                int i = this.fadeType <= 2 ? 52 : 104;
                if (this.fadeHeight > i) {
                    this.fadeType = (byte) 0;
                    this.fadeSpeed = (byte) 0;
                    removeWaitEvents();
                    this.fadeActive = false;
                }
            } else if (this.fadeHeight < this.fadeSpeed) {
                this.fadeType = (byte) 0;
                this.fadeSpeed = (byte) 0;
                removeWaitEvents();
                this.fadeActive = false;
            }
        }
        // Bars are drawn from the top and bottom edges of a 176x208 screen, and the previous
        // colour is restored afterwards.
        if (this.fadeHeight > 0) {
            graphics.setClip(0, 0, 176, 208);
            int color = graphics.getColor();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, this.fadeHeight);
            graphics.fillRect(0, 208 - this.fadeHeight, 176, this.fadeHeight);
            graphics.setColor(color);
            if (gameMode != 3) {
                return;
            }
        }
    }

    /**
     * The player in slot 0 survives unless discardPlayer is set; then every sprite goes and a new
     * player is built by the next loadStage.
     */
    private void resetGame() {
        clearResourceCache();
        removeTriggerById(-2);
        this.enemyCount = 0;
        if (this.discardPlayer) {
            deletePlayer(-2);
            this.player = null;
            this.discardPlayer = false;
        } else {
            deletePlayer(-1);
        }
        this.battleStarted = false;
        this.collisionMap = null;
        this.focusSprite = null;
        scriptTimer = 0;
        this.scriptPointer = 0;
        this.scriptLoopStart = 0;
        this.scriptLoopCount = 0;
        this.scriptWaitType = (byte) 0;
        this.scriptWaitCount = (byte) 0;
        cameraX = 0;
        cameraZ = 0;
        this.scriptPaused = false;
        this.scriptName = null;
        clearEvents();
        resetAttack();
        stopShake();
        this.fadeHeight = (short) 0;
        this.fadeType = (byte) 0;
        this.fadeSpeed = (byte) 0;
        this.fadeActive = false;
        // Run the collector only after the map, sprites and caches have been dropped.
        System.gc();
    }

    private void loadStage(String str) {
        // State is reset before reading so nothing from the previous stage survives.
        resetGame();
        String str2 = this.enemyCharName;
        this.stageTicks = 0;
        this.stageProgress = 0;
        if (this.player == null) {
            addFighter(0, 1, 10, 2, "玩家");
            this.player = getPlayer(0);
        } else {
            loadFrameTable(this.player.animationIds);
            // Only character 3 gets the extra animation set 109/125 loaded onto the kept player.
            if (playerCharacter != 6 && playerCharacter != 2 && playerCharacter != 1 && playerCharacter != 4 && playerCharacter == 3) {
                int[] iArr2 = {109, 125};
                loadFrameTable(iArr2);
                this.player.setAnimation(iArr2, getAnimation(iArr2));
            }
        }
        new StringBuffer().append("player==null=").append(this.player == null).toString();
        // A full gauge is granted by either flag, by stage mode 3 or on level 29.
        if (this.fullGaugeFlag || this.bonusActive || stageMode == 3 || this.levelNumber == 29) {
            this.player.powerLevel = 3;
            this.player.powerGauge = 127;
        }
        try {
            // map.dat starts with a layer count byte, row and column counts as unsigned shorts,
            // and tile width and height as bytes.
            DataInputStream openResource = openResource("map.dat");
            this.layerCount = openResource.readUnsignedByte();
            new StringBuffer().append("layer = ").append(str2).append("=").append(this.layerCount).toString();
            int readUnsignedShort = openResource.readUnsignedShort();
            int readUnsignedShort2 = openResource.readUnsignedShort();
            new StringBuffer().append("rowVal= ").append(str2).append("=").append(readUnsignedShort).append(" colVal =").append(readUnsignedShort2).toString();
            tileWidth = openResource.readUnsignedByte();
            tileHeight = openResource.readUnsignedByte();
            // Columns set the width, e.g. 40 columns of 16-pixel tiles give 640 pixels.
            mapPixelWidth = readUnsignedShort2 * tileWidth;
            mapPixelHeight = readUnsignedShort * tileHeight;
            this.mapLayers = new TextLines(this.layerCount);
            // layerCount-1 grids are allocated; with 3 layers, grid 0 comes straight after the
            // header and grid 1 follows a 6-byte header that is skipped.
            for (int i = 0; i < this.layerCount - 1; i++) {
                this.mapLayers.addElement((Object) new short[readUnsignedShort][readUnsignedShort2]);
            }
            for (int i2 = 0; i2 < readUnsignedShort; i2++) {
                for (int i3 = 0; i3 < readUnsignedShort2; i3++) {
                    ((short[][]) this.mapLayers.elementAt(0))[i2][i3] = openResource.readShort();
                }
            }
            if (this.layerCount > 2) {
                for (int i4 = 1; i4 < this.layerCount - 1; i4++) {
                    openResource.readUnsignedShort();
                    openResource.readUnsignedShort();
                    openResource.readUnsignedByte();
                    openResource.readUnsignedByte();
                    for (int i5 = 0; i5 < readUnsignedShort; i5++) {
                        for (int i6 = 0; i6 < readUnsignedShort2; i6++) {
                            ((short[][]) this.mapLayers.elementAt(i4))[i5][i6] = openResource.readShort();
                        }
                    }
                }
            }
            int readUnsignedShort3 = openResource.readUnsignedShort();
            if (readUnsignedShort3 != -1) {
                int readUnsignedShort4 = openResource.readUnsignedShort();
                this.collisionTileWidth = openResource.readUnsignedByte();
                this.collisionTileHeight = openResource.readUnsignedByte();
                // Collision cells are stored as signed bytes and widened to shorts.
                this.collisionMap = new short[readUnsignedShort3][readUnsignedShort4];
                for (int i7 = 0; i7 < readUnsignedShort3; i7++) {
                    for (int i8 = 0; i8 < readUnsignedShort4; i8++) {
                        this.collisionMap[i7][i8] = (short) openResource.readByte();
                    }
                }
            }
            closeQuietly(openResource);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // "tea" loads only the two portraits, and "key" loads nothing extra; every other stage
        // loads the overlay, the shared frame tables and the portraits, and resets the camera.
        if (str.compareTo("tea") == 0 || str.compareTo("key") == 0) {
            if (str.compareTo("tea") == 0) {
                resources[19] = loadImage(new StringBuffer().append("u_n_").append(this.playerCharName).append(".png").toString());
                resources[20] = loadImage(new StringBuffer().append("u_n_").append(this.enemyCharName).append(".png").toString());
                resourceNames[5] = new StringBuffer().append("u_s_").append(this.enemyCharName).append(".png").toString();
                resourceNames[4] = new StringBuffer().append("u_s_").append(this.playerCharName).append(".png").toString();
                this.loadPhase = (byte) -1;
            }
        } else {
            this.overlayImages = null;
            this.overlayImages = new Image[1];
            for (int i9 = 0; i9 < this.overlayImages.length; i9++) {
                this.overlayImages[i9] = loadImage(new StringBuffer().append("gis_add").append(i9).append(".png").toString());
            }
            this.loadPhase = (byte) 7;
            loadFrameTable(new int[]{6, 3, 8, 9, 12, 13, 14, 93, 94, 95});
            if (this.extraResourcesFlag) {
                preloadResource(114);
                preloadResource(116);
            }
            resources[19] = loadImage(new StringBuffer().append("u_n_").append(this.playerCharName).append(".png").toString());
            resources[20] = loadImage(new StringBuffer().append("u_n_").append(this.enemyCharName).append(".png").toString());
            resourceNames[5] = new StringBuffer().append("u_s_").append(this.enemyCharName).append(".png").toString();
            resourceNames[4] = new StringBuffer().append("u_s_").append(this.playerCharName).append(".png").toString();
            if (stageMode == 0 || stageMode == 4) {
                resourceNames[10] = new StringBuffer().append("f_").append(this.playerCharName).append(".png").toString();
                resourceNames[28] = new StringBuffer().append("f_").append(this.enemyCharName).append(".png").toString();
            }
            setCameraTarget(0, 0, 0, 0, true);
        }
        // Start positions are published as script variables only after the map and camera are set.
        addVariable("px", String.valueOf(this.player.posX));
        addVariable("pz", String.valueOf(this.player.posZ));
        addVariable("mx", String.valueOf(cameraX));
        addVariable("mz", String.valueOf(cameraZ));
    }

    private static boolean hasRecordStore(String str) {
        String[] listRecordStores = RecordStore.listRecordStores();
        // listRecordStores gives null when the suite has no stores.
        if (listRecordStores == null) {
            return false;
        }
        for (byte b = 0; b < listRecordStores.length; b = (byte) (b + 1)) {
            if (listRecordStores[b].equals(str)) {
                return true;
            }
        }
        return false;
    }

    private void saveGame() {
        String str = "streetFighter";
        try {
            // Deleting first means the store is always new, so the write below goes through
            // addRecord; a missing store is fine.
            RecordStore.deleteRecordStore(str);
        } catch (RecordStoreException e) {
        }
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // Record layout: a difficulty byte, seven booleans in this order, then one byte per
            // unlock flag.
            dataOutputStream.writeByte(this.difficulty);
            dataOutputStream.writeBoolean(this.bonusActive);
            dataOutputStream.writeBoolean(this.kyoLocked);
            dataOutputStream.writeBoolean(this.kimLocked);
            dataOutputStream.writeBoolean(this.leonaLocked);
            dataOutputStream.writeBoolean(this.hintShown);
            dataOutputStream.writeBoolean(this.bgmOn);
            dataOutputStream.writeBoolean(this.effectsOn);
            for (byte b = 0; b < this.unlockFlags.length; b = (byte) (b + 1)) {
                dataOutputStream.writeByte(this.unlockFlags[b]);
            }
            this.recordStore = RecordStore.openRecordStore(str, true);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            if (this.recordStore.getNumRecords() == 0) {
                this.recordId = this.recordStore.addRecord(byteArray, 0, byteArray.length);
            } else {
                this.recordStore.setRecord(this.recordId, byteArray, 0, byteArray.length);
            }
            this.recordStore.closeRecordStore();
            dataOutputStream.close();
            byteArrayOutputStream.close();
        } catch (Exception e2) {
            // On failure the store is closed quietly and the save is lost.
            try {
                this.recordStore.closeRecordStore();
            } catch (Exception e3) {
            }
        }
    }
}
