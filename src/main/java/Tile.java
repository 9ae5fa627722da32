/*
 * Builds short-lived particle effects. The constructor fills an array of Particle objects whose
 * layout, speed and lifetime depend on kind and, when an owner Sprite is given, on that sprite's
 * type. Each update call steps every live particle: it lowers the particle's life, moves it by its
 * own rule and, while the tile is armed, tests it against enemies or the player to deal damage or
 * heal. paint then draws the live particles offset by the camera (cx, cy). The finished flag links
 * the two: update sets it once no particle has life left, and after that both methods do nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tile {
    /**
     * Owner sprite. Null selects the world-less branch in every switch; otherwise its type picks
     * the behaviour, and its facing sets the direction of single-particle effects.
     */
    Sprite    world;
    int       kind;
    Image     image;
    /**
     * One entry per particle. An entry that is null or has life <= 0 is skipped by both update and
     * paint.
     */
    Particle[] particles;
    boolean   spawned;
    /**
     * Becomes true inside update only once every particle is null or has life <= 0. After that,
     * update and paint return at once, so the effect never restarts.
     */
    boolean   finished;
    /**
     * Gates hit detection in update. spawn sets it per type, and falling kind-1 particles of types
     * 5 and 14 switch it on when they land.
     */
    boolean   armed;
    /**
     * Width and height are both the draw size and each particle's collision box. The world-less
     * kind 0 also uses width as the off-screen margin for its start position and lifetime.
     */
    int       width;
    int       height;

    static {
        byte[] df  = {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16};
        int[]  cos = {1000,966,866,707,500,256,0,-256,-500,-707,-866,-966,
                       -1000,-966,-866,-707,-500,-256,0,256,500,707,866,966};
        int[]  sin = {0,256,500,707,866,966,1000,966,866,707,500,256,
                       0,-256,-500,-707,-866,-966,-1000,-966,-866,-707,-500,-256};
    }

    /**
     * Every field spawn and createParticle read (world, kind, width, height) must be assigned
     * before spawn runs.
     */
    public Tile(Sprite owner, int kind, Image img, int x, int y, int w, int h) {
        this.world   = owner;
        this.kind    = kind;
        this.image   = img;
        this.finished = false;
        this.width   = w;
        this.height  = h;
        spawn(x, y);
    }

    /**
     * Chooses the particle count and start positions. Each particle is built by createParticle,
     * which reads the same kind and world to set its speed and life.
     */
    private void spawn(int x, int y) {
        if (world == null) {
            spawned = true;
            armed   = false;
            switch (kind) {
                case 0: {
                    // Gives 1, 3 or 5 particles: the random remainder 0..2 is doubled and
                    // incremented, so a remainder of 2 gives 5.
                    int n   = Math.abs(GameCanvas.random.nextInt()) % 3 * 2 + 1;
                    particles = new Particle[n];
                    int dir = 2;
                    // The default dir 2 moves left, so the group starts one screen width to the
                    // right of x.
                    int px  = x + GameCanvas.screenWidth;
                    // The vertical start lies 10 to panelHeight-51 below y. panelHeight must be
                    // above 60, because a zero divisor throws ArithmeticException.
                    int py  = y + Math.abs(GameCanvas.random.nextInt()) % (GameCanvas.panelHeight - 60) + 10;
                    // The low three bits fall below 3 in 3 cases out of 8. The group then moves
                    // right (dir 4) and starts just off the left side, at x - width.
                    if ((Math.abs(GameCanvas.random.nextInt()) & 7) < 3) { dir = 4; px = x - width; }
                    if (n == 1) {
                        particles[0] = createParticle(dir, px, py);
                        // flip is the transform handed to drawImageAt in paint: 0 for dir 2 and 2
                        // for dir 4.
                        particles[0].flip = 0;
                        if (dir == 4) particles[0].flip = 2;
                    } else if (n == 3) {
                        // The offsets trail the leader: they are added to x when moving left and
                        // subtracted when moving right, so followers stay behind. The leader (i ==
                        // 0) gets the opposite flip to the others.
                        int[] dx = {0,44,67}, dy = {0,9,3};
                        for (int i = 0; i < n; i++) {
                            if (dir == 2) { particles[i] = createParticle(dir, px+dx[i], py+dy[i]); particles[i].flip = 0; if (i==0) particles[i].flip=2; }
                            else          { particles[i] = createParticle(dir, px-dx[i], py+dy[i]); particles[i].flip = 2; if (i==0) particles[i].flip=0; }
                        }
                    } else if (n == 5) {
                        // Same pattern for five particles, except that the first two take the
                        // leader's flip and the other three the followers' flip.
                        int[] dx = {0,15,76,52,35}, dy = {0,7,-1,7,18};
                        for (int i = 0; i < n; i++) {
                            if (dir == 2) { particles[i] = createParticle(dir, px+dx[i], py+dy[i]); particles[i].flip = 0; if (i<2) particles[i].flip=2; }
                            else          { particles[i] = createParticle(dir, px-dx[i], py+dy[i]); particles[i].flip = 2; if (i<2) particles[i].flip=0; }
                        }
                    }
                } break;
                default: break;
            }
        } else {
            switch (world.type) {
                case 0:
                    spawned = true;
                    armed   = true;
                    switch (kind) {
                        case 0: {
                            // Eight particles on a ring. rx and ry are whole tenths, so 30*rx/10
                            // gives offsets of up to 30; i=1, for example, gives (21,-21). cx and
                            // cy shift the ring by half the tile size. Dir 0 gives no velocity, so
                            // only the averaging in update moves these particles.
                            particles = new Particle[8];
                            int cx = -(width  >> 1);
                            int cy = -(height >> 1);
                            int r  = 0;
                            int[] rx = {0,7,10,7,0,-7,-10,-7};
                            int[] ry = {-10,-7,0,7,10,7,0,-7};
                            for (int i = 0; i < 8; i++)
                                particles[i] = createParticle(0, x+cx+30*rx[i]/10, y+cy+30*ry[i]/10);
                        } break;
                        case 1: case 2:
                            particles = new Particle[1];
                            // A single particle launched in the owner's facing direction.
                            particles[0] = createParticle(world.facing, x, y);
                            break;
                        default: break;
                    } break;
                case 5: case 14:
                    spawned = true;
                    armed   = false;
                    if (kind == 0) {
                        // One to three particles, each scattered at random by createParticle.
                        int n = Math.abs(GameCanvas.random.nextInt()) % 3 + 1;
                        particles = new Particle[n];
                        for (int i = 0; i < n; i++) particles[i] = createParticle(1, x, y);
                    } else if (kind == 1) {
                        particles = new Particle[1];
                        particles[0] = createParticle(1, x, y);
                    } break;
                case 23: case 41:
                    spawned = true;
                    armed   = true;
                    // Armed from the start, so it can hit the player on the first update.
                    particles = new Particle[1];
                    particles[0] = createParticle(world.facing, x, y);
                    break;
                default: break;
            }
        }
    }

    /**
     * Sets position, base speed sp and life according to world and kind, then turns the direction
     * code into a velocity. Any code outside 1..16, such as the 0 used for the ring, leaves the
     * particle without velocity.
     */
    private Particle createParticle(int dir, int x, int y) {
        int vx = 0, vy = 0;
        Particle p  = new Particle();
        int      sp = 0;
        if (world == null) {
            switch (kind) {
                case 0:
                    p.x   = x; p.y = y;
                    sp    = 1;
                    // At speed 1 to the left, life equals the number of steps until x reaches
                    // -width. For dir 4 it counts the steps until x reaches GameScreen.bankIndex.
                    if (dir == 2) p.life = (p.x + width) / 1;
                    else          p.life = (GameScreen.bankIndex - p.x) / 1;
                    p.dir = dir;
                    break;
                default: break;
            }
        } else {
            switch (world.type) {
                case 0:
                    switch (kind) {
                        case 0:
                            p.x   = x; p.y = y; sp = 2;
                            // variant 0..3 offsets the animation frame chosen in paint.
                            p.variant = Math.abs(GameCanvas.random.nextInt()) & 3;
                            p.life    = 10; p.dir = dir;
                            break;
                        case 1:
                            p.x   = x; p.y = y; sp = 16;
                            p.life = 8; p.dir = dir;
                            break;
                        case 2:
                            p.x   = x; p.y = y; sp = 12;
                            p.life = 8; p.dir = dir;
                            break;
                        default: break;
                    } break;
                case 5: case 14: {
                    // Scatters the particle 0..54 to the right and 0..15 upward. For kind 0, a
                    // larger ry also adds up to 9 steps of life (20..29).
                    int rx = Math.abs(GameCanvas.random.nextInt() % 10);
                    int ry = Math.abs(GameCanvas.random.nextInt() % 4);
                    p.x = x + 6*rx; p.y = y - 5*ry;
                    if (kind == 0) {
                        sp = 2; p.variant = Math.abs(GameCanvas.random.nextInt() % 3);
                        p.life = 20 + 3*ry;
                    } else if (kind == 1) {
                        // Falls: spawn passes dir 1, so vy = sp = 2, and ay adds 2 before each
                        // move. The first three updates therefore move it 4, 6 and 8.
                        sp = 2; p.ay = 2; p.life = 50;
                    } } break;
                case 23: case 41:
                    p.x   = x; p.y = y; sp = 10;
                    p.life = 8; p.dir = dir;
                    break;
                default: break;
            }
        }
        // Codes 1..4 are down, left, up and right. 5..8 are diagonals at 7/10 of sp, and 9..16 mix
        // 4/10 and 9/10. Integer division truncates toward zero, so sp=2 on code 5 gives -14/10 =
        // -1, and sp=1 gives 0 for every code from 5 to 16.
        switch (dir) {
            case 1:  vx=0;  vy=sp; break;
            case 2:  vx=-sp;vy=0;  break;
            case 3:  vx=0;  vy=-sp;break;
            case 4:  vx=sp; vy=0;  break;
            case 5:  vx=-sp*7/10; vy=-sp*7/10; break;
            case 6:  vx=sp*7/10;  vy=-sp*7/10; break;
            case 7:  vx=-sp*7/10; vy=sp*7/10;  break;
            case 8:  vx=sp*7/10;  vy=sp*7/10;  break;
            case 9:  vx=-sp*4/10; vy=sp*9/10;  break;
            case 10: vx=-sp*9/10; vy=-sp*4/10; break;
            case 11: vx=sp*4/10;  vy=-sp*9/10; break;
            case 12: vx=sp*9/10;  vy=sp*4/10;  break;
            case 13: vx=-sp*9/10; vy=sp*4/10;  break;
            case 14: vx=-sp*4/10; vy=-sp*9/10; break;
            case 15: vx=sp*9/10;  vy=-sp*4/10; break;
            case 16: vx=sp*4/10;  vy=sp*9/10;  break;
            default: break;
        }
        p.vx = vx; p.vy = vy;
        return p;
    }

    /**
     * Steps every live particle once: life down, age up, velocity, movement, then hit tests if the
     * tile is armed.
     */
    public final void update() {
        if (finished) return;
        // Assumes the effect is done. Any live particle in the loop resets the flag, so finished
        // stays true only when none had life left.
        finished = true;
        if (particles == null || particles.length <= 0) return;
        // Captured before the loop, so that the last ring particle averages with particle 0's
        // position from before this step.
        int firstX = particles[0].x;
        int firstY = particles[0].y;
        for (int i = 0; i < particles.length; i++) {
            if (particles[i] == null || particles[i].life <= 0) continue;
            finished = false;
            particles[i].life--;
            particles[i].age++;
            // Acceleration is added before moving, so the new velocity takes effect in the same
            // step.
            particles[i].vx += particles[i].ax;
            particles[i].vy += particles[i].ay;
            if (world == null) {
                switch (kind) {
                    case 0:
                        particles[i].x += particles[i].vx;
                        // Every other step, y changes by -1, 0 or 1, because Java's remainder
                        // keeps the sign of the random int.
                        if ((particles[i].age & 1) == 0)
                            particles[i].y += GameCanvas.random.nextInt() % 2;
                        break;
                    default: break;
                }
            } else {
                switch (world.type) {
                    case 0:
                        switch (kind) {
                            case 0:
                                // Ring contraction: each particle moves to the midpoint between
                                // itself and the next one, which has not moved yet this step; x 10
                                // and 30 give 20. '+' binds before '>>', and the shift floors, so
                                // negative sums round down.
                                if (i != particles.length - 1) {
                                    particles[i].x = particles[i].x + particles[i+1].x >> 1;
                                    particles[i].y = particles[i].y + particles[i+1].y >> 1;
                                } else {
                                    particles[i].x = (particles[i].x + firstX) >> 1;
                                    particles[i].y = (particles[i].y + firstY) >> 1;
                                } break;
                            default:
                                particles[i].x += particles[i].vx;
                                particles[i].y += particles[i].vy;
                                break;
                        } break;
                    case 5: case 14:
                        if (kind == 0) particles[i].x += GameCanvas.random.nextInt() % 2;
                        // Checks the next position against the bottom of the owner's box (posY +
                        // drawOffsetY + boxHeight). On reaching it, the fall stops (vy is zeroed,
                        // so the move below adds nothing) and the tile is armed, so healing starts
                        // only after landing.
                        if (kind == 1 && particles[i].y + particles[i].vy
                                > world.posY + world.drawOffsetY + world.boxHeight) {
                            particles[i].vy  = 0;
                            particles[i].ay  = 0;
                            spawned = false;
                            armed   = true;
                        }
                        particles[i].y += particles[i].vy;
                        break;
                    default:
                        particles[i].x += particles[i].vx;
                        particles[i].y += particles[i].vy;
                        break;
                }
            }
            // Hit detection
            if (armed && world != null) {
                switch (world.type) {
                    case 0:
                        switch (kind) {
                            case 1: case 2:
                                // Index 0 of activeIndices is skipped. A target is also passed
                                // over if it is null, is the escort slot, has a category above 100
                                // or has a rank of 10 or more.
                                for (int j = 1; j < GameScreen.candidateCount; j++) {
                                    Sprite en = GameScreen.sprites[GameScreen.activeIndices[j]];
                                    int hit = 0, dmg = 0;
                                    if (en == null || en.slot == AppHost.canvas.escortId
                                            || en.category > 100 || en.rank >= 10) continue;
                                    if (kind == 1) {
                                        dmg = 20;
                                        // paint draws a vertically moving kind-1 particle as a
                                        // full-width bar, so only the target's y span is checked;
                                        // a horizontally moving one is a full-height bar, so only
                                        // x is checked. Both bounds are strict.
                                        if (particles[i].dir == 1 || particles[i].dir == 3) {
                                            if (en.posY + en.baseShiftY[en.curFrame] < particles[i].y
                                                    && en.posY + en.baseShiftY[en.curFrame] + en.cellHeight[en.curFrame] > particles[i].y)
                                                hit = 1;
                                        } else {
                                            if (en.posX + en.frameDxB[en.curFrame] < particles[i].x
                                                    && en.posX + en.frameDxB[en.curFrame] + en.cellWidth[en.curFrame] > particles[i].x)
                                                hit = 1;
                                        }
                                    } else if (kind == 2) {
                                        dmg = 30;
                                        // Dir 4 shares frame set 35 with dir 2; dir 1 uses 18 and
                                        // dir 3 uses 26, through animBase[fdir - 1].
                                        int fdir = particles[i].dir;
                                        byte[][] dxs = GameScreen.player.partShiftX;
                                        if (particles[i].dir == 4) fdir = 2;
                                        if (particles[i].dir == 2) dxs = GameScreen.player.crouchPartShiftX;
                                        int[] animBase = {18,35,26};
                                        int set = animBase[fdir - 1];
                                        int ef  = en.curFrame;
                                        // Each part of the player's frame set, placed at the
                                        // particle's position, is tested against the target's
                                        // current frame box, and the first overlap counts as a
                                        // hit. partIndex entries are 1-based.
                                        for (int k = 0; k < GameScreen.player.partCount[set]; k++) {
                                            int fi2 = GameScreen.player.partIndex[set][k] - 1;
                                            if (GameScreen.rectOverlap(
                                                    en.posX + en.frameDxB[ef], en.posY + en.baseShiftY[ef],
                                                    en.cellWidth[ef], en.cellHeight[ef],
                                                    particles[i].x + dxs[set][k],
                                                    particles[i].y + GameScreen.player.partShiftY[set][k],
                                                    GameScreen.player.partWidth[fi2],
                                                    GameScreen.player.partHeight[fi2])) {
                                                hit = 1; break;
                                            }
                                        }
                                    }
                                    // Damage needs an actual hit plus the target's state,
                                    // damageable and loopStates checks to pass.
                                    if (hit != 0 && en.state != 12 && en.damageable == 1
                                            && Sprite.loopStates[en.state]) {
                                        // Category 100 targets take no damage: their lastValue
                                        // counter grows and they are moved to state 8.
                                        if (en.category == 100) {
                                            en.lastValue++;
                                            if (en.state != 8) en.trySetState((byte) 8);
                                        } else {
                                            // No record of hit targets is kept, so a target that
                                            // overlaps on several updates takes damage on each of
                                            // them.
                                            AppHost.canvas.damageUnit(en, dmg, 0);
                                        }
                                    }
                                } break;
                            default: break;
                        } break;
                    case 5: case 14:
                        if (kind == 1) {
                            if (GameScreen.rectOverlap(particles[i].x, particles[i].y, width, height,
                                    GameScreen.player.posX + GameScreen.player.drawOffsetX,
                                    GameScreen.player.posY + GameScreen.player.drawOffsetY,
                                    GameScreen.player.boxWidth, GameScreen.player.boxHeight)) {
                                // Setting life to 0 ends this particle, so each particle heals at
                                // most once.
                                GameScreen.healPlayer(10);
                                particles[i].life = 0;
                            }
                        } break;
                    case 23: case 41:
                        // Unlike the healing case, the particle keeps living, so the player takes
                        // 5 damage on every update in which it overlaps.
                        if (GameScreen.rectOverlap(
                                GameScreen.player.posX + GameScreen.player.frameDxB[GameScreen.player.curFrame],
                                GameScreen.player.posY + GameScreen.player.baseShiftY[GameScreen.player.curFrame],
                                GameScreen.player.cellWidth[GameScreen.player.curFrame],
                                GameScreen.player.cellHeight[GameScreen.player.curFrame],
                                particles[i].x, particles[i].y, width, height))
                            AppHost.canvas.applyDamageToPlayer(5, world);
                        break;
                    default: break;
                }
            }
        }
    }

    /**
     * Draws the live particles shifted by the camera offset (cx, cy). Nothing is drawn once update
     * has set finished.
     */
    public final void paint(Graphics g, int cx, int cy) {
        if (particles == null || finished) return;
        for (int i = 0; i < particles.length; i++) {
            if (particles[i] == null || particles[i].life <= 0) continue;
            if (world == null) {
                switch (kind) {
                    case 0:
                        // Tests against the panel rectangle, so only particles that are at least
                        // partly on screen are drawn.
                        if (GameScreen.rectOverlap(0, 0, GameCanvas.screenWidth,
                                GameCanvas.panelHeight, particles[i].x + cx,
                                particles[i].y + cy, width, height))
                            GameScreen.drawImageAt(g, image, particles[i].x + cx, particles[i].y + cy, particles[i].flip);
                        break;
                    default: break;
                }
            } else {
                switch (world.type) {
                    case 0:
                        switch (kind) {
                            case 0: {
                                // '+' binds before '&', so this is (variant + age) & 3, cycling
                                // through frames 0..3; variant 2 with age 3 gives 1.
                                int fi = particles[i].variant + particles[i].age & 3;
                                GameScreen.drawTile(g, image, particles[i].x + cx, particles[i].y + cy,
                                        fi, width, height, 0);
                            } break;
                            case 1:
                                // The colour alternates with the parity of life, and the bar thins
                                // as life falls: (life >> 1) + 1 is 4 at life 7 and 1 at life 1.
                                if ((particles[i].life & 1) == 0) g.setColor(12904191);
                                else                               g.setColor(12367);
                                if (particles[i].dir == 1 || particles[i].dir == 3)
                                    g.fillRect(0, particles[i].y + cy, GameCanvas.screenWidth, (particles[i].life >> 1) + 1);
                                else
                                    g.fillRect(particles[i].x + cx, 0, (particles[i].life >> 1) + 1, GameCanvas.panelHeight);
                                break;
                            case 2: {
                                byte[]  dx12  = GameScreen.player.baseDx;
                                byte[][] dxs  = GameScreen.player.partShiftX;
                                int fdir = particles[i].dir;
                                int flip = 0;
                                if (particles[i].dir == 4) fdir = 2;
                                // Dir 2 is drawn mirrored (flip 2) using the crouch offset tables;
                                // dir 4 shares the frame set but keeps flip 0.
                                if (particles[i].dir == 2) { dx12 = GameScreen.player.crouchDx; dxs = GameScreen.player.crouchPartShiftX; flip = 2; }
                                int[] animBase = {18,35,26};
                                int set = animBase[fdir - 1];
                                GameScreen.drawRegion(g, GameScreen.player.bodyImage,
                                        GameScreen.player.frameImageX[set], GameScreen.player.frameImageY[set],
                                        GameScreen.player.frameImageW[set], GameScreen.player.frameImageH[set],
                                        flip, particles[i].x + cx + dx12[set],
                                        particles[i].y + cy + GameScreen.player.baseDy[set]);
                                int fi2 = GameScreen.player.partIndex[set][0] - 1;
                                GameScreen.drawRegion(g, GameScreen.player.headImage,
                                        GameScreen.player.partImageX[fi2], GameScreen.player.partImageY[fi2],
                                        GameScreen.player.partWidth[fi2], GameScreen.player.partHeight[fi2],
                                        flip, particles[i].x + cx + dxs[set][0],
                                        particles[i].y + cy + GameScreen.player.partShiftY[set][0]);
                                // Part 0 is always drawn, while the remaining parts are drawn only
                                // on even ages, which makes them flicker.
                                for (int k = 1; k < GameScreen.player.partCount[set]; k++) {
                                    if (particles[i].age % 2 == 0) {
                                        int fi3 = GameScreen.player.partIndex[set][k] - 1;
                                        GameScreen.drawRegion(g, GameScreen.player.headImage,
                                                GameScreen.player.partImageX[fi3], GameScreen.player.partImageY[fi3],
                                                GameScreen.player.partWidth[fi3], GameScreen.player.partHeight[fi3],
                                                flip, particles[i].x + cx + dxs[set][k],
                                                particles[i].y + cy + GameScreen.player.partShiftY[set][k]);
                                    }
                                }
                                byte[][] extDx = GameScreen.plCoords.partDstX;
                                if (fdir == 2) extDx = GameScreen.plCoords.partOffset;
                                // Extra parts come from plCoords, and the row alternates with the
                                // parity of age: fdir 1 uses rows 3/4, fdir 2 uses 5/6 and fdir 3
                                // uses 7/8.
                                int ch2 = (fdir << 1) + 1 + (particles[i].age & 1);
                                if (GameScreen.plCoords.partCount[ch2] != 0) {
                                    for (int k = 0; k < GameScreen.plCoords.partCount[ch2]; k++) {
                                        int fi4 = GameScreen.plCoords.partSrcX[ch2][k] - 1;
                                        GameScreen.drawRegion(g, GameScreen.plImage,
                                                GameScreen.plCoords.groupX[fi4], GameScreen.plCoords.groupY[fi4],
                                                GameScreen.plCoords.groupW[fi4], GameScreen.plCoords.groupH[fi4],
                                                flip, particles[i].x + cx + extDx[ch2][k],
                                                particles[i].y + cy + GameScreen.plCoords.partDstY[ch2][k]);
                                    }
                                }
                            } break;
                            default: break;
                        } break;
                    case 5: case 14:
                        if (kind == 0) {
                            // The frame is (variant + life) % 3, so it steps as life counts down.
                            GameScreen.drawTile(g, image, particles[i].x + cx, particles[i].y + cy,
                                    (particles[i].variant + particles[i].life) % 3, width, height, 0);
                        } else if (kind == 1) {
                            boolean draw = true;
                            // Blinking speeds up near the end. Below life 10, every even life is
                            // skipped; from 10 to 24, every multiple of 4 is skipped; from 25 up,
                            // the particle is always drawn.
                            if (particles[i].life < 10) { if ((particles[i].life & 1) == 0) draw = false; }
                            else if (particles[i].life < 25) { if ((particles[i].life & 3) == 0) draw = false; }
                            if (draw) GameScreen.drawImageAt(g, image, particles[i].x + cx, particles[i].y + cy, 0);
                        } break;
                    case 23: case 41:
                        if (world != null) {
                            int fd    = particles[i].dir;
                            if (particles[i].dir == 4) fd = 2;
                            int flip2 = 0;
                            if (particles[i].dir == 2) flip2 = 2;
                            // The source position comes from the owner's first part of set 23 + fd
                            // (24, 25 or 26), and the region is sized by the tile's width and
                            // height.
                            GameScreen.drawRegion(g, image,
                                    world.partImageX[world.partIndex[23 + fd][0] - 1],
                                    world.partImageY[world.partIndex[23 + fd][0] - 1],
                                    width, height, flip2, particles[i].x + cx, particles[i].y + cy);
                        } break;
                    default: break;
                }
            }
        }
    }
}
