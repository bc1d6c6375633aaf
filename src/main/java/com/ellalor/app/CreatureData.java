/*
 * The level's live creatures, saved together with the rest of the game.
 */
package com.ellalor.app;

import java.io.Serializable;
import java.util.ArrayList;

public class CreatureData implements Serializable
{
    ArrayList<Creature> creatures = new ArrayList<Creature>();
}
