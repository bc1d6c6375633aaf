/*
 * An ObjectInputStream that the activity and GameView use to read the configuration file. It
 * changes only how class descriptors are read, so all other stream behaviour is inherited
 * unchanged.
 */
package com.ellalor.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class VariableInputStream extends ObjectInputStream {

    public VariableInputStream(InputStream in) throws IOException {
        super(in);
    }

    // Maps class names from saves written under the old package to the current classes
    @Override
    protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
        // Each descriptor read from the stream is compared with a fixed list of legacy names. On a
        // match, the local descriptor of the current class takes its place, so that class is the
        // one loaded and its field layout is used to read the stored values, which must therefore
        // still line up. Names not on the list are returned unchanged.
        ObjectStreamClass osc = super.readClassDescriptor();

        if (osc.getName().equals("EllaLor.App.CreatureData")) {
            osc = ObjectStreamClass.lookup(CreatureData.class);
        }
        if (osc.getName().equals("EllaLor.App.GlobalData")) {
            osc = ObjectStreamClass.lookup(GlobalData.class);
        }
        if (osc.getName().equals("EllaLor.App.LevelData")) {
            osc = ObjectStreamClass.lookup(LevelData.class);
        }
        if (osc.getName().equals("EllaLor.App.PlayerData")) {
            osc = ObjectStreamClass.lookup(PlayerData.class);
        }
        if (osc.getName().equals("EllaLor.App.GameConfiguration")) {
            osc = ObjectStreamClass.lookup(GameConfiguration.class);
        }
        if (osc.getName().equals("EllaLor.App.Direction")) {
            osc = ObjectStreamClass.lookup(Direction.class);
        }
        if (osc.getName().equals("EllaLor.App.Item")) {
            osc = ObjectStreamClass.lookup(Item.class);
        }
        if (osc.getName().equals("EllaLor.App.PlayerSkill")) {
            osc = ObjectStreamClass.lookup(PlayerSkill.class);
        }
        if (osc.getName().equals("EllaLor.App.PlayerAffliction")) {
            osc = ObjectStreamClass.lookup(PlayerAffliction.class);
        }
        if (osc.getName().equals("EllaLor.App.PlayerBuff")) {
            osc = ObjectStreamClass.lookup(PlayerBuff.class);
        }
        if (osc.getName().equals("EllaLor.App.Creature")) {
            osc = ObjectStreamClass.lookup(Creature.class);
        }
        if (osc.getName().equals("EllaLor.App.Door")) {
            osc = ObjectStreamClass.lookup(Door.class);
        }
        if (osc.getName().equals("EllaLor.App.LevelCoord")) {
            osc = ObjectStreamClass.lookup(LevelCoord.class);
        }
        if (osc.getName().equals("EllaLor.App.Trap")) {
            osc = ObjectStreamClass.lookup(Trap.class);
        }
        if (osc.getName().equals("EllaLor.App.Vertex")) {
            osc = ObjectStreamClass.lookup(Vertex.class);
        }
        if (osc.getName().equals("EllaLor.App.Prop")) {
            osc = ObjectStreamClass.lookup(Prop.class);
        }
        // Arrays are stored under their binary names, "[L" followed by the element class name and
        // a semicolon, so each array type needs its own entry.
        if (osc.getName().equals("[LEllaLor.App.Item;")) {
            osc = ObjectStreamClass.lookup(Item[].class);
        }
        if (osc.getName().equals("[LEllaLor.App.PlayerSkill;")) {
            osc = ObjectStreamClass.lookup(PlayerSkill[].class);
        }
        if (osc.getName().equals("[LEllaLor.App.PlayerBuff;")) {
            osc = ObjectStreamClass.lookup(PlayerBuff[].class);
        }

        return osc;
    }
}
