import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// What the race shows beside GameLoop.render's own panels: the start lights of the countdown
// (Game.raceSprites frames 0-3), a lap message and the pickup pictures (the parts of /pngs).
public class Hud {
    static int shownLap;
    static long lapTime;

    // Part k is /pngs chunk 3 + k, if there: the picture of pickup k, in frame slot 130 + k.
    void loadPart(int part) {
        byte[] png = GameCore.readResourceChunk(3 + part, false);
        if (png != null) {
            scaleImage(130 + part, Image.createImage(png, 0, png.length));
            Game.paletteBytes[part] = 1;
            Game.paletteShorts[part] = (short) (130 + part);
        }
    }

    // An image in 8 sizes in a frame slot of GameCore.drawSpriteFrame, standing on its bottom middle
    static void scaleImage(int slot, Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        GameCore.buildSpriteFrames(slot, pixels, 8, -w / 2, -h, w, h);
    }

    // A new lap redraws the lap panel and is announced for two seconds.
    void update() {
        if (Game.player.lap != shownLap) {
            shownLap = Game.player.lap;
            lapTime = Game.frameTime + 2000;
            Game.hudFlags |= 2;
        }
    }

    static void release() {
        shownLap = 0;
    }

    static void notify(int kind, Actor actor) {
    }

    static void drawBackground(Graphics g) {
    }

    static void drawOverlay(Graphics g) {
    }

    static void drawEffects(Graphics g) {
    }

    // One red light a second through the countdown, green for the first second of the race.
    static void drawMessages(Graphics g) {
        long t = Game.frameTime - Game.lastFrameTime;
        if (Game.screenId == 31 && Game.subState == 1) {
            Game.raceSprites.drawFrame(t < 1167 ? 0 : t < 2333 ? 1 : 2, 64, 40, 0);
        } else if (Game.screenId == 32 && Game.frameTime < 1000) {
            Game.raceSprites.drawFrame(3, 64, 40, 0);
        } else if (Game.frameTime < lapTime && Game.player.lap < GameCore.getGameParam(5)) {
            Game.drawText(g, GameCore.getText(289) + " " + (Game.player.lap + 1) + "/" + GameCore.getGameParam(5), 64, 50, 3);
        }
    }
}
