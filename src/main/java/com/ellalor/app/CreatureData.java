package com.ellalor.app;

import java.io.Serializable;
import java.util.ArrayList;

public class CreatureData implements Serializable
{
    ArrayList<Creature> creatures = new ArrayList<Creature>();

    public CreatureData() {
        for (int y = 0; y < LevelData.MAP.length; y++) {
            for (int x = 0; x < LevelData.MAP[y].length(); x++) {
                if (LevelData.MAP[y].charAt(x) == 'r') {
                    creatures.add(new Creature(x, y, "rat", 3, 1));
                } else if (LevelData.MAP[y].charAt(x) == 'g') {
                    creatures.add(new Creature(x, y, "goblin", 6, 2));
                }
            }
        }
    }
}
