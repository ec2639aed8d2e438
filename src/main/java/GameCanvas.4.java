import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas whose own thread runs the game loop: each frame it handles the charge states
 * 35..39, repaints and waits out the frame time.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
   private boolean paused;
   private boolean paused2;
   private static int cellPad = 24;
   private RecordStore recordStore;
   private int recordId = 0;
   private SavedFlag leftMenu;
   private SavedFlag rightMenu;
   private SavedFlag menuSetup;
   private SavedFlag bonusState;
   private SavedFlag menuState;
   private SavedFlag bottomMenu;
   private String[] menuLabels;
   private int frameCounter2;
   private String statusText;
   private Image buttonImage;
   private Image arrowImage;
   private byte difficulty;
   private int animFrame3;
   private String[] labels;
   public static int gameState2 = 0;
   private static byte difficulty2;
   private static long frameDelayMs;
   private static Font textFont;
   private static int lineHeight;
   private int loopStart;
   private int pendingDamage;
   private static int gameState;
   private static int returnState2;
   private Actor player;
   private int countdown;
   private static String validationCode;
   private static String validationSalt;
   private static String[] validationUrls;
   private static int validationLevel;
   private static int[] validationLevels;
   private static boolean validated;
   private static String[] validationNames;
   private static boolean running;
   private static boolean exitRequested2;
   private boolean bonusActive;
   private boolean bonusActive2;
   private static long[] frameTimes;
   private static byte nextScene2;
   private static String[] binaryAnimNames;
   private static Object[] imageCache2;

   public final void run() {
      while (running && !exitRequested2) {
         try {
            long currentTime = System.currentTimeMillis();
            int validationIndex = 0;

            // States 35 to 39 pick an entry of the validation tables, and any other state keeps
            // index 0. The tables are read on every frame, so they need at least six entries.
            switch(gameState) {
            case 35:
               validationIndex = 0;
               break;
            case 36:
               if (nextScene2 == 0) {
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

            validationSalt = validationUrls[validationIndex];
            validationLevel = validationLevels[validationIndex];
            validationCode = validationNames[validationIndex];
            switch(gameState) {
            case 35:
               validated = Billing.charge(Fighter.instance, this, validationCode, "133", "62", validationSalt, "01", validationLevel);
               if (validated) {
                  this.rightMenu.value = 2;
                  this.rightMenu.save();
                  if (this.difficulty == 2) {
                     this.saveGame();
                     gameState = 3;
                  } else if (this.difficulty == 1) {
                     this.difficulty = 2;
                     this.saveGame();
                     this.setScene(2, false);
                  }
               } else {
                  if (this.difficulty == 1) {
                     this.difficulty = 2;
                  }

                  this.setScene(2, false);
               }
               break;
            case 36:
               validated = Billing.charge(Fighter.instance, Fighter.menu, validationCode, "133", "62", validationSalt, "01", validationLevel);
               if (validated) {
                  if (nextScene2 == 1) {
                     this.leftMenu.value = 1;
                     this.leftMenu.save();
                  } else {
                     this.menuSetup.value = 1;
                     this.menuSetup.save();
                  }

                  this.setScene(34, false);
               } else {
                  this.setScene(22, false);
               }
               break;
            case 37:
               validated = Billing.charge(Fighter.instance, this, validationCode, "133", "62", validationSalt, "01", validationLevel);
               if (validated) {
                  // bonusState is saved as 1 before the stage unlock, and only set back to 0 in
                  // memory before saveGame.
                  this.bonusState.value = 1;
                  this.bonusState.save();
                  this.setScene(returnState2, false);
                  this.unlockStage(this.frameCounter2);
                  this.bonusState.value = 0;
                  this.saveGame();
                  this.setScene(returnState2, false);
               } else {
                  this.setScene(returnState2, false);
               }
               break;
            // States 38 and 39 move to state 3 on either outcome, so the charge runs once per
            // entry into them.
            case 38:
               validated = Billing.charge(Fighter.instance, this, validationCode, "133", "62", validationSalt, "01", validationLevel);
               if (validated) {
                  this.menuState.value = 1;
                  this.menuState.save();
                  difficulty2 = 1;
                  this.countdown = 50;
                  // menuState is set back to 0 after save() with no further save() call.
                  this.menuState.value = 0;
                  gameState = 3;
                  if (gameState2 > 0) {
                     handleSceneTimer(gameState2);
                  }
               } else {
                  gameState = 3;
               }
               break;
            case 39:
               validated = Billing.charge(Fighter.instance, this, validationCode, "133", "62", validationSalt, "01", validationLevel);
               if (validated) {
                  this.bottomMenu.value = 1;
                  this.bottomMenu.save();
                  this.player.lives = 3;
                  this.player.energy = 127;
                  this.bonusActive = true;
                  this.saveGame();
                  gameState = 3;
                  if (gameState2 > 0) {
                     handleSceneTimer(gameState2);
                  }
               } else {
                  gameState = 3;
               }
            }

            this.repaint();
            this.serviceRepaints();
            long elapsed = System.currentTimeMillis() - currentTime;
            // The sleep fills the frame up to frameDelayMs and is doubled while bonusActive2 is
            // set. Example: with frameDelayMs 80, a 30 ms frame sleeps 50 ms, or 100 ms when
            // doubled. Frames longer than the delay do not sleep.
            if (elapsed < frameDelayMs) {
               long sleep = frameDelayMs - elapsed;
               if (this.bonusActive2) {
                  sleep <<= 1;
               }

               Thread.sleep(sleep);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      // Runs once the loop stops. Fighter.instance is cleared last because the two calls above go
      // through it.
      running = false;
      Fighter.instance.destroyApp(false);
      Fighter.instance.notifyDestroyed();
      Fighter.instance = null;
   }

   private Animation loadAnimation(String fileName) {
      try {
         Animation animData = new Animation();
         DataInputStream in = this.openResource(fileName);
         byte offsetSize = in.readByte();
         // The second header byte is skipped.
         in.readByte();
         int tileCount = in.readUnsignedShort();
         // Five shorts per module: image slot, then source x and y as unsigned shorts, then width
         // and height as one unsigned byte each (0..255).
         animData.modules = new short[tileCount * 5];

         for(int i = 0; i < tileCount; ++i) {
            animData.modules[i * 5] = (short)in.readUnsignedShort();
            animData.modules[i * 5 + 1] = (short)in.readUnsignedShort();
            animData.modules[i * 5 + 2] = (short)in.readUnsignedShort();
            animData.modules[i * 5 + 3] = (short)(in.readUnsignedByte() & 255);
            animData.modules[i * 5 + 4] = (short)(in.readUnsignedByte() & 255);
         }

         int animCount = in.readUnsignedShort();
         animData.frames = new short[animCount][];
         byte[][] c4data1 = new byte[animCount][];
         byte[][] c4data2 = new byte[animCount][];
         byte[][] c5data1 = new byte[animCount][];
         byte[][] c5data2 = new byte[animCount][];
         // Header byte: 1 allocates only the A boxes, 2 only the B boxes and 3 both. Any other
         // value leaves all box arrays null.
         switch(offsetSize) {
         case 1:
            animData.boxesA = new short[animCount][];
            animData.boxesAMirrored = new short[animCount][];
            c4data1 = new byte[animCount][];
            c5data1 = new byte[animCount][];
            break;
         case 2:
            animData.boxesB = new short[animCount][];
            animData.boxesBMirrored = new short[animCount][];
            c4data2 = new byte[animCount][];
            c5data2 = new byte[animCount][];
            break;
         case 3:
            animData.boxesA = new short[animCount][];
            animData.boxesB = new short[animCount][];
            animData.boxesAMirrored = new short[animCount][];
            animData.boxesBMirrored = new short[animCount][];
            c4data1 = new byte[animCount][];
            c4data2 = new byte[animCount][];
            c5data1 = new byte[animCount][];
            c5data2 = new byte[animCount][];
         }

         for(int i = 0; i < animCount; ++i) {
            switch(offsetSize) {
            // Box bytes are consumed only when both kinds are present. With 1 or 2 nothing is read
            // here, so the file layout has to follow the header.
            case 3:
               animData.boxesA[i] = new short[4];
               animData.boxesAMirrored[i] = new short[4];
               c4data1[i] = new byte[4];
               c5data1[i] = new byte[4];
               in.read(c4data1[i], 0, 4);
               animData.boxesB[i] = new short[4];
               animData.boxesBMirrored[i] = new short[4];
               c4data2[i] = new byte[4];
               c5data2[i] = new byte[4];
               in.read(c4data2[i], 0, 4);
               // Mirrors are built once, after the last frame is read, and only when both box
               // kinds are present.
               if (i == animCount - 1) {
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

            int alphaCount = in.readUnsignedByte();
            // Each frame part is four values: a 16-bit module index, then one signed byte each for
            // flags, x offset and y offset.
            animData.frames[i] = new short[alphaCount << 2];

            for(int j = 0; j < alphaCount << 2; ++j) {
               if (j % 4 == 0) {
                  animData.frames[i][j] = in.readShort();
               } else {
                  animData.frames[i][j] = (short)in.readByte();
               }
            }
         }

         int sequenceCount = in.readUnsignedShort();
         animData.sequenceLengths = new byte[sequenceCount];
         animData.sequences = new short[sequenceCount][];

         for(int i = 0; i < sequenceCount; ++i) {
            int tileRef = in.readUnsignedByte();
            animData.sequenceLengths[i] = (byte)tileRef;
            // Each sequence step is a pair: a 16-bit frame index and a one-byte tick count.
            animData.sequences[i] = new short[tileRef << 1];

            for(int j = 0; j < tileRef << 1; ++j) {
               if (j % 2 == 0) {
                  animData.sequences[i][j] = in.readShort();
               } else {
                  animData.sequences[i][j] = (short)in.readByte();
               }
            }
         }

         closeQuietly(in);
         // The name must contain ".ani", otherwise substring throws and the method returns null.
         String baseName = fileName.substring(0, fileName.indexOf(".ani"));
         boolean needBinarySidecar = false;

         // Matching starts at index 1, so the first name in binaryAnimNames never selects a
         // sidecar.
         for(int whiteCount = 1; whiteCount < binaryAnimNames.length; ++whiteCount) {
            if (baseName.compareTo(binaryAnimNames[whiteCount]) == 0) {
               needBinarySidecar = true;
               break;
            }
         }

         if (needBinarySidecar) {
            // Boxes and frames are replaced by the ones in the ".bin" file of the same name
            DataInputStream in2 = this.openResource(new StringBuffer().append(baseName).append(".bin").toString());
            // The sidecar writes into both box arrays, so the header must have been 3, otherwise
            // the exception path returns null. Its count is a signed byte and must not exceed
            // animCount. In the sidecar every frame field, flags and offsets included, is a full
            // short.
            byte count = in2.readByte();

            for(int k = 0; k < count; ++k) {
               animData.boxesA[k][0] = in2.readShort();
               animData.boxesA[k][1] = in2.readShort();
               animData.boxesA[k][2] = in2.readShort();
               animData.boxesA[k][3] = in2.readShort();
               animData.boxesB[k][0] = in2.readShort();
               animData.boxesB[k][1] = in2.readShort();
               animData.boxesB[k][2] = in2.readShort();
               animData.boxesB[k][3] = in2.readShort();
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
               int aCount = in2.readByte();
               animData.frames[k] = new short[aCount << 2];

               for(int n = 0; n < aCount << 2; ++n) {
                  animData.frames[k][n] = in2.readShort();
               }
            }

            closeQuietly(in2);
            new StringBuffer().append(fileName).append("   fffffffok").toString();
         }

         new StringBuffer().append(fileName).append("   ok").toString();
         return animData;
      } catch (Exception e) {
         new StringBuffer().append("no ").append(fileName).toString();
         new StringBuffer().append("fileNameFailed = ").append(fileName).toString();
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
         int tileCount = in.readUnsignedShort();
         animData.modules = new short[tileCount * 5];

         for(int i = 0; i < tileCount; ++i) {
            animData.modules[i * 5] = (short)in.readUnsignedShort();
            animData.modules[i * 5 + 1] = (short)in.readUnsignedShort();
            animData.modules[i * 5 + 2] = (short)in.readUnsignedShort();
            animData.modules[i * 5 + 3] = (short)(in.readUnsignedByte() & 255);
            animData.modules[i * 5 + 4] = (short)(in.readUnsignedByte() & 255);
         }

         int animCount = in.readUnsignedShort();
         animData.frames = new short[animCount][];
         animData.boxesA = new short[animCount][];
         animData.boxesB = new short[animCount][];
         animData.boxesAMirrored = new short[animCount][];
         animData.boxesBMirrored = new short[animCount][];

         int j;
         for(j = 0; j < animCount; ++j) {
            animData.boxesA[j] = new short[4];
            animData.boxesAMirrored[j] = new short[4];
            animData.boxesB[j] = new short[4];
            animData.boxesBMirrored[j] = new short[4];
         }

         for(j = 0; j < animCount; ++j) {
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

         for(j = 0; j < animCount; ++j) {
            // The part count is a signed byte. Above 127 it reads as negative, the allocation
            // throws and the method returns null.
            int aCount = in.readByte();
            animData.frames[j] = new short[aCount << 2];

            for(int k = 0; k < aCount << 2; ++k) {
               animData.frames[j][k] = in.readShort();
            }
         }

         tileCount = in.readUnsignedShort();
         animData.sequenceLengths = new byte[tileCount];
         animData.sequences = new short[tileCount][];

         for(j = 0; j < tileCount; ++j) {
            int tileRef = in.readUnsignedByte();
            animData.sequenceLengths[j] = (byte)tileRef;
            animData.sequences[j] = new short[tileRef << 1];

            for(int k = 0; k < tileRef << 1; ++k) {
               if (k % 2 == 0) {
                  animData.sequences[j][k] = in.readShort();
               } else {
                  animData.sequences[j][k] = (short)in.readByte();
               }
            }
         }

         closeQuietly(in);
         new StringBuffer().append(fileName).append("A11111 OK").toString();
         return animData;
      } catch (Exception e) {
         new StringBuffer().append("no ").append(fileName).toString();
         new StringBuffer().append("fileNameFailed = ").append(fileName).toString();
         e.printStackTrace();
         return null;
      }
   }

   // The last entry of the actor's reference array is the slot of its animation
   private static Animation getAnimation(int[] packedTiles) {
      short spriteId = (short)packedTiles[packedTiles.length - 1];
      return (Animation)imageCache2[spriteId];
   }

   private void drawSprite(Graphics g, Actor fighter, int x, int y, boolean flipped) {
      if (!fighter.hidden) {
         int[] currentAnimation = fighter.spriteRefs;
         // A frameOverride of -1 means the frame comes from animState.
         int transientFrame = fighter.frameOverride != -1 ? fighter.frameOverride : fighter.animState[0];
         Animation sprite = getAnimation(currentAnimation);
         short[] mediaFrames = sprite.frames[transientFrame];
         short[] mediaIndices = sprite.modules;
         int baseX = x;
         int baseY = y;
         int frameLength = mediaFrames.length;

         for(int i = 0; i < frameLength; i += 4) {
            // The module index is read as unsigned 16 bits, then scaled by the five shorts each
            // module takes.
            int mediaOffset = (mediaFrames[i] & '\uffff') * 5;
            int packedColumns = mediaFrames[i + 1] & 255;
            // A module holds an image slot, then source x, y, width and height
            int mediaIndex = currentAnimation[mediaIndices[mediaOffset]];
            short x1 = mediaIndices[mediaOffset + 1];
            short y1 = mediaIndices[mediaOffset + 2];
            short x2 = mediaIndices[mediaOffset + 3];
            short y2 = mediaIndices[mediaOffset + 4];
            boolean we = (packedColumns & 1) != 0;
            boolean tn = (packedColumns & 2) != 0;
            // Part flags: bit 0 mirrors horizontally and bit 1 vertically. Flipping the whole
            // sprite toggles each part's horizontal bit and negates its x offset.
            we ^= flipped;
            int destX;
            if (flipped) {
               destX = baseX - mediaFrames[i + 2];
            } else {
               destX = baseX + mediaFrames[i + 2];
            }
            int destY = baseY + mediaFrames[i + 3];
            // A flipped part is shifted back by its width so it covers the mirror of its unflipped
            // span. Example: flipped, x offset 10, width 20 gives destX = baseX - 10 and posX =
            // baseX - 30, covering baseX-30..baseX-10 instead of baseX+10..baseX+30.
            int posX = destX - (we ? x2 : 0);
            int posY = destY - (tn ? y2 : 0);
            int phase = 0;
            // Phase values 0..3 match the rotate cases of drawClippedImage: none, horizontal,
            // vertical, both.
            if (!we && !tn) {
               phase = 0;
            } else if (we && !tn) {
               phase = 1;
            } else if (!we && tn) {
               phase = 2;
            } else {
               phase = 3;
            }

            Image textureImage = (Image)imageCache2[mediaIndex];
            drawClippedImage(g, textureImage, x1, y1, x2, y2, phase, posX, posY, 0);
         }
      }

      // A frozen actor keeps both its frame and its animationEnded flag. A hidden actor is not
      // drawn but still animates.
      if (fighter.freezeTime <= 0) {
         // animState: [0] frame, [1] sequence, [2] position in the sequence, [3] ticks spent there
         Animation animation = getAnimation(fighter.spriteRefs);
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

   private static void drawImage2(Graphics g, Image image, int x, int y, int rotate, int anchor) {
      int imageWidth = image.getWidth();
      int imageHeight = image.getHeight();
      drawClippedImage(g, image, 0, 0, imageWidth, imageHeight, rotate, x, y, anchor);
   }

   private static void drawClippedImage(Graphics g, Image image, int clipX, int clipY, int clipWidth, int clipHeight, int rotate, int x, int y, int anchor) {
      // A null image draws nothing and leaves the clip untouched.
      if (image == null) {
         return;
      } else {
         DirectGraphics dg = DirectUtils.getDirectGraphics(g);
         int[] anchorOffset = getAnchorOffset(anchor, clipWidth, clipHeight);
         g.setClip(anchorOffset[0] + x, anchorOffset[1] + y, clipWidth, clipHeight);
         switch(rotate) {
         case 0:
            // The whole image is drawn shifted back by the source corner, so only the source
            // rectangle falls inside the clip set above.
            dg.drawImage(image, anchorOffset[0] + x - clipX, anchorOffset[1] + y - clipY, 0, 0);
            break;
         case 1:
            // For a mirrored draw, the source rectangle is measured from the image's right edge,
            // because the flip turns the whole image before the clip applies. Example: image width
            // 100, clipX 10 and clipWidth 20 give an offset of 100 - 30 = 70.
            dg.drawImage(image, anchorOffset[0] + x - (image.getWidth() - (clipX + clipWidth)), anchorOffset[1] + y - clipY, 0, 8192);
            break;
         case 2:
            dg.drawImage(image, anchorOffset[0] + x - clipX, anchorOffset[1] + y - (image.getHeight() - (clipY + clipHeight)), 0, 16384);
            break;
         case 3:
            // 180 is DirectGraphics.ROTATE_180, which equals a horizontal plus a vertical flip, so
            // both offsets are measured from the far edges.
            dg.drawImage(image, anchorOffset[0] + x - (image.getWidth() - (clipX + clipWidth)), anchorOffset[1] + y - (image.getHeight() - (clipY + clipHeight)), 0, 180);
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
      // Width and height come from textFont and lineHeight, not from the font set on g, so the two
      // must match for the alignment to hold.
      int stringWidth = textFont.stringWidth(string);
      int[] anchorOffset = getAnchorOffset(anchor, stringWidth, lineHeight);
      g.drawString(string, anchorOffset[0] + x, anchorOffset[1] + y, 0);
   }

   /**
    * The string is always drawn bottom-centred at (88, 204). Four white copies offset one pixel
    * each way form the outline, and the red copy is drawn last so it lies on top.
    */
   private static void drawOutlinedString(Graphics g, int y, int anchor, String string, int x, int rotate, int paint) {
      g.setColor(16777215);
      drawAlignedString(g, string, 87, 204, 33);
      drawAlignedString(g, string, 89, 204, 33);
      drawAlignedString(g, string, 88, 203, 33);
      drawAlignedString(g, string, 88, 205, 33);
      g.setColor(16711680);
      drawAlignedString(g, string, 88, 204, 33);
   }

}
