/*
 * A named bonus added to the hero's attack for a remaining number of turns.
 */
package com.ellalor.app;

import java.io.Serializable;

public class PlayerBuff implements Serializable
{
    String name;
    int attack;
    int turns;

    public PlayerBuff(String name, int attack, int turns) {
        this.name = name;
        this.attack = attack;
        this.turns = turns;
    }
}
