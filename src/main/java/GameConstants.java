/**
 * Step numbers of the level-loading sequence that runStage runs when loadMode is 1. Step 0 frees the
 * previous level, step 1 sets up the tileset cache, then come the tileset step (sprites[58]), the
 * map-layer steps, the script step, one step per sprite slot 0 to 20, a step that does nothing,
 * the sound step and the final step that builds the units.
 */
interface GameConstants {

    // One tileset step, at step 2; the step after it prepares the map layers.
    int LOAD_TILESETS_END = 3;

    // One map layer, at step 4; the step after it loads the level scripts from "/9".
    int LOAD_MAPS_START = LOAD_TILESETS_END + 1;
    int LOAD_MAPS_END = LOAD_MAPS_START + 1;

    // Sprite slots 0 to 20, one per step; the step after them closes "/4".
    int LOAD_SPRITES_START = LOAD_MAPS_END + 1;
    int LOAD_SPRITES_END = LOAD_SPRITES_START + 21;

    int LOAD_PAUSE_STEP = LOAD_SPRITES_END + 1;
    int LOAD_SOUNDS_STEP = LOAD_PAUSE_STEP + 1;
    int LOAD_FINISH_STEP = LOAD_SOUNDS_STEP + 1;

    // Number of level-loading steps: 0 to LOAD_FINISH_STEP.
    int LEVEL_LOAD_STEPS = LOAD_FINISH_STEP + 1;
}
