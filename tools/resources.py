#!/usr/bin/env python3
"""Writes the game's data and placeholder resource files (python3, standard library only)
into src/main/resources/. Run it from anywhere: python3 tools/resources.py

The M3G writer: m3g_file(objects) returns the bytes of an M3G file
(JSR-184 1.1 file format) in exactly the subset that the stand-in's
javax.microedition.m3g.Loader reads: the file identifier, an uncompressed header
section, one uncompressed section of objects, Adler-32 checksums, and the object
types Group, World and Image2D, with no animation tracks or user parameters.

    icon = image2d(RGBA, 64, 64)                    # immutable, blank pixels
    car = group(user_id=3, children=[group(12), group(13)])
    data = m3g_file([car, icon])                    # Loader.load returns [car, icon]
"""

import os
import re
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "src/main/resources")

FILE_IDENTIFIER = b"\xabJSR184\xbb\r\n\x1a\n"

# Object types (file format section 12)
HEADER, GROUP, IMAGE2D, WORLD = 0, 9, 10, 22

# Image2D formats
ALPHA, LUMINANCE, LUMINANCE_ALPHA, RGB, RGBA = 96, 97, 98, 99, 100
BYTES_PER_PIXEL = {ALPHA: 1, LUMINANCE: 1, LUMINANCE_ALPHA: 2, RGB: 3, RGBA: 4}


def group(user_id=0, children=(), enabled=True):
    """A Group with a user ID and child nodes (groups or worlds' children, never a world)."""
    return {"type": GROUP, "user_id": user_id, "children": list(children), "enabled": enabled}


def world(user_id=0, children=()):
    """A World holding the child nodes; no active camera, no background."""
    return {"type": WORLD, "user_id": user_id, "children": list(children), "enabled": True}


def image2d(fmt, width, height, pixels=None, palette=b"", mutable=False, user_id=0):
    """An Image2D. Immutable by default, with pixels (zero bytes when None): without a
    palette, width * height * bytes-per-pixel bytes; with one (up to 256 entries of
    bytes-per-pixel bytes each), one index byte per pixel. A mutable image has no pixels."""
    bpp = BYTES_PER_PIXEL[fmt]
    if mutable:
        pixels, palette = b"", b""
    else:
        if len(palette) % bpp or len(palette) > 256 * bpp:
            raise ValueError("bad palette length")
        if pixels is None:
            pixels = bytes(width * height * (bpp if not palette else 1))
        if len(pixels) != width * height * (bpp if not palette else 1):
            raise ValueError("bad pixel data length")
    return {"type": IMAGE2D, "user_id": user_id, "format": fmt, "width": width,
            "height": height, "mutable": mutable, "palette": bytes(palette), "pixels": bytes(pixels)}


def _u32(value):
    return struct.pack("<I", value)


def _byte_array(data):
    return _u32(len(data)) + data


def _node_fields(obj):
    """Object3D, Transformable and Node fields of a node with no transform: userID, no
    animation tracks, no user parameters; no component or general transform; rendering
    enable, picking enabled, alpha factor 255, scope -1, no alignment."""
    return (_u32(obj["user_id"]) + _u32(0) + _u32(0) + b"\x00\x00"
            + struct.pack("<BBBIB", 1 if obj["enabled"] else 0, 1, 255, 0xFFFFFFFF, 0))


def _object_data(obj, index):
    if obj["type"] in (GROUP, WORLD):
        data = _node_fields(obj) + _u32(len(obj["children"]))
        data += b"".join(_u32(index[id(child)]) for child in obj["children"])
        if obj["type"] == WORLD:
            data += _u32(0) + _u32(0)                       # no active camera, no background
        return data
    if obj["type"] == IMAGE2D:
        data = _u32(obj["user_id"]) + _u32(0) + _u32(0)
        data += struct.pack("<BBII", obj["format"], 1 if obj["mutable"] else 0, obj["width"], obj["height"])
        if not obj["mutable"]:
            data += _byte_array(obj["palette"]) + _byte_array(obj["pixels"])
        return data
    raise ValueError("unsupported object type %r" % obj["type"])


def _section(objects_data):
    body = b"\x00" + _u32(len(objects_data) + 13) + _u32(len(objects_data)) + objects_data
    return body + _u32(zlib.adler32(body) & 0xFFFFFFFF)


def _object(object_type, data):
    return bytes([object_type]) + _u32(len(data)) + data


def m3g_file(objects, authoring="tools/resources.py"):
    """The bytes of an M3G file holding the given objects and everything they reference.
    Referenced objects are written before the objects referring to them; the Loader
    returns the objects that nothing references, in file order."""
    order, index, parented = [], {}, set()

    def visit(obj):
        if id(obj) in index:
            return
        for child in obj.get("children", ()):
            if child["type"] == WORLD or id(child) in parented:
                raise ValueError("a child is a World or has two parents")
            parented.add(id(child))
            visit(child)
        order.append(obj)
        index[id(obj)] = len(order) + 1                     # 0 is null, 1 the header

    for obj in objects:
        visit(obj)
    body = _section(b"".join(_object(obj["type"], _object_data(obj, index)) for obj in order))

    def header(total_size):
        return _section(_object(HEADER, bytes([1, 0, 0]) + _u32(total_size) + _u32(total_size)
                                + authoring.encode("utf-8") + b"\x00"))

    size = len(FILE_IDENTIFIER) + len(header(0)) + len(body)
    return FILE_IDENTIFIER + header(size) + body


# ---- shared helpers -------------------------------------------------------

def resource_paths():
    """The resource paths in ResourceIndex.resourcePaths, in id order."""
    src = open(os.path.join(ROOT, "src/main/java/unnamed/ResourceIndex.java"), encoding="utf-8").read()
    body = src[src.index("resourcePaths"):]
    return re.findall(r'"(/[^"]+)"', body[:body.index("}")])


def write(path, data):
    full = os.path.join(OUT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


def png(width, height):
    """A blank (fully transparent) RGBA PNG."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    rows = b"".join(b"\0" + b"\0" * (4 * width) for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


# ---- text: languages and fonts --------------------------------------------

LANGUAGES = ["strings_en.txt", "strings_fr.txt", "strings_de.txt", "strings_it.txt", "strings_es.txt"]

# font resource (metrics .rff, glyph sheet .png) -> style (lcdui Font.STYLE_*), line spacing,
# colour, glyph height (picks the system font size: >= 16 large, >= 12 medium, else small)
FONTS = {
    "/0font_shift_small3": (0, 1, 0xffffff, 12),   # font 0: menus
    "/0font_shift_large": (1, 2, 0xffcc00, 16),    # font 1: titles
    "/0font_shift_small2": (0, 1, 0xffffff, 10),   # font 2: body text
    "/0font_digital": (1, 0, 0xffffff, 12),        # font 3: digits
}


def text_files():
    write("/hdr", "".join(name + "\n" for name in LANGUAGES).encode("utf-8"))
    for name, (style, spacing, colour, height) in FONTS.items():
        write(name + ".rff", bytes([style, spacing, colour >> 16, (colour >> 8) & 0xff, colour & 0xff]))
        write(name + ".png", png(96 * height // 2, height))


# ---- sounds: silent placeholders --------------------------------------------

EMPTY_MIDI = (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
              + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00")


def sound_files():
    for path in resource_paths():
        if path.endswith(".mid"):
            write(path, EMPTY_MIDI)
        elif path.endswith(".amr"):
            write(path, b"#")  # an AMR marker and no data: the phone's player factory gives no player


# ---- models: placeholder .m3g files ------------------------------------------

# resource -> the user IDs of the groups under its root (model id = (part << 8) | user ID;
# PartTables.partOwners gives each part's file); the rigs' groups are found by user ID
MODEL_USER_IDS = {
    "/animrig_camera.m3g": [10, 11],
    "/animrig_car.m3g": [12, 13],
    "/chopper.m3g": [5],
    "/objects.m3g": list(range(0, 27)),
    "/skydomes.m3g": [1, 2, 3],
    "/city.m3g": list(range(1, 17)),
    "/mountain.m3g": list(range(1, 17)),
    "/fx.m3g": [1, 2, 3, 4],
}
# every other model file (the cars, the garage stages): 1 body, 2 wheel, 3 body overlay, 4 low body
CAR_USER_IDS = [1, 2, 3, 4]


def model_files():
    for path in resource_paths():
        if not path.endswith(".m3g"):
            continue
        if path.startswith("/texture_"):
            write(path, m3g_file([image2d(RGB, 4, 4)]))
        else:
            ids = MODEL_USER_IDS.get(path, CAR_USER_IDS)
            write(path, m3g_file([group(children=[group(uid) for uid in ids])]))


# ---- 2D sprites: image.bin, animdata.bin, color.bin and the blank sprite sheets ----
#
# Read by SpriteDraw (loadImages, loadPalette, loadImage) and Emitter; all big-endian:
#   image.bin    short spriteCount; per sprite id: short sheet (resource id of its PNG),
#                short frameCount, per frame short x, y, width, height, anchorX, anchorY
#                (the frame's rectangle in the sheet, and the point of it drawn at (x, y))
#   animdata.bin short spriteCount; per sprite id: short frame time in ms (>= 1)
#   color.bin    short colourCount; per colour: int 0xRRGGBB
# Missing art is blank: every sheet is a transparent PNG just big enough for its frames.

# anchors
TOP_LEFT, CENTRE = "top-left", "centre"

SPRITE_COUNT = 101                       # ids 0..100 (100 is the highest id the code draws)

# (sprite ids, sheet, frames, width, height, anchor, frame ms): the ids the code draws
SPRITES = [
    # /Com.png, group 1, loaded at start and never freed: what both menus and races show
    (range(34, 46), "/Com.png", 2, 48, 28, TOP_LEFT, 250),   # message icons (GameCanvas.messageIcon; played in mode 4
                                                             # at (iconX, messageY), label under them at y + 33,
                                                             # text from x 62: 55 px wide slots)
    # /ui.png, group 2, the menus' map (GameScene region 2)
    ([14], "/ui.png", 6, 24, 24, CENTRE, 80),                # flash over stage 6, played once, then its last frame
    ([25], "/ui.png", 1, 24, 24, CENTRE, 100),               # locked stage
    ([26, 28], "/ui.png", 7, 24, 24, CENTRE, 100),           # current / other stage, frame = stage 0..6;
                                                             # 26 is also the touch target (centred box)
    ([48, 49], "/ui.png", 4, 16, 16, CENTRE, 100),           # ring event icons, frame = getEventCategory 0..3
    ([59, 60, 61], "/ui.png", 10, 10, 10, CENTRE, 100),      # medals on a ring icon (getResult 1..3)
    ([62, 63, 64], "/ui.png", 1, 12, 12, CENTRE, 100),       # medals on the stage icon
    ([67], "/ui.png", 4, 32, 32, CENTRE, 100),               # highlight round the current stage, repeats
    ([100], "/ui.png", 1, 8, 8, CENTRE, 100),                # dots on the other stages
    ([70, 12, 29, 55, 21, 6], "/ui.png", 6, 32, 32, CENTRE, 100),  # stage effects (stageSprites 3k), played once
    ([71, 13, 30, 56, 22, 7], "/ui.png", 1, 24, 24, CENTRE, 100),  # stage decorations (stageSprites 3k + 2)
    ([78, 74, 4, 11], "/ui.png", 4, 16, 16, CENTRE, 60),     # event type effects (typeImage), played once on the ring
    # /ui_bg.png, group 2
    ([79], "/ui_bg.png", 1, 32, 32, TOP_LEFT, 100),          # map background tile (tiled from its top-left)
    ([31], "/ui_bg.png", 1, 160, 120, CENTRE, 100),          # the map, centred on the region's centre
    # /hud.png, group 4, the race HUD (LevelScene)
    ([5, 77, 81], "/hud.png", 1, 12, 12, TOP_LEFT, 100),     # counter and timer icons: text at x + 15 / x + 2w
    ([8], "/hud.png", 2, 10, 10, CENTRE, 100),               # coin, blinks (frame blinkPhase) in a 12 px high box
    ([97], "/hud.png", 2, 8, 8, TOP_LEFT, 100),              # racer icon: at (x + 6, y + 4) in a 12 px box; rows
    ([20], "/hud.png", 1, 20, 16, (10, 16), 100),            # label over a car, number above the point
    ([54], "/hud.png", 3, 16, 16, (8, 16), 120),             # arrow over the target car, repeats
    ([57], "/hud.png", 1, 12, 12, TOP_LEFT, 100),            # end of the progress bar: its height is the bar's
    ([75], "/hud.png", 2, 16, 16, TOP_LEFT, 100),            # frames animFrame % 2, iconIndex 1
    ([82, 98], "/hud.png", 1, 16, 16, TOP_LEFT, 100),
    # /hud_cop.png, group 4
    ([46, 73], "/hud_cop.png", 1, 6, 8, TOP_LEFT, 100),      # gauge segments, one every 6 px
    ([94], "/hud_cop.png", 2, 24, 16, (-28, 12), 100),       # bar icon drawn at (-28, height - 5): on screen from
                                                             # x 0 in the 18 px strip; the bar starts at width + 2
    ([88], "/hud_cop.png", 1, 8, 8, CENTRE, 100),            # minimap marker
    ([89], "/hud_cop.png", 2, 8, 8, CENTRE, 150),            # minimap marker while braking, repeats
    # /hud_touch.png, group 4
    ([65], "/hud_touch.png", 1, 32, 32, TOP_LEFT, 100),      # item slot frame
    ([58], "/hud_touch.png", 2, 24, 24, TOP_LEFT, 100),      # tutorial hint, frame tutorialFrame 0..1
    ([99], "/hud_touch.png", 1, 16, 16, TOP_LEFT, 100),
]

# Ids no present code names (item sprites from getItemSprite, drawn at frame 1): small
# two-frame icons in the always-loaded sheet
DEFAULT_SPRITE = ("/Com.png", 2, 20, 20, CENTRE, 100)

SHEET_WIDTH = 256

# The PNGs of GameCanvas.imageGroups (41, 48, 49, 50, 95, 96): the sheets SpriteDraw.loadImage loads
SHEETS = ["/Com.png", "/hud.png", "/hud_cop.png", "/hud_touch.png", "/ui.png", "/ui_bg.png"]

# 0 and 57 fill the screen (GameScene's 3D view and map, GameCanvas before the layouts are
# ready); 1-14 the other colours the code sets; then a grey ramp
PALETTE = ([0x000000, 0xd94000, 0xe17a08, 0x3d3d3d, 0xde7808, 0xffffff, 0x00ff00, 0x666666, 0xff0000,
            0xe97900, 0xffff00, 0x10bdff, 0xef8c10, 0x301d04, 0x16baff]
           + [g * 0x010101 for g in range(0, 256, 6)][1:43] + [0x000000])


def sprite_table():
    """Sprite id -> (sheet path, frame count, width, height, anchor, frame ms)."""
    table = {}
    for ids, sheet, count, width, height, anchor, ms in SPRITES:
        for sprite in ids:
            if sprite in table:
                raise ValueError("sprite %d listed twice" % sprite)
            table[sprite] = (sheet, count, width, height, anchor, ms)
    for sprite in range(SPRITE_COUNT):
        table.setdefault(sprite, DEFAULT_SPRITE)
        if table[sprite][0] not in SHEETS:
            raise ValueError("sprite %d: %s is not a sprite sheet" % (sprite, table[sprite][0]))
    return table


def sprite_files():
    paths = resource_paths()
    table = sprite_table()
    # lay each sheet's frames out in rows, left to right, SHEET_WIDTH wide at most
    cursor = {sheet: [0, 0, 0, 0] for sheet in SHEETS}   # sheet -> [x, y, row height, used width]
    frames = {}
    for sprite in range(SPRITE_COUNT):
        sheet, count, width, height, anchor, ms = table[sprite]
        x, y, row, used = cursor[sheet]
        if anchor == TOP_LEFT:
            anchor = (0, 0)
        elif anchor == CENTRE:
            anchor = (width // 2, height // 2)
        rects = []
        for _ in range(count):
            if x + width > SHEET_WIDTH:
                x, y, row = 0, y + row, 0
            rects.append((x, y, width, height) + anchor)
            x += width
            row = max(row, height)
            used = max(used, x)
        cursor[sheet] = [x, y, row, used]
        frames[sprite] = (paths.index(sheet), rects)
    image = struct.pack(">h", SPRITE_COUNT)
    for sprite in range(SPRITE_COUNT):
        sheet, rects = frames[sprite]
        image += struct.pack(">hh", sheet, len(rects))
        for rect in rects:
            image += struct.pack(">6h", *rect)
    write("/image.bin", image)
    write("/animdata.bin", struct.pack(">h%dh" % SPRITE_COUNT, SPRITE_COUNT,
                                       *[table[sprite][5] for sprite in range(SPRITE_COUNT)]))
    write("/color.bin", struct.pack(">h%di" % len(PALETTE), len(PALETTE), *PALETTE))
    for sheet in SHEETS:
        x, y, row, used = cursor[sheet]
        write(sheet, png(max(used, 1), max(y + row, 1)))


# ---- 3D clips: anim3d.bin and keyframes.bin ---------------------------------

# Key event flags (Animator.getFrameFlags, read by the cutscene camera LevelScene.4 updateSpin)
RAIL_MOVE = 4     # the camera's rail point runs on along the track at a fixed speed
RAIL_SLOW = 8     # the rail point runs on at the target car's speed and slows to a stop

# clip id -> keys [(ms from the clip's start, flags)]; the last key ends the clip.
# Ids missing here (1-3, 8-10) have no keys: they do not play.
CLIPS = {
    0: [(0, 0), (600, 0)],                      # a new Animator's clip: the car glow node [28] (LS.7 reset+play)
    4: [(0, 0), (250, 0), (500, 0)],            # indicator blink, looped (LS.6)
    5: [(0, 0), (300, 0)],                      # indicator switching on (LS.6)
    6: [(0, 0), (300, 0)],                      # indicator switching off (LS.6)
    7: [(0, 0), (500, 0), (1000, 0)],           # lower parts loop / brake-light flash once (LS.7, LS.6)
    11: [(0, 0), (200, 0), (400, 0)],           # nitro flame, looped (LS.6)
    12: [(0, 0), (500, 0), (1000, 0)],          # burst arrow, looped (LS.9 spawnBurst)
    13: [(0, 0), (400, 0), (800, 0)],           # light A, looped while a car is attached (LS.java attachActor)
    14: [(0, 0), (1000, 0)],                    # light B, once (LS.6 state 2)
    15: [(0, 0), (600, 0)],                     # missile effect (LS.9 spawnMissile)
    16: [(0, 0), (1000, 0)],                    # smoke (LS.9 spawnSmoke)
    17: [(0, 0), (400, 0)],                     # spark (LS.9 spawnSpark)
    # cutscene camera clips (chooseAction modes, LS.4) and the car clips played with them
    # (mode -> car clip: 18->19, 27->26, 29->28, 31->32, 35->34, 37->36; same length as the camera's)
    18: [(0, 0), (1200, RAIL_SLOW), (2500, 0)],
    19: [(0, 0), (2500, 0)],
    20: [(0, 0), (2000, 0)],
    21: [(0, RAIL_SLOW), (4000, 0)],            # ends with a 750 ms blend and no next key event
    22: [(0, RAIL_MOVE), (3000, 0)],
    23: [(0, 0), (1500, RAIL_MOVE), (3000, 0)],
    24: [(0, RAIL_SLOW), (2000, 0)],
    25: [(0, 0), (2500, 0)],
    26: [(0, 0), (3000, 0)],
    27: [(0, RAIL_MOVE), (3000, 0)],
    28: [(0, 0), (3000, 0)],
    29: [(0, 0), (1500, RAIL_MOVE), (3000, 0)],
    30: [(0, RAIL_SLOW), (2000, 0)],
    31: [(0, 0), (2000, 0)],                    # spin, played at speed 80
    32: [(0, 0), (2000, 0)],
    33: [(0, RAIL_MOVE), (2500, 0)],
    34: [(0, 0), (4000, 0)],
    35: [(0, 0), (2000, RAIL_MOVE), (4000, 0)],  # road block, played at speed 77
    36: [(0, 0), (3500, 0)],
    37: [(0, RAIL_SLOW), (3500, 0)],            # played at speed 77
    # scripted cutscene camera clips (cinematics.bin instruction 0x0C, played at speed 77)
    38: [(0, 0), (2500, RAIL_MOVE), (5000, 0)],
    39: [(0, RAIL_SLOW), (4000, 0)],
    40: [(0, 0), (3000, 0)],
    41: [(0, RAIL_MOVE), (3000, 0)],
}


def clip_files():
    """keyframes.bin: u16 key count, per key s32 world time (ms) and u8 flags. anim3d.bin: u8 clip
    count, per clip id u16 first key and u16 key count. Each clip takes the next stretch of one
    world timeline, in id order."""
    keys, table, time = [], [], 0
    for clip in range(max(CLIPS) + 1):
        clip_keys = CLIPS.get(clip, [])
        table.append(struct.pack(">HH", len(keys) if clip_keys else 0, len(clip_keys)))
        for offset, flags in clip_keys:
            keys.append(struct.pack(">iB", time + offset, flags))
        if clip_keys:
            time += clip_keys[-1][0]
    write("/keyframes.bin", struct.pack(">H", len(keys)) + b"".join(keys))
    write("/anim3d.bin", bytes([len(table)]) + b"".join(table))


def main():
    text_files()
    sound_files()
    model_files()
    sprite_files()
    clip_files()


if __name__ == "__main__":
    main()
