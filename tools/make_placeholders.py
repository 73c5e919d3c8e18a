#!/usr/bin/env python3
"""Write BLANK PLACEHOLDER resources, and the story world's data files, into src/main/resources.

The game's art, sound and animation files are not part of this tree. Every file this
script writes is a blank stand-in with the exact, case-sensitive name the code opens:

  * PNG   - a fully transparent image of the given size (.png and .mpng; a .mpng is a
            plain PNG);
  * MIDI  - a silent Standard MIDI File (format 0, one track holding only end-of-track,
            two seconds in, so a looping track does not restart at once);
  * .pkg  - named entries, each a transparent PNG:
              short count; count x { UTF name; int len; byte[len] png }
  * .ct   - an animation (read by Animation.load), all big-endian:
              short M; M x { byte sheet; short x; short y; short w; short h }       modules
              short F; F x { byte P; P x { short module; short dx; short dy; byte transform } }
              short S; S x { short N; N x { short frame; short duration; short value } }
            every step shows its own frame; every frame is one piece showing module 0 (a
            transparent w x h cut-out) with its bottom centre on the origin (or at dx, dy);
            module i is cut at (i * w, 0), so the sheet is modules * w wide.

Nothing recognisable is drawn. The tables below are the only thing to edit: add a row for
each resource the code opens. Run from anywhere: python3 tools/make_placeholders.py
Standard library only.
"""

import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), os.pardir,
                    "src", "main", "resources")

# ---------------------------------------------------------------------------------------
# Tables
# ---------------------------------------------------------------------------------------

# (path, width, height): a transparent PNG (.png or .mpng).
PNGS = [
    # SplashScreen: the boot animation (0 is the full-screen backdrop), logo, exit prompt
    ("/splashImage0.png", 240, 320),
    ("/splashImage1.png", 64, 32),
    ("/splashImage2.png", 64, 32),
    ("/splashImage3.png", 64, 32),
    ("/splashImage4.png", 64, 32),
    ("/mainlogo.png", 240, 320),
    ("/exit1.png", 240, 320),
    ("/exit2.png", 240, 320),
    # BattleCanvas.loadImages: shadow, status ring and icons, number fonts (11 glyphs each)
    ("/shadow_1.mpng", 32, 12),
    ("/status_ring_1.mpng", 117, 19),
    ("/status_icons_1.mpng", 204, 12),
    ("/num_small_1.mpng", 55, 7),
] + [(p, 132, 16) for p in ("/num_enemy_1.mpng", "/num_enemy_alt_1.mpng", "/num_enemy_mode_1.mpng",
                            "/num_crit_1.mpng", "/num_hero_1.mpng", "/num_heal_1.mpng",
                            "/num_hit_1.mpng", "/num_glow_1.mpng")] + [
    (p, 121, 14) for p in ("/num_enemy_s_1.mpng", "/num_enemy_mode_s_1.mpng", "/num_crit_s_1.mpng",
                           "/num_hero_s_1.mpng", "/num_heal_s_1.mpng", "/num_hit_s_1.mpng",
                           "/num_glow_s_1.mpng")
] + [
    # GameMap, stages 0 and 1 only: ONE 24 x 24 floor tile per image (the maps declare tileCounts 1)
    ("/map%d/floor_%d_1.mpng" % (s, k), 24, 24) for s, n in ((0, 3), (1, 5)) for k in range(n)
] + [
    ("/yunying_1.mpng", 96, 48),              # stage 0 cloud shadow
    ("/wu_1.mpng", 120, 60),                  # stage 1 fog bank
    ("/yun_0_1.mpng", 16, 16),                # stage 1 sparks
    ("/yun_1_1.mpng", 12, 12),
    ("/yun_2_1.mpng", 8, 8),
    ("/Map_01_1.mpng", 12, 12),               # minimap cell (12 px per tile)
    ("/Map_04_1.mpng", 10, 8),                # minimap player icon: drawn at -5,-4, or -4,-5 turned
    ("/jiao_1.mpng", 12, 12),                 # minimap frame corner (drawn 3 px outside, 9 in)
    # Game: markers, bars, dialogue box corners, party faces
    ("/marker_1.mpng", 12, 8),                # battle/target marker over a head
    ("/mapmark_1.mpng", 8, 8),                # minimap marker
    ("/maparrow_1.mpng", 8, 8),               # minimap exit arrow (points up)
    ("/arrow_1.mpng", 8, 6),                  # dialogue continue arrow
    ("/statusbar_1.mpng", 240, 20),
    ("/night_1.mpng", 240, 40),               # GameMap stacks it 8 times: 8 x 40 = 320
    # MessagePanel.drawFrame cuts frame_top (frameTopImage) with frame_bottom's height: keep equal
    ("/frame_top_1.mpng", 8, 8),
    ("/frame_bottom_1.mpng", 8, 8),
    ("/faces_1.mpng", 69, 24),                # GameMenu 2045 cuts 23 x 24 at x = 23 * stage 0..2
    ("/chatu1_1.mpng", 240, 150),             # story picture (MessagePanel.banner)
    # MainCanvasView (bagua puzzle): two 7 x 9 arrows cut at x 0 and 7, caption
    ("/LR_1.mpng", 14, 9),
    ("/wenzi_2_1.mpng", 25, 12),
    # PathActor devices (drawn whole)
    ("/futai1.png", 24, 24),                  # floating platform
    ("/futai2.png", 20, 10),                  # its shadow
    ("/ftf.png", 24, 24),
    ("/fire_1.mpng", 24, 24),
] + [(p, 24, 24) for p in ("/box_1.mpng", "/box1_1.mpng")] + [
    ("/w_%d_1.mpng" % n, 24, 48) for n in (1, 2, 3)
] + [(p, 48, 48) for p in ("/jiguanmen_1.mpng", "/jiguanmen1_1.mpng")]

# path: a flat colour instead of transparency, so that the field can be told apart while
# playing: ground and wall tiles, the characters, the map objects and the chest.
FLAT = {"/map1/floor_0_1.mpng": 0x5A7F3A, "/map1/floor_1_1.mpng": 0x4A3A2A,
        "/map0/floor_0_1.mpng": 0x6F6A50, "/map0/floor_1_1.mpng": 0x3A3A4A,
        "/hero0_0_1.mpng": 0xC03030, "/hero1_0_1.mpng": 0x3050C0, "/hero2_0_1.mpng": 0x30A030,
        "/npcA_0_1.mpng": 0xD0B050, "/npc150_0_1.mpng": 0xD0B050, "/hama_0_1.mpng": 0x8040A0, "/enemy3_0_1.mpng": 0x8040A0,
        "/map_0_0_1.mpng": 0x2F4F2F, "/map_1_0_1.mpng": 0x2F4F2F,
        "/box_1.mpng": 0xA06020, "/box1_1.mpng": 0x603010, "/futai1.png": 0x909090}

# path: a silent MIDI file.
MIDIS = [
    "/sound1.mid",            # SplashScreen sound prompt
    # MusicPlayer.loadTracks (mind the upper-case .MID names)
    "/menu.mid",
    "/city_YuZhou.MID",
    "/city_QingYun.MID",
    "/city_KuangDong.MID",
    "/city_KunLun.mid",
    "/end_1.mid",
]

# (path, [(entry name, width, height), ...]): a .pkg of transparent PNG entries.
PKGS = [
    # GameMenu.loadImages; sizes cover the regions GameMenu cuts from each image
    ("/ui.pkg", [
        ("+_1.mpng", 7, 7),
        ("__1.mpng", 7, 7),
        ("jiao_1.mpng", 8, 8),
        ("money_1.mpng", 12, 12),
        ("wenzi_1_1.mpng", 24, 384),          # 16 label rows (GameMenu 2889 cuts a 24-high row 15)
        ("wenzi_3_1.mpng", 209, 11),          # captions up to x = 165 + 44
        ("wenzi_3b_1.mpng", 209, 11),
        ("xuetiao_1.mpng", 74, 27),
        ("xing_1.mpng", 10, 10),
        ("ui001_1.mpng", 28, 24),
        ("ui001_1_1.mpng", 16, 16),
        ("ui001_2_1.mpng", 16, 16),
        ("ui001_3_1.mpng", 16, 16),
        ("ui001_4_1.mpng", 16, 16),
        ("ui001_5_1.mpng", 16, 16),
        ("ui001_6_1.mpng", 16, 16),
        ("ui001_7_1.mpng", 16, 16),
        ("ui001_8_1.mpng", 16, 16),
        ("properties-bing_1.mpng", 16, 16),
        ("properties-huo_1.mpng", 16, 16),
        ("properties-lei_1.mpng", 16, 16),
        ("zhuangbei_jiandou_1.mpng", 10, 7),  # two 5 x 7 arrows
        ("zhuangbei_jiandou2_1.mpng", 9, 8),
        ("bantou_1.mpng", 28, 24),
        ("mingzi_1.mpng", 35, 33),            # three 35 x 11 name plates
        ("ui005_1.mpng", 9, 24),
        ("ui006_1.mpng", 7, 16),
        ("ui009-jiatou1_1.mpng", 16, 16),
        ("ui009-jiatou2_1.mpng", 16, 16),
        ("ui009-jiatou3_1.mpng", 16, 16),
        ("digital_1.mpng", 55, 7),            # eleven 5 x 7 glyphs
        ("hand_1.mpng", 12, 12),
        ("map_06_1.mpng", 9, 6),
        ("duihao_1.mpng", 20, 18),
        ("fanhui_1.mpng", 20, 18),
        ("ui001_shipin_1.mpng", 16, 16),
        ("ui_toubu_1.mpng", 16, 16),
        ("ui001_yifu_1.mpng", 16, 16),
    ]),
]

# .ct animations. Keys:
#   path      the .ct resource
#   seqs      number of sequences
#   steps     steps per sequence (each step shows its own blank frame)
#   w, h      size of the one module (the blank cut-out every frame shows)
#   frames    minimum frame count (default seqs * steps)
#   modules   module count (default 1; a map .ct needs more than its largest object id)
#   duration  ticks per step (callers show a step for duration + 1 ticks)
#   values    per-step values (Animation.frameValue), cycled over the steps (default [0])
#   dx, dy    piece offset from the origin (default -w // 2, -h: bottom centre on the origin)
#   sheet     optional: the single-sheet .mpng to write along with it (modules * w x h), or
#   pkg       optional: (pkg path, prefix): writes the .pkg with entry prefix + "_0_1.mpng"
# Character sets (BaseActor.setupTransitions picks the sequence per stage; queueAnimation also uses
# 28 and 37 in any stage, so every set has at least 38): 24 x 48, origin at the feet.
CTS = [
    # MainCanvasView (bagua puzzle): states 1..16 and 25 index sequences, marks are frames 16..23
    dict(path="/bagua.ct", seqs=26, steps=1, w=32, h=32, frames=24, sheet="/bagua_1.mpng"),
    # BattleCanvas: enemy 3 (setupTransitions uses rows 0-19; the knock-out lasts 4 x 3 frames)
    dict(path="/enemy3.ct", seqs=20, steps=4, w=32, h=32, duration=2, sheet="/enemy3_0_1.mpng"),
    # GameMap: module-only object sheets (8 modules of 24 x 24 in a row); exit arrows: 0 vertical,
    # 1 horizontal
] + [dict(path="/map_%d.ct" % s, seqs=0, steps=0, w=24, h=24, modules=8, sheet="/map_%d_0_1.mpng" % s)
     for s in (0, 1)] + [
    dict(path="/jiantou0.ct", seqs=2, steps=1, w=16, h=16, pkg=("/jiantou0.pkg", "jiantou0")),
] + [
    # Game: hero roles (stages 0..2: largest index 40, stage 2's frameClimb)
    dict(path="/hero%d.ct" % n, seqs=41, steps=1, w=24, h=48, sheet="/hero%d_0_1.mpng" % n) for n in range(3)
] + [
    # Game.animSetA/B/C/150 and Actor's hama: stages served and their largest index; >= 38 for 37
    dict(path="/%s.ct" % name, seqs=seqs, steps=1, w=24, h=48, sheet="/%s_0_1.mpng" % name)
    for name, seqs in (("npcA", 74),      # 103-106,108,110,112-117,120,121,124-129,190,191: 73
                       ("npcB", 38),      # 109: 20
                       ("npcC", 41),      # 111, 119: 40
                       ("npc150", 38),    # 150: 2
                       ("hama", 38))      # 122: 10
] + [
    # BaseActor.paintFrame: drawMode 1..7 plays sequences 0, 1, 4, 5, 7, 6, 2
    dict(path="/effect.ct", seqs=8, steps=1, w=32, h=32, sheet="/effect_0_1.mpng"),
    # ScriptAction: frame = portraitId, origin at the dialogue box's top left (mirrored: top right)
    dict(path="/portrait.ct", seqs=0, steps=0, w=60, h=80, frames=8, dx=0, sheet="/portrait_0_1.mpng"),
    # PathActor devices: sequence counts from their setSequence values
    dict(path="/men.ct", seqs=3, steps=1, w=48, h=48, pkg=("/men.pkg", "men")),
    dict(path="/jiguan.ct", seqs=3, steps=1, w=24, h=48, pkg=("/jiguan.pkg", "jiguan")),
    dict(path="/lazhu.ct", seqs=1, steps=1, w=24, h=48, pkg=("/lazhu.pkg", "lazhu")),
    dict(path="/huoba.ct", seqs=1, steps=1, w=24, h=48, pkg=("/huoba.pkg", "huoba")),
    # the flame hurts the hero only on steps whose value is > 0
    dict(path="/penghuo.ct", seqs=1, steps=4, w=32, h=48, duration=3, values=[0, 0, 1, 1],
         pkg=("/penghuo.pkg", "penghuo")),
    dict(path="/pubu.ct", seqs=4, steps=1, w=48, h=48, sheet="/pubu_0_1.mpng"),
]

# ---------------------------------------------------------------------------------------
# Writers
# ---------------------------------------------------------------------------------------


def png_bytes(w, h, rgb=None):
    """A fully transparent RGBA PNG of w x h, or one flat opaque colour."""
    def chunk(kind, data):
        body = kind + data
        return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xffffffff)
    pixel = b"\x00" * 4 if rgb is None else struct.pack(">I", rgb << 8 | 0xff)
    raw = b"".join(b"\x00" + pixel * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))


def midi_bytes():
    """A silent Standard MIDI File: format 0, one track with only the end-of-track event,
    384 ticks (two seconds at the default tempo) after the start."""
    track = b"\x83\x00\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


def utf(s):
    """Java DataOutputStream.writeUTF for the plain names used here."""
    data = s.encode("utf-8")
    if "\0" in s or any(ord(c) > 0xffff for c in s):
        raise ValueError("name needs modified UTF-8: %r" % s)
    return struct.pack(">H", len(data)) + data


def pkg_bytes(entries):
    out = [struct.pack(">h", len(entries))]
    for name, w, h in entries:
        png = png_bytes(w, h)
        out.append(utf(name) + struct.pack(">i", len(png)) + png)
    return b"".join(out)


def ct_bytes(spec):
    seqs, steps, w, h = spec["seqs"], spec["steps"], spec["w"], spec["h"]
    frames = max(spec.get("frames", 0), seqs * steps)
    modules = spec.get("modules", 1)
    duration = spec.get("duration", 1)
    values = spec.get("values", [0])
    dx, dy = spec.get("dx", -(w // 2)), spec.get("dy", -h)
    out = [struct.pack(">h", modules)]
    for i in range(modules):
        out.append(struct.pack(">bhhhh", 0, i * w, 0, w, h))
    out.append(struct.pack(">h", frames))
    for _ in range(frames):
        out.append(struct.pack(">b", 1) + struct.pack(">hhhb", 0, dx, dy, 0))
    out.append(struct.pack(">h", seqs))
    for s in range(seqs):
        out.append(struct.pack(">h", steps))
        for j in range(steps):
            out.append(struct.pack(">hhh", s * steps + j, duration, values[j % len(values)]))
    return b"".join(out)


def write(path, data):
    full = os.path.normpath(os.path.join(ROOT, path.lstrip("/")))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)
    return full


# ---------------------------------------------------------------------------------------
# The story world: maps, exits, NPC and device records, script rows and texts
# ---------------------------------------------------------------------------------------
# Map file (GameMap.loadMapFile): UTF "MAP2DV1.0.0", UTF name, byte layers; per layer:
#   byte flags (layout << 4 | cell width), short imageCount, imageCount x short tileCount,
#   short originRow, originCol, rows, cols, tileW, tileH, then the cells last-first.
#   Layers here: 0 ground (one 24 x 24 tile per floor image), 1 objects (layout 2, ids into
#   the map sheet), 2 collision (layout 3: 0 walkable, 1-10 blocked, 11+ walkable trigger).
# Event table (GameMap.loadEventTable): short rows, short cols, rows x cols short. Columns:
#   0/2/4 row, 1/3 col, 5 arrival facing, 6 label text, 7 destination map, 8 row, 9 col,
#   11 style (-1 place name, 0-3 exit north/east/south/west).
# Records (Game.loadRecords): short n, n x (short len, len x short) for the NPCs
#   (Actor.applyState), then the same for the devices (PathActor.applyState).
# Script (Game.loadScript): short n, n x UTF text; short n, n x (short len, len x short) rows.
#   A group starts with {-100, trigger, a, b, map, progressMin, progressMax, progressSet}:
#   trigger 0 = confirm facing actor (stage a, spawnCount b), 1 = stepping on collision
#   code a, 3 = entering the map. It runs when questProgress[0] is in [min, max], and
#   sets questProgress[0] to progressSet (when >= 0) as it starts. The table ends with {-100}.

def rows_block(rows):
    out = struct.pack(">h", len(rows))
    for r in rows:
        out += struct.pack(">h", len(r)) + b"".join(struct.pack(">h", v) for v in r)
    return out


def map_file(name, ground_images, plan):
    """plan: list of strings; '#' wall, '.' floor, 'T' tree object (blocked), 'w' water
    (blocked), digits 4-9 blocked floor markers, 'a'..'e' trigger codes 11..15."""
    R, C = len(plan), len(plan[0])
    ground = [[2 if ch in "#w" else 1 for ch in row] for row in plan]
    objects = [[1 if ch == "T" else 0 for ch in row] for row in plan]

    def code(ch):
        if ch in "#Tw":
            return 1
        if ch.isdigit():
            return int(ch)
        if ch in "abcde":
            return 11 + "abcde".index(ch)
        return 0
    collision = [[code(ch) for ch in row] for row in plan]

    def layer(flags, counts, cells):
        o = struct.pack(">bh", flags, len(counts)) + b"".join(struct.pack(">h", n) for n in counts)
        o += struct.pack(">hhhhhh", 0, 0, R, C, 24, 24)
        for r in reversed(range(R)):
            for c in reversed(range(C)):
                o += struct.pack(">b", cells[r][c])
        return o
    return (utf("MAP2DV1.0.0") + utf(name) + struct.pack(">b", 3)
            + layer(0x00, [1] * ground_images, ground)
            + layer(0x20, [], objects)
            + layer(0x30, [], collision))


def exits_file(rows):
    out = struct.pack(">hh", len(rows), 12)
    for (row, col, facing, label, dest, drow, dcol, style) in rows:
        out += struct.pack(">12h", row, col, row, col, row, facing, label, dest, drow, dcol, 0, style)
    return out


TEXTS = []


def T(s):
    """Index of a script text, added once."""
    if s not in TEXTS:
        TEXTS.append(s)
    return TEXTS.index(s)


WALL = "#" * 20
VILLAGE = [WALL[:10] + "." + WALL[11:]] + ["#" + "." * 18 + "#" for _ in range(22)] + [WALL]
WILD = [WALL] + ["#" + "." * 18 + "#" for _ in range(22)] + [WALL[:10] + "." + WALL[11:]]


def put(plan, row, col, ch):
    plan[row] = plan[row][:col] + ch + plan[row][col + 1:]


for r, c in ((3, 3), (3, 16), (20, 2), (21, 17)):
    put(VILLAGE, r, c, "T")
for r, c in ((6, 5), (6, 14), (12, 5), (12, 14), (5, 14), (11, 5)):
    put(VILLAGE, r, c, "4")                     # where the villagers stand; the counters behind
                                                # the shop keeper and the innkeeper (they have no
                                                # animation facing up)
# the wild: a wall across row 12 with the door's gap at columns 9-10
WILD[12] = "#" * 9 + ".." + "#" * 9
for c in range(2, 8):
    put(WILD, 20, c, "w")                    # water the platform crosses
put(WILD, 20, 2, ".")
put(WILD, 2, 3, "T")
put(VILLAGE, 22, 1, "a")                    # a path in the grass: leads into the wild (code 11)
put(WILD, 23, 10, "b")                      # the exit tile: the fog lifts as the hero leaves (code 12)

WORLD = {
    0: dict(name="village", images=3, plan=VILLAGE,
            exits=[(0, 10, 0, T("北方山林"), 1, 22, 10, 0)],
            npcs=[[0, 103, -1, -1, 6, 5, 0, 2],
                  [1, 104, -1, -1, 6, 14, 0, 2],
                  [2, 105, -1, -1, 12, 5, 0, 2],
                  [3, 106, 0, 2, 12, 14, 0, 2,      # at home until she joins (progress 3),
                   5, 99, 12, 14, 0, 2],            # and again once she has gone home (5)
                  [4, 190, 0, 99, 17, 3, 17, 16]],
            devices=[[5, 0, 9, 17, 0, 6201, 6204, 0]]),
    1: dict(name="wild", images=5, plan=WILD,
            exits=[(23, 10, 2, T("村庄"), 0, 1, 10, 2)],
            npcs=[[0, 122, 0, 99, 4, 15, 0, 3]],
            devices=[[2, 0, 16, 4],
                     [1, 0, 12, 9],
                     [0, 0, 20, 1, 20, 7],
                     [201, 18, 15, 0, 0, 0],
                     [7, 6, 6, 10],
                     [4, 0, 6, 16]]),
}

# Script rows (ScriptAction; args[0] the completion code, args[1] the opcode). In the list
# below a string on its own is a label for the next row, and a string inside a row is replaced
# by that label's row index (jump targets are absolute rows). Story progress questProgress[0]:
# 0 new game, 1 after the opening, 2 the elder has given the parcel, 3 Wen Ya has joined,
# 4 after the fog in the wild, 5 after the choice at the village gate, 6 Wen Ya is at home.
# Portraits (frames of /portrait.ct): 0 hero, 1 elder, 2 Wen Ya, 3 innkeeper, 4 pedlar,
# 5 shop keeper.
HERO, ELDER, WENYA = T("皇甫麟"), T("村长"), T("温雅")
INNKEEPER, PEDLAR, SHOPKEEPER = T("掌柜"), T("货郎"), T("店主")
PARCEL = 6501                                   # "包裹", the elder's parcel for Wen Ya


def say(kind, ident, portrait, name, text):
    """Dialogue (opcode 0) of actor (kind, ident)."""
    return [-1, 0, kind, ident, portrait, name, T(text)]


def choice(prompt, first, first_to, second, second_to):
    """Choice (opcode 1): jumps to the row of the chosen option."""
    return [-2, 1, 0, T(prompt), T(first), first_to, T(second), second_to]


END = [-3, 27]

SCRIPT_ITEMS = [
    # ---- map 0, the village ----
    # Opening, on first entering the village: a picture, night falls, the hero walks in, Wen Ya
    # runs to meet him, the ground shakes, a memory, then morning.
    [-100, 3, 0, 0, 0, 0, 0, 1],
    [-1, 22, 1, T("十年前，一场大火烧毁了皇甫家。如今，皇甫麟回到了青云村。")],
    [-1, 8, 1, 0],                              # black at once
    [-1, 30, 0],                                # night
    [-1, 17, 1, 12, 10],                        # camera to the village square
    [-1, 8, 0, 1],                              # fade in
    [-1, 6, 20, 10, 0, 8],                      # pan to the hero
    [-1, 4, 0, 0, 0, 17, 10, 1],                # the hero walks in, the camera follows
    say(0, 0, 0, HERO, "十年了，村子还是老样子。"),
    [-1, 4, 106, 3, 0, 16, 10, 0],              # Wen Ya runs to meet him
    [-1, 5, 106, 3, 0, 0],                      # and faces him
    say(106, 3, 2, WENYA, "是麟哥哥吗？你可回来了！"),
    [-1, 7, 4, 4, 16],                          # the ground shakes
    [-1, 2, 106, 3, -99, 12, 0, 0, 0],          # she flickers with fright
    say(106, 3, 2, WENYA, "北边山林又闹妖怪了，地都在动。"),
    [-1, 11, 0],                                # the north exit is marked
    say(106, 3, 2, WENYA, "村长正找你呢，快去吧。"),
    [-1, 28, 0],                                # memory colours
    say(0, 0, 0, HERO, "（那一夜的火光，我还记得……）"),
    [-1, 28, 1],
    [-1, 9, 1],                                 # cover
    [-1, 10, 106, 3, 12, 14, 2, 0],             # Wen Ya back at her door
    [-1, 33, 190, 4, 0, 84, 420, 0],            # the pedlar back at the west end of his round
    [-1, 30, 1],                                # day
    [-1, 9, 0],                                 # reveal
    [-1, 19, T("第二天清晨")],
    END,
    # Back from the wild with Wen Ya: she may go home (leaves the party) or stay.
    [-100, 3, 0, 0, 0, 4, 4, 5],
    [-1, 10, 1, 1, 2, 10, 0, 0],                # Wen Ya steps out beside the hero
    say(1, 1, 2, WENYA, "到家了。我该回去看看了。"),
    choice("让温雅离队？", "回家吧", "gate_leave", "一起走", "gate_stay"),
    "gate_leave",
    [-1, 4, 1, 1, 0, 5, 10, 0],                 # she walks off
    [-1, 20, 1, 0, 1],                          # leaves the party
    [-1, 10, 106, 3, 12, 14, 2, 0],             # and is at home again
    [-1, 3, 106, 3, 99],
    [-1, 19, T("温雅离开了队伍")],
    END,
    "gate_stay",
    say(1, 1, 2, WENYA, "好，那我再陪你走走。"),
    [-1, 34],                                   # she falls in behind the hero
    END,
    # The next time in the village she is at home (placed by her record): if she stayed with
    # the hero, she leaves the party now (leaving is a no-op when she already went home).
    [-100, 3, 0, 0, 0, 5, 5, 6],
    [-1, 20, 1, 0, 1],
    say(106, 3, 2, WENYA, "我在家等你回来。"),
    END,
    # The elder, once after the opening: the parcel for Wen Ya.
    [-100, 0, 103, 0, 0, 1, 1, 2],
    [-1, 5, 103, 0, 0, 0],
    say(103, 0, 1, ELDER, "麟儿，你回来得正好。"),
    say(103, 0, 1, ELDER, "这个包裹，请替我交给温雅姑娘。"),
    [-1, 15, 0, 0, PARCEL, 0, 0, 0],            # the parcel is found
    END,
    # The elder: a choice of two questions.
    [-100, 0, 103, 0, 0, 0, 99, -1],
    [-1, 5, 103, 0, 0, 0],
    say(103, 0, 1, ELDER, "麟儿，有什么事？"),
    choice("打听什么？", "北边山林", "elder_wild", "温雅姑娘", "elder_wenya"),
    "elder_wild",
    say(103, 0, 1, ELDER, "山林里多雾，妖怪出没，千万当心。"),
    END,
    "elder_wenya",
    [-1, 6, 12, 14, 0, 8],                      # the camera shows her house
    say(103, 0, 1, ELDER, "温雅姑娘就住在那边。"),
    [-1, 6, 0, 0, 3, 8],                        # and comes back to the hero
    END,
    # The shop keeper: buy? then the shop.
    [-100, 0, 104, 1, 0, 0, 99, -1],
    [-1, 5, 104, 1, 0, 0],
    say(104, 1, 5, SHOPKEEPER, "欢迎光临！"),
    choice("要买东西吗？", "买", "shop_buy", "不买", "shop_no"),
    "shop_buy",
    [-3, 29],
    "shop_no",
    say(104, 1, 5, SHOPKEEPER, "慢走，欢迎再来。"),
    END,
    # The innkeeper: a night for 50 money (opcode 16 ends the event itself).
    [-100, 0, 105, 2, 0, 0, 99, -1],
    [-1, 5, 105, 2, 0, 0],
    say(105, 2, 3, INNKEEPER, "客官，住一晚五十文。"),
    choice("要住店吗？", "住店", "inn_stay", "不住", "inn_no"),
    "inn_stay",
    [0, 16, "inn_poor", 50],
    "inn_poor",
    say(105, 2, 3, INNKEEPER, "钱不够啊，客官。"),
    END,
    "inn_no",
    say(105, 2, 3, INNKEEPER, "客官慢走。"),
    END,
    # Wen Ya, before the elder has given the parcel.
    [-100, 0, 106, 3, 0, 0, 1, -1],
    [-1, 5, 106, 3, 0, 0],
    say(106, 3, 2, WENYA, "村长正找你呢。"),
    END,
    # Wen Ya, with the parcel: takes it, joins, learns a skill.
    [-100, 0, 106, 3, 0, 2, 2, 3],
    [-1, 5, 106, 3, 0, 0],
    say(0, 0, 0, HERO, "温雅，村长托我带来这个。"),
    [-1, 23, 0, 0, PARCEL, 0, 0, 0],            # the parcel is handed over
    say(106, 3, 2, WENYA, "多谢！你要去北边山林？我同你去。"),
    [-1, 3, 106, 3, -99],                       # the villager figure goes
    [-1, 20, 1, 0, 0],                          # and she joins
    [-1, 10, 1, 1, 12, 14, 2, 0],               # shown where she stood
    [-1, 34],                                   # she walks to the hero and falls in
    [-1, 24, 1, 2100],
    [-1, 19, T("温雅加入了队伍")],
    END,
    # Wen Ya at home again, after she left the party.
    [-100, 0, 106, 3, 0, 5, 99, -1],
    [-1, 5, 106, 3, 0, 0],
    say(106, 3, 2, WENYA, "路上小心，早点回来。"),
    END,
    # The pedlar on his round.
    [-100, 0, 190, 4, 0, 0, 99, -1],
    say(190, 4, 4, PEDLAR, "针头线脑，样样都有！"),
    END,
    # The chest (device 5, 0): its item and extras, and it is marked opened.
    [-100, 0, 5, 0, 0, 0, 99, -1],
    [-3, 15, 1, 5, 0],
    # The path in the grass, south-west corner: into the wild.
    [-100, 1, 11, 0, 0, 0, 99, -1],
    [-1, 19, T("草丛里有条小路")],
    [-3, 14, 1, 21, 2, 0],
    # ---- map 1, the wild ----
    # First time in the wild with Wen Ya: fog, she leads the way for a while.
    [-100, 3, 0, 0, 1, 3, 3, 4],
    [-1, 21, 0],                                # fog
    say(1, 1, 2, WENYA, "起雾了，我来带路。"),
    [-1, 26, 1],                                # she walks
    [-1, 4, 1, 1, 0, 19, 10, 1],
    say(1, 1, 2, WENYA, "北边就是八卦阵，门要用机关打开。"),
    [-1, 26, 0],                                # the hero walks again
    END,
    # Leaving by the south exit: the fog lifts (only stage 1 has a fog image).
    [-100, 1, 12, 0, 1, 0, 99, -1],
    [-1, 21, 1],
    END,
    # The switch opens the door.
    [-100, 0, 2, 0, 1, 0, 99, -1],
    [-1, 12, 2, 0, 0, 0],
    [-1, 12, 1, 0, 1, 0],                       # trigMode 1: an open door does not hang it
    [-1, 13, 1, 0],
    END,
    # Standing on the platform and pressing confirm rides it across the water.
    [-100, 0, 0, 0, 1, 0, 99, -1],
    [-1, 12, 0, 0, 0, 0],
    END,
    # Pushing the stone pillar (north of the door, from above) slides it along its track.
    [-100, 0, 4, 0, 1, 0, 99, -1],
    [-1, 12, 4, 0, 0, 0],
    END,
    # The bagua device: the puzzle, then its result.
    [-100, 0, 7, 6, 1, 0, 99, -1],
    say(0, 0, 0, HERO, "是八卦阵，试试看。"),
    [-1, 31],
    [0, 32, "bagua_solved", "bagua_not"],
    "bagua_solved",
    [-1, 19, T("八卦阵破了")],
    END,
    "bagua_not",
    say(0, 0, 0, HERO, "解不开，下次再来吧。"),
    END,
    # The toad: the party gathers, a battle with enemy 3, then it is gone.
    [-100, 0, 122, 0, 1, 0, 99, -1],
    say(0, 0, 0, HERO, "蛤蟆精！看剑！"),
    [-1, 34],
    [-1, 18, 3, 0, 3],                          # up to three members: whoever is in the party
    [-1, 3, 122, 0, -99],
    END,
]


def assemble(items):
    """Rows of the script with labels resolved to row indices."""
    rows, labels = [], {}
    for item in items:
        if isinstance(item, str):
            if item in labels:
                raise ValueError("label used twice: " + item)
            labels[item] = len(rows)
        else:
            rows.append(item)
    return [[labels[v] if isinstance(v, str) else v for v in row] for row in rows]


SCRIPT = assemble(SCRIPT_ITEMS)


def write_world():
    for code, m in WORLD.items():
        write("/m%d.map" % code, map_file(m["name"], m["images"], m["plan"]))
        write("/m%d.evt" % code, exits_file(m["exits"]))
        write("/m%d.dat" % code, rows_block(m["npcs"]) + rows_block(m["devices"]))
    write("/script.dat", struct.pack(">h", len(TEXTS)) + b"".join(utf(t) for t in TEXTS)
          + rows_block(SCRIPT + [[-100]]))


def main():
    pngs = list(PNGS)
    pkgs = list(PKGS)
    for spec in CTS:
        write(spec["path"], ct_bytes(spec))
        w = spec["w"] * spec.get("modules", 1)
        if "sheet" in spec:
            pngs.append((spec["sheet"], w, spec["h"]))
        if "pkg" in spec:
            pkg, prefix = spec["pkg"]
            pkgs.append((pkg, [(prefix + "_0_1.mpng", w, spec["h"])]))
    for path, w, h in pngs:
        write(path, png_bytes(w, h, FLAT.get(path)))
    for path in MIDIS:
        write(path, midi_bytes())
    for path, entries in pkgs:
        write(path, pkg_bytes(entries))
    write_world()
    print("wrote %d PNG, %d MIDI, %d .pkg, %d .ct placeholder files under %s"
          % (len(pngs), len(MIDIS), len(pkgs), len(CTS), os.path.normpath(ROOT)))


if __name__ == "__main__":
    main()
