/*
 * A named lasting effect, with the number of turns it has left.
 */
package com.ellalor.app;

import java.io.Serializable;

public class PlayerAffliction implements Serializable
{
    String name;
    int turns;

    public PlayerAffliction(String name, int turns) {
        this.name = name;
        this.turns = turns;
    }
}
