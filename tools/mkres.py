#!/usr/bin/env python3
"""Writes the game's resources under src/main/resources/res: cfg, t, a, snd, the levels and the
placeholder images (each one flat colour). Run from anywhere: python3 tools/mkres.py"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "res")
LEVELS = 15


def png(name, width, height, rgb):
    row = b"\0" + bytes(rgb) * width
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    data = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))
    open(os.path.join(OUT, name), "wb").write(data)


# Images: 1 interface, logo and fonts; 2 portraits; 3 party; 4 people; 5 enemies; 6 tiles; 7 markers,
# pick-ups and effects. Image 0 is never loaded.
IMAGES = {1: (64, 64, (0xE5, 0xD2, 0xC1)), 2: (48, 64, (0x70, 0x80, 0xA0)), 3: (16, 24, (0x30, 0x50, 0xE0)),
          4: (16, 24, (0x20, 0xA0, 0x40)), 5: (16, 24, (0xD0, 0x30, 0x30)), 6: (256, 16, (0x50, 0x70, 0x40)),
          7: (16, 16, (0xF0, 0xE0, 0x40))}
LEVEL_IMAGES = (3, 4, 5, 6, 7)


def short(v):
    return struct.pack(">h", v)


def sprite(image, frames, anims):
    """frames: (x, y, w, h, ox, oy, px, py); anims: (vx, vy, [(frame, duration), ...])."""
    out = bytes([image]) + short(len(frames))
    for f in frames:
        out += b"".join(short(v) for v in f[:6]) + struct.pack(">bb", f[6], f[7])
    out += short(len(anims))
    for vx, vy, steps in anims:
        out += bytes([len(steps)]) + short(vx) + short(vy) + b"".join(short(a) + short(b) for a, b in steps)
    return out


def walker(speed, extra):
    """Stand 0-3 (left, right, down, up), walk 4-7, then the extra animations."""
    anims = [(0, 0, [(0, 4)])] * 4
    anims += [(-speed, 0, [(0, 3), (0, 3)]), (speed, 0, [(0, 3), (0, 3)]),
              (0, speed, [(0, 3), (0, 3)]), (0, -speed, [(0, 3), (0, 3)])]
    return anims + extra


BODY = [(0, 0, 16, 24, 8, 24, 0, 0), (0, 0, 16, 24, 8, 24, 1, 0)]  # frame 1 is an attack's hit
HIT = [(0, 3), (1, 1), (0, 3)]
PARTY = sprite(3, BODY, walker(1024, [(0, 0, [(0, 4)]), (0, 0, HIT), (0, 0, HIT), (0, 0, [(0, 6)]), (0, 0, [(0, 4)]),
                                     (0, 0, [(0, 8)]), (0, 0, [(0, 4)]), (0, 0, [(0, 6)])]))
PEOPLE = sprite(4, BODY, walker(256, []))
ENEMY = sprite(5, BODY, walker(256, [(0, 0, HIT), (0, 0, [(0, 6)]), (0, 0, [(0, 6)]), (0, 0, [(0, 4)])]))
LOGO = sprite(1, [(0, 0, 64, 32, 32, 16, 0, 0)], [(0, 0, [(0, 12)]), (0, 0, [(0, 8)])])
MARK = sprite(7, [(0, 0, 8, 8, 4, 40, 0, 0)], [(0, 0, [(0, 4)]), (0, 0, [(0, 4)])])


def ui_frame(i):
    sizes = {13: (8, 20), 14: (8, 20), 15: (8, 20), 93: (8, 12), 94: (8, 12), 95: (8, 12), 96: (1, 8),
             77: (4, 20), 78: (4, 20), 79: (4, 20), 80: (1, 4), 81: (1, 4), 2: (8, 16), 3: (8, 16),
             29: (8, 20), 30: (8, 20), 31: (8, 20), 26: (8, 18), 27: (8, 18), 28: (8, 18), 0: (6, 18),
             1: (6, 18), 4: (6, 18), 12: (36, 16), 83: (8, 16), 85: (8, 6), 86: (6, 8), 87: (16, 16),
             88: (4, 10), 89: (4, 10), 90: (4, 10), 91: (4, 10), 92: (8, 12)}
    for tab in (40, 41, 42, 43, 44, 45, 46, 47, 65, 66, 67):
        sizes[tab] = (16, 16)
    w, h = sizes.get(i, (6, 6))
    centred = i in (83, 84, 85, 86, 87, 92)
    return (0, 0, w, h, w // 2 if centred else 0, h // 2 if centred else 0, 0, 0)


UI_ANIMS = [(0, 0, [(0, 4)])] * 83
UI_ANIMS[35] = (0, 0, [(92, 4)])
UI_ANIMS[82] = (0, 0, [(86, 4), (85, 4)])
UI = sprite(1, [ui_frame(i) for i in range(97)], UI_ANIMS)
PORTRAITS = sprite(2, [(0, 0, 48, 64, 0, 64, 0, 0)] * 17, [(0, 0, [(0, 4)])])
BLANK = sprite(0, [], [(0, 0, [])])
EFFECT = sprite(7, [(0, 0, 16, 16, 8, 24, 0, 0)], [(0, 0, [(0, 3), (0, 3)])])
PICKUP = sprite(7, [(0, 0, 12, 12, 6, 12, 0, 0)], [(0, 0, [(0, 8)])])
SPRITES = [PARTY, PEOPLE, ENEMY, LOGO, MARK, UI, PORTRAITS, BLANK, EFFECT, PICKUP]


def entity_types():
    types = []
    for t in range(44):
        s = (0 if t <= 2 else 1 if t <= 13 else 2 if t <= 29 else {30: 3, 31: 4, 32: 5, 36: 6, 37: 6, 40: 5, 41: 8,
                                                                    42: 9, 43: 8}.get(t, 7))
        types.append(bytes([s, 32, 32] if t == 38 else [s, 16, 16]))
    return types


def font(color, frames):
    chars = "[]{}"[:len(frames)]
    data = chars.encode("utf-8")
    return bytes([1, 5]) + struct.pack(">i", color) + short(len(data)) + data + b"".join(short(f) for f in frames)


def cfg():
    bits = [0] * ((len(IMAGES) + 1) * LEVELS)
    for image in LEVEL_IMAGES:
        for level in range(LEVELS):
            bits[image * LEVELS + level] = 1
    words = [0] * ((len(bits) + 31) // 32)
    for i, b in enumerate(bits):
        words[i >> 5] |= b << (i & 31)
    out = bytes([len(SPRITES), len(IMAGES) + 1, LEVELS]) + b"".join(struct.pack(">I", w) for w in words)
    types = entity_types()
    out += bytes([len(types)]) + b"".join(types)
    out += bytes([91]) + b"".join(short(round(1024 * math.sin(math.radians(d)))) for d in range(91))
    fonts = [font(0x3C2005, [88, 89, 90, 91]), font(0x6C3607, []), font(0x6C3607, [])]
    return out + bytes([len(fonts)]) + b"".join(fonts)


LABELS = {13: "新游戏", 14: "继续游戏", 15: "音效", 16: "帮助", 17: "关于", 18: "退出", 19: "开", 20: "关",
          22: "保存游戏", 23: "读取进度", 24: "音效", 25: "帮助", 26: "返回标题", 29: "确定退出游戏吗?",
          31: "战斗失败。是否读取进度?", 32: "确定返回标题画面吗?", 33: "确定读取进度吗?", 34: "取消", 35: "是",
          36: "否", 40: "是否开启音效?", 92: "卸下", 93: "装备", 94: "使用", 95: "购买", 96: "卖出", 102: "攻击",
          103: "技能", 104: "物品", 105: "防御", 450: "暂无任务"}


def text(i):
    if i in LABELS:
        return LABELS[i]
    if 479 <= i <= 483:
        return "\n".join("文本%d (%d)" % (i, n) for n in range(1, 16))
    return "文本%d" % i


def texts():
    out = short(494)
    for i in range(494):
        s = text(i)
        out += short(len(s)) + s.encode("utf-16-be")
    return out


def midi(size, note):
    """A one-track MIDI file of exactly size bytes: a text event pads it out."""
    notes = b"".join(bytes([0, 0x90, note + n, 80, 48, 0x80, note + n, 0]) for n in (0, 4, 7, 12))
    for pad in range(size):
        length = pad
        varlen = bytes([0x80 | length >> 7, length & 0x7F]) if length >= 128 else bytes([length])
        if length >= 16384:
            varlen = bytes([0x80 | length >> 14, 0x80 | (length >> 7 & 0x7F), length & 0x7F])
        events = bytes([0, 0xFF, 0x01]) + varlen + b" " * length + notes + bytes([0, 0xFF, 0x2F, 0])
        data = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(events)) + events
        if len(data) == size:
            return data
    raise ValueError(size)


def sounds():
    return short(2) + struct.pack(">i", 0) + midi(18447, 60) + midi(6814, 48)


def entity(kind, direction, ident, x, y, flags=0, points=(0, 0, 0, 0), area=(0, 0, 0, 0)):
    return (kind, direction, ident, x, y, flags) + tuple(points) + tuple(area)


def portal(direction, ident, x, y, kind, level=0, box=None):
    """kind 0 goes on contact, 1 on fire, 2 marks a battle zone (area), 3 is only arrived at;
    level is the target level + 1 (0: the paired portal here); box is the view's bounds there."""
    return entity(38, direction, ident, x, y, 0, (kind, level, 1 if box else 0, 0), box or (0, 0, 0, 0))


def trigger(script, x1, y1, x2, y2):
    return entity(39, script, 200 + script, (x1 + x2) // 2, (y1 + y2) // 2, 0, area=(x1, y1, x2, y2))


def level(columns, rows, walls, entities):
    tiles = bytearray(columns * rows)
    for c in range(columns):
        tiles[c] = tiles[(rows - 1) * columns + c] = 1
    for r in range(rows):
        tiles[r * columns] = tiles[r * columns + columns - 1] = 1
    for c1, r1, c2, r2 in walls:
        for r in range(r1, r2 + 1):
            for c in range(c1, c2 + 1):
                tiles[r * columns + c] = 1
    out = short(columns) + short(rows) + bytes([6]) + bytes(tiles) + short(len(entities))
    return out + b"".join(b"".join(short(v) for v in e) for e in entities)


ARENA = (624, 880, 800, 1104)
LEVEL_DATA = {
    # Campaign 0 starts at (75, 1560).
    0: level(50, 100, [(10, 95, 10, 98)], [
        entity(42, 2, 100, 75, 1500), entity(42, 21, 101, 40, 1500),
        entity(9, 0, 102, 40, 1430), entity(7, 1, 103, 120, 1430),
        portal(2, 104, 30, 1570, 0), portal(3, 105, 560, 1570, 3), portal(4, 106, 620, 1570, 0, 14),
        portal(7, 107, 500, 1500, 3),
        entity(14, 4, 108, 260, 1480, area=(200, 1440, 320, 1520)),
        portal(8, 109, 400, 1400, 2, box=(0, 0, 800, 1600)), portal(9, 110, 712, 992, 3, box=ARENA),
        entity(1, 0, 1, 390, 200, 2),
        trigger(0, 300, 1290, 360, 1350), trigger(1, 340, 300, 440, 340), trigger(5, 20, 1200, 50, 1240),
        trigger(6, 600, 280, 660, 340)]),
    # Campaign 1 starts at (710, 385).
    13: level(60, 40, [], [
        portal(5, 100, 600, 385, 3), portal(6, 101, 560, 460, 0, 1),
        portal(10, 102, 400, 300, 2, box=(0, 0, 960, 640)), portal(11, 103, 104, 128, 3, box=(16, 16, 192, 240)),
        trigger(15, 860, 300, 920, 340)]),
    # Campaign 2 starts at (700, 350).
    14: level(50, 100, [], [
        portal(12, 100, 400, 300, 2, box=(0, 0, 800, 1600)), portal(13, 101, 712, 992, 3, box=ARENA),
        trigger(22, 640, 300, 680, 330)]),
    # Campaign 3 starts at (1250, 570).
    9: level(100, 50, [], [
        portal(14, 100, 400, 300, 2, box=(0, 0, 1600, 800)), portal(15, 101, 104, 128, 3, box=(16, 16, 192, 240)),
        trigger(32, 1200, 500, 1300, 550)]),
}


def main():
    os.makedirs(OUT, exist_ok=True)
    for name, data in (("cfg", cfg()), ("t", texts()), ("a", b"".join(SPRITES)), ("snd", sounds())):
        open(os.path.join(OUT, name), "wb").write(data)
    for index, data in LEVEL_DATA.items():
        open(os.path.join(OUT, "l%d" % index), "wb").write(data)
    for index, (w, h, rgb) in IMAGES.items():
        png("i%d.png" % index, w, h, rgb)
    png("splash.png", 176, 200, (0x80, 0x30, 0x20))


if __name__ == "__main__":
    main()
