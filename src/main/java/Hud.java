import javax.microedition.lcdui.Graphics;

public class Hud {
    void update() {}
    void loadPart(int part) {}
    static void release() {}
    static void notify(int kind, Actor actor) {}
    static void drawBackground(Graphics g) {}
    static void drawOverlay(Graphics g) {}
    static void drawEffects(Graphics g) {}
    static void drawMessages(Graphics g) {}
}
