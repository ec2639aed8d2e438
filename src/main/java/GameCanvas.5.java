import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// === class GameCanvas ===
public final class GameCanvas extends FullCanvas implements Runnable {
  private static int baseOffset = 117;
  private static int cellPad = 24;
  private static int panelOffset = 100;
  private Image buttonImage;
  /**
   * showText reads entries 2 to 7 of this by characterCode.
   */
  private String[] characterNames = {"\u4e0d\u77e5\u706b\u821e", "\u514b\u52b3\u8428", "\u7279\u745e",
    "\u5c71\u5d0e\u9f99\u4e8c", "\u91d1\u5bb6\u6f58", "\u4e1c\u4e08", "\u5b89\u8fea", "\u739b\u8389"};
  private String currentCharacter;
  private RecordStore recordStore;
  private InputController rightMenu;
  private InputController topMenu;
  private InputController bottomMenu;
  private String[] menuLabels;
  private int recordId = 0;
  private int frameCounter2;
  private Image logoImage;
  private int tileSize;
  private boolean paused;
  private boolean paused2;
  private Image[] digitImages;
  private Image[] bgImages;
  private int roundTime;
  private int[] bonusTable;
  private RecordStore resourceStore;
  private String playerNameStr;
  private String enemyNameStr;
  private static int lineHeight;
  private static Font textFont;
  private int lastKey;
  private int comboTimer;
  private static int gameState;
  private Fighter playerFighter;
  public int lastSceneId;
  private byte attackTick;
  private int firstPick;
  private static int boundMargin;
  private static int defaultHeight;
  public static int cameraX;
  public static int cameraY;
  private static int mapPixelWidth;
  private static int mapPixelHeight;
  private static int cameraLock;
  private int scrollOffsetX;
  private int dashX;
  private int dashY;
  private Fighter dma;
  private boolean cameraFollowing;
  private int cameraBaseX;
  private static int cameraBaseY;
  private byte cameraVelX;
  private byte cameraVelY;
  private boolean isStunned;
  private int pageIndex;
  private int linesPerPage;
  private String textKey;
  private ObjectList fighterList;
  private boolean browsing;
  private int textColor;
  private int textWidth;
  private ObjectList spriteList;
  private int currentPlayerIndex;
  private static byte difficulty2;
  private static byte[] stageOrder;
  private static byte characterCode;
  private static byte enemyId;
  private boolean kyoLocked;
  private boolean leonaLocked;
  private boolean hintShown;
  private boolean bgmOn;
  private boolean effectsOn;
  private boolean lastCharUnlocked;
  private static String[] levelNames;
  private static String[] binaryAnimNames;
  private static String[] imageNames;
  private static Object[] imageCache2;
  private boolean forceCamera;
  private int enemyCount;
  private int minCellX;
  private int maxCellX;

  /**
   * Splits source into lines no wider than maxWidth and also breaks at each newLine char, which is
   * not kept. An exception is printed and the lines found so far are returned. An empty source
   * gives one empty line.
   */
  private static ObjectList wrapText(String source, Font font, int maxWidth, char newLine) {
    ObjectList out = new ObjectList();
    try {
      // A trailing newLine is appended so the last line is flushed by the forceLine branch. With
      // '^', "ab^cd" becomes "ab^cd^" and yields "ab" and "cd".
      source = new StringBuffer().append(source).append(newLine).toString();
      int len = source.length(), startPos = 0, endPos = 0;
      for (int i = 0; i < len; i++) {
        boolean forceLine = false;
        char temp = source.charAt(i);
        if (temp == newLine) {
          forceLine = true;
        }
        if (temp == ' ' || temp == ',') {
          if (isNarrowChar(temp)) {
            endPos = i;
          }
        } else if (forceLine) {
          endPos = i;
        } else if (!isNarrowChar(temp)) {
          endPos = i;
        }
        boolean tooWide = font.stringWidth(source.substring(
          startPos, i + 1)) > maxWidth;
        if (tooWide || forceLine) {
          // an overlong line is cut right before the current character
          if (tooWide)
          endPos = i;
          out.add(source.substring(startPos, endPos));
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
    return out;
  }

  private static boolean isNarrowChar(char c) {
    return (short) c < (short) 255;
  }

  private static void drawEdgeImages(Image left, Image right,
    Graphics g, boolean dl, boolean dr) {
    // The clip is reset to the full 176x208 screen so a smaller earlier clip cannot hide the
    // corners. Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
    g.setClip(0, 0, 176, 208);
    if (dl)
    g.drawImage(left, 0, 208, 36);
    if (dr)
    g.drawImage(right, 176, 208, 40);
  }

  /**
   * mode picks the bottom corners. Modes 0, 1 and 4 draw only the left one (image); 2 and 8 draw
   * only the right one (image 128); 3, 9 and 12 draw both; any other mode draws nothing.
   */
  private void drawSlotImage(Graphics g, int mode, Image image, int index) {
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

  private void tickAttack() {
    // & does not short-circuit, so attackTick goes up on every call, even while firstPick is 0. As
    // a byte it wraps from 127 to -128. Once firstPick is set, the reset fires on the first call
    // that finds attackTick at 4 or more.
    if (firstPick != 0 & attackTick++ >= 4)
    resetAttack();
  }

  private void resetAttack() {
    firstPick = 0;
    attackTick = 0;
    comboTimer = 0;
  }

  private void setCameraTarget(int x, int y, int lh, int lv, boolean flag) {
    // Clearing dma makes the camera hold on the fixed point (x, y), panning lh and lv pixels per
    // step.
    dma = null;
    cameraLock = x;
    scrollOffsetX = y;
    dashX = lh;
    dashY = lv;
    cameraVelX = 0;
    cameraVelY = 0;
    // With flag set, the camera jumps straight to the target instead of panning. isStunned is
    // cleared around updateCamera so the jump is clamped to the whole map rather than the cell
    // range, and it is restored afterwards.
    if (flag) {
      cameraX = cameraLock - cameraBaseX;
      cameraY = scrollOffsetX - cameraBaseY;
      boolean flag1 = isStunned;
      isStunned = false;
      updateCamera();
      // updateCamera applies the upper bound last, and that bound is negative when the map is
      // smaller than the screen. A 160-pixel-wide map gives -16, so zero is enforced again here.
      if (cameraX < 0)
      cameraX = 0;
      if (cameraY < 0)
      cameraY = 0;
      isStunned = flag1;
    }
  }

  private static boolean isInCameraBand(Fighter fighter) {
    // True while the fighter's on-screen x lies in the middle half of the 176-pixel screen, from
    // 44 to 132 inclusive.
    int offset = fighter.posX - cameraX;
    return offset >= 44 && offset <= 132;
  }

  private void setCameraFocus(Fighter target) {
    dma = target;
    // Only the X lock is set here; updateCamera reads the target's Y on its next call.
    cameraLock = dma.posX;
  }

  private void updateCamera() {
    boolean x = false, y = false;
    boolean flag = false;
    if (dma != null) {
      cameraLock = dma.posX;
      scrollOffsetX = dma.posY;
      // A zero pan step would never move the camera, so it defaults to 4 pixels while following.
      if (dashY == 0)
      dashY = 4;
      if (dashX == 0)
      dashX = 4;
    }
    if (gameState == 3 || gameState == 29) {
      // The followed fighter is held at a quarter line: x 44 when its direction is 2, otherwise x
      // 132.
      if (dma.getDirection() == 2)
      cameraBaseX = 44; else
      cameraBaseX = 132;
      // nothing to pan while both fighters are in the centre band or standing still
      if (isInCameraBand(playerFighter) && isInCameraBand(playerFighter.opponent) || playerFighter.speedX == 0 && playerFighter.opponent.speedX == 0)
      flag = true;
      if (!flag) {
        // When exactly one fighter is in the band, the camera follows the one outside it.
        if (isInCameraBand(playerFighter) && !isInCameraBand(playerFighter.opponent))
        setCameraFocus(playerFighter.opponent); else
        if (!isInCameraBand(playerFighter) && isInCameraBand(playerFighter.opponent))
        setCameraFocus(playerFighter); else if (!isInCameraBand(playerFighter) && !isInCameraBand(playerFighter.opponent))
        if (playerFighter.posX - cameraX < 88) {
          if (Math.abs(playerFighter.posX - cameraX - 44) <= 35 && playerFighter.speedX > 0)
          setCameraFocus(playerFighter.opponent); else if (Math.abs(
          playerFighter.posX - cameraX - 44) <= 35 && playerFighter.speedX == 0 && playerFighter.opponent.speedX > 0)
          setCameraFocus(playerFighter.opponent); else if (Math.abs(
          playerFighter.posX - cameraX - 44) >= 44 - playerFighter.width && playerFighter.speedX < 0)
          setCameraFocus(playerFighter);
        } else if (Math.abs(playerFighter.posX - cameraX - 132) >= 141 && playerFighter.speedX < 0)
        setCameraFocus(playerFighter);
        // This is a dead zone of dashX pixels. With lock 300, base 44 and step 4, the camera pans
        // right while cameraX is below 252, pans left while it is above 256, and rests from 252 to
        // 256. A pan is held back if it would push the other fighter more than half its width off
        // screen.
        if (cameraX < cameraLock - (cameraBaseX + dashX)) {
          if (dma.opponent.posX - cameraX > dma.opponent.width / 2)
          cameraX += dashX;
        } else if (cameraX > cameraLock - cameraBaseX) {
          if (dma.opponent.posX - cameraX < 176 - dma.opponent.width / 2)
          cameraX -= dashX;
        } else {
          cameraVelX = 0;
          x = true;
        }
      }
    }
    // Vertically, only cameraVelY changes here, by 4 per call once the gap exceeds 20 pixels. The
    // velocity also widens the lower edge of the dead zone.
    if (cameraY < scrollOffsetX - (cameraBaseY + dashY + cameraVelY)) {
      if (Math.abs(cameraY - (scrollOffsetX - (cameraBaseY + dashY + cameraVelY))) > 20)
      cameraVelY += 4;
    } else if (cameraY > scrollOffsetX - cameraBaseY) {
      if (Math.abs(cameraY - (scrollOffsetX - cameraBaseY)) > 20)
      cameraVelY += 4;
    } else {
      cameraVelY = 0;
      y = true;
    }
    int minX = 0;
    int maxX = (int) (mapPixelWidth - 176);
    int maxY = (int) (mapPixelHeight - 208);
    // While isStunned, the horizontal range shrinks to the 16-pixel cells minCellX to maxCellX.
    // Cells 2 to 20 give x from 32 to 144.
    if (isStunned) {
      minX = minCellX << 4;
      maxX = (maxCellX << 4) - 176;
    }
    // Lower bounds are applied before upper ones, so the upper bound wins when the map is narrower
    // or shorter than the screen.
    if (cameraX <= minX) {
      cameraX = minX;
      cameraVelX = 0;
      x = true;
    }
    if (cameraX >= maxX) {
      cameraX = maxX;
      cameraVelX = 0;
      x = true;
    }
    if (cameraY <= 0) {
      cameraY = 0;
      cameraVelY = 0;
      y = true;
    }
    if (cameraY >= maxY) {
      cameraY = maxY;
      cameraVelY = 0;
      y = true;
    }
    // forceCamera is one-shot and counts both axes as settled for a single call.
    if (forceCamera) {
      forceCamera = false;
      x = y = true;
    }
    // Wait events are removed once both axes are settled. Outside states 3 and 29, X only settles
    // at a map edge or through forceCamera.
    if (x && y && cameraFollowing) {
      removeWaitEvents();
      cameraFollowing = !cameraFollowing;
    }
  }

  /**
   * Starts a new text from page 0. An id starting with "s" is followed by a level number and shows
   * levelNames[stage * 6 + level], where stage is enemyId's position in stageOrder, or 0 if it is
   * absent. Any other id is shown as given. Lines wrap at textWidth - 10, with '^' as the line
   * break.
   */
  private void showText(String s, String id) {
    int lineWidth = (int) (textWidth - 10);
    fighterList = null;
    pageIndex = 0;
    browsing = true;
    textKey = s;
    if (id.startsWith("s")) {
      int stage = 0;
      for (byte i = 0; i < stageOrder.length; i++) {
        if (enemyId == stageOrder[i]) {
          stage = i;
          break;
        }
      }
      // Integer.parseInt throws NumberFormatException if the rest of id is not a number.
      int level = Integer.parseInt(id.substring(1).toString());
      String note = "";
      // There are six entries per stage, so stage 2, level 3 reads entry 15. Only the last entry
      // gets the unlock note, chosen by characterCode when the matching flag is false. Codes 1 and
      // 2 both name characterNames[2], and other codes add nothing.
      if (stage * 6 + level == levelNames.length - 1)
      switch (characterCode) {
      default:
        break;

      case 1: // '\001'
      case 2: // '\002'
        if (!kyoLocked)
        note = new StringBuffer().append("角色").append(characterNames[2]).append("已开启。").toString();
        break;

      case 3: // '\003'
        if (!leonaLocked)
        note = new StringBuffer().append("角色").append(characterNames[3]).append("已开启。").toString();
        break;

      case 4: // '\004'
        if (!hintShown)
        note = new StringBuffer().append("角色").append(characterNames[4]).append("已开启。").toString();
        break;

      case 5: // '\005'
        if (!bgmOn)
        note = new StringBuffer().append("角色").append(characterNames[5]).append("已开启。").toString();
        break;

      case 6: // '\006'
        if (!effectsOn)
        note = new StringBuffer().append("角色").append(characterNames[6]).append("已开启。").toString();
        break;

      case 7: // '\007'
        if (!lastCharUnlocked)
        note = new StringBuffer().append("角色").append(characterNames[7]).append("已开启。").toString();
        break;
      }
      fighterList = wrapText(new StringBuffer().append(levelNames[stage * 6 + level]).append(note).toString(), textFont,
      lineWidth, '^');
    } else {
      fighterList = wrapText(id, textFont, lineWidth, '^');
    }
  }

  /**
   * Draws nothing until showText has run. Page pageIndex shows linesPerPage lines starting at
   * pageIndex * linesPerPage, so with 3 lines per page, page 2 shows lines 6 to 8. Indices past
   * the end are skipped.
   */
  private void drawText(Graphics g, int fadeIndex) {
    if (!browsing)
    return;
    if (fighterList != null) {
      g.setFont(textFont);
      int y = 107;
      // "info" text starts 5 pixels lower and is centred on x 88 (anchor 17, TOP|HCENTER), while
      // other text is drawn from x 2.
      if (textKey.compareTo("info") == 0)
      y = 112;
      // In state 28 the panel behind the text is not painted and the clip is left as it was.
      if (gameState != 28) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0x330639);
        g.fillRect(0, 104, 176, 50);
      }
      int count = fighterList.size();
      for (int j = 0; j < linesPerPage; j++) {
        int i = pageIndex * linesPerPage + j;
        if (i < count) {
          g.setColor(textColor);
          if (textKey.compareTo("info") == 0)
          g.drawString(new StringBuffer().append("").append(fighterList.get(i)).toString(), 88,
          y + lineHeight * j, 17);
          else
          drawAlignedString(g, new StringBuffer().append("").append(fighterList.get(i)).toString(), 2,
          y + lineHeight * j, 0);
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

  private ObjectList addFighter(int slot, int cellX, int cellY, int direction, String s) {
    return createFighter(0, cellX, cellY, 2, 1, s);
  }

  private ObjectList createFighter(int slot, int cellX, int cellY, int direction, int type,
    String s) {
    Fighter fighter = new Fighter();
    int animP1[] = {
      17, 18
    };
    int animP2[] = {
      54, 55
    };
    // The shared hit and block frame tables are loaded only for fighter slots.
    if (isValidSlot(slot)) {
      loadFrameTable(animP1);
      loadFrameTable(animP2);
    }
    fighter.slotId = (byte) slot;
    fighter.type = type > 0 ? type : 1;
    switch (slot) {
    default:
      fighter.width = (int) boundMargin;
      fighter.height = (int) defaultHeight;
      break;

    case 0: // '\0'
      fighter.name = "玩家";
      fighter.maxHealth = (int) 2048;
      fighter.health = (int) 2048;
      fighter.attackLevel = (int) 1;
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
      // An unrecognised playerNameStr leaves the static characterCode at its previous value.
      if (playerNameStr.compareTo("kyo") == 0) {
        characterCode = 1;
        fighter.width = (int) 32;
        fighter.height = (int) 64;
        fighter.frameIds = new int[] {
          64, 65, 148, 66
        };
        int animP3[] = {
          153, 154
        };
        loadFrameTable(animP3);
        fighter.setSpecialAnimation(animP3, getAnimation(animP3));
      } else if (playerNameStr.compareTo("terry") == 0) {
        characterCode = 2;
        fighter.width = (int) 32;
        fighter.height = (int) 64;
        fighter.frameIds = new int[] {
          50, 51, 148, 53
        };
        int animP3X[] = {
          140, 141
        };
        loadFrameTable(animP3X);
        fighter.setSpecialAnimation(animP3X, getAnimation(animP3X));
      } else if (playerNameStr.compareTo("athean") == 0) {
        characterCode = 3;
        fighter.width = (int) 32;
        fighter.height = (int) 64;
        fighter.frameIds = new int[] {
          70, 71, 148, 72
        };
      } else if (playerNameStr.compareTo("kim") == 0) {
        characterCode = 4;
        fighter.width = (int) 52;
        fighter.height = (int) 64;
        fighter.frameIds = new int[] {
          67, 68, 148, 69
        };
      } else if (playerNameStr.compareTo("leona") == 0) {
        characterCode = 5;
        fighter.width = (int) 38;
        fighter.height = (int) 70;
        fighter.frameIds = new int[] {
          73, 74, 148, 75
        };
      } else if (playerNameStr.compareTo("ryo") == 0) {
        characterCode = 6;
        fighter.width = (int) 40;
        fighter.height = (int) 72;
        fighter.frameIds = new int[] {
          60, 61, 148, 62
        };
        int animP3X1[] = {
          151, 152
        };
        loadFrameTable(animP3X1);
        fighter.setSpecialAnimation(animP3X1, getAnimation(animP3X1));
      } else if (playerNameStr.compareTo("iori") == 0) {
        characterCode = 7;
        fighter.width = (int) 56;
        fighter.height = (int) 74;
        fighter.frameIds = new int[] {
          57, 58, 148, 59
        };
        int animP3X2[] = {
          149, 150
        };
        loadFrameTable(animP3X2);
        fighter.setSpecialAnimation(animP3X2, getAnimation(animP3X2));
      } else if (playerNameStr.compareTo("gis") == 0) {
        characterCode = 8;
        fighter.width = (int) 60;
        fighter.height = (int) 70;
        fighter.frameIds = new int[] {
          76, 77, 148, 78
        };
      }
      fighter.charCode = (byte) characterCode;
      fighter.setHitAnimation(animP1, getAnimation(animP1));
      fighter.setBlockAnimation(animP2, getAnimation(animP2));
      // characterCode indexes binaryAnimNames, so one of the name branches above must have set it.
      imageNames[4] = new StringBuffer().append("u_s_").append(binaryAnimNames[characterCode]).append(".png").toString();
      break;

    case 1: // '\001'
      fighter.maxHealth = (int) 2048;
      fighter.health = (int) 2048;
      fighter.frameIds = new int[] {
        64, 65, 148, 66
      };
      int animP4[] = {
        153, 154
      };
      loadFrameTable(animP4);
      fighter.setSpecialAnimation(animP4, getAnimation(animP4));
      // When the opponent is the same character as the player, the first frame id is swapped for
      // another.
      if (playerNameStr.compareTo(enemyNameStr) == 0)
      fighter.frameIds[0] = (int) 82;
      fighter.setHitAnimation(animP1, getAnimation(animP1));
      fighter.width = (int) 32;
      fighter.height = (int) 64;
      fighter.charCode = (byte) slot;
      break;

    case 2: // '\002'
      fighter.maxHealth = (int) 2048;
      fighter.health = (int) 2048;
      fighter.frameIds = new int[] {
        50, 51, 148, 53
      };
      if (playerNameStr.compareTo(enemyNameStr) == 0)
      fighter.frameIds[0] = (int) 56;
      fighter.width = (int) 32;
      fighter.height = (int) 64;
      int animP5[] = {
        140, 141
      };
      loadFrameTable(animP5);
      fighter.setSpecialAnimation(animP5, getAnimation(animP5));
      fighter.charCode = (byte) slot;
      break;

    case 3: // '\003'
      fighter.maxHealth = (int) 2048;
      fighter.health = (int) 2048;
      fighter.frameIds = new int[] {
        70, 71, 148, 72
      };
      if (playerNameStr.compareTo(enemyNameStr) == 0)
      fighter.frameIds[0] = (int) 84;
      fighter.setHitAnimation(animP1, getAnimation(animP1));
      fighter.width = (int) 32;
      fighter.height = (int) 64;
      fighter.charCode = (byte) slot;
      break;

    case 4: // '\004'
      fighter.maxHealth = (int) 2048;
      fighter.health = (int) 2048;
      fighter.frameIds = new int[] {
        67, 68, 148, 69
      };
      if (playerNameStr.compareTo(enemyNameStr) == 0)
      fighter.frameIds[0] = (int) 83;
      fighter.setHitAnimation(animP1, getAnimation(animP1));
      fighter.width = (int) 52;
      fighter.height = (int) 64;
      fighter.charCode = (byte) slot;
      break;

    case 5: // '\005'
      fighter.maxHealth = (int) 2048;
      fighter.health = (int) 2048;
      fighter.frameIds = new int[] {
        73, 74, 148, 75
      };
      if (playerNameStr.compareTo(enemyNameStr) == 0)
      fighter.frameIds[0] = (int) 85;
      fighter.setHitAnimation(animP1, getAnimation(animP1));
      fighter.width = (int) 38;
      fighter.height = (int) 70;
      fighter.charCode = (byte) slot;
      break;

    case 6: // '\006'
      fighter.width = (int) 40;
      fighter.height = (int) 72;
      fighter.maxHealth = (int) 2048;
      fighter.health = (int) 2048;
      fighter.charCode = (byte) slot;
      fighter.frameIds = new int[] {
        60, 61, 148, 62
      };
      int animP6[] = {
        151, 152
      };
      loadFrameTable(animP6);
      fighter.setSpecialAnimation(animP6, getAnimation(animP6));
      if (playerNameStr.compareTo(enemyNameStr) == 0)
      fighter.frameIds[0] = (int) 81;
      fighter.setHitAnimation(animP1, getAnimation(animP1));
      break;

    case 7: // '\007'
      fighter.maxHealth = (int) 2048;
      fighter.health = (int) 2048;
      fighter.frameIds = new int[] {
        57, 58, 148, 59
      };
      int animP7[] = {
        149, 150
      };
      loadFrameTable(animP7);
      fighter.setSpecialAnimation(animP7, getAnimation(animP7));
      if (playerNameStr.compareTo(enemyNameStr) == 0)
      fighter.frameIds[0] = (int) 80;
      fighter.setHitAnimation(animP1, getAnimation(animP1));
      fighter.width = (int) 56;
      fighter.height = (int) 74;
      fighter.charCode = (byte) slot;
      break;

    case 8: // '\b'
      fighter.maxHealth = (int) 2048;
      fighter.health = (int) 2048;
      fighter.frameIds = new int[] {
        76, 77, 148, 78
      };
      if (playerNameStr.compareTo(enemyNameStr) == 0)
      fighter.frameIds[0] = (int) 86;
      fighter.setHitAnimation(animP1, getAnimation(animP1));
      fighter.width = (int) 60;
      fighter.height = (int) 70;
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
    if (slot != 0 && isValidSlot(fighter.slotId)) {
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
      fighter.setHitAnimation(animP1, getAnimation(animP1));
      fighter.setBlockAnimation(animP2, getAnimation(animP2));
      // Scene 29 raises this opponent to defense 3 and attack 127.
      if (lastSceneId == 29) {
        fighter.defenseLevel = 3;
        fighter.attackLevel = 127;
      }
    }
    loadFrameTable(fighter.frameIds);
    fighter.animation = getAnimation(fighter.frameIds);
    // listId is the creation counter, which rises for every fighter created, items included.
    fighter.listId = currentPlayerIndex;
    applyFrameOffset(fighter, cellX, cellY);
    new StringBuffer().append("cellx + ").append(cellX).toString();
    fighter.setDirection(direction);
    fighter.name = s;
    // enemyCount counts opponents only.
    if (isValidSlot(fighter.slotId) && fighter.slotId != 0)
    enemyCount++;
    spriteList.add(fighter);
    new StringBuffer().append("add ").append(slot).append(" listID= ").append(fighter.listId).toString();
    new StringBuffer().append("name = ").append(s).toString();
    currentPlayerIndex++;
    return null;
  }

}
