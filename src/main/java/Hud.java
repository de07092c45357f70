import javax.microedition.lcdui.Graphics;

// What the race shows beside GameLoop.render's own panels: the start lights of the countdown
// (Game.raceSprites), a lap message in the box of the HUD's sprite, the pictures of the pickups on the
// road, the shots, the player's weapon and short messages. The HUD's sprite and the pictures are the parts
// of /pngs (chunks 3-7).
public class Hud {
    static Sprite sprite;
    static int shownLap;
    static long lapTime;
    // the text of the message shown, for messageFrames more frames
    static int message, messageFrames;

    // Part 0 is the HUD's sprite. Part k > 0 is pickup picture k - 1: u8 width, an int array of ARGB
    // colours and a byte array of their indices, row by row; it is scaled in 8 sizes into frame slot 129 + k.
    void loadPart(int part) {
        if (part == 0) {
            sprite = GameCore.loadSpriteSheet(3, false, 0, 0);
            return;
        }
        byte[] data = GameCore.readResourceChunk(3 + part, false);
        // A missing chunk leaves the picture unloaded.
        if (data != null) {
            GameCore.setStreamBuffer(data);
            int w = GameCore.readByte();
            int[] colours = GameCore.readIntArray();
            byte[] pixels = GameCore.readByteArray();
            int[] argb = new int[pixels.length];
            for (int i = 0; i < argb.length; i++) {
                argb[i] = colours[pixels[i]];
            }
            // Height is the pixel count over the width: width 16 and 256 pixels give 16 rows. Part
            // 1 goes to slot 130, drawn from its bottom middle.
            GameCore.buildSpriteFrames(129 + part, argb, 8, -w / 2, -argb.length / w, w, argb.length / w);
            // The picture for part - 1 gets a single frame, at the slot just built.
            Game.animFrameCounts[part - 1] = 1;
            Game.animFirstFrames[part - 1] = (short) (129 + part);
        }
    }

    // A new lap redraws the lap panel and is announced for two seconds; a lock taken or lost redraws the
    // top panels (the lock icon); messages and the transition run out.
    void update() {
        if (Game.player.lap != shownLap) {
            shownLap = Game.player.lap;
            // The lap message runs until two seconds past this frame, and bit 2 asks for the lap
            // panel.
            lapTime = Game.frameTime + 2000;
            Game.hudFlags |= 2;
        }
        if (Game.lockOnShown != (Game.target != null)) {
            Game.lockOnShown = !Game.lockOnShown;
            // Sets bits 1 and 2 together.
            Game.hudFlags |= 3;
        }
        if (messageFrames > 0) {
            messageFrames--;
        }
        if (Game.transitionActive && --Game.transitionTimer <= 0) {
            Game.transitionActive = false;
        }
    }

    static void release() {
        sprite = null;
        shownLap = messageFrames = 0;
    }

    // Kinds 1-3: the item the player took (texts 304-306); 5: a car wrecked (transition kind 0) or out of
    // the race (1): texts 307-310, the player's first.
    static void notify(int kind, Actor actor) {
        // Kind 5 for a rival out of the race gives 307 + 2 + 1 = 310; kind 2 gives 305.
        message = kind == 5 ? 307 + Game.transitionKind * 2 + (actor.side == 0 ? 0 : 1) : 303 + kind;
        // About 1.5 s at the 50 ms frame.
        messageFrames = 30;
    }

    // The shadow under the player's car
    static void drawShadow(Graphics g) {
        Game.carSheet.drawFrame(0, Game.player.x, Game.player.y, 0);
    }

    // The player's current weapon and its shots, at the top left of the road
    static void drawWeapon(Graphics g) {
        DataBlock weapon = Game.player.weapon;
        if (weapon.count > 0) {
            Game.drawText(g, GameCore.getText(303 + weapon.value) + " " + weapon.count, 3, 26, 6);
        }
    }

    static void drawShots(Graphics g) {
        for (int i = 0; i < Game.actors.length; i++) {
            Game.actors[i].leftWeapon.paint(g);
            Game.actors[i].rightWeapon.paint(g);
        }
    }

    // One red light a second through the countdown, green for the first second of the race.
    static void drawMessages(Graphics g) {
        long t = Game.frameTime - Game.lastFrameTime;
        if (Game.screenId == 31 && Game.subState == 1) {
            // Frame 0 until 1167 ms, frame 1 until 2333, then frame 2.
            Game.raceSprites.drawFrame(t < 1167 ? 0 : t < 2333 ? 1 : 2, 64, 40, 0);
        } else if (Game.screenId == 32 && Game.frameTime < 1000) {
            Game.raceSprites.drawFrame(3, 64, 40, 0);
        } else if (Game.frameTime < lapTime && Game.player.lap < GameCore.getGameParam(5)) {
            sprite.drawFrame(0, 64, 50, 0);
            Game.drawText(g, GameCore.getText(289) + " " + (Game.player.lap + 1) + "/" + GameCore.getGameParam(5), 64, 50, 3);
        }
        if (messageFrames > 0) {
            Game.drawText(g, message, 64, 70, 3);
        }
    }
}
