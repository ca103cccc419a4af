/**
 * Path finder over a small grid of tiles. setMap gives the grid (one byte per cell, row by row;
 * 0 is free, anything else blocks) and the move costs; findPath searches from a start cell and
 * facing to a goal cell. The path is kept goal first: index 0 is the goal and the last index is
 * the start cell. Directions use the unit facings: 0 down, 1 up, 2 right, 3 left, 4 down-right,
 * 5 down-left, 6 up-right, 7 up-left.
 */
final class Dialog {

    /**
     * Longest path kept; callers store 30 waypoints.
     */
    private static final int MAX_PATH = 30;

    private static final int[] DIR_X = {0, 0, 1, -1, 1, -1, 1, -1};
    private static final int[] DIR_Y = {1, -1, 0, 0, 1, 1, -1, -1};

    /**
     * Position of each facing on the compass, clockwise from right, used to measure turns.
     */
    private static final int[] DIR_ANGLE = {2, 6, 0, 4, 1, 3, 7, 5};

    private int width;
    private int height;
    private byte[] grid;
    private int straightCost;
    private int diagonalCost;
    private int turnCost;
    private int sharpTurnCost;

    private int[] cost;
    private byte[] arrivalDir;
    private short[] parent;
    private short[] queue;
    private boolean[] queued;

    private int[] pathX = new int[MAX_PATH];
    private int[] pathY = new int[MAX_PATH];
    private int pathLength = -1;

    /**
     * straightCost and diagonalCost are paid per step; turnCost for a 45 degree change of
     * direction and sharpTurnCost for a larger one.
     */
    void setMap(int width, int height, byte[] grid, int straightCost, int diagonalCost, int turnCost,
            int sharpTurnCost) {
        this.width = width;
        this.height = height;
        this.grid = grid;
        this.straightCost = straightCost;
        this.diagonalCost = diagonalCost;
        this.turnCost = turnCost;
        this.sharpTurnCost = sharpTurnCost;
        int cells = width * height;
        if (cost == null || cost.length < cells) {
            cost = new int[cells];
            arrivalDir = new byte[cells];
            parent = new short[cells];
            queue = new short[cells];
            queued = new boolean[cells];
        }
    }

    private boolean isFree(int x, int y) {
        return x >= 0 && y >= 0 && x < width && y < height && grid[y * width + x] == 0;
    }

    /**
     * Cheapest path from (startX, startY), first facing startDir, to (goalX, goalY). Leaves
     * getPathLength() at -1 when the goal cannot be reached within MAX_PATH cells.
     */
    void findPath(int startX, int startY, int startDir, int goalX, int goalY) {
        pathLength = -1;
        int cells = width * height;
        for (int i = 0; i < cells; i++) {
            cost[i] = Integer.MAX_VALUE;
            parent[i] = -1;
            queued[i] = false;
        }
        int start = startY * width + startX;
        int goal = goalY * width + goalX;
        cost[start] = 0;
        arrivalDir[start] = (byte) (startDir >= 0 && startDir < 8 ? startDir : -1);
        // A cell goes back into the ring queue whenever its cost drops.
        int head = 0;
        int count = 1;
        queue[0] = (short) start;
        queued[start] = true;
        while (count > 0) {
            int cell = queue[head];
            head = (head + 1) % cells;
            count--;
            queued[cell] = false;
            int x = cell % width;
            int y = cell / width;
            int from = arrivalDir[cell];
            for (int dir = 0; dir < 8; dir++) {
                int nx = x + DIR_X[dir];
                int ny = y + DIR_Y[dir];
                if (!isFree(nx, ny)) {
                    continue;
                }
                int step = straightCost;
                if (dir >= 4) {
                    // A diagonal step may not cut the corner of a blocked cell.
                    if (!isFree(nx, y) || !isFree(x, ny)) {
                        continue;
                    }
                    step = diagonalCost;
                }
                if (from >= 0 && from != dir) {
                    int turn = DIR_ANGLE[dir] - DIR_ANGLE[from];
                    if (turn < 0) {
                        turn = -turn;
                    }
                    if (turn > 4) {
                        turn = 8 - turn;
                    }
                    step += turn == 1 ? turnCost : sharpTurnCost;
                }
                int next = ny * width + nx;
                int total = cost[cell] + step;
                if (total < cost[next]) {
                    cost[next] = total;
                    parent[next] = (short) cell;
                    arrivalDir[next] = (byte) dir;
                    if (!queued[next]) {
                        queue[(head + count) % cells] = (short) next;
                        count++;
                        queued[next] = true;
                    }
                }
            }
        }
        if (parent[goal] < 0 && goal != start) {
            return;
        }
        int length = 0;
        for (int cell = goal; ; cell = parent[cell]) {
            if (length == MAX_PATH) {
                return;
            }
            pathX[length] = cell % width;
            pathY[length] = cell / width;
            length++;
            if (cell == start) {
                break;
            }
        }
        pathLength = length;
    }

    int getPathLength() {
        return pathLength;
    }

    int getPathX(int index) {
        return pathX[index];
    }

    int getPathY(int index) {
        return pathY[index];
    }
}
