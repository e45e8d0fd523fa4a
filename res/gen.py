#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources from the sources in res/.

Run from anywhere: python3 res/gen.py
"""
import math
import os
import struct
import zlib

RES = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(os.path.dirname(RES), 'src', 'main', 'resources')
CHECKSUM = struct.pack('>h', 337)
LANGUAGES = ['en', 'fr', 'de', 'es']
MESSAGES = 210
SOUNDS = ['fwd', 'back', 'fanfare', 'title', 'win', 'lose', 'setback']
GREY = (128, 128, 128, 255)
CLEAR = (0, 0, 0, 0)
IMAGES = [
    ('mf0', 240, 100, GREY),
    ('mf1', 240, 60, GREY),
    ('loads60.png', 200, 200, GREY),
    ('lrgblok.png', 240, 117, GREY),
    ('allbuild.png', 128, 579, CLEAR),
    ('s00.png', 318, 336, CLEAR),
    ('s01.png', 320, 171, CLEAR),
    ('s02.png', 128, 280, CLEAR),
    ('s03.png', 90, 345, CLEAR),
]


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def data_file():
    streets, types, values = [], [], {}
    with open(os.path.join(RES, 'data.txt'), encoding='utf-8') as f:
        for line in f:
            words = line.split('#')[0].split()
            if not words:
                continue
            if words[0] == 'street':
                assert int(words[1]) == len(streets)
                streets.append([int(w) for w in words[2:]])
            elif words[0] == 'type':
                assert int(words[1]) == len(types)
                types.append([int(w) for w in words[2:]])
            else:
                values[words[0]] = int(words[1])
    assert len(streets) == 30 and len(types) == 9
    sine = [round(1000 * math.sin(2 * math.pi * i / 256)) for i in range(256)]
    data = b''.join(struct.pack('>6b3h', *s) for s in streets) + CHECKSUM
    data += b''.join(struct.pack('>b4h4b3h', 0, *t) for t in types) + CHECKSUM
    data += struct.pack('>256h', *sine) + CHECKSUM
    data += struct.pack('>3i', values['startCash'], values['target0'], values['target1'])
    return data + CHECKSUM


def utf(text):
    # For text without NUL and outside the surrogate range, modified UTF-8 is plain UTF-8.
    assert '\0' not in text and all(ord(c) < 0xd800 or 0xe000 <= ord(c) < 0x10000 for c in text)
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def language_file(code):
    with open(os.path.join(RES, code + '.txt'), encoding='utf-8') as f:
        lines = f.read().split('\n')
    if lines[-1] == '':
        lines.pop()
    assert len(lines) == MESSAGES, code
    # A backslash followed by n stands for a line break.
    return b''.join(utf(line.replace('\\n', '\n')) for line in lines)


def midi():
    # Format 0, one track, 96 ticks a beat: a tempo of 120 bpm, then half a second of rest.
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x60\xff\x2f\x00'
    header = struct.pack('>4sIHHH', b'MThd', 6, 0, 1, 96)
    return header + struct.pack('>4sI', b'MTrk', len(track)) + track


def wav(rate=8000, samples=2000):
    # 8-bit mono PCM; 128 is silence.
    fmt = struct.pack('<4sIHHIIHH', b'fmt ', 16, 1, 1, rate, rate, 1, 8)
    data = struct.pack('<4sI', b'data', samples) + b'\x80' * samples
    return struct.pack('<4sI4s', b'RIFF', 4 + len(fmt) + len(data), b'WAVE') + fmt + data


def png(width, height, rgba):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    rows = (b'\x00' + bytes(rgba) * width) * height
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9))
            + chunk(b'IEND', b''))


def main():
    os.makedirs(OUT, exist_ok=True)
    write('data.dat', data_file())
    for code in LANGUAGES:
        write(code + '_utf.txt', language_file(code))
    for name in SOUNDS:
        write(name + '.mid', midi())
    write('build.wav', wav())
    for name, width, height, rgba in IMAGES:
        write(name, png(width, height, rgba))


if __name__ == '__main__':
    main()
