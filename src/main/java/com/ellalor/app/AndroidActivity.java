/*
 * Hosts the game: onCreate builds a full-screen, portrait GameView sized to the display and
 * applies the stored settings. After that, menu choices, keys and pause events are forwarded to
 * that view. The options menu has four toggles (music, sound, verbose, handedness). Their labels
 * come from a GameConfiguration that is reloaded from an EllaLor folder in external storage each
 * time the menu is built or shown. Choosing a toggle flips its field, queues the matching GameView
 * call and writes the whole configuration back to the same file, so the file, the labels and the
 * renderer change together.
 */
package com.ellalor.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;

public class AndroidActivity extends Activity
{
    /**
     * Created in onCreate; every handler below dereferences it, so they all rely on onCreate
     * having run first.
     */
    private GameView gameView = null;
    /**
     * Starts as the object GameConfiguration.getConfiguration returns, then is replaced by
     * whatever loadGameConfiguration deserializes; the toggles mutate this field and
     * saveGameConfiguration writes it out.
     */
    private GameConfiguration gameConfiguration = GameConfiguration.getConfiguration();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Reloading before any item is added makes the first labels match the stored file rather
        // than only the in-memory object.
        loadGameConfiguration();

        // Each item gets its own group (0 to 8) and an id from the MENU_ITEM constants; the id is
        // what onPrepareOptionsMenu and onOptionsItemSelected look up.
        menu.add(0, MENU_ITEM_1, 0, R.string.menu_item_1);
        menu.add(1, MENU_ITEM_2, 0, R.string.menu_item_2);
        menu.add(2, MENU_ITEM_3, 0, R.string.menu_item_3);

        // For each toggle the _0 label is shown while the setting is true and the _1 label while
        // it is false; the two methods below keep the same pairing.
        if (gameConfiguration.musicOn) {
            menu.add(3, MENU_ITEM_4, 0, R.string.menu_item_4_0);
        } else {
            menu.add(3, MENU_ITEM_4, 0, R.string.menu_item_4_1);
        }

        if (gameConfiguration.soundOn) {
            menu.add(4, MENU_ITEM_5, 0, R.string.menu_item_5_0);
        } else {
            menu.add(4, MENU_ITEM_5, 0, R.string.menu_item_5_1);
        }

        if (gameConfiguration.verboseOn) {
            menu.add(5, MENU_ITEM_6, 0, R.string.menu_item_6_0);
        } else {
            menu.add(5, MENU_ITEM_6, 0, R.string.menu_item_6_1);
        }

        menu.add(6, MENU_ITEM_7, 0, R.string.menu_item_7);
        menu.add(7, MENU_ITEM_8, 0, R.string.menu_item_8);

        if (gameConfiguration.rightHanded) {
            menu.add(8, MENU_ITEM_9, 0, R.string.menu_item_9_0);
        } else {
            menu.add(8, MENU_ITEM_9, 0, R.string.menu_item_9_1);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // findItem depends on onCreateOptionsMenu having added these ids; titles are refreshed
        // here because the same menu object is reused between showings.
        MenuItem item4 = menu.findItem(MENU_ITEM_4);
        MenuItem item5 = menu.findItem(MENU_ITEM_5);
        MenuItem item6 = menu.findItem(MENU_ITEM_6);
        MenuItem item9 = menu.findItem(MENU_ITEM_9);

        // Reloaded every time the menu is about to appear, so the labels follow the file's current
        // contents.
        loadGameConfiguration();

        if (gameConfiguration.musicOn) {
            item4.setTitle(R.string.menu_item_4_0);
        } else {
            item4.setTitle(R.string.menu_item_4_1);
        }

        if (gameConfiguration.soundOn) {
            item5.setTitle(R.string.menu_item_5_0);
        } else {
            item5.setTitle(R.string.menu_item_5_1);
        }

        if (gameConfiguration.verboseOn) {
            item6.setTitle(R.string.menu_item_6_0);
        } else {
            item6.setTitle(R.string.menu_item_6_1);
        }

        if (gameConfiguration.rightHanded) {
            item9.setTitle(R.string.menu_item_9_0);
        } else {
            item9.setTitle(R.string.menu_item_9_1);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Handle item selection
        switch (item.getItemId()) {
            case MENU_ITEM_1:
                gameView.onGotoMainMenu();
                return true;
            case MENU_ITEM_2:
                gameView.onSave();
                return true;
            case MENU_ITEM_3:
                // Called directly on the UI thread, unlike the other choices, which GameView
                // queues onto the rendering thread.
                gameView.renderer.onPause();
                return true;
            case MENU_ITEM_4:
                // The title is switched to the label for the new state before the flag flips: with
                // music on the item shows _0, so turning it off shows _1. gameView.onMusic only
                // queues the toggle, while saveGameConfiguration then writes the new flag at once
                // on this thread; the other three toggles follow the same order.
                if (gameConfiguration.musicOn) {
                    item.setTitle(R.string.menu_item_4_1);
                } else {
                    item.setTitle(R.string.menu_item_4_0);
                }
                gameConfiguration.musicOn = !gameConfiguration.musicOn;
                gameView.onMusic();
                saveGameConfiguration();
                return true;
            case MENU_ITEM_5:
                if (gameConfiguration.soundOn) {
                    item.setTitle(R.string.menu_item_5_1);
                } else {
                    item.setTitle(R.string.menu_item_5_0);
                }
                gameConfiguration.soundOn = !gameConfiguration.soundOn;
                gameView.onSound();
                saveGameConfiguration();
                return true;
            case MENU_ITEM_6:
                if (gameConfiguration.verboseOn) {
                    item.setTitle(R.string.menu_item_6_1);
                } else {
                    item.setTitle(R.string.menu_item_6_0);
                }
                gameConfiguration.verboseOn = !gameConfiguration.verboseOn;
                gameView.onVerbose();
                saveGameConfiguration();
                return true;
            case MENU_ITEM_7:
                gameView.onSaveAndQuit();
                return true;
            case MENU_ITEM_8:
                gameView.onLoadLastSave();
                return true;
            case MENU_ITEM_9:
                if (gameConfiguration.rightHanded) {
                    item.setTitle(R.string.menu_item_9_1);
                } else {
                    item.setTitle(R.string.menu_item_9_0);
                }
                gameConfiguration.rightHanded = !gameConfiguration.rightHanded;
                gameView.onHanded();
                saveGameConfiguration();
                return true;
        }
        // Ids that are not in this menu report the selection as unhandled.
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key is passed to the game and is still handed to the default handling
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            gameView.onMenuPressed();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the view, and through it the renderer, together with the activity; onResume below
        // mirrors this.
        gameView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        gameView.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of back is taken over and consumed; held-key repeats (count above
        // zero) and every other key fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            gameView.backButtonPressed();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pixel size of the default display; GameView scales touches with it until onSizeChanged
        // reports the view's real size.
        Display display = getWindowManager().getDefaultDisplay();
        float w = display.getWidth();
        float h = display.getHeight();
        gameView = new GameView(this, w, h);
        setContentView(gameView);
        // Locked to portrait and full screen, matching the tall 320x480 coordinate space the view
        // maps touches into.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Runs after the view and its renderer exist, so the toggle calls it queues have a
        // renderer to reach.
        gameView.setInitialConfiguration();
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE with request code 110 only when it is not already granted.
     * requestPermissions just starts the request and returns, so the caller goes on to touch
     * storage without waiting for the user's answer. Any exception thrown by the lookup or the
     * calls is swallowed, and the method then simply returns.
     */
    private void checkStoragePermission() {
        // Permission methods are looked up by reflection so older platforms without them still run
        try {
            Method checkSelfPermissionMethod = getClass().getMethod("checkSelfPermission", String.class);
            int hasStoragePermission = (Integer) checkSelfPermissionMethod.invoke(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
                Method shouldShowRequestPermissionRationaleMethod =
                    getClass().getMethod("shouldShowRequestPermissionRationale", String.class);
                boolean shouldShowRequestPermissionRationale = (Boolean) shouldShowRequestPermissionRationaleMethod.invoke(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

                Method requestPermissionsMethod = getClass().getMethod("requestPermissions", String[].class, int.class);

                if (shouldShowRequestPermissionRationale) {
                    requestPermissionsMethod.invoke(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
                } else {
                    requestPermissionsMethod.invoke(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Appends fileDir to the external storage root: for example, a root of /storage/emulated/0
     * with EllaLor gives /storage/emulated/0/EllaLor. The directory is not created here.
     */
    private File getExternalPublicDirectory(final String fileDir) {
        // Request storage permission before accessing external storage
        checkStoragePermission();

        File externalDir = Environment.getExternalStorageDirectory();
        String deadlyDungeonDirStr = externalDir.getPath() + File.separatorChar + fileDir;
        return new File(deadlyDungeonDirStr);
    }

    /**
     * Replaces gameConfiguration with the object stored in EllaLor/configuration when storage is
     * readable and the file exists. A missing file, unavailable storage or any read or class error
     * leaves the current field untouched, because the assignment happens only after readObject
     * returns.
     */
    private void loadGameConfiguration() {
        String state = Environment.getExternalStorageState();

        boolean mExternalStorageAvailable = false;

        // A read-only mount is enough for loading; only the save path needs write access.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            // to know is we can neither read nor write
            mExternalStorageAvailable = false;
        }

        if (mExternalStorageAvailable) {
            FileInputStream fis = null;
            try {
                File deadlyDungeonDir = getExternalPublicDirectory("EllaLor");
                String deadlyDungeonDirStr = deadlyDungeonDir.getPath();
                String filename = deadlyDungeonDirStr + File.separatorChar + "configuration";
                File f = new File(filename);
                if (f.exists()) {
                    fis = new FileInputStream(f);
                    // VariableInputStream lets files written under the older class names still
                    // deserialize into the current classes.
                    ObjectInputStream in = new VariableInputStream(fis) ;
                    this.gameConfiguration = (GameConfiguration) in.readObject();
                    in.close();
                    fis.close();
                }
            } catch (IOException e) {
            } catch (ClassNotFoundException e) {
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Writes gameConfiguration to EllaLor/configuration, but only when storage is mounted
     * read-write; otherwise the change stays in memory until a later save succeeds. Opening a
     * FileOutputStream replaces any previous contents of the file.
     */
    private void saveGameConfiguration() {
        String state = Environment.getExternalStorageState();

        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            // to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        if (mExternalStorageAvailable && mExternalStorageWriteable) {
            FileOutputStream fos = null;
            ObjectOutputStream out = null;
            try {
                File deadlyDungeonDir = getExternalPublicDirectory("EllaLor");
                // Creates the EllaLor folder on the first save; without it, opening the file for
                // writing would fail.
                deadlyDungeonDir.mkdirs();

                String deadlyDungeonDirStr = deadlyDungeonDir.getPath();
                String filename = deadlyDungeonDirStr + File.separatorChar + "configuration";
                File f = new File(filename);

                fos = new FileOutputStream(f);
                out = new ObjectOutputStream(fos);
                out.writeObject(gameConfiguration);
                out.flush();
                out.close();
                fos.close();
            } catch (IOException i) {
                // Concatenating with an empty string turns a null message into the text "null"
                // before it is logged.
                Log.v("EllaLor", "" + i.getMessage());
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException i) {
                    Log.v("EllaLor", "" + i.getMessage());
                }
            }
        }
    }

    /* Menu item ids */
    private static final int MENU_ITEM_1 = 1;
    private static final int MENU_ITEM_2 = 2;
    private static final int MENU_ITEM_3 = 3;
    private static final int MENU_ITEM_4 = 4;
    private static final int MENU_ITEM_5 = 5;
    private static final int MENU_ITEM_6 = 6;
    private static final int MENU_ITEM_7 = 7;
    private static final int MENU_ITEM_8 = 8;
    private static final int MENU_ITEM_9 = 9;
}
