#!/usr/bin/env python3
"""Writes the game's placeholder art and sound into src/main/resources.

d0..d3: the packed image blocks that SuslikCanvas.loadImage cuts images from. Each image is a
blank PNG of one flat colour, padded inside the PNG with a tEXt chunk so that
it fills exactly the length its caller names. s0.wav..s9.wav: silent clips.
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')
SIZES = [24311, 27450, 50244, 3072]  # SuslikCanvas.imageSizes


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def png(w, h, colour, length):
    """A one-colour palette PNG (transparent when colour is None), padded by a private chunk."""
    body = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 1, 3, 0, 0, 0))
            + chunk(b'PLTE', struct.pack('>I', colour or 0)[1:])
            + (chunk(b'tRNS', b'\0') if colour is None else b'')
            + chunk(b'IDAT', zlib.compress(b'\0' * ((w + 7) // 8 + 1) * h, 9)))
    end = chunk(b'IEND', b'')
    pad = length - len(body) - len(end) - 12
    assert pad >= 0, (w, h, length)
    return body + chunk(b'paDd', b' ' * pad) + end


# block: [(offset, length, width, height, colour)]
BLOCKS = {
    0: [(0, 15164, 120, 120, 0xA0703A),      # the gopher picture
        (15164, 205, 16, 8, 0xFFFFFF),       # scroll arrows, up and down halves
        (15369, 267, 6, 8, 0xFCD305)],       # menu cursor
    1: [(0, 400, 64, 32, 0xD08A40),          # hero bank 0: standing, 4 frames
        (400, 300, 32, 20, 0xD08A40),        # hero bank 1: crouching, 2 frames
        (10375, 382, 24, 24, 0xD08A40),      # marker (the hero in the game-over scene)
        (10757, 854, 36, 16, 0x806040),      # trail strip, 3 frames
        (19275, 462, 32, 24, 0xFFFF80),      # extra strip, frames 998 and 999
        (19737, 481, 77, 24, 0xC0C0C0),      # Tile strip one
        (20218, 1058, 78, 24, 0xFFFFFF),     # Tile strip two
        (21414, 161, 32, 12, 0xFFFF00),      # hint strip, 4 pieces
        (21575, 245, 32, 16, 0xE0E0E0),      # cloud
        (21820, 170, 16, 16, 0xB09070),      # dust
        (21990, 149, 16, 16, 0xFFE060),      # spark
        (22139, 216, 16, 16, 0x808080),      # smoke
        (22355, 269, 16, 16, 0xFFFF40),      # star
        (22624, 156, 16, 16, 0xFFFFFF),      # flash
        (22780, 163, 16, 40, 0xC09050),      # rope strip, 2 frames
        (22943, 187, 10, 8, 0x202020),       # shadow
        (23130, 346, 84, 28, 0x204020),      # status plate
        (23476, 320, 16, 16, 0xD08A40),      # weapon icons 0..3
        (23796, 226, 16, 16, 0xA0A0A0),
        (24022, 228, 16, 16, 0xF09020),
        (24250, 323, 16, 16, 0x3050E0),
        (24573, 340, 16, 16, 0x40E040),      # energy gauge icons: high, middle, low
        (24913, 351, 16, 16, 0xE0E040),
        (25264, 349, 16, 16, 0xE04040),
        (25613, 131, 9, 8, 0x40E040),        # bar segment full
        (25744, 131, 9, 8, 0x404040),        # bar segment empty
        (25875, 168, 49, 10, 0xFFFFFF),      # digit strip
        (26043, 602, 60, 30, 0x2E6B2E),      # bottom-left
        (26645, 345, 60, 30, 0x2E6B2E),      # bottom-right
        (26990, 460, 30, 160, 0x1E4E1E)],    # left side
    2: [(200 * k, 200, 72, h, c) for k, (h, c) in enumerate([
        (24, 0xC03030), (28, 0x30A030), (28, 0x3030C0), (32, 0x8030A0), (20, 0xE0E0E0),
        (20, 0x30C0C0), (30, 0x607010), (34, 0x505050), (16, 0x804000)])],
    3: [],
}
TILES = {1: 0x7A4A1E, 2: 0xC8A060, 3: 0x801010, 4: 0x20E040, 30: 0x9030A0,
         5: 0xE03030, 6: 0xE05050, 7: 0xE07070, 8: 0xA0A0A0, 9: 0x3050E0,
         21: 0xF09020, 22: 0xF040C0, 23: 0xF0F040, 24: 0xF0F040, 25: 0x3050E0}
for i in range(32):  # TileMap.tileImages: layer 0 values, and pickups less 6
    BLOCKS[3].append((i * 96, 96, 24, 24, TILES.get(i, 0x808080)))

for block, images in BLOCKS.items():
    data = bytearray(SIZES[block])
    for off, length, w, h, c in images:
        data[off:off + length] = png(w, h, c, length)
    assert len(data) == SIZES[block]
    open(os.path.join(OUT, 'd%d' % block), 'wb').write(bytes(data))

for n in range(10):  # 8 kHz, 8 bit, mono silence; 3 is the music
    pcm = b'\x80' * (8000 if n == 3 else 1600)
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    wav = b'RIFF' + struct.pack('<I', 36 + len(pcm)) + b'WAVE' + b'fmt ' + struct.pack('<I', 16) + fmt \
        + b'data' + struct.pack('<I', len(pcm)) + pcm
    open(os.path.join(OUT, 's%d.wav' % n), 'wb').write(wav)
