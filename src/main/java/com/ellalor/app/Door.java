/*
 * A door on a map cell; every door starts closed.
 */
package com.ellalor.app;

public class Door extends LevelCoord
{
    boolean open = false;

    public Door(int x, int y) {
        super(x, y);
    }
}
