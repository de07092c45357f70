/*
 * Runs the static control logic of a racing game drawn on a 128x160 MIDP canvas. It covers screen
 * changes with per-screen exit and entry setup, per-frame race ticks, rival AI tuning, projection
 * of the road ahead into screen strips, sprite scaling and drawing, progress saving in a record
 * store, and reading packed resource files and text. Nearly all state lives in static fields of
 * Game, so methods talk to each other through those fields and call order matters. A race frame
 * updates the actors, then the camera, then resetProjection and setCameraFromTrack, then
 * GameLoop.updateCars. Resources are read by loadDataFile, then readResourceChunk by index, then
 * closeDataStream; getText needs the text tables that setScreen(0) loads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Has no instance state: every member is static and works on fields of Game.
 */
public final class GameCore implements PaintConstants {
    /**
     * Steers the active weapon's aim point toward a goal. The goal is (64, 73) by default, moved 7
     * pixels sideways per frameIdx step past lapBase while frameIdx is at most 10, and replaced by
     * the locked target's screen position whenever hasTarget() holds. Example: frameIdx 8 and
     * lapBase 6 give x = 64 + 14 = 78. Both axes go through MathUtil.approach with the weapon's
     * speed() as the step argument.
     */
    private static void updateReticle() {
        int x = 64;
        int y = 73;
        if (Game.player.frameIdx <= 10) {
            x = 64 + 7 * (Game.player.frameIdx - Game.player.lapBase);
        }
        if (hasTarget()) {
            x = Game.target != null ? Game.target.getX() : 0;
            y = Game.target != null ? Game.target.getY() : 0;
        }
        Game.player.weapon.posX = MathUtil.approach(Game.player.weapon.posX, x, Game.player.weapon.speed());
        Game.player.weapon.posY = MathUtil.approach(Game.player.weapon.posY, y, Game.player.weapon.speed());
    }

    /**
     * Decides, per Game.raceType, whether the race has ended and with what result, setting
     * Game.won and Game.stars. Every ending path calls updateEffects and then setScreen(33), whose
     * entry runs enterResults to pay bonuses and save. Returning without those calls lets the race
     * go on. getGameParam(5) is compared with laps and getGameParam(6) with score, both read for
     * the current cup and slot or from the free-race defaults.
     */
    public static void checkRaceEnd() {
        switch (Game.raceType) {
        case 0:
            if (Game.player.lap >= getGameParam(5)) {
                // For race type 0, finishing ranks 0 to 2 win with 5 − rank stars, so rank 0 earns
                // 5 and rank 2 earns 3; a loss leaves stars untouched.
                if (Game.player.rank <= 2) {
                    Game.won = true;
                    Game.stars = 5 - Game.player.rank;
                } else {
                    Game.won = false;
                }
                updateEffects();
                setScreen(33);
            }
            return;
        case 1:
            // Reaching the score goal ends the race at once with 5 stars, even before the laps are
            // done.
            if (Game.player.score >= getGameParam(6)) {
                Game.won = true;
                Game.stars = 5;
                updateEffects();
                setScreen(33);
                return;
            }
            // Out of laps without reaching the goal: career races (freeRace false) can still win
            // on a partial score, while free races lose.
            if (Game.player.lap >= getGameParam(5)) {
                Game.won = false;
                if (!Game.freeRace) {
                    if (Game.player.score >= (getGameParam(6) * Game.difficultyPct[2]) / 100) {
                        Game.won = true;
                        Game.stars = 3;
                    }
                    // Checked after the 3-star tier so a higher score overwrites it. With a goal
                    // of 1000, difficultyPct[2] 60 and difficultyPct[1] 80, a score of 850 passes
                    // both and ends with 4 stars, 700 gets 3, and 500 loses.
                    if (Game.player.score >= (getGameParam(6) * Game.difficultyPct[1]) / 100) {
                        Game.won = true;
                        Game.stars = 4;
                    }
                }
                // Leaves the switch to reach the shared updateEffects and setScreen(33) at the end
                // of the method.
                break;
            }
            return;
        case 2: {
            if (Game.player.lap >= getGameParam(5)) {
                // For race type 2, completing all laps is always a win: 5 stars for rank 0, 4 for
                // any other rank.
                if (Game.player.rank == 0) {
                    Game.stars = 5;
                } else {
                    Game.stars = 4;
                }
                Game.won = true;
                break;
            }
            // needed is the rank cut-off for the current lap. With 3 laps it is 3 on lap 1 and 2
            // on lap 2, so on lap 1 a player at rank 3 or worse ends the race.
            int needed = getGameParam(5) - Game.player.lap + 1;
            if (Game.player.rank >= needed) {
                Game.won = false;
                // Falling past the cut-off still counts as a win when the rank is 0 to 2, again
                // with 5 − rank stars.
                if (Game.player.rank <= 2) {
                    Game.won = true;
                    Game.stars = 5 - Game.player.rank;
                }
                updateEffects();
                setScreen(33);
                return;
            }
            // While the race goes on, rivals at or past the cut-off get canTarget cleared;
            // chooseSlot reads that flag.
            for (int i = 0; i < Game.rivals.length; i++) {
                if (Game.rivals[i].rank >= needed) {
                    Game.rivals[i].canTarget = false;
                }
            }
            return;
        }
        default:
            return;
        }
        updateEffects();
        setScreen(33);
    }

    /**
     * Moves a script dialog on in response to input and closes it when the script runs out.
     * Entries sit 4 ints apart in dialogScripts[dialogId], starting at scrollPos. drawMenuPanel
     * renders the current entry and sets Game.pressed when its text has more lines below the
     * visible three. On close, flag true leaves for screen next through setScreen; otherwise next
     * becomes the current screen's sub-state through setNextState.
     */
    public static void advanceDialog(boolean flag, int next) {
        if ((Game.inputPressed & 0xc020) != 0 && Game.dialogId != -1) {
            Game.redraw = true;
            Game.setKeyMode(1);
            // With no more text, step to the next entry and show it from its first line; with more
            // text, scroll down three wrapped lines instead. Example: a 7-line entry takes two
            // scrolling presses (scrollStep 3, then 6) before the third press moves on.
            if (!Game.pressed) {
                Game.scrollPos += 4;
                Game.scrollStep = 0;
            } else {
                Game.scrollStep += 3;
            }
            // Past the end of the script: both soft keys are cleared before leaving.
            if (Game.scrollPos >= Game.dialogEnd) {
                Game.leftSoftKey = -1;
                Game.rightSoftKey = -1;
                if (flag) {
                    setScreen(next);
                } else {
                    setNextState(next);
                }
                // Setting all 8 low hudFlags bits requests a full repaint, the value 255 that
                // drawProgressBar tests for.
                Game.hudFlags |= 0xff;
            }
        }
        // Input bit 0x10000 skips the rest of the dialog at once, whatever scrollPos is.
        if ((Game.inputPressed & 0x10000) != 0) {
            Game.leftSoftKey = -1;
            Game.rightSoftKey = -1;
            if (flag) {
                setScreen(next);
            } else {
                setNextState(next);
            }
            Game.scrollPos += 4;
            Game.scrollStep = 0;
            Game.hudFlags |= 0xff;
        }
    }

    /**
     * Drops every race and track asset held in Game so the memory can be reclaimed before the next
     * load; player, rivals and the HUD are first asked to release their own resources.
     * getGameParam(4) supplies the rival count, so cup, slot and freeRace must still describe the
     * race that built Game.rivals when this runs. Game.frameOffsets must already be allocated, as
     * it is walked without a null check. The store is synced at the end.
     */
    static void resetGameState() {
        Game.clearStreamState();
        Game.titleImage = null;
        Game.titleImage2 = null;
        if (Game.effects != null) {
            // The effect pool always has 25 entries, the same size updateEffects refills.
            for (int i = 0; i < 25; i++) {
                Game.effects[i] = null;
            }
            Game.effects = null;
        }
        Game.trackSprites = null;
        Game.trackSprites2 = null;
        Game.trackSprites3 = null;
        if (Game.player != null) {
            Game.player.release();
            Game.player = null;
        }
        if (Game.rivals != null) {
            // The rival count is read again from the race parameters instead of from
            // rivals.length.
            int count = getGameParam(4);
            for (int i = 0; i < count; i++) {
                Game.rivals[i].release();
                Game.rivals[i] = null;
            }
            Game.rivals = null;
        }
        Game.road = null;
        if (Game.actors != null) {
            for (int i = 0; i < Game.actors.length; i++) {
                Game.actors[i] = null;
            }
            Game.actors = null;
        }
        Game.backdrop = null;
        Game.carSheet2 = null;
        Game.hudData = null;
        Game.rivalSheet = null;
        Game.screenWs = null;
        for (int i = 0; i < Game.frameOffsets.length; i++) {
            Game.frameOffsets[i] = null;
        }
        if (Game.frameImages != null) {
            for (int i = 0; i < Game.frameImages.length; i++) {
                Game.frameImages[i] = null;
            }
            Game.frameCount = 0;
        }
        Game.spriteCount = 0;
        Game.lapText = null;
        Game.lapDataA = null;
        Game.lapDataB = null;
        Game.lapLayout = null;
        Game.resultLayout = null;
        Game.pauseLayout = null;
        Game.raceLayout = null;
        Game.raceSprite = null;
        Game.trackSpriteA = null;
        Game.trackSpriteB = null;
        Game.trackSpriteC = null;
        Game.hudSpriteA = null;
        Game.hudSpriteB = null;
        Game.hudSpriteC = null;
        Game.hudSpriteD = null;
        Game.hudSpriteE = null;
        Game.hudSpriteF = null;
        Game.hudSpriteG = null;
        Game.hudSpriteH = null;
        // Hud.release is static, so it is only called while a HUD instance exists.
        if (Game.hud != null) {
            Hud.release();
        }
        Game.hud = null;
        Game.hudSpriteI = null;
        Game.hudSpriteJ = null;
        Game.curBaseScale = null;
        Game.curScale = null;
        Game.curZ = null;
        Game.curY = null;
        Game.curX = null;
        Game.curCurves = null;
        Game.curTrackSeg = null;
        Game.curSegDy = null;
        Game.curSegScale = null;
        Game.curSegDx = null;
        Game.curScreenW = null;
        Game.curScreenY = null;
        Game.curScreenX = null;
        Game.hudSpriteK = null;
        Game.trackSeg = null;
        Game.segX = null;
        Game.segY = null;
        Game.segZ = null;
        Game.segDx = null;
        Game.segCurves = null;
        Game.segScale = null;
        Game.segDy = null;
        Game.scales = null;
        Game.sceneClipY = null;
        Game.screenXs = null;
        Game.screenYs = null;
        Game.sceneBaseScale = null;
        Game.segRes = null;
        Game.segPtsA = null;
        Game.segAngle = null;
        Game.trackInfo = null;
        Game.camera = null;
        Game.projTrack = null;
        Game.trackObjects = null;
        Game.trackMarks = null;
        Game.levelInfo = null;
        Game.syncStore();
    }

    // Projects the next 24 road strips (6 segments, 4 strips each) plus 4 closing strips into screen space.
    static void setCameraFromTrack(int track, int segment, int curve, int x, int z, int y, int reserved, Camera camera) {
        // Starts the walk at (x, z, y) relative to the camera in the given segment and writes the
        // result into row 0 of the Game segment and screen tables. Each strip steps a quarter
        // segment along its segment's direction, with trig values and angles in 12-bit fixed
        // point. Strips nearer than depth 200 get no screen data, and screen widths are clamped to
        // 22..600. The camera is kept in Game.camera for later readers.
        Game.camera = camera;
        int lastX = 0;
        int lastZ = 0;
        int lastY = 0;
        // A non-negative projTrack[0] marks the projection as built for this track;
        // resetProjection sets it back to −1.
        Game.projTrack[0] = track;
        int sway = 0;
        int seg = segment;
        int slope = curve;
        int angle = Game.segAngle[track][seg] - camera.yaw;
        int px = x;
        int pz = z;
        int height = y;
        // Only track 0 lowers the eye by the climb across the player's progress within its segment
        // (progress · sin(angle) in 12-bit fixed point), plus a full 1024-unit climb when the
        // player's row differs from the camera's segment.
        if (track == 0) {
            sway = Game.player.progress * MathUtil.sin(angle) >> 12;
            if (Game.player.row != camera.segment) {
                sway += 1024 * MathUtil.sin(angle) >> 12;
            }
        }
        int py = height - (sway + camera.heightOffset);
        int roadWidth = Game.roadHalfWidth << 1;
        int cosA = 0;
        // The cur* arrays alias row 0 of the per-track tables, so the loop writes straight into
        // segX, segY, screenXs and the rest.
        Game.curCurves = Game.segCurves[0];
        Game.curTrackSeg = Game.trackSeg[0];
        Game.curX = Game.segX[0];
        Game.curY = Game.segY[0];
        Game.curZ = Game.segZ[0];
        Game.curSegDx = Game.segDx[0];
        Game.curSegScale = Game.segScale[0];
        Game.curSegDy = Game.segDy[0];
        Game.curScreenX = Game.screenXs[0];
        Game.curScreenY = Game.screenYs[0];
        Game.curScreenW = Game.screenWs[0];
        Game.curScale = Game.scales[0];
        Game.curBaseScale = Game.sceneBaseScale[0];
        int strip;
        for (strip = 0; strip < 24; strip++) {
            // Four strips share one segment row, so the per-row arrays (curve, segment, direction)
            // receive the same values four times.
            int row = strip >> 2;
            Game.curCurves[row] = slope;
            int negSlope = -slope;
            cosA = MathUtil.cos(angle);
            int sinA = MathUtil.sin(angle);
            Game.curTrackSeg[row] = seg;
            // curY receives the depth pz and curZ the height py, so segY holds depth and segZ
            // height for readers such as updateActorTrack and projectPoint.
            Game.curX[strip] = px;
            Game.curY[strip] = pz;
            Game.curZ[strip] = py;
            Game.curSegDx[row] = negSlope;
            Game.curSegScale[row] = cosA;
            Game.curSegDy[row] = sinA;
            // prev* is the strip's near end at the road's left edge in camera space; last* becomes
            // its far end after the step below.
            int prevX = px - Game.roadHalfWidth;
            int prevZ = pz;
            int prevY = py;
            // Each strip adds a quarter of the rescaled direction, so four strips make one segment
            // step; the sideways part uses the negated curve slope rather than a sine.
            px += MathUtil.rescale(negSlope, 12, 10) >> 2;
            pz += MathUtil.rescale(cosA, 12, 10) >> 2;
            py += MathUtil.rescale(sinA, 12, 10) >> 2;
            lastX = px - Game.roadHalfWidth;
            lastZ = pz;
            lastY = py;
            // Zero width and zero scale mark the strip as not drawn unless the checks below fill
            // them in.
            Game.curScreenW[strip] = 0;
            Game.curScale[strip] = 0;
            // Only strips whose far end lies past the near plane at depth 200 are placed on
            // screen.
            if (lastZ >= 200) {
                if (prevZ < 200) {
                    // clip the strip at the near plane
                    prevX = (lastX - prevX) * (200 - prevZ) / (lastZ - prevZ) + prevX;
                    // Same fraction as for x: with prevZ 100 and lastZ 300 it is (200 − 100)/(300
                    // − 100) = 1/2, so the near end moves halfway along the strip before its depth
                    // is pinned to 200.
                    prevY = (lastY - prevY) * (200 - prevZ) / (lastZ - prevZ) + prevY;
                    prevZ = 200;
                }
                // Perspective factor focal/depth in 12-bit fixed point; screen x is centred on
                // column 64 and screen y measured up from camera.horizonY.
                int factor = (camera.focal << 12) / prevZ;
                int screenY = camera.horizonY - (prevY * factor >> 12);
                int screenX = 64 + (prevX * factor >> 12);
                int screenW = roadWidth * factor >> 12;
                // Rounds y up to an even row: 33 becomes 34, and 34 stays 34.
                int evenY = screenY + 1 & ~1;
                // Narrow strips are widened to 22 pixels about the same centre: a width of 10
                // moves x left by (10 − 22) >> 1 = 6.
                if (screenW < 22) {
                    screenX += screenW - 22 >> 1;
                    screenW = 22;
                } else if (screenW > 600) {
                    int extra = screenW - 600;
                    screenX += (extra >> 1) + extra * camera.x / (Game.roadHalfWidth << 1);
                    screenW = 600;
                }
                Game.curScreenX[strip] = screenX;
                Game.curScreenY[strip] = evenY;
                Game.curScreenW[strip] = screenW;
            }
            // Sprite scales are kept for strips whose far end is at depth 10 or more, a looser
            // limit than the 200 used for road placement.
            if (lastZ >= 10) {
                int depth;
                // depth is the strip's near-end depth. Zero becomes 1 only to avoid dividing by
                // zero for the unclamped base scale, while the scale itself clamps depth to at
                // least 10.
                if ((depth = pz - (MathUtil.rescale(cosA, 12, 10) >> 2)) == 0) {
                    depth = 1;
                }
                Game.curBaseScale[strip] = Math.abs((camera.focal << 12) / depth);
                if (depth < 10) {
                    depth = 10;
                }
                int scale = (camera.focal << 12) / depth;
                Game.curScale[strip] = scale;
            }
            // After every fourth strip the walk enters the next segment, wrapping to 0 at the
            // track's segment count, and takes on that segment's curve delta and heading.
            if ((strip & 3) == 3) {
                seg++;
                if (seg >= Game.segLen[track]) {
                    seg = 0;
                }
                slope += Game.segPtsA[track][seg];
                angle = Game.segAngle[track][seg] - camera.yaw;
            }
        }
        // Records how many segment rows were projected; the loop always ends at strip 24, so this
        // is 6.
        Game.segRes[0] = strip >> 2;
        // The closing strips all receive the same far point. They are placed only when that point
        // is at depth 10 or more and the last segment faces away from the camera (cos > 0), and
        // only the minimum width applies to them.
        int end = strip + 4;
        for (; strip < end; strip++) {
            Game.curScreenW[strip] = 0;
            Game.curScale[strip] = 0;
            if (lastZ >= 10 && cosA > 0) {
                int factor = (camera.focal << 12) / lastZ;
                int screenY = camera.horizonY - (lastY * factor >> 12);
                int screenX = 64 + (lastX * factor >> 12);
                int screenW = roadWidth * factor >> 12;
                int evenY = screenY + 1 & ~1;
                Game.curX[strip] = px;
                Game.curY[strip] = pz;
                Game.curZ[strip] = py;
                if (screenW < 22) {
                    screenX += screenW - 22 >> 1;
                    screenW = 22;
                }
                Game.curScreenX[strip] = screenX;
                Game.curScreenY[strip] = evenY;
                Game.curScreenW[strip] = screenW;
                Game.curScale[strip] = factor;
            }
        }
    }

    // Builds scaled copies of an RGB sprite, one per size step, with their scaled draw offsets.
    static void buildSpriteFrames(int slot, int[] pixels, int frames, int offsetX, int offsetY, int width, int height) {
        // Frame f is the source scaled by (f + 1)/frames, nearest-neighbour sampled about the
        // sprite's centre. Results go to Game.frameImages[slot] and Game.frameOffsets[slot] for
        // drawSpriteFrame. Game.scratch is the pixel buffer, so it must hold at least width ×
        // height ints, and scaled offsets must fit a signed byte.
        int halfWidth = width >> 1;
        int halfHeight = height >> 1;
        byte[] offsets = new byte[frames << 1];
        Image[] images = new Image[frames];
        for (int frame = 0; frame < frames; frame++) {
            // Scale in 12-bit fixed point: with frames 4 the scales are 1024, 2048, 3072 and 4096,
            // so frame 1 of a 40-pixel-wide sprite is 20 pixels wide.
            int scale = (frame + 1 << 12) / frames;
            int scaledWidth = width * scale >> 12;
            int scaledHeight = height * scale >> 12;
            // Frames 1 pixel or less in either direction stay null, and drawSpriteFrame draws
            // nothing for them.
            if (scaledWidth > 1 && scaledHeight > 1) {
                int scaledHalfWidth = scaledWidth >> 1;
                int scaledHalfHeight = scaledHeight >> 1;
                offsets[frame << 1] = (byte) (offsetX * scale >> 12);
                offsets[(frame << 1) + 1] = (byte) (offsetY * scale >> 12);
                int row;
                // Rows are filled from the bottom up; target is the scratch index where the
                // current output row starts.
                int target = (row = scaledHeight - 1) * scaledWidth;
                while (row >= 0) {
                    int sourceRow;
                    // Maps the output row back to a source row about the centre: height 40 at
                    // scale 2048 (scaledHeight 20) takes row 0 from source row 0 and row 19 from
                    // source row 38.
                    int source = (sourceRow = (row - scaledHalfHeight << 12) / scale + halfHeight) * width;
                    for (int column = scaledWidth - 1; column >= 0; column--) {
                        // Columns use the same centre mapping, so each output pixel copies one
                        // source pixel with its alpha.
                        int pixel = pixels[(column - scaledHalfWidth << 12) / scale + halfWidth + source];
                        Game.scratch[column + target] = pixel;
                    }
                    row--;
                    target -= scaledWidth;
                }
                // The frame is built with alpha processing on, before scratch is overwritten by
                // the next frame.
                images[frame] = Image.createRGBImage(Game.scratch, scaledWidth, scaledHeight, true);
            }
        }
        Game.frameOffsets[slot] = offsets;
        Game.frameImages[slot] = images;
    }

    /**
     * Draws the frame of set slot that fits scale (12-bit fixed point, 4096 = full size) and
     * returns its index, or 0 when nothing is drawn. The index is (frames × scale − 1) >> 12. With
     * 4 frames, scale 2048 picks (8192 − 1) >> 12 = 1, scale 4096 picks 3, and scale 0 gives −1,
     * which draws nothing.
     */
    static int drawSpriteFrame(Graphics g, int slot, int scale, int x, int y, int transform) {
        Image[] images;
        int length = (images = Game.frameImages[slot]).length;
        // Scales above full size are capped, so the largest frame is the limit.
        if (scale > 0x1000) {
            scale = 0x1000;
        }
        int frame;
        int offsetIndex = (frame = length * scale - 1 >> 12) << 1;
        if (frame >= 0 && frame < images.length) {
            Image image;
            if ((image = images[frame]) == null) {
                return 0;
            }
            byte[] offsets = Game.frameOffsets[slot];
            int drawX = x + offsets[offsetIndex];
            int drawY = y + offsets[offsetIndex + 1];
            // Transform 0 draws the image as it is; any other value is passed to drawRegion as the
            // MIDP sprite transform over the whole image.
            if (transform == 0) {
                g.drawImage(image, drawX, drawY, 0);
            } else {
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, drawX, drawY, 0);
            }
            return frame;
        }
        return 0;
    }

    /**
     * Draws the dialog panel for the script entry at Game.scrollPos. The title is looked up
     * indirectly through the script; the body text is wrapped to 118 pixels and drawn from wrapped
     * line Game.scrollStep. Game.pressed records whether more than three wrapped lines remain
     * below scrollStep, which advanceDialog uses to choose between scrolling and advancing.
     */
    public static void drawMenuPanel(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 0);
        g.fillRect(0, Game.menuLayout.getFrameY(3, 5), 128, 160);
        Game.menuLayout.drawFrame(2, 0, 0, 0);
        GameLoop.setPanel(0);
        GameLoop.selectItem(0);
        int titleX = Game.menuLayout.getFrameX(3, 0);
        int titleY = Game.menuLayout.getFrameY(3, 0);
        // The title takes two lookups: skip = script[pos + 1], then idx = script[pos + 2 + skip],
        // and the text id is script[idx] + 79.
        int skip = Game.dialogScripts[Game.dialogId][Game.scrollPos + 1];
        Game.drawText(g, getText(Game.dialogScripts[Game.dialogId][Game.dialogScripts[Game.dialogId][Game.scrollPos + 2 + skip]] + 79), titleX, titleY, 3);
        GameLoop.setPanel(0);
        GameLoop.selectItem(0);
        int textX = Game.menuLayout.getFrameX(3, 3);
        int textY = Game.menuLayout.getFrameY(3, 3);
        String s = getText(Game.dialogScripts[Game.dialogId][Game.scrollPos]);
        short[] lines = Game.fonts[Game.fontIdx].wrapText(s, 118);
        Game.fonts[Game.fontIdx].drawText(s, lines, textX, textY, Game.scrollStep, 3, 3);
        // lines[0] serves as the line count: 7 lines at scrollStep 3 leave 4, so pressed is true;
        // at scrollStep 6 only 1 remains and pressed turns false.
        if (lines[0] - Game.scrollStep > 3) {
            Game.pressed = true;
            return;
        }
        Game.pressed = false;
    }

    /**
     * Draws the points of Game.curves[curve] as a connected outline spinning about Z and tilted
     * about X by Game.curveAngle[curve] degrees, centred on x 64 and baseline y, with a drop
     * shadow. Points are halved and rotated, then drawn orthographically using only the rotated x
     * and y.
     */
    static void drawCurvePath(Graphics g, int curve, int lineColor, int shadowColor, int x, int y, int width, int height, int scale, int flags) {
        int[][] points = Game.curves[curve];
        g.setClip(0, y - 80, 128, 160);
        // Converts degrees to MathUtil angle units, where 4096 is a full turn: 90 degrees gives
        // 1024.
        int tilt = (Game.curveAngle[curve] << 12) / 360;
        // Spin advances one unit per 5 ms of frameTime and wraps at 4096, so the shape completes a
        // turn every 20 480 ms.
        int spin = (int) (Game.frameTime / 5L % 4096L);
        for (int pass = 0; pass < 2; pass++) {
            int shift;
            // Pass 0 draws the shadow colour with z flattened to 0 and one pixel lower; pass 1
            // draws the line colour with the real z.
            if (pass == 0) {
                g.setColor(shadowColor);
                shift = 1;
            } else {
                g.setColor(lineColor);
                shift = 0;
            }
            int firstX = 0;
            int rx = rotateAboutZ(points[0][0] * 50 / 100, points[0][1] * 50 / 100, pass == 0 ? 0 : points[0][2] * 50 / 100, spin, 0);
            int ry = rotateAboutZ(points[0][0] * 50 / 100, points[0][1] * 50 / 100, pass == 0 ? 0 : points[0][2] * 50 / 100, spin, 1);
            int rz = rotateAboutZ(points[0][0] * 50 / 100, points[0][1] * 50 / 100, pass == 0 ? 0 : points[0][2] * 50 / 100, spin, 2);
            int px;
            int py = rotateAboutX(px = rotateAboutX(rx, ry, rz, tilt, 0), ry, rz, tilt, 1);
            int firstY = 0;
            int lastX = px + 64;
            int firstZ = 0;
            int lastY = y + py + shift;
            for (int i = 1; i < points.length; i++) {
                int nx = rotateAboutZ(points[i][0] * 50 / 100, points[i][1] * 50 / 100, pass == 0 ? 0 : points[i][2] * 50 / 100, spin, 0);
                int ny = rotateAboutZ(points[i][0] * 50 / 100, points[i][1] * 50 / 100, pass == 0 ? 0 : points[i][2] * 50 / 100, spin, 1);
                int nz = rotateAboutZ(points[i][0] * 50 / 100, points[i][1] * 50 / 100, pass == 0 ? 0 : points[i][2] * 50 / 100, spin, 2);
                int qx;
                int qy = rotateAboutX(qx = rotateAboutX(nx, ny, nz, tilt, 0), ny, nz, tilt, 1);
                int nextX = qx + 64;
                int nextY = y + qy + shift;
                // Each segment is drawn twice, one pixel apart vertically, for a 2-pixel-thick
                // line.
                for (int k = 0; k < 2; k++) {
                    g.drawLine(lastX, lastY + k, nextX, nextY + k);
                }
                lastX = nextX;
                lastY = nextY;
            }
        }
        // Restores the full-screen clip for later drawing.
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Returns the bytes of chunk index from the pack opened by loadDataFile. Chunk i runs from
     * resourceOffsets[i] to resourceOffsets[i + 1], so only indices 0 to resourceCount − 2 exist,
     * and an empty chunk yields null. When the pack was fully cached, the cached array itself is
     * returned. Otherwise the stream is read forward only, so chunks must be requested in
     * ascending order. Exceptions during the read are swallowed.
     */
    static byte[] readResourceChunk(int index, boolean flag) {
        if (index < 0 || index >= Game.resourceCount - 1) {
            return null;
        }
        int size = Game.resourceOffsets[index + 1] - Game.resourceOffsets[index];
        if (size == 0) {
            return null;
        }
        if (Game.resourceCache != null) {
            return Game.resourceCache[index];
        }
        byte[] data = null;
        try {
            if (Game.resourceStream == null) {
                return null;
            }
            // Pack layout is 2 count bytes, 4 bytes per offset, then the chunk data, with offsets
            // counted from the data start. With 10 offsets the data begins at byte 42, so chunk
            // offset 100 lies at byte 142, and the skip is measured from resourcePos.
            int skip = 2 + (Game.resourceCount * 4) + Game.resourceOffsets[index] - Game.resourcePos;
            // A negative skip means the chunk lies behind the stream position, which this
            // forward-only reader cannot reach.
            if (skip < 0) {
                return null;
            }
            Game.resourceStream.skip(skip);
            data = new byte[size];
            Game.resourceStream.read(data);
            // The stream now sits just past this chunk, ready for the next forward request.
            Game.resourcePos = 2 + (Game.resourceCount * 4) + Game.resourceOffsets[index] + size;
        } catch (Exception exception) {
        }
        Game.syncStore();
        return data;
    }

    /**
     * Paints the cup screen for each sub-state: 0 is a black title card, 1 shows the car panel
     * under a script dialog, and 2 is the event picker. Sub-states 0 and 1 draw only when
     * Game.redraw is set, while sub-state 2 repaints fully on every call. Because getGameParam
     * reads levelParams[cup][slot], the picker sets Game.slot before each lookup so it reads the
     * event it is drawing.
     */
    static void drawScreen(Graphics g) {
        switch (Game.subState) {
        case 0:
            if (Game.redraw) {
                g.setColor(0x000000);
                g.fillRect(0, 0, 128, 160);
                Game.resetFrame();
                GameLoop.setPanel(0);
                GameLoop.selectItem(0);
                // The card's text is id 32 + cup.
                Game.drawText(g, 32 + Game.cup, 64, 80, 3);
                return;
            }
            break;
        case 1:
            if (Game.redraw) {
                g.setColor(0x000000);
                g.fillRect(0, 0, 128, 160);
                Game.resetFrame();
                int x = Game.dialogLayout.getFrameX(1, 16);
                int y = Game.dialogLayout.getFrameY(1, 16);
                Game.carPanel.drawFrame(0, x, y, 0);
                drawMenuPanel(g);
                return;
            }
            break;
        case 2: {
            Game.dialogLayout.setPalette(0);
            Game.slot = Game.selection;
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 160);
            Game.menuLayout.drawFrame(6, 0, 0, 0);
            Game.dialogLayout.drawFrame(0, 0, 0, 0);
            int titleX = Game.dialogLayout.getFrameX(1, 15);
            int titleY = Game.dialogLayout.getFrameY(1, 15);
            GameLoop.setPanel(0);
            GameLoop.selectItem(0);
            Game.drawText(g, 324, titleX, titleY, 3);
            int nameX = Game.dialogLayout.getFrameX(1, 3);
            int nameY = Game.dialogLayout.getFrameY(1, 3);
            Game.drawText(g, 278 + Game.selection, nameX, nameY, 3);
            Game.drawText(g, 57, Game.dialogLayout.getFrameX(1, 13), Game.dialogLayout.getFrameY(1, 13), 6);
            int scoreX = Game.dialogLayout.getFrameX(1, 14);
            int scoreY = Game.dialogLayout.getFrameY(1, 14);
            Game.drawText(g, Game.score + getText(58), scoreX, scoreY, 10);
            int modeX = Game.dialogLayout.getFrameX(1, 4);
            int modeY = Game.dialogLayout.getFrameY(1, 4);
            if (Game.selection >= 0) {
                Game.drawText(g, 45 + getGameParam(3), modeX, modeY, 3);
            }
            // Up to three cards around the selection, for events selection − 1 to selection + 1;
            // ids outside 0..3 are skipped, so the first and last events show only two.
            for (int slot = 0; slot < 3; slot++) {
                int index;
                if ((index = Game.selection - 1 + slot) >= 0 && index < 4) {
                    int cardX = Game.dialogLayout.getFrameX(1, slot);
                    int cardY = Game.dialogLayout.getFrameY(1, slot);
                    Game.slot = index;
                    // Unlock value 0 draws the card with palette 1 and a lock icon; other values
                    // draw it with palette 0.
                    if (Game.unlocks[Game.cup][index] == 0) {
                        Game.dialogLayout.setPalette(1);
                        Game.dialogLayout.drawFrame(6 + getGameParam(3), cardX, cardY, 0);
                        int lockX = Game.dialogLayout.getFrameX(1, slot + 7);
                        int lockY = Game.dialogLayout.getFrameY(1, slot + 7);
                        Game.dialogLayout.drawFrame(9, lockX, lockY, 0);
                    } else {
                        Game.dialogLayout.setPalette(0);
                        Game.dialogLayout.drawFrame(6 + getGameParam(3), cardX, cardY, 0);
                        // Value 1 blinks an extra marker, shown for 5 of every 10 frames.
                        if (Game.unlocks[Game.cup][index] == 1 && Game.frameCounter % 10 < 5) {
                            Game.dialogLayout.drawFrame(13, cardX, cardY + 18, 0);
                        }
                        if (slot == 1) {
                            Game.menuSprite.drawFrame(0, cardX, cardY, 0);
                        }
                    }
                }
            }
            // Arrows appear only where another event lies in that direction: left unless at event
            // 0, right unless at event 3.
            if (Game.selection != 0) {
                int arrowX = Game.dialogLayout.getFrameX(1, 5);
                int arrowY = Game.dialogLayout.getFrameY(1, 5);
                Game.menuLayout.paintFrame(g, 1, arrowX, arrowY, 0);
            }
            if (Game.selection != 3) {
                int arrowX = Game.dialogLayout.getFrameX(1, 6);
                int arrowY = Game.dialogLayout.getFrameY(1, 6);
                Game.menuLayout.paintFrame(g, 0, arrowX, arrowY, 0);
            }
            // For a locked selection, text 284 is drawn at Game.cursorX inside a 20-pixel clipped
            // band, and nothing more is drawn.
            if (Game.selection >= 0 && Game.unlocks[Game.cup][Game.selection] == 0) {
                g.setClip(0, Game.dialogLayout.getFrameY(1, 12) - 3, 128, 20);
                GameLoop.setPanel(0);
                GameLoop.selectItem(0);
                int textY = Game.dialogLayout.getFrameY(1, 10);
                Game.drawText(g, 284, Game.cursorX, textY, 4);
                return;
            }
            if (Game.selection >= 0) {
                // Resets the locked-message x to the right edge for the next locked selection.
                Game.cursorX = 128;
                GameLoop.setPanel(0);
                GameLoop.selectItem(0);
                // Values 1 and 2 show the star goals and rewards below. A value of 3 or more is
                // the best star count enterResults stored, shown as a text instead; 0 never gets
                // here.
                if (Game.unlocks[Game.cup][Game.selection] != 2 && Game.unlocks[Game.cup][Game.selection] != 1) {
                    if (Game.unlocks[Game.cup][Game.selection] >= 3) {
                        Game.drawText(g, 298, Game.dialogLayout.getFrameX(1, 18), Game.dialogLayout.getFrameY(1, 18), 6);
                        int rankX = Game.dialogLayout.getFrameX(1, 19);
                        int rankY = Game.dialogLayout.getFrameY(1, 19);
                        // Text id 302 − value + 3: 3 stars give 302, 4 give 301, 5 give 300.
                        Game.drawText(g, getText(302 - Game.unlocks[Game.cup][Game.selection] + 3), rankX, rankY, 10);
                    }
                    break;
                }
                Game.drawText(g, 297, Game.dialogLayout.getFrameX(1, 17), Game.dialogLayout.getFrameY(1, 17), 3);
                Game.slot = Game.selection;
                // One row per star tier; row 0 shows reward parameter 13 and row 2 parameter 11,
                // the same parameters enterResults pays for 5 and 3 stars.
                for (int slot = 0; slot < 3; slot++) {
                    int iconX = Game.dialogLayout.getFrameX(1, slot + 20);
                    int iconY = Game.dialogLayout.getFrameY(1, slot + 20);
                    Game.hudSprite.drawFrame(slot, iconX, iconY, 0);
                    int goalX = Game.dialogLayout.getFrameX(1, slot + 23);
                    int goalY = Game.dialogLayout.getFrameY(1, slot + 23);
                    String s;
                    switch (getGameParam(3)) {
                    case 0:
                    case 2:
                        s = getText(slot + 59) + " " + getText(299);
                        break;
                    case 1:
                        // Score events show each tier's score goal: with goal 1000 and
                        // difficultyPct[slot] 80, the row reads 800 followed by text 288.
                        s = getGameParam(6) * Game.difficultyPct[slot] / 100 + " " + getText(288);
                        break;
                    default:
                        s = "";
                        break;
                    }
                    Game.drawText(g, s, goalX, goalY, 6);
                    int rewardX = Game.dialogLayout.getFrameX(1, slot + 26);
                    int rewardY = Game.dialogLayout.getFrameY(1, slot + 26);
                    Game.slot = Game.selection;
                    Game.drawText(g, getGameParam(13 - slot) + " " + getText(58), rewardX, rewardY, 10);
                }
                return;
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Saves (save true) or loads progress through a single 81-byte record. Byte 0 is the format
     * marker 9, 1 the cup, 2 careerStarted and 4 tipsOn. Bytes 5–8 hold totalScore and 9–12 score
     * as big-endian ints, 13–32 the 5×4 unlocks row by row, 33–44 tipsShown, and 45, 57 and 69 the
     * values of levelA, levelB and levelC. Returns true after a save or any record read, and false
     * when the store fails or holds no record.
     */
    static boolean persistProgress(boolean save) {
        RecordStore recordStore = null;
        RecordEnumeration recordEnumeration = null;
        try {
            byte[] data = new byte[81];
            recordStore = RecordStore.openRecordStore("DR", true);
            recordEnumeration = recordStore.enumerateRecords(null, null, false);
            if (save) {
                data[0] = 9;
                data[1] = (byte) Game.cup;
                data[2] = (byte) (Game.careerStarted ? 1 : 0);
                data[4] = (byte) (Game.tipsOn ? 1 : 0);
                data[5] = (byte) (Game.totalScore >> 24);
                data[6] = (byte) (Game.totalScore >>> 16);
                data[7] = (byte) (Game.totalScore >>> 8);
                data[8] = (byte) Game.totalScore;
                data[9] = (byte) (Game.score >> 24);
                data[10] = (byte) (Game.score >>> 16);
                data[11] = (byte) (Game.score >>> 8);
                data[12] = (byte) Game.score;
                for (int i = 0; i < 20; i++) {
                    data[i + 13] = Game.unlocks[i / 4][i % 4];
                }
                for (int i = 0; i < 12; i++) {
                    data[i + 33] = (byte) (Game.tipsShown[i] ? 1 : 0);
                }
                data[45] = Game.levelA.value;
                data[57] = Game.levelB.value;
                data[69] = Game.levelC.value;
                // Overwrites the first existing record, or adds one on the first save, so the
                // store keeps a single record.
                if (recordEnumeration.hasNextElement()) {
                    recordStore.setRecord(recordEnumeration.nextRecordId(), data, 0, data.length);
                } else {
                    recordStore.addRecord(data, 0, data.length);
                }
                return true;
            }
            try {
                byte[] record = recordStore.getRecord(recordEnumeration.nextRecordId());
                // A record with another first byte is ignored, leaving the defaults that
                // resetSaveData set before the load.
                if (record[0] == 9) {
                    Game.cup = record[1];
                    Game.careerStarted = record[2] == 1;
                    Game.tipsOn = record[4] == 1;
                    // Each byte is masked with 0xff so its sign bit does not spread into the int.
                    Game.totalScore = (record[5] & 0xff) << 24 | (record[6] & 0xff) << 16 | (record[7] & 0xff) << 8 | record[8] & 0xff;
                    Game.score = (record[9] & 0xff) << 24 | (record[10] & 0xff) << 16 | (record[11] & 0xff) << 8 | record[12] & 0xff;
                    for (int i = 0; i < 20; i++) {
                        Game.unlocks[i / 4][i % 4] = record[i + 13];
                    }
                    for (int i = 0; i < 12; i++) {
                        Game.tipsShown[i] = record[i + 33] == 1;
                    }
                    Game.levelA.value = record[45];
                    Game.levelB.value = record[57];
                    Game.levelC.value = record[69];
                }
                return true;
            } catch (InvalidRecordIDException invalidRecordIdException) {
                // With no record, nextRecordId throws and execution falls through to return false.
                recordEnumeration.reset();
            }
        } catch (RecordStoreException recordStoreException) {
            return false;
        } finally {
            // Runs on every path, including both returns above, so the enumeration and store are
            // always released.
            if (recordEnumeration != null) {
                recordEnumeration.destroy();
            }
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException closeException) {
                }
            }
            Game.syncStore();
        }
        return false;
    }

    /**
     * Retunes rival speed to the player's pace every Game.aiPeriod[0] ms of elapsed time. It
     * compares Game.playerSpeed with speedRef[0] to pick a mode: 0 above, 1 below, 2 equal, plus a
     * special case when the player leads at speed 0. Each rival's speedBoost and skillOffset then
     * change according to aiTable. Finally every rival's accel, topSpeed and aggression are set
     * from the speedTable row for its skill level, and a left-weapon item is picked for it.
     */
    static void updateAi(int elapsed) {
        if (Game.rivals == null) {
            return;
        }
        if ((Game.aiTimer -= elapsed) > 0) {
            return;
        }
        Game.aiTimer = Game.aiPeriod[0];
        int mode = 2;
        if (Game.player.rank == 0 && Game.playerSpeed == 0) {
            mode = 0;
            // That case also quarters the wait until the next update.
            Game.aiTimer /= 4;
        } else if (Game.playerSpeed > Game.speedRef[0]) {
            mode = 0;
        } else if (Game.playerSpeed < Game.speedRef[0]) {
            mode = 1;
        }
        int count = Game.rivals.length;
        if (mode != 2) {
            for (int i = 0; i < count; i++) {
                int baseSpeed = Game.rivals[i].baseSpeed;
                int row;
                int boost;
                // Rivals ahead of the player (lower rank) use aiTable row 0; those more than 12
                // apart from the player by compareTo first lose their current boost.
                if (Game.rivals[i].rank < Game.player.rank) {
                    row = 0;
                    int gap;
                    if (Math.abs(gap = Game.rivals[i].compareTo(Game.player)) > 12) {
                        Game.rivals[i].speedBoost = 0;
                    }
                    boost = Game.aiTable[mode][0][0];
                } else {
                    row = 1;
                    // Rivals behind use row 1, reduced by one for each further place back: a table
                    // value of 6 for a rival at rank 4 behind a player at rank 1 gives 6 − 2 = 4.
                    boost = Game.aiTable[mode][1][0] - (Game.rivals[i].rank - Game.player.rank - 1);
                    // With 5 rivals count >> 1 is 2, so the boost is halved once the player is at
                    // rank 3 or worse; a trailing rival's negative boost is cleared before adding.
                    if (Game.player.rank > count >> 1) {
                        boost >>= 1;
                    }
                    if (Game.rivals[i].speedBoost < 0) {
                        Game.rivals[i].speedBoost = 0;
                    }
                }
                // The boost is a percentage of baseSpeed: base 200 and boost 4 add 8.
                Game.rivals[i].speedBoost += baseSpeed * boost / 100;
                // Caps the magnitude at aiLimit[0] percent of baseSpeed and keeps the sign: base
                // 200 and limit 20 hold it within −40..40.
                if (Math.abs(Game.rivals[i].speedBoost) > Game.rivals[i].baseSpeed * Game.aiLimit[0] / 100) {
                    Game.rivals[i].speedBoost = Game.rivals[i].baseSpeed * Game.aiLimit[0] / 100
                            * (Game.rivals[i].speedBoost < 0 ? -1 : Game.rivals[i].speedBoost > 0 ? 1 : 0);
                }
                Game.rivals[i].skillOffset += Game.aiTable[mode][row][1];
            }
        } else {
            // Mode 2 only touches rivals behind the player: a negative boost is reset to 0,
            // otherwise the boost becomes baseSpeed / 16.
            for (int i = 0; i < count; i++) {
                if (Game.rivals[i].rank > Game.player.rank) {
                    if (Game.rivals[i].speedBoost < 0) {
                        Game.rivals[i].speedBoost = 0;
                    } else {
                        Game.rivals[i].speedBoost = Game.rivals[i].baseSpeed / 16;
                    }
                }
            }
        }
        Game.playerSpeed = 0;
        int total = Game.rivals.length;
        for (int i = 0; i < total; i++) {
            int level;
            // skill + skillOffset is clamped to a valid speedTable row, so offsets can pile up
            // without indexing out of range.
            int row = (level = Game.rivals[i].skill + Game.rivals[i].skillOffset) < 0 ? 0
                    : level > Game.speedTable.length - 1 ? Game.speedTable.length - 1 : level;
            Game.rivals[i].accel = Game.speedTable[row][0];
            Game.rivals[i].topSpeed = Game.speedTable[row][1];
            MathUtil.randomRange(0, 100);
            Game.rivals[i].aggression = Game.speedTable[row][3];
            int weightRow = row;
            // Picks a weapon item from a random start index, moving by a random step of −1 or 1
            // around the weights row. A candidate is accepted with weight-percent probability
            // unless its chance entry for the current track is −1. After length + 1 failed tries,
            // the item falls back to 0.
            int pick = MathUtil.randomRange(0, Game.weights[weightRow].length - 1);
            int step = MathUtil.randomRange(0, 1) < 1 ? -1 : 1;
            int tries = 0;
            byte item;
            while (true) {
                if (tries > Game.weights[weightRow].length) {
                    item = 0;
                    break;
                }
                if ((pick += step) < 0) {
                    pick = Game.weights[weightRow].length - 1;
                } else if (pick >= Game.weights[weightRow].length) {
                    pick = 0;
                }
                int weight = Game.weights[weightRow][pick];
                int odds;
                // Chance values 0, 1, and 2 or more add 1, 2 and 3 to the item's penalty entry.
                if ((odds = Game.chance[Game.toTrackIndexA()][Game.toTrackIndexB()][pick]) > 1) {
                    odds = 2;
                }
                if (odds != -1 && weight > MathUtil.randomRange(0, 99)) {
                    item = (byte) (Game.penalty[pick] + odds + 1);
                    break;
                }
                tries++;
            }
            byte chosen = item;
            Game.rivals[i].leftWeapon.reset(chosen);
            // Items below 2, including the fallback 0, mark the rival as cautious.
            Game.rivals[i].cautious = chosen < 2 ? 1 : 0;
            Game.rivals[i].applyAi();
        }
    }

    /**
     * Runs the post-race sequence through sub-states. Sub-state 0 keeps the scene animating with
     * the player's speed held at 0, then plays the win or loss sound and moves to sub-state 2.
     * Sub-state 2 waits for a confirm key, banks the bonuses in career races and starts the
     * post-race dialog. Sub-state 4 plays that dialog through advanceDialog and leaves for screen
     * 9 when it ends.
     */
    static void updateFrame() {
        Game.frameTime += Game.deltaTime;
        switch (Game.subState) {
        case 0: {
            Game.redraw = true;
            // keysActive alternates between 2304 and 0 on even and odd frames while this sub-state
            // runs.
            boolean flag = Game.frameCounter % 2 == 0;
            if (flag) {
                Game.keysActive = 2304;
            } else {
                Game.keysActive = 0;
            }
            // Rivals keep moving; each is checked against the player and every later rival, and
            // any lock-on is dropped.
            if (Game.rivals != null) {
                for (int i = 0; i < Game.rivals.length; i++) {
                    Game.rivals[i].update();
                    Game.rivals[i].updateTrack(Game.player);
                    for (int k = i + 1; k < Game.rivals.length; k++) {
                        Game.rivals[i].updateTrack(Game.rivals[k]);
                    }
                }
                Game.target = null;
            }
            Game.player.update();
            Game.player.speed = 0;
            Game.camera.follow(Game.player);
            Game.camera.update();
            resetProjection();
            setCameraFromTrack(0, Game.camera.segment, Game.camera.curve, -Game.camera.x, -Game.camera.z, -Game.camera.y, 0, Game.camera);
            GameLoop.updateCars();
            Game.spriteShift = (Game.spriteShift + Game.player.wheelSpeed) % 15;
            Game.hud.update();
            drawActorPart(Game.player, Game.player.leftWeapon);
            drawActorPart(Game.player, Game.player.rightWeapon);
            updateReticle();
            // Stays in this sub-state while player.speed is at least 102 and no more than 3000 ms
            // have passed.
            if (Game.player.speed >= 102 && Game.frameTime <= 3000L) {
                break;
            }
            Game.frameTime = 0L;
            if (Game.won) {
                Game.playSound(4, 1);
            } else {
                Game.playSound(5, 1);
            }
            Game.subState = 2;
            // The timer is set to 5000 right after the reset above, so the next sub-state starts
            // from that value.
            Game.frameTime = 5000L;
            Game.setKeyMode(0);
            Game.leftSoftKey = 68;
            Game.player.speed = 0;
            return;
        }
        case 2:
            if ((Game.inputPressed & 0xc020) != 0) {
                // Free races keep no score; career races add all three bonuses to both totalScore
                // and score.
                if (!Game.freeRace) {
                    Game.roundTotal = Game.bonusC + Game.bonusB + Game.bonusA;
                    Game.totalScore += Game.roundTotal;
                    Game.score += Game.roundTotal;
                }
                Game.frameTime = 0L;
                endDialog();
                setControlMode();
                // Dialog parameter 8 follows a win and 9 a loss; in free races getGameParam
                // returns −1 for both.
                int dialog = Game.won ? getGameParam(8) : getGameParam(9);
                Game.startDialog(dialog);
                // A career dialog plays in sub-state 4; otherwise the screen changes at once, to 4
                // for free races and to 9 for career races.
                if (Game.dialogId != -1 && !Game.freeRace) {
                    Game.subState = 4;
                    return;
                }
                if (Game.freeRace) {
                    Game.leftSoftKey = 243;
                    Game.backScreen = -1;
                    setScreen(4);
                    break;
                }
                Game.leftSoftKey = 243;
                setScreen(9);
            }
            break;
        case 4:
            advanceDialog(true, 9);
            break;
        default:
            break;
        }
    }

    /**
     * Entry action for screen 33. It clears the soft keys and timer, stops the player and turns it
     * to a random side, and works out the bonuses. It then resets the sub-state to 0 and saves
     * progress.
     */
    private static void enterResults() {
        Game.leftSoftKey = -1;
        Game.rightSoftKey = -1;
        Game.frameTime = 0L;
        Game.resetMusic();
        Game.player.halt();
        Game.player.setDirection(MathUtil.random(1) == 1 ? -1 : 1);
        if (!Game.won) {
            Game.bonusA = 0;
            Game.bonusB = 0;
        } else {
            Game.bonusA = 0;
            // Finish bonus by stars: 3 stars read parameter 11, 4 read parameter 12 and 5 read
            // parameter 13 (500, 800 and 1000 in free races).
            Game.bonusB = getGameParam(11 + Game.stars - 3);
            if (!Game.freeRace) {
                // Career races pay this bonus only when the result beats the event's stored best,
                // which it then replaces; an equal or lower result gets 0.
                if (Game.stars > Game.unlocks[Game.toTrackIndexA()][Game.toTrackIndexB()]) {
                    Game.unlocks[Game.toTrackIndexA()][Game.toTrackIndexB()] = (byte) Game.stars;
                } else {
                    Game.bonusB = 0;
                }
            }
            // lapsDone as a percentage of lapsTotal, or 0 when no total was counted.
            int percent = 0;
            if (Game.lapsTotal != 0) {
                percent = Game.lapsDone * 100 / Game.lapsTotal;
            }
            for (int k = 0; k < Game.bonusTable.length; k++) {
                // bonusA comes from the last bonusTable row whose range (low, high] contains the
                // percentage: 70 with a row of 60, 80, 200 gives 200.
                if (percent > Game.bonusTable[k][0] && percent <= Game.bonusTable[k][1]) {
                    Game.bonusA = Game.bonusTable[k][2];
                }
            }
        }
        Game.subState = 0;
        persistProgress(true);
    }

    /**
     * Advances one frame of live racing, in a fixed order. Input and timers come first, then the
     * player and on-screen rivals with their effects, and target upkeep every fourth frame. Firing
     * and weapon switching follow, then the camera and road projection and a rank recount every
     * eighth frame. AI runs on odd frames, then HUD and weapon drawing, effect scrolling, and
     * finally the reticle. Input bit 0x8000 leaves for screen 20 before any of it.
     */
    static void runRaceTick() {
        if (Game.pendingReset) {
            Game.resetMusic();
            Game.playSound(1, 1);
            Game.pendingReset = false;
        }
        if ((Game.inputPressed & 0x8000) != 0) {
            Game.resetMusic();
            setScreen(20);
            return;
        }
        Game.tickCount++;
        Game.pollInput();
        Game.pausedFlag = false;
        Game.frameTime += Game.deltaTime;
        Game.hudTime += Game.deltaTime;
        Game.player.update();
        attachEffects(Game.player);
        Game.rivalActive = false;
        if (Game.rivals != null) {
            for (int i = 0; i < Game.rivals.length; i++) {
                Game.rivals[i].update();
                // Only rivals flagged onScreen are checked against the player, get effects
                // attached and set rivalActive.
                if (Game.rivals[i].onScreen) {
                    Game.rivals[i].updateTrack(Game.player);
                    attachEffects(Game.rivals[i]);
                    Game.rivalActive = true;
                }
            }
        }
        // Every fourth frame a lock-on that no longer passes canTargetActor is dropped; with none
        // held, the valid actor with side != 0 at the lowest row is taken.
        if ((Game.frameCounter & 3) == 3) {
            if (hasTarget() && !canTargetActor(Game.player, Game.target)) {
                Game.target = null;
            }
            if (!hasTarget()) {
                for (int i = 0; i < Game.actors.length; i++) {
                    if (canTargetActor(Game.player, Game.actors[i]) && Game.actors[i].side != 0
                            && (!hasTarget() || Game.target.row > Game.actors[i].row)) {
                        Game.target = Game.actors[i];
                    }
                }
            }
        }
        // State 4 blocks all firing and weapon switching.
        if (Game.player.state != 4) {
            // Firing needs key bits 0x4020 and either triggerReady or the forward weapon in hand.
            if ((Game.keysActive & 0x4020) != 0 && (Game.triggerReady || Game.player.weapon == Game.player.forwardWeapon)) {
                // An empty weapon whose PROPS entry has 1 at index 10 is swapped for the left
                // weapon instead of firing; firing also needs a state other than 5 and noSteer
                // off.
                if (Game.player.weapon.count <= 0 && DataBlock.PROPS[Game.player.weapon.value][10] == 1) {
                    Game.player.weapon = Game.player.leftWeapon;
                } else if (Game.player.state != 4 && Game.player.state != 5 && !Game.noSteer) {
                    Game.player.weapon.activate(true);
                }
            }
            // Bit 0x80000 toggles between the left and right weapons, but only when the other one
            // holds an item (value != 0) and the forward weapon is empty.
            if ((Game.inputPressed & 0x80000) != 0 && Game.triggerReady && Game.player.forwardWeapon.value == 0) {
                if (Game.player.weapon == Game.player.leftWeapon) {
                    if (Game.player.rightWeapon.value != 0) {
                        Game.player.weapon = Game.player.rightWeapon;
                    }
                } else if (Game.player.weapon == Game.player.rightWeapon && Game.player.leftWeapon.value != 0) {
                    Game.player.weapon = Game.player.leftWeapon;
                }
            }
        }
        Game.camera.update();
        resetProjection();
        setCameraFromTrack(0, Game.camera.segment, Game.camera.curve, -Game.camera.x, -Game.camera.z, -Game.camera.y, 0, Game.camera);
        GameLoop.updateCars();
        Game.spriteShift = (Game.spriteShift + Game.player.wheelSpeed) % 15;
        // Ranks are recounted every eighth frame.
        if ((Game.frameCounter & 7) == 7) {
            updatePositions();
        }
        // AI runs on odd frames, once Game.aiDelay ms have counted down.
        if ((Game.frameCounter & 1) == 1) {
            int elapsed = (int) Game.deltaTime;
            if (Game.rivals != null) {
                if (Game.aiDelay > 0) {
                    Game.aiDelay -= elapsed;
                } else {
                    updateAi(elapsed);
                    // Every 1500 ms, the first rival not behind the player that shares a row with
                    // a later rival steers to that rival's target lane. Both get laneTimer 12 and
                    // their full aggression back, and the labeled break limits this to one pair
                    // per pass.
                    if (Game.rivals != null && (Game.shuffleTimer -= elapsed) <= 0) {
                        Game.shuffleTimer = 1500;
                        int count = Game.rivals.length;
                        search: for (int l = 0; l < count; l++) {
                            if (Game.rivals[l].rank > Game.player.rank) {
                                continue;
                            }
                            for (int m = l + 1; m < count; m++) {
                                if (Game.rivals[l].row == Game.rivals[m].row) {
                                    Game.rivals[l].steerTo(Game.rivals[m].targetLane, false);
                                    Game.rivals[l].laneTimer = 12;
                                    Game.rivals[m].laneTimer = 12;
                                    Game.rivals[l].currentAggression = Game.rivals[l].aggression;
                                    Game.rivals[m].currentAggression = Game.rivals[m].aggression;
                                    break search;
                                }
                            }
                        }
                    }
                    Game.moveEffects(elapsed);
                }
            }
        }
        Game.hud.update();
        drawActorPart(Game.player, Game.player.leftWeapon);
        drawActorPart(Game.player, Game.player.rightWeapon);
        drawActorPart(Game.player, Game.player.backWeapon);
        drawActorPart(Game.player, Game.player.forwardWeapon);
        // A weapon slot that has emptied falls back to the left weapon.
        if (Game.player.weapon.value == 0) {
            Game.player.weapon = Game.player.leftWeapon;
        }
        // Type 0 effects within the 6 projected rows advance by player.speed / 45 sub-units per
        // frame (not while effectsPaused), moving to the next row every 1024.
        for (int i = 0; i < Game.effectCount; i++) {
            Effect effect = Game.effects[i];
            if (effect.done) {
                continue;
            }
            int offset = visibleRowOffset(0, effect.row);
            switch (effect.typeId) {
            case 0:
                if (offset >= 0) {
                    if (!Game.effectsPaused) {
                        effect.subFrame += Game.player.speed / 45;
                    }
                    if (effect.subFrame >= 1024) {
                        effect.row++;
                        effect.subFrame -= 1024;
                    }
                }
                break;
            default:
                break;
            }
        }
        updateReticle();
    }

    /**
     * Draws a loading bar along the bottom of the screen and, once complete on screen 30, a
     * blinking prompt. A full clear happens whenever the low byte of hudFlags is 255, which redraw
     * or any screen other than 30 forces. On that full clear, if flag is set, the header sprite
     * and Game.titleText are drawn, and hudFlags is then zeroed so later calls repaint only the
     * bar. total must not be zero.
     */
    static void drawProgressBar(Graphics g, int progress, int total, boolean flag) {
        if (Game.redraw || Game.screenId != 30) {
            Game.hudFlags |= 0xff;
        }
        if ((Game.hudFlags & 0xff) == 255) {
            g.setClip(0, 0, 128, 160);
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 160);
        }
        // The bar grows out from the centre: progress 50 of 100 gives half = 31, a fill starting
        // at x 34 that is 61 pixels wide.
        int half = progress * 127 / 2 / total;
        g.setColor(0xff0000);
        g.fillRect(64 - half + 1, 150, half * 2 - 1, 7);
        g.setColor(0x9298a8);
        g.drawLine(1, 149, 126, 149);
        g.drawLine(1, 157, 126, 157);
        g.drawLine(0, 150, 0, 156);
        g.drawLine(127, 150, 127, 156);
        if (progress >= total && Game.screenId == 30) {
            GameLoop.setPanel(0);
            GameLoop.selectItem(0);
            // Text 78 shows for 10 of every 20 frames.
            if (Game.frameCounter % 20 < 10) {
                Game.drawText(g, 78, 64, 153, 3);
            }
        }
        if ((Game.hudFlags & 0xff) == 255) {
            if (flag) {
                GameLoop.setPanel(0);
                GameLoop.selectItem(0);
                if (Game.hudSprite2 != null) {
                    Game.hudSprite2.drawFrame(0, 64, 0, 0);
                }
                short[] lines = Game.fonts[Game.fontIdx].wrapText(Game.titleText, 108);
                Game.fonts[Game.fontIdx].drawText(Game.titleText, lines, 64, 80, 0, 8, 3);
            }
            Game.hudFlags = 0;
        }
    }

    /**
     * Decides whether actor can lock on to target. The target must exist and be active, the actor
     * must not be stunned, and the negated distanceTo must lie in 0..6. The held weapon must have
     * value 1 or 2, and the target's screen position must lie within ±341 units of actor.heading,
     * a twelfth of the 4096-unit turn MathUtil angles use.
     */
    private static boolean canTargetActor(Actor actor, Actor target) {
        if (target == null) {
            return false;
        }
        if (!target.isActive()) {
            return false;
        }
        if (actor.stun > 0) {
            return false;
        }
        int distance = 0;
        if (target instanceof Actor) {
            distance = -target.distanceTo(actor);
        } else {
            distance = target.distanceTo(actor);
        }

        if (distance > 6 || distance < 0) {
            return false;
        }

        switch (actor.weapon.value) {
        case 1:
        case 2:
            if (distance > 8) {
                return false;
            }
            // Angle from the actor's x at screen row 160 to the target's screen point, mirrored as
            // 1024 − angle so it compares against heading.
            int angle = MathUtil.atan2(actor.x - target.getX(), 160 - target.getY());
            angle = 1024 - angle;
            if (angle >= actor.heading - 341 && angle <= actor.heading + 341) {
                return true;
            }
            return false;
        default:
            return false;
        }
    }

    /**
     * Draws the car selection screen. Static parts (background, titles, car picture, stat bars)
     * are drawn only when Game.redraw is set, and the flag is then cleared. The car-name row and
     * its arrows are cleared and redrawn on every call.
     */
    static void drawGarage(Graphics g) {
        if (Game.redraw) {
            g.setClip(0, 0, 128, 160);
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 160);
            Game.garageLayout.drawFrame(0, 0, 0, 0);
            GameLoop.setPanel(0);
            GameLoop.selectItem(0);
            int titleY = Game.garageLayout.getFrameY(1, 0);
            Game.menuLayout.setPalette(0);
            Game.menuLayout.drawFrame(11, 64, titleY, 0);
            Game.drawText(g, getText(12), 64, titleY, 3);
            GameLoop.setPanel(0);
            GameLoop.selectItem(0);
            int subtitleY = Game.garageLayout.getFrameY(1, 1);
            Game.drawText(g, getText(322), 64, subtitleY, 3);
            int upperY = Game.garageLayout.getFrameY(1, 6);
            Game.menuLayout.setPalette(0);
            Game.menuLayout.drawFrame(18, 0, upperY, 0);
            int lowerY = Game.garageLayout.getFrameY(1, 8);
            Game.menuLayout.setPalette(0);
            Game.menuLayout.drawFrame(18, 0, lowerY, 0);
            // Cars not owned are drawn with palette 1.
            if (Game.isOwned(Game.selectedCar)) {
                Game.carPanel.setPalette(0);
            } else {
                Game.carPanel.setPalette(1);
            }
            int carX = Game.garageLayout.getFrameX(1, 14 + Game.selectedCar);
            int carY = Game.garageLayout.getFrameY(1, 14 + Game.selectedCar);
            Game.carPanel.drawFrame(Game.selectedCar, carX, carY, 0);
            fillColorRect(g, 0xdd000000, Game.garageLayout.getFrameX(1, 9), Game.garageLayout.getFrameY(1, 9), 64, 80);
            GameLoop.setPanel(0);
            GameLoop.selectItem(0);
            Game.menuLayout.setPalette(0);
            for (int i = 0; i < 4; i++) {
                int barX = Game.garageLayout.getFrameX(1, i + 10);
                int barY = Game.garageLayout.getFrameY(1, i + 10);
                g.setColor(0xe1d8c5);
                g.fillRect(barX, barY, Game.menuLayout.frameWidth(20) - 2, 3);
                g.setColor(0xe74d0f);
                // Each stat bar is 3 pixels tall, and its lit part is the stat's percentage of the
                // bar width: a 60-pixel bar and stat 75 light 45 pixels.
                g.fillRect(barX, barY, (Game.menuLayout.frameWidth(20) - 2) * Game.carStats[Game.carIdx[Game.selectedCar]][i] / 100, 3);
                Game.drawText(g, Game.statNames[i], barX - 3, barY, 10);
            }
            Game.menuLayout.drawFrame(20, 0, 0, 0);
            g.setClip(0, 0, 128, 160);
            Game.redraw = false;
        }
        GameLoop.setPanel(0);
        GameLoop.selectItem(0);
        int nameY = Game.garageLayout.getFrameY(1, 7);
        int nameHeight = Game.menuLayout.frameHeight(7, 0);
        g.setColor(0x000000);
        // Clears a band one name-frame tall plus a pixel above and below, centred on the name row.
        g.fillRect(0, nameY - (nameHeight >> 1) - 1, 128, nameHeight + 2);
        Game.menuLayout.setPalette(0);
        Game.menuLayout.drawFrame(11, 64, nameY, 0);
        GameLoop.setPanel(0);
        GameLoop.selectItem(0);
        Game.drawText(g, getText(Game.carNames[Game.carIdx[Game.selectedCar]]), 64, nameY, 3);
        Game.menuLayout.setPalette(0);
        // Left and right arrows sit at x 2 and 126, the edges of the 128-pixel screen.
        Game.menuLayout.paintFrame(g, 1, 2, nameY, 0);
        Game.menuLayout.paintFrame(g, 0, 126, nameY, 0);
        Game.menuLayout.setPalette(0);
    }

    /**
     * Shared entry setup for menu screens 6, 11, 12, 13, 20 and 21: it chooses Game.menuItems,
     * menu top, back target and soft keys, and updates item flags. Each item's third int holds
     * flags. 0x40000000 makes moveSelection skip the item, and either top bit makes isSelectable
     * false, so 0x80000000 marks an item that can be highlighted but not chosen. Afterwards the
     * selection lands on the first item not skipped.
     */
    private static void setupScreenState() {
        Game.redraw = true;
        switch (Game.screenId) {
        case 6:
            Game.playSound(0, 1);
            Game.menuTop = 52;
            Game.backScreen = -1;
            Dialog.init(GloftDERA.instance, GloftDERA.display, 128, 160);
            // The main menu list depends on the Dialog state: each combination of hasChoice and
            // isConfirmed picks a different list.
            if (Dialog.hasChoice()) {
                if (Dialog.isConfirmed()) {
                    Game.menuItems = Game.mainMenuFull;
                    break;
                }
                Game.menuItems = Game.mainMenuChoice;
                break;
            }
            if (Dialog.isConfirmed()) {
                Game.menuItems = Game.mainMenuConfirm;
                break;
            }
            Game.menuItems = Game.mainMenuPlain;
            break;

        case 11:
            Game.resetMusic();
            Game.menuItems = Game.optionsMenu;
            // Options item 1 is only choosable once a career has started, and item 0's second
            // value switches between 19 and 9.
            if (Game.careerStarted) {
                Game.optionsMenu[0][1] = 19;
                Game.optionsMenu[1][2] = 0;
            } else {
                Game.optionsMenu[0][1] = 9;
                Game.optionsMenu[1][2] = 0x80000000;
            }
            Game.backScreen = 6;
            Game.freeRace = false;
            Game.bonusA = 0;
            Game.bonusB = 0;
            Game.bonusC = 0;
            Game.roundTotal = Game.bonusB + Game.bonusA;
            Game.penaltyTotal = 0;
            break;

        case 12:
            Game.resetMusic();
            Game.menuItems = Game.playerMenu;
            Game.backScreen = 11;
            Game.leftSoftKey = 3;
            Game.rightSoftKey = 4;
            // Entry 0 of the player menu is always open; entry i opens once unlocks[i − 1][3]
            // holds 5 stars.
            for (int i = 0; i < 5; i++) {
                boolean open = false;
                int k = i;
                if (i >= 0 && k < 5) {
                    if (k > 0) {
                        if (Game.unlocks[k - 1][3] == 5) {
                            open = true;
                        }
                    } else {
                        open = true;
                    }
                }
                if (open) {
                    Game.playerMenu[i][2] = 0;
                } else {
                    Game.playerMenu[i][2] = 0x80000000;
                }
            }
            Game.freeRace = false;
            break;

        case 13:
            Game.resetMusic();
            Game.menuItems = Game.settingsMenu;
            // Labels switch between two text ids by the current state of each setting.
            Game.menuItems[1][0] = Game.vibrationOn ? 293 : 294;
            Game.menuItems[2][0] = Game.tipsOn ? 325 : 326;
            Game.menuTop = 52;
            Game.backScreen = 6;
            break;

        case 20:
            Game.resetMusic();
            Game.pausedFlag = true;
            Game.menuItems = Game.pauseMenu;
            Game.menuTop = 65;
            Game.backScreen = -1;
            break;

        case 21:
            Game.pausedFlag = true;
            Game.menuItems = Game.pauseSettingsMenu;
            Game.menuTop = 65;
            Game.leftSoftKey = 3;
            Game.rightSoftKey = 4;
            Game.backScreen = 20;
            Game.menuItems[0][0] = Game.vibrationOn ? 293 : 294;
            Game.menuItems[1][0] = Game.tipsOn ? 325 : 326;
            break;

        default:
            Game.menuTop = 0;
            Game.menuItems = null;
            break;
        }
        Game.selection = -1;
        moveSelection(1);
        // On the options screen after a career start, the selection moves one item further.
        if (Game.screenId == 11 && Game.careerStarted) {
            moveSelection(1);
        }
        updateSoftKeys();
        Game.menuScroll = 0;
    }

    /**
     * Recounts race ranks for all Game.actors. An actor's rank is the number of actors k for which
     * its compareTo(k) is positive, plus those it ties with that have more progress, so rank 0
     * leads. Actors tied on both share a rank. A change in the player's rank sets hudFlags bit 0,
     * and old rank − new rank (negative when places were lost) goes to Game.scorePlacesGained.
     */
    public static void updatePositions() {
        int oldRank = Game.player.rank;
        for (int i = 0; i < Game.actors.length; i++) {
            Game.actors[i].rank = 0;
            for (int k = 0; k < Game.actors.length; k++) {
                int order;
                if ((order = Game.actors[i].compareTo(Game.actors[k])) > 0 || order == 0 && Game.actors[i].progress < Game.actors[k].progress) {
                    Game.actors[i].rank++;
                }
            }
        }
        if (oldRank != Game.player.rank) {
            Game.hudFlags |= 1;
        }
        Game.scorePlacesGained(oldRank - Game.player.rank);
    }

    /**
     * Switches to screen, running the exit action of the previous screen and then the entry setup
     * of the new one; asking for the current screen does nothing. Screens without a case keep
     * whatever state they had. Screen 0 is the boot entry that loads the shared packs, font, saved
     * progress and text.
     */
    static void setScreen(int screen) {
        if (screen == Game.screenId) {
            return;
        }
        Game.prevScreenId = Game.screenId;
        Game.screenId = screen;
        // Exit actions free what only the previous screen used: 1 drops the splash and logo
        // images, and 10 calls soundPlayer.play(0) and releases the player.
        switch (Game.prevScreenId) {
        case 1:
            Game.splashImage = null;
            Game.logoImage = null;
            break;
        case 10:
            if (Game.soundPlayer != null) {
                Game.soundPlayer.play(0);
            }
            if (Game.player != null) {
                Game.player.release();
                Game.player = null;
            }
            break;
        case 17:
            // Menu assets stay loaded when moving from screen 17 to screen 18.
            if (Game.screenId != 18) {
                releaseMenuAssets();
            }
            break;
        case 18:
            Game.releaseEntryScreen();
            break;
        case 19:
            Game.leaveNewCareerPrompt();
            break;
        case 100:
            Game.leaveWelcome();
            break;
        default:
            break;
        }
        switch (Game.screenId) {
        case 0: {
            // Fresh level blocks must exist before resetSaveData and persistProgress fill them.
            Game.levelA = new DataBlock();
            Game.levelB = new DataBlock();
            Game.levelC = new DataBlock();
            Game.levelA.reset((byte) 1);
            Game.hasRaceSetup = false;
            // A 2600-int scratch buffer is shared by Sprite decoding and buildSpriteFrames, and is
            // recreated before each pack.
            Sprite.frameBuf = Game.scratch = new int[2600];
            // Init pack chunks are 0 for the splash image, 1 for the logo image and 2 for the HUD
            // sprite, all served from the cache.
            loadDataFile("/init", true);
            byte[] splash;
            Game.splashImage = Image.createImage(splash = readResourceChunk(0, false), 0, splash.length);
            byte[] logo;
            Game.logoImage = Image.createImage(logo = readResourceChunk(1, false), 0, logo.length);
            (Game.hudSprite = new Sprite()).load(readResourceChunk(2, false), 0);
            Game.hudSprite.cacheFrame(0, 0, -1, -1);
            Game.hudSprite.finishCache();
            closeDataStream();
            Sprite.frameBuf = Game.scratch = new int[2600];
            loadDataFile("/font", true);
            Game.fonts = new Sprite[1];
            for (int i = 0; i < 1; i++) {
                Game.fonts[0] = new Sprite();
                Game.fonts[0].load(readResourceChunk(0, false), 0);
            }
            setStreamBuffer(Game.titleData = readResourceChunk(1, false));
            int header;
            int count;
            // Width table header: bit 3 clear means a 1-byte count and set means a 2-byte
            // little-endian count. Bits 4–5 select 1-byte widths when 0 and 2-byte widths when 1;
            // any other value leaves the widths at 0.
            if (((header = readByte()) >> 3 & 1) == 0) {
                count = readByte();
            } else {
                count = readShort();
            }
            short[] widths = new short[count];
            if ((header >> 4 & 3) == 0) {
                for (int i = 0; i < count; i++) {
                    widths[i] = (short) readByte();
                }
            } else if ((header >> 4 & 3) == 1) {
                for (int i = 0; i < count; i++) {
                    widths[i] = (short) readShort();
                }
            }
            for (int i = 0; i < 1; i++) {
                Game.fonts[i].setWidths(widths);
            }
            closeDataStream();
            // Defaults are set first, so a missing or foreign save record leaves them in place.
            resetSaveData();
            persistProgress(false);
            // Falls back to 0.0.0 when the MIDlet-Version property is absent or empty.
            if ((Game.version = GloftDERA.instance.getAppProperty("MIDlet-Version")) == null
                    || Game.version.length() == 0) {
                Game.version = "0.0.0";
            }
            if (Game.textIdx < 0) {
                Game.textIdx = 0;
            }
            int savedIdx = Game.textIdx;
            int pos = 0;
            // The text pack for language textIdx is /TEXT_ followed by textIdx + 1, so index 0
            // loads /TEXT_1.
            loadDataFile("/TEXT_" + (savedIdx + 1), true);
            Game.textOffsets = null;
            Game.textData = null;
            Game.textIdx = savedIdx;
            byte[] text;
            int length;
            Game.textData = new byte[length = (text = readResourceChunk(0, false)).length];
            System.arraycopy(text, 0, Game.textData, 0, length);
            byte[] table = readResourceChunk(1, false);
            pos++;
            // Offset table: a 2-byte little-endian entry count, then count − 1 two-byte end
            // offsets; the last entry is set to the text length, which getText relies on.
            int low = table[0] & 0xff;
            pos++;
            int entries;
            Game.textOffsets = new short[entries = low + ((table[1] & 0xff) << 8)];
            for (int i = 0; i < entries - 1; i++) {
                Game.textOffsets[i] = (short) ((table[pos++] & 0xff) + ((table[pos++] & 0xff) << 8));
            }
            Game.textOffsets[entries - 1] = (short) length;
            MathUtil.init();
            Game.soundPlayer = new SoundPlayer();
            Game.bufferSize = 1;
            for (int i = 0; i < 1; i++) {
                for (int k = 0; k < Game.fonts[i].groupCount; k++) {
                    Game.fonts[i].cacheFrame(k, 0, -1, -1);
                }
                Game.fonts[i].finishCache();
            }
            GameLoop.setPanel(0);
            return;
        }
        case 1:
            Game.stepCounter = 0;
            Game.subState = 0;
            return;
        case 2:
            Game.frameTime = 0L;
            Game.stepCounter = 0;
            Game.menuScroll = 0;
            return;
        case 4:
            Game.frameTime = 0L;
            Game.stepCounter = 0;
            Game.menuScroll = 0;
            Game.leftSoftKey = -1;
            Game.rightSoftKey = -1;
            Game.pausedFlag = false;
            return;
        case 5:
            Game.leftSoftKey = -1;
            Game.rightSoftKey = -1;
            Game.frameTime = 0L;
            Game.playSound(0, 1);
            return;
        case 6:
        case 11:
        case 12:
        case 13:
        case 20:
        case 21:
            setupScreenState();
            return;
        case 9:
            Game.startLoading();
            return;
        case 10:
            resetGameMode();
            return;
        case 14:
            Game.redraw = true;
            Game.selection = 0;
            Game.leftSoftKey = -1;
            Game.rightSoftKey = 4;
            Game.scrollIndex = 0;
            Game.scrollMax = Game.creditRanges.length - 1;
            Game.menuLayout.setFlag(1, 1, true);
            Game.menuLayout.setFlag(0, 0, true);
            Game.textDirty = true;
            Game.credits = "";
            Game.resetMusic();
            return;
        case 15:
            Game.enterHelp();
            return;
        case 16:
            Game.stepCounter = 0;
            Game.menuScroll = 0;
            Game.leftSoftKey = -1;
            Game.rightSoftKey = -1;
            return;
        case 17:
            Game.selectedCar = 0;
            Game.redraw = true;
            Game.leftSoftKey = 37;
            Game.rightSoftKey = 4;
            Game.playSound(0, 1);
            Game.menuLayout.setFlag(1, 1, true);
            Game.menuLayout.setFlag(0, 0, true);
            return;
        case 18:
            Game.setupRow = 0;
            Game.setupChoice = 0;
            Game.freeTrack = 0;
            Game.freeRaceType = 0;
            Game.freeClass = 0;
            Game.redraw = true;
            Game.leftSoftKey = -1;
            Game.rightSoftKey = 4;
            Game.menuLayout.setFlag(1, 1, true);
            Game.menuLayout.setFlag(0, 0, true);
            return;
        case 19:
            Game.enterNewCareerPrompt();
            return;
        case 30:
            Game.leftSoftKey = -1;
            Game.rightSoftKey = -1;
            Game.frameTime = 0L;
            Game.stepCounter = 0;
            Game.menuScroll = 0;
            Game.setKeyMode(0);
            Game.titleText = getText(88 + MathUtil.random(9));
            Game.hudFlags |= 0xff;
            Game.redraw = false;
            return;
        case 31:
            // Race start: clears bonuses, target and win flag, resets the player and camera,
            // builds the first projection and sets up the track. Sub-state 0 plays the intro
            // dialog; with no dialog, or in a free race, it goes straight to sub-state 1 with no
            // soft keys.
            Game.leftSoftKey = 68;
            Game.rightSoftKey = -1;
            Game.frameTime = 0L;
            Game.target = null;
            Game.bonusA = 0;
            Game.bonusB = 0;
            Game.bonusC = 0;
            Game.roundTotal = Game.bonusB + Game.bonusA;
            Game.penaltyTotal = 0;
            Game.hudTime = 0L;
            Game.raceStep = 0;
            Game.won = false;
            Game.player.reset();
            Game.camera.follow(Game.player);
            Game.camera.update();
            resetProjection();
            setCameraFromTrack(0, Game.camera.segment, Game.camera.curve, -Game.camera.x, -Game.camera.z, -Game.camera.y, 0, Game.camera);
            GameLoop.updateCars();
            Game.camera.travelled = 0;
            Game.camera.roll = 0;
            Game.setupTrack();
            setNextState(0);
            setControlMode();
            if (Game.dialogId == -1 || Game.freeRace) {
                Game.leftSoftKey = -1;
                Game.rightSoftKey = -1;
                setNextState(1);
            }
            updatePositions();
            if (Game.rivals != null) {
                Game.updateRivals();
            }
            Game.redraw = true;
            Game.hudFlags |= 0xff;
            Game.pausedFlag = false;
            return;
        case 32: {
            // Race go: the start distance is taken from the camera's travelled counter and the lap
            // counters are zeroed.
            Game.startDistance = Game.camera.travelled;
            Game.leftSoftKey = -2;
            Game.rightSoftKey = -1;
            Game.frameTime = 0L;
            Game.lapsTotal = 0;
            Game.lapsDone = 0;
            Game.camera.follow(Game.player);
            Game.resetMusic();
            Game.playSound(1, 0);
            Game.tickCount = 0;
            // Tip 0 is shown once per save: it is marked as shown here and its start time noted.
            if (Game.tipsOn && !Game.tipsShown[0]) {
                Game.messageIndex = 0;
                Game.tipsShown[Game.messageIndex] = true;
                Game.tipTime = System.currentTimeMillis();
            }
            return;
        }
        case 33:
            enterResults();
            return;
        case 34:
            Game.redraw = true;
            Game.selection = 0;
            Game.leftSoftKey = 68;
            Game.rightSoftKey = -1;
            return;
        case 36:
            Game.leftSoftKey = -1;
            Game.rightSoftKey = -1;
            Dialog.show(getText(385), 0);
            return;
        case 37:
            Game.leftSoftKey = -1;
            Game.rightSoftKey = -1;
            Dialog.showOnce(getText(385), 0);
            break;
        case 38:
            Game.enterMoreGames();
            return;
        case 100:
            Game.enterWelcome();
            return;
        default:
            break;
        }
    }

    /**
     * Changes the current screen's sub-state, stamps Game.lastFrameTime with the current frameTime
     * and requests a redraw; entering sub-state 1 of screen 31 plays sound 3.
     */
    static void setNextState(int mode) {
        Game.redraw = true;
        Game.subState = mode;
        Game.lastFrameTime = Game.frameTime;
        if (Game.subState == 1 && Game.screenId == 31) {
            Game.playSound(3, 1);
        }
    }

    /**
     * Forward segment distance on a looped track: with 100 segments, from 95 to 5 is 100 + (5 −
     * 95) = 10.
     */
    public static int trackDistance(int track, int from, int to) {
        if (to >= from) {
            return to - from;
        }
        return Game.segLen[track] + (to - from);
    }

    /**
     * Marks the projection as stale (projTrack[0] = −1) and puts roadMinY at the screen bottom,
     * 160.
     */
    public static void resetProjection() {
        Game.projTrack[0] = -1;
        Game.roadMinY = 160;
    }

    /**
     * Poses the actor's sheet for frame: side 0 uses carSheet2 and every other side uses
     * rivalSheet.
     */
    public static void drawActor(Actor actor, int frame) {
        if (actor.side == 0) {
            Game.carSheet2.setPose(Actor.DIRS, actor.frameIdx, frame, 0, 0, 0);
            return;
        }
        Game.rivalSheet.setPose(Actor.DIRS, actor.frameIdx, frame, 0, 0, 0);
    }

    /**
     * Looks up race parameter i for the current event from levelParams[cup][slot], with parameter
     * 4 capped at 5. Free races return fixed values for indices 3 to 13. These are the race type;
     * for parameter 4, 5, or 3 in race type 2; 3 for parameter 5; cupBase[0] for 6; −1 for 7 to 9;
     * 0 for 10; and 500, 800 and 1000 for 11 to 13. Other indices still come from levelParams.
     */
    public static int getGameParam(int i) {
        if (Game.freeRace) {
            switch (i) {
            case 3:
                return Game.raceType;
            case 4:
                if (Game.raceType == 2) {
                    return getGameParam(5);
                }
                return 5;
            case 5:
                return 3;
            case 6:
                return Game.cupBase[0];
            case 7:
            case 8:
            case 9:
                return -1;
            case 10:
                return 0;
            case 11:
                return 500;
            case 12:
                return 800;
            case 13:
                return 1000;
            default:
                break;
            }
        }
        if (i == 4 && Game.levelParams[Game.cup][Game.slot][i] > 5) {
            return 5;
        }
        return Game.levelParams[Game.cup][Game.slot][i];
    }

    public static void setControlMode() {
        Game.leftSoftKey = 37;
        Game.rightSoftKey = 38;
    }

    /**
     * Closes any dialog: dialogId −1 is the value the other methods test for when no dialog is
     * open.
     */
    public static void endDialog() {
        Game.scrollPos = 0;
        Game.dialogId = -1;
    }

    /**
     * Draws one attached part of actor at its projected screen position, skipping empty parts
     * (value 0); the actor's sheet is first posed with the part's frame.
     */
    public static void drawActorPart(Actor actor, DataBlock part) {
        if (part.value == 0) {
            return;
        }
        drawActor(actor, part.frame);
        part.draw(actor.project(Actor.DIRS[0], actor.x), actor.project(Actor.DIRS[1], actor.y) + actor.yOffset, 0, actor.row, actor.offsetX, actor.progress);
    }

    public static boolean hasTarget() {
        if (Game.target != null) {
            return true;
        }
        return false;
    }

    /**
     * Compacts the effect pool. Effects flagged restart go back to startRow, not done and tick 0.
     * Effects still done are removed by shifting later ones left and lowering effectCount. Empty
     * slots from effectCount to 24 then receive a new Effect.
     */
    static void updateEffects() {
        int i = 0;
        while (i < Game.effectCount) {
            Effect effect;
            if ((effect = Game.effects[i]).restart) {
                effect.done = false;
                effect.row = effect.startRow;
                effect.tick = 0;
            }
            // Not advancing i after a removal re-checks the entry that moved into this slot.
            if (Game.effects[i].done) {
                Game.effects[i] = null;
                for (int k = i + 1; k < Game.effectCount; k++) {
                    Game.effects[k - 1] = Game.effects[k];
                }
                Game.effectCount--;
                continue;
            }
            i++;
        }
        for (int j = Game.effectCount; j < 25; j++) {
            if (Game.effects[j] == null) {
                Game.effects[j] = new Effect();
            }
        }
    }

    /**
     * Attaches effects firstEffect to lastEffect − 1 to an on-screen actor; off-screen actors get
     * none.
     */
    private static void attachEffects(Actor actor) {
        if (!actor.onScreen) {
            return;
        }
        for (int i = Game.firstEffect; i < Game.lastEffect; i++) {
            Game.effects[i].attach(actor, 0, false);
        }
    }

    /**
     * Counts rows from the first projected segment to segment, wrapping around the track: with 100
     * segments and the view starting at 98, segment 1 gives 3. Anything 6 or more rows ahead lies
     * outside the projection and gives −1.
     */
    static int visibleRowOffset(int track, int segment) {
        int offset;
        if ((offset = segment - Game.trackSeg[0][0]) < 0) {
            offset += Game.segLen[0];
        }
        if (offset >= 6) {
            return -1;
        }
        return offset;
    }

    /**
     * Stops music, clears stream state and drops the background image between tracks.
     */
    static void releaseTrack() {
        Game.resetMusic();
        Game.clearStreamState();
        Game.backgroundImage = null;
    }

    static void releaseMenuAssets() {
        Game.carPanel = null;
        Game.carStats = null;
    }

    /**
     * Returns string i from textData. It starts at the previous entry's end offset (0 for i = 0)
     * and stops one byte before its own end offset, leaving out one separator byte per string.
     * Offsets are read as unsigned 16-bit values, and the bytes are decoded with the platform's
     * default character encoding.
     */
    static String getText(int i) {
        if (i == 0) {
            int start = i == 0 ? 0 : Game.textOffsets[i - 1] & 0xffff;
            int length = (Game.textOffsets[i] & 0xffff) - start - 1;
            return new String(Game.textData, start, length);
        }
        return new String(Game.textData, Game.textOffsets[i - 1] & 0xffff, (Game.textOffsets[i] & 0xffff) - (Game.textOffsets[i - 1] & 0xffff) - 1);
    }

    /**
     * Steps the selection by step with wrap-around, skipping items flagged 0x40000000; after one
     * try per item it stops, even on a skipped item. Example: in a 4-item menu at selection 3,
     * step 1 wraps to 0.
     */
    static void moveSelection(int step) {
        Game.redraw = true;
        int tries = 0;
        do {
            if ((Game.selection += step) < 0) {
                Game.selection = Game.menuItems.length - 1;
            } else if (Game.selection >= Game.menuItems.length) {
                Game.selection = 0;
            }
            if ((Game.menuItems[Game.selection][2] & 0x40000000) == 0) {
                return;
            }
            tries++;
        } while (tries < Game.menuItems.length);
    }

    /**
     * An item can be chosen only when neither 0x40000000 (skipped) nor 0x80000000 (set by
     * setupScreenState for locked entries) is set; −1 means no selection.
     */
    static boolean isSelectable(int i) {
        if (i < 0) {
            return false;
        }
        if ((Game.menuItems[i][2] & 0xc0000000) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Acts on menu screens 6, 11, 13 and 20 only: left key 3 when the selection can be chosen,
     * right key 4 when there is a screen to go back to.
     */
    static void updateSoftKeys() {
        if (Game.screenId == 6 || Game.screenId == 20 || Game.screenId == 13 || Game.screenId == 11) {
            if (isSelectable(Game.selection)) {
                Game.leftSoftKey = 3;
            } else {
                Game.leftSoftKey = -1;
            }
            if (Game.backScreen != -1) {
                Game.rightSoftKey = 4;
                return;
            }
            Game.rightSoftKey = -1;
        }
    }

    /**
     * Loads a sprite from chunk index of the open pack and caches every frame group.
     */
    static Sprite loadSpriteSheet(int index, boolean flag, int palette, int flags) {
        Sprite sprite = new Sprite();
        sprite.load(readResourceChunk(index, false), 0);
        for (int i = 0; i < sprite.groupCount; i++) {
            sprite.cacheFrame(i, 0, -1, -1);
        }
        return sprite;
    }

    /**
     * Mixes two RGB colours channel by channel, with alpha 0–256 as the weight of from, and
     * returns an opaque ARGB value. Alpha 0 or less returns to unchanged, including its alpha
     * byte, and 256 or more returns from.
     */
    static final int blendColor(int from, int to, int alpha) {
        int mask = 0xff << 16;
        int result = 0xff << 24;
        if (alpha <= 0) {
            return to;
        }
        if (alpha >= 256) {
            return from;
        }
        // mask walks the red, green and blue bytes: from 0xff0000, to 0x0000ff and alpha 128 give
        // 0xff7f007f.
        for (; mask > 0; mask >>= 8) {
            result |= (((from & mask) * alpha + (to & mask) * (256 - alpha)) >> 8) & mask;
        }
        return result;
    }

    /**
     * Centre x of a lane in road coordinates, with the road centred on 0: lane width 200 and half
     * width 400 put lane 0 at −300 and lane 3 at 300.
     */
    static int toScreenX(int lane) {
        return Game.laneWidth * lane - Game.roadHalfWidth + (Game.laneWidth >> 1);
    }

    /**
     * Inverse of toScreenX, clamped to 0..laneCount − 1: with the same sizes, x −300 gives lane 0
     * and x 250 gives lane 3.
     */
    static int toTrackIndex(int x) {
        int lane = (x + Game.roadHalfWidth) / Game.laneWidth;
        if (lane < 0) {
            lane = 0;
        } else if (lane > Game.laneCount - 1) {
            lane = Game.laneCount - 1;
        }
        return lane;
    }

    static void fillColorRect(Graphics g, int color, int x, int y, int width, int height) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /**
     * Places an actor in camera space from the projected strip table. worldZ is the depth at the
     * start of its row (segY) plus its progress, and worldX is the row's x plus its lateral
     * offset. Actors 6 or more rows ahead get 0, 0.
     */
    static void updateActorTrack(Actor actor) {
        int offset = actor.row - Game.trackSeg[0][0];
        if (offset < 0) {
            offset += Game.segLen[0];
        }
        if (offset >= 6) {
            actor.worldX = 0;
            actor.worldZ = 0;
        } else if (offset >= Game.segRes[0]) {
            actor.worldZ = Game.segY[0][offset << 2] + actor.progress;
            actor.worldX = Game.segX[0][offset << 2] + actor.offsetX;
        } else {
            actor.worldZ = Game.segY[0][offset << 2] + actor.progress;
            // Inside the projected rows, x also drifts toward the next row's start by progress out
            // of 1024: progress 512 and a next-row x 40 greater add 20.
            int drift = (actor.progress * (Game.segX[0][(offset + 1) << 2] - Game.segX[0][offset << 2])) / 1024;
            actor.worldX = Game.segX[0][offset << 2] + actor.offsetX + drift;
        }
    }

    /**
     * Projects a point distance units along projected row segment, offset by x sideways and y up,
     * and writes screen x, screen y and a 12-bit size factor to Game.camPos. Rows outside 0..5
     * leave camPos unchanged.
     */
    public static void projectPoint(int x, int distance, int y, int reserved, int segment) {
        if (segment < 6 && segment >= 0) {
            int depth;
            // A depth at or behind the camera parks the point at (128, 160) with size 1.
            if ((depth = (Game.segScale[0][segment] * distance >> 12) + Game.segY[0][segment << 2]) <= 0) {
                Game.camPos[0] = 128;
                Game.camPos[1] = 160;
                Game.camPos[2] = 1;
                return;
            }
            int px = (Game.segDx[0][segment] * distance >> 12) + x + Game.segX[0][segment << 2];
            int py = (Game.segDy[0][segment] * distance >> 12) + Game.segZ[0][segment << 2] + y;
            Game.camPos[0] = 64 + px * Game.camera.focal / depth;
            Game.camPos[1] = Game.camera.horizonY - py * Game.camera.focal / depth;
            // Size factor 2·focal/depth in 12-bit fixed point.
            Game.camPos[2] = (Game.camera.focal << 1 << 12) / depth;
            return;
        }
    }

    /**
     * True when segment lies from the first projected segment up to, but not including, the last
     * projected row's segment, across the wrap. First 97 and last 2 accept 97, 98, 99, 0 and 1.
     */
    public static boolean isSegmentInView(int segment) {
        int first = Game.trackSeg[0][0];
        int last = Game.trackSeg[0][Game.segRes[0] - 1];
        if (segment >= first && segment < last || (first > last && (segment >= first || segment < last))) {
            return true;
        }
        return false;
    }

    /**
     * One component of a rotation about the x axis in 12-bit fixed point: axis 0 returns x
     * unchanged, 1 the new y and 2 the new z.
     */
    private static int rotateAboutX(int x, int y, int z, int angle, int axis) {
        switch (axis) {
        case 0:
            return x;
        case 1:
            return (MathUtil.cos(angle) * y >> 12) - (MathUtil.sin(angle) * z >> 12);
        case 2:
            return (MathUtil.sin(angle) * y >> 12) + (MathUtil.cos(angle) * z >> 12);
        default:
            return 0;
        }
    }

    /**
     * Fills a rectangle, then outlines it in orange; MIDP drawRect covers one pixel more in each
     * direction than fillRect.
     */
    static void drawFramedRect(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
        g.setColor(0xe86400);
        g.drawRect(x, y, width, height);
    }

    /**
     * Opens pack s from the application's resources and reads its header: a 2-byte little-endian
     * offset count and that many 4-byte little-endian offsets. With cacheAll, chunks 0 to count −
     * 2 are read into resourceCache and the stream is closed; otherwise it stays open for
     * readResourceChunk. Returns false on any exception, such as a missing resource.
     */
    static boolean loadDataFile(String s, boolean cacheAll) {
        // Any previously opened pack is released first.
        closeDataStream();
        try {
            Game.syncStore();
            Game.resourceStream = "a".getClass().getResourceAsStream(s);
            Game.syncStore();
            Game.resourcePos = 0;
            Game.resourceCount = Game.resourceStream.read() & 255;
            Game.resourceCount += (Game.resourceStream.read() & 255) << 8;
            Game.resourcePos += 2;
            Game.resourceOffsets = new int[Game.resourceCount];
            for (int i = 0; i < Game.resourceCount; i++) {
                Game.resourceOffsets[i] = Game.resourceStream.read() & 255;
                Game.resourceOffsets[i] += (Game.resourceStream.read() & 255) << 8;
                Game.resourceOffsets[i] += (Game.resourceStream.read() & 255) << 16;
                Game.resourceOffsets[i] += (Game.resourceStream.read() & 255) << 24;
                Game.resourcePos += 4;
            }

            if (cacheAll) {
                Game.resourceCache = new byte[Game.resourceCount][];
                // Caching reads the chunks back to back, so it relies on the offsets being
                // ascending and the first chunk starting right after the table.
                for (int j = 0; j < Game.resourceCount - 1; j++) {
                    int size = Game.resourceOffsets[j + 1] - Game.resourceOffsets[j];
                    if (size > 0) {
                        Game.resourceCache[j] = new byte[size];
                        Game.resourceStream.read(Game.resourceCache[j]);
                    }
                }

                Game.resourceStream.close();
                Game.resourceStream = null;
            }
            Game.syncStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Forgets the current pack, its offsets and any cached chunks, and zeroes the count and
     * position.
     */
    static void closeDataStream() {
        Game.resourceStream = null;
        Game.resourceOffsets = null;
        if (Game.resourceCache != null) {
            for (int i = 0; i < Game.resourceCount; i++) {
                Game.resourceCache[i] = null;
            }

            Game.resourceCache = null;
        }
        Game.resourceCount = 0;
        Game.resourcePos = 0;
        Game.syncStore();
    }

    /**
     * Starts reading buffer from byte 0 with the readByte, readShort and readInt cursor.
     */
    static void setStreamBuffer(byte[] buffer) {
        Game.streamBuffer = buffer;
        Game.streamPos = 0;
    }

    static void clearStreamBuffer() {
        Game.streamBuffer = null;
        Game.streamPos = 0;
    }

    static void skipStreamBytes(int count) {
        Game.streamPos += count;
    }

    /**
     * Little-endian: bytes 0x10, 0x27, 0, 0 give 10000.
     */
    static int readInt() {
        return (Game.streamBuffer[Game.streamPos++] & 255) + ((Game.streamBuffer[Game.streamPos++] & 255) << 8)
                + ((Game.streamBuffer[Game.streamPos++] & 255) << 16) + ((Game.streamBuffer[Game.streamPos++] & 255) << 24);
    }

    /**
     * Little-endian unsigned 16 bits, 0 to 65535.
     */
    static int readShort() {
        return (Game.streamBuffer[Game.streamPos++] & 255) + ((Game.streamBuffer[Game.streamPos++] & 255) << 8);
    }

    static int readByte() {
        return Game.streamBuffer[Game.streamPos++] & 255;
    }

    /**
     * An int length followed by that many little-endian ints; readByteArray does the same with
     * single bytes.
     */
    static int[] readIntArray() {
        int[] values = new int[readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = readInt();
        }

        return values;
    }

    static byte[] readByteArray() {
        byte[] values = new byte[readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = (byte) readByte();
        }

        return values;
    }

    /**
     * Entry for screen 10: marks a career as started and leaves free-race mode. With
     * Game.advancePending it goes to sub-state 0 with soft key 68. Otherwise it starts
     * Game.nextDialog in sub-state 1 at event 0, or, when there is no such dialog, moves on to
     * sub-state 2 with soft keys 3 and 4.
     */
    static void resetGameMode() {
        if (Game.soundPlayer != null) {
            Game.soundPlayer.play(0);
        }
        Game.careerStarted = true;
        Game.redraw = true;
        Game.freeRace = false;
        if (Game.advancePending) {
            Game.setKeyMode(0);
            setNextState(0);
            Game.leftSoftKey = 68;
            Game.rightSoftKey = -1;
        } else {
            setControlMode();
            Game.startDialog(Game.nextDialog);
            Game.selection = 0;
            Game.slot = 0;
            Game.subState = 1;
            if (Game.dialogId == -1) {
                Game.leftSoftKey = 3;
                Game.rightSoftKey = 4;
                setNextState(2);
            }
            // The locked-event text in drawScreen starts again from x 128.
            Game.cursorX = 128;
        }
        Game.menuLayout.setFlag(1, 1, true);
        Game.menuLayout.setFlag(0, 0, true);
    }

    /**
     * Sets progress defaults before a load: tips on, no career, cup 0, both scores 0, level block
     * A at 1, no tip shown, and only level 0 open through setLevel(i, i == 0).
     */
    static void resetSaveData() {
        Game.introSeen = false;
        Game.hintsSeen = false;
        Game.tipsOn = true;
        Game.careerStarted = false;
        Game.cup = 0;
        Game.totalScore = 0;
        Game.score = 0;
        Game.levelA.reset((byte) 1);
        for (int i = 0; i < 5; i++) {
            Game.setLevel(i, i == 0);
        }

        for (int j = 0; j < 12; j++) {
            Game.tipsShown[j] = false;
        }
    }

    /**
     * Picks a slot 0..4 at random, retrying up to 10 times for one no other rival holds; the last
     * pick is returned even if it is still taken.
     */
    static int chooseSlot(Actor actor, int lane, int segment) {
        int slot = 0;
        boolean free = false;
        for (int attempt = 0; !free && attempt < 10; attempt++) {
            slot = MathUtil.randomRange(0, 4);
            free = true;
            for (int j = 0; j < Game.rivals.length; j++) {
                if (!actor.canTarget || actor == Game.rivals[j]) {
                    continue;
                }
                if (Game.rivals[j] == null) {
                    break;
                }
                if (Game.rivals[j].slot == slot) {
                    free = false;
                    break;
                }
            }
        }

        return slot;
    }

    /**
     * Draws the animation frame matching value out of max and returns true once value has reached
     * max. The frame is value · frames / max, capped at frames − 1: with 5 frames, 30 of 100 draws
     * frame 1, and 100 of 100 draws frame 4 and returns true. max must not be zero.
     */
    static boolean drawPartialBar(Graphics g, int bar, int scale, int x, int y, int transform, int value, int max) {
        boolean full = false;
        int frames = Game.animFrameCounts[bar];
        int frame = (value * frames) / max;
        if (frame > frames - 1) {
            frame = frames - 1;
            full = true;
        }
        drawSpriteFrame(g, Game.animFirstFrames[bar] + frame, scale, x, y, transform);
        return full;
    }

    /**
     * One component of a rotation about the z axis in 12-bit fixed point: axis 0 returns the new
     * x, 1 the new y and 2 z unchanged.
     */
    private static int rotateAboutZ(int x, int y, int z, int angle, int axis) {
        switch (axis) {
        case 0:
            return (MathUtil.cos(angle) * x >> 12) - (MathUtil.sin(angle) * y >> 12);
        case 1:
            return (MathUtil.sin(angle) * x >> 12) + (MathUtil.cos(angle) * y >> 12);
        case 2:
            return z;
        }
        return 0;
    }

}
