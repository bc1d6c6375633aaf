/*
 * Builds a level from the fixed text map. The constructor scans every cell once, puts doors,
 * traps, props and items in lists, and adds creatures to the given CreatureData. Walls stay only
 * in the map, where isWall looks them up. The at helper finds the first object at a cell in any of
 * these lists.
 */
package com.ellalor.app;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LevelData implements Serializable
{
    // '#' wall, '.' floor, 'D' door, 'T' hidden trap, 'B' barrel, 'S' sword, 'P' potion, 'r' rat, 'g' goblin;
    // the hero starts at (1, 1)
    static final String[] MAP = {
        "##########",
        "#.SD..r..#",
        "#TB#.....#",
        "#P.#.....#",
        "#..###D###",
        "#..#.....#",
        "#..#..g..#",
        "#..#.....#",
        "#..D...T.#",
        "#..#..B..#",
        "#..#...P.#",
        "##########"
    };

    /**
     * These lists hold the objects that can change or be removed; walls never change.
     */
    ArrayList<Door> doors = new ArrayList<Door>();
    ArrayList<Trap> traps = new ArrayList<Trap>();
    ArrayList<Prop> props = new ArrayList<Prop>();
    ArrayList<Item> items = new ArrayList<Item>();

    /**
     * Scans rows top to bottom and cells left to right, so each list keeps that order; for
     * example, doors.get(0) is the door at (3, 1). Floor, walls and any other character add
     * nothing.
     */
    public LevelData(CreatureData creatureData) {
        for (int y = 0; y < MAP.length; y++) {
            for (int x = 0; x < MAP[y].length(); x++) {
                switch (MAP[y].charAt(x)) {
                    case 'D': doors.add(new Door(x, y)); break;
                    case 'T': traps.add(new Trap(x, y, 3)); break;
                    case 'B': props.add(new Prop(x, y, "barrel")); break;
                    // The sword has no turns, so it is carried; the potion's 10 turns make it a
                    // buff.
                    case 'S': items.add(new Item(x, y, "sword", 2, 0)); break;
                    case 'P': items.add(new Item(x, y, "potion", 2, 10)); break;
                    case 'r': creatureData.creatures.add(new Creature(x, y, "rat", 3, 1)); break;
                    case 'g': creatureData.creatures.add(new Creature(x, y, "goblin", 6, 2)); break;
                }
            }
        }
    }

    /**
     * y picks the row and x the column. Coordinates outside the map throw, but the map's border is
     * all wall, so steps from inside stop there first.
     */
    boolean isWall(int x, int y) {
        return MAP[y].charAt(x) == '#';
    }

    /**
     * Linear search that returns the first object, in list order, at the cell, or null when none
     * is there.
     */
    static <T extends LevelCoord> T at(List<T> things, int x, int y) {
        for (T thing : things) {
            if (thing.x == x && thing.y == y) {
                return thing;
            }
        }
        return null;
    }
}
