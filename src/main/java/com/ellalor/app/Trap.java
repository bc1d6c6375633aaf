/*
 * A trap with its damage; it stays hidden until it is found.
 */
package com.ellalor.app;

public class Trap extends LevelCoord
{
    boolean found = false;
    int damage;

    public Trap(int x, int y, int damage) {
        super(x, y);
        this.damage = damage;
    }
}
