#!/usr/bin/env python3
"""Writes every binary data file the game opens (src/main/resources): the plainest tables that let each
job run, and blank placeholder art and sound. Run from the project's root: python3 tools/make_data.py"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


class Out:
    """Big-endian writer with the methods of java.io.DataOutputStream."""

    def __init__(self):
        self.b = bytearray()

    def byte(self, *v):
        for x in v:
            self.b += struct.pack('>b', x)
        return self

    def bool(self, v):
        return self.byte(1 if v else 0)

    def short(self, *v):
        for x in v:
            self.b += struct.pack('>h', x)
        return self

    def int(self, *v):
        for x in v:
            self.b += struct.pack('>i', x)
        return self

    def long(self, *v):
        for x in v:
            self.b += struct.pack('>q', x)
        return self

    def utf(self, s):
        data = s.encode('utf-8')
        self.b += struct.pack('>H', len(data)) + data
        return self


def put(name, data):
    path = os.path.join(OUT, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(bytes(data.b if isinstance(data, Out) else data))


def png(width, height):
    """A blank (transparent) placeholder image."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    rows = b''.join(b'\0' + b'\0\0\0\0' * width for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def items():
    """Item tables: /Items.dat and /gift.dat (GameScene's readers), /itemShop.dat (GameScreen.loadSpriteData),
    /fuckGodWeapon.dat and /bossBox.dat (Item), /itemQTE.dat (ItemQte)."""
    put('/Items.dat', Out().byte(0))
    put('/gift.dat', Out().int(0))
    # Four shop tabs of {id or heal percent, attack or effect value, price, quality, type}; tab 2 stores quality + 1.
    shop = Out()
    for row in ((0, 10, 100, 1, 0), (0, 10, 100, 1, 1), (7, 5, 500, 1, 2), (30, 0, 50, 0, 3)):
        shop.int(1).int(*row)
    put('/itemShop.dat', shop)
    # Catalog: 0-9 swords, 10-19 guns, 20-24 god swords and 25-29 god guns for the 20..100 level packs.
    god = Out().int(30)
    for i in range(30):
        sword = i < 10 or 20 <= i < 25
        if i < 20:
            god.utf(('剑' if sword else '枪') + str(i % 10 + 1)).utf('')
            god.int(0 if sword else 1, i % 10, 1, 1, 10, 0, 100)
            for _ in range(8):
                god.int(-1, 0)
        else:
            c = (i - 20) % 5
            god.utf(('神剑' if sword else '神枪') + str(c + 1)).utf(str((c + 1) * 20) + ('级神剑' if sword else '级神枪'))
            god.int(0 if sword else 1, c, 7, (c + 1) * 20, (c + 1) * 100, 0, 0)
            for t in (6, 1, 2, 3, 4, 5, 0, 6):
                god.int(t, 100)
    put('/fuckGodWeapon.dat', god)
    put('/bossBox.dat', Out().int(0))
    put('/itemQTE.dat', Out().int(0))


def lists():
    """ListNode and ListLevel: /lang.dat (ListNode.load: int n; n x UTF), the levels /levels/levels<id>.env (header read by
    GameScreen.openLevelStream, body by GameScene.loadSceneData and ListNode(stream, kind)), their tile maps
    /levels/levels<id>.map and the world map /worldmap.dat (ListLevel). '|' breaks a line of text."""
    text = {53: '载入中', 56: '游戏简介', 58: '角色', 61: '帮助', 99: '名字：', 100: '修改名字',
            101: '敌人较弱，适合初次游玩。', 102: '敌人强度适中。', 103: '敌人很强，需要小心应战。',
            108: '演示模式', 109: '完成度：', 110: '用时：', 111: '收集：', 112: '总数：', 113: '本关完成',
            114: '恭喜通关！', 115: '旅程还未结束……', 116: '挑战成功', 117: '挑战失败', 118: '按任意键继续',
            119: '最高分：', 120: '最快时间：', 122: '分', 123: '游戏结束', 128: '继续', 131: '提示',
            132: '没有找到存档。', 136: '请输入名字', 137: '返回', 138: '确定', 144: '新手', 145: '勇士', 146: '英雄',
            222: '%U醒来时，村庄已被黑暗笼罩。|拿起武器，出发吧！', 223: '很久以前，魔物从北方涌来。|只有勇者能够阻止它们。',
            224: '$01第一天，离开了村庄。|$02第二天，走进了森林。|$03第三天，看见了城堡。', 225: '冒险开始了。',
            227: '按%B跳过', 228: '继续', 229: '跳过', 238: '右软键', 242: '5键'}
    lang = Out().int(243)
    for i in range(243):
        lang.utf(text.get(i, ''))
    put('/lang.dat', lang)
    tile, cols, rows = 24, 40, 14   # ListLevel's tile size in px; y grows upward, row 0 is the ground

    def static(out, kind, attribute, index, x, y, box=(0, 0, 0, 0)):
        """Static object: type, attribute, count, index; x, y; left, top, right, bottom (px); effect slot; timer; drops."""
        out.byte(kind, attribute, 0, index).short(x, y).short(*box).byte(-1).short(0).byte(0)

    for level, leave in (('6_51', '0_51'), ('0_51', 'map'), ('1_51', 'map')):
        env = Out().byte(0).utf('').utf('').utf('方向键移动，5键攻击。').byte(0, 0, 0)
        env.byte(2)
        static(env, 0, 0, 0, 40, tile)                                                # player entry 0, on the first update
        static(env, 3, 2, 0, 0, 0, ((cols - 3) * tile, 0, cols * tile, rows * tile))  # leave for string 0 when passed
        env.byte(1).byte(-1, 0)     # one drop type: nothing
        env.byte(0).byte(0)         # no spawn groups, no effect slots
        env.byte(1).utf(leave)
        env.byte(0)                 # no region links
        put('/levels/levels' + level + '.env', env)
        tiles = Out().byte(1).bool(True).byte(0).short(cols, rows)
        for _ in range(cols):
            tiles.byte(0, *([-1] * (rows - 1)))
        put('/levels/levels' + level + '.map', tiles)
    # mapOffset 2 and no unlock levels: no node opens by player level. Leaving the town (node 0) opens node 1.
    world = Out().byte(2).byte(0).byte(2)
    world.utf('0_51').utf('(1)小镇|(0)休息和补给').short(60, 200).byte(1)
    world.utf('1_51').utf('(1)森林|(0)魔物出没').short(150, 120).byte(0)
    put('/worldmap.dat', world)
    # The map banner position of each map level ("xxx yyy", GameScreen.initMapBanner), as GameScreen.loadStringTable reads it.
    put('/LevelNameToFrameModelIndex.dat', Out().int(2).utf('0_51').utf('060 200').utf('1_51').utf('150 120'))


def sounds():
    """Session: blank placeholder sound. Silent MIDI tracks at the root (played by name, kind "midi"), and
    silent WAV clips under music/ (the preloaded musicNames and sfxNames, kind "wav")."""
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x83\x60\xff\x2f\x00'  # tempo 500000, end of track after 480 ticks
    midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
    for name in ['t-1', 't0', 't1', 't2', 't3', 't4', 't5', 't6', 't7', 't8', 'fly']:
        put('/%s.mid' % name, midi)
    samples = b'\x80' * 800  # 0.1 s of 8-bit 8000 Hz mono silence
    wav = (b'RIFF' + struct.pack('<I', 36 + len(samples)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
           + b'data' + struct.pack('<I', len(samples)) + samples)
    for name in ['m0', 's0', 's1', 's2', 's3']:
        put('/music/%s.wav' % name, wav)


def resources():
    """Resources and TextRenderer: for every animation name a blank sheet /sprite/<name>.png and a frame table
    /anim/<name>.dat (AnimationData's layout), the scene sheets 03/03a, the icon strips /icon<g>.png (cut into
    Resources.iconCounts[g] equal icons), the backdrops and logos, /intro.txt, and the two tables GameScreen's menu
    loader reads: /resource0.pak (short base; short count; count x {UTF name; int offset; short size}) and /lut_s60.dat."""
    names = ['ui', 'splash', 'map', 'mc', 'dialog', 'interface_1', 'interface_2', 'object_map', 'font_effect',
             'object_5', 'object_7', 'effect_03', 'effect_05', 'effect_7', 'effect_8', 'effect_11', 'effect_12',
             'effect_13', 'effect_19'] + ['enemy_%d' % i for i in range(12)]
    for name in names + ['03', '03a']:
        put('/sprite/%s.png' % name, png(16, 16))
    for name in names:
        # Parts: the whole 16 x 16 sheet (the UI sprite reaches parts up to 595). 200 frames, each that part
        # standing on the origin; frame 0 carries a unit-sized hit box. 128 actions, each one step of frame 0.
        table = Out().short(600 if name == 'ui' else 1)
        for _ in range(600 if name == 'ui' else 1):
            table.byte(0).short(0, 0, 16, 16)
        table.short(200)
        for frame in range(200):
            table.byte(1).short(0, -8, -16).byte(0)
            if frame == 0:
                table.byte(1).short(-15, -60, 15, 0)
            else:
                table.byte(0)
        table.short(128)
        for _ in range(128):
            table.byte(1).short(0).byte(3)
        put('/anim/%s.dat' % name, table)
    for group, count in enumerate((1, 1, 1, 1, 1, 8, 2, 64, 1, 1, 1, 1, 1, 1, 1, 5)):
        put('/icon%d.png' % group, png(16 * count, 16))
    put('/BG.png', png(480, 320))
    put('/BG_1.png', png(480, 320))
    put('/a2.png', png(16, 16))
    put('/spLogo.png', png(16, 16))
    put('/cpLogo.png', png(16, 16))
    put('/intro.txt', '魔物从北方涌来，勇者踏上了旅程。'.encode('utf-8'))
    put('/resource0.pak', Out().short(4, 0))
    # Every array count 0 and every block (ListNode.readBytes: int length; bytes) empty: frameDurations stays null,
    # palette and the shared block of each of the 33 frame sets are empty.
    # Time attack (sceneType 1): one time limit (long, ms) and one life limit (int, -1 for none) at index 0.
    lut = Out().int(0).byte(0).byte(0).int(0).byte(1).long(60000)
    for _ in range(10):
        lut.int(0)
    lut.byte(0).byte(1).int(3).int(0).int(0)
    for _ in range(33):
        lut.short(0).int(0)
    put('/lut_s60.dat', lut)


def sprites():
    """Sprite's tables: /Enemies.dat (Sprite.loadEnemies), /Combos.dat (loadCombos) and /itemfalling.dat (loadDrops).
    Hero types are 0..2 (GameScreen.difficultyLevel); per-type tables reach type 17 (enemy spawn types 5..17).
    Actions: 1 idle, 2 walk, 3 rise, 4 fall, 5 attack, 6 air attack, 10 and 16 combo steps, 17 combo branch,
    13 hurt, 14 thrown, 15 dead (skill actions 7-9, 11, 12, 32, 33, 36, 37, 53 are left out)."""
    def conditions(out, flags):
        out.byte(len(flags)).byte(*flags)

    enemies = Out().byte(3)
    for _ in range(3):   # HP, move and jump speed (1/1024 px), mana, attack, defense, exp to level 2; hit, evade, crit
        enemies.short(600, 5000, 10000, 100, 20, 5, 83).int(5, 5, 3)
    enemies.byte(12)
    for _ in range(12):  # mirrored; one variant: weapon 0, move 2 px, jump 8 px, no bonus, AI set 0, crit, evade, hit;
        # sight 200 px, reach 40 px, attack 800 ms then rest 1200 ms, attack 10, defense 2; 200 HP
        enemies.int(2).byte(1).byte(0, 2, 8, 0, 0, 3, 5, 5).int(200, 40, 800, 1200, 10, 2).long(200)
    # AI set 0 (weights left, right, stay, jump, cancel attack): go to the target, stay in reach, idle without one
    ai = (((20,), (10, 0, 0, 0, 0)), ((21,), (0, 10, 0, 0, 0)), ((25,), (0, 0, 30, 0, 0)), ((-13,), (0, 0, 5, 0, 0)))
    enemies.byte(1).byte(len(ai))
    for flags, weights in ai:
        conditions(enemies, flags)
        enemies.short(*weights)
    enemies.byte(1).byte(5, 0, 0, 0, 0)   # weapon 1 shoots on action 5, step 0: nearest target ahead
    # Action rules for every type (results: action, loop, restart, lock); the first match wins
    rules = (((26,), (15, 0, 0, 5)), ((18,), (14, 0, 1, 5)), ((16,), (13, 0, 1, 5)), ((17,), (13, 0, 0, 5)),
             ((6, 11), (5, 0, 1, 2)), ((6, 12), (6, 0, 1, 2)), ((12, 22), (3, 1, 0, 0)), ((12,), (4, 1, 0, 0)),
             ((2,), (2, 1, 0, 0)), ((19,), (2, 1, 0, 0)), ((), (1, 1, 0, 0)))
    enemies.byte(18)
    for _ in range(18):
        enemies.byte(len(rules))
        for flags, result in rules:
            conditions(enemies, flags)
            enemies.byte(*result)
    enemies.byte(20).byte(*([1] * 20))    # actionLoops
    enemies.byte(18).byte(*([0] * 18))    # no dashes
    enemies.byte(0).byte(0)               # no sound frames, no effect frames
    enemies.byte(4).byte(0, 1, 2, 3)      # burst frames
    put('/Enemies.dat', enemies)
    # Heroes use combo table 0: chains for weapon 0 and 1, on the ground and in the air; key 3 branches to 17
    combos = Out().byte(18).byte(0, 0, 0, *([-1] * 15)).byte(1).byte(4)
    for chain in ((5, 10, 16), (6,), (5, 10), (6,)):
        combos.byte(len(chain)).byte(*chain)
    combos.byte(1).byte(1, 3).byte(1, 17)
    combos.byte(4).int(0, 0, 10, 5, 30, 10, 60, 20)   # soul bonus: combo points -> percent
    put('/Combos.dat', combos)
    # One drop row: gold, souls and exp (chance, amount), a 3-coin burst at 10%, no item triples, heal 50 at 20%
    put('/itemfalling.dat', Out().byte(1).short(0, 60, 10, 40, 5, 40, 20, 10, 3, *([0] * 12), 20, 50, 0, 0))


def canvas():
    # /loading.dat: the tips of the loading screen, one picked at random ('|' breaks a line).
    put('/loading.dat', Out().byte(2).utf('按5键攻击，按0键切换武器').utf('按#键喝药水|按*键发动特技'))


def skills():
    # /skill.dat in the order Skill.loadSkillData reads it: fifteen skills of types 1..15, usable from player
    # level 1, no prerequisites, a flat gold cost per level and no stat effect yet.
    skill = Out().short(*range(1, 16)).int(*range(1, 16))
    for i in range(15):
        skill.utf('技能%d' % (i + 1))
    skill.int(*[1] * 15)
    for _ in range(45):
        skill.utf('')
    skill.int(*[0] * 15)
    skill.int(*[-1, 0] * 30)
    skill.int(*[0] * 105)
    skill.int(*([1] + [100 * level for level in range(1, 21)] + [0] * 84))
    skill.short(*[0] * (15 * 20 * 4))
    put('/skill.dat', skill)
    # /tutorial.dat as GameScene.loadTutorial reads it: no steps, no flags.
    put('/tutorial.dat', Out().byte(0).byte(0))


def time_attack():
    """Time-attack level 1_61 (sceneType 1 in its header: countdown from GameScreen.timeLimits, result menu 16,
    score into the top-10 table of menu 18), and one more world-map node for it, appended to /worldmap.dat."""
    tile, cols, rows = 24, 40, 14
    env = Out().byte(0).utf('').utf('').utf('限时挑战：在时间内打倒敌人。').byte(1, 0, 0)
    env.byte(2)
    # player entry 0 at (40, 24); spawn group 0 at (400, 24) when the player touches the box around it
    env.byte(0, 0, 0, 0).short(40, tile).short(0, 0, 0, 0).byte(-1).short(0).byte(0)
    env.byte(1, 17, 0, 0).short(400, tile).short(300, 0, 500, rows * tile).byte(-1).short(0).byte(0)
    env.byte(1).byte(-1, 0)     # one drop type: nothing
    env.byte(1).byte(5, 0, 3, 0, 1).bool(True)    # spawn group 0: three enemies of type 5, level 1, into the enemy list
    env.byte(0)                 # no effect slots
    env.byte(0)                 # no level id texts
    env.byte(0)                 # no region links
    put('/levels/levels1_61.env', env)
    tiles = Out().byte(1).bool(True).byte(0).short(cols, rows)
    for _ in range(cols):
        tiles.byte(0, *([-1] * (rows - 1)))
    put('/levels/levels1_61.map', tiles)
    path = os.path.join(OUT, 'worldmap.dat')
    world = bytearray(open(path, 'rb').read())
    at = 2 + 2 * world[1]       # the node count follows mapOffset and the unlock levels
    world[at] += 1
    node = Out().utf('1_61').utf('(1)试炼场|(0)限时挑战').short(100, 60).byte(1)
    put('/worldmap.dat', bytes(world) + bytes(node.b))


# Each class's data is written by one function below; main() calls them all.

def main():
    skills()
    canvas()
    resources()
    lists()
    items()
    sounds()
    sprites()
    time_attack()
    pass


if __name__ == '__main__':
    main()
