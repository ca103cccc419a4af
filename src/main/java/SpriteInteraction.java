/**
 * Handles interactions between sprites (platforms, AI, special events).
 */
public final class SpriteInteraction {
    /**
     * The player is tested against the platform's bounds shifted vertically by the platform's
     * speed in pixels, so a moving platform is judged where it is heading. Only a landing, or the
     * carry branch for platform states 1016 and above, returns true; side pushes and the state
     * 1029 carry return false.
     */
    static boolean tryBoardPlatform(GameObject platform, int mode) {
        int box[] = new int[4];
        int offset = Engine.toPixels(GameObject.toFixed(platform.velY));
        box[0] = platform.bounds[0];
        box[1] = platform.bounds[1] + offset;
        box[2] = platform.bounds[2];
        box[3] = platform.bounds[3] + offset;
        GameObject player = GameObject.player;
        // A landing or side check needs the player to be free of any platform, its bottom no lower
        // than the shifted box's bottom, and the two boxes to overlap.
        if (player.platform == null && player.bounds[3] <= box[3] && GameObject.intersects(player.bounds, box)) {
            // A player in states 100–105 whose x lies outside the box's horizontal span is pushed
            // sideways instead of landing, unless the platform is in states 1022–1026.
            if (player.state >= 100 && player.state <= 105 && (player.x < box[0] || player.x > box[2]) && (platform.state < 1022 || platform.state > 1026)) {
                if (player.x <= platform.x && player.velX > 0) {
                    // The player is placed left of the platform by half its own width plus half
                    // the box width. For example, platform.x 100, player width 10 and box width 30
                    // give 100 - 5 - 15 = 80.
                    player.x = (platform.x - (player.bounds[2] - player.bounds[0]) / 2) - (box[2] - box[0]) / 2;
                    if (player.velY > 0)
                        player.setDirection(0);
                } else if (player.x > platform.x && player.velX < 0) {
                    // This mirrors the left case, placing the player's x on the platform's right
                    // side.
                    player.x = platform.x + (player.bounds[2] - player.bounds[0]) / 2 + (box[2] - box[0]) / 2;
                    if (player.velY > 0)
                        player.setDirection(0);
                }
                // The fixed-point x uses 8 fractional bits, so the new pixel x is shifted by 8 to
                // keep both positions in step.
                player.posXFixed = player.x << 8;
            } else if (player.velY >= 0 && Engine.toPixels(player.landingY) <= platform.bounds[1]) {
                // Setting player.platform blocks this landing branch on later calls and lets the
                // two carry branches below apply.
                player.platform = platform;
                player.y = box[1];
                player.setAnimState(0);
                player.posYFixed = player.y << 8;
                // mode == 1 sets flag 2 on the platform and sets its timer to 300.
                if (mode == 1) {
                    platform.setFlag(2);
                    platform.timer = 300L;
                }
                return true;
            }
        } else if (player.platform == platform && platform.state == 1029) {
            player.posXFixed += GameObject.toFixed(platform.velX);
            player.posYFixed += GameObject.toFixed(platform.velY);
            player.y = Engine.toPixels(player.posYFixed);
        } else if (player.platform == platform && platform.state >= 1016 && (player.flags != 0x20000 || player.state != 100 && player.state != 101)) {
            player.y = box[1];
            player.posYFixed = player.y << 8;
            player.posXFixed += GameObject.toFixed(platform.velX);
            return true;
        }
        return false;
    }

    /**
     * The box starts at (hitbox[2]+hitbox[7], hitbox[3]+hitbox[8]) and has size hitbox[9] by
     * hitbox[10]. States 1000, 1001 and 1003 send events 1001, 1002 and 1000 when their conditions
     * hold, and state 1004 handles the player landing on the object.
     */
    static void updatePlatformRide(GameObject obj) {
        int box[] = new int[4];
        box[0] = obj.hitbox[2] + obj.hitbox[7];
        box[1] = obj.hitbox[3] + obj.hitbox[8];
        box[2] = box[0] + obj.hitbox[9];
        box[3] = box[1] + obj.hitbox[10];
        GameObject player = GameObject.player;
        if (obj.state == 1000) {
            if (GameObject.intersects(box, player.bounds))
                EventDispatcher.sendEvent(obj, 0, 1001, 0);
        } else if (obj.state == 1001) {
            // In state 1001 the event fires once the object's y reaches the box's bottom edge.
            if (obj.y >= box[3])
                EventDispatcher.sendEvent(obj, 0, 1002, 0);
        } else if (obj.state == 1003) {
            // When hitbox[11] is 1, state 1003 only zeroes velY, and the return check below is
            // skipped.
            if (obj.hitbox[11] == 1) {
                obj.velY = 0;
            } else if (obj.y <= box[1]) {
                EventDispatcher.sendEvent(obj, 0, 1000, 0);
                // The fixed y is snapped to the box top, so the object restarts from an exact
                // position.
                obj.posYFixed = box[1] << 8;
            }
        } else if (obj.state == 1004) {
            // Player's bounds shifted by half its vertical speed
            int offset = Engine.toPixels(GameObject.toFixed(player.velY)) >> 1;
            box[0] = player.bounds[0];
            box[1] = player.bounds[1] + offset;
            box[2] = player.bounds[2];
            box[3] = player.bounds[3] + offset;
            if (GameObject.intersects(obj.bounds, box))
                if (player.velY > 0 && player.x > obj.bounds[0] && player.x < obj.bounds[2] && Engine.toPixels(player.landingY) <= obj.bounds[1]) {
                    EventDispatcher.notifyEvent(obj, -1, 0);
                    // Addition binds tighter than >>, so this is the centre of the object's
                    // bounds. For example, bounds 40 and 60 give 50.
                    player.x = obj.bounds[0] + obj.bounds[2] >> 1;
                    player.y = obj.bounds[1] + 1;
                    // The pixel position is converted to 8-bit fixed point before it is handed to
                    // setPosition.
                    EventDispatcher.setPosition(player, player.x << 8, player.y << 8);
                    EventDispatcher.sendEvent(player, 0x20000, 109, 0);
                }
        }
        // This runs whatever the state, including states that match no branch above.
        obj.updateAgainst(player);
    }

    static void runBehavior(GameObject obj) {
        GameObject player = GameObject.player;
        // Tile rules run first on every call, so the state code works on the tile-corrected
        // position.
        TileCollisionHelper.applyTileRules(obj);
        if (obj.state == 1000) {
            obj.updatePhysics();
            if (obj.isReady()) {
                EventDispatcher.queueEvent(obj, 0x60000, 1001);
                obj.begin();
            }
        } else if (obj.state == 1001) {
            obj.step();
        } else if (obj.state == 1003) {
            obj.updatePhysics();
            if (obj.collidesWithPlayer()) {
                EventDispatcher.queueEvent(obj, 0x60000, 1000);
                // The facing is taken from the fixed-point offset between the object and the
                // player.
                obj.facing = GameObject.computeDirection(player.posXFixed - obj.posXFixed, player.posYFixed - obj.posYFixed);
                obj.timer = Engine.randomBetween(500, 1000);
            }
            obj.updateAgainst(player);
        } else if (obj.state == 1004) {
            obj.setAnimation(Resources.walkAnimation, obj.facing);
            if (obj.collidesWithPlayer()) {
                EventDispatcher.queueEvent(obj, 0x60000, 1000);
                obj.timer = Engine.randomBetween(500, 1000);
            }
        } else if (obj.state == 1005) {
            obj.updatePhysics();
            if (obj.collidesWithPlayer())
                obj.die();
        }
        if (obj.state == 1000 || obj.state == 1001) {
            // Flag 512 tracks whether the player's point lies inside hitArea, and is changed only
            // when that result differs from the flag.
            if (GameObject.containsPoint(player.x, player.y, obj.hitArea) && !obj.hasFlag(512))
                obj.setFlag(512);
            else if (!GameObject.containsPoint(player.x, player.y, obj.hitArea) && obj.hasFlag(512))
                obj.clearFlag(512);
        }
        // Every state up to 1003 resolves against the player, including states below 1000.
        if (obj.state <= 1003) {
            obj.resolveWith(player);
            obj.separateFrom(player);
        }
    }

    /**
     * In states 1000 and 1003, a player in state 48 whose attached object overlaps this one plays
     * sound 19 and sends event 1002 (from 1000) or 1005 (from 1003). Otherwise separateFrom runs
     * before resolveWith, the reverse of the order in runBehavior.
     */
    static void checkSpecialCollision(GameObject obj) {
        GameObject player = GameObject.player;
        if (obj.state == 1000 || obj.state == 1003) {
            if (player.state == 48 && player.attached != null && GameObject.intersects(obj.bounds, player.attached.bounds)) {
                Engine.playSound(19);
                EventDispatcher.sendEvent(obj, 0, obj.state != 1000 ? 1005 : 1002, 0);
            } else {
                obj.separateFrom(player);
                obj.resolveWith(player);
            }
        }
    }
}
