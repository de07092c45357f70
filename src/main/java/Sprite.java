public class Sprite {
    static int[] frameBuf;
    static int scrollLimit;
    int groupCount;
    int[] frames;
    void load(byte[] data, int offset) {}
    void cacheFrame(int a, int b, int c, int d) {}
    void prepareFrames(int a, int b, int c, int d) {}
    void finishCache() {}
    void init() {}
    void cacheFrame(int f) {}
    int getFrameX(int f, int m) { return 0; }
    int getFrameY(int f, int m) { return 0; }
    int anchorX(int f, int m) { return 0; }
    int anchorY(int f, int m) { return 0; }
    void drawFrame(int f, int x, int y, int flags) {}
    void paintFrame(javax.microedition.lcdui.Graphics g, int s, int x, int y, int flags) {}
    void setPalette(int p) {}
    void selectGroup(int p) {}
    void setFlag(int a, int b, boolean c) {}
    void tick(int a) {}
    int frameWidth(int f) { return 1; }
    int frameHeight(int f, int m) { return 1; }
    void setWidths(short[] w) {}
    short[] wrapText(String s, int w) { return new short[] { 1, (short) s.length() }; }
    void drawText(String s, short[] l, int x, int y, int first, int max, int anchor) {}
    void drawWrapped(String s, short[] l, int x, int y, int first, int max, int anchor) {}
    void setText(String s) {}
    void setPose(int[] out, int frame, int module, int a, int b, int c) {}
}
