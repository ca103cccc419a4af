final class Unit implements Layout
{
    public static boolean globalFlag;
    public static int globalCount;
    private int stateFlags;
    private int state;
    private static boolean debugMode3;
    private static boolean accelHeld;
    private static boolean inputLatched;
    private static boolean inputHeld;
    private static boolean burning;
    private static boolean dirty;
    private int facing;
    private static int[][] entryTable=new int[100][5];
    private static int[] levelLimits;
    private static Unit focusedActor;
    public static boolean sharedFlag;
    private static int[] auxTable;
    static Unit selectedUnit;
    private static int[] auxValues;
    private static int leftTile;
    private static int phase;
    private static int phaseB;
    private static int countC;
    private static int countD;
    private static boolean debugMode;
    private static boolean modeFlag;
    private static boolean eventFlag;
    private static boolean pendingFlag;
    private static int[] workBuffer;
    private static int[] tempBuffer;
    private static int[] spareBuffer;
    Unit nextUnit;
    static Unit firstSprite;
    private Unit nextActive;
    private static Unit activeHead;
    int kind;
    int posX;
    int posY;
    int tileX;
    int tileY;
    private int velocityX;
    private int velocityY;
    short[] attributes;
    int[] counters;
    int teamId;
    private long timer;
    Graphic graphic;
    private Attachment attachment;
    private int cooldown2=0;
    static Unit player;
    public static int coins;
    public static int sharedValue;
    public static int sharedLimit;
    public static int sharedIndex;
    public static int sharedTotal;
    private Unit carrier;
    public int[] bounds;
    private int[] lastBounds;
    private int[] bounds2;

    private void chooseMoveTarget()
    {
        int[] inner=new int[4];
        // The inner rect shrinks bounds2 by a sixth on each side: bounds2 [0,0,120,60] gives
        // dx=20, dy=10, inner [20,10,100,50].
        int dx=(bounds2[2]-bounds2[0])/6;
        int dy=(bounds2[3]-bounds2[1])/6;
        inner[0]=bounds2[0]+dx;
        inner[1]=bounds2[1]+dy;
        inner[2]=bounds2[2]-dx;
        inner[3]=bounds2[3]-dy;
        // With behavior 512 only leaving the full rect counts as out of bounds; without it,
        // leaving the inner rect already does.
        if((!pointInRect(tileX,tileY,bounds2)&&hasBehavior(512))||(!pointInRect(tileX,tileY,inner)&&!hasBehavior(512)))
        {
            if(kind==6)timer=GameController.randomInRange(500,1000);
            else if(kind==61)timer=GameController.randomInRange(500,1000);
            else if(kind==26)timer=GameController.randomInRange(500,1000);
            else if(kind==55)timer=GameController.randomInRange(500,1000);
            clearBehavior(16);
            return;
        }if(hasBehavior(512))
        {
            int dir=directionTo(player.posX-posX,player.posY-posY);
            // The && pair binds first, so behavior 16 alone is enough to take the edge-target
            // branch whatever cooldown2 and kind are.
            if(cooldown2<=levelLimits[GameController.currentPlayer]&&kind!=26&&kind!=55||hasBehavior(16))
            {
                // Swaps facing pairs 0↔1 and 2↔3. Facing then picks the edge of bounds2: 0 the [1]
                // edge, 1 the [3] edge, 2 the [0] edge, 3 the [2] edge.
                if(dir==0)facing=1;
                else if(dir==1)facing=0;
                else if(dir==2)facing=3;
                else facing=2;
                if(facing==0)
                {
                    // The +1 keeps the far edge reachable, matching the (0,4) calls that pick one
                    // of four facings.
                    counters[8]=GameController.randomInRange(bounds2[0],bounds2[2]+1);
                    counters[9]=bounds2[1];
                }else if(facing==1)
                {
                    counters[8]=GameController.randomInRange(bounds2[0],bounds2[2]+1);
                    counters[9]=bounds2[3];
                }else if(facing==2)
                {
                    counters[8]=bounds2[0];
                    counters[9]=GameController.randomInRange(bounds2[1],bounds2[3]+1);
                }else
                {
                    counters[8]=bounds2[2];
                    counters[9]=GameController.randomInRange(bounds2[1],bounds2[3]+1);
                }
            }else
            {
                int diffX=tileX-player.tileX;
                int diffY=tileY-player.tileY;
                int i3=GameController.randomInRange(0,4);
                // Rerolls so one of the four 35-tile offsets is excluded, chosen by which quadrant
                // the player lies in relative to this unit.
                if(diffX>0&&diffY<0)while(i3==2)i3=GameController.randomInRange(0,4);
                else if(diffX<0&&diffY<0)while(i3==3)i3=GameController.randomInRange(0,4);
                else if(diffX<0&&diffY>0)while(i3==0)i3=GameController.randomInRange(0,4);
                else while(i3==1)i3=GameController.randomInRange(0,4);
                if(i3==0)
                {
                    // In this branch counters[8]/[9] hold tile offsets from the player; in the
                    // other branches they hold absolute tile coordinates.
                    counters[8]=0;
                    counters[9]=-35;
                }else if(i3==1)
                {
                    counters[8]=-35;
                    counters[9]=0;
                }else if(i3==2)
                {
                    counters[8]=0;
                    counters[9]=35;
                }else
                {
                    counters[8]=35;
                    counters[9]=0;
                }
                // + binds before <<, so the offset tile is shifted as a whole. Positions use 256
                // steps per tile.
                facing=directionTo((player.tileX+counters[8]<<8)-posX,(player.tileY+counters[9]<<8)-posY);
            }
            // Only kinds 6, 61, 26 and 55 get a new timer; other kinds keep the old one.
            if(kind==6)
            {
                timer=GameController.randomInRange(1000,1500);
                return;
            }if(kind==61)
            {
                timer=GameController.randomInRange(1000,1500);
                return;
            }if(kind==26)
            {
                timer=GameController.randomInRange(1000,1500);
                return;
            }if(kind==55)timer=GameController.randomInRange(1000,1500);
            return;
        }else
        {
            facing=GameController.randomInRange(0,4);
            if(kind==6)timer=GameController.randomInRange(500,1000);
            else if(kind==61)timer=GameController.randomInRange(500,1000);
            else if(kind==26)timer=GameController.randomInRange(500,1000);
            else if(kind==55)timer=GameController.randomInRange(500,1000);
            if(facing==0)
            {
                counters[8]=GameController.randomInRange(inner[0],inner[2]+1);
                counters[9]=inner[1];
            }else if(facing==1)
            {
                counters[8]=GameController.randomInRange(inner[0],inner[2]+1);
                counters[9]=inner[3];
            }else if(facing==2)
            {
                counters[8]=inner[0];
                counters[9]=GameController.randomInRange(inner[1],inner[3]+1);
            }else
            {
                counters[8]=inner[2];
                counters[9]=GameController.randomInRange(inner[1],inner[3]+1);
            }
        }
    }
    
    private void planAction()
    {
        int i1=0;
        int i2=3;
        int i3=SPEED_DEFAULT;
        int i4=86;
        if(kind==61){
        	i1=0;
        	i2=3;
        	i3=SPEED_KIND_61;
        	i4=0;
        }else if(kind==26){
        	i1=2;
        	i2=5;
        	i3=SPEED_KIND_26;
        	i4=-1;
        }else if(kind==55){
        	i3=SPEED_KIND_55;
        	i4=-1;
        }
        int[] track=new int[4];
        int dx=(bounds2[2]-bounds2[0])/6;
        int dy=(bounds2[3]-bounds2[1])/6;
        track[0]=bounds2[0]+dx;
        track[1]=bounds2[1]+dy;
        track[2]=bounds2[2]-dx;
        track[3]=bounds2[3]-dy;
        if((!pointInRect(tileX,tileY,bounds2)&&hasBehavior(512))||(!pointInRect(tileX,tileY,track)&&!hasBehavior(512)))
        {
            //turn back to center of track
            int i9=bounds2[0]+bounds2[2]>>1;
            int i10=bounds2[1]+bounds2[3]>>1;
            i9<<=8;
            i10<<=8;
            facing=directionTo(i9-posX,i10-posY);
            // timerExpired() comes first, so moveTowardTarget is skipped on a tick when the timer
            // has run out. The projected next position, wrapped, counts as back inside once it
            // re-enters the rect.
            if(timerExpired()||moveTowardTarget(i9,i10,i3,GameController.scaleVelocity(i3,GameController.speedScale),i2,null)||(pointInRect(GameController.wrapCoord(posX+GameController.scaleVelocity(velocityX,GameController.speedScale)),GameController.wrapCoord(posY+GameController.scaleVelocity(velocityY,GameController.speedScale)),bounds2)&&hasBehavior(512))||(pointInRect(GameController.wrapCoord(posX+GameController.scaleVelocity(velocityX,GameController.speedScale)),GameController.wrapCoord(posY+GameController.scaleVelocity(velocityY,GameController.speedScale)),track)&&!hasBehavior(512)))
            {
                moveTo(393216,1000);
                emitEvent(i1,facing,0);
                timer=GameController.randomInRange(500,1000);
                return;
            }
        }else if(hasBehavior(512)&&(kind!=6&&kind!=61||cooldown2>levelLimits[GameController.currentPlayer])&&!hasBehavior(16))
        {
            //head for a spot next to the player
            int i5=player.tileX+counters[8];
            int i6=player.tileY+counters[9];
            facing=directionTo((i5<<8)-posX,(i6<<8)-posY);
            if(!hasBehavior(512))
            {
                moveTo(393216,1000);
                emitEvent(i1,facing,0);
                if(hasBehavior(512))timer=GameController.randomInRange(500,1000);
                else timer=GameController.randomInRange(1000,1500);
            }else if(!pointInRect(i5,i6,bounds2))
            {
                //target destination not within bounds, stop
                moveTo(393216,1000);
                emitEvent(i1,facing,0);
                timer=GameController.randomInRange(500,1000);
            }else if(distanceEstimate(player.posX-posX,player.posY-posY)<8960||moveTowardTarget(i5<<8,i6<<8,i3,GameController.scaleVelocity(i3,GameController.speedScale),i2,null))
            {
                //arrived or much too close to the player
                facing=directionTo(player.posX-posX,player.posY-posY);
                stop();
                // With no focusedActor the unit switches to state 1003 and emits event 6 instead
                // of going idle.
                if(focusedActor==null)
                {
                    moveTo(393216,1003);
                    emitEvent(6,facing,2);
                    return;
                }
                moveTo(393216,1000);
                emitEvent(i1,facing,0);
                timer=GameController.randomInRange(500,1000);
                return;
            }
        }else
        {
            //move toward the chosen target
            if((kind==6||kind==61)&&cooldown2<=levelLimits[GameController.currentPlayer])i3<<=1;
            int i9=counters[8]<<8;
            int i10=counters[9]<<8;
            // moveTowardTarget is evaluated before timerExpired, so the unit moves even on the
            // tick its timer runs out.
            if(hasBehavior(16)&&(moveTowardTarget(i9,i10,i3,GameController.scaleVelocity(i3,GameController.speedScale),i2,player)||timerExpired()))
            {
                //close enough to player (waited too long for player), stop
                moveTo(393216,1000);
                emitEvent(i1,facing,0);
                if(hasBehavior(512))timer=GameController.randomInRange(500,1000);
                else timer=GameController.randomInRange(1000,1500);
                clearBehavior(16);
                return;
            }if(moveTowardTarget(i9,i10,i3,GameController.scaleVelocity(i3,GameController.speedScale),i2,null)&&hasBehavior(512)&&cooldown2<=levelLimits[GameController.currentPlayer]&&kind!=26&&kind!=55)
            {
                //arrived at target location, engage
                moveTo(393216,1000);
                facing=directionTo(player.posX-posX,player.posY-posY);
                emitEvent(i4,facing,0);
                // The engage tile is stored in attributes[2]/[3]. isPathClear and evaluateTarget
                // use attributes[2] as the horizontal anchor.
                attributes[2]=(short)tileX;
                attributes[3]=(short)tileY;
                return;
            }if(timerExpired())
            {
                //waited to long, stop
                moveTo(393216,1000);
                emitEvent(i1,facing,0);
                if(hasBehavior(512))timer=GameController.randomInRange(500,1000);
                else timer=GameController.randomInRange(1000,1500);
                return;
            }if(rectsOverlap(player.lastBounds,lastBounds)&&((player.tileX<=tileX&&velocityX<0)||(player.tileX>tileX&&velocityX>0)||(player.tileY<=tileY&&velocityY<0)||(player.tileY>tileY&&velocityY>0)))
            {
            	//player direction blocked
                stop();
                moveTo(393216,1000);
                emitEvent(i1,facing,0);
                timer=GameController.randomInRange(500,1000);
            }
        }
    }
    
    private void stopIfBlocked()
    {
        if(velocityY!=0)
        {
            // Only vertical movement is checked. Direction 0 blocks negative velocityY and
            // direction 1 blocks positive velocityY.
            for(Unit lh=firstSprite;lh!=null;lh=lh.nextUnit)
            {
            	//stop if an overlapping kind 41 unit lies in the direction of vertical movement
                if(!lh.hasFlag(4096))continue;
                if(lh.kind!=41)continue;
                if(lh.state!=1000&&lh.state!=1006&&lh.state!=1011&&lh.state!=1014)continue;
                if(!rectsOverlap(lh.bounds,lastBounds))continue;
                if(directionTo(lh.posX-posX,lh.posY-posY)==0&&velocityY<0)
                {
                    stop();
                    return;
                }if(directionTo(lh.posX-posX,lh.posY-posY)==1&&velocityY>0)
                {
                    stop();
                    return;
                }
            }
        }
    }
    
    private boolean canMoveTowards(Unit lh)
    {
        //check path blocked or impossible to reach heading
        if(!isPathClear(lh)&&(!rectsOverlap(lh.bounds,bounds)||(kind==6&&attributes[11]==7)))return false;
        // Side effect: when lh is on the other side, setActive receives the inverse of flag 1.
        if(!isOnSameSide(lh))setActive(!hasFlag(1));
        return true;
    }
    
    private boolean isPathClear(Unit lh)
    {
        //check direction of heading trying to reach target
        int i3=0;
        int i4=0;
        int i5=0;
        int i6=0;
        switch (kind)
        {
        case 6:
        case 61:
            if(isTwoPlayer())
            {
                // In two-player mode the centre of lh's last bounds must lie in bounds2. Without a
                // collision region the path always counts as clear.
                if(hasCollisionRegion())return pointInRect(lh.lastBounds[0]+lh.lastBounds[2]>>1,lh.lastBounds[1]+lh.lastBounds[3]>>1,bounds2);
                return true;
            }i3=-counters[2];
            i5=counters[2];
            if(hasBehavior(512))i4=-(270*2);
            else i4=-54;
            if(attributes[11]==8)i6=216;
            else i6=54;
            // Quick reject when the row gap exceeds the window height i6-i4: 108 normally, up to
            // 756 with behavior 512 and attribute mode 8.
            if(Math.abs(tileY-lh.tileY)>i6-i4)return false;
            if(hasCollisionRegion())
            {
                int i7=lh.bounds[0]+lh.bounds[2]>>1;
                int i8=lh.tileY;
                int i9=bounds[1]+bounds[3]>>1;
                int[] track=new int[4];
                track[0]=bounds2[0];
                track[2]=bounds2[2];
                track[1]=i9+i4;
                track[3]=i9+i6;
                return pointInRect(i7,i8,track);
            }
            break;
        case 26:
            if(isTwoPlayer())
            {
                if(hasCollisionRegion())return pointInRect(lh.lastBounds[0]+lh.lastBounds[2]>>1,lh.lastBounds[1]+lh.lastBounds[3]>>1,bounds2);
                return true;
            }return false;
        default:
        }
        int i7=lh.bounds[0]+lh.bounds[2]>>1;
        int i8=lh.tileY;
        int i9=attributes[2];
        int i10=bounds[1]+bounds[3]>>1;
        int i11;
        int i12;
        if(!hasFlag(1))
        {
            i11=i3;
            i12=i5;
        }else
        {
            i11=-i5;
            i12=-i3;
        }
        int[] track=new int[4];
        track[0]=i9+i11;
        track[1]=i10+i4;
        track[2]=i9+i12;
        track[3]=i10+i6;
        return pointInRect(i7,i8,track);
    }
    
    private int evaluateTarget(Unit lh)
    {
        //rate how this unit can reach lh
        int i3=Math.abs(lh.tileX-tileX);
        int i4=Math.abs(lh.tileY-tileY);
        // Score 4 means reachable now, 1 means close, 0 means not reachable. Overlap scores 4,
        // except kind 6 in mode 7.
        if(rectsOverlap(lh.bounds,bounds)&&(kind!=6||attributes[11]!=7))return 4;
        if(!isOnSameSide(lh))return 0;
        if(kind==6)
        {
            int i5=0;
            int i6=60;
            if(attributes[11]==7)
            {
                // In mode 7 the horizontal band becomes [0,75] or [60,75], depending on direction
                // and the countC/countD latches.
                if((hasFlag(1)&&velocityX>0&&(tileX>=attributes[2]+counters[2]||countD==2))||(!hasFlag(1)&&velocityX<0&&(tileX>=attributes[2]-counters[2]||countC==2)))i5=0;
                else i5=60;
                i6=75;
            }if(hasCollisionRegion())
            {
                if(lh.tileX>=bounds2[0]&&lh.tileX<=bounds2[2]&&lh.tileY>=bounds2[1]&&lh.tileY<=bounds2[3])
                {
                    if(i3>=i5&&i3<=i6&&i4<=18)return 4;
                    return 1;
                }
            }else if(i4>=-54&&i4<=54)
            {
                // Samples the tile row just below the player's bottom edge, at 18 units per tile:
                // bounds[3]=35 gives row 2.
                if(i3>=i5&&i3<=i6&&(i4<=18||(attributes[11]==7&&isBlockingType(phase))||isBlockingType(getTileCost(player.tileX/18,(player.bounds[3]+1)/18))))return 4;
                if(i3<=counters[2])return 1;
            }
        }else if(kind==26)if(i4>=-54&&i4<=54&&i3<=60&&i4<=10)return 4;
        return 0;
    }
    
    private boolean isOnSameSide(Unit lh)
    {
    	//lh lies on the side given by flag 1
        if(lh.tileX<tileX==hasFlag(1))return true;
        return false;
    }
    
    private boolean isBehind(Unit lh)
    {
    	//this unit lies behind lh's facing
        if((lh.hasFlag(1)&&tileX<lh.tileX)||(!lh.hasFlag(1)&&tileX>lh.tileX))return true;
        return false;
    }
    
    private boolean isInRange(int i3, int i4)
    {
    	// Being blocked ahead counts as in range, whatever the position.
    	if(isBlockedAhead())return true;
        if(tileX<=i3&&hasFlag(1))return true;
        if(tileX>=i4&&!hasFlag(1))return true;
        return false;
    }
    
    private boolean tryAlignTurn()
    {
        if(!isNotHit())return false;
        // -65536 marks that no action is chosen; 101 is the only action set here.
        int i3=-65536;
        // Horizontal speed is saved before tryAction so it can be restored afterwards.
        int i4=velocityX;
        if(burning||dirty||(debugMode3&&state!=33&&state!=32))
        {
            // burning takes priority over dirty when both are set.
            if(burning)setActive(true);
            else if(dirty)setActive(false);
            i3=101;
        }if(i3!=-65536)
        {
            tryAction(131072,i3,0);
            if(debugMode3||Math.abs(i4)>TURN_SPEED_LIMIT)setSpeedX(i4);
            return true;
        }return false;
    }
    
    private boolean tryWithdraw()
    {
        // Moving up (negative velocityY) never withdraws.
        if(velocityY<0)return false;
        boolean flag=false;
        if(debugMode||carrier!=null)
        {
            setSpeedY(0);
            flag=true;
        }return flag;
    }
    
    private boolean tryUseAbility()
    {
        boolean flag=false;
        if(hasBehavior(Integer.MIN_VALUE))return false;
        // stateFlags is compared for equality, not tested as a bitmask.
        if(leftTile==8&&stateFlags==65536&&(debugMode3||accelHeld))flag=true;
        else if(phaseB==8&&stateFlags==131072&&((velocityY>0&&hasBehavior(33554432))||!hasBehavior(33554432))&&!hasBehavior(512))flag=true;
        if(flag)tryAction(262144,20,0);
        return flag;
    }
    
    private boolean tryIdle()
    {
        // Always returns false; the only effect is zeroing the timer on key 5.
        boolean flag=false;
        if(GameController.isGameOver())return false;
        if(isHeavyUnit()&&!hasBehavior(65536)&&(carrier==null||carrier.kind!=29))
        {
            if(GameController.wasKeyPressed(5))timer=0L;
            flag=false;
        }return flag;
    }
    
    private static boolean noLiveUnits()
    {
        if(coins<=0)return true;
        return false;
    }
    
    private boolean isSpecialUnit(boolean b)
    {
        // With b false, flag 2 is not required.
        if((kind==41)&&(!b||hasFlag(2))&&(state==1009))return true;
        return false;
    }
    
    //check for another kind 41 unit in state 1009 or 1010 of the same team
    private boolean hasSameTeamBuilder()
    {
    	for (Unit lh=activeHead;lh!=null;lh=lh.nextActive)
        {
            // attributes[7] holds the team of the other unit; the unit itself is excluded.
            if(lh.hasFlag(4096)&&lh!=this&&lh.kind==41&&(lh.state==1009||lh.state==1010)&&lh.attributes[7]==teamId)
                return true;
        }
        return false;
    }
    
    private boolean updateBuilderQueue(boolean b)
    {
    	for (Unit lh=activeHead;lh!=null;lh=lh.nextActive)
        {
            if(lh.hasFlag(4096)&&lh!=this&&lh.kind==41&&(lh.state==1009||lh.state==1010)&&lh.attributes[7]==teamId)
            {
                // With b true every matching unit's timer is reset and the result is true. With b
                // false it returns false at the first one still counting.
                if(b)lh.timer=lh.attributes[14];
                else if(lh.timer>0L)return false;
            }
        }return true;
    }
}
