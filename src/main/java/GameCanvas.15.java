import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
  private boolean active;
  private static int panelY = 117;
  private static int rowHeight = 24;
  private static int panelWidth = 100;
  private RecordStore recordStore;
  private InputController inputController;
  private InputController inputController2;
  private InputController inputController3;
  private String message;
  private int frameCounter;
  private int tickCounter;
  private Image backgroundImage;
  private Image logoImage;
  private Image panelImage;
  private Image[] icons;
  private Image[][] frames;
  private String statusText;
  private static byte selectedOption;
  private static int globalCounter;
  private int score;
  private static int gameState;
  private byte subState;
  private static long[] timestamps;
  private int enemies_defeated;
  private boolean flashActive;
  private byte difficulty3; // AI level passed to checkMode
  private boolean aiTriggered;

  // AI step for a computer-controlled fighter
  private void updateAi(Fighter unit06) {
    if (!unit06.playerControlled && gameState < 35) {
      Fighter player = unit06.opponent;
      if (!flashActive && unit06.health > 0 && gameState != 27) {
        if (!updateFacing(unit06, player)) {
          if (isIdle(player) && isBonusSprite(unit06)) {
            if (isFirstRound()) {
              handleDirection(unit06, unit06.facing() == 2 ? 9 : 10);
            } else if (isMidRound()) {
              changeUnitState(unit06, null, (short) 3584);
            }
          }
        }
        if (unit06.stateTimer != 0 && horizontalDistance(unit06, player) < 70 && checkMode(difficulty3)) {
          handleDirection(unit06, 11);
        }
        if (player.action == 257) {
          if (unit06.energy > 0) {
            if (checkMode(difficulty3)) {
              // Distance bands: under 70 gives 7, 70 to 89 gives 5, 90 to 119 gives 6, and 120 or
              // more does nothing.
              if (horizontalDistance(unit06, player) < 70) {
                handleDirection(unit06, 7);
              } else if (horizontalDistance(unit06, player) < 90) {
                handleDirection(unit06, 5);
              } else if (horizontalDistance(unit06, player) < 120) {
                handleDirection(unit06, 6);
              }
            }
          } else if (checkMode(difficulty3) && checkMode(difficulty3)) {
            if (player.stance == 4) {
              if (horizontalDistance(unit06, player) < 70) {
                handleDirection(unit06, 8);
              }
            } else if (player.stance == 1) {
              handleDirection(unit06, 9);
            } else if (player.stance == 1) {
              handleDirection(unit06, 10);
            }
          }
        }
        // Both calls have to pass, so this branch fires less often than a single check.
        if (checkMode(difficulty3) && checkMode(difficulty3)) {
          int unit = horizontalDistance(unit06, player);
          // Only for a gap strictly between 30 and 120, such as 31 to 119.
          if (unit > 30 && unit < 120 && !isHostile(player)) {
            handleDirection(unit06, unit06.facing() == 2 ? 10 : 9);
          }
        }
        // Both calls have to pass, so this branch fires less often than a single check.
        if (checkMode(difficulty3) && checkMode(difficulty3)) {
          int unit = horizontalDistance(unit06, player);
          if (unit < 70 && unit06.stateTimer == 0 && !isHostile(player)) {
            byte attackType = (byte) (player.action >> 8); // high byte: action category
            if (attackType != 3) {
              applyAction(unit06, 1);
            }
          }
        }
        // Facing is updated again after this tick's moves.
        updateFacing(unit06, player);
        // modeTicks counts calls since the last setMode. The timeouts below (over 20 or 30) rely
        // on it to force mode 4.
        unit06.aiTicks++;
        unit06.modeTicks++;
        // strategy 1 when clearly behind in health, otherwise 0
        if (Math.abs(unit06.health - player.health) >= 10 && unit06.health <= player.health) {
          if (unit06.health < player.health) {
            // aiMode is reset only when switching into strategy 1. A fighter already in strategy 1
            // keeps its current mode.
            if (unit06.strategy != 1) {
              unit06.aiMode = 0;
            }
            unit06.strategy = 1;
          }
        } else {
          // Picks an opening mode on entering strategy 0, or when aiMode is still 0. For example,
          // enemies_defeated 4 gives 4 % 3 = 1, so mode 6. A negative count leaves all three tests
          // false.
          if (unit06.strategy != 0 || unit06.aiMode == 0) {
            if (enemies_defeated % 3 == 0) {
              setMode(unit06, 9);
            } else if (enemies_defeated % 3 == 1) {
              setMode(unit06, 6);
            } else if (enemies_defeated % 3 == 2) {
              setMode(unit06, 7);
            }
          }
          unit06.strategy = 0;
        }
      }
      // This block also runs while flashActive is set. Only the strategy logic under case 0 is
      // held back by it.
      if (unit06.health > 0 && gameState != 27) {
        switch (unit06.action) {
          default:
            break;
          case 0:
            if (!flashActive) {
              if (isFirstRound() && isFirstRound()) {
                handleDirection(unit06, 4);
              }
              if (unit06.strategy == 1) {
                switch (unit06.aiMode) {
                  case 0:
                    horizontalDistance(unit06, player);
                    handleDirection(unit06, unit06.facing() == 1 ? 1 : 0);
                    unit06.stepCount++;
                    if (unit06.stepCount > 1) {
                      setMode(unit06, 1);
                    }
                    if (unit06.modeTicks > 20) {
                      setMode(unit06, 4);
                      unit06.modeTicks = 0;
                    }
                    break;
                  case 1:
                    if (stepForward(unit06, player)) {
                      unit06.stepCount++;
                    }
                    if (unit06.stepCount > 1 || reachedOpponent(unit06, player)) {
                      setMode(unit06, 3);
                    }
                    if (unit06.modeTicks > 20) {
                      setMode(unit06, 4);
                      unit06.modeTicks = 0;
                    }
                    break;
                  case 2:
                    if (stepBack(unit06, player)) {
                      unit06.stepCount++;
                    }
                    if (unit06.stepCount > 1 || reachedOpponent(unit06, player)) {
                      setMode(unit06, 0);
                    }
                    if (unit06.modeTicks > 30) {
                      setMode(unit06, 4);
                      unit06.modeTicks = 0;
                    }
                    break;
                  case 3:
                    unit06.stepCount++;
                    if (unit06.stepCount > 1) {
                      setMode(unit06, 2);
                    }
                    break;
                  case 4:
                    if (stepBack(unit06, player)) {
                      setMode(unit06, 2);
                      break;
                    }
                    break;
                }
              } else if (unit06.strategy == 0) {
                switch (unit06.aiMode) {
                  case 5:
                    if (holdPosition(unit06)) {
                      aiTriggered = false;
                      unit06.stepCount++;
                    }
                    if (unit06.stepCount > randomRange(0, 0, 1)) {
                      setMode(unit06, 10);
                    }
                    break;
                  case 6:
                    if (stepForward(unit06, player)) {
                      unit06.stepCount++;
                    }
                    boolean reached = reachedOpponent(unit06, player);
                    if (unit06.stepCount > 0 || !reached) {
                      setMode(unit06, 8);
                      break;
                    }
                    break;
                  case 7:
                    if (stepBack(unit06, player)) {
                      unit06.stepCount++;
                    }
                    if (unit06.stepCount > 1 || !reachedOpponent(unit06, player)) {
                      setMode(unit06, 5);
                    }
                    break;
                  case 8:
                    unit06.stepCount++;
                    if (unit06.stepCount > randomRange(0, 8, 30) || !reachedOpponent(unit06, player)) {
                      setMode(unit06, 7);
                    }
                    break;
                  case 9:
                    if (!holdPosition(unit06)) {
                      unit06.stepCount++;
                    }
                    if (unit06.stepCount > 1) {
                      setMode(unit06, 6);
                    }
                    break;
                  case 10:
                    int range = horizontalDistance(unit06, player);
                    boolean flag = false;
                    if (range > 88) { // too far: turn around instead of counting a step
                      flag = true;
                      handleDirection(unit06, unit06.facing() == 1 ? 10 : 9);
                    }
                    if (!flag) {
                      unit06.stepCount++;
                    }
                    // Both this exit and the one in case 6 also fire when the opponent is not
                    // reached, even with no steps counted.
                    if (unit06.stepCount > 1 || !reachedOpponent(unit06, player)) {
                      setMode(unit06, 9);
                      break;
                    }
                    break;
                  case 11:
                    if (holdPosition(unit06)) {
                      setMode(unit06, 9);
                      break;
                    }
                    break;
                }
              }
            }
            break;
          case 1:
          case 2:
            // The hit is resolved only while animFrame is 0, which limits it to once per swing
            // start rather than every frame.
            if (unit06.animFrame == 0) {
              updateSpriteFrame(unit06, 2, unit06.facing(), false);
              resolveHit(unit06, unit06.opponent, (short) 1);
            }
            break;
        }
      }
      // Runs on every call for a computer fighter, even at zero health or in state 27.
      updateSpriteFrame2(unit06);
    }
  }

  /**
   * Every mode change zeroes stepCount and modeTicks, so each mode counts its steps and its
   * timeout from scratch.
   */
  private static void setMode(Fighter unit06, int mode) {
    unit06.stepCount = 0;
    unit06.aiMode = mode;
    unit06.modeTicks = 0;
  }

  // random decision whose odds depend on the AI level (0..2)
  private boolean checkMode(byte level) {
    if (level == 0) {
      return isFirstRound();
    }
    if (level == 1) {
      return randomRange(0, 1, 11) > 4;
    }
    if (level == 2) {
      return isMidRound();
    }
    // Any level outside 0 to 2 always refuses, so every checkMode-gated action is skipped.
    return false;
  }

  private void applyAction(Fighter unit06, int value) {
    // Actions whose high byte is 2 are left alone.
    if ((byte) (unit06.action >> 8) != 2) {
      // The frame is reset before the state change so the new animation starts from its first
      // frame.
      if (unit06.animFrame != 0) {
        unit06.animFrame = 0;
      }
      changeUnitState(unit06, null, (short) 517);
      updateSpriteFrame(unit06, 16, unit06.facing(), true);
    }
  }

  // reads a UTF-16 text resource (2-byte header skipped) with CR LF line endings
  private String[] readLines(String path, int value) {
    StringBuffer buffer = new StringBuffer();
    StringList lines = new StringList();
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
      closeStream(stream);
    }
    // Text after the last LF is kept as a final line. It has no CR to strip because none precedes
    // it.
    if (buffer.length() > 0) {
      lines.add(buffer.toString());
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  private static void drawMirrored(Graphics graphics, Image image, int x, int y, int anchor) {
    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
    directGraphics.drawImage(image, x, y, anchor, 8192); // 8192: horizontal flip
  }
}
