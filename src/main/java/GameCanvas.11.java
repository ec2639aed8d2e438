import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Game canvas: menu painting, key helpers, resource cache, tile collision and hit handling.
public final class GameCanvas extends FullCanvas implements Runnable {
   private boolean flag;
   private boolean clearFlag;
   private int selectedMode;
   private static int viewScale = 117;
   private static int viewOffset = 100;
   private RecordStore saveStore;
   private int frameCounter = 0;
   private InputController fullController;
   private InputController unlockController;
   private InputController easyController;
   private InputController extraController;
   private InputController spareController;
   private String[] menuTexts;
   private int itemCount;
   private String purchaseUrl;
   private boolean optionEnabled;
   private boolean settingEnabled;
   private int level;
   private Image backgroundImage;
   private Image titleImage;
   private int score;
   private boolean fullVersion;
   private int stage;
   private Image logoImage;
   private int menuItemY;
   private int menuItemStep;
   private int timer;
   private Image[] menuLabels;
   private Image[] digitImages;
   private Image cursorImage;
   private int[] settings;
   private Image[] modeImages;
   private Image[][] difficultyImages;
   private static boolean moreGamesDisabled;
   private boolean hasSaveGame;
   private boolean startFresh;
   private RecordStore settingsStore;
   private int loadProgress;
   private static byte volume;
   private static Font font;
   private static int fontHeight;
   private int selectedIndex;
   private int keyCode;
   private boolean koOccurred;
   private static int gameState;
   private static int returnState;
   private static int pausedState;
   private byte arrowFrame;
   public int activeSlot;
   private static boolean exitRequested;
   public static int cameraX;
   private short[][] tileMap;
   private int tileWidth;
   private int tileHeight;
   private Image[] mainMenuImages;
   private static Random random;
   private Image[] menuIcons;
   private String message;
   private String hintText;
   private static byte purchaseType;
   private int[] animYs;
   private int animFrame;
   private int animTick;
   private boolean activeFlag;
   private boolean resumePending;
   private static String[] modeDescriptions;
   private static String[] resourceNames;
   private static Object[] resources;
   private boolean roundEnded;
   private boolean[] unlockedStages;
   private byte difficulty;

   private void paintModeMenu(Graphics g) {
      // The 208-pixel height is shared by three rows and three equal gaps.
      int gap = (208 - this.modeImages[1].getHeight() * 3) / 3;
      g.setColor(1);
      g.fillRect(0, 0, 176, 208);

      for(int i = 0; i < 3; ++i) {
         if(this.selectedIndex == i) {
            g.drawImage(this.modeImages[2], 0, (this.modeImages[1].getHeight() + gap) * i, 20);
         } else {
            g.drawImage(this.modeImages[1], 0, (this.modeImages[1].getHeight() + gap) * i, 20);
         }
      }

      // modeImages[0] holds three labels stacked vertically; the clip shows one third, and the y
      // offset picks which one, e.g. height 60 drawn at 5 - 40 shows rows 40 to 59.
      g.setClip(5, 5, this.modeImages[0].getWidth(), this.modeImages[0].getHeight() / 3);
      // Division binds before the shift, so this is (height / 3) * 2.
      g.drawImage(this.modeImages[0], 5, 5 - (this.modeImages[0].getHeight() / 3 << 1), 20);
      int labelX = 176 - this.modeImages[0].getWidth() - 5;
      int labelY = 5 + (this.modeImages[1].getHeight() + gap);
      g.setClip(labelX, labelY, this.modeImages[0].getWidth(), this.modeImages[0].getHeight() / 3);
      g.drawImage(this.modeImages[0], labelX, labelY - this.modeImages[0].getHeight() / 3, 20);
      int thirdY = labelY + (this.modeImages[1].getHeight() + gap);
      g.setClip(5, thirdY, this.modeImages[0].getWidth(), this.modeImages[0].getHeight() / 3);
      g.drawImage(this.modeImages[0], 5, thirdY, 20);
      if(this.selectedIndex != 1 && !this.fullVersion) {
         if(!this.unlockController.isActive()) {
            // Reset the clip left on the last label so the notice can draw across the full screen.
            g.setClip(0, 0, 176, 208);
            g.setColor(16711680);
            if(this.selectedIndex == 0) {
               drawOutlinedString(g, 16711680, -1, "\u7b80\u5355\u6a21\u5f0f\u5c1a\u672a\u6fc0\u6d3b", 88, 204, 33);
            } else {
               drawOutlinedString(g, 16711680, -1, "\u56f0\u96be\u6a21\u5f0f\u5c1a\u672a\u6fc0\u6d3b", 88, 204, 33);
            }
         } else if(!this.fullController.isActive()) {
            g.setClip(0, 0, 176, 208);
            g.setColor(16711680);
            if(this.selectedIndex == 0) {
               drawOutlinedString(g, 16711680, -1, "\u8fdb\u5165\u6fc0\u6d3b\u7b80\u5355\u6a21\u5f0f", 88, 204, 33);
            } else {
               drawOutlinedString(g, 16711680, -1, "\u8fdb\u5165\u6fc0\u6d3b\u56f0\u96be\u6a21\u5f0f", 88, 204, 33);
            }
         }
      }

      drawSlotImage(g, 3, this.getImage(1), 208);
      this.handleKeyInput(this.keyCode, 2, 1);
      if(isSelectKey(this.keyCode)) {
         switch(this.selectedIndex) {
         case 0:
            this.difficulty = 0;
            this.flag = true;
            break;
         case 1:
            this.difficulty = 1;
            this.flag = false;
            break;
         case 2:
            this.difficulty = 2;
            this.flag = false;
         }

         if(this.selectedIndex == 1) {
            switch(this.selectedMode) {
            case 0:
               this.changeState(25, false);
               break;
            case 1:
               this.changeState(23, false);
               break;
            case 2:
               this.changeState(30, false);
            }

            this.modeImages = null;
         } else if(!this.fullVersion && this.fullController.isActive()) {
            switch(this.selectedMode) {
            case 0:
               this.changeState(25, false);
               break;
            case 1:
               this.changeState(23, false);
               break;
            case 2:
               this.changeState(30, false);
            }

            this.modeImages = null;
         } else if(this.unlockController.isActive()) {
            purchaseType = 1;
            this.changeState(this.fullController.nextState, true);
            this.modeImages = null;
         }

         // Clearing keyCode keeps the same press from being handled again on the next frame.
         this.keyCode = 0;
      } else if(isCancelKey(this.keyCode)) {
         this.changeState(22, false);
         this.keyCode = 0;
      }

   }

   private void initAnimYs() {
      this.animYs = new int[4];

      for(int i = 0; i < 4; ++i) {
         // Start positions are staggered above the screen: -176, -276, -376, -476.
         this.animYs[i] = -176 - i * 100;
      }

   }

   private void paintDifficultyMenu(Graphics g) {
      clearScreen(g, 0);
      g.drawImage(this.getImage(132), 88, 12, 17);
      this.menuItemY = 30;
      // The step is the image height minus 45, so the three items overlap vertically.
      this.menuItemStep = this.difficultyImages[0][0].getHeight() - 45;
      ++this.animTick;
      // animFrame advances every second tick, and the selected item shifts between x 68, 67 and
      // 66.
      if(this.animTick % 2 == 0) {
         ++this.animFrame;
      }

      for(int i = 0; i < 3; ++i) {
         if(this.selectedIndex == i) {
            g.drawImage(this.difficultyImages[i][1], 68 - this.animFrame % 3, this.menuItemY, 17);
         } else {
            g.drawImage(this.difficultyImages[i][0], 88, this.menuItemY, 17);
         }

         this.menuItemY += this.menuItemStep;
      }

      g.setColor(16777215);
      // The literal text "null" means no hint is set; any other text replaces the description.
      if(this.hintText.compareTo("null") == 0) {
         // An index of -1 falls back to the first description.
         if(this.selectedIndex == -1) {
            // Descriptions are split after the 9th character onto two lines, so each must be at
            // least 9 characters long.
            drawAlignedString(g, modeDescriptions[0].substring(0, 9), 88, 242, 17);
            drawAlignedString(g, modeDescriptions[0].substring(9, modeDescriptions[0].length()), 88, 242 + 1 * (fontHeight + 2), 17);
         } else {
            drawAlignedString(g, modeDescriptions[this.selectedIndex].substring(0, 9), 88, 242, 17);
            drawAlignedString(g, modeDescriptions[this.selectedIndex].substring(9, modeDescriptions[this.selectedIndex].length()), 88, 242 + 1 * (fontHeight + 2), 17);
         }
      } else {
         g.setColor(16711680);
         g.drawString(this.hintText, 88, 242, 17);
      }

      drawSlotImage(g, 3, this.getImage(1), 208);
      this.handleKeyInput(this.keyCode, 2, 1);
      if(isSelectKey(this.keyCode)) {
         if(this.unlockController.isActive() || this.selectedIndex == 1 || this.fullVersion) {
            this.selectedMode = this.selectedIndex;
            this.difficultyImages = null;
            if(this.selectedIndex == 0) {
               if(!this.fullVersion && this.easyController.isActive() || this.fullVersion) {
                  if(this.hasSaveGame) {
                     this.enterState(61);
                     this.startFresh = false;
                  } else {
                     this.changeState(34, false);
                  }
               } else {
                  purchaseType = 0;
                  this.changeState(36, false);
               }
            } else {
               this.changeState(34, false);
            }

            this.keyCode = 0;
         } else {
            this.hintText = "\u6a21\u5f0f\u672a\u5f00\u542f";
         }
      } else if(isCancelKey(this.keyCode)) {
         this.changeState(2, false);
         this.keyCode = 0;
      }

   }

   private void paintMainMenu(Graphics g) {
      this.mainMenuImages[3].getWidth();
      g.drawImage(this.mainMenuImages[0], 88, 104, 3);
      g.drawImage(this.menuLabels[this.selectedIndex], 88, 176, 17);
      ++this.arrowFrame;
      this.drawFlippedImage(g, this.mainMenuImages[1], 20 - this.arrowFrame % 7 - 10, 180, 0, 0);
      this.drawFlippedImage(g, this.mainMenuImages[1], 135 + this.arrowFrame % 7 + 10, 180, 1, 0);
      this.handleKeyInput(this.keyCode, 6, 1);
      if(isSelectKey(this.keyCode)) {
         switch(this.selectedIndex) {
         case 0:
            this.menuIcons = null;
            this.menuLabels = null;
            this.changeState(28, false);
            break;
         case 1:
            if(!moreGamesDisabled) {
               try {
                  ((MIDlet)Fighter.instance).platformRequest(this.purchaseUrl);
               } catch (Exception e) {
                  // the request is optional; ignore failures
               }

               // Exit is requested even when the platform request fails.
               exitRequested = true;
            } else {
               gameState = 56;
            }
            break;
         case 2:
            this.changeState(31, false);
            this.menuIcons = null;
            break;
         case 3:
            // The current state is saved first so the next state can return to it.
            returnState = gameState;
            this.changeState(5, true);
            break;
         case 4:
            returnState = 2;
            this.changeState(7, true);
            break;
         case 5:
            this.changeState(8, true);
            break;
         case 6:
            gameState = 55;
         }
      }

   }

   protected final void showNotify() {
      this.activeFlag = false;
   }

   protected final void hideNotify() {
      // States 21 and 35 to 42 are not paused when the canvas is hidden.
      if(gameState != 21) {
         if(gameState < 35 || gameState > 42) {
            this.activeFlag = true;
            // Skipping this when already in state 9 keeps pausedState from being overwritten with
            // 9.
            if(gameState != 9) {
               this.resumePending = true;
               pausedState = gameState;
               gameState = 9;
            }

         }
      }
   }

   private void paintMessage(Graphics g) {
      if(this.message != null) {
         ObjectList lines = wrapText(this.message, font, 176, '^');
         g.setColor(65280);

         g.setFont(font);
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
      // 53 is the key code of '5'; 6 also counts as select, so isConfirmKey presses are select
      // presses too.
      if(matches(key, 5) || matches(key, 53) || matches(key, 6)) {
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
      // 52 and 54 are the key codes of '4' and '6'.
      if(!matches(key, 3) && !matches(key, 52)) {
         return false;
      } else {
         return true;
      }
   }

   private static boolean isRightKey(int key) {
      if(!matches(key, 4) && !matches(key, 54)) {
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
      (center = new int[2])[0] = (column << 4) + (this.tileWidth >> 1);
      center[1] = (row << 4) + (this.tileHeight >> 1);
      return center;
   }

   private int tileIndexAt(int px, int py) {
      // Row-major index with 16-pixel tiles, e.g. px 40, py 20 in a 10-column map gives 1 * 10 + 2
      // = 12; negative or off-map coordinates give -1.
      return px >= 0 && py >= 0 && px <= this.tileMap[0].length * this.tileWidth && py <= this.tileMap.length * this.tileHeight?(py >> 4) * this.tileMap[0].length + (px >> 4):-1;
   }

   private int nextTileIndex(Combatant actor) {
      return this.tileIndexAt(actor.posX + actor.speedX, actor.posY + actor.speedY);
   }

   private int tileAt(int px, int py) {
      return this.tileByIndex(this.tileIndexAt(px, py));
   }

   private byte tileByIndex(int index) {
      try {
         int columns = this.tileMap[0].length;
         // Any index outside the map, including -1, throws inside the try and comes back as -1;
         // the short tile value is cut to a byte.
         return (byte)this.tileMap[index / columns][index % columns];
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
   private int checkCollision(Combatant actor) {
      int dx = actor.speedX;
      int dy = actor.speedY;
      int px = actor.posX;
      int py = actor.posY;
      int nextX = px + dx;
      int nextY = py + dy;
      if(dx != 0) {
         int startTile = this.tileAt(px, py);
         boolean movingRight = dx > 0;
         int pathTile = this.firstTileChange(px, nextX, py, nextY);
         int index = this.nextTileIndex(actor);
         // Map edges are tested before solid tiles, then the screen edges relative to cameraX on
         // the 176-pixel-wide screen.
         if(nextX <= actor.width >> 1 && !isSolidTile(pathTile) && dx < 0) {
            return 0x10000 | index & 0xffff;
         }

         if(nextX >= this.tileMap[0].length * this.tileWidth - (actor.width >> 1) && !isSolidTile(pathTile) && dx > 0) {
            return 0x20000 | index & 0xffff;
         }

         // A solid tile only stops the actor when its value is greater than the tile it starts on.
         if(isSolidTile(pathTile) && startTile < pathTile && pathTile >= 0) {
            if(movingRight) {
               return 0x200000 | index & 0xffff;
            }

            return 0x100000 | index & 0xffff;
         }

         if(nextX - cameraX <= actor.width >> 1 && !isSolidTile(pathTile)) {
            return 0x40000 | index & 0xffff;
         }

         if(nextX - cameraX >= 176 - (actor.width >> 1) && !isSolidTile(pathTile)) {
            return 0x80000 | index & 0xffff;
         }
      } else if(dy != 0) {
         boolean movingDown = dy > 0;
         int tile = this.tileAt(nextX, nextY);
         int index = this.nextTileIndex(actor);
         if(tile == -1 || isSolidTile(tile)) {
            if(movingDown) {
               // Landing also clears speedY, so the actor stops falling; a hit on an off-map tile
               // (-1) counts the same as a solid one.
               actor.speedY = 0;
               return 0x800000 | index & 0xffff;
            }

            return 0x400000 | index & 0xffff;
         }
      }

      return -1;
   }

   private boolean applyHit(Combatant target, Combatant attacker) {
      if(target.hp > 0) {
         int attackIndex = 0;
         int frame = attacker.frameInfo[1];

         for(int i = 0; i < attacker.attackFrames.length; ++i) {
            // An attack frame that is not listed falls back to entry 0 of attackDamage.
            if(frame == attacker.attackFrames[i]) {
               attackIndex = i;
               break;
            }
         }

         int damage = attacker.attackDamage[attackIndex];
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

         target.hp -= damage;
         if(this.clearFlag) {
            target.linked.hp += damage;
         }

         // Blocked hits give a tenth as energy and normal hits a quarter, e.g. 40 gives the
         // attacker 10 and the target 5.
         int energy = reduced?damage / 10:damage >> 2;
         addEnergy(attacker, energy);
         addEnergy(target, energy / 2);
      }

      // In state 27 hp is pinned at 1 even when no damage was applied, so no KO can happen there.
      if(gameState == 27) {
         target.hp = 1;
      } else if(target.hp <= 0) {
         this.roundEnded = true;
         this.koOccurred = true;
         // State 770 is applied once, and only that first time returns true; hp is clamped to 0.
         if(target.action != 770) {
            applyState(target, attacker, (short)770);
            target.hp = 0;
            return true;
         }
      }

      return false;
   }

}
