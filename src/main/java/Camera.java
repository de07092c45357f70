// The chase camera: half a row behind the car it follows, facing along the road of its row.
// segment and z (0..1023) place it on the track; curve, yaw, x and y give the start of its
// row as GameCore.setCameraFromTrack projects it, so that the road runs on without jumps.
public class Camera {
    int yaw, segment, heightOffset, focal, horizonY, x, y, z, curve, travelled, roll;
    Actor actor;

    void follow(Actor a) {
        actor = a;
    }

    void update() {
        int len = Game.segLen[0];
        // 512 is half a piece behind the car; a negative position wraps to the end of the lap.
        int pos = actor.row * 1024 + actor.progress - 512;
        if (pos < 0) {
            pos += len << 10;
        }
        // Distance since the last update, wrapped across the lap line so that crossing it counts
        // forwards.
        int moved = pos - (segment << 10) - z;
        if (moved < 0) {
            moved += len << 10;
        }
        travelled += moved;
        // a curve piece turns the view: 6434 road units of a curve step of 4096 make a turn
        Game.viewAngle += Game.segPtsA[0][segment] * moved / 6434;
        segment = pos >> 10;
        z = pos & 1023;
        int next = segment + 1 == len ? 0 : segment + 1;
        int pitch = Game.segAngle[0][segment];
        int nextPitch = Game.segAngle[0][next];
        // facing eases into the next piece, in heading and in pitch
        curve = -Game.segPtsA[0][next] * z >> 10;
        // curve * z >> 12 shifts the view across by the bend covered so far in the piece.
        x = actor.offsetX - (curve * z >> 12);
        yaw = pitch + ((nextPitch - pitch) * z >> 10);
        // the eye stays heightOffset above the road under the car, also when the car is a piece ahead
        y = 0;
        if (actor.row != segment) {
            y = actor.progress * (MathUtil.sin(nextPitch - yaw) - MathUtil.sin(pitch - yaw)) >> 12;
        }
    }
}
