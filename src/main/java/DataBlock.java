public class DataBlock {
    static byte[][] PROPS = new byte[8][12];
    byte value;
    int count, posX, posY, frame, blinkTimer;
    void reset(byte type) { value = type; }
    void activate(boolean b) {}
    int speed() { return 4; }
    void draw(int x, int y, int a, int row, int offsetX, int progress) {}
}
