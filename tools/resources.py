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

import math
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

# Key event flags (Animator.getFrameFlags, read by the cutscene camera LevelScene.updateCutscene)
RAIL_MOVE = 4     # the camera's rail point runs on along the track at a fixed speed
RAIL_SLOW = 8     # the rail point runs on at the target car's speed and slows to a stop

# clip id -> keys [(ms from the clip's start, flags)]; the last key ends the clip.
# Ids missing here (1-3, 8-10) have no keys: they do not play.
CLIPS = {
    0: [(0, 0), (600, 0)],                      # a new Animator's clip: the car glow node [28] (LevelScene.spawnCar: reset and play)
    4: [(0, 0), (250, 0), (500, 0)],            # indicator blink, looped (LevelScene.advance)
    5: [(0, 0), (300, 0)],                      # indicator switching on (LevelScene.advance)
    6: [(0, 0), (300, 0)],                      # indicator switching off (LevelScene.advance)
    7: [(0, 0), (500, 0), (1000, 0)],           # lower parts loop / brake-light flash once (LevelScene.spawnCar)
    11: [(0, 0), (200, 0), (400, 0)],           # nitro flame, looped (LevelScene.advance)
    12: [(0, 0), (500, 0), (1000, 0)],          # burst arrow, looped (LevelScene.spawnBurst)
    13: [(0, 0), (400, 0), (800, 0)],           # light A, looped while a car is attached (LevelScene.attachActor)
    14: [(0, 0), (1000, 0)],                    # light B, once (LevelScene.advance, state 2)
    15: [(0, 0), (600, 0)],                     # missile effect (LevelScene.spawnMissile)
    16: [(0, 0), (1000, 0)],                    # smoke (LevelScene.spawnSmoke)
    17: [(0, 0), (400, 0)],                     # spark (LevelScene.spawnSpark)
    # cutscene camera clips (playCutscene modes) and the car clips played with them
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


# ---- menus: flow.bin, layouts2.bin, moregames and the layout PNGs --------------
#
# Uses write(path, data), png(w, h) and resource_paths() of tools/resources.py.
#
# /flow.bin (ActionTree.load), big-endian:
#   byte nodeCount; per node id: short layout, short option group (-1: none),
#     byte actionCount (<= 6), actions
#   byte groupCount; per group: byte type (2: Up/Down move the selection, else Left/Right),
#     byte optionCount, per option: short option id, byte actionCount (<= 3), actions
#   action: byte trigger, byte command, short arg
#   triggers: 1 Left/4, 2 Right/6, 3 Up/2, 4 Down/8, 5 Fire/5/left soft key, 6 back (right soft
#     key), 7 the selection changed, 8 the node's enter animation ended
#   commands: 1 go to node arg (clears the stack), 2 push node arg, 3 pop, 4 replace the top;
#     5 and up go to the screen's runCommand (GameScene 5-41, LevelScene 7-28)
#
# /layouts2.bin (Spawn), big-endian:
#   short layoutCount; per layout id:
#     byte clipCount, per clip: byte kind (0 enter, 1 option animation, 2 pose of a selected
#       option), byte id, short start ms, short end ms
#     byte itemCount, per item: byte type, byte flags, byte condition (-1 none), byte font,
#       short x, y, w, h (1/1000 of the layout's box), short anchor (Graphics bits),
#       short id, short arg, short region (-1 none), int colour 0xRRGGBB,
#       byte motionCount, per motion: byte clip index, short dx, short dy (1/1000)
#   item types: 0 fill, 1 frame, 2 image (id = PNG resource), 3 text (id = text id),
#     4 dynamic text (id = the screen's command), 5 option (id = option id, arg = label text,
#     or with flag 16 the screen's command), 6 arrow (arg 0 left, 1 right, 2 up, 3 down),
#     7 region (id = the screen's paintScene code), 8 overlay (id = the screen's drawOverlay code)
#   flags: 1 blink, 2 shown only while the selection can be confirmed, 4 takes taps, 8 wrapped
#     to the box, 16 the option's label is a command's text
#
# /moregames (PopupMenu), UTF-8 text: per menu a key line, a title line, a "select|back" line
#   and one "name|detail|url" line an entry (detail and url may be empty), then an empty line.


# ---- flow ------------------------------------------------------------------------

LEFT, RIGHT, UP, DOWN, FIRE, BACK, SELECTED, ANIM_END = 1, 2, 3, 4, 5, 6, 7, 8
GO, PUSH, POP = 1, 2, 3

# screen commands (GameScene.runCommand; LevelScene.runCommand)
SOUND_PROMPT = 5       # arg 0: sound on; then node 2
GO_NODE = 6            # go to node arg
HELP_NEXT, HELP_PREV = 7, 8
MENU_BACK = 9          # main menu (node 8 from the map)
RESET_PROGRESS = 10    # resets; after "new career" starts it
EXIT = 11
SOUND_NEXT, SOUND_PREV, VIBRATION = 12, 13, 14
LANGUAGE = 15          # arg = language
CAR_PREV, CAR_NEXT, CAR_CHOOSE = 16, 17, 18
TO_MAP = 20
QUICK_RACE = 21
CLOSE_RING = 22
CAREER = 23
NEW_CAREER = 24
START_QUICK_RACE = 25
RACE_RESTART = 26
RACE_CONTINUE = 27
RACE_QUIT = 28
MAP_UP, MAP_DOWN, RING_UP, RING_DOWN, MAP_LEFT, MAP_RIGHT, RING_LEFT, RING_RIGHT = range(29, 37)
MAP_CHOOSE = 37
REGION_PREV, REGION_NEXT, TYPE_PREV, TYPE_NEXT = 38, 39, 40, 41

# option ids (GameScene.isOptionVisible hides 3 while /moregames is not loaded)
OPT_CAREER, OPT_QUICK_RACE, OPT_MORE_GAMES, OPT_OPTIONS, OPT_HELP, OPT_ABOUT, OPT_EXIT = 1, 2, 3, 4, 5, 6, 7
OPT_YES, OPT_NO = 8, 9
OPT_SOUND, OPT_VIBRATION, OPT_LANGUAGE, OPT_RESET = 10, 11, 12, 13
OPT_CONTINUE, OPT_NEW_CAREER = 15, 16
OPT_CAR, OPT_REGION, OPT_TYPE, OPT_START = 17, 18, 19, 20
OPT_CHOOSE_CAR = 21
OPT_RESUME, OPT_RESTART, OPT_QUIT = 22, 23, 24
OPT_LANGUAGES = 30     # 30..34

# text ids (strings_*.txt)
T_LANGUAGE_NAME, T_LANGUAGE, T_LOADING, T_VERSION = 0, 1, 8, 19
T_CAREER_HELP, T_STARS, T_NEW_DESTINATION, T_CAREER = 42, 46, 202, 138
T_KMH, T_GEARBOX, T_HANDLING, T_NITRO, T_BODY = 245, 273, 274, 275, 276
# the career's rank: 100 less the stars won (GameScene: the map, the rank a region opens at)
T_RANK = 292
(T_MAIN_MENU, T_QUICK_RACE, T_OPTIONS, T_HELP, T_ABOUT, T_MORE_GAMES, T_EXIT, T_YES, T_NO, T_BACK,
 T_SELECT, T_CONTINUE, T_RESUME, T_RESTART, T_QUIT, T_SOUND, T_VIBRATION, T_RESET, T_SOUND_PROMPT,
 T_EXIT_PROMPT, T_NEW_CAREER, T_PAUSED, T_RESULTS, T_CAR, T_REGION, T_EVENT, T_START_RACE,
 T_CHOOSE_CAR, T_PAUSE, T_SKIP, T_REWARDS) = range(93, 124)

# option groups: (type, [(option id, [(trigger, command, arg)])])
UP_DOWN, LEFT_RIGHT = 2, 0


def yes_no(yes, no):
    return (UP_DOWN, [(OPT_YES, [(FIRE,) + yes]), (OPT_NO, [(FIRE,) + no])])


MAIN_MENU = [(OPT_CAREER, [(FIRE, CAREER, 0)]),
             (OPT_QUICK_RACE, [(FIRE, QUICK_RACE, 0)]),
             (OPT_OPTIONS, [(FIRE, GO_NODE, 10)]),
             (OPT_HELP, [(FIRE, GO_NODE, 13)]),
             (OPT_ABOUT, [(FIRE, GO_NODE, 12)]),
             (OPT_MORE_GAMES, [(FIRE, GO_NODE, 19)]),
             (OPT_EXIT, [(FIRE, EXIT, 0)])]

SOUND_ROWS = [(OPT_SOUND, [(LEFT, SOUND_PREV, 0), (RIGHT, SOUND_NEXT, 0), (FIRE, SOUND_NEXT, 0)]),
              (OPT_VIBRATION, [(LEFT, VIBRATION, 0), (RIGHT, VIBRATION, 0), (FIRE, VIBRATION, 0)])]

GROUPS = [
    (UP_DOWN, [(OPT_LANGUAGES + k, [(FIRE, LANGUAGE, k)]) for k in range(5)]),            # 0 languages
    yes_no((SOUND_PROMPT, 0), (SOUND_PROMPT, 1)),                                         # 1 sound?
    (UP_DOWN, MAIN_MENU),                                                                 # 2 main menu
    (UP_DOWN, [o for o in MAIN_MENU if o[0] != OPT_MORE_GAMES]),                          # 3 (no popup)
    (UP_DOWN, [(OPT_CONTINUE, [(FIRE, TO_MAP, 0)]),                                       # 4 career
               (OPT_NEW_CAREER, [(FIRE, NEW_CAREER, 0)])]),
    (UP_DOWN, SOUND_ROWS + [(OPT_LANGUAGE, [(FIRE, GO_NODE, 49)]),                        # 5 options
                            (OPT_RESET, [(FIRE, PUSH, 17)])]),
    (UP_DOWN, [(OPT_CAR, [(LEFT, CAR_PREV, 0), (RIGHT, CAR_NEXT, 0), (FIRE, START_QUICK_RACE, 0)]),
               (OPT_REGION, [(LEFT, REGION_PREV, 0), (RIGHT, REGION_NEXT, 0), (FIRE, START_QUICK_RACE, 0)]),
               (OPT_TYPE, [(LEFT, TYPE_PREV, 0), (RIGHT, TYPE_NEXT, 0), (FIRE, START_QUICK_RACE, 0)]),
               (OPT_START, [(FIRE, START_QUICK_RACE, 0)])]),                              # 6 quick race
    yes_no((GO, 20), (POP, 0)),                                                           # 7 exit?
    yes_no((RESET_PROGRESS, 0), (POP, 0)),                                                # 8 reset?
    yes_no((RESET_PROGRESS, 0), (POP, 0)),                                                # 9 new career?
    (LEFT_RIGHT, [(OPT_CHOOSE_CAR, [(LEFT, CAR_PREV, 0), (RIGHT, CAR_NEXT, 0),
                                    (FIRE, CAR_CHOOSE, 0)])]),                            # 10 car choice
    (UP_DOWN, [(OPT_RESUME, [(FIRE, GO, 32)]),                                            # 11 pause
               (OPT_RESTART, [(FIRE, PUSH, 46)]),
               (OPT_OPTIONS, [(FIRE, GO, 44)]),
               (OPT_HELP, [(FIRE, GO, 45)]),
               (OPT_QUIT, [(FIRE, PUSH, 48)])]),
    (UP_DOWN, SOUND_ROWS),                                                                # 12 race options
    yes_no((RACE_RESTART, 0), (POP, 0)),                                                  # 13 restart?
    yes_no((RACE_RESTART, 0), (RACE_QUIT, 0)),                                            # 14 retry?
    yes_no((RACE_QUIT, 0), (POP, 0)),                                                     # 15 quit?
]

# node id -> (layout id, option group, [(trigger, command, arg)]). The layout id is the node's
# own id where the code does not draw that id itself (11, 19, 21, 22, 33: those nodes take
# 60 + id); nodes 22 and 23 share one layout (ActionTree.advance times 23's option animation
# with 22's layout), the race's help (45) shows the menu's help layout (13).
NODES = {
    0: (0, 0, []),                                                    # language, first start
    1: (1, 1, []),                                                    # sound?
    2: (2, -1, [(ANIM_END, GO, 3)]),                                  # logo
    3: (3, -1, [(ANIM_END, GO, 4)]),                                  # splash
    4: (4, -1, [(ANIM_END, GO, 5)]),                                  # title and version
    5: (5, -1, []),                                                   # loading (GameScene goes on)
    6: (6, -1, []),                                                   # loading after a race
    7: (7, 2, [(BACK, PUSH, 14)]),                                    # main menu, with more games
    8: (8, 4, [(BACK, MENU_BACK, 0)]),                                # career
    9: (9, 3, [(BACK, PUSH, 14)]),                                    # main menu
    10: (10, 5, [(BACK, MENU_BACK, 0)]),                              # options
    11: (71, 6, [(BACK, MENU_BACK, 0)]),                              # quick race: car, region, type
    12: (12, -1, [(BACK, MENU_BACK, 0), (FIRE, MENU_BACK, 0)]),       # about
    13: (13, -1, [(LEFT, HELP_PREV, 0), (RIGHT, HELP_NEXT, 0), (BACK, MENU_BACK, 0)]),   # help
    14: (14, 7, [(BACK, POP, 0)]),                                    # exit?
    15: (15, -1, [(FIRE, GO, 25)]),                                   # new region notice
    16: (16, -1, [(FIRE, GO, 24), (BACK, MENU_BACK, 0)]),             # career starts
    17: (17, 8, [(BACK, POP, 0)]),                                    # reset progress?
    18: (18, 9, [(BACK, POP, 0)]),                                    # new career?
    19: (79, -1, []),                                                 # more games (popup opens)
    20: (20, -1, []),                                                 # exit
    21: (81, -1, [(ANIM_END, GO, 25)]),                               # career after loading
    22: (82, 10, [(BACK, TO_MAP, 0)]),                                # car for a region
    23: (82, 10, [(BACK, GO, 27)]),                                   # car for an event
    24: (24, -1, []),                                                 # career intro script
    25: (25, -1, [(LEFT, MAP_LEFT, 0), (RIGHT, MAP_RIGHT, 0), (UP, MAP_UP, 0), (DOWN, MAP_DOWN, 0),
                  (FIRE, MAP_CHOOSE, 0), (BACK, MENU_BACK, 0)]),      # map
    26: (26, -1, []),                                                 # region intro script
    27: (27, -1, [(LEFT, RING_LEFT, 0), (RIGHT, RING_RIGHT, 0), (UP, RING_UP, 0), (DOWN, RING_DOWN, 0),
                  (FIRE, MAP_CHOOSE, 0), (BACK, CLOSE_RING, 0)]),     # events of a region
    28: (28, -1, []),                                                 # race loading
    29: (29, -1, []),                                                 # loaded
    30: (30, -1, []),                                                 # start script
    31: (31, -1, []),                                                 # race built anew
    32: (32, -1, [(BACK, GO, 43)]),                                   # racing
    33: (93, -1, []),                                                 # intro script
    34: (34, -1, []),                                                 # success
    35: (35, -1, []),                                                 # failure
    36: (36, -1, []),                                                 # busted
    37: (37, -1, [(FIRE, RACE_CONTINUE, 0)]),                         # race over
    38: (38, -1, [(FIRE, RACE_CONTINUE, 0)]),                         # results
    39: (39, -1, [(FIRE, RACE_CONTINUE, 0)]),                         # rewards
    40: (40, -1, [(FIRE, RACE_CONTINUE, 0)]),                         # career results
    41: (41, -1, [(FIRE, RACE_QUIT, 0)]),                             # region outro script
    42: (42, -1, []),                                                 # back to the menus
    43: (43, 11, [(BACK, GO, 32)]),                                   # pause
    44: (44, 12, [(BACK, GO, 43)]),                                   # race options
    45: (13, -1, [(LEFT, HELP_PREV, 0), (RIGHT, HELP_NEXT, 0), (BACK, GO, 43)]),   # race help
    46: (46, 13, [(BACK, POP, 0)]),                                   # restart?
    47: (47, 14, [(BACK, RACE_QUIT, 0)]),                             # retry?
    48: (48, 15, [(BACK, POP, 0)]),                                   # quit?
    49: (60, 0, [(BACK, GO, 10)]),                                    # language, from the options
}


def _actions(actions, limit):
    if len(actions) > limit:
        raise ValueError("more than %d actions" % limit)
    return bytes([len(actions)]) + b"".join(struct.pack(">bbh", *a) for a in actions)


def flow_file():
    data = bytes([len(NODES)])
    for node in range(len(NODES)):
        layout, group, actions = NODES[node]
        data += struct.pack(">hh", layout, group) + _actions(actions, 6)
    data += bytes([len(GROUPS)])
    for kind, options in GROUPS:
        data += bytes([kind, len(options)])
        for option, actions in options:
            data += struct.pack(">h", option) + _actions(actions, 3)
    return data


# ---- layouts ---------------------------------------------------------------------

FILL, FRAME, IMAGE, TEXT, DYNAMIC, OPTION, ARROW, REGION, OVERLAY = range(9)
BLINK, CONFIRM, TOUCH, WRAP, LABEL_DYNAMIC = 1, 2, 4, 8, 16
ENTER, OPTION_CLIP, POSE = 0, 1, 2

# Graphics anchors
HCENTER, VCENTER, LEFT_A, RIGHT_A, TOP, BOTTOM = 1, 2, 4, 8, 16, 32
MIDDLE = HCENTER | VCENTER
MID_LEFT = LEFT_A | VCENTER
MID_RIGHT = RIGHT_A | VCENTER

# fonts (Strings): 0 menus, 1 titles, 2 body, 3 digits
MENU_FONT, TITLE_FONT, BODY_FONT = 0, 1, 2

# layout PNGs (GameCanvas.animationGroups) and their blank placeholders' sizes
BACKGROUND0, COP_LIGHT_BLUE, COP_LIGHT_RED, EA_LOGO = 4, 42, 43, 44
LAYOUT_COMMON, LOADING, MASTER_LAYOUT, PAUSE_ICON, TOUCH_ICON = 54, 55, 56, 74, 93
LAYOUT_PNGS = {BACKGROUND0: (240, 320), COP_LIGHT_BLUE: (16, 16), COP_LIGHT_RED: (16, 16),
               EA_LOGO: (96, 96), LAYOUT_COMMON: (240, 24), LOADING: (64, 64),
               MASTER_LAYOUT: (240, 320), PAUSE_ICON: (16, 16), TOUCH_ICON: (24, 24)}

# colours
DARK, BAR, PANEL, SELECTION, ACCENT, WHITE, BLACK = 0x101828, 0x303030, 0x202020, 0xd94000, 0xde7808, 0xffffff, 0

# the code's own screen commands for dynamic texts
D_NODE_TITLE = 3
D_SOUND, D_VIBRATION, D_HELP_PAGE, D_EVENT_TYPE, D_STARS_EARNED = 1, 2, 5, 7, 8
D_REGION_NAME, D_EVENT_NAME, D_SELECT_EVENT, D_SELECT_REGION = 9, 10, 11, 12
D_SPEED, D_RACE_MESSAGE_C, D_DIALOG_TITLE, D_DIALOG_TEXT = 13, 14, 16, 17
D_CAR_NAME, D_LANGUAGE_NAMES = 18, 19          # 19..23
D_STARS_LABEL, D_REGION_STATE, D_REGION_EVENT = 24, 25, 26
D_RESULT_LABEL, D_RESULT_VALUE, D_OUTCOME, D_RESULT_TEXT, D_RACE_MESSAGE_A = 28, 29, 33, 34, 35
D_TOP_SPEED, D_STARS_LEFT, D_QUICK_REGION, D_QUICK_TYPE = 36, 37, 38, 39
D_REWARD_CLASS_1, D_REWARD_CLASS_2, D_STAR, D_NEW_DESTINATION = 40, 41, 42, 43
D_UPGRADE_1, D_UPGRADE_2, D_REGION_STARS, D_RACE_MESSAGE_B = 44, 45, 46, 47
D_TIER_NAME, D_REWARD_CAR_1, D_REWARD_CAR_2, D_HINT, D_STATUS = 51, 52, 53, 54, 56
D_HELP_TITLE, D_HELP_TEXT, D_VERSION, D_LOADING = 58, 59, 60, 61
D_RANK = 57

# the code's own paintScene regions (taps) and drawOverlay codes
R_RACE_MAP, R_MAP, R_UP, R_DOWN, R_LEFT, R_RIGHT, R_ROW = 1, 2, 3, 4, 6, 7, 8
R_NITRO, R_SLOW_MOTION, R_STEER_LEFT, R_STEER_RIGHT, R_BRAKE, R_SKIP = 16, 19, 20, 21, 22, 24
O_RACE, O_SHOWROOM, O_GAUGE, O_BAR_GEARBOX, O_BAR_HANDLING, O_BAR_BODY, O_BAR_NITRO = 1, 2, 5, 8, 9, 11, 10
O_CHASE_BAR, O_BOOST_METER, O_SLOW_MOTION, O_COINS, O_RANKING, O_PROGRESS, O_TIMER = 12, 13, 14, 16, 17, 18, 19
O_NEEDLE, O_COUNTERS, O_LOADING = 20, 21, 26

# conditions (the screens' checkAllowed)
C_PAUSE_KEY, C_LOADED, C_CUTSCENE_HUD, C_REGION_OPEN, C_CUTSCENE = 1, 2, 3, 4, 5

FULL = (0, 0, 1000, 1000)


def item(kind, box, anchor=0, id=0, arg=0, region=-1, colour=0, font=0, flags=0, cond=-1, motions=()):
    return (kind, flags, cond, font) + tuple(box) + (anchor, id, arg, region, colour, tuple(motions))


def layout(items, clips=()):
    return {"clips": list(clips), "items": list(items)}


def fill(box, colour, **kw):
    return item(FILL, box, colour=colour, **kw)


def text(box, text_id, font=MENU_FONT, anchor=MIDDLE, **kw):
    return item(TEXT, box, anchor=anchor, id=text_id, font=font, **kw)


def dynamic(box, command, font=MENU_FONT, anchor=MIDDLE, **kw):
    return item(DYNAMIC, box, anchor=anchor, id=command, font=font, **kw)


def image(box, resource, anchor=MIDDLE, **kw):
    return item(IMAGE, box, anchor=anchor, id=resource, **kw)


def overlay(box, code, anchor=TOP | LEFT_A, **kw):
    return item(OVERLAY, box, anchor=anchor, id=code, **kw)


def region(box, code, touch=True, **kw):
    return item(REGION, box, id=code, flags=TOUCH if touch else 0, **kw)


def arrow(box, direction, region=-1, colour=ACCENT, **kw):
    return item(ARROW, box, arg=direction, region=region, colour=colour, flags=TOUCH if region >= 0 else 0, **kw)


# Enter animations: clip 0 slides the items in; played backwards, it slides them out
SLIDE = [(ENTER, 0, 0, 250)]
FROM_RIGHT = ((0, 1000, 0),)
FROM_TOP = ((0, 0, -200),)

TITLE_BAR = (0, 0, 1000, 110)
SOFT_BAR = (0, 900, 1000, 100)
ROW_X, ROW_W = 100, 800


def frame(title=None, title_command=None, select=T_SELECT, back=T_BACK, slide=True, background=True):
    """A menu screen's frame: background, title bar, the soft keys' labels."""
    items = []
    if background:
        items += [fill(FULL, DARK), image(FULL, MASTER_LAYOUT)]
    title_motion = FROM_TOP if slide else ()
    items += [fill(TITLE_BAR, BAR, motions=title_motion),
              image((20, 0, 60, 110), COP_LIGHT_BLUE, flags=BLINK, motions=title_motion),
              image((920, 0, 60, 110), COP_LIGHT_RED, flags=BLINK, motions=title_motion)]
    if title is not None:
        items.append(text(TITLE_BAR, title, TITLE_FONT, motions=title_motion))
    if title_command is not None:
        items.append(dynamic(TITLE_BAR, title_command, TITLE_FONT, motions=title_motion))
    items += [fill(SOFT_BAR, BAR), image(SOFT_BAR, LAYOUT_COMMON)]
    if select is not None:
        items.append(text((20, 900, 400, 100), select, MENU_FONT, MID_LEFT, flags=CONFIRM))
    if back is not None:
        items.append(text((580, 900, 400, 100), back, MENU_FONT, MID_RIGHT))
    return items


def rows(options, top=170, height=85, value_commands=None, slide=True, box=(ROW_X, ROW_W), first_row=0):
    """Option rows, one under the other: (option id, label text or ("command", n)), in the order of
    their option group (first_row: the group index of the first), so that row k's touch region is
    8 + k. A row with a value shows the label on the left and the value (a command's text, or
    ("text", id)) on the right."""
    items = []
    motion = FROM_RIGHT if slide else ()
    x, w = box
    for k, (option, label) in enumerate(options):
        y = top + k * height
        flags = TOUCH
        if isinstance(label, tuple):
            flags |= LABEL_DYNAMIC
            label = label[1]
        value = (value_commands or {}).get(option)
        anchor = MIDDLE if value is None else MID_LEFT
        label_box = (x, y, w, height) if value is None else (x + 20, y, w - 40, height)
        items.append(item(OPTION, label_box, anchor=anchor, id=option, arg=label, region=R_ROW + first_row + k,
                          colour=SELECTION, font=MENU_FONT, flags=flags, motions=motion))
        if value is not None:
            value_box = (x + 20, y, w - 40, height)
            if value[0] == "text":
                items.append(text(value_box, value[1], MENU_FONT, MID_RIGHT, motions=motion))
            else:
                items.append(dynamic(value_box, value[1], MENU_FONT, MID_RIGHT, motions=motion))
    return items


def panel(title=None, title_command=None, body=None, body_command=None, options=(), select=T_SELECT,
          back=T_BACK):
    """A dialog over the screen under it: a box in the middle, its text, its rows."""
    items = [fill((60, 250, 880, 580), PANEL), item(FRAME, (60, 250, 880, 580), colour=ACCENT),
             fill((60, 250, 880, 100), BAR)]
    if title is not None:
        items.append(text((60, 250, 880, 100), title, TITLE_FONT))
    if title_command is not None:
        items.append(dynamic((60, 250, 880, 100), title_command, TITLE_FONT))
    if body is not None:
        items.append(text((100, 360, 800, 260), body, BODY_FONT, flags=WRAP))
    if body_command is not None:
        items.append(dynamic((100, 360, 800, 260), body_command, BODY_FONT, flags=WRAP))
    items += rows(options, top=630, height=90, slide=False, box=(200, 600))
    items += [fill(SOFT_BAR, BAR)]
    if select is not None:
        items.append(text((20, 900, 400, 100), select, MENU_FONT, MID_LEFT, flags=CONFIRM))
    if back is not None:
        items.append(text((580, 900, 400, 100), back, MENU_FONT, MID_RIGHT))
    return items


YES_NO = [(OPT_YES, T_YES), (OPT_NO, T_NO)]


def main_menu(with_more_games):
    options = [(OPT_CAREER, T_CAREER), (OPT_QUICK_RACE, T_QUICK_RACE), (OPT_OPTIONS, T_OPTIONS),
               (OPT_HELP, T_HELP), (OPT_ABOUT, T_ABOUT)]
    if with_more_games:
        options.append((OPT_MORE_GAMES, T_MORE_GAMES))
    options.append((OPT_EXIT, T_EXIT))
    # a pointer beside the selected row: pose k moves it down k rows
    poses = [(POSE, k, 300 + k, 300 + k) for k in range(len(options))]
    pointer = arrow((40, 190, 45, 45), 1, motions=[(1 + k, 0, 85 * k) for k in range(len(options))])
    return layout(frame(T_MAIN_MENU, back=T_EXIT) + rows(options) + [pointer], SLIDE + poses)


def language_menu(back):
    options = [(OPT_LANGUAGES + k, ("command", D_LANGUAGE_NAMES + k)) for k in range(5)]
    return layout(frame(T_LANGUAGE, back=T_BACK if back else None) + rows(options), SLIDE)


def logo(resource, extra=()):
    # shown for 1.5 s: the end of clip 0 fires the node's trigger 8
    return layout([fill(FULL, BLACK), image(FULL, resource)] + list(extra), [(ENTER, 0, 0, 1500)])


def loading_screen():
    return layout([fill(FULL, BLACK), overlay(FULL, O_LOADING), overlay((500, 700, 0, 0), O_NEEDLE),
                   text((0, 800, 1000, 100), T_LOADING, BODY_FONT)])


def loading_frame(square_x):
    return layout([fill(FULL, BLACK), image((0, 0, 1000, 900), LOADING),
                   fill((square_x, 640, 40, 30), SELECTION)])


def car_stats(top):
    """The shown car's four level bars (GameScene overlays 8-11) with their names."""
    items = []
    for k, (name, bar) in enumerate([(T_GEARBOX, O_BAR_GEARBOX), (T_HANDLING, O_BAR_HANDLING),
                                     (T_BODY, O_BAR_BODY), (T_NITRO, O_BAR_NITRO)]):
        y = top + k * 55
        items.append(text((60, y, 500, 55), name, BODY_FONT, MID_LEFT))
        items.append(overlay((700, y + 10, 0, 0), bar))
    return items


# option animations of the car screens: the next car comes in from the right (clip 10),
# the previous one from the left (clip 8)
CAR_CLIPS = SLIDE + [(OPTION_CLIP, 10, 300, 550), (OPTION_CLIP, 8, 600, 850)]
CAR_MOTIONS = ((1, 600, 0), (2, -600, 0))


def quick_race():
    items = [overlay(FULL, O_SHOWROOM)] + frame(T_QUICK_RACE, select=T_START_RACE, background=False)
    items.append(item(OPTION, (100, 120, 800, 80), anchor=MIDDLE, id=OPT_CAR, arg=D_CAR_NAME, region=R_ROW,
                      colour=SELECTION, font=MENU_FONT, flags=TOUCH | LABEL_DYNAMIC, motions=CAR_MOTIONS))
    items += [arrow((30, 130, 50, 60), 0, R_LEFT), arrow((920, 130, 50, 60), 1, R_RIGHT),
              dynamic((0, 200, 1000, 60), D_TOP_SPEED, BODY_FONT)]
    items += car_stats(270)
    items += rows([(OPT_REGION, T_REGION), (OPT_TYPE, T_EVENT), (OPT_START, T_START_RACE)], top=620, height=85,
                  value_commands={OPT_REGION: ("command", D_QUICK_REGION), OPT_TYPE: ("command", D_QUICK_TYPE)},
                  first_row=1)
    return layout(items, CAR_CLIPS)


def car_choice():
    items = [overlay(FULL, O_SHOWROOM)] + frame(T_CHOOSE_CAR, background=False)
    items.append(item(OPTION, (100, 620, 800, 90), anchor=MIDDLE, id=OPT_CHOOSE_CAR, arg=D_CAR_NAME,
                      region=R_ROW, colour=SELECTION, font=MENU_FONT, flags=TOUCH | LABEL_DYNAMIC,
                      motions=CAR_MOTIONS))
    items += [arrow((30, 630, 50, 70), 0, R_LEFT), arrow((920, 630, 50, 70), 1, R_RIGHT),
              dynamic((0, 720, 1000, 60), D_TOP_SPEED, BODY_FONT)]
    items += car_stats(130)
    return layout(items, CAR_CLIPS)


def help_screen():
    items = frame(T_HELP, select=None)
    items += [dynamic((0, 130, 1000, 80), D_HELP_TITLE, TITLE_FONT),
              dynamic((80, 230, 840, 660), D_HELP_TEXT, BODY_FONT, TOP | HCENTER, flags=WRAP),
              dynamic((20, 900, 400, 100), D_HELP_PAGE, MENU_FONT, MID_LEFT),
              arrow((10, 470, 50, 70), 0, R_LEFT), arrow((940, 470, 50, 70), 1, R_RIGHT)]
    return layout(items, SLIDE)


def map_screen(title, touch, extra=(), clips=()):
    items = [region((0, 0, 1000, 900), R_MAP, touch)]
    items += frame(title_command=title, background=False, slide=False)
    items += [arrow((10, 450, 40, 70), 0), arrow((950, 450, 40, 70), 1)]
    return layout(items + list(extra), clips)


def race_view(extra=()):
    return layout([overlay(FULL, O_RACE)] + list(extra))


def race_hud():
    return [overlay((20, 20, 0, 0), O_PROGRESS),
            overlay((20, 110, 0, 0), O_RANKING),
            overlay((600, 20, 0, 0), O_TIMER),
            overlay((600, 90, 0, 0), O_COUNTERS),
            overlay((600, 160, 0, 0), O_COINS),
            overlay((960, 240, 0, 0), O_BOOST_METER),
            overlay((340, 760, 0, 0), O_GAUGE),          # the nitro meter, drawn leftwards from here
            overlay((470, 800, 0, 0), O_SLOW_MOTION),
            overlay(FULL, O_CHASE_BAR),
            region((700, 620, 280, 230), R_RACE_MAP, touch=False),
            dynamic((350, 880, 200, 100), D_SPEED, BODY_FONT, MID_RIGHT),
            text((560, 880, 200, 100), T_KMH, BODY_FONT, MID_LEFT)]


def race_touch():
    """Touch steering: left and right thirds steer, the bottom middle brakes, the top middle is nitro,
    the centre slows time."""
    return [region((0, 450, 330, 420), R_STEER_LEFT), region((670, 450, 330, 420), R_STEER_RIGHT),
            region((330, 700, 340, 170), R_BRAKE), region((330, 450, 340, 120), R_NITRO),
            region((330, 570, 340, 130), R_SLOW_MOTION),
            image((165, 660, 0, 0), TOUCH_ICON), image((835, 660, 0, 0), TOUCH_ICON)]


def message_banner(top, command):
    # drawn with the time the message has left: it slides out to the left in its last 300 ms
    out = ((0, -1000, 0),)
    return layout([fill((0, top, 1000, 130), BLACK, motions=out),
                   item(FRAME, (0, top, 1000, 130), colour=ACCENT, motions=out),
                   dynamic((40, top, 920, 130), command, BODY_FONT, flags=WRAP, motions=out)],
                  [(ENTER, 0, 0, 300)])


def results(title_command, extra=()):
    items = frame(title_command=title_command, back=None, select=T_CONTINUE)
    items += [dynamic((0, 140, 1000, 90), D_OUTCOME, TITLE_FONT),
              dynamic((80, 240, 840, 150), D_RESULT_TEXT, MENU_FONT, flags=WRAP),
              dynamic((80, 400, 400, 80), D_RESULT_LABEL, MENU_FONT, MID_LEFT),
              dynamic((520, 400, 400, 80), D_RESULT_VALUE, MENU_FONT, MID_RIGHT)]
    return layout(items + list(extra), SLIDE)


def layouts():
    L = {}
    L[0] = language_menu(False)
    L[60] = language_menu(True)
    L[1] = layout(frame(T_SOUND, back=None)
                  + [text((80, 250, 840, 250), T_SOUND_PROMPT, TITLE_FONT, flags=WRAP)]
                  + rows([(OPT_YES, T_YES), (OPT_NO, T_NO)], top=560, height=100), SLIDE)
    L[2] = logo(EA_LOGO)
    L[3] = logo(BACKGROUND0)
    L[4] = logo(BACKGROUND0, [dynamic((0, 880, 1000, 100), D_VERSION, BODY_FONT)])
    L[5] = loading_screen()
    L[6] = loading_screen()
    L[7] = main_menu(True)
    L[9] = main_menu(False)
    L[8] = layout(frame(T_CAREER) + rows([(OPT_CONTINUE, T_CONTINUE), (OPT_NEW_CAREER, T_NEW_CAREER)],
                                         top=400, height=110), SLIDE)
    L[10] = layout(frame(T_OPTIONS) + rows(
        [(OPT_SOUND, T_SOUND), (OPT_VIBRATION, T_VIBRATION), (OPT_LANGUAGE, T_LANGUAGE), (OPT_RESET, T_RESET)],
        top=250, height=110, value_commands={OPT_SOUND: ("command", D_SOUND), OPT_VIBRATION: ("command", D_VIBRATION),
                                             OPT_LANGUAGE: ("text", T_LANGUAGE_NAME)}), SLIDE)
    L[71] = quick_race()
    L[12] = layout(frame(T_ABOUT, select=None)
                   + [dynamic((0, 400, 1000, 100), D_VERSION, MENU_FONT, motions=FROM_RIGHT)], SLIDE)
    L[13] = help_screen()
    L[14] = layout(panel(T_EXIT, body=T_EXIT_PROMPT, options=YES_NO))
    # the road to a region is open (GameScene: its race's region was won; the map locks it while
    # the stars are short)
    L[15] = layout(panel(body=T_NEW_DESTINATION, options=(), select=T_CONTINUE, back=None)
                   + [dynamic((60, 250, 880, 100), D_EVENT_NAME, TITLE_FONT)])
    L[16] = layout(frame(T_CAREER, select=T_CONTINUE)
                   + [text((60, 150, 880, 700), T_CAREER_HELP, BODY_FONT, TOP | HCENTER, flags=WRAP,
                           motions=FROM_RIGHT)], SLIDE)
    L[17] = layout(panel(title=T_RESET, body_command=D_NODE_TITLE, options=YES_NO))
    L[18] = layout(panel(title=T_NEW_CAREER, body_command=D_NODE_TITLE, options=YES_NO))
    L[79] = layout(frame(T_MORE_GAMES, select=None, back=None), [(ENTER, 0, 0, 300)])
    L[20] = layout([fill(FULL, BLACK), text((0, 0, 1000, 1000), T_EXIT, TITLE_FONT)])
    L[81] = map_screen(D_SELECT_REGION, False, clips=[(ENTER, 0, 0, 300)])
    L[82] = car_choice()
    L[24] = layout([fill(FULL, BLACK), text((0, 400, 1000, 200), T_CAREER, TITLE_FONT)])
    L[25] = map_screen(D_SELECT_REGION, True, [
        fill((0, 620, 1000, 280), PANEL),
        dynamic((20, 620, 960, 220), D_REGION_STATE, MENU_FONT, flags=WRAP),
        dynamic((20, 840, 960, 60), D_REGION_EVENT, BODY_FONT, cond=C_REGION_OPEN),
        text((560, 120, 200, 70), T_STARS, BODY_FONT, MID_RIGHT),
        dynamic((760, 120, 230, 70), D_REGION_STARS, BODY_FONT, MID_LEFT),
        text((0, 120, 300, 70), T_RANK, BODY_FONT, MID_RIGHT),
        dynamic((300, 120, 250, 70), D_RANK, BODY_FONT, MID_LEFT)])
    L[26] = layout([region((0, 0, 1000, 1000), R_MAP, False), fill((0, 400, 1000, 150), PANEL),
                    dynamic((0, 400, 1000, 150), D_EVENT_NAME, TITLE_FONT)])
    L[27] = map_screen(D_SELECT_EVENT, True, [
        fill((0, 700, 1000, 200), PANEL),
        dynamic((20, 700, 960, 70), D_EVENT_NAME, MENU_FONT),
        dynamic((20, 770, 960, 130), D_REGION_NAME, BODY_FONT, flags=WRAP)])
    # the race
    L[28] = layout([fill(FULL, BLACK), image((0, 0, 1000, 600), LOADING),
                    overlay((500, 600, 0, 0), O_NEEDLE),
                    dynamic((0, 700, 1000, 80), D_LOADING, MENU_FONT),
                    fill(SOFT_BAR, BAR),
                    text((20, 900, 400, 100), T_CONTINUE, MENU_FONT, MID_LEFT, flags=BLINK, cond=C_LOADED)],
                   [(ENTER, 0, 0, 500)])
    L[29] = race_view()
    L[30] = race_view(race_hud())
    L[31] = layout([fill(FULL, BLACK), image((0, 0, 1000, 800), LOADING),
                    text((0, 800, 1000, 100), T_LOADING, BODY_FONT)])
    L[32] = race_view(race_hud() + race_touch() + [
        image((940, 40, 0, 0), PAUSE_ICON),
        text((580, 900, 400, 100), T_PAUSE, MENU_FONT, MID_RIGHT, cond=C_PAUSE_KEY)])
    L[93] = race_view([text((20, 900, 400, 100), T_SKIP, MENU_FONT, MID_LEFT, flags=BLINK, cond=C_CUTSCENE,
                            region=R_SKIP)])
    for node in (34, 35, 36):
        L[node] = race_view(race_hud())
    L[37] = results(D_EVENT_TYPE)
    L[38] = results(D_EVENT_TYPE)
    L[39] = layout(frame(T_REWARDS, back=None, select=T_CONTINUE) + [
        dynamic((0, 130, 1000, 80), D_NEW_DESTINATION, MENU_FONT),
        dynamic((0, 210, 1000, 80), D_TIER_NAME, TITLE_FONT),
        dynamic((0, 300, 1000, 80), D_STAR, TITLE_FONT),
        dynamic((60, 420, 880, 80), D_REWARD_CAR_1, MENU_FONT, MID_LEFT),
        dynamic((60, 500, 440, 70), D_REWARD_CLASS_1, BODY_FONT, MID_LEFT),
        dynamic((500, 500, 440, 70), D_UPGRADE_1, BODY_FONT, MID_RIGHT),
        dynamic((60, 600, 880, 80), D_REWARD_CAR_2, MENU_FONT, MID_LEFT),
        dynamic((60, 680, 440, 70), D_REWARD_CLASS_2, BODY_FONT, MID_LEFT),
        dynamic((500, 680, 440, 70), D_UPGRADE_2, BODY_FONT, MID_RIGHT)], SLIDE)
    # the status of the first region not yet won (LevelScene.applyAction): the stars it needs, or open;
    # then its name
    L[40] = results(D_EVENT_TYPE, [dynamic((0, 500, 1000, 100), D_STARS_EARNED, TITLE_FONT),
                                   dynamic((60, 620, 880, 160), D_STATUS, BODY_FONT, flags=WRAP),
                                   dynamic((60, 790, 880, 90), D_HINT, BODY_FONT)])
    L[41] = race_view([text((20, 900, 400, 100), T_SKIP, MENU_FONT, MID_LEFT, flags=BLINK, cond=C_CUTSCENE)])
    L[42] = layout([fill(FULL, BLACK), text((0, 0, 1000, 1000), T_LOADING, BODY_FONT)])
    L[43] = layout([
        overlay(FULL, O_RACE),
        fill((60, 140, 880, 720), PANEL), item(FRAME, (60, 140, 880, 720), colour=ACCENT),
        fill((60, 140, 880, 100), BAR), text((60, 140, 880, 100), T_PAUSED, TITLE_FONT)]
        + rows([(OPT_RESUME, T_RESUME), (OPT_RESTART, T_RESTART), (OPT_OPTIONS, T_OPTIONS),
                (OPT_HELP, T_HELP), (OPT_QUIT, T_QUIT)], top=270, height=110, slide=False)
        + [fill(SOFT_BAR, BAR), text((20, 900, 400, 100), T_SELECT, MENU_FONT, MID_LEFT, flags=CONFIRM),
           text((580, 900, 400, 100), T_RESUME, MENU_FONT, MID_RIGHT)])
    L[44] = layout(frame(T_OPTIONS) + rows(
        [(OPT_SOUND, T_SOUND), (OPT_VIBRATION, T_VIBRATION)], top=300, height=110,
        value_commands={OPT_SOUND: ("command", D_SOUND), OPT_VIBRATION: ("command", D_VIBRATION)}), SLIDE)
    L[46] = layout(panel(title_command=D_DIALOG_TITLE, body_command=D_DIALOG_TEXT, options=YES_NO))
    L[47] = layout(panel(title_command=D_DIALOG_TITLE, body_command=D_DIALOG_TEXT, options=YES_NO, back=T_QUIT))
    L[48] = layout(panel(title_command=D_DIALOG_TITLE, body_command=D_DIALOG_TEXT, options=YES_NO))
    # the layouts the code draws itself
    L[11] = layout([fill(FULL, BLACK), text(FULL, T_CONTINUE, MENU_FONT, flags=BLINK)])   # key prompt bar
    L[21] = layout([fill(FULL, DARK), image(FULL, MASTER_LAYOUT)])                         # menus' background
    L[22] = layout([fill(FULL, BLACK)])                                                    # races' background
    L[19] = message_banner(150, D_RACE_MESSAGE_C)                                          # race messages
    L[33] = message_banner(300, D_RACE_MESSAGE_A)
    L[49] = message_banner(450, D_RACE_MESSAGE_B)
    L[52] = loading_frame(440)                                                             # loading, 2 frames
    L[53] = loading_frame(520)
    return L


def _item_bytes(it, clip_count):
    kind, flags, cond, font, x, y, w, h, anchor, id, arg, region, colour, motions = it
    for clip, dx, dy in motions:
        if not 0 <= clip < clip_count:
            raise ValueError("motion on a missing clip")
    return (struct.pack(">bbbb8hi", kind, flags, cond, font, x, y, w, h, anchor, id, arg, region, colour)
            + bytes([len(motions)]) + b"".join(struct.pack(">bhh", *m) for m in motions))


def layouts_file():
    table = layouts()
    count = max(table) + 1
    data = struct.pack(">h", count)
    for lid in range(count):
        lay = table.get(lid, layout([]))
        clips, items = lay["clips"], lay["items"]
        if len(items) > 127 or len(clips) > 127:
            raise ValueError("layout %d too big" % lid)
        data += bytes([len(clips)]) + b"".join(struct.pack(">bbhh", *c) for c in clips)
        data += bytes([len(items)]) + b"".join(_item_bytes(it, len(clips)) for it in items)
    return data


# The "more games" popup: no network here, so its entries do nothing when chosen
MOREGAMES = """mnu
More games
Select|Back
Street Racer|Coming soon|
Rally Cup|Coming soon|
Drift King|Coming soon|

"""


def menu_files():
    # every node's layout must exist, and every node the flow jumps to
    table = layouts()
    for node, (lay, group, actions) in NODES.items():
        if lay not in table or not -1 <= group < len(GROUPS):
            raise ValueError("node %d" % node)
    write("/flow.bin", flow_file())
    write("/layouts2.bin", layouts_file())
    write("/moregames", MOREGAMES.encode("utf-8"))
    paths = resource_paths()
    for resource, (width, height) in LAYOUT_PNGS.items():
        write(paths[resource], png(width, height))


# ---- the race: tracks.bin, objects.bin, splines.bin, cars.bin and the level files ----------
#
# All big-endian, in the formats GameCanvas and LevelScene read:
#
#   tracks.bin   (GameCanvas.loadTracks) b count; per track: b id, s skydome model id
#                ((2 << 8) | 1-3: skydomes.m3g, LevelScene's loading phase 9), s level file
#                (its resource id), i length (16.16 units of track), s music (sound id), b laps,
#                i unused
#   objects.bin  (GameCanvas.loadOpponents) the rivals: b count; per rival: s id (0 is the
#                player; 10, 11 and 12 are the bosses whose defeat unlocks a car), s car (row of
#                cars.bin), b skill (0-100), s name text id, i speed (16.16 factor on the car's
#                top speed)
#   splines.bin  (GameCanvas.loadRoutes) the splines: b count; per spline: i bounds minX, minZ,
#                maxX, maxZ, b node count, per node i x, i y, i z, b flags; 16.16 units. Splines
#                0 and 1 are the zone types (LevelScene.loadLevel: the path points in the zone's
#                frame, flags the road's half-width in tenths of a unit; the bounds, the zone's
#                box); from ROUTE_BASE on, the routes Car.setPath drives (the chopper's, the
#                hazards'): x distance along the track from where the route starts, y height
#                above the road, z lateral offset; a lap of it (the last node repeats the first's)
#   cars.bin     (GameCanvas.loadCars) ub count; per car: s unused, s name text id, the model ids
#                of PartTables part 8-19 ((part << 8) | user ID), as GameScene and LevelScene load
#                them: s body (1, getCarModel), s wheel (2, getCarWheelModel), s body overlay (3,
#                getCarOverlayModel), s low body (4, getCarLowBodyModel); s texture (resource,
#                getCarTexture), i unused, i box minX, minZ, maxX, maxZ (16.16 units of track:
#                width and length), i body height (16.16, model space), i x, y, z of the front
#                wheel, rear wheel, exhaust, flame, light and side detail (model space, mirrored
#                in x), i levels: engine,
#                engine max, gearbox, gearbox max, handling, handling max, nitro, nitro max,
#                body, body max (1-5), i 0, i 0, i mass (16.16, 1.0 a typical car), i drag
#                (16.16 km/h per second lost at 100 km/h, growing with the square of the speed),
#                i steering (16.16 units a second sideways at full lock), i downforce (16.16 grip
#                factor; for the player's cars also LevelScene's steer rate, gridWidth: the
#                lock the wheel gains a second), b gears, per gear i pull (16.16 km/h per second at full throttle) and
#                i top speed of the gear (km/h; GameCanvas keeps it << 12, Car's speed unit)
#   level files  (LevelScene.loadLevel) b texture count, per texture s (the track texture; the
#                loader takes LevelData's); b zone count, per zone i x, i z (16.16 world),
#                s heading (degrees; the zone's frame turns by it), b flags (bit 0 mirror),
#                s zone type, b piece count, per piece s piece; s marker count, per marker i x,
#                i z, s heading, s type. Zone types, pieces and marker types go through
#                TypeTable.types: 0 a straight tile (40 units), 1 a bend (radius 20, turning
#                right; their geometry is splines 0 and 1 of splines.bin); 32 + k city piece k + 1, 48 + k
#                mountain piece k + 1; markers 17 a speed trap (mode 1) and 18 a checkpoint gate
#                (mode 2), both in the middle of a straight
#
# Rows: cars 0-5 the player's cars (also the rivals' cars), 6 sedan and 9 van (traffic),
# 7 police (LevelScene's police pool is built from row 7), 8 truck (its trailer pool from row 8).
# Every track is a closed circuit of straights and four right-hand bends: the loader closes the
# path, the race starts at its first point; its markers serve the modes that read them (speed
# traps, checkpoint gates); a checkpoint event lists one time per gate (GameCanvas.eventSplits).


FX = 65536
TILE = 40           # a straight zone's length
RADIUS = 20         # a bend's radius
HALF_WIDTH = 14     # the road's half-width in tenths of a unit (1.4)

# text ids of the names (strings_*.txt lines)
CAR_TEXT = [241, 242, 243, 244, 246, 247, 248, 249, 251, 252]
RIVAL_TEXT = [253, 254, 256, 259, 260, 261]

# track: (level file, straights on the long sides, straights on the short sides, music, laps)
TRACKS = [
    ("/city_10.bin", 1, 1, 9, 3),
    ("/mountain_10.bin", 2, 1, 10, 2),
    ("/city_14.bin", 2, 2, 11, 2),
    ("/mountain_14.bin", 3, 1, 9, 2),
    ("/city_16.bin", 3, 2, 10, 2),
    ("/mountain_16.bin", 4, 1, 11, 2),
    ("/city_17.bin", 3, 3, 9, 1),
    ("/mountain_18.bin", 4, 2, 10, 1),
]

# car: (part, texture, half width, half length, levels, mass, drag, steering, downforce,
#       [(pull, gear top speed), ...])
CARS = [
    (8, 78, 0.20, 0.46, (2, 5, 2, 5, 2, 5, 2, 5, 2, 5), 1.00, 0.95, 1.5, 6.0,
     [(40, 60), (32, 95), (24, 130), (18, 165), (14, 200), (12, 235)]),
    (9, 78, 0.21, 0.48, (1, 5, 1, 5, 1, 5, 1, 5, 1, 5), 1.05, 1.05, 1.35, 5.4,
     [(44, 65), (32, 105), (23, 145), (16, 185), (12, 225)]),
    (10, 78, 0.21, 0.48, (2, 5, 1, 5, 2, 5, 1, 5, 2, 5), 1.05, 1.0, 1.4, 5.7,
     [(42, 60), (32, 100), (24, 140), (18, 180), (14, 215), (11, 245)]),
    (12, 78, 0.22, 0.47, (3, 5, 3, 5, 3, 5, 3, 5, 3, 5), 0.95, 0.9, 1.6, 7.2,
     [(48, 70), (38, 115), (28, 160), (20, 205), (16, 250), (14, 290)]),
    (13, 78, 0.21, 0.47, (3, 5, 3, 5, 3, 5, 2, 5, 3, 5), 1.0, 0.9, 1.6, 6.9,
     [(50, 65), (38, 110), (28, 150), (20, 195), (16, 240), (14, 280)]),
    (15, 78, 0.21, 0.50, (1, 4, 1, 4, 1, 4, 1, 4, 1, 4), 1.05, 1.1, 1.3, 5.1,
     [(36, 55), (28, 90), (21, 125), (15, 160), (12, 195), (10, 220)]),
    (14, 77, 0.20, 0.47, (1, 1, 1, 1, 1, 1, 1, 1, 1, 1), 1.0, 1.2, 1.2, 0.8,
     [(30, 50), (22, 90), (15, 130), (10, 170)]),
    (11, 77, 0.21, 0.49, (3, 3, 3, 3, 3, 3, 3, 3, 3, 3), 1.05, 0.95, 1.5, 1.0,
     [(46, 65), (34, 110), (25, 155), (17, 200), (13, 240)]),
    (16, 77, 0.28, 1.10, (1, 1, 1, 1, 1, 1, 1, 1, 1, 1), 2.5, 0.8, 0.8, 0.6,
     [(30, 30), (24, 50), (20, 70), (16, 90), (14, 110), (12, 130)]),
    (18, 77, 0.23, 0.55, (1, 1, 1, 1, 1, 1, 1, 1, 1, 1), 1.4, 1.4, 1.0, 0.7,
     [(30, 40), (24, 70), (18, 100), (14, 130), (12, 150)]),
]

# rival: (id, car row, skill, speed factor); names RIVAL_TEXT in the same order
RIVALS = [
    (1, 1, 55, 0.92),
    (2, 2, 65, 0.94),
    (3, 5, 70, 0.96),
    (10, 0, 80, 0.97),
    (11, 4, 88, 0.99),
    (12, 3, 95, 1.0),
]

# route: [(distance, height, lateral), ...], a lap of it (the last node repeats the first's
# height and offset); splines.bin holds them after the zone types, from ROUTE_BASE on
ROUTE_BASE = 2
ROUTES = [
    # 0: the chopper sweeps across the road ahead, two units up
    [(0, 2.0, 0.0), (15, 2.0, 0.8), (30, 2.5, 0.0), (45, 2.0, -0.8), (60, 2.0, 0.0)],
    # 1: a hazard weaving from lane to lane
    [(0, 0.0, -0.9), (20, 0.0, 0.9), (40, 0.0, -0.9)],
    # 2: a hazard holding the middle of the road, then pulling right
    [(0, 0.0, 0.0), (30, 0.0, 0.0), (45, 0.0, 0.9), (60, 0.0, 0.0)],
]


def fx(value):
    return int(round(value * FX))


def _bend_points():
    # the bend's path points in its own frame: entry, 30 and 60 degrees round (the exit is the
    # next zone's entry): spline 1 of splines.bin
    return [(RADIUS - RADIUS * math.cos(math.radians(a)), RADIUS * math.sin(math.radians(a)))
            for a in (0, 30, 60)]


def circuit(long_side, short_side):
    """The zones of a closed circuit: (x, z, heading, zone type), and its path points."""
    zones = []
    points = []
    x = z = 0.0
    heading = 0
    for side in range(4):
        for zone_type in [0] * (long_side if side % 2 == 0 else short_side) + [1]:
            zones.append((x, z, heading, zone_type))
            a = math.radians(heading)
            local = [(0.0, 0.0), (0.0, TILE / 2)] if zone_type == 0 else _bend_points()
            for lx, lz in local:
                points.append((x + lx * math.cos(a) - lz * math.sin(a), z + lx * math.sin(a) + lz * math.cos(a)))
            ex, ez = (0.0, TILE) if zone_type == 0 else (RADIUS, RADIUS)
            x, z = x + ex * math.cos(a) - ez * math.sin(a), z + ex * math.sin(a) + ez * math.cos(a)
            heading -= 0 if zone_type == 0 else 90
    if abs(x) > 1e-6 or abs(z) > 1e-6 or heading != -360:
        raise ValueError("the circuit does not close")
    return zones, points


def level_file(long_side, short_side, city):
    zones, points = circuit(long_side, short_side)
    piece_base = 32 if city else 48
    data = struct.pack(">bh", 1, 86 if city else 88)
    data += struct.pack(">b", len(zones))
    for x, z, heading, zone_type in zones:
        data += struct.pack(">iihbhbh", fx(x), fx(z), heading, 0, zone_type, 1, piece_base + zone_type)
    # markers in the middle of the straights: speed traps on the first straight of each side,
    # checkpoint gates on the straights after them
    straights = [zone for zone in zones if zone[3] == 0]
    markers = []
    for i, (x, z, heading, _) in enumerate(straights):
        a = math.radians(heading)
        mx, mz = x - (TILE / 2) * math.sin(a), z + (TILE / 2) * math.cos(a)
        markers.append((mx, mz, heading, 17 if i % 2 == 0 else 18))
    data += struct.pack(">h", len(markers))
    for mx, mz, heading, marker_type in markers:
        data += struct.pack(">iihh", fx(mx), fx(mz), heading, marker_type)
    length = sum(math.hypot(points[i][0] - points[i - 1][0], points[i][1] - points[i - 1][1])
                 for i in range(len(points)))
    return data, length


def race_files():
    paths = resource_paths()
    # level files and tracks.bin
    tracks = struct.pack(">b", len(TRACKS))
    for i, (path, long_side, short_side, music, laps) in enumerate(TRACKS):
        data, length = level_file(long_side, short_side, path.startswith("/city"))
        write(path, data)
        tracks += struct.pack(">bhhihbi", i, 2 << 8 | 1 + i % 3, paths.index(path), fx(length), music, laps, 0)
    write("/tracks.bin", tracks)
    # cars.bin
    cars = struct.pack(">B", len(CARS))
    for row, (part, texture, half_w, half_l, levels, mass, drag, steer, down, gears) in enumerate(CARS):
        # the car must reach its top gear's speed: its pull there beats the drag and the rolling
        top_pull, top = gears[-1]
        if top_pull / mass < drag * (top / 100.0) ** 2 + 2 + 1:
            raise ValueError("car %d cannot reach %d km/h" % (row, top))
        cars += struct.pack(">7hi", 0, CAR_TEXT[row], part << 8 | 1, part << 8 | 2, part << 8 | 3, part << 8 | 4,
                            texture, 0)
        cars += struct.pack(">5i", fx(-half_w), fx(-half_l), fx(half_w), fx(half_l), fx(0.7))
        cars += struct.pack(">18i", *[fx(v) for v in (0.8, 0.35, 1.3, 0.8, 0.35, -1.3, 0.4, 0.3, -2.0,
                                                        0.4, 0.3, -2.1, 0.6, 0.6, 2.0, 0.9, 0.5, 0.0)])
        cars += struct.pack(">10i", *levels) + struct.pack(">2i", 0, 0)
        cars += struct.pack(">4i", fx(mass), fx(drag), fx(steer), fx(down))
        cars += struct.pack(">b", len(gears)) + b"".join(struct.pack(">ii", fx(p), s) for p, s in gears)
    write("/cars.bin", cars)
    # objects.bin: the rivals
    rivals = struct.pack(">b", len(RIVALS))
    for k, (rival_id, car, skill, speed) in enumerate(RIVALS):
        rivals += struct.pack(">hhbhi", rival_id, car, skill, RIVAL_TEXT[k], fx(speed))
    write("/objects.bin", rivals)
    # splines.bin: the zone types (a straight, a bend), then the routes
    margin = 4.0
    zone_types = [([(0.0, 0.0), (0.0, TILE / 2)], (-margin, 0.0, margin, TILE)),
                  (_bend_points(), (-margin, 0.0, RADIUS, RADIUS + margin))]
    routes = struct.pack(">b", len(zone_types) + len(ROUTES))
    for points, box in zone_types:
        routes += struct.pack(">4i", *[fx(v) for v in box]) + struct.pack(">b", len(points))
        routes += b"".join(struct.pack(">iiib", fx(x), 0, fx(z), HALF_WIDTH) for x, z in points)
    for nodes in ROUTES:
        routes += struct.pack(">4i", fx(min(n[0] for n in nodes)), fx(min(n[2] for n in nodes)),
                              fx(max(n[0] for n in nodes)), fx(max(n[2] for n in nodes)))
        routes += struct.pack(">b", len(nodes)) + b"".join(
            struct.pack(">iiib", fx(d), fx(h), fx(l), 0) for d, h, l in nodes)
    write("/splines.bin", routes)


# ---- the start: events.bin and cinematics.bin ------------------------------------------
#
# It uses the race section's TRACKS, CARS and RIVALS. All big-endian, in the formats GameCanvas and ScriptRunner read:
#
#   events.bin   (GameCanvas.loadEvents) b count; records 0-6 are the seven regions (the map's
#                stages, each also the region's own race), then the regions' events, region by
#                region (GameCanvas.tierStart). Per record:
#                b type (0 race, 1 speed trap, 2 checkpoint, 3 takedown, 4 duel, 6 and 7 the
#                takedown chases); s track (row of tracks.bin); b name (row of
#                ConstantTables.regionNames, the region names: GameScene shows it as the event's
#                name); b difficulty (0-3), b traffic, b weather (the sky's texture resource,
#                82-84, GameCanvas.getSkyTexture; the track's skydome model goes with it); i grid
#                start, i grid end (16.16 track positions of the first and the last rival on the
#                starting grid: LevelScene reads them as currentGridStart, currentGridEnd; a lone
#                rival starts at the end), i unused, i goal count (takedowns, LevelScene's counter
#                target); b rival count, cop
#                level (0 a pursuit), start position, trailers (GameCanvas.currentTrailerCount), flags (bit 0 a circuit, 1 point to point, 3
#                mirrored); i the career results' wait before their stars fill (ms,
#                GameCanvas.currentResultDelay: LevelScene's first resultLimit), reward cash,
#                the pursuit meter's rate (16.16 a second; 0: LevelScene's 2.0), reward bonus;
#                i region size (the number of events of a region
#                record, 0 <= size <= 5: GameScene's ring holds 5; 0 for an event); i x, y of the
#                stage on the map (px from the map's centre), i x, y and x, y of the two bends of
#                the road to the next region (GameScene.routePoints); i the neighbour to go to,
#                stored + 1, for the map's Up, Down, the ring's Up, Down, the map's Left, Right,
#                the ring's Left, Right (GameScene.runCommand 29-36; Right is the next region,
#                which GameScene checks is open); ub car rule (0 the listed cars, 2 the career's
#                car: GameScene skips the car choice); s the record that must be won first (-1
#                none; a bit of GameCanvas.unlockMask); s parent region (-1 for a region);
#                then seven counted lists (b count each), as GameCanvas reads them:
#                the grid opponents (the race's rivals, LevelScene's grid: b skill, s row of objects.bin,
#                b variant, b behaviour), allowed cars (s car row), extra cars (the race's extra vehicles:
#                s car row, b count),
#                splits (i ms per checkpoint gate), reward cars (s car row, ub class 0-4:
#                engine, gearbox, handling, nitro, body), the choppers (LevelScene's:
#                b skill, b route (splines.bin), b variant, b flag, i start
#                position on the track), hazards (b skill, s car row, b route (splines.bin))
#   cinematics.bin (ScriptRunner.load) b block count; per block 42 i (the number of
#                instructions of each opcode 0-41), then the instructions in order: the opcode
#                byte and its arguments (ScriptRunner.codeLengths - 1 bytes). Opcodes used:
#                0 wait (u32 ms), 8 cutscene on/off (u8 1/0), 12 play a 3D clip (u16 clip id,
#                LevelScene), 22 camera back behind the player (LevelScene), 24 message (u16 text,
#                u8 icon, u8 slot, u8 side, u8 kind 2 = timed, u32 ms; GameScene)
#
# Blocks: 0-4 the region outros (node 41, ConstantTables.regionOutroScripts), 5-8, 10, 11 before a
# race of each mode (node 30, GameCanvas.modeIcon), 12-18 the race's end (nodes 34, 35),
# 19-26 race events, 28 the race's start, 30 and 31 the phases of mode 6, 32 the career's intro
# (GameScene node 24), 33 and 34 the region intros (node 26, ConstantTables.stageScripts' odd
# entries), 35-41 the race intros (node 33, stageScripts' even entries); 9, 27 and 29 are not run.
# A block that the race runs where it waits for the block's end (nodes 30, 34, 35) is empty:
# an empty block ends at once and calls LevelScene.handleKeyEvent, which moves on. The
# cutscenes start with 8 1 and end with 8 0 (GameScene and LevelScene go on from there);
# GameScene's blocks are never empty (an empty block calls the race's handler, null there).

REGIONS = 7
RACE, SPEED_TRAP, CHECKPOINT, TAKEDOWN, DUEL, CHASE, RAMPAGE = 0, 1, 2, 3, 4, 6, 7
PLAYER_CARS = 6         # cars.bin rows 0-5 are the player's cars

# region: (type of its own race, types of its events (at most 5, each type once in a region),
# map x, y). A region opens at ConstantTables.tierThresholds' stars (12, 25, 33, 50, 65 for regions
# 2-6, up to 3 an event): the regions before each one hold enough events for it
REGION_EVENTS = [
    (RACE, [SPEED_TRAP, CHECKPOINT], -66, -6),                     # San Francisco
    (SPEED_TRAP, [RACE, CHECKPOINT, TAKEDOWN], -44, 18),           # Death Valley
    (CHECKPOINT, [RACE, TAKEDOWN, DUEL], -24, 8),                  # Las Vegas
    (TAKEDOWN, [RACE, SPEED_TRAP, DUEL], -2, -4),                  # Route 12
    (DUEL, [RACE, SPEED_TRAP, CHECKPOINT, CHASE], 18, -22),        # Rocky Mountains
    (CHASE, [RACE, CHECKPOINT, TAKEDOWN, RAMPAGE], 42, -14),       # Chicago
    (RAMPAGE, [RACE, CHASE], 66, -8),                              # New York
]

# the starting grid: the rivals from GRID_START to GRID_END units along the track, the player
# behind them (LevelScene puts the player 1.2 units from the start)
GRID_START, GRID_END = 6, 12

# the takedowns an event must reach (LevelScene's counter against the goal count; in a chase the
# police give up at its goal)
GOAL_COUNTS = {TAKEDOWN: 3, CHASE: 3, RAMPAGE: 5}
# the pursuit meter's rate: it fills by this a second while the player is slow (busted at 160),
# 13/3 of it below 40 km/h by a police car, and empties by 5/3 of it at speed (got away at -160)
PURSUIT_RATE = 4

# opcodes and their lengths (ScriptRunner.codeLengths)
WAIT, CUTSCENE, CLIP, CAMERA_BACK, MESSAGE = 0, 8, 12, 22, 24
CODE_LENGTHS = [5, 1, 5, 2, 1, 2, 1, 6, 2, 5, 2, 2, 3, 6, 9, 5, 5, 17, 5, 17, 17, 2, 1, 2, 11, 2,
                9, 5, 10, 10, 6, 9, 6, 5, 7, 7, 7, 14, 9, 7, 3, 10]
BLOCKS = 42
CLIP_LENGTHS = {38: 5000, 39: 4000, 40: 3000, 41: 3000}   # world ms (CLIPS)
CLIP_SPEED = 77                                           # LevelScene plays them at 77/128
T_REGION_TEXT = 174                                       # 174-180: a line on each region


def _gates(track):
    # a track's checkpoint gates: the straights at odd places round it (race_files)
    _, long_side, short_side, _, _ = TRACKS[track]
    return long_side + short_side


def _neighbours(region, events):
    """The 8 neighbour fields of a region's record: map Up, Down, ring Up, Down, map Left, Right,
    ring Left, Right."""
    x, y = REGION_EVENTS[region][2:]

    def nearest(above):
        # a region opened before this one, above or below it and not far to the side
        best = region
        for other, (_, _, ox, oy) in enumerate(REGION_EVENTS[:region]):
            if (oy < y if above else oy > y) and abs(ox - x) <= 30:
                if best == region or abs(oy - y) < abs(REGION_EVENTS[best][3] - y):
                    best = other
        return best
    ring = events[0] if events else region
    return [nearest(True), nearest(False), ring, ring, max(region - 1, 0), min(region + 1, REGIONS - 1),
            ring, ring]


def _ring_neighbours(events, k):
    """An event's: the map's fields stay on it, the ring's go round the region's events."""
    here, before, after = events[k], events[k - 1], events[(k + 1) % len(events)]
    return [here, here, before, after, here, here, before, after]


def _event(kind, track, region, size, place, neighbours, car_rule, cars, unlock, parent, level):
    x, y, bend1, bend2 = place
    rivals = []
    if kind in (RACE, SPEED_TRAP, TAKEDOWN):
        rivals = [(k, 1 + level) for k in range(3)]
    elif kind == DUEL:
        rivals = [(3 + region % 3, 1 + level)]         # one of the bosses
    splits = [30000] * _gates(track) if kind == CHECKPOINT else []
    goal = GOAL_COUNTS.get(kind, 0)
    # the cop level: 0 the police pursue the player (LevelScene's bust meter, a chase), above 0 the
    # player hunts them (the race view shows the takedowns against the goal)
    cops = {TAKEDOWN: 1, RAMPAGE: 2}.get(kind, 0)
    data = struct.pack(">bhbbbb", kind, track, region, level, 1 + region // 3, 82 + track % 3)
    data += struct.pack(">4i", fx(GRID_START), fx(GRID_END), 0, goal)
    # trailers: the trucks' share of LevelScene's police pool (its models become the truck's): the
    # convoy's three, room for the boss; flags: 1, a circuit (a lap is counted at the line)
    trailers = {TAKEDOWN: 1, CHASE: 3, RAMPAGE: 3}.get(kind, 0)
    data += struct.pack(">5b", len(rivals), cops, 0, trailers, 1)
    data += struct.pack(">5i", 0, 500 * (region + 1), fx(PURSUIT_RATE), 0, size)
    data += struct.pack(">6i", x, y, bend1[0], bend1[1], bend2[0], bend2[1])
    data += struct.pack(">8i", *[n + 1 for n in neighbours])
    data += struct.pack(">Bhh", car_rule, unlock, parent)
    # the race's rivals: the list LevelScene's grid reads (b skill, s row of objects.bin, b variant
    # 0: AI mode 1, b behaviour 0)
    data += struct.pack(">b", len(rivals)) + b"".join(
        struct.pack(">bhbb", min(RIVALS[r][2] + 5 * (l - 1), 100), r, 0, 0) for r, l in rivals)
    data += struct.pack(">b", len(cars)) + b"".join(struct.pack(">h", c) for c in cars)
    # extra vehicles: room in LevelScene's police pool for every police car the event can send
    # (its goal and three more; the wrecked ones keep their place)
    extras = [(7, goal + 3)] if kind in (TAKEDOWN, CHASE, RAMPAGE) else []
    data += struct.pack(">b", len(extras)) + b"".join(struct.pack(">hb", row, count) for row, count in extras)
    data += struct.pack(">b", len(splits)) + b"".join(struct.pack(">i", s) for s in splits)
    # reward cars: an event's only (a region's race opens the next region: LevelScene hands out
    # no car for it and GameCanvas's reward texts leave it out, GameCanvas.isTierEvent)
    rewards = [] if parent == -1 else [(region + 1) % PLAYER_CARS]
    data += struct.pack(">b", len(rewards)) + b"".join(struct.pack(">hB", r, r % 5) for r in rewards)
    # the choppers: a chase has the police's, on the first route, 30 units down the track
    choppers = [(60, ROUTE_BASE, 0, fx(30))] if kind == CHASE else []
    data += struct.pack(">b", len(choppers)) + b"".join(struct.pack(">bbbbi", skill, route, variant, 0, start)
                                                        for skill, route, variant, start in choppers)
    data += struct.pack(">b", 0)                                                  # hazards
    return data


def events_file():
    # GameCanvas.buildTiers lists each type of a region once only if no type repeats there
    first = REGIONS
    region_events = []
    for kind, event_kinds, _, _ in REGION_EVENTS:
        if len(event_kinds) > 5 or len(set([kind] + event_kinds)) != 1 + len(event_kinds):
            raise ValueError("a region holds at most 5 events, each type once")
        region_events.append(list(range(first, first + len(event_kinds))))
        first += len(event_kinds)
    records = []
    for region, (kind, _, x, y) in enumerate(REGION_EVENTS):
        nx, ny = REGION_EVENTS[min(region + 1, REGIONS - 1)][2:]
        # the road to the next region bends twice, a third and two thirds of the way
        bend1 = (x + (nx - x) // 3, y + (ny - y) // 3 + 6)
        bend2 = (x + 2 * (nx - x) // 3, y + 2 * (ny - y) // 3 - 6)
        level = region * 4 // REGIONS
        cars = list(range(min(3 + region // 2, PLAYER_CARS)))
        records.append(_event(kind, region % len(TRACKS), region, len(region_events[region]),
                              (x, y, bend1, bend2), _neighbours(region, region_events[region]), 0, cars,
                              region - 1 if region else -1, -1, level))
    for region, (_, event_kinds, x, y) in enumerate(REGION_EVENTS):
        for k, event_kind in enumerate(event_kinds):
            level = min(region * 4 // REGIONS + 1, 3)
            records.append(_event(event_kind, (region + 1 + k) % len(TRACKS), region, 0,
                                  (x, y, (x, y), (x, y)), _ring_neighbours(region_events[region], k), 2, [],
                                  region, region, level))
    return struct.pack(">b", len(records)) + b"".join(records)


def _block(*instructions):
    """One block: the count of each opcode, then the instructions (opcode, argument bytes)."""
    counts = [0] * BLOCKS
    body = b""
    for op, args in instructions:
        if len(args) != CODE_LENGTHS[op] - 1:
            raise ValueError("opcode %d takes %d argument bytes" % (op, CODE_LENGTHS[op] - 1))
        counts[op] += 1
        body += bytes([op]) + args
    return struct.pack(">42i", *counts) + body


def _message(text, ms):
    return (MESSAGE, struct.pack(">HBBBBI", text, 1, 0, 0, 2, ms))


def _cutscene(clip):
    # the race runs these blocks at twice the speed (LevelScene, nodes 33 and 41): wait until
    # the clip has played (at CLIP_SPEED / 128), then put the camera back behind the player
    wait = -(-2 * CLIP_LENGTHS[clip] * 128 // CLIP_SPEED // 100) * 100
    return _block((CUTSCENE, b"\x01"), (CLIP, struct.pack(">H", clip)), (WAIT, struct.pack(">I", wait)),
                  (CAMERA_BACK, b""), (CUTSCENE, b"\x00"))


def _menu_scene(text):
    # GameScene waits for 8 0 (node 24 then goes to 15, node 26 to the car choice)
    return _block((CUTSCENE, b"\x01"), _message(text, 3000), (WAIT, struct.pack(">I", 3000)),
                  (CUTSCENE, b"\x00"))


def cinematics_file():
    blocks = [_block() for _ in range(BLOCKS)]
    for k, clip in enumerate([41, 40, 39, 38, 41]):          # region outros
        blocks[k] = _cutscene(clip)
    blocks[32] = _menu_scene(T_REGION_TEXT)                   # the career begins in the first region
    blocks[33] = _menu_scene(T_REGION_TEXT + 1)               # stageScripts[3]: region 1
    blocks[34] = _menu_scene(T_REGION_TEXT + 5)               # stageScripts[11]: region 5
    for region in range(REGIONS):                             # stageScripts[2 * region] = 35 + region
        blocks[35 + region] = _cutscene(38 + region % 4)
    return struct.pack(">b", len(blocks)) + b"".join(blocks)


def start_files():
    write("/events.bin", events_file())
    write("/cinematics.bin", cinematics_file())


def main():
    text_files()
    sound_files()
    model_files()
    sprite_files()
    clip_files()
    menu_files()
    race_files()
    start_files()


if __name__ == "__main__":
    main()
