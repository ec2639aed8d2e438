import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

   private boolean paused;
   private boolean paused2;
   private static int baseOffset = 117;
   private static int cellPad = 24;
   private static int cellLimit = 100;
   private RecordStore recordStore;
   private int recordId = 0;
   private InputController leftMenu;
   private InputController rightMenu;
   private InputController menuState;
   private InputController bottomMenu;
   private String[] menuLabels;
   private int frameCounter2;
   private boolean battleOver;
   private String stageName;
   private String currentCharacter;
   private String statusText;
   private Image logoImage;
   private Image backImage;
   private int cursorX;
   private byte difficulty;
   private int cameraY2;
   private int animFrame3;
   private int tileSize;
   private Image[] digitImages;
   private Image[] bgImages;
   private int[] bonusTable;
   public static int gameState2 = 0;
   private String playerNameStr;
   private String enemyNameStr;
   private static Font textFont;
   private int hitPauseFrames;
   private int lastKey;
   private boolean defeated;
   private int comboTimer2;
   private static int gameState;
   public String lastMessage;
   private Fighter playerFighter;
   private ObjectList playerActor;
   public boolean isSoundEnabled;
   private Dialog dialogBox;
   public static int cameraX;
   public static int cameraY;
   private short[][] tileMap;
   private int dashX;
   private int dashY;
   private Fighter enemyFighter;
   private boolean cameraFollowing;
   private int cameraBaseX;
   private static int cameraBaseY;
   private boolean isStunned;
   private ObjectList spriteList;
   private static byte[] stageOrder;
   private static byte characterCode;
   private static byte enemyId;
   private short bonusPoints;
   private Image[] backgroundFrames;
   private boolean kyoLocked;
   private boolean kimLocked;
   private boolean leonaLocked;
   private boolean hintShown;
   private boolean bgmOn;
   private boolean effectsOn;
   private boolean bonusActive;
   private byte challengeIndex2;
   private byte[] keyBindings;
   private ObjectList actionQueue;
   public static int gameMode;
   private static int saveSlot;
   private static ObjectList mainScript;
   private static Hashtable imageCache;
   private static ObjectList triggerList;
   private int delayCounter;
   private boolean cutsceneActive;
   private boolean bonusActive2;
   private ObjectList triggers;
   private int triggerCount;
   private boolean levelCleared;
   private int enemiesDefeated;
   private int leftEnemies;
   private int rightEnemies;
   private int messageDuration;
   private String messageText;
   private static String[] binaryAnimNames;
   private boolean flashActive;
   private byte resetCount;
   private boolean[] triggered;
   private byte difficulty3;
   private boolean forceCamera;
   private int enemyLimit;
   private int minCellX;
   private int maxCellX;

   /**
    * Reads the saved settings from the last record of the "streetFighter" store. The layout is one
    * difficulty byte, seven booleans in field order, then one byte per key binding.
    */
   private void loadSaveData() {
      String name = "streetFighter";
      byte[] blank = new byte[4];

      for(int bytes = 0; bytes < blank.length; bytes++) {
         blank[bytes] = 0;
      }

      try {
         this.recordStore = RecordStore.openRecordStore(name, true);
         // The next record ID minus one is taken as the ID of the newest record.
         this.recordId = this.recordStore.getNextRecordID();
         if(this.recordId > 0) {
            --this.recordId;
         }

         if(this.recordStore.getNumRecords() == 0) {
            // An empty store gets a four-byte blank record, and the fields keep their current
            // values.
            this.recordId = this.recordStore.addRecord(blank, 0, blank.length);
         } else {
            byte[] record = this.recordStore.getRecord(this.recordId);
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            DataInputStream data = new DataInputStream(stream);
            this.difficulty = data.readByte();
            this.bonusActive = data.readBoolean();
            this.kyoLocked = data.readBoolean();
            this.kimLocked = data.readBoolean();
            this.leonaLocked = data.readBoolean();
            this.hintShown = data.readBoolean();
            this.bgmOn = data.readBoolean();
            this.effectsOn = data.readBoolean();

            for(byte i = 0; i < this.keyBindings.length; ++i) {
               this.keyBindings[i] = data.readByte();
            }

            data.close();
            stream.close();
         }

         this.recordStore.closeRecordStore();
      } catch (Exception e) {
         try {
            this.recordStore.closeRecordStore();
         } catch (Exception e1) {
            ;
         }

      }

   }

   private void unlockStage(int id) {
      // Each ID sets one flag. Only -1 changes difficulty, and it is the only ID that is not
      // saved. Unknown IDs set nothing but are still saved.
      switch(id) {
      case -1:
         this.difficulty = 1;
         break;
      case 2:
         this.kyoLocked = true;
         break;
      case 3:
         this.kimLocked = true;
         break;
      case 4:
         this.leonaLocked = true;
         break;
      case 5:
         this.hintShown = true;
         break;
      case 6:
         this.bgmOn = true;
         break;
      case 7:
         this.effectsOn = true;
      }

      if(id != -1) {
         this.saveGame();
      }

   }

   private void resetRound() {
      this.playerFighter.hp = this.playerFighter.maxHp;
      this.playerFighter.partner.hp = this.playerFighter.partner.maxHp;
      this.playerFighter.partner.comboCount = 0;
      this.playerFighter.comboCount = 0;
      this.playerFighter.partner.power = 0;
      this.playerFighter.power = 0;
      this.playerFighter.partner.powerStock = 0;
      this.playerFighter.powerStock = 0;
      this.playerFighter.partner.powerTimer = 0;
      this.playerFighter.powerTimer = 0;
      // Both fighters are first emptied. The leading fighter is then refilled to 3 stocks and 127
      // power, unless difficulty3 is non-zero and neither paused nor bonusActive is set.
      if(this.difficulty3 != 0 && !this.paused && !this.bonusActive) {
         this.playerFighter.powerStock = 0;
         this.playerFighter.power = 0;
      } else {
         this.playerFighter.powerStock = 3;
         this.playerFighter.power = 127;
      }

      applyFrameOffset(this.playerFighter, 7, 18);
      applyFrameOffset(this.playerFighter.partner, 14, 18);
      this.playerFighter.setSide(2);
      this.playerFighter.partner.setSide(1);
      cameraX = 92;
      changeUnitState(this.playerFighter, null, (short)0);
      changeUnitState(this.playerFighter.partner, null, (short)0);
      this.battleOver = false;
      this.flashActive = false;
      this.levelCleared = false;
      this.enemiesDefeated = 0;
      // The round timer is 99, or 200 when paused2 is set.
      if(!this.paused2) {
         this.comboTimer2 = 99;
      } else {
         this.comboTimer2 = 200;
      }

      ++this.resetCount;
   }

   private static byte mapStageIndex() {
      // Codes 1 and 2 share stage 2. Any other unlisted code gives -1, which callers treat as
      // "nothing to unlock".
      switch(characterCode) {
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
      this.playerNameStr = playerName;
      this.enemyNameStr = enemyName;
      byte id = 0;

      // The search starts at 1, so entry 0 can never match. An unmatched name leaves the ID at 0.
      for(byte i = 1; i < binaryAnimNames.length; ++i) {
         if(this.enemyNameStr.compareTo(binaryAnimNames[i]) == 0) {
            id = i;
            break;
         }
      }

      enemyId = id;
      // Mirrors the ID into the script variable "enemyID" so scripts can branch on it.
      setVariable("enemyID", String.valueOf(enemyId));
   }

   private byte findEnemyIndex(byte value) {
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
         // Gauge costs are waived while paused or bonusActive is set. The move still fires.
         if(!this.paused && !this.bonusActive) {
            --fighter.powerStock;
         }

         changeUnitState(fighter, null, (short)9);
         startShake(1, 1, true);
         break;
      case 1:
         // Refused only when there is no stock and power is at most 42. Power of exactly 42 with a
         // stock spends the stock.
         if(fighter.powerStock <= 0 && fighter.power <= 42) {
            return;
         }

         if(!this.paused && !this.bonusActive) {
            if(fighter.power > 42) {
               fighter.power -= 42;
            } else {
               --fighter.powerStock;
               fighter.power += 85;
            }
         }

         changeUnitState(fighter, null, (short)513);
         resetHitbox(fighter, 0);
         this.triggered[0] = true;
         break;
      case 2:
         // Same pattern at 84: power 50 with a stock gives one stock less and power 92.
         if(fighter.powerStock <= 0 && fighter.power <= 84) {
            return;
         }

         if(!this.paused && !this.bonusActive) {
            if(fighter.power > 84) {
               fighter.power -= 84;
            } else {
               --fighter.powerStock;
               fighter.power += 42;
            }
         }

         this.triggered[1] = true;
         changeUnitState(fighter, null, (short)516);
         resetHitbox(fighter, 0);
         break;
      case 3:
         if(fighter.powerStock <= 0) {
            return;
         }

         if(!this.paused && !this.bonusActive) {
            --fighter.powerStock;
         }

         this.triggered[2] = true;
         changeUnitState(fighter, null, (short)520);
         resetHitbox(fighter, 0);
      }

   }

   private void drawStageBackground(Graphics graphics) {
      System.out.println(cameraX);
      // Anchors the background's bottom edge at y 208: a 48-pixel-high image is drawn from y 160.
      this.tileSize = 208 - this.backgroundFrames[0].getHeight();
      graphics.drawImage(this.backgroundFrames[0], -cameraX + 180, this.tileSize, 0);
      drawClippedImage(graphics, this.backgroundFrames[0], 0, 0, this.backgroundFrames[0].getWidth(), this.backgroundFrames[0].getHeight(), 1, -cameraX, this.tileSize, 20);
   }

   private void drawSceneBackground(Graphics graphics) {
      // States 3, 29, 35, 38 and 39 draw the stage, 27 and 31 clear to black, and every other
      // state draws nothing here.
      if(gameState == 3) {
         this.drawStageBackground(graphics);
      } else if(gameState == 29) {
         this.drawStageBackground(graphics);
      } else if(gameState != 27 && gameState != 31) {
         if(gameState == 35 || gameState == 38 || gameState == 39) {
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
         this.actionQueue.add(new Integer(flow));
      }

      gameMode = flow;
   }

   private void removeWaitEvents() {
      // Walks backwards so removals do not shift entries still to be checked.
      for(int i = this.actionQueue.size() - 1; i >= 0; --i) {
         int intValue;
         if((intValue = ((Integer)this.actionQueue.elementAt(i)).intValue()) == 4) {
            this.actionQueue.removeAt(i);
         }
      }

      // Execution resumes in mode 3 only once nothing else is queued.
      if(this.actionQueue.isEmpty()) {
         gameMode = 3;
      }

   }

   // Splits the script resource into sections keyed by their "[name]" header line.
   public final String loadScriptSection(String name) {
      // Mode 5 stops stepScript while the section table and current script are rebuilt. The
      // position restarts at 0.
      gameMode = 5;
      mainScript.clear();
      imageCache.clear();
      System.gc();
      saveSlot = 0;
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

            imageCache.put(key, list.copy());
            list.clear();
         }
      }

      return result;
   }

   public final void runScriptSection(String name) {
      try {
         ObjectList list;
         if((list = findScript(name)) == null) {
            return;
         }

         // Opcode 3 sets the position to -1 before calling here. Leaving it there lets
         // stepScript's increment start the new section at line 0.
         if(saveSlot > 0) {
            saveSlot = 0;
         }

         mainScript.clear();
         this.actionQueue.clear();
         // A copy is run, so the stored section stays intact for later calls. Clearing the queue
         // first makes removeWaitEvents switch back to mode 3.
         mainScript = list.copy();
         this.removeWaitEvents();
         new StringBuffer().append("call[").append(name).append("]").toString();
      } catch (Exception e) {
         mainScript.clear();
         saveSlot = 0;
         return;
      }
   }

   private static ObjectList findScript(String name) {
      try {
         // Adds the brackets that loadScriptSection keeps in its keys.
         ObjectList list = (ObjectList)imageCache.get(new StringBuffer().append("[").append(name).append("]").toString());
         return list;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public final void stepScript() {
      // Runs at most one line per call, and only in mode 3. Waits switch the mode away until
      // released.
      if(gameMode == 3) {
         if(saveSlot < mainScript.size()) {
            this.executeCommand((ObjectList)mainScript.elementAt(saveSlot));
            ++saveSlot;
            return;
         }

         // Reaching the end puts the interpreter in mode 5 until another section is run.
         gameMode = 5;
         if(!mainScript.isEmpty()) {
            mainScript.clear();
         }

      }
   }

   private void executeCommand(ObjectList list) {
      int opcode;
      // Opcodes 9 and 13 are skipped.
      if((opcode = list.getInt(0)) != 13 && opcode != 9) {
         switch(opcode) {
         case 0: {
            String text = list.getString(1);
            list.getBoolean(2);
            boolean waitForKey = list.getBoolean(3);
            this.lastMessage = null;
            this.dialogBox = new Dialog(this, text, 3, waitForKey);
            break;
         }
         case 2:
            gameState = 3;
            this.isSoundEnabled = false;
            break;
         case 3:
            saveSlot = -1;
            this.runScriptSection(list.getString(1));
            break;
         case 4:
            this.addVariable(list.getString(1), list.getString(2));
            break;
         case 5:
            this.setVariable(list.getString(1), list.getString(2));
            break;
         case 6: {
            String name = list.getString(1);
            int index;
            if((index = indexOfVariable(name)) >= 0) {
               triggerList.removeAt(index);
            }
            break;
         }
         case 7:
            this.applyArithmetic(list.getString(1));
            break;
         case 8:
            if(this.runConditionalJump(list.getString(1), list.getString(2))) {
               break;
            }
            break;
         case 10:
            jumpToLabel(list.getString(1));
            break;
         case 11:
            gameMode = 5;
            // Jumps the position to the end, so the next step finishes the script.
            saveSlot = mainScript.size();
            break;
         case 12:
            this.runScriptLine(list.getString(1));
            break;
         case 14:
            this.setFlowState(4);
            // Waits for the given count. cutsceneActive marks that the wait came from this opcode.
            this.delayCounter = list.getInt(1);
            this.cutsceneActive = true;
            break;
         case 15: {
            String id = list.getString(1);
            String tag = list.getString(2);
            String param = list.getString(3);
            String[] trig = new String[5];
            trig[0] = id;
            trig[1] = tag;
            // The third entry counts the "|" separators in the parameter string.
            trig[2] = String.valueOf(countOccurrences(param, "|"));
            trig[3] = param;
            trig[4] = String.valueOf(this.triggerCount);
            ++this.triggerCount;
            new StringBuffer().append("add Trigger=").append(trig[0]).toString();
            this.triggers.add((Object)trig);
            break;
         }
         case 16:
            this.removeTrigger(list.getString(1), list.getInt(2));
            break;
         case 17: {
            String stageName = list.getString(1);
            list.getString(2);
            this.loadStage(stageName);
            break;
         }
         case 18:
         case 19:
         case 20:
            break;
         case 21:
            this.createFighter(list.getInt(1), list.getInt(2), list.getInt(3), parseSide(list.getString(4)), list.getInt(5), list.getString(6));
            break;
         case 22:
            this.selectPlayer(this.findPlayerIndex(list.getString(1)));
            break;
         case 25: {
            int index = this.findPlayerIndex(list.getString(1));
            int offsetX = list.getInt(2);
            int offsetY = list.getInt(3);
            applyFrameOffset(this.getPlayer(index), offsetX, offsetY);
            break;
         }
         case 26:
            this.getPlayer(this.findPlayerIndex(list.getString(1))).setSide(parseSide(list.getString(2)));
            break;
         case 27: {
            int index = this.findPlayerIndex(list.getString(1));
            String levelValue = list.getString(2);
            String hpValue = list.getString(3);
            String powerValue = list.getString(4);
            String labelValue = list.getString(5);
            String current = "cur";
            String maximum = "max";
            Fighter fighter;
            (fighter = this.getPlayer(index)).level = levelValue.toLowerCase().compareTo(current) == 0 ? fighter.level : parseValue(levelValue);
            if(hpValue.toLowerCase().compareTo(maximum) == 0) {
               fighter.hp = fighter.maxHp;
            } else {
               fighter.hp = hpValue.toLowerCase().compareTo(current) == 0 ? fighter.hp : parseValue(hpValue);
            }

            new StringBuffer().append("spt.hp ").append(fighter.hp).toString();
            if(powerValue.toLowerCase().compareTo(maximum) == 0) {
               fighter.power = fighter.maxPower;
            } else {
               fighter.power = powerValue.toLowerCase().compareTo(current) == 0 ? fighter.power : parseValue(powerValue);
            }

            fighter.label = labelValue.toLowerCase().compareTo(current) == 0 ? fighter.label : labelValue;
            break;
         }
         case 28:
            this.disableAi(this.findPlayerIndex(list.getString(1)));
            break;
         case 29:
            this.releasePlayer(this.findPlayerIndex(list.getString(1)));
            break;
         case 30:
            this.setOption(list.getString(1), list.getBoolean(2));
            break;
         case 31:
            list.getInt(1);
            list.getBoolean(2);
            break;
         case 32: {
            Fighter fighter = this.getPlayer(this.findPlayerIndex(list.getString(1)));
            short state = (short)list.getInt(2);
            changeUnitState(fighter, null, state);
            String frame;
            if((frame = list.getString(3)) != "") {
               updateSpriteFrame(fighter, parseValue(frame), fighter.getAnimation(), true);
            }
            break;
         }
         case 33:
         case 34:
            break;
         case 35:
            this.cameraFollowing = true;
            this.setFlowState(4);
            this.setCameraTarget(list.getInt(1), list.getInt(2), list.getInt(3), list.getInt(4), list.getBoolean(5));
            break;
         case 36: {
            this.setFlowState(4);
            this.cameraFollowing = true;
            int index = this.findPlayerIndex(list.getString(1));
            boolean jump = list.getBoolean(2);
            this.enemyFighter = this.getPlayer(index);
            if(jump) {
               cameraX = this.enemyFighter.x - this.cameraBaseX;
               cameraY = this.enemyFighter.y - cameraBaseY;
               this.dashX = 4;
               this.dashY = 4;
               boolean stunned = this.isStunned;
               this.isStunned = false;
               this.forceCamera = true;
               this.updateCamera();
               this.isStunned = stunned;
            }

            cameraX = 92;
            if(cameraX < 0) {
               cameraX = 0;
            }

            if(cameraY < 0) {
               cameraY = 0;
            }
            break;
         }
         case 37: {
            String text = list.getString(1);
            int duration = list.getInt(2);
            // The literal text "null" hides the message. A duration of 0 means 40.
            if(text.compareTo("null") == 0) {
               this.messageText = null;
               break;
            }

            this.messageText = text;
            this.messageDuration = duration;
            new StringBuffer().append("message:").append(this.messageText).toString();
            if(this.messageDuration == 0) {
               this.messageDuration = 40;
            }
            break;
         }
         case 38:
            this.setFlowState(4);
            this.showText(list.getString(1), list.getString(2));
            break;
         case 39:
            this.setFlowState(4);
            this.startFade(list.getInt(1));
            break;
         case 40:
            this.setFlowState(4);
            this.startFade(list.getInt(1));
            break;
         case 41:
         case 42:
            break;
         case 43:
            list.getBoolean(1);
            break;
         case 44:
            this.preloadResourceNamed(list.getString(1));
            break;
         case 46:
            clearResourceNamed(list.getString(1));
            break;
         case 47: {
            int limit = list.getInt(1);
            int minX = list.getInt(2);
            int maxX = list.getInt(3);
            // Acts as a toggle: the first call enables the limit, and the next call disables it.
            // Bounds are kept when maxX is -1. A limit of -1 means 4.
            if(!this.isStunned) {
               if(maxX != -1) {
                  this.maxCellX = maxX;
                  this.minCellX = minX;
               }

               this.isStunned = true;
               this.enemyLimit = limit;
               if(limit == -1) {
                  this.enemyLimit = 4;
               }
            } else {
               this.isStunned = false;
            }
            break;
         }
         case 48: {
            int code = list.getInt(1);
            String flag = list.getString(2);
            // Code 20 selects and then waits, and code 17 advances flow 3 without the flag. Other
            // codes advance when a flag is given and only select when it is empty.
            if(code == 20) {
               this.selectOption(code);
               this.setFlowState(4);
            } else if(code == 17) {
               this.advanceFlow(3, false);
            } else if(flag != "") {
               this.advanceFlow(code, list.getBoolean(2));
            } else {
               this.selectOption(code);
            }
            break;
         }
         case 49: {
            int count = 0;

            // Index 0 is skipped. At most enemyLimit enemies are knocked out by forcing hp to -1
            // before damage is applied.
            for(int i = 1; i < this.spriteList.size(); ++i) {
               Fighter fighter;
               if(isEnemyType((fighter = this.getPlayer(i)).kind) && count < this.enemyLimit) {
                  fighter.hp = -1;
                  this.applyDamage(fighter, null);
                  ++count;
               }
            }
            break;
         }
         case 50:
            this.bonusActive2 = list.getInt(1) == 1;
            break;
         case 51: {
            Fighter fighter;
            (fighter = this.getPlayer(this.findPlayerIndex(list.getString(1)))).hp = fighter.maxHp;
            break;
         }
         case 52:
            this.resetRound();
            break;
         case 53:
            this.defeated = list.getBoolean(1);
            break;
         case 54:
            this.leftEnemies = this.getVariableValue("k");
            this.rightEnemies = this.getVariableValue("i");
            this.battleOver = false;
            // battleOver is set when either fighter finished the fight at full hp.
            if(this.playerFighter.hp == this.playerFighter.maxHp || this.playerFighter.partner.hp == this.playerFighter.partner.maxHp) {
               this.battleOver = true;
            }

            this.defeated = true;
            this.disableAi(-2);
            break;
         case 55:
            this.setEnemy(list.getString(1), list.getString(2));
            break;
         case 56:
            this.unlockStage(list.getInt(1));
            break;
         case 57:
            ++this.challengeIndex2;
            // After the sixth opponent, the ladder ends. The character's stage is unlocked first
            // when mapStageIndex gives one.
            if(this.challengeIndex2 > 6) {
               if(mapStageIndex() == -1) {
                  this.advanceFlow(2, false);
               } else {
                  this.unlockStage(mapStageIndex());
                  this.advanceFlow(2, false);
               }
            } else {
               // Otherwise the next opponent is taken from stageOrder at the new index, and the
               // round is reset.
               this.setEnemy(this.playerNameStr, binaryAnimNames[stageOrder[this.challengeIndex2]]);
               this.resetRound();
            }
            break;
         default:
            break;
         }

      }
   }

}
