// A pickup on the road (typeId 0): picture imageIndex in lane `lane` (laneOffset across the road) at subFrame
// (0..1023) along row `row`. A car that drives over it takes it (done); Game.moveEffects brings it back.
public class Effect {
    boolean done, restart;
    int row, typeId, subFrame, startRow, tick, lane, laneOffset, imageIndex, objectId = -1, screenX, screenY;

    // Picture 0, a crate, gives rockets or a missile; picture 1, a cell, repairs.
    void attach(Actor a, int unused, boolean unusedToo) {
        // Distance the car is past the pickup, 1024 per row: a car at row 5, 100 against a pickup
        // at row 4, 900 gives 224, inside the 0..399 window.
        int d = (a.row - row) * 1024 + a.progress - subFrame;
        if (!done && typeId == 0 && a.state != 4 && d >= 0 && d < 400 && Math.abs(a.offsetX - laneOffset) < 200) {
            done = true;
            tick = 0;
            a.take(imageIndex == 0 ? 1 + MathUtil.random(1) : 3);
        }
    }

    void reset() {
        objectId = -1;
        done = false;
    }
}
