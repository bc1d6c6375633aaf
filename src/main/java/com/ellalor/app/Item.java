package com.ellalor.app;

public class Item extends LevelCoord
{
    String name;
    int attack;
    // A potion gives a buff for this many turns; a weapon has none
    int turns;

    public Item(int x, int y, String name, int attack, int turns) {
        super(x, y);
        this.name = name;
        this.attack = attack;
        this.turns = turns;
    }
}
