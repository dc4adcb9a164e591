#!/usr/bin/python3
"""Writes src/main/resources/mission.dat, the missions GameController2 opens through ObjectPool.

Format (ResourceEntry.load; all numbers little endian):
  i16  record count
  i32  offset of each record from the start of the file
  per record:
    str  title                  str = length (DataReader.readVarInt), then UTF-8 bytes
    i8   type
    i16  owner: 0 = handed in by talking to an NPC
    i8   scene: the scene the NPC stands in
    i16  target: the NPC's cell value (addSprite's last argument)
    str  label: the talk names "<label>" (who speaks) and "<label>_finish"; "n" = none
    str  description
    i8, i8                      unused
    type 0 and 1: i8 n, then n x (i16 key, i8 count): kill (type 0, key = enemy type, counted by
                  ObjectPool.consume) or collect (type 1, key = goods entry) targets
    type 3:       i8 key, i8 map, i16 centre x, i16 centre y, i8 half side
    type 2:       nothing more (talk to the NPC)

A mission's id is its record number. GameController2's exit rules key on the id of the last
active mission: ids 0 and 3 shut every exit, 2 shuts port 2 of scene 1 and plays the "lod" talk
at every scene entry, 1 and 4 leave every exit open, 17 plays "lod" too, shuts port 2 of scene 1
and makes every other exit a paid gate (the "shoufei_1" talk and the hero pushed back until
payment item 0 is paid, which the billing stand-in never is). openMission(id) also unlocks goods
entry 62 + id (the case file pages). The talks are in tools/text/talk.txt (see GameMode.java).

Records 5..16 are placeholders that no talk opens, so that the gate mission can have id 17: the
road guard in the town (talk_5) opens it, and handing it in to Wang Chao releases it.
"""

import os
import struct

OUT = os.path.join(os.path.dirname(os.path.dirname(os.path.abspath(__file__))),
                   "src", "main", "resources", "mission.dat")

# The scenes and NPC cell values the scene data uses for the mission NPCs, and the type
# (object.dat index) of the enemies mission 2 counts.
START_SCENE = 0
WOODS_SCENE = 1
TEMPLE_SCENE = 2
ENEMY_TYPE = 6
ENEMY_COUNT = 3

TALK, KILL = 2, 0

# (title, type, owner, scene, target, label, description, kill targets)
MISSIONS = [
    ("初到开封府", TALK, 0, START_SCENE, 1, "m0",
     "到开封府门前找王朝，问明王捕快失踪一事。", None),
    ("城外查访", TALK, 0, WOODS_SCENE, 2, "m1",
     "到城外树林找樵夫，打听王捕快的下落。", None),
    ("击退山贼", KILL, 1, WOODS_SCENE, 0, "m2",
     "树林里的山贼押走了王捕快，击退三名山贼。", [(ENEMY_TYPE, ENEMY_COUNT)]),
    ("解救王捕快", TALK, 0, WOODS_SCENE, 3, "m3",
     "王捕快被绑在林中，快去为他松绑。", None),
    # The last mission stays open: no NPC has cell 5. With no active mission the exit rules see
    # id 0 and shut every exit, so the chain must not run dry.
    ("夜探金龙寺", TALK, 0, TEMPLE_SCENE, 5, "n",
     "山贼背后另有主使，线索就在金龙寺。", None),
]
# 5..16: never opened; owner 1, so no talk hands them in.
MISSIONS += [("未用", TALK, 1, START_SCENE, 0, "n", "未用", None)] * 12
MISSIONS += [
    # 17: the paid exit gate, opened once by the road guard (talk_5).
    ("取通关文牒", TALK, 0, START_SCENE, 1, "m17",
     "守路的官差不见通关文牒不放行。回开封府门前找王朝讨一份文牒。", None),
]


def string(text):
    data = text.encode("utf-8")
    n = len(data)
    # readVarInt: one byte below 128; 128..255 as the byte and a 0; from 256 on the low seven
    # bits with bit 7 set and then n >> 7 (which is 2 or more).
    if n < 128:
        head = bytes([n])
    elif n < 256:
        head = bytes([n, 0])
    else:
        assert n >> 7 < 256
        head = bytes([(n & 127) | 128, n >> 7])
    return head + data


def record(m):
    title, kind, owner, scene, target, label, text, kills = m
    data = string(title)
    data += struct.pack("<bhbh", kind, owner, scene, target)
    data += string(label) + string(text) + bytes([0, 0])
    if kind in (0, 1):
        data += struct.pack("<b", len(kills))
        for key, count in kills:
            data += struct.pack("<hb", key, count)
    return data


def main():
    bodies = [record(m) for m in MISSIONS]
    offset = 2 + 4 * len(bodies)
    head = struct.pack("<h", len(bodies))
    for body in bodies:
        head += struct.pack("<i", offset)
        offset += len(body)
    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    with open(OUT, "wb") as f:
        f.write(head + b"".join(bodies))
    print("mode.py: %d missions, %d bytes" % (len(bodies), offset))


if __name__ == "__main__":
    main()
