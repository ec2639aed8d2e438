import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen Nokia canvas that also runs as a thread body. loadScene sets up each screen's
 * images, text and fighters, keyed by scene id.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private boolean paused;
    private boolean paused2;
    private static int cellLimit = 100;
    private RecordStore recordStore;
    private int recordId = 0;
    private InputController leftMenu;
    private InputController rightMenu;
    private InputController menuState;
    private InputController bottomMenu;
    private String[] menuLabels;
    private int frameCounter2;
    /**
     * Eight entries, the same count as the "rwname0" to "rwname7" images loaded in scenes 23 and
     * 25.
     */
    private String[] characterNames = new String[]{"\u4e0d\u77e5\u706b\u821e", "\u514b\u52b3\u8428", "\u7279\u745e", "\u5c71\u5d0e\u9f99\u4e8c", "\u91d1\u5bb6\u6f58", "\u4e1c\u4e08", "\u5b89\u8fea", "\u739b\u8389"};
    private boolean battleOver;
    private String currentCharacter;
    private String statusText;
    private Image logoImage;
    private int cursorX;
    private byte difficulty;
    private int animFrame3;
    private Image[] digitImages;
    private Image[] bgImages;
    private Image background;
    private Image modeImageB;
    private Image modeIntroImage;
    private Image highlightLeft;
    private Image highlightRight;
    private int[] bonusTable;
    private Image[] frameImages;
    private Image[][] tileImages;
    private boolean hasSave2;
    private boolean confirmSave;
    private static byte dialogKind;
    private String playerNameStr;
    private static long frameDelayMs;
    private static Font textFont;
    private int selectedIndex;
    private int comboTimer2;
    public String lastMessage;
    private Fighter playerFighter;
    public boolean isSoundEnabled;
    private static byte[] stageOrder;
    private boolean hasSavedPlayer;
    private Image[] backgroundFrames;
    private byte challengeIndex2;
    private byte selectedSkill;
    public static int gameMode;
    private static int saveSlot;
    private static ObjectList mainScript;
    private static Hashtable imageCache;
    private int challengeIndex;
    private boolean levelCleared;
    private int leftEnemies;
    private int rightEnemies;
    private int creditsScroll;
    private String[] challengeTexts;
    private String[] deadHelpLines;
    private String saveFileName;
    private Image[] backgroundImages;
    private String dialogText;
    private static String[] helpLines;
    private static String[] levelNames;
    private static String[] menuLabels2;
    private static String[] binaryAnimNames;
    private boolean flashActive;
    private boolean[] triggered;

    /**
     * Prepares the screen for scene id n. Ids not listed in the switch, and those in the empty
     * case, change nothing.
     */
    public final void loadScene(int n) {
        switch (n) {
            case 22: {
                // The 3 x 2 mode tiles "moshi00.png" to "moshi21.png" load once and are reused on
                // later visits.
                if (this.tileImages == null) {
                    this.tileImages = new Image[3][2];
                    for (int i = 0; i < 3; ++i) {
                        for (int j = 0; j < 2; ++j) {
                            String fileName = "moshi" + i + j + ".png";
                            this.tileImages[i][j] = GameCanvas.loadImage(fileName);
                        }
                    }
                }
                this.dialogText = "null";
                // This records whether a story save exists, checked by record store name.
                this.hasSave2 = this.hasRecordStore("sf_savestory") ? true : false;
                this.challengeIndex = 0;
                this.deletePlayer(-2);
                GameCanvas.clearResourceCache();
                int[] frameIds = new int[]{113, 2, 36, 1};
                String[] files = new String[]{"teach_bg.png"};
                this.backgroundFrames = new Image[files.length];
                for (int i = 0; i < this.backgroundFrames.length; ++i) {
                    this.backgroundFrames[i] = GameCanvas.loadImage(files[i]);
                }
                GameCanvas.menuLabels2 = this.readLines("gamemode.txt", 2);
                this.loadFrameTable(frameIds);
                this.createFighter(14, 0, 0, 0, 1, "SELUP");
                // The mode menu opens with its second entry selected. The title screen in case 2
                // starts at 0.
                this.selectedIndex = 1;
                break;
            }
            case 23: 
            case 25: {
                GameCanvas.clearResourceCache();
                this.deletePlayer(-2);
                this.flashActive = false;
                int[] frameIds = new int[]{1, 79, 32, 33, 19, 20, 44, 45, 46, 47, 48, 49};
                // Scenes 23 and 25 share all setup. The only difference is which text file fills
                // menuLabels2.
                if (n == 23) {
                    GameCanvas.menuLabels2 = this.readLines("gamemode.txt", 2);
                } else if (n == 25) {
                    GameCanvas.menuLabels2 = this.readLines("roleselforstory.txt", 2);
                }
                String[] files = new String[]{"u_modebg.png"};
                this.backgroundFrames = new Image[files.length];
                for (int i = 0; i < this.backgroundFrames.length; ++i) {
                    this.backgroundFrames[i] = GameCanvas.loadImage(files[i]);
                }
                this.createFighter(12, 0, 0, 0, 1, "PERSONSELUP");
                this.createFighter(16, 0, 0, 0, 1, "VS");
                // The name images load once and are kept across calls. A throw partway leaves
                // bgImages non-null with the later slots null, and later calls skip the reload.
                if (this.bgImages != null) break;
                try {
                    this.bgImages = new Image[8];
                    for (int i = 0; i < 8; ++i) {
                        String fileName = "rwname" + i + ".png";
                        this.bgImages[i] = GameCanvas.loadImage(fileName);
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
            case 26: {
                GameCanvas.clearResourceCache();
                this.enterPage(0);
                break;
            }
            case 28: {
                GameCanvas.clearResourceCache();
                this.backgroundFrames = null;
                this.showText("info", "\u662f\u5426\u8fdb\u5165\u6559\u7a0b\uff1f");
                break;
            }
            case 27: {
                GameCanvas.clearResourceCache();
                this.setEnemy(binaryAnimNames[randomRange(0, 1, binaryAnimNames.length)], binaryAnimNames[randomRange(0, 1, binaryAnimNames.length)]);
                this.setEnemy("kyo", "iori");
                String[] files = new String[]{"menu_bg.png", "teach_push0.png", "teach_push1.png", "teach_left.png", "teach_up.png", "teach_ok.png", "teach_bbutup.png", "teach_bbutdown.png", "teach_sbutup.png", "teach_sbutdown.png"};
                this.preloadResource(7);
                this.backgroundFrames = new Image[files.length];
                // The loop starts at 1, so slot 0 ("menu_bg.png") is never loaded here and stays
                // null.
                for (int i = 1; i < this.backgroundFrames.length; ++i) {
                    this.backgroundFrames[i] = this.loadImage(files[i]);
                }
                String script = this.loadScriptSection("teach");
                this.runScriptSection(script);
                this.setFlowState(3);
                // This loop blocks inside loadScene and keeps stepping the script until something
                // sets gameMode to 5, so the call returns only when the tutorial script ends.
                while (GameCanvas.gameMode != 5) {
                    this.stepScript();
                }
                break;
            }
            case 57: {
                // Help text for the current character wraps at width 166, narrower than the 171
                // used elsewhere.
                GameCanvas.helpLines = TextWrapper.wrap(this.currentCharacter, 166, textFont, '\n');
                break;
            }
            case 29: {
                GameCanvas.clearResourceCache();
                this.setEnemy(binaryAnimNames[randomRange(0, 1, binaryAnimNames.length)], binaryAnimNames[randomRange(0, 1, binaryAnimNames.length)]);
                // The movie scene resets the same round counters and flags as a battle, with the
                // 99 timer value.
                this.comboTimer2 = 99;
                this.rightEnemies = 0;
                this.leftEnemies = 0;
                this.battleOver = false;
                this.levelCleared = false;
                String script = this.loadScriptSection("movie");
                this.creditsScroll = 0;
                this.runScriptSection(script);
                this.setFlowState(3);
                // The same blocking loop as the tutorial: loadScene returns only after the script
                // sets gameMode to 5.
                while (GameCanvas.gameMode != 5) {
                    this.stepScript();
                }
                break;
            }
            case 8: {
                // Wraps the status text at width 171 and rewinds the scroll offset to the top.
                ObjectList lines = this.wrapLines(this.statusText, textFont, 171, '\n');
                this.deadHelpLines = new String[lines.size()];
                lines.copyTo(this.deadHelpLines);
                this.creditsScroll = 0;
                break;
            }
            case 30: {
                this.backgroundImages = null;
                this.backgroundImages = new Image[1];
                this.backgroundImages[0] = GameCanvas.loadImage("menu_bg.png");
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
                this.challengeTexts = TextWrapper.wrap(text, 171, textFont, '\n');
                break;
            }
            case 32: 
            case 33: {
                if (n == 33) {
                    // Only scene 33 advances to the next challenge. Scene 32 reuses the current
                    // one.
                    ++this.challengeIndex;
                }
                this.backgroundImages = new Image[1];
                this.backgroundImages[0] = GameCanvas.loadImage("menu_bg.png");
                break;
            }
            case 31: {
                GameCanvas.clearResourceCache();
                String[] files = new String[]{"menu_bg.png", "c_arr.png", "key_bg.png", "teach_bbutdown.png", "key_title.png", "key_font0.png", "key_font1.png", "key_font2.png", "key_font3.png", "key_point.png"};
                // Preloads the same resource as the tutorial, then sets up one player fighter for
                // the key settings screen.
                this.preloadResource(7);
                this.backgroundFrames = new Image[files.length];
                // As in case 27, the loop starts at 1 and backgroundFrames[0] stays null.
                for (int i = 1; i < this.backgroundFrames.length; ++i) {
                    this.backgroundFrames[i] = GameCanvas.loadImage(files[i]);
                }
                this.setEnemy("ryo", "kyo");
                this.addFighter(0, 6, 7, 2, "\u73a9\u5bb6");
                this.playerFighter = this.getPlayer(0);
                this.applyAction(this.playerFighter, null, (short)9);
                // Skill selection starts on the first skill each time this scene opens.
                this.selectedSkill = 0;
                this.challengeTexts = TextWrapper.wrap("\u6309\u5de6\u53f3\u952e\u9009\u62e9\u6280\u80fd\uff0c\u6309\u786e\u5b9a\u952e\u8fdb\u5165\u8bbe\u7f6e", 171, textFont, '\n');
                break;
            }
            case 34: {
                this.deletePlayer(-2);
                GameCanvas.clearResourceCache();
                String[] files = new String[]{"teach_bg.png", "level_title.png"};
                this.frameImages = new Image[3];
                for (int i = 0; i < 3; ++i) {
                    String fileName = "level_string" + i + ".png";
                    this.frameImages[i] = GameCanvas.loadImage(fileName);
                }
                this.backgroundFrames = new Image[files.length];
                for (int i = 0; i < this.backgroundFrames.length; ++i) {
                    this.backgroundFrames[i] = GameCanvas.loadImage(files[i]);
                }
                GameCanvas.menuLabels2 = this.readLines("gamemode.txt", 2);
                int[] frameIds = new int[]{2, 36, 1};
                this.loadFrameTable(frameIds);
                this.createFighter(15, 0, 0, 0, 1, "AISEL");
                break;
            }
            case 36:
            case 37: {
                if (n == 37) {
                    // frameCounter2 indexes the eight-entry characterNames array, so it must be 0
                    // to 7. menuLabels needs at least two entries.
                    String text = this.menuLabels[0] + this.characterNames[this.frameCounter2] + this.menuLabels[1];
                    TextWrapper.wrap(text, 166, textFont, 'n');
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
                this.deletePlayer(-2);
                this.resetGame();
                this.hasSavedPlayer = true;
                // paused2 picks the "_fordead" script variants together with a timer of 200
                // instead of 99. Cases 0, 1 and 4 follow this flag.
                this.comboTimer2 = this.paused2 ? 200 : 99;
                this.rightEnemies = 0;
                this.leftEnemies = 0;
                this.battleOver = false;
                this.levelCleared = false;
                String script = null;
                this.confirmSave = false;
                // dialogKind selects the script: 0 and 4 use the story scripts, 1 the free
                // scripts, 2 a challenge script and 3 "tryws". Any other value leaves script null
                // when it reaches runScriptSection.
                if (GameCanvas.dialogKind == 0) {
                    script = this.paused2 ? this.loadScriptSection("story_fordead") : this.loadScriptSection("story");
                    GameCanvas.levelNames = this.readLines(this.saveFileName, 2);
                    this.confirmSave = true;
                } else if (GameCanvas.dialogKind == 1) {
                    script = this.paused2 ? this.loadScriptSection("free_fordead") : this.loadScriptSection("free");
                } else if (GameCanvas.dialogKind == 2) {
                    this.setEnemy(binaryAnimNames[randomRange(0, 1, binaryAnimNames.length)], binaryAnimNames[randomRange(0, 1, binaryAnimNames.length)]);
                    // Only challengeIndex 0 gets its own script. Every higher index shares
                    // "challenge1".
                    script = this.challengeIndex == 0 ? this.loadScriptSection("challenge" + this.challengeIndex) : this.loadScriptSection("challenge1");
                } else if (GameCanvas.dialogKind == 4) {
                    // challengeIndex2 must be a valid index into stageOrder, and that entry a
                    // valid index into binaryAnimNames.
                    this.setEnemy(this.playerNameStr, binaryAnimNames[GameCanvas.stageOrder[this.challengeIndex2]]);
                    if (this.paused2) {
                        script = this.loadScriptSection("story_fordead");
                        this.comboTimer2 = 200;
                    } else {
                        script = this.loadScriptSection("story");
                        this.comboTimer2 = 99;
                    }
                    GameCanvas.levelNames = this.readLines(this.saveFileName, 2);
                    this.confirmSave = true;
                } else if (GameCanvas.dialogKind == 3) {
                    script = this.loadScriptSection("tryws");
                }
                this.preloadResource(121);
                this.runScriptSection(script);
                this.setFlowState(3);
                // loadScene blocks here until the battle script sets gameMode to 5. Case 2 also
                // sets it to 5, which lets any such loop end.
                while (GameCanvas.gameMode != 5) {
                    this.stepScript();
                }
                break;
            }
            case 1: {
                this.clearResource(0);
                this.clearResource(99);
                this.preloadResource(123);
                this.preloadResource(124);
                break;
            }
            case 2: {
                this.backgroundImages = null;
                this.backgroundFrames = null;
                this.resetGame();
                this.hasSavedPlayer = true;
                this.playerFighter = null;
                // Setting gameMode to 5 here returns to the title state. It matches the value the
                // script loops in cases 3, 27 and 29 wait for.
                GameCanvas.gameMode = 5;
                // The main script list and the image cache are emptied so the title screen starts
                // with no leftover battle state.
                GameCanvas.mainScript.clear();
                GameCanvas.imageCache.clear();
                GameCanvas.saveSlot = 0;
                String[] files = new String[]{"cover.png", "c_arr.png", "c_fontback.png", "c_menu.png"};
                this.backgroundFrames = new Image[files.length];
                for (int i = 0; i < this.backgroundFrames.length; ++i) {
                    this.backgroundFrames[i] = GameCanvas.loadImage(files[i]);
                }
                try {
                    // The menu images load once and are kept. Load failures are ignored, which can
                    // leave later slots null.
                    if (this.digitImages == null) {
                        this.digitImages = new Image[7];
                        for (int i = 0; i < 7; ++i) {
                            String fileName = "menu" + i + ".png";
                            this.digitImages[i] = GameCanvas.loadImage(fileName);
                        }
                    }
                }
                catch (Exception e) {
                }
                this.selectedIndex = 0;
                this.deletePlayer(-2);
                break;
            }
            case 10: {
                this.preloadResource(97);
                this.preloadResource(96);
                this.preloadResource(26);
                break;
            }
            case 17: {
                String[] files = new String[]{"storymap_0.png", "storymap_1.png", "storymap_2.png", "storymap_3.png"};
                this.backgroundFrames = new Image[files.length];
                for (int i = 0; i < this.backgroundFrames.length; ++i) {
                    this.backgroundFrames[i] = this.loadImage(files[i]);
                }
                this.loadResource(29);
                break;
            }
            case 7: {
                GameCanvas.helpLines = this.readLines("lang.txt", 2);
                // lang.txt needs at least five lines, and line 4 at least five characters. Those
                // first five characters are replaced by a fixed prefix, which uses '^' as its line
                // break.
                GameCanvas.helpLines[4] = "\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a/\u83dc\u5355^\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de/\u9053\u5177\u5546\u57ce" + GameCanvas.helpLines[4].substring(5);
                // This line is split on '^' rather than '\n' to match the marker in the prefix
                // above.
                ObjectList lines = this.wrapLines(GameCanvas.helpLines[4], textFont, 171, '^');
                this.challengeTexts = new String[lines.size()];
                lines.copyTo(this.challengeTexts);
                this.creditsScroll = 0;
                break;
            }
            case 44: {
                // A throw skips the remaining loads and is ignored, so later fields in this block
                // may keep older values or stay null.
                try {
                    this.background = GameCanvas.loadImage("moshi0.png");
                    this.highlightLeft = GameCanvas.loadImage("moshi011.png");
                    this.modeImageB = GameCanvas.loadImage("moshi1.png");
                    this.highlightRight = GameCanvas.loadImage("moshi111.png");
                    this.modeIntroImage = GameCanvas.loadImage("zhandou_mode.png");
                }
                catch (Exception e) {
                }
                this.challengeTexts = TextWrapper.wrap("\u751f\u5b58\u6a21\u5f0f\u89c4\u5219\u4ecb\u7ecd\uff1a\u4e09\u5c40\u4e24\u80dc\u5236\u3002\u5355\u5c40\u6218\u6597\u65f6\u95f499\u79d2\uff0c\u53cc\u65b9\u6709\u56fa\u5b9a\u7684\u751f\u547d\u503c\uff0c\u4e00\u65b9\u751f\u547d\u8017\u5c3d\u4e3a\u5931\u8d25\uff0c\u4e14\u5355\u5c40\u7ed3\u675f\u3002\u5982\u65f6\u95f4\u7ed3\u675f\u53cc\u65b9\u751f\u547d\u5747\u672a\u8017\u5c3d\u5219\u5269\u4f59\u751f\u547d\u503c\u8f83\u591a\u65b9\u80dc\u5229\u3002", 171, textFont, '\n');
                this.deadHelpLines = TextWrapper.wrap("\u6b7b\u4ea1\u6a21\u5f0f\u89c4\u5219\u4ecb\u7ecd\uff1a\u5355\u5c40\u51b3\u80dc\u5236\u3002\u6218\u6597\u65f6\u95f4200\u79d2\uff0c\u7ed9\u5bf9\u624b\u9020\u6210\u7684\u4f24\u5bb3\u503c\u589e\u52a0\u4e3a\u81ea\u5df1\u7684\u751f\u547d\u503c\u3002\u5982\u65f6\u95f4\u7ed3\u675f\u53cc\u65b9\u751f\u547d\u5747\u672a\u8017\u5c3d\u5219\u5269\u4f59\u751f\u547d\u503c\u8f83\u591a\u65b9\u80dc\u5229\u3002", 171, textFont, '\n');
                break;
            }
        }
    }

    /**
     * Touch input is ignored. All control goes through keys.
     */
    public final void pointerReleased(int n, int n2) {
    }

    public final void pointerPressed(int n, int n2) {
    }
}
