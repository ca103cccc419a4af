final class Unit implements Layout
{

   private static int[] codePairs = {1, 101, 2, 101, 36, 101, 6, 98, 21, 100, 25, 103, 30, 97, 11, 97, 54, 99, 39, 40, 52, 41, 43, 98, 33, 102};
   private static int[] altTransitionTable = {1, 101, 2, 100, 8, 102, 11, 102, 3, 150, 29, 50, 27, 102, 35, 150, 38, 150, 41, 102};
   public static boolean paused;
   public static int frameCount;
   private static boolean debugMode3;
   private static boolean chasing;
   private static boolean dirty;
   private static boolean blocked;
   private static boolean hidden;
   private static boolean accelHeld;
   private static boolean boostHeld;

   private static boolean dirty2;
   private static boolean attacking;
   private static boolean dashing;
   private static boolean burning;
   private static boolean active;
   private static boolean locked;
   private static boolean cleared;
   private static boolean ducking;
   private static boolean hidden2;
   private static boolean isHidden;
   private static boolean grounded;
   private static boolean canInteract;
   private static boolean isFinished;

   private int facing;
   private static int[][] pathCache = new int[100][5];

   public static boolean debugMode2;

   private static int[] frameTable;
   static int cameraX;
   static int cameraY;
   
   static Unit player;
   static Unit bossActor;

   static int score;
   static int lives;
   private static int leftTile;
   private static int phase;
   private static int countC;
   private static int countD;
   private static byte[] tileData;
   Unit nextUnit;
   int kind;
   int posX;
   int posY;
   private int velocityX;  
   private int velocityY;
   private int accelX;
   private int accelY;
   short[] attributes;
   int[] counters;

   private long timer;
   private int idleTicks;
   Animation animation;
   private BitmapFont animator;
   static Unit player2;  
   public static int elapsedTicks;
   
   private Unit carrier;
   
   public static short[] cardCosts;  

   private static int[] lookupRow(int index) {
      return LevelData.tablesByIndex[index];
   }

   /**
    * Clears every input flag before the session, so no stale input carries into the next one.
    */
   public static void reset()
   {
      
      debugMode3 = false;
      chasing = false;
      dirty = false;
      blocked = false;
      boostHeld = false;
      dirty2 = false;
      burning = false;
      active = false;
      locked = false;
      cleared = false;
      hidden = false;
      accelHeld = false;
      attacking = false;
      dashing = false;
      canInteract = false;
      isFinished = false;
      ducking = false;
      hidden2 = false;
      isHidden = false;
      grounded = false;
      GameController.clearSession();
      
   }

   /**
    * Never turns while hit. hidden turns toward the flagged side and accelHeld toward the other;
    * shouldTurnRight mirrors this.
    */
   private boolean shouldTurnLeft()
   {
      if(!isNotHit())
      {
         return false;
      }
      boolean flagged = hasFlag(1);
      if(((hidden) && (flagged)) || ((accelHeld) && (!flagged)))
      {
         return true;
      }
      return false;
   }

   private boolean shouldTurnRight()
   {
      if(!isNotHit())
      {
         return false;
      }
      boolean flagged = hasFlag(1);
      if(((hidden) && (!flagged)) || ((accelHeld) && (flagged)))
      {
         return true;
      }
      return false;
   }
   
   
   /**
    * True when any of the six state flags is set.
    */
   private static boolean isActive2()
   {
      if((!chasing) && (!blocked) && (!isHidden) && (!ducking) && (!grounded) && (!hidden2))
      {
         return false;
      }
      return true;
   }

   // true when a neighbouring tile is of type 10 and the unit is not carried
   private boolean isBlocked()
   {
      if(carrier!=null)
      {
         return false;
      }
      return (countC==0x0A) || (countD==0x0A) || (leftTile==0x0A) || (phase==0x0A);
   }

   private void resetState()
   {
      moveTo(458752, 100);
      emitEvent(57, facing, 32);
      stop();
      idleTicks = 0;
   }

   // Resolves the held direction and moves the unit; returns false while movement is suspended.
   private boolean update()
   {
      boolean moving = false;
      int direction = -1;
      // The flag pairs are tested in a fixed priority, and the first pair with either flag set
      // decides: 5, 7, 4, 6, 1, 0, 2, 3. With none set the direction is -1, meaning no input.
      if((!active) && (!cleared))
      {
         if((!grounded) && (!hidden2))
         {
            if((!burning) && (!locked))
            {
               if((!isHidden) && (!ducking))
               {
                  if((!chasing) && (!blocked))
                  {
                     if((!debugMode3) && (!dirty))
                     {
                        if((!attacking) && (!hidden))
                        {
                           if((!dashing) && (!accelHeld))
                           {
                              direction = -1;
                           }
                           else
                           {
                              direction = 3;
                           }
                        }
                        else
                        {
                           direction = 2;
                        }
                     }
                     else
                     {
                        direction = 0;
                     }
                  }
                  else
                  {
                     direction = 1;
                  }
               }
               else
               {
                  direction = 6;
               }
            }
            else
            {
               direction = 4;
            }
         }
         else
         {
            direction = 7;
         }
      }
      else
      {
         direction = 5;
      }
      
      // While player2 is carried by a kind 29 unit, diagonal directions 4 to 7 count as no input.
      if((player2.carrier!=null) && (player2.carrier.kind == 29) && (direction==5 || direction==4 || direction==7 || direction==6))
      {
         direction = -1;
      }
      // Tile type 9 stops the unit only when it lies on the side the unit faces: countC with
      // facing 2, countD with 3, leftTile with 0, phase with 1. Carried units, and units whose
      // player2 has behavior 0x10000, ignore it.
      boolean blockedAhead = ((carrier==null) && (!player2.hasBehavior(0x10000)))?((countC==9 && facing == 2) || (countD==9 && facing == 3) || (leftTile == 9 && facing == 0) || (phase==9 && facing==1)):false;    
      // Pushing into such a tile resets the unit and ends this tick with false, so no force is
      // applied.
      if(blockedAhead && facing==direction)
      {
         resetState();
         return false;
      }
      // In states 22 to 24 both speeds are halved each tick. For example 100 becomes 50, then 25.
      // A speed of 1 never halves to zero, because 1 >> 1 is 0, so the reset when the animation
      // ends is what finally stops it.
      if(isStateInRange(22))
      {
         if(Math.abs(velocityX) > 0)
         {
            velocityX -= velocityX >> 1;
         }
         if(Math.abs(velocityY) > 0)
         {
            velocityY -= velocityY >> 1;
         }
         if(isAnimReady())
         {
            emitEvent(2, facing, 0);
            velocityX = (velocityY = 0);
         }
         return false;
      }
      else if(direction == -1)
      {
         // With no input, a free unit still moving toward a type 9 or 10 tile on that side turns
         // to face it and slides on.
         if(carrier==null)
         {
            if((velocityX < 0) && ((countC==0x0A) || (countC==0x09)))
            {
               facing = 2;
               moving = true;
            }
            else
            {
               if((velocityX > 0) && ((countD==0x0A) || (countD==0x09)))
               {
                  facing = 3;
                  moving = true;
               }
               else
               {
                  if((velocityY < 0) && ((leftTile==0x0A) || (leftTile==0x09)))
                  {
                     facing = 0;
                     moving = true;
                  }
                  else
                  {
                     if((velocityY > 0) && ((phase==0x0A) || (phase==0x09)))
                     {
                        facing = 1;
                        moving = true;
                     }
                  }
               }
            }

         }
         if(moving)
         {

            // The slide animation and behavior 1048576 are applied once, on entering the slide.
            if(!isStateInRange(2))
            {
               emitEvent(2, facing, 2);
               addBehavior(1048576);
            }
            velocityX = decelerateToZero(velocityX, SPEED_STEP, hasFlag(1));
            velocityY = decelerateToZero(velocityY, SPEED_STEP, facing==0);
            // Once both speeds reach zero the slide ends in state 22 and momentum is cleared.
            if((velocityX==0) && (velocityY==0))
            {

               if(!isStateInRange(22))
               {
                  emitEvent(22, facing, 2);
                  idleTicks = 0;
               }
               resetMovement(facing, facing);
            }
            return true;

         }
         else
         {

            stop();
            // Idle animations 44, 45 and 87 are left to play out.
            if(isMovementKey())
            {
               stop();
               return true;
            }
            // idleTicks only grows while a direction is held. After more than 10 such ticks,
            // releasing enters the slowdown state 22; a shorter press stops the unit at once.
            if((idleTicks > 10) && (!hasBehavior(0x10000)))
            {
               if((!isStateInRange(2)) && (!isStateInRange(22)))
               {
                  emitEvent(22, facing, 2);
                  idleTicks = 0;
               }
            }
            else
            {
               emitEvent(2, facing, 0);
               moveTo(393216, 0);
               setSpeedX(0);
               setSpeedY(0);
               resetMovement(facing, facing);             
               idleTicks = 0;
            }
         }
         return true;
      }
      else
      {
         int step = 0;
         timer = 0;
         idleTicks++;
         // a diagonal pushing into the current facing is not taken
         if((direction > 3) && (((direction == 4) && ((facing == 0) || (facing == 2))) || ((direction == 5) && ((facing == 0) || (facing == 3))) || ((direction == 6) && ((facing == 1) || (facing == 2))) || ((direction == 7) && ((facing == 1) || (facing == 3)))))
         {
            moving = false;
         }
         else
         {
            // Heavy units remember the last straight direction in counters[3].
            if((direction <= 3) && isHeavyUnit())
            {
               counters[3] = direction;
            }
            moving = true;
         }
         if(moving)
         {
            emitEvent(8, direction, 0);
            if(direction!=facing)
            {
               resetMovement(direction, facing);
               // reversing keeps half of the current speed as momentum
               boolean reversing = (direction==2 && facing==3) || (direction==3 && facing==2) || (direction==0 && facing==1) || (direction==1 && facing==0);
               int halfX = reversing ? Math.abs(velocityX)>>1 : 0;
               int halfY = reversing ? Math.abs(velocityY)>>1 : 0;
               accelX += hasFlag(1)?-halfX:halfX;
               accelY += direction==0?-halfY:halfY;
            }
            facing = direction;
            // On a type 10 tile, momentum decays toward zero and step is made non-positive, so the
            // force below never exceeds JUMP_SPEED.
            if(isBlocked())
            {

                  if((facing==0x02) || (facing==0x03))
                  {
                     accelX = decelerateToZero(accelX, SPEED_STEP, hasFlag(1));
                     step = accelX;                  
                  }
                  else
                  {
                     accelY = accelerateToZero(accelY, SPEED_STEP, facing==0x00);
                     step = accelY;                     
                     
                  }
                  if(step > 0)
                  {
                     step = -step;
                  }
            }
         }
         else
         {
            emitEvent(8, facing, 0);
         }
         // While on a type 10 tile, leftover velocity decays each tick as well.
         if(isBlocked())
         {
            velocityX = decelerateToZero(velocityX, SPEED_STEP, hasFlag(1));
            if(velocityY != 0)
            {
               velocityY = accelerateToZero(velocityY, SPEED_STEP, velocityY < 0);
            }
         }
         if(!isBlocked())
         {
            applyDirectionForce(RUN_SPEED, direction);
         }
         else
         {   
            applyDirectionForce(JUMP_SPEED + step, direction);
         
         }

         return true;
      }
   }

   private static int directionTo(int dx, int dy) {
      // Ties go vertical. For example, dx=-5, dy=3 gives 2, and dx=3, dy=3 gives 1.
      return !(Math.abs(dx) <= Math.abs(dy))?(dx < 0?2:3):(dy < 0?0:1);
   }

   /**
    * Only units with flag 4 are adjusted: accel 1 adds 1, accel 0 adds 2, and any other accel
    * leaves base unchanged.
    */
   private int adjustForStep(int base, int accel) {
      int adjusted = base;
      if (this.hasFlag(4)) {
         if (accel == 1) {
            adjusted = base + 1;
         } else if (accel == 0) {
            adjusted = base + 2;
         }
      }

      return adjusted;
   }

   /**
    * With behavior 0x10000, ids 2, 8 and 0x29 are swapped for alternates, chosen by behavior
    * 0x40000.
    */
   private void emitEvent(int animId, int direction, int mode) {
      int resolvedId = animId;
      if(hasBehavior(0x10000))
      {
         if(animId == 0x02)
         {
            resolvedId = hasBehavior(0x40000)?69:133;
         }
         else
         {
            if(animId == 0x08)
            {
               resolvedId = hasBehavior(0x40000)?72:134;
            }
            else
            {
               if(animId == 0x29)
               {
                  resolvedId = hasBehavior(0x40000)?78:136;
               }
            }
         }
      }
      // Directions 2, 4 and 6 set flag 1, and 3, 5 and 7 clear it. Direction 1 uses id+1 and
      // direction 0 uses id+2. A zero velocityX leaves setActive untouched.
      if(direction == 0x02 || direction == 0x04 || direction == 0x06)
      {
         setAnimation(resolvedId, mode);
         addFlags(1);
      }
      else
      {
         if(direction == 0x03 || direction == 0x05 || direction == 0x07)
         {
            setAnimation(resolvedId, mode);
            clearFlags(1);         
         }
         else
         {
            if(direction==0x01)
            {
               setAnimation(resolvedId + 1, mode);
               if(velocityX < 0)
               {
                  setActive(true);
               }
               else
               {
                  if(velocityX > 0)
                  {
                     setActive(false);
                  }
               }

            }
            else
            {
               if(direction==0x00)
               {
               
                  setAnimation(resolvedId + 2, mode);
                  if(velocityX < 0)
                  {
                     setActive(true);
                  }
                  else
                  {
                     if(velocityX > 0)
                     {
                        setActive(false);              
                     }
                  }
               }
            }
         }
      }
   }
   /**
    * Matches state, state+1 or state+2, the three ids emitEvent may pick for one animation.
    */
   private boolean isStateInRange(int state)
   {
      if(animation.id >= state && animation.id <= state + 0x02)
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   private void applyDirectionForce(int force, int direction)
   {

      if(direction == 0x02)
      {
         setSpeedX(-force);
         if(!isBlocked())
         {
            setSpeedY(0);
         }

      }
      else
      {
         if(direction == 0x03)
         {

            setSpeedX(force);
            if(!isBlocked())
            {
               setSpeedY(0);
            }
         }
         else
         {
            if(direction == 0x01)
            {

               if(!isBlocked())
               {
                  setSpeedX(0);
               }
               setSpeedY(force);
            }
            else
            {
               if(direction == 0x00)
               {
                  if(!isBlocked())
                  {
                     setSpeedX(0);
                  }
                  setSpeedY(-force);
               }
               else
               {
                  if(direction == 0x04)
                  {
                     // Diagonal speed on x is 7/10 of the force, truncated toward zero. For
                     // example, a force of 100 gives -70.
                     setSpeedX(-force * 7/10);
                     setSpeedY(velocityX);
                  }
                  else
                  {
                     if(direction == 0x06)
                     {

                        setSpeedX(-force * 7/10);
                        setSpeedY(-velocityX);

                     }
                     else
                     {
                        if(direction == 0x05)
                        {
                           setSpeedX(force * 7/10);
                           setSpeedY(-velocityX);
                        }
                        else
                        {
                           if(direction == 0x07)
                           {
                              setSpeedX(force * 7/10);
                              setSpeedY(velocityX);
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   private boolean isOnLastFrame() {
      return this.kind == 29;
   }

   /**
    * Returns true and stops once closer than step. An animId of -1 keeps the current animation.
    */
   private boolean moveTowardTarget(int x, int y, int speed, int step, int animId, Unit closest)
   {
      int targetDx = x-this.posX;
      int targetDy = y-this.posY;
      int dist = distanceEstimate(targetDx, targetDy);
      if (dist < step)
      {
         this.stop();
         return true;
      }
      
      // Only flag 4 units that are not kind 29 turn toward closest, or keep their facing when
      // closest is null.
      if (this.hasFlag(4) && !this.isOnLastFrame())
      {
         int faceDir = this.facing;
         if (closest != null) {
            faceDir = directionTo(closest.posX - this.posX, closest.posY - this.posY);
         }

         if (faceDir != this.facing) {
            this.facing = faceDir;
         }
      }

      if (animId != -1) {
         if (this.hasFlag(4) && !this.isOnLastFrame())
         {
            this.emitEvent(animId, this.facing, 0);
         } else {
            this.setAnimation(animId, 0);
         }
      }

      this.setSpeedX(GameController.clampStep(GameController.scaleBy(speed, targetDx), dist));
      this.setSpeedY(GameController.clampStep(GameController.scaleBy(speed, targetDy), dist));
      return false;
   }

   /**
    * Returns true and stops once within distance. Otherwise speed points toward (lx, ly), and an
    * axis with zero offset keeps its current speed.
    */
   private boolean moveAway(int lx, int ly, int step, int distance)
   {
      int targetDx = lx - this.posX;
      int targetDy = ly - this.posY;
      int dist = distanceEstimate(targetDx, targetDy);
      if (dist <= distance)
      {
         this.stop();
         return true;
      } else {
         this.setActive(targetDx < 0);
         if (targetDx != 0)
         {
            this.setSpeedX(GameController.clampStep(GameController.scaleBy(step, targetDx), dist));
         }

         if (targetDy != 0) {
            this.setSpeedY(GameController.clampStep(GameController.scaleBy(step, targetDy), dist));
         }

         return false;
      }
   }
   
   public final void stop()
   {
      setSpeedX(0);
      setSpeedY(0);   
   }     

   /**
    * Momentum is always cleared. It is primed to RUN_SPEED only when turning on a type 10 tile,
    * with the sign taken from flag 1 and from.
    */
   private void resetMovement(int from, int to)
   {
      this.accelY = (this.accelX = 0);
      if(from != to)
      {
         if(isBlocked())
         {
            accelX = hasFlag(1)?-RUN_SPEED:RUN_SPEED;
            accelY = from==0?-RUN_SPEED:RUN_SPEED;
         }
      }
   }

   private boolean isMovementKey()
   {
      if((animation.id == 44) || (animation.id == 45) || (animation.id == 87))
      {
      return true;
      }
      return false;
   }
   /**
    * Time is only counted while in the base idle state. After 4000 ticks one idle animation plays,
    * and the timer restarts.
    */
   private void handleIdle()
   {
      if((isTwoPlayer() && isStateInRange(0x02)) || ((!isTwoPlayer()) && animation.id == 0x02))
      {
         if(timer > 4000)
         {

            // The single-player player2 uses animation 87 when its path is blocked; otherwise 44
            // or 45 is picked at even odds.
            if(isPathBlocked() && player2==this && !isTwoPlayer())
            {
               setAnimation(87, 2);
            }
            else
            {
               if(GameController.randomRange(0, 100) < 50)
               {
                  setAnimation(44, 2);
               }
               else
               {
                  setAnimation(45, 2);
               }
            
            }
            timer = 0;
         
         }
         else
         {
            timer += GameController.elapsedTicks;
           
         }
      }
      // When an idle animation finishes, the unit returns to state 2.
      if(isAnimReady() && isMovementKey())
      {
         if(isTwoPlayer())
         {
            emitEvent(0x02, facing, 0);
         }
         else
         {
            setAnimation(0x02, 0);
         }
      }

   }
   private void clearPending()
   {
      moveTo(393216, 0);
   }

}
