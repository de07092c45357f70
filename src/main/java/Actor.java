import javax.microedition.lcdui.Graphics;

public class Actor {
    static int[] DIRS = new int[2];
    static String[] carFiles = { "/car0" };
    static int[][] carTable = { { 0, 0 }, { 0, 0 } };
    static boolean sceneDirty;
    static int minDistance;
    int frameIdx, lapBase, lap, score, stage, progress, row, speed, wheelSpeed, state;
    boolean canTarget, onScreen;
    DataBlock lane, leftLane, rightLane, backLane, forwardLane;
    int baseSpeed, speedBoost, skillOffset, skill, accel, topSpeed, aggression, cautious, side, targetLane,
            laneTimer, currentAggression, slot, stun, x, y, heading, yOffset, offsetX, worldX, worldZ;
    int vehicleType, active, energy, heat;

    Actor(int side, int vehicleType, int index) {
    }
    void release() {}
    void update() {}
    void updateTrack(Actor o) {}
    int compareTo(Actor o) { return 0; }
    void halt() {}
    void setDirection(int d) {}
    void reset() {}
    void applyAi() {}
    void steerTo(int lane, boolean b) {}
    int getX() { return x; }
    int getY() { return y; }
    boolean isActive() { return active != 0; }
    int distanceTo(Actor o) { return 0; }
    int project(int off, int base) { return base; }
    void setupPreview() {}
    void setupRace() {}
    void place(int a, int b, int c) {}
    void setGridSlot(int s) {}
    void control() {}
    void draw(Graphics g) {}
    boolean isWarning() { return false; }
    int speed() { return 0; }
}
