/*
 * A named object on a cell that blocks movement.
 */
package com.ellalor.app;

public class Prop extends LevelCoord
{
    String name;

    public Prop(int x, int y, String name) {
        super(x, y);
        this.name = name;
    }
}
