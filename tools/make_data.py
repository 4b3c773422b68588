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


def png(width, height, black_from=None):
    """A blank placeholder image: transparent, or opaque black from column black_from on."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    clear = width if black_from is None else black_from
    rows = b''.join(b'\0' + b'\0\0\0\0' * clear + b'\0\0\0\xff' * (width - clear) for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def items():
    """Item tables: /Items.dat and /gift.dat (GameScene's readers), /itemShop.dat (GameScreen.loadSpriteData),
    /fuckGodWeapon.dat and /bossBox.dat (Item), /itemQTE.dat (ItemQte)."""
    put('/Items.dat', Out().byte(0))
    put('/gift.dat', Out().int(0))
    # Four shop tabs of {id or heal percent, attack or effect value, price, quality, type}; tab 2 stores quality + 1.
    # The weapons' quality 5 lets them upgrade to 5, which opens sockets 0 and 1 (at 3 and 5).
    shop = Out()
    for row in ((0, 10, 100, 5, 0), (0, 10, 100, 5, 1), (7, 5, 500, 1, 2), (30, 0, 50, 0, 3)):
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
    /levels/levels<id>.map (ListLevel; the world map: world_map()). '|' breaks a line of text."""
    text = {53: '载入中', 56: '游戏简介', 58: '角色', 61: '帮助', 99: '名字：', 100: '修改名字',
            101: '敌人较弱，适合初次游玩。', 102: '敌人强度适中。', 103: '敌人很强，需要小心应战。',
            108: '演示模式', 109: '完成度：', 110: '用时：', 111: '收集：', 112: '总数：', 113: '本关完成',
            114: '恭喜通关！', 115: '旅程还未结束……', 116: '挑战成功', 117: '挑战失败', 118: '按任意键继续',
            119: '最高分：', 120: '最快时间：', 122: '分', 123: '游戏结束', 128: '继续', 131: '提示',
            132: '没有找到存档。', 136: '请输入名字', 137: '返回', 138: '确定', 144: '新手', 145: '勇士', 146: '英雄',
            222: '%U醒来时，村庄已被黑暗笼罩。|拿起武器，出发吧！', 223: '很久以前，魔物从北方涌来。|只有勇者能够阻止它们。',
            224: '$01第一天，离开了村庄。|$02第二天，走进了森林。|$03第三天，看见了城堡。', 225: '冒险开始了。',
            227: '按%B跳过', 228: '继续', 229: '跳过', 238: '0键', 242: '5键'}
    lang = Out().int(243)
    for i in range(243):
        lang.utf(text.get(i, ''))
    put('/lang.dat', lang)
    tile, cols, rows = 24, 40, 14   # ListLevel's tile size in px; y grows upward, row 0 is the ground

    def static(out, kind, attribute, index, x, y, box=(0, 0, 0, 0)):
        """Static object: type, attribute, count, index; x, y; left, top, right, bottom (px); effect slot; timer; drops."""
        out.byte(kind, attribute, 0, index).short(x, y).short(*box).byte(-1).short(0).byte(0)

    def fight(level):
        """Issue 17, the fights of a level: (more static objects, drop types, spawn groups, platform columns).
        A static object is written by static(); a drop type is (typeMap row of itemfalling.dat, param); a spawn
        group is (type, attribute: entry side 0 left / 1 right, count, variant, boss flag, allied). The reader's
        "allied" flag puts a group in GameScene.npcs, the list the hero fights (GameScene.spawnEnemies)."""
        if level != '6_51':
            return [], [], [], ()
        objects = [
            # passing x 100 px: spawn group 0 (two type 5 enemies enter from the right screen edge and chase)
            lambda out: static(out, 1, 2, 0, 0, 0, (100, 0, 110, rows * tile)),
            # on the first update: a breakable chest at x 400 px (type 6: action 5 of object_map, 30 HP) dropping type 2
            lambda out: out.byte(6, 0, 0, 5).short(400, tile).short(0, 0, 0, 0).byte(-1).short(30).byte(1, 2),
            # on the first update: a timer (type 4) that drops one of drop type 1 after 3 s at x 70 px
            lambda out: out.byte(4, 0, 0, 0).short(70, tile).short(0, 0, 0, 0).byte(-1).short(3000).byte(1, 1),
            # passing x 600 px: the bosses, group 1 (a type 6 enemy with the boss flag, which starts the boss
            # fight) and group 2 (a flying boss, type 14, that shoots)
            lambda out: static(out, 1, 2, 1, 0, 0, (600, 0, 610, rows * tile)),
            lambda out: static(out, 1, 2, 2, 0, 0, (600, 0, 610, rows * tile)),
        ]
        drop_types = [(0, 0), (1, 0)]     # drop type 1: itemfalling row 0; drop type 2: row 1, the chest
        groups = [(5, 1, 2, 0, 0, True), (6, 1, 1, 0, 1, True), (14, 1, 1, 0, 1, True)]
        return objects, drop_types, groups, range(10, 14)   # a platform on row 2, columns 10..13: 8 drops through

    for level, leave in (('6_51', '0_51'), ('0_51', 'map'), ('1_51', 'map')):
        objects, drop_types, groups, platform = fight(level)
        back = STORY_BRANCHES.get(level)   # a second exit at the left edge (story chain, see story())
        env = Out().byte(0).utf('').utf('').utf('方向键移动，5键攻击。').byte(0, 0, 0)
        talk = TALK.get(level, ((), (), ()))   # issue 19
        first = 2 + len(objects) + (back is not None)   # index of the level's first talk object
        env.byte(first + len(talk[0]))
        static(env, 0, 0, 0, 40, tile)                                                # player entry 0, on the first update
        static(env, 3, 2, 0, 0, 0, ((cols - 3) * tile, 0, cols * tile, rows * tile))  # leave for string 0 when passed
        if back is not None:
            static(env, 3, 1, 1, 0, 0, (0, 0, tile, rows * tile))  # leave for string 1 when touched
        for write in objects:
            write(env)
        talk_objects(env, level, first, 0, 1 + (back is not None), rows * tile)  # issue 19: talk, shop, tutorial, hints, info box
        env.byte(1 + len(drop_types)).byte(-1, 0)     # drop type 0 and up: nothing, then the level's own
        for row in drop_types:
            env.byte(*row)
        env.byte(len(groups))
        for group in groups:
            env.byte(*group[:5]).bool(group[5])
        talk_slots(env, level, first)   # issue 19: effect slots
        env.byte(1 + (back is not None) + len(talk[2])).utf(leave)
        if back is not None:
            env.utf(back)
        talk_texts(env, level)      # issue 19: texts after the exits' level ids
        env.byte(0)                 # no region links
        put('/levels/levels' + level + '.env', env)
        tiles = Out().byte(1).bool(True).byte(0).short(cols, rows)
        for col in range(cols):
            tiles.byte(0, *[0 if row == 2 and col in platform else -1 for row in range(1, rows)])
        put('/levels/levels' + level + '.map', tiles)


def world_map():
    """World map block (issue 14): /worldmap.dat as ListLevel.loadStates reads it: byte mapOffset; byte n, n x short
    unlock level; byte count, count x {UTF id; UTF name ('|' breaks a line, "(n)" colours it); short x, y; byte state
    (0 locked, 1 open, 2 cleared)}. Leaving node i for "map" opens node i + 1 (GameScene.finishLevel); reaching
    player level unlockLevels[k] opens node k + mapOffset (BattleUnit.levelUp). Fire on a locked node below mapOffset
    says "地图未解锁！", from mapOffset on "等级不够！". Leaving the town (node 0) opens the forest; the valley opens
    when the forest is left, the ruins at player level 2. Also the nodes' own levels 2_51 and 3_51, and the map
    banner position of each node (/LevelNameToFrameModelIndex.dat, "xxx yyy", GameScreen.initMapBanner)."""
    nodes = (('0_51', '(1)小镇|(0)休息和补给', 60, 200, 1), ('1_51', '(1)森林|(0)魔物出没', 150, 120, 0),
             ('2_51', '(1)山谷|(0)穿过森林后开放', 60, 60, 0), ('3_51', '(1)遗迹|(0)2级开放', 180, 240, 0),
             ('1_61', '(1)试炼场|(0)限时挑战', 100, 60, 1))   # the time-attack level, open (time_attack())
    world = Out().byte(3).byte(1).short(2).byte(len(nodes))
    banners = Out().int(len(nodes))
    for level, name, x, y, state in nodes:
        world.utf(level).utf(name).short(x, y).byte(state)
        banners.utf(level).utf('%03d %03d' % (x, y))
    put('/worldmap.dat', world)
    put('/LevelNameToFrameModelIndex.dat', banners)
    tile, cols, rows = 24, 40, 14
    for level in ('2_51', '3_51'):   # as the levels in lists(): entry at x 40, a leave zone over the last 3 columns to "map"
        env = Out().byte(0).utf('').utf('').utf('').byte(0, 0, 0).byte(2)
        env.byte(0, 0, 0, 0).short(40, tile).short(0, 0, 0, 0).byte(-1).short(0).byte(0)
        env.byte(3, 2, 0, 0).short(0, 0).short((cols - 3) * tile, 0, cols * tile, rows * tile).byte(-1).short(0).byte(0)
        env.byte(1).byte(-1, 0).byte(0).byte(0).byte(1).utf('map').byte(0)
        put('/levels/levels' + level + '.env', env)
        tiles = Out().byte(1).bool(True).byte(0).short(cols, rows)
        for _ in range(cols):
            tiles.byte(0, *([-1] * (rows - 1)))
        put('/levels/levels' + level + '.map', tiles)


# ---- Story chain (issue 16): each way a level names the next one happens once in play ----
# intro -> 6_51 --"0_51" (a named level)--> town 0_51 --"map"--> world map (the town's right edge, as before).
# The town's left edge leads on with the story: 0_51 --"6_52"--> 6_52, whose right edge is "fly" (the flight
# stage, GameScene(); leaving it loads 6_57) and whose left edge is "" (the loader makes "<maxHealth>_<level+1>",
# "6_51" after the intro's 6 and 50: back to the first level). 6_57 ends the story with "0_00" (the ending story,
# then the title).
STORY_BRANCHES = {'0_51': '6_52'}   # level -> level id of its second exit, at the left edge (read by lists())


def story():
    tile, cols, rows = 24, 40, 14
    for level, leaves in (('6_52', ('fly', '')), ('6_57', ('0_00',))):
        env = Out().byte(0).utf('').utf('').utf('方向键移动，5键攻击。').byte(0, 0, 0)
        env.byte(1 + len(leaves))
        # Static objects (type, attribute, count, index; x, y; box; effect slot; timer; drops): the player entry 0,
        # the leave for string 0 when the right edge is passed, the leave for string 1 when the left edge is touched.
        env.byte(0, 0, 0, 0).short(40, tile).short(0, 0, 0, 0).byte(-1).short(0).byte(0)
        env.byte(3, 2, 0, 0).short(0, 0).short((cols - 3) * tile, 0, cols * tile, rows * tile).byte(-1).short(0).byte(0)
        if len(leaves) > 1:
            env.byte(3, 1, 0, 1).short(0, 0).short(0, 0, tile, rows * tile).byte(-1).short(0).byte(0)
        env.byte(1).byte(-1, 0).byte(0).byte(0)   # one drop type (nothing); no spawn groups, no effect slots
        env.byte(len(leaves))
        for leave in leaves:
            env.utf(leave)
        env.byte(0)                               # no region links
        put('/levels/levels' + level + '.env', env)
        tiles = Out().byte(1).bool(True).byte(0).short(cols, rows)
        for _ in range(cols):
            tiles.byte(0, *([-1] * (rows - 1)))
        put('/levels/levels' + level + '.map', tiles)
# ---- end of the story chain ----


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
             'effect_13', 'effect_19'] + ['enemy_%d' % i for i in range(13)]
    for name in names + ['03', '03a']:
        put('/sprite/%s.png' % name, png(16, 16))
    # The title sheet's frame 66 is the menu pages' background (GameScreen.paintBackground): an opaque black
    # 240 x 320 part beside the blank 16 x 16 one, so each page is drawn on a cleared screen; the title's own
    # actions show it too (see the action table below).
    put('/sprite/splash.png', png(256, 320, 16))
    # --- Issue 17, hit boxes and boss steps (combat data) ---
    # Action a shows frame a. Only the frames of the attack actions (5 attack, 6 air attack, 10 and 16 combo
    # steps, 17 combo branch) carry a box: px from the unit's left edge and feet (left, top, right, bottom; y
    # down), ahead of its 30 px body, reaching 80 px (the AI's reach is 40 px between left edges).
    attack_frames = (5, 6, 10, 16, 17)
    # The bosses' sheets (spawn types 14-16 show enemy_9..11) play their attack actions 3, 4, 5, 8, 9 and 10 in
    # 24 steps: BattleUnit's boss phases fire on steps up to 23 of them.
    boss_sheets, boss_actions = ('enemy_9', 'enemy_10', 'enemy_11'), (3, 4, 5, 8, 9, 10)
    for name in names:
        # Parts: the whole 16 x 16 sheet (the UI sprite reaches parts up to 595). 200 frames, each that part
        # standing on the origin. 128 actions, each one step of its frame (24 steps for a boss's attacks).
        table = Out().short(600 if name == 'ui' else 1 + (name == 'splash'))
        for _ in range(600 if name == 'ui' else 1):
            table.byte(0).short(0, 0, 16, 16)
        if name == 'splash':
            table.byte(0).short(16, 0, 240, 320)
        table.short(200)
        for frame in range(200):
            if name == 'splash' and frame == 66:
                table.byte(1).short(1, 0, 0).byte(0)
            else:
                table.byte(1).short(0, -8, -16).byte(0)
            if frame in attack_frames:
                table.byte(1).short(15, -50, 80, -5)
            else:
                table.byte(0)
        table.short(128)
        for action in range(128):
            if name == 'splash' and action in (1, 3, 4, 5, 6, 7, 8, 9, 10, 14):
                table.byte(1).short(66).byte(3)   # the title's own art (its rows 0-6 are actions 4-10): the background
            elif name in boss_sheets and action in boss_actions:
                table.byte(24)
                for _ in range(24):
                    table.short(action).byte(1)
            else:
                table.byte(1).short(action).byte(3)
        put('/anim/%s.dat' % name, table)
    for group, count in enumerate((1, 1, 1, 1, 1, 8, 2, 64, 1, 1, 1, 1, 1, 1, 1, 5)):
        put('/icon%d.png' % group, png(16 * count, 16))
    # Story backdrops (GameScreen state -3): panned across a 240 px wide screen, the story lines run from one line
    # above the backdrop's bottom to two lines below it, above the bottom bar: 240 px high leaves them on screen.
    put('/BG.png', png(480, 240))
    put('/BG_1.png', png(480, 240))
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
    13 hurt, 14 thrown, 15 dead; skill actions 11, 12, 36 and 37 (skill_key_rules; 7-9, 32, 33, 53 are left out)."""
    def conditions(out, flags):
        out.byte(len(flags)).byte(*flags)

    enemies = Out().byte(3)
    for _ in range(3):   # HP, move and jump speed (1/1024 px), mana, attack, defense, exp to level 2; hit, evade, crit
        enemies.short(600, 5000, 10000, 100, 20, 5, 83).int(5, 5, 3)
    enemies.byte(13)
    for _ in range(13):  # spawn types 5..17, mirrored; one variant: weapon 0, move 2 px, jump 8 px, no bonus, AI set 0, crit, evade, hit;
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
    # --- Issue 17, combat rules ---
    # Attacks take lock 1: BattleUnit keeps a combo going and hangs an air attack only below lock 2. They start
    # only outside a combo (flag 15), so a held 5 does not turn the combo's next step back into the first.
    rules = tuple((flags + (-15,), result[:3] + (1,)) if result[0] in (5, 6) else (flags, result) for flags, result in rules)
    # The flying bosses (spawn types 14, 15, 16) answer the keys their phase 0 sends (attack, 0, skill 7) with
    # the actions their phase 1 waits on: type 14 actions 8, 9, 10 (3, 4, 5 in a flight scene, flag 29); type 15
    # actions 3, 4, 5; type 16 4, 5, 8. No hurt rule: a hit does not cut the attack short.
    boss_rules = {14: (8, 9, 10), 15: (3, 4, 5), 16: (4, 5, 8)}
    rules = skill_key_rules(rules)
    enemies.byte(18)
    for kind in range(18):
        table = rules
        if kind in boss_rules:
            table = tuple(((flag,), (action, 0, 1, 5)) for flag, action in zip((6, 8, 9), boss_rules[kind]))
            if kind == 14:
                table = tuple(((flag, 29), (action, 0, 1, 5)) for flag, action in zip((6, 8, 9), (3, 4, 5))) + table
            table += ((26,), (15, 0, 0, 5)), ((), (1, 1, 0, 0))
        enemies.byte(len(table))
        for flags, result in table:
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
    drops = [(0, 60, 10, 40, 5, 40, 20, 10, 3, *([0] * 12), 20, 50, 0, 0)]
    # --- Issue 17, drops ---
    # Row 1, a chest: gold 50, souls 10 and exp 100 for sure, and two item triples (chance, kind, value):
    # kind 5 an item of Item.catalog (value: its index, here sword 2), kind 6 a potion healing value percent.
    drops.append((0, 100, 50, 100, 10, 100, 100, 0, 0, 100, 5, 1, 100, 6, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0))
    table = Out().byte(len(drops))
    for row in drops:
        table.short(*row)
    put('/itemfalling.dat', table)


# ---- Skill keys (issue 18): action rules of /Enemies.dat for the skill-key flags ----
def skill_key_rules(rules):
    """Adds, before the first attack-key rule (flag 6), the rules that turn the skill keys into skill actions on the
    ground (flags 9 key 7, 10 key 9, 11 on ground, 14 first weapon): weapon 0 plays 12 (skills[0]) and 11 (skills[6]),
    weapon 1 plays 36 (skills[9]) and 37 (skills[13]). Results: action, loop, restart, lock."""
    keys = (((9, 11, 14), (12, 0, 1, 2)), ((10, 11, 14), (11, 0, 1, 2)),
            ((9, 11), (36, 0, 1, 2)), ((10, 11), (37, 0, 1, 2)))
    at = next(i for i, (flags, _) in enumerate(rules) if 6 in flags)
    return rules[:at] + keys + rules[at:]
# ---- end of skill keys ----


def canvas():
    # /loading.dat: the tips of the loading screen, one picked at random ('|' breaks a line).
    put('/loading.dat', Out().byte(2).utf('按5键攻击，按0键切换武器').utf('按#键喝药水|按*键发动特技'))


def skills():
    # /skill.dat in the order Skill.loadSkillData reads it: fifteen skills of types 1..15, usable from player
    # level 1, no prerequisites, a flat gold cost per level. Kind (Skill.kind) 2 is passive: skill 5 (slot 4)
    # adds attack +10 per level, skill 6 (slot 5) 100 bullet-time energy; the others are used by an action
    # (7/9 keys, see skill_key_rules) and add attack +10 per level for its length, for 40 MP, cooling 3 s.
    skill = Out().short(*range(1, 16)).int(*range(1, 16))
    for i in range(15):
        skill.utf('技能%d' % (i + 1))
    skill.int(*[1] * 15)
    for _ in range(45):
        skill.utf('')
    skill.int(*[2 if i in (4, 5) else 0 for i in range(15)])
    skill.int(*[-1, 0] * 30)
    skill.int(*[0] * 105)
    skill.int(*([1] + [100 * level for level in range(1, 21)] + [0] * 84))
    for i in range(15):   # per level: stat type, value, MP, cooldown in s
        for level in range(1, 21):
            skill.short(*((0, 10 * level, 0, 0) if i == 4 else (6, 100, 0, 0) if i == 5 else (0, 10 * level, 40, 3)))
    put('/skill.dat', skill)
    # /tutorial.dat as GameScene.loadTutorial reads it: no steps, no flags.
    put('/tutorial.dat', Out().byte(0).byte(0))


# ---- Talk, shop, tutorial and hints (issue 19): extra level objects, /tutorial.dat ----
# Per level: the static objects appended after the level's own (ListNode.trigger types: 2 dialog, attribute bit 4 a
# merchant whose dialog ends in shop menu 26; 5 ends the pause a dialog or tutorial leaves; 7 info box; 8 tutorial
# from step index; 9 character menu with the next key hint group; 6 is issue 17's breakable object), each (type, attribute, index, x in px, effect slot
# or -1); the effect slots, each (references, object it queues, by its place in that list); the texts, each by its
# place (index 0 of a dialog or info box is the level's text 1). Attribute low bits: 0 on the first update, 2 when
# the hero passes x, 3 only from a slot. Dialog text: '$' + portrait digit (2: none) + 'N' + lines ('|').
# 6_51: the hero plays the tutorial's steps by himself at the start, then the player does them at 80 px; the key
# hints at 300 px, an info box at 500; 0_51: a villager at 200 px, the merchant at 400.
TALK = {
    '6_51': (((8, 0 | 16, 0, 0, 0), (5, 3, 0, 0, -1), (9, 2, 0, 300, -1), (7, 2, 0, 500, -1), (8, 2, 0, 80, 1)),
             ((1, 1), (1, 1)),
             ('前方就是小镇。|按任意键继续',)),
    '0_51': (((2, 2, 0, 200, 0), (5, 3, 0, 0, -1), (2, 2 | 16, 1, 400, -1)),
             ((1, 1),),
             ('$2N村民：欢迎来到小镇！|最近魔物越来越多了。|出门前记得准备药水。$2N村民：镇上的商人|卖武器和药水，|也收你用不上的东西。',
              '$2N商人：需要点什么？|看看我的货物吧。')),
}


def talk_objects(env, level, first, first_slot, first_text, height):
    """The level's TALK objects; first: index of the first of them, first_slot and first_text likewise."""
    for kind, attribute, index, x, slot in TALK.get(level, ((), (), ()))[0]:
        if kind in (2, 7):
            index += first_text
        env.byte(kind, attribute, 0, index).short(x, 0).short(x, 0, x + 24, height)
        env.byte(slot + first_slot if slot >= 0 else -1).short(0).byte(0)


def talk_slots(env, level, first):
    slots = TALK.get(level, ((), (), ()))[1]
    env.byte(len(slots))
    for size, obj in slots:
        env.byte(size, obj + first)


def talk_texts(env, level):
    for text in TALK.get(level, ((), (), ()))[2]:
        env.utf(text)


def tutorial():
    """/tutorial.dat as GameScene.loadTutorial reads it (written over the empty one of skills()): steps of {hero action,
    frame, key (index into GameCanvas.keyMasks), 0 when the last}: idle -> 6 (walk), walking -> 5 (attack), attacking
    -> 2 (jump); no flags; then Skill.loadHints' groups of {id, key, text}: the character menu's keys."""
    out = Out().byte(3).byte(1, 0, 2, 1).byte(3, 0, 5, 1).byte(6, 0, 6, 0).byte(0)
    hints = ((0, 6, '按6键向右翻页'), (0, 4, '按4键向左翻页'), (0, 5, '按5键返回游戏'))
    out.int(1).int(len(hints))
    for hint_id, key, text in hints:
        out.int(hint_id, key).utf(text)
    put('/tutorial.dat', out)
# ---- end of talk, shop, tutorial and hints ----


def time_attack():
    """Time-attack level 1_61 (sceneType 1 in its header: countdown from GameScreen.timeLimits, result menu 16,
    score into the top-10 table of menu 18); its world-map node is the last of world_map()."""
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


# Each class's data is written by one function below; main() calls them all.

def main():
    skills()
    canvas()
    resources()
    lists()
    world_map()
    story()
    items()
    sounds()
    sprites()
    tutorial()
    time_attack()
    pass


if __name__ == '__main__':
    main()
