/*
 * Packs and unpacks little-endian numbers in the save byte array, writes progress fields to a
 * named record, routes screen changes and gates level starts. ListEntry instances are hit
 * rectangles tagged with a type. loadProgress either reads stored bytes back into Engine and
 * GameState fields or, when no record exists, builds a fresh array and saves defaults through
 * resetAndSave, resetProgress and saveProgress.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListEntry {
   private int x;
   private int y;
   private int height;
   private int width;
   public int type;

   public ListEntry() {}

   /**
    * Writes defaults and saves at once, so the stored record matches the cleared fields.
    */
   static void resetProgress() {
      Engine.mode = 3;
      Engine.coins = 0;
      Engine.stage = 0;
      GameState.lives = 0;
      GameState.unlockCount = 0;
      GameState.musicOn = false;
      GameState.writeSaveByte(GameState.saveData, 27, (byte)-1);
      saveProgress();
   }

   /**
    * Each byte is masked with 255 so sign bits don't spill upward: bytes {1, 2, 0, 0} give 1 + 2 *
    * 256 = 513.
    */
   static int readInt(byte[] bytes, int offset) {
      return bytes[offset++] & 255 | (bytes[offset++] & 255) << 8 | (bytes[offset++] & 255) << 16 | (bytes[offset] & 255) << 24;
   }

   static int writeShort(byte[] bytes, int offset, short value) {
      bytes[offset++] = (byte)value;
      bytes[offset++] = (byte)(value >>> 8);
      return offset;
   }

   public static void switchScreen(int state) {
      goToScreen(state);
      TileLayer.refresh();
   }

   /**
    * An exception from the readiness check is swallowed, so the result then rests only on level 0
    * being current.
    */
   static boolean isIdle() {
      if(!GameState.loaded) {
         return false;
      }

      try {
         if(!TileLayer.isReady(0)) {
            return false;
         }
      } catch (Exception ex) {
         // ignored; the level check below still runs
      }

      return TileLayer.getCurrentLevel() == 0;
   }

   static int writeInt(byte[] bytes, int offset, int value) {
      bytes[offset++] = (byte)value;
      bytes[offset++] = (byte)(value >>> 8);
      bytes[offset++] = (byte)(value >>> 16);
      bytes[offset++] = (byte)(value >> 24);
      return offset;
   }

   /**
    * Offsets 2, 3, 4, 7, 8 and 41 take one byte each, 5 and 19 take a short, so larger values are
    * truncated before the whole array is written.
    */
   static void saveProgress() {
      GameState.writeSaveByte(GameState.saveData, 2, (byte)GameState.savedScreen);
      GameState.writeSaveByte(GameState.saveData, 3, (byte)GameState.lives);
      GameState.writeSaveByte(GameState.saveData, 4, (byte)(GameState.musicOn? 1 : 0));
      writeShort(GameState.saveData, 19, (short)Engine.mode);
      writeShort(GameState.saveData, 5, (short)Engine.coins);
      GameState.writeSaveByte(GameState.saveData, 7, (byte)GameState.selectedSlot);
      GameState.writeSaveByte(GameState.saveData, 8, (byte)Engine.stage);
      GameState.writeSaveByte(GameState.saveData, 41, (byte)GameState.unlockCount);
      GameState.writeRecord("Asterix", GameState.saveData);
   }

   /**
    * Navigation is skipped when asking for screen 18 while level 11 is current, or screen 11 while
    * level 18 is current, as long as canContinue reports ready.
    */
   public static void goToScreen(int state) {
      if(state == 18 && TileLayer.getCurrentLevel() == 11 && canContinue()) {
         ;
      } else if(state == 11 && TileLayer.getCurrentLevel() == 18 && canContinue()) {
         ;
      } else {
         GameState.navigate(state);
      }
   }

   /**
    * Covers the screen in 80-pixel cells drawn with transform 5 (TRANS_ROT90) and top-left anchor:
    * source row y lands at destination x = 160 - y, so y 0 goes to x 160, and source column x
    * becomes destination y.
    */
   public static void drawTiledBackground(Graphics g, Image image) {
      for(int x = 0; x < ScreenMetrics.width; x += 80) {
         for(int y = 0; y < ScreenMetrics.height; y += 80) {
            g.drawRegion(image, x, y, 80, 80, 5, 240 - y - 80, x, 20);
         }
      }

   }

   static short readShort(byte[] bytes, int offset) {
      return (short)(bytes[offset++] & 255 | (bytes[offset] & 255) << 8);
   }

   /**
    * The slot is cleared before resetProgress saves, so byte 7 is stored as -1.
    */
   static void resetAndSave() {
      GameState.writeSaveByte(GameState.saveData, 27, (byte)-1);
      GameState.selectedSlot = -1;
      GameState.musicOn = false;
      resetProgress();
   }

   /**
    * Ids 0 to 6 need GameState.loaded, ids above 6 need bonusUnlocked, negative ids are ignored.
    */
   static void playSound(int soundId) {
      if(soundId >= 0 && (GameState.loaded || soundId > 6) && (GameState.bonusUnlocked || soundId <= 6)) {
         TileLayer.startLevel(soundId, GameState.levelLimits[soundId]);
      }
   }

   /**
    * Stored bytes are signed, so a 0xFF byte such as an unset slot reads back as -1.
    */
   static void loadProgress() {
      GameState.saveData = GameState.readRecord("Asterix");
      if(GameState.saveData == null) {
         GameState.saveData = new byte[844];
         resetAndSave();
      } else {
         GameState.lives = GameState.saveData[3];
         GameState.musicOn = GameState.saveData[4] == 1;
         Engine.mode = readShort(GameState.saveData, 19);
         Engine.coins = readShort(GameState.saveData, 5);
         Engine.stage = GameState.saveData[8];
         GameState.unlockCount = GameState.saveData[41];
         GameState.selectedSlot = GameState.saveData[7];
      }
   }

   static boolean hasFreeSlot() {
      if(!GameState.loaded) {
         return false;
      }

      try {
         if(!TileLayer.isReady(0)) {
            return false;
         }
      } catch (Exception ex) {
         // ignored; the level check below still runs
      }

      int current = TileLayer.getCurrentLevel();
      // A negative level counts as no free slot.
      return current < 0?false:GameState.levelLimits[current] < 2;
   }

   static int writeByte(byte[] bytes, int offset, int value) {
      bytes[offset++] = (byte)value;
      return offset;
   }

   public static void drawText(int fontIndex, String text, int x, int y, int anchor) {
      GameState.screens[63].setFont(fontIndex);
      GameState.screens[63].drawText(GameState.textFont, text, x, y, anchor);
   }

   public static void openMenu() {
      GameState.navigate(6);
   }

   /**
    * Unlike isIdle, an exception here means not ready.
    */
   static boolean canContinue() {
      boolean ready = true;

      try {
         ready = TileLayer.isReady(0);
      } catch (Exception ex) {
         return false;
      }

      return ready;
   }

   ListEntry(int x, int y, int width, int height, int type) {
      this.x = x;
      this.y = y;
      this.height = height;
      this.width = width;
      this.type = type;
   }

   /**
    * Bounds are strict: x 10 with width 20 contains 11 to 29 but not 10 or 30.
    */
   public final boolean contains(int x, int y) {
      if(x > this.x && x < this.x + this.width && y > this.y && y < this.y + this.height) {
         return true;
      } else {
         return false;
      }
   }
}
