import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Main game canvas: key handling, the character select screen and the mode select screen.
public final class GameCanvas extends FullCanvas implements Runnable {

	private boolean paused;
	private boolean paused2;
	private static int cellPad = 24;

	private RecordStore recordStore;
	private InputController rightMenu;
	private InputController menuState;
	private InputController bottomMenu;
	private int frameCounter2;

	private String stageName;
	private boolean hasSave;
	private Image logoImage;
	private int comboCount;
	private boolean fullVersion;
	private byte difficulty;
	private int cameraY2;
	private int animFrame3;
	private Image[] bgImages;
	private Image background;
	private Image modeImageB;
	private Image modeIntroImage;
	private Image highlightLeft;
	private Image highlightRight;
	private Image[] frameImages;
	private Image[][] tileImages;
	private static byte dialogKind;
	private String playerNameStr;
	private String enemyNameStr;
	private static byte difficulty2;
	private int selectedIndex;
	private int hitPauseFrames;
	private int lastKey;
	private boolean defeated;
	private int comboTimer;
	private static int gameState;
	private static int returnState2;
	private static int dialogState;
	private Fighter player;
	public boolean exitRequested;
	private byte attackTick;
	private int firstPick;
	private int pageIndex;
	private int linesPerPage;
	private ObjectList fighterList;
	private boolean browsing;
	private static byte[] stageOrder;
	private static byte enemyId;
	private boolean kyoLocked;
	private boolean kimLocked;
	private boolean leonaLocked;
	private boolean hintShown;
	private boolean bgmOn;
	private boolean effectsOn;
	private byte challengeIndex2;
	private String saveFileName;
	private boolean downLatched;
	private boolean confirmLatched;
	private boolean attackPressed;
	private int animFrame;
	private int frameCounter;
	private static String[] binaryAnimNames;
	private static String[] imageNames;
	private static Object[] imageCache2;
	private boolean flashActive;
	private boolean debugMode;
	private boolean cheatEnabled;

	public final void keyPressed(int keyCode) {
		if (this.defeated || this.flashActive) return;

		// Negative key codes are folded to positive so they can match the cases below.
		int firstKey = Math.abs(keyCode);
		// Until it is copied into lastKey, hitPauseFrames holds the normalised key value rather
		// than a frame count.
		this.hitPauseFrames = firstKey;
		try {
			// getGameAction throws IllegalArgumentException for a code that is not a valid key.
			// The catch keeps the raw value in that case.
			switch (this.getGameAction(keyCode)) {
			case UP:
				this.hitPauseFrames = 1;
				attackPressed = true;
				break;
			case LEFT:
				this.hitPauseFrames = 3;
				debugMode = true;
				downLatched = true;
				break;
			case RIGHT:
				this.hitPauseFrames = 4;
				cheatEnabled = true;
				confirmLatched = true;
				break;
			case DOWN:
				this.hitPauseFrames = 2;
				break;
			}
		} catch (Exception _ex) {
		}

		// Key codes 20 to 22 act as codes 5 to 7
		switch (this.hitPauseFrames) {
		case 5:
		case 20:
			this.hitPauseFrames = 5;
			break;
		case 6:
		case 21:
			this.hitPauseFrames = 6;
			break;
		case 7:
		case 22:
			this.hitPauseFrames = 7;
			break;
		}

		if (this.defeated || this.exitRequested) {
			this.hitPauseFrames = 0;
			return;
		}

		// Digit keys are matched on the raw code after the game-action mapping. They override that
		// mapping and set the same held flags as the matching direction.
		switch (firstKey) {
		case KEY_NUM2:
			this.hitPauseFrames = KEY_NUM2;
			attackPressed = true;
			break;
		case KEY_NUM4:
			this.hitPauseFrames = KEY_NUM4;
			debugMode = true;
			downLatched = true;
			break;
		case KEY_NUM6:
			this.hitPauseFrames = KEY_NUM6;
			cheatEnabled = true;
			confirmLatched = true;
			break;
		case KEY_NUM8:
			this.hitPauseFrames = KEY_NUM8;
			break;
		}

		this.lastKey = this.hitPauseFrames;

		// Only state 3 takes gameplay input. In state 29, key 7 raises event 9 and records the
		// current state in dialogState.
		if (gameState != 3) {
			if (gameState == 29 && isEqual(this.lastKey, 7)) {
				triggerEvent(9);
				dialogState = 29;
			}
			return;
		}

		// A second press of the same key moves it from firstPick to comboTimer
		int key = this.hitPauseFrames;
		// Double-tap detection. The first press is stored in firstPick. A second press of the same
		// key while comboTimer is 0 moves it into comboTimer. keyReleased clears comboTimer, so
		// the double-tap only lasts while the second press is held.
		if (this.firstPick == 0) {
			this.firstPick = key;
			this.attackTick = 0;
		} else if ((this.comboTimer == 0) & (this.firstPick == key)) {
			this.firstPick = 0;
			this.comboTimer = key;
		} else if ((this.comboTimer != 0) & (this.firstPick != 0) & (this.firstPick != this.comboTimer)) {
			this.resetAttack();
		}

		if (browsing) {
			// Pages hold linesPerPage entries, so the page count is the size divided by it,
			// rounded up. For example, 7 entries at 3 per page give 3 pages. Key 5 or 6 moves to
			// the next page, and on the last page it closes the list. linesPerPage must not be 0
			// here.
			if (fighterList != null && (lastKey == KEY_NUM5 || lastKey == 5 || lastKey == 6)) {
				int remainder = this.fighterList.size() % this.linesPerPage;
				if (this.pageIndex + 1 < (remainder == 0 ? 0 : 1) + this.fighterList.size() / this.linesPerPage) {
					this.pageIndex++;
					this.refreshMenu();
				} else {
					this.refreshMenu();
					this.fighterList = null;
					browsing = false;
					this.removeWaitEvents();
				}
			}
			return;
		}

		if (isEqual(this.lastKey, 6)) {
			this.triggerEvent(10);
			return;
		}
		// When difficulty is 0 and a save exists, key 7 does nothing in play.
		if (isEqual(this.lastKey, 7)) {
			if (difficulty != 0 || !hasSave) {
				this.triggerEvent(9);
				dialogState = 3;
				return;
			}
		} else {
			// No move starts until the player is in action 0 and not busy.
			if (this.player.action != 0 || this.player.busy) {
				return;
			}
			// Up with left held becomes KEY_NUM1 and up with right held becomes KEY_NUM3, so both
			// feed the one-key jumps below. Left wins if both are held.
			if ((lastKey != 1 && lastKey != KEY_NUM2) || !debugMode) {
				if ((lastKey == 1 || lastKey == KEY_NUM2) && cheatEnabled) {
					lastKey = KEY_NUM3;
				}
			} else {
				lastKey = KEY_NUM1;
			}

			// A double tap on left (3) or right (4) picks state 2 or 8 by facing. For example,
			// left gives 2 when facing is 1 and 8 when facing is 2, so the result depends on
			// direction relative to facing.
			if ((comboTimer == 3 || comboTimer == KEY_NUM4) && this.player.action != 2) {
				if (this.player.getFacing() == 1) {
					this.changeUnitState(this.player, null, (short) 2);
				} else if (this.player.getFacing() == 2) {
					this.changeUnitState(this.player, null, (short) 8);
				}
			} else if ((comboTimer == 4 || comboTimer == KEY_NUM6) && this.player.action != 2) {
				if (this.player.getFacing() == 1) {
					this.changeUnitState(this.player, null, (short) 8);
				} else if (this.player.getFacing() == 2) {
					this.changeUnitState(this.player, null, (short) 2);
				}
			} else if (lastKey == KEY_NUM1 && (byte) (this.player.action >> 8) != 1) {
				this.player.jumpDirection = 1;
				this.changeUnitState(this.player, null, (short) 0x0100);
			} else if (lastKey == KEY_NUM3 && (byte) (this.player.action >> 8) != 1) {
				this.player.jumpDirection = 2;
				this.changeUnitState(this.player, null, (short) 0x0100);
			} else if (debugMode) {
				if (this.player.getFacing() == 1) {
					this.changeUnitState(this.player, null, (short) 1);
				} else if (this.player.getFacing() == 2) {
					if (isHostile(this.player.opponent) && isIdle(this.player)) {
						this.changeUnitState(this.player, null, (short) 0x0E00);
					} else {
						this.changeUnitState(this.player, null, (short) 3);
					}
				}
			} else if (cheatEnabled) {
				if (this.player.getFacing() == 1) {
					if (isHostile(this.player.opponent) && isIdle(this.player)) {
						this.changeUnitState(this.player, null, (short) 0x0E00);
					} else {
						this.changeUnitState(this.player, null, (short) 3);
					}
				} else if (this.player.getFacing() == 2) {
					this.changeUnitState(this.player, null, (short) 1);
				}
			} else if (lastKey == KEY_NUM0) {
				this.performAction(this.player, this.findEnemyIndex((byte) 0));
			} else if (lastKey == KEY_NUM7) {
				this.performAction(this.player, this.findEnemyIndex((byte) 7));
			} else if (lastKey == KEY_NUM8) {
				this.performAction(this.player, this.findEnemyIndex((byte) 8));
			} else if (lastKey == KEY_NUM9) {
				this.performAction(this.player, this.findEnemyIndex((byte) 9));
			} else if ((lastKey == 1 || lastKey == KEY_NUM2) && (byte) (this.player.action >> 8) != 1) {
				this.player.jumpDirection = 4;
				this.changeUnitState(this.player, null, (short) 0x0100);
			} else if ((lastKey == KEY_NUM5 || lastKey == 5) && (byte) (this.player.action >> 8) != 2) {
				// 517 is 0x0205 and 512 is 0x0200, both in group 2. The 0x0205 variant needs power
				// of at least 2.
				if (this.player.power >= 2) {
					this.changeUnitState(this.player, null, (short) 517);
				} else {
					this.changeUnitState(this.player, null, (short) 512);
				}
			}
		}
	}

	public final void keyReleased(int keyCode) {
		if (this.comboTimer != 0) {
			this.resetAttack();
		}

		try {
			switch (this.getGameAction(keyCode)) {
			case UP:
			case KEY_NUM2:
				attackPressed = false;
				break;
			case LEFT:
			case KEY_NUM4:
				debugMode = false;
				downLatched = false;
				break;
			case RIGHT:
			case KEY_NUM6:
				cheatEnabled = false;
				confirmLatched = false;
				break;
			}
		} catch (Exception _ex) {
		}

		// Releasing a key returns the player to action 0 from the held-direction states.
		if (gameState == 3 && (this.player.action == 1 || this.player.action == 2
				|| this.player.action == 3 || this.player.action == 3 || this.player.action == 0x0E00)) {
			this.changeUnitState(this.player, null, (short) 0);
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
			// Anchor 17 is HCENTER|TOP. At 313 and 314, 20 is TOP|LEFT and 24 is TOP|RIGHT.
			graphics.drawImage(this.getImage(147), 88, 22, 17);
		} else {
			graphics.drawImage(this.getImage(146), 88, 22, 17);
		}
		graphics.setColor(0xFFFFFF);
		graphics.drawString("<<", 4, 84, 20);
		graphics.drawString(">>", 172, 84, 24);
		graphics.setClip(0, 0, 176, 208);
		graphics.drawImage(bgImages[selectedIndex], 88, 84, 17);
		drawSlotImage(graphics, 3, getImage(1), 208);

		this.handleKeyInput(this.lastKey, 7, 1);
		if (isSelectKey(this.lastKey)) {

			returnState2 = gameState;
			// Map the shown slot to the character index
			switch (selectedIndex) {
			case 0:
				selectedIndex = 1;
				break;
			case 1:
				selectedIndex = 0;
				break;
			case 2:
				selectedIndex = 4;
				break;
			case 3:
				selectedIndex = 5;
				break;
			case 4:
				selectedIndex = 3;
				break;
			case 5:
				selectedIndex = 6;
				break;
			case 6:
				selectedIndex = 7;
				break;
			case 7:
				selectedIndex = 2;
				break;
			}
			if (mode == 0) {

				switch (selectedIndex) {
				case 0:
					playerNameStr = "kyo";
					if (gameState == 25) {
						enemyId = 4;
						enemyNameStr = "kim";
						// Each stage order has seven entries, and its first entry is the enemyId
						// set just above. The save name becomes, for example, "s_kyo.txt".
						stageOrder = new byte[7];
						stageOrder = new byte[]{4, 6, 3, 2, 5, 7, 8};
						saveFileName = new StringBuffer().append("s_").append(playerNameStr).append(".txt").toString();
					}
					break;
				case 1:
					playerNameStr = "terry";
					if (gameState == 25) {
						enemyId = 3;
						enemyNameStr = "athean";
						stageOrder = new byte[7];
						stageOrder = new byte[]{3, 6, 1, 7, 4, 5, 8};
						saveFileName = new StringBuffer().append("s_").append(playerNameStr).append(".txt").toString();
					}
					break;
				case 2:
					// This is the locked-slot path. frameCounter2 records the character. Without
					// the full version it leaves for state 37. Otherwise it reaches the shared
					// code below without setting a name.
					if (!kyoLocked && rightMenu.isActive()) {
						selectedIndex = 0;
						frameCounter2 = 2;
						if (!fullVersion && rightMenu.isActive()) {
							this.setScreenState(37, false);
							return;
						}
						break;
					}
					playerNameStr = "athean";
					if (gameState == 25) {
						enemyId = 6;
						enemyNameStr = "ryo";
						stageOrder = new byte[7];
						stageOrder = new byte[]{6, 1, 7, 4, 2, 5, 8};
						saveFileName = new StringBuffer().append("s_").append(playerNameStr).append(".txt").toString();
					}
					break;
				case 3:
					if (!kimLocked && rightMenu.isActive()) {
						selectedIndex = 0;
						frameCounter2 = 3;
						if (!fullVersion && rightMenu.isActive()) {
							this.setScreenState(37, false);
							return;
						}
						break;
					}
					playerNameStr = "kim";
					if (gameState == 25) {
						enemyId = 7;
						enemyNameStr = "iori";
						stageOrder = new byte[7];
						stageOrder = new byte[]{7, 2, 3, 6, 5, 1, 8};
						saveFileName = new StringBuffer().append("s_").append(playerNameStr).append(".txt").toString();
					}
					break;
				case 4:
					if (!leonaLocked && rightMenu.isActive()) {
						frameCounter2 = 4;
						if (!fullVersion && rightMenu.isActive()) {
							this.setScreenState(37, false);
							return;
						}
						break;
					}
					playerNameStr = "leona";
					if (gameState == 25) {
						enemyId = 4;
						enemyNameStr = "kim";
						stageOrder = new byte[7];
						stageOrder = new byte[]{4, 7, 2, 1, 6, 3, 8};
						saveFileName = new StringBuffer().append("s_").append(playerNameStr).append(".txt").toString();
					}
					break;
				case 5:
					if (!hintShown && rightMenu.isActive()) {
						frameCounter2 = 5;
						if (!fullVersion && rightMenu.isActive()) {
							this.setScreenState(37, false);
							return;
						}
						break;
					}
					playerNameStr = "ryo";
					if (gameState == 25) {
						enemyId = 1;
						enemyNameStr = "kyo";
						stageOrder = new byte[7];
						stageOrder = new byte[]{1, 7, 4, 3, 2, 5, 8};
						saveFileName = new StringBuffer().append("s_").append(playerNameStr).append(".txt").toString();
					}
					break;
				case 6:
					if (!bgmOn && rightMenu.isActive()) {
						frameCounter2 = 6;
						if (!fullVersion && rightMenu.isActive()) {
							this.setScreenState(37, false);
							return;
						}
						break;
					}
					playerNameStr = "iori";
					if (gameState == 25) {
						enemyId = 3;
						enemyNameStr = "athean";
						stageOrder = new byte[7];
						stageOrder = new byte[]{3, 6, 1, 4, 5, 2, 8};
						saveFileName = new StringBuffer().append("s_").append(playerNameStr).append(".txt").toString();
					}
					break;
				case 7:
					if (!effectsOn && rightMenu.isActive()) {
						frameCounter2 = 7;
						if (!fullVersion && rightMenu.isActive()) {
							this.setScreenState(37, false);
							return;
						}
						break;
					}
					playerNameStr = "gis";
					if (gameState == 25) {
						enemyId = 6;
						enemyNameStr = "ryo";
						stageOrder = new byte[7];
						stageOrder = new byte[]{6, 4, 7, 1, 3, 2, 5};
						saveFileName = new StringBuffer().append("s_").append(playerNameStr).append(".txt").toString();
					}
					break;
				}
				// Any state other than 25 is switched to 24 before the checks below.
				if (gameState != 25) {
					this.setScreenState(24, true);
				}
				if (gameState == 25) {
					// Drops the slot pictures before the next screen loads its own.
					if (bgImages != null) {
						bgImages = null;
					}
					this.setVariable("enemyID", String.valueOf(enemyId));
					dialogKind = 0;
					this.setScreenState(44, false);
					return;
				}
				if (gameState != 24) {
					return;
				}

				// enemyId is the character index plus 1. For example, index 4 gives enemyId 5 and
				// picture "u_h_" plus binaryAnimNames[5] plus ".png". binaryAnimNames needs at
				// least 9 entries.
				enemyId = (byte) (selectedIndex + 1);
				this.setVariable("enemyID", String.valueOf(enemyId));
				imageNames[5] = new StringBuffer().append("u_h_").append(binaryAnimNames[selectedIndex + 1]).append(".png").toString();
				// Dialog kind 3 is used only at difficulty 0 with a save present. Otherwise kind 1
				// is used.
				if (difficulty == 0 && hasSave) {

					dialogKind = 3;
				} else {
					dialogKind = 1;
				}
				this.setScreenState(44, false);
			} else if (mode == 1) {

				switch (selectedIndex) {
				case 0:
					enemyNameStr = "kyo";
					break;
				case 1:
					enemyNameStr = "terry";
					break;
				case 2:
					if (!kyoLocked && rightMenu.isActive()) {
						selectedIndex = 0;
						frameCounter2 = 2;
						if (!fullVersion && rightMenu.isActive()) {
							this.setScreenState(37, false);
							return;
						}
						break;
					}
					enemyNameStr = "athean";
					break;
				case 3:
					if (!kimLocked && rightMenu.isActive()) {
						selectedIndex = 0;
						frameCounter2 = 3;
						if (!fullVersion && rightMenu.isActive()) {
							this.setScreenState(37, false);
							return;
						}
						break;
					}
					enemyNameStr = "kim";
					break;
				case 4:
					if (!leonaLocked && rightMenu.isActive()) {
						frameCounter2 = 4;
						if (!fullVersion && rightMenu.isActive()) {
							this.setScreenState(37, false);
							return;
						}
						break;
					}
					enemyNameStr = "leona";
					break;
				case 5:
					if (!hintShown && rightMenu.isActive()) {
						frameCounter2 = 5;
						if (!fullVersion && rightMenu.isActive()) {
							this.setScreenState(37, false);
							return;
						}
						break;
					}
					enemyNameStr = "ryo";
					break;
				case 6:
					if (!bgmOn && rightMenu.isActive()) {
						frameCounter2 = 6;
						if (!fullVersion && rightMenu.isActive()) {
							this.setScreenState(37, false);
							return;
						}
						break;
					}
					enemyNameStr = "iori";
					break;
				case 7:
					if (!effectsOn && rightMenu.isActive()) {
						frameCounter2 = 7;
						if (!fullVersion && rightMenu.isActive()) {
							this.setScreenState(37, false);
							return;
						}
						break;
					}
					enemyNameStr = "gis";
					break;
				}
				if (bgImages != null) {
					bgImages = null;
				}
				// In state 25 the enemyId set earlier is kept. Only enemyNameStr changes in this
				// mode.
				if (gameState == 25) {
					this.setVariable("enemyID", String.valueOf(enemyId));
					dialogKind = 0;
					this.setScreenState(44, false);
					return;
				}
				if (gameState != 24) {
					return;
				}

				enemyId = (byte) (selectedIndex + 1);
				this.setVariable("enemyID", String.valueOf(enemyId));
				imageNames[5] = new StringBuffer().append("u_h_").append(binaryAnimNames[selectedIndex + 1]).append(".png").toString();
				if (difficulty == 0 && hasSave) {

					dialogKind = 3;
				} else {
					dialogKind = 1;
				}
				this.setScreenState(44, false);
			}
			return;
		} else if (isEqual(this.lastKey, 7)) {

			this.setScreenState(34, false);
			return;
		}
	}

	private void drawVersusScreen(Graphics graphics) {

		clearScreen(graphics, 0);
		graphics.drawImage(this.modeIntroImage, 88, 12, 17);
		this.cameraY2 = 40;
		// The two options are stacked. Each row is the highlight height minus 30 below the last.
		// For example, a height of 50 puts the rows at y 40 and 60.
		this.animFrame3 = this.highlightLeft.getHeight() - 30;
		++this.frameCounter;
		// animFrame advances every second frame. The selected option sits at x 68, 67 or 66 as
		// animFrame % 3 cycles.
		if (this.frameCounter % 2 == 0) {
			++this.animFrame;
		}

		for (int i = 0; i < 2; ++i) {

			if (selectedIndex == i) {

				if (i == 0) {
					graphics.drawImage(this.highlightLeft, 68 - this.animFrame % 3, this.cameraY2, 17);
				} else {
					graphics.drawImage(this.highlightRight, 68 - this.animFrame % 3, this.cameraY2, 17);
				}
			} else if (i == 0) {
				graphics.drawImage(this.background, 88, this.cameraY2, 17);
			} else {
				graphics.drawImage(this.modeImageB, 88, this.cameraY2, 17);
			}
			this.cameraY2 += this.animFrame3;
		}

		this.handleKeyInput(this.lastKey, 1, 1);
		if (isSelectKey(this.lastKey)) {

			// These pictures are released once a choice is made. This screen cannot be drawn again
			// without reloading them.
			this.background = null;
			this.highlightLeft = null;
			this.modeImageB = null;
			this.highlightRight = null;
			this.modeIntroImage = null;
			switch (selectedIndex) {
			case 0:
				paused2 = false;
				break;
			case 1:
				paused2 = true;
				break;
			}
			// Dialog kind 0 restarts at challenge index 0 before play begins in state 3.
			if (dialogKind == 0) {

				challengeIndex2 = 0;
			}
			this.setScreenState(3, false);
		}

		drawSlotImage(graphics, 4, this.getImage(1), 208);
	}
}
