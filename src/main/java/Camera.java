public class Camera {
    int yaw, segment, heightOffset, focal, horizonY, x, y, z, curve, travelled, roll;
    void follow(Actor a) {}
    void update() {}
}
