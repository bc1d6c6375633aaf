/*
 * Runs the game on a GL surface. Each frame, drawScreen paints the current screen into a fixed
 * 320x480 bitmap, which is uploaded as the one texture and stretched over the viewport by a
 * two-triangle quad. Touch, key and menu handlers change screen, paused and the option flags, and
 * send steps to move. move resolves one action and then calls endTurn for poison, buffs, creatures
 * and death. The four data objects hold the whole game: startGame or onLoadLastSave must fill them
 * before drawing or moving, and onSave writes them in the order the load reads them.
 */
package com.ellalor.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer
{
    /**
     * Side of one map cell in virtual pixels, so cell (x, y) spans x*32 to x*32+32; it is also the
     * drag length that makes one step.
     */
    static final int TILE = 32;
    static final int SCREEN_DUNGEON = 0;
    static final int SCREEN_MAIN_MENU = 1;
    // Buttons 0 to 3 are the pad, in the order of Direction; 4 and 5 are on the main menu
    static final String[] BUTTON_WORDS = { "Up", "Down", "Left", "Right", "New game", "Continue" };

    Context context;
    float width, height;
    /**
     * These four objects are the whole game state: startGame creates them fresh and onLoadLastSave
     * replaces them from the save file.
     */
    GlobalData globalData;
    LevelData levelData;
    PlayerData playerData;
    CreatureData creatureData;
    /**
     * Either SCREEN_DUNGEON or SCREEN_MAIN_MENU; it decides which buttons isShown allows and
     * whether move does anything.
     */
    int screen = SCREEN_DUNGEON;
    /**
     * While paused, moves are ignored, the music is stopped and the next tap only unpauses.
     */
    boolean paused = false;
    boolean musicOn = true, soundOn = true, verboseOn = false, rightHanded = true;
    /**
     * Index into BUTTON_WORDS of the button under the finger, or -1; it is used only to highlight
     * that button.
     */
    int heldButton = -1;
    /**
     * Drag distance not yet turned into steps; any remainder below one tile carries over between
     * move events and is cleared on touch up.
     */
    float dragX = 0.0f, dragY = 0.0f;

    /**
     * The fixed virtual screen: every coordinate used in drawing and hit tests is in its 320x480
     * space.
     */
    Bitmap bitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint();
    /**
     * Corners in triangle-strip order; v is 1 at the bottom because bitmap row 0 becomes texture
     * row 0, which keeps the picture upright.
     */
    Vertex[] quad = { new Vertex(-1, -1, 0, 1), new Vertex(1, -1, 1, 1), new Vertex(-1, 1, 0, 0), new Vertex(1, 1, 1, 0) };
    FloatBuffer vertices, texCoords;
    MediaPlayer music;
    SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
    int soundId;

    public GameRenderer(Context context, float w, float h) {
        this.context = context;
        adjustDimensions(w, h);
        paint.setTextAlign(Paint.Align.CENTER);
        // MediaPlayer.create returns null when no player can be made, so music may stay null and
        // updateMusic checks for it.
        music = MediaPlayer.create(context, R.raw.music);
        if (music != null) {
            music.setLooping(true);
        }
        soundId = soundPool.load(context, R.raw.sound, 1);
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Splits the quad into separate position and texture arrays of two floats per corner, the
        // tightly packed layout that the stride-0 pointers in onDrawFrame expect.
        float[] xy = new float[8], uv = new float[8];
        for (int i = 0; i < 4; i++) {
            xy[2 * i] = quad[i].x;
            xy[2 * i + 1] = quad[i].y;
            uv[2 * i] = quad[i].u;
            uv[2 * i + 1] = quad[i].v;
        }
        vertices = floatBuffer(xy);
        texCoords = floatBuffer(uv);
        int[] textures = new int[1];
        // One texture is made and left bound; each frame overwrites its contents instead of making
        // a new one.
        gl.glGenTextures(1, textures, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
        // Linear filtering smooths the stretch from 320x480 to the real size, and clamping keeps
        // edge pixels from wrapping in from the far side.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    public void onSurfaceChanged(GL10 gl, int w, int h) {
        adjustDimensions(w, h);
    }

    public void onDrawFrame(GL10 gl) {
        gl.glViewport(0, 0, (int) width, (int) height);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        // The whole bitmap is uploaded again every frame, so anything drawScreen draws shows on
        // the next frame.
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, drawScreen(), 0);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }

    private FloatBuffer floatBuffer(float[] values) {
        // GL reads the data through a native pointer, so the buffer must be direct and in native
        // byte order, at four bytes per float; position(0) makes GL read from the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    // Paints the current screen on the 320x480 virtual screen
    Bitmap drawScreen() {
        // Later draws cover earlier ones: floor and walls, then doors, found traps, props, items,
        // creatures and last the hero. The insets shrink each later mark inside its tile so the
        // marks beneath stay visible around it.
        canvas.drawColor(Color.BLACK);
        paint.setTextSize(12);
        if (screen == SCREEN_DUNGEON) {
            for (int y = 0; y < LevelData.MAP.length; y++) {
                for (int x = 0; x < LevelData.MAP[y].length(); x++) {
                    fillTile(x, y, levelData.isWall(x, y) ? 0xFF808080 : 0xFF3A2A1A, 0);
                }
            }
            for (Door door : levelData.doors) {
                fillTile(door.x, door.y, door.open ? 0xFFD2B48C : 0xFF8B4513, 2);
            }
            for (Trap trap : levelData.traps) {
                if (trap.found) {
                    fillTile(trap.x, trap.y, 0xFFFF00FF, 8);
                }
            }
            for (Prop prop : levelData.props) {
                fillTile(prop.x, prop.y, 0xFFFF8C00, 6);
            }
            for (Item item : levelData.items) {
                // Items that give a buff (turns above zero) are pink; the others are cyan.
                fillTile(item.x, item.y, item.turns > 0 ? 0xFFFF69B4 : 0xFF00FFFF, 10);
            }
            for (Creature creature : creatureData.creatures) {
                fillTile(creature.x, creature.y, 0xFFFF0000, 4);
            }
            fillTile(playerData.coord.x, playerData.coord.y, 0xFF4169E1, 4);

            // Status line below the 12-row map, which ends at y = 384: hit points, then the
            // affliction and each active buff by name.
            String status = "HP " + playerData.hitPoints;
            if (playerData.affliction != null) {
                status += "  " + playerData.affliction.name;
            }
            for (PlayerBuff buff : playerData.buffs) {
                status += "  " + buff.name;
            }
            paint.setColor(Color.WHITE);
            canvas.drawText(status, 160, 400, paint);
        } else {
            paint.setColor(Color.WHITE);
            paint.setTextSize(32);
            canvas.drawText("Ella Lor", 160, 160, paint);
            paint.setTextSize(12);
        }
        // Only the newest message is shown, just above the pad.
        if (!globalData.messages.isEmpty()) {
            canvas.drawText(globalData.messages.get(globalData.messages.size() - 1), 160, 418, paint);
        }
        for (int i = 0; i < BUTTON_WORDS.length; i++) {
            if (isShown(i)) {
                RectF rect = buttonRect(i);
                paint.setColor(i == heldButton ? 0xFF2E8B57 : 0xFF505050);
                canvas.drawRect(rect, paint);
                paint.setColor(Color.WHITE);
                // Text is drawn on its baseline, so 4 pixels below the centre puts 12-pixel text
                // roughly in the middle of the button.
                canvas.drawText(BUTTON_WORDS[i], rect.centerX(), rect.centerY() + 4, paint);
            }
        }
        if (paused) {
            paint.setTextSize(32);
            canvas.drawText("Paused", 160, 200, paint);
        }
        return bitmap;
    }

    private void fillTile(int x, int y, int color, int inset) {
        // Example: tile (2, 1) with inset 4 fills from (68, 36) to (92, 60).
        paint.setColor(color);
        canvas.drawRect(x * TILE + inset, y * TILE + inset, (x + 1) * TILE - inset, (y + 1) * TILE - inset, paint);
    }

    private RectF buttonRect(int i) {
        // Pad buttons are 36 wide on a 38 step at y 428 to 476, on the right or left by
        // handedness: right-handed button 3 spans x 278 to 314, left-handed 118 to 154. Menu
        // buttons are 160 by 40 at y = i*60, so New game spans y 240 to 280 and Continue 300 to
        // 340.
        if (i < 4) {
            float left = (rightHanded ? 164 : 4) + i * 38;
            return new RectF(left, 428, left + 36, 476);
        }
        return new RectF(80, i * 60, 240, i * 60 + 40);
    }

    private boolean isShown(int i) {
        // The dungeon shows only the pad; the main menu shows New game, plus Continue while the
        // hero is not dead.
        return screen == SCREEN_DUNGEON ? i < 4 : i == 4 || (i == 5 && !globalData.dead);
    }

    private int buttonAt(float x, float y) {
        // Hidden buttons are skipped, so a touch on a spot used by the other screen finds nothing;
        // the first match wins.
        for (int i = 0; i < BUTTON_WORDS.length; i++) {
            if (isShown(i) && buttonRect(i).contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    public void adjustDimensions(float w, float h) {
        width = w;
        height = h;
    }

    public void startGame() {
        // CreatureData is made before LevelData because the level's constructor adds the map's
        // creatures to it.
        globalData = new GlobalData();
        playerData = new PlayerData();
        creatureData = new CreatureData();
        levelData = new LevelData(creatureData);
        screen = SCREEN_DUNGEON;
        paused = false;
        updateMusic();
    }

    // The music plays while the dungeon is being played
    private void updateMusic() {
        // start also resumes a paused player; pause is called only while the player is playing.
        if (music == null) {
            return;
        }
        if (musicOn && screen == SCREEN_DUNGEON && !paused) {
            music.start();
        } else if (music.isPlaying()) {
            music.pause();
        }
    }

    private void playSound() {
        if (soundOn) {
            soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
        }
    }

    private void message(String text, boolean main) {
        // Main messages are always kept, others only in verbose mode. The log holds at most five,
        // so a sixth message drops the oldest.
        if (main || verboseOn) {
            globalData.messages.add(text);
            if (globalData.messages.size() > 5) {
                globalData.messages.remove(0);
            }
        }
    }

    private void quit() {
        // The context must be the activity; finish is posted to its UI thread instead of being
        // called from the current thread.
        final Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.finish();
            }
        });
    }

    public void backButtonPressed() {
        // Back first leaves pause, then leaves the dungeon for the main menu, and quits only from
        // the main menu.
        if (paused) {
            paused = false;
        } else if (screen == SCREEN_DUNGEON) {
            screen = SCREEN_MAIN_MENU;
        } else {
            quit();
        }
        updateMusic();
    }

    public void menuButtonPressed() {
        onPause();
    }

    public void onPause() {
        paused = true;
        updateMusic();
    }

    public void onGotoMainMenu() {
        screen = SCREEN_MAIN_MENU;
        paused = false;
        updateMusic();
    }

    private File saveFile() {
        return new File(Environment.getExternalStorageDirectory(), "EllaLor" + File.separatorChar + "save");
    }

    public void onSave() throws IOException {
        // Without mounted external storage, nothing is written and no message is given.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return;
        }
        File f = saveFile();
        f.getParentFile().mkdirs();
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f));
        try {
            // The write order must match the read order in onLoadLastSave, which casts each object
            // in turn.
            out.writeObject(globalData);
            out.writeObject(levelData);
            out.writeObject(playerData);
            out.writeObject(creatureData);
        } finally {
            out.close();
        }
        message("Game saved", true);
    }

    public void onSaveAndQuit() throws IOException {
        onSave();
        quit();
    }

    public void onLoadLastSave() throws IOException, ClassNotFoundException {
        File f = saveFile();
        if (!f.exists()) {
            message("There is no save", true);
            return;
        }
        FileInputStream fis = new FileInputStream(f);
        try {
            ObjectInputStream in = new VariableInputStream(fis);
            globalData = (GlobalData) in.readObject();
            levelData = (LevelData) in.readObject();
            playerData = (PlayerData) in.readObject();
            creatureData = (CreatureData) in.readObject();
        } finally {
            fis.close();
        }
        // A load always lands in the dungeon, unpaused, whatever screen it was started from.
        screen = SCREEN_DUNGEON;
        paused = false;
        message("Game loaded", true);
        updateMusic();
    }

    public void onMusic() {
        musicOn = !musicOn;
        updateMusic();
    }

    public void onSound() {
        soundOn = !soundOn;
    }

    public void onVerbose() {
        verboseOn = !verboseOn;
    }

    public void onHanded() {
        rightHanded = !rightHanded;
    }

    public void onTouchTap(float x, float y) {
        // While paused, a tap only unpauses, wherever it lands.
        if (paused) {
            paused = false;
            updateMusic();
            return;
        }
        int button = buttonAt(x, y);
        // Buttons 0 to 3 follow Direction's declaration order, so button 3 is RIGHT.
        if (button >= 0 && button < 4) {
            move(Direction.values()[button]);
        } else if (button == 4) {
            startGame();
        } else if (button == 5) {
            // Continue keeps the current game state and only switches the screen back.
            screen = SCREEN_DUNGEON;
            updateMusic();
        }
    }

    public void onTouchDown(float x, float y) {
        heldButton = buttonAt(x, y);
    }

    public void onTouchUp(float x, float y) {
        heldButton = -1;
        dragX = 0.0f;
        dragY = 0.0f;
    }

    // One step for each tile's length dragged along one axis
    public void onTouchMove(float x, float y, float dx, float dy) {
        // Example: drags of 40 then 25 pixels down give dragY 65, which makes two DOWN steps and
        // leaves 1; all horizontal steps come before vertical ones.
        dragX += dx;
        dragY += dy;
        while (Math.abs(dragX) >= TILE) {
            move(dragX > 0 ? Direction.RIGHT : Direction.LEFT);
            dragX -= Math.signum(dragX) * TILE;
        }
        while (Math.abs(dragY) >= TILE) {
            move(dragY > 0 ? Direction.DOWN : Direction.UP);
            dragY -= Math.signum(dragY) * TILE;
        }
    }

    public void moveLeftSync() {
        move(Direction.LEFT);
    }

    public void moveRightSync() {
        move(Direction.RIGHT);
    }

    public void moveUpSync() {
        move(Direction.UP);
    }

    public void moveDownSync() {
        move(Direction.DOWN);
    }

    private void move(Direction direction) {
        // Moves happen only in the dungeon and only when unpaused; facing changes even when the
        // step is blocked.
        if (paused || screen != SCREEN_DUNGEON) {
            return;
        }
        PlayerData player = playerData;
        player.facing = direction;
        int x = player.coord.x + direction.dx;
        int y = player.coord.y + direction.dy;
        Door door = LevelData.at(levelData.doors, x, y);
        Prop prop = LevelData.at(levelData.props, x, y);
        Creature creature = LevelData.at(creatureData.creatures, x, y);
        // Checks run in order: a wall or prop blocks, a closed door opens while the hero stays, a
        // creature is attacked, and otherwise the hero steps. A bump returns before endTurn, so it
        // costs no turn.
        if (levelData.isWall(x, y) || prop != null) {
            message("You bump into the " + (prop != null ? prop.name : "wall"), false);
            return;
        } else if (door != null && !door.open) {
            door.open = true;
            message("You open the door", false);
        } else if (creature != null) {
            // Example: a rat with 3 hit points dies to an attack of 3; a kill raises the first
            // skill, so later attacks grow by one.
            creature.hitPoints -= player.attack();
            playSound();
            if (creature.hitPoints <= 0) {
                creatureData.creatures.remove(creature);
                player.skills[0].level++;
                message("You kill the " + creature.name, true);
            } else {
                message("You hit the " + creature.name + ", " + creature.hitPoints + " left", false);
            }
        } else {
            player.coord.x = x;
            player.coord.y = y;
            Item item = LevelData.at(levelData.items, x, y);
            if (item != null) {
                // An item that gives a buff is used at once and becomes a buff; any other item is
                // carried and adds its attack in PlayerData.attack.
                levelData.items.remove(item);
                playSound();
                if (item.turns > 0) {
                    player.buffs = Arrays.copyOf(player.buffs, player.buffs.length + 1);
                    player.buffs[player.buffs.length - 1] = new PlayerBuff("Strength", item.attack, item.turns);
                    message("You drink the " + item.name, true);
                } else {
                    player.items = Arrays.copyOf(player.items, player.items.length + 1);
                    player.items[player.items.length - 1] = item;
                    message("You pick up the " + item.name, true);
                }
            }
            Trap trap = LevelData.at(levelData.traps, x, y);
            // A trap fires only once: found then stays set, which also makes drawScreen show it.
            if (trap != null && !trap.found) {
                trap.found = true;
                playSound();
                player.hitPoints -= trap.damage;
                player.affliction = new PlayerAffliction("Poison", 5);
                message("A trap! You are poisoned", true);
            }
        }
        endTurn();
    }

    private void endTurn() {
        PlayerData player = playerData;
        if (player.affliction != null) {
            // Poison takes one hit point each turn, including the turn it was set, so a 5-turn
            // poison ticks five times.
            player.hitPoints--;
            message("The poison hurts you", true);
            if (--player.affliction.turns <= 0) {
                player.affliction = null;
            }
        }
        // Each buff loses a turn and is dropped when none remain, so a buff with 1 turn left is
        // gone after this turn.
        ArrayList<PlayerBuff> buffs = new ArrayList<PlayerBuff>();
        for (PlayerBuff buff : player.buffs) {
            if (--buff.turns > 0) {
                buffs.add(buff);
            }
        }
        player.buffs = buffs.toArray(new PlayerBuff[0]);

        for (Creature creature : creatureData.creatures) {
            int dx = player.coord.x - creature.x;
            int dy = player.coord.y - creature.y;
            // Distance is counted in steps along the axes; at 1 the creature attacks instead of
            // moving.
            if (Math.abs(dx) + Math.abs(dy) == 1) {
                player.hitPoints -= creature.attack;
                message("The " + creature.name + " hits you", true);
            } else if (Math.abs(dx) + Math.abs(dy) <= 3) {
                // Within 3 steps, the creature moves one tile along the longer axis, preferring x
                // on a tie. Example: creature at (5, 2), hero at (3, 1): dx = -2, dy = -1, so it
                // goes to (4, 2). From distance 2 or more, one step leaves at least 1, so it never
                // lands on the hero.
                int x = creature.x + (Math.abs(dx) >= Math.abs(dy) ? (int) Math.signum(dx) : 0);
                int y = creature.y + (Math.abs(dx) >= Math.abs(dy) ? 0 : (int) Math.signum(dy));
                Door door = LevelData.at(levelData.doors, x, y);
                // The target must be floor or an open door, with no prop and no other creature.
                // Creatures move in list order, so an earlier one can block a later one.
                if (!levelData.isWall(x, y) && (door == null || door.open) && LevelData.at(levelData.props, x, y) == null
                        && LevelData.at(creatureData.creatures, x, y) == null) {
                    creature.x = x;
                    creature.y = y;
                    message("The " + creature.name + " comes closer", false);
                }
            }
        }
        if (player.hitPoints <= 0) {
            // Death is stored in globalData, so it is saved and it hides Continue on the main
            // menu.
            globalData.dead = true;
            message("You die", true);
            screen = SCREEN_MAIN_MENU;
            updateMusic();
        }
    }
}
