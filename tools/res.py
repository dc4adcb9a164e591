#!/usr/bin/python3
"""Writes the game's text and picture data into src/main/resources.

Run it from anywhere with /usr/bin/python3 (it needs python3-pil for the font). It makes:
  /mWord/mWord.dat          12x12 one-bit font: the 94 ASCII glyphs, then every other character
                            the text files use
  /<name>.str               one short table per tools/text/<name>.txt (help.txt is special)
  /goods.bin, /goods.str    from tools/text/goods.txt
  /tiku.bin, /tiku.str      from tools/text/tiku.txt
  /da/*.dat, /da/pt.plte    placeholder pictures (SEPNG24, one plain colour a frame)
  /da/ui.bin                the SEUI panels of ItemSprite
  /sms.dat                  the splash file of ResourceLoader.loadData
  /1.mid .. /5.mid          short tunes
All numbers are little endian. See tools/README.md for the text files.
"""

import colorsys
import os
import struct
import sys
import zlib

from PIL import Image, ImageDraw, ImageFont

TOOLS = os.path.dirname(os.path.abspath(__file__))
TEXT = os.path.join(TOOLS, "text")
OUT = os.path.join(os.path.dirname(TOOLS), "src", "main", "resources")

FONT_FILE = "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc"
# Face 2 of the collection ("Zen Hei Sharp") carries hand-made 12 px bitmaps.
FONT_FACE = 2
GLYPH = 12
ASCII_FIRST = 33
ASCII_LAST = 126
GLYPH_BASE = ASCII_LAST - ASCII_FIRST + 1  # 94
WIDE_SPACE = "\u3000"

# Tables drawn while the menu shows: TextLayout's colour table then has one entry (#c0 only).
# None means every row of the file.
MENU_ROWS = {"wenzi": [28], "menu": None, "help": None}
# After GameController2.startGame the colour table is {0, white, yellow, green, blue}.
GAME_COLORS = 5
HELP_PAGES = 9

CONTROL = "cubsntr"


def die(msg):
    sys.stderr.write("res.py: " + msg + "\n")
    sys.exit(1)


# ---------------------------------------------------------------------------------------------
# Text

def check_text(text, colors, where):
    """Turns ASCII spaces into U+3000 and checks the # codes and characters TextLayout can draw."""
    text = text.replace(" ", WIDE_SPACE)
    for i, ch in enumerate(text):
        o = ord(ch)
        if ch == "\n":
            continue
        if o < ASCII_FIRST or o == 127:
            die("%s: character %r cannot be drawn" % (where, ch))
        if ch == "#":
            if i + 1 >= len(text):
                die("%s: '#' at the end of a text" % where)
            nxt = text[i + 1]
            if nxt == "c":
                if i + 2 >= len(text) or not text[i + 2].isdigit() or int(text[i + 2]) >= colors:
                    die("%s: colour code #c needs a digit below %d" % (where, colors))
            elif nxt == "s":
                die("%s: #s (shadow) is not supported by this tool" % where)
    return text


def read_lines(name):
    with open(os.path.join(TEXT, name), encoding="utf-8") as f:
        data = f.read()
    if data.endswith("\n"):
        data = data[:-1]
    return data.split("\n")


def read_records(name, fields):
    """Lines of a|b|c fields; lines starting with // and blank lines are skipped."""
    out = []
    for n, line in enumerate(read_lines(name)):
        if not line.strip() or line.startswith("//"):
            continue
        parts = line.split("|")
        if len(parts) != fields:
            die("%s line %d: %d fields, %d wanted" % (name, n + 1, len(parts), fields))
        out.append(parts)
    return out


def generic_rows(name):
    """One row a line; a literal \\n inside a line is a line break."""
    return [line.replace("\\n", "\n") for line in read_lines(name)]


def help_layout_pages(text, width, height):
    """Pages of TextLayout's word wrap: ASCII runs wrap as a word, every wide character alone."""
    lines = 1
    x = 0
    i = 0
    while i < len(text):
        ch = text[i]
        if ch == "\n" or (ch == "#" and text[i + 1] == "r"):
            lines += 1
            x = 0
            i += 1 if ch == "\n" else 2
            continue
        if ch == "#" and text[i + 1] in CONTROL:
            i += 3 if text[i + 1] == "c" else 2
            continue
        if ord(ch) < 127:
            j = i + 1
            while j < len(text) and ord(text[j]) < 127 and text[j] not in "\n#":
                j += 1
            w = (j - i) * 7
            i = j
        else:
            w = 14
            i += 1
        if x + w > width:
            lines += 1
            x = 0
        x += w
    per_page = (height // 14 * 14) // 14
    return (lines + per_page - 1) // per_page


def load_texts():
    """Returns {table name: list of rows} for the plain short tables, plus goods and tiku."""
    tables = {}
    for fname in sorted(os.listdir(TEXT)):
        if not fname.endswith(".txt"):
            continue
        name = fname[:-4]
        if name in ("goods", "tiku"):
            continue
        if name == "help":
            with open(os.path.join(TEXT, fname), encoding="utf-8") as f:
                body = f.read().rstrip("\n")
            rows = [body] + [str(k) for k in range(1, HELP_PAGES + 1)]
        else:
            rows = generic_rows(fname)
        menu = MENU_ROWS.get(name, [])
        for r, row in enumerate(rows):
            colors = 1 if menu is None or r in menu else GAME_COLORS
            rows[r] = check_text(row, colors, "%s row %d" % (fname, r))
        tables[name] = rows
    for name in ("wenzi", "menu", "help", "renwu"):
        if name not in tables:
            die("tools/text/%s.txt is missing" % name)
    if len(tables["wenzi"]) < 44:
        die("wenzi.txt needs at least 44 rows")
    if len(tables["menu"]) < 3:
        die("menu.txt needs 3 rows")
    body = tables["help"][0]
    for w, h in ((220, 250), (210, 260)):
        pages = help_layout_pages(body, w, h)
        if pages > HELP_PAGES:
            die("help.txt fills %d pages; at most %d have page labels" % (pages, HELP_PAGES))

    goods = []
    for k, rec in enumerate(read_records("goods.txt", 6)):
        if int(rec[0]) != k:
            die("goods.txt: entry %d is out of order" % k)
        cat, icon, stack = int(rec[1]), int(rec[2]), int(rec[3])
        if stack < 2:
            die("goods.txt entry %d: stack limit must be at least 2" % k)
        if len(rec[4]) > 12:
            die("goods.txt entry %d: name longer than 12 characters" % k)
        label = {1: "成就", 2: "宝物", 3: "道具", 4: "案卷"}.get(cat, "物品")
        texts = [check_text(t, GAME_COLORS, "goods.txt entry %d" % k) for t in (label, rec[4], rec[5])]
        # number fields: 0 category, 1-3 unused, 4 ui.dat icon frame, 5 stack limit, 6 attributes
        goods.append(([cat, 0, 0, 0, icon, stack, 0], texts))
    if len(goods) != 130:
        die("goods.txt needs 130 entries (TaskBook(130, 1)), has %d" % len(goods))

    tiku = []
    for k, rec in enumerate(read_records("tiku.txt", 12)):
        if int(rec[0]) != k:
            die("tiku.txt: entry %d is out of order" % k)
        if len(rec[10]) > 12:
            die("tiku.txt entry %d: title longer than 12 characters" % k)
        texts = [check_text(t, GAME_COLORS, "tiku.txt entry %d" % k) for t in rec[3:12]]
        # number fields: 0 index of the right answer (0-3), 1 reward in gold
        tiku.append(([int(rec[1]), int(rec[2])], texts))
    return tables, goods, tiku


# ---------------------------------------------------------------------------------------------
# Font

def render_font(chars):
    """chars: the wide characters in glyph order. Returns (mWord.dat bytes, {char: value})."""
    font = ImageFont.truetype(FONT_FILE, GLYPH, index=FONT_FACE)
    wide = [c for c in chars if c != WIDE_SPACE]
    # one vertical shift for all glyphs, so the wide glyphs fill rows 0..11 and baselines line up
    top = min(font.getbbox(c)[1] for c in wide) if wide else 0
    glyphs = []
    for c in [chr(o) for o in range(ASCII_FIRST, ASCII_LAST + 1)] + list(chars):
        img = Image.new("1", (16, 20), 0)
        draw = ImageDraw.Draw(img)
        draw.fontmode = "1"
        if c != WIDE_SPACE:
            # a narrow character outside ASCII still takes a 14 px cell: centre it there
            x = 0
            if ord(c) > 127 and font.getlength(c) < 10:
                x = int(GLYPH - font.getlength(c)) // 2
            draw.text((x, -top), c, font=font, fill=1)
            if img.getbbox() is None:
                die("the font has no glyph for %r (U+%04X)" % (c, ord(c)))
        bits = 0
        for y in range(GLYPH):
            for x in range(GLYPH):
                if img.getpixel((x, y)):
                    bits |= 1 << (GLYPH * y + x)
        glyphs.append(bits.to_bytes(18, "little"))
    data = struct.pack("<hbb", len(glyphs), 18, GLYPH_BASE) + b"".join(glyphs)
    codes = {c: 128 + k for k, c in enumerate(chars)}
    return data, codes


def encode(text, codes):
    out = []
    for c in text:
        o = ord(c)
        out.append(o if o < 127 else codes[c])
    return out


def short_table(rows):
    data = struct.pack("<h", len(rows))
    for row in rows:
        data += struct.pack("<h%dh" % len(row), len(row), *row)
    return data


def bank_bin(entries):
    fields = len(entries[0][0])
    data = struct.pack("<hh", len(entries), fields)
    for nums, _ in entries:
        data += struct.pack("<%dh" % fields, *nums)
    return data


def bank_str(entries, codes):
    fields = len(entries[0][1])
    data = struct.pack("<hh", fields, len(entries))
    for _, texts in entries:
        for t in texts:
            row = encode(t, codes)
            data += struct.pack("<h%dh" % len(row), len(row), *row)
    return data


# ---------------------------------------------------------------------------------------------
# Pictures

_hue = [0]


def next_color():
    """Distinct plain colours: the hue walks by the golden ratio."""
    _hue[0] = (_hue[0] + 0.618034) % 1.0
    r, g, b = colorsys.hsv_to_rgb(_hue[0], 0.55, 0.85)
    return (255, int(r * 255), int(g * 255), int(b * 255))


def varshort(v):
    if v < 128:
        return bytes([v])
    return bytes([0x80 | (v & 127), v >> 7])


def image_set(frames):
    """frames: (width, height, (a, r, g, b)) each. Returns an SEPNG24 ImageSet file."""
    tag = b"SEPNG24"
    data = struct.pack("<i", 400) + bytes([len(tag)]) + tag + struct.pack("<h", len(frames))
    for w, h, argb in frames:
        data += varshort(w) + varshort(h) + bytes(argb) * (w * h)
    return data


def plain(w, h, count=1):
    c = next_color()
    return [(w, h, c)] * count


def digits(w, h):
    """Ten frames; frame d is a shade that grows with d, so the digits can be told apart."""
    r, g, b = next_color()[1:]
    return [(w, h, (255, r * (5 + d) // 14, g * (5 + d) // 14, b * (5 + d) // 14)) for d in range(10)]


def pictures():
    p = {}
    p["keyboard"] = plain(360, 280)
    # GameEngine2.names: soft-key plate, loading bar frame and fill, loading background, logo,
    # box edge (tiled along top and bottom) and box corner
    p["label"] = plain(60, 24)
    p["loadbar"] = plain(200, 12)
    p["loadfill"] = plain(200, 12)
    p["loadbg"] = plain(240, 160)
    p["logo"] = plain(160, 60)
    p["box_edge"] = plain(16, 6)
    p["box_corner"] = plain(10, 10)
    # GameEngine.resourceNames
    p["sound_0"] = plain(160, 30)
    p["sound_1"] = plain(160, 30)
    p["menu"] = plain(360, 360)
    p["an_0"] = plain(120, 20)
    p["an_1"] = plain(120, 20)
    for k in range(10):
        p["%02d" % k] = plain(14, 30)
    p["10"] = plain(24, 40)
    p["11"] = plain(24, 40)
    for k in range(1, 4):
        p["donghua%d" % k] = plain(360, 160)
    p["sphinx_0"] = plain(120, 60)
    p["tj1"] = plain(240, 64)
    p["tj2"] = plain(240, 64)
    # damage number popups
    for k in range(1, 10):
        p["b%d" % k] = plain(30, 14)
    # hit particles, named by size
    for name, s in (("tx30", 3), ("tx40", 4), ("tx60", 6), ("tx80", 8), ("tx100", 10),
                    ("r20", 2), ("r40", 4), ("r60", 6), ("r80", 8), ("r100", 10)):
        p[name] = plain(s, s)
    # GameController2.uiNames
    p["luoji"] = plain(76, 12)
    p["hp"] = plain(76, 12)
    p["mp"] = plain(76, 12)
    p["baozheng"] = plain(48, 48)
    p["gongsuce"] = plain(48, 48)
    p["number_4"] = digits(10, 14)
    p["zhan"] = plain(40, 24)
    p["number_2"] = digits(8, 12)
    p["zhan2"] = plain(30, 24)
    p["ye"] = [(32, 32, (80, 10, 20, 60))]  # night overlay, translucent
    p["number5"] = digits(6, 8)
    # bottom bar buttons
    p["GameMenu"] = plain(60, 25)
    p["shop"] = plain(60, 25)
    # ui.dat: small icons, with the frames the code draws by number
    ui = []
    for k in range(164):
        if k in (12, 13):
            size = (40, 20)       # soft-key label pictures
        elif k == 30:
            size = (10, 12)       # arrow
        elif k in (72, 118):
            size = (20, 20)       # rage-full blink
        elif 107 <= k <= 111:
            size = (48, 48)       # grade stamps
        elif 130 <= k <= 137:
            size = (28, 37)       # dice faces
        elif k == 163:
            size = (12, 14)       # potion
        else:
            size = (16, 16)       # icons; 10 is the locked icon
        ui += plain(*size)
    p["ui"] = ui
    return p


# ---------------------------------------------------------------------------------------------
# ui.bin (SEUI)

# edge line colours
UI_PALETTE = [(0xD4, 0xA9, 0x4A), (0x3A, 0x24, 0x10), (0xF0, 0xE0, 0xB0), (0x10, 0x10, 0x10)]

# nine-slice frames: fill colour and the palette indexes of the border lines (outside first)
UI_FRAMES = [
    ((0x6B, 0x45, 0x22), [0, 1]),  # 0 panel
    ((0x8E, 0x2A, 0x1E), [0]),     # 1 title bar
    ((0x85, 0x5E, 0x35), [2]),     # 2 row
    ((0x20, 0x28, 0x40), [0, 1]),  # 3 text box
    ((0x30, 0x30, 0x30), [0]),     # 4 HUD strip
    ((0x40, 0x20, 0x10), [0]),     # 5 counter background
    ((0x4A, 0x30, 0x18), [0]),     # 6 list / detail area
    ((0x1E, 0x5A, 0x2E), [0, 1]),  # 7 dice board
]

DICE_SLOTS = [(33, 25, 130), (33, 70, 132), (33, 115, 133), (33, 160, 130), (33, 205, 131),
              (70, 205, 135), (107, 205, 136), (144, 205, 137), (181, 205, 134), (181, 160, 133),
              (181, 115, 132), (181, 70, 135), (181, 25, 137), (144, 25, 136), (107, 25, 134),
              (70, 25, 131)]


def box(frame, x, y, w, h):
    return (1, frame, x, y, w, h)


def tile(frame, x, y):
    return (0, frame, x, y, 0, 0)


def panel(*extra):
    """A 240x320 panel with a title bar, for the box centred on the screen."""
    return [box(0, 0, 0, 240, 320), box(1, 20, 6, 200, 26)] + list(extra)


def ui_groups():
    g = {}
    for k in range(34):
        g[k] = [box(0, 0, 0, 120, 60), box(1, 8, 6, 104, 20)]
    list_area = box(6, 15, 45, 210, 268)
    detail_area = box(6, 5, 25, 230, 290)
    g[6] = panel(list_area)                       # list of category 4
    g[7] = panel(list_area)                       # task list
    g[8] = panel(detail_area)                     # task detail
    g[9] = panel(list_area)                       # icon list of category 1
    g[10] = [box(0, 0, 0, 360, 360)]              # screen 5, drawn at (0, 0)
    g[11] = panel(box(2, 20, 34, 200, 58), box(2, 20, 97, 200, 58), box(2, 20, 156, 200, 58),
                  box(6, 20, 228, 200, 24), box(6, 20, 257, 200, 24))   # upgrades
    g[13] = panel(list_area)                      # list of category 2
    g[14] = panel(detail_area)
    g[15] = [box(4, 0, 0, 240, 25)]               # HUD bottom bar
    g[16] = panel(*[box(2, 40, 35 + 35 * k, 160, 30) for k in range(4)])  # system menu
    g[17] = panel(box(6, 60, 90, 120, 110))      # volume
    g[18] = panel(box(2, 45, 82, 150, 30), box(2, 45, 119, 150, 30))     # continue / new game
    g[19] = panel()                               # help
    g[20] = panel()                               # about
    g[21] = [box(0, 0, 0, 240, 260), box(1, 20, 6, 200, 26), box(2, 20, 50, 200, 24),
             box(2, 20, 78, 200, 24), box(2, 20, 108, 200, 24)]      # result page at (60, 20)
    g[24] = panel(detail_area)
    dice = [tile(f, x, y) for x, y, f in DICE_SLOTS]
    g[25] = [box(7, 0, 0, 240, 320), box(2, 68, 90, 100, 45), box(2, 68, 135, 100, 45),
             box(6, 90, 262, 80, 22)] + dice      # dice board, mode 0
    g[26] = [box(3, 0, 0, 240, 115)]              # dice text box
    g[27] = [box(7, 0, 0, 240, 320), box(2, 68, 114, 170, 45), box(6, 90, 262, 80, 22)] + dice
    g[28] = panel(detail_area)
    g[30] = panel(*[box(2, 30, 35 + 35 * k, 180, 30) for k in range(4)] +
                  [box(6, 40, 182, 170, 90)])     # shop
    g[33] = [box(5, 0, 0, 32, 18)]                # potion counter
    return [g[k] for k in range(34)]


def ui_bin():
    data = bytes([4]) + b"SEUI" + struct.pack("<h", 10000)
    data += struct.pack("<b", len(UI_PALETTE)) + b"".join(bytes(c) for c in UI_PALETTE)
    data += struct.pack("<b", len(UI_FRAMES))
    for fill, lines in UI_FRAMES:
        edge_near = bytes([2, 1, len(lines)] + lines)   # top and left: first line on the edge
        edge_far = bytes([2, 0, len(lines)] + lines)    # bottom and right
        slots = [b"\0", edge_near, b"\0", edge_near, bytes([2, 0, 0, 0, 0]) + bytes(fill),
                 edge_far, b"\0", edge_far, b"\0"]
        data += b"".join(slots)
    data += struct.pack("<b", 0)  # no pro frames
    groups = ui_groups()
    data += struct.pack("<b", len(groups))
    for sprites in groups:
        data += struct.pack("<b", len(sprites))
        for s in sprites:
            data += struct.pack("<6h", *s)
    data += struct.pack("<b", 0)  # no tap pages
    return data


# ---------------------------------------------------------------------------------------------
# sms.dat, MIDI

def png(w, h, rgb):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    raw = (b"\0" + bytes(rgb) * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) +
            chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def sms_dat():
    lines = ["sms", "017", "示例发行公司", "400-000-0000", "1", "24", "16", "8", "service@example.com"]
    data = bytes([0, 1])
    for line in lines:
        b = line.encode("utf-8")
        data += struct.pack("<h", len(b)) + b
    pic = png(160, 80, (190, 150, 60))
    return data + struct.pack("<h", len(pic)) + pic


def vlq(v):
    out = [v & 127]
    v >>= 7
    while v:
        out.insert(0, 128 | (v & 127))
        v >>= 7
    return bytes(out)


NOTE = {"C": 0, "D": 2, "E": 4, "F": 5, "G": 7, "A": 9, "B": 11}


def midi(tempo_bpm, program, melody, bass):
    """Type 0 file; melody on channel 0, bass on channel 1. Notes are 'E5:2' (eighths), 'R:2' rests."""
    tpq = 96
    events = []  # (tick, order, bytes)

    def voice(seq, ch, vel):
        t = 0
        for item in seq.split():
            name, length = item.split(":")
            dur = int(length) * tpq // 2
            if name != "R":
                key = 12 * (int(name[-1]) + 1) + NOTE[name[0]] + (1 if "#" in name else 0)
                events.append((t, 1, bytes([0x90 | ch, key, vel])))
                events.append((t + dur, 0, bytes([0x80 | ch, key, 64])))
            t += dur
    voice(melody, 0, 96)
    voice(bass, 1, 72)
    head = [(0, 0, b"\xff\x51\x03" + (60000000 // tempo_bpm).to_bytes(3, "big")),
            (0, 0, bytes([0xC0, program])), (0, 0, bytes([0xC1, 32]))]
    track = b""
    last = 0
    for t, _, ev in head + sorted(events, key=lambda e: (e[0], e[1])):
        track += vlq(t - last) + ev
        last = t
    track += b"\x00\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, tpq) + b"MTrk" + struct.pack(">I", len(track)) +
            track)


TUNES = {
    # 1: menu, calm
    1: (84, 77, "E5:2 G5:2 A5:4 G5:2 E5:2 D5:4 E5:2 G5:2 C5:2 D5:2 E5:8 "
                "A5:2 C6:2 A5:2 G5:2 E5:4 D5:4 C5:2 D5:2 E5:2 G5:2 C5:8",
        "C3:8 A2:8 F2:8 G2:8 C3:8 A2:8 G2:8 C3:8"),
    # 2: story intro
    2: (72, 73, "A4:4 C5:2 D5:2 E5:6 D5:2 C5:4 A4:4 G4:8 A4:4 C5:2 E5:2 D5:6 C5:2 A4:16",
        "A2:16 F2:8 G2:8 A2:16 A2:16"),
    # 3: play
    3: (120, 71, "D5:1 E5:1 G5:2 A5:2 G5:1 E5:1 D5:2 E5:2 G5:4 A5:1 C6:1 A5:2 G5:2 E5:2 D5:8 "
                 "G5:1 A5:1 C6:2 A5:2 G5:1 E5:1 D5:2 C5:2 D5:4 E5:2 G5:2 E5:2 D5:2 C5:8",
        "D3:4 A2:4 D3:4 A2:4 C3:4 G2:4 D3:8 G2:4 D3:4 C3:4 G2:4 A2:4 C3:4 D3:8"),
    # 4: tense scenes
    4: (100, 48, "E4:2 F4:2 E4:2 B3:2 E4:2 F4:2 G4:4 F4:2 E4:2 D#4:2 E4:2 B3:8 "
                 "E4:2 G4:2 F4:2 E4:2 D#4:2 E4:2 F4:4 E4:8 R:8",
        "E2:4 E2:4 E2:4 B1:4 E2:4 E2:4 E2:4 B1:4 E2:16"),
    # 5: town
    5: (104, 24, "G4:2 A4:2 C5:2 D5:2 E5:4 D5:2 C5:2 A4:2 C5:2 D5:4 G4:4 "
                 "E5:2 D5:2 C5:2 A4:2 G4:4 A4:2 C5:2 D5:2 C5:2 A4:2 G4:2 C5:8",
        "C3:4 G2:4 F2:4 G2:4 A2:4 G2:4 C3:8 F2:4 G2:4 C3:8"),
}


# ---------------------------------------------------------------------------------------------

def write(path, data):
    full = os.path.join(OUT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


def main():
    tables, goods, tiku = load_texts()
    used = set()
    for rows in tables.values():
        for row in rows:
            used.update(row)
    for entries in (goods, tiku):
        for _, texts in entries:
            for t in texts:
                used.update(t)
    chars = sorted(c for c in used if ord(c) > 127)
    font, codes = render_font(chars)
    write("/mWord/mWord.dat", font)
    for name, rows in tables.items():
        write("/%s.str" % name, short_table([encode(r, codes) for r in rows]))
    write("/goods.bin", bank_bin(goods))
    write("/goods.str", bank_str(goods, codes))
    write("/tiku.bin", bank_bin(tiku))
    write("/tiku.str", bank_str(tiku, codes))

    write("/da/pt.plte", bytes([1, 2, 255, 0, 255, 0, 0, 0]))
    for name, frames in pictures().items():
        write("/da/%s.dat" % name, image_set(frames))
    write("/da/ui.bin", ui_bin())
    write("/sms.dat", sms_dat())
    for k, (bpm, prog, mel, bass) in TUNES.items():
        write("/%d.mid" % k, midi(bpm, prog, mel, bass))
    print("res.py: %d glyphs (%d wide), %d tables, %d goods, %d tiku entries"
          % (len(chars) + GLYPH_BASE, len(chars), len(tables), len(goods), len(tiku)))


if __name__ == "__main__":
    main()
