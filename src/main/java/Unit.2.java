final class Unit implements Layout
{

    private static int attackDelay;
    public static boolean paused;
    public static int tickCount;
    public static int frameCount;
    private static int vertOffset;
    private static int horizOffset;
    private int state;
    public int[] animIds;
    private static boolean chasing;
    private static boolean dirty;
    private static boolean hidden;
    private static boolean active;
    private static boolean locked;
    private static boolean hidden2;
    private static int[][] pathCache;
    public static boolean debugMode2;
    static int cameraX;
    static int cameraY;
    static Unit player;
    static int lives;
    private static boolean wallLeft;
    private static byte[] tileData;
    Unit nextUnit;
    private Unit prevActive;
    static Unit firstSprite;
    private Unit nextActive;
    private Unit owner;
    private static Unit activeHead;
    int kind;
    int posX;
    int posY;
    int tileX;
    int tileY;
    int layer2;
    private int layer;
    int attribute;
    short[] attributes;
    int[] counters;
    int teamId;
    private int offsetX;
    private int offsetY;
    private long timer;
    int attackTimer;
    Animation animation;
    public static Unit cursorUnit;
    static Unit player2;
    public static int elapsedTicks;
    public Unit child;
    private static Unit controllingEntity;
    public static boolean inRange;
    public int bounds[];
    /**
     * Box arrays hold left, top, right, bottom in world pixels; the debug drawing subtracts the
     * camera and takes width as entry 2 minus entry 0.
     */
    private int lastBounds[];
    private int attackBox[];
    private int bounds2[];
    /**
     * The count of ids held in cardCosts, and the next free index in it.
     */
    public static short fallSpeed;
    public static short cardCosts[];

    static void updateAll()
    {
        if(GameController.gameState == 12)
        {
            return;
        }
        for(Unit unit = activeHead; unit != null;unit = unit.nextActive)
        {
            // Kind 41 widens the clip to the full screen while it draws, so the clip is reset on
            // every pass. It keeps a band that starts 41 pixels down and stops 41 pixels above the
            // bottom; with a 320-pixel screen that is rows 41 to 278.
            GameController.setClip(GameController.graphics, 0, 41,Layout.screenWidth, Layout.screenHeight - 82);

            // the kinds listed here are only drawn when they are near the view
            if(GameController.drawAllUnits || (unit.kind == 8 || unit.kind == 16 || (unit.kind == 0 && unit.attributes[8] != 151) || (unit.kind == 20 && (GameController.levelId == 1 || GameController.levelId == 2)) || unit.kind == 6 || unit.kind == 44 || (unit.kind == 41 && unit.attributes[10] != 4 && unit.attributes[10] != 3 && unit.attributes[10] != 14 && unit.attributes[10] != 7 && unit.attributes[10] != 13) || unit.kind == 50 || unit.kind == 42 || (unit.kind == 24) || unit.kind == 55 ? isNearView(unit.tileX, unit.tileY) : true))
            {
                Unit unit1 = unit;
                // Units carrying flag 2048 are skipped entirely for this frame.
                if(!unit.hasFlag(2048))
                {
                    if(unit1.kind == 30)
                    {
                        if(controllingEntity == null)
                        {
                            if(vertOffset > 0)
                            {
                                vertOffset -= 5;
                            }
                            if(horizOffset > 0)
                            {
                                horizOffset -= 5;
                            }
                        }
                        if(unit1.child != null)
                        {
                            if(unit1.attributes[7] == 1)
                            {
                                if(controllingEntity == unit1 && !unit1.hasBehavior(1))
                                {
                                    int x1 = unit1.tileX;
                                    int y1 = unit1.tileY;
                                    int x2 = unit1.child.tileX;
                                    int y2 = unit1.child.tileY;
                                    int color1 = 7030815;
                                    int color2 = 10649655;
                                    int color3 = 14993258;
                                    int py = y2;
                                    int px = x2;
                                    int qy = y1;
                                    int i = 0;
                                    int pts[][] = new int[2][4];
                                    pts[0][i] = x1;
                                    pts[1][i] = qy;
                                    i = 1;
                                    pts[0][i] = px;
                                    pts[1][i] = py;
                                    // i now holds the larger y of the two endpoints. The cursor
                                    // point's y is clamped against it below.
                                    i = Math.max(pts[1][0], pts[1][1]);
                                    // While this unit is the controlling entity, the offsets grow
                                    // by 5 up to 20, which takes 4 frames from 0. When there is no
                                    // controlling entity, they shrink back by 5 per frame.
                                    if(vertOffset < 20)
                                    {
                                        vertOffset += 5;
                                    }
                                    if(horizOffset < 20)
                                    {
                                        horizOffset += 5;
                                    }
                                    if(cursorUnit.animation.animId == 60)
                                    {
                                        pts[0][2] = GameController.toPixel(cursorUnit.posX);
                                        if(GameController.toPixel(cursorUnit.posY) + vertOffset > i)
                                        {
                                            vertOffset = i - GameController.toPixel(cursorUnit.posY);
                                        }
                                        pts[1][2] = GameController.toPixel(cursorUnit.posY) + vertOffset + 40;
                                    }
                                    // order is read at i + 1 with i up to 2, so it needs four
                                    // entries. Points whose x is still 0 (column 3, and column 2
                                    // unless the cursor animation is 60) are not used as segment
                                    // starts.
                                    int order[] = GameController.sortOrder(pts[0], 1);
                                    for(i = 0; i < 3; i++)
                                    {
                                        if(pts[0][order[i]] != 0)
                                        {
                                            drawBorderedRect(pts[0][order[i]], pts[1][order[i]], pts[0][order[i + 1]], pts[1][order[i + 1]], color3, color2, color1);
                                        }
                                    }

                                } else
                                {
                                    drawBorderedRect(unit1.tileX, unit1.tileY, unit1.child.tileX, unit1.child.tileY, 14993258, 10649655, 7030815);
                                }
                            }
                            if(unit1.child.kind == 54)
                            {
                                drawBorderedRect(unit1.tileX, unit1.tileY, unit1.child.tileX, unit1.child.tileY + 10, 0xffffff, 0xc8c8c8, 0x7d7d7d);
                            }
                        }
                    } else
                    if(unit1.kind == 20 && unit1.attributes[6] > 0 && unit1.attributes[9] == 1)
                    {
                        // create is false, so a missing partner is never built here; the line is
                        // simply not drawn.
                        Unit sprite1 = findEntity(unit1.attributes[6], false);
                        if(sprite1 != null)
                        {
                            drawBorderedRect(unit1.tileX, unit1.tileY, sprite1.tileX, sprite1.tileY, 0xffffff, 0xffffff, 0xffffff);
                        }
                    }
                    // Only units with an animation, flag 4096 set and flag 32 clear are drawn.
                    if(unit1.animation != null && unit1.hasFlag(4096) && !unit1.hasFlag(32))
                    {
                        unit1.updateBox();
                        // -4 clears the two low bits. The next line copies the two low bits of
                        // attribute into them and leaves the rest of the animation flags alone.
                        unit1.animation.flags &= -4;
                        unit1.animation.flags |= unit1.attribute & 3;
                        unit1.animation.x = unit1.tileX - cameraX;
                        // Screen y is shifted down by 36 past the camera offset.
                        unit1.animation.y = (unit1.tileY - cameraY) + 36;
                        // The palette is reset before each unit, so a palette left by the previous
                        // unit does not carry over.
                        unit1.animation.sheet.setPalette(0);
                        switch(unit1.kind)
                        {
                        default:
                            unit1.stopAnimation();
                            break;

                        case 6:
                            unit1.stopAnimation();
                            break;

                        case 50:
                            if(unit1.state == 1001 && unit1.counters[4] > 0)
                            {
                                unit1.counters[4] -= 5;
                                // The lift drops by 5 per frame and stops at 0; for example, 12
                                // becomes 7, then 2, then 0.
                                if(unit1.counters[4] < 0)
                                {
                                    unit1.counters[4] = 0;
                                }
                                unit1.animation.x = unit1.tileX - cameraX;
                                unit1.animation.y = (unit1.tileY - cameraY) - unit1.counters[4];
                            }
                            unit1.stopAnimation();
                            break;

                        case 57:
                        case 61:
                            unit1.stopAnimation();
                            break;

                        case 0:
                            if(unit1.counters[0] > 0)
                            {
                                // The sprite sheet is shared by every unit with the same
                                // attributes[7]. The palette is swapped only around this one call
                                // and then put back to 0, so other units keep the default palette.
                                GameController.sprites[unit1.attributes[7]].setPalette(unit1.counters[0]);
                                unit1.stopAnimation();
                                GameController.sprites[unit1.attributes[7]].setPalette(0);
                            } else
                            {
                                if(unit1.attributes[7] == 3 && GameController.levelId == 15)
                                {
                                    GameController.sprites[3].resetPalette();
                                    GameController.sprites[3].setPalette(1);
                                }
                                unit1.stopAnimation();
                            }
                            break;

                        case 36:
                            if(unit1.hasBehavior(256))
                            {
                                if(!GameController.gamePaused)
                                {
                                    unit1.attackTimer--;
                                }
                                // Java's % keeps the sign of the dividend. Once the timer drops
                                // below zero, the remainder is never above 1, so the unit is not
                                // drawn. While the timer is positive, it is drawn on 3 of every 5
                                // values; for example, 7, 8 and 9 draw and 5 and 6 do not.
                                if(unit1.attackTimer % 5 > 1)
                                {
                                    unit1.stopAnimation();
                                }
                                if(unit1.attackTimer < 0)
                                {
                                    unit1.clearBehavior(256);
                                }
                            } else
                            {
                                if(unit1.attackTimer > 0)
                                {
                                    if(!GameController.gamePaused)
                                    {
                                        unit1.attackTimer--;
                                    }
                                } else
                                {
                                    unit1.clearBehavior(128);
                                }
                                unit1.stopAnimation();
                            }
                            break;

                        case 33:
                            if(unit1.state == 0x3ee || unit1.state == 0x3ef || unit1.state == 0x3f0)
                            {
                                unit1.stopAnimation();
                                break;
                            }
                            if(unit1.state == 0x3f3 || unit1.state == 0x3e8 || unit1.state == 0x3ec || unit1.state == 0x3f2)
                            {
                                unit1.stopAnimation();
                                break;
                            }
                            if(unit1.attributes[9] == 2)
                            {
                            }
                            break;

                        case 1:
                            if(unit1.hasBehavior(128))
                            {
                                if(unit1.attackTimer > 0)
                                {
                                    if(!GameController.gamePaused)
                                    {
                                        unit1.attackTimer--;
                                    }
                                    // The palette alternates between 0 and 1 on each tick while
                                    // the timer runs.
                                    unit1.animation.sheet.setPalette(unit1.attackTimer % 2);
                                } else
                                {
                                    unit1.clearBehavior(128);
                                    unit1.animation.sheet.setPalette(0);
                                }
                            } else
                            if(unit1.hasBehavior(256) && unit1.state != 54)
                            {
                                if(unit1.attackTimer > 0)
                                {
                                    if(!GameController.gamePaused)
                                    {
                                        unit1.attackTimer--;
                                    }
                                } else
                                {
                                    unit1.clearBehavior(256);
                                }
                            } else
                            {
                                unit1.animation.sheet.setPalette(0);
                            }
                            if(unit1.animation.animId == 60)
                            {
                                // The shift is undone straight after the call, so animation.y
                                // keeps its camera-based value for later frames.
                                unit1.animation.y += horizOffset;
                                unit1.stopAnimation();
                                unit1.animation.y -= horizOffset;
                            } else
                            if(!inRange)
                            {
                                unit1.stopAnimation();
                            }
                            break;

                        case 2:
                            if(unit1.hasBehavior(128))
                            {
                                if(unit1.attackTimer > 0)
                                {
                                    if(!GameController.gamePaused)
                                    {
                                        unit1.attackTimer--;
                                    }
                                    unit1.animation.sheet.setPalette(0);
                                } else
                                {
                                    unit1.clearBehavior(128);
                                    unit1.animation.sheet.setPalette(0);
                                }
                            } else
                            if(unit1.hasBehavior(256) && unit1.state != 54)
                            {
                                if(unit1.attackTimer > 0)
                                {
                                    if(!GameController.gamePaused)
                                    {
                                        unit1.attackTimer--;
                                    }
                                } else
                                {
                                    unit1.clearBehavior(256);
                                }
                            }
                            if(unit1.animation.animId == 60)
                            {
                                unit1.animation.y += vertOffset;
                                unit1.stopAnimation();
                                unit1.animation.y -= vertOffset;
                            } else
                            {
                                unit1.stopAnimation();
                            }
                            unit1.animation.sheet.setPalette(0);
                            break;

                        case 23:
                            unit1.stopAnimation();
                            break;

                        case 10:
                            unit1.stopAnimation();
                            break;

                        case 41:
                            unit1.stopAnimation();
                            GameController.setClip(GameController.graphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
                            // inRange is static and shared. Units of kind 1 that come before this
                            // unit in the list read the value it set on the previous frame. It is
                            // true only for subtypes 11 and 14 when player2's box overlaps and
                            // player2's bottom edge is above this unit's.
                            if((unit1.attributes[10] == 11 || unit1.attributes[10] == 14) && rectsOverlap(unit1.lastBounds, player2.lastBounds) && player2.lastBounds[3] < unit1.lastBounds[3])
                            {
                                inRange = true;
                            } else
                            {
                                inRange = false;
                            }
                            if(unit1.hasBehavior(2))
                            {
                                Unit sprite4 = findEntity(unit1.attributes[7], false);
                                if(sprite4 != null)
                                {
                                    short tb = sprite4.attributes[8];
                                    // This local shadows the static field, so the static fields
                                    // below are written through the class name.
                                    int tickCount = (int)sprite4.timer;
                                    Unit.frameCount = tb;
                                    Unit.tickCount = tickCount;
                                    // A zero timer in state 0x3ea or 0x3f8 reports the full count
                                    // tb rather than zero.
                                    if(tickCount == 0 && (sprite4.state == 0x3ea || sprite4.state == 0x3f8))
                                    {
                                        Unit.tickCount = tb;
                                    }
                                }
                            }
                            break;

                        case 15:
                            if(unit1.hasBehavior(6))
                            {
                                // These shapes are placed from player2's position, not from this
                                // unit's.
                                int x = player2.tileX - cameraX;
                                int y = player2.bounds[1] - cameraY;
                                GameController.graphics.setColor(0xdddddd);
                                GameController.fillArc(GameController.graphics, x, y - 10, 20, 14, 0, 360);
                                GameController.fillArc(GameController.graphics, x, y - 40, 46, 30, 0, 360);
                                if(unit1.hasBehavior(2))
                                {
                                    GameController.sprites[8].drawCell(GameController.graphics, 2, 0, x + 26, y - 49, 0, 0, 0);
                                } else
                                {
                                    GameController.sprites[8].drawFrame(GameController.graphics, 33, x + 43, y - 9, 0, 0, 0);
                                }
                            } else
                            {
                                unit1.stopAnimation();
                            }
                            break;

                        case 39:
                            if(unit1.state != 0x3ea)
                            {
                                unit1.stopAnimation();
                            }
                            break;
                        }
                        // The decrement only runs for player2 while attackDelay is positive,
                        // because of short-circuiting. Its animation then advances on one frame in
                        // four: a delay of 8 steps through 7, 6, 5 and 4, updating at 4 and again
                        // at 0.
                        if(unit1.animation != null && !GameController.gamePaused && (attackDelay <= 0 || player2 != unit1 || --attackDelay % 4 == 0))
                        {
                            unit1.animation.update(GameController.frameStep);
                        }
                        if(GameController.debugDraw)
                        {
                            GameController.graphics.setColor(0xffffff);
                            if(unit1.bounds != null)
                            {
                                int x = unit1.bounds[0] - cameraX;
                                int y = unit1.bounds[1] - cameraY;
                                int width = unit1.bounds[2] - unit1.bounds[0];
                                int height = unit1.bounds[3] - unit1.bounds[1];
                                GameController.drawRect(GameController.graphics, x, y, width, height);
                            }
                            GameController.graphics.setColor(0xff00);
                            if(unit1.lastBounds != null)
                            {
                                int x = unit1.lastBounds[0] - cameraX;
                                int y = unit1.lastBounds[1] - cameraY;
                                int width = unit1.lastBounds[2] - unit1.lastBounds[0];
                                int height = unit1.lastBounds[3] - unit1.lastBounds[1];
                                GameController.drawRect(GameController.graphics, x, y, width, height);
                            }
                            if(isTwoPlayer() && unit1.bounds2 != null)
                            {
                                GameController.graphics.setColor(65535);
                                int x = unit1.bounds2[0] - cameraX;
                                int y = unit1.bounds2[1] - cameraY;
                                int width = unit1.bounds2[2] - unit1.bounds2[0];
                                int height = unit1.bounds2[3] - unit1.bounds2[1];
                                GameController.drawRect(GameController.graphics, x, y, width, height);
                                int rect[] = new int[4];
                                // The inner box is inset by a sixth of the size on each side. A
                                // box 60 wide gets a 10-pixel inset and an inner width of 40.
                                int widthss = (unit1.bounds2[2] - unit1.bounds2[0]) / 6;
                                int height2 = (unit1.bounds2[3] - unit1.bounds2[1]) / 6;
                                rect[0] = unit1.bounds2[0] + widthss;
                                rect[1] = unit1.bounds2[1] + height2;
                                rect[2] = unit1.bounds2[2] - widthss;
                                rect[3] = unit1.bounds2[3] - height2;
                                x = rect[0] - cameraX;
                                y = rect[1] - cameraY;
                                width = rect[2] - rect[0];
                                height = rect[3] - rect[1];
                                GameController.drawRect(GameController.graphics, x, y, width, height);
                            }
                            GameController.graphics.setColor(0xff0000);
                            if(unit1.attackBox != null)
                            {
                                int x = unit1.attackBox[0] - cameraX;
                                int y = unit1.attackBox[1] - cameraY;
                                int width = unit1.attackBox[2] - unit1.attackBox[0];
                                int height = unit1.attackBox[3] - unit1.attackBox[1];
                                GameController.drawRect(GameController.graphics, x, y, width, height);
                            }
                            // The circle is drawn only when both values are nonzero.
                            if(unit1.offsetX != 0 && unit1.offsetY != 0)
                            {
                                GameController.graphics.setColor(-1);
                                int x = unit1.tileX - cameraX - unit1.offsetX;
                                int y = (unit1.tileY - ((unit1.bounds[3] - unit1.bounds[1]) / 2) - cameraY) - unit1.offsetX;
                                GameController.drawArc(GameController.graphics, x, y, unit1.offsetY, unit1.offsetY, 0, 360);
                            }
                            if(unit1.kind == 6)
                            {
                                GameController.graphics.setColor(0);
                                int x = unit1.attributes[2] - cameraX - unit1.counters[2];
                                int y = unit1.tileY - cameraY - 30;
                                // The dashed range spans counters[2] on each side of
                                // attributes[2], so the box width is twice that.
                                int width = unit1.counters[2] << 1;
                                short height = 30;
                                GameController.drawRect(GameController.graphics, x, y, width, height);
                                GameController.graphics.setColor(65535);
                                x = unit1.attributes[7] - cameraX;
                                y = unit1.tileY - cameraY - 30;
                                width = unit1.attributes[8] - unit1.attributes[7];
                                height = 30;
                                GameController.drawRect(GameController.graphics, x, y, width, height);
                                GameController.graphics.setColor(0xff0000);
                                // Flag 1 puts the 60 by 18 box to the left of the unit's x;
                                // otherwise it extends to the right.
                                if(unit1.hasFlag(1))
                                {
                                    x = (unit1.tileX - cameraX) - 60;
                                    y = unit1.tileY - cameraY - 18;
                                    width = 60;
                                    height = 18;
                                    
                                } else
                                {
                                    x = unit1.tileX - cameraX;
                                    y = unit1.tileY - cameraY - 18;
                                    width = 60;
                                    height = 18;
                                }
                                GameController.drawRect(GameController.graphics, x, y, width, height);
                            }
                        }
                    }
                }
            }
        }




    }

    static
    {
        pathCache = new int[100][5];
    }

    /**
     * recycle unlinks the head from both lists, so each pass removes one unit and the loops end.
     * Passing false returns no ids to the free-id stack. The first loop also removes units that
     * are in both lists; the second clears whatever is left in the world list.
     */
    static void releaseAll()
    {
        do
        {
            if(firstSprite == null)
            {
                break;
            }
            firstSprite.recycle(false);
        } while(true);
        do
        {
            if(activeHead == null)
            {
                break;
            }
            activeHead.recycle(false);
        } while(true);
    }

    /**
     * A unit lives in two lists at once. One is the nextUnit/prevActive chain from firstSprite;
     * the other is the nextActive/owner chain from activeHead, which updateAll walks.
     */
    static void addEntity(Unit unit)
    {
        insertActiveList(unit);
        insertIntoWorld(unit);
    }

    /**
     * The nextUnit chain is kept sorted by layer, then teamId, ascending. Because of >=, a new
     * unit goes after existing units with equal keys, so equal units stay in insertion order.
     */
    private static void insertActiveList(Unit sprite)
    {
        Unit prev = null;
        Unit curr = firstSprite;
        for(; curr != null && (sprite.layer > curr.layer || sprite.layer == curr.layer && sprite.teamId >= curr.teamId); curr = curr.nextUnit)
        {
            prev = curr;
        }

        sprite.prevActive = prev;
        sprite.nextUnit = curr;
        if(prev == null)
        {
            firstSprite = sprite;
        } else
        {
            prev.nextUnit = sprite;
        }
        if(curr != null)
        {
            curr.prevActive = sprite;
        }
    }

    /**
     * In two-player mode the world list is sorted by layer2, then posY, and the return value is
     * the 0-based position of the new unit. Otherwise it is sorted by layer2, then teamId, and the
     * function returns 0.
     */
    static int insertIntoWorld(Unit unit)
    {
        Unit prev = null;
        Unit curr = activeHead;
        int insertIndex = 0;
        if(isTwoPlayer())
        {
            for(; curr != null && (unit.layer2 > curr.layer2 || unit.layer2 == curr.layer2 && unit.posY >= curr.posY); ) 
            {
                prev = curr;
                curr = curr.nextActive;
                insertIndex++;
            }

        } else
        {
            for(; curr != null && (unit.layer2 > curr.layer2 || unit.layer2 == curr.layer2 && unit.teamId >= curr.teamId); curr = curr.nextActive)
            {
                prev = curr;
            }

        }
        unit.owner = prev;
        unit.nextActive = curr;
        if(prev == null)
        {
            activeHead = unit;
        } else
        {
            prev.nextActive = unit;
        }
        if(curr != null)
        {
            curr.owner = unit;
        }

        return insertIndex;
    }

    /**
     * The unit is relinked only when it is out of order with a direct neighbour. The comparisons
     * are strict, so equal keys never cause a move. In two-player mode the function returns the
     * new position after a move; in all other cases it returns -1, even after a single-player
     * move.
     */
    static int resortEntity(Unit unit)
    {
        if(isTwoPlayer())
        {
            if(unit.nextActive != null && (unit.layer2 > unit.nextActive.layer2 || unit.layer2 == unit.nextActive.layer2 && unit.posY > unit.nextActive.posY) || unit.owner != null && (unit.layer2 < unit.owner.layer2 || unit.layer2 == unit.owner.layer2 && unit.posY < unit.owner.posY))
            {
                unit.unlinkWorld();
                return insertIntoWorld(unit);
            }
        } else
        if(unit.nextActive != null && (unit.layer2 > unit.nextActive.layer2 || unit.layer2 == unit.nextActive.layer2 && unit.teamId > unit.nextActive.teamId) || unit.owner != null && (unit.layer2 < unit.owner.layer2 || unit.layer2 == unit.owner.layer2 && unit.teamId < unit.owner.teamId))
        {
            unit.unlinkWorld();
            insertIntoWorld(unit);
        }
        return -1;
    }

    /**
     * The unit is unlinked from both lists and marked with flag 8192. With flag 16384 its spawn
     * data is removed, its slot is cleared, and the id is not pooled. The slot index is taken from
     * the last entry of attributes.
     */
    private void recycle(boolean addToPool)
    {
        unlinkActive();
        unlinkWorld();
        addFlags(8192);
        child = null;
        if(hasFlag(16384))
        {
            GameController.entityData.remove(new Integer(teamId));
            GameController.spawnSlots[attributes[attributes.length - 1]] = null;
        } else
        if(addToPool)
        {
            // remember the freed id for reuse
            cardCosts[fallSpeed++] = (short)teamId;
        }
        // The id always leaves the live-entity map, whichever branch ran.
        GameController.entities.remove(new Integer(teamId));
    }

    /**
     * Unlike releaseAll, this returns the unit's id to the free-id stack.
     */
    final void destroy()
    {
        recycle(true);
    }

    private void unlinkActive()
    {
        // With no predecessor the unit is the head, so the head moves to its successor. The unit's
        // own links are then cleared.
        if(prevActive != null)
        {
            prevActive.nextUnit = nextUnit;
        } else
        {
            firstSprite = nextUnit;
        }
        if(nextUnit != null)
        {
            nextUnit.prevActive = prevActive;
        }
        nextUnit = null;
        prevActive = null;
    }

    private void unlinkWorld()
    {
        // With no owner the unit is the head of the world list, so activeHead moves on.
        if(owner != null)
        {
            owner.nextActive = nextActive;
        } else
        {
            activeHead = nextActive;
        }
        if(nextActive != null)
        {
            nextActive.owner = owner;
        }
        nextActive = null;
        owner = null;
    }

    /**
     * Ids of 0 or below always give null. With create set, a unit that is not live is built from
     * its stored data. Data with both bits 0x8000 and 0x2000 set in entry 4 is not built, and a
     * missing entry also gives null.
     */
    public static Unit findEntity(int id, boolean create)
    {
        Unit sprite = null;
        if(id > 0)
        {
            sprite = (Unit)GameController.entities.get(new Integer(id));
            if(sprite == null && create)
            {
                short spriteData[] = (short[])GameController.entityData.get(new Integer(id));
                if(spriteData != null)
                {
                    if((spriteData[4] & 0x8000) != 0 ? (spriteData[4] & 0x2000) != 0 : false)
                    {
                        return null;
                    }
                    sprite = Unit.buildSprite(spriteData);
                }
            }
        }
        return sprite;
    }

    /**
     * Ids of 0 or below give null without a map lookup.
     */
    public static short[] getEntityData(int i)
    {
        if(i > 0)
        {
            return (short[])GameController.entityData.get(new Integer(i));
        } else
        {
            return null;
        }
    }

}
