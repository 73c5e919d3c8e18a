#!/usr/bin/env python3
"""Write BLANK PLACEHOLDER resources into src/main/resources.

The game's art, sound and animation files are not part of this tree. Every file this
script writes is a blank stand-in with the exact, case-sensitive name the code opens:

  * PNG   - a fully transparent image of the given size (.png and .mpng; a .mpng is a
            plain PNG);
  * MIDI  - a silent Standard MIDI File (format 0, one track holding only end-of-track);
  * .pkg  - named entries, each a transparent PNG:
              short count; count x { UTF name; int len; byte[len] png }
  * .ct   - an animation (read by Animation.load), all big-endian:
              short M; M x { byte sheet; short x; short y; short w; short h }       modules
              short F; F x { byte P; P x { short module; short dx; short dy; byte transform } }
              short S; S x { short N; N x { short frame; short duration; short value } }
            every step shows its own frame; every frame is one piece showing module 0 (a
            transparent w x h cut-out) with its bottom centre on the origin.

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
]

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
#   value     per-step value (Animation.frameValue)
#   sheet     optional: the single-sheet .mpng to write along with it (w x h), or
#   pkg       optional: (pkg path, prefix): writes the .pkg with entry prefix + "_0_1.mpng"
CTS = [
    # MainCanvasView (bagua puzzle): states 1..16 and 25 index sequences, marks are frames 16..23
    dict(path="/bagua.ct", seqs=26, steps=1, w=32, h=32, frames=24, sheet="/bagua_1.mpng"),
]

# ---------------------------------------------------------------------------------------
# Writers
# ---------------------------------------------------------------------------------------


def png_bytes(w, h):
    """A fully transparent RGBA PNG of w x h."""
    def chunk(kind, data):
        body = kind + data
        return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xffffffff)
    raw = b"".join(b"\x00" + b"\x00" * (4 * w) for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))


def midi_bytes():
    """A silent Standard MIDI File: format 0, one track with only the end-of-track event."""
    track = b"\x00\xff\x2f\x00"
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
    value = spec.get("value", 0)
    out = [struct.pack(">h", modules)]
    for _ in range(modules):
        out.append(struct.pack(">bhhhh", 0, 0, 0, w, h))
    out.append(struct.pack(">h", frames))
    for _ in range(frames):
        out.append(struct.pack(">b", 1) + struct.pack(">hhhb", 0, -(w // 2), -h, 0))
    out.append(struct.pack(">h", seqs))
    for s in range(seqs):
        out.append(struct.pack(">h", steps))
        for j in range(steps):
            out.append(struct.pack(">hhh", s * steps + j, duration, value))
    return b"".join(out)


def write(path, data):
    full = os.path.normpath(os.path.join(ROOT, path.lstrip("/")))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)
    return full


def main():
    pngs = list(PNGS)
    pkgs = list(PKGS)
    for spec in CTS:
        write(spec["path"], ct_bytes(spec))
        if "sheet" in spec:
            pngs.append((spec["sheet"], spec["w"], spec["h"]))
        if "pkg" in spec:
            pkg, prefix = spec["pkg"]
            pkgs.append((pkg, [(prefix + "_0_1.mpng", spec["w"], spec["h"])]))
    for path, w, h in pngs:
        write(path, png_bytes(w, h))
    for path in MIDIS:
        write(path, midi_bytes())
    for path, entries in pkgs:
        write(path, pkg_bytes(entries))
    print("wrote %d PNG, %d MIDI, %d .pkg, %d .ct placeholder files under %s"
          % (len(pngs), len(MIDIS), len(pkgs), len(CTS), os.path.normpath(ROOT)))


if __name__ == "__main__":
    main()
