/**
 * Handles tile-based collision detection and resolution.
 */
public final class TileCollisionHelper {
    /**
     * Check if a sprite is blocked by tile/platform collision.
     */
    static boolean isBlocked(GameObject sprite) {
        // Check by platform conditions
        if (sprite.platform != null || GameObject.player.hasFlag(65536))
            return false;

        // Check by tile conditions + direction/facing combinations
        return (GameObject.leftTile == 9 && GameObject.rightTile == 9
                && (sprite.facing == 2 || sprite.facing == 3))
                || (GameObject.centerTopTile == 9 && GameObject.bottomTile == 9
                && (sprite.facing == 0 || sprite.facing == 1));
    }

    /**
     * Main collision resolution method - handles horizontal tile collision for a sprite.
     *
     * Modifies sprite position during collision.
     */
    public static void resolveCollision(GameObject sprite, boolean vertical) {
        int leftType;
        int rightType;
        int slopeOffset;
        int shift;
        // computeSlideOffset can clear slideEnabled, which skips the horizontal push at the end of
        // this method.
        GameObject.slideEnabled = true;

        // This call refreshes the bounds and fills bottomTile, centerTopTile and onSlope, which
        // are read just below. It may also move posYFixed down onto a neighbouring slope.
        slopeOffset = computeSlideOffset(sprite);
        int oldTop = sprite.bounds[1];
        // The hit flags and side tiles are cleared because the scan only ever raises leftTile and
        // rightTile.
        GameObject.hitLeft = false;
        GameObject.hitRight = false;
        GameObject.leftTile = 0;
        GameObject.rightTile = 0;

        if (GameObject.onSlope) {
            // Computes vertical offset based on slope geometry
            if (GameObject.bottomTile >= 1 && sprite.flags != 196608)
                sprite.posYFixed -= slopeOffset << 8;
            else if (GameObject.centerTopTile >= 1 && GameObject.centerTopTile != 1
                    && GameObject.centerTopTile != 3)
                sprite.posYFixed += 9 - oldTop % 9 + 1 << 8;
        }

        // The bounds are refreshed because posYFixed may have just changed.
        sprite.refreshBounds();
        // The side probes sit one pixel outside the bounds, and the bottom probe stops 4 pixels
        // above the feet, so floor cells are not read as walls.
        int leftX = sprite.bounds[0] - 1;
        int rightX = sprite.bounds[2] + 1;
        int topY = sprite.bounds[1];
        int bottomY = sprite.bounds[3] - 4;
        // The scan walks rows of 9-pixel tiles. For example, top 18 and bottomY 40 scan rows 2 to
        // 4.
        for (int row = topY / 9; row <= bottomY / 9; row++) {
            // leftTile keeps the highest type seen, and the wall test runs only when a higher type
            // appears. Slope types and types 1 and 8 raise leftTile without setting a hit.
            if((leftType = getTileType(leftX / 9, row)) > GameObject.leftTile) {
                GameObject.leftTile = leftType;
                // A hit needs a non-empty type that is not one of the isSlopeTile types (5, 6,
                // 11-14) and is not 1 or 8.
                if(GameObject.leftTile >= 1 && !isSlopeTile(GameObject.leftTile) && GameObject.leftTile != 1 && GameObject.leftTile != 8)
                    GameObject.hitLeft = true;
            }
            // For sprite type 2, a type-2 tile counts as a hit even when it does not exceed the
            // type already stored.
            if(sprite.type == 2 && leftType == 2)
                GameObject.hitLeft = true;
            if((rightType = getTileType(rightX / 9, row)) > GameObject.rightTile) {
                GameObject.rightTile = rightType;
                if(GameObject.rightTile >= 1 && !isSlopeTile(GameObject.rightTile) && GameObject.rightTile != 1 && GameObject.rightTile != 8)
                    GameObject.hitRight = true;
            }
            if(sprite.type == 2 && rightType == 2)
                GameObject.hitRight = true;
            // The scan stops at the first row that gives a hit.
            if(GameObject.hitLeft || GameObject.hitRight)
                break;
        }

        if (GameObject.slideEnabled)
            if (GameObject.hitLeft == GameObject.hitRight) {
                GameObject.hitRight = false;
                GameObject.hitLeft = false;
            } else if (sprite.velX <= 0) {
                if (GameObject.hitLeft) {
                    // The sprite is pushed right to the next tile boundary. For example, leftX 20
                    // gives (29 % 9) = 2 and a shift of 6, so the left edge moves from 21 to 27.
                    shift = 9 - (leftX + 9) % 9 - 1;
                    sprite.posXFixed += shift << 8;
                    // This call refreshes the tile globals at the new x; its return value is not
                    // used.
                    computeSlideOffset(sprite);
                    // An attached object of type 8 is shifted by the same amount so it stays
                    // aligned with the sprite.
                    if (sprite.attached != null
                            && sprite.attached.type == 8)
                        sprite.attached.posXFixed += shift << 8;
                } else {
                    // The sprite is pushed left by rightX mod 9. For example, rightX 40 gives 4,
                    // which moves the probe to the boundary at 36.
                    shift = rightX % 9;
                    sprite.posXFixed -= shift << 8;
                    computeSlideOffset(sprite);
                    if (sprite.attached != null
                            && sprite.attached.type == 8)
                        sprite.attached.posXFixed -= shift << 8;
                }
            } else if (GameObject.hitRight) {
                shift = rightX % 9;
                sprite.posXFixed -= shift << 8;
                computeSlideOffset(sprite);
                if (sprite.attached != null && sprite.attached.type == 8)
                    sprite.attached.posXFixed -= shift << 8;
            } else {
                shift = 9 - (leftX + 9) % 9 - 1;
                sprite.posXFixed += shift << 8;
                computeSlideOffset(sprite);
                if (sprite.attached != null
                        && sprite.attached.type == 8)
                    sprite.attached.posXFixed += shift << 8;
            }
        // The final refresh makes the bounds reflect the horizontal shift.
        sprite.refreshBounds();
    }

    /**
     * Pushes a sprite out of side walls and keeps it vertically inside the camera view.
     */
    static void clampToScreen(GameObject sprite) {
        // The column holds the sprite's pixel x, in 9-pixel tiles.
        int column = Engine.toPixels(sprite.posXFixed) / 9;
        int left = sprite.bounds[0];
        // The probe row is a quarter of the height below the top. For example, top 10 and bottom
        // 50 give 20.
        int probeY = sprite.bounds[1] + ((sprite.bounds[3] - sprite.bounds[1]) >> 2);
        int right = sprite.bounds[2];
        int bottom = sprite.bounds[3];

        GameObject.leftTile = getTileType(left / 9, probeY / 9);
        GameObject.rightTile = getTileType(right / 9, probeY / 9);
        GameObject.centerTopTile = getTileType(column, probeY / 9);
        GameObject.bottomTile = getTileType(column, bottom / 9);

        // These tiles lie one column inward from each side and decide whether a full-tile push is
        // used.
        int nextLeftTile = getTileType(left / 9 + 1, probeY / 9);
        int nextRightTile = getTileType(right / 9 -1, probeY / 9);

        // For type 0x24, a non-(-1) type seen on both sides is kept on one side only. Facings 2, 4
        // and 6 keep it on the left; other facings keep it on the right.
        if(sprite.type == 0x24 && GameObject.leftTile == GameObject.rightTile && GameObject.leftTile != -1)
        {
            if(sprite.facing == 2 || sprite.facing == 4 || sprite.facing == 6)
                GameObject.rightTile = -1;
            else
                GameObject.leftTile = -1;
        }

        // A type-2 tile on the left pushes the sprite right: by a full tile (0x900 is 9 pixels in
        // fixed point) when the inward column is also type 2, otherwise to the next boundary. For
        // example, left 20 moves 7 to 27.
        if (GameObject.leftTile == 2) {
            if (nextLeftTile == 2)
                sprite.posXFixed += 0x900;
            else
                sprite.posXFixed += 9 - left % 9 << 8;
        } else if (GameObject.rightTile == 2) {
            // On the right the push goes left. For example, right 40 moves back 4 to 36.
            if (nextRightTile == 2)
                sprite.posXFixed -= 0x900;
            else
                sprite.posXFixed -= right % 9 << 8;
        }
        // The vertical clamp uses bounds from before the horizontal push, because the bounds are
        // not refreshed in between. Either end that leaves the band from cameraY to cameraY +
        // viewHeight is pulled back by the overshoot.
        if (sprite.bounds[1] < GameObject.cameraY)
            sprite.posYFixed = (sprite.posYFixed + ((GameObject.cameraY - sprite.bounds[1]) << 8));
        else if (sprite.bounds[3] > GameObject.cameraY + Resources.viewHeight)
            sprite.posYFixed -= (sprite.bounds[3] - (GameObject.cameraY + Resources.viewHeight)) << 8;
    }

    /**
     * Apply tile-based rules and constraints to sprite movement.
     */
    static void applyTileRules(GameObject sprite) {
        sprite.refreshBounds();
        // The corner tiles stay -1 unless the general branch reads them, and -1 never matches the
        // 2 or 9 tested below.
        int bottomLeftTile = -1;
        int bottomRightTile = -1;
        int topLeftTile = -1;
        int topRightTile = -1;

        int left;
        int top;
        int right;
        int bottom;

        // Types 1, 2, 6, 61 and 26 use spriteBounds. Types 1 and 2 in state 101 take their
        // horizontal extent from bounds instead.
        if (sprite.type == 1
                || sprite.type == 2
                || sprite.type == 6
                || sprite.type == 61
                || sprite.type == 26) {
            left = sprite.spriteBounds[0];
            top = sprite.spriteBounds[1];
            right = sprite.spriteBounds[2];
            bottom = sprite.spriteBounds[3];

            if (sprite.type == 1 || sprite.type == 2)
                if (sprite.state == 101) {
                    left = sprite.bounds[0];
                    right = sprite.bounds[2];
                }
        } else {
            left = sprite.bounds[0];
            top = sprite.bounds[1];
            right = sprite.bounds[2];
            bottom = sprite.bounds[3];
        }

        // A grounded sprite in state 101 facing 0 or 1 probes 21 pixels further down.
        if (sprite.isGrounded() && sprite.state == 101
                && (sprite.facing == 0 || sprite.facing == 1))
            bottom += 21;

        // The checks go in this order: velX below zero, velX above zero, velY below zero, then
        // velY above zero. A sprite that is not moving returns before any correction, and only one
        // tile global is updated.
        if (sprite.type == 0x39) {
            // Only the edge in the direction of movement is scanned
            int minX = (left + 1) / 9;
            // The edges are inset by one pixel, so an edge exactly on a boundary stays in its own
            // tile. For example, right 27 gives 26 / 9 = 2.
            int maxX = (right - 1) / 9;
            int minY = (top + 1) / 9;
            int maxY = (bottom - 1) / 9;

            if (sprite.velX < 0) {
                GameObject.leftTile = sprite.scanTiles(true, minX, minY, maxY);
            } else if (sprite.velX > 0) {
                GameObject.rightTile = sprite.scanTiles(true, maxX, minY, maxY);
            } else if (sprite.velY < 0) {
                GameObject.centerTopTile = sprite.scanTiles(false, minY, minX, maxX);
            } else if (sprite.velY > 0) {
                GameObject.bottomTile = sprite.scanTiles(false, maxY, minX, maxX);
            } else {
                return;
            }
        } else {
            // The side probes use the vertical midpoint, since >> binds looser than +.
            GameObject.leftTile = getTileType(left / 9, (top + bottom >> 1) / 9);
            GameObject.rightTile = getTileType(right / 9, (top + bottom >> 1) / 9);
            GameObject.centerTopTile = getTileType((left + right >> 1) / 9, top / 9);
            // The corner probes sit 6 pixels inside each side, on the top row and on the bottom
            // row.
            topLeftTile = getTileType((left + 6) / 9, top / 9);
            topRightTile = getTileType((right - 6) / 9, top / 9);
            GameObject.bottomTile = getTileType((left + right >> 1) / 9, bottom / 9);
            bottomLeftTile = getTileType((left + 6) / 9, bottom / 9);
            bottomRightTile = getTileType((right - 6) / 9, bottom / 9);
            GameObject.upperTile = getTileType((left + right >> 1) / 9, bottom / 9 - 1);

            // The neighbour globals are reset to -1 and are filled only for a grounded sprite with
            // vertical speed.
            GameObject.rightTopNeighbour = -1;
            GameObject.leftTopNeighbour = -1;
            GameObject.rightNeighbour = -1;
            GameObject.leftNeighbour = -1;
            if (sprite.isGrounded())
                if (sprite.velY > 0) {
                    GameObject.leftNeighbour = getTileType(left / 9, bottom / 9);
                    GameObject.rightNeighbour = getTileType(right / 9, bottom / 9);
                } else if (sprite.velY < 0) {
                    GameObject.leftTopNeighbour = getTileType(left / 9, top / 9);
                    GameObject.rightTopNeighbour = getTileType(right / 9, top / 9);
                }
        }

        // A sprite riding a platform skips all tile correction unless it is in state 101.
        if (sprite.platform != null && sprite.state != 101)
            return;

        // When the sprite is grounded or on a wall, types 2 and 9 both block horizontally; in the
        // air only type 2 blocks.
        if (sprite.velX != 0) {
            if (sprite.isGrounded() || sprite.isOnWall()) {
                // State 0x65 stops only on type 2 and only when movement.index is above -1. A left
                // push goes 5 pixels past the boundary.
                if (sprite.state == 0x65) {
                    if (GameObject.leftTile == 2 && sprite.movement.index > -1) {
                        sprite.posXFixed += 9 - left % 9 + 5 << 8;
                        sprite.velX = 0;
                    } else if (GameObject.rightTile == 2 && sprite.movement.index > -1) {
                        sprite.posXFixed -= right % 9 << 8;
                        sprite.velX = 0;
                    }
                } else if ((GameObject.leftTile == 2 || GameObject.leftTile == 9)
                        && sprite.velX < 0
                        || (GameObject.rightTile == 2 || GameObject.rightTile == 9)
                        && sprite.velX > 0) {
                    // For example, left 20 moving left is pushed 9 - 2 - 1 = 6, and right 40
                    // moving right is pulled back 4 to 36.
                    if (sprite.velX < 0)
                        sprite.posXFixed += 9 - left % 9 - 1 << 8;
                    else
                        sprite.posXFixed -= right % 9 << 8;
                    sprite.velX = 0;
                }
            } else if (sprite.velX < 0) {
                if (GameObject.leftTile == 2) {
                    sprite.posXFixed += 9 - left % 9 - 1 << 8;
                    sprite.velX = 0;
                }
            } else if (GameObject.rightTile == 2) {
                sprite.posXFixed -= right % 9 << 8;
                sprite.velX = 0;
            }
        }
        // Vertically, floors are checked at the centre and both bottom corners. Ceilings also
        // count a type-5 centre tile.
        if (sprite.velY != 0)
            if (sprite.isGrounded() || sprite.isOnWall()) {
                if (sprite.state == 0x65) {
                    if (GameObject.centerTopTile == 2 && sprite.movement.index > -1) {
                        sprite.posYFixed += 9 - top % 9 << 8;
                        sprite.velY = 0;
                    } else if (GameObject.bottomTile == 2 && sprite.movement.index > -1) {
                        sprite.posYFixed -= bottom % 9 << 8;
                        sprite.velY = 0;
                    }
                } else if ((GameObject.bottomTile == 2
                        || GameObject.bottomTile == 9
                        || bottomLeftTile == 2
                        || bottomLeftTile == 9
                        || bottomRightTile == 2
                        || bottomRightTile == 9)
                        && sprite.velY > 0) {
                    // For example, bottom 40 moves up 40 % 9 = 4 pixels to 36.
                    sprite.posYFixed -= bottom % 9 << 8;
                    sprite.velY = 0;
                } else if ((GameObject.centerTopTile == 2 || GameObject.centerTopTile == 9
                        || GameObject.centerTopTile == 5 || topLeftTile == 2
                        || topLeftTile == 9 || topRightTile == 2 || topRightTile == 9)
                        && sprite.velY < 0) {
                    // The ceiling push is one pixel shorter when the centre or a top neighbour is
                    // type 9. For example, top 20 normally moves 7 pixels, but only 6 in that
                    // case.
                    if (GameObject.centerTopTile == 9 || GameObject.leftTopNeighbour == 9
                            || GameObject.rightTopNeighbour == 9)
                        sprite.posYFixed += 9 - top % 9 - 1 << 8;
                    else
                        sprite.posYFixed += 9 - top % 9 << 8;
                    sprite.velY = 0;
                }
            } else if (sprite.velY < 0) {
                if (GameObject.centerTopTile == 2) {
                    sprite.posYFixed += 9 - top % 9 - 1 << 8;
                    sprite.velY = 0;
                }
            } else if (GameObject.bottomTile == 2) {
                sprite.posYFixed -= bottom % 9 << 8;
                sprite.velY = 0;
            }

        // isBlocked needs the sprite off any platform, the player without flag 65536, and type 9
        // on both sides along the sprite's facing axis. One of three triggers must also hold: a
        // same-type sprite touching the player, flag 8192, or state 0.
        if (isBlocked(sprite) && sprite.state != 21
                && ((sprite.collidesWithPlayer()
                && sprite.type == GameObject.player.type)
                || (sprite.hasFlag(8192)) || sprite.state == 0)) {
            // The hit time is recorded and flag 8192 is cleared before event 21 is queued, so the
            // trigger does not fire again from the flag.
            GameObject.lastHitTime = System.currentTimeMillis();
            sprite.clearFlag(8192);
            EventDispatcher.queueEvent(sprite, 393216, 21);
            sprite.startTimedAction(125, sprite.facing, 2);
            sprite.updatePhysics();
        }
    }

    /**
     * Compute vertical slide offset for sloped/platform collision.
     * Calculates how much sprite should slide down slopes/surfaces.
     */
    private static int computeSlideOffset(GameObject sprite) {
        // The tiles in the sprite's column around its top and feet are stored in globals. The
        // result is how far to raise the sprite, which resolveCollision may subtract. The
        // neighbour-slope cases instead move the sprite down here.
        sprite.refreshBounds();
        int slideOffset = 0;
        int top = sprite.bounds[1];
        // Adding one pixel to the bottom makes the probe read the row under the feet.
        int bottom = sprite.bounds[3] + 1;

        GameObject.hasTouchedWall = false;
        GameObject.onSlope = sprite.velY != 0;

        int column = Engine.toPixels(sprite.posXFixed) / 9;
        GameObject.centerTopTile = getTileType(column, top / 9);
        GameObject.belowTopTile = getTileType(column, top / 9 + 1);
        GameObject.bottomTile = getTileType(column, bottom / 9);
        GameObject.upperTile = getTileType(column, bottom / 9 - 1);
        GameObject.lowerTile = getTileType(column, bottom / 9 + 1);
        GameObject.leftNeighbour = getTileType(column - 1, bottom / 9);
        GameObject.rightNeighbour = getTileType(column + 1, bottom / 9);

        // A player with flags 0x20000 that is not moving down gets 0 once the globals are filled,
        // skipping all slope logic.
        if (sprite == GameObject.player && sprite.flags == 0x20000 && sprite.velY <= 0)
            return 0;

        // Ground types other than 4, 8 and 9 give the depth into the tile. For example, bottom 40
        // gives 4.
        if(GameObject.bottomTile >= 1 && GameObject.bottomTile != 8 && GameObject.bottomTile != 4 && GameObject.bottomTile != 9) {
            slideOffset = bottom % 9;
            if(GameObject.centerTopTile >= 1 && GameObject.belowTopTile >= 1 && GameObject.centerTopTile != 8)
                GameObject.onSlope = false;
            else if(GameObject.upperTile >= 1 && GameObject.centerTopTile != 8) {
                slideOffset += 9;
                GameObject.lowerTile = GameObject.bottomTile;
                GameObject.bottomTile = GameObject.upperTile;
                GameObject.slideEnabled = false;
            }
            GameObject.hasTouchedWall = true;
            int xInTile = sprite.x % 9;
            // Types 11–14 use halfX, which runs from 0 to 4. For example, x 25 gives 7 >> 1 = 3,
            // so type 12 subtracts 4 + 3 = 7.
            if(GameObject.bottomTile >= 11 && GameObject.bottomTile <= 14) {
                int halfX = (sprite.x % 9) >> 1;
                if(GameObject.bottomTile == 11)
                    slideOffset -= halfX;
                else if(GameObject.bottomTile == 12)
                    slideOffset -= 4 + halfX;
                else if(GameObject.bottomTile == 13)
                    slideOffset -= 4 + (4 - halfX);
                else if(GameObject.bottomTile == 14)
                    slideOffset -= 4 - halfX;
                GameObject.slideEnabled = false;
                GameObject.onSlope = true;
            } else if(GameObject.bottomTile == 5 && sprite.velY >= 0) {
                // Here the expression reduces to xInTile. For example, x 25 subtracts 7.
                slideOffset -= 9 - (9 - xInTile);
                GameObject.onSlope = true;
                GameObject.slideEnabled = false;
            } else if(GameObject.bottomTile == 6 && sprite.velY >= 0) {
                // For example, x 25 subtracts 9 - 7 = 2.
                slideOffset -= 9 - xInTile;
                GameObject.onSlope = true;
                GameObject.slideEnabled = false;
            }
        }
        // Nothing directly below: snap down onto a neighbouring slope
        if(GameObject.bottomTile < 1 && sprite.flags != 0x20000) {
            // The sprite drops to the next boundary plus the x offset inside the tile. For
            // example, bottom 40 and x 25 give 5 + 7 = 12.
            if(GameObject.leftNeighbour == 5) {
                GameObject.hasTouchedWall = true;
                slideOffset = 9 - (bottom % 9);
                slideOffset += (sprite.x % 9);
                sprite.posYFixed += slideOffset << 8;
            } else if(GameObject.rightNeighbour == 6) {
                GameObject.hasTouchedWall = true;
                slideOffset = 9 - (bottom % 9);
                slideOffset += (9 - (sprite.x % 9));
                sprite.posYFixed += slideOffset << 8;
            } else if(GameObject.rightNeighbour == 13) {
                GameObject.hasTouchedWall = true;
                slideOffset = 9 - (bottom % 9);
                // Only half of the remaining tile width is added here.
                slideOffset += ((9 - (sprite.x % 9)) >> 1);
                sprite.posYFixed += slideOffset << 8;
            } else if(GameObject.leftNeighbour == 12) {
                GameObject.hasTouchedWall = true;
                slideOffset = 9 - (bottom % 9);
                // Type 12 on the left drops the sprite only to the next tile boundary.
                sprite.posYFixed += slideOffset << 8;
            }
        }
        // In the neighbour cases this value has already been added downward to posYFixed.
        return slideOffset;
    }

    /**
     * Check if sprite is hitting a wall.
     */
    static boolean isHitWall(GameObject sprite) {
        // The flags come from the last resolveCollision call. With no horizontal speed, the side
        // is chosen by the facing.
        if (sprite.velX < 0)
            return GameObject.hitLeft;
        else if (sprite.velX > 0)
            return GameObject.hitRight;
        return sprite.facesLeft() ? GameObject.hitLeft : GameObject.hitRight;
    }

    /**
     * Get tile type at tile coordinates.
     *
     * @param tileX X coordinate in tiles
     * @param tileY Y coordinate in tiles
     * @return Tile type, 0 for an empty cell, -2 outside the map
     */
    public static int getTileType(int tileX, int tileY) {
        // Any cell outside the map reads as -2.
        if (tileX < 0 || tileX >= Engine.mapWidth || tileY < 0 || tileY >= Engine.mapHeight)
            return -2;

        int tileIndex = TileMap.getTileIndex(0, tileX, tileY);
        // Layer 0 is read, and index 255 means an empty cell (type 0).
        return (tileIndex == 255) ? 0 : Engine.tileTypes[tileIndex];
    }

    static boolean isSlopeUpRight(int tileType) {
        return tileType == 6 || tileType == 14 || tileType == 13;
    }

    static boolean isSlopeDownRight(int tileType) {
        return tileType == 5 || tileType == 11 || tileType == 12;
    }

    /**
     * These six types (5, 6, 11–14) never count as walls in resolveCollision's side scan.
     */
    public static boolean isSlopeTile(int tileType) {
        return isSlopeUpRight(tileType) || isSlopeDownRight(tileType);
    }
}
