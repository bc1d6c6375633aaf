/*
 * Robolectric tests that drive AndroidActivity and its game view with key events, touches and
 * options menu items, then check the renderer's fields. Game calls run on the view's GL thread, so
 * every action is followed by waitForGame before any assertion. The tests assume a fresh game with
 * the hero at (1, 1) on the fixed map. Touches are given in the 320x480 virtual coordinates the
 * renderer draws in.
 */
package com.ellalor.app;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class GameTest
{
    /**
     * D-pad key codes, named by the direction they move the hero.
     */
    static final int UP = KeyEvent.KEYCODE_DPAD_UP, DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
    static final int LEFT = KeyEvent.KEYCODE_DPAD_LEFT, RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;

    ActivityController<AndroidActivity> controller;
    AndroidActivity activity;
    GameView view;
    GameRenderer renderer;

    @Before
    public void setUp() throws Exception {
        // Mounted storage lets onSave write the file instead of returning early.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Gives every media source a 200 ms length with no preparation delay, so the renderer's
        // music player can be created and played under the test runner.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));
        start();
    }

    void start() throws Exception {
        // Builds and sets up a new activity, then picks out its view and renderer; the toggles
        // test calls it again to check that settings survive.
        controller = Robolectric.buildActivity(AndroidActivity.class).setup();
        activity = controller.get();
        view = (GameView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        renderer = view.renderer;
        waitForGame();
    }

    void waitForGame() throws Exception {
        // Events queued on the GL thread run in order, so when this marker runs, every earlier
        // game call is done. Idling the main looper then runs anything posted to the UI thread,
        // such as finish.
        CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void keys(int... codes) throws Exception {
        for (int code : codes) {
            // All keys are sent before a single wait, which works because queued game events keep
            // their order.
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        }
        waitForGame();
    }

    void menu(int id) throws Exception {
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
        waitForGame();
    }

    String title(int id) {
        return shadowOf(activity).getOptionsMenu().findItem(id).getTitle().toString();
    }

    // Touches at a point of the 320x480 virtual screen
    void touch(int action, float x, float y) throws Exception {
        // Scales virtual coordinates to the view's screen size; on a 640-wide screen, x = 296 is
        // sent as 592.
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x * view.screenWidth / 320, y * view.screenHeight / 480, 0));
        waitForGame();
    }

    void tap(float x, float y) throws Exception {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    void assertHeroAt(int x, int y) {
        assertEquals(x + "," + y, renderer.playerData.coord.x + "," + renderer.playerData.coord.y);
    }

    String lastMessage() {
        // Empty string when there are no messages, so a quiet step compares equal to "".
        return renderer.globalData.messages.isEmpty() ? "" : renderer.globalData.messages.get(renderer.globalData.messages.size() - 1);
    }

    /**
     * The map holds one rat and one goblin; laying the view out at 640x960 must reach the
     * renderer's dimensions.
     */
    @Test
    public void startsInTheDungeonAndFitsTheScreen() {
        assertEquals(GameRenderer.SCREEN_DUNGEON, renderer.screen);
        assertHeroAt(1, 1);
        assertEquals(2, renderer.creatureData.creatures.size());
        view.layout(0, 0, 640, 960);
        assertEquals(640, renderer.width, 0);
        assertEquals(960, renderer.height, 0);
    }

    /**
     * Each key is one step from (1, 1), and facing follows the last key.
     */
    @Test
    public void dPadStepsTheHero() throws Exception {
        keys(RIGHT);
        assertHeroAt(2, 1);
        keys(LEFT, DOWN);
        assertHeroAt(1, 2);
        keys(UP);
        assertHeroAt(1, 1);
        assertEquals(Direction.UP, renderer.playerData.facing);
    }

    @Test
    public void rulesOfAStep() throws Exception {
        // Up from (1, 1) hits the wall and costs no turn.
        keys(UP);
        assertHeroAt(1, 1);
        // The sword at (2, 1) is picked up: attack is 1 + 0 + 2 = 3.
        keys(RIGHT);
        assertEquals("sword", renderer.playerData.items[0].name);
        assertEquals(3, renderer.playerData.attack());
        // The door at (3, 1) opens, but the hero stays.
        keys(RIGHT);
        assertHeroAt(2, 1);
        assertTrue(renderer.levelData.doors.get(0).open);
        // After the first step, the rat, 3 steps away at (6, 1), comes to (5, 1); after the second
        // it is adjacent and hits for 1.
        keys(RIGHT, RIGHT);
        assertEquals("The rat hits you", lastMessage());
        assertEquals(19, renderer.playerData.hitPoints);
        // Attack 3 kills the 3-hit-point rat and raises the fighting skill to 1.
        keys(RIGHT);
        assertEquals("You kill the rat", lastMessage());
        assertEquals(1, renderer.creatureData.creatures.size());
        assertEquals(1, renderer.playerData.skills[0].level);
        // Back to (1, 1), then down onto the trap: 19 - 3 damage - 1 poison tick = 15.
        keys(LEFT, LEFT, LEFT, DOWN);
        assertEquals("Poison", renderer.playerData.affliction.name);
        assertTrue(renderer.levelData.traps.get(0).found);
        assertEquals(15, renderer.playerData.hitPoints);
        // The barrel at (2, 2) blocks, so there is no turn and no poison tick.
        keys(RIGHT);
        assertHeroAt(1, 2);
        // The potion at (1, 3) adds a 2-attack buff, so attack is 1 + 1 + 2 + 2 = 6, and the
        // turn's poison tick leaves 14.
        keys(DOWN);
        assertEquals("Strength", renderer.playerData.buffs[0].name);
        assertEquals(6, renderer.playerData.attack());
        assertEquals(14, renderer.playerData.hitPoints);
    }

    /**
     * Right-handed, (296, 452) is inside button 3 (x 278 to 314), so the hero steps onto the
     * sword. After item 9 switches to left-handed, that spot has no button, and (136, 452) is
     * button 3 (x 118 to 154), which opens the door at (3, 1).
     */
    @Test
    public void padTapsFollowTheHand() throws Exception {
        touch(MotionEvent.ACTION_DOWN, 296, 452);
        assertEquals(3, renderer.heldButton);
        touch(MotionEvent.ACTION_UP, 296, 452);
        assertEquals(-1, renderer.heldButton);
        assertHeroAt(2, 1);
        menu(9);
        assertEquals("Right handed", title(9));
        tap(296, 452);
        assertHeroAt(2, 1);
        tap(136, 452);
        assertHeroAt(2, 1);
        assertTrue(renderer.levelData.doors.get(0).open);
    }

    /**
     * A drag of 40 then 25 pixels down is expected to make two 32-pixel steps, from (1, 1) over
     * the trap at (1, 2) to (1, 3).
     */
    @Test
    public void dragOfTwoTilesStepsTwice() throws Exception {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 100, 140);
        touch(MotionEvent.ACTION_MOVE, 100, 165);
        touch(MotionEvent.ACTION_UP, 100, 165);
        assertHeroAt(1, 3);
    }

    /**
     * The first back leaves the dungeon, where moves then do nothing; the second, on the main
     * menu, finishes the activity.
     */
    @Test
    public void backKeyGoesToTheMainMenuThenFinishes() throws Exception {
        // The focused game view hands keys other than the D-pad's on to the activity
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitForGame();
        assertEquals(GameRenderer.SCREEN_MAIN_MENU, renderer.screen);
        keys(RIGHT);
        assertHeroAt(1, 1);
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitForGame();
        assertTrue(activity.isFinishing());
    }

    /**
     * Menu key up pauses and blocks moves; a pad tap then only unpauses, so the hero stays. Item 3
     * pauses again, and pausing the activity is expected to pause the renderer.
     */
    @Test
    public void menuKeyPauseItemAndActivityPausePlay() throws Exception {
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        waitForGame();
        assertTrue(renderer.paused);
        keys(RIGHT);
        assertHeroAt(1, 1);
        tap(296, 452);
        assertFalse(renderer.paused);
        assertHeroAt(1, 1);
        menu(3);
        assertTrue(renderer.paused);
        tap(10, 10);
        controller.pause();
        assertTrue(renderer.paused);
    }

    /**
     * After one step, item 1 shows the main menu. (160, 320) is Continue (y 300 to 340) and keeps
     * the hero at (2, 1); (160, 260) is New game (y 240 to 280) and resets the hero to (1, 1) with
     * no items.
     */
    @Test
    public void mainMenuContinuesOrStartsANewGame() throws Exception {
        keys(RIGHT);
        menu(1);
        assertEquals(GameRenderer.SCREEN_MAIN_MENU, renderer.screen);
        tap(160, 320);
        assertEquals(GameRenderer.SCREEN_DUNGEON, renderer.screen);
        assertHeroAt(2, 1);
        menu(1);
        tap(160, 260);
        assertEquals(GameRenderer.SCREEN_DUNGEON, renderer.screen);
        assertHeroAt(1, 1);
        assertEquals(0, renderer.playerData.items.length);
    }

    /**
     * A wall bump is not a main message, so it is logged only after item 6 turns verbose on; the
     * item's title then offers the opposite state.
     */
    @Test
    public void verboseTellsEveryEvent() throws Exception {
        keys(UP);
        assertEquals("", lastMessage());
        menu(6);
        assertEquals("Verbose off", title(6));
        keys(UP);
        assertEquals("You bump into the wall", lastMessage());
    }

    /**
     * At 1 hit point, stepping down onto the trap kills the hero; Continue is then hidden, so a
     * tap on its place leaves the main menu up.
     */
    @Test
    public void deathShowsTheMainMenuWithoutContinue() throws Exception {
        view.queueEvent(() -> renderer.playerData.hitPoints = 1);
        keys(DOWN);
        assertEquals("You die", lastMessage());
        assertEquals(GameRenderer.SCREEN_MAIN_MENU, renderer.screen);
        tap(160, 320);
        assertEquals(GameRenderer.SCREEN_MAIN_MENU, renderer.screen);
    }

    /**
     * Items 4, 5, 6 and 9 flip music, sound, verbose and handedness. The test expects a
     * configuration file, a storage permission request, and the same flags and titles after a new
     * activity is built.
     */
    @Test
    public void togglesAreSavedAndFollowedAfterARestart() throws Exception {
        menu(4);
        menu(5);
        menu(6);
        menu(9);
        assertEquals("Music on", title(4));
        assertEquals("Sound on", title(5));
        assertFalse(renderer.musicOn || renderer.soundOn || !renderer.verboseOn || renderer.rightHanded);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "EllaLor/configuration").exists());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        start();
        assertFalse(renderer.musicOn || renderer.soundOn || !renderer.verboseOn || renderer.rightHanded);
        assertEquals("Music on", title(4));
        assertEquals("Sound on", title(5));
        assertEquals("Verbose off", title(6));
        assertEquals("Right handed", title(9));
    }

    /**
     * Same path the renderer writes its save to.
     */
    File saveFile() {
        return new File(Environment.getExternalStorageDirectory(), "EllaLor/save");
    }

    /**
     * Saves with the hero at (2, 1) holding the sword, then opens the door and steps through so
     * the rat advances to x = 5. Loading brings back the closed door, the hero's place and the rat
     * at x = 6.
     */
    @Test
    public void loadBringsBackTheSavedGame() throws Exception {
        keys(RIGHT);
        menu(2);
        assertEquals("Game saved", lastMessage());
        keys(RIGHT, RIGHT, DOWN);
        menu(8);
        assertEquals("Game loaded", lastMessage());
        assertHeroAt(2, 1);
        assertEquals("sword", renderer.playerData.items[0].name);
        assertFalse(renderer.levelData.doors.get(0).open);
        assertEquals(6, renderer.creatureData.creatures.get(0).x);
    }

    /**
     * With no save file, loading leaves the game as it is and only reports it.
     */
    @Test
    public void loadWithoutASaveGoesOn() throws Exception {
        keys(RIGHT);
        menu(8);
        assertEquals("There is no save", lastMessage());
        assertHeroAt(2, 1);
    }

    @Test
    public void saveAndQuitWritesAndFinishes() throws Exception {
        // Item 7 both writes the save file and finishes the activity.
        menu(7);
        assertTrue(saveFile().exists());
        assertTrue(activity.isFinishing());
    }

    /**
     * Saves a poisoned hero at (1, 2), then rewrites every class name and field type from the
     * com.ellalor.app package to EllaLor.App, and expects the renamed save to load.
     */
    @Test
    public void saveUnderTheOldPackageLoads() throws Exception {
        keys(DOWN);
        menu(2);
        // Class names and field types are strings, each after its two-byte length
        String save = new String(Files.readAllBytes(saveFile().toPath()), ISO_8859_1);
        // Matches the package with dots or slashes; group 1 keeps an "L" or "[L" type prefix and
        // group 2 keeps the separator, so the replacement uses the same one.
        Matcher m = Pattern.compile("(\\[*L)?com([./])ellalor\\2app\\2").matcher(save);
        StringBuilder old = new StringBuilder();
        int last = 0;
        while (m.find()) {
            // Reads the two-byte length in front of the match; "EllaLor.App." is 4 characters
            // shorter than "com.ellalor.app.", so the length drops by 4.
            int length = (save.charAt(m.start() - 2) << 8 | save.charAt(m.start() - 1)) - 4;
            // Copies everything up to the old length, then writes the new length with its high
            // byte first.
            old.append(save, last, m.start() - 2).append((char) (length >> 8)).append((char) (length & 0xff));
            old.append(m.group(1) == null ? "" : m.group(1)).append("EllaLor").append(m.group(2)).append("App").append(m.group(2));
            last = m.end();
        }
        old.append(save.substring(last));
        // Checks that the rewrite also reached array type names.
        assertTrue(old.indexOf("[LEllaLor.App.PlayerBuff;") > 0);
        Files.write(saveFile().toPath(), old.toString().getBytes(ISO_8859_1));

        // Stepping up to (1, 1) and right onto the sword changes the state, so the load can be
        // seen to restore it.
        keys(UP, RIGHT);
        menu(8);
        assertEquals("Game loaded", lastMessage());
        assertHeroAt(1, 2);
        assertEquals("Poison", renderer.playerData.affliction.name);
        assertEquals(Direction.DOWN, renderer.playerData.facing);
    }

    @Test
    public void musicFollowsTheMusicItem() throws Exception {
        // Music plays in the dungeon, and item 4 pauses and restarts it.
        assertTrue(renderer.music.isPlaying());
        menu(4);
        assertFalse(renderer.music.isPlaying());
        menu(4);
        assertTrue(renderer.music.isPlaying());
    }

    @Test
    public void soundFollowsTheSoundItem() throws Exception {
        // The rat is placed at (2, 1), so a right step attacks it and leaves 3 - 1 = 2 hit points;
        // the hit sound plays only once item 5 turns sound back on.
        view.queueEvent(() -> renderer.creatureData.creatures.get(0).x = 2);
        view.queueEvent(() -> renderer.creatureData.creatures.get(0).y = 1);
        menu(5);
        keys(RIGHT);
        assertEquals(2, renderer.creatureData.creatures.get(0).hitPoints);
        assertFalse(shadowOf(renderer.soundPool).wasResourcePlayed(R.raw.sound));
        menu(5);
        keys(RIGHT);
        assertTrue(shadowOf(renderer.soundPool).wasResourcePlayed(R.raw.sound));
    }
}
