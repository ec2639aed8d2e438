import com.nokia.mid.ui.FullCanvas;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Full-screen canvas that holds the game state, purchases and story save. State ids, overlay and
 * resource tables are static, so they are shared by every instance.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private boolean storyStarted;
    private boolean deathMode;
    private int menuIndex;
    private static int panelY = 117;
    private static int panelRowHeight = 24;
    private static int panelColumnWidth = 24;
    private static int panelWidth = 100;
    private RecordStore settingsStore;
    private int settingsRecordId = 0;
    private PurchaseItem storyModeOffer;
    private PurchaseItem activationItem;
    private PurchaseItem storyModeItem;
    private PurchaseItem storyModeCharge;
    private PurchaseItem invincibleItem;
    private PurchaseItem angerItem;
    private String[] extraPromptTexts;
    private int promptIndex;
    private String[] fighterNames = {"\u4e0d\u77e5\u706b\u821e", "\u514b\u52b3\u8428", "\u7279\u745e",
            "\u5c71\u5d0e\u9f99\u4e8c", "\u91d1\u5bb6\u6f58", "\u4e1c\u4e08", "\u5b89\u8fea", "\u739b\u8389"};
    private boolean perfectFinish;
    private String configTitle;
    private String configSubtitle;
    private String configCode;
    private boolean soundSupported;
    private boolean vibrationSupported;
    private int smsPrice;
    private int activationPrice;
    private Image logoImage0;
    private Image logoImage1;
    private Image logoImage2;
    private int logoCount;
    private boolean fullVersion;
    private int exitScreenStyle;
    private Image exitImage;
    private byte soundMode;
    private int rowY;
    private int rowSpacing;
    private int stageBackgroundY;
    private Image[] mainMenuImages;
    private Image[] nameImages;
    private Image survivalImage;
    private Image deathModeImage;
    private Image backgroundImage;
    private Image survivalSelectedImage;
    private Image deathModeSelectedImage;
    private String[] pauseMenuItems;
    private int cutsceneScene;
    private int cutsceneStep;
    private int[] cutsceneX;
    private int[] cutsceneY;
    public static int musicVolume = 0;
    private Image[] levelLabelImages;
    private Image[][] modeTileImages;
    private static boolean linkEnabled;
    private boolean storySaveExists;
    private boolean storyDeleted;
    private RecordStore storyStore;
    private int storyRecordId;
    private boolean storyLoaded;
    private static byte gameMode;
    private String playerName;
    private String enemyName;
    private byte roundResult;
    private static byte overlayState;
    private static int[] keySequence;
    private static long frameDelay;
    private static Font smallFont;
    private static int fontHeight;
    private int screenMode;
    private int lastKeyCode;
    private int pressedKey;
    private int lastCommand;
    private boolean keyLocked;
    private int doubleTapKey;
    private int cursorY;
    private int selectionIndex;
    private int roundTimeLeft;
    private static int currentState;
    private static int previousState;
    private static int pendingState;
    private static int returnState;
    private byte arrowWobble;
    public String firedTrigger;
    private Fighter playerFighter;
    private byte playerActionFrames;
    private int demoTimer;
    private int chainIdleFrames;
    private ObjectList mapLayers;
    public int loadPercent;
    public boolean loadInProgress;
    public boolean loadBarHidden;
    public int hitTarget;
    private Transition transition;
    private int cutsceneFrame;
    private static Font proportionalFont;
    private static String lastText;
    private static String currentText;
    private static String[] levelLabels;
    private static int levelIndex;
    private static int[] levelTimes;
    private static boolean levelUnlocked;
    private static String[] purchasePrompts;
    private static boolean gameRunning;
    private static boolean exitRequested;
    private byte doubleTapTicks;
    private int firstTapKey;
    private static int tileWidth;
    private static int tileHeight;
    public static int cameraLeft;
    public static int cameraTop;
    private static int mapWidth;
    private static int mapHeight;
    private short[][] mapData;
    private int gridCellWidth;
    private int gridCellHeight;
    private static int cameraTargetX;
    private int cameraTargetY;
    private int panStepX;
    private int panStepY;
    private Fighter cameraFocus;
    private boolean waitForCamera;
    private int focusScreenX;
    private static int playAreaHeight;
    private byte panExtraX;
    private byte panExtraY;
    private boolean cameraLimited;
    private int dialogPage;
    private int linesPerPage;
    private String dialogKind;
    private ObjectList dialogLines;
    private boolean dialogVisible;
    private int textColor;
    private int textWidth;
    private ObjectList actors;
    private int nextListId;
    private static byte[] storyOpponents;
    private static byte playerCharacterId;
    private static byte enemyId;
    private static String resourcePackPath;
    private byte shakeStep;
    private byte shakeType;
    private byte shakeCount;
    private short fadeHeight;
    private byte fadeType;
    private byte fadeStep;
    private boolean rebuildPlayer;
    private int mapLayerCount;
    private Image[] screenImages;
    private boolean activated;
    private boolean invincibleUnlocked;
    private boolean angerUnlocked;
    private boolean charactersUnlocked;
    private boolean storyModeUnlocked;
    private boolean difficultyUnlocked;
    private boolean invincibleActive;
    private byte storyStage;
    private byte[] keyBindings;
    private byte keySetupStep;
    private ObjectList waitQueue;
    public static int flowState;
    private static int scriptLineIndex;
    private static ObjectList scriptCommands;
    private static Hashtable scriptSections;
    private static ObjectList scriptVariables;
    private int scriptWaitTicks;
    private boolean scriptWaiting;
    private boolean slowMotion;
    private int challengeIndex;
    private ObjectList triggers;
    private int nextTriggerId;
    private static long seedBase;
    private static long[] seedTable;
    private static Random random;
    private int aiOpeningPattern;
    private int previousSelection;
    private boolean roundClockRunning;
    private int fightFrame;
    private int playerRoundsWon;
    private int enemyRoundsWon;
    private int healthBarX;
    private int healthBarY;
    private int enemyHealthBarX;
    private int powerBarX;
    private int powerBarY;
    private int enemyPowerBarX;
    private int animTick;
    private int splashFrames;
    private int textScroll;
    private String[] helpLines;
    private String[] aboutLines;
    private String storyTextFile;
    private byte chosenKeyIndex;
    private Image[] cutsceneImages;
    private int messageDuration;
    private String messageText;
    private boolean leftJumpHeld;
    private boolean rightJumpHeld;
    private boolean upHeld;
    private String modeNotice;
    private static byte vibrateLevel;
    private int[] animYs;
    private int selectionWobble;
    private int menuTick;
    private boolean playerDead;
    private boolean pausedByHide;
    private static String[] languageStrings;
    private static String[] scriptLines;
    private static String[] messageStrings;
    private static String[] characterKeys;
    private static String[] resourceNames;
    private static Object[] resources;
    private boolean knockoutActive;
    private byte roundNumber;
    private boolean[] playerMoveFlags;
    private boolean[] enemyMoveFlags;
    private boolean leftHeld;
    private boolean rightHeld;
    private int opponentCount;
    private byte storyChapter;
    private boolean playerDowned;
    private boolean cameraSnap;
    private int knockoutLimit;
    private int limitMinCell;
    private int limitMaxCell;
    private int tutorialStep;

    static {
        byte[] digitKeyCodes = {50, 56, 52, 54, 53, 49, 51, 48};
        keySequence = new int[]{1, 1, 3, 3, 2, 2, 4, 4, 53, 53};
        // 50 ms per frame gives 20 frames a second.
        frameDelay = 50L;
        smallFont = Font.getFont(0, 0, 8);
        smallFont.stringWidth("\u4e2d");
        fontHeight = smallFont.getHeight();
        // currentState is still its default 0 here, so both states start at 0.
        previousState = currentState;
        returnState = -1;
        proportionalFont = Font.getFont(64, 0, 8);
        levelLabels = new String[]{"01", "02", "03", "04", "05", "06", "07", "08", "09"};
        // One time per level label, both 9 long; level 01 gets 40 and the others 20.
        levelTimes = new int[]{40, 20, 20, 20, 20, 20, 20, 20, 20};
        purchasePrompts = new String[]{"\u53ea\u9700\u652f\u4ed84\u5143\u5373\u53ef\u6fc0\u6d3b\u6b63\u7248\u6e38\u620f\u3002",
                "\u53ea\u9700\u652f\u4ed82\u5143\u5f00\u542f\u672c\u6b21\u65e0\u654c\u3002",
                "\u53ea\u9700\u652f\u4ed82\u5143\u5373\u53ef\u5f00\u542f\u6c38\u4e45\u6012\u6c14\u3002",
                "\u53ea\u9700\u652f\u4ed82\u5143\u5373\u53ef\u5f00\u542f\u6b64\u6e38\u620f\u4eba\u7269\u3002",
                "\u53ea\u9700\u652f\u4ed82\u5143\u5373\u53ef\u5f00\u542f\u5267\u60c5\u6a21\u5f0f\u3002",
                "\u53ea\u9700\u652f\u4ed82\u5143\u5373\u53ef\u5f00\u542f\u7b80\u5355\u548c\u56f0\u96be\u6a21\u5f0f\u3002"};
        gameRunning = true;
        exitRequested = false;
        tileWidth = 16;
        tileHeight = 16;
        // 88 is half of the 176 px width.
        cameraTargetX = 88;
        // 208 minus a 16 px margin at the top and bottom gives 176.
        playAreaHeight = 208 - (tileHeight << 1);
        storyOpponents = new byte[7];
        resourcePackPath = "/pack/resource0.pak";
        scriptCommands = new ObjectList();
        scriptSections = new Hashtable<>();
        scriptVariables = new ObjectList();
        seedBase = 16777216L;
        // The first entry equals seedBase, 16777216 = 2^24.
        seedTable = new long[]{seedBase, 45605201L, 123967790L, 336979391L, 916004956L};
        random = new Random(System.currentTimeMillis());
        String[] musicFiles = {"m_cg.mid", "m_title.mid", "m_sel.mid", "m_kyo.mid", "m_terry.mid", "m_athean.mid", "m_kim.mid",
                "m_leona.mid", "m_ryo.mid", "m_iori.mid", "m_gis.mid"};
        // Index 0 holds the placeholder "null", so character keys start at 1. The resource name
        // built from playerCharacterId below uses the value it has when the class loads.
        characterKeys = new String[]{"null", "kyo", "terry", "athean", "kim", "leona", "ryo", "iori", "gis"};
        // one resource slot per file name
        resources = new Object[(resourceNames = new String[]{"logo.png", "qd.png", "ui_detial_line.png", "num.png",
                new StringBuffer().append("u_h_").append(characterKeys[playerCharacterId]).append(".png").toString(), "u_h_terry.png",
                "u_nft.png", "u_nfs.png", "u_nfc.png", "u_top.png", "", "u_bfb.png", "u_b.png", "u_bfn.png", "u_fn.png",
                "u_ft.png", "vs.ani", "light.png", "light.ani", "u_n_kyo.png", "u_n_kyo.png", "u_ailevel.png",
                "p_sel_big.png", "u_aiselh_n.png", "modesel_up.bin2", "ailevel_sel.bin2", "u_sel.png", "modesel.png",
                "u_modet_n.png", "u_faceall.png", "psel_up.bin2", "psel_down.ani", "f_kyo.png", "f_kyo.png",
                "cover.png", "c_menu.png", "c_arr.png", "cg2.png", "cg2.bin2", "cg_face1_down.ani", "cg_5.png",
                "cg3.bin2", "cg_xg2.ani", "over.png", "u_s_athean.png", "u_s_kim.png", "u_s_leona.png", "u_s_ryo.png",
                "u_s_iori.png", "u_s_gis.png", "terry.png", "terry_skill.png", "bq.png", "terry.bin2", "bigslash.png",
                "bs.ani", "terry.pnc", "iori.png", "iori_skill.png", "iori.bin2", "ryo.png", "ryo_skill.png",
                "ryo.bin2", "terry_tagger.png", "kyo.png", "kyo_skill.png", "kyo.bin2", "kim.png", "kim_skill.png",
                "kim.bin2", "athean.png", "athean_skill.png", "athean.bin2", "leona.png", "leona_skill.png",
                "leona.bin2", "gis.png", "gis_skill.png", "gis.bin2", "vs.png", "iori.pnc", "ryo.pnc", "kyo.pnc",
                "kim.pnc", "athean.pnc", "leona.pnc", "gis.pnc", "u_anger.png", "cg1.png", "huihe.png", "huihe.ani",
                "end.png", "end.ani", "u_winpointf.png", "u_winpoint.png", "hit.png", "ui_gmenu.png", "ui_gmenu_h.png",
                "arr_up.png", "menu_bg.png", "", "cg_1.png", "cg1.bin2", "perfect.png", "cg0.bin2", "terry_tagger.ani",
                "kyo_tagger.ani", "gis_tagger.png", "kyo_tagger.png", "athean_tagger.png", "gis_tagger.ani",
                "terry-key.ani", "key_bg.png", "mode_title.png", "bhp_enemy.png", "u_modes_n.png", "bhp_player.png",
                "u_modef_n.png", "sw.png", "u_modet_n.png", "u_modebg.png", "u_nfstar.png", "cg0.png", "music_1.png",
                "music_2.png", "athean_tagger.bin2", "cg3_0.png", "cg3_1.png", "fh.png", "moshi_tiao0.png",
                "moshi_tiao1.png", "moshi_bg.png", "mode_title.png", "moshi_string0.png", "moshi_string1.png",
                "kim.png", "kim_skill.png", "johann_ae.bin2", "johann_dazhao.png", "johann_dazhaoxg.bin2",
                "terry_xg1.png", "terry_dazhao.bin2", "leona_dazhao.png", "leona_dazhao.bin2", "level_string0.png",
                "level_string1.png", "role_title.png", "role_title2.png", "terry_skill2.png", "iori_tagger.png",
                "iori_tagger.bin2", "ryo_tagger.png", "ryo_tagger.bin2", "kyo_tagger.png", "kyo_tagger.bin2"}).length];
    }

    public static void setVolume(int level) {
        ((VolumeControl) null).setLevel(level);
    }

    public GameCanvas() {
        int[][][] pointGroups = {{{89, 207}}, {{14, 169}, {120, 165}, {152, 160}, {131, 266}, {279, 220}},
                {{183, 201}, {233, 197}, {0, 170}}, {{0, 241}, {161, 148}}, {{6, 130}, {211, 24}, {304, 19}},
                {{221, 151}, {25, 242}, {161, 244}, {107, 168}},
                {{0, 126}, {61, 154}, {134, 139}, {179, 115}, {265, 152}, {324, 121}},
                {{294, 72}, {281, 136}, {240, 39}, {87, 203}, {217, 177}}};
        pauseMenuItems = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
        storyRecordId = 0;
        firedTrigger = null;
        hitTarget = -1;
        focusScreenX = 88;
        linesPerPage = 2;
        textColor = 16777215;
        textWidth = 176;
        actors = new ObjectList();
        nextListId = 0;
        byte[] shakeOffsets = {-4, 4, -2, 2, -1, 1};
        shakeType = -1;
        shakeCount = 0;
        fadeHeight = 0;
        fadeType = 0;
        keyBindings = new byte[]{0, 7, 8, 9};
        waitQueue = new ObjectList();
        triggers = new ObjectList();
        aiOpeningPattern = 0;
        previousSelection = -1;
        healthBarX = 39;
        healthBarY = 12;
        enemyHealthBarX = 130;
        powerBarX = 28;
        powerBarY = 193;
        enemyPowerBarX = 94;
        splashFrames = 40;
        chosenKeyIndex = 0;
        messageDuration = 40;
        messageText = null;
        modeNotice = "null";
        playerMoveFlags = new boolean[3];
        enemyMoveFlags = new boolean[3];
        storyChapter = 0;
        knockoutLimit = 4;
        limitMaxCell = 0;
        tutorialStep = 0;
        setFullScreenMode(true);
        Config config = new Config("/qy", "n73");
        configCode = config.getCode();
        config.selectSection(1);
        config.loadSection(1);
        // Section 0 is loaded last, so it is the one left selected when the getters below are
        // called.
        config.selectSection(0);
        config.loadSection(0);
        soundSupported = config.hasSound();
        vibrationSupported = config.hasVibration();
        fullVersion = config.isFullVersion();
        logoCount = config.getLogoCount();
        configTitle = config.getTitle();
        configSubtitle = config.getSubtitle();
        smsPrice = config.getSmsPrice();
        activationPrice = config.getActivationPrice();
        // Param 0 is parsed only when present; a non-numeric value throws NumberFormatException
        // out of the constructor.
        if (config.getParam(0) != null) {
            exitScreenStyle = Integer.parseInt(config.getParam(0));
        }
        // Params 1 and 2 are dereferenced with no null check, unlike param 0.
        linkEnabled = config.getParam(1).equals("1");
        config.getParam(2).equals("1");
        // Each logo adds 35 px: 1, 2 and 3 logos give 35, 70 and 105. Any other count keeps the
        // default 40 and loads no image. A failed image load is ignored, leaving the height set
        // and the image null.
        if (logoCount == 0) {
            splashFrames = 0;
        } else if (logoCount == 1) {
            splashFrames = 35;
            try {
                logoImage0 = Image.createImage("/logo0.png");
            } catch (Exception e) {}
        } else if (logoCount == 2) {
            try {
                logoImage0 = Image.createImage("/logo0.png");
                logoImage1 = Image.createImage("/logo1.png");
            } catch (Exception e) {}
            splashFrames = 70;
        } else if (logoCount == 3) {
            splashFrames = 105;
            try {
                logoImage0 = Image.createImage("/logo0.png");
                logoImage1 = Image.createImage("/logo1.png");
                logoImage2 = Image.createImage("/logo2.png");
            } catch (Exception e) {}
        }
        // Settings load before the sound check below, so a device without sound overrides any
        // stored soundMode.
        loadSaveData();
        if (!soundSupported) {
            soundMode = 2;
        }
        if (config.getTipSource() == 0) {
            // The count is activationPrice / smsPrice in integer division, e.g. 4 / 2 gives 2,
            // cast to byte. An smsPrice of 0 throws ArithmeticException here. Texts wrap to 166
            // px, 10 less than the 176 px text width.
            activationItem = new PurchaseItem("sf_start", (byte) (activationPrice / smsPrice), (byte) 35, Config.wrapText(Config.readTextFile("yichaTip.txt"), 166, smallFont, 'n'));
            Config.releaseText();
        } else {
            activationItem = new PurchaseItem("sf_start", (byte) (activationPrice / smsPrice), (byte) 35, Config.wrapText(config.getText(0), 166, smallFont, 'n'));
        }
        // 2 / smsPrice gives 2 for price 1, 1 for price 2 and 0 for any price above 2.
        storyModeOffer = new PurchaseItem("sf_jqmode", (byte) (2 / smsPrice), (byte) 36, Config.wrapText(config.getText(7), 166, smallFont, 'n'));
        storyModeItem = new PurchaseItem("sf_jqmode", (byte) (2 / smsPrice), (byte) 36, Config.wrapText(config.getText(1), 166, smallFont, 'n'));
        // Shares the "sf_jqmode" key with the two items above but has a fixed count of 1 and no
        // text.
        storyModeCharge = new PurchaseItem("sf_jqmode", (byte) 1, (byte) 37);
        extraPromptTexts = new String[2];
        extraPromptTexts[0] = config.getText(6);
        extraPromptTexts[1] = config.getText(2);
        this.invincibleItem = new PurchaseItem("sf_noenemy", (byte) (2 / smsPrice), (byte) 38, Config.wrapText(config.getText(3), 166, smallFont, 'n'));
        angerItem = new PurchaseItem("sf_anger", (byte) (2 / smsPrice), (byte) 39, Config.wrapText(config.getText(4), 166, smallFont, 'n'));
        // Only these four items are loaded; invincibleItem and storyModeCharge are not.
        activationItem.load();
        storyModeItem.load();
        angerItem.load();
        storyModeOffer.load();
        // Without a full version these flags keep their default false here.
        if (fullVersion) {
            invincibleUnlocked = true;
            activated = true;
            angerUnlocked = true;
            charactersUnlocked = true;
            storyModeUnlocked = true;
            difficultyUnlocked = true;
        }
        languageStrings = readLines("lang.txt", 2);
        setVariable("\u81ea\u52a8\u89e6\u53d1", String.valueOf(0));
        setVariable("\u65f6\u95f4\u89e6\u53d1", String.valueOf(3));
        setVariable("\u7cbe\u7075\u89e6\u53d1", String.valueOf(4));
        // Values are stored as decimal strings, e.g. DEAD becomes "3840".
        setVariable("DEAD", String.valueOf(3840));
        setVariable("WIN", String.valueOf(16));
        setVariable("JPOVER", String.valueOf(259));
        setVariable("initPx", String.valueOf(7));
        setVariable("initEx", String.valueOf(14));
        setVariable("fontRound", String.valueOf(9));
        setVariable("fontEnd", String.valueOf(10));
        // Names and ids are stored as they are when the constructor runs; String.valueOf turns a
        // still-unset name into "null" and a still-unset enemyId or roundNumber into "0".
        setVariable("playerName", String.valueOf(playerName));
        setVariable("enemyName", String.valueOf(enemyName));
        setVariable("enemyID", String.valueOf(enemyId));
        setVariable("round", String.valueOf(roundNumber));
        setVariable("\u7b2c\u4e00\u56de\u5408", String.valueOf(0));
    }

    /**
     * Field order here must match the read order in loadStory: started flag, player and enemy
     * names, story text file, chapter, deathMode flag, the 7 storyOpponents bytes, enemyId,
     * storyStage.
     */
    private void saveStory() {
        String storeName = "sf_savestory";
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeBoolean(storyStarted);
            // writeUTF throws on a null name; the catch below then drops the new save and keeps
            // the old one.
            dataStream.writeUTF(playerName);
            dataStream.writeUTF(enemyName);
            dataStream.writeUTF(storyTextFile);
            dataStream.writeByte(storyChapter);
            dataStream.writeBoolean(deathMode);
            for (byte index = 0; index < storyOpponents.length; index++) {
                dataStream.writeByte(storyOpponents[index]);
            }
            dataStream.writeByte(enemyId);
            dataStream.writeByte(storyStage);
            // The old store is deleted and the new one opened only after every field is written
            // to memory, so a failed write leaves the old save and no half-written record.
            try {
                // After a successful delete the reopened store is empty, so the addRecord branch
                // runs and storyRecordId takes the new id. If the delete fails, the old store
                // stays and setRecord reuses the current storyRecordId.
                RecordStore.deleteRecordStore(storeName);
            } catch (RecordStoreException e) {}
            storyStore = RecordStore.openRecordStore(storeName, true);
            byte[] data = byteStream.toByteArray();
            if (storyStore.getNumRecords() == 0) {
                storyRecordId = storyStore.addRecord(data, 0, data.length);
            } else {
                storyStore.setRecord(storyRecordId, data, 0, data.length);
            }
            storyStore.closeRecordStore();
            dataStream.close();
            byteStream.close();
            return;
        } catch (Exception e) {
            try {
                storyStore.closeRecordStore();
                return;
            } catch (Exception e1) {
                return;
            }
        }
    }

    private void loadStory() {
        String storeName = "sf_savestory";
        byte[] data = new byte[4];
        for (int index = 0; index < 4; index++) {
            data[index] = 0;
        }
        try {
            storyStore = RecordStore.openRecordStore(storeName, true);
            // The last added id is taken as the save record, e.g. next id 2 gives 1. A new store
            // reports 1, giving 0, but that case takes the add branch.
            storyRecordId = storyStore.getNextRecordID();
            if (storyRecordId > 0) {
                storyRecordId--;
            }
            if (storyStore.getNumRecords() == 0) {
                // On first run a 4-byte record is stored. Read back later, it gives storyStarted
                // false, playerName "" and enemyName "", then runs out of bytes at storyTextFile. The
                // catch leaves the remaining fields as they were.
                storyRecordId = storyStore.addRecord(data, 0, data.length);
            } else {
                byte[] record = storyStore.getRecord(storyRecordId);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                DataInputStream dataStream = new DataInputStream(byteStream);
                // Read order must stay in step with saveStory, or later fields are read from the
                // wrong bytes.
                storyStarted = dataStream.readBoolean();
                playerName = dataStream.readUTF();
                enemyName = dataStream.readUTF();
                storyTextFile = dataStream.readUTF();
                storyChapter = dataStream.readByte();
                deathMode = dataStream.readBoolean();
                for (byte index = 0; index < storyOpponents.length; index++) {
                    storyOpponents[index] = dataStream.readByte();
                }
                enemyId = dataStream.readByte();
                storyStage = dataStream.readByte();
                dataStream.close();
                byteStream.close();
            }
            storyStore.closeRecordStore();
            return;
        } catch (Exception e) {
            try {
                storyStore.closeRecordStore();
                return;
            } catch (Exception e1) {
                return;
            }
        }
    }

    /**
     * True for any nonzero overlayState.
     */
    private static boolean hasOverlay() {
        if (overlayState != 0) {
            return true;
        }
        return false;
    }

    // Hit test against a soft button in the bottom bar (y 178..208, 30 wide)
    private static boolean isPointInButton(int pointX, int pointY, int boxX, int boxY, int boxWidth, int boxHeight) {
        // Accepts a point only when all four out-of-range flags are 0, so the edges count as
        // inside: with boxX 146 that is x 146..176 and y 178..208.
        if (((208 < pointY ? 1 : 0) | (178 > pointY ? 1 : 0) | (boxX + 30 < pointX ? 1 : 0) | (boxX > pointX ? 1 : 0)) == 0) {
            return true;
        }
        return false;
    }

    private boolean isRightSoftButtonHit() {
        // Right soft button spans x 146..176, the right edge of the 176 px width used for text.
        return isPointInButton(0, 0, 146, 178, 30, 30);
    }

    private boolean isLeftSoftButtonHit() {
        // Left soft button spans x 0..30.
        return isPointInButton(0, 0, 0, 178, 30, 30);
    }

    private void resetKeys() {
        pressedKey = 0;
        lastCommand = 0;
        lastKeyCode = 0;
    }

    private void changeStateWithTransition(int state, boolean keep) {
        // These four target states stop any playing sound before the switch; changeState uses the
        // same list.
        switch (state) {
            case 10:
            case 22:
            case 34:
            case 44:
                stopSound();
                break;
            default:
                break;
        }
        // Entering state 3 also clears the overlay, so hasOverlay returns false, and restarts
        // demoTimer.
        if (state == 3) {
            overlayState = 0;
            demoTimer = 0;
        }
        // currentState is not set here; the next state goes to the new Transition along with
        // keep.
        transition = new Transition(this, state, state, keep);
        resetKeys();
        // State 34 is the only one that uses screenMode 1; every other state resets it to 0.
        if (state == 34) {
            screenMode = 1;
        } else {
            screenMode = 0;
        }
        initState();
    }

    public final void changeState(int state) {
        switch (state) {
            case 10:
            case 22:
            case 34:
            case 44:
                stopSound();
                break;
            default:
                break;
        }
        // Keeps the state being left, e.g. current 5 and changeState(7) give previous 5 and
        // current 7.
        if (currentState != previousState) {
            previousState = currentState;
        }
        currentState = state;
        if (state == 34) {
            screenMode = 1;
        } else {
            screenMode = 0;
        }
        // initState runs before resetKeys, so any pressedKey, lastCommand or lastKeyCode value
        // it sets is cleared at once. changeStateWithTransition resets first instead.
        initState();
        resetKeys();
    }

    public static final byte STATE_SEL_MODE_2 = 23;
    public static final byte STATE_SEL_MODE_3 = 24;
    public static final byte STATE_SEL_MODE_4 = 25;
    public static final byte STATE_SEL_ROLE_2 = 26;

    private void handleKeyInput(int key, int maxIndex, int repeated) {

        if (!(this.matches(key, 1) || this.matches(key, 50))) {

            if (this.matches(key, 2) || this.matches(key, 56)) {

                this.modeNotice = "null";


                // The three selection states cycle through 0..7, one index per entry of
                // fighterNames. Moving past either end wraps to the other.
                if ((currentState == STATE_SEL_MODE_3) || (currentState == STATE_SEL_MODE_2) || (currentState == STATE_SEL_MODE_4)) {

                    this.screenMode++;
                    if (this.screenMode > 7) {

                        this.screenMode = 0;
                        return;
                    }
                    return;
                } else if (currentState != 2) {

                    screenMode = wrapIndex(screenMode, maxIndex, 1);
                    return;
                }
            } else if (this.isLeftKey(key)) {

                if ((currentState == 2) || (currentState == 22) || (currentState == 34) || (currentState == 44)) {

                    screenMode = wrapIndex(screenMode, maxIndex, -1);
                }

                // In state 2, index 3 is never left selected: stepping back onto it lands on 2.
                if ((currentState == 2) && (screenMode == 3)) {

                    screenMode = 2;
                }

                // With linkEnabled off, index 1 is skipped too, so stepping back from 2 lands on 0.
                if ((currentState == 2) && (!linkEnabled) && screenMode == 1) {

                    screenMode = 0;
                }

                this.modeNotice = "null";


                if ((currentState == STATE_SEL_MODE_3) || (currentState == STATE_SEL_MODE_2) || (currentState == STATE_SEL_MODE_4)) {

                    this.screenMode--;
                    if (this.screenMode < 0) {

                        this.screenMode = 7;
                    }
                }

            } else if (this.isRightKey(key)) {

                if ((currentState == 2) || (currentState == 22) || (currentState == 34) || (currentState == 44)) {

                    screenMode = wrapIndex(screenMode, maxIndex, 1);


                    // Forward stepping applies the same skips: 1 goes to 2 when linkEnabled is off,
                    // and 3 goes to 4.
                    if ((currentState == 2) && (!linkEnabled) && screenMode == 1) {

                        screenMode = 2;
                    }

                    if ((currentState == 2) && (screenMode == 3)) {

                        screenMode = 4;
                    }

                } else {

                    this.modeNotice = "null";
                }
                if ((currentState == STATE_SEL_MODE_3) || (currentState == STATE_SEL_MODE_2) || (currentState == STATE_SEL_MODE_4)) {

                    this.screenMode++;
                    if (this.screenMode > 7) {

                        this.screenMode = 0;
                        return;
                    }
                }
            }
        } else {

            this.modeNotice = "null";


            if ((currentState != STATE_SEL_MODE_3) && (currentState != STATE_SEL_MODE_2) && (currentState != STATE_SEL_MODE_4)) {

                // State 2 ignores this key; only the other states step back.
                if (currentState == 2) {
                    return;
                }
                screenMode = wrapIndex(screenMode, maxIndex, -1);
                return;
            } else {

                this.screenMode--;
                if (this.screenMode < 0) {

                    this.screenMode = 7;
                    return;
                }
                return;
            }
        }
    }

    private void drawKeySettings(Graphics graphics) {

        this.clearScreen(graphics, 0);

        int xs[] = new int[]{20, 111};
        int ys[] = new int[]{80, 80};
        int skillActions[] = new int[]{9, 513, 514, 515};
        String skillNames[] = new String[]{"爆气", "必杀一", "必杀二", "必杀三"};
        String keyDisplayNames[] = new String[]{"0键", "7键", "8键", "9键"};
        byte keyValues[] = new byte[]{0, 7, 8, 9};

        graphics.drawImage(screenImages[4], 88, 5, 17);

        graphics.drawImage(screenImages[1], 20, 35, 0);

        // screenMode is 0..3 here, so this draws one of frames 5..8.
        graphics.drawImage(screenImages[5 + screenMode], 88, ys[0] - 40, 17);

        this.drawMirrored(graphics, screenImages[1], 156, 35, 24);


        graphics.setColor(-1);


        for (int i = 0; i < this.helpLines.length; i++) {

            graphics.drawString(helpLines[i], 88, 125 + i * fontHeight, 17);
        }


        // keySetupStep is the step of this screen: 0 pick a skill, 1 pick a key, 2 confirm, 3
        // show the result. Each step redraws the earlier widgets, then handles pressedKey.
        switch (keySetupStep) {

            case 0:

                graphics.drawImage(screenImages[3], xs[0], ys[0], 0);

                this.drawNumber(graphics, "" + keyBindings[screenMode], getImage(7), xs[0] + 15, ys[0] + 6);


                if ((pressedKey == 3) || (pressedKey == 52)) {


                    // Post-decrement compares the old value: 0 wraps to 3, anything else just
                    // steps down, so the index stays in 0..3 for skillActions and
                    // keyDisplayNames.
                    if ((screenMode--) == 0) {

                        screenMode = 3;


                        this.setActionWithSource(playerFighter, null, ((short) skillActions[screenMode]));
                    } else {

                        this.setActionWithSource(playerFighter, null, ((short) skillActions[screenMode]));
                    }
                } else if ((pressedKey == 4) || (pressedKey == 54)) {


                    // Post-increment compares the old value: 3 wraps to 0, keeping the index
                    // inside the four skills.
                    if ((screenMode++) == 3) {

                        screenMode = 0;


                        setActionWithSource(playerFighter, null, ((short) skillActions[screenMode]));
                    } else {

                        this.setActionWithSource(playerFighter, null, ((short) skillActions[screenMode]));
                    }

                } else if (this.isSelectKey(pressedKey)) {


                    keySetupStep = 1;


                    this.helpLines = Config.wrapText("请选择按键（0,7,8,9 可用）", 171, smallFont, '\n');
                } else if (pressedKey == 7) {

                    this.changeStateWithTransition(2, false);


                    this.saveGame();
                }
                break;
            case 1:

                graphics.drawImage(screenImages[3], xs[0], ys[0], 0);

                this.drawNumber(graphics, "" + keyBindings[screenMode], getImage(7), xs[0] + 15, ys[0] + 6);


                graphics.drawImage(screenImages[9], 88, ys[1] + 4, 17);

                graphics.drawImage(screenImages[3], xs[1], ys[1], 0);


                // 48, 55, 56 and 57 are the MIDP key codes for 0, 7, 8 and 9. keyIndex maps them
                // to 0..3, matching the order of keyValues and keyDisplayNames.
                if ((pressedKey == 48) || (pressedKey == 55) || (pressedKey == 56) || (pressedKey == 57)) {

                    int keyIndex = 0;


                    if (pressedKey == 48) {

                        keyIndex = 0;
                    }
                    if (pressedKey == 55) {

                        keyIndex = 1;
                    }
                    if (pressedKey == 56) {

                        keyIndex = 2;
                    }
                    if (pressedKey == 57) {

                        keyIndex = 3;
                    }


                    this.chosenKeyIndex = ((byte) keyIndex);


                    this.helpLines = Config.wrapText("是否将" + skillNames[screenMode] + "键值设置为" + keyDisplayNames[keyIndex] + "？", 171, smallFont, '\n');


                    keySetupStep = 2;
                } else if (pressedKey == 7) {

                    keySetupStep = 0;


                    helpLines = Config.wrapText("按左右键选择技能，按确定键进入设置", 171, smallFont, '\n');
                    break;
                }
                break;
            case 2:

                graphics.drawImage(screenImages[3], xs[0], ys[0], 0);

                this.drawNumber(graphics, "" + keyBindings[screenMode], getImage(7), xs[0] + 15, ys[0] + 6);


                graphics.drawImage(screenImages[9], 88, ys[1] + 4, 17);

                graphics.drawImage(screenImages[3], xs[1], ys[1], 0);

                this.drawNumber(graphics, "" + keyValues[chosenKeyIndex], getImage(7), xs[1] + 15, ys[1] + 6);


                if (this.isSelectKey(pressedKey)) {

                    // swap the chosen key with the one currently bound to the selected skill
                    byte newKeyIndex = 0;


                    byte targetOldKey = keyBindings[screenMode];


                    // Find the slot that already holds the chosen key before the next loop writes
                    // it, or the search would hit the slot just overwritten. If the chosen key
                    // equals the skill's current key, the three steps leave the bindings
                    // unchanged.
                    for (byte i = 0; i < keyBindings.length; i++) {

                        if (keyBindings[i] == keyValues[chosenKeyIndex]) {

                            newKeyIndex = i;
                            break;
                        }
                    }


                    for (byte i = 0; i < keyBindings.length; i++) {

                        if (keyBindings[i] == targetOldKey) {

                            keyBindings[i] = keyValues[chosenKeyIndex];
                            break;
                        }
                    }


                    // The slot that held the chosen key takes the skill's old key, so the two
                    // skills trade keys. If no slot held it, newKeyIndex stays 0 and slot 0
                    // receives the old key.
                    keyBindings[newKeyIndex] = targetOldKey;


                    keySetupStep = 3;


                    helpLines = Config.wrapText("设置成功！按确定键返回。", 171, smallFont, '\n');
                } else if (pressedKey == 7) {

                    keySetupStep = 0;


                    helpLines = Config.wrapText("按左右键选择技能，按确定键进入设置", 171, smallFont, '\n');
                }
                break;
            case 3:
                if (this.isSelectKey(pressedKey)) {

                    keySetupStep = 0;


                    helpLines = Config.wrapText("按左右键选择技能，按确定键进入设置", 171, smallFont, '\n');
                }
                break;
        }

        this.drawSoftKeys(graphics, 3, getImage(1), 208);
    }

    private static void drawRect(Graphics g, int x, int y, int w, int h, int color, boolean fill, int alpha) {

        g.setColor(color);

        int pos[] = getAnchorOffset(0, w, h);

        if (fill) {

            g.fillRect(x + pos[0], y + pos[1], w, h);
        } else {

            g.drawRect(x + pos[0], y + pos[1], w, h);
        }
    }

    private static void initSprite(Fighter fighter, int vx, int ax, int vy, int ay) {

        fighter.speedX = vx;

        fighter.speedZ = 0;

        fighter.speedY = vy;

        fighter.gravity = 3;

    }

    private void updateSprite(Fighter fighter) {

        // The landing tests compare posY with the position before the last move.
        fighter.prevY = fighter.posY;
        fighter.speedY += fighter.gravity;

        fighter.posX += fighter.speedX;

        fighter.posY += fighter.speedY + fighter.speedZ;

        fighter.floorY += fighter.speedZ;


        // After this call posY is never below floorY.
        if (fighter.posY > fighter.floorY) {

            fighter.posY = fighter.floorY;

        }


        if ((cameraFocus != null) && (fighter == cameraFocus)) {

            // The byte cast wraps magnitudes over 127: 200 becomes -56.
            panStepX = ((byte) Math.abs(fighter.speedX));

            panStepY = ((byte) Math.abs(fighter.speedY));
        }

    }

    private void drawLoading(Graphics g) {

        if (this.loadInProgress) {

            // The clamp runs before the increment, so the counter can reach 101 here. The bar
            // below then gets width 88*101/100 = 88, still inside the 89-pixel outline. At 50 the
            // bar is 88*50/100 = 44 pixels.
            if (this.loadPercent > 100) {

                this.loadPercent = 100;
            }
            this.loadPercent++;
        }

        // Progress still advances while the bar is hidden; only drawing is skipped.
        if (this.loadBarHidden) {

            return;
        }


        this.fillBackground(g, 0);


        drawRect(g, 43, 172, 89, 4, 8215130, false, 0);
        drawRect(g, 44, 173, (88 * this.loadPercent) / 100, 3, 11042430, true, 0);


        g.setColor(16777215);


        // Clamped again so the text never shows more than 100 %.
        if (this.loadPercent > 100) {

            this.loadPercent = 100;
        }


        g.drawString("" + this.loadPercent + " %", 136, 168, 0);

    }

    private void startCutsceneScene(int scene) {

        switch (scene) {

            case 0:

                // Only case 0 allocates cutsceneImages, cutsceneX and cutsceneY. The other cases
                // reuse them, so case 0 must run first.
                this.cutsceneImages = new Image[12];


                for (int i = 0; i < this.cutsceneImages.length; i++) {

                    this.cutsceneImages[i] = loadImage("cg" + i + ".png");
                }


                // Case 0 is reached from drawIntroPrompt, so no increment follows in the same call
                // and 0 is the start value.
                this.cutsceneScene = 0;
                this.cutsceneStep = 0;


                this.cutsceneX = new int[6];
                this.cutsceneY = new int[6];


                // Places image 1 on top of image 4, which sits on the bottom edge of the 208-pixel
                // screen, overlapping it by 30 pixels.
                this.cutsceneY[0] = 208 - this.cutsceneImages[4].getHeight() - this.cutsceneImages[1].getHeight() + 30;
                this.cutsceneY[1] = 208 - this.cutsceneImages[4].getHeight();


                // Image 3 starts just off the right edge of the 176-pixel screen.
                this.cutsceneX[2] = 176;
                this.cutsceneY[2] = 121;


                currentState = STATE_SEL_ROLE_2;
                break;
            case 1:


                // These cases are called from inside drawCutscene, whose even-frame increment may
                // follow in the same call. Starting at -1 makes that step land on 0.
                this.cutsceneStep = -1;


                this.cutsceneY[0] = 208;


                this.cutsceneScene = 1;
                break;
            case 2:


                this.cutsceneStep = -1;


                this.cutsceneX[0] = -176;


                this.cutsceneScene = 2;
                break;
            case 3:


                this.cutsceneStep = -1;


                this.cutsceneY[0] = 208;


                this.cutsceneScene = 3;
                break;
        }

    }

    private void drawCutscene(Graphics graphics) {

        switch (cutsceneScene) {

            case 1:

                graphics.drawImage(cutsceneImages[10], 0, 0, 20);


                if (cutsceneStep >= 5) {

                    graphics.drawImage(cutsceneImages[5], 88, cutsceneY[0], 17);
                }

                // Each scene covers the screen from step 15 and moves to the next one after step
                // 20. Steps advance every second frame, so a scene lasts about 42 frames.
                if (cutsceneStep > 14) {


                    graphics.setColor(1);


                    graphics.fillRect(0, 0, 176, 208);


                    if (cutsceneStep > 20) {

                        this.startCutsceneScene(2);
                    }
                }
                break;
            case 2:

                graphics.drawImage(cutsceneImages[11], 0, 0, 20);


                if (cutsceneStep >= 5) {

                    graphics.drawImage(cutsceneImages[6], cutsceneX[0], 208 - this.cutsceneImages[6].getHeight(), 20);
                }

                if (cutsceneStep > 14) {


                    graphics.setColor(1);


                    graphics.fillRect(0, 0, 176, 208);


                    if (cutsceneStep > 20) {

                        this.startCutsceneScene(3);
                    }
                }
                break;
            case 3:

                graphics.drawImage(cutsceneImages[9], 0, 0, 20);


                if (cutsceneStep >= 5) {

                    graphics.drawImage(cutsceneImages[7], 88, cutsceneY[0], 17);
                }

                if (cutsceneStep > 14) {


                    graphics.setColor(1);


                    graphics.fillRect(0, 0, 176, 208);


                    if (cutsceneStep > 20) {


                        // The images are released before leaving the cutscene; nothing else here
                        // reads them after this point.
                        this.cutsceneImages = null;

                        this.changeStateWithTransition(2, true);
                    }
                }
                break;
            case 0:

                graphics.drawImage(cutsceneImages[0], 0, 0, 20);


                if (cutsceneStep == 0) {


                    graphics.drawImage(cutsceneImages[1], 88, cutsceneY[0], 17);
                } else {

                    graphics.drawImage(cutsceneImages[2], 92, cutsceneY[0], 17);
                }


                graphics.drawImage(cutsceneImages[4], 88, cutsceneY[1], 17);


                if (cutsceneStep >= 4) {

                    graphics.drawImage(cutsceneImages[3], cutsceneX[2], cutsceneY[2], 20);
                }

                // The first scene fades one step earlier than the others and moves on after step
                // 18.
                if (cutsceneStep > 13) {


                    graphics.setColor(1);


                    graphics.fillRect(0, 0, 176, 208);


                    if (cutsceneStep > 18) {

                        this.startCutsceneScene(1);
                    }
                }
                break;
        }

        this.cutsceneFrame++;

        // Positions and cutsceneStep change only on even frames, which halves the animation rate.
        if (this.cutsceneFrame % 2 == 0) {


            switch (this.cutsceneScene) {


                case 0:

                    if (this.cutsceneStep >= 4) {

                        // Slides image 3 left 44 pixels per step: 176, 132, 88, 44, 0, then it
                        // stays at 0.
                        this.cutsceneX[2] -= 44;

                        if (this.cutsceneX[2] < 0) {

                            this.cutsceneX[2] = 0;
                        }
                    }
                    break;
                case 1:

                    // Steps 4 and 5 move the image in two jumps: first to 155, then flush with the
                    // bottom edge.
                    if (this.cutsceneStep == 4) {

                        this.cutsceneY[0] = 155;
                    } else if (this.cutsceneStep == 5) {

                        this.cutsceneY[0] = 208 - this.cutsceneImages[5].getHeight();
                    }
                    break;
                case 2:

                    if (this.cutsceneStep == 4) {

                        // Image 6 slides in from -176 through -100 to 0.
                        this.cutsceneX[0] = -100;
                    } else if (this.cutsceneStep == 5) {

                        this.cutsceneX[0] = 0;
                    }
                    break;
                case 3:

                    if (this.cutsceneStep == 4) {

                        this.cutsceneY[0] = 155;
                    } else if (this.cutsceneStep == 5) {

                        this.cutsceneY[0] = 208 - this.cutsceneImages[5].getHeight();
                    }
                    break;
            }

            this.cutsceneStep++;
        }

    }

    private void drawIntroPrompt(Graphics graphics) {

        this.clearScreen(graphics, 0);


        graphics.setColor(-1);


        graphics.drawString("是否观看精彩动画？", 88, 94, 17);
        graphics.drawString("是", 0, 208, 36);
        graphics.drawString("否", 176, 208, 40);

        // The prompt labels the left soft key "是" and the right one "否". Either one of the two
        // conditions starts the cutscene at scene 0.
        if ((this.isSelectKey(pressedKey)) || (this.isLeftSoftButtonHit())) {

            this.startCutsceneScene(0);
        } else if ((this.matches(pressedKey, 7)) || (this.isRightSoftButtonHit())) {

            this.changeStateWithTransition(2, true);
        }

    }

    /**
     * Runs one frame: each case both advances its screen's logic and draws it, reading the key
     * stored since the previous frame. Game speed therefore follows the repaint rate, and keys are
     * consumed only after the switch.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(proportionalFont);
        applyShake(graphics);
        switch (currentState) {
            case 0:
                // splash logos, each shown for an equal share of splashFrames
                fillBackground(graphics, 0);
                // With a single logo it shows only for the first half of splashFrames. The second
                // half stays on the black fill drawn above.
                if (logoCount == 1) {
                    if (animTick < splashFrames / 2) {
                        fillBackground(graphics, 16777215);
                        graphics.drawImage(this.logoImage0, 88, (208 - this.logoImage0.getHeight()) / 2, 17);
                    }
                } else if (logoCount == 2) {
                    if (animTick < splashFrames / 2) {
                        fillBackground(graphics, 16777215);
                        graphics.drawImage(this.logoImage0, 88, (208 - this.logoImage0.getHeight()) / 2, 17);
                    } else {
                        fillBackground(graphics, 16777215);
                        graphics.drawImage(logoImage1, 88, (208 - logoImage1.getHeight()) / 2, 17);
                    }
                } else if (logoCount == 3) {
                    if (animTick < splashFrames / 3) {
                        fillBackground(graphics, 16777215);
                        graphics.drawImage(this.logoImage0, 88, (208 - this.logoImage0.getHeight()) / 2, 17);
                    } else if (animTick < splashFrames / 3 << 1) {
                        fillBackground(graphics, 16777215);
                        graphics.drawImage(logoImage1, 88, (208 - logoImage1.getHeight()) / 2, 17);
                    } else {
                        fillBackground(graphics, 16777215);
                        graphics.drawImage(logoImage2, 88, (208 - logoImage2.getHeight()) / 2, 17);
                    }
                }
                animTick++;
                // The counter is reset for reuse by later screens, and the three logo images are
                // released. These branches must not run again without reloading the logos.
                if (animTick >= splashFrames) {
                    animTick = 0;
                    changeStateWithTransition(2, true);
                    this.logoImage0 = null;
                    logoImage1 = null;
                    logoImage2 = null;
                }
                break;

            case 1:
                {
                    clearScreen(graphics, 0);
                    graphics.setColor(16777215);
                    // Shift binds looser than minus, so this is (176 - width) / 2, which centres
                    // the frame on the 176-pixel screen.
                    int volX = 176 - getImage(123).getWidth() >> 1;
                    graphics.drawImage(getImage(123), volX, 118, 0);
                    // the volume bar is clipped to the current level
                    graphics.setClip(volX + 7, 120, musicVolume / 20 << 4, 45);
                    graphics.drawImage(getImage(124), volX + 7, 120, 0);
                    drawSoftKeys(graphics, 4, getImage(1), 208);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(-1);
                    graphics.drawString("\u8bf7\u6309\u5de6\u53f3\u952e\u8c03\u8282\u97f3\u91cf\u5927\u5c0f", 88, 193,
                            17);
                    nextTriggerId = 1;
                    if (isSelectKey(pressedKey) || isLeftSoftButtonHit()) {
                        changeStateWithTransition(2, true);
                    } else if (isLeftKey(pressedKey)) {
                        if (musicVolume != 0) {
                            // Volume moves in steps of 20 and stops at 0 and 100 only through
                            // these equality checks, so musicVolume must stay a multiple of 20 or
                            // it can step past either end. The bar is clipped to 16 pixels per
                            // step: 60 gives 3 << 4 = 48 pixels.
                            setVolume(musicVolume -= 20);
                        }
                    } else if (isRightKey(pressedKey)) {
                        if (musicVolume != 100) {
                            setVolume(musicVolume += 20);
                            if (musicVolume == 20) {
                                PlayMusic.playSound();
                            }
                        }
                    }
                    break;
                }

            case 2:
                paintMainMenu(graphics);
                break;

            case 3:
            case 27:
            case 29:
            case 35:
            case 38:
            case 39:
                {
                    if (playerName.compareTo("kyo") != 0 && playerName.compareTo("terry") != 0
                            && playerName.compareTo("athean") != 0 && playerName.compareTo("kim") != 0
                            && playerName.compareTo("leona") != 0 && playerName.compareTo("ryo") != 0
                            && playerName.compareTo("iori") != 0) {
                        playerName.compareTo("gis");
                    }
                    // Jump input is only taken in state 3 while the player's action is 1 or 3.
                    // When both latches are set, the second check runs last, so jumpType ends as
                    // 1.
                    if (currentState == 3 && (playerFighter.action == 1 || playerFighter.action == 3)) {
                        if (rightJumpHeld && upHeld) {
                            playerFighter.jumpType = 2;
                            setAction(playerFighter, (short) 256);
                        }
                        if (leftJumpHeld && upHeld) {
                            playerFighter.jumpType = 1;
                            setAction(playerFighter, (short) 256);
                        }
                    }
                    tickDoubleTap();
                    fightFrame++;
                    // While roundClockRunning is set, roundTimeLeft drops by one every 30 frames and
                    // stops at 0. Both fighters' powerTimer drains by one every 3 frames, down to 0.
                    if (roundClockRunning) {
                        if (fightFrame % 30 == 0) {
                            roundTimeLeft--;
                        }
                        if (roundTimeLeft <= 0) {
                            roundTimeLeft = 0;
                        }
                        if (fightFrame % 3 == 0) {
                            if (playerFighter.powerTimer > 0) {
                                playerFighter.powerTimer--;
                            }
                            if (playerFighter.opponent.powerTimer > 0) {
                                playerFighter.opponent.powerTimer--;
                            }
                        }
                    }
                    // A fighter's comboCount is cleared once more than 15 frames have passed with
                    // hitDelay at 0. idleFrames is only ever increased in this method.
                    if (playerFighter.hitDelay > 0) {
                        playerFighter.hitDelay--;
                    } else {
                        playerFighter.idleFrames++;
                    }
                    if (playerFighter.idleFrames > 15) {
                        playerFighter.comboCount = 0;
                    }
                    if (playerFighter.opponent.hitDelay > 0) {
                        playerFighter.opponent.hitDelay--;
                    } else {
                        playerFighter.opponent.idleFrames++;
                    }
                    if (playerFighter.opponent.idleFrames > 15) {
                        playerFighter.opponent.comboCount = 0;
                    }
                    stepScript();
                    checkTriggers();
                    tickScriptWait();
                    updateEntity(playerFighter);
                    // count is read once, so the update pass, the depth keys and the draw pass all
                    // cover the same elements. Element 0 is the player: it is updated just above,
                    // skipped by the loop below, and given the tie-break in the depth keys.
                    int count = actors.size();
                    for (int i = 1; i < count; i++) {
                        Fighter actor;
                        if (!(actor = (Fighter) actors.elementAt(i)).removed) {
                            updateEntity(actor);
                        }
                    }
                    updateCamera();
                    drawSceneBackground(graphics);
                    if (knockoutActive) {
                        // black, then red and white flashes before the opponent is hit
                        int flashFrame = playerFighter.effectFrame++;
                        if (flashFrame < 2) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 176, 208);
                        } else if (flashFrame < 5) {
                            graphics.setColor(255, 0, 0);
                            graphics.fillRect(0, 0, 176, 208);
                        } else if (flashFrame < 7) {
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 0, 176, 208);
                        } else if (flashFrame < 10) {
                            graphics.setColor(255, 0, 0);
                            graphics.fillRect(0, 0, 176, 208);
                        } else if (flashFrame < 12) {
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 0, 176, 208);
                        } else if (flashFrame < 14) {
                            graphics.setColor(255, 0, 0);
                            graphics.fillRect(0, 0, 176, 208);
                        } else if (flashFrame < 22) {
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 0, 176, 208);
                        } else {
                            scriptWaiting = false;
                            setAction(playerFighter.opponent, (short) 1792);
                            playerFighter.effectFrame = 0;
                            knockoutActive = false;
                        }
                    }
                    // draw order by depth; the player wins ties
                    int[] renderOrder = new int[count];
                    int[] listOrder = new int[count];
                    for (int i = 0; i < count; i++) {
                        Fighter actor = (Fighter) actors.elementAt(i);
                        // The layer scales depth by a power of two. floorY 100 gives the key 100
                        // on layer 0 and 200 on layer 1.
                        renderOrder[i] = actor.floorY << actor.layer;
                        listOrder[i] = i;
                    }
                    // The increment comes after the keys are built. Since the keys are integers,
                    // the extra unit only separates the player from actors with exactly the same
                    // key.
                    renderOrder[0]++;
                    sortPaired(renderOrder, listOrder);
                    for (int i = 0; i < count; i++) {
                        Fighter actor;
                        if (!(actor = (Fighter) actors.elementAt(listOrder[i])).removed) {
                            if (actor.superEffect != null) {
                                if (!actor.superEffect.removed) {
                                    // The timer is incremented before it is tested, so each tint
                                    // lasts two frames (1-2, 3-4, 5-6). From 7 on, the screen is
                                    // black and the effect is drawn at the fixed screen point
                                    // 50,150, ignoring the camera.
                                    actor.superEffect.effectTimer++;
                                    if (actor.superEffect.effectTimer < 3) {
                                        graphics.setColor(16308424);
                                        graphics.fillRect(0, 0, 176, 208);
                                    } else if (actor.superEffect.effectTimer < 5) {
                                        graphics.setColor(15755360);
                                        graphics.fillRect(0, 0, 176, 208);
                                    } else if (actor.superEffect.effectTimer < 7) {
                                        graphics.setColor(14163992);
                                        graphics.fillRect(0, 0, 176, 208);
                                    } else {
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 0, 176, 208);
                                        drawSprite(graphics, actor.superEffect, 50, 150, false);
                                    }
                                }
                                // A finished effect is marked removed, its owner's layer is
                                // restored to baseLayer and its tint starts again at the next
                                // special. The new layer only affects the depth keys from the next
                                // frame on.
                                if (actor.superEffect.animationEnded && !actor.superEffect.removed) {
                                    actor.superEffect.removed = true;
                                    actor.layer = actor.baseLayer;
                                    actor.superEffect.effectTimer = 0;
                                }
                            }
                            if (actor.projectile != null && !actor.projectile.removed) {
                                // The projectile is drawn at its old position and moved
                                // afterwards. speedZ moves floorY rather than posY, and posY is
                                // then clamped to at most floorY.
                                drawSprite(graphics, actor.projectile, actor.projectile.posX - cameraLeft,
                                        actor.projectile.posY + (actor.height >> 1) - cameraTop, (actor.getFacing() & 1) != 0);
                                actor.projectile.posX += actor.projectile.speedX;
                                actor.projectile.floorY += actor.projectile.speedZ;
                                if (actor.projectile.posY > actor.projectile.floorY) {
                                    actor.projectile.posY = actor.projectile.floorY;
                                }
                                // A projectile is dropped once it is more than two tileWidth
                                // widths outside 0..mapWidth. A type 1 projectile is also
                                // dropped when its animation has finished while its owner is in
                                // neither state 1 nor state 2.
                                if (actor.projectile.posX < -2 * tileWidth
                                        || actor.projectile.posX > mapWidth + 2 * tileWidth
                                        || actor.projectile.getType() == 1 && !isCharacter(actor, 2)
                                                && !isCharacter(actor, 1) && actor.projectile.animationEnded) {
                                    actor.projectile.removed = true;
                                }
                            }
                            switch (actor.kind) {
                                case 0:
                                    graphics.setColor(3026478);
                                    // The rounded rectangle sits at floorY, not posY, so it stays
                                    // on the ground line while the actor's body moves up and down.
                                    graphics.fillRoundRect(actor.posX - (actor.width >> 1) - cameraLeft,
                                            actor.floorY - (actor.height >> 1) - cameraTop, actor.width, 7, 8, 8);
                                    drawSprite(graphics, actor, actor.posX - cameraLeft, actor.posY + (actor.height >> 1) - cameraTop,
                                            (actor.getFacing() & 1) != 0);
                                    if (actor.hitEffect != null) {
                                        drawSprite(graphics, actor.hitEffect, actor.posX - cameraLeft,
                                                actor.hitEffect.posY + 15 - cameraTop, (actor.getFacing() & 1) != 0);
                                        if (actor.hitEffect.animationEnded && !actor.hitEffect.removed) {
                                            actor.hitEffect.removed = true;
                                        }
                                    }
                                    break;
                                case 9:
                                case 10:
                                    if (!actor.removed) {
                                        // Kinds 9 and 10 subtract no cameraLeft, so they stay fixed
                                        // horizontally on screen while still following the camera
                                        // vertically.
                                        drawSprite(graphics, actor, actor.posX - 32,
                                                actor.posY + (actor.height >> 1) - cameraTop + 10, (actor.getFacing() & 1) != 0);
                                    }
                                    if (perfectFinish) {
                                        graphics.drawImage(getImage(103), 88, 4, 17);
                                    }
                                    break;
                                default:
                                    graphics.setColor(3026478);
                                    // As in case 0, this is drawn at floorY so it stays on the
                                    // ground line independent of posY.
                                    graphics.fillRoundRect(actor.posX - (actor.width >> 1) - cameraLeft,
                                            actor.floorY - (actor.height >> 1) - cameraTop, actor.width, 7, 8, 8);
                                    drawSprite(graphics, actor, actor.posX - cameraLeft, actor.posY + (actor.height >> 1) - cameraTop,
                                            (actor.getFacing() & 1) != 0);
                                    if (actor.hitEffect != null) {
                                        drawSprite(graphics, actor.hitEffect, actor.posX - cameraLeft,
                                                actor.hitEffect.posY + 15 - cameraTop, (actor.getFacing() & 1) != 0);
                                        if (actor.hitEffect.animationEnded && !actor.hitEffect.removed) {
                                            actor.hitEffect.removed = true;
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                    paintHud(graphics);
                    paintMessage(graphics);
                    drawFade(graphics);
                    drawText(graphics, 0);
                    if (currentState == 27) {
                        graphics.setFont(smallFont);
                        advanceTutorial(pressedKey);
                    } else if (currentState == 29) {
                        graphics.setColor(-1);
                        graphics.setFont(smallFont);
                        graphics.setClip(0, 0, 176, 208);
                        graphics.drawString("\u7cbe\u5f69\u89c6\u9891\u6f14\u793a\u4e2d\uff0c\u6309\u53f3\u8f6f\u952e\u9000\u51fa\u3002",
                                textScroll + 176, 80, 0);
                        // textScroll is shared with the scrolling text of states 7 and 8. The
                        // line starts at x = textScroll + 176 and moves 2 pixels left per
                        // frame. Once x passes -176 it restarts at 20, which is x 196, just off
                        // the right edge.
                        textScroll -= 2;
                        if (textScroll < -352) {
                            textScroll = 20;
                        }
                    } else if (currentState != 35 && currentState != 38 && currentState != 39 && gameMode == 3) {
                        graphics.setColor(-1);
                        graphics.setFont(smallFont);
                        graphics.setClip(0, 0, 176, 208);
                        graphics.drawString("7\uff0c8\uff0c9\u952e\u653e\u5fc5\u6740\u4e00\uff0c\u5fc5\u6740\u4e8c\uff0c\u5fc5\u6740\u4e09",
                                textScroll + 176, 80, 0);
                        textScroll -= 2;
                        if (textScroll < -352) {
                            textScroll = 20;
                        }
                    }
                    break;
                }

            case 5:
                {
                    clearScreen(graphics, 0);
                    graphics.setColor(16777215);
                    int volX = 176 - getImage(123).getWidth() >> 1;
                    graphics.drawImage(getImage(123), volX, 118, 0);
                    graphics.setClip(volX + 7, 120, musicVolume / 20 << 4, 45);
                    graphics.drawImage(getImage(124), volX + 7, 120, 0);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(-1);
                    graphics.drawString("\u8bf7\u6309\u5de6\u53f3\u952e\u8c03\u8282\u97f3\u91cf\u5927\u5c0f", 88, 193,
                            17);
                    drawSoftKeys(graphics, 2, getImage(1), 208);
                    // Key 7 or the soft back key returns to pendingState and resets screenMode.
                    // Unlike state 1, this volume screen has no forward exit.
                    if (pressedKey == 7 || isRightSoftButtonHit()) {
                        screenMode = 0;
                        changeState(pendingState);
                    } else if (isLeftKey(pressedKey)) {
                        if (musicVolume != 0) {
                            setVolume(musicVolume -= 20);
                        }
                    } else if (isRightKey(pressedKey)) {
                        if (musicVolume != 100) {
                            setVolume(musicVolume += 20);
                            if (musicVolume == 20) {
                                PlayMusic.playSound();
                            }
                        }
                    }
                    break;
                }

            case 7:
            case 8:
                {
                    graphics.setFont(smallFont);
                    String[] texts = helpLines;
                    if (currentState == 8) {
                        texts = aboutLines;
                    }
                    graphics.setClip(0, 0, 176, 208);
                    // fullHeight counts one line more than the text has. The scroll limits and the
                    // thumb size are both based on it.
                    int fullHeight = (texts.length + 1) * fontHeight;
                    // 43056 is 207 * 208, so the thumb height is 207 * 208 / fullHeight. For
                    // example, 20 lines of 16 pixels give fullHeight 336 and a thumb of 128
                    // pixels. The thumb offset is 207 * -textScroll / fullHeight, so
                    // textScroll must be zero or negative.
                    int thumbHeight = 43056 / fullHeight;
                    fillBackground(graphics, 0);
                    clearScreen(graphics, 0);
                    graphics.setColor(16777215);
                    for (int i = 0; i < texts.length; i++) {
                        if (currentState == 8) {
                            graphics.drawString(texts[i], 88, textScroll + i * fontHeight, 17);
                        } else {
                            graphics.drawString(texts[i], 0, textScroll + i * fontHeight, 0);
                        }
                    }
                    if (texts.length * fontHeight > 207) {
                        graphics.setColor(16711680);
                        graphics.fillRect(174, 0, 1, 208);
                        graphics.setColor(255);
                        graphics.fillRect(174, 0 + 207 * -textScroll / fullHeight + (thumbHeight >> 1), 1,
                                thumbHeight);
                        graphics.setColor(16776960);
                        graphics.fillRect(174, 0 + 207 * -textScroll / fullHeight, 1, thumbHeight);
                    }
                    graphics.setClip(0, 0, 176, 228);
                    drawSoftKeys(graphics, 2, getImage(1), 208);
                    // The soft back key is turned into key 7 so it takes the same exit path. State
                    // 8 always leaves to state 2, while state 7 leaves to pendingState.
                    if (isRightSoftButtonHit()) {
                        pressedKey = 7;
                    }
                    switch (pressedKey) {
                        case 1:
                            textScroll += fontHeight;
                            // textScroll is the text's top offset and stays within -(fullHeight
                            // - 207)..0. A step that would cross either limit is undone, not
                            // clamped. When the text is shorter than the screen, every down step
                            // is undone at once, which is why the bar above is only drawn for text
                            // taller than 207 pixels.
                            if (textScroll > 0) {
                                textScroll -= fontHeight;
                            }
                            break;
                        case 2:
                            textScroll -= fontHeight;
                            if (Math.abs(textScroll) > fullHeight - 207) {
                                textScroll += fontHeight;
                            }
                            break;
                        case 7:
                            clearStringTables();
                            if (currentState == 8) {
                                changeState(2);
                                break;
                            }
                            changeState(pendingState);
                            break;
                        default:
                            break;
                    }
                    break;
                }

            case 9:
                graphics.setFont(smallFont);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(16777215);
                if (returnState != 29) {
                    if (!fullVersion && !playerDead) {
                        graphics.setColor(9264532);
                        graphics.fillRect(0, 0, 176, 208);
                        graphics.setColor(3284277);
                        graphics.fillRect(0, 0, 176, 208);
                        String s = "1. \u83b7\u5f97\u672c\u6b21\u6218\u6597\u65e0\u654c";
                        String s1 = "2. \u83b7\u5f97\u65e0\u9650\u6012\u6c14        ";
                        // When angerItem is paid only the first option is drawn, always
                        // highlighted, so index 1 cannot be reached.
                        if (angerItem.isPaid()) {
                            graphics.setColor(16777215);
                            drawAlignedString(graphics, "<<  " + s + "  >>", 88, 104 - fontHeight + 6, 17);
                        } else {
                            if (screenMode == 0) {
                                graphics.setColor(16777215);
                                drawAlignedString(graphics, "<<  " + s + "  >>", 88, 104 - fontHeight + 6, 17);
                            } else {
                                graphics.setColor(624552);
                                drawAlignedString(graphics, s, 88, 104 - fontHeight + 6, 17);
                            }
                            if (screenMode == 1) {
                                graphics.setColor(16777215);
                                drawAlignedString(graphics, "<<  " + s1 + "  >>", 88,
                                        104 - fontHeight + 12 + fontHeight, 17);
                            } else {
                                graphics.setColor(624552);
                                drawAlignedString(graphics, s1, 88, 104 - fontHeight + 12 + fontHeight, 17);
                            }
                        }
                        if (screenMode == 0) {
                            if (hasOverlay()) {
                                drawSoftKeys(graphics, 2, getImage(1), 206);
                            } else {
                                drawSoftKeys(graphics, 3, getImage(1), 206);
                            }
                        } else {
                            drawSoftKeys(graphics, 3, getImage(1), 206);
                        }
                        if (returnState == 3) {
                            // dialogOption counts the visible options: 1 once angerItem is paid,
                            // otherwise 2. The cursor range passed below follows it.
                            int dialogOption = 1;
                            if (!angerItem.isPaid()) {
                                dialogOption = 2;
                            }
                            handleKeyInput(pressedKey, dialogOption - 1, 1);
                            // Choosing an unpaid option stores 9 in pendingState, so the purchase
                            // screen comes back here, and then enters that purchase's payState.
                            // Choosing an option already owned does nothing.
                            if (isSelectKey(pressedKey)) {
                                switch (screenMode) {
                                    case 0:
                                        if (!hasOverlay()) {
                                            pendingState = 9;
                                            changeState(invincibleItem.payState);
                                        }
                                        break;
                                    case 1:
                                        if (!angerItem.isPaid()) {
                                            pendingState = 9;
                                            changeState(angerItem.payState);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else if (isCancelKey(lastKeyCode)) {
                                changeState(returnState);
                                if (musicVolume > 0) {
                                    ((PlayMusic) null).playSound();
                                }
                            }
                        }
                    } else {
                        clearScreen(graphics, 0);
                        graphics.setColor(-1);
                        drawAlignedString(graphics, "\u6e38\u620f\u6682\u505c\uff0c\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u3002",
                                88, 94, 17);
                        drawSoftKeys(graphics, 2, getImage(1), 208);
                    }
                } else if (returnState == 29) {
                    drawAlignedString(graphics, "\u662f\u5426\u9000\u51fa\u7cbe\u5f69\u89c6\u9891\uff1f", 88, 128, 17);
                    drawSoftKeys(graphics, 3, getImage(1), 208);
                }
                if (keyLocked) {
                    keyLocked = false;
                }
                // Past this point only fire and cancel act, and they are read from lastKeyCode. The
                // navigation above reads pressedKey instead.
                if (!isConfirmKey(lastKeyCode) && !isCancelKey(lastKeyCode)) {
                    break;
                }
                // For dialog 29, fire leaves through state 2 and clears roundClockRunning. Cancel
                // resumes returnState and clears playerDead.
                if (returnState == 29) {
                    if (isConfirmKey(lastKeyCode)) {
                        roundClockRunning = false;
                        changeStateWithTransition(2, false);
                        break;
                    }
                    if (isCancelKey(lastKeyCode)) {
                        changeState(returnState);
                        if (musicVolume > 0) {
                            ((PlayMusic) null).playSound();
                        }
                        playerDead = false;
                    }
                    break;
                }
                if (returnState == 3) {
                    if (isCancelKey(lastKeyCode)) {
                        changeState(returnState);
                        if (musicVolume > 0) {
                            ((PlayMusic) null).playSound();
                        }
                        playerDead = false;
                    }
                    break;
                }
                if (isCancelKey(lastKeyCode)) {
                    changeState(returnState);
                    if (musicVolume > 0) {
                        ((PlayMusic) null).playSound();
                    }
                    playerDead = false;
                }
                break;

            case 10:
                fillBackground(graphics, 0);
                graphics.setFont(smallFont);
                clearScreen(graphics, 0);
                rowY = 50;
                this.rowSpacing = fontHeight + 4;
                for (int i = 0; i < 3; i++) {
                    if (screenMode == i) {
                        graphics.setColor(16711680);
                        graphics.drawString(pauseMenuItems[i], 88, rowY + 9, 17);
                    } else {
                        graphics.setColor(-1);
                        graphics.drawString(pauseMenuItems[i], 88, rowY + 9, 17);
                    }
                    rowY += this.rowSpacing;
                }
                handleKeyInput(pressedKey, 2, 1);
                // Cancel and the first entry resume the fight by setting currentState directly. The
                // second entry opens help with pendingState 10 so it comes back here, and the
                // third asks for confirmation in state 58.
                if (isCancelKey(pressedKey)) {
                    currentState = 3;
                } else if (isSelectKey(pressedKey)) {
                    switch (screenMode) {
                        case 0:
                            currentState = 3;
                            break;
                        case 1:
                            pendingState = 10;
                            changeStateWithTransition(7, true);
                            break;
                        case 2:
                            currentState = 58;
                            break;
                        default:
                            break;
                    }
                    pressedKey = 0;
                }
                graphics.setClip(0, 0, 176, 208);
                drawSoftKeys(graphics, 3, getImage(1), 208);
                break;

            case 17:
                {
                    graphics.drawImage(screenImages[0], 0, 0, 0);
                    int[] markerX = {54, 108, 60, 101, 91, 145, 197};
                    int[] markerY = {39, 32, 77, 66, 126, 115, 78};
                    int cellWidth = getImage(29).getWidth() / 3;
                    int cellHeight = getImage(29).getHeight() / 3;
                    int[] portraitX = {2, 50, 97, 144, 191, 97, 191};
                    int[] portraitY = {235, 235, 207, 235, 207, 262, 262};
                    // storyOpponents needs exactly seven entries. The first loop indexes the
                    // seven-entry markerX and markerY arrays by its position, and the second loop
                    // reads it for each of the seven slots. Cleared slots get screenImages[1], and
                    // the current slot's marker shows only on every other frame.
                    for (int i = 0; i < storyOpponents.length; i++) {
                        if (i < storyStage) {
                            graphics.drawImage(screenImages[1], markerX[i], markerY[i], 0);
                        } else if (i == storyStage && ++animTick % 2 == 0) {
                            graphics.drawImage(screenImages[2], markerX[i], markerY[i], 0);
                        }
                    }
                    for (int i = 0; i < portraitX.length; i++) {
                        // cell of the 3x3 portrait sheet for this opponent
                        int cell = 0;
                        // Cells are numbered row by row on a 3x3 sheet: cell % 3 is the column
                        // and cell / 3 the row. Stage value 6 maps to cell 7, which is column 1,
                        // row 2. Values outside 1..8 keep cell 0.
                        switch (storyOpponents[i]) {
                            case 1:
                                cell = 0;
                                break;
                            case 2:
                                cell = 3;
                                break;
                            case 3:
                                cell = 6;
                                break;
                            case 4:
                                cell = 2;
                                break;
                            case 5:
                                cell = 4;
                                break;
                            case 6:
                                cell = 7;
                                break;
                            case 7:
                                cell = 5;
                                break;
                            case 8:
                                cell = 1;
                                break;
                            default:
                                break;
                        }
                        // The clip is one cell in size, and the sheet is shifted so only the
                        // chosen cell falls inside it. The current opponent's portrait shows on
                        // one frame in four.
                        graphics.setClip(portraitX[i], portraitY[i], cellWidth, cellHeight);
                        if (i != storyStage || animTick % 4 == 0) {
                            graphics.drawImage(getImage(29), portraitX[i] - cell % 3 * cellWidth, portraitY[i] - cell / 3 * cellHeight, 0);
                        }
                        if (i < storyStage) {
                            graphics.drawImage(screenImages[3], portraitX[i] + 11, portraitY[i] + 13, 0);
                        }
                    }
                    graphics.setClip(0, 0, 176, 208);
                    drawSoftKeys(graphics, 4, getImage(1), 208);
                    if (isSelectKey(pressedKey)) {
                        changeStateWithTransition(3, false);
                    }
                    break;
                }

            case 18:
                fillBackground(graphics, 0);
                drawTransformedImage(graphics, getImage(43), 88, 104, 0, 3);
                graphics.setColor(-1);
                graphics.drawString("\u786e\u5b9a", 2, 206, 36);
                if (isSelectKey(pressedKey) || isLeftSoftButtonHit()) {
                    changeStateWithTransition(2, false);
                }
                break;

            case 21:
                graphics.setFont(smallFont);
                // load runs only while content is null. Once loadInProgress is false the screen
                // switches to hitTarget and drops transition, so this state must not be painted
                // again after that.
                if (transition.content == null) {
                    transition.load();
                }
                drawLoading(graphics);
                if (!loadInProgress) {
                    changeState(hitTarget);
                    transition = null;
                }
                break;

            case 22:
                graphics.setFont(smallFont);
                paintGameModeMenu(graphics);
                break;

            case STATE_SEL_MODE_2:
            case STATE_SEL_MODE_4:
                graphics.setFont(smallFont);
                drawSelectScreen(graphics, 0);
                break;

            case STATE_SEL_MODE_3:
                graphics.setFont(smallFont);
                drawSelectScreen(graphics, 1);
                break;

            case STATE_SEL_ROLE_2:
                drawCutscene(graphics);
                break;

            case 28:
                graphics.setFont(smallFont);
                clearScreen(graphics, 0);
                drawText(graphics, 0);
                graphics.setColor(-1);
                // Anchor 36 is BOTTOM|LEFT and anchor 40 is BOTTOM|RIGHT, which pins the two
                // labels to the lower corners. Both answers discard dialogLines and clear dialogVisible
                // before moving on.
                graphics.drawString("\u662f", 0, 208, 36);
                graphics.drawString("\u5426", 176, 208, 40);
                if (isSelectKey(pressedKey) || pressedKey == 6 || isLeftSoftButtonHit()) {
                    dialogLines = null;
                    dialogVisible = false;
                    changeStateWithTransition(27, false);
                } else if (pressedKey == 7 || isRightSoftButtonHit()) {
                    dialogLines = null;
                    dialogVisible = false;
                    changeStateWithTransition(22, false);
                }
                break;

            case 30:
                {
                    graphics.setFont(smallFont);
                    graphics.drawImage(cutsceneImages[0], 0, 0, 0);
                    graphics.setColor(-1);
                    String[] challengeNames = {"\u5e72\u51c0\u5229\u843d", "\u4e89\u5206\u593a\u79d2", "\u9632\u5b88\u4e13\u5bb6",
                            "\u653b\u51fb\u5929\u624d", "\u683c\u6597\u5929\u4f7f"};
                    // challengeIndex must be 0..4 here to index the five entries of challengeNames.
                    graphics.drawString("\u6311\u6218" + (challengeIndex + 1) + "\uff1a" + challengeNames[challengeIndex], 88, 10,
                            17);
                    for (int i = 0; i < helpLines.length; i++) {
                        graphics.drawString(helpLines[i], 2, 40 + i * fontHeight, 0);
                    }
                    drawSoftKeys(graphics, 3, getImage(1), 208);
                    if (isSelectKey(pressedKey) || pressedKey == 6 || isLeftSoftButtonHit()) {
                        gameMode = 2;
                        changeStateWithTransition(3, false);
                    } else if (pressedKey == 7 || isRightSoftButtonHit()) {
                        changeStateWithTransition(22, false);
                    }
                    break;
                }

            case 31:
                graphics.setFont(smallFont);
                drawKeySettings(graphics);
                break;

            case 32:
                {
                    graphics.setFont(smallFont);
                    graphics.drawImage(cutsceneImages[0], 0, 0, 0);
                    graphics.setColor(-1);
                    String[] challengeNames = {"\u5e72\u51c0\u5229\u843d", "\u4e89\u5206\u593a\u79d2", "\u9632\u5b88\u4e13\u5bb6",
                            "\u653b\u51fb\u5929\u624d", "\u683c\u6597\u5929\u4f7f"};
                    graphics.drawString("\u6311\u6218" + challengeNames[challengeIndex] + "\u5931\u8d25", 88, 10, 17);
                    drawSoftKeys(graphics, 3, getImage(1), 208);
                    if (isSelectKey(pressedKey) || pressedKey == 6 || isLeftSoftButtonHit()) {
                        changeStateWithTransition(2, false);
                    } else if (pressedKey == 7 || isRightSoftButtonHit()) {
                        changeStateWithTransition(2, false);
                    }
                    break;
                }

            case 33:
                {
                    graphics.setFont(smallFont);
                    graphics.drawImage(cutsceneImages[0], 0, 0, 0);
                    graphics.setColor(-1);
                    String[] challengeNames = {"\u5e72\u51c0\u5229\u843d", "\u4e89\u5206\u593a\u79d2", "\u9632\u5b88\u4e13\u5bb6",
                            "\u653b\u51fb\u5929\u624d", "\u683c\u6597\u5929\u4f7f"};
                    // Here challengeIndex already points past the finished challenge, hence
                    // challengeNames[challengeIndex - 1]. At 5 all are done, and confirming goes to
                    // state 2 instead of state 30 for the next one.
                    if (challengeIndex >= 5) {
                        graphics.drawString("\u606d\u559c\u6240\u6709\u6311\u6218\u5b8c\u6210", 88, 10, 17);
                    } else {
                        graphics.drawString("\u6311\u6218" + challengeNames[challengeIndex - 1] + "\u6210\u529f", 88, 10, 17);
                    }
                    drawSoftKeys(graphics, 3, getImage(1), 208);
                    if (isSelectKey(pressedKey) || pressedKey == 6 || isLeftSoftButtonHit()) {
                        if (challengeIndex < 5) {
                            changeStateWithTransition(30, false);
                        } else {
                            changeStateWithTransition(2, false);
                        }
                    } else if (pressedKey == 7 || isRightSoftButtonHit()) {
                        changeStateWithTransition(2, false);
                    }
                    break;
                }

            case 34:
                paintLevelMenu(graphics);
                break;

            case 41:
                keyLocked = false;
                fillBackground(graphics, 0);
                graphics.setFont(smallFont);
                graphics.setColor(-1);
                graphics.drawString("\u64cd\u4f5c\u5931\u8d25\u3002", 88, 104, 17);
                graphics.drawString("\u786e\u5b9a", 0, 208, 36);
                if (isSelectKey(pressedKey) || pressedKey == 6) {
                    // previousState selects where to go after a failed purchase. For 38 and 39 the
                    // fight resumes directly.
                    switch (previousState) {
                        case 35:
                            if (soundMode == 1) {
                                soundMode = 2;
                            }
                            changeStateWithTransition(2, false);
                            break;
                        case 36:
                            changeStateWithTransition(22, false);
                            break;
                        case 37:
                            changeStateWithTransition(pendingState, false);
                            break;
                        case 38:
                            currentState = 3;
                            break;
                        case 39:
                            currentState = 3;
                            break;
                        default:
                            break;
                    }
                }
                break;

            case 42:
                keyLocked = false;
                fillBackground(graphics, 0);
                graphics.setFont(smallFont);
                graphics.setColor(-1);
                graphics.drawString("\u64cd\u4f5c\u6210\u529f\uff01", 88, 104, 17);
                graphics.drawString("\u5df2\u4fdd\u5b58\u6570\u636e\u3002", 88, 104 + fontHeight + 2, 17);
                graphics.drawString("\u786e\u5b9a", 0, 208, 36);
                if (isSelectKey(pressedKey) || pressedKey == 6) {
                    // On success each previousState applies its purchase before leaving. 37 unlocks
                    // promptIndex. 38 sets overlayState and a demoTimer of 50. 39 sets power to 127
                    // at level 3 and turns on invincibleActive. Cases 35, 37 and 39 also call saveGame.
                    switch (previousState) {
                        case 35:
                            if (soundMode == 2) {
                                saveGame();
                                currentState = 3;
                                break;
                            }
                            if (soundMode == 1) {
                                soundMode = 2;
                                saveGame();
                                changeStateWithTransition(2, false);
                            }
                            break;
                        case 36:
                            changeStateWithTransition(34, false);
                            break;
                        case 37:
                            changeStateWithTransition(pendingState, false);
                            unlockStage(promptIndex);
                            storyModeCharge.complete();
                            saveGame();
                            changeStateWithTransition(pendingState, false);
                            break;
                        case 38:
                            overlayState = 1;
                            demoTimer = 50;
                            invincibleItem.complete();
                            currentState = 3;
                            if (musicVolume > 0) {
                                ((PlayMusic) null).playSound();
                            }
                            break;
                        case 39:
                            playerFighter.powerStock = 3;
                            playerFighter.power = 127;
                            invincibleActive = true;
                            saveGame();
                            currentState = 3;
                            if (musicVolume > 0) {
                                ((PlayMusic) null).playSound();
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;

            case 44:
                drawVersusScreen(graphics);
                break;

            case 55:
                graphics.setFont(smallFont);
                fillBackground(graphics, 0);
                graphics.setColor(-1);
                graphics.drawString("\u786e\u5b9a\u9000\u51fa\uff1f", 88, 94, 17);
                graphics.drawString("\u5426", 0, 206, 36);
                graphics.drawString("\u662f", 176, 206, 40);
                if (pressedKey == 6) {
                    currentState = 2;
                } else if (pressedKey == 7) {
                    if (vibrationSupported) {
                        // State 57 draws exitImage for exitScreenStyle 0 and 1, so the image is loaded
                        // here before switching. The null check means it is loaded at most once.
                        if ((exitScreenStyle == 0 || exitScreenStyle == 1) && exitImage == null) {
                            try {
                                exitImage = Image.createImage("/last.png");
                            } catch (Exception e) {
                            }
                        }
                        changeStateWithTransition(57, true);
                    } else {
                        exitRequested = true;
                    }
                }
                break;

            case 56:
                {
                    graphics.setFont(smallFont);
                    fillBackground(graphics, 0);
                    graphics.setColor(-1);
                    String[] messageLines = Config.wrapText("\u8fde\u63a5\u7f51\u7edc\u5e76\u9000\u51fa\u6e38\u620f?", 156,
                            smallFont, '\n');
                    for (int i = 0; i < messageLines.length; i++) {
                        graphics.drawString(messageLines[i], 88, 104 + i * fontHeight, 17);
                    }
                    graphics.drawString("\u5426", 0, 206, 36);
                    graphics.setColor(255, 0, 0);
                    graphics.drawString("\u662f", 176, 206, 40);
                    if (pressedKey == 6) {
                        currentState = 2;
                    } else if (pressedKey == 7) {
                        // As in state 55, the image state 57 needs is loaded before switching, and
                        // only while it is still null.
                        if ((exitScreenStyle == 0 || exitScreenStyle == 1) && exitImage == null) {
                            try {
                                exitImage = Image.createImage("/last.png");
                            } catch (Exception e) {
                            }
                        }
                        changeStateWithTransition(57, true);
                    }
                    break;
                }

            case 57:
                graphics.setFont(smallFont);
                fillBackground(graphics, 0);
                if (exitScreenStyle == 0 || exitScreenStyle == 1) {
                    graphics.drawImage(exitImage, 88, 104 - exitImage.getHeight() / 2, 17);
                }
                graphics.setColor(16777215);
                for (int i = 0; i < languageStrings.length; i++) {
                    graphics.drawString(languageStrings[i], 88, 104 - fontHeight + i * fontHeight, 17);
                }
                if (isSelectKey(pressedKey) || pressedKey == 6) {
                    // exitRequested is set whether or not platformRequest throws, so the game
                    // quits in both cases.
                    try {
                        GameMIDlet.instance.platformRequest(configTitle);
                    } catch (Exception e) {
                    }
                    exitRequested = true;
                } else if (pressedKey == 7) {
                    exitRequested = true;
                }
                // For other exit modes the soft-key image replaces the two text labels drawn
                // below.
                if (exitScreenStyle != 0 && exitScreenStyle != 1) {
                    drawSoftKeys(graphics, 3, getImage(1), 208);
                    break;
                }
                graphics.setColor(255, 0, 0);
                graphics.drawString("\u786e\u8ba4", 2, 205, 36);
                graphics.setColor(-1);
                graphics.drawString("\u9000\u51fa", 174, 205, 40);
                break;

            case 58:
                graphics.setFont(smallFont);
                fillBackground(graphics, 0);
                graphics.setColor(-1);
                graphics.drawString("\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 88, 104, 17);
                drawSoftKeys(graphics, 3, getImage(1), 208);
                if (pressedKey == 6) {
                    // With storyLoaded set, the player is first asked in state 60 whether to save.
                    // On either path roundClockRunning is cleared.
                    if (storyLoaded) {
                        currentState = 60;
                    } else {
                        changeStateWithTransition(2, false);
                    }
                    roundClockRunning = false;
                } else if (pressedKey == 7) {
                    currentState = 10;
                }
                break;

            case 60:
                graphics.setFont(smallFont);
                fillBackground(graphics, 0);
                graphics.setColor(-1);
                graphics.drawString("\u662f\u5426\u4fdd\u5b58\u8fdb\u5ea6\uff1f", 88, 104, 17);
                drawSoftKeys(graphics, 3, getImage(1), 208);
                if (pressedKey == 6) {
                    // Both answers clear roundClockRunning and go to state 2; only this one calls
                    // saveStory first.
                    saveStory();
                    changeStateWithTransition(2, false);
                    roundClockRunning = false;
                } else if (pressedKey == 7) {
                    changeStateWithTransition(2, false);
                    roundClockRunning = false;
                }
                break;

            case 61:
                {
                    graphics.setFont(smallFont);
                    fillBackground(graphics, 0);
                    graphics.setColor(-1);
                    String[] storyOptions = {"\u8bfb\u53d6\u5267\u60c5\u8fdb\u5ea6", "\u5220\u9664\u5267\u60c5\u8fdb\u5ea6",
                            "\u8fd4\u56de\u6a21\u5f0f\u9009\u62e9"};
                    String[] back = {"\u8fd4\u56de\u6a21\u5f0f\u9009\u62e9"};
                    // After progress is deleted only the back entry is listed, and the cursor
                    // range passed to handleKeyInput follows shown.length.
                    String[] shown = storyDeleted ? back : storyOptions;
                    for (int i = 0; i < shown.length; i++) {
                        if (i == screenMode) {
                            graphics.setColor(255, 0, 0);
                            graphics.drawString(shown[i], 88, 10 + i * (fontHeight + 2), 17);
                        } else {
                            graphics.setColor(-1);
                            graphics.drawString(shown[i], 88, 10 + i * (fontHeight + 2), 17);
                        }
                    }
                    graphics.setColor(-1);
                    drawSoftKeys(graphics, 3, getImage(1), 208);
                    handleKeyInput(pressedKey, shown.length - 1, 1);
                    if (isSelectKey(pressedKey)) {
                        switch (screenMode) {
                            case 0:
                                if (storyDeleted) {
                                    changeStateWithTransition(22, false);
                                    break;
                                }
                                gameMode = 4;
                                // gameMode is set to 4 before loadStory runs.
                                loadStory();
                                changeStateWithTransition(3, false);
                                break;
                            case 1:
                                {
                                    try {
                                        // Any RecordStoreException is ignored, including the one
                                        // for a store that does not exist. The list then shrinks
                                        // to one entry, so screenMode is reset to 0 to stay in
                                        // range, and index 0 means going back.
                                        RecordStore.deleteRecordStore("sf_savestory");
                                    } catch (RecordStoreException e) {
                                    }
                                    screenMode = 0;
                                    storyDeleted = true;
                                    break;
                                }
                            case 2:
                                changeStateWithTransition(22, false);
                                break;
                            default:
                                break;
                        }
                    } else if (pressedKey == 7) {
                        changeStateWithTransition(22, false);
                    }
                    break;
                }

            case 65:
                drawIntroPrompt(graphics);
                break;

            default:
                break;
        }
        // the purchase screens keep the last key for their own handling
        if (currentState < 35 || currentState > 39) {
            pressedKey = 0;
        }
        // cursorY and selectionIndex are cleared every frame; no screen reads them.
        cursorY = 0;
        selectionIndex = 0;
        // While left or right is held in state 3 and doubleTapKey is 0, keyPressed is called again
        // every frame. pressedKey is already 0 at this point, because 3 lies outside 35..39.
        if ((leftHeld || rightHeld) && currentState == 3 && doubleTapKey == 0) {
            keyPressed(pressedKey);
        }
    }

   public final void run() {
      while (gameRunning && !exitRequested) {
         try {
            long currentTime = System.currentTimeMillis();
            int validationIndex = 0;

            // States 35 to 39 pick an entry of the validation tables, and any other state keeps
            // index 0. The tables are read on every frame, so they need at least six entries.
            switch(currentState) {
            case 35:
               validationIndex = 0;
               break;
            case 36:
               if (vibrateLevel == 0) {
                  validationIndex = 4;
               } else {
                  validationIndex = 5;
               }
               break;
            case 37:
               validationIndex = 3;
               break;
            case 38:
               validationIndex = 1;
               break;
            case 39:
               validationIndex = 2;
            }

            currentText = levelLabels[validationIndex];
            levelIndex = levelTimes[validationIndex];
            lastText = purchasePrompts[validationIndex];
            switch(currentState) {
            case 35:
               levelUnlocked = Billing.charge(GameMIDlet.instance, this, lastText, "133", "62", currentText, "01", levelIndex);
               if (levelUnlocked) {
                  this.activationItem.value = 2;
                  this.activationItem.save();
                  if (this.soundMode == 2) {
                     this.saveGame();
                     currentState = 3;
                  } else if (this.soundMode == 1) {
                     this.soundMode = 2;
                     this.saveGame();
                     this.changeStateWithTransition(2, false);
                  }
               } else {
                  if (this.soundMode == 1) {
                     this.soundMode = 2;
                  }

                  this.changeStateWithTransition(2, false);
               }
               break;
            case 36:
               levelUnlocked = Billing.charge(GameMIDlet.instance, GameMIDlet.menu, lastText, "133", "62", currentText, "01", levelIndex);
               if (levelUnlocked) {
                  if (vibrateLevel == 1) {
                     this.storyModeOffer.value = 1;
                     this.storyModeOffer.save();
                  } else {
                     this.storyModeItem.value = 1;
                     this.storyModeItem.save();
                  }

                  this.changeStateWithTransition(34, false);
               } else {
                  this.changeStateWithTransition(22, false);
               }
               break;
            case 37:
               levelUnlocked = Billing.charge(GameMIDlet.instance, this, lastText, "133", "62", currentText, "01", levelIndex);
               if (levelUnlocked) {
                  // storyModeCharge is saved as 1 before the stage unlock, and only set back to 0 in
                  // memory before saveGame.
                  this.storyModeCharge.value = 1;
                  this.storyModeCharge.save();
                  this.changeStateWithTransition(pendingState, false);
                  this.unlockStage(this.promptIndex);
                  this.storyModeCharge.value = 0;
                  this.saveGame();
                  this.changeStateWithTransition(pendingState, false);
               } else {
                  this.changeStateWithTransition(pendingState, false);
               }
               break;
            // States 38 and 39 move to state 3 on either outcome, so the charge runs once per
            // entry into them.
            case 38:
               levelUnlocked = Billing.charge(GameMIDlet.instance, this, lastText, "133", "62", currentText, "01", levelIndex);
               if (levelUnlocked) {
                  this.invincibleItem.value = 1;
                  this.invincibleItem.save();
                  overlayState = 1;
                  this.demoTimer = 50;
                  // invincibleItem is set back to 0 after save() with no further save() call.
                  this.invincibleItem.value = 0;
                  currentState = 3;
                  if (musicVolume > 0) {
                     resumeMusic(musicVolume);
                  }
               } else {
                  currentState = 3;
               }
               break;
            case 39:
               levelUnlocked = Billing.charge(GameMIDlet.instance, this, lastText, "133", "62", currentText, "01", levelIndex);
               if (levelUnlocked) {
                  this.angerItem.value = 1;
                  this.angerItem.save();
                  this.playerFighter.powerStock = 3;
                  this.playerFighter.power = 127;
                  this.invincibleActive = true;
                  this.saveGame();
                  currentState = 3;
                  if (musicVolume > 0) {
                     resumeMusic(musicVolume);
                  }
               } else {
                  currentState = 3;
               }
            }

            this.repaint();
            this.serviceRepaints();
            long elapsed = System.currentTimeMillis() - currentTime;
            // The sleep fills the frame up to frameDelay and is doubled while slowMotion is
            // set. Example: with frameDelay 80, a 30 ms frame sleeps 50 ms, or 100 ms when
            // doubled. Frames longer than the delay do not sleep.
            if (elapsed < frameDelay) {
               long sleep = frameDelay - elapsed;
               if (this.slowMotion) {
                  sleep <<= 1;
               }

               Thread.sleep(sleep);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      // Runs once the loop stops. GameMIDlet.instance is cleared last because the two calls above go
      // through it.
      gameRunning = false;
      GameMIDlet.instance.destroyApp(false);
      GameMIDlet.instance.notifyDestroyed();
      GameMIDlet.instance = null;
   }

   private Animation loadAnimation(String fileName) {
      try {
         Animation animData = new Animation();
         DataInputStream in = this.openResource(fileName);
         byte boxKinds = in.readByte();
         // The second header byte is skipped.
         in.readByte();
         int moduleCount = in.readUnsignedShort();
         // Five shorts per module: image slot, then source x and y as unsigned shorts, then width
         // and height as one unsigned byte each (0..255).
         animData.modules = new short[moduleCount * 5];

         for(int i = 0; i < moduleCount; ++i) {
            animData.modules[i * 5] = (short)in.readUnsignedShort();
            animData.modules[i * 5 + 1] = (short)in.readUnsignedShort();
            animData.modules[i * 5 + 2] = (short)in.readUnsignedShort();
            animData.modules[i * 5 + 3] = (short)(in.readUnsignedByte() & 255);
            animData.modules[i * 5 + 4] = (short)(in.readUnsignedByte() & 255);
         }

         int frameCount = in.readUnsignedShort();
         animData.frames = new short[frameCount][];
         byte[][] rawBoxesA = new byte[frameCount][];
         byte[][] rawBoxesB = new byte[frameCount][];
         byte[][] spareBoxesA = new byte[frameCount][];
         byte[][] spareBoxesB = new byte[frameCount][];
         // Header byte: 1 allocates only the A boxes, 2 only the B boxes and 3 both. Any other
         // value leaves all box arrays null.
         switch(boxKinds) {
         case 1:
            animData.boxesA = new short[frameCount][];
            animData.boxesAMirrored = new short[frameCount][];
            rawBoxesA = new byte[frameCount][];
            spareBoxesA = new byte[frameCount][];
            break;
         case 2:
            animData.boxesB = new short[frameCount][];
            animData.boxesBMirrored = new short[frameCount][];
            rawBoxesB = new byte[frameCount][];
            spareBoxesB = new byte[frameCount][];
            break;
         case 3:
            animData.boxesA = new short[frameCount][];
            animData.boxesB = new short[frameCount][];
            animData.boxesAMirrored = new short[frameCount][];
            animData.boxesBMirrored = new short[frameCount][];
            rawBoxesA = new byte[frameCount][];
            rawBoxesB = new byte[frameCount][];
            spareBoxesA = new byte[frameCount][];
            spareBoxesB = new byte[frameCount][];
         }

         for(int i = 0; i < frameCount; ++i) {
            switch(boxKinds) {
            // Box bytes are consumed only when both kinds are present. With 1 or 2 nothing is read
            // here, so the file layout has to follow the header.
            case 3:
               animData.boxesA[i] = new short[4];
               animData.boxesAMirrored[i] = new short[4];
               rawBoxesA[i] = new byte[4];
               spareBoxesA[i] = new byte[4];
               in.read(rawBoxesA[i], 0, 4);
               animData.boxesB[i] = new short[4];
               animData.boxesBMirrored[i] = new short[4];
               rawBoxesB[i] = new byte[4];
               spareBoxesB[i] = new byte[4];
               in.read(rawBoxesB[i], 0, 4);
               for(int k = 0; k < 4; ++k) {
                  animData.boxesA[i][k] = rawBoxesA[i][k];
                  animData.boxesB[i][k] = rawBoxesB[i][k];
               }
               // Mirrors are built once, after the last frame is read, and only when both box
               // kinds are present.
               if (i == frameCount - 1) {
                  for(int j = 0; j < animData.boxesA.length; ++j) {
                     // Mirrored boxes swap and negate the left and right edges and keep the top
                     // and bottom. Example: x from -5 to 10 becomes -10 to 5.
                     animData.boxesAMirrored[j][0] = (byte)(-animData.boxesA[j][2]);
                     animData.boxesAMirrored[j][2] = (byte)(-animData.boxesA[j][0]);
                     animData.boxesAMirrored[j][1] = animData.boxesA[j][1];
                     animData.boxesAMirrored[j][3] = animData.boxesA[j][3];
                     animData.boxesBMirrored[j][0] = (byte)(-animData.boxesB[j][2]);
                     animData.boxesBMirrored[j][2] = (byte)(-animData.boxesB[j][0]);
                     animData.boxesBMirrored[j][1] = animData.boxesB[j][1];
                     animData.boxesBMirrored[j][3] = animData.boxesB[j][3];
                  }
               }
            }

            int partCount = in.readUnsignedByte();
            // Each frame part is four values: a 16-bit module index, then one signed byte each for
            // flags, x offset and y offset.
            animData.frames[i] = new short[partCount << 2];

            for(int j = 0; j < partCount << 2; ++j) {
               if (j % 4 == 0) {
                  animData.frames[i][j] = in.readShort();
               } else {
                  animData.frames[i][j] = in.readByte();
               }
            }
         }

         int sequenceCount = in.readUnsignedShort();
         animData.sequenceLengths = new byte[sequenceCount];
         animData.sequences = new short[sequenceCount][];

         for(int i = 0; i < sequenceCount; ++i) {
            int stepCount = in.readUnsignedByte();
            animData.sequenceLengths[i] = (byte)stepCount;
            // Each sequence step is a pair: a 16-bit frame index and a one-byte tick count.
            animData.sequences[i] = new short[stepCount << 1];

            for(int j = 0; j < stepCount << 1; ++j) {
               if (j % 2 == 0) {
                  animData.sequences[i][j] = in.readShort();
               } else {
                  animData.sequences[i][j] = in.readByte();
               }
            }
         }

         closeQuietly(in);
         // The name must contain ".ani", otherwise substring throws and the method returns null.
         String baseName = fileName.substring(0, fileName.indexOf(".ani"));
         boolean needBinarySidecar = false;

         // Matching starts at index 1, so the first name in characterKeys never selects a
         // sidecar.
         for(int i = 1; i < characterKeys.length; ++i) {
            if (baseName.compareTo(characterKeys[i]) == 0) {
               needBinarySidecar = true;
               break;
            }
         }

         if (needBinarySidecar) {
            // Boxes and frames are replaced by the ones in the ".bin" file of the same name
            DataInputStream sidecar = this.openResource(new StringBuffer().append(baseName).append(".bin").toString());
            // The sidecar writes into both box arrays, so the header must have been 3, otherwise
            // the exception path returns null. Its count is a signed byte and must not exceed
            // frameCount. In the sidecar every frame field, flags and offsets included, is a full
            // short.
            byte count = sidecar.readByte();

            for(int k = 0; k < count; ++k) {
               animData.boxesA[k][0] = sidecar.readShort();
               animData.boxesA[k][1] = sidecar.readShort();
               animData.boxesA[k][2] = sidecar.readShort();
               animData.boxesA[k][3] = sidecar.readShort();
               animData.boxesB[k][0] = sidecar.readShort();
               animData.boxesB[k][1] = sidecar.readShort();
               animData.boxesB[k][2] = sidecar.readShort();
               animData.boxesB[k][3] = sidecar.readShort();
            }

            // Mirrors are rebuilt for every frame, since the sidecar replaced the boxes they
            // derive from.
            for(int k = 0; k < animData.boxesA.length; ++k) {
               animData.boxesAMirrored[k][0] = (short)(-animData.boxesA[k][2]);
               animData.boxesAMirrored[k][2] = (short)(-animData.boxesA[k][0]);
               animData.boxesAMirrored[k][1] = animData.boxesA[k][1];
               animData.boxesAMirrored[k][3] = animData.boxesA[k][3];
               animData.boxesBMirrored[k][0] = (short)(-animData.boxesB[k][2]);
               animData.boxesBMirrored[k][2] = (short)(-animData.boxesB[k][0]);
               animData.boxesBMirrored[k][1] = animData.boxesB[k][1];
               animData.boxesBMirrored[k][3] = animData.boxesB[k][3];
            }

            for(int k = 0; k < count; ++k) {
               int partCount = sidecar.readByte();
               animData.frames[k] = new short[partCount << 2];

               for(int n = 0; n < partCount << 2; ++n) {
                  animData.frames[k][n] = sidecar.readShort();
               }
            }

            closeQuietly(sidecar);
         }

         return animData;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Same layout without the two header bytes. Both box kinds are always present as shorts, and
    * every frame field is a full short.
    */
   private Animation loadAnimationBasic(String fileName) {
      try {
         Animation animData = new Animation();
         DataInputStream in = this.openResource(fileName);
         int moduleCount = in.readUnsignedShort();
         animData.modules = new short[moduleCount * 5];

         for(int i = 0; i < moduleCount; ++i) {
            animData.modules[i * 5] = (short)in.readUnsignedShort();
            animData.modules[i * 5 + 1] = (short)in.readUnsignedShort();
            animData.modules[i * 5 + 2] = (short)in.readUnsignedShort();
            animData.modules[i * 5 + 3] = (short)(in.readUnsignedByte() & 255);
            animData.modules[i * 5 + 4] = (short)(in.readUnsignedByte() & 255);
         }

         int frameCount = in.readUnsignedShort();
         animData.frames = new short[frameCount][];
         animData.boxesA = new short[frameCount][];
         animData.boxesB = new short[frameCount][];
         animData.boxesAMirrored = new short[frameCount][];
         animData.boxesBMirrored = new short[frameCount][];

         int j;
         for(j = 0; j < frameCount; ++j) {
            animData.boxesA[j] = new short[4];
            animData.boxesAMirrored[j] = new short[4];
            animData.boxesB[j] = new short[4];
            animData.boxesBMirrored[j] = new short[4];
         }

         for(j = 0; j < frameCount; ++j) {
            animData.boxesA[j][0] = in.readShort();
            animData.boxesA[j][1] = in.readShort();
            animData.boxesA[j][2] = in.readShort();
            animData.boxesA[j][3] = in.readShort();
            animData.boxesB[j][0] = in.readShort();
            animData.boxesB[j][1] = in.readShort();
            animData.boxesB[j][2] = in.readShort();
            animData.boxesB[j][3] = in.readShort();
         }

         for(j = 0; j < animData.boxesA.length; ++j) {
            animData.boxesAMirrored[j][0] = (short)(-animData.boxesA[j][2]);
            animData.boxesAMirrored[j][2] = (short)(-animData.boxesA[j][0]);
            animData.boxesAMirrored[j][1] = animData.boxesA[j][1];
            animData.boxesAMirrored[j][3] = animData.boxesA[j][3];
            animData.boxesBMirrored[j][0] = (short)(-animData.boxesB[j][2]);
            animData.boxesBMirrored[j][2] = (short)(-animData.boxesB[j][0]);
            animData.boxesBMirrored[j][1] = animData.boxesB[j][1];
            animData.boxesBMirrored[j][3] = animData.boxesB[j][3];
         }

         for(j = 0; j < frameCount; ++j) {
            // The part count is a signed byte. Above 127 it reads as negative, the allocation
            // throws and the method returns null.
            int partCount = in.readByte();
            animData.frames[j] = new short[partCount << 2];

            for(int k = 0; k < partCount << 2; ++k) {
               animData.frames[j][k] = in.readShort();
            }
         }

         int sequenceCount = in.readUnsignedShort();
         animData.sequenceLengths = new byte[sequenceCount];
         animData.sequences = new short[sequenceCount][];

         for(j = 0; j < sequenceCount; ++j) {
            int stepCount = in.readUnsignedByte();
            animData.sequenceLengths[j] = (byte)stepCount;
            animData.sequences[j] = new short[stepCount << 1];

            for(int k = 0; k < stepCount << 1; ++k) {
               if (k % 2 == 0) {
                  animData.sequences[j][k] = in.readShort();
               } else {
                  animData.sequences[j][k] = in.readByte();
               }
            }
         }

         closeQuietly(in);
         return animData;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   // The last entry of the actor's reference array is the slot of its animation
   private static Animation getAnimation(int[] resourceIds) {
      short animationSlot = (short)resourceIds[resourceIds.length - 1];
      return (Animation)resources[animationSlot];
   }

   private void drawSprite(Graphics g, Fighter fighter, int x, int y, boolean flipped) {
      if (!fighter.hidden) {
         int[] resourceIds = fighter.frameIds;
         // A frameOverride of -1 means the frame comes from animState.
         int frameIndex = fighter.frameOverride != -1 ? fighter.frameOverride : fighter.animState[0];
         Animation animation = getAnimation(resourceIds);
         short[] frameParts = animation.frames[frameIndex];
         short[] modules = animation.modules;
         int frameLength = frameParts.length;

         for(int i = 0; i < frameLength; i += 4) {
            // The module index is read as unsigned 16 bits, then scaled by the five shorts each
            // module takes.
            int moduleOffset = (frameParts[i] & '\uffff') * 5;
            int partFlags = frameParts[i + 1] & 255;
            // A module holds an image slot, then source x, y, width and height
            int imageSlot = resourceIds[modules[moduleOffset]];
            short srcX = modules[moduleOffset + 1];
            short srcY = modules[moduleOffset + 2];
            short width = modules[moduleOffset + 3];
            short height = modules[moduleOffset + 4];
            boolean flipH = (partFlags & 1) != 0;
            boolean flipV = (partFlags & 2) != 0;
            // Part flags: bit 0 mirrors horizontally and bit 1 vertically. Flipping the whole
            // sprite toggles each part's horizontal bit and negates its x offset.
            flipH ^= flipped;
            int destX;
            if (flipped) {
               destX = x - frameParts[i + 2];
            } else {
               destX = x + frameParts[i + 2];
            }
            int destY = y + frameParts[i + 3];
            // A flipped part is shifted back by its width so it covers the mirror of its unflipped
            // span. Example: flipped, x offset 10, width 20 gives destX = x - 10 and posX =
            // x - 30, covering x-30..x-10 instead of x+10..x+30.
            int posX = destX - (flipH ? width : 0);
            int posY = destY - (flipV ? height : 0);
            int rotate = 0;
            // Values 0..3 match the rotate cases of drawClippedImage: none, horizontal,
            // vertical, both.
            if (!flipH && !flipV) {
               rotate = 0;
            } else if (flipH && !flipV) {
               rotate = 1;
            } else if (!flipH && flipV) {
               rotate = 2;
            } else {
               rotate = 3;
            }

            Image textureImage = (Image)resources[imageSlot];
            drawClippedImage(g, textureImage, srcX, srcY, width, height, rotate, posX, posY, 0);
         }
      }

      // A frozen actor keeps both its frame and its animationEnded flag. A hidden actor is not
      // drawn but still animates.
      if (fighter.freezeTime <= 0) {
         // animState: [0] frame, [1] sequence, [2] position in the sequence, [3] ticks spent there
         Animation animation = getAnimation(fighter.frameIds);
         boolean ended = false;
         ++fighter.animState[3];
         // The second value of each sequence pair is the number of ticks to stay at that position.
         if (fighter.animState[3] >= animation.sequences[fighter.animState[1]][(fighter.animState[2] << 1) + 1]) {
            ++fighter.animState[2];
            if (fighter.animState[2] > animation.sequenceLengths[fighter.animState[1]] - 1) {
               // Past the last position, the sequence restarts at loopFrame when one is set, else
               // at 0. animationEnded is true only on the tick of that wrap.
               fighter.animState[2] = fighter.loopFrame != -1 ? fighter.loopFrame : 0;
               ended = true;
            }

            fighter.animState[0] = getSequenceFrame(animation, fighter.animState[1], fighter.animState[2]);
            fighter.animState[3] = 0;
         }

         fighter.animationEnded = ended;
      }
   }

   private static void drawTransformedImage(Graphics g, Image image, int x, int y, int rotate, int anchor) {
      int imageWidth = image.getWidth();
      int imageHeight = image.getHeight();
      drawClippedImage(g, image, 0, 0, imageWidth, imageHeight, rotate, x, y, anchor);
   }

   private static void drawClippedImage(Graphics g, Image image, int srcX, int srcY, int srcWidth, int srcHeight, int rotate, int x, int y, int anchor) {
      // A null image draws nothing and leaves the clip untouched.
      if (image == null) {
         return;
      } else {
         DirectGraphics dg = DirectUtils.getDirectGraphics(g);
         int[] anchorOffset = getAnchorOffset(anchor, srcWidth, srcHeight);
         g.setClip(anchorOffset[0] + x, anchorOffset[1] + y, srcWidth, srcHeight);
         switch(rotate) {
         case 0:
            // The whole image is drawn shifted back by the source corner, so only the source
            // rectangle falls inside the clip set above.
            dg.drawImage(image, anchorOffset[0] + x - srcX, anchorOffset[1] + y - srcY, 0, 0);
            break;
         case 1:
            // For a mirrored draw, the source rectangle is measured from the image's right edge,
            // because the flip turns the whole image before the clip applies. Example: image width
            // 100, srcX 10 and srcWidth 20 give an offset of 100 - 30 = 70.
            dg.drawImage(image, anchorOffset[0] + x - (image.getWidth() - (srcX + srcWidth)), anchorOffset[1] + y - srcY, 0, 8192);
            break;
         case 2:
            dg.drawImage(image, anchorOffset[0] + x - srcX, anchorOffset[1] + y - (image.getHeight() - (srcY + srcHeight)), 0, 16384);
            break;
         case 3:
            // 180 is DirectGraphics.ROTATE_180, which equals a horizontal plus a vertical flip, so
            // both offsets are measured from the far edges.
            dg.drawImage(image, anchorOffset[0] + x - (image.getWidth() - (srcX + srcWidth)), anchorOffset[1] + y - (image.getHeight() - (srcY + srcHeight)), 0, 180);
         }

         // The clip is reset to a fixed 176 x 208 area after every draw, even when rotate is
         // outside 0..3 and nothing was drawn.
         g.setClip(0, 0, 176, 208);
         return;
      }
   }

   private static int[] getAnchorOffset(int anchor, int w, int h) {
      int anchorX = 0;
      int anchorY = 0;

      // Anchor values are sums of Graphics constants (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP
      // 16, BOTTOM 32). Any other value, TOP|LEFT included, gives no shift. Example: 33
      // (HCENTER|BOTTOM) with w 40 and h 12 gives {-20, -12}.
      switch(anchor) {
      case 3:
         anchorX = w >> 1;
         anchorY = h >> 1;
         break;
      case 6:
         anchorY = h >> 1;
         break;
      case 10:
         anchorX = w;
         anchorY = h >> 1;
         break;
      case 17:
         anchorX = w >> 1;
         break;
      case 24:
         anchorX = w;
         break;
      case 33:
         anchorX = w >> 1;
         anchorY = h;
         break;
      case 36:
         anchorY = h;
         break;
      case 40:
         anchorX = w;
         anchorY = h;
      }

      // Negated so the caller adds the result to the anchor point to get the top-left corner.
      return new int[]{-anchorX, -anchorY};
   }

   private static void drawAlignedString(Graphics g, String string, int x, int y, int anchor) {
      // Width and height come from smallFont and fontHeight, not from the font set on g, so the two
      // must match for the alignment to hold.
      int stringWidth = smallFont.stringWidth(string);
      int[] anchorOffset = getAnchorOffset(anchor, stringWidth, fontHeight);
      g.drawString(string, anchorOffset[0] + x, anchorOffset[1] + y, 0);
   }

   /**
    * The string is always drawn bottom-centred at (88, 204). Four white copies offset one pixel
    * each way form the outline, and the red copy is drawn last so it lies on top.
    */
   private static void drawOutlinedString(Graphics g, int color, int outlineColor, String string, int x, int y, int anchor) {
      g.setColor(16777215);
      drawAlignedString(g, string, 87, 204, 33);
      drawAlignedString(g, string, 89, 204, 33);
      drawAlignedString(g, string, 88, 203, 33);
      drawAlignedString(g, string, 88, 205, 33);
      g.setColor(16711680);
      drawAlignedString(g, string, 88, 204, 33);
   }

  private Image buttonImage;

  /**
   * Splits source into lines no wider than maxWidth and also breaks at each newLine char, which is
   * not kept. An exception is printed and the lines found so far are returned. An empty source
   * gives one empty line.
   */
  private static ObjectList wrapText(String source, Font font, int maxWidth, char newLine) {
    ObjectList lines = new ObjectList();
    try {
      // A trailing newLine is appended so the last line is flushed by the forceLine branch. With
      // '^', "ab^cd" becomes "ab^cd^" and yields "ab" and "cd".
      source = new StringBuffer().append(source).append(newLine).toString();
      int len = source.length(), startPos = 0, endPos = 0;
      for (int i = 0; i < len; i++) {
        boolean forceLine = false;
        char ch = source.charAt(i);
        if (ch == newLine) {
          forceLine = true;
        }
        if (ch == ' ' || ch == ',') {
          if (isNarrowChar(ch)) {
            endPos = i;
          }
        } else if (forceLine) {
          endPos = i;
        } else if (!isNarrowChar(ch)) {
          endPos = i;
        }
        boolean tooWide = font.stringWidth(source.substring(
          startPos, i + 1)) > maxWidth;
        if (tooWide || forceLine) {
          // an overlong line is cut right before the current character
          if (tooWide)
          endPos = i;
          lines.add(source.substring(startPos, endPos));
          // The newline char itself is skipped; after a width cut, the current char begins the
          // next line.
          if (forceLine)
          startPos = endPos + 1; else
          startPos = endPos;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return lines;
  }

  private static boolean isNarrowChar(char c) {
    return (short) c < 255;
  }

  private static void drawEdgeImages(Image left, Image right,
    Graphics g, boolean drawLeft, boolean drawRight) {
    // The clip is reset to the full 176x208 screen so a smaller earlier clip cannot hide the
    // corners. Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
    g.setClip(0, 0, 176, 208);
    if (drawLeft)
    g.drawImage(left, 0, 208, 36);
    if (drawRight)
    g.drawImage(right, 176, 208, 40);
  }

  /**
   * mode picks the bottom corners. Modes 0, 1 and 4 draw only the left one (image); 2 and 8 draw
   * only the right one (image 128); 3, 9 and 12 draw both; any other mode draws nothing.
   */
  private void drawSoftKeys(Graphics g, int mode, Image image, int unused) {
    int width = image.getWidth();
    int height = image.getHeight();
    switch (mode) {
      case 0 :
      case 1 :
        drawEdgeImages(image, getImage(128), g, true,
          false);
        break;
      case 2 :
        drawEdgeImages(image, getImage(128), g, false,
          true);
        break;
      case 3 :
        drawEdgeImages(image, getImage(128), g, true,
          true);
        break;
      case 4 :
        drawEdgeImages(image, getImage(128), g, true,
          false);
        break;
      case 8 :
        drawEdgeImages(image, getImage(128), g, false,
          true);
        break;
      case 9 :
        drawEdgeImages(image, getImage(128), g, true,
          true);
        break;
      default :
        break;
      case 12 :
        drawEdgeImages(image, getImage(128), g, true,
          true);
        break;
    }
  }

  private void tickDoubleTap() {
    // & does not short-circuit, so doubleTapTicks goes up on every call, even while firstTapKey is 0. As
    // a byte it wraps from 127 to -128. Once firstTapKey is set, the reset fires on the first call
    // that finds doubleTapTicks at 4 or more.
    if (firstTapKey != 0 & doubleTapTicks++ >= 4)
    resetDoubleTap();
  }

  private void resetDoubleTap() {
    firstTapKey = 0;
    doubleTapTicks = 0;
    doubleTapKey = 0;
  }

  private void setCameraTarget(int x, int y, int stepX, int stepY, boolean jump) {
    // Clearing cameraFocus makes the camera hold on the fixed point (x, y), panning stepX and stepY pixels per
    // step.
    cameraFocus = null;
    cameraTargetX = x;
    cameraTargetY = y;
    panStepX = stepX;
    panStepY = stepY;
    panExtraX = 0;
    panExtraY = 0;
    // With jump set, the camera jumps straight to the target instead of panning. cameraLimited is
    // cleared around updateCamera so the jump is clamped to the whole map rather than the cell
    // range, and it is restored afterwards.
    if (jump) {
      cameraLeft = cameraTargetX - focusScreenX;
      cameraTop = cameraTargetY - playAreaHeight;
      boolean savedCameraLimited = cameraLimited;
      cameraLimited = false;
      updateCamera();
      // updateCamera applies the upper bound last, and that bound is negative when the map is
      // smaller than the screen. A 160-pixel-wide map gives -16, so zero is enforced again here.
      if (cameraLeft < 0)
      cameraLeft = 0;
      if (cameraTop < 0)
      cameraTop = 0;
      cameraLimited = savedCameraLimited;
    }
  }

  private static boolean isInCameraBand(Fighter fighter) {
    // True while the fighter's on-screen x lies in the middle half of the 176-pixel screen, from
    // 44 to 132 inclusive.
    int offset = fighter.posX - cameraLeft;
    return offset >= 44 && offset <= 132;
  }

  private void setCameraFocus(Fighter target) {
    cameraFocus = target;
    // Only the X lock is set here; updateCamera reads the target's Y on its next call.
    cameraTargetX = cameraFocus.posX;
  }

  private void updateCamera() {
    boolean settledX = false, settledY = false;
    boolean noPan = false;
    if (cameraFocus != null) {
      cameraTargetX = cameraFocus.posX;
      cameraTargetY = cameraFocus.posY;
      // A zero pan step would never move the camera, so it defaults to 4 pixels while following.
      if (panStepY == 0)
      panStepY = 4;
      if (panStepX == 0)
      panStepX = 4;
    }
    if (currentState == 3 || currentState == 29) {
      // The followed fighter is held at a quarter line: x 44 when its direction is 2, otherwise x
      // 132.
      if (cameraFocus.getFacing() == 2)
      focusScreenX = 44; else
      focusScreenX = 132;
      // nothing to pan while both fighters are in the centre band or standing still
      if (isInCameraBand(playerFighter) && isInCameraBand(playerFighter.opponent) || playerFighter.speedX == 0 && playerFighter.opponent.speedX == 0)
      noPan = true;
      if (!noPan) {
        // When exactly one fighter is in the band, the camera follows the one outside it.
        if (isInCameraBand(playerFighter) && !isInCameraBand(playerFighter.opponent))
        setCameraFocus(playerFighter.opponent); else
        if (!isInCameraBand(playerFighter) && isInCameraBand(playerFighter.opponent))
        setCameraFocus(playerFighter); else if (!isInCameraBand(playerFighter) && !isInCameraBand(playerFighter.opponent))
        if (playerFighter.posX - cameraLeft < 88) {
          if (Math.abs(playerFighter.posX - cameraLeft - 44) <= 35 && playerFighter.speedX > 0)
          setCameraFocus(playerFighter.opponent); else if (Math.abs(
          playerFighter.posX - cameraLeft - 44) <= 35 && playerFighter.speedX == 0 && playerFighter.opponent.speedX > 0)
          setCameraFocus(playerFighter.opponent); else if (Math.abs(
          playerFighter.posX - cameraLeft - 44) >= 44 - playerFighter.width && playerFighter.speedX < 0)
          setCameraFocus(playerFighter);
        } else if (Math.abs(playerFighter.posX - cameraLeft - 132) >= 141 && playerFighter.speedX < 0)
        setCameraFocus(playerFighter);
        // This is a dead zone of panStepX pixels. With cameraTargetX 300, focusScreenX 44 and
        // panStepX 4, the camera pans right while cameraLeft is below 252, pans left while it is
        // above 256, and rests from 252 to 256. A pan is held back if it would push the other
        // fighter more than half its width off screen.
        if (cameraLeft < cameraTargetX - (focusScreenX + panStepX)) {
          if (cameraFocus.opponent.posX - cameraLeft > cameraFocus.opponent.width / 2)
          cameraLeft += panStepX;
        } else if (cameraLeft > cameraTargetX - focusScreenX) {
          if (cameraFocus.opponent.posX - cameraLeft < 176 - cameraFocus.opponent.width / 2)
          cameraLeft -= panStepX;
        } else {
          panExtraX = 0;
          settledX = true;
        }
      }
    }
    // Vertically, only panExtraY changes here, by 4 per call once the gap exceeds 20 pixels. The
    // velocity also widens the lower edge of the dead zone.
    if (cameraTop < cameraTargetY - (playAreaHeight + panStepY + panExtraY)) {
      if (Math.abs(cameraTop - (cameraTargetY - (playAreaHeight + panStepY + panExtraY))) > 20)
      panExtraY += 4;
    } else if (cameraTop > cameraTargetY - playAreaHeight) {
      if (Math.abs(cameraTop - (cameraTargetY - playAreaHeight)) > 20)
      panExtraY += 4;
    } else {
      panExtraY = 0;
      settledY = true;
    }
    int minX = 0;
    int maxX = mapWidth - 176;
    int maxY = mapHeight - 208;
    // While cameraLimited, the horizontal range shrinks to the 16-pixel cells limitMinCell to limitMaxCell.
    // Cells 2 to 20 give x from 32 to 144.
    if (cameraLimited) {
      minX = limitMinCell << 4;
      maxX = (limitMaxCell << 4) - 176;
    }
    // Lower bounds are applied before upper ones, so the upper bound wins when the map is narrower
    // or shorter than the screen.
    if (cameraLeft <= minX) {
      cameraLeft = minX;
      panExtraX = 0;
      settledX = true;
    }
    if (cameraLeft >= maxX) {
      cameraLeft = maxX;
      panExtraX = 0;
      settledX = true;
    }
    if (cameraTop <= 0) {
      cameraTop = 0;
      panExtraY = 0;
      settledY = true;
    }
    if (cameraTop >= maxY) {
      cameraTop = maxY;
      panExtraY = 0;
      settledY = true;
    }
    // cameraSnap is one-shot and counts both axes as settled for a single call.
    if (cameraSnap) {
      cameraSnap = false;
      settledX = settledY = true;
    }
    // Wait events are removed once both axes are settled. Outside states 3 and 29, X only settles
    // at a map edge or through cameraSnap.
    if (settledX && settledY && waitForCamera) {
      removeWaitEvents();
      waitForCamera = !waitForCamera;
    }
  }

  /**
   * Starts a new text from page 0. An id starting with "s" is followed by a level number and shows
   * scriptLines[stage * 6 + level], where stage is enemyId's position in storyOpponents, or 0 if it is
   * absent. Any other id is shown as given. Lines wrap at textWidth - 10, with '^' as the line
   * break.
   */
  private void showText(String textKind, String id) {
    int lineWidth = textWidth - 10;
    dialogLines = null;
    dialogPage = 0;
    dialogVisible = true;
    dialogKind = textKind;
    if (id.startsWith("s")) {
      int stage = 0;
      for (byte i = 0; i < storyOpponents.length; i++) {
        if (enemyId == storyOpponents[i]) {
          stage = i;
          break;
        }
      }
      // Integer.parseInt throws NumberFormatException if the rest of id is not a number.
      int level = Integer.parseInt(id.substring(1).toString());
      String note = "";
      // There are six entries per stage, so stage 2, level 3 reads entry 15. Only the last entry
      // gets the unlock note, chosen by playerCharacterId when the matching flag is false. Codes 1 and
      // 2 both name fighterNames[2], and other codes add nothing.
      if (stage * 6 + level == scriptLines.length - 1)
      switch (playerCharacterId) {
      default:
        break;

      case 1: // '\001'
      case 2: // '\002'
        if (!activated)
        note = new StringBuffer().append("角色").append(fighterNames[2]).append("已开启。").toString();
        break;

      case 3: // '\003'
        if (!invincibleUnlocked)
        note = new StringBuffer().append("角色").append(fighterNames[3]).append("已开启。").toString();
        break;

      case 4: // '\004'
        if (!angerUnlocked)
        note = new StringBuffer().append("角色").append(fighterNames[4]).append("已开启。").toString();
        break;

      case 5: // '\005'
        if (!charactersUnlocked)
        note = new StringBuffer().append("角色").append(fighterNames[5]).append("已开启。").toString();
        break;

      case 6: // '\006'
        if (!storyModeUnlocked)
        note = new StringBuffer().append("角色").append(fighterNames[6]).append("已开启。").toString();
        break;

      case 7: // '\007'
        if (!difficultyUnlocked)
        note = new StringBuffer().append("角色").append(fighterNames[7]).append("已开启。").toString();
        break;
      }
      dialogLines = wrapText(new StringBuffer().append(scriptLines[stage * 6 + level]).append(note).toString(), smallFont,
      lineWidth, '^');
    } else {
      dialogLines = wrapText(id, smallFont, lineWidth, '^');
    }
  }

  /**
   * Draws nothing until showText has run. Page dialogPage shows linesPerPage lines starting at
   * dialogPage * linesPerPage, so with 3 lines per page, page 2 shows lines 6 to 8. Indices past
   * the end are skipped.
   */
  private void drawText(Graphics g, int unused) {
    if (!dialogVisible)
    return;
    if (dialogLines != null) {
      g.setFont(smallFont);
      int y = 107;
      // "info" text starts 5 pixels lower and is centred on x 88 (anchor 17, TOP|HCENTER), while
      // other text is drawn from x 2.
      if (dialogKind.compareTo("info") == 0)
      y = 112;
      // In state 28 the panel behind the text is not painted and the clip is left as it was.
      if (currentState != 28) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0x330639);
        g.fillRect(0, 104, 176, 50);
      }
      int count = dialogLines.size();
      for (int j = 0; j < linesPerPage; j++) {
        int i = dialogPage * linesPerPage + j;
        if (i < count) {
          g.setColor(textColor);
          if (dialogKind.compareTo("info") == 0)
          g.drawString(new StringBuffer().append("").append(dialogLines.elementAt(i)).toString(), 88,
          y + fontHeight * j, 17);
          else
          drawAlignedString(g, new StringBuffer().append("").append(dialogLines.elementAt(i)).toString(), 2,
          y + fontHeight * j, 0);
        }
      }
    }
  }

  /**
   * Slots 0 to 8 are fighters, with 0 the player and 1 to 8 opponents. Higher slots are items and
   * props.
   */
  private static boolean isValidSlot(int slot) {
    return slot >= 0 && slot <= 8;
  }

  private ObjectList addFighter(int slot, int cellX, int cellY, int direction, String name) {
    return createFighter(0, cellX, cellY, 2, 1, name);
  }

  private ObjectList createFighter(int slot, int cellX, int cellY, int direction, int type,
    String name) {
    Fighter fighter = new Fighter();
    int hitAnimIds[] = {
      17, 18
    };
    int slashAnimIds[] = {
      54, 55
    };
    // The shared hit and slash frame tables are loaded only for fighter slots.
    if (isValidSlot(slot)) {
      loadResources(hitAnimIds);
      loadResources(slashAnimIds);
    }
    fighter.kind = (byte) slot;
    fighter.type = type > 0 ? type : 1;
    switch (slot) {
    default:
      fighter.width = tileWidth;
      fighter.height = tileHeight;
      break;

    case 0: // '\0'
      fighter.name = "玩家";
      fighter.maxHealth = 2048;
      fighter.health = 2048;
      fighter.power = 1;
      fighter.moveIds = new int[] {
        11, 15, 16, 30, 18, 19, 20, 14, 12
      };
      if (isCheatMode())
      fighter.moveDamages = new int[] {
        1010, 1010, 2010, 2000, 2400, 2400, 2400, 2400, 2400
      }; else
      fighter.moveDamages = new int[] {
        60, 60, 100, 100, 200, 150, 400, 400, 200
      };
      // An unrecognised playerName leaves the static playerCharacterId at its previous value.
      if (playerName.compareTo("kyo") == 0) {
        playerCharacterId = 1;
        fighter.width = 32;
        fighter.height = 64;
        fighter.frameIds = new int[] {
          64, 65, 148, 66
        };
        int specialAnimIds[] = {
          153, 154
        };
        loadResources(specialAnimIds);
        fighter.setSpecialAnimation(specialAnimIds, getAnimation(specialAnimIds));
      } else if (playerName.compareTo("terry") == 0) {
        playerCharacterId = 2;
        fighter.width = 32;
        fighter.height = 64;
        fighter.frameIds = new int[] {
          50, 51, 148, 53
        };
        int specialAnimIds[] = {
          140, 141
        };
        loadResources(specialAnimIds);
        fighter.setSpecialAnimation(specialAnimIds, getAnimation(specialAnimIds));
      } else if (playerName.compareTo("athean") == 0) {
        playerCharacterId = 3;
        fighter.width = 32;
        fighter.height = 64;
        fighter.frameIds = new int[] {
          70, 71, 148, 72
        };
      } else if (playerName.compareTo("kim") == 0) {
        playerCharacterId = 4;
        fighter.width = 52;
        fighter.height = 64;
        fighter.frameIds = new int[] {
          67, 68, 148, 69
        };
      } else if (playerName.compareTo("leona") == 0) {
        playerCharacterId = 5;
        fighter.width = 38;
        fighter.height = 70;
        fighter.frameIds = new int[] {
          73, 74, 148, 75
        };
      } else if (playerName.compareTo("ryo") == 0) {
        playerCharacterId = 6;
        fighter.width = 40;
        fighter.height = 72;
        fighter.frameIds = new int[] {
          60, 61, 148, 62
        };
        int specialAnimIds[] = {
          151, 152
        };
        loadResources(specialAnimIds);
        fighter.setSpecialAnimation(specialAnimIds, getAnimation(specialAnimIds));
      } else if (playerName.compareTo("iori") == 0) {
        playerCharacterId = 7;
        fighter.width = 56;
        fighter.height = 74;
        fighter.frameIds = new int[] {
          57, 58, 148, 59
        };
        int specialAnimIds[] = {
          149, 150
        };
        loadResources(specialAnimIds);
        fighter.setSpecialAnimation(specialAnimIds, getAnimation(specialAnimIds));
      } else if (playerName.compareTo("gis") == 0) {
        playerCharacterId = 8;
        fighter.width = 60;
        fighter.height = 70;
        fighter.frameIds = new int[] {
          76, 77, 148, 78
        };
      }
      fighter.charCode = playerCharacterId;
      fighter.setHitAnimation(hitAnimIds, getAnimation(hitAnimIds));
      fighter.setProjectileAnimation(slashAnimIds, getAnimation(slashAnimIds));
      // playerCharacterId indexes characterKeys, so one of the name branches above must have set it.
      resourceNames[4] = new StringBuffer().append("u_s_").append(characterKeys[playerCharacterId]).append(".png").toString();
      break;

    case 1: // '\001'
      fighter.maxHealth = 2048;
      fighter.health = 2048;
      fighter.frameIds = new int[] {
        64, 65, 148, 66
      };
      int kyoSpecialIds[] = {
        153, 154
      };
      loadResources(kyoSpecialIds);
      fighter.setSpecialAnimation(kyoSpecialIds, getAnimation(kyoSpecialIds));
      // When the opponent is the same character as the player, the first frame id is swapped for
      // another.
      if (playerName.compareTo(enemyName) == 0)
      fighter.frameIds[0] = 82;
      fighter.setHitAnimation(hitAnimIds, getAnimation(hitAnimIds));
      fighter.width = 32;
      fighter.height = 64;
      fighter.charCode = (byte) slot;
      break;

    case 2: // '\002'
      fighter.maxHealth = 2048;
      fighter.health = 2048;
      fighter.frameIds = new int[] {
        50, 51, 148, 53
      };
      if (playerName.compareTo(enemyName) == 0)
      fighter.frameIds[0] = 56;
      fighter.width = 32;
      fighter.height = 64;
      int terrySpecialIds[] = {
        140, 141
      };
      loadResources(terrySpecialIds);
      fighter.setSpecialAnimation(terrySpecialIds, getAnimation(terrySpecialIds));
      fighter.charCode = (byte) slot;
      break;

    case 3: // '\003'
      fighter.maxHealth = 2048;
      fighter.health = 2048;
      fighter.frameIds = new int[] {
        70, 71, 148, 72
      };
      if (playerName.compareTo(enemyName) == 0)
      fighter.frameIds[0] = 84;
      fighter.setHitAnimation(hitAnimIds, getAnimation(hitAnimIds));
      fighter.width = 32;
      fighter.height = 64;
      fighter.charCode = (byte) slot;
      break;

    case 4: // '\004'
      fighter.maxHealth = 2048;
      fighter.health = 2048;
      fighter.frameIds = new int[] {
        67, 68, 148, 69
      };
      if (playerName.compareTo(enemyName) == 0)
      fighter.frameIds[0] = 83;
      fighter.setHitAnimation(hitAnimIds, getAnimation(hitAnimIds));
      fighter.width = 52;
      fighter.height = 64;
      fighter.charCode = (byte) slot;
      break;

    case 5: // '\005'
      fighter.maxHealth = 2048;
      fighter.health = 2048;
      fighter.frameIds = new int[] {
        73, 74, 148, 75
      };
      if (playerName.compareTo(enemyName) == 0)
      fighter.frameIds[0] = 85;
      fighter.setHitAnimation(hitAnimIds, getAnimation(hitAnimIds));
      fighter.width = 38;
      fighter.height = 70;
      fighter.charCode = (byte) slot;
      break;

    case 6: // '\006'
      fighter.width = 40;
      fighter.height = 72;
      fighter.maxHealth = 2048;
      fighter.health = 2048;
      fighter.charCode = (byte) slot;
      fighter.frameIds = new int[] {
        60, 61, 148, 62
      };
      int ryoSpecialIds[] = {
        151, 152
      };
      loadResources(ryoSpecialIds);
      fighter.setSpecialAnimation(ryoSpecialIds, getAnimation(ryoSpecialIds));
      if (playerName.compareTo(enemyName) == 0)
      fighter.frameIds[0] = 81;
      fighter.setHitAnimation(hitAnimIds, getAnimation(hitAnimIds));
      break;

    case 7: // '\007'
      fighter.maxHealth = 2048;
      fighter.health = 2048;
      fighter.frameIds = new int[] {
        57, 58, 148, 59
      };
      int ioriSpecialIds[] = {
        149, 150
      };
      loadResources(ioriSpecialIds);
      fighter.setSpecialAnimation(ioriSpecialIds, getAnimation(ioriSpecialIds));
      if (playerName.compareTo(enemyName) == 0)
      fighter.frameIds[0] = 80;
      fighter.setHitAnimation(hitAnimIds, getAnimation(hitAnimIds));
      fighter.width = 56;
      fighter.height = 74;
      fighter.charCode = (byte) slot;
      break;

    case 8: // '\b'
      fighter.maxHealth = 2048;
      fighter.health = 2048;
      fighter.frameIds = new int[] {
        76, 77, 148, 78
      };
      if (playerName.compareTo(enemyName) == 0)
      fighter.frameIds[0] = 86;
      fighter.setHitAnimation(hitAnimIds, getAnimation(hitAnimIds));
      fighter.width = 60;
      fighter.height = 70;
      fighter.charCode = (byte) slot;
      break;

    case 9: // '\t'
      fighter.frameIds = new int[] {
        89, 90
      };
      fighter.isItem = true;
      break;

    case 10: // '\n'
      fighter.frameIds = new int[] {
        91, 92
      };
      fighter.isItem = true;
      break;

    case 11: // '\013'
      fighter.frameIds = new int[] {
        88, 102
      };
      break;

    case 12: // '\f'
      fighter.frameIds = new int[] {
        29, 30
      };
      break;

    case 14: // '\016'
      fighter.frameIds = new int[] {
        27, 24
      };
      break;

    case 15: // '\017'
      fighter.frameIds = new int[] {
        21, 25
      };
      break;

    case 16: // '\020'
      fighter.frameIds = new int[] {
        79, 16
      };
      break;

    case 17: // '\021'
      fighter.frameIds = new int[] {
        122, 104
      };
      break;

    case 18: // '\022'
      fighter.frameIds = new int[] {
        37, 38
      };
      break;

    case 19: // '\023'
      fighter.frameIds = new int[] {
        40, 39
      };
      break;

    case 20: // '\024'
      fighter.frameIds = new int[] {
        126, 127, 41
      };
      break;

    case 21: // '\025'
      break;
    }
    // Opponent setup links both fighters, so playerFighter must already be set when any slot from
    // 1 to 8 is created. Slot 8 gets its own, higher damage table.
    if (slot != 0 && isValidSlot(fighter.kind)) {
      fighter.moveIds = new int[] {
        11, 15, 16, 30, 18, 19, 20, 14, 12
      };
      fighter.moveDamages = new int[] {
        60, 60, 60, 60, 200, 150, 400, 400, 200
      };
      if (slot == 8)
      fighter.moveDamages = new int[] {
        100, 100, 150, 150, 250, 200, 600, 400, 400
      };
      enemyId = (byte) slot;
      playerFighter.opponent = fighter;
      fighter.opponent = playerFighter;
      fighter.setHitAnimation(hitAnimIds, getAnimation(hitAnimIds));
      fighter.setProjectileAnimation(slashAnimIds, getAnimation(slashAnimIds));
      // Scene 29 raises this opponent to powerStock 3 and power 127.
      if (hitTarget == 29) {
        fighter.powerStock = 3;
        fighter.power = 127;
      }
    }
    loadResources(fighter.frameIds);
    fighter.animation = getAnimation(fighter.frameIds);
    // listId is the creation counter, which rises for every fighter created, items included.
    fighter.listId = nextListId;
    placeOnTile(fighter, cellX, cellY);
    fighter.setFacing(direction);
    fighter.name = name;
    // opponentCount counts opponents only.
    if (isValidSlot(fighter.kind) && fighter.kind != 0)
    opponentCount++;
    actors.add(fighter);
    nextListId++;
    return null;
  }

    /**
     * 999 in either argument keeps that coordinate; depth always follows the vertical position.
     */
    private void placeOnTile(Fighter fighter, int column, int row) {
        if (column != 999) {
            fighter.posX = tileCenter(column, row)[0];
        }
        if (row != 999) {
            fighter.posY = tileCenter(column, row)[1];
        }
        fighter.floorY = fighter.posY;
    }

    /**
     * The top sprite sits a full body height above the fighter's position.
     */
    private void showHitEffect(Fighter fighter, boolean unused, int action) {
        fighter.hitEffect.hidden = false;
        fighter.hitEffect.posY = fighter.posY - fighter.height;
        updateSpriteFrame(fighter.hitEffect, action, fighter.getFacing(), true);
    }

    /**
     * The layer is saved before zeroing so it can be restored later; the sub-sprite starts at
     * the origin on frame 0.
     */
    private void showSuperEffect(Fighter fighter, int unused) {
        fighter.superEffect.hidden = false;
        fighter.superEffect.removed = false;
        fighter.baseLayer = fighter.layer;
        fighter.layer = 0;
        fighter.superEffect.posY = 0;
        fighter.superEffect.posX = 0;
        updateSpriteFrame(fighter.superEffect, 0, fighter.getFacing(), true);
    }

    /**
     * Vertical placement of the effect sprite depends on the fighter's character; the final branch
     * nets 18 pixels above mid-body.
     */
    private void launchProjectile(Fighter fighter, int action) {
        fighter.projectile.hidden = false;
        fighter.projectile.removed = false;
        if (isCharacter(fighter, 1)) {
            if (action == 1) {
                fighter.projectile.posY = fighter.posY - 42;
            } else {
                fighter.projectile.posY = fighter.posY;
            }
        } else if (isCharacter(fighter, 4)) {
            fighter.projectile.posY = fighter.posY - 40;
        } else if (isCharacter(fighter, 3)) {
            fighter.projectile.posY = fighter.posY - 40;
        } else if (isCharacter(fighter, 5)) {
            fighter.projectile.posY = fighter.posY - 40;
        } else if (isCharacter(fighter, 8)) {
            fighter.projectile.posY = fighter.posY - 50;
        } else if (isCharacter(fighter, 2)) {
            fighter.projectile.posY = (fighter.posY - (fighter.height / 2)) + 5;
        } else if (isCharacter(fighter, 6)) {
            fighter.projectile.posY = fighter.posY;
        } else {
            fighter.projectile.posY = (fighter.posY - (fighter.height / 2)) - 20;
            fighter.projectile.posY += 2;
        }
        fighter.projectile.floorY = fighter.floorY;
        // Offset is added when facing 2 and subtracted otherwise, and the speed points the
        // opposite way: facing 1 moves at -15.
        fighter.projectile.posX = fighter.posX + (fighter.getFacing() == 2 ? fighter.offsetX : -fighter.offsetX);
        fighter.projectile.speedX = fighter.getFacing() == 1 ? -15 : 15;
        updateSpriteFrame(fighter.projectile, action, fighter.getFacing(), true);
    }

    private Fighter getSprite(int index) {
        return (Fighter) this.actors.elementAt(index);
    }

    /**
     * "-1" and "-2" are group selectors, and the player's script name always maps to slot 0. An
     * unknown name also yields -1, which callers treat as every sprite but the player.
     */
    private int findActorIndex(String name) {
        if (name.equals("-1")) {
            return -1;
        }
        if (name.equals("-2")) {
            return -2;
        }
        if (name.equals("玩家")) {
            return 0;
        }
        for (int i = 0; i < this.actors.size(); i++) {
            if (name.equals(getSprite(i).name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * -1 removes every sprite but slot 0, -2 removes all of them; a single removal counts down
     * opponentCount only for kinds that pass isValidSlot.
     */
    private void removeActor(int index) {
        if (index == -1) {
            for (int i = this.actors.size() - 1; i > 0; i--) {
                this.actors.removeAt(i);
            }
            this.nextListId = 1;
            return;
        }
        if (index == -2) {
            this.actors.clear();
            this.nextListId = 0;
            return;
        }
        if (isValidSlot(getSprite(index).kind)) {
            this.opponentCount--;
        }
        this.actors.removeAt(index);
    }

    /**
     * -1 covers every sprite but slot 0; -2 covers only kinds passing isValidSlot; a single index
     * also resets the AI state and changes the unit's state.
     */
    private void disableAi(int index) {
        if (index == -1) {
            for (int i = 1; i < this.actors.size(); i++) {
                getSprite(i).aiDisabled = true;
            }
            return;
        }
        if (index == -2) {
            for (int i = 0; i < this.actors.size(); i++) {
                if (isValidSlot(getSprite(i).kind)) {
                    getSprite(i).aiDisabled = true;
                }
            }
            return;
        }
        Fighter fighter = getSprite(index);
        fighter.aiDisabled = true;
        fighter.aiState = 0;
        setActionWithSource(fighter, null, (short) 32512);
    }

    /**
     * Unlike disableAi, -2 here re-enables every sprite regardless of kind.
     */
    private void enableAi(int index) {
        if (index == -1) {
            for (int i = 1; i < this.actors.size(); i++) {
                getSprite(i).aiDisabled = false;
            }
        } else if (index == -2) {
            for (int i = 0; i < this.actors.size(); i++) {
                getSprite(i).aiDisabled = false;
            }
        } else {
            getSprite(index).aiDisabled = false;
        }
    }

    private void setSpriteHidden(String name, boolean hidden) {
        int index = findActorIndex(name);
        // This also runs for names that match no sprite, since findActorIndex returns -1 for
        // them.
        if (index == -1) {
            for (int i = 1; i < this.actors.size(); i++) {
                getSprite(i).hidden = hidden;
            }
            return;
        }
        getSprite(index).hidden = hidden;
        new StringBuffer().append("sprite_getOnIndex(2).isHide = ").append(getSprite(2).hidden).toString();
    }

    // Attack box of the first sprite against the body box of the second, within the second's depth range.
    private static boolean spritesOverlap(Fighter attacker, Fighter target) {
        if (Math.abs(attacker.floorY - target.floorY) <= target.depth) {
            int attackLeft = attacker.getAttackBox(0) + attacker.posX;
            int attackTop = attacker.getAttackBox(1) + attacker.posY;
            int attackRight = attacker.getAttackBox(2) + attacker.posX;
            int attackBottom = attacker.getAttackBox(3) + attacker.posY;
            int bodyLeft = target.getBodyBox(0) + target.posX;
            int bodyTop = target.getBodyBox(1) + target.posY;
            int bodyRight = target.getBodyBox(2) + target.posX;
            int bodyBottom = target.getBodyBox(3) + target.posY;
            if (bodyLeft + 1 <= attackRight - 1 && attackLeft + 1 <= bodyRight - 1 && bodyTop + 1 <= attackBottom - 1 && attackTop + 1 <= bodyBottom - 1
                    && !(attackLeft == attackRight && attackTop == attackBottom) && !(bodyLeft == bodyRight && bodyTop == bodyBottom)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each sequence entry takes two values per step; the first, read as an unsigned byte, is the
     * frame shown.
     */
    private static int getSequenceFrame(Animation animation, int action, int step) {
        return animation.sequences[action][(step << 1) + 0] & 255;
    }

    private void updateSpriteFrame(Fighter fighter, int action, int facing, boolean force) {
        Animation animation = getAnimation(fighter.frameIds);
        // Restart the action when forced or when it changes; otherwise the running frame counters
        // are kept.
        if (force | (action != fighter.animState[1])) {
            fighter.animState[1] = action;
            fighter.animState[2] = 0;
            fighter.animState[3] = 0;
            fighter.animState[0] = getSequenceFrame(animation, fighter.animState[1], fighter.animState[2]);
            fighter.animationEnded = false;
            fighter.lastFrame = -1;
            // changingAction holds the new action only while setFacing runs and is -1 again
            // afterwards.
            fighter.changingAction = fighter.animState[1];
            fighter.setFacing(facing);
            fighter.changingAction = -1;
        }
    }

    /**
     * Returns null when the entry is missing or is not a decodable image, so callers must tolerate
     * null images.
     */
    private static Image loadImage(String name) {
        try {
            byte[] data = readPackedResource(name);
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null on any read failure, the same way loadImage does.
     */
    private static ByteArrayInputStream openPackedResource(String name) {
        try {
            return new ByteArrayInputStream(readPackedResource(name));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // The index lists name, offset and length per entry; entry data is stored with every byte shifted by 8.
    private static byte[] readPackedResource(String name) throws IOException {
        // Index layout: a base offset, an entry count, then per entry a UTF name, a long offset
        // (base added) and an int length.
        DataInputStream indexStream = new DataInputStream(name.getClass().getResourceAsStream(resourcePackPath));
        short baseOffset = indexStream.readShort();
        short entryCount = indexStream.readShort();
        String[] names = new String[entryCount];
        long[] offsets = new long[entryCount];
        int[] lengths = new int[entryCount];
        for (int i = 0; i < entryCount; i++) {
            names[i] = indexStream.readUTF();
            // The stored offset is shifted by the base from the header.
            offsets[i] = indexStream.readLong() + baseOffset;
            lengths[i] = indexStream.readInt();
        }
        // Entry data is read from "/pack/" followed by the entry's position in the index, with the
        // length from the index; no match returns null.
        for (int i = 0; i < names.length; i++) {
            if (name.equals(names[i])) {
                DataInputStream entryStream = new DataInputStream(name.getClass().getResourceAsStream(new StringBuffer().append("/pack/").append(i).toString()));
                byte[] data = new byte[lengths[i]];
                entryStream.readFully(data);
                entryStream.close();
                // Undo the shift with byte wraparound, e.g. stored 5 becomes -3 (0xFD) and stored
                // 0 becomes -8.
                for (int j = 0; j < data.length; j++) {
                    data[j] = (byte) (data[j] - 8);
                }
                return data;
            }
        }
        indexStream.close();
        return null;
    }

    /**
     * A running shake is never replaced; a count of -1 repeats until stopShake, and counts below
     * -1 are ignored.
     */
    private void startShake(int type, int count, boolean unused) {
        if (this.shakeCount != 0) {
            return;
        }
        if (count < -1) {
            return;
        }
        this.shakeType = (byte) type;
        this.shakeCount = (byte) count;
        this.shakeStep = 0;
    }

    private void stopShake() {
        this.shakeCount = 0;
        this.shakeStep = 0;
        this.shakeType = -1;
    }

    private void applyShake(Graphics graphics) {
        if (this.shakeCount != 0) {
            byte dx = 0;
            byte dy = 0;
            // Types 1 and 2 jitter horizontally or vertically by these amounts; type 3 moves
            // diagonally.
            byte[] offsets = {-4, 4, -2, 2, -1, 1};
            switch (this.shakeType) {
                case 1:
                    dx = offsets[this.shakeStep];
                    break;
                case 2:
                    dy = offsets[this.shakeStep];
                    break;
                case 3:
                    byte[] diagonal = {1, -1, -1, 0, 0, 0};
                    dx = diagonal[this.shakeStep];
                    dy = diagonal[this.shakeStep];
                    break;
                // Types 4 and 5 only shorten the cycle to two steps; the offset stays zero.
                case 4:
                    offsets = new byte[]{1, -1};
                    break;
                case 5:
                    offsets = new byte[]{1, 0};
                    break;
            }
            graphics.translate(dx, dy);
            // The old step is compared, so a six-entry table wraps after step 5: one cycle is six
            // frames, and each cycle uses up one count.
            if (this.shakeStep++ > offsets.length - 2) {
                this.shakeStep = 0;
                if (this.shakeCount != -1) {
                    this.shakeCount = (byte) (this.shakeCount - 1);
                    if (this.shakeCount == 0) {
                        this.shakeCount = 0;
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
    private void startFade(int type) {
        this.fadeType = (byte) type;
        this.keyLocked = true;
        if (this.fadeType == 1 || this.fadeType == 3) {
            this.fadeStep = 6;
            // Closing while bars are already showing on screen state 4 ends at once and releases
            // any script waiting on the fade.
            if (this.fadeHeight > 0 && flowState == 4) {
                this.fadeType = 0;
                this.fadeStep = 0;
                removeWaitEvents();
                this.keyLocked = false;
                return;
            }
            return;
        }
        if (this.fadeType == 2 || this.fadeType == 4) {
            this.fadeStep = -6;
        }
    }

    private void drawFade(Graphics graphics) {
        if (this.fadeType > 0) {
            this.fadeHeight = (short) (this.fadeHeight + this.fadeStep);
            if (this.fadeStep > 0) {
                // Types 1 and 2 stop above 52 pixels; types 3 and 4 stop above 104, half of the
                // 208-pixel height, so the screen is covered. Type 1 stops at 54 after nine
                // frames.
                int limit = this.fadeType <= 2 ? 52 : 104;
                if (this.fadeHeight > limit) {
                    this.fadeType = 0;
                    this.fadeStep = 0;
                    removeWaitEvents();
                    this.keyLocked = false;
                }
            } else if (this.fadeHeight < this.fadeStep) {
                this.fadeType = 0;
                this.fadeStep = 0;
                removeWaitEvents();
                this.keyLocked = false;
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
            if (currentState != 3) {
                return;
            }
        }
    }

    /**
     * The player in slot 0 survives unless rebuildPlayer is set; then every sprite goes and a new
     * player is built by the next loadStage.
     */
    private void resetGame() {
        releaseAllResources();
        removeTriggerById(-2);
        this.opponentCount = 0;
        if (this.rebuildPlayer) {
            removeActor(-2);
            this.playerFighter = null;
            this.rebuildPlayer = false;
        } else {
            removeActor(-1);
        }
        this.cameraLimited = false;
        this.mapData = null;
        this.cameraFocus = null;
        cameraTargetX = 0;
        this.cameraTargetY = 0;
        this.panStepX = 0;
        this.panStepY = 0;
        this.panExtraX = 0;
        this.panExtraY = 0;
        cameraLeft = 0;
        cameraTop = 0;
        this.waitForCamera = false;
        this.firedTrigger = null;
        clearEvents();
        resetDoubleTap();
        stopShake();
        this.fadeHeight = 0;
        this.fadeType = 0;
        this.fadeStep = 0;
        this.keyLocked = false;
        // Run the collector only after the map, sprites and caches have been dropped.
        System.gc();
    }

    private void loadStage(String stage) {
        // State is reset before reading so nothing from the previous stage survives.
        resetGame();
        this.previousSelection = 0;
        this.aiOpeningPattern = 0;
        if (this.playerFighter == null) {
            addFighter(0, 1, 10, 2, "玩家");
            this.playerFighter = getSprite(0);
        } else {
            loadResources(this.playerFighter.frameIds);
            // Only character 3 gets the extra animation set 109/125 loaded onto the kept player.
            if (playerCharacterId != 6 && playerCharacterId != 2 && playerCharacterId != 1 && playerCharacterId != 4 && playerCharacterId == 3) {
                int[] specialIds = {109, 125};
                loadResources(specialIds);
                this.playerFighter.setSpecialAnimation(specialIds, getAnimation(specialIds));
            }
        }
        // A full gauge is granted by either flag, by stage mode 3 or on level 29.
        if (this.storyStarted || this.invincibleActive || gameMode == 3 || this.hitTarget == 29) {
            this.playerFighter.powerStock = 3;
            this.playerFighter.power = 127;
        }
        try {
            // map.dat starts with a layer count byte, row and column counts as unsigned shorts,
            // and tile width and height as bytes.
            DataInputStream mapStream = openResource("map.dat");
            this.mapLayerCount = mapStream.readUnsignedByte();
            int rows = mapStream.readUnsignedShort();
            int columns = mapStream.readUnsignedShort();
            tileWidth = mapStream.readUnsignedByte();
            tileHeight = mapStream.readUnsignedByte();
            // Columns set the width, e.g. 40 columns of 16-pixel tiles give 640 pixels.
            mapWidth = columns * tileWidth;
            mapHeight = rows * tileHeight;
            this.mapLayers = new ObjectList(this.mapLayerCount);
            // mapLayerCount-1 grids are allocated; with 3 layers, grid 0 comes straight after the
            // header and grid 1 follows a 6-byte header that is skipped.
            for (int i = 0; i < this.mapLayerCount - 1; i++) {
                this.mapLayers.add(new short[rows][columns]);
            }
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < columns; col++) {
                    ((short[][]) this.mapLayers.elementAt(0))[row][col] = mapStream.readShort();
                }
            }
            if (this.mapLayerCount > 2) {
                for (int layer = 1; layer < this.mapLayerCount - 1; layer++) {
                    mapStream.readUnsignedShort();
                    mapStream.readUnsignedShort();
                    mapStream.readUnsignedByte();
                    mapStream.readUnsignedByte();
                    for (int row = 0; row < rows; row++) {
                        for (int col = 0; col < columns; col++) {
                            ((short[][]) this.mapLayers.elementAt(layer))[row][col] = mapStream.readShort();
                        }
                    }
                }
            }
            int cellRows = mapStream.readUnsignedShort();
            if (cellRows != -1) {
                int cellColumns = mapStream.readUnsignedShort();
                this.gridCellWidth = mapStream.readUnsignedByte();
                this.gridCellHeight = mapStream.readUnsignedByte();
                // Collision cells are stored as signed bytes and widened to shorts.
                this.mapData = new short[cellRows][cellColumns];
                for (int row = 0; row < cellRows; row++) {
                    for (int col = 0; col < cellColumns; col++) {
                        this.mapData[row][col] = mapStream.readByte();
                    }
                }
            }
            closeQuietly(mapStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // "tea" loads only the two portraits, and "key" loads nothing extra; every other stage
        // loads the overlay, the shared frame tables and the portraits, and resets the camera.
        if (stage.compareTo("tea") == 0 || stage.compareTo("key") == 0) {
            if (stage.compareTo("tea") == 0) {
                resources[19] = loadImage(new StringBuffer().append("u_n_").append(this.playerName).append(".png").toString());
                resources[20] = loadImage(new StringBuffer().append("u_n_").append(this.enemyName).append(".png").toString());
                resourceNames[5] = new StringBuffer().append("u_s_").append(this.enemyName).append(".png").toString();
                resourceNames[4] = new StringBuffer().append("u_s_").append(this.playerName).append(".png").toString();
                this.roundResult = -1;
            }
        } else {
            this.screenImages = null;
            this.screenImages = new Image[1];
            for (int i = 0; i < this.screenImages.length; i++) {
                this.screenImages[i] = loadImage(new StringBuffer().append("gis_add").append(i).append(".png").toString());
            }
            this.roundResult = 7;
            loadResources(new int[]{6, 3, 8, 9, 12, 13, 14, 93, 94, 95});
            if (this.deathMode) {
                loadResource(114);
                loadResource(116);
            }
            resources[19] = loadImage(new StringBuffer().append("u_n_").append(this.playerName).append(".png").toString());
            resources[20] = loadImage(new StringBuffer().append("u_n_").append(this.enemyName).append(".png").toString());
            resourceNames[5] = new StringBuffer().append("u_s_").append(this.enemyName).append(".png").toString();
            resourceNames[4] = new StringBuffer().append("u_s_").append(this.playerName).append(".png").toString();
            if (gameMode == 0 || gameMode == 4) {
                resourceNames[10] = new StringBuffer().append("f_").append(this.playerName).append(".png").toString();
                resourceNames[28] = new StringBuffer().append("f_").append(this.enemyName).append(".png").toString();
            }
            setCameraTarget(0, 0, 0, 0, true);
        }
        // Start positions are published as script variables only after the map and camera are set.
        addVariable("px", String.valueOf(this.playerFighter.posX));
        addVariable("pz", String.valueOf(this.playerFighter.floorY));
        addVariable("mx", String.valueOf(cameraLeft));
        addVariable("mz", String.valueOf(cameraTop));
    }

    private static boolean hasRecordStore(String name) {
        String[] storeNames = RecordStore.listRecordStores();
        // listRecordStores gives null when the suite has no stores.
        if (storeNames == null) {
            return false;
        }
        for (byte i = 0; i < storeNames.length; i = (byte) (i + 1)) {
            if (storeNames[i].equals(name)) {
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
            // Record layout: a soundMode byte, seven booleans in this order, then one byte per
            // unlock flag.
            dataOutputStream.writeByte(this.soundMode);
            dataOutputStream.writeBoolean(this.invincibleActive);
            dataOutputStream.writeBoolean(this.activated);
            dataOutputStream.writeBoolean(this.invincibleUnlocked);
            dataOutputStream.writeBoolean(this.angerUnlocked);
            dataOutputStream.writeBoolean(this.charactersUnlocked);
            dataOutputStream.writeBoolean(this.storyModeUnlocked);
            dataOutputStream.writeBoolean(this.difficultyUnlocked);
            for (byte b = 0; b < this.keyBindings.length; b = (byte) (b + 1)) {
                dataOutputStream.writeByte(this.keyBindings[b]);
            }
            this.settingsStore = RecordStore.openRecordStore(str, true);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            if (this.settingsStore.getNumRecords() == 0) {
                this.settingsRecordId = this.settingsStore.addRecord(byteArray, 0, byteArray.length);
            } else {
                this.settingsStore.setRecord(this.settingsRecordId, byteArray, 0, byteArray.length);
            }
            this.settingsStore.closeRecordStore();
            dataOutputStream.close();
            byteArrayOutputStream.close();
        } catch (Exception e2) {
            // On failure the store is closed quietly and the save is lost.
            try {
                this.settingsStore.closeRecordStore();
            } catch (Exception e3) {
            }
        }
    }


   /**
    * Reads the saved settings from the last record of the "streetFighter" store. The layout is one
    * soundMode byte, seven booleans in field order, then one byte per key binding.
    */
   private void loadSaveData() {
      String name = "streetFighter";
      byte[] blank = new byte[4];

      for(int bytes = 0; bytes < blank.length; bytes++) {
         blank[bytes] = 0;
      }

      try {
         this.settingsStore = RecordStore.openRecordStore(name, true);
         // The next record ID minus one is taken as the ID of the newest record.
         this.settingsRecordId = this.settingsStore.getNextRecordID();
         if(this.settingsRecordId > 0) {
            --this.settingsRecordId;
         }

         if(this.settingsStore.getNumRecords() == 0) {
            // An empty store gets a four-byte blank record, and the fields keep their current
            // values.
            this.settingsRecordId = this.settingsStore.addRecord(blank, 0, blank.length);
         } else {
            byte[] record = this.settingsStore.getRecord(this.settingsRecordId);
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            DataInputStream data = new DataInputStream(stream);
            this.soundMode = data.readByte();
            this.invincibleActive = data.readBoolean();
            this.activated = data.readBoolean();
            this.invincibleUnlocked = data.readBoolean();
            this.angerUnlocked = data.readBoolean();
            this.charactersUnlocked = data.readBoolean();
            this.storyModeUnlocked = data.readBoolean();
            this.difficultyUnlocked = data.readBoolean();

            for(byte i = 0; i < this.keyBindings.length; ++i) {
               this.keyBindings[i] = data.readByte();
            }

            data.close();
            stream.close();
         }

         this.settingsStore.closeRecordStore();
      } catch (Exception e) {
         try {
            this.settingsStore.closeRecordStore();
         } catch (Exception e1) {
            ;
         }

      }

   }

   private void unlockStage(int id) {
      // Each ID sets one flag. Only -1 changes soundMode, and it is the only ID that is not
      // saved. Unknown IDs set nothing but are still saved.
      switch(id) {
      case -1:
         this.soundMode = 1;
         break;
      case 2:
         this.activated = true;
         break;
      case 3:
         this.invincibleUnlocked = true;
         break;
      case 4:
         this.angerUnlocked = true;
         break;
      case 5:
         this.charactersUnlocked = true;
         break;
      case 6:
         this.storyModeUnlocked = true;
         break;
      case 7:
         this.difficultyUnlocked = true;
      }

      if(id != -1) {
         this.saveGame();
      }

   }

   private void resetRound() {
      this.playerFighter.health = this.playerFighter.maxHealth;
      this.playerFighter.opponent.health = this.playerFighter.opponent.maxHealth;
      this.playerFighter.opponent.comboCount = 0;
      this.playerFighter.comboCount = 0;
      this.playerFighter.opponent.power = 0;
      this.playerFighter.power = 0;
      this.playerFighter.opponent.powerStock = 0;
      this.playerFighter.powerStock = 0;
      this.playerFighter.opponent.powerTimer = 0;
      this.playerFighter.powerTimer = 0;
      // Both fighters are first emptied. The leading fighter is then refilled to 3 stocks and 127
      // power, unless storyChapter is non-zero and neither storyStarted nor invincibleActive is set.
      if(this.storyChapter != 0 && !this.storyStarted && !this.invincibleActive) {
         this.playerFighter.powerStock = 0;
         this.playerFighter.power = 0;
      } else {
         this.playerFighter.powerStock = 3;
         this.playerFighter.power = 127;
      }

      placeOnTile(this.playerFighter, 7, 18);
      placeOnTile(this.playerFighter.opponent, 14, 18);
      this.playerFighter.setFacing(2);
      this.playerFighter.opponent.setFacing(1);
      cameraLeft = 92;
      setActionWithSource(this.playerFighter, null, (short)0);
      setActionWithSource(this.playerFighter.opponent, null, (short)0);
      this.perfectFinish = false;
      this.knockoutActive = false;
      this.roundClockRunning = false;
      this.fightFrame = 0;
      // The round timer is 99, or 200 when deathMode is set.
      if(!this.deathMode) {
         this.roundTimeLeft = 99;
      } else {
         this.roundTimeLeft = 200;
      }

      ++this.roundNumber;
   }

   private static byte mapStageIndex() {
      // Codes 1 and 2 share stage 2. Any other unlisted code gives -1, which callers treat as
      // "nothing to unlock".
      switch(playerCharacterId) {
      case 1:
      case 2:
         return 2;
      case 3:
         return 3;
      case 4:
         return 4;
      case 5:
         return 5;
      case 6:
         return 6;
      case 7:
         return 7;
      default:
         return -1;
      }
   }

   private void setEnemy(String playerName, String enemyName) {
      this.playerName = playerName;
      this.enemyName = enemyName;
      byte id = 0;

      // The search starts at 1, so entry 0 can never match. An unmatched name leaves the ID at 0.
      for(byte i = 1; i < characterKeys.length; ++i) {
         if(this.enemyName.compareTo(characterKeys[i]) == 0) {
            id = i;
            break;
         }
      }

      enemyId = id;
      // Mirrors the ID into the script variable "enemyID" so scripts can branch on it.
      setVariable("enemyID", String.valueOf(enemyId));
   }

   private byte findActionForKey(byte value) {
      // Returns the slot of the first binding equal to value, or -1 when none matches.
      for(byte i = 0; i < this.keyBindings.length; ++i) {
         if(this.keyBindings[i] == value) {
            return i;
         }
      }

      return -1;
   }

   private void performAction(Fighter fighter, byte action) {
      switch(action) {
      case 0:
         // A super needs a stock and no super already running, and it then runs for 128
         // power-timer ticks.
         if(fighter.powerTimer > 0 || fighter.powerStock <= 0) {
            return;
         }

         fighter.powerTimer = 128;
         // Gauge costs are waived while storyStarted or invincibleActive is set. The move still fires.
         if(!this.storyStarted && !this.invincibleActive) {
            --fighter.powerStock;
         }

         setActionWithSource(fighter, null, (short)9);
         startShake(1, 1, true);
         break;
      case 1:
         // Refused only when there is no stock and power is at most 42. Power of exactly 42 with a
         // stock spends the stock.
         if(fighter.powerStock <= 0 && fighter.power <= 42) {
            return;
         }

         if(!this.storyStarted && !this.invincibleActive) {
            if(fighter.power > 42) {
               fighter.power -= 42;
            } else {
               --fighter.powerStock;
               fighter.power += 85;
            }
         }

         setActionWithSource(fighter, null, (short)513);
         showSuperEffect(fighter, 0);
         this.playerMoveFlags[0] = true;
         break;
      case 2:
         // Same pattern at 84: power 50 with a stock gives one stock less and power 92.
         if(fighter.powerStock <= 0 && fighter.power <= 84) {
            return;
         }

         if(!this.storyStarted && !this.invincibleActive) {
            if(fighter.power > 84) {
               fighter.power -= 84;
            } else {
               --fighter.powerStock;
               fighter.power += 42;
            }
         }

         this.playerMoveFlags[1] = true;
         setActionWithSource(fighter, null, (short)516);
         showSuperEffect(fighter, 0);
         break;
      case 3:
         if(fighter.powerStock <= 0) {
            return;
         }

         if(!this.storyStarted && !this.invincibleActive) {
            --fighter.powerStock;
         }

         this.playerMoveFlags[2] = true;
         setActionWithSource(fighter, null, (short)520);
         showSuperEffect(fighter, 0);
      }

   }

   private void drawStageBackground(Graphics graphics) {
      // Anchors the background's bottom edge at y 208: a 48-pixel-high image is drawn from y 160.
      this.stageBackgroundY = 208 - this.screenImages[0].getHeight();
      graphics.drawImage(this.screenImages[0], -cameraLeft + 180, this.stageBackgroundY, 0);
      drawClippedImage(graphics, this.screenImages[0], 0, 0, this.screenImages[0].getWidth(), this.screenImages[0].getHeight(), 1, -cameraLeft, this.stageBackgroundY, 20);
   }

   private void drawSceneBackground(Graphics graphics) {
      // States 3, 29, 35, 38 and 39 draw the stage, 27 and 31 clear to black, and every other
      // state draws nothing here.
      if(currentState == 3) {
         this.drawStageBackground(graphics);
      } else if(currentState == 29) {
         this.drawStageBackground(graphics);
      } else if(currentState != 27 && currentState != 31) {
         if(currentState == 35 || currentState == 38 || currentState == 39) {
            this.drawStageBackground(graphics);
         }
      } else {
         clearScreen(graphics, 0);
      }

   }

   public final void setFlowState(int flow) {
      // Flow 4 is a wait and is queued. Script stepping stays halted until removeWaitEvents drains
      // it.
      if(flow == 4) {
         this.waitQueue.add(new Integer(flow));
      }

      flowState = flow;
   }

   private void removeWaitEvents() {
      // Walks backwards so removals do not shift entries still to be checked.
      for(int i = this.waitQueue.size() - 1; i >= 0; --i) {
         if(((Integer)this.waitQueue.elementAt(i)).intValue() == 4) {
            this.waitQueue.removeAt(i);
         }
      }

      // Execution resumes in mode 3 only once nothing else is queued.
      if(this.waitQueue.isEmpty()) {
         flowState = 3;
      }

   }

   // Splits the script resource into sections keyed by their "[name]" header line.
   public final String loadScript(String name) {
      // Mode 5 stops stepScript while the section table and current script are rebuilt. The
      // position restarts at 0.
      flowState = 5;
      scriptCommands.clear();
      scriptSections.clear();
      System.gc();
      scriptLineIndex = 0;
      String text = this.readStringResource(name).toString();
      int start = 0;
      String key = null;
      String result = null;
      ObjectList list = new ObjectList();

      for(int i = 0; i < text.length(); ++i) {
         // A ']' closes a header. The key keeps its brackets, and scanning skips to the end of
         // that line.
         if(text.charAt(i) == ']') {
            String line = text.substring(start, i + 1).trim();
            key = new String(line);
            start = i + 1;
            i = text.indexOf(10, i);
         }

         if(text.charAt(i) == '\n') {
            String line = new String(text.substring(start, i).trim());
            start = i;
            if(line.trim().length() > 0) {
               ObjectList tokens;
               (tokens = this.splitTokens(line.substring(1), ",")).insertAt(new StringBuffer().append(line.charAt(0) - 48).append("").toString(), 0);
               list.add(tokens);
            }
         }

         // A '[' after the start, or the last character, stores the lines gathered so far under
         // the key read before it.
         if(text.charAt(i) == '[' && i > 0 || i == text.length() - 1) {
            if(result == null) {
               // Returns the first section's name without brackets.
               result = key.substring(1, key.length() - 1);
            }

            scriptSections.put(key, list.copy());
            list.clear();
         }
      }

      return result;
   }

   public final void runScriptSection(String name) {
      try {
         ObjectList section;
         if((section = findScript(name)) == null) {
            return;
         }

         // Opcode 3 sets the position to -1 before calling here. Leaving it there lets
         // stepScript's increment start the new section at line 0.
         if(scriptLineIndex > 0) {
            scriptLineIndex = 0;
         }

         scriptCommands.clear();
         this.waitQueue.clear();
         // A copy is run, so the stored section stays intact for later calls. Clearing the queue
         // first makes removeWaitEvents switch back to mode 3.
         scriptCommands = section.copy();
         this.removeWaitEvents();
      } catch (Exception e) {
         scriptCommands.clear();
         scriptLineIndex = 0;
         return;
      }
   }

   private static ObjectList findScript(String name) {
      try {
         // Adds the brackets that loadScript keeps in its keys.
         return (ObjectList)scriptSections.get(new StringBuffer().append("[").append(name).append("]").toString());
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public final void stepScript() {
      // Runs at most one line per call, and only in mode 3. Waits switch the mode away until
      // released.
      if(flowState == 3) {
         if(scriptLineIndex < scriptCommands.size()) {
            this.executeCommand((ObjectList)scriptCommands.elementAt(scriptLineIndex));
            ++scriptLineIndex;
            return;
         }

         // Reaching the end puts the interpreter in mode 5 until another section is run.
         flowState = 5;
         if(!scriptCommands.isEmpty()) {
            scriptCommands.clear();
         }

      }
   }

   private void executeCommand(ObjectList command) {
      int opcode;
      // Opcodes 9 and 13 are skipped.
      if((opcode = command.getInt(0)) != 13 && opcode != 9) {
         switch(opcode) {
         case 0: {
            String text = command.getString(1);
            command.getBoolean(2);
            boolean waitForKey = command.getBoolean(3);
            this.firedTrigger = null;
            this.transition = new Transition(this, text, 3, waitForKey);
            break;
         }
         case 2:
            currentState = 3;
            this.loadInProgress = false;
            break;
         case 3:
            scriptLineIndex = -1;
            this.runScriptSection(command.getString(1));
            break;
         case 4:
            this.addVariable(command.getString(1), command.getString(2));
            break;
         case 5:
            this.setVariable(command.getString(1), command.getString(2));
            break;
         case 6: {
            String name = command.getString(1);
            int index;
            if((index = indexOfVariable(name)) >= 0) {
               scriptVariables.removeAt(index);
            }
            break;
         }
         case 7:
            this.applyArithmetic(command.getString(1));
            break;
         case 8:
            if(this.runConditionalJump(command.getString(1), command.getString(2))) {
               break;
            }
            break;
         case 10:
            jumpToLabel(command.getString(1));
            break;
         case 11:
            flowState = 5;
            // Jumps the position to the end, so the next step finishes the script.
            scriptLineIndex = scriptCommands.size();
            break;
         case 12:
            this.runScriptLoop(command.getString(1));
            break;
         case 14:
            this.setFlowState(4);
            // Waits for the given count. scriptWaiting marks that the wait came from this opcode.
            this.scriptWaitTicks = command.getInt(1);
            this.scriptWaiting = true;
            break;
         case 15: {
            String id = command.getString(1);
            String tag = command.getString(2);
            String param = command.getString(3);
            String[] trig = new String[5];
            trig[0] = id;
            trig[1] = tag;
            // The third entry counts the "|" separators in the parameter string.
            trig[2] = String.valueOf(countOccurrences(param, "|"));
            trig[3] = param;
            trig[4] = String.valueOf(this.nextTriggerId);
            ++this.nextTriggerId;
            this.triggers.add(trig);
            break;
         }
         case 16:
            this.removeTrigger(command.getString(1), command.getInt(2));
            break;
         case 17: {
            String stageName = command.getString(1);
            command.getString(2);
            this.loadStage(stageName);
            break;
         }
         case 18:
         case 19:
         case 20:
            break;
         case 21:
            this.createFighter(command.getInt(1), command.getInt(2), command.getInt(3), parseSide(command.getString(4)), command.getInt(5), command.getString(6));
            break;
         case 22:
            this.selectPlayer(this.findActorIndex(command.getString(1)));
            break;
         case 25: {
            int index = this.findActorIndex(command.getString(1));
            int column = command.getInt(2);
            int row = command.getInt(3);
            placeOnTile(this.getSprite(index), column, row);
            break;
         }
         case 26:
            this.getSprite(this.findActorIndex(command.getString(1))).setFacing(parseSide(command.getString(2)));
            break;
         case 27: {
            int index = this.findActorIndex(command.getString(1));
            String levelValue = command.getString(2);
            String hpValue = command.getString(3);
            String powerValue = command.getString(4);
            String labelValue = command.getString(5);
            String current = "cur";
            String maximum = "max";
            Fighter fighter;
            (fighter = this.getSprite(index)).level = levelValue.toLowerCase().compareTo(current) == 0 ? fighter.level : parseIntSafe(levelValue);
            if(hpValue.toLowerCase().compareTo(maximum) == 0) {
               fighter.health = fighter.maxHealth;
            } else {
               fighter.health = hpValue.toLowerCase().compareTo(current) == 0 ? fighter.health : parseIntSafe(hpValue);
            }

            if(powerValue.toLowerCase().compareTo(maximum) == 0) {
               fighter.power = fighter.maxPower;
            } else {
               fighter.power = powerValue.toLowerCase().compareTo(current) == 0 ? fighter.power : parseIntSafe(powerValue);
            }

            fighter.name = labelValue.toLowerCase().compareTo(current) == 0 ? fighter.name : labelValue;
            break;
         }
         case 28:
            this.disableAi(this.findActorIndex(command.getString(1)));
            break;
         case 29:
            this.enableAi(this.findActorIndex(command.getString(1)));
            break;
         case 30:
            this.setSpriteHidden(command.getString(1), command.getBoolean(2));
            break;
         case 31:
            command.getInt(1);
            command.getBoolean(2);
            break;
         case 32: {
            Fighter fighter = this.getSprite(this.findActorIndex(command.getString(1)));
            short state = (short)command.getInt(2);
            setActionWithSource(fighter, null, state);
            String frame;
            if((frame = command.getString(3)) != "") {
               updateSpriteFrame(fighter, parseIntSafe(frame), fighter.getFacing(), true);
            }
            break;
         }
         case 33:
         case 34:
            break;
         case 35:
            this.waitForCamera = true;
            this.setFlowState(4);
            this.setCameraTarget(command.getInt(1), command.getInt(2), command.getInt(3), command.getInt(4), command.getBoolean(5));
            break;
         case 36: {
            this.setFlowState(4);
            this.waitForCamera = true;
            int index = this.findActorIndex(command.getString(1));
            boolean jump = command.getBoolean(2);
            this.cameraFocus = this.getSprite(index);
            if(jump) {
               cameraLeft = this.cameraFocus.posX - this.focusScreenX;
               cameraTop = this.cameraFocus.posY - playAreaHeight;
               this.panStepX = 4;
               this.panStepY = 4;
               boolean savedCameraLimited = this.cameraLimited;
               this.cameraLimited = false;
               this.cameraSnap = true;
               this.updateCamera();
               this.cameraLimited = savedCameraLimited;
            }

            cameraLeft = 92;
            if(cameraLeft < 0) {
               cameraLeft = 0;
            }

            if(cameraTop < 0) {
               cameraTop = 0;
            }
            break;
         }
         case 37: {
            String text = command.getString(1);
            int duration = command.getInt(2);
            // The literal text "null" hides the message. A duration of 0 means 40.
            if(text.compareTo("null") == 0) {
               this.messageText = null;
               break;
            }

            this.messageText = text;
            this.messageDuration = duration;
            if(this.messageDuration == 0) {
               this.messageDuration = 40;
            }
            break;
         }
         case 38:
            this.setFlowState(4);
            this.showText(command.getString(1), command.getString(2));
            break;
         case 39:
            this.setFlowState(4);
            this.startFade(command.getInt(1));
            break;
         case 40:
            this.setFlowState(4);
            this.startFade(command.getInt(1));
            break;
         case 41:
         case 42:
            break;
         case 43:
            command.getBoolean(1);
            break;
         case 44:
            this.loadResourceByName(command.getString(1));
            break;
         case 46:
            releaseResourceByName(command.getString(1));
            break;
         case 47: {
            int limit = command.getInt(1);
            int minX = command.getInt(2);
            int maxX = command.getInt(3);
            // Acts as a toggle: the first call enables the limit, and the next call disables it.
            // Bounds are kept when maxX is -1. A limit of -1 means 4.
            if(!this.cameraLimited) {
               if(maxX != -1) {
                  this.limitMaxCell = maxX;
                  this.limitMinCell = minX;
               }

               this.cameraLimited = true;
               this.knockoutLimit = limit;
               if(limit == -1) {
                  this.knockoutLimit = 4;
               }
            } else {
               this.cameraLimited = false;
            }
            break;
         }
         case 48: {
            int code = command.getInt(1);
            String flag = command.getString(2);
            // Code 20 changes state at once and then waits, and code 17 goes to state 3 through a
            // transition, ignoring the flag. Other codes use a transition when a flag is given and
            // change state at once when it is empty.
            if(code == 20) {
               this.changeState(code);
               this.setFlowState(4);
            } else if(code == 17) {
               this.changeStateWithTransition(3, false);
            } else if(flag != "") {
               this.changeStateWithTransition(code, command.getBoolean(2));
            } else {
               this.changeState(code);
            }
            break;
         }
         case 49: {
            int count = 0;

            // Index 0 is skipped. At most knockoutLimit enemies are knocked out by forcing health to -1
            // before damage is applied.
            for(int i = 1; i < this.actors.size(); ++i) {
               Fighter fighter;
               if(isValidSlot((fighter = this.getSprite(i)).kind) && count < this.knockoutLimit) {
                  fighter.health = -1;
                  this.applyHit(fighter, null);
                  ++count;
               }
            }
            break;
         }
         case 50:
            this.slowMotion = command.getInt(1) == 1;
            break;
         case 51: {
            Fighter fighter;
            (fighter = this.getSprite(this.findActorIndex(command.getString(1)))).health = fighter.maxHealth;
            break;
         }
         case 52:
            this.resetRound();
            break;
         case 53:
            this.keyLocked = command.getBoolean(1);
            break;
         case 54:
            this.playerRoundsWon = this.getVariableValue("k");
            this.enemyRoundsWon = this.getVariableValue("i");
            this.perfectFinish = false;
            // perfectFinish is set when either fighter finished the fight at full health.
            if(this.playerFighter.health == this.playerFighter.maxHealth || this.playerFighter.opponent.health == this.playerFighter.opponent.maxHealth) {
               this.perfectFinish = true;
            }

            this.keyLocked = true;
            this.disableAi(-2);
            break;
         case 55:
            this.setEnemy(command.getString(1), command.getString(2));
            break;
         case 56:
            this.unlockStage(command.getInt(1));
            break;
         case 57:
            ++this.storyStage;
            // After the sixth opponent, the ladder ends. The character's stage is unlocked first
            // when mapStageIndex gives one.
            if(this.storyStage > 6) {
               if(mapStageIndex() == -1) {
                  this.changeStateWithTransition(2, false);
               } else {
                  this.unlockStage(mapStageIndex());
                  this.changeStateWithTransition(2, false);
               }
            } else {
               // Otherwise the next opponent is taken from storyOpponents at the new index, and the
               // round is reset.
               this.setEnemy(this.playerName, characterKeys[storyOpponents[this.storyStage]]);
               this.resetRound();
            }
            break;
         default:
            break;
         }

      }
   }

    private void runScriptLoop(String condition) {
        if (evalComparison(condition)) {
            String name = null;
            int value = 0;
            int index = 0;
            while (index < 6) {
                int found;
                // Operators are tried in the order of "=!<>[]", not by where they stand in the
                // condition. The right-hand side may name a variable or be a literal.
                if ((found = condition.indexOf("=!<>[]".charAt(index))) == -1) {
                    index++;
                    continue;
                }
                name = condition.substring(0, found);
                String rhs;
                if (indexOfVariable(rhs = condition.substring(found + 1, condition.length())) != -1) {
                    value = getVariableValue(rhs);
                } else {
                    value = parseIntSafe(rhs);
                }
                break;
            }
            // run the following lines until the variable reaches the target value
            int i = scriptLineIndex + 1;
            // The lines after the current one run again and again until name reaches value. Opcode
            // 13 restarts the body from scriptLineIndex. The loop ends only when the lines it runs raise
            // the variable. For example, "n<3" with n=0 repeats the body until n is 3.
            while (getVariableValue(name) < value) {
                ObjectList line;
                int opcode = (line = (ObjectList) scriptCommands.elementAt(i)).getInt(0);
                executeCommand(line);
                if (opcode == 13) {
                    i = scriptLineIndex;
                    continue;
                }
                i++;
            }
            scriptLineIndex = i - 1;
            return;
        }
    }

    private void tickScriptWait() {
        // scriptWaitTicks is tested before it is decremented, so a value of 3 ends the wait on the
        // fourth tick.
        if (scriptWaiting && scriptWaitTicks-- <= 0) {
            removeWaitEvents();
            scriptWaiting = false;
        }
    }

    /**
     * The range is 0 to limit inclusive. Overshoot jumps to the other end rather than wrapping by
     * modulo: 0 with step -1 and limit 5 gives 5, and 4 with step 2 gives 0.
     */
    private static int wrapIndex(int value, int limit, int step) {
        int next = value + step;
        if (step < 0) {
            if (next < 0) {
                next = limit;
            }
        } else if (next > limit) {
            next = 0;
        }
        return next;
    }

    private boolean checkTriggers() {
        boolean fired = false;
        if (flowState == 5) {
            // The loop runs only while the round clock is stopped, a fighter is down or time is
            // nearly out, or in a challenge, whose rules are checked all through the round. A kind
            // 3 or kind 4 trigger that fires returns at once, so no further trigger runs after
            // endRound.
            for (int index = 0; index < triggers.size()
                    && (!roundClockRunning || gameMode == 2 || playerFighter.health <= 0 || playerFighter.opponent.health <= 0 || roundTimeLeft <= 1); index++) {
                String[] fields;
                String name = (fields = (String[]) triggers.elementAt(index))[0];
                int kind = Integer.parseInt(fields[1]);
                ObjectList args = splitTokens(fields[3], "|");
                switch (kind) {
                    // Kind 0 fires on every check and does not stop the loop.
                    case 0:
                        firedTrigger = name;
                        scriptLineIndex = 0;
                        setFlowState(4);
                        runScriptSection(firedTrigger);
                        removeWaitEvents();
                        fired = true;
                        break;
                    case 3:
                        // This is the time-out case. It fires once roundTimeLeft reaches 0 while both
                        // fighters' state has a high byte of 0. Equal health counts as a loss for
                        // the player. The script key is name when the player wins and fields[3]
                        // when the player loses.
                        if (roundTimeLeft <= 0 && (byte) (playerFighter.action >> 8) == 0
                                && (byte) (playerFighter.opponent.action >> 8) == 0 && firedTrigger != name) {
                            if (playerFighter.health > playerFighter.opponent.health) {
                                firedTrigger = name;
                                setActionWithSource(playerFighter.opponent, null, (short) 3840);
                            } else {
                                firedTrigger = fields[3];
                                setActionWithSource(playerFighter, null, (short) 3840);
                            }
                            scriptLineIndex = 0;
                            runScriptSection(firedTrigger);
                            fired = true;
                            endRound();
                            return fired;
                        }
                        // Challenge failure, only when gameMode is 2. Index 1 means time down to
                        // 19, 2 means below half health, 3 means time down to 39, and 4 means any
                        // damage taken. The player is always the one passed to setActionWithSource,
                        // and fields[3] names the script.
                        if (gameMode == 2
                                && (challengeIndex == 1 && roundTimeLeft <= 19 || challengeIndex == 2 && playerFighter.health < playerFighter.maxHealth / 2 || challengeIndex == 3 && roundTimeLeft <= 39
                                || challengeIndex == 4 && playerFighter.health < playerFighter.maxHealth) && (byte) (playerFighter.action >> 8) == 0
                                && (byte) (playerFighter.opponent.action >> 8) == 0 && firedTrigger != name) {
                            firedTrigger = fields[3];
                            setActionWithSource(playerFighter, null, (short) 3840);
                            scriptLineIndex = 0;
                            runScriptSection(firedTrigger);
                            fired = true;
                            endRound();
                            return fired;
                        }
                        break;
                    case 4:
                        boolean matched = false;
                        Fighter target;
                        // Kind 4 args are "fighter|state". It fires when that fighter's state
                        // equals the value and no knockout is active.
                        if ((target = getSprite(findActorIndex(args.getString(0)))) != null && (short) args.getInt(1) == target.action && !knockoutActive) {
                            matched = true;
                        }
                        if (matched && firedTrigger != name) {
                            firedTrigger = name;
                            scriptLineIndex = 0;
                            runScriptSection(firedTrigger);
                            fired = true;
                            endRound();
                            return fired;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return fired;
    }

    private void removeTriggerById(int id) {
        // -1 and -2 both mean all: the list is emptied and nextTriggerId is reset. Any other id
        // removes only the most recently added match.
        if (id != -1 && id != -2) {
            for (int index = triggers.size() - 1; index >= 0; index--) {
                String[] fields;
                if (parseIntSafe((fields = (String[]) triggers.elementAt(index))[4]) == id) {
                    triggers.removeAt(index);
                    return;
                }
            }
            return;
        }
        triggers.clear();
        nextTriggerId = 0;
    }

    private void removeTrigger(String name, int id) {
        // name is compared with "" by reference, so only null or that literal falls back to the
        // id. Trigger names are matched case-sensitively, unlike variables.
        if (name != null && name != "") {
            for (int index = triggers.size() - 1; index >= 0; index--) {
                String[] fields;
                if ((fields = (String[]) triggers.elementAt(index))[0].equals(name)) {
                    triggers.removeAt(index);
                    return;
                }
            }
            return;
        }
        removeTriggerById(id);
    }

    private boolean addVariable(String name, String value) {
        // An existing entry is left untouched and false is returned.
        if (indexOfVariable(name) == -1) {
            String[] entry;
            (entry = new String[2])[0] = name;
            entry[1] = String.valueOf(value);
            scriptVariables.add(entry);
            return true;
        }
        return false;
    }

    private void setVariable(String name, String value) {
        // Ensures the entry exists, then sets it to another variable's value if value names one,
        // otherwise to value parsed as a number, where a non-number gives 0.
        addVariable(name, value);
        if (indexOfVariable(value) >= 0) {
            setVariableValue(name, getVariableValue(value));
            return;
        }
        setVariableValue(name, parseIntSafe(value));
    }

    private void setVariableValue(String name, int value) {
        ((Object[]) scriptVariables.elementAt(indexOfVariable(name)))[1] = String.valueOf(value);
    }

    private static int parseSide(String text) {
        // "l" in either case gives 1; everything else gives 2.
        int side = 2;
        if (text.toLowerCase().compareTo("l") == 0) {
            side = 1;
        }
        return side;
    }

    private boolean runConditionalJump(String condition, String label) {
        boolean matched;
        int andIndex = condition.indexOf("&&");
        int orIndex = condition.indexOf("||");
        String left = "";
        String right = "";
        // Only one && or || is supported. && wins if both appear, and an operator at position 0 is
        // ignored.
        if (andIndex > 0 || orIndex > 0) {
            int split = andIndex > 0 ? andIndex : orIndex;
            left = condition.substring(0, split).trim();
            right = condition.substring(split + 2, condition.length()).trim();
        }
        if (andIndex > 0) {
            matched = evalComparison(left) && evalComparison(right);
        } else if (orIndex > 0) {
            matched = evalComparison(left) || evalComparison(right);
        } else {
            matched = evalComparison(condition);
        }
        if (matched) {
            jumpToLabel(label);
        } else {
            // When the condition is false and a label is given, execution just continues. With no
            // label, it skips forward to the next opcode-9 line, leaves scriptLineIndex on that line and
            // returns true. It returns false after a jump, or when no opcode-9 line remains, in
            // which case scriptLineIndex ends at the script size.
            if (label.length() > 0) {
                return true;
            }
            for (int pos = scriptLineIndex; pos < scriptCommands.size(); pos++) {
                if (((ObjectList) scriptCommands.elementAt(pos)).getInt(0) == 9) {
                    return true;
                }
                scriptLineIndex++;
            }
        }
        return false;
    }

    private boolean evalComparison(String text) {
        // '[' means <= and ']' means >=. The left side is always read as a variable, and an
        // unknown one gives 0. The right side is always parsed as a literal, and a non-number
        // gives 0. So "hp<10" with hp=4 is true, and text with no operator is false.
        for (int op = 0; op < 6; op++) {
            int found;
            if ((found = text.indexOf("=!<>[]".charAt(op))) != -1) {
                int left = getVariableValue(text.substring(0, found));
                int right = parseIntSafe(text.substring(found + 1, text.length()));
                switch (op) {
                    case 0:
                        if (left == right) {
                            return true;
                        }
                        return false;
                    case 1:
                        if (left != right) {
                            return true;
                        }
                        return false;
                    case 2:
                        if (left < right) {
                            return true;
                        }
                        return false;
                    case 3:
                        if (left > right) {
                            return true;
                        }
                        return false;
                    case 4:
                        if (left <= right) {
                            return true;
                        }
                        return false;
                    case 5:
                        if (left >= right) {
                            return true;
                        }
                        return false;
                    default:
                        return false;
                }
            }
        }
        return false;
    }

    private static void jumpToLabel(String label) {
        for (int index = 0; index < scriptCommands.size(); index++) {
            String lower = ((ObjectList) scriptCommands.elementAt(index)).getString(0).toLowerCase();
            label = label.toLowerCase();
            // A label is a line whose first token is "name:", compared without regard to case. The
            // first match wins, and an unknown label leaves scriptLineIndex unchanged.
            if (lower.equals(new StringBuffer().append(label).append(":").toString())) {
                scriptLineIndex = index;
                return;
            }
        }
    }

    private void applyArithmetic(String expr) {
        // expr has the form "target = a op b", and target must already exist. Only the first of +
        // - * / % found, in that order, is applied. If none is found, target is left unchanged.
        String[] target = (String[]) scriptVariables.elementAt(indexOfVariable(splitTokens(expr, "=").getString(0).trim()));
        for (int op = 0; op < 5; op++) {
            int found;
            if ((found = expr.indexOf("+-*/%".charAt(op))) >= 0) {
                String leftText = expr.substring(expr.indexOf(61) + 1, found).trim();
                String rightText = expr.substring(found + 1, expr.length()).trim();
                int left;
                // A variable whose value is 0 falls back to parsing the text, so literal operands
                // work. For example, "x = y + 2" with y=5 sets x to 7.
                if ((left = getVariableValue(leftText)) == 0) {
                    left = parseIntSafe(leftText);
                }
                int right;
                if ((right = getVariableValue(rightText)) == 0) {
                    right = parseIntSafe(rightText);
                }
                int result = 0;
                switch (op) {
                    case 0:
                        result = left + right;
                        break;
                    case 1:
                        result = left - right;
                        break;
                    case 2:
                        result = left * right;
                        break;
                    case 3:
                        // Division by zero divides by 1 instead.
                        if (right == 0) {
                            right = 1;
                        }
                        result = left / right;
                        break;
                    case 4:
                        result = left % right;
                        break;
                    default:
                        break;
                }
                setVariableValue(target[0], result);
                return;
            }
        }
    }

    private static int indexOfVariable(String name) {
        // Variable names match without regard to case.
        String lower = name.toLowerCase();
        for (int index = 0; index < scriptVariables.size(); index++) {
            if (((String[]) scriptVariables.elementAt(index))[0].toLowerCase().equals(lower)) {
                return index;
            }
        }
        return -1;
    }

    private int getVariableValue(String name) {
        String key;
        // A leading '$' is stripped, which indexOfVariable does not do. name must not be empty,
        // and an unknown variable reads as 0.
        if ((key = name.toLowerCase()).charAt(0) == '$') {
            key = key.substring(1);
        }
        for (int index = 0; index < scriptVariables.size(); index++) {
            String[] entry;
            if ((entry = (String[]) scriptVariables.elementAt(index))[0].toLowerCase().compareTo(key) == 0) {
                return parseIntSafe(entry[1]);
            }
        }
        return 0;
    }

    private ObjectList splitTokens(String text, String separator) {
        // The separator is appended so the last field is kept: "a|b" gives ["a","b"]. A field
        // starting with a quote runs to the next quote, so separators inside it are kept. "$name"
        // fields become the variable's value. An empty field, as in "a||b", calls charAt(0) on ""
        // and throws.
        String joined = new StringBuffer().append(text).append(separator).toString();
        ObjectList tokens = new ObjectList();
        int start = 0;
        String quote = "\"";
        // Only empty text with a one-character separator yields a single empty token.
        if (joined.length() < 2) {
            tokens.add("");
        } else {
            int count = 0;
            int end;
            while (count < joined.length() && (end = joined.indexOf(separator, start)) >= 0) {
                String token;
                if ((token = joined.substring(start, end)).charAt(0) == quote.charAt(0)) {
                    end = joined.indexOf(quote, start + 1);
                    token = joined.substring(start + 1, end);
                    end++;
                }
                if (token.charAt(0) == '$') {
                    token = String.valueOf(getVariableValue(token.substring(1)));
                }
                tokens.add(token);
                start = end + 1;
                count++;
            }
        }
        return tokens;
    }

    private static int countOccurrences(String text, String separator) {
        String joined = text;
        // This counts fields, not separators. A trailing separator is ensured and the search
        // starts at index 1, so "a,b" gives 2. text must not be empty.
        if (!text.substring(text.length() - 1).equals(separator)) {
            joined = new StringBuffer().append(joined).append(separator).toString();
        }
        int count = 0;
        int pos = 0;
        while (pos != -1) {
            if ((pos = joined.indexOf(separator, pos + 1)) != -1) {
                count++;
            }
        }
        return count;
    }

    private static int parseIntSafe(String text) {
        // Any failure, including null, gives 0.
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return 0;
        }
    }

    private StringBuffer readStringResource(String name) {
        StringBuffer buffer = new StringBuffer();

        try {
            DataInputStream stream = openResource(name);

            // The resource holds a signed big-endian 16-bit length, then that many 16-bit chars.
            // Any failure returns null.
            int length = stream.readShort();
            short i = 0;
            while (i < length) {
                buffer.append((char) stream.readShort());
                i++;
            }
            stream.close();
            return buffer;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static int randomRange(int value, int min, int max) {
        // value is unused. >>>1 keeps the random value non-negative. The result lies in [min,
        // max), so 2 and 5 give 2 to 4. max must exceed min, and a max of 0 or less returns 0.
        return max <= 0 ? 0 : (random.nextInt() >>> 1) % (max - min) + min;
    }

    private static void drawNumber(Graphics graphics, String text, Image image, int x, int y) {
        int height = image.getHeight();
        int digitWidth = image.getWidth() / 10;
        for (int i = 0; i < text.length(); i++) {
            // image is a strip of ten equal glyphs, 0 to 9. Each character is clipped to its own
            // cell and the strip is shifted so its glyph lands there. Digit 3 at position i draws
            // the strip at x+(i-3)*w. Only characters '0' to '9' are valid.
            int digit = text.charAt(i) - 48;
            graphics.setClip(x + i * digitWidth, y, digitWidth, height);
            graphics.drawImage(image, x + (i - digit) * digitWidth, y, 0);
        }
        // The clip is reset to the full 176x208 screen.
        graphics.setClip(0, 0, 176, 208);
    }

    private static void fillBackground(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 176, 228);
    }

    private byte[] readResourceBytes(String name) {
        try {
            DataInputStream stream = openResource(name);

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            int read;
            // Reads one byte at a time until end of stream. Any failure returns null.
            while ((read = stream.read()) != -1) {
                out.write(read);
            }

            stream.close();
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static int readInt(byte[] data, int offset) {
        // Reads a big-endian 32-bit int from the four bytes at offset.
        return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
    }

    private DataInputStream openResource(String name) {
        return new DataInputStream(openPackedResource(name));
    }

    private static void closeQuietly(DataInputStream stream) {
        try {
            stream.close();
            // Errors on close are ignored.
            System.gc();
        } catch (Exception e) {
        }
    }

    private void paintHud(Graphics graphics) {
        // Nothing is drawn in state 27.
        if (currentState == 27) {
            return;
        }
        if (!deathMode) {
            graphics.drawImage(getImage(19), 8, 42, 0);
            graphics.drawImage(getImage(20), 168, 42, 24);
            graphics.drawImage(getImage(9), 2, 0, 0);
            drawMirrored(graphics, getImage(9), 174, 0, 24);
            graphics.drawImage(getImage(5), 176 - getImage(5).getWidth() - 6 - 2, 8, 20);
            drawMirrored(graphics, getImage(4), 8, 8, 0);
            if (playerRoundsWon > 0) {
                graphics.drawImage(getImage(94), 2, 58, 0);
                if (playerRoundsWon > 1) {
                    graphics.drawImage(getImage(94), 22, 58, 0);
                }
            }
            if (enemyRoundsWon > 0) {
                graphics.drawImage(getImage(94), 202, 58, 0);
                if (enemyRoundsWon > 1) {
                    graphics.drawImage(getImage(94), 222, 58, 0);
                }
            }
            graphics.drawImage(getImage(13), 0, 208, 36);
            drawTransformedImage(graphics, getImage(13), 176, 208, 1, 40);
            // The health bar has two 8-pixel rows. Once health reaches half, the top row is full
            // and the second row shows the rest. Width is health*65/1024 pixels, so health 512
            // gives 32 pixels.
            if (playerFighter.health >= playerFighter.maxHealth >> 1) {
                graphics.setClip(healthBarX, healthBarY, 176, 8);
                graphics.drawImage(getImage(12), healthBarX, healthBarY, 0);
                graphics.setClip(healthBarX, healthBarY + 8, (playerFighter.health - (playerFighter.maxHealth >> 1) >> 1) * 65 >> 9, 208);
            } else {
                graphics.setClip(healthBarX, healthBarY, (playerFighter.health >> 1) * 65 >> 9, 8);
            }
            graphics.drawImage(getImage(12), healthBarX, healthBarY, 0);
            // The right bar is placed so both bars sit the same distance from their screen edges.
            enemyHealthBarX = 176 - getImage(12).getWidth() - healthBarX;
            if (playerFighter.opponent.health >= playerFighter.opponent.maxHealth >> 1) {
                graphics.setClip(enemyHealthBarX, healthBarY, 176, 8);
                drawMirrored(graphics, getImage(12), enemyHealthBarX, healthBarY, 0);
                // The right bar's clip starts after the lost health, so it empties from its left
                // side.
                graphics.setClip(enemyHealthBarX + ((playerFighter.opponent.maxHealth - playerFighter.opponent.health) * 65 >> 10), healthBarY + 8, playerFighter.opponent.health * 65 >> 10, 208);
            } else {
                graphics.setClip(enemyHealthBarX + (((playerFighter.opponent.maxHealth >> 1) - playerFighter.opponent.health) * 65 >> 10), healthBarY, playerFighter.opponent.health * 65 >> 10, 8);
            }
            drawMirrored(graphics, getImage(12), enemyHealthBarX, healthBarY, 0);
            if (roundTimeLeft >= 0) {
                // x 78 or 84 centres two digits or one.
                drawNumber(graphics, new StringBuffer().append("").append(roundTimeLeft).toString(), getImage(6), roundTimeLeft >= 10 ? 78 : 84, 14);
            }
        } else {
            graphics.drawImage(getImage(19), 8, 30, 0);
            graphics.drawImage(getImage(20), 168, 30, 24);
            graphics.drawImage(getImage(13), 0, 208, 36);
            drawMirrored(graphics, getImage(13), 176, 208, 40);
            if (playerFighter.health >= playerFighter.maxHealth) {
                // In the alternative HUD, width is health*(w/2)/2048 of each image. The draw
                // order, which depends on whether the player is at full health, decides which bar
                // overlaps the other.
                graphics.setClip(88 + ((playerFighter.opponent.maxHealth - playerFighter.opponent.health) * (getImage(114).getWidth() >> 1) >> 11), 10, playerFighter.opponent.health * (getImage(114).getWidth() >> 1) >> 11, 208);
                graphics.drawImage(getImage(114), 88, 10, 17);
                graphics.setClip(88 - (getImage(116).getWidth() >> 1), 10, (playerFighter.health * (getImage(116).getWidth() >> 1) >> 11) + 1, 40);
                graphics.drawImage(getImage(116), 88, 10, 17);
            } else {
                graphics.setClip(88 - (getImage(116).getWidth() >> 1), 10, (playerFighter.health * (getImage(116).getWidth() >> 1) >> 11) + 1, 40);
                graphics.drawImage(getImage(116), 88, 10, 17);
                graphics.setClip(88 + ((playerFighter.opponent.maxHealth - playerFighter.opponent.health) * (getImage(114).getWidth() >> 1) >> 11), 10, playerFighter.opponent.health * (getImage(114).getWidth() >> 1) >> 11, 208);
                graphics.drawImage(getImage(114), 88, 10, 17);
            }
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(getImage(118), 90, 3, 17);
            if (roundTimeLeft >= 0) {
                drawNumber(graphics, new StringBuffer().append("").append(roundTimeLeft).toString(), getImage(6), roundTimeLeft >= 100 ? 75 : 80, 30);
            }
        }
        // Only one combo counter is shown, and the player's takes priority. The suffix is placed
        // after one or two digit cells.
        if (playerFighter.comboCount > 1) {
            drawNumber(graphics, new StringBuffer().append("").append(playerFighter.comboCount).toString(), getImage(8), 5, 45);
            graphics.drawImage(getImage(95), 5 + (playerFighter.comboCount >= 10 ? 2 : 1) * (getImageWidth(8) / 10), 45, 20);
        } else if (playerFighter.opponent.comboCount > 1) {
            drawNumber(graphics, new StringBuffer().append("").append(playerFighter.opponent.comboCount).toString(), getImage(8), 176 - getImageWidth(95) - (playerFighter.opponent.comboCount >= 10 ? 2 : 1) * (getImageWidth(8) / 10), 45);
            graphics.drawImage(getImage(95), 176, 45, 24);
        }
        // A power of 128 fills the 63-pixel gauge. powerStock selects a 16-pixel cell of image
        // 121.
        graphics.setClip(powerBarX, powerBarY, playerFighter.power * 63 >> 7, 20);
        graphics.drawImage(getImage(14), powerBarX, powerBarY, 0);
        graphics.setClip(enemyPowerBarX + ((128 - playerFighter.opponent.power) * 63 >> 7), powerBarY, playerFighter.opponent.power * 87 >> 7, 20);
        drawMirrored(graphics, getImage(14), enemyPowerBarX, powerBarY, 0);
        graphics.setClip(6, powerBarY - 4, 16, 14);
        // The clip is not reset here, so anything drawn afterwards stays clipped to this cell.
        graphics.drawImage(getImage(121), 6 - 16 * playerFighter.powerStock, powerBarY - 4, 0);
        graphics.setClip(154, powerBarY - 4, 16, 14);
        graphics.drawImage(getImage(121), 154 - 16 * playerFighter.opponent.powerStock, powerBarY - 4, 0);
    }

    private void clearStringTables() {
        helpLines = null;
        aboutLines = null;
        textScroll = 0;
    }

    /**
     * Prepares the screen for sceneId, the state being entered. Ids not listed in the switch, and
     * those in the empty case, change nothing.
     */
    public final void loadScene(int sceneId) {
        switch (sceneId) {
            case 22: {
                // The 3 x 2 mode tiles "moshi00.png" to "moshi21.png" load once and are reused on
                // later visits.
                if (this.modeTileImages == null) {
                    this.modeTileImages = new Image[3][2];
                    for (int i = 0; i < 3; ++i) {
                        for (int j = 0; j < 2; ++j) {
                            String fileName = "moshi" + i + j + ".png";
                            this.modeTileImages[i][j] = GameCanvas.loadImage(fileName);
                        }
                    }
                }
                this.modeNotice = "null";
                // This records whether a story save exists, checked by record store name.
                this.storySaveExists = this.hasRecordStore("sf_savestory") ? true : false;
                this.challengeIndex = 0;
                this.removeActor(-2);
                GameCanvas.releaseAllResources();
                int[] frameIds = new int[]{113, 2, 36, 1};
                String[] files = new String[]{"teach_bg.png"};
                this.screenImages = new Image[files.length];
                for (int i = 0; i < this.screenImages.length; ++i) {
                    this.screenImages[i] = GameCanvas.loadImage(files[i]);
                }
                GameCanvas.messageStrings = this.readLines("gamemode.txt", 2);
                this.loadResources(frameIds);
                this.createFighter(14, 0, 0, 0, 1, "SELUP");
                // The mode menu opens with its second entry selected. The title screen in case 2
                // starts at 0.
                this.screenMode = 1;
                break;
            }
            case STATE_SEL_MODE_2: 
            case STATE_SEL_MODE_4: {
                GameCanvas.releaseAllResources();
                this.removeActor(-2);
                this.knockoutActive = false;
                int[] frameIds = new int[]{1, 79, 32, 33, 19, 20, 44, 45, 46, 47, 48, 49};
                // Scenes 23 and 25 share all setup. The only difference is which text file fills
                // messageStrings.
                if (sceneId == STATE_SEL_MODE_2) {
                    GameCanvas.messageStrings = this.readLines("gamemode.txt", 2);
                } else if (sceneId == STATE_SEL_MODE_4) {
                    GameCanvas.messageStrings = this.readLines("roleselforstory.txt", 2);
                }
                String[] files = new String[]{"u_modebg.png"};
                this.screenImages = new Image[files.length];
                for (int i = 0; i < this.screenImages.length; ++i) {
                    this.screenImages[i] = GameCanvas.loadImage(files[i]);
                }
                this.createFighter(12, 0, 0, 0, 1, "PERSONSELUP");
                this.createFighter(16, 0, 0, 0, 1, "VS");
                // The name images load once and are kept across calls. A throw partway leaves
                // nameImages non-null with the later slots null, and later calls skip the reload.
                if (this.nameImages != null) break;
                try {
                    this.nameImages = new Image[8];
                    for (int i = 0; i < 8; ++i) {
                        String fileName = "rwname" + i + ".png";
                        this.nameImages[i] = GameCanvas.loadImage(fileName);
                    }
                    GameCanvas.loadImage("xr0.png");
                    GameCanvas.loadImage("xr1.png");
                    break;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case STATE_SEL_ROLE_2: {
                GameCanvas.releaseAllResources();
                this.startCutsceneScene(0);
                break;
            }
            case 28: {
                GameCanvas.releaseAllResources();
                this.screenImages = null;
                this.showText("info", "\u662f\u5426\u8fdb\u5165\u6559\u7a0b\uff1f");
                break;
            }
            case 27: {
                GameCanvas.releaseAllResources();
                this.setEnemy(characterKeys[randomRange(0, 1, characterKeys.length)], characterKeys[randomRange(0, 1, characterKeys.length)]);
                this.setEnemy("kyo", "iori");
                String[] files = new String[]{"menu_bg.png", "teach_push0.png", "teach_push1.png", "teach_left.png", "teach_up.png", "teach_ok.png", "teach_bbutup.png", "teach_bbutdown.png", "teach_sbutup.png", "teach_sbutdown.png"};
                this.loadResource(7);
                this.screenImages = new Image[files.length];
                // The loop starts at 1, so slot 0 ("menu_bg.png") is never loaded here and stays
                // null.
                for (int i = 1; i < this.screenImages.length; ++i) {
                    this.screenImages[i] = this.loadImage(files[i]);
                }
                String script = this.loadScript("teach");
                this.runScriptSection(script);
                this.setFlowState(3);
                // This loop blocks inside loadScene and keeps stepping the script until something
                // sets flowState to 5, so the call returns only when the tutorial script ends.
                while (GameCanvas.flowState != 5) {
                    this.stepScript();
                }
                break;
            }
            case 57: {
                // configTitle wraps at width 166, narrower than the 171
                // used elsewhere.
                GameCanvas.languageStrings = Config.wrapText(this.configTitle, 166, smallFont, '\n');
                break;
            }
            case 29: {
                GameCanvas.releaseAllResources();
                this.setEnemy(characterKeys[randomRange(0, 1, characterKeys.length)], characterKeys[randomRange(0, 1, characterKeys.length)]);
                // The movie scene resets the same round counters and flags as a battle, with the
                // 99 timer value.
                this.roundTimeLeft = 99;
                this.enemyRoundsWon = 0;
                this.playerRoundsWon = 0;
                this.perfectFinish = false;
                this.roundClockRunning = false;
                String script = this.loadScript("movie");
                this.textScroll = 0;
                this.runScriptSection(script);
                this.setFlowState(3);
                // The same blocking loop as the tutorial: loadScene returns only after the script
                // sets flowState to 5.
                while (GameCanvas.flowState != 5) {
                    this.stepScript();
                }
                break;
            }
            case 8: {
                // Wraps configSubtitle at width 171 and rewinds the scroll offset to the top.
                ObjectList lines = this.wrapText(this.configSubtitle, smallFont, 171, '\n');
                this.aboutLines = new String[lines.size()];
                lines.copyTo(this.aboutLines);
                this.textScroll = 0;
                break;
            }
            case 30: {
                this.cutsceneImages = null;
                this.cutsceneImages = new Image[1];
                this.cutsceneImages[0] = GameCanvas.loadImage("menu_bg.png");
                String text = null;
                // challengeIndex must be 0 to 4. Any other value leaves text null before it is
                // wrapped. Case 4 is last, so it needs no break.
                switch (this.challengeIndex) {
                    case 0: {
                        text = "\u4e09\u5c40\u4e24\u80dc\u7684\u6218\u6597\u4e2d\uff0c\u4e24\u5c40\u5185\u6253\u8d25\u5bf9\u624b\u3002\u4e0d\u5141\u8bb8\u8d25\u5c40\u3002";
                        break;
                    }
                    case 1: {
                        text = "\u5355\u5c40\u6218\u6597\u91cc\uff0c\u6218\u6597\u80dc\u5229\u4e14\u5269\u4f59\u65f6\u95f4\u4e0d\u5c11\u4e8e20\u79d2\u3002";
                        break;
                    }
                    case 2: {
                        text = "\u5355\u5c40\u6218\u6597\u91cc\uff0c\u6218\u6597\u80dc\u5229\u4e14\u5269\u4f59\u751f\u547d\u503c\u4e0d\u5c11\u4e8e50%\u3002";
                        break;
                    }
                    case 3: {
                        text = "\u5355\u5c40\u6218\u6597\u91cc\uff0c\u6218\u6597\u80dc\u5229\u4e14\u5269\u4f59\u65f6\u95f4\u4e0d\u5c11\u4e8e40\u79d2\u3002";
                        break;
                    }
                    case 4: {
                        text = "\u5355\u5c40\u6218\u6597\u91cc\uff0c\u6218\u6597\u80dc\u5229\u4e14\u5269\u4f59\u751f\u547d\u503c\u4e0d\u5c11\u4e8e100%\u3002";
                    }
                }
                this.helpLines = Config.wrapText(text, 171, smallFont, '\n');
                break;
            }
            case 32: 
            case 33: {
                if (sceneId == 33) {
                    // Only scene 33 advances to the next challenge. Scene 32 reuses the current
                    // one.
                    ++this.challengeIndex;
                }
                this.cutsceneImages = new Image[1];
                this.cutsceneImages[0] = GameCanvas.loadImage("menu_bg.png");
                break;
            }
            case 31: {
                GameCanvas.releaseAllResources();
                String[] files = new String[]{"menu_bg.png", "c_arr.png", "key_bg.png", "teach_bbutdown.png", "key_title.png", "key_font0.png", "key_font1.png", "key_font2.png", "key_font3.png", "key_point.png"};
                // Preloads the same resource as the tutorial, then sets up one player fighter for
                // the key settings screen.
                this.loadResource(7);
                this.screenImages = new Image[files.length];
                // As in case 27, the loop starts at 1 and screenImages[0] stays null.
                for (int i = 1; i < this.screenImages.length; ++i) {
                    this.screenImages[i] = GameCanvas.loadImage(files[i]);
                }
                this.setEnemy("ryo", "kyo");
                this.addFighter(0, 6, 7, 2, "\u73a9\u5bb6");
                this.playerFighter = this.getSprite(0);
                this.applyAction(this.playerFighter, null, (short)9);
                // Skill selection starts on the first skill each time this scene opens.
                this.keySetupStep = 0;
                this.helpLines = Config.wrapText("\u6309\u5de6\u53f3\u952e\u9009\u62e9\u6280\u80fd\uff0c\u6309\u786e\u5b9a\u952e\u8fdb\u5165\u8bbe\u7f6e", 171, smallFont, '\n');
                break;
            }
            case 34: {
                this.removeActor(-2);
                GameCanvas.releaseAllResources();
                String[] files = new String[]{"teach_bg.png", "level_title.png"};
                this.levelLabelImages = new Image[3];
                for (int i = 0; i < 3; ++i) {
                    String fileName = "level_string" + i + ".png";
                    this.levelLabelImages[i] = GameCanvas.loadImage(fileName);
                }
                this.screenImages = new Image[files.length];
                for (int i = 0; i < this.screenImages.length; ++i) {
                    this.screenImages[i] = GameCanvas.loadImage(files[i]);
                }
                GameCanvas.messageStrings = this.readLines("gamemode.txt", 2);
                int[] frameIds = new int[]{2, 36, 1};
                this.loadResources(frameIds);
                this.createFighter(15, 0, 0, 0, 1, "AISEL");
                break;
            }
            case 36:
            case 37: {
                if (sceneId == 37) {
                    // promptIndex indexes the eight-entry fighterNames array, so it must be 0
                    // to 7. extraPromptTexts needs at least two entries.
                    String text = this.extraPromptTexts[0] + this.fighterNames[this.promptIndex] + this.extraPromptTexts[1];
                    Config.wrapText(text, 166, smallFont, 'n');
                }
                break;
            }
            case 5:
            case 9:
            case 35:
            case 38:
            case 39: {
                break;
            }
            case 3: {
                this.removeActor(-2);
                this.resetGame();
                this.rebuildPlayer = true;
                // deathMode picks the "_fordead" script variants together with a timer of 200
                // instead of 99. Cases 0, 1 and 4 follow this flag.
                this.roundTimeLeft = this.deathMode ? 200 : 99;
                this.enemyRoundsWon = 0;
                this.playerRoundsWon = 0;
                this.perfectFinish = false;
                this.roundClockRunning = false;
                String script = null;
                this.storyLoaded = false;
                // gameMode selects the script: 0 and 4 use the story scripts, 1 the free
                // scripts, 2 a challenge script and 3 "tryws". Any other value leaves script null
                // when it reaches runScriptSection.
                if (GameCanvas.gameMode == 0) {
                    script = this.deathMode ? this.loadScript("story_fordead") : this.loadScript("story");
                    GameCanvas.scriptLines = this.readLines(this.storyTextFile, 2);
                    this.storyLoaded = true;
                } else if (GameCanvas.gameMode == 1) {
                    script = this.deathMode ? this.loadScript("free_fordead") : this.loadScript("free");
                } else if (GameCanvas.gameMode == 2) {
                    this.setEnemy(characterKeys[randomRange(0, 1, characterKeys.length)], characterKeys[randomRange(0, 1, characterKeys.length)]);
                    // Only challengeIndex 0 gets its own script. Every higher index shares
                    // "challenge1".
                    script = this.challengeIndex == 0 ? this.loadScript("challenge" + this.challengeIndex) : this.loadScript("challenge1");
                } else if (GameCanvas.gameMode == 4) {
                    // storyStage must be a valid index into storyOpponents, and that entry a
                    // valid index into characterKeys.
                    this.setEnemy(this.playerName, characterKeys[GameCanvas.storyOpponents[this.storyStage]]);
                    if (this.deathMode) {
                        script = this.loadScript("story_fordead");
                        this.roundTimeLeft = 200;
                    } else {
                        script = this.loadScript("story");
                        this.roundTimeLeft = 99;
                    }
                    GameCanvas.scriptLines = this.readLines(this.storyTextFile, 2);
                    this.storyLoaded = true;
                } else if (GameCanvas.gameMode == 3) {
                    script = this.loadScript("tryws");
                }
                this.loadResource(121);
                this.runScriptSection(script);
                this.setFlowState(3);
                // loadScene blocks here until the battle script sets flowState to 5. Case 2 also
                // sets it to 5, which lets any such loop end.
                while (GameCanvas.flowState != 5) {
                    this.stepScript();
                }
                break;
            }
            case 1: {
                this.releaseResource(0);
                this.releaseResource(99);
                this.loadResource(123);
                this.loadResource(124);
                break;
            }
            case 2: {
                this.cutsceneImages = null;
                this.screenImages = null;
                this.resetGame();
                this.rebuildPlayer = true;
                this.playerFighter = null;
                // Setting flowState to 5 here returns to the title state. It matches the value the
                // script loops in cases 3, 27 and 29 wait for.
                GameCanvas.flowState = 5;
                // The running script and the stored script sections are emptied so the title screen
                // starts with no leftover battle state.
                GameCanvas.scriptCommands.clear();
                GameCanvas.scriptSections.clear();
                GameCanvas.scriptLineIndex = 0;
                String[] files = new String[]{"cover.png", "c_arr.png", "c_fontback.png", "c_menu.png"};
                this.screenImages = new Image[files.length];
                for (int i = 0; i < this.screenImages.length; ++i) {
                    this.screenImages[i] = GameCanvas.loadImage(files[i]);
                }
                try {
                    // The menu images load once and are kept. Load failures are ignored, which can
                    // leave later slots null.
                    if (this.mainMenuImages == null) {
                        this.mainMenuImages = new Image[7];
                        for (int i = 0; i < 7; ++i) {
                            String fileName = "menu" + i + ".png";
                            this.mainMenuImages[i] = GameCanvas.loadImage(fileName);
                        }
                    }
                }
                catch (Exception e) {
                }
                this.screenMode = 0;
                this.removeActor(-2);
                break;
            }
            case 10: {
                this.loadResource(97);
                this.loadResource(96);
                this.loadResource(26);
                break;
            }
            case 17: {
                String[] files = new String[]{"storymap_0.png", "storymap_1.png", "storymap_2.png", "storymap_3.png"};
                this.screenImages = new Image[files.length];
                for (int i = 0; i < this.screenImages.length; ++i) {
                    this.screenImages[i] = this.loadImage(files[i]);
                }
                this.loadResource(29);
                break;
            }
            case 7: {
                GameCanvas.languageStrings = this.readLines("lang.txt", 2);
                // lang.txt needs at least five lines, and line 4 at least five characters. Those
                // first five characters are replaced by a fixed prefix, which uses '^' as its line
                // break.
                GameCanvas.languageStrings[4] = "\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a/\u83dc\u5355^\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de/\u9053\u5177\u5546\u57ce" + GameCanvas.languageStrings[4].substring(5);
                // This line is split on '^' rather than '\n' to match the marker in the prefix
                // above.
                ObjectList lines = this.wrapText(GameCanvas.languageStrings[4], smallFont, 171, '^');
                this.helpLines = new String[lines.size()];
                lines.copyTo(this.helpLines);
                this.textScroll = 0;
                break;
            }
            case 44: {
                // A throw skips the remaining loads and is ignored, so later fields in this block
                // may keep older values or stay null.
                try {
                    this.survivalImage = GameCanvas.loadImage("moshi0.png");
                    this.survivalSelectedImage = GameCanvas.loadImage("moshi011.png");
                    this.deathModeImage = GameCanvas.loadImage("moshi1.png");
                    this.deathModeSelectedImage = GameCanvas.loadImage("moshi111.png");
                    this.backgroundImage = GameCanvas.loadImage("zhandou_mode.png");
                }
                catch (Exception e) {
                }
                this.helpLines = Config.wrapText("\u751f\u5b58\u6a21\u5f0f\u89c4\u5219\u4ecb\u7ecd\uff1a\u4e09\u5c40\u4e24\u80dc\u5236\u3002\u5355\u5c40\u6218\u6597\u65f6\u95f499\u79d2\uff0c\u53cc\u65b9\u6709\u56fa\u5b9a\u7684\u751f\u547d\u503c\uff0c\u4e00\u65b9\u751f\u547d\u8017\u5c3d\u4e3a\u5931\u8d25\uff0c\u4e14\u5355\u5c40\u7ed3\u675f\u3002\u5982\u65f6\u95f4\u7ed3\u675f\u53cc\u65b9\u751f\u547d\u5747\u672a\u8017\u5c3d\u5219\u5269\u4f59\u751f\u547d\u503c\u8f83\u591a\u65b9\u80dc\u5229\u3002", 171, smallFont, '\n');
                this.aboutLines = Config.wrapText("\u6b7b\u4ea1\u6a21\u5f0f\u89c4\u5219\u4ecb\u7ecd\uff1a\u5355\u5c40\u51b3\u80dc\u5236\u3002\u6218\u6597\u65f6\u95f4200\u79d2\uff0c\u7ed9\u5bf9\u624b\u9020\u6210\u7684\u4f24\u5bb3\u503c\u589e\u52a0\u4e3a\u81ea\u5df1\u7684\u751f\u547d\u503c\u3002\u5982\u65f6\u95f4\u7ed3\u675f\u53cc\u65b9\u751f\u547d\u5747\u672a\u8017\u5c3d\u5219\u5269\u4f59\u751f\u547d\u503c\u8f83\u591a\u65b9\u80dc\u5229\u3002", 171, smallFont, '\n');
                break;
            }
        }
    }

    /**
     * Touch input is ignored. All control goes through keys.
     */
    public final void pointerReleased(int x, int y) {
    }

    public final void pointerPressed(int x, int y) {
    }

	public final void keyPressed(int keyCode) {
		if (this.keyLocked || this.knockoutActive) return;

		// Negative key codes are folded to positive so they can match the cases below.
		int normalizedKey = Math.abs(keyCode);
		// Until it is copied into pressedKey, lastKeyCode holds the normalised key value.
		this.lastKeyCode = normalizedKey;
		try {
			// getGameAction throws IllegalArgumentException for a code that is not a valid key.
			// The catch keeps the raw value in that case.
			switch (this.getGameAction(keyCode)) {
			case UP:
				this.lastKeyCode = 1;
				upHeld = true;
				break;
			case LEFT:
				this.lastKeyCode = 3;
				leftHeld = true;
				leftJumpHeld = true;
				break;
			case RIGHT:
				this.lastKeyCode = 4;
				rightHeld = true;
				rightJumpHeld = true;
				break;
			case DOWN:
				this.lastKeyCode = 2;
				break;
			}
		} catch (Exception e) {
		}

		// Key codes 20 to 22 act as codes 5 to 7
		switch (this.lastKeyCode) {
		case 5:
		case 20:
			this.lastKeyCode = 5;
			break;
		case 6:
		case 21:
			this.lastKeyCode = 6;
			break;
		case 7:
		case 22:
			this.lastKeyCode = 7;
			break;
		}

		if (this.keyLocked || this.loadInProgress) {
			this.lastKeyCode = 0;
			return;
		}

		// Digit keys are matched on the raw code after the game-action mapping. They override that
		// mapping and set the same held flags as the matching direction.
		switch (normalizedKey) {
		case KEY_NUM2:
			this.lastKeyCode = KEY_NUM2;
			upHeld = true;
			break;
		case KEY_NUM4:
			this.lastKeyCode = KEY_NUM4;
			leftHeld = true;
			leftJumpHeld = true;
			break;
		case KEY_NUM6:
			this.lastKeyCode = KEY_NUM6;
			rightHeld = true;
			rightJumpHeld = true;
			break;
		case KEY_NUM8:
			this.lastKeyCode = KEY_NUM8;
			break;
		}

		this.pressedKey = this.lastKeyCode;
		if (cheatProgress < keySequence.length) {
			cheatProgress = pressedKey == keySequence[cheatProgress] ? cheatProgress + 1 : pressedKey == keySequence[0] ? 1 : 0;
		}

		// Only state 3 takes gameplay input. In state 29, key 7 changes to state 9 and records the
		// current state in returnState.
		if (currentState != 3) {
			if (currentState == 29 && matches(this.pressedKey, 7)) {
				changeState(9);
				returnState = 29;
			}
			return;
		}

		// A second press of the same key moves it from firstTapKey to doubleTapKey
		int key = this.lastKeyCode;
		// Double-tap detection. The first press is stored in firstTapKey. A second press of the same
		// key while doubleTapKey is 0 moves it into doubleTapKey. keyReleased clears doubleTapKey, so
		// the double-tap only lasts while the second press is held.
		if (this.firstTapKey == 0) {
			this.firstTapKey = key;
			this.doubleTapTicks = 0;
		} else if ((this.doubleTapKey == 0) & (this.firstTapKey == key)) {
			this.firstTapKey = 0;
			this.doubleTapKey = key;
		} else if ((this.doubleTapKey != 0) & (this.firstTapKey != 0) & (this.firstTapKey != this.doubleTapKey)) {
			this.resetDoubleTap();
		}

		if (dialogVisible) {
			// Pages hold linesPerPage entries, so the page count is the size divided by it,
			// rounded up. For example, 7 entries at 3 per page give 3 pages. Key 5 or 6 moves to
			// the next page, and on the last page it closes the list. linesPerPage must not be 0
			// here.
			if (dialogLines != null && (pressedKey == KEY_NUM5 || pressedKey == 5 || pressedKey == 6)) {
				int remainder = this.dialogLines.size() % this.linesPerPage;
				if (this.dialogPage + 1 < (remainder == 0 ? 0 : 1) + this.dialogLines.size() / this.linesPerPage) {
					this.dialogPage++;
					this.refreshMenu();
				} else {
					this.refreshMenu();
					this.dialogLines = null;
					dialogVisible = false;
					this.removeWaitEvents();
				}
			}
			return;
		}

		if (matches(this.pressedKey, 6)) {
			this.changeState(10);
			return;
		}
		// When soundMode is 0 and sound is supported, key 7 does nothing in play.
		if (matches(this.pressedKey, 7)) {
			if (soundMode != 0 || !soundSupported) {
				this.changeState(9);
				returnState = 3;
				return;
			}
		} else {
			// No move starts until the player is in action 0 and aiDisabled is clear.
			if (this.playerFighter.action != 0 || this.playerFighter.aiDisabled) {
				return;
			}
			// Up with left held becomes KEY_NUM1 and up with right held becomes KEY_NUM3, so both
			// feed the one-key jumps below. Left wins if both are held.
			if ((pressedKey != 1 && pressedKey != KEY_NUM2) || !leftHeld) {
				if ((pressedKey == 1 || pressedKey == KEY_NUM2) && rightHeld) {
					pressedKey = KEY_NUM3;
				}
			} else {
				pressedKey = KEY_NUM1;
			}

			// A double tap on left (3) or right (4) picks state 2 or 8 by facing. For example,
			// left gives 2 when facing is 1 and 8 when facing is 2, so the result depends on
			// direction relative to facing.
			if ((doubleTapKey == 3 || doubleTapKey == KEY_NUM4) && this.playerFighter.action != 2) {
				if (this.playerFighter.getFacing() == 1) {
					this.setActionWithSource(this.playerFighter, null, (short) 2);
				} else if (this.playerFighter.getFacing() == 2) {
					this.setActionWithSource(this.playerFighter, null, (short) 8);
				}
			} else if ((doubleTapKey == 4 || doubleTapKey == KEY_NUM6) && this.playerFighter.action != 2) {
				if (this.playerFighter.getFacing() == 1) {
					this.setActionWithSource(this.playerFighter, null, (short) 8);
				} else if (this.playerFighter.getFacing() == 2) {
					this.setActionWithSource(this.playerFighter, null, (short) 2);
				}
			} else if (pressedKey == KEY_NUM1 && (byte) (this.playerFighter.action >> 8) != 1) {
				this.playerFighter.jumpType = 1;
				this.setActionWithSource(this.playerFighter, null, (short) 0x0100);
			} else if (pressedKey == KEY_NUM3 && (byte) (this.playerFighter.action >> 8) != 1) {
				this.playerFighter.jumpType = 2;
				this.setActionWithSource(this.playerFighter, null, (short) 0x0100);
			} else if (leftHeld) {
				if (this.playerFighter.getFacing() == 1) {
					this.setActionWithSource(this.playerFighter, null, (short) 1);
				} else if (this.playerFighter.getFacing() == 2) {
					if (isAttacking(this.playerFighter.opponent) && isIdle(this.playerFighter)) {
						this.setActionWithSource(this.playerFighter, null, (short) 0x0E00);
					} else {
						this.setActionWithSource(this.playerFighter, null, (short) 3);
					}
				}
			} else if (rightHeld) {
				if (this.playerFighter.getFacing() == 1) {
					if (isAttacking(this.playerFighter.opponent) && isIdle(this.playerFighter)) {
						this.setActionWithSource(this.playerFighter, null, (short) 0x0E00);
					} else {
						this.setActionWithSource(this.playerFighter, null, (short) 3);
					}
				} else if (this.playerFighter.getFacing() == 2) {
					this.setActionWithSource(this.playerFighter, null, (short) 1);
				}
			} else if (pressedKey == KEY_NUM0) {
				this.performAction(this.playerFighter, this.findActionForKey((byte) 0));
			} else if (pressedKey == KEY_NUM7) {
				this.performAction(this.playerFighter, this.findActionForKey((byte) 7));
			} else if (pressedKey == KEY_NUM8) {
				this.performAction(this.playerFighter, this.findActionForKey((byte) 8));
			} else if (pressedKey == KEY_NUM9) {
				this.performAction(this.playerFighter, this.findActionForKey((byte) 9));
			} else if ((pressedKey == 1 || pressedKey == KEY_NUM2) && (byte) (this.playerFighter.action >> 8) != 1) {
				this.playerFighter.jumpType = 4;
				this.setActionWithSource(this.playerFighter, null, (short) 0x0100);
			} else if ((pressedKey == KEY_NUM5 || pressedKey == 5) && (byte) (this.playerFighter.action >> 8) != 2) {
				// 517 is 0x0205 and 512 is 0x0200, both in group 2. The 0x0205 variant needs shotCount
				// of at least 2.
				if (this.playerFighter.shotCount >= 2) {
					this.setActionWithSource(this.playerFighter, null, (short) 517);
				} else {
					this.setActionWithSource(this.playerFighter, null, (short) 512);
				}
			}
		}
	}

	public final void keyReleased(int keyCode) {
		if (this.doubleTapKey != 0) {
			this.resetDoubleTap();
		}

		try {
			switch (this.getGameAction(keyCode)) {
			case UP:
			case KEY_NUM2:
				upHeld = false;
				break;
			case LEFT:
			case KEY_NUM4:
				leftHeld = false;
				leftJumpHeld = false;
				break;
			case RIGHT:
			case KEY_NUM6:
				rightHeld = false;
				rightJumpHeld = false;
				break;
			}
		} catch (Exception e) {
		}

		// Releasing a key returns the player to action 0 from the held-direction states.
		if (currentState == 3 && (this.playerFighter.action == 1 || this.playerFighter.action == 2
				|| this.playerFighter.action == 3 || this.playerFighter.action == 3 || this.playerFighter.action == 0x0E00)) {
			this.setActionWithSource(this.playerFighter, null, (short) 0);
		}
	}

	/**
	 * Resets the clip to the full 176x208 screen before filling it black, so no earlier clip
	 * limits later drawing.
	 */
	private static void clearScreen(Graphics graphics, int mode) {
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
	}

	/**
	 * Runs every frame. It draws the eight-slot picker and acts on the confirm key in the same
	 * call. Mode 0 picks the player and mode 1 picks the opponent.
	 */
	private void drawSelectScreen(Graphics graphics, int mode) {

		clearScreen(graphics, 0);
		if (mode == 1) {
			// Anchor 17 is HCENTER|TOP. For the arrows below, 20 is TOP|LEFT and 24 is TOP|RIGHT.
			graphics.drawImage(this.getImage(147), 88, 22, 17);
		} else {
			graphics.drawImage(this.getImage(146), 88, 22, 17);
		}
		graphics.setColor(0xFFFFFF);
		graphics.drawString("<<", 4, 84, 20);
		graphics.drawString(">>", 172, 84, 24);
		graphics.setClip(0, 0, 176, 208);
		graphics.drawImage(nameImages[screenMode], 88, 84, 17);
		drawSoftKeys(graphics, 3, getImage(1), 208);

		this.handleKeyInput(this.pressedKey, 7, 1);
		if (isSelectKey(this.pressedKey)) {

			pendingState = currentState;
			// Map the shown slot to the character index
			switch (screenMode) {
			case 0:
				screenMode = 1;
				break;
			case 1:
				screenMode = 0;
				break;
			case 2:
				screenMode = 4;
				break;
			case 3:
				screenMode = 5;
				break;
			case 4:
				screenMode = 3;
				break;
			case 5:
				screenMode = 6;
				break;
			case 6:
				screenMode = 7;
				break;
			case 7:
				screenMode = 2;
				break;
			}
			if (mode == 0) {

				switch (screenMode) {
				case 0:
					playerName = "kyo";
					if (currentState == STATE_SEL_MODE_4) {
						enemyId = 4;
						enemyName = "kim";
						// Each stage order has seven entries, and its first entry is the enemyId
						// set just above. The save name becomes, for example, "s_kyo.txt".
						storyOpponents = new byte[]{4, 6, 3, 2, 5, 7, 8};
						storyTextFile = new StringBuffer().append("s_").append(playerName).append(".txt").toString();
					}
					break;
				case 1:
					playerName = "terry";
					if (currentState == STATE_SEL_MODE_4) {
						enemyId = 3;
						enemyName = "athean";
						storyOpponents = new byte[]{3, 6, 1, 7, 4, 5, 8};
						storyTextFile = new StringBuffer().append("s_").append(playerName).append(".txt").toString();
					}
					break;
				case 2:
					// This is the locked-slot path. promptIndex records the character. Without
					// the full version it leaves for state 37. Otherwise it reaches the shared
					// code below without setting a name.
					if (!activated && activationItem.isPaid()) {
						screenMode = 0;
						promptIndex = 2;
						if (!fullVersion && activationItem.isPaid()) {
							this.changeStateWithTransition(37, false);
							return;
						}
						break;
					}
					playerName = "athean";
					if (currentState == STATE_SEL_MODE_4) {
						enemyId = 6;
						enemyName = "ryo";
						storyOpponents = new byte[]{6, 1, 7, 4, 2, 5, 8};
						storyTextFile = new StringBuffer().append("s_").append(playerName).append(".txt").toString();
					}
					break;
				case 3:
					if (!invincibleUnlocked && activationItem.isPaid()) {
						screenMode = 0;
						promptIndex = 3;
						if (!fullVersion && activationItem.isPaid()) {
							this.changeStateWithTransition(37, false);
							return;
						}
						break;
					}
					playerName = "kim";
					if (currentState == STATE_SEL_MODE_4) {
						enemyId = 7;
						enemyName = "iori";
						storyOpponents = new byte[]{7, 2, 3, 6, 5, 1, 8};
						storyTextFile = new StringBuffer().append("s_").append(playerName).append(".txt").toString();
					}
					break;
				case 4:
					if (!angerUnlocked && activationItem.isPaid()) {
						promptIndex = 4;
						if (!fullVersion && activationItem.isPaid()) {
							this.changeStateWithTransition(37, false);
							return;
						}
						break;
					}
					playerName = "leona";
					if (currentState == STATE_SEL_MODE_4) {
						enemyId = 4;
						enemyName = "kim";
						storyOpponents = new byte[]{4, 7, 2, 1, 6, 3, 8};
						storyTextFile = new StringBuffer().append("s_").append(playerName).append(".txt").toString();
					}
					break;
				case 5:
					if (!charactersUnlocked && activationItem.isPaid()) {
						promptIndex = 5;
						if (!fullVersion && activationItem.isPaid()) {
							this.changeStateWithTransition(37, false);
							return;
						}
						break;
					}
					playerName = "ryo";
					if (currentState == STATE_SEL_MODE_4) {
						enemyId = 1;
						enemyName = "kyo";
						storyOpponents = new byte[]{1, 7, 4, 3, 2, 5, 8};
						storyTextFile = new StringBuffer().append("s_").append(playerName).append(".txt").toString();
					}
					break;
				case 6:
					if (!storyModeUnlocked && activationItem.isPaid()) {
						promptIndex = 6;
						if (!fullVersion && activationItem.isPaid()) {
							this.changeStateWithTransition(37, false);
							return;
						}
						break;
					}
					playerName = "iori";
					if (currentState == STATE_SEL_MODE_4) {
						enemyId = 3;
						enemyName = "athean";
						storyOpponents = new byte[]{3, 6, 1, 4, 5, 2, 8};
						storyTextFile = new StringBuffer().append("s_").append(playerName).append(".txt").toString();
					}
					break;
				case 7:
					if (!difficultyUnlocked && activationItem.isPaid()) {
						promptIndex = 7;
						if (!fullVersion && activationItem.isPaid()) {
							this.changeStateWithTransition(37, false);
							return;
						}
						break;
					}
					playerName = "gis";
					if (currentState == STATE_SEL_MODE_4) {
						enemyId = 6;
						enemyName = "ryo";
						storyOpponents = new byte[]{6, 4, 7, 1, 3, 2, 5};
						storyTextFile = new StringBuffer().append("s_").append(playerName).append(".txt").toString();
					}
					break;
				}
				// Any other state is switched to STATE_SEL_MODE_3 before the checks below.
				if (currentState != STATE_SEL_MODE_4) {
					this.changeStateWithTransition(STATE_SEL_MODE_3, true);
				}
				if (currentState == STATE_SEL_MODE_4) {
					// Drops the slot pictures before the next screen loads its own.
					if (nameImages != null) {
						nameImages = null;
					}
					this.setVariable("enemyID", String.valueOf(enemyId));
					gameMode = 0;
					this.changeStateWithTransition(44, false);
					return;
				}
				if (currentState != STATE_SEL_MODE_3) {
					return;
				}

				// enemyId is the character index plus 1. For example, index 4 gives enemyId 5 and
				// picture "u_h_" plus characterKeys[5] plus ".png". characterKeys needs at
				// least 9 entries.
				enemyId = (byte) (screenMode + 1);
				this.setVariable("enemyID", String.valueOf(enemyId));
				resourceNames[5] = new StringBuffer().append("u_h_").append(characterKeys[screenMode + 1]).append(".png").toString();
				// gameMode 3 is used only at soundMode 0 with sound supported. Otherwise gameMode
				// 1 is used.
				if (soundMode == 0 && soundSupported) {

					gameMode = 3;
				} else {
					gameMode = 1;
				}
				this.changeStateWithTransition(44, false);
			} else if (mode == 1) {

				switch (screenMode) {
				case 0:
					enemyName = "kyo";
					break;
				case 1:
					enemyName = "terry";
					break;
				case 2:
					if (!activated && activationItem.isPaid()) {
						screenMode = 0;
						promptIndex = 2;
						if (!fullVersion && activationItem.isPaid()) {
							this.changeStateWithTransition(37, false);
							return;
						}
						break;
					}
					enemyName = "athean";
					break;
				case 3:
					if (!invincibleUnlocked && activationItem.isPaid()) {
						screenMode = 0;
						promptIndex = 3;
						if (!fullVersion && activationItem.isPaid()) {
							this.changeStateWithTransition(37, false);
							return;
						}
						break;
					}
					enemyName = "kim";
					break;
				case 4:
					if (!angerUnlocked && activationItem.isPaid()) {
						promptIndex = 4;
						if (!fullVersion && activationItem.isPaid()) {
							this.changeStateWithTransition(37, false);
							return;
						}
						break;
					}
					enemyName = "leona";
					break;
				case 5:
					if (!charactersUnlocked && activationItem.isPaid()) {
						promptIndex = 5;
						if (!fullVersion && activationItem.isPaid()) {
							this.changeStateWithTransition(37, false);
							return;
						}
						break;
					}
					enemyName = "ryo";
					break;
				case 6:
					if (!storyModeUnlocked && activationItem.isPaid()) {
						promptIndex = 6;
						if (!fullVersion && activationItem.isPaid()) {
							this.changeStateWithTransition(37, false);
							return;
						}
						break;
					}
					enemyName = "iori";
					break;
				case 7:
					if (!difficultyUnlocked && activationItem.isPaid()) {
						promptIndex = 7;
						if (!fullVersion && activationItem.isPaid()) {
							this.changeStateWithTransition(37, false);
							return;
						}
						break;
					}
					enemyName = "gis";
					break;
				}
				if (nameImages != null) {
					nameImages = null;
				}
				// In STATE_SEL_MODE_4 the enemyId set earlier is kept. Only enemyName changes in this
				// mode.
				if (currentState == STATE_SEL_MODE_4) {
					this.setVariable("enemyID", String.valueOf(enemyId));
					gameMode = 0;
					this.changeStateWithTransition(44, false);
					return;
				}
				if (currentState != STATE_SEL_MODE_3) {
					return;
				}

				enemyId = (byte) (screenMode + 1);
				this.setVariable("enemyID", String.valueOf(enemyId));
				resourceNames[5] = new StringBuffer().append("u_h_").append(characterKeys[screenMode + 1]).append(".png").toString();
				if (soundMode == 0 && soundSupported) {

					gameMode = 3;
				} else {
					gameMode = 1;
				}
				this.changeStateWithTransition(44, false);
			}
			return;
		} else if (matches(this.pressedKey, 7)) {

			this.changeStateWithTransition(34, false);
			return;
		}
	}

	private void drawVersusScreen(Graphics graphics) {

		clearScreen(graphics, 0);
		graphics.drawImage(this.backgroundImage, 88, 12, 17);
		this.rowY = 40;
		// The two options are stacked. Each row is the highlight height minus 30 below the last.
		// For example, a height of 50 puts the rows at y 40 and 60.
		this.rowSpacing = this.survivalSelectedImage.getHeight() - 30;
		++this.menuTick;
		// selectionWobble advances every second frame. The selected option sits at x 68, 67 or 66 as
		// selectionWobble % 3 cycles.
		if (this.menuTick % 2 == 0) {
			++this.selectionWobble;
		}

		for (int i = 0; i < 2; ++i) {

			if (screenMode == i) {

				if (i == 0) {
					graphics.drawImage(this.survivalSelectedImage, 68 - this.selectionWobble % 3, this.rowY, 17);
				} else {
					graphics.drawImage(this.deathModeSelectedImage, 68 - this.selectionWobble % 3, this.rowY, 17);
				}
			} else if (i == 0) {
				graphics.drawImage(this.survivalImage, 88, this.rowY, 17);
			} else {
				graphics.drawImage(this.deathModeImage, 88, this.rowY, 17);
			}
			this.rowY += this.rowSpacing;
		}

		this.handleKeyInput(this.pressedKey, 1, 1);
		if (isSelectKey(this.pressedKey)) {

			// These pictures are released once a choice is made. This screen cannot be drawn again
			// without reloading them.
			this.survivalImage = null;
			this.survivalSelectedImage = null;
			this.deathModeImage = null;
			this.deathModeSelectedImage = null;
			this.backgroundImage = null;
			switch (screenMode) {
			case 0:
				deathMode = false;
				break;
			case 1:
				deathMode = true;
				break;
			}
			// gameMode 0 restarts the story at storyStage 0 before play begins in state 3.
			if (gameMode == 0) {

				storyStage = 0;
			}
			this.changeStateWithTransition(3, false);
		}

		drawSoftKeys(graphics, 4, this.getImage(1), 208);
	}

   private void paintLevelMenu(Graphics g) {
      // The 208-pixel height is shared by three rows and three equal gaps.
      int gap = (208 - this.levelLabelImages[1].getHeight() * 3) / 3;
      g.setColor(1);
      g.fillRect(0, 0, 176, 208);

      for(int i = 0; i < 3; ++i) {
         if(this.screenMode == i) {
            g.drawImage(this.levelLabelImages[2], 0, (this.levelLabelImages[1].getHeight() + gap) * i, 20);
         } else {
            g.drawImage(this.levelLabelImages[1], 0, (this.levelLabelImages[1].getHeight() + gap) * i, 20);
         }
      }

      // levelLabelImages[0] holds three labels stacked vertically; the clip shows one third, and the y
      // offset picks which one, e.g. height 60 drawn at 5 - 40 shows rows 40 to 59.
      g.setClip(5, 5, this.levelLabelImages[0].getWidth(), this.levelLabelImages[0].getHeight() / 3);
      // Division binds before the shift, so this is (height / 3) * 2.
      g.drawImage(this.levelLabelImages[0], 5, 5 - (this.levelLabelImages[0].getHeight() / 3 << 1), 20);
      int labelX = 176 - this.levelLabelImages[0].getWidth() - 5;
      int labelY = 5 + (this.levelLabelImages[1].getHeight() + gap);
      g.setClip(labelX, labelY, this.levelLabelImages[0].getWidth(), this.levelLabelImages[0].getHeight() / 3);
      g.drawImage(this.levelLabelImages[0], labelX, labelY - this.levelLabelImages[0].getHeight() / 3, 20);
      int thirdY = labelY + (this.levelLabelImages[1].getHeight() + gap);
      g.setClip(5, thirdY, this.levelLabelImages[0].getWidth(), this.levelLabelImages[0].getHeight() / 3);
      g.drawImage(this.levelLabelImages[0], 5, thirdY, 20);
      if(this.screenMode != 1 && !this.fullVersion) {
         if(!this.activationItem.isPaid()) {
            // Reset the clip left on the last label so the notice can draw across the full screen.
            g.setClip(0, 0, 176, 208);
            g.setColor(16711680);
            if(this.screenMode == 0) {
               drawOutlinedString(g, 16711680, -1, "\u7b80\u5355\u6a21\u5f0f\u5c1a\u672a\u6fc0\u6d3b", 88, 204, 33);
            } else {
               drawOutlinedString(g, 16711680, -1, "\u56f0\u96be\u6a21\u5f0f\u5c1a\u672a\u6fc0\u6d3b", 88, 204, 33);
            }
         } else if(!this.storyModeOffer.isPaid()) {
            g.setClip(0, 0, 176, 208);
            g.setColor(16711680);
            if(this.screenMode == 0) {
               drawOutlinedString(g, 16711680, -1, "\u8fdb\u5165\u6fc0\u6d3b\u7b80\u5355\u6a21\u5f0f", 88, 204, 33);
            } else {
               drawOutlinedString(g, 16711680, -1, "\u8fdb\u5165\u6fc0\u6d3b\u56f0\u96be\u6a21\u5f0f", 88, 204, 33);
            }
         }
      }

      drawSoftKeys(g, 3, this.getImage(1), 208);
      this.handleKeyInput(this.pressedKey, 2, 1);
      if(isSelectKey(this.pressedKey)) {
         switch(this.screenMode) {
         case 0:
            this.storyChapter = 0;
            this.storyStarted = true;
            break;
         case 1:
            this.storyChapter = 1;
            this.storyStarted = false;
            break;
         case 2:
            this.storyChapter = 2;
            this.storyStarted = false;
         }

         if(this.screenMode == 1) {
            switch(this.menuIndex) {
            case 0:
               this.changeStateWithTransition(STATE_SEL_MODE_4, false);
               break;
            case 1:
               this.changeStateWithTransition(STATE_SEL_MODE_2, false);
               break;
            case 2:
               this.changeStateWithTransition(30, false);
            }

            this.levelLabelImages = null;
         } else if(!this.fullVersion && this.storyModeOffer.isPaid()) {
            switch(this.menuIndex) {
            case 0:
               this.changeStateWithTransition(STATE_SEL_MODE_4, false);
               break;
            case 1:
               this.changeStateWithTransition(STATE_SEL_MODE_2, false);
               break;
            case 2:
               this.changeStateWithTransition(30, false);
            }

            this.levelLabelImages = null;
         } else if(this.activationItem.isPaid()) {
            vibrateLevel = 1;
            this.changeStateWithTransition(this.storyModeOffer.payState, true);
            this.levelLabelImages = null;
         }

         // Clearing pressedKey keeps the same press from being handled again on the next frame.
         this.pressedKey = 0;
      } else if(isCancelKey(this.pressedKey)) {
         this.changeStateWithTransition(22, false);
         this.pressedKey = 0;
      }

   }

   private void initAnimYs() {
      this.animYs = new int[4];

      for(int i = 0; i < 4; ++i) {
         // Start positions are staggered above the screen: -176, -276, -376, -476.
         this.animYs[i] = -176 - i * 100;
      }

   }

   private void paintGameModeMenu(Graphics g) {
      clearScreen(g, 0);
      g.drawImage(this.getImage(132), 88, 12, 17);
      this.rowY = 30;
      // The step is the image height minus 45, so the three items overlap vertically.
      this.rowSpacing = this.modeTileImages[0][0].getHeight() - 45;
      ++this.menuTick;
      // selectionWobble advances every second tick, and the selected item shifts between x 68, 67 and
      // 66.
      if(this.menuTick % 2 == 0) {
         ++this.selectionWobble;
      }

      for(int i = 0; i < 3; ++i) {
         if(this.screenMode == i) {
            g.drawImage(this.modeTileImages[i][1], 68 - this.selectionWobble % 3, this.rowY, 17);
         } else {
            g.drawImage(this.modeTileImages[i][0], 88, this.rowY, 17);
         }

         this.rowY += this.rowSpacing;
      }

      g.setColor(16777215);
      // The literal text "null" means no hint is set; any other text replaces the description.
      if(this.modeNotice.compareTo("null") == 0) {
         // An index of -1 falls back to the first description.
         if(this.screenMode == -1) {
            // Descriptions are split after the 9th character onto two lines, so each must be at
            // least 9 characters long.
            drawAlignedString(g, languageStrings[0].substring(0, 9), 88, 242, 17);
            drawAlignedString(g, languageStrings[0].substring(9, languageStrings[0].length()), 88, 242 + 1 * (fontHeight + 2), 17);
         } else {
            drawAlignedString(g, languageStrings[this.screenMode].substring(0, 9), 88, 242, 17);
            drawAlignedString(g, languageStrings[this.screenMode].substring(9, languageStrings[this.screenMode].length()), 88, 242 + 1 * (fontHeight + 2), 17);
         }
      } else {
         g.setColor(16711680);
         g.drawString(this.modeNotice, 88, 242, 17);
      }

      drawSoftKeys(g, 3, this.getImage(1), 208);
      this.handleKeyInput(this.pressedKey, 2, 1);
      if(isSelectKey(this.pressedKey)) {
         if(this.activationItem.isPaid() || this.screenMode == 1 || this.fullVersion) {
            this.menuIndex = this.screenMode;
            this.modeTileImages = null;
            if(this.screenMode == 0) {
               if(!this.fullVersion && this.storyModeItem.isPaid() || this.fullVersion) {
                  if(this.storySaveExists) {
                     this.changeState(61);
                     this.storyDeleted = false;
                  } else {
                     this.changeStateWithTransition(34, false);
                  }
               } else {
                  vibrateLevel = 0;
                  this.changeStateWithTransition(36, false);
               }
            } else {
               this.changeStateWithTransition(34, false);
            }

            this.pressedKey = 0;
         } else {
            this.modeNotice = "\u6a21\u5f0f\u672a\u5f00\u542f";
         }
      } else if(isCancelKey(this.pressedKey)) {
         this.changeStateWithTransition(2, false);
         this.pressedKey = 0;
      }

   }

   private void paintMainMenu(Graphics g) {
      this.screenImages[3].getWidth();
      g.drawImage(this.screenImages[0], 88, 104, 3);
      g.drawImage(this.mainMenuImages[this.screenMode], 88, 176, 17);
      ++this.arrowWobble;
      this.drawTransformedImage(g, this.screenImages[1], 20 - this.arrowWobble % 7 - 10, 180, 0, 0);
      this.drawTransformedImage(g, this.screenImages[1], 135 + this.arrowWobble % 7 + 10, 180, 1, 0);
      this.handleKeyInput(this.pressedKey, 6, 1);
      if(isSelectKey(this.pressedKey)) {
         switch(this.screenMode) {
         case 0:
            this.cutsceneImages = null;
            this.mainMenuImages = null;
            this.changeStateWithTransition(28, false);
            break;
         case 1:
            if(!linkEnabled) {
               try {
                  GameMIDlet.instance.platformRequest(this.configTitle);
               } catch (Exception e) {
                  // the request is optional; ignore failures
               }

               // Exit is requested even when the platform request fails.
               exitRequested = true;
            } else {
               currentState = 56;
            }
            break;
         case 2:
            this.changeStateWithTransition(31, false);
            this.cutsceneImages = null;
            break;
         case 3:
            // The current state is saved first so the next state can return to it.
            pendingState = currentState;
            this.changeStateWithTransition(5, true);
            break;
         case 4:
            pendingState = 2;
            this.changeStateWithTransition(7, true);
            break;
         case 5:
            this.changeStateWithTransition(8, true);
            break;
         case 6:
            currentState = 55;
         }
      }

   }

   protected final void showNotify() {
      this.playerDead = false;
   }

   protected final void hideNotify() {
      // States 21 and 35 to 42 are not paused when the canvas is hidden.
      if(currentState != 21) {
         if(currentState < 35 || currentState > 42) {
            this.playerDead = true;
            // Skipping this when already in state 9 keeps returnState from being overwritten with
            // 9.
            if(currentState != 9) {
               this.pausedByHide = true;
               returnState = currentState;
               currentState = 9;
            }

         }
      }
   }

   private void paintMessage(Graphics g) {
      if(this.messageText != null) {
         ObjectList lines = wrapText(this.messageText, smallFont, 176, '^');
         g.setColor(65280);

         g.setFont(smallFont);
         for(int i = 0; i < lines.size(); ++i) {
            // Lines start two font heights above the 208-pixel bottom, so only two lines fit on
            // screen.
            drawAlignedString(g, lines.elementAt(i).toString(), 88, 208 - 2 * fontHeight + i * fontHeight, 3);
         }
      }

   }

   private static boolean matches(int key, int code) {
      if(key == code) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean isSelectKey(int key) {
      // 6 also counts as select, so isConfirmKey presses are select presses too.
      if(matches(key, 5) || matches(key, KEY_NUM5) || matches(key, 6)) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean isCancelKey(int key) {
      return matches(key, 7);
   }

   private static boolean isConfirmKey(int key) {
      return matches(key, 6);
   }

   private static boolean isLeftKey(int key) {
      if(!matches(key, 3) && !matches(key, KEY_NUM4)) {
         return false;
      } else {
         return true;
      }
   }

   private static boolean isRightKey(int key) {
      if(!matches(key, 4) && !matches(key, KEY_NUM6)) {
         return false;
      } else {
         return true;
      }
   }

   private int getImageWidth(int index) {
      return ((Image)this.getResource(index)).getWidth();
   }

   private Image getImage(int index) {
      return (Image)this.getResource(index);
   }

   // Loads the resource on first use and caches it; the file ending selects the loader.
   private Object getResource(int index) {
      String name = resourceNames[index];
      // A null slot means the resource has not been loaded, so the release methods only clear
      // slots to force a reload.
      if(resources[index] == null) {
         // Lower-casing makes the extension test ignore case.
         if(name.toLowerCase().endsWith("png")) {
            resources[index] = loadImage(name);
         } else if(name.toLowerCase().endsWith("ani")) {
            resources[index] = this.loadAnimation(name);
         } else if(name.toLowerCase().endsWith("bin2")) {
            resources[index] = this.loadAnimationBasic(name);
         } else if(name.toLowerCase().endsWith("pnc")) {
            // hex colour pairs (from, to) followed by the name of the PNG to recolour
            String[] parts = this.readLines(name, 2);
            String imageName = parts[parts.length - 1];
            // The last line is the image name, so it is not parsed as a colour; with an odd count,
            // the last colour has no partner and is ignored.
            int[] colors = new int[parts.length - 1];

            for(int i = 0; i < colors.length; ++i) {
               colors[i] = Integer.parseInt(parts[i].trim(), 16);
            }

            byte[] data = this.readResourceBytes(imageName);
            if(data != null && colors != null) {
               // The scan starts at 8, past the PNG signature, and each step skips length, type,
               // data and CRC (data length + 12); the image must contain a PLTE chunk.
               int pos;
               // skip chunks until the PLTE chunk
               for(pos = 8; data[pos + 4] != 80 || data[pos + 5] != 76 || data[pos + 6] != 84 || data[pos + 7] != 69; pos += readInt(data, pos) + 8 + 4) {
               }

               int chunkLength = readInt(data, pos);
               // Palette entries are 3 bytes each, e.g. a 48-byte chunk holds 16 colours.
               int colorCount = chunkLength / 3;
               // Palette data follows the 4-byte length and the 4-byte type; the CRC follows the
               // data.
               int paletteStart = pos + 8;
               int crcPos = pos + 8 + chunkLength;
               int entry = 0;

               for(int offset = paletteStart; entry < colorCount; offset += 3) {
                  // The first matching pair wins for each palette entry, so a recoloured entry is
                  // never remapped again by a later pair.
                  for(int pair = 0; pair < colors.length >> 1; ++pair) {
                     int from = pair << 1;
                     // Colours are compared as signed bytes to match the array, e.g. red 0xFF
                     // becomes -1 on both sides.
                     byte red = (byte)(colors[from] >> 16);
                     byte green = (byte)(colors[from] >> 8);
                     byte blue = (byte)colors[from];
                     if(red == data[offset] && green == data[offset + 1] && blue == data[offset + 2]) {
                        int to = from + 1;
                        data[offset] = (byte)(colors[to] >> 16);
                        data[offset + 1] = (byte)(colors[to] >> 8);
                        data[offset + 2] = (byte)colors[to];
                        break;
                     }
                  }

                  ++entry;
               }

               // recompute the CRC over the chunk type and the palette
               int crcStart = paletteStart - 4;
               int crcLength = colorCount * 3 + 4;
               // Standard PNG CRC-32: reflected polynomial 0xEDB88320, register starts at all ones
               // and is inverted at the end; the table is rebuilt on each load.
               int crc = -1;
               int[] table = new int[256];

               for(int i = 0; i < table.length; ++i) {
                  int value = i;

                  for(int bit = 0; bit < 8; ++bit) {
                     if((value & 1) == 1) {
                        value = 0xedb88320 ^ value >>> 1;
                     } else {
                        value >>>= 1;
                     }
                  }

                  table[i] = value;
               }

               for(int i = crcStart; i < crcLength + crcStart; ++i) {
                  crc = table[(crc ^ data[i]) & 0xff] ^ crc >>> 8;
               }

               int checksum = ~crc;
               // The CRC must be rewritten after the palette changes, since PNG stores it
               // big-endian right after the chunk data.
               data[crcPos] = (byte)(checksum >>> 24);
               data[crcPos + 1] = (byte)(checksum >> 16);
               data[crcPos + 2] = (byte)(checksum >> 8);
               data[crcPos + 3] = (byte)checksum;
            }

            resources[index] = Image.createImage(data, 0, data.length);
         } else if(name.toLowerCase().endsWith("txt")) {
            resources[index] = this.readLines(name, 2);
         } else {
            name.toLowerCase().endsWith("pak");
         }
      }

      return resources[index];
   }

   private void loadResourceByName(String name) {
      for(int i = 0; i < resourceNames.length; ++i) {
         if(resourceNames[i].compareTo(name) == 0) {
            this.getResource(i);
            break;
         }
      }

   }

   private void loadResources(int[] indices) {
      for(int i = 0; i < indices.length; ++i) {
         this.getResource(indices[i]);
      }

   }

   private void loadResource(int index) {
      this.getResource(index);
   }

   private static void releaseAllResources() {
      for(int i = 0; i < resources.length; ++i) {
         resources[i] = null;
      }

      System.gc();
   }

   private static void releaseResource(int index) {
      resources[index] = null;
      System.gc();
   }

   private static void releaseResourceByName(String name) {
      for(int i = 0; i < resourceNames.length; ++i) {
         // Only the stored name is lower-cased, so callers must pass a lower-case name;
         // loadResourceByName matches names exactly.
         if(resourceNames[i].toLowerCase().compareTo(name) == 0) {
            releaseResource(i);
            break;
         }
      }

   }

   private void sortPaired(int[] keys, int[] values) {
      // keys must be non-empty, and values must be at least as long as keys.
      this.quickSortPaired(keys, values, 0, keys.length - 1);
   }

   // Quicksort on keys, applying every swap to values as well.
   private void quickSortPaired(int[] keys, int[] values, int low, int high) {
      while(true) {
         // The middle element is moved to the end and used as pivot; values gets every swap so
         // pairs stay aligned.
         int middle = (low + high) / 2;
         swap(keys, middle, high);
         swap(values, middle, high);
         int pivot = keys[high];
         int right = high;
         int left = low - 1;

         while(true) {
            ++left;
            if(keys[left] >= pivot) {
               // The right scan stops at index 0 so it cannot leave the array.
               while(right != 0) {
                  --right;
                  if(keys[right] <= pivot) {
                     break;
                  }
               }

               swap(keys, left, right);
               swap(values, left, right);
               if(left >= right) {
                  // undo the last swap, then move the pivot into place
                  swap(values, left, right);
                  swap(keys, left, right);
                  swap(keys, left, high);
                  swap(values, left, high);
                  // The left part is sorted by recursion; the right part is handled by the outer
                  // loop, so only one side uses stack depth.
                  if(left - low > 1) {
                     this.quickSortPaired(keys, values, low, left - 1);
                  }

                  if(high - left > 1) {
                     low = left + 1;
                     break;
                  }

                  return;
               }
            }
         }
      }
   }

   private static void swap(int[] array, int first, int second) {
      int temp = array[first];
      array[first] = array[second];
      array[second] = temp;
   }

   private static boolean isSolidTile(int tile) {
      if(tile == 1) {
         return true;
      } else {
         return false;
      }
   }

   private int[] tileCenter(int column, int row) {
      int[] center;
      (center = new int[2])[0] = (column << 4) + (this.gridCellWidth >> 1);
      center[1] = (row << 4) + (this.gridCellHeight >> 1);
      return center;
   }

   private int tileIndexAt(int px, int py) {
      // Row-major index with 16-pixel tiles, e.g. px 40, py 20 in a 10-column map gives 1 * 10 + 2
      // = 12; negative or off-map coordinates give -1.
      return px >= 0 && py >= 0 && px <= this.mapData[0].length * this.gridCellWidth && py <= this.mapData.length * this.gridCellHeight?(py >> 4) * this.mapData[0].length + (px >> 4):-1;
   }

   private int nextTileIndex(Fighter actor) {
      return this.tileIndexAt(actor.posX + actor.speedX, actor.floorY + actor.speedZ);
   }

   private int tileAt(int px, int py) {
      return this.tileByIndex(this.tileIndexAt(px, py));
   }

   private byte tileByIndex(int index) {
      try {
         int columns = this.mapData[0].length;
         // Any index outside the map, including -1, throws inside the try and comes back as -1;
         // the short tile value is cut to a byte.
         return (byte)this.mapData[index / columns][index % columns];
      } catch (Exception e) {
         return -1;
      }
   }

   // Returns the first tile along the path that differs from the start tile, else the start tile.
   private int firstTileChange(int startX, int endX, int startY, int endY) {
      if(Math.abs(startX + endX) < 16 && Math.abs(startY + endY) < 16) {
         return this.tileAt(endX, endY);
      }

      int startTile = this.tileAt(startX, startY);
      int step = 1;
      if(startX > endX || startY > endY) {
         step = -1;
      }

      // Both axes share one step sign, and the scan goes row by row, returning the first tile that
      // differs from the start tile.
      for(int ty = startY; step == 1 ? ty <= endY : ty >= endY; ty += step) {
         for(int tx = startX; step == 1 ? tx <= endX : tx >= endX; tx += step) {
            int tile = this.tileAt(tx, ty);
            if(startTile != tile) {
               return tile;
            }
         }
      }

      return startTile;
   }

   // Returns collision flags in the upper bits and the next tile index in the low 16 bits, or -1.
   private int checkCollision(Fighter actor) {
      int dx = actor.speedX;
      int dy = actor.speedZ;
      int px = actor.posX;
      int py = actor.floorY;
      int nextX = px + dx;
      int nextY = py + dy;
      if(dx != 0) {
         int startTile = this.tileAt(px, py);
         boolean movingRight = dx > 0;
         int pathTile = this.firstTileChange(px, nextX, py, nextY);
         int index = this.nextTileIndex(actor);
         // Map edges are tested before solid tiles, then the screen edges relative to cameraLeft on
         // the 176-pixel-wide screen.
         if(nextX <= actor.width >> 1 && !isSolidTile(pathTile) && dx < 0) {
            return 0x10000 | index & 0xffff;
         }

         if(nextX >= this.mapData[0].length * this.gridCellWidth - (actor.width >> 1) && !isSolidTile(pathTile) && dx > 0) {
            return 0x20000 | index & 0xffff;
         }

         // A solid tile only stops the actor when its value is greater than the tile it starts on.
         if(isSolidTile(pathTile) && startTile < pathTile && pathTile >= 0) {
            if(movingRight) {
               return 0x200000 | index & 0xffff;
            }

            return 0x100000 | index & 0xffff;
         }

         if(nextX - cameraLeft <= actor.width >> 1 && !isSolidTile(pathTile)) {
            return 0x40000 | index & 0xffff;
         }

         if(nextX - cameraLeft >= 176 - (actor.width >> 1) && !isSolidTile(pathTile)) {
            return 0x80000 | index & 0xffff;
         }
      } else if(dy != 0) {
         boolean movingDown = dy > 0;
         int tile = this.tileAt(nextX, nextY);
         int index = this.nextTileIndex(actor);
         if(tile == -1 || isSolidTile(tile)) {
            if(movingDown) {
               // Landing also clears speedZ, so the actor stops falling; a hit on an off-map tile
               // (-1) counts the same as a solid one.
               actor.speedZ = 0;
               return 0x800000 | index & 0xffff;
            }

            return 0x400000 | index & 0xffff;
         }
      }

      return -1;
   }

   private boolean applyHit(Fighter target, Fighter attacker) {
      if(target.health > 0) {
         int attackIndex = 0;
         int frame = attacker.animState[1];

         for(int i = 0; i < attacker.moveIds.length; ++i) {
            // An attack frame that is not listed falls back to entry 0 of moveDamages.
            if(frame == attacker.moveIds[i]) {
               attackIndex = i;
               break;
            }
         }

         int damage = attacker.moveDamages[attackIndex];
         boolean reduced = false;
         // The cut happens before the power bonus, e.g. 40 becomes 2 and then 3 while powerTimer
         // is positive; without the bonus, 40 stays 40.
         if(target.action == 3584 && isBlockable(attacker)) {
            damage /= 20;
            reduced = true;
         }

         if(attacker.powerTimer > 0) {
            damage += damage >> 1;
         }

         target.health -= damage;
         if(this.deathMode) {
            target.opponent.health += damage;
         }

         // Blocked hits give a tenth as energy and normal hits a quarter, e.g. 40 gives the
         // attacker 10 and the target 5.
         int energy = reduced?damage / 10:damage >> 2;
         addCharge(attacker, energy);
         addCharge(target, energy / 2);
      }

      // In state 27 health is pinned at 1 even when no damage was applied, so no KO can happen there.
      if(currentState == 27) {
         target.health = 1;
      } else if(target.health <= 0) {
         this.knockoutActive = true;
         this.keyLocked = true;
         // State 770 is applied once, and only that first time returns true; health is clamped to 0.
         if(target.action != 770) {
            setActionWithSource(target, attacker, (short)770);
            target.health = 0;
            return true;
         }
      }

      return false;
   }

    // Push-back after a collision, and correction at the screen edges
    private void resolveCollision(Fighter source, Fighter target) {
        // Only attackers whose animState[1] is 15, 16 or 30 push a target that is in action group
        // 3 (the high byte of action) or in action 3584. Direction 2 pushes right and direction 1
        // pushes left.
        if (source.getFacing() == 2) {
            if (source.animState[1] == 15 || source.animState[1] == 16 || source.animState[1] == 30) {
                if ((byte) (target.action >> 8) == 3 || target.action == 3584) {
                    // A target already at the right edge cannot be pushed further, so the attacker
                    // recoils by -1 instead.
                    if (target.posX >= mapWidth - (target.width >> 1)) {
                        source.speedX = -1;
                    } else {
                        target.speedX = 1;
                    }
                }
            }
        } else if (source.getFacing() == 1) {
            if (source.animState[1] == 15 || source.animState[1] == 16 || source.animState[1] == 30) {
                if ((byte) (target.action >> 8) == 3 || target.action == 3584) {
                    // This mirrors the right edge: a target at the left edge makes the attacker
                    // recoil by +1.
                    if (target.posX <= target.width >> 1) {
                        source.speedX = 1;
                    } else {
                        target.speedX = -1;
                    }
                }
            }
        }
        // The upper 16 bits tell which screen edge was crossed
        int bounds = checkCollision(target) >> 16;
        // checkCollision packs edge flags into its upper 16 bits, and a negative result skips all
        // clamping. Only the exact values 1, 2, 4, 8, 65 and 129 are handled, so any other flag
        // combination leaves the target where it is.
        if (bounds >= 0) {
            switch (bounds) {
                case 1:
                    target.posX = target.width >> 1;
                    target.speedX = 0;
                    break;
                case 2:
                    target.speedX = 0;
                    target.posX = mapWidth - (target.width >> 1);
                    break;
                // The screen-edge clamps use half the width as the margin, so with width 20 posX is
                // held within 10..166.
                case 4:
                    target.setPosX(target.width >> 1);
                    target.speedX = 0;
                    break;
                case 8:
                    target.speedX = 0;
                    target.setPosX(176 - (target.width >> 1));
                    break;
                // 65 and 129 each combine the left-edge flag 1 with 64 or 128. Both pin the target
                // to the left edge and also stop its vertical motion.
                case 65:
                    target.posX = target.width >> 1;
                    target.speedX = 0;
                    target.speedZ = 0;
                    break;
                case 129:
                    target.posX = target.width >> 1;
                    target.speedX = 0;
                    target.speedZ = 0;
                    break;
                default:
                    break;
            }
        }
        // Bounds are refreshed for both entities after any position change, target first.
        clampToBoard(target);
        clampToBoard(source);
    }

    // Contact check (attack and guard handling)
    private boolean handleContact(Fighter self, Fighter other) {
        if (self == other) {
            return false;
        }
        // Body contact needs overlap, a target outside action group 3, a self that has not yet hit
        // (hitDelay 0) and a target with health left. An entity never contacts itself.
        if (spritesOverlap(self, other) && (byte) (other.action >> 8) != 3 && self.hitDelay == 0 && other.health > 0) {
            switch (other.kind) {
                case 0:
                    {
                        // While demoTimer runs, the player ignores body contact entirely.
                        // attackTimer is reset only when the hit gets past this check.
                        if (demoTimer != 0) {
                            return false;
                        }
                        other.attackTimer = 0;
                        // A guarding target still gets the shared action 770 after the switch;
                        // only self.hitDelay differs.
                        if (other.guard != 0) {
                            self.hitDelay = 3;
                            break;
                        }
                        // Action 3584 takes a knockback instead of a hit action, and
                        // resolveCollision applies the push-back.
                        if (other.action == 3584) {
                            if (isAttacking(self)) {
                                resolveCollision(other, self);
                            }
                            showHitEffect(other, true, 2);
                            resolveCollision(self, other);
                            return true;
                        }
                        // animState[1] picks the reaction. 15 gives 769, 16 gives 768, and 18 and
                        // 19 give 771. 11, 12, 14, 20 and 30 give 770. Any other value counts as
                        // contact but leaves the player's action unchanged.
                        switch (self.animState[1]) {
                            case 11:
                                self.hitDelay = 3;
                                break;
                            case 12:
                            case 14:
                                break;
                            case 15:
                                self.hitDelay = 3;
                                setActionWithSource(other, self, (short) 769);
                                return true;
                            case 16:
                                self.hitDelay = 3;
                                setActionWithSource(other, self, (short) 768);
                                return true;
                            case 18:
                                setActionWithSource(other, self, (short) 771);
                                return true;
                            case 19:
                                setActionWithSource(other, self, (short) 771);
                                return true;
                            case 20:
                                setActionWithSource(other, self, (short) 770);
                                return true;
                            case 30:
                                self.hitDelay = 4;
                                break;
                            default:
                                return true;
                        }
                        setActionWithSource(other, self, (short) 770);
                        return true;
                    }
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    {
                        // A guarding enemy also falls through to action 770 after the switch, with
                        // self.hitDelay set to 3.
                        if (other.guard != 0) {
                            self.hitDelay = 3;
                            break;
                        }
                        if (other.action == 3584) {
                            showHitEffect(other, true, 2);
                            // Any horizontal speed of the attacker becomes magnitude 2, keeping
                            // its sign.
                            if (Math.abs(self.speedX) > 0) {
                                self.speedX = self.speedX > 0 ? 2 : -2;
                            }
                            if (isAttacking(self)) {
                                resolveCollision(other, self);
                            }
                            resolveCollision(self, other);
                            return true;
                        }
                        // Only the player (kind 0) hitting an enemy changes the enemy's action.
                        // Contact between two enemies returns true with no effect.
                        if (self.kind == 0) {
                            switch (self.animState[1]) {
                                case 11:
                                    self.hitDelay = 3;
                                    setActionWithSource(other, self, (short) 770);
                                    return true;
                                case 12:
                                case 14:
                                    setActionWithSource(other, self, (short) 770);
                                    return true;
                                case 15:
                                    self.hitDelay = 3;
                                    setActionWithSource(other, self, (short) 769);
                                    return true;
                                case 16:
                                    self.hitDelay = 3;
                                    setActionWithSource(other, self, (short) 768);
                                    return true;
                                case 18:
                                    setActionWithSource(other, self, (short) 771);
                                    return true;
                                case 19:
                                    setActionWithSource(other, self, (short) 771);
                                    return true;
                                case 20:
                                    setActionWithSource(other, self, (short) 770);
                                    return true;
                                case 30:
                                    self.hitDelay = 4;
                                    setActionWithSource(other, self, (short) 770);
                                    return true;
                                default:
                                    return true;
                            }
                        }
                        return true;
                    }
                default:
                    return true;
            }
            setActionWithSource(other, self, (short) 770);
            return true;
        }
        // Contact made by the weapon
        if (self.projectile != null && !self.projectile.removed && spritesOverlap(self.projectile, other) && (byte) (other.action >> 8) != 3) {
            // The weapon switches to animation 1 on a hit unless its owner is character 1, 2, 6 or
            // 7.
            if (!isCharacter(self, 2) && !isCharacter(self, 6) && !isCharacter(self, 7) && !isCharacter(self, 1)) {
                updateSpriteFrame(self.projectile, 1, self.projectile.getFacing(), true);
            }
            switch (other.kind) {
                case 0:
                    setActionWithSource(other, self, (short) 770);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    setActionWithSource(other, self, (short) 770);
                    break;
                default:
                    break;
            }
            // Any weapon overlap returns true, even against kinds that take no action.
            return true;
        }
        return false;
    }

    /**
     * This is an action change with no source entity.
     */
    private void setAction(Fighter entity, short action) {
        setActionWithSource(entity, null, action);
    }

    private void setActionWithSource(Fighter entity, Fighter source, short action) {
        // Only a real change records prevAction and restarts at frame 0. Setting the same
        // action again does nothing for kinds 0 to 8.
        if (entity.action != action) {
            entity.prevAction = entity.action;
            entity.action = action;
            entity.frame = 0;
            switch (entity.kind) {
                case 0:
                    applyAction(entity, source, action);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    applyAction(entity, source, action);
                    break;
                default:
                    break;
            }
        }
        // Kinds 9, 10 and 12 are not in the switch above, so they restart their animation on every
        // call, even when the action did not change.
        if (entity.kind == 9) {
            switch (action) {
                // Only actions 0 to 3 set keyLocked; any other action on kind 9 leaves both
                // the animation and the flag unchanged.
                case 0:
                    updateSpriteFrame(entity, action, entity.getFacing(), true);
                    keyLocked = true;
                    return;
                case 1:
                    updateSpriteFrame(entity, action, entity.getFacing(), true);
                    keyLocked = true;
                    return;
                case 2:
                    updateSpriteFrame(entity, action, entity.getFacing(), true);
                    keyLocked = true;
                    return;
                case 3:
                    updateSpriteFrame(entity, action, entity.getFacing(), true);
                    keyLocked = true;
                    break;
                default:
                    break;
            }
            return;
        }
        // Starting any animation on kind 10 clears rebuildPlayer.
        if (entity.kind == 10) {
            rebuildPlayer = false;
            updateSpriteFrame(entity, action, entity.getFacing(), true);
            return;
        }
        if (entity.kind == 12) {
            updateSpriteFrame(entity, action, entity.getFacing(), true);
        }
    }

    // Update of entities and menu items
    private void updateEntity(Fighter entity) {
        // Movable entities must have a non-null opponent. Riding is skipped in state 31.
        if (isValidSlot(entity.kind) && currentState != 31) {
            // While standing on a platform, the entity moves with it
            if (entity.animState[1] == 0 && (entity.opponent.action == 1 || entity.opponent.action == 2)) {
                if (Math.abs(entity.opponent.posX - entity.posX) < entity.opponent.width) {
                    // The rider is carried only while it stays in view relative to cameraLeft. With
                    // cameraLeft 100 and width 20, posX must lie in 111..266.
                    if (entity.posX - cameraLeft + entity.width / 2 <= 176 && entity.posX - cameraLeft > entity.width / 2) {
                        entity.opponent.hasRider = true;
                        // The rider moves by the platform's velocity from before this frame's
                        // speed update below.
                        entity.posX += entity.opponent.speedX;
                    } else {
                        entity.opponent.hasRider = false;
                    }
                } else {
                    entity.opponent.hasRider = false;
                }
            } else {
                entity.opponent.hasRider = false;
            }
            if (entity.opponent.hasRider) {
                if (entity.opponent.getFacing() == 2) {
                    if (entity.opponent.action == 1) {
                        entity.opponent.speedX = 2;
                    } else if (playerFighter.action == 2) {
                        entity.opponent.speedX = 4;
                    }
                } else if (entity.opponent.getFacing() == 1) {
                    if (entity.opponent.action == 1) {
                        entity.opponent.speedX = -2;
                    } else if (playerFighter.action == 2) {
                        entity.opponent.speedX = -4;
                    }
                }
            }
        }
        switch (entity.kind) {
            case 0:
                // In state 29 the player entity is driven by updateAi.
                if (currentState != 29) {
                    updateFighter(entity);
                    return;
                }
                updateAi(entity);
                return;
            case 1:
                updateAi(entity);
                return;
            case 2:
                updateAi(entity);
                return;
            case 3:
                updateAi(entity);
                return;
            case 4:
                updateAi(entity);
                return;
            case 5:
                updateAi(entity);
                return;
            case 6:
                updateAi(entity);
                return;
            case 7:
                updateAi(entity);
                return;
            case 8:
                updateAi(entity);
                return;
            case 9:
                switch (entity.animState[1]) {
                    case 0:
                        if (entity.animationEnded) {
                            updateSpriteFrame(entity, 3, entity.getFacing(), true);
                        }
                        break;
                    case 1:
                        if (entity.animationEnded) {
                            updateSpriteFrame(entity, 3, entity.getFacing(), true);
                        }
                        break;
                    case 2:
                        if (entity.animationEnded) {
                            updateSpriteFrame(entity, 3, entity.getFacing(), true);
                        }
                        break;
                    case 3:
                        // removed makes this close-and-advance step run only once.
                        if (entity.animationEnded && !entity.removed) {
                            rebuildPlayer = true;
                            entity.removed = true;
                            keyLocked = false;
                            enableAi(-2);
                            roundClockRunning = true;
                            // No state change happens in state 29, after the tutorial, while the
                            // panel is open, in versus play as player 0, or when there is no
                            // active panel.
                            if (activationItem != null && currentState != 29 && !fullVersion && !activationItem.isPaid() && (!soundSupported || soundMode != 0)) {
                                changeStateWithTransition(activationItem.payState, true);
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 10:
                // Kinds 10, 12 and 16 consume a trigger only once by setting removed.
                if (!entity.removed) {
                    switch (entity.animState[1]) {
                        case 0:
                            if (entity.animationEnded) {
                                entity.removed = true;
                                entity.animationEnded = false;
                            }
                            break;
                        case 1:
                            if (entity.animationEnded) {
                                entity.removed = true;
                                entity.animationEnded = false;
                            }
                            break;
                        case 2:
                            if (entity.animationEnded) {
                                entity.removed = true;
                                entity.animationEnded = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 12:
                if (!entity.removed) {
                    switch (entity.animState[1]) {
                        case 0:
                            if (entity.animationEnded) {
                                entity.animationEnded = false;
                                entity.removed = true;
                            }
                            break;
                        case 1:
                            if (entity.animationEnded) {
                                if (mainMenuImages != null) {
                                    mainMenuImages = null;
                                }
                                // Button 100 backs out of the selection.
                                if (entity.buttonId == 100) {
                                    removeActor(-2);
                                    changeStateWithTransition(34, false);
                                    break;
                                }
                                // State 25 saves the enemyId already stored rather than picking a
                                // new one.
                                if (currentState == STATE_SEL_MODE_4) {
                                    setVariable("enemyID", String.valueOf(enemyId));
                                    gameMode = 0;
                                    changeStateWithTransition(44, false);
                                    break;
                                }
                                if (currentState == STATE_SEL_MODE_3) {
                                    // The enemy id is the row plus one. Row 0 saves enemyId 1 and
                                    // puts "u_h_" + characterKeys[1] + ".png" into resourceNames[5], so
                                    // characterKeys needs an entry past the last row.
                                    enemyId = (byte) (screenMode + 1);
                                    setVariable("enemyID", String.valueOf(enemyId));
                                    resourceNames[5] = new StringBuffer().append("u_h_").append(characterKeys[screenMode + 1]).append(".png")
                                            .toString();
                                    // Versus play as player 0 uses gameMode 3; every other
                                    // selection uses 1.
                                    if (soundMode == 0 && soundSupported) {
                                        gameMode = 3;
                                    } else {
                                        gameMode = 1;
                                    }
                                    changeStateWithTransition(44, false);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 14:
                switch (entity.animState[1]) {
                    case 0:
                        if (entity.animationEnded) {
                            entity.animationEnded = false;
                            updateSpriteFrame(entity, 2, entity.getFacing(), true);
                        }
                        break;
                    case 1:
                        if (entity.animationEnded) {
                            if (entity.buttonCode == 100) {
                                changeStateWithTransition(2, false);
                                break;
                            }
                            // menuIndex keeps this menu row for the difficulty menu, which routes
                            // 0, 1 and 2 to states 25, 23 and 30.
                            menuIndex = screenMode;
                            if (screenMode == 0) {
                                // This equals fullVersion || storyModeItem.isPaid(), so storyModeItem is
                                // read only while the tutorial is not done.
                                if (!fullVersion && storyModeItem.isPaid() || fullVersion) {
                                    if (storySaveExists) {
                                        changeState(61);
                                        storyDeleted = false;
                                        break;
                                    }
                                    changeStateWithTransition(34, false);
                                    break;
                                }
                                // Otherwise the tutorial restarts from step 0.
                                vibrateLevel = 0;
                                changeStateWithTransition(36, false);
                                break;
                            }
                            changeStateWithTransition(34, false);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 15:
                switch (entity.animState[1]) {
                    case 0:
                        if (entity.animationEnded) {
                            entity.animationEnded = false;
                            updateSpriteFrame(entity, 2, entity.getFacing(), true);
                        }
                        break;
                    case 1:
                        if (entity.animationEnded) {
                            if (entity.buttonCode == 100) {
                                changeStateWithTransition(22, false);
                                break;
                            }
                            // Only row 0 sets storyStarted. A row above 2 keeps the previous
                            // storyChapter and storyStarted.
                            switch (screenMode) {
                                case 0:
                                    storyChapter = 0;
                                    storyStarted = true;
                                    break;
                                case 1:
                                    storyChapter = 1;
                                    storyStarted = false;
                                    break;
                                case 2:
                                    storyChapter = 2;
                                    storyStarted = false;
                                    break;
                                default:
                                    break;
                            }
                            switch (menuIndex) {
                                case 0:
                                    changeStateWithTransition(STATE_SEL_MODE_4, false);
                                    break;
                                case 1:
                                    changeStateWithTransition(STATE_SEL_MODE_2, false);
                                    break;
                                case 2:
                                    changeStateWithTransition(30, false);
                                    break;
                                default:
                                    break;
                            }
                            // lastKeyCode is reset even when menuIndex matches no state.
                            lastKeyCode = 0;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 16:
                if (!entity.removed) {
                    switch (entity.animState[1]) {
                        case 0:
                            if (entity.animationEnded) {
                                entity.animationEnded = false;
                                entity.removed = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    private void applyAction(Fighter unit, Fighter attacker, short actionCode)
    {
        // Every action resets playerActionFrames, including the no-op codes 7 and 2049.
        this.playerActionFrames = 0;
        int probeDx;
        switch(actionCode){
            case 0:
                unit.speedX = 0;
                unit.gravity = 0;
                unit.speedY = 0;
                unit.speedZ = 0;
                unit.jumpType = 0;
                updateSpriteFrame(unit, 0, unit.getFacing(), true);
                return;
            case 1:
                // Facing is tested for exact 1 and 2 first. A combined value with bit 4 or 8 set
                // moves only in depth. If no bit matches, the previous speeds stay.
                if (unit.getFacing() == 2) {
                    // Character 4 slows the walk from 4 to 3.
                    if (isCharacter(unit, 4)) {
                        unit.speedX = 3;
                    }
                    else
                    {
                        unit.speedX = 4;
                    }
                    unit.speedZ = 0;
                }
                else if (unit.getFacing() == 1) {
                    if (isCharacter(unit, 4)) {
                        unit.speedX = -3;
                    }
                    else
                    {
                        unit.speedX = -4;
                    }
                    unit.speedZ = 0;
                }
                else if ((unit.getFacing() & 0x4) != 0) {
                    unit.speedX = 0;
                    unit.speedZ = -3;
                }
                else if ((unit.getFacing() & 0x8) != 0) {
                    unit.speedX = 0;
                    unit.speedZ = 3;
                }
                updateSpriteFrame(unit, 2, unit.getFacing(), false);
                return;
            case 2:
                unit.speedY = -12;
                unit.gravity = 4;
                unit.speedX = ((unit.getFacing() & 0x2) != 0)? 15 : -15;
                // If the tile test over the path from the current to the target position is
                // flagged, the leap loses its horizontal part and stays vertical.
                if (isSolidTile(firstTileChange(unit.posX, unit.posX + unit.speedX, unit.floorY, unit.floorY + unit.speedZ))) {
                    unit.speedX = 0;
                }
                updateSpriteFrame(unit, 3, unit.getFacing(), false);
                return;
            case 3:
                if (unit.getFacing() == 2) {
                    unit.speedX = -4;
                    unit.speedZ = 0;
                }
                else if (unit.getFacing() == 1) {
                    unit.speedX = 4;
                    unit.speedZ = 0;
                }
                updateSpriteFrame(unit, 2, unit.getFacing(), false);
                return;
            case 7:
                return;
            case 8:
                unit.speedY = -12;
                unit.gravity = 4;
                unit.speedX = ((unit.getFacing() & 0x2) != 0)? -15 : 15;
                if (isSolidTile(firstTileChange(unit.posX, unit.posX + unit.speedX, unit.floorY, unit.floorY + unit.speedZ))) {
                    unit.speedX = 0;
                }
                updateSpriteFrame(unit, 4, unit.getFacing(), false);
                return;
            case 9:
                updateSpriteFrame(unit, 21, unit.getFacing(), true);
                return;
            case 16:
                updateSpriteFrame(unit, 5, unit.getFacing(), false);
                return;
            case 256:
                updateSpriteFrame(unit, 6, unit.getFacing(), true);
                return;
            case 257:
                if (unit.jumpType == 4) {
                    initSprite(unit, 0, 0, -25, 3);
                }
                else if (unit.jumpType == 1) {
                    initSprite(unit, -8, 0, -25, 3);
                }
                else if (unit.jumpType == 2) {
                    initSprite(unit, 8, 0, -25, 3);
                }
                updateSpriteFrame(unit, 7, unit.getFacing(), true);
                return;
            case 258:
                unit.gravity = 3;
                updateSpriteFrame(unit, 8, unit.getFacing(), true);
                return;
            case 259:
                unit.speedX = 0;
                unit.gravity = 0;
                unit.speedY = 0;
                unit.speedZ = 0;
                updateSpriteFrame(unit, 10, unit.getFacing(), true);

                // look for another sprite standing on this one
                Fighter overlapping = null;
                probeDx = unit.speedX;
                // The probe moves posX by speedX, which was zeroed above, and is undone after the
                // loop. The match uses x only, ignoring depth.
                unit.posX += probeDx;
                for (int i = 0; i < this.actors.size(); i++) {
                    Fighter other = getSprite(i);
                    if (other != unit) {
                        if (Math.abs(unit.posX - other.posX) <= unit.width / 2) {
                            overlapping = other;
                            break;
                        }
                    }
                }
                unit.posX -= probeDx;
                // overlapping near the screen edge: push the unit back inwards
                if (overlapping != null && ((unit.getFacing() == 2 && unit.posX - cameraLeft > 176 - 2 * unit.width) || (unit.getFacing() == 1 && unit.posX - cameraLeft < 2 * unit.width))) {
                    unit.posX += (unit.getFacing() == 2)? -20 : 20;
                    return;
                }
                break;
            case 512:
                updateSpriteFrame(unit, 15, unit.getFacing(), true);
                return;
            case 513:
                updateSpriteFrame(unit, 18, unit.getFacing(), true);
                return;
            case 514:
                if (isCharacter(unit, 5)) {
                    unit.speedX = (unit.getFacing() == 2)? 5 : -5;
                }
                updateSpriteFrame(unit, 19, unit.getFacing(), true);
                return;
            case 515:
                if (!isCharacter(unit, 1)) {
                    if (!isCharacter(unit, 2)) {
                        if (isCharacter(unit, 7)) {
                            unit.speedX = (unit.getFacing() == 2)? 15 : -15;
                        }
                        else if (isCharacter(unit, 4)) {
                            unit.speedX = (unit.getFacing() == 2)? 6 : -6;
                        }
                    }
                }
                updateSpriteFrame(unit, 20, unit.getFacing(), true);
                return;
            case 516:
                updateSpriteFrame(unit, 17, unit.getFacing(), true);
                return;
            case 517:
                updateSpriteFrame(unit, 16, unit.getFacing(), true);
                return;
            case 518:
                updateSpriteFrame(unit, 30, unit.getFacing(), true);
                return;
            case 519:
                if (isCharacter(unit, 4)) {
                    initSprite(unit, 0, 0, -20, 3);
                }
                updateSpriteFrame(unit, 32, unit.getFacing(), true);
                return;
            case 520:
                updateSpriteFrame(unit, 13, unit.getFacing(), true);
                return;
            case 521:
                if (isCharacter(unit, 1)) {
                    unit.speedX = 0;
                    unit.speedY = 0;
                    updateSpriteFrame(unit, 14, unit.getFacing(), true);
                    return;
                }
                if (isCharacter(unit, 5)) {
                    updateSpriteFrame(unit, 14, unit.getFacing(), true);
                    unit.speedX = (unit.getFacing() == 2)? 10 : -10;
                    // Only character 5 of this attack moves the unit and shakes the screen.
                    startShake(2, 2, true);
                    return;
                }
                updateSpriteFrame(unit, 14, unit.getFacing(), true);
                return;
            case 528:
                if (isCharacter(unit, 8)) {
                    unit.speedX = 0;
                    updateSpriteFrame(unit, 12, unit.getFacing(), true);
                    return;
                }
                break;
            case 529:
                this.playerFighter.shotCount = 0;
                this.chainIdleFrames = 0;
                unit.speedY = -12;
                unit.gravity = 4;
                unit.speedX = ((unit.getFacing() & 0x2) != 0)? 10 : -10;
                if (isSolidTile(firstTileChange(unit.posX, unit.posX + unit.speedX, unit.floorY, unit.floorY + unit.speedZ))) {
                    unit.speedX = 0;
                    return;
                }
                break;
            case 530:
                this.playerFighter.shotCount = 0;
                this.chainIdleFrames = 0;
                updateSpriteFrame(unit, 11, unit.getFacing(), true);
                return;
            case 535:
                if (isCharacter(unit, 3)) {
                    unit.speedX = (unit.getFacing() == 2)? 10 : -10;
                    updateSpriteFrame(unit, 32, unit.getFacing(), true);
                    return;
                }
                if (isCharacter(unit, 1)) {
                    updateSpriteFrame(unit, 32, unit.getFacing(), true);
                    return;
                }
                if (!isCharacter(unit, 2) && !isCharacter(unit, 6)) {
                    break;
                }
                updateSpriteFrame(unit, 32, unit.getFacing(), true);
                return;
            case 536:
                // Character 1 sets frame 32 and does not return. When character 2 also matches,
                // frame 33 overwrites it.
                if (isCharacter(unit, 1)) {
                    updateSpriteFrame(unit, 32, unit.getFacing(), true);
                }
                if (isCharacter(unit, 2)) {
                    unit.speedX = (unit.getFacing() == 2)? 12 : -12;
                    updateSpriteFrame(unit, 33, unit.getFacing(), true);
                    return;
                }
                if (isCharacter(unit, 7)) {
                    updateSpriteFrame(unit, 32, unit.getFacing(), true);
                    return;
                }
                break;
            case 537:
                if (isCharacter(unit, 5)) {
                    updateSpriteFrame(unit, 12, unit.getFacing(), true);
                    unit.speedX = 0;
                    return;
                }
                break;
            case 768:
            case 769:
                // The hit unit turns to face the side the attacker faces from. Attacker facing with
                // bit 2 gives facing 1, otherwise 2.
                if ((attacker.getFacing() & 0x2) != 0) {
                    unit.setFacing(1);
                }
                else
                {
                    unit.setFacing(2);
                }
                // The opponent counters change before applyHit is called. When it returns true,
                // only these and the new facing take effect, with no frame change.
                unit.opponent.comboCount++;
                unit.opponent.idleFrames = 0;
                if (!applyHit(unit, attacker)) {
                    resolveCollision(attacker, unit);
                    showHitEffect(unit, true, hitEffectAnimation(attacker));
                    updateSpriteFrame(unit, 22, unit.getFacing(), true);
                    return;
                }
                break;
            case 770:
            case 771:
                // Facing is copied from the attacker and then flipped, and speedX points opposite to
                // the new facing. Example: attacker facing 2 gives facing 1 and speedX +8.
                unit.setFacing(attacker.getFacing());
                unit.speedZ = 0;
                unit.gravity = 3;
                unit.speedY = -13;
                if ((unit.getFacing() & 0x2) != 0) {
                    unit.setFacing(1);
                    unit.speedX = 8;
                }
                else if ((unit.getFacing() & 0x1) != 0) {
                    unit.setFacing(2);
                    unit.speedX = -8;
                }
                unit.opponent.comboCount++;
                unit.opponent.idleFrames = 0;
                if (!applyHit(unit, attacker)) {
                    // Horizontal knockback stops if the path is flagged or the tile already stood
                    // on is flagged.
                    if (isSolidTile(firstTileChange(unit.posX, unit.posX + unit.speedX, unit.floorY, unit.floorY + unit.speedZ))) {
                        unit.speedX = 0;
                    }
                    else if (isSolidTile(tileAt(unit.posX, unit.floorY))) {
                        unit.speedX = 0;
                    }
                    updateSpriteFrame(unit, 24, unit.getFacing(), true);
                    showHitEffect(unit, true, hitEffectAnimation(attacker));
                    return;
                }
                break;
            case 772:
                unit.gravity = 3;
                unit.speedY = -6;
                // Only the sign of speedX is kept, at magnitude 4. A speedX of 0 becomes -4.
                if (unit.speedX > 0) {
                    unit.speedX = 4;
                }
                else
                {
                    unit.speedX = -4;
                }
                if (isSolidTile(firstTileChange(unit.posX, unit.posX + unit.speedX, unit.floorY, unit.floorY + unit.speedZ))) {
                    unit.speedX = 0;
                }
                else if (isSolidTile(tileAt(unit.posX, unit.floorY))) {
                    unit.speedX = 0;
                }
                updateSpriteFrame(unit, 25, unit.getFacing(), true);
                return;
            case 1024:
                updateSpriteFrame(unit, 28, unit.getFacing(), true);
                return;
            case 1792:
                unit.speedX = 0;
                unit.gravity = 0;
                unit.speedY = 0;
                unit.speedZ = 0;
                return;
            case 2048:
                updateSpriteFrame(unit, 27, unit.getFacing(), true);
                return;
            case 2049:
                return;
            // Respawn: 50 ticks for demoTimer, full health, and screenY aligned to the camera.
            case 2816:
                this.demoTimer = 50;
                unit.health = unit.maxHealth;
                unit.screenY = cameraTop;
                // speedX is zeroed after the state change, so it overrides any speed that change
                // set.
                setActionWithSource(unit, null, (short) 258);
                unit.speedX = 0;
                break;
            case 3584:
                unit.speedX = 0;
                updateSpriteFrame(unit, 28, unit.getFacing(), true);
                return;
            case 3840:
                updateSpriteFrame(unit, 29, unit.getFacing(), true);
                return;
            default:
                break;
        }


    }

    /**
     * Returns 1 for type ids 1, 2 and 7, else 0. The value is passed to showHitEffect as a
     * number, not a boolean.
     */
    private static int hitEffectAnimation(Fighter attacker)
    {
        int variant = 0;
        switch (attacker.typeId) {
        case 2:
        case 1:
        case 7:
            variant = 1;
        }


        return variant;
    }

    /**
     * Charge only builds while powerStock is below 3, and every 128 becomes one level. Example:
     * power 100 at level 1 plus 40 gives power 12 at level 2. Only one level is gained per call,
     * so 120 plus 200 leaves power 192.
     */
    private static void addCharge(Fighter fighter, int charge)
    {
        if (fighter.powerStock < 3) {
            fighter.power += charge;
        }
        if (fighter.power >= 128) {
            fighter.power -= 128;
            fighter.powerStock++;
            // Level 3 is the cap, and any leftover power is thrown away there, so a full gauge
            // always shows power 0.
            if (fighter.powerStock >= 3) {
                fighter.powerStock = 3;
                fighter.power = 0;
            }
        }
    }

    private void handleCommand(Fighter unit, int command)
    {
        // This is recorded before any guard, so it updates even when the input is then ignored.
        this.lastCommand = command;

        // Input is only taken in states 0 and 1 and when the unit is active.
        if (unit.action == 0 || unit.action == 1) {
            if (!unit.aiDisabled) {
                // Commands 0 and 1 are mapped through facing. In applyAction, code 2 with facing
                // 1 and code 8 with facing 2 both give speedX -15. So command 0 always leaps
                // toward negative x and command 1 toward positive x.
                if (command == 0 && unit.action != 2) {
                    if (unit.getFacing() == 1) {
                        setActionWithSource(unit, null, (short) 2);
                    } else if (unit.getFacing() == 2) {
                        setActionWithSource(unit, null, (short) 8);
                    }
                } else if (command == 1 && unit.action != 2) {
                    if (unit.getFacing() == 1) {
                        setActionWithSource(unit, null, (short) 8);
                    } else if (unit.getFacing() == 2) {
                        setActionWithSource(unit, null, (short) 2);
                    }
                } else if (command == 2) {
                    // Codes 1 and 3 give -4 for these facings, so command 2 always steps toward
                    // negative x and command 3 toward positive x.
                    if (unit.getFacing() == 1) {
                        setActionWithSource(unit, null, (short) 1);
                    } else if (unit.getFacing() == 2) {
                        setActionWithSource(unit, null, (short) 3);
                    }
                } else if (command == 3) {
                    if (unit.getFacing() == 1) {
                        setActionWithSource(unit, null, (short) 3);
                    } else if (unit.getFacing() == 2) {
                        setActionWithSource(unit, null, (short) 1);
                    }
                } else if (command == 4) {
                    // The special needs a whole level and no running cooldown, and sets a 128
                    // cooldown. A refused input returns before any state change.
                    if (unit.powerTimer > 0 || unit.powerStock <= 0) {
                        return;
                    }
                    unit.powerStock -= 1;
                    unit.powerTimer = 128;
                    setActionWithSource(unit, null, (short) 9);
                    startShake(1, 1, true);
                } else if (command == 5) {
                    if (unit.powerStock <= 0 && unit.power <= 42) {
                        return;
                    }
                    // Command 5 costs 42 power. With 42 or less, one level is spent and 85 is
                    // added instead. Example: level 1 with power 30 becomes level 0 with power
                    // 115.
                    if (unit.power > 42) {
                        unit.power -= 42;
                    } else {
                        unit.powerStock -= 1;
                        unit.power += 85;
                    }
                    setActionWithSource(unit, null, (short) 513);
                    this.enemyMoveFlags[0] = true;
                    showSuperEffect(unit, 0);
                } else if (command == 6) {
                    if (unit.powerStock <= 0 && unit.power <= 84) {
                        return;
                    }
                    // Command 6 costs 84 power. With 84 or less, one level is spent and 42 is
                    // added. Example: level 2 with power 50 becomes level 1 with power 92.
                    if (unit.power > 84) {
                        unit.power -= 84;
                    } else {
                        unit.powerStock -= 1;
                        unit.power += 42;
                    }
                    setActionWithSource(unit, null, (short) 516);
                    showSuperEffect(unit, 0);
                    this.enemyMoveFlags[1] = true;
                } else if (command == 7) {
                    if (unit.powerStock <= 0) {
                        return;
                    }
                    unit.powerStock -= 1;
                    setActionWithSource(unit, null, (short) 520);
                    showSuperEffect(unit, 0);
                    this.enemyMoveFlags[2] = true;
                } else if (command == 8 && (byte) (unit.action >> 8) != 1) {

                    unit.jumpType = 4;
                    setActionWithSource(unit, null, (short) 256);
                } else if (command == 9 && (byte) (unit.action >> 8) != 1) {

                    unit.jumpType = 1;
                    setActionWithSource(unit, null, (short) 256);
                } else if (command == 10 && (byte) (unit.action >> 8) != 1) {

                    unit.jumpType = 2;
                    setActionWithSource(unit, null, (short) 256);
                } else {
                    if (command != 11) {

                        return;
                    }
                    if ((byte) (unit.action >> 8) == 2) {
                        return;
                    }
                    // Below three shots a normal shot starts. From the third on, code 517 is used
                    // and its frame is set here directly.
                    if (unit.shotCount < 3) {
                        setActionWithSource(unit, null, (short) 512);
                    } else {
                        setActionWithSource(unit, null, (short) 517);
                        updateSpriteFrame(unit, 16, unit.getFacing(), true);
                    }
                }
            }
        }

    }

    /**
     * Tutorial steps run from tutorialStep 0 to 7. Each step waits for its own key: 48 to 57 are the MIDP
     * KEY_NUM0 to KEY_NUM9 codes. Any other tutorialStep ignores input.
     */
    private void advanceTutorial(int keyCode)
    {
        switch (this.tutorialStep) {
            case 0:
                if (keyCode == 1 || keyCode == 50) {
                    this.tutorialStep = 1;
                    this.playerFighter.jumpType = 4;
                    setActionWithSource(this.playerFighter, null, (short) 256);

                }
                return;
            case 1:
                if (keyCode == 53 || keyCode == 5)
                {
                    // From step 1 on, the player and the opponent unit must both be in state 0, so a
                    // new demo move never interrupts a running one.
                    if (this.playerFighter.action != 0)

                        return;
                    if (this.playerFighter.opponent.action != 0) {
                        return;
                    }
                    this.tutorialStep = 2;
                    setActionWithSource(this.playerFighter, null, (short) 512);
                }
                return;
            case 2:
                if (keyCode == 48) {
                    if (this.playerFighter.action != 0)

                        return;
                    if (this.playerFighter.opponent.action != 0) {
                        return;
                    }
                    this.tutorialStep = 3;
                    // This sets the special directly, with no check of powerStock and cooldown
                    // and no power spent, unlike command 4 in handleCommand.
                    this.playerFighter.powerTimer = 128;
                    setActionWithSource(this.playerFighter, null, (short) 9);
                    startShake(1, 1, true);
                }
                return;
            case 3:
                if (keyCode == 55) {
                    if (this.playerFighter.action != 0)

                        return;
                    if (this.playerFighter.opponent.action != 0) {
                        return;
                    }
                    this.tutorialStep = 4;
                    // This mirrors command 5 without its power cost, so the demo always runs.
                    setActionWithSource(this.playerFighter, null, (short) 513);
                    showSuperEffect(this.playerFighter, 0);
                    this.playerMoveFlags[0] = true;
                }
                return;
            case 4:
                if (keyCode == 56) {
                    if (this.playerFighter.action != 0)

                        return;
                    if (this.playerFighter.opponent.action != 0) {
                        return;
                    }
                    this.tutorialStep = 5;
                    this.playerMoveFlags[1] = true;
                    setActionWithSource(this.playerFighter, null, (short) 516);
                    showSuperEffect(this.playerFighter, 0);
                }
                return;
            case 5:
                if (keyCode == 49) {
                    if (this.playerFighter.action != 0)

                        return;
                    if (this.playerFighter.opponent.action != 0) {
                        return;
                    }
                    // The opponent unit jumps through the normal input path. It is in state 0
                    // here, so handleCommand accepts it, provided that unit is active.
                    handleCommand(this.playerFighter.opponent, 9);


                    this.tutorialStep = 6;
                    this.playerFighter.jumpType = 1;
                    setActionWithSource(this.playerFighter, null, (short) 256);
                }
                return;
            case 6:
                if (keyCode == 57) {
                    if (this.playerFighter.action != 0)

                        return;
                    if (this.playerFighter.opponent.action != 0) {
                        return;
                    }
                    this.tutorialStep = 7;
                    this.playerMoveFlags[2] = true;
                    setActionWithSource(this.playerFighter, null, (short) 520);
                    showSuperEffect(this.playerFighter, 0);
                }
                return;
            case 7:
                if (keyCode == 53 || keyCode == 5)
                {
                    // The last step leaves the tutorial and resets it so it can start again at
                    // step 0.
                    changeStateWithTransition(22, false);

                    this.storyTextFile = null;
                    this.tutorialStep = 0;
                }
                return;
        }
    }

    private void updateFighter(Fighter fighter) {
        Fighter opponent;

        // Only for the player (kind == 0): the chain count is cleared after more than 15 idle
        // frames.
        if (fighter.kind == 0 && playerFighter.shotCount != 0) {
            if (playerFighter.hitDelay == 0) {
                ++chainIdleFrames;
            }
            if (chainIdleFrames > 15) {
                playerFighter.shotCount = 0;
                chainIdleFrames = 0;
            }
        }

        opponent = fighter.opponent;
        // Turn around after crossing the opponent.
        if (fighter.getFacing() == 1 && opponent.getFacing() == 2) {
            // The fighter may turn only from group 0, or when animationEnded in any group except 2. Without
            // this, a mid-attack fighter would flip when it crossed the opponent.
            if ((byte) (fighter.action >> 8) == 0 || fighter.animationEnded && (byte) (fighter.action >> 8) != 2) {
                if (fighter.posX < opponent.posX) {
                    fighter.setFacing(2);
                    // A fighter in action 2 that turns is moved to 3.
                    if (fighter.action == 2) {
                        setActionWithSource(fighter, null, (short) 3);
                    }
                }
            }
        } else if (fighter.getFacing() == 2 && opponent.getFacing() == 1) {
            if ((byte) (fighter.action >> 8) == 0 || fighter.animationEnded && (byte) (fighter.action >> 8) != 2) {
                if (fighter.posX > opponent.posX) {
                    fighter.setFacing(1);
                    if (fighter.action == 2) {
                        setActionWithSource(fighter, null, (short) 3);
                    }
                }
            }
        } else if (fighter.getFacing() == 2 && opponent.getFacing() == 2) {
            // When both face the same way, one of them is turned.
            if (fighter.posX < opponent.posX) {
                if ((byte) (opponent.action >> 8) == 0) {
                    opponent.setFacing(1);
                }
                if (opponent.action == 2) {
                    setActionWithSource(opponent, null, (short) 3);
                }
            } else {
                if (fighter.animationEnded && (byte) (fighter.action >> 8) != 2) {
                    fighter.setFacing(1);
                }
                if (fighter.action == 2) {
                    setActionWithSource(fighter, null, (short) 3);
                }
            }
        } else if (fighter.getFacing() == 1 && opponent.getFacing() == 1) {
            if (fighter.posX > opponent.posX) {
                if ((byte) (opponent.action >> 8) == 0) {
                    opponent.setFacing(2);
                }
                if (opponent.action == 2) {
                    setActionWithSource(opponent, null, (short) 3);
                }
            } else {
                if (fighter.animationEnded && (byte) (fighter.action >> 8) != 2) {
                    fighter.setFacing(2);
                }
                if (fighter.action == 2) {
                    setActionWithSource(fighter, null, (short) 3);
                }
            }
        }

        // The high byte of action is the state group and the low byte the step within it: 530
        // >> 8 is 2, 257 >> 8 is 1, 3584 >> 8 is 14. Only groups 0 and 14 fall out of this switch
        // into the movement code below; every other group returns here.
        switch ((byte) (fighter.action >> 8)) {
            case 0: // idle
                break;
            case 1: // jump
                switch (fighter.action) {
                    case 256:
                        if (!fighter.animationEnded) break;
                        setActionWithSource(fighter, null, (short) 257);
                        return;
                    case 257:
                    case 258:
                        // Air attack input (the player by key, the opponent by its last command)
                        if (((pressedKey == KEY_NUM5 || pressedKey == 5) && fighter.kind == 0 || (fighter.kind != 0 && lastCommand == 11)) && fighter.speedY != 0 && fighter.prevAction != 2816 && fighter.prevAction != 529 && fighter.prevAction != 530 && fighter.action != 530 && currentState != 27) {
                            setActionWithSource(fighter, null, (short) 530);
                        }

                        // Advance the animation sequence 7 -> 8 -> 9
                        if (fighter.speedY >= 0 && fighter.animationEnded) {
                            if (fighter.animState[1] == 7) {
                                updateSpriteFrame(fighter, 8, fighter.getFacing(), false);
                            } else {
                                if (fighter.animState[1] == 8) {
                                    updateSpriteFrame(fighter, 9, fighter.getFacing(), false);
                                }
                            }
                        }

                        clampToBoard(fighter);

                        // Change state on landing
                        if (fighter.speedY > 0 && fighter.prevY >= fighter.posY) {
                            setActionWithSource(fighter, null, (short) 259);
                        }
                        updateSprite(fighter);
                        return;
                    case 259:
                        // Jump landing: switch to idle
                        if (!fighter.animationEnded) break;
                        setActionWithSource(fighter, null, (short) 0);
                        break;
                }
                return;
            case 2: {
                // Attack state handling
                if (fighter.action == 516) {
                    if (fighter.animationEnded) {
                        setActionWithSource(fighter, null, (short) 514);
                        return;
                    }
                } else if (fighter.action == 520) {
                    if (fighter.animationEnded) {
                        setActionWithSource(fighter, null, (short) 515);
                        return;
                    }
                }
                // These attack codes run with physics and edge clamping. Any other group-2 code
                // takes the else branch, which ends the attack when animationEnded and counts a combo hit.
                if (fighter.action == 530 || fighter.action == 514 || fighter.action == 536 || fighter.action == 513 || fighter.action == 515 || fighter.action == 521 || fighter.action == 535 || fighter.action == 528 || fighter.action == 517 || fighter.action == 518) {
                        if (isCharacter(fighter, 8) && fighter.action == 513) {
                            // The push is +6 when facing 2 and -6 otherwise, toward the facing.
                            fighter.speedX = fighter.getFacing() == 2 ? 6 : -6; // push forward while attacking
                        }
                        if (fighter.animationEnded) {
                            if (fighter.action == 530 && fighter.speedY != 0) {
                                setActionWithSource(fighter, null, (short) 258);
                            } else if (fighter.action == 529 && fighter.speedY >= 0) {
                                setActionWithSource(fighter, null, (short) 258);
                                updateSpriteFrame(fighter, 9, fighter.getFacing(), true);
                            } else if (fighter.action == 513 && fighter.speedY >= -4) {
                                if (isCharacter(fighter, 8)) setActionWithSource(fighter, null, (short) 519);
                                else setActionWithSource(fighter, null, (short) 0);
                            } else if (fighter.action == 514) {
                                if (isCharacter(fighter, 1)) {
                                    launchProjectile(fighter, 1);
                                    setActionWithSource(fighter, null, (short) 536);
                                } else if (isCharacter(fighter, 7)) {
                                    launchProjectile(fighter, 0);
                                    setActionWithSource(fighter, null, (short) 536);
                                } else if (isCharacter(fighter, 2)) {
                                    setActionWithSource(fighter, null, (short) 536);
                                } else {
                                    setActionWithSource(fighter, null, (short) 0);
                                    // Returning to idle clears both chain flags at index 1, so the
                                    // next 514 or 536 chain starts clean.
                                    if (playerMoveFlags[1]) playerMoveFlags[1] = false;
                                    if (enemyMoveFlags[1]) enemyMoveFlags[1] = false;
                                }
                            } else if (fighter.action == 536) {

                                setActionWithSource(fighter, null, (short) 0);
                                if (playerMoveFlags[1]) playerMoveFlags[1] = false;
                                if (enemyMoveFlags[1]) enemyMoveFlags[1] = false;
                            } else if (fighter.action == 517) {
                                setActionWithSource(fighter, null, (short) 518);
                            } else if (fighter.action == 515) {
                                if (isCharacter(fighter, 3)) {
                                    setActionWithSource(fighter, null, (short) 535);
                                } else if (isCharacter(fighter, 2) || isCharacter(fighter, 6) || isCharacter(fighter, 1)) {
                                    launchProjectile(fighter, 0);
                                    setActionWithSource(fighter, null, (short) 535);
                                } else {
                                    setActionWithSource(fighter, null, (short) 0);
                                }
                            } else if (fighter.action == 521) {
                                // Chains into 535 for the listed characters when their flag at index 2
                                // is set
                                int[] characterIds = new int[]{3};
                                boolean chained = false;
                                for (int j = 0; j < characterIds.length; j++) {
                                    if ((playerCharacterId == characterIds[j] && playerMoveFlags[2] && fighter.kind == 0) || (enemyId == characterIds[j] && enemyMoveFlags[2] && fighter.opponent.kind == 0)) {
                                        chained = true;
                                        break;
                                    }
                                }
                                if (chained) {
                                    setActionWithSource(fighter, null, (short) 535);
                                } else {
                                    setActionWithSource(fighter, null, (short) 0);
                                }
                            } else {
                                setActionWithSource(fighter, null, (short) 0);
                            }
                        }
                        clampToBoard(fighter);
                        // On landing, switch to idle (except in 513)
                        if (fighter.speedY > 0 && fighter.prevY >= fighter.posY && fighter.action != 513) {
                            fighter.speedZ = 0;
                            fighter.speedX = 0;
                            setActionWithSource(fighter, null, (short) 0);
                        }
                        updateSprite(fighter);
                } else if (fighter.animationEnded) {
                    // Any other attack has ended: the chain count goes up by one (back to 0 past 3)
                    // and the fighter returns to idle
                    ++playerFighter.shotCount;
                    if (playerFighter.shotCount > 3) {
                        playerFighter.shotCount = 0;
                    }
                    chainIdleFrames = 0;
                    setActionWithSource(fighter, null, (short) 0);
                }
                // Interaction is resolved every frame of group 2, even after a state change above.
                // The player is passed first when the fighter is the player.
                if (fighter.kind == 0) {
                            handleContact(playerFighter, playerFighter.opponent);
                } else {
                            handleContact(fighter, playerFighter);
                }
                return;
            }
            case 3: // hit state handling
                switch (fighter.action) {
                    case 768:
                    case 769:
                        if (fighter.animationEnded) {
                            setActionWithSource(fighter, null, (short) 0);
                            return;
                        }
                        // While still unready in 768 or 769, the fighter is pushed against its
                        // opponent and the walls.
                        resolveCollision(fighter.opponent, fighter);
                        return;
                    case 770:
                    case 771:
                    case 772:
                        clampToBoard(fighter);

                        // On landing, advance by the animation sequence shown
                        if (fighter.speedY > 0 && fighter.prevY >= fighter.posY) {
                            if (fighter.animState[1] == 24) {
                                setActionWithSource(fighter, null, (short) 772);
                            } else {
                                if (fighter.animState[1] == 25) {
                                    if (knockoutActive) {
                                        fighter.speedX = 0;
                                        fighter.opponent.hit = true;
                                    }
                                    updateSpriteFrame(fighter, 26, fighter.getFacing(), true);
                                } else if (!knockoutActive) {
                                    setActionWithSource(fighter, null, (short) 1792);
                                }
                            }
                        }
                        // This is set on every frame the player spends in 770-772, not only on
                        // landing.
                        if (fighter.kind == 0) {

                            playerDowned = true;

                        }
                        updateSprite(fighter);
                }
                return;
            case 7:
                // Health at or below zero moves the fighter to 3840. That is group 15, which the
                // default case returns from on later frames.
                if (fighter.health <= 0) {
                    setActionWithSource(fighter, null, (short) 3840);
                    return;
                }
                switch (fighter.action) {
                    case 1792:
                        // 1792 moves to 2048 when animationEnded, unless the previous action was 773.
                        if (fighter.prevAction != 773 && fighter.animationEnded) {
                            setActionWithSource(fighter, null, (short) 2048);
                            return;
                        }
                        break;
                    case 1793:
                        if (fighter.animationEnded) {
                            setActionWithSource(fighter, null, (short) 2049);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                if (fighter.animationEnded) {
                    setActionWithSource(fighter, null, (short) 0);
                }
                return;
            case 14:
                switch (fighter.action) {
                    case 3584:
                        // After 3584 finishes, the fighter repeats 3584 while the opponent is in
                        // group 2; otherwise it returns to idle. Either way it falls through to
                        // the movement code.
                        if (fighter.animationEnded) {
                            if (isAttacking(fighter.opponent)) {
                                setActionWithSource(fighter, null, (short) 3584);
                            } else {
                                setActionWithSource(fighter, null, (short) 0);
                            }
                        }
                    default:
                        break;
                }
                break;
            default:
                return;
        }

        // prevY is saved only for groups 0 and 14, which reach this point.
        fighter.prevY = fighter.posY;
        if (fighter.kind == 0) {
            // playerActionFrames is a byte, so it wraps from 127 to -128.
            ++playerActionFrames;
        }

        switch (fighter.action) {
            case 0: // idle
                break;
            case 9:
                // When 9 is not yet animationEnded, execution falls through to default and does nothing
                // more.
                if (fighter.animationEnded) {
                    setActionWithSource(fighter, null, (short) 0);
                    return;
                }
            default:
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 16:
                // Ground movement: edge correction and collision check

                int edge;
                // checkCollision packs an edge code in its upper 16 bits. The signed shift keeps a
                // negative result negative, so no case runs for it. Codes 65, 66, 129 and 130 add
                // the 64 or 128 bit to a side code and also zero speedZ.
                if (((edge = checkCollision(fighter)) >> 16) >= 0) {
                    switch (edge >> 16) {
                        case 1:
                            fighter.setPosX(fighter.width >> 1);
                            fighter.speedX = 0;
                            break;
                        case 2:
                            fighter.speedX = 0;
                            fighter.posX = mapWidth - (fighter.width >> 1);
                            break;
                        case 4:
                            fighter.setPosX(fighter.width >> 1);
                            fighter.speedX = 0;
                            break;
                        case 8:
                            fighter.speedX = 0;
                            fighter.setPosX(176 - (fighter.width >> 1));
                            break;
                        case 65:
                            fighter.setPosX(fighter.width >> 1);
                            fighter.speedX = 0;
                            fighter.speedZ = 0;
                            break;
                        case 66:
                            fighter.speedX = 0;
                            fighter.speedZ = 0;
                            fighter.posX = mapWidth - (fighter.width >> 1);
                            break;
                        case 129:
                            fighter.setPosX(fighter.width >> 1);
                            fighter.speedX = 0;
                            fighter.speedZ = 0;
                            break;
                        case 130:
                            fighter.speedX = 0;
                            fighter.speedZ = 0;
                            fighter.posX = mapWidth - (fighter.width >> 1);
                            break;
                    }
                }
                int stepX = fighter.speedX;
                int stepY = fighter.speedZ;
                Fighter blocker = null;
                // Moves tentatively, looks for an overlapping sprite, then puts the position back
                fighter.posX += stepX;
                fighter.posY += stepY;
                for (int i = 0; i < this.actors.size(); i++) {
                    Fighter other;
                    if ((other = this.getSprite(i)) == fighter) {
                        continue;
                    }
                    int halfWidth = other.width >> 1;
                    int halfHeight = other.height >> 1;
                    int dx = Math.abs(fighter.posX - other.posX);
                    int dy = Math.abs(fighter.posY - other.posY);
                    // Only the other sprite's half extents are used, and the first overlap found
                    // wins.
                    if (dy <= halfHeight && dx <= halfWidth) {
                        blocker = other;
                        break;
                    }
                }
                fighter.posX -= stepX;
                fighter.posY -= stepY;
                // Horizontal motion stops only when the sprite in the way is the opponent and
                // neither side has action 3.
                if (fighter.opponent.action != 3 && fighter.action != 3 && blocker == fighter.opponent) {
                    fighter.speedX = 0;
                }
                if (fighter.action == 3) {
                    // While in action 3, the fighter enters 3584 only if the player is idle
                    // and the player's opponent is in group 2.
                    if (isAttacking(playerFighter.opponent) && this.isIdle(playerFighter)) {
                        setActionWithSource(fighter, null, (short) 3584);
                    }
                } else if (playerFighter.action == 2 || fighter.action == 8) {
                    if (fighter.animationEnded) {
                        setActionWithSource(fighter, null, (short) 0);
                    }
                }
                updateSprite(fighter);
                break;
        }
    }

    /**
     * The fighter is snapped inside the board edges. This always returns false, and the shown
     * callers ignore the result.
     */
    private boolean clampToBoard(Fighter fighter) {
        int edge;
        if ((edge = checkCollision(fighter)) >> 16 >= 0) {
            switch (edge >> 16) {
                case 1: {
                    // While jumping with jumpType 2, the fighter is not clamped at edge 1. Edge 8
                    // below does the same for jumpType 1.
                    if ((byte) (fighter.action >> 8) == 1 && fighter.jumpType == 2) break;
                    fighter.setPosX(fighter.width >> 1);
                    fighter.speedX = 0;
                    break;
                }
                case 2: {
                    fighter.speedX = 0;
                    if (fighter.kind != 0) {
                        fighter.posX = mapWidth - fighter.width / 2;
                        break;
                    }
                    fighter.posX = mapWidth - fighter.width / 2;
                    break;
                }
                case 4: {
                    fighter.setPosX(fighter.width >> 1);
                    fighter.speedX = 0;
                    break;
                }
                case 8: {
                    if ((byte) (fighter.action >> 8) == 1 && fighter.jumpType == 1) break;
                    fighter.speedX = 0;
                    fighter.setPosX(176 - (fighter.width >> 1));
                    break;
                }
                case 65: {
                    fighter.setPosX(fighter.width >> 1);
                    fighter.speedX = 0;
                    fighter.speedZ = 0;
                    break;
                }
                case 66: {
                    fighter.speedX = 0;
                    fighter.speedZ = 0;
                    fighter.posX = mapWidth - fighter.width;
                    break;
                }
                case 129: {
                    fighter.setPosX(fighter.width >> 1);
                    fighter.speedX = 0;
                    fighter.speedZ = 0;
                    break;
                }
                case 130: {
                    fighter.speedX = 0;
                    fighter.speedZ = 0;
                    fighter.posX = mapWidth - fighter.width;
                    break;
                }
            }
        }
        return false;
    }

    private boolean isIdle(Fighter fighter) {
        return (byte) (fighter.action >> 8) == 0;
    }

    /**
     * This is true for the player when playerCharacterId equals characterId, or when enemyId equals
     * characterId and the fighter's kind also equals characterId.
     */
    private static boolean isCharacter(Fighter fighter, int characterId) {
        return (playerCharacterId == characterId && fighter.kind == 0) || (enemyId == characterId && fighter.kind == characterId);
    }

    private boolean isAttacking(Fighter fighter) {
        return (byte) (fighter.action >> 8) == 2;
    }

    private static boolean isInSpecialMove(Fighter fighter) {
        switch (fighter.animState[1]) {
            case 18:
            case 19:
            case 20:
                return true;
        }
        return false;
    }

    private static int horizontalDistance(Fighter fighter, Fighter enemy) {
        return Math.abs(fighter.posX - enemy.posX);
    }

    /**
     * This is true when randomRange(0, 1, 11) returns at most 2. rollFourInFive uses the bound 8, so
     * every value that passes here also passes there.
     */
    private static boolean rollOneInFive() {
        return randomRange(0, 1, 11) <= 2;
    }

    private static boolean rollFourInFive() {
        return randomRange(0, 1, 11) <= 8;
    }

    /**
     * A guard needs the target in group 2, a distance under 70, and an idle source. rollForLevel is
     * then called twice, and both calls must return true.
     */
    private boolean tryGuard(Fighter source, Fighter target) {
        if (!this.isAttacking(target) || horizontalDistance(source, target) >= 70 || !this.isIdle(source)) {
            return false;
        }
        if (this.rollForLevel(storyChapter) && this.rollForLevel(storyChapter)) {
            setActionWithSource(source, null, (short) 3584);
            return true;
        }
        return false;
    }

    /**
     * This returns true once the outer checks pass, even if the inner rollForLevel call declines and
     * no action is applied.
     */
    private boolean tryAttack(Fighter source, Fighter target) {
        if (playerDowned)
            return false;
        if (horizontalDistance(source, target) < 70 && source.cooldown == 0 && this.rollForLevel(storyChapter) && !this.isAttacking(target) && (byte) (target.action >> 8) != 3) {

            if (this.rollForLevel(storyChapter)) {
                applyAction(source, 1);
            }
            return true;
        }
        return false;
    }

    private boolean tryApproach(Fighter source, Fighter target) {
        if (this.rollForLevel(storyChapter)) {
            // Facing 1 maps to command 2, and any other facing maps to 3. tryAdvance uses 0 and
            // 1 instead.
            this.handleCommand(source, source.getFacing() == 1 ? 2 : 3);
            return true;
        }
        return false;
    }

    private boolean tryAdvance(Fighter source, Fighter target) {
        // rollOneInFive is tested before rollForLevel, so rollForLevel is skipped when it fails.
        if (rollOneInFive() && this.rollForLevel(storyChapter)) {
            this.handleCommand(source, source.getFacing() == 1 ? 0 : 1);
            return true;
        }
        return false;
    }

    private boolean tryMove(Fighter source) {
        if (this.rollForLevel(storyChapter)) {
            this.handleCommand(source, source.getFacing() == 1 ? 2 : 3);
            return true;
        }
        return false;
    }

  // AI step for a computer-controlled fighter
  private void updateAi(Fighter fighter) {
    if (!fighter.aiDisabled && currentState < 35) {
      Fighter opponent = fighter.opponent;
      if (!knockoutActive && fighter.health > 0 && currentState != 27) {
        if (!tryGuard(fighter, opponent)) {
          if (isIdle(opponent) && isInSpecialMove(fighter)) {
            if (rollOneInFive()) {
              handleCommand(fighter, fighter.getFacing() == 2 ? 9 : 10);
            } else if (rollFourInFive()) {
              setActionWithSource(fighter, null, (short) 3584);
            }
          }
        }
        if (fighter.cooldown != 0 && horizontalDistance(fighter, opponent) < 70 && rollForLevel(storyChapter)) {
          handleCommand(fighter, 11);
        }
        if (opponent.action == 257) {
          if (fighter.powerStock > 0) {
            if (rollForLevel(storyChapter)) {
              // Distance bands: under 70 gives 7, 70 to 89 gives 5, 90 to 119 gives 6, and 120 or
              // more does nothing.
              if (horizontalDistance(fighter, opponent) < 70) {
                handleCommand(fighter, 7);
              } else if (horizontalDistance(fighter, opponent) < 90) {
                handleCommand(fighter, 5);
              } else if (horizontalDistance(fighter, opponent) < 120) {
                handleCommand(fighter, 6);
              }
            }
          } else if (rollForLevel(storyChapter) && rollForLevel(storyChapter)) {
            if (opponent.jumpType == 4) {
              if (horizontalDistance(fighter, opponent) < 70) {
                handleCommand(fighter, 8);
              }
            } else if (opponent.jumpType == 1) {
              handleCommand(fighter, 9);
            } else if (opponent.jumpType == 1) {
              handleCommand(fighter, 10);
            }
          }
        }
        // Both calls have to pass, so this branch fires less often than a single check.
        if (rollForLevel(storyChapter) && rollForLevel(storyChapter)) {
          int distance = horizontalDistance(fighter, opponent);
          // Only for a gap strictly between 30 and 120, such as 31 to 119.
          if (distance > 30 && distance < 120 && !isAttacking(opponent)) {
            handleCommand(fighter, fighter.getFacing() == 2 ? 10 : 9);
          }
        }
        // Both calls have to pass, so this branch fires less often than a single check.
        if (rollForLevel(storyChapter) && rollForLevel(storyChapter)) {
          int distance = horizontalDistance(fighter, opponent);
          if (distance < 70 && fighter.cooldown == 0 && !isAttacking(opponent)) {
            byte actionGroup = (byte) (opponent.action >> 8); // high byte: action category
            if (actionGroup != 3) {
              applyAction(fighter, 1);
            }
          }
        }
        // The guard check runs again after this tick's moves.
        tryGuard(fighter, opponent);
        // modeTicks counts calls since the last setMode. The timeouts below (over 20 or 30) rely
        // on it to force mode 4.
        fighter.aiTicks++;
        fighter.modeTicks++;
        // strategy 1 when clearly behind in health, otherwise 0
        if (Math.abs(fighter.health - opponent.health) >= 10 && fighter.health <= opponent.health) {
          if (fighter.health < opponent.health) {
            // aiMode is reset only when switching into strategy 1. A fighter already in strategy 1
            // keeps its current mode.
            if (fighter.strategy != 1) {
              fighter.aiMode = 0;
            }
            fighter.strategy = 1;
          }
        } else {
          // Picks an opening mode on entering strategy 0, or when aiMode is still 0. For example,
          // aiOpeningPattern 4 gives 4 % 3 = 1, so mode 6. A negative count leaves all three tests
          // false.
          if (fighter.strategy != 0 || fighter.aiMode == 0) {
            if (aiOpeningPattern % 3 == 0) {
              setMode(fighter, 9);
            } else if (aiOpeningPattern % 3 == 1) {
              setMode(fighter, 6);
            } else if (aiOpeningPattern % 3 == 2) {
              setMode(fighter, 7);
            }
          }
          fighter.strategy = 0;
        }
      }
      // This block also runs while knockoutActive is set. Only the strategy logic under case 0 is
      // held back by it.
      if (fighter.health > 0 && currentState != 27) {
        switch (fighter.action) {
          default:
            break;
          case 0:
            if (!knockoutActive) {
              if (rollOneInFive() && rollOneInFive()) {
                handleCommand(fighter, 4);
              }
              if (fighter.strategy == 1) {
                switch (fighter.aiMode) {
                  case 0:
                    handleCommand(fighter, fighter.getFacing() == 1 ? 1 : 0);
                    fighter.stepCount++;
                    if (fighter.stepCount > 1) {
                      setMode(fighter, 1);
                    }
                    if (fighter.modeTicks > 20) {
                      setMode(fighter, 4);
                      fighter.modeTicks = 0;
                    }
                    break;
                  case 1:
                    if (tryAdvance(fighter, opponent)) {
                      fighter.stepCount++;
                    }
                    if (fighter.stepCount > 1 || tryAttack(fighter, opponent)) {
                      setMode(fighter, 3);
                    }
                    if (fighter.modeTicks > 20) {
                      setMode(fighter, 4);
                      fighter.modeTicks = 0;
                    }
                    break;
                  case 2:
                    if (tryApproach(fighter, opponent)) {
                      fighter.stepCount++;
                    }
                    if (fighter.stepCount > 1 || tryAttack(fighter, opponent)) {
                      setMode(fighter, 0);
                    }
                    if (fighter.modeTicks > 30) {
                      setMode(fighter, 4);
                      fighter.modeTicks = 0;
                    }
                    break;
                  case 3:
                    fighter.stepCount++;
                    if (fighter.stepCount > 1) {
                      setMode(fighter, 2);
                    }
                    break;
                  case 4:
                    if (tryApproach(fighter, opponent)) {
                      setMode(fighter, 2);
                      break;
                    }
                    break;
                }
              } else if (fighter.strategy == 0) {
                switch (fighter.aiMode) {
                  case 5:
                    if (tryMove(fighter)) {
                      playerDowned = false;
                      fighter.stepCount++;
                    }
                    if (fighter.stepCount > randomRange(0, 0, 1)) {
                      setMode(fighter, 10);
                    }
                    break;
                  case 6:
                    if (tryAdvance(fighter, opponent)) {
                      fighter.stepCount++;
                    }
                    boolean reached = tryAttack(fighter, opponent);
                    if (fighter.stepCount > 0 || !reached) {
                      setMode(fighter, 8);
                      break;
                    }
                    break;
                  case 7:
                    if (tryApproach(fighter, opponent)) {
                      fighter.stepCount++;
                    }
                    if (fighter.stepCount > 1 || !tryAttack(fighter, opponent)) {
                      setMode(fighter, 5);
                    }
                    break;
                  case 8:
                    fighter.stepCount++;
                    if (fighter.stepCount > randomRange(0, 8, 30) || !tryAttack(fighter, opponent)) {
                      setMode(fighter, 7);
                    }
                    break;
                  case 9:
                    if (!tryMove(fighter)) {
                      fighter.stepCount++;
                    }
                    if (fighter.stepCount > 1) {
                      setMode(fighter, 6);
                    }
                    break;
                  case 10:
                    int range = horizontalDistance(fighter, opponent);
                    boolean jumpedBack = false;
                    if (range > 88) { // too far: jump back instead of counting a step
                      jumpedBack = true;
                      handleCommand(fighter, fighter.getFacing() == 1 ? 10 : 9);
                    }
                    if (!jumpedBack) {
                      fighter.stepCount++;
                    }
                    // Both this exit and the one in case 6 also fire when the opponent is not
                    // reached, even with no steps counted.
                    if (fighter.stepCount > 1 || !tryAttack(fighter, opponent)) {
                      setMode(fighter, 9);
                      break;
                    }
                    break;
                  case 11:
                    if (tryMove(fighter)) {
                      setMode(fighter, 9);
                      break;
                    }
                    break;
                }
              }
            }
            break;
          case 1:
          case 2:
            // The hit is resolved only while frame is 0, which limits it to once per swing
            // start rather than every frame.
            if (fighter.frame == 0) {
              updateSpriteFrame(fighter, 2, fighter.getFacing(), false);
              applyAction(fighter, fighter.opponent, (short) 1);
            }
            break;
        }
      }
      // Runs on every call for a computer fighter, even at zero health or in state 27.
      updateFighter(fighter);
    }
  }

  /**
   * Every mode change zeroes stepCount and modeTicks, so each mode counts its steps and its
   * timeout from scratch.
   */
  private static void setMode(Fighter fighter, int mode) {
    fighter.stepCount = 0;
    fighter.aiMode = mode;
    fighter.modeTicks = 0;
  }

  // random decision whose odds depend on the AI level (0..2)
  private boolean rollForLevel(byte level) {
    if (level == 0) {
      return rollOneInFive();
    }
    if (level == 1) {
      return randomRange(0, 1, 11) > 4;
    }
    if (level == 2) {
      return rollFourInFive();
    }
    // Any level outside 0 to 2 always refuses, so every rollForLevel-gated action is skipped.
    return false;
  }

  private void applyAction(Fighter fighter, int value) {
    // Actions whose high byte is 2 are left alone.
    if ((byte) (fighter.action >> 8) != 2) {
      // The frame is reset before the state change so the new animation starts from its first
      // frame.
      if (fighter.frame != 0) {
        fighter.frame = 0;
      }
      setActionWithSource(fighter, null, (short) 517);
      updateSpriteFrame(fighter, 16, fighter.getFacing(), true);
    }
  }

  // reads a UTF-16 text resource (2-byte header skipped) with CR LF line endings
  private String[] readLines(String path, int value) {
    StringBuffer buffer = new StringBuffer();
    ObjectList lines = new ObjectList();
    DataInputStream stream = openResource(path);
    try {
      // Each readChar after this consumes two bytes, high byte first.
      stream.skip(2L);
      char readChar;
      // A char is never -1, so this loop ends only when readChar throws at end of stream; the
      // empty catch below absorbs that, and the finally still closes the stream.
      while ((readChar = stream.readChar()) != -1) {
        if (readChar == '\n') {
          // Drops the CR that comes before each LF. If the buffer is empty here, deleteCharAt
          // throws and reading stops with the lines collected so far.
          buffer.deleteCharAt(buffer.length() - 1);
          lines.add(buffer.toString());
          buffer.delete(0, buffer.length());
          continue;
        }
        buffer.append(readChar);
      }
    } catch (Exception e) {
    } finally {
      closeQuietly(stream);
    }
    // Text after the last LF is kept as a final line. It has no CR to strip because none precedes
    // it.
    if (buffer.length() > 0) {
      lines.add(buffer.toString());
    }
    String[] result = new String[lines.size()];
    lines.copyTo(result);
    return result;
  }

  private static void drawMirrored(Graphics graphics, Image image, int x, int y, int anchor) {
    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
    directGraphics.drawImage(image, x, y, anchor, DirectGraphics.FLIP_HORIZONTAL);
  }

    private int cheatProgress;

    /**
     * Sets up the state just entered. A fight (3, 27, 29) is set up by the loading screen that
     * leads to it, so entering one directly resumes it.
     */
    private void initState() {
        if (currentState != 3 && currentState != 27 && currentState != 29) {
            loadScene(currentState);
        }
    }

    private static void stopSound() {
        PlayMusic.stopSound();
    }

    /** Resumes the music after a purchase, when the volume is up. */
    private static void resumeMusic(int volume) {
        if (volume > 0) {
            PlayMusic.playSound();
        }
    }

    /** A trigger has decided the round: the round clock stops. */
    private void endRound() {
        roundClockRunning = false;
    }

    /** Drops the script's pending waits. */
    private void clearEvents() {
        waitQueue.clear();
    }

    private void refreshMenu() {
        repaint();
    }

    private void selectPlayer(int index) {
        playerFighter = getSprite(index);
    }

    /** True once keySequence has been pressed in a row. */
    private boolean isCheatMode() {
        return cheatProgress >= keySequence.length;
    }

    /** A guard holds only against an attacker in front: the guarding fighter faces the attacker. */
    private static boolean isBlockable(Fighter attacker) {
        Fighter target = attacker.opponent;
        return (attacker.posX < target.posX) == (target.getFacing() == 1);
    }
}
