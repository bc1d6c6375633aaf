/*
 * A changeable map cell position, shared by everything placed on the level.
 */
package com.ellalor.app;

import java.io.Serializable;

public class LevelCoord implements Serializable
{
    int x, y;

    public LevelCoord(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
