/*
 * Draws an analog clock whose hands are rows of small digit images stepped along fixed-point
 * paths, and runs a 40 ms loop that reads keys, updates the time and repaints. run calls tick,
 * which first latches the key events that keyPressed and keyReleased queue into keyStates, then
 * drives the clock or menu mode and updateClock; paint then calls drawFrame to render the dial and
 * the black band that opens over it. All state is static and shared between the thread that
 * delivers keys and paints and the loop thread; only the key masks are guarded, by the class lock.
 * Three presses of # open a menu band that either loads one of three dial stages through loadStage
 * or ends the loop. ResourceLoader must hold the archive, and width and height must be set, before
 * loadStage runs, which the constructor ensures.
 */
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ClockCanvas extends Canvas implements Runnable {
   private static final int[] keyGroupAction = { FIRE, KEY_NUM5, KEY_STAR };
   private static final int[] keyHash = { KEY_POUND };
   /**
    * Each group lists a game action, a raw key code and a digit key. isNewlyPressed fires if any
    * one of them was newly pressed.
    */
   private static final int[] keyGroupUp = {
         UP, -1, KEY_NUM2
   };
   private static final int[] keyGroupDown = {
         DOWN, -2, KEY_NUM8
   };
   private static final int[] keyGroupPrev = {
         LEFT, -3, KEY_NUM4
   };
   private static final int[] keyGroupNext = {
         RIGHT, -4, KEY_NUM6
   };
   private static final int[] allKeys = {
         UP, -1, KEY_NUM2, KEY_NUM4,
         DOWN, -2, KEY_NUM8,
         LEFT, -3, KEY_NUM4,
         RIGHT, -4, KEY_NUM6,
         FIRE, -5, KEY_STAR, KEY_NUM5, KEY_NUM7, -6,
         -7, KEY_POUND, KEY_NUM0,
   };
   private static final int[] keyGroupConfirm = {
         FIRE, -5, KEY_STAR, KEY_NUM5, KEY_NUM7, -6
   };
   /**
    * Value 0 serves both as the only screenState that is ticked and drawn and as the plain clock
    * mode in mode.
    */
   private static final int SCR_MAIN = 0;
   /** value of hashCount after three presses of # in a row */
   private static final int HASH_LIMIT = 7;
   /**
    * Mode that opens the band to 40 pixels and shows the stage icons and a second button.
    */
   private static final int MODE_MENU = 1;
   private static final int ICONS_PER_ROW = 3;
   /**
    * Drops the stage images and the hand and frame data so they can be collected; run calls it
    * once the loop has ended.
    */
   public static void releaseResources() {
      hourHandData = null;
      minuteHandData = null;
      secondHandData = null;
      frameTable = null;
      dialImage = null;
      tileImage = null;
      overlayImage = null;
   }
   /**
    * Advances the pen along angle. posX and posY are in 1/128 pixel, and length << 7 cancels the
    * >> 7 in the helpers, so each unit adds sinTable[angle] to posX and sinTable[angle + 90] to
    * posY.
    */
   private static void moveAlongAngle(int length) {
      posX += sinScaled(angle, length << 7);
      posY += cosScaled(angle, length << 7);
   }
   /**
    * Keeps angle in 0..359, as the sine table index needs. Because angle starts in range and
    * drawSequence turns it by at most a byte, a negative sum needs only one addition, e.g. 10 +
    * (-100) = -90 becomes 270.
    */
   private static void turnBy(int change) {
      angle = angle + change;
      if (angle < 0)
         angle += 360;
      else
         angle = angle % 360;
   }
   /**
    * Reads the sine table 90 degrees ahead to get the cosine; 300 wraps to index 30. deg must not
    * be negative, which turnBy guarantees for angle.
    */
   private static int cosScaled(int deg, int scale) {
      int d = deg + 90;
      d = d % 360;
      return (sinTable[d] * scale) >> 7;
   }
   /**
    * Turns the key events gathered since the last tick into per-key states. Bit 2 is set only on
    * the first tick after a press, and bit 4 while the key stays down. A release clears the key, one
    * tick late for a key that was also pressed, so a short tap still fires. Locked against
    * keyPressed and keyReleased, so that no event falls between reading and clearing the masks.
    */
   public static synchronized void latchKeys() {
      // b is the mask of key bit i in pressedKeys and releasedKeys.
      int b = 1;
      for (int i = 0; i < 32; i++) {
         if ((releasedKeys & b) != 0 && (pressedKeys & b) == 0) {
            keyStates[i] = 0;
         } else {
            // A key seen as new on the last tick becomes held (4), so bit 2 lasts one tick.
            if ((keyStates[i] & 2) != 0)
               keyStates[i] = 4;
            if ((pressedKeys & b) != 0 && (keyStates[i] & 4) == 0)
               keyStates[i] = 6;
         }
         b <<= 1;
      }
      // Releases without a press in this batch have been applied and are dropped; the rest carry
      // over to the next pass.
      releasedKeys &= pressedKeys;
      pressedKeys = 0;
   }
   /**
    * Draws nothing while hidden; the band is drawn after the dial so that it covers it.
    */
   private static void drawFrame() {
      if (running) {
         switch (screenState) {
            case SCR_MAIN:
               drawDial();
               drawTransition();
               break;
            default:
               break;
         }
      }
   }
   /**
    * Tiles lie in rows across tileImage, so the index wraps to the next row. With an image 144
    * wide and tiles 48 x 32, t = 4 gives t_x = 192, then 48 with t_y = 32. Nothing is drawn
    * without a tile image.
    */
   private static void drawTile(int px, int py, int t) {
      if (tileImage != null) {
         int w = tileImage.getWidth();
         int t_x = tileWidth * t;
         int t_y = 0;
         while (t_x >= w) {
            t_x -= w;
            t_y += tileHeight;
         }
         // The clip shows only that tile and is left set; drawDial resets it afterwards.
         canvasGraphics.setClip(px, py, tileWidth, tileHeight);
         canvasGraphics.drawImage(tileImage, px - t_x, py - t_y,
               Graphics.TOP | Graphics.LEFT);
      }
   }
   /**
    * Icon sheet of 32x32 cells, ICONS_PER_ROW per row. Cell i is at column i % 3, row i / 3. The
    * caller's clip is restored before returning.
    */
   private static void drawIcon(int i, int x, int y, int anchor) {
      int icon_x = 0, icon_y = 0;
      int clipX = canvasGraphics.getClipX();
      int clipY = canvasGraphics.getClipY();
      int clipW = canvasGraphics.getClipWidth();
      int clipH = canvasGraphics.getClipHeight();
      int iconWidth = 32;
      int iconHeight = 32;
      // Example: i = 4 is column 1, row 1, so the sheet is drawn 32 pixels left of and above the
      // target.
      icon_x = i % ICONS_PER_ROW;
      icon_y = i / ICONS_PER_ROW;
      // Anchors are applied here because the target is one cell, not the whole sheet; 0 means top
      // left.
      if (anchor != 0) {
         if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
            x = x - (iconWidth >> 1);
         else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
            x = x - iconWidth;
         if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
            y = y - (iconHeight >> 1);
         else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
            y = y - iconHeight;
      }
      int cx = x;
      int cy = y;
      int cw = iconWidth;
      int ch = iconHeight;
      // The clip is moved in to the caller's top and left edges and capped to its size, so the
      // cell does not draw past them.
      if (cx < clipX)
         cx = clipX;
      if (cy < clipY) {
         ch += cy - clipY;
         cy = clipY;
      }
      if (cw > clipW)
         cw = clipW;
      if (ch > clipH)
         ch = clipH;
      canvasGraphics.setClip(cx, cy, cw, ch);
      // Offsetting the whole sheet by the cell position puts the chosen cell at (x, y), inside the
      // clip just set.
      canvasGraphics.drawImage(iconSheet, x - icon_x * iconWidth, y - icon_y
            * iconHeight, Graphics.LEFT | Graphics.TOP);
      canvasGraphics.setClip(clipX, clipY, clipW, clipH);
   }
   /**
    * The button sheet has three cells across its top half, drawn for i 0 to 2, and one full-width
    * cell in its bottom half for any larger i. Clipping and anchoring work as in drawIcon, and the
    * bottom edge is also trimmed.
    */
   private static void drawButton(int i, int x, int y, int anchor) {
      int cell_x = 0, cell_y = 0;
      int clipX = canvasGraphics.getClipX();
      int clipY = canvasGraphics.getClipY();
      int clipW = canvasGraphics.getClipWidth();
      int clipH = canvasGraphics.getClipHeight();
      int buttonWidth = 0;
      int buttonHeight = 0;
      if (i < 3) {
         cell_x = i;
         cell_y = 0;
         buttonWidth = buttonImage.getWidth() / 3;
         buttonHeight = buttonImage.getHeight() >> 1;
      } else {
         cell_x = 0;
         cell_y = 1;
         buttonWidth = buttonImage.getWidth();
         buttonHeight = buttonImage.getHeight() >> 1;
      }
      if (anchor != 0) {
         if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
            x = x - (buttonWidth >> 1);
         else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
            x = x - buttonWidth;
         if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
            y = y - (buttonHeight >> 1);
         else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
            y = y - buttonHeight;
      }
      int cx = x;
      int cy = y;
      int cw = buttonWidth;
      int ch = buttonHeight;
      if (cx < clipX)
         cx = clipX;
      if (cy < clipY) {
         ch += cy - clipY;
         cy = clipY;
      }
      // A button starting below the caller's clip gets zero height, and one that crosses the
      // clip's bottom is cut there.
      if (cy > clipY + clipH)
         ch = 0;
      if (cw > clipW)
         cw = clipW;
      if (cy + ch > clipY + clipH)
         ch = clipY + clipH - cy;
      canvasGraphics.setClip(cx, cy, cw, ch);
      canvasGraphics.drawImage(buttonImage, x - cell_x * buttonWidth, y
            - cell_y * buttonHeight, Graphics.LEFT | Graphics.TOP);
      canvasGraphics.setClip(clipX, clipY, clipW, clipH);
   }
   /**
    * While deadline is in the future, the black band opens by 1 pixel per tick up to flashLimit.
    * Afterwards it closes, and reaching 0 returns to the clock mode. Example: the menu's 40 ticks
    * at 40 ms take about 1.6 s to open.
    */
   private static void drawTransition() {
      if (deadline > System.currentTimeMillis()) {
         if (flashLevel < flashLimit)
            flashLevel++;
      } else if (flashLevel > 0) {
         flashLevel--;
         if (flashLevel == 0)
            resetMode();
      }
      // The band spans flashLevel pixels on each side of the middle row. With height 320 and
      // flashLevel 10, it fills rows 150 to 169, and the white edges fall on rows 150 and 170.
      if (flashLevel > 0) {
         canvasGraphics.setColor(0x000000);
         // One extra row keeps the lower white edge inside the clip.
         canvasGraphics.setClip(0, (height >> 1) - flashLevel, width,
               (flashLevel << 1) + 1);
         canvasGraphics.fillRect(0, (height >> 1) - flashLevel, width,
               flashLevel << 1);
         // Contents sit at the top of the fully opened band. With height 320 in the menu
         // (flashLimit 40), y is 122, the icons sit at 142 and the lower button at 180, and the
         // clip hides whatever the band has not reached yet.
         int y = (height >> 1) - flashLimit + 2;
         switch (mode) {
            case MODE_MENU:
               drawButton(0, width >> 1, y, Graphics.TOP | Graphics.HCENTER);
               // Three 32-pixel icons placed 40 apart span 112 pixels, so this centres the row.
               int icon_x = (width - 112) >> 1;
               for (int i = 0; i < ICONS_PER_ROW; i++) {
                  int icon = ICONS_PER_ROW + i;
                  // The selected stage uses the cell one row above.
                  if (menuFocus == 0 && menuIndex == i)
                     icon -= ICONS_PER_ROW;
                  drawIcon(icon, icon_x + i * 40, y + 20,
                        Graphics.TOP | Graphics.LEFT);
               }
               // menuFocus 1 means the focus is on the button below the icons rather than on the
               // icon row.
               if (menuFocus == 1)
                  drawButton(2, width >> 1, y + 58, Graphics.TOP
                        | Graphics.HCENTER);
               else
                  drawButton(1, width >> 1, y + 58, Graphics.TOP
                        | Graphics.HCENTER);
               break;
            case SCR_MAIN:
               // In the clock mode any key opens the band for 2 s and shows the full-width button
               // cell at its centre.
               drawButton(3, width >> 1, height >> 1, Graphics.HCENTER
                     | Graphics.VCENTER);
               break;
            default:
               break;
         }
         // White lines mark both edges of the band.
         canvasGraphics.setColor(0xffffff);
         canvasGraphics.drawLine(0, (height >> 1) - flashLevel, width, (height >> 1) - flashLevel);
         canvasGraphics.drawLine(0, (height >> 1) + flashLevel, width, (height >> 1) + flashLevel);
      }
   }
   /**
    * Draws one hand from triples of (frame, count, turn), starting at (x, y) with startAngle. Each
    * triple first turns by its signed byte. It then either moves count units without drawing, when
    * frame is -1, or stamps digitImages[frame] count times, one unit apart.
    */
   private static void drawSequence(byte[] sequence, int x, int y,
         int startAngle) {
      // A sequence whose first byte is -2 draws nothing.
      if (sequence == null || (sequence[0] == -2))
         return;
      angle = startAngle;
      // Positions are fixed point with 7 fractional bits, so fractional steps add up across units.
      posX = x << 7;
      posY = y << 7;
      int i = 0;
      while (i < sequence.length) {
         byte frame = sequence[i++];
         byte num = sequence[i++];
         turnBy(sequence[i++]);
         if (frame == -1)
            moveAlongAngle(num);
         else {
            for (int j = 0; j < num; j++) {
               canvasGraphics.drawImage(digitImages[frame], posX >> 7, posY
                     >> 7, Graphics.VCENTER | Graphics.HCENTER);
               moveAlongAngle(1);
            }
         }
      }
   }
   /**
    * Paints back to front: background, dial, tile, the hour, minute and second hands, the pivot
    * cap, then the overlay. Every element is offset from dialLeft and dialTop, so it stays centred
    * with the dial.
    */
   private static void drawDial() {
      canvasGraphics.setClip(0, 0, width, height);
      canvasGraphics.setColor(bgColor);
      canvasGraphics.fillRect(0, 0, width, height);
      if (dialImage != null)
         canvasGraphics.drawImage(dialImage, dialLeft, dialTop, Graphics.TOP
               | Graphics.LEFT);
      // The tile is hidden while blinkCountdown runs down.
      if (blinkCountdown == 0) {
         drawTile(dialLeft + dialOffsetX, dialTop + dialOffsetY,
               tileFrame);
      }
      // drawTile left a clip around the tile, which would otherwise cut off the hands.
      canvasGraphics.setClip(0, 0, width, height);
      drawSequence(hourHandData, dialLeft + pivotX, dialTop + pivotY, hourAngle);
      drawSequence(minuteHandData, dialLeft + pivotX, dialTop + pivotY, minAngle);
      drawSequence(secondHandData, dialLeft + pivotX, dialTop + pivotY, secAngle);
      // digitImages[1] is stamped on the pivot, above the start of all hands.
      canvasGraphics.drawImage(digitImages[1], dialLeft + pivotX, dialTop
            + pivotY, Graphics.VCENTER | Graphics.HCENTER);
      if (overlayImage != null)
         canvasGraphics.drawImage(overlayImage, dialLeft + overlayX, dialTop
               + overlayY, Graphics.TOP | Graphics.LEFT);
   }
   /**
    * Maps a key code to its bit, 0 to 27, in the key masks and keyStates. Digits map to their own
    * number, -6 and 100 share a bit, and so do -7 and 101. Any other code gives -1, which
    * keyPressed and keyReleased skip.
    */
   private static int keyToBit(int keyCode) {
      switch (keyCode) {
         case LEFT:
            return 12;
         case -4:
            return 24;
         case RIGHT:
            return 13;
         case -2:
            return 22;
         case UP:
            return 10;
         case -5:
            return 25;
         case DOWN:
            return 11;
         case -3:
            return 23;
         case -1:
            return 21;
         case KEY_NUM1:
            return 1;
         case KEY_NUM2:
            return 2;
         case KEY_NUM5:
            return 5;
         case KEY_NUM6:
            return 6;
         case KEY_NUM3:
            return 3;
         case KEY_NUM4:
            return 4;
         case KEY_NUM8:
            return 8;
         case KEY_NUM9:
            return 9;
         case KEY_NUM0:
            return 0;
         case KEY_NUM7:
            return 7;
         case -6:
         case 100:
            return 26;
         case -7:
         case 101:
            return 27;
         case FIRE:
            return 16;
         case 9:
            return 17;
         case 10:
            return 18;
         case 11:
            return 19;
         case 12:
            return 20;
         case KEY_POUND:
            return 15;
         case KEY_STAR:
            return 14;
         default:
            return -1;
      }
   }
   /**
    * Runs once per loop pass. latchKeys comes first so that isNewlyPressed sees this pass's
    * presses; menu input then changes mode, stage or the deadline, and updateClock sets the hand
    * angles that the following paint uses.
    */
   private void tick() {
      if (running) {
         latchKeys();
         switch (screenState) {
            case SCR_MAIN:
               switch (mode) {
                  case SCR_MAIN: //main loop
                     if (hashCount == HASH_LIMIT) {
                        enterMenu();
                        // Resetting the count keeps the next pass from entering the menu again.
                        hashCount = 0;
                     }
                     break;
                  case MODE_MENU:
                     if (isNewlyPressed(keyGroupPrev)) {
                        menuIndex--;
                        if (menuIndex < 0)
                           menuIndex = menuIndex + ICONS_PER_ROW;
                        // Each menu input pushes the 30 s timeout further out, so the band stays
                        // open while in use.
                        deadline = System.currentTimeMillis() + 30000;
                     }
                     if (isNewlyPressed(keyGroupNext)) {
                        menuIndex++;
                        menuIndex %= ICONS_PER_ROW;
                        deadline = System.currentTimeMillis() + 30000;
                     }
                     if (isNewlyPressed(keyGroupUp)
                           || isNewlyPressed(keyGroupDown)) {
                        // menuFocus toggles between the icon row (0) and the button (1).
                        menuFocus = (menuFocus + 1) % 2;
                        deadline = System.currentTimeMillis() + 30000;
                     }
                     if (menuFocus == 0) {
                        if (isNewlyPressed(keyGroupConfirm)) {
                           // loadStage leaves stage one higher, so it is set again from menuIndex.
                           // Setting deadline to 0 makes the band close, and resetMode runs once
                           // the band reaches 0.
                           stage = menuIndex;
                           loadStage();
                           deadline = 0;
                        }
                     } else {
                        if (isNewlyPressed(keyGroupConfirm)) {
                           // Ends the do-while in run, which then frees resources and shuts the
                           // app down.
                           active = false;
                        }
                     }
                     break;
                  default:
                     break;
               }
               // Runs in every mode, so the hands keep moving under the menu.
               updateClock();
               break;
            default:
               break;
         }
      }
   }
   /**
    * Stops ticks and drawing and forgets held keys, so no key stays down after the canvas returns.
    */
   public void hideNotify() {
      if (running) {
         clearKeys();
         running = false;
      }
   }
   /**
    * Returns to the clock mode, whose band opens only 10 pixels.
    */
   private static void resetMode() {
      mode = SCR_MAIN;
      flashLimit = 10;
   }
   /**
    * Opens the menu band, 40 pixels each way, for 30 s unless input extends it.
    */
   private static void enterMenu() {
      mode = MODE_MENU;
      flashLimit = 40;
      deadline = System.currentTimeMillis() + 30000;
   }
   /**
    * Loads the current stage's tables and images unless that stage is already loaded. Archive
    * entries come in groups of three, one per stage, at base + stage: stage 2, for example, reads
    * hand data from entries 9, 12 and 15 and its frame table from 45, the last entry.
    */
   public static void loadStage() {
      if (stage == loadedStage)
         return;
      loadedStage = stage;
      // The sine table and digit images are shared by all stages and loaded only once.
      if (sinTable == null)
         sinTable = ResourceLoader.loadEntry((byte) 6);
      for (int i = 0; i < digitImages.length; i++) {
         if (digitImages[i] == null)
            digitImages[i] = ResourceLoader.loadImage(i);
      }
      pivotX  = ResourceLoader.readInt((byte) (16 + stage));
      pivotY  = ResourceLoader.readInt((byte) (19 + stage));
      hourHandData  = ResourceLoader.loadEntry((byte) (7 + stage));
      minuteHandData   = ResourceLoader.loadEntry((byte) (10 + stage));
      secondHandData  = ResourceLoader.loadEntry((byte) (13 + stage));
      bgColor = ResourceLoader.readInt((byte) (40 + stage));
      dialOffsetX = ResourceLoader.readInt((byte) (28 + stage));
      dialOffsetY = ResourceLoader.readInt((byte) (31 + stage));
      tileWidth = ResourceLoader.readInt((byte) (34 + stage));
      tileHeight = ResourceLoader.readInt((byte) (37 + stage));
      frameTable = ResourceLoader.loadEntry((byte) (43 + stage));
      overlayX = ResourceLoader.readInt((byte) (22 + stage));
      overlayY = ResourceLoader.readInt((byte) (25 + stage));
      // Image names count stages from 1, so stage 0 reads "/data10", "/data11" and "/data12".
      // stage keeps this value until the menu sets it again.
      stage++;
      try {
         dialImage = Image.createImage("/data" + stage + "0");
         // The dial is centred on the screen.
         dialLeft = (width - dialImage.getWidth()) >> 1;
         dialTop = (height - dialImage.getHeight()) >> 1;
         // -2 in the archive means the value is taken from the dial image: its centre for the
         // pivot, or its size for the tile.
         if (pivotX == -2)
            pivotX = dialImage.getWidth() >> 1;
         if (pivotY == -2)
            pivotY = dialImage.getHeight() >> 1;
         if (tileWidth == -2)
            tileWidth = dialImage.getWidth();
         if (tileHeight == -2)
            tileHeight = dialImage.getHeight();
      } catch (Exception ex) {
         // Without a dial image the hands turn about the screen centre.
         dialImage = null;
         dialLeft = 0;
         dialTop = 0;
         pivotX = width >> 1;
         pivotY = height >> 1;
      }
      try {
         // A missing tile or overlay image only leaves that layer out; drawDial and drawTile check
         // for null.
         tileImage = Image.createImage("/data" + stage + "1");
      } catch (Exception e) {
         tileImage = null;
      }
      try {
         overlayImage = Image.createImage("/data" + stage + "2");
      } catch (Exception e) {
         overlayImage = null;
      }
      screenState = SCR_MAIN;
   }
   /**
    * True if any key of the group has bit 2 set, that is, was first seen down on this pass.
    */
   private static boolean isNewlyPressed(int keys[]) {
      for (int i = 0; i < keys.length; i++) {
         if ((keyStates[keyToBit(keys[i])] & 2) != 0)
            return true;
      }
      return false;
   }
   /**
    * running follows showNotify and hideNotify and gates tick and drawFrame; active keeps the loop
    * in run going and allows paint.
    */
   public static boolean running = false;
   public static boolean active = false;
   /**
    * Key bits gathered by the event callbacks between passes, then read and cleared by latchKeys
    * under the class lock.
    */
   private static int pressedKeys, releasedKeys;
   public void keyPressed(int keyCode) {
      // each # press shifts in a 1 bit, any other key resets the count
      if (keyCode == KEY_POUND)
         hashCount = hashCount + hashCount + 1;
      else
         hashCount = 0;
      // Unknown keys still count for hashCount and the deadline, but set no bit.
      int bit = keyToBit(keyCode);
      if (bit != -1)
         synchronized (ClockCanvas.class) {
            pressedKeys |= (1 << bit);
         }
      switch (mode) {
         case SCR_MAIN:
            // Any key in the clock mode opens the band for 2 s; in the menu, a key extends the 30
            // s timeout.
            deadline = System.currentTimeMillis() + 2000;
            break;
         case MODE_MENU:
         case 2:
            deadline = System.currentTimeMillis() + 30000;
            break;
         default:
            break;
      }
   }
   public void keyReleased(int keyCode) {
      int bit = keyToBit(keyCode);
      if (bit != -1)
         synchronized (ClockCanvas.class) {
            releasedKeys |= (1 << bit);
         }
   }
   public void paint(Graphics g) {
      if (!active)
         return;
      // The helpers draw through this static reference, which is only used while paint runs.
      canvasGraphics = g;
      drawFrame();
   }
   /**
    * Loaded from archive entries 0 to 3. [1] is the pivot cap, and the hand data picks among the
    * images by frame, which must be 0 to 3.
    */
   private static Image[] digitImages = new Image[4];
   private static Image dialImage = null;
   private static Image tileImage = null;
   private static Image overlayImage = null;
   private static Image iconSheet = null;
   private static Image buttonImage = null;
   /**
    * Cell index in tileImage, set from frameTable on every pass.
    */
   private static int tileFrame = 1;
   /**
    * Passes left with the tile hidden; 0 means the tile is shown.
    */
   private static int blinkCountdown = 0;
   private static int tileWidth = 48;
   private static int tileHeight = 32;
   private static int dialOffsetX = 64;
   private static int dialOffsetY = 8;
   private static int overlayX = 64;
   private static int overlayY = 8;

   private static int bgColor = 0xffffff;
   private static int tenthAngle = 0;
   private static int secOnesAngle = 0;
   private static int secTensAngle = 0;
   /**
    * Hand angles in 0..359, in the form drawSequence takes them, set by updateClock.
    */
   private static int secAngle = 0;
   private static int minAngle = 0;
   private static int hourAngle = 0;
   private static int bgMode = 0;
   private static int stage = 0;
   /**
    * -1 matches no stage, so the first loadStage always loads.
    */
   private static int loadedStage = -1;
   private static int menuFocus = 0;
   private static int menuIndex = stage;

   private static Random random = new Random();

   private static int screenState = SCR_MAIN;
   private static int mode = SCR_MAIN;
   private static int frameSize = 32;
   /**
    * Band half-height to open to: 10 in the clock mode, 40 in the menu.
    */
   private static int flashLimit = 10;
   /**
    * Time in ms until which the band stays open; 0 closes it.
    */
   private static long deadline = 0;
   private static int hashCount = 0;
   private static int keyPosition = 0;
   private static int ticks = 1;
   private static int stepCount = 1;
   private static int spare = 0;
   private static int lastPage = -1;
   private static int lastMode = -1;
   /**
    * Current band half-height in pixels, changed by 1 per drawn frame.
    */
   private static int flashLevel = 0;
   private static int pivotX, pivotY;
   /** animation data for second hand */
   private static byte[] secondHandData;
   /** animation data for minute hand */
   private static byte[] minuteHandData;
   /** animation data for hour hand */
   private static byte[] hourHandData;
   /** table with mapping time slot (index) -> tile frame */
   private static byte[] frameTable;
   /**
    * Per-bit key state from latchKeys: 0 up, 6 newly pressed, 4 held.
    */
   private static int[] keyStates = new int[32];
   private static Graphics canvasGraphics;
   private static int width;
   private static int height;
   private static int dialLeft, dialTop;

   /**
    * The archive must be loaded before any image or stage entry is read, and width and height must
    * be set before loadStage centres the dial. Full-screen mode is set first so that the size read
    * is the full screen.
    */
   public ClockCanvas(Display display) {
      ResourceLoader.loadArchive("/data00");
      setFullScreenMode(true);
      hashCount = 0;
      clearKeys();
      width = getWidth();
      height = getHeight();
      iconSheet = ResourceLoader.loadImage(5);
      buttonImage = ResourceLoader.loadImage(4);
      loadStage();
   }

   /**
    * Clears pending events and states, so no key counts as down afterwards.
    */
   private static void clearKeys() {
      pressedKeys = 0;
      releasedKeys = 0;
      for (int i = 0; i < 32; i++) {
         keyStates[i] = 0;
      }
   }

   private static byte[] sinTable = null;
   private static int posX = 0;
   private static int posY = 0;
   private static int angle = 0;

   /**
    * Loop thread, started once by myApp. Each pass ticks, then repaint and serviceRepaints
    * complete the paint before the wait, so each frame shows the state of that pass.
    */
   public void run() {
      active = true;
      long lastTime = System.currentTimeMillis();
      int ticklength = 40;
      do {
         tick();
         repaint();
         serviceRepaints();
         try {
            long timePassed = System.currentTimeMillis() - lastTime;
            // Sleeps only for what is left of the 40 ms tick: a pass taking 15 ms sleeps 25 ms,
            // and one taking 50 ms does not sleep.
            if (timePassed < ticklength) {
               Thread.sleep(ticklength - timePassed);
            }
            lastTime = System.currentTimeMillis();
         } catch (InterruptedException ex) {
            // An interrupt only yields; the loop goes on while active is true.
            Thread.yield();
         }
      } while (active);
      releaseResources();
      myApp.shutdown();
   }
   /**
    * Starts ticks and drawing with no stale keys; a second call while running does nothing.
    */
   public void showNotify() {
      if (running) {
         return;
      }
      clearKeys();
      running = true;
   }
   /**
    * Scales the table entry by scale / 128, so with scale 128 (one unit) the result is the entry
    * itself.
    */
   private static int sinScaled(int deg, int scale) {
      deg = deg % 360;
      return (sinTable[deg] * scale) >> 7;
   }
   private static void updateClock() {
      Calendar cal = Calendar.getInstance();
      tenthAngle = (cal.get(Calendar.MILLISECOND) / 100) * 36;
      secOnesAngle = (cal.get(Calendar.SECOND) % 10) * 36;
      secTensAngle = (cal.get(Calendar.SECOND) / 10 % 5) * 72;
      // Angles count down from 180 as time runs: 0 s gives 180, 15 s gives 90, and 45 s gives -90,
      // which is wrapped to 270 below.
      secAngle = 180 - (cal.get(Calendar.SECOND)) * 6;
      minAngle = 180 - (cal.get(Calendar.MINUTE)) * 6;
      // The hour hand also moves half a degree per minute, so 14:30 gives 180 - 60 - 15 = 105.
      hourAngle = 180 - (cal.get(Calendar.HOUR_OF_DAY) % 12) * 30 - (cal.get(Calendar.MINUTE) >> 1);
      if (secAngle < 0)
         secAngle += 360;
      if (minAngle < 0)
         minAngle += 360;
      if (hourAngle < 0)
         hourAngle += 360;

      if (tileImage != null) {
         // MILLISECOND / 50 runs from 0 to 19, so frameTable needs 20 entries, one per 50 ms slot.
         tileFrame = frameTable[cal.get(Calendar.MILLISECOND) / 50];
         if (blinkCountdown == 0) {
            // A blink starts only when a pass lands in the first 10 ms of a second. It then hides
            // the tile for 10 passes, about 400 ms.
            if ((cal.get(Calendar.MILLISECOND) / 10) == 0) {
               blinkCountdown = 10;
            }
         } else {
            blinkCountdown--;
         }
      }
   }
}
