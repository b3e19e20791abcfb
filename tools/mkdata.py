#!/usr/bin/env python3
"""Writes the game's data into src/main/resources: sprites (s<type>.bin, the format
SpriteFrames.load reads), placeholder images (i<id>.png, w<style>.png, t<n>.png: one flat colour
each), silent sounds (e<id>.wav), data.bin (items, skills, quests, texts) and the maps (m<n>.bin).
Run it from the project root: python3 tools/mkdata.py"""
import os, struct, zlib

OUT = 'src/main/resources'
os.makedirs(OUT, exist_ok=True)


def put(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def png(name, w, h, rgb):
    row = b'\0' + bytes([rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255]) * w
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    put(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
        + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def wav(name, n=800):
    put(name, b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
        + b'data' + struct.pack('<I', n) + b'\x80' * n)


H = lambda *v: b''.join(struct.pack('>H', x & 0xffff) for x in v)
B = lambda *v: bytes(x & 255 for x in v)
UTF = lambda s: struct.pack('>H', len(s.encode('utf-8'))) + s.encode('utf-8')

# ---- sprites ----
image_ids = iter(range(256))


def image(w, h, rgb):
    i = next(image_ids)
    png('i%d.png' % i, w, h, rgb)
    return i


def sprite(type_, version, images, shapes, frames, actions):
    """images: ids; shapes: (module, x, y, w, h); frames: (parts, A box or None, B box or None),
    a part (flags, shape, x, y) or a vector (-1 rect, -2 round rect, -3 line, -4 arc, x, y, w, h,
    rgb, fill); actions: ([(frame, ticks)], move flags, [4 flag values])."""
    counts = [0, 0, 0, 0]
    body = b''
    for parts, a, b in frames:
        body += B((16 if a else 0) | (1 if b else 0)) + (H(*a) if a else b'') + (H(*b) if b else b'') + H(len(parts))
        for p in parts:
            if p[0] < 0:
                kind, x, y, w, h, rgb, fill = p
                v = rgb << 1 | fill
                body += B(0) + H(kind, counts[-kind - 1], x) + H(y, w, h, v >> 16, v & 0xffff)
                counts[-kind - 1] += 1
            else:
                body += B(p[0]) + H(*p[1:])
    for seq, move, flags in actions:
        body += H(len(seq)) + b''.join(H(f) + B(t) for f, t in seq) + B(move << 4 | 1, *flags)
    head = struct.pack('>i', version) + B(1) + H(len(shapes)) + B(1) + H(len(frames)) + B(1, 1) + H(len(actions))
    head += B(0) + H(len(images), *counts) + H(*images) + H(*[v for s in shapes for v in s])
    put('s%d.bin' % type_, head + body)


STILL = [0, 0, 0, 0]


def effect(type_, version, w, h, rgb, box, states=1, ticks=(3, 3, 3), y=None, x=None):
    """A one-image effect: each state plays its frames, the middle one carrying box as A."""
    img = image(w, h, rgb)
    y = -h if y is None else y
    x = -w // 2 if x is None else x
    frames = [([(0, 0, x, y)], None, None), ([(0, 0, x, y - 2)], box, None)]
    seq = [(0, ticks[0]), (1, ticks[1]), (0, ticks[2])]
    sprite(type_, version, [img], [(0, 0, 0, w, h)], frames, [(seq, 0, STILL)] * states)


def character(type_, version, modules, bases, speed, reach, hero=False, armed=True):
    """A walking unit: bases x 3 directional states (screen up, down, side): idle, walk, attack,
    hit, dying, cast and dead in the order of Unit's path tables; its body B box, A boxes on the
    attack frames and walk speeds in the flags."""
    w, h = modules[-1][0], modules[-1][1]
    ids = [image(*m) for m in modules]
    body = len(modules) - 1
    shapes = [(i, 0, 0, m[0], m[1]) for i, m in enumerate(modules)]
    bbox = (-w // 2, -h, w // 2, 0)
    hold = [(0, 0, w // 2 - 2, -h + 8)] if hero else []
    parts = lambda dy: [(0, body, -w // 2, -h + dy)] + hold
    frames = [(parts(0), None, bbox), (parts(-2), None, bbox), ([(4, body, h // 2, -w)], None, None)]
    boxes = [(-w // 2 - 8, -h - reach, w // 2 + 8, -h // 2), (-w // 2 - 8, -h // 2, w // 2 + 8, reach), (0, -h, reach, 0)]
    swing = [(0, 0, -3, -h - 16), (0, 0, -3, -4), (4, 0, w // 2 + 18, -h // 2)]
    for d in range(3):
        frames.append(([(0, body, -w // 2, -h)] + ([swing[d]] if hero else []), boxes[d] if armed else None, bbox))
    kinds = 'iwaaaahdccc' if hero else 'iwahecd'
    actions = []
    for kind in kinds[:bases]:
        for d in range(3):
            seq = {'i': [(0, 6), (1, 6)], 'w': [(0, 3), (1, 3)], 'a': [(0, 1), (3 + d, 3), (0, 2)], 'h': [(1, 4)],
                   'e': [(1, 3), (2, 3)], 'd': [(2, 10)], 'c': [(1, 3), (0, 3)]}[kind]
            if kind == 'w':
                actions.append((seq, 1 if d == 2 else 2, [speed, 0, 0, 0] if d == 2 else [0, speed if d else -speed, 0, 0]))
            else:
                actions.append((seq, 3, STILL))
    sprite(type_, version, ids, shapes, frames, actions)


def blank(type_, states=3):
    sprite(type_, 0, [], [], [([], None, None)], [([(0, 10)], 0, STILL)] * states)


blank(0)
blank(1)
weapon = (6, 18, 0xc0c0c0)
for t, rgb in ((17, 0x3070d0), (18, 0x40a040), (19, 0xa04040), (20, 0x8040a0), (21, 0xd0a020)):
    character(t, 8, [weapon, (24, 40, rgb)], 11, 4, 30, hero=True)
for style, rgb in enumerate((0xa0a0a0, 0xff4040, 0xff9000, 0x00c0ff, 0xff00ff, 0xffff00)):
    png('w%d.png' % style, 6, 18, rgb)
enemies = {5: 0x806040, 6: 0x608040, 22: 0x707070, 23: 0x405080}
enemies.update((t, 0x400000 + t * 0x020507) for t in (52, 53, 54, 55, 56, 57, 58, 60, 61, 62, 63, 64))
for t, rgb in enemies.items():
    character(t, 12, [(28, 36, rgb)], 7, 3, 40, armed=t != 23)
character(38, 0, [(24, 40, 0xe08040)], 1, 0, 0)
# the spark of a hit (state = the hero's combo step, 7 otherwise), the damage number
effect(2, 0, 16, 16, 0xffff80, None, states=8, ticks=(1, 2, 1), y=-8)
digits = [image(60, 10, 0xffffff), image(60, 10, 0xff4040)]
sprite(3, 0, digits, [(0, 0, 0, 6, 10)],
       [([(0, 0, 0, 0)], None, None)] * 3 + [([(-4, 68, -7, 24, 24, 0xffd000, 1)], None, None),
                                              ([(-3, 74, 0, 12, 12, 0xffffff, 0), (-3, 74, 12, 12, -12, 0xffffff, 0)], None, None)],
       [([(0, 2)], 4, [0, 0, -3, 0]), ([(0, 2)], 4, [0, 0, -2, 0])])
# the loot: item types 0 to 3, and money (state 4)
box = image(12, 12, 0x80ff80)
sprite(9, 0, [box], [(0, 0, 0, 12, 12)], [([(0, 0, -6, -12)], None, None), ([(-1, -5, -10, 10, 10, 0xffd700, 1)], None, None)],
       [([(0, 10)], 0, STILL)] * 4 + [([(1, 10)], 0, STILL)])
# skill units: 65 bolt (0), 48 shield (1), 14 (2), 51 ward (3) and its bolts, 15 (5), 59 projectile
effect(65, 0, 60, 20, 0x80c0ff, (10, -40, 70, 0), ticks=(2, 4, 2), y=-30, x=10)
effect(48, 0, 80, 50, 0xa0ffa0, (-50, -50, 50, 10), ticks=(3, 6, 3), y=-45)
effect(14, 0, 70, 40, 0xffa0a0, (-40, -40, 40, 8), ticks=(4, 8, 4), y=-36)
effect(51, 4, 16, 40, 0xffff00, (-14, -40, 14, 0), states=2, ticks=(2, 3, 2))
effect(15, 4, 60, 40, 0xa000a0, (-40, -40, 40, 8), states=2, ticks=(4, 8, 4))
effect(59, 4, 8, 8, 0xff2020, (-6, -30, 6, 0), ticks=(1, 30, 1), y=-8)
effect(40, 0, 48, 60, 0xffff40, None, ticks=(4, 6, 4), y=-60)
effect(46, 0, 8, 12, 0xffff00, None, states=3, ticks=(6, 6, 6), y=-12)
effect(49, 0, 20, 8, 0xffffff, None, ticks=(4, 4, 4), y=-52)
# portraits: drawn through clips, two parts of one sheet
face = image(48, 64, 0xf0c090)
sprite(42, 0, [face], [(0, 0, 0, 48, 24), (0, 0, 24, 48, 40)], [([(0, 0, -24, -64), (0, 1, -24, -40)], None, None)],
       [([(0, 10)], 0, STILL)] * 2)
# dialog boxes: style = state, its size in flags 1 and 2
sizes = [(232, 84), (220, 170), (200, 40), (232, 100), (200, 96), (180, 130), (232, 250)]
sprite(41, 0, [], [], [([(-2, 0, 0, w, h, 0xf0e0b0, 1), (-2, 0, 0, w, h, 0x6b2506, 0)], None, None) for w, h in sizes],
       [([(i, 10)], 0, [w, h, 0, 0]) for i, (w, h) in enumerate(sizes)])
png('t0.png', 64, 16, 0x306030)
png('t1.png', 64, 16, 0x807040)
png('t2.png', 16, 16, 0x505060)
for i in (2, 4, 8):
    wav('e%d.wav' % i)

# ---- items, skills, quests, texts ----
# (name, description, type, attack, defense, hp, mp, speed, value, reqLevel, price,
#  made from, equipment effect stats)
EQUIP, POTION, QUEST, STACK = 0, 1, 2, 3
items = [('\u7834\u5e03', '\u666e\u901a\u7684\u5e03\u6599', STACK, 0, 0, 0, 0, 0, 0, 0, 5, [], [0] * 8)] * 40
def item(i, name, desc, type_, stats=(0,) * 7, price=10, made=(), effects=(0,) * 8):
    items[i] = (name, desc, type_) + tuple(stats) + (price, list(made), list(effects))
item(1, '\u94c1\u77ff', '\u953b\u9020\u7528\u7684\u77ff\u77f3', STACK, price=8)
item(2, '\u76ae\u7532', '\u8f7b\u4fbf\u7684\u76ae\u7532', EQUIP, (0, 0, 40, 0, 0, 4, 0), 60)
item(3, '\u9501\u5b50\u7532', '\u7ed3\u5b9e\u7684\u94c1\u7532', EQUIP, (0, 0, 80, 0, 0, 8, 0), 150, (1, 31))
item(4, '\u6cd5\u888d', '\u589e\u52a0\u6cd5\u529b', EQUIP, (0, 0, 20, 60, 0, 2, 10), 120)
item(5, '\u6218\u888d', '\u6218\u58eb\u7684\u888d\u5b50', EQUIP, (0, 0, 60, 20, 0, 6, 0), 180)
item(6, '\u9f99\u9cde\u7532', '\u4f20\u8bf4\u4e2d\u7684\u94e0\u7532', EQUIP, (0, 0, 150, 0, 0, 12, 0), 600, effects=(5, 0, 0, 0, 0, 30, 0, 0))
item(13, '\u62a4\u8eab\u7b26', '\u6162\u6162\u6062\u590d\u751f\u547d', EQUIP, (0, 0, 10, 0, 0, 1, 0), 50, effects=(20, 0, 0, 0, 0, 0, 0, 0))
item(15, '\u517d\u9aa8', '\u505a\u6750\u6599\u7684\u9aa8\u5934', STACK, price=6)
item(18, '\u94c1\u5251', '\u950b\u5229\u7684\u94c1\u5251', EQUIP, (20, 1, 0, 0, 6, 0, 0), 80, (1, 15))
item(20, '\u957f\u67aa', '\u653b\u51fb\u8ddd\u79bb\u8fdc', EQUIP, (30, 1, 0, 0, 8, 0, 0), 140)
item(21, '\u706b\u5203', '\u5e26\u706b\u7684\u5200', EQUIP, (40, 1, 0, 0, 10, 0, 0), 220, effects=(0, 0, 0, 0, 0, 0, 20, 0))
item(22, '\u51b0\u5203', '\u5e26\u51b0\u7684\u5200', EQUIP, (45, 1, 0, 0, 12, 0, 0), 260)
item(23, '\u9b54\u6756', '\u6cd5\u5e08\u7684\u6756\u5b50', EQUIP, (15, 1, 0, 40, 4, 0, 20), 200, effects=(0, 5, 0, 0, 0, 0, 0, 0))
item(25, '\u91d1\u7532', '\u95ea\u4eae\u7684\u91d1\u7532', EQUIP, (0, 0, 120, 0, 0, 10, 0), 400)
item(26, '\u72fc\u76ae', '\u505a\u76ae\u7532\u7684\u6750\u6599', STACK, price=12)
item(27, '\u6bd2\u56ca', '\u6709\u6bd2\u7684\u6750\u6599', STACK, price=15)
item(28, '\u9b54\u6676', '\u95ea\u5149\u7684\u6676\u77f3', STACK, price=30)
item(30, '\u5c0f\u7ea2\u74f6', '\u6062\u590d100\u751f\u547d', POTION, (0, 0, 100, 0, 0, 0, 0), 10)
item(31, '\u94c1\u9501', '\u94c1\u94fe\u73af', STACK, price=20)
item(35, '\u7ea2\u836f', '\u6062\u590d300\u751f\u547d', POTION, (0, 0, 300, 0, 0, 0, 0), 30)
item(36, '\u84dd\u836f', '\u6062\u590d200\u6cd5\u529b', POTION, (0, 0, 0, 200, 0, 0, 0), 30)
item(39, '\u4fe1\u7269', '\u6751\u957f\u7684\u4fe1\u7269', QUEST, price=0)
data = B(len(items))
for name, desc, type_, *rest in items:
    stats, price, made, effects = rest[:7], rest[7], rest[8], rest[9]
    data += UTF(name) + UTF(desc) + B(type_, 0) + H(*stats) + H(price) + B(len(made), *made) + H(*effects)
# (kind, name, description, cooldown, hit every, mp, level, sound tick, sound, dizzy %, slow %, poison %)
skills = [(0, '\u98ce\u5203', '\u5411\u524d\u65b9\u653e\u51fa\u98ce\u5203', 20, 3, 40, 1, 2, 2, 0, 30, 0),
          (1, '\u62a4\u76fe', '\u9707\u5f00\u5468\u56f4\u7684\u654c\u4eba', 30, 4, 60, 1, 3, 2, 50, 0, 0),
          (2, '\u706b\u73af', '\u5468\u8eab\u7684\u706b\u7130', 40, 4, 80, 2, 3, 4, 0, 0, 60),
          (3, '\u96f7\u9635', '\u843d\u96f7\u6253\u51fb\u654c\u4eba', 60, 3, 150, 3, 1, 8, 0, 0, 0),
          (4, '\u575a\u5fcd', '\u88ab\u52a8\u6280\u80fd', 10, 3, 0, 1, 0, 2, 0, 0, 0),
          (5, '\u6bd2\u96fe', '\u6709\u6bd2\u7684\u53ec\u5524', 60, 6, 50, 1, 2, 4, 0, 0, 80)]
data += B(len(skills))
for kind, name, desc, cooldown, every, mp, level, tick, sound, *chances in skills:
    data += B(kind) + UTF(name) + UTF(desc) + H(cooldown) + B(every) + H(mp) + B(level, tick, sound, *chances)
quests = [('\u6751\u957f\u7684\u4fe1', '\u628a\u4fe1\u5e26\u5230\u4e1c\u8fb9\u7684\u8352\u91ce\u53bb\u770b\u4e00\u770b\u3002', 200, [35, 18], [3, 1])]
data += B(len(quests))
for title, desc, money, ids, counts in quests:
    data += UTF(title) + UTF(desc) + H(money) + B(len(ids), *ids, *counts)
texts = []


def t(s):
    texts.append(s)
    return len(texts) - 1

# ---- maps ----
class Map:
    def __init__(self, cols, rows):
        self.cols, self.rows = cols, rows
        self.layers = [[0] * cols * rows, [0] * cols * rows, [0] * cols * rows, [0] * cols * rows]
        self.units, self.groups, self.pages = [], [], []
        for c in range(cols):
            self.wall(c, 0), self.wall(c, rows - 1)
        for r in range(rows):
            self.wall(0, r), self.wall(cols - 1, r)

    def wall(self, c, r, alt=True):
        self.layers[2][r * self.cols + c] = -1
        if alt:
            self.layers[3][r * self.cols + c] = -1

    def unit(self, type_, x, y, box=(-20, -20, 20, 20), flags=0, level=0, state=0):
        self.units.append(H(0) + B(type_, state) + struct.pack('>i', flags) + B(10, 2) + H(x, y, *box, level))
        return len(self.units) - 1

    def page(self, uid, *steps):
        """Steps are lists of shorts; a string step names a label, and a string value in a step
        is the label's step index less one (the jumps of opcodes 3 and 4 land one past it)."""
        labels, real = {}, []
        for s in steps:
            if isinstance(s, str):
                labels[s] = len(real)
            else:
                real.append(s)
        real.append([-1])
        self.pages.append((uid, [[labels[v] - 1 if isinstance(v, str) else v for v in s] for s in real]))

    def save(self, n, bounds, alt=False):
        out = H(self.cols, self.rows, *bounds) + B(alt) + b''.join(B(*layer) for layer in self.layers)
        out += H(len(self.units)) + b''.join(self.units) + B(len(self.groups))
        out += b''.join(B(len(g)) + H(*g) for g in self.groups) + H(len(self.pages))
        for uid, steps in self.pages:
            out += H(uid, len(steps)) + b''.join(B(len(s)) + H(*s) for s in steps)
        put('m%d.bin' % n, out)


def talk(text, title=-1, style=0, top=0):
    return [11, title, t(text), style, top]


def jump_unless(var, value, label):
    """Goes on when scriptVars[var] == value, else jumps to label."""
    return [3, var, 4, 0, value, -1, label]


NPC_BOX = (-28, -28, 28, 28)
m = Map(30, 30)
for c in range(1, 29):
    if c not in (6, 7):
        m.wall(c, 12, c != 22)
for c in range(10, 14):
    m.layers[1][20 * 30 + c] = 1
hero = m.unit(17, 240, 380)
chief = m.unit(38, 200, 320, NPC_BOX)
shop = m.unit(38, 100, 330, NPC_BOX)
store = m.unit(38, 60, 420, NPC_BOX)
smith = m.unit(38, 160, 430, NPC_BOX)
giver = m.unit(38, 330, 330, NPC_BOX)
saver = m.unit(38, 400, 420, NPC_BOX)
wolf = m.unit(5, 100, 100, level=2)
witch = m.unit(54, 250, 90, level=2)
archer = m.unit(23, 400, 120, level=1)
east = m.unit(1, 460, 380, (-12, -40, 12, 40))
door = m.unit(0, 0, 0, flags=8)
m.groups.append([wolf, witch, archer])
chief_name = t('\u6751\u957f')
m.page(chief, talk('\u6b22\u8fce\u6765\u5230\u5c0f\u6751\u3002', chief_name),
       jump_unless(10, 0, 'named'),
       talk('\u5e74\u8f7b\u4eba\uff0c\u4f60\u53eb\u4ec0\u4e48\u540d\u5b57\uff1f', chief_name),
       [18], [2, 10, 0, 0, 1],
       [19, 42, t('\u539f\u6765\u662f\u4f60\u3002'), t('\u5317\u8fb9\u6709\u91ce\u517d\uff0c'), t('\u8981\u5c0f\u5fc3\u3002'), -1, -1, -1, -1, -1, 0, 0, 0, 1, 0],
       'named',
       [14, t('\u6253\u542c\u6d88\u606f'), t('\u53bb\u4e1c\u8fb9\u8352\u91ce'), t('\u544a\u8f9e'), -1, -1, -1, 11],
       jump_unless(11, 0, 'east'),
       [20, t('\u6751\u53e3\u7684\u95e8\u53ea\u6709\u63a5\u4e86\u4efb\u52a1\u624d\u4f1a\u6253\u5f00\u3002'), 40, 140], [4, 'end'],
       'east', jump_unless(11, 1, 'end'),
       [12, 12], jump_unless(12, 1, 'end'),
       [41, 0, 0, 1, 1, 40, 160, 2],
       'end')
m.page(shop, talk('\u6b22\u8fce\u5149\u4e34\uff01', t('\u5546\u4eba')),
       [14, t('\u4e70\u4e1c\u897f'), t('\u5356\u4e1c\u897f'), t('\u79bb\u5f00'), -1, -1, -1, 13],
       jump_unless(13, 0, 'sell'), [15, 0, 100] + [35, 36, 30, 2, 4, 18, 20, 1, 15, 26] + [-1] * 30, [4, 'end'],
       'sell', jump_unless(13, 1, 'end'), [38], 'end')
m.page(store, talk('\u4e1c\u897f\u53ef\u4ee5\u5bc4\u5b58\u5728\u6211\u8fd9\u91cc\u3002', t('\u4ed3\u5e93')), [37])
m.page(smith, talk('\u6211\u53ef\u4ee5\u5e2e\u4f60\u6253\u9020\u88c5\u5907\u3002', t('\u94c1\u5320')), [79, 18, 3, -1, -1, -1, -1])
giver_name = t('\u8001\u5987\u4eba')
m.page(giver, [68, 20, 0], jump_unless(20, 0, 'offered'), [60, 0],
       'offered', [65, 21, 0], jump_unless(21, 1, 'ask'), [70, 0, 1], [4, 'end'],
       'ask', [72, 0, giver_name, t('\u6211\u60f3\u8bf7\u4f60\u5e2e\u4e2a\u5fd9\u3002'), 0,
               0, giver_name, t('\u628a\u8fd9\u5c01\u4fe1\u5e26\u5230\u4e1c\u8fb9\u7684\u8352\u91ce\u3002'), 0, 0, -1, -1, 0,
               0, giver_name, t('\u591a\u8c22\u4f60\u4e86\uff01'), 0,
               0, giver_name, t('\u90a3\u7b97\u4e86\u5427\u3002'), 0,
               0, giver_name, t('\u4fe1\u9001\u5230\u4e86\u5417\uff1f'), 0, 0, -1, -1, 0,
               0, 0, door, -1],
       'end')
m.page(saver, [14, t('\u4fdd\u5b58\u8fdb\u5ea6'), t('\u6574\u7406\u7269\u54c1'), t('\u79bb\u5f00'), -1, -1, -1, 14],
       jump_unless(14, 0, 'menu'), [12, 15], jump_unless(15, 1, 'end'), [80, 0, 1], [4, 'end'],
       'menu', jump_unless(14, 1, 'end'), [78], 'end')
m.page(east, [41, 0, 0, 1, 1, 40, 160, 2])
m.page(door, [34, 22, 12], [56, 2, 0], [20, t('\u8fdc\u5904\u7684\u95e8\u6253\u5f00\u4e86\u3002'), 30, 140], [26, door, 3, 1])
m.save(0, (16, 464, 16, 470))

m = Map(30, 20)
hero = m.unit(17, 60, 160)
west = m.unit(1, 20, 160, (-12, -40, 12, 40))
boar = m.unit(52, 300, 100, level=1)
bear = m.unit(62, 360, 230, level=2)
spot = m.unit(1, 240, 160, (-24, -24, 24, 24))
gate = m.unit(1, 460, 160, (-12, -40, 12, 40))
intro = m.unit(0, 0, 0)
m.page(west, [41, 0, 0, 0, 1, 430, 380, 3])
m.page(spot, [63, 30, 0], jump_unless(30, 1, 'end'), [64, 31, 0], jump_unless(31, 0, 'end'),
       [71, 0], [20, t('\u4f60\u627e\u5230\u4e86\u8001\u5987\u4eba\u8bf4\u7684\u5730\u65b9\u3002'), 40, 140], 'end')
m.page(gate, [12, 32], jump_unless(32, 1, 'end'), [41, 0, 0, 99, 0, 0, 0, 0], 'end')
m.page(intro, jump_unless(40, 0, 'end'), [2, 40, 0, 0, 1], [35], [46, 0], [43, boar, 1], [0, 15],
       [20, t('\u8352\u91ce\u91cc\u6709\u91ce\u732a\u3002'), 30, 140], [43, hero, 0], [46, 1], [36],
       [42], [20, t('\u6309\u786e\u8ba4\u952e\u7ee7\u7eed'), 20, 140], [1, 4, 1], 'end', [26, intro, 3, 1])
m.save(1, (16, 464, 16, 310), True)

data += H(len(texts)) + b''.join(UTF(s) for s in texts) + B(2)
put('data.bin', data)
