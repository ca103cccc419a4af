/**
 * Builds a level from packed record blocks and runs its scripted commands. loadWorld drives the
 * order: resetWorld and initTables clear shared GameState and Engine tables, loadLevel counts and
 * then fills label, command, tile-rectangle and entry arrays from common block 8 and the level's
 * own block, finishLoad expands grid spawners and creates entities, and Engine.start begins play.
 * jumpToLabel points scriptIndex and scriptLeft at one label's run of commands and hands it to
 * runScript, which may leave a blocking command pending. Transition requests, a one-time cheat
 * message and key-to-bit masks are also handled here.
 */
public final class ScriptRunner {
   /**
    * Ignored while transition is 0 or already 3; otherwise the timer gets 15 extra frames, so 30
    * frames gives 45.
    */
   public static void triggerTransition(int frames) {
      if(GameState.transition == 3 || GameState.transition == 0) {
         return;
      }

      GameState.transitionDirty = 1;
      GameState.transition = 3;
      GameState.transitionTimer = frames + 15;
      GameState.transitionFrames = 7;
   }

   /**
    * Returns true only when the label's commands are used up; a blocking command is handled but
    * not consumed, and pendingFlag is set so the same entry is met again on the next call.
    */
   static boolean runScript() {
      boolean finished = false;
      short[] entry;
      // Slot 0 of each command is the opcode, slot 4 an actor id looked up through
      // Engine.findEntry, later slots its arguments; a missing actor makes the command do nothing.
      short action = (entry = GameState.scripts[GameState.scriptIndex])[0];

      // immediate commands (below 170) run back to back; the first blocking one stops the loop
      while(GameState.scriptLeft > 0 && action < 170) {
         Engine actor;
         switch(action) {
         case 110:
            if((actor = Engine.findEntry(entry[4], false)) != null && actor.screen != null) {
               actor.screen.renderItemList(entry[5], entry[6]);
            }
            break;
         case 111:
            if((actor = Engine.findEntry(entry[4], false)) != null) {
               if(actor.screen != null) {
                  actor.screen.renderItemList(entry[5], entry[6]);
               }

               if(actor.child != null) {
                  actor.attach(actor.child, 1);
               }
            }
            break;
         case 112:
            if((actor = Engine.findEntry(entry[4], false)) != null) {
               // The x argument is shifted left 16 bits; 118 does the same with one argument
               // fewer.
               actor.setTarget(entry[5] << 16, entry[6], 0);
            }
            break;
         case 113:
            if((actor = Engine.findEntry(entry[4], false)) != null) {
               actor.setFlag(entry[5]);
            }
            break;
         case 114:
            if((actor = Engine.findEntry(entry[4], false)) != null) {
               actor.setState(entry[5]);
            }
            break;
         case 115:
            if((actor = Engine.findEntry(entry[4], false)) != null) {
               actor.setPriority(entry[5]);
            }
            break;
         case 116:
            if((actor = Engine.findEntry(entry[4], false)) != null) {
               actor.setSpeed(entry[5]);
            }
            break;
         case 117:
            if(entry[4] == 0) {
               Engine.setCameraTarget(Engine.cameraA);
            } else {
               Engine.setCameraTarget(Engine.cameraB);
            }
            break;
         case 118:
            if((actor = Engine.findEntry(entry[4], false)) != null) {
               actor.setTarget(entry[5] << 16, entry[6]);
            }
            break;
         case 119:
            if((actor = Engine.findEntry(entry[4], false)) != null) {
               actor.flags[entry[5]] = -1;
            }
            break;
         default:
            break;
         }

         // Each immediate command is consumed here, and the next entry is read only while commands
         // remain, so the index never reads past the label's run.
         --GameState.scriptLeft;
         ++GameState.scriptIndex;
         if(GameState.scriptLeft > 0) {
            action = (entry = GameState.scripts[GameState.scriptIndex])[0];
         }
      }

      if(GameState.scriptLeft > 0) {
         int targetX;
         int targetY;
         short duration;
         short speedX;
         short speedY;
         switch(action) {
         case 170:
            // The result is not used; the entry stays current until a later call gets past it.
            waitForActor(entry);
            break;
         case 171:
         case 172:
            // 171 heads for an absolute point from slots 4 and 5, 172 for an actor's centre minus
            // slots 5 and 6; if that actor is gone the switch is left with velocities unchanged.
            short[] ref = entry;
            if(entry[0] == 171) {
               targetX = ref[4];
               targetY = ref[5];
               duration = ref[6];
               speedX = ref[7];
               speedY = ref[8];
            } else {
               Engine target;
               if((target = Engine.findEntry(ref[4], false)) == null) {
                  break;
               }

               targetX = target.centerX - ref[5];
               targetY = target.centerY - ref[6];
               duration = ref[7];
               speedX = ref[8];
               speedY = ref[9];
            }

            // With a duration the move is split into duration / speedDivisor steps, at least one,
            // in 8.8 fixed point: target 100, base 40, duration 30 and divisor 3 give 10 steps and
            // velX = (60 << 8) / 10 = 1536. Without one, a fixed speed points toward the target.
            if(duration > 0) {
               int steps = Math.max(1, duration / GameState.speedDivisor);
               Engine.velX = (targetX - Engine.baseX << 8) / steps;
               Engine.velY = (targetY - Engine.baseY << 8) / steps;
            } else {
               Engine.velX = Engine.sign(targetX - Engine.baseX) * (speedX << 8);
               Engine.velY = Engine.sign(targetY - Engine.baseY) * (speedY << 8);
            }

            // A per-step speed below one whole unit (256) becomes Engine.sign of it shifted left
            // 8.
            if(Math.abs(Engine.velX) < 256) {
               Engine.velX = Engine.sign(Engine.velX) << 8;
            }

            if(Math.abs(Engine.velY) < 256) {
               Engine.velY = Engine.sign(Engine.velY) << 8;
            }
            break;
         default:
            break;
         }

         GameState.pendingFlag = 1;
      } else {
         finished = true;
      }

      return finished;
   }

   /**
    * Counts first so arrays are sized exactly; the label count after the common block becomes
    * labelBase, so jumpToLabel searches only the level's own labels. The counters are then zeroed
    * and reused as fill positions.
    */
   static void loadLevel(int blockId) {
      TextCursor.configure(1, 50);
      byte[] data = GameState.readBlock(8);
      GameState.labelCount = 0;
      GameState.scriptCount = 0;
      countRecords(data);
      GameState.labelBase = GameState.labelCount;
      countRecords(GameState.readBlock(blockId));
      GameState.scriptStart = new int[GameState.labelCount];
      GameState.labelIds = new int[GameState.labelCount];
      GameState.scriptLength = new int[GameState.labelCount];
      GameState.scripts = new short[GameState.scriptCount][];
      GameState.labelCount = 0;
      GameState.scriptCount = 0;
      byte[] commonData;
      int length = (commonData = GameState.readBlock(8)).length;
      short pos = 0;

      while(pos < length) {
         short start = pos;
         pos++;
         int count;
         short[] record = new short[count = commonData[start] & 255];

         for(int i = 0; i < count; ++i) {
            record[i] = ListEntry.readShort(commonData, pos);
            pos += 2;
         }

         // Records below 101 in the common block are skipped.
         if(record[0] >= 101) {
            registerScript(record);
         }
      }

      byte[] blockData = GameState.readBlock(blockId);
      GameState.tileCount = 0;
      int blockLength = blockData.length;
      short countPos = 0;

      // First pass counts tile records (type 90) to size the rectangle arrays.
      while(countPos < blockLength) {
         short start = countPos;
         countPos++;
         int count;
         short[] record = new short[count = blockData[start] & 255];

         for(int i = 0; i < count; ++i) {
            record[i] = ListEntry.readShort(blockData, countPos);
            countPos += 2;
         }

         if(record[0] == 90) {
            ++GameState.tileCount;
         }
      }

      GameState.tileRects = new int[GameState.tileCount << 2];
      GameState.tileIds = new int[GameState.tileCount];
      GameState.tileCount = 0;
      short fillPos = 0;

      while(fillPos < blockLength) {
         short start = fillPos;
         fillPos++;
         int count;
         short[] record = new short[count = blockData[start] & 255];

         for(int i = 0; i < count; ++i) {
            record[i] = ListEntry.readShort(blockData, fillPos);
            fillPos += 2;
         }

         // Tiles are stored as left, top, right, bottom: {90, id, 10, 20, 30, 40} gives 10, 20,
         // 40, 60.
         if(record[0] == 90) {
            GameState.tileIds[GameState.tileCount] = record[1];
            GameState.tileRects[GameState.tileCount << 2] = record[2];
            GameState.tileRects[(GameState.tileCount << 2) + 1] = record[3];
            GameState.tileRects[(GameState.tileCount << 2) + 2] = GameState.tileRects[GameState.tileCount << 2] + record[4];
            GameState.tileRects[(GameState.tileCount << 2) + 3] = GameState.tileRects[(GameState.tileCount << 2) + 1] + record[5];
            ++GameState.tileCount;
         }
      }

      short entryPos = 0;

      while(entryPos < blockLength) {
         short start = entryPos;
         entryPos++;
         int count;
         short[] record = new short[count = blockData[start] & 255];

         for(int i = 0; i < count; ++i) {
            record[i] = ListEntry.readShort(blockData, entryPos);
            entryPos += 2;
         }

         // Other non-script records are placed entries, indexed by the id in slot 1, and each adds
         // its layer bit to flagMask.
         if(record[0] != 90) {
            if(record[0] >= 101) {
               registerScript(record);
               continue;
            }

            GameState.entriesById.put(new Integer(record[1]), record);
            GameState.entries[GameState.entryCount++] = record;
            int layer = getScriptLayer(record);
            GameState.flagMask |= bitForKey(layer);
         }
      }

      // registerScript closes a label only when the next starts, so the last label's length is set
      // here.
      if(GameState.labelCount > 0) {
         GameState.scriptLength[GameState.labelCount - 1] = GameState.scriptCount - GameState.scriptStart[GameState.labelCount - 1];
      }

      // Spawner clones made in finishLoad take ids from 2000 on.
      GameState.nextId = 2000;
   }

   /**
    * A label record (101) marks where its run starts and closes the previous one: labels at
    * positions 0 and 5 give the first a length of 5. Records 102 to 109 are dropped, matching
    * countRecords.
    */
   private static void registerScript(short[] script) {
      if(script[0] == 101) {
         GameState.labelIds[GameState.labelCount] = script[1];
         GameState.scriptStart[GameState.labelCount] = GameState.scriptCount;
         if(GameState.labelCount > 0) {
            GameState.scriptLength[GameState.labelCount - 1] = GameState.scriptCount - GameState.scriptStart[GameState.labelCount - 1];
         }

         ++GameState.labelCount;
      } else if(script[0] >= 110) {
         GameState.scripts[GameState.scriptCount++] = script;
      }

   }

   /**
    * Restarts the actor's item list only if it shows another script id, then reports pending
    * events; a missing actor or screen reports true.
    */
   static boolean waitForActor(short[] entry) {
      Engine actor;
      if((actor = Engine.findEntry(entry[4], false)) != null && actor.screen != null) {
         if(actor.screen.scriptId != entry[5]) {
            actor.screen.renderItemList(entry[5], entry[6]);
         }

         return actor.screen.hasPendingEvents();
      } else {
         return true;
      }
   }

   /**
    * Spawners of type 16 or 42 whose columns (slot 7) or rows (slot 8) are not 1 are collected
    * first, into a 100-slot list.
    */
   static void finishLoad() {
      int[] objList = new int[100];
      int objCount = 0;

      short[] spawner;
      int i;
      for(i = 0; i < GameState.entryCount; ++i) {
         if((spawner = GameState.entries[i]) != null && (spawner[0] == 16 || spawner[0] == 42) && (spawner[7] != 1 || spawner[8] != 1)) {
            objList[objCount++] = i;
         }
      }

      // spawners with a grid size other than 1x1 are expanded into one entry per cell
      for(i = 0; i < objCount; ++i) {
         if((spawner = GameState.entries[objList[i]]) != null) {
            short columns = spawner[7];
            short rows = spawner[8];

            for(short col = 0; col < columns; ++col) {
               for(short row = 0; row < rows; ++row) {
                  // The original entry stands for cell (0,0); every other cell gets a copy with a
                  // new id, bit 16384 in slot 4 and an offset: column 2, row 1 with slot 9 = 16,
                  // slot 10 = 24 and slots 11 and 12 zero moves it 32 across and 24 down.
                  if(col != 0 || row != 0) {
                     short[] clone = new short[spawner.length + 1];
                     System.arraycopy(spawner, 0, clone, 0, spawner.length);
                     clone[2] = (short)(spawner[2] + col * spawner[9] + row * spawner[12]);
                     clone[3] = (short)(spawner[3] + row * spawner[10] + col * spawner[11]);
                     clone[1] = GameState.nextId++;
                     clone[4] = (short)(clone[4] | 16384);
                     GameState.entriesById.put(new Integer(clone[1]), clone);
                     // Clones are appended after the indices were taken, so they are never
                     // expanded again but are still created below.
                     GameState.entries[GameState.entryCount++] = clone;
                  }
               }
            }
         }
      }

      // Types 2 and 3 are registered with Engine; every other type has bit 4096 of slot 4 cleared.
      for(i = 0; i < GameState.entryCount; ++i) {
         if((spawner = GameState.entries[i]) != null) {
            Engine created = Engine.createFromScript(spawner);
            if(spawner[0] != 2 && spawner[0] != 3) {
               spawner[4] = (short)(spawner[4] & -4097);
            } else {
               Engine.register(created);
            }
         }
      }

      Engine entity = Engine.firstEntry;

      // next is read before release so the walk goes on past the removed entity.
      while(entity != null) {
         if(entity.kind == 26 && entity.hasFlag(4)) {
            Engine released = entity;
            entity = entity.next;
            released.release();
            continue;
         }

         entity = entity.next;
      }

      Engine.root = Engine.createRoot();
      Engine.root.setFlag(16777216);
      GameState.needsRefresh = false;
   }

   /**
    * An unknown id returns false without moving the script position.
    */
   static boolean jumpToLabel(int labelId) {
      int index = -1;

      for(int i = GameState.labelBase; i < GameState.labelIds.length; ++i) {
         if(GameState.labelIds[i] == labelId) {
            index = i;
            break;
         }
      }

      if(index < 0) {
         return false;
      } else {
         GameState.labelIndex = index;
         GameState.scriptIndex = GameState.scriptStart[GameState.labelIndex];
         GameState.scriptLeft = GameState.scriptLength[GameState.labelIndex];
         return runScript();
      }
   }

   /**
    * Once the cheat is active, the message is drawn on the first call only and each call returns
    * true.
    */
   public static boolean checkCheatCode() {
      if(!GameState.cheatActive) {
         return false;
      } else {
         int key = GameState.readKey();
         if(GameState.cheatActive) {
            ++GameState.cheatCounter;
            GameState.cheatCounter = 0;
            if(!GameState.cheatMessageShown) {
               GameState.screens[63].drawText(GameState.textFont, "Hello Cheater Mortal", 100, 5, 20);
               GameState.cheatMessageShown = true;
               return true;
            } else {
               return true;
            }
         } else {
            if(key != -1) {
               GameState.cheatCounter = 0;
            }

            if(key == GameState.cheatCode[GameState.cheatIndex]) {
               ++GameState.cheatIndex;
               if(GameState.cheatIndex == GameState.cheatCode.length) {
                  GameState.cheatIndex = 0;
                  GameState.nextState = 2;
                  return true;
               } else {
                  return false;
               }
            } else {
               if(key != -1) {
                  GameState.cheatIndex = 0;
               }

               return false;
            }
         }
      }
   }

   /**
    * Key -1 gives no bits; keys 2 and 3 add an extra bit, so key 2 gives 4 | 256 = 260 and key 3
    * gives 8 | 128 = 136.
    */
   public static long bitForKey(int key) {
      long bit = 0L;
      if(key != -1) {
         bit = 1L << key;
      }

      if(key == 2) {
         bit |= 256L;
      } else if(key == 3) {
         bit |= 128L;
      }

      return bit;
   }

   /**
    * Ignored while transition is already 1 or 2; a negative timer is raised to 0.
    */
   public static void pauseGame() {
      if(GameState.transition == 2 || GameState.transition == 1) {
         return;
      }

      GameState.transitionDirty = 1;
      GameState.transition = 2;
      if(GameState.transitionTimer <= 0) {
         GameState.transitionTimer = 0;
      }

   }

   /**
    * When restoring, existing entities are kept and initTables leaves engine counters alone.
    * Records come from block levelIds[slot] and event data from the next block, and finishLoad
    * runs after both so entries exist.
    */
   static void loadWorld(boolean restore) {
      GameState.restoring = restore;
      if(!restore) {
         Engine.releaseAll();
      }

      resetWorld();
      initTables();
      GameState.loadResource("/9");
      loadLevel(GameState.levelIds[GameState.selectedSlot]);
      GameScreen.parseEventData(GameState.readBlock(GameState.levelIds[GameState.selectedSlot] + 1));
      GameState.resetUi();
      finishLoad();
      GameState.prepareGame();
      Engine.engineMode = 5;
      Engine.start();
   }

   /**
    * Nulls the entry array, so initTables must run before loadLevel fills it again.
    */
   static void resetWorld() {
      Engine.clear();
      GameState.entriesById.clear();
      GameState.cache.clear();
      GameState.entries = null;
      GameState.entryCount = 0;
      GameState.nextId = 0;
      Engine.cameraA = null;
      Engine.cameraB = null;
      Engine.spare = null;
      Engine.root = null;
   }

   // each record is a length byte followed by that many little-endian shorts
   private static void countRecords(byte[] data) {
      // Only labels (101) and commands (110 and up) are counted, the same records registerScript
      // stores; the unsigned length byte allows up to 255 shorts per record.
      int end = data.length;
      short pos = 0;

      while(pos < end) {
         short start = pos;
         pos++;
         int count;
         short[] record = new short[count = data[start] & 255];

         for(int i = 0; i < count; ++i) {
            record[i] = ListEntry.readShort(data, pos);
            pos += 2;
         }

         short type;
         if((type = record[0]) == 101) {
            ++GameState.labelCount;
            continue;
         }

         if(type >= 110) {
            ++GameState.scriptCount;
         }
      }

   }

   /**
    * Type 0 takes its layer from slot 7, types below 91 from typeMap, others get -1, which
    * bitForKey maps to no bit. Types 62 and 63, direct or carried in slot 16 of a type 6 record,
    * are rewritten as type 6 with the value in slot 16.
    */
   public static int getScriptLayer(short[] entry) {
      int objType = -1;
      short type;
      if((type = entry[0]) == 0) {
         objType = entry[7];
      } else if(type < 91) {
         if(entry[0] == 6 && (entry[16] == 62 || entry[16] == 63)) {
            type = entry[16];
         }

         objType = GameState.typeMap[type];
      }

      if(type == 62 || type == 63) {
         entry[16] = type;
         entry[0] = 6;
      }

      return objType;
   }

   /**
    * Returns -1 when no tile has that id.
    */
   static int findIndexById(int id) {
      for(int i = 0; i < GameState.tileCount; ++i) {
         if(GameState.tileIds[i] == id) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Fixed room for 1000 entries, spawner clones included; slot and timer tables are cleared only
    * on a fresh load.
    */
   static void initTables() {
      GameState.entries = new short[1000][];
      GameState.entriesById.clear();
      GameState.cache.clear();
      GameState.entryCount = 0;
      GameState.flagMask = 4194624L;
      if(!GameState.restoring) {
         Engine.activeCount = 0;

         for(int i = 0; i < 400; ++i) {
            Engine.slotTable[i] = 0;
         }

         for(int i = 0; i < 10; ++i) {
            Engine.timerTable[i] = 0;
         }

         Engine.pendingCount = 0;
      }
   }
}
