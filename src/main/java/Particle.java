/**
 * One point of a Tile effect group: position, velocity, acceleration, direction code, remaining
 * life in ticks, age, frame variant and draw transform.
 */
public final class Particle {
    int x;
    int y;
    int vx;
    int vy;
    int ax;
    int ay;
    int dir;
    int life;
    int age;
    int variant;
    int flip;
}
