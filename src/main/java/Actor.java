import javax.microedition.lcdui.Graphics;

// A car on the track: the player (side 0) or a rival (side 1). row (a track piece) and progress
// (0..1023 along it) place it, offsetX across the road from its middle; lap counts laps done.
public class Actor {
    static int[] DIRS = new int[2];
    static String[] carFiles = { "/car" };
    // Per vehicle: top speed, car file, acceleration, steering grip
    static int[][] carTable = { { 190, 0, 6, 48 }, { 210, 0, 5, 42 } };
    static boolean sceneDirty;
    static int minDistance;
    int frameIdx, lapBase, lap, score, rank, progress, row, speed, wheelSpeed, state;
    boolean canTarget, onScreen;
    DataBlock weapon, leftWeapon, rightWeapon, backWeapon, forwardWeapon;
    int baseSpeed, speedBoost, skillOffset, skill, accel, topSpeed, aggression, cautious, side, targetLane,
            laneTimer, currentAggression, slot, stun, x, y, heading, yOffset, offsetX, worldX, worldZ;
    // active: drawn among the cars of the road (a rival; the player's car is drawn over them all)
    int vehicleType, active, energy, heat;
    // velocity in shown speed units, steer -1 left to 1 right, scale of the car on screen (4096 = near),
    // colour the car sheet palette of a rival (the player's car has its vehicle's), moved the frame the car last moved in,
    // timer the ms a wrecked car waits
    int velocity, steer, grip, scale, colour, moved, timer;

    Actor(int side, int vehicleType, int index) {
        this.side = side;
        this.vehicleType = vehicleType;
        slot = index;
        colour = index + 2;
    }

    void release() {
        weapon = leftWeapon = rightWeapon = backWeapon = forwardWeapon = null;
    }

    // The standing car of the track hub's preview
    void setupPreview() {
        frameIdx = lapBase = 1;
        scale = 4096;
    }

    void setupRace() {
        int[] car = carTable[vehicleType];
        baseSpeed = topSpeed = car[0];
        accel = car[2];
        grip = car[3];
        // Energy is a percentage in 12-bit fixed point: 100 << 12 = 409600 is full, and isWarning
        // starts below 25 << 12.
        energy = 100 << 12;
        // Only rivals (side 1) are drawn among the road cars.
        active = side;
        canTarget = true;
        lapBase = frameIdx = 1;
        scale = 4096;
        heading = 1024;
        // weapon and leftWeapon are the same slot object.
        weapon = leftWeapon = newWeapon();
        rightWeapon = newWeapon();
        backWeapon = newWeapon();
        forwardWeapon = newWeapon();
    }

    DataBlock newWeapon() {
        DataBlock b = new DataBlock();
        b.owner = this;
        return b;
    }

    void place(int row, int offset, int progress) {
        this.row = row;
        offsetX = offset;
        this.progress = progress;
    }

    // Grid slots fill two lanes, two cars a row, from the row ahead of the player's.
    void setGridSlot(int s) {
        // Slots 0-3 start on row 1 and 4-7 on row 2, and bit 1 picks lane 1 or 3. Example: slot 6
        // is lane 3, row 2.
        targetLane = 1 + (s & 2);
        place(1 + s / 4, GameCore.toScreenX(targetLane), 0);
    }

    void reset() {
        velocity = lap = score = state = steer = 0;
        // -1 matches no frame number, so the next update moves the car.
        moved = -1;
    }

    // The race is over for this car: it slows down and pulls over to the side setDirection gives.
    void halt() {
        state = 4;
        timer = 0;
    }

    void setDirection(int d) {
        targetLane = d < 0 ? 0 : Game.laneCount - 1;
    }

    void control() {
        int keys = Game.keysActive;
        if (state == 4) {
            // A wrecked car brakes while its timer runs, since 0x100 lies in the brake mask 0x900.
            // After that, only brake keys are kept and steering follows targetLane.
            keys = timer > 0 ? 0x100 : keys & 0x900 | laneKeys();
        }
        drive(keys);
    }

    // Keys that steer towards targetLane
    int laneKeys() {
        int to = GameCore.toScreenX(targetLane) - offsetX;
        // A dead zone of 40 on either side keeps the car from weaving about the lane middle.
        return to > 40 ? 0x2000 : to < -40 ? 0x1000 : 0;
    }

    // LEFT and RIGHT steer, UP speeds up, DOWN brakes, else the car rolls slowly out.
    void drive(int keys) {
        // Masks: 0x2040 is right, 0x1010 left, 0x900 brake and 0x404 accelerate. Braking wins over
        // accelerating and costs twice accel per call.
        steer = (keys & 0x2040) != 0 ? 1 : (keys & 0x1010) != 0 ? -1 : 0;
        if ((keys & 0x900) != 0) {
            velocity -= accel * 2;
        } else if ((keys & 0x404) != 0) {
            velocity += accel;
        } else {
            velocity--;
        }
        int top = topSpeed + speedBoost;
        velocity = velocity < 0 ? 0 : velocity > top ? top : velocity;
    }

    // The first call of a frame moves the car; every call places it on screen from the newest projection.
    void update() {
        if (moved != Game.frameCounter) {
            moved = Game.frameCounter;
            condition((int) Game.deltaTime);
            if (side != 0) {
                drive(state == 4 ? 0x100 : 0x404 | laneKeys());
                if (laneTimer > 0) {
                    laneTimer--;
                }
                // a rival with a weapon fires now and then at the player up to 6 rows ahead
                int d = compareTo(Game.player);
                if (state < 4 && leftWeapon.value != 0 && Game.screenId == 32 && d >= 0 && d <= 6 && Game.player.state != 4
                        && MathUtil.random(999) < currentAggression / 4) {
                    leftWeapon.activate(true);
                }
            } else if (velocity > Game.playerSpeed) {
                Game.playerSpeed = velocity;
            }
            // Example: velocity 190 over a 50 ms frame moves 190 * 50 >> 6 = 148 of a piece's
            // 1024.
            int step = velocity * (int) Game.deltaTime >> 6;
            int edge = Game.roadHalfWidth - 160;
            // a curve piece pushes the car outwards, steering holds it; the road's edge slows it
            offsetX += (steer * grip * velocity >> 8) + (Game.segPtsA[0][row] * step >> 12);
            if (offsetX < -edge || offsetX > edge) {
                offsetX = offsetX < 0 ? -edge : edge;
                // Scraping the edge costs 1/32 of the speed each frame.
                velocity -= velocity >> 5;
            }
            // A loop, so a long frame can cross more than one piece.
            for (progress += step; progress >= 1024; progress -= 1024) {
                if (++row == Game.segLen[0]) {
                    row = 0;
                    lap++;
                    if (Game.screenId == 32) {
                        // the places as they are on the line; the player's laps, and those led, for the race's bonus
                        GameCore.updatePositions();
                        if (side == 0) {
                            Game.lapsTotal++;
                            Game.lapsDone += rank == 0 ? 1 : 0;
                        }
                        GameCore.checkRaceEnd();
                    }
                }
            }
        }
        speed = velocity;
        wheelSpeed = velocity >> 4;
        frameIdx = lapBase + steer;
        // the camera keeps the player's car in the middle; a rival is seen where the road projection puts it
        if (side == 0) {
            x = 64;
            y = 132;
            onScreen = true;
            return;
        }
        GameCore.updateActorTrack(this);
        onScreen = worldZ > 256;
        if (onScreen) {
            int o = row - Game.trackSeg[0][0];
            int[] h = Game.segZ[0];
            // segZ holds 4 entries a row. + binds before <<, so a negative o becomes (o + len) <<
            // 2, wrapping behind the lap line.
            o = o < 0 ? o + Game.segLen[0] << 2 : o << 2;
            int z = h[o] + ((h[o + 4] - h[o]) * progress >> 10);
            x = 64 + worldX * Game.camera.focal / worldZ;
            y = Game.camera.horizonY - z * Game.camera.focal / worldZ;
            // worldZ 512 gives scale 4096, the near size; twice as far gives 2048.
            scale = (512 << 12) / worldZ;
        }
    }

    // Car against car: cars that touch bump apart and the one behind drops below the other's speed;
    // a rival closing on a slower car in its lane goes round it, and one not cautious may cut in front of the player.
    void updateTrack(Actor o) {
        if (!canTarget || !o.canTarget) {
            return;
        }
        // gap is in progress units, 1024 a piece, and positive when o is ahead.
        int gap = compareTo(o) * 1024 + o.progress - progress;
        int dx = o.offsetX - offsetX;
        if (gap > -400 && gap < 400 && dx > -300 && dx < 300) {
            Actor back = gap > 0 ? this : o;
            back.velocity = (gap > 0 ? o : this).velocity * 7 / 8;
            // Each car moves 40 aside; at equal offsets o goes left.
            dx = dx > 0 ? 40 : -40;
            offsetX -= dx;
            o.offsetX += dx;
        }
        int lane = GameCore.toTrackIndex(o.offsetX);
        if (laneTimer == 0 && gap > 0 && gap < 3000 && lane == GameCore.toTrackIndex(offsetX) && velocity > o.velocity) {
            steerTo(lane, false);
            // laneTimer counts rival updates before the next lane change.
            laneTimer = 12;
        } else if (laneTimer == 0 && o.side == 0 && cautious == 0 && gap < 0 && gap > -3000 && MathUtil.random(999) < currentAggression) {
            steerTo(lane, true);
            laneTimer = 24;
        }
    }

    // Pieces the other car is ahead of this one
    int compareTo(Actor o) {
        return (o.lap - lap) * Game.segLen[0] + o.row - row;
    }

    int distanceTo(Actor o) {
        return compareTo(o);
    }

    // The skill row's figures just set: speed boosts count from its top speed, skill drifts at most 2 rows.
    void applyAi() {
        baseSpeed = topSpeed;
        skillOffset = skillOffset < -2 ? -2 : skillOffset > 2 ? 2 : skillOffset;
        if (laneTimer == 0) {
            currentAggression = aggression;
        }
    }

    // Makes for the lane, or else away from it, one or two lanes over
    void steerTo(int lane, boolean toward) {
        if (!toward) {
            lane = lane > 1 ? lane - 1 - MathUtil.random(1) : lane + 1 + MathUtil.random(1);
        }
        targetLane = lane;
    }

    int getX() {
        return x;
    }

    // The middle of the car
    int getY() {
        // 9 pixels above the anchor at scale 4096, and fewer when farther away.
        return y - (9 * scale >> 12);
    }

    boolean isActive() {
        return active != 0 && state != 4;
    }

    // A point offset from the car's anchor, scaled as the car is
    int project(int off, int base) {
        return base + (off * scale >> 12);
    }

    void draw(Graphics g) {
        if (side == 0) {
            Game.carSheet2.setPalette(vehicleType);
            Game.carSheet2.drawFrame(frameIdx, x, y, 0);
        } else {
            // Each colour group takes 13 sheet rows, and colour wraps at the sheet's group count.
            GameCore.drawSpriteFrame(g, Game.rivalRows[colour % Game.rivalSheet.groupCount * 13 + frameIdx], scale, x, y, 0);
        }
    }

    boolean isWarning() {
        return energy < 25 << 12 && state != 4;
    }

    // Damage: stun and heat wear off; above 750 heat the car burns (state 3) and loses energy; a stunned car
    // (state 5) cannot fire. Without energy the car is wrecked (state 4) and drives on after 3 s with 60
    // percent; a rival the elimination put out (canTarget false) leaves the race.
    void condition(int dt) {
        // h is heat in steps of 249, so the HUD is marked only when a step is crossed.
        int e = energy, h = heat / 249;
        if (state == 4) {
            if (timer > 0 && (timer -= dt) <= 0) {
                timer = state = heat = 0;
                energy = 60 << 12;
            }
        } else if (energy <= 0 || !canTarget) {
            state = 4;
            energy = Math.max(energy, 0);
            // Only a car still in the race gets a restart timer. One put out keeps timer 0 and
            // stays wrecked.
            timer = canTarget ? 3000 : 0;
            active = canTarget ? active : 0;
            targetLane = GameCore.toTrackIndex(offsetX);
            GameLoop.startTransition(canTarget ? 0 : 1, this);
        } else {
            stun = Math.max(stun - dt, 0);
            heat = Math.max(heat - (dt >> 4), 0);
            // 20 per ms burns 20000 / 4096, about 4.9 percent of energy a second.
            energy -= heat > 750 ? dt * 20 : 0;
            state = stun > 0 ? 5 : heat > 750 ? 3 : 0;
        }
        if (side == 0 && (e != energy || h != heat / 249 || state == 3)) {
            Game.hudFlags |= 12;
        }
    }

    // A shot of item type t lands: energy, heat and speed drop and the car is stunned; the player scores it.
    void hit(int t, Actor from) {
        byte[] p = DataBlock.PROPS[t];
        // Example: item 1 costs 20 percent energy, adds 240 heat and stuns for 600 ms; item 2
        // costs 45 percent, adds 400 heat and stuns for 1200 ms.
        energy -= p[1] << 12;
        heat += p[2] << 3;
        stun = p[3] * 10;
        velocity -= velocity >> 2;
        if (from == Game.player) {
            Game.addScore(p[6]);
        } else {
            Game.hudFlags |= 12;
        }
        // the phone shakes when the player is hit, with the vibration option on
        if (this == Game.player && Game.vibrationOn) {
            GloftDERA.display.vibrate(200);
        }
    }

    // A pickup: item 3 repairs; a weapon goes to the left slot when it is empty or holds that weapon, else
    // to the right one.
    void take(int item) {
        if (item == 3) {
            // A repair adds 40 percent up to full and clears the heat. It never enters a weapon
            // slot.
            energy = Math.min(energy + (40 << 12), 100 << 12);
            heat = 0;
        } else {
            (leftWeapon.value == 0 || leftWeapon.value == item ? leftWeapon : rightWeapon).reset((byte) item);
        }
        if (side == 0) {
            Game.hudFlags |= 12;
            Hud.notify(item, this);
        }
    }

    int speed() {
        return velocity;
    }
}
