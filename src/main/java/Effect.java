public class Effect {
    boolean done, restart;
    int row, typeId, subFrame, startRow, tick, lane, laneOffset, imageIndex, objectId = -1, screenX, screenY;
    void attach(Actor a, int b, boolean c) {}
    void reset() { objectId = -1; done = false; }
}
