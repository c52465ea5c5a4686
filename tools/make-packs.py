#!/usr/bin/env python3
"""Writes the placeholder resource packs into src/main/resources (run from the project root).

Pack format (Clock.openPack/readEntry): big-endian int count, int length[count], then the entries.
  /4  sprites: 600 entries, blank sprite sheets (transparent modules) for the ids the code loads
  /2  sounds: 20 empty entries (no sound)
  /g  glyph font: 1 entry, GlyphFont data with one glyph, '?', an outlined box used for every char
"""
import struct

def pack(entries):
    return struct.pack('>i', len(entries)) + b''.join(struct.pack('>i', len(e)) for e in entries) + b''.join(entries)

def sheet(frames, anims, w, h, anim_frames=1, held=()):
    """One transparent palette, one w*h module; `frames` frames each showing the module at (0, 0);
    `anims` animations of `anim_frames` frames (animation a, frame i shows frame (a + i) % frames),
    one tick each, but the animations in `held` show their frames for HELD ticks each."""
    b = struct.pack('>BBi', 1, 1, 0)                                # 1 colour set of 1 colour: transparent
    b += struct.pack('>HHH', 1, w, h) + bytes(w * h)                 # 1 module
    b += struct.pack('>H', frames) + struct.pack('>BHhhB', 1, 0, 0, 0, 0) * frames
    b += struct.pack('>H', anims)
    for a in range(anims):
        b += struct.pack('>B', anim_frames)
        for i in range(anim_frames):
            b += struct.pack('>HBhhB', (a + i) % frames, HELD if a in held else 1, 0, 0, 0)
    return b

sprites = [b''] * 600
for i in (0, 1):                          # UI sheets: frames 0..239, animations 0..7
    sprites[i] = sheet(240, 8, 16, 16)
for i in (2, 3, 4, 30):                   # digit fonts: animation 0 frame i = character i of 12
    sprites[i] = sheet(12, 1, 8, 12, 12)
for i in (5, 13, 15, 20, 23, 24, 25, 27, 33):   # icon sheets
    sprites[i] = sheet(256, 1, 16, 16)
for i in range(69, 77):                   # tier attachments 69..73, effect animations 73..76
    sprites[i] = sheet(4, 8, 8, 8)
# A chant (MapUnit.chantAction: action 1 of a tier) lasts as long as its animation: held for 20
# ticks of at least 100 ms, it outlasts the stand-in's longest cast time (1000 ms).
HELD = 20
sprites[82] = sheet(1, 120, 16, 16,       # unit body: action + tier*24 + stance*12
                    held={1 + tier * 24 + stance * 12 for tier in range(5) for stance in (0, 1)})
for i in list(range(84, 287)) + list(range(292, 332)):   # map sprites, skills
    sprites[i] = sheet(4, 4, 8, 8)

# '?' glyph, 16x16, LSB-first bits row by row: a box in columns 1..6, rows 3..14
bits = bytearray(32)
for y in range(3, 15):
    for x in range(1, 7):
        if y in (3, 14) or x in (1, 6):
            n = y * 16 + x
            bits[n >> 3] |= 1 << (n & 7)
glyphs = struct.pack('>BBi', 1, 16, 1) + struct.pack('>H', ord('?')) + bytes(bits)

for name, entries in (('4', sprites), ('2', [b''] * 20), ('g', [glyphs])):
    with open('src/main/resources/' + name, 'wb') as f:
        f.write(pack(entries))
