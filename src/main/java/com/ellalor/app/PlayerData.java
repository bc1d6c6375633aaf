/*
 * Holds the hero's saved state and works out attack as one, plus the first skill's level, plus
 * every carried item's and active buff's attack; for example, 1 + 0 + 2 for the sword gives 3.
 */
package com.ellalor.app;

import java.io.Serializable;

public class PlayerData implements Serializable
{
    LevelCoord coord = new LevelCoord(1, 1);
    Direction facing = Direction.DOWN;
    int hitPoints = 20;
    Item[] items = new Item[0];
    PlayerSkill[] skills = { new PlayerSkill("Fighting") };
    PlayerBuff[] buffs = new PlayerBuff[0];
    PlayerAffliction affliction = null;

    int attack() {
        int attack = 1 + skills[0].level;
        for (Item item : items) {
            attack += item.attack;
        }
        for (PlayerBuff buff : buffs) {
            attack += buff.attack;
        }
        return attack;
    }
}
