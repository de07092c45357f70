import javax.microedition.lcdui.Graphics;

// A weapon slot of a car: value is the item type (0 empty), count the shots left, posX/posY the player's
// reticle. activate fires a shot from the car's mount point (piece `frame` of the car's sprite frame) at the
// lock: the player's Game.target (none: the reticle), a rival's the player. draw, once a frame, moves the
// shot and lands it on its car; paint draws it.
public class DataBlock {
    // Per item type: 0 shots, 1 damage in energy percent, 2 heat (x8), 3 stun (x10 ms), 4 flight frames,
    // 5 reload frames, 6 points for a hit, 7 reticle speed, 8-9 unused, 10 1: the player falls back to the
    // left slot when this one is empty
    static byte[][] PROPS = { { 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0 }, { 3, 20, 30, 60, 6, 8, 10, 8, 0, 0, 1 },
            { 1, 45, 50, 120, 10, 20, 25, 5, 0, 0, 1 } };
    byte value;
    int count, posX, posY, frame = 3, blinkTimer;
    // shot: frames since the last shot left (-1: none), kind its type, victim the car it flies at, (fromX,
    // fromY) to (toX, toY) its way on screen; reload frames until the next shot
    Actor owner, victim;
    int shot = -1, kind, reload, fromX, fromY, toX, toY;

    // A shot in flight keeps its slot's item until it lands.
    void reset(byte type) {
        if (shot < 0 || type != 0) {
            value = type;
            count = PROPS[type][0];
        }
    }

    void activate(boolean fire) {
        // A slot fires one shot at a time, and not while empty or reloading.
        if (count <= 0 || reload > 0 || shot >= 0) {
            return;
        }
        count--;
        kind = value;
        // reload and shot count calls of draw, so draw must run once a frame.
        reload = PROPS[kind][5];
        shot = 0;
        victim = owner.side == 0 ? Game.target : Game.player;
        toX = posX;
        // Aimed 20 pixels above the reticle, and used while the victim is off screen.
        toY = posY - 20;
        if (owner.side == 0) {
            Game.triggerReady = false;
        }
    }

    int speed() {
        return PROPS[value][7];
    }

    // (x, y): the mount point on screen; a car behind the view shoots from below it.
    void draw(int x, int y, int a, int row, int offsetX, int progress) {
        int flight = PROPS[kind][4];
        if (shot < 0) {
            fromX = owner.onScreen ? x : 64;
            fromY = owner.onScreen ? y : 170;
        } else if (++shot == flight) {
            // it hits when its car is still on the road 0 to 8 rows ahead
            int d = victim == null ? -1 : owner.compareTo(victim);
            // A miss clears victim, so the shot ends a frame later; a hit keeps it for a 3-frame
            // burst.
            if (d >= 0 && d <= 8 && victim.state != 4) {
                victim.hit(kind, owner);
                blinkTimer = 6;
            } else {
                victim = null;
            }
        } else if (shot > flight + 3 || shot > flight && victim == null) {
            shot = -1;
        }
        if (reload > 0) {
            reload--;
        }
        if (blinkTimer > 0) {
            blinkTimer--;
        }
        // The slot empties only once its last shot has landed.
        if (count <= 0 && shot < 0) {
            value = 0;
        }
    }

    // The shot with a streak behind it, then a burst on the car it hit
    void paint(Graphics g) {
        if (shot < 0) {
            return;
        }
        int n = PROPS[kind][4];
        int tx = victim != null && victim.onScreen ? victim.getX() : toX;
        int ty = victim != null && victim.onScreen ? victim.getY() : toY;
        if (shot < n) {
            int x = fromX + (tx - fromX) * shot / n;
            int y = fromY + (ty - fromY) * shot / n;
            g.setColor(kind == 1 ? 0xffc030 : 0xff3020);
            // The streak runs back to where the shot was the frame before.
            g.drawLine(x, y, fromX + (tx - fromX) * (shot - 1) / n, fromY + (ty - fromY) * (shot - 1) / n);
            // The square is 3 pixels wide for item 1 and 5 for item 2.
            g.fillRect(x - kind, y - kind, kind * 2 + 1, kind * 2 + 1);
        } else {
            // The burst radius grows by 3 a frame: 3 on landing, then 6, 9 and 12.
            int r = (shot - n) * 3 + 3;
            g.setColor((shot & 1) == 0 ? 0xffffff : 0xffa000);
            g.fillArc(tx - r, ty - r, r * 2, r * 2, 0, 360);
        }
    }
}
