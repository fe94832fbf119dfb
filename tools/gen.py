#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources/ (run from the repo root:
python3 tools/gen.py).

- The .dd packs (general, interface, machine, machine0..2, girls0..3, selection, splash, iga,
  sound): the sprites and fonts are BLANK PLACEHOLDER ART (every pixel transparent) at
  plausible sizes for the 128x116 screen; sound.dd holds 12 silent MIDI files.
- /ad.1, /ad.2, /ad.3: blank (transparent) 100x90 PNGs.
- text_SSMG_xx.dat / text_IGA_xx.dat from data/texts/*.txt (a missing source is skipped).
- out.bin: the level data (three machines, four girls) from the tables at the end of this file.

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
from itertools import product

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


# Level data /out.bin, read by GameScreen.loadLevelData.
#
# Layout: byte 0 machine count (3), byte 1 girl count (4), then 3 + 4 u16 LE offsets counted from
# D = 16, then the records M0, M1, M2, girl0..girl3, contiguous and in that order (loadLevelData
# skips from the end of machine m to the next machine or first girl offset).
#
# Machine geometry (relative to the machine, drawn at x 0, y 55, 105 x 61 px): three reel windows
# (sprites[4] frame 6, 24 x 42) at x 8, 36, 64, y 4; 16 x 14 symbols at reelX 12 + 28 * reel,
# rows y 4, 18, 32. Below the reels the buttons bet one, max bet, spin (left to right), on M0 with
# hold 0..2 in a row between them and the reels; counters in the column right of the reels, the
# win counter at its foot. Button 30 (slide the machine away) points at the girl, right of it.
# Every payout is 3 * m * m * bet * min(bet, 5) per line (calcPayout); on a one-line machine pay
# id 0 returns the bet.

HIDDEN = None  # counter not drawn (stored -127, so x = -1)


def _sym0_counts(pay_two, pay_one):
    """Rows paying for sym0 anywhere on the line: two of them, then (optionally) one."""
    rows = [(0, 0, -1, pay_two), (0, -1, 0, pay_two), (-1, 0, 0, pay_two)]
    if pay_one is not None:
        rows += [(0, -1, -1, pay_one), (-1, 0, -1, pay_one), (-1, -1, 0, pay_one)]
    return rows


MACHINES = [
    # M0: one line, hold buttons, no wild, symbols 0..5, P 9, jackpot {5,5,5}.
    dict(
        hold_mode=1,  # 1 = hold buttons 3..5 on
        max_bet=5,  # 2-digit counter, >= max_lines
        max_lines=1,
        wild=-1,  # -1 = no wild symbol
        reel_x=12, reel_y=4, symbol_height=14, reel_spacing=28,
        # win texts: none below [0], 161..165 below [1], 166..170 below [2], else 171..175
        win_thresholds=(6, 100, 600),
        rig_range=(5, 15),  # forced-win chance rises 5 per loss from 5 to 15 losing spins
        button_frame_base=14,  # sprites[4] 14..25: bet one, max bet, spin, hold 0..2 (lit, dark)
        line_frame_base=26,  # sprites[4] 26..27
        # counters (x, y): bet, lines, win, stake, holds
        counters=[(92, 6), HIDDEN, (90, 50), HIDDEN, (92, 16)],
        # reel strips, one string per reel (a column of the symbol table)
        reels=('113141511310113141211310',
               '023520342302351230230243',
               '125120123210214212102142'),
        # (reel0, reel1, reel2, pay id); -1 = any symbol; first match wins
        lines=[(s, s, s, s + 3) for s in (5, 4, 3, 2, 1, 0)]
        + [(a, b, c, 2) for a, b, c in product((3, 4, 5), repeat=3) if not a == b == c]  # any mix
        + _sym0_counts(1, 0),
        # button navigation per button 0..5, then button 30: (up, right, down, left)
        nav=[(3, 1, -1, -1), (4, 2, -1, 0), (5, 30, -1, 1),
             (-1, 4, 0, -1), (-1, 5, 1, 3), (-1, 30, 2, 4),
             (-1, -1, -1, 2)],
        # per pay id: (multiplier m, minimum bet, cumulative forced-win threshold)
        pays=[(1, 1, 40), (1, 1, 65), (2, 1, 80), (3, 1, 88), (4, 1, 93), (5, 1, 96),
              (6, 1, 98), (7, 1, 100), (10, 1, 100)],
        jackpot_pay_id=8,  # P - 1
    ),
    # M1: three lines, no holds, no wild, symbols 0..6, P 8, jackpot {4,5,6}.
    dict(
        hold_mode=0, max_bet=8, max_lines=3, wild=-1,
        reel_x=12, reel_y=4, symbol_height=14, reel_spacing=28,
        win_thresholds=(10, 150, 1000),
        rig_range=(5, 15),
        button_frame_base=28,  # 28..33
        line_frame_base=34,  # 34..39
        counters=[(92, 6), (92, 16), (90, 50), (92, 26), HIDDEN],
        reels=('250124320562031250426320542036',
               '314210321451231026132104123012',
               '411610114121151411013114101151'),
        lines=[(4, 5, 6, 7), (6, 6, 6, 6), (3, 3, 3, 5), (5, 5, 5, 4), (2, 2, 2, 3),
               (4, 4, 4, 2), (1, 1, 1, 1)]
        + _sym0_counts(0, None),
        nav=[(-1, 1, -1, -1), (-1, 2, -1, 0), (-1, 30, -1, 1), (-1, -1, -1, 2)],
        pays=[(1, 1, 40), (2, 1, 65), (3, 1, 80), (4, 1, 89), (5, 1, 95), (6, 1, 98),
              (7, 1, 100), (10, 1, 100)],
        jackpot_pay_id=7,
    ),
    # M2: five lines, no holds, wild symbol 6 (three or more on the active rows pay id 7),
    # symbols 0..7, P 9, jackpot {7,7,7}.
    dict(
        hold_mode=0, max_bet=10, max_lines=5, wild=6,
        reel_x=12, reel_y=4, symbol_height=14, reel_spacing=28,
        win_thresholds=(10, 200, 1500),
        rig_range=(5, 15),
        button_frame_base=40,  # 40..45
        line_frame_base=46,  # 46..55
        counters=[(92, 6), (92, 16), (90, 50), (92, 26), HIDDEN],
        reels=('110141012110101510113101610110171015',
               '262420242524212427242024232425242724',
               '134130317316313153130137312310313153'),
        lines=[(s, s, s, s + 1) for s in (7, 6, 5, 4, 3, 2, 1, 0)] + _sym0_counts(0, None),
        nav=[(-1, 1, -1, -1), (-1, 2, -1, 0), (-1, 30, -1, 1), (-1, -1, -1, 2)],
        pays=[(1, 1, 40), (2, 1, 60), (3, 1, 75), (4, 1, 85), (5, 1, 91), (6, 1, 95),
              (7, 1, 98), (8, 1, 100), (10, 1, 100)],
        jackpot_pay_id=8,
    ),
]


def _items(prices, prereqs):
    """Buyable items 0..n-1 (order = index + 1), then the last item (order 0, price 0) that
    needs the last two buyable items. prereqs[i] = (prereq0, prereq1), -1 = none."""
    n = len(prices)
    return [(p0, p1, i + 1, price) for i, ((p0, p1), price) in enumerate(zip(prereqs, prices))] \
        + [(n - 1, n - 2, 0, 0)]


GIRLS = [
    # alt_cursor: button 30's cursor (screen x, y); bubble_right: speech-bubble right edge;
    # bubble_tail_y: tail height. items: (prereq0, prereq1, order, price); item k is
    # sprites[1] frame lastItem - k; the last item is never bought.
    dict(alt_cursor=(110, 70), bubble_right=88, bubble_tail_y=36,
         items=_items((100, 200, 300, 500),
                      [(-1, -1), (0, -1), (1, -1), (2, -1)])),
    dict(alt_cursor=(112, 66), bubble_right=86, bubble_tail_y=34,
         items=_items((150, 300, 450, 650, 900),
                      [(-1, -1), (0, -1), (1, -1), (2, -1), (3, -1)])),
    dict(alt_cursor=(108, 72), bubble_right=90, bubble_tail_y=38,
         items=_items((200, 400, 600, 850, 1150, 1500),
                      [(-1, -1), (0, -1), (0, 1), (2, -1), (3, -1), (3, 4)])),
    dict(alt_cursor=(114, 68), bubble_right=84, bubble_tail_y=32,
         items=_items((300, 600, 900, 1250, 1650, 2100, 2600),
                      [(-1, -1), (0, -1), (1, -1), (1, 2), (3, -1), (4, -1), (4, 5)])),
]


def _machine_bytes(m):
    head = [m['hold_mode'], m['max_bet'], m['max_lines'], m['wild'], m['reel_x'], m['reel_y'],
            m['symbol_height'], m['reel_spacing']]
    out = struct.pack('<8b3H2b3b', *head, *m['win_thresholds'], *m['rig_range'],
                      m['button_frame_base'], m['line_frame_base'], 0)
    for c in m['counters']:
        out += struct.pack('<2b', *((-127, -127) if c is HIDDEN else (c[0] - 126, c[1] - 126)))
    rows = list(zip(*m['reels']))
    out += struct.pack('<b', len(rows)) + bytes(b for r in rows for b in map(int, r))
    for table in (m['lines'], m['nav']):
        out += struct.pack('<b', len(table)) + b''.join(struct.pack('<4b', *r) for r in table)
    out += struct.pack('<b', len(m['pays'])) + b''.join(struct.pack('<3H', *p) for p in m['pays'])
    return out + struct.pack('<b', m['jackpot_pay_id'])


def _girl_bytes(g):
    out = struct.pack('<7b', len(g['items']), 0, 0, *g['alt_cursor'], g['bubble_right'],
                      g['bubble_tail_y'])
    for p0, p1, order, price in g['items']:
        out += struct.pack('<2b3xbHb', p0, p1, order, price, 0)
    return out


def out_bin():
    records = [_machine_bytes(m) for m in MACHINES] + [_girl_bytes(g) for g in GIRLS]
    offsets, pos = [], 0
    for r in records:
        offsets.append(pos)
        pos += len(r)
    return struct.pack('<2b7H', len(MACHINES), len(GIRLS), *offsets) + b''.join(records)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    art()
    texts()
    write('out.bin', out_bin())
