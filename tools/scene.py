#!/usr/bin/env python3
"""Writes the play screen's engine data: the world settings, the object table, the scenes, their
tile maps and the actor sprites (plain-colour placeholder pictures).

    python3 tools/scene.py

Files (under src/main/resources, every number little endian):
  /gd/config.dat   screen size, key map, soft keys (World.load)
  /gd/game.dat     sprite slots, actor layers, draw queue, start (World.load, LevelData)
  /gd/debug.dat    start position, scene and entry (GameController2.attachScene)
  /gd/object.dat   resources (actor types) and the key reactions (World.loadObjectData)
  /sc/scene_<s>_<e>.dat  scenes (SceneMap.enter); /sc/<map>.map tile maps (TileLayer.load)
  /sp/<sprite>.frm, /sp/<sprite>.act  frames and actions (SpriteCache; meaning in ActorManager)
  /da/<sprite>.dat  pictures (ImageSet, SEPNG24)

Scenes (tools/mode.py's missions use them): 0 the town (start; NPC cell 1 is Wang Chao, missions
0 and 17; the road guard by the road's east end opens mission 17), 1 the woods (the woodcutter,
cell 2; three bandits of type 6 for mission 2; the captive, cell 3), 2 the temple (cell 4).
Ports: town 0 (the road's east end) -> woods entry 0; woods 0 (west) and 1 (south) -> town entry
1, woods 2 (east) -> temple entry 0; temple 0 (west) -> woods entry 1. The woods and the temple
make party member 1 (type 18, the fighter) the steered one; the town keeps whoever is steered
(Bao Zheng at the start, the fighter after GameMode's !hero:1).
NPC kinds pick GameMode's talk_<kind>: 0 greeting, 1 shop, 2 bandits, 3 dice, 4 fortune, 5 the
road guard.
"""
import os
import struct

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def i8(v):
    return struct.pack('<b', v)


def u8(v):
    return struct.pack('<B', v)


def i16(v):
    return struct.pack('<h', v)


def i32(v):
    return struct.pack('<i', v)


def varint(v):
    """DataReader.readVarInt."""
    if v < 128:
        return bytes([v])
    return bytes([0x80 | (v & 127), v >> 7])


def varshort(v):
    """DataReader.readVarShort (v >= 0)."""
    if v < 128:
        return bytes([v])
    return bytes([0x80 | (v & 127), v >> 7])


def string(s):
    b = s.encode('utf-8')
    return varint(len(b)) + b


def write(path, data):
    full = os.path.join(ROOT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


def imageset(frames):
    """SEPNG24 ImageSet: frames are (width, height, (r, g, b)), each one plain colour."""
    out = i32(400) + string('SEPNG24') + i16(len(frames))
    for w, h, (r, g, b) in frames:
        out += varshort(w) + varshort(h) + bytes([255, r, g, b]) * (w * h)
    return out


def header20(name):
    return name.encode('ascii')[:20].ljust(20, b'\0')


# ---------------------------------------------------------------- sprites

class Sprite:
    """Pictures, frames and actions of one sprite, and the rows of the resources using it."""

    def __init__(self, name):
        self.name = name
        self.pictures = []
        self.frames = []
        self.actions = []

    def picture(self, w, h, colour):
        self.pictures.append((w, h, colour))
        return len(self.pictures) - 1

    def frame(self, parts, body=(0, 0, 0, 0), attack=(0, 0, 0, 0)):
        """parts: (picture, x, y, transform); boxes: x, y, w, h from the actor's position."""
        self.frames.append((body, attack, parts))
        return len(self.frames) - 1

    def action(self, steps, end=-1):
        """steps: (frame, duration, dx, dy); end: -1 loop, -2 hold, n >= 0 go to state n."""
        self.actions.append((steps, end))
        return len(self.actions) - 1

    def save(self):
        write('/da/%s.dat' % self.name, imageset(self.pictures))
        frm = header20(self.name) + i16(len(self.frames))
        for body, attack, parts in self.frames:
            frm += u8(len(parts))
            frm += i8(body[0]) + i8(body[1]) + u8(body[2]) + u8(body[3])
            frm += i8(attack[0]) + i8(attack[1]) + u8(attack[2]) + u8(attack[3])
            for picture, x, y, transform in parts:
                frm += u8(picture) + i16(x) + i16(y) + u8(transform) + u8(0)
        write('/sp/%s.frm' % self.name, frm)
        act = header20(self.name) + i16(len(self.actions))
        for n, (steps, end) in enumerate(self.actions):
            act += header20('%s_%d' % (self.name, n)) + u8(len(steps))
            act += i8(end) + bytes(4)
            for frame, duration, dx, dy in steps:
                act += u8(frame) + i8(duration) + i16(dx) + i16(dy) + bytes(16)
        write('/sp/%s.act' % self.name, act)


DOWN, UP, LEFT, RIGHT = 0, 1, 2, 3
MIRROR = 2


def character(name, w, h, colour, walk_colour, face_colour, weapon_colour=None, reaches=(),
              special=False, strike_loop=False, stagger_colour=None):
    """A walking figure seen from above: the body, a small mark on the side it faces, and for
    fighters a weapon bar on that side during a strike. Returns the sprite and its rows
    (state, direction, transform, action): left is the right-facing action mirrored."""
    s = Sprite(name)
    body = s.picture(w, h, colour)
    walk = s.picture(w, h - 2, walk_colour)
    face = s.picture(6, 6, face_colour)
    if weapon_colour:
        bar_h = s.picture(22, 6, weapon_colour)
        bar_v = s.picture(6, 22, weapon_colour)
    if stagger_colour:
        hurt = s.picture(w, h, stagger_colour)
    box = (-(w // 2), -h, w, h)
    marks = {DOWN: (-3, -8), UP: (-3, -h - 7), RIGHT: (w // 2 + 1, -h + 6)}
    rows = []

    def add_rows(state, actions):
        for d in (DOWN, UP, RIGHT):
            rows.append((state, d, 0, actions[d]))
        rows.append((state, LEFT, MIRROR, actions[RIGHT]))

    idle, walking = {}, {}
    for d in (DOWN, UP, RIGHT):
        mx, my = marks[d]
        still = s.frame([(body, -(w // 2), -h, 0), (face, mx, my, 0)], box)
        step = s.frame([(walk, -(w // 2), -h + 2, 0), (face, mx, my + 2, 0)], box)
        idle[d] = s.action([(still, 10, 0, 0)])
        walking[d] = s.action([(step, 3, 0, 0), (still, 3, 0, -1)])
    add_rows(0, idle)
    add_rows(1, walking)

    def strike_frame(d, reach):
        mx, my = marks[d]
        parts = [(body, -(w // 2), -h, 0), (face, mx, my, 0)]
        if d == DOWN:
            parts.append((bar_v, -3, reach, 0))
            attack = (-6, reach - 2, 12, 26)
        elif d == UP:
            parts.append((bar_v, -3, -h - 22 - reach, 0))
            attack = (-6, -h - 24 - reach, 12, 26)
        else:
            parts.append((bar_h, w // 2 + reach, -h // 2 - 3, 0))
            attack = (w // 2 + reach - 2, -h // 2 - 6, 26, 12)
        return s.frame(parts, box, attack)

    for n, reach in enumerate(reaches):
        strikes = {}
        for d in (DOWN, UP, RIGHT):
            hit = strike_frame(d, reach)
            if strike_loop:
                # An enemy strike: wind up, strike, recover; Renderer ends it after 10 frames.
                strikes[d] = s.action([(idle_frame(s, idle[d]), 3, 0, -2), (hit, 4, 0, 0),
                                       (idle_frame(s, idle[d]), 3, 0, 0)])
            else:
                strikes[d] = s.action([(idle_frame(s, idle[d]), 1, 0, -2), (hit, 3, 0, 0),
                                       (idle_frame(s, idle[d]), 2, 0, 0)], end=0)
        add_rows(2 + n, strikes)

    if special:
        parts = [(body, -(w // 2), -h, 0), (bar_v, -3, 2, 0), (bar_v, -3, -h - 24, 0),
                 (bar_h, w // 2 + 2, -h // 2 - 3, 0), (bar_h, -(w // 2) - 24, -h // 2 - 3, 0)]
        spin = s.frame(parts, box, (-(w // 2) - 26, -h - 26, w + 52, h + 52))
        act = s.action([(spin, 4, 0, 0), (spin, 4, 0, -4), (spin, 4, 0, 0)], end=0)
        rows.append((5, -1, 0, act))

    if stagger_colour:
        staggers = {}
        for d in (DOWN, UP, RIGHT):
            mx, my = marks[d]
            staggers[d] = s.action([(s.frame([(hurt, -(w // 2), -h, 0), (face, mx, my, 0)], box), 2, 0, 0),
                                    (s.frame([(hurt, -(w // 2) + 2, -h, 0), (face, mx + 2, my, 0)], box), 2, 0, 0)])
        add_rows(3, staggers)
    return s, rows


def idle_frame(s, action):
    return s.actions[action][0][0][0]


# ---------------------------------------------------------------- object table

# Resource (actor type) -> (sprite, resident, foot box, rows); the table runs to type 89.
RESOURCES = {}
SPRITES = {}


def resource(index, sprite, rows, foot, resident):
    SPRITES[sprite.name] = sprite
    RESOURCES[index] = (sprite.name, resident, foot, rows)


def foot(w):
    fw = max(8, w * 2 // 3)
    return (-(fw // 2), -5, fw, 5)


def make_resources():
    # The party (GameState.startNewGame): 3 Bao Zheng, 18 the fighter (attacks), 19 the third.
    s, rows = character('sp_hero_a', 20, 30, (40, 60, 200), (70, 90, 220), (250, 230, 180))
    resource(3, s, rows, foot(20), True)
    s, rows = character('sp_hero_b', 22, 32, (200, 40, 40), (220, 70, 60), (255, 220, 180),
                        weapon_colour=(240, 240, 240), reaches=(1, 6, 12), special=True)
    resource(18, s, rows, foot(22), True)
    s, rows = character('sp_hero_c', 18, 28, (40, 170, 80), (70, 190, 100), (250, 230, 180))
    resource(19, s, rows, foot(18), True)
    # Enemies (layer 1): stand, walk, strike, stagger, as Renderer drives them. 6 the bandits
    # mission 2 counts, 7 their fellows.
    s, rows = character('sp_enemy_a', 24, 30, (130, 50, 160), (150, 80, 180), (255, 255, 0),
                        weapon_colour=(255, 120, 0), reaches=(1,), strike_loop=True,
                        stagger_colour=(230, 200, 240))
    resource(6, s, rows, foot(24), False)
    s, rows = character('sp_enemy_b', 30, 36, (120, 40, 20), (140, 60, 40), (255, 255, 0),
                        weapon_colour=(255, 160, 0), reaches=(2,), strike_loop=True,
                        stagger_colour=(240, 200, 190))
    resource(7, s, rows, foot(30), False)
    # Bosses (Renderer's types 76 and 89), for the scenes where bossesLeft counts them.
    s, rows = character('sp_boss_a', 36, 42, (60, 20, 90), (80, 40, 110), (255, 60, 60),
                        weapon_colour=(255, 60, 60), reaches=(2,), strike_loop=True,
                        stagger_colour=(200, 180, 220))
    resource(76, s, rows, foot(36), False)
    s, rows = character('sp_boss_b', 40, 46, (20, 40, 100), (40, 60, 120), (255, 60, 60),
                        weapon_colour=(255, 60, 60), reaches=(2,), strike_loop=True,
                        stagger_colour=(180, 200, 230))
    resource(89, s, rows, foot(40), False)
    # NPCs (layer 0): 67 the plot NPC (Wang Chao), 60-65 the others.
    for index, name, w, h, colour, mark in (
            (67, 'sp_npc_a', 18, 28, (230, 210, 40), (120, 60, 0)),
            (60, 'sp_npc_b', 20, 30, (240, 140, 30), (90, 40, 0)),
            (61, 'sp_npc_c', 22, 26, (235, 235, 235), (60, 60, 60)),
            (62, 'sp_npc_d', 16, 26, (240, 110, 170), (90, 0, 40)),
            (63, 'sp_npc_e', 20, 32, (130, 90, 40), (250, 230, 180)),
            (64, 'sp_npc_f', 18, 30, (110, 130, 170), (250, 230, 180)),
            (65, 'sp_npc_g', 20, 34, (250, 180, 40), (130, 30, 0))):
        walk = tuple(min(255, c + 25) for c in colour)
        s, rows = character(name, w, h, colour, walk, mark)
        resource(index, s, rows, foot(w), False)
    # 75: the portrait of the steered member in the top left corner (resumeGame's addFixedSprite
    # with state 1, 3 or 5 for party member 0, 1 or 2).
    s = Sprite('sp_face')
    back = s.picture(44, 44, (50, 50, 50))
    faces = [s.picture(36, 36, c) for c in ((40, 60, 200), (200, 40, 40), (40, 170, 80))]
    acts = [s.action([(s.frame([(back, 4, 4, 0), (f, 8, 8, 0)]), 10, 0, 0)]) for f in faces]
    resource(75, s, [(1, -1, 0, acts[0]), (3, -1, 0, acts[1]), (5, -1, 0, acts[2])], (0, 0, 0, 0), True)
    # 83 and 84: the markers resumeGame spawns on layer 5 over a boss (one sprite, two actions).
    s = Sprite('sp_mark')
    marks = [s.picture(12, 12, c) for c in ((255, 230, 0), (0, 230, 255))]
    acts = [s.action([(s.frame([(m, -6, -62, 0)]), 4, 0, 0), (s.frame([(m, -6, -66, 0)]), 4, 0, 0)])
            for m in marks]
    resource(83, s, [(0, -1, 0, acts[0])], (0, 0, 0, 0), True)
    resource(84, s, [(0, -1, 0, acts[1])], (0, 0, 0, 0), True)


RECORD = bytes(27)  # the SpriteManager record that ends each block: not used, all 0


def block(index):
    rows = RESOURCES[index][3]
    out = b''  # no sub-count shorts
    for state, direction, transform, action in rows:
        out += i8(state) + i8(direction) + i8(transform) + i8(0) + i16(action)
    return out + RECORD


COUNT = 90

# Key reactions of the party: a held direction key walks (state 1) that way at 4 pixels a frame.
# flags: bits 2-4 state + 1, bits 0-1 = 2 byte 2 is the direction, bits 5-6 = 3 bytes 3, 4 speed.
WALK_FLAGS = (2 << 2) | 2 | (3 << 5)
EFFECTS = [(1, WALK_FLAGS, UP, 0, -4), (1, WALK_FLAGS, DOWN, 0, 4),
           (1, WALK_FLAGS, LEFT, -4, 0), (1, WALK_FLAGS, RIGHT, 4, 0)]
# Keys 0-3 (up, down, left, right; the D-pad digits with the item table on) and 14-17 -> effects.
KEYS = {0: 1, 1: 2, 2: 3, 3: 4, 14: 1, 15: 2, 16: 3, 17: 4}


def object_dat():
    names, kinds, flags, sizes, subs, tail = [], [], [], [], [], b''
    for index in range(COUNT):
        if index in RESOURCES:
            name, resident, box, rows = RESOURCES[index]
        else:
            name, resident, box, rows = 'none', False, (0, 0, 0, 0), []
        kinds.append(0)
        flags.append(1 if resident else 0)
        sizes.append(len(rows))
        subs.append(0)
        tail += string(name) + b''.join(i16(v) for v in box)
        if resident:
            tail += block(index)
    out = u8(COUNT) + bytes(kinds) + bytes(flags) + bytes(sizes) + bytes(subs) + tail
    out += i8(0)  # skipped
    types = 20
    out += i8(types)
    for t in range(types):
        if t in (3, 18, 19):
            out += i8(1) + b''.join(i8(KEYS.get(k, 0)) for k in range(19))
        else:
            out += i8(0)
    out += i8(len(EFFECTS)) + b''.join(b''.join(i8(v) for v in e) for e in EFFECTS)
    return out


# ---------------------------------------------------------------- tile maps

class Map:
    def __init__(self, name, w, h, tileset, buffered, fill):
        self.name, self.w, self.h, self.tileset, self.buffered = name, w, h, tileset, buffered
        self.tiles = [[fill] * w for _ in range(h)]
        self.images = []

    def rect(self, x0, y0, x1, y1, tile):
        for y in range(y0, y1 + 1):
            for x in range(x0, x1 + 1):
                self.tiles[y][x] = tile

    def save(self, blocking, overlay=None):
        entries = b''
        if self.images:
            for n in range(len(self.images)):
                entries += bytes([1, 0, 0, 32 | n])  # mode 1: scrolls with the map
        entries += bytes([0, 0, 0, 16])  # tile layer 0
        header = bytes([1 if self.buffered else 0, self.w, self.h, 0, 0, 0, 0, 24, 24,
                        len(entries) // 4, 1, len(self.images)])
        out = u8(len(header)) + header + entries + string(self.tileset)
        out += bytes(t for row in self.tiles for t in row)
        out += bytes(1 if t in blocking else 0 for row in self.tiles for t in row)
        if self.images:
            out += string(overlay)
            for x, y, w, h in self.images:
                out += i16(x) + i16(y) + i16(w) + i16(h)
        write('/sc/%s.map' % self.name, out)


def town_map():
    write('/da/mp_town.dat', imageset([(16, 16, c) for c in (
        (60, 140, 60), (190, 170, 120), (110, 110, 110), (150, 50, 40), (50, 90, 200),
        (20, 90, 30))]))
    GRASS, ROAD, WALL, ROOF, WATER, TREE = range(6)
    m = Map('town', 40, 30, 'mp_town', False, GRASS)
    m.rect(0, 0, 39, 0, WALL)
    m.rect(0, 29, 39, 29, WALL)
    m.rect(0, 0, 0, 29, WALL)
    m.rect(39, 0, 39, 29, WALL)
    m.rect(1, 13, 39, 15, ROAD)  # the road, open to the east: port 0
    # Room above the road's end: the paid gate of mission 17 pushes the hero 32 px up from port 0.
    m.rect(39, 9, 39, 12, GRASS)
    m.rect(18, 1, 19, 28, ROAD)
    for x0, y0, x1, y1 in ((3, 3, 9, 8), (23, 3, 29, 8), (3, 19, 9, 25), (27, 19, 34, 25)):
        m.rect(x0, y0, x1, y1, ROOF)
    m.rect(31, 3, 36, 8, WATER)
    for x, y in ((15, 5), (16, 9), (22, 11), (10, 17), (15, 24), (22, 26), (36, 11), (35, 17)):
        m.tiles[y][x] = TREE
    # The square: a picture (image layer 0) under tiles that draw nothing.
    m.rect(20, 18, 25, 21, 255)
    m.images.append((20 * 16, 18 * 16, 96, 64))
    write('/da/mp_square.dat', imageset([(96, 64, (205, 200, 185))]))
    m.save({WALL, ROOF, WATER, TREE}, 'mp_square')


def woods_map():
    write('/da/mp_woods.dat', imageset([(16, 16, c) for c in (
        (150, 120, 80), (70, 110, 50), (90, 80, 80), (30, 80, 35), (100, 70, 40))]))
    DIRT, GRASS, ROCK, TREE, STUMP = range(5)
    m = Map('woods', 40, 30, 'mp_woods', True, GRASS)
    m.rect(0, 0, 39, 0, TREE)
    m.rect(0, 29, 39, 29, TREE)
    m.rect(0, 0, 0, 29, TREE)
    m.rect(39, 0, 39, 29, TREE)
    m.rect(0, 10, 20, 12, DIRT)  # the path from the west edge (port 0)
    m.rect(20, 10, 22, 16, DIRT)
    m.rect(20, 14, 39, 16, DIRT)  # on to the east edge (port 2)
    m.rect(5, 12, 7, 29, DIRT)  # the trail to the south edge (port 1)
    for x0, y0, x1, y1 in ((3, 2, 6, 6), (10, 3, 13, 7), (25, 2, 29, 7), (30, 19, 34, 24),
                           (12, 20, 15, 25), (33, 8, 36, 11)):
        m.rect(x0, y0, x1, y1, TREE)
    m.rect(16, 4, 18, 6, ROCK)
    m.rect(24, 22, 26, 24, ROCK)
    for x, y in ((9, 15), (17, 19), (27, 12), (36, 25), (3, 20)):
        m.tiles[y][x] = STUMP
    m.save({ROCK, TREE, STUMP})


def temple_map():
    write('/da/mp_temple.dat', imageset([(16, 16, c) for c in (
        (170, 160, 150), (120, 30, 30), (80, 70, 60), (200, 170, 60))]))
    FLOOR, WALL, PILLAR, ALTAR = range(4)
    m = Map('temple', 30, 24, 'mp_temple', False, FLOOR)
    m.rect(0, 0, 29, 1, WALL)
    m.rect(0, 22, 29, 23, WALL)
    m.rect(0, 0, 0, 23, WALL)
    m.rect(29, 0, 29, 23, WALL)
    m.rect(0, 10, 0, 12, FLOOR)  # the gate in the west wall (port 0)
    for x in (8, 14, 20):
        m.rect(x, 5, x, 6, PILLAR)
        m.rect(x, 16, x, 17, PILLAR)
    m.rect(24, 9, 26, 13, ALTAR)
    m.save({WALL, PILLAR, ALTAR})


# ---------------------------------------------------------------- scenes

LAYERS = 6
CAPACITY = [8, 8, 3, 4, 4, 8]


def actor(x, y, type_, state=0, direction=0, kind=0, cell=0):
    out = i16(x) + i16(y) + i8(type_) + i8(state) + i8(direction) + i8(kind) + i8(0) + i8(0) + i16(cell)
    return out + i8(0) + i16(0) + i16(0) + i16(0) + i16(0) + i8(0) + i8(0)


def scene(scene_id, entry, map_name, resources, layers, ports, steered):
    out = string(map_name) + i8(len(resources))
    for index in resources:
        out += i8(index) + block(index)
    for layer in range(LAYERS):
        actors = layers.get(layer, [])
        out += i8(len(actors)) + b''.join(actors)
    out += i8(len(ports))
    for port in ports:
        out += bytes(v & 0xFF for v in port)
    out += i8(steered)
    write('/sc/scene_%d_%d.dat' % (scene_id, entry), out)


TOWN, WOODS, TEMPLE = 0, 1, 2
KEEP, FIGHTER = -1, 1


def scenes():
    # Ports: tiles x, y, w, h, target scene, entry, target tile x, y, facing. The hero lands
    # with y = 16 * tile y - 17 (resumeGame's rounding).
    town = {0: [actor(200, 260, 67, direction=UP, kind=0, cell=1),
                actor(520, 190, 60, direction=LEFT, kind=0),
                actor(120, 170, 61, direction=DOWN, kind=1),
                actor(330, 420, 62, direction=LEFT, kind=3),
                # The road guard (the constable's figure), north of the road near port 0.
                actor(600, 206, 64, direction=DOWN, kind=5)]}
    for entry in (0, 1):
        scene(TOWN, entry, 'town', [67, 60, 61, 62, 64], town,
              [(39, 13, 1, 3, WOODS, 0, 2, 12, RIGHT)], KEEP)
    woods = {0: [actor(120, 200, 63, direction=LEFT, kind=2, cell=2),
                 actor(600, 280, 64, direction=LEFT, kind=0, cell=3)],
             1: [actor(300, 180, 6), actor(360, 250, 6), actor(420, 200, 6), actor(520, 250, 7)]}
    for entry in (0, 1):
        scene(WOODS, entry, 'woods', [63, 64, 6, 7], woods,
              [(0, 10, 1, 3, TOWN, 1, 37, 15, LEFT), (5, 29, 3, 1, TOWN, 1, 37, 15, LEFT),
               (39, 14, 1, 3, TEMPLE, 0, 2, 12, RIGHT)], FIGHTER)
    temple = {0: [actor(340, 190, 65, direction=LEFT, kind=4, cell=4)],
              1: [actor(275, 130, 7), actor(275, 290, 7)]}
    scene(TEMPLE, 0, 'temple', [65, 7], temple, [(0, 10, 1, 3, WOODS, 1, 37, 17, LEFT)], FIGHTER)


# ---------------------------------------------------------------- settings

def settings():
    # 360 x 360; bit 0: the D-pad digits give keys 0-4, bit 1: sound on; the key map; soft keys.
    keys = [1, 6, 2, 5, 8, ord('0'), ord('1'), ord('3'), ord('7'), ord('9'), ord('*'), ord('#'),
            -6, -7, ord('2'), ord('8'), ord('4'), ord('6'), ord('5')]
    write('/gd/config.dat', varint(360) + varint(360) + i8(3) + b''.join(i8(k) for k in keys)
          + i8(-6) + i8(-7))
    start_x, start_y = 200, 176
    game = i8(24) + i8(8) + i8(LAYERS) + i8(1) + i8(4) + i8(8)
    game += b''.join(u8(c) + i8(0) for c in CAPACITY)
    game += i8(2) + i8(0) + i8(0)
    game += i8(TOWN) + i8(0) + i16(start_x) + i16(start_y)  # LevelData
    write('/gd/game.dat', game)
    # GameState.startNewGame puts the hero at (x, y rounded down to 16n - 1, plus 30).
    write('/gd/debug.dat', i32(start_x) + i32(start_y) + i32(0) + i32(TOWN) + i32(0))


def main():
    make_resources()
    for s in SPRITES.values():
        s.save()
    write('/gd/object.dat', object_dat())
    town_map()
    woods_map()
    temple_map()
    scenes()
    settings()


if __name__ == '__main__':
    main()
