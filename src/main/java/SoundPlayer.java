public final class SoundPlayer {
    void play(int id) {
    }
}
