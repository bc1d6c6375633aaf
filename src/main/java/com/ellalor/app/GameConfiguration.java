/*
 * Holds four option flags with their defaults; getConfiguration returns a new instance with these
 * defaults on every call.
 */
package com.ellalor.app;

import java.io.Serializable;

public class GameConfiguration implements Serializable
{
    boolean musicOn = true;
    boolean soundOn = true;
    boolean verboseOn = false;
    boolean rightHanded = true;

    public GameConfiguration() {
    }

    public static GameConfiguration getConfiguration() {
        return new GameConfiguration();
    }
}
