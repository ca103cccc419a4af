final class Unit implements Layout {

	public static boolean paused;
	private int mode;
	private int state;
	private static boolean hidden;
	private static boolean accelHeld;
	private int facing;

	public static long lastActionTime;
	private static int[][] pathCache = new int[100][5];

	public static boolean debugMode2;

	static int cameraX;
	static int cameraY;

	static Unit player;

	static Unit bossActor;

	private static int leftTile;
	private static int leftLowerTile;
	private static int upperTile;
	private static int phase;
	private static int phaseB;
	private static int countC;
	private static int countD;
	private static int leftThreat;
	private static int rightThreat;
	private static int lowerLeftTile;
	private static int lowerRightTile;
	private static boolean debugMode;
	private static boolean wallLeft;
	private static boolean wallRight;
	private static boolean blockedAhead;
	private static boolean blockedBehind;
	private static byte[] tileData;
	private static int[] buffA;
	private static int[] buffB;
	private static int mapLeft;
	private static int mapTop;
	private static int mapRight;
	private static int mapBottom;
	private static int lastIndex;
	private static int[] bestLaps;
	private static Dialog currentScene;


	Unit nextUnit;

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
	
	Animation animation;
	private BitmapFont animator;

	private int cooldown2 = 0;

	static Unit player2;

	public static int canRescue;
	public static int blueKills;
	
   public Unit child;
   
   private Unit carrier;
   
   private static Unit followerUnit;

	public int[] bounds;
	private int[] lastBounds;
	private static int[] baseBox;
	

    private void resolveCollisions()
    {
        updateBox();
        int topLeftTile = -1;
        int topRightTile = -1;
        int bottomLeftTile = -1;
        int bottomRightTile = -1;
        int left;
        int top;
        int right;
        int bottom;
        if(kind == 1 || kind == 2 || kind == 6 || kind == 61 || kind == 26)
        {
            left = lastBounds[0];
            top = lastBounds[1];
            right = lastBounds[2];
            bottom = lastBounds[3];
            if((kind == 1 || kind == 2) && state == 101)
            {
                left = bounds[0];
                right = bounds[2];
            }
        } else
        {
            left = bounds[0];
            top = bounds[1];
            right = bounds[2];
            bottom = bounds[3];
        }
        
        //extra 30 pixels at the bottom of heavy units in state 101
        if(isHeavyUnit() && state == 101 && (facing == 0 || facing == 1))
        	bottom += 30;
        
        //kind 57 checks the whole edge it is moving towards
        if(kind == 57)
        {
            // Edges are pulled in by one pixel so a box exactly on a tile border does not test the
            // next tile. right = 36 gives column 1, not 2.
            int leftColumn = (left + 1) / 18;
            int rightColumn = (right - 1) / 18;
            int topRow = (top + 1) / 18;
            int bottomRow = (bottom - 1) / 18;
            if(velocityX < 0)
                countC = findBlockedTile(true, leftColumn, topRow, bottomRow);
            else if(velocityX > 0)
                countD = findBlockedTile(true, rightColumn, topRow, bottomRow);
            else if(velocityY < 0)
                leftTile = findBlockedTile(false, topRow, leftColumn, rightColumn);
            else if(velocityY > 0)
                phase = findBlockedTile(false, bottomRow, leftColumn, rightColumn);
            else
                return;
        }
        else
        {
            // Shift binds looser than +, so this is the midpoint (top + bottom) / 2.
            countC = getTileCost(left / 18, (top + bottom >> 1) / 18);
            countD = getTileCost(right / 18, (top + bottom >> 1) / 18);
            leftTile = getTileCost((left + right >> 1) / 18, top / 18);
            
            topLeftTile = getTileCost((left + 6) / 18, top / 18);
            topRightTile = getTileCost((right - 6) / 18, top / 18);
            
            phase = getTileCost((left + right >> 1) / 18, bottom / 18);
            bottomLeftTile = getTileCost((left + 6) / 18, bottom / 18);
            bottomRightTile = getTileCost((right - 6) / 18, bottom / 18);
            
            upperTile = getTileCost((left + right >> 1) / 18, bottom / 18 - 1);
            // Reset each call so values from an earlier heavy-unit pass do not leak into the
            // checks below.
            lowerRightTile = lowerLeftTile = rightThreat = leftThreat = -1;
            if(isHeavyUnit())
                if(velocityY > 0)
                {
                    leftThreat = getTileCost(tileX, bottom / 18);
                    rightThreat = getTileCost(tileX, bottom / 18);
                } else
                if(velocityY < 0)
                {
                    lowerLeftTile = getTileCost(tileX, top / 18);
                    lowerRightTile = getTileCost(tileX, top / 18);
                }
        }
        
        // Carried units take no tile pushback unless in state 101.
        if(carrier != null && state != 101)
            return;
        
        if(velocityX != 0)
            if(!isHeavyUnit() && !isLightUnit())
            {
                if(velocityX < 0)
                {
                    if(countC == 2)
                    {
                        // Shift binds looser than -, so the whole pixel distance is converted. For
                        // left 40 the shift is 13, putting the left edge on 53, the last pixel of
                        // its column.
                        posX += 18 - left % 18 - 1 << 8;
                        velocityX = 0;
                    }
                } else if(countD == 2)
                {
                    // Moves the right edge back to the first pixel of its column: 40 becomes 36.
                    posX -= right % 18 << 8;
                    velocityX = 0;
                }
            } else
            if(state != 101)
            {
                // Heavy and light units treat tile 9 as solid as well as 2; other units only 2.
                if(((countC == 2) || (countC == 9)) && (velocityX < 0) || (((countD == 2) || (countD == 9)) && velocityX > 0))
                {
                    if(velocityX < 0)
                        posX += 18 - left % 18 - 1 << 8;
                    else
                        posX -= right % 18 << 8;
                    velocityX = 0;
                }
            } else
            if(countC == 2 && animation.currentFrame > -1)
            {
                // In state 101 the push goes 4 pixels past the tile border instead of stopping 1
                // pixel short.
                posX += 18 - left % 18 + 5 << 8;
                velocityX = 0;
            } else
            if(countD == 2 && animation.currentFrame > -1)
            {
                posX -= right % 18 << 8;
                velocityX = 0;
            }
        
        
        if(velocityY != 0)
            if(!isHeavyUnit() && !isLightUnit())
            {
                if(velocityY < 0)
                {
                    if(leftTile == 2)
                    {
                        posY += 18 - top % 18 - 1 << 8;
                        velocityY = 0;
                    }
                } else if(phase == 2)
                {
                    posY -= bottom % 18 << 8;
                    velocityY = 0;
                }
            } else
            if(state != 101)
            {
                //landing on something below
                if((phase == 2 || phase == 9
                		|| bottomLeftTile == 2 || bottomLeftTile == 9
                		|| bottomRightTile == 2 || bottomRightTile == 9) && velocityY > 0)
                {
                    posY -= bottom % 18 << 8;
                    velocityY = 0;
                } else
                	//hitting something above while moving up
                	if((leftTile == 2 || leftTile == 9 || leftTile == 5
                		|| topLeftTile == 2 || topLeftTile == 9
                		|| topRightTile == 2 || topRightTile == 9) && velocityY < 0)
                {
                	// Under tile 9 the top stops on the last pixel of its row; otherwise on the
                	// first pixel of the next row.
                	if(leftTile == 9 || lowerLeftTile == 9 || lowerRightTile == 9)
                		posY += (18 - top % 18 - 1) << 8;
                	else
                		posY += 18 - top % 18 << 8;
                    velocityY = 0;
                }
             } else if((leftTile == 2 )
                && animation.currentFrame > -1)
            {
                posY += 18 - top % 18 << 8;
                velocityY = 0;
            } else if(phase == 2 &&  animation.currentFrame > -1)
            {
                posY -= bottom % 18 << 8;
                velocityY = 0;
            }
        
        // player2.kind is read only when isAnimReady() is true, and player2 must be set then.
        // Excluding state 21 keeps this from firing again each frame.
        if(canSwitchSide() && state != 21 &&  (isAnimReady() &&  kind == player2.kind  ||  hasBehavior(8192) || state == 0))
        { 
        	lastActionTime = System.currentTimeMillis();
        	
            clearBehavior(8192);
            moveTo(393216, 21);
            emitEvent(125, facing, 2);
            
            stop();
        }
    }
    
   //only used by kind 57
   private final int findBlockedTile(boolean side, int pos, int from, int to)
    {
        for(int i = from; i <= to; i++)
        {
            int tile;
            if(side)
            {
                tile = getTileCost(pos, i);
            }
            else
            {
                tile = getTileCost(i, pos);
            }
            // Any 2 or 9 tile along the edge counts as blocking. Tile 5 counts only when a kind 57
            // unit moves up.
            if(tile == 2 || tile == 9 
            	|| 
            	(kind == 57  && tile  == 5 && velocityY < 0))
                return 2;
        }
        return -1;
    }
	

    private void adjustToRoad() 
    {
        int column = GameController.fromFixed(posX) / 18;
        int left = bounds[0];
        // Sides are probed a quarter of the way down the box.
        int probeY = bounds[1] + (bounds[3] - bounds[1] >> 2);
        int right = bounds[2];
        int bottom = bounds[3];
        countC = getTileCost(left / 18, probeY / 18);
        countD = getTileCost(right / 18, probeY / 18);
        leftTile = getTileCost(column, probeY / 18);
        phase = getTileCost(column, bottom / 18);
        int innerLeftTile = getTileCost(left / 18 + 1, probeY / 18);
        int innerRightTile = getTileCost(right / 18 - 1, probeY / 18);
        // Kind 36 blocked equally on both sides is pushed one way only, chosen by facing.
        if(kind == 36 && countC == countD && countC != -1)
        {
            if(facing == 2 || facing == 4 || facing == 6)
                countD = -1;
            else
                countC = -1;
        }
        if(countC == 2)
        {
            if(innerLeftTile == 2)
                posX += 4608;
            else
                posX += 18 - left % 18 << 8;
        } else
        if(countD == 2)
        {
            if(innerRightTile == 2)
                posX -= 4608;
            else
                posX -= right % 18 << 8;
        }
        // Keeps the box inside the visible height of the camera.
        if(bounds[1] < cameraY)
            posY += cameraY - bounds[1] << 8;
        else
        if(bounds[3] > cameraY + Layout.VIEW_HEIGHT)
            posY -= bounds[3] - (cameraY + Layout.VIEW_HEIGHT) << 8;
    }
    

    private int computeStepOffset()
    {
        updateBox();
        int offset = 0;
        int top = bounds[1];
        // One pixel below the box, so ground that only touches the feet still counts.
        int below = bounds[3] + 1;
        debugMode = false;
        blockedBehind = velocityY != 0;
        int column;
        leftTile = getTileCost((column = GameController.fromFixed(posX) / 18), top / 18);
        leftLowerTile = getTileCost(column, top / 18 + 1);
        phase = getTileCost(column, below / 18);
        
        //one tile above
        upperTile = getTileCost(column, below / 18 - 1);
        phaseB = getTileCost(column, below / 18 + 1);
        leftThreat = getTileCost(column - 1, below / 18);
        rightThreat = getTileCost(column + 1, below / 18);
        // player2 in mode 131072 is not snapped to ground unless falling.
        if(this == player2 && mode == 131072 && velocityY <= 0)
            return 0;
        if(phase >= 1 && phase != 8 && phase != 4 && phase != 9)
        {
            offset = below % 18;
            if(leftTile >= 1 && leftLowerTile >= 1 && leftTile != 8)
                blockedBehind = false;
            else if(upperTile >= 1 && leftTile != 8) 
            {
            	// Feet sunk into solid ground with no solid pair above: rise one more tile and
            	// treat the tile above as the ground.
            	offset += 18;
                phaseB = phase;
                phase = upperTile;
                blockedAhead = false;
            }
            
            debugMode = true;
            // tileX is a pixel coordinate here; tileX % 18 is the offset inside the column.
            int tileOffset = tileX % 18;
            //slope tiles
            if(phase >= 11 && phase <= 14)
            {
                // half runs 0..8, so each of tiles 11..14 spans 9 pixels of rise. For tileX % 18 =
                // 10, half = 5: tile 11 lifts 5, tile 12 lifts 14, tile 13 lifts 13 and tile 14
                // lifts 4.
                int half = tileX % 18 >> 1;
                
                if(phase == 11)
                	offset -= half;
                else if(phase == 12)
                	offset -= half + 9;
                else
                if(phase == 13)
                {
                    half = 9 - half;
                    offset -= half + 9;
                }
                else
                if(phase == 14)
                	offset -= 9 - half;
                blockedAhead = false;
                blockedBehind = true;
            } else
            if(phase == 5 && velocityY >= 0)
            {
                offset -= 18 - (18 - tileOffset);
                blockedBehind = true;
                blockedAhead = false;
            } else
            if(phase == 6 && velocityY >= 0)
            {
                offset -= 18 - tileOffset;
                blockedBehind = true;
                blockedAhead = false;
            }
        }
        // Nothing solid below: snap down onto a slope in the next column, so the unit follows a
        // descending slope instead of stepping off it.
        if(phase == -1 && mode != 131072)
            if(leftThreat == 5)
            {
                debugMode = true;
                offset = 18 - below % 18 + tileX % 18;
                posY += offset << 8;
            } else
            if(rightThreat == 6)
            {
                debugMode = true;
                offset = 18 - below % 18 + 18 - tileX % 18;
                posY += offset << 8;
            } else
            if(rightThreat == 13)
            {
                debugMode = true;
                offset = 18 - below % 18 + (18 - tileX % 18 >> 1);
                posY += offset << 8;
            } else
            if(leftThreat == 12)
            {
                debugMode = true;
                offset = 18 - below % 18;
                posY += offset << 8;
            }
        return offset;
    }

    private void steerAroundObstacles(boolean aggressive)
    {
        // computeStepOffset clears this on slopes and steps, which skips the horizontal push below
        // while the unit stands on them.
        blockedAhead = true;
        int stepOffset = computeStepOffset();
        int top = bounds[1];
        wallLeft = wallRight = false;
        countC = countD = 0;
        if(blockedBehind)
        {
            if(phase >= 1 && mode != 196608)
                posY -= stepOffset << 8;
            else
            if(leftTile >= 1 && leftTile != 1 && leftTile != 3)
                posY += 18 - top % 18 +  1 << 8;
        }
        updateBox();
        int leftEdge = bounds[0] -  1;
        int rightEdge = bounds[2] +  1;
        int scanTop = bounds[1];
        // The bottom 9 pixels are left out of the scan so step or slope tiles at the feet do not
        // count as side walls.
        int scanBottom = bounds[3] - 9;
        int row = scanTop / 18;
        // The outer loop runs once; the label only lets the row scan stop at the first row that
        // sets a wall flag.
        scan:
        do
        {
            for(; row <= scanBottom / 18; row++)
            {
                int tile;
                if((tile = getTileCost(leftEdge / 18, row)) > countC)
                {
                    countC = tile;
                    if(countC >= 1 && !isBlockingType(countC) && countC != 1 && countC != 8)
                        wallLeft = true;
                }
                if(kind == 2 && tile == 2)
                    wallLeft = true;
                if((tile = getTileCost(rightEdge / 18, row)) > countD)
                {
                    countD = tile;
                    if(countD >= 1 && !isBlockingType(countD) && countD != 1 && countD != 8)
                        wallRight = true;
                }
                if(kind == 2 && tile == 2)
                    wallRight = true;
                if(wallLeft || wallRight)
                    break scan;
            }
            break;
        } while(true);
        int shift;
        if(blockedAhead)
        {
            if(wallLeft == wallRight)
            {
                // Walls on both sides, or none, give no horizontal push. With velocityX 0, only
                // the wall flags choose the direction.
                wallRight = wallLeft = false;
            } else
            if(velocityX <= 0)
                if(wallLeft)
                {
                    // Adding 18 before the remainder keeps it non-negative when bounds[0] is 0 and
                    // leftEdge is -1; then the shift is 18 - 17 - 1 = 0. For leftEdge 40 it is 18
                    // - 4 - 1 = 13.
                    shift = ((18-((leftEdge+18) % 18)) - 1);
                    posX += shift << 8;
                    // Rerun after the push, since the column under the unit may have changed. The
                    // call can also move posY.
                    computeStepOffset();
                   
                    if(child != null && child.kind == 8)
                        child.posX += shift << 8;
                } else
                {
                    shift = rightEdge % 18;
                    posX -= shift << 8;
                    computeStepOffset();
                    if(child != null && child.kind == 8)
                        child.posX -= shift << 8;
                }
            else
            if(wallRight)
            {
                shift = rightEdge % 18;
                posX -= shift << 8;
                computeStepOffset();
                if(child != null && child.kind == 8)
                    child.posX -= shift << 8;
            } else
            {
                shift = 18 - ((leftEdge + 18) % 18) - 1;
                posX += shift << 8;
                computeStepOffset();
                 
                if(child != null && child.kind == 8)
                    child.posX += shift << 8;
            }
        }
        updateBox();
    }

    private boolean isBlockedAhead()
    {
        if(velocityX < 0)
            return wallLeft;
        if(velocityX > 0)
            return wallRight;
        // With no horizontal motion, flag 1 picks the left wall.
        if(hasFlag(1))
            return wallLeft;
        return wallRight;
    }

    //plans a path on the 15x20 tile view from the unit to the target
    private static void computePath(Unit hero, int targetX, int targetY,Unit enemy)
    {
        buffA[0] = hero.tileX / 18 - cameraX / 18;
        buffA[1] = hero.tileY / 18 - cameraY / 18;
        buffB[0] = targetX / 18 - cameraX / 18;
        buffB[1] = targetY / 18 - cameraY / 18;
        if(enemy != null)
        {
        	//shift the target one tile according to the facing
            if(enemy.facing == 0 || enemy.facing == 4 || enemy.facing == 5)
            {
                buffB[1]++;
                if(buffB[1] > 19)
                    buffB[1] = 19;
            } else
            if(enemy.facing == 1 || enemy.facing == 6 || enemy.facing == 7)
            {
                buffB[1] -= 2;
                if(buffB[1] < 0)
                    buffB[1] = 0;
            } else
            if(enemy.facing == 2 || enemy.facing == 4 || enemy.facing == 6)
            {
                buffB[0]++;
                if(buffB[0] > 14)
                    buffB[0] = 14;
            } else
            if(enemy.facing == 3 || enemy.facing == 5 || enemy.facing == 7)
            {
                buffB[0]--;
                if(buffB[0] < 0)
                    buffB[0] = 0;
            }
        }
        // The goal is clamped again because the target itself can lie outside the 15x20 view.
        if(buffB[0] >= 15)
            buffB[0] = 14;
        else
        if(buffB[0] < 0)
            buffB[0] = 0;
        if(buffB[1] >= 20)
            buffB[1] = 19;
        else
        if(buffB[1] < 0)
            buffB[1] = 0;
        // Start equals goal: lastIndex -1 means there is no path to follow.
        if(buffA[0] == buffB[0] && buffA[1] == buffB[1])
        {
            lastIndex = -1;
            return;
        }
        currentScene.setMap(15, 20, tileData, mapLeft, mapTop, mapRight, mapBottom);
        currentScene.findPath(buffA[0], buffA[1], hero.facing,  buffB[0], buffB[1]);
        if((lastIndex = currentScene.getPathLength()) != -1)
            for(int step = 0; step < lastIndex; step++)
            {
                // Waypoints are stored as pairs, x at even and y at odd indices, in absolute tile
                // coordinates. bestLaps must hold twice the path length.
                bestLaps[step << 1] = currentScene.getPathX(step) + cameraX / 18;
                bestLaps[(step << 1) + 1] = currentScene.getPathY(step) + cameraY / 18;
            }
    }

    private boolean advanceAlongPath()
    {
        int x = tileX;
        int y = tileY;
        int index = lastIndex;
        boolean reached = false;
        if(index >= 0)
        {
            int column = x / 18;
            int row = y / 18;
            if(column == bestLaps[index << 1] && row == bestLaps[(index << 1) + 1])
                reached = true;
        }
        if(reached)
        {
            // Waypoints are consumed from the highest index down. true is returned once index 0
            // has been reached.
            if(--lastIndex == -1)
                return true;
            // Aims at the centre of the next waypoint tile (column * 18 + 9) in 8-bit fixed point,
            // scaled so speed is MOVE_SPEED in any direction.
            int dx = bestLaps[lastIndex << 1] * 18 + 9 - tileX << 8;
            int dy = bestLaps[(lastIndex << 1) + 1] * 18 + 9 - tileY << 8;
            int distance = distanceEstimate(dx, dy);
            velocityX = Layout.MOVE_SPEED * dx / distance;
            velocityY = Layout.MOVE_SPEED * dy / distance;
            facing = directionTo(velocityX, velocityY);
            emitEvent(8, facing, 0);
            if(isLightUnit())
                counters[3] = facing;
        } else
        if(velocityX == 0 && velocityY == 0)
            return true;
        return false;
    }
    
    private void follow(Unit enemy, int instr)
    {
    	followWithOffset(enemy, instr, 0, 0);
    }
    
 private void followWithOffset(Unit enemy, int instr, int xOff, int extra)
    {
    	// attributes holds shorts, so the coordinates are truncated to 16 bits.
    	if(followerUnit != null)
        if(followerUnit.tileY != enemy.bounds[1])
            {
        	followerUnit.attributes[2] = (short) enemy.tileX;
        	followerUnit.attributes[3] = (short) enemy.tileY;
            }
    	
    	// A negative instr forces re-placement of an attached follower.
    	if(followerUnit == null || followerUnit.facing < 0 || instr < 0)
        {
            if(followerUnit == null)
                followerUnit = createSprite(15, instr, enemy.tileX, enemy.bounds[1], 0, 0);
            if(followerUnit.hasFlag(2048))
                followerUnit.setAnimation(instr, 0);
            // 7000 is about 27 pixels in 8-bit fixed point, placed on the side opposite to facing
            // 3.
            if(enemy.facing == 3)
                followerUnit.setPosition(enemy.posX - 7000, (enemy.bounds[1] + xOff + 40) << 8);
            else
                followerUnit.setPosition(enemy.posX + 7000, (enemy.bounds[1] + xOff + 40) << 8);
            followerUnit.addBehavior(extra);
            followerUnit.child = enemy;
            // There is one shared follower. Its facing holds the owner's teamId while attached and
            // -1 while free.
            followerUnit.facing = teamId;
            
            followerUnit.cooldown2 = xOff;
            
            followerUnit.clearFlags(2048);
        }
    }
    
    private void clearTarget()
    {
        // Only the owner can release the follower. Flag 2048 marks it free, so the next attach
        // resets its animation.
        if(followerUnit != null && followerUnit.facing == teamId)
        {
            followerUnit.child = null;
            followerUnit.facing = -1;
            followerUnit.addFlags(2048);
            followerUnit.clearBehavior(-1);
        }
    }
}
