/*
 * Loads a level's packed binary resource into one shared byte buffer and draws from it: single
 * tiles, multi-tile animation frames, whole scenes made of tile groups, animated sprites and text
 * labels, word-wrapped bitmap-font text and boxes built from slot images. Every read goes through
 * the cursor pos over data. Each drawing method saves pos, jumps through the offsets tables that
 * loadLevelMode fills, and restores pos afterwards, so loadLevelMode must run before any drawing
 * and the caller must set graphics. setSlotImage fills slotBounds and tileMetrics, which the box,
 * alignment and width helpers then rely on. The scratch arrays are static and reused, so an array
 * returned by one call is overwritten by the next.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer {
   private static boolean busy;
   /**
    * Whole level resource. Every offset in offsets is an absolute index into this buffer.
    */
   private static byte[] data;
   private static int pos;
   /**
    * Eight index tables read at load. Table 0 locates tile-set frame records, 1 tile groups, 2
    * animations, 4 scenes, and table 5 is used for level 5.
    */
   private static int[][] offsets;
   private static int tick;
   /**
    * Frame returned by the last drawFrame for each animated sprite of the current scene. drawScene
    * indexes it by sprite number, so a scene may hold at most 16 animated sprites.
    */
   private static int[] slotStates;
   private static int currentGroup;
   private static int[] spriteRecord;
   private static boolean firstFrame;
   /**
    * Ten bytes read from a scene's trailer on its first drawn frame. Entry 8 is a target count
    * (255 means none) and entry 9 counts down once per draw.
    */
   private static int[] state;
   public static int[] slotImages;
   /**
    * Per slot: cell width, cell height, top y of the second tile and height of the second tile,
    * all taken from animation frame 16.
    */
   private static int[][] slotBounds;
   /**
    * Left cap width, right cap width, middle section width and cap height, taken from animation
    * frame 15 of the last slot image set.
    */
   private static int[] tileMetrics;
   public static Graphics graphics;
   private static int clipDepth;
   /**
    * Saved clip rectangles (x, y, w, h). The array has room for four nested pushClip calls.
    */
   private static int[][] clipStack;
   private static int[] searchRect;
   private static int[] candidateRect;
   private static int[] intersection;

   public static void loadLevel(String file, int mapIndex) {
      loadLevelMode(file, mapIndex, -1);
   }

   /**
    * The four slot images are cleared so that getSlotBounds and the box helpers treat every slot
    * as empty until setSlotImage runs again.
    */
   public static void loadLevelMode(String file, int mapIndex, int startMode) {
      slotImages[0] = -1;
      slotImages[1] = -1;
      slotImages[2] = -1;
      slotImages[3] = -1;
      data = readFile(file);
      pos = 0;
      // The file's first byte is skipped. The next byte counts a block of bytes that is also
      // skipped, which places pos at the start of the eight offset tables.
      readByte();
      GameState.levelIndex = mapIndex;
      if (GameState.icons == null) {
         GameState.icons = new Image[10];
      }

      int layoutCount = readByte();
      pos += layoutCount;
      // The chosen layout maps each tile set to an icon index, and -1 means no image. It is kept
      // in GameState.bestScores, which drawTile reads to pick the image for each tile set.
      if (mapIndex == 0 && startMode == 1) {
         GameState.bestScores = GameState.tileMap[mapIndex];
      } else {
         GameState.bestScores = GameState.levelMap[mapIndex];
      }

      int[] layout = GameState.bestScores;
      // When the game is not yet ready, any icon the new layout does not reference is dropped
      // before loading, so unused images can be collected first.
      if (!GameState.ready) {
         int iconCount = GameState.icons.length;
         int[] inUse = new int[iconCount];

         int p;
         for(p = 0; p < layout.length; ++p) {
            if (layout[p] >= 0) {
               inUse[layout[p]] = -1;
            }
         }

         for(p = 0; p < iconCount; ++p) {
            if (inUse[p] == 0) {
               GameState.icons[p] = null;
            }
         }

         System.gc();
      }

      for(int p = 0; p < layout.length; ++p) {
         if (layout[p] != -1 && GameState.icons[layout[p]] == null) {
            try {
               // The icon index becomes a lowercase letter, so index 0 loads "/img/a.png" and
               // index 2 loads "/img/c.png". A failed load leaves the slot null, and drawTile then
               // skips that tile set.
               String newFile = "/img/" + (char)(layout[p] + 97) + ".png";
               GameState.icons[layout[p]] = Image.createImage(newFile);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }

      // Each table is a count byte followed by that many big-endian shorts. Tables are read in
      // order, so the layout of the offsets section must match offsets.length, which is 8.
      for(int i = 0; i < offsets.length; ++i) {
         offsets[i] = new int[readByte()];

         for(int j = 0; j < offsets[i].length; ++j) {
            offsets[i][j] = readShort();
         }
      }

      // For level 5 the cursor is moved past the first two shorts at table 5's first offset.
      // Drawing calls restore pos afterwards, so this only matters to reads that follow directly.
      if (GameState.levelIndex == 5) {
         pos = offsets[5][0];
         readShort();
         readShort();
      }

      for(int j = 0; j < slotStates.length; ++j) {
         slotStates[j] = 0;
      }

   }

   public static void releaseLevel() {
      GameState.icons = null;
      data = null;
      System.gc();
   }

   public static byte[] readFile(String file) {
      // The buffer has a fixed size of 12000 bytes. If the stream fails or ends early, the
      // exception is caught after closing the stream and the buffer is still returned; any
      // unfilled bytes stay zero. An Error is rethrown after closing.
      byte[] data = new byte[12000];
      DataInputStream dataStream = null;

      try {
         dataStream = new DataInputStream(ResourceLoader.getResourceStream(file));
         dataStream.readFully(data);
         dataStream.close();
      } catch (Exception e) {
         if (dataStream != null) {
            try {
               dataStream.close();
            } catch (IOException closeError) {
               ;
            }
         }
      } catch (Error err) {
         if (dataStream != null) {
            try {
               dataStream.close();
            } catch (IOException closeError) {
               ;
            }
         }

         throw err;
      }

      return data;
   }

   private static int readByte() {
      // Masking gives an unsigned value from 0 to 255 and advances the cursor by one byte.
      return data[pos++] & 255;
   }

   private static int readShort() {
      // Big-endian unsigned 16-bit value. For example, bytes 0x01 and 0x2C give 256 + 44 = 300.
      return (readByte() << 8) + readByte();
   }

   /**
    * Reads a 7-byte placement record: id byte, align byte, a base short, then x and y. It returns
    * {id, x, y}. With align 1, y is measured up from the screen bottom. For example, with height
    * 320, base 40 and y 20, the result is y = 320 - 40 - 20 = 260.
    */
   private static int[] readSprite() {
      int[] rec = new int[3];
      rec[0] = readByte();
      int align = readByte();
      int bgY = readShort();
      rec[1] = readShort();
      rec[2] = readShort();
      if (align == 1) {
         rec[2] = GameView.height - bgY - rec[2];
      }

      return rec;
   }

   /**
    * Saves the current clip on clipStack and replaces it, so it does not intersect with the old
    * clip. Every call must be paired with popClip, and no more than four may be nested.
    */
   public static final void pushClip(int x, int y, int w, int h) {
      clipStack[clipDepth][0] = graphics.getClipX();
      clipStack[clipDepth][1] = graphics.getClipY();
      clipStack[clipDepth][2] = graphics.getClipWidth();
      clipStack[clipDepth][3] = graphics.getClipHeight();
      ++clipDepth;
      graphics.setClip(x, y, w, h);
   }

   public static final void popClip() {
      --clipDepth;
      graphics.setClip(clipStack[clipDepth][0], clipStack[clipDepth][1], clipStack[clipDepth][2], clipStack[clipDepth][3]);
   }

   /**
    * A tile frame record is 9 bytes at offsets[0][tileSet] + tileFrame * 9: one skipped byte, then
    * source x, y, width and height within the tile set's image. maxW can only narrow the width. A
    * non-negative maxH replaces the height outright. A value of -1 leaves either one unchanged.
    */
   private static void drawTile(int tileSet, int tileFrame, int x, int y, int maxW, int maxH) {
      int save = pos;
      pos = offsets[0][tileSet] + tileFrame * 9;
      readByte();
      int tileX = readShort();
      int tileY = readShort();
      int tileW = readShort();
      int tileH = readShort();
      if (maxW >= 0 && maxW < tileW) {
         tileW = maxW;
      }

      if (maxH >= 0) {
         tileH = maxH;
      }

      pos = save;
      // Tiles that lie fully off screen are skipped. A tile whose set has no icon mapping, or
      // whose icon failed to load, draws nothing.
      if (x + tileW >= 0 && y + tileH >= 0 && x <= GameView.width && y <= GameView.height) {
         int imageIndex;
         if ((imageIndex = GameState.bestScores[tileSet]) >= 0 && GameState.icons[imageIndex] != null) {
            int spill;
            // Rows past the screen bottom are cut from the source region. For example, with height
            // 320, y 300 and tileH 40, spill is 20, so only the top 20 rows are drawn.
            if ((spill = y + tileH - GameView.height) > 0) {
               graphics.drawRegion(GameState.icons[imageIndex], tileX, tileY, tileW, tileH - spill, 0, x, y, 0);
            } else {
               graphics.drawRegion(GameState.icons[imageIndex], tileX, tileY, tileW, tileH, 0, x, y, 0);
            }

         }
      } else {
         pos = save;
      }
   }

   public static int drawFrame(int img, int frame, int x, int y) {
      return drawAnimFrame(img, frame, x, y, -1, -1, -1);
   }

   /**
    * An animation starts at offsets[2][img] with a frame count byte and one skipped byte. Then
    * come 3-byte frame entries (a short index of the frame's first tile record, then a tile count
    * byte), and then 7-byte tile records (tile set byte, frame short, x short, y short). An
    * out-of-range frame falls back to 0. The return value is the next frame, wrapping to 0 after
    * the last one. For example, with 4 frames, frame 1 returns 2 and frame 3 returns 0.
    */
   public static int drawAnim(int img, int frame, int x, int y) {
      int startFrame = -1;
      int animMode = -1;
      int startOffset = -1;
      int save = pos;
      pos = offsets[2][img];
      int animCount = readByte();
      if (frame >= animCount) {
         frame = 0;
      }

      int pos1 = pos + frame * 3 + 1;
      byte numTileSets = data[pos1 + 2];
      // Jumps past the count byte, the skipped byte and all frame entries, then moves by the first
      // tile index times the 7-byte record size.
      pos = offsets[2][img] + 2 + animCount * 3 + (((data[pos1] & 255) << 8) + (data[pos1 + 1] & 255)) * 7;

      for(int i = 0; i < numTileSets; ++i) {
         int tileSet = readByte();
         int tileFrame = readShort();
         int tileX = readShort() + x;
         int tileY = readShort() + y;
         drawTile(tileSet, tileFrame, tileX, tileY, -1, -1);
      }

      pos = save;
      if (--animCount <= frame) {
         return 0;
      } else {
         return frame + 1;
      }
   }

   /**
    * Works like drawAnim, but also passes maxW to every tile, with height left uncapped, and
    * supports the id variants below. For example, img 1003 draws animation 3 with its last tile's
    * frame replaced by LevelTables.idsA[frame]. The scale argument is not read here.
    */
   public static int drawAnimFrame(int img, int frame, int x, int y, int maxW, int maxH, int scale) {
      int autoScale = 0;
      int colorIndex = 0;

      // ids above 1000 / 2000 select a variant for the last tile of the frame
      if (img > 2000) {
         img -= 2000;
         colorIndex = 1;
      } else if (img > 1000) {
         img -= 1000;
         autoScale = 1;
      }

      int save = pos;
      pos = offsets[2][img];
      int animCount = readByte();
      if (frame >= animCount) {
         frame = 0;
      }

      int pos1 = pos + frame * 3 + 1;
      byte numTileSets = data[pos1 + 2];
      pos = offsets[2][img] + 2 + animCount * 3 + (((data[pos1] & 255) << 8) + (data[pos1 + 1] & 255)) * 7;

      for(int i = 0; i < numTileSets; ++i) {
         int tileSet = readByte();
         int tileFrame = readShort();
         int tileX = readShort() + x;
         int tileY = readShort() + y;
         if (autoScale != 0 && i == numTileSets - 1) {
            tileFrame = LevelTables.idsA[frame];
         }

         if (colorIndex != 0 && i == numTileSets - 1) {
            tileFrame = LevelTables.idsB[frame];
            // In the 2000 variant, the last tile is also moved to LevelTables.range[0], range[1]
            // relative to x, y, instead of using its stored position.
            tileX = LevelTables.range[0] + x;
            tileY = LevelTables.range[1] + y;
         }

         drawTile(tileSet, tileFrame, tileX, tileY, maxW, -1);
      }

      pos = save;
      if (--animCount <= frame) {
         return 0;
      } else {
         return frame + 1;
      }
   }

   /**
    * Always draws a frame of animation 11, with tiles positioned relative to x, y and cut to the
    * clip rectangle x, y, w, h. The previous clip is restored before returning. The return value
    * follows the same next-frame rule as drawAnim.
    */
   public static int drawClipped(int img, int frame, int x, int y, int w, int h, int align) {
      int save = pos;
      pos = offsets[2][11];
      int animCount = readByte();
      if (frame >= animCount) {
         frame = 0;
      }

      int pos1 = pos + frame * 3 + 1;
      byte numTileSets = data[pos1 + 2];
      pos = offsets[2][11] + 2 + animCount * 3 + (((data[pos1] & 255) << 8) + (data[pos1 + 1] & 255)) * 7;
      pushClip(x, y, w, h);

      for(int i = 0; i < numTileSets; ++i) {
         int tileSet = readByte();
         int tileFrame = readShort();
         int tileX = readShort() + x;
         int tileY = readShort() + y;
         drawTile(tileSet, tileFrame, tileX, tileY, -1, -1);
      }

      popClip();
      pos = save;
      if (--animCount <= frame) {
         return 0;
      } else {
         return frame + 1;
      }
   }

   /**
    * Draws text with font GameState.stages[img] and returns the number of lines drawn. Wrapping
    * runs only if the text is at least maxWidth wide and has a space (or hints are off), or if it
    * contains a '^', '~' or '|' mark. Otherwise it is drawn once at x, y and 1 is returned. '^'
    * forces a new line. maxLines is added to each line step as extra spacing, so drawScene's value
    * of -1 tightens lines by one pixel.
    */
   public static int drawWrappedText(String text, int img, int x, int y, int align, int maxWidth, int maxLines) {
      int lineCount = 0;
      int lineHeight = 0;
      BitmapFont bf = GameState.stages[img];
      // When hints are off, spaces are not treated as word breaks. Each '^' section is then one
      // word, split only at '|' or '~' marks or one character at a time.
      int contactTap = GameState.showHints ? 0 : 1;
      if (bf.measureText(text) >= maxWidth && (text.indexOf(" ", 0) != -1 || contactTap != 0) || text.indexOf('^', 0) != -1 || text.indexOf('~', 0) != -1 || text.indexOf('|', 0) != -1) {
         String[] list = Localization.split(text, '^');

         for(int k = 0; k < list.length; ++k) {
            text = list[k];
            String line = "";
            boolean turn = false;
            int timeSaved = 0;
            int totalWidth = 0;

            while(!turn) {
               int timeStart = text.indexOf(32, timeSaved);
               if (contactTap != 0) {
                  timeStart = -1;
               }

               if (timeStart == -1) {
                  timeStart = text.length();
                  turn = true;
               }

               // timeSaved is the start of the current word and timeStart is its end. turn becomes
               // true once the last word of the section has been taken.
               String word = text.substring(timeSaved, timeStart);
               int deltaWidth;
               if (totalWidth == 0) {
                  deltaWidth = totalWidth + bf.measureText(word);
               } else {
                  deltaWidth = totalWidth + bf.measureText(" " + word);
               }

               if (deltaWidth <= maxWidth) {
                  if (totalWidth == 0) {
                     line = line + word;
                  } else {
                     line = line + " " + word;
                  }

                  totalWidth = deltaWidth;
                  if (turn) {
                     // A '`' at the end of a line marks a '~' break. It is shown as a hyphen.
                     if (line.endsWith("`")) {
                        line = line.substring(0, line.length() - 1) + "-";
                     }

                     ++lineCount;
                     bf.drawText(line, x, y + lineHeight, align);
                     lineHeight += maxLines + (bf.getLineHeight() + bf.baseline);
                  }
               } else {
                  // The current line is emitted before the word that overflowed. An empty line,
                  // such as when the first word is already too wide, is not drawn or counted.
                  if (bf.measureText(line) > 0) {
                     if (line.endsWith("`")) {
                        line = line.substring(0, line.length() - 1) + "-";
                     }

                     ++lineCount;
                     bf.drawText(line, x, y + lineHeight, align);
                     lineHeight += maxLines + (bf.getLineHeight() + bf.baseline);
                  }

                  int wordWidth;
                  if ((wordWidth = bf.measureText(word)) > maxWidth) {
                     // break an over-long word at '|' or '~' marks, else one character at a time
                     while (wordWidth > maxWidth) {
                        String part;
                        // A part that starts with a break mark has the mark skipped. The part is
                        // then cut at its last '|', or at its last '~' (which is rewritten in text
                        // as '`' so that it ends the part and later becomes a hyphen), or else
                        // shortened by one character. This repeats until the part fits.
                        if ((part = text.substring(timeSaved, timeStart)).startsWith("~") || part.startsWith("|")) {
                           ++timeSaved;
                           part = text.substring(timeSaved, timeStart);
                        }

                        if (part.lastIndexOf(124) != -1) {
                           timeStart = timeSaved + part.lastIndexOf(124);
                        } else if (part.lastIndexOf(126) != -1) {
                           timeStart = timeSaved + part.lastIndexOf(126);
                           text = text.substring(0, timeStart) + "`" + text.substring(timeStart + 1);
                           ++timeStart;
                        } else {
                           --timeStart;
                        }

                        word = text.substring(timeSaved, timeStart);
                        wordWidth = bf.measureText(word);
                        // A split word means the section is not finished, so the loop continues
                        // even if this was the last word.
                        turn = false;
                     }

                     // With timeSaved = timeStart + 1 below, the next pass resumes at the first
                     // character not yet placed. After a '|' break that character is the mark
                     // itself.
                     --timeStart;
                  }

                  line = word;
                  totalWidth = bf.measureText(line);
                  if (turn) {
                     if (line.endsWith("`")) {
                        line = line.substring(0, line.length() - 1) + "-";
                     }

                     ++lineCount;
                     bf.drawText(line, x, y + lineHeight, align);
                     lineHeight += maxLines + (bf.getLineHeight() + bf.baseline);
                  }
               }

               timeSaved = timeStart + 1;
            }
         }

         return lineCount;
      } else {
         bf.drawText(text, x, y, align);
         return 1;
      }
   }

   /**
    * Follows the same wrapping steps as drawWrappedText without drawing and returns the same line
    * count. A null text gives 0, and text that needs no wrapping gives 1.
    */
   public static int measureWrappedLines(String text, int fontIndex, int maxWidth) {
      if (text == null) {
         return 0;
      } else {
         BitmapFont bf = GameState.stages[fontIndex];
         int contactTap = GameState.showHints ? 0 : 1;
         if (bf.measureText(text) >= maxWidth && (text.indexOf(" ", 0) != -1 || contactTap != 0) || text.indexOf('^', 0) != -1 || text.indexOf('~', 0) != -1 || text.indexOf('|', 0) != -1) {
            int lineCount = 0;
            String[] list = Localization.split(text, '^');

            for(int k = 0; k < list.length; ++k) {
               text = list[k];
               String line = "";
               boolean turn = false;
               int timeSaved = 0;
               int totalWidth = 0;

               while(!turn) {
                  int timeStart = text.indexOf(32, timeSaved);
                  if (contactTap != 0) {
                     timeStart = -1;
                  }

                  if (timeStart == -1) {
                     timeStart = text.length();
                     turn = true;
                  }

                  String word = text.substring(timeSaved, timeStart);
                  int deltaWidth;
                  if (totalWidth == 0) {
                     deltaWidth = totalWidth + bf.measureText(word);
                  } else {
                     deltaWidth = totalWidth + bf.measureText(" " + word);
                  }

                  if (deltaWidth <= maxWidth) {
                     if (totalWidth == 0) {
                        line = line + word;
                     } else {
                        line = line + " " + word;
                     }

                     totalWidth = deltaWidth;
                     if (turn) {
                        if (line.endsWith("`")) {
                           line = line.substring(0, line.length() - 1) + "-";
                        }

                        ++lineCount;
                     }
                  } else {
                     if (bf.measureText(line) > 0) {
                        if (line.endsWith("`")) {
                           line = line.substring(0, line.length() - 1) + "-";
                        }

                        ++lineCount;
                     }

                     int wordWidth;
                     if ((wordWidth = bf.measureText(word)) > maxWidth) {
                        // break an over-long word at '|' or '~' marks, else one character at a time
                        while (wordWidth > maxWidth) {
                           String part;
                           if ((part = text.substring(timeSaved, timeStart)).startsWith("~") || part.startsWith("|")) {
                              ++timeSaved;
                              part = text.substring(timeSaved, timeStart);
                           }

                           if (part.lastIndexOf(124) != -1) {
                              timeStart = timeSaved + part.lastIndexOf(124);
                           } else if (part.lastIndexOf(126) != -1) {
                              timeStart = timeSaved + part.lastIndexOf(126);
                              text = text.substring(0, timeStart) + "`" + text.substring(timeStart + 1);
                              ++timeStart;
                           } else {
                              --timeStart;
                           }

                           word = text.substring(timeSaved, timeStart);
                           wordWidth = bf.measureText(word);
                           turn = false;
                        }

                        --timeStart;
                     }

                     line = word;
                     totalWidth = bf.measureText(line);
                     if (turn) {
                        if (line.endsWith("`")) {
                           line = line.substring(0, line.length() - 1) + "-";
                        }

                        ++lineCount;
                     }
                  }

                  timeSaved = timeStart + 1;
               }
            }

            return lineCount;
         } else {
            return 1;
         }
      }
   }

   public static void clearScreen(int color) {
      graphics.setColor(color);
      // Sets a full-screen clip so that an active smaller clip does not limit the fill, then
      // restores the previous clip.
      pushClip(0, 0, GameView.width, GameView.height);
      graphics.fillRect(0, 0, GameView.width, GameView.height);
      popClip();
   }

   public static void setColor(int color) {
      graphics.setColor(color);
   }

   public static void fillPie(int x, int y, int radius, int thickness, int startAngle, int sweepAngle) {
      // The arguments go straight to Graphics.fillArc as x, y, width, height, start angle and arc
      // angle, with angles in degrees.
      graphics.fillArc(x, y, radius, thickness, startAngle, sweepAngle);
   }

   public static void fillRect(int x, int y, int w, int h) {
      graphics.fillRect(x, y, w, h);
   }

   public static void drawImage(Image img, int x, int y, int align) {
      graphics.drawImage(img, x, y, align);
   }

   public static void drawRgb(int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
      graphics.drawRGB(rgb, offset, scanlength, x, y, width, height, processAlpha);
   }

   /**
    * Returns each tile's stored position in the frame, offset by x, y, as {x, y} pairs, one per
    * tile record. An out-of-range frame falls back to 0.
    */
   public static int[][] readHitBoxes(int img, int frame, int x, int y) {
      int save = pos;
      pos = offsets[2][img];
      int animCount = readByte();
      if (frame >= animCount) {
         frame = 0;
      }

      int pos1 = pos + frame * 3 + 1;
      byte numTileSets = data[pos1 + 2];
      pos = offsets[2][img] + 2 + animCount * 3 + (((data[pos1] & 255) << 8) + (data[pos1 + 1] & 255)) * 7;
      int[][] boxes = new int[numTileSets][2];

      for(int i = 0; i < numTileSets; ++i) {
         readByte();
         readShort();
         int tileX = readShort() + x;
         int tileY = readShort() + y;
         boxes[i][0] = tileX;
         boxes[i][1] = tileY;
      }

      pos = save;
      return boxes;
   }

   /**
    * Returns {left, top, right, bottom} for each tile of the frame in frame-local coordinates,
    * using each tile frame's source width and height. Frame is not wrapped here, so it must be
    * below the animation's frame count.
    */
   public static int[][] readCollisionBoxes(int img, int frame) {
      int save = pos;
      pos = offsets[2][img];
      int animCount = readByte();
      int pos1 = pos + frame * 3 + 1;
      byte numTileSets = data[pos1 + 2];
      pos = offsets[2][img] + 2 + animCount * 3 + (((data[pos1] & 255) << 8) + (data[pos1 + 1] & 255)) * 7;
      int[][] boxes = new int[numTileSets][4];

      for(int i = 0; i < numTileSets; ++i) {
         int tileSet = readByte();
         int tileFrame = readShort();
         int tileX = readShort();
         int tileY = readShort();
         int tileSetOffset = pos;
         pos = offsets[0][tileSet] + tileFrame * 9;
         readByte();
         readShort();
         readShort();
         int hitW = readShort();
         int hitH = readShort();
         pos = tileSetOffset;
         int[] hitRect = new int[]{hitW, hitH};
         boxes[i][0] = tileX;
         boxes[i][1] = tileY;
         boxes[i][2] = tileX + hitRect[0];
         boxes[i][3] = tileY + hitRect[1];
      }

      pos = save;
      return boxes;
   }

   /**
    * Frame 16 of the image must have at least two tiles. The first gives the cell size for
    * drawNineSlice and the align helpers. Frame 15 must also have two tiles, giving the cap and
    * middle widths for the label box helpers.
    */
   public static void setSlotImage(int slot, int img) {
      slotImages[slot] = img;
      int[][] box = readCollisionBoxes(img, 16);
      slotBounds[slot][0] = box[0][2] - box[0][0];
      slotBounds[slot][1] = box[0][3] - box[0][1];
      slotBounds[slot][2] = box[1][1];
      slotBounds[slot][3] = box[1][3] - box[1][1];
      box = readCollisionBoxes(slotImages[slot], 15);
      tileMetrics[0] = box[0][2] - box[0][0];
      // Both caps take the first tile's width, so the left and right caps are treated as equal.
      tileMetrics[1] = tileMetrics[0];
      tileMetrics[2] = box[1][2] - box[1][0];
      tileMetrics[3] = box[0][3] - box[0][1];
   }

   public static void setPrimaryImage(int img) {
      setSlotImage(0, img);
   }

   public static int[] getSlotBounds(int i) {
      if (i < 0) {
         return null;
      } else {
         // Returns the shared slotBounds row, not a copy, or null for a negative slot or a slot
         // with no image.
         return slotImages[i] < 0 ? null : slotBounds[i];
      }
   }

   public static int[] getTileMetrics() {
      return tileMetrics;
   }

   /**
    * Clamps total to show when show is positive. It then rounds up to a multiple of the slot's
    * cell width and drops one cell if that goes past show. For example, total 100, show 90 and
    * cell 16 give 90, then 96, then 80. A negative or empty slot returns the clamped total
    * unchanged.
    */
   public static int alignWidth(int total, int show, int i) {
      if (show > 0 && total > show) {
         total = show;
      }

      if (i < 0) {
         return total;
      } else if (slotImages[i] < 0) {
         return total;
      } else {
         int tileSize = slotBounds[i][0];
         int rest;
         if ((rest = total % tileSize) > 0) {
            total += tileSize - rest;
         }

         if (show > 0 && total > show) {
            total -= tileSize;
         }

         return total;
      }
   }

   /**
    * Same rule as alignWidth, using the slot's cell height. For example, total 50, show 0 and cell
    * 16 round up to 64.
    */
   public static int alignHeight(int total, int show, int slot) {
      if (show > 0 && total > show) {
         total = show;
      }

      if (slot < 0) {
         return total;
      } else if (slotImages[slot] < 0) {
         return total;
      } else {
         int tileSize = slotBounds[slot][1];
         int rest;
         if ((rest = total % tileSize) > 0) {
            total += tileSize - rest;
         }

         if (show > 0 && total > show) {
            total -= tileSize;
         }

         return total;
      }
   }

   /**
    * Rounds the part of width between the two caps up to a whole number of middle sections, then
    * drops one section if the result exceeds maxW. For example, with caps 10 and 10, middle 12,
    * width 50 and maxW 50: 30 rounds to 36, giving 56, which drops to 44.
    */
   public static int fitToTiles(int width, int maxW) {
      int remaining = width;
      remaining -= tileMetrics[0];
      remaining -= tileMetrics[1];
      int rest;
      if ((rest = remaining % tileMetrics[2]) > 0) {
         remaining += tileMetrics[2] - rest;
      }

      remaining += tileMetrics[0];
      remaining += tileMetrics[1];
      if (remaining > maxW) {
         remaining -= tileMetrics[2];
      }

      return remaining;
   }

   /**
    * Returns the width of a label box for the text: the two caps plus (text width / middle width -
    * 1) middle sections, with at least one section. For example, text width 50 with middle 12
    * gives 3 sections, so 20 + 36 = 56.
    */
   public static int measureTextWidth(BitmapFont bf, String text) {
      int width = tileMetrics[0] + tileMetrics[1];
      int textW = bf.measureText(text);
      int sections;
      if ((sections = textW / tileMetrics[2] - 1) <= 0) {
         sections = 1;
      }

      int tilesWidth = sections * tileMetrics[2];
      return width + tilesWidth;
   }

   /**
    * Draws a horizontal box from slot 0's image: left cap at frame b, then middle frames b + 2,
    * then right cap b + 1. Here b = tick * 3 plus 17 for type 1, 23 for type 2 and 9 otherwise.
    * For example, tick 1 and type 1 use frames 20, 22 and 21. Nothing is drawn when slot 0 is
    * empty.
    */
   public static void drawLabeledBox(int x, int y, int width, int height, String text, int type, int tick) {
      if (slotImages[0] >= 0) {
         int img = slotImages[0];
         int clabel = x;
         tick *= 3;
         if (type == 1) {
            tick += 17;
         } else if (type == 2) {
            tick += 23;
         } else {
            tick += 9;
         }

         drawFrame(img, tick, x, y);
         x += tileMetrics[0];
         int count = width - tileMetrics[0] - tileMetrics[1];
         // The number of middle sections is floored, so the right cap can land short of x + width.
         count /= tileMetrics[2];

         for(int i = 0; i < count; ++i) {
            drawFrame(img, tick + 2, x, y);
            x += tileMetrics[2];
         }

         drawFrame(img, tick + 1, x, y);
         if (text != null) {
            BitmapFont bf = GameState.stages[5];
            // The label is drawn with font 5 at the box centre, passing anchor value 3.
            bf.drawText(text, clabel + (width >> 1), y + (height >> 1), 3);
         }

      }
   }

   /**
    * The size is floored to whole cells. For example, w 70 with cell 16 becomes 64, giving two
    * inner columns. Frames 0, 2, 4 and 6 are the corners clockwise from top-left. Frames 1 and 5
    * are the top and bottom edges, 7 and 3 the left and right edges, and 8 the centre. Both
    * branches return null.
    */
   public static int[] drawNineSlice(int x, int y, int w, int h, int slot) {
      if (slotImages[slot] < 0) {
         return null;
      } else {
         int img = slotImages[slot];
         int cw = slotBounds[slot][0];
         int ch = slotBounds[slot][1];
         w -= w % cw;
         h -= h % ch;
         int hDivs = w / cw - 2;
         int vDivs = h / ch - 2;
         drawFrame(img, 0, x, y);
         drawFrame(img, 2, x + w - cw, y);
         drawFrame(img, 4, x + w - cw, y + h - ch);
         drawFrame(img, 6, x, y + h - ch);

         for(int i = 0; i < hDivs; ++i) {
            drawFrame(img, 1, x + (i + 1) * cw, y);
            drawFrame(img, 5, x + (i + 1) * cw, y + h - ch);
         }

         for(int j = 0; j < vDivs; ++j) {
            drawFrame(img, 7, x, y + (j + 1) * ch);
            drawFrame(img, 3, x + w - cw, y + (j + 1) * ch);
         }

         int startX = x + cw;

         for(int i = 0; i < hDivs; ++i) {
            int startY = y + ch;

            for(int j = 0; j < vDivs; ++j) {
               drawFrame(img, 8, startX, startY);
               startY += ch;
            }

            startX += cw;
         }

         return null;
      }
   }

   /**
    * A scene at offsets[4][id] has four parts: static groups (placement records pointing into
    * table 1 tile lists), animated sprites, text records, and a 10-byte trailer. They are read in
    * this order on every call.
    */
   public static void drawScene(SelectorScreen screen, int id) {
      int save = pos;
      pos = offsets[4][id];
      int groupCount = readByte();

      int gi;
      int j;
      int tileSet;
      int tileFrame;
      int tileX;
      int tileY;
      for(gi = 0; gi < groupCount; ++gi) {
         int[] rec = readSprite();
         int groupId = rec[0];
         int gx = rec[1];
         int gy = rec[2];
         int saveGroup = pos;
         pos = offsets[1][groupId];
         int tileCount = readByte();

         for(j = 0; j < tileCount; ++j) {
            tileSet = readByte();
            tileFrame = readShort();
            tileX = readShort() + gx;
            tileY = readShort() + gy;
            drawTile(tileSet, tileFrame, tileX, tileY, -1, -1);
         }

         pos = saveGroup;
      }

      gi = readByte();
      // Switching to a different scene resets every sprite's frame and marks the next draw as a
      // first frame, so the trailer is read again.
      if (currentGroup != id) {
         for(j = 0; j < slotStates.length; ++j) {
            slotStates[j] = 0;
         }

         currentGroup = id;
         firstFrame = true;
      }

      for(j = 0; j < gi; ++j) {
         int[] sprite = readSprite();
         int frame;
         // The screen picks each sprite's frame from its stored state. A negative result skips
         // drawing and keeps the stored frame.
         if ((frame = screen.resolveValue(id, j, slotStates[j], sprite)) >= 0) {
            slotStates[j] = drawFrame(sprite[0], frame, sprite[1], sprite[2]);
         }

         // values is replaced only when its length differs from the sprite count. It ends up
         // holding each sprite's animation id in order.
         if (screen.values == null || screen.values != null && screen.values.length != gi) {
            screen.values = new int[gi];
         }

         screen.values[j] = sprite[0];
      }

      tileSet = readByte();
      // Each text record holds font, text id, x, y, anchor, align mode, wrap width and a last byte
      // that is replaced by -1 as the line spacing. Only the first 8 of the 16 entries in
      // spriteRecord are used.
      int[] textRecord = spriteRecord;

      for(tileFrame = 0; tileFrame < tileSet; ++tileFrame) {
         textRecord[0] = readByte();
         textRecord[1] = readByte();
         textRecord[2] = readShort();
         textRecord[3] = readShort();
         textRecord[4] = readByte();
         textRecord[5] = readByte();
         textRecord[6] = readShort();
         textRecord[7] = readByte();
         // Modes 3 to 5 measure y up from the bottom. Modes 1 and 4 offset x from the centre, and
         // modes 2 and 5 measure it in from the right. For example, width 240, x 20 and mode 1
         // give x = 140.
         if (textRecord[5] >= 3) {
            textRecord[3] = GameView.height - textRecord[3];
         }

         if (textRecord[5] == 1 || textRecord[5] == 4) {
            textRecord[2] += GameView.width >> 1;
         }

         if (textRecord[5] == 2 || textRecord[5] == 5) {
            textRecord[2] = GameView.width - textRecord[2];
         }

         textRecord[7] = -1;
         String label;
         // A label from the screen takes precedence. Otherwise a non-negative text id draws the
         // localized string "T" + id, and the listed ids are shifted 8 pixels left.
         if ((label = screen.formatLabel(id, tileFrame, textRecord)) != null) {
            drawWrappedText(label, textRecord[0], textRecord[2], textRecord[3], textRecord[4], textRecord[6], textRecord[7]);
         } else if (textRecord[1] >= 0) {
            if (textRecord[1] == 234 || textRecord[1] == 214 || textRecord[1] == 219 || textRecord[1] == 224 || textRecord[1] == 236 || textRecord[1] == 229) {
               textRecord[2] -= 8;
            }

            Localization.getInt("ILANG", 0);
            drawWrappedText(Localization.get("T" + textRecord[1]), textRecord[0], textRecord[2], textRecord[3], textRecord[4], textRecord[6], textRecord[7]);
         }
      }

      // The trailer is read only on a scene's first frame. Later calls stop before it, which does
      // not matter because pos is restored at the end.
      if (firstFrame) {
         for(tileFrame = 0; tileFrame < 10; ++tileFrame) {
            state[tileFrame] = readByte();
         }

         firstFrame = false;
      }

      // While entry 8 is not 255, entry 9 counts down once per draw. From the draw where it
      // reaches zero onward, SelectorScreen.count is set to entry 8 on every call.
      if (state[8] != 255) {
         --state[9];
         if (state[9] <= 0) {
            SelectorScreen.count = state[8];
         }
      }

      pos = save;
   }

   /**
    * Each list entry is {left, top, right, bottom}. It is scored by how much of its own area the
    * 20x20 box around x, y covers: (overlap << 16) / area * 100. The index of the highest score is
    * returned, or -1 if nothing overlaps. For example, rect 0,0,40,40 with point 10,10 scores (400
    * << 16) / 1600 * 100 = 1638400.
    */
   public static int findBestMatch(int[][] list, int x, int y) {
      pointRect(x, y, 0);
      int bestLevel = 0;
      int matchIndex = -1;
      int listSize = list.length;

      for(int i = 0; i < listSize; ++i) {
         candidateRect[0] = list[i][0];
         candidateRect[1] = list[i][1];
         candidateRect[2] = list[i][2];
         candidateRect[3] = list[i][3];
         int[] result = intersectRects(candidateRect, searchRect);
         if (result != null) {
            int areaA = rectArea(candidateRect);
            int areaB;
            long combined;
            // A non-null intersection implies that the candidate has positive width and height, so
            // areaA is never zero. The strict > keeps the earlier entry when scores tie.
            if ((areaB = rectArea(intersection)) > 0 && (combined = ((long)areaB << 16) / (long)areaA * 100L) > (long)bestLevel) {
               bestLevel = (int)combined;
               matchIndex = i;
            }
         }
      }

      return matchIndex;
   }

   /**
    * Writes the overlap of two {left, top, right, bottom} rects into the shared intersection array
    * and returns it, or null when the overlap has no positive width or height. Touching edges
    * count as no overlap.
    */
   public static int[] intersectRects(int[] a, int[] b) {
      int[] s = intersection;
      if (a[0] < b[0]) {
         s[0] = b[0];
      } else {
         s[0] = a[0];
      }

      if (a[1] < b[1]) {
         s[1] = b[1];
      } else {
         s[1] = a[1];
      }

      if (a[2] > b[2]) {
         s[2] = b[2];
      } else {
         s[2] = a[2];
      }

      if (a[3] > b[3]) {
         s[3] = b[3];
      } else {
         s[3] = a[3];
      }

      if (s[0] < s[2] && s[1] < s[3]) {
         return s;
      } else {
         return null;
      }
   }

   public static int rectArea(int[] rect) {
      return (rect[2] - rect[0]) * (rect[3] - rect[1]);
   }

   /**
    * Fills and returns the shared searchRect: a 20x20 box centred on x, y. The third argument is
    * not read.
    */
   public static int[] pointRect(int x, int y, int onWhat) {
      searchRect[0] = x - 10;
      searchRect[1] = y - 10;
      searchRect[2] = x + 10;
      searchRect[3] = y + 10;
      return searchRect;
   }

   static {
      busy = false;
      pos = 0;
      // Only the outer array is created here. loadLevelMode allocates each of the eight tables
      // from the file's counts.
      offsets = new int[8][];
      tick = 0;
      slotStates = new int[16];
      currentGroup = -1;
      spriteRecord = new int[16];
      firstFrame = true;
      state = new int[10];
      slotImages = new int[]{-1, -1, -1, -1};
      slotBounds = new int[4][4];
      tileMetrics = new int[]{10, 10, 10, 10};
      clipDepth = 0;
      clipStack = new int[4][4];
      searchRect = new int[4];
      candidateRect = new int[4];
      intersection = new int[4];
   }
}
