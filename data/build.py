#!/usr/bin/env python3
"""Builds the game's archives into src/main/resources: ma.pak, oe.pak, co.pak, au.pak and the
stage archives.

Art is blank placeholder PNGs at the sizes the drawing code assumes: a flat colour each, every
frame cell outlined. Sprite layouts (.crd), the sprite type table (x.str) and the two tunes are
written from the tables below. Text entries come from the files under data/ (x.sts, scripts);
they are packed byte for byte, except that x.sts, kept one type a line here, is joined into one
line. Run: python3 data/build.py
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')


# ---- PNG ----------------------------------------------------------------------------------
def png(w, h, color, cell=None, hollow=False):
    """A w x h image in one colour (or one colour a cell column, from a list), with a darker
    outline around each cell (cw x ch); hollow leaves the inside of the cells transparent."""
    cw, ch = cell or (w, h)
    colours = color if isinstance(color, list) else [color]
    rows = []
    for y in range(h):
        row = bytearray([0])
        for x in range(w):
            r, g, b = colours[x // cw % len(colours)]
            edge = x % cw in (0, cw - 1) or y % ch in (0, ch - 1)
            row += bytes((r // 2, g // 2, b // 2) if edge else (r, g, b))
            if hollow:
                row.append(255 if edge else 0)
        rows.append(bytes(row))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6 if hollow else 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(b''.join(rows), 9)) + chunk(b'IEND', b''))


# ---- .crd sprite layouts ------------------------------------------------------------------
def crd(box, frames, sequences, groups, parts):
    """box: (HX, HY, HW, HH) body box. frames: (sx, sy, W, H, cax, cay, cw, ch, DX, DY, aax, aay,
    aw, ah, flag). sequences: lists of 1-based frame numbers. groups: (gx, gy, gw, gh) in the part
    image. parts: {frame: [(group 1-based, dx, dy), ...]}."""
    s1 = struct.pack('>b4b', len(frames), *box)
    for f in frames:
        s1 += struct.pack('>HH13b', *f)
    s2 = struct.pack('>b', len(sequences))
    for s in sequences:
        s2 += struct.pack('>b%db' % len(s), len(s), *s)
    s3 = struct.pack('>b', len(groups))
    s3 += bytes(len(parts.get(i, [])) for i in range(len(frames)))
    for i in range(len(frames)):
        for p in parts.get(i, []):
            s3 += struct.pack('>3b', *p)
    for g in groups:
        s3 += struct.pack('>HHbb', *g)
    return struct.pack('>HHHH', 0, len(s1), len(s2), len(s3)) + s1 + s2 + s3


CELL_W, CELL_H = 24, 32
BOX = (4, 24, 16, 8)   # feet box: 16x8 at the bottom of a 24x32 frame
# attack box by frame facing: 1 down, 2 side (drawn facing right, mirrored for left), 3 up
ATTACK = {1: (0, 24, 24, 20), 2: (16, 4, 24, 24), 3: (0, -16, 24, 20)}


def frame(i, facing, hits):
    aax, aay, aw, ah = ATTACK[facing]
    return (i * CELL_W, 0, CELL_W, CELL_H, 4, 0, 16, 32, 4, 24, aax, aay, aw, ah, 1 if hits else 0)


def walker(count, facing_of, hitting, length_of, part_frames=(), group=(0, 0, 16, 16)):
    """count frames, one per sequence: sequence k shows frame k, length_of(k) times."""
    frames = [frame(i, facing_of(i), i in hitting) for i in range(count)]
    sequences = [[k + 1] * length_of(k) for k in range(count)]
    parts = {i: [(1, 4, 8)] for i in part_frames}
    return crd(BOX, frames, sequences, [group], parts)


def hero_facing(k):
    # sequences 0..17 in threes by state, 18 the finisher, 19..27 in threes again
    if k < 18:
        return k % 3 + 1
    if k == 18:
        return 1
    return (k - 19) % 3 + 1 if k < 28 else 2


def enemy_facing(k):
    return k % 3 + 1


def hero_length(k):
    # walking and idle loop 2 frames, timed actions last 4, the finisher (state 6) 10
    return 10 if k == 18 else (2 if k < 9 else 4)


def hero_crd(weapon):
    # 36 frames; frames 18, 26 and 35 carry the weapon part the skill shadows draw
    return walker(36, hero_facing, set(range(9, 19)), hero_length, (18, 26, 35), (0, 0, 12 + 4 * weapon, 24))


def enemy_crd(parts=()):
    # states 3, 4 and 5 use sequences 6..8 and 24..29
    return walker(30, enemy_facing, set(range(6, 9)) | set(range(24, 30)), lambda k: 2 if k < 6 else 4, parts)


def object_crd():
    return crd(BOX, [frame(0, 1, False), frame(1, 1, False)], [[1], [2]], [(0, 0, 16, 16)], {})


def effect_crd(count):
    # effect layouts: every frame two parts of two groups
    frames = [frame(i, 1, False) for i in range(count)]
    parts = {i: [(1, -8, -8), (2, 8, -8)] for i in range(count)}
    return crd(BOX, frames, [[1]], [(0, 0, 20, 20), (20, 0, 20, 20)], parts)


# ---- x.str sprite type table --------------------------------------------------------------
# type: (category, rank, maxHealth, maxRage, defense, attackDamage (also contact damage),
#        knock-down resistance, attack %, ticks between attacks, step, chase tiles,
#        reach px, AI (0 chase, 2 keep distance, 33 route), may attack, moves, drawn on top,
#        can be hurt, touch runs script)
TYPES = {
    0: (0, 0, 300, 100, 0, 10, 0, 0, 0, 4, 0, 0, 0, 0, 1, 0, 1, 0),          # the hero
    1: (0, 0, 60, 0, 0, 2, 20, 20, 15, 2, 8, 4, 0, 1, 1, 0, 1, 0),           # soldier
    2: (0, 0, 40, 0, 0, 2, 10, 20, 15, 2, 8, 6, 2, 1, 1, 0, 1, 0),           # archer, keeps away
    5: (100, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0),           # tree: leaves, apples
    7: (102, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0),            # box: counted by box.s
    8: (102, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0),            # crate: breaks into 12
    9: (0, 0, 100, 0, 0, 0, 100, 0, 0, 2, 10, 4, 0, 0, 1, 0, 1, 0),          # the escort: follows
    10: (102, 0, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0),           # gate: counted by door.s
    11: (101, 0, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),           # bun: heals
    12: (101, 0, 60, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0),           # wine: heals, hit it for rage
    17: (101, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),           # flag: counted by flag.s
    20: (0, 0, 60, 0, 0, 0, 50, 0, 0, 4, 0, 0, 33, 0, 1, 0, 1, 0),           # messenger on the route
    23: (0, 10, 300, 0, 0, 3, 60, 30, 12, 2, 10, 6, 0, 1, 1, 0, 1, 0),       # the boss: taunts, summons 41
    37: (102, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),           # sealed jar: weapon 2 opens it
    38: (101, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),           # the opened jar
    41: (0, 0, 40, 0, 0, 2, 20, 20, 12, 2, 10, 4, 0, 1, 1, 0, 1, 0),         # summoned soldier
}
# art by type: (walker or object, colour); walkers 23 and 41 carry parts on frames 24..26
ART = {1: ('walker', (200, 60, 60)), 2: ('walker', (200, 120, 60)), 5: ('object', (40, 140, 40)),
       7: ('object', (120, 80, 40)), 8: ('object', (150, 100, 50)), 9: ('walker', (240, 150, 200)),
       10: ('object', (90, 60, 30)), 11: ('object', (250, 240, 200)), 12: ('object', (160, 60, 160)),
       17: ('object', (250, 250, 0)), 20: ('walker', (230, 230, 90)), 23: ('walker', (120, 0, 0)),
       37: ('object', (100, 100, 160)), 38: ('object', (160, 220, 255)), 41: ('walker', (160, 40, 40))}


def x_str():
    count = max(max(TYPES), 41) + 1
    out = struct.pack('>h', count)
    for t in range(count):
        (ms, gr, hp, ap, de, ac, kb, pct, wait, step, chase, reach, ai, att, mv, top, hurt,
         touch) = TYPES.get(t, (0,) * 18)
        out += struct.pack('>bbbhhhhhbbbbbbbbbbbb', 0, ms, gr, hp, ap, de, ac, kb, pct, wait, step, chase,
                           reach, ai, 0, att, mv, top, hurt, touch)
    return out


# ---- MIDI ---------------------------------------------------------------------------------
def midi(notes, program):
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + bytes([0, 0xc0, program])
    for n in notes:
        track += bytes([0, 0x90, n, 96, 96, 0x80, n, 0])
    track += b'\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


# ---- .pak ---------------------------------------------------------------------------------
def pak(entries):
    """entries: list of (name, bytes). A size byte of 13 would end the index entry early, so such
    entries get a zero byte more."""
    index, data = b'', b''
    for name, body in entries:
        while 13 in struct.pack('>I', len(body)):
            body += b'\0'
        assert len(body) <= 32767, name
        index += struct.pack('>I', len(body)) + name[1:].encode('ascii') + b'\r'
        data += body
    return struct.pack('>III', 12 + len(index) + len(data), len(index), len(entries)) + index + data


# ---- maps ---------------------------------------------------------------------------------
# '.' ground, '#' wall, '~' water, '=' paved ground: tiles 1..4 of tiles.png; negative blocks
TILES = {'.': 1, '#': -2, '~': -3, '=': 4}


def map_bytes(source):
    """A map from its text: the grid, then '@x,y,script' trigger cells."""
    grid = [l for l in source.splitlines() if l and not l.startswith('@')]
    triggers = [l[1:].split(',') for l in source.splitlines() if l.startswith('@')]
    cols, rows = len(grid[0]), len(grid)
    out = struct.pack('>4b', cols, rows, 16, 16)
    for line in grid:
        assert len(line) == cols, line
        for c in line:
            out += struct.pack('>bb', TILES[c], 0)
    out += b'\0\0' + struct.pack('>b', len(triggers))
    for x, y, name in triggers:
        out += struct.pack('>hb', int(y) * cols + int(x), len(name)) + name.encode('ascii')
    return out + b'\0'


def text(folder, name):
    with open(os.path.join(HERE, folder, name), 'rb') as f:
        return f.read()


def build():
    ma = [('/HKN.png', png(120, 60, (230, 230, 230)))]
    oe_images = {
        'sg0': (160, 40, (200, 40, 40)), 'sg1': (160, 40, (220, 180, 40)), 'lt': (84, 23, (255, 255, 160)),
        'm': (240, 320, (60, 80, 120)), 'r3': (366, 156, (120, 90, 60), (122, 156)),
        'mbg': (88, 25, (150, 110, 60)), 'mw': (60, 80, (240, 220, 180), (60, 20)), 'mb': (14, 18, (255, 200, 0), (7, 18)),
        'aHKN': (100, 40, (230, 230, 230)), 'sg': (192, 100, (180, 50, 50)), 'ad': (16, 8, (255, 255, 255)),
        'r': (24, 24, (140, 100, 50), (8, 8)), 'rs': (32, 32, (90, 60, 30)), 'cls': (16, 16, (200, 0, 0)),
        'pen': (40, 12, (200, 60, 60)), 'ico': (64, 32, (100, 140, 200), (32, 32)),
        'op': (156, 26, (60, 160, 60), (26, 26)), 'say': (104, 26, (120, 100, 80), (26, 26)),
        'wp': (104, 26, (160, 160, 200), (26, 26)), 'hm': (240, 32, (70, 50, 30), None, True), 'dg': (240, 18, (40, 40, 40)),
        'map': (32, 32, (30, 60, 30)), 'faint': (99, 16, (255, 255, 0), (33, 16)),
        'blood': (56, 28, (200, 0, 0), (28, 28)), 'dust': (88, 18, (160, 150, 130), (44, 18)),
        'fire': (28, 13, (255, 120, 0), (14, 13)), 'bsHd': (40, 30, (120, 0, 0)), 'bsHp': (120, 12, (80, 0, 0)),
        'pp': (104, 26, (120, 200, 255), (26, 26)), 'apl': (8, 7, (220, 30, 30)),
        'leaf1': (15, 4, (60, 180, 60), (5, 4)), 'leaf2': (15, 4, (180, 160, 40), (5, 4)),
        'flag': (54, 18, (200, 200, 60), (18, 18)), 'num': (120, 12, (255, 255, 255), (12, 12)),
        'lnum': (57, 7, (255, 255, 255), (5, 7)), 'st0': (16, 16, (200, 200, 255)), 'st1': (16, 16, (255, 200, 200)),
        'ice': (32, 40, (160, 220, 255)), 'elec': (32, 40, (255, 255, 120)), 'fog': (120, 60, (200, 200, 200)),
        'load': (84, 80, (120, 120, 120)), 'sld': (20, 12, (255, 0, 255)), 'bsw': (207, 20, (90, 90, 160), (69, 20)),
        'pl': (40, 20, (255, 255, 255), (20, 20)), 'blt': (135, 45, (255, 240, 200)),
        'pw30': (40, 30, (255, 255, 255)), 'pw31': (60, 20, (255, 255, 255)), 'pw32': (40, 50, (255, 255, 255)),
        'vic1': (32, 40, (100, 70, 40)),
    }
    oe = [('/%s.png' % n, png(*v)) for n, v in sorted(oe_images.items())] + [('/pl.crd', effect_crd(9))]
    co = [('/x.str', x_str()), ('/x.sts', text('co', 'x.sts').replace(b'\r', b'').replace(b'\n', b'')),
          ('/p0.png', png(36 * CELL_W, CELL_H, (70, 110, 200), (CELL_W, CELL_H)))]
    for t, (kind, colour) in sorted(ART.items()):
        frames = 30 if kind == 'walker' else 2
        co.append(('/e%d.png' % t, png(frames * CELL_W, CELL_H, colour, (CELL_W, CELL_H))))
        co.append(('/e%d.crd' % t, enemy_crd((24, 25, 26) if t in (23, 41) else ()) if kind == 'walker' else object_crd()))
        if t in (23, 41):
            co.append(('/e%dp.png' % t, png(16, 16, (255, 160, 0))))
    weapon_colours = [(200, 200, 200), (120, 220, 255), (255, 90, 40), (200, 255, 120)]
    for w in range(4):
        co += [('/rl%d.crd' % w, hero_crd(w)), ('/rllt%d.png' % w, png(24, 24, weapon_colours[w]))]
    for w in range(3):
        co += [('/plw%d.png' % w, png(40, 20, weapon_colours[w], (20, 20))), ('/plw%d.crd' % w, effect_crd(3))]
    for h in range(14):
        co.append(('/head%d.png' % h, png(26, 26, (60 + 12 * h, 140, 200 - 10 * h))))
    co.append(('/head.png', png(26, 26, (128, 128, 128))))
    for name in sorted(os.listdir(os.path.join(HERE, 'co'))):
        if name.endswith('.s'):
            co.append(('/' + name, text('co', name)))
    au = [('/bg.mid', midi([60, 64, 67, 72, 67, 64], 0)), ('/gbg.mid', midi([57, 60, 64, 69, 64, 60], 48))]
    paks = [('ma', ma), ('oe', oe), ('co', co), ('au', au)]
    tiles = png(64, 16, [(90, 160, 70), (110, 110, 110), (60, 90, 200), (190, 170, 120)], (16, 16))
    for level in sorted(d for d in os.listdir(HERE) if d.startswith('l') and os.path.isdir(os.path.join(HERE, d))):
        entries = [('/tiles.png', tiles)]
        for name in sorted(os.listdir(os.path.join(HERE, level))):
            if name.endswith('.map.txt'):
                entries.append(('/' + name[:-4], map_bytes(text(level, name).decode('ascii'))))
            else:
                entries.append(('/' + name, text(level, name)))
        paks.append((level, entries))
    os.makedirs(OUT, exist_ok=True)
    for name, entries in paks:
        with open(os.path.join(OUT, name + '.pak'), 'wb') as f:
            f.write(pak(entries))


if __name__ == '__main__':
    build()
