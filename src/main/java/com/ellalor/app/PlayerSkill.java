/*
 * A named skill whose level starts at zero.
 */
package com.ellalor.app;

import java.io.Serializable;

public class PlayerSkill implements Serializable
{
    String name;
    int level = 0;

    public PlayerSkill(String name) {
        this.name = name;
    }
}
