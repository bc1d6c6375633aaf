/*
 * A creature on a map cell, with a name, hit points and the damage of each hit.
 */
package com.ellalor.app;

public class Creature extends LevelCoord
{
    String name;
    int hitPoints;
    int attack;

    public Creature(int x, int y, String name, int hitPoints, int attack) {
        super(x, y);
        this.name = name;
        this.hitPoints = hitPoints;
        this.attack = attack;
    }
}
