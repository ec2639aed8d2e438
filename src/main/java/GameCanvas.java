import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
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
    private boolean storyCleared;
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
    private boolean menuOpen;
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
    private int configValue;
    private Image coverImage;
    private byte soundMode;
    private int frameCounter;
    private int scrollX;
    private int scrollY;
    private Image[] faceImages;
    private Image[] nameImages;
    private Image menuImage;
    private Image arrowImage;
    private Image backgroundImage;
    private Image numberImage;
    private Image titleImage;
    private String[] pauseMenuItems;
    private int pauseMenuIndex;
    private int pauseMenuCount;
    private int[] pointsX;
    private int[] pointsY;
    public static int loadProgress = 0;
    private Image[] effectImages;
    private Image[][] frameImages;
    private static boolean linkEnabled;
    private boolean paused;
    private boolean needsRepaint;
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
    private int stateTimer;
    private int stateStep;
    private int stateCounter;
    private boolean keyLocked;
    private int cursorX;
    private int cursorY;
    private int selectionIndex;
    private int selectionCount;
    private static int currentState;
    private static int previousState;
    private static int pendingState;
    private static int returnState;
    private byte playerCharacter;
    public String message;
    private Fighter playerFighter;
    private byte enemyCharacter;
    private int demoTimer;
    private int demoStep;
    private ObjectList effectList;
    public int scoreValue;
    public boolean comboActive;
    public boolean hitPaused;
    public int hitTarget;
    private Transition transition;
    private int transitionFrame;
    private static Font proportionalFont;
    private static String lastText;
    private static String currentText;
    private static String[] levelLabels;
    private static int levelIndex;
    private static int[] levelTimes;
    private static boolean levelUnlocked;
    private static String[] purchasePrompts;
    private static boolean musicOn;
    private static boolean soundOn;
    private byte difficulty;
    private int menuTimer;
    private static int marginX;
    private static int marginY;
    public static int screenWidth;
    public static int screenHeight;
    private static int viewX;
    private static int viewY;
    private short[][] mapData;
    private int mapColumns;
    private int mapRows;
    private static int centerX;
    private int cameraX;
    private int cameraY;
    private int cameraTarget;
    private Fighter enemyFighter;
    private boolean roundOver;
    private int battleCenterX;
    private static int playAreaHeight;
    private byte playerWins;
    private byte enemyWins;
    private boolean timeUp;
    private int roundTimer;
    private int roundsToWin;
    private String dialogText;
    private ObjectList dialogLines;
    private boolean dialogVisible;
    private int textColor;
    private int textWidth;
    private ObjectList hitEffects;
    private int hitEffectCount;
    private static byte[] storyProgress;
    private static byte playerCharacterId;
    private static byte enemyId;
    private static String resourcePackPath;
    private byte comboCount;
    private byte lastHitType;
    private byte hitCount;
    private short damageTotal;
    private byte shakeFrames;
    private byte shakeIndex;
    private boolean shaking;
    private int shakeOffset;
    private Image[] hitImages;
    private boolean activated;
    private boolean invincibleUnlocked;
    private boolean angerUnlocked;
    private boolean charactersUnlocked;
    private boolean storyModeUnlocked;
    private boolean difficultyUnlocked;
    private boolean invincibleActive;
    private byte storyStage;
    private byte[] bonusFrames;
    private byte bonusIndex;
    private ObjectList projectiles;
    public static int elapsedTime;
    private static int tickCount;
    private static ObjectList loadQueue;
    private static Hashtable resourceTable;
    private static ObjectList releaseQueue;
    private int loadIndex;
    private boolean loading;
    private boolean loaded;
    private int loadTotal;
    private ObjectList particles;
    private int particleTimer;
    private static long seedBase;
    private static long[] seedTable;
    private static Random random;
    private int menuSelection;
    private int previousSelection;
    private boolean menuChanged;
    private int helpPage;
    private int helpPageCount;
    private int helpScroll;
    private int titleX;
    private int titleY;
    private int menuX;
    private int menuY;
    private int footerY;
    private int footerX;
    private int menuOffset;
    private int logoHeight;
    private int logoIndex;
    private String[] helpLines;
    private String[] aboutLines;
    private String stageName;
    private byte musicIndex;
    private Image[] musicImages;
    private int volume;
    private String currentMusic;
    private boolean musicPlaying;
    private boolean musicLoaded;
    private boolean musicPending;
    private String loadedMusic;
    private static byte vibrateLevel;
    private int[] hpValues;
    private int playerHp;
    private int enemyHp;
    private boolean playerDead;
    private boolean enemyDead;
    private static String[] languageStrings;
    private static String[] scriptLines;
    private static String[] messageStrings;
    private static String[] characterKeys;
    private static String[] resourceNames;
    private static Object[] resources;
    private boolean resourcesReady;
    private byte roundNumber;
    private boolean[] playerRoundWins;
    private boolean[] enemyRoundWins;
    private boolean perfectRound;
    private boolean roundStarted;
    private int roundStartTimer;
    private byte storyChapter;
    private boolean cgPlaying;
    private boolean cgFinished;
    private int cgSpeed;
    private int cgFrame;
    private int cgOffsetX;
    private int cgOffsetY;

    static {
        byte[] bs = {50, 56, 52, 54, 53, 49, 51, 48};
        keySequence = new int[]{1, 1, 3, 3, 2, 2, 4, 4, 53, 53};
        // 50 ms per frame gives 20 frames a second.
        frameDelay = 50L;
        smallFont = Font.getFont(0, 0, 8);
        smallFont.stringWidth("\u4e2d");
        fontHeight = smallFont.getHeight();
        // currentState is still its default 0 here, so both states start at 0.
        previousState = currentState;
        returnState = -1;
        new StringBuffer();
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
        musicOn = true;
        soundOn = false;
        marginX = 16;
        marginY = 16;
        // 88 is half of the 176 px width.
        centerX = 88;
        // 208 minus a 16 px margin at the top and bottom gives 176.
        playAreaHeight = 208 - (marginY << 1);
        storyProgress = new byte[7];
        resourcePackPath = "/pack/resource0.pak";
        loadQueue = new ObjectList();
        resourceTable = new Hashtable<>();
        releaseQueue = new ObjectList();
        seedBase = 16777216L;
        // The first entry equals seedBase, 16777216 = 2^24.
        seedTable = new long[]{seedBase, 45605201L, 123967790L, 336979391L, 916004956L};
        random = new Random(System.currentTimeMillis());
        String[] ss = {"m_cg.mid", "m_title.mid", "m_sel.mid", "m_kyo.mid", "m_terry.mid", "m_athean.mid", "m_kim.mid",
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
        int[][][] is = {{{89, 207}}, {{14, 169}, {120, 165}, {152, 160}, {131, 266}, {279, 220}},
                {{183, 201}, {233, 197}, {0, 170}}, {{0, 241}, {161, 148}}, {{6, 130}, {211, 24}, {304, 19}},
                {{221, 151}, {25, 242}, {161, 244}, {107, 168}},
                {{0, 126}, {61, 154}, {134, 139}, {179, 115}, {265, 152}, {324, 121}},
                {{294, 72}, {281, 136}, {240, 39}, {87, 203}, {217, 177}}};
        pauseMenuItems = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
        storyRecordId = 0;
        message = null;
        hitTarget = -1;
        battleCenterX = 88;
        roundsToWin = 2;
        textColor = 16777215;
        textWidth = 176;
        hitEffects = new ObjectList();
        hitEffectCount = 0;
        byte[] bs = {-4, 4, -2, 2, -1, 1};
        lastHitType = -1;
        hitCount = 0;
        damageTotal = 0;
        shakeFrames = 0;
        bonusFrames = new byte[]{0, 7, 8, 9};
        projectiles = new ObjectList();
        particles = new ObjectList();
        menuSelection = 0;
        previousSelection = -1;
        titleX = 39;
        titleY = 12;
        menuX = 130;
        menuY = 28;
        footerY = 193;
        footerX = 94;
        logoHeight = 40;
        musicIndex = 0;
        volume = 40;
        currentMusic = null;
        loadedMusic = "null";
        playerRoundWins = new boolean[3];
        enemyRoundWins = new boolean[3];
        storyChapter = 0;
        cgSpeed = 4;
        cgOffsetX = 0;
        cgOffsetY = 0;
        ((Canvas) this).setFullScreenMode(true);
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
            configValue = Integer.parseInt(config.getParam(0));
        }
        // Params 1 and 2 are dereferenced with no null check, unlike param 0.
        linkEnabled = config.getParam(1).equals("1");
        config.getParam(2).equals("1");
        // Each logo adds 35 px: 1, 2 and 3 logos give 35, 70 and 105. Any other count keeps the
        // default 40 and loads no image. A failed image load is ignored, leaving the height set
        // and the image null.
        if (logoCount == 0) {
            logoHeight = 0;
        } else if (logoCount == 1) {
            logoHeight = 35;
            try {
                logoImage0 = Image.createImage("/logo0.png");
            } catch (Exception e) {}
        } else if (logoCount == 2) {
            try {
                logoImage0 = Image.createImage("/logo0.png");
                logoImage1 = Image.createImage("/logo1.png");
            } catch (Exception e) {}
            logoHeight = 70;
        } else if (logoCount == 3) {
            logoHeight = 105;
            try {
                logoImage0 = Image.createImage("/logo0.png");
                logoImage1 = Image.createImage("/logo1.png");
                logoImage2 = Image.createImage("/logo2.png");
            } catch (Exception e) {}
        }
        // Settings load before the sound check below, so a device without sound overrides any
        // stored soundMode.
        loadSettings();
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
        languageStrings = loadStrings("lang.txt", 2);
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
        // still-unset enemyId or roundNumber into "0".
        setVariable("playerName", playerName);
        setVariable("enemyName", enemyName);
        setVariable("enemyID", String.valueOf(enemyId));
        setVariable("round", String.valueOf(roundNumber));
        setVariable("\u7b2c\u4e00\u56de\u5408", String.valueOf(0));
    }

    /**
     * Field order here must match the read order in loadStory: started flag, player, enemy and
     * stage names, chapter, cleared flag, the 7 progress bytes, enemyId, storyStage.
     */
    private void saveStory() {
        String s = "sf_savestory";
        try {
            // After a successful delete the reopened store is empty, so the addRecord branch runs
            // and storyRecordId takes the new id. If the delete fails, the old store stays and
            // setRecord reuses the current storyRecordId.
            RecordStore.deleteRecordStore(s);
        } catch (RecordStoreException e) {}
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream;
            (dataStream = new DataOutputStream(byteStream)).writeBoolean(storyStarted);
            // writeUTF throws on a null name; the catch below then drops the whole save, after the
            // old store may already be deleted.
            dataStream.writeUTF(playerName);
            dataStream.writeUTF(enemyName);
            dataStream.writeUTF(stageName);
            dataStream.writeByte(storyChapter);
            dataStream.writeBoolean(storyCleared);
            for (byte index = 0; index < storyProgress.length; index++) {
                dataStream.writeByte(storyProgress[index]);
            }
            dataStream.writeByte(enemyId);
            dataStream.writeByte(storyStage);
            // The store is opened only after every field is written to memory, so a failed write
            // leaves no half-written record.
            storyStore = RecordStore.openRecordStore(s, true);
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
        String s = "sf_savestory";
        byte[] data = new byte[4];
        for (int index = 0; index < 4; index++) {
            data[index] = 0;
        }
        try {
            storyStore = RecordStore.openRecordStore(s, true);
            // The last added id is taken as the save record, e.g. next id 2 gives 1. A new store
            // reports 1, giving 0, but that case takes the add branch.
            storyRecordId = storyStore.getNextRecordID();
            if (storyRecordId > 0) {
                storyRecordId--;
            }
            if (storyStore.getNumRecords() == 0) {
                // On first run a 4-byte record is stored. Read back later, it gives storyStarted
                // false, playerName "" and enemyName "", then runs out of bytes at stageName. The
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
                stageName = dataStream.readUTF();
                storyChapter = dataStream.readByte();
                storyCleared = dataStream.readBoolean();
                for (byte index = 0; index < storyProgress.length; index++) {
                    storyProgress[index] = dataStream.readByte();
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

    private void resetStateCounters() {
        stateStep = 0;
        stateCounter = 0;
        stateTimer = 0;
    }

    private void changeStateWithTransition(int state, boolean flag) {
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
        boolean transitionFlag = flag;
        int nextState = state;
        int stateId = state;
        GameCanvas canvas = this;
        // currentState is not set here; the next state goes to the new Transition along with the
        // flag.
        transition = new Transition(canvas, stateId, nextState, transitionFlag);
        canvas.resetStateCounters();
        // State 34 is the only one that uses screenMode 1; every other state resets it to 0.
        if (nextState == 34) {
            canvas.screenMode = 1;
        } else {
            canvas.screenMode = 0;
        }
        canvas.initState();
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
        // initState runs before the counters are reset, so any stateStep, stateCounter or
        // stateTimer value it sets is cleared at once. changeStateWithTransition resets first
        // instead.
        initState();
        resetStateCounters();
    }
}
