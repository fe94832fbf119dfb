#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources/ (run from the repo root:
python3 tools/gen.py).

- The .dd packs (general, interface, machine, machine0..2, girls0..3, selection, splash, iga,
  sound): the sprites and fonts are BLANK PLACEHOLDER ART (every pixel transparent) at
  plausible sizes for the 128x116 screen; sound.dd holds 12 silent MIDI files.
- /ad.1, /ad.2, /ad.3: blank (transparent) 100x90 PNGs.
- text_SSMG_xx.dat / text_IGA_xx.dat from data/texts/*.txt (a missing source is skipped).

.dd pack: u8 entry count N, N x (u32 LE offset, u32 LE size), offsets counted from the end of
that table, then the entries.
Sprite entry (see Sprite.java), u8 unless marked, little-endian:
  M, M x (w, h)                           modules
  F, F x (n, n x (module, s8 x, s8 y))    frames
  P, P x (n, n x u32 ARGB)                palettes, colour 0 transparent
  M x (w*h palette indices)               pixels
  G, G x (module, s8 trim, 0, 0)          glyphTable; glyph 0's trim is also the tracking
"""
import os
import struct
import zlib

OUT = 'src/main/resources'


def pack(entries):
    table, body = b'', b''
    for e in entries:
        table += struct.pack('<II', len(body), len(e))
        body += e
    return bytes([len(entries)]) + table + body


def sprite(modules, frames, palettes=((0, 0xff000000),), glyphs=()):
    """modules: [(w, h)]; frames: [[(module, x, y)]]; palettes: ARGB lists; glyphs: [(module, trim)]."""
    b = bytes([len(modules)]) + b''.join(bytes([w, h]) for w, h in modules)
    b += bytes([len(frames)])
    for parts in frames:
        b += bytes([len(parts)]) + b''.join(struct.pack('<Bbb', m, x, y) for m, x, y in parts)
    b += bytes([len(palettes)])
    for pal in palettes:
        b += bytes([len(pal)]) + b''.join(struct.pack('<I', c) for c in pal)
    b += b''.join(bytes(w * h) for w, h in modules)      # all transparent
    b += bytes([len(glyphs)]) + b''.join(struct.pack('<Bbxx', m, t) for m, t in glyphs)
    return b


def boxes(*frames):
    """One module per frame: frames given as (x, y, w, h)."""
    return sprite([(w, h) for x, y, w, h in frames], [[(i, x, y)] for i, (x, y, w, h) in enumerate(frames)])


UNUSED = (0, 0, 1, 1)

# Fonts: glyph g = byte 33+g (Sprite.charIndex). Module 0 is 7x7: its width is the line height
# and, with the tracking, the space. Tracking -3 makes the space 7-3 = 4 px; every glyph has trim
# -3, so its advance is its module width: w - (-3) + (-3).
LINE, TRACKING = 7, -3


def advance(ch):
    c = chr(ch)
    if c in ".,:;'!|iIl":
        return 2
    if c in '()[]-"fjrt1':
        return 3
    if c in 'mwMW@':
        return 6
    return 5


def font():
    modules = [(LINE, LINE)] + [(advance(ch), LINE) for ch in range(33, 256)]
    glyphs = [(1 + g, TRACKING) for g in range(256 - 33)]
    palettes = [(0, c) for c in (0xff000000, 0xff202060, 0xffc00000, 0xffffffff)]
    return sprite(modules, [], palettes, glyphs)


def machine_parts():
    """/machine entry 0 (sprites[4]); coordinates relative to the machine's top-left (y 55 on screen)."""
    reel = (8, 4, 24, 42)                               # one reel's window, repeated reelSpacing apart
    f = [(0, 0, 128, 61)]                               # 0 front
    f += [(0, -6, 12, 5)] * 5                           # 1-5 counter labels, above each counter
    f += [reel] * 4                                     # 6 window, 7-9 spin blur
    f += [(88, 1, 36, 6)] * 2                           # 10, 11 win lamps
    f += [(8, 43, 24, 3)] * 2                           # 12 spinning, 13 held
    buttons = [(4, 53, 18, 7), (26, 53, 18, 7), (96, 50, 28, 10)] + [(8 + 26 * k, 47, 24, 5) for k in range(3)]
    rows = [(6, 24, 80, 3), (6, 10, 80, 3), (6, 38, 80, 3), (6, 4, 80, 42), (6, 4, 80, 42)]
    def block(boxes_):                                  # each as lit + dark
        return [b for b in boxes_ for _ in (0, 1)]
    f += block(buttons) + block(rows[:1])               # 14-25 M0 buttons (hold), 26-27 its line
    f += block(buttons[:3]) + block(rows[:3])           # 28-33 M1 buttons, 34-39 its lines
    f += block(buttons[:3]) + block(rows)               # 40-45 M2 buttons, 46-55 its lines
    f += [(0, 0, 128, 4), (92, 12, 32, 30), (102, 30, 12, 12), (0, 0, 5, 5),
          (0, 0, 128, 61), (0, 0, 128, 8), UNUSED, (0, 0, 64, 40)]  # 56-63
    assert len(f) == 64
    return boxes(*f)


def smf():
    """Silent Standard MIDI File: format 0, one track: tempo, a 96-tick delay, End of Track."""
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x60\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def png(w, h):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\x00' + bytes(4 * w) for _ in range(h))    # RGBA, all transparent
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def art():
    girl_row = (0, -15, 30, 30)
    write('general.dd', pack([font(), font(), boxes((0, 0, 64, 24))]))
    interface = boxes(UNUSED, (0, 0, 10, 10),
                      (0, 0, 4, 4), (5, 0, 4, 4), (0, 3, 4, 4), (5, 3, 4, 4),    # 2-5 box corners
                      (0, 0, 4, 4), (5, 0, 4, 4), (0, 3, 4, 4), (5, 3, 4, 4),    # 6-9 highlighted
                      UNUSED, (-4, -5, 9, 5), (-4, 0, 9, 5),                       # 11 up, 12 down
                      (0, 0, 9, 9), (0, 0, 9, 7), (0, 0, 9, 7), (0, 0, 9, 9),      # 13-16 soft keys
                      (0, 0, 9, 9))                                                # 17 marker
    bubble = boxes((0, 0, 7, 15), UNUSED, UNUSED, UNUSED, (7, 0, 7, 15), UNUSED, UNUSED, UNUSED,
                   (0, 0, 6, 15),                                                  # 8 tile
                   (0, 0, 3, 3), (2, 0, 3, 3), (0, 2, 3, 3), (2, 2, 3, 3),         # 9-12 corners
                   (0, 0, 14, 10), (0, 0, 14, 10))                                 # 13, 14 tails
    write('interface.dd', pack([interface, bubble, boxes((0, 0, 7, 7)), font(), font()]))
    write('machine.dd', pack([machine_parts()]))
    for m in range(3):
        cabinet = boxes((0, 0, 128, 61), (0, 0, 8, 116), (-48, -8, 96, 16))
        write('machine%d.dd' % m, pack([cabinet, boxes(*[(0, 0, 16, 14)] * 8)]))
    for g in range(4):
        write('girls%d.dd' % g, pack([boxes((0, 0, 128, 130)), boxes(*[(40, 30, 48, 80)] * 10)]))
    portraits = [boxes(UNUSED, girl_row, (0, 0, 60, 93)) for g in range(4)]
    write('selection.dd', pack(portraits + [boxes(*[(2, -12, 24, 24)] * 4)]))
    write('splash.dd', pack([boxes((0, 0, 128, 116))]))
    arrow = (-3, -4, 7, 9)
    write('iga.dd', pack([boxes((0, 0, 8, 7), arrow, arrow, arrow, arrow, (-50, 0, 100, 36),
                                UNUSED, UNUSED, (-50, 0, 100, 50))]))
    write('sound.dd', pack([smf()] * 12))
    for i in (1, 2, 3):
        write('ad.%d' % i, png(100, 90))


def texts():
    """data/texts/{ssmg,iga}_xx.txt (UTF-8 lines 'NNN<TAB>text', newline written as \\n) ->
    text_{SSMG,IGA}_xx.dat: u16 LE count, then per entry u16 LE length + Latin-1 bytes."""
    for kind in ('ssmg', 'iga'):
        for lang in ('en', 'de', 'es', 'fr', 'it', 'pt'):
            src = 'data/texts/%s_%s.txt' % (kind, lang)
            if not os.path.exists(src):
                continue
            entries = {}
            with open(src, encoding='utf-8') as f:
                for line in f.read().split('\n'):
                    if '\t' in line:
                        n, text = line.split('\t', 1)
                        try:
                            entries[int(n)] = text.replace('\\n', '\n').encode('latin-1')
                        except UnicodeEncodeError as e:
                            raise SystemExit('%s %s: not Latin-1: %s' % (src, n, e))
            out = struct.pack('<H', max(entries) + 1)
            for i in range(max(entries) + 1):
                e = entries.get(i, b'')
                out += struct.pack('<H', len(e)) + e
            write('text_%s_%s.dat' % (kind.upper(), lang), out)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    art()
    texts()
    # level data: added by the level-data work
