/*
 * A GLSurfaceView that owns the GameRenderer and turns input arriving on the UI thread into calls
 * on the rendering thread. Menu actions, back and menu keys, D-pad presses and touches are each
 * wrapped in a Runnable and passed to queueEvent. The renderer is therefore driven from its own
 * thread, in the order the events arrive, and any exception is logged. Touches are rescaled to
 * 320x480 coordinates using the size given at construction, which onSizeChanged later updates.
 * setInitialConfiguration reads the stored settings file and queues the toggle calls needed to
 * match it.
 */
package com.ellalor.app;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class GameView extends GLSurfaceView
{
    /**
     * Set in the constructor and used by every handler here; the activity also reaches it directly
     * to pause the game.
     */
    GameRenderer renderer = null;
    /**
     * Last scaled touch position, kept for computing the delta of the next ACTION_MOVE.
     */
    float oldX = 0.0f, oldY = 0.0f;
    /**
     * True from ACTION_DOWN until ACTION_UP; while it is set, each touch event also sends
     * onTouchDown.
     */
    boolean isDown = false;
    /**
     * Divisors for touch scaling; they start as the display size and are replaced by the view size
     * in onSizeChanged.
     */
    float screenWidth = 0.0f;
    float screenHeight = 0.0f;

    /**
     * The renderer has to exist before setRenderer, which starts the rendering thread; startGame
     * is then called directly on the caller's thread, not queued.
     */
    public GameView(Context context, final float w, final float h) {
        super(context);
        screenWidth = w;
        screenHeight = h;
        setKeepScreenOn(true);
        renderer = new GameRenderer(context, w, h);
        this.setRenderer(renderer);
        setFocusable(true);
        renderer.startGame();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (renderer != null) {
            screenWidth = w;
            screenHeight = h;
            renderer.adjustDimensions(screenWidth, screenHeight);
        }
    }

    public void backButtonPressed() {
        // queueEvent runs the call later on the rendering thread; the try/catch keeps a failure
        // inside the renderer from escaping onto that thread. Every wrapper below follows the same
        // pattern.
        queueEvent(new Runnable() {
            public void run() {
                try {
                    renderer.backButtonPressed();
                } catch (Exception e) {
                    Log.e("backButtonPressed", "" + e.getMessage());
                }
            }
        });
    }

    public void onMenuPressed() {
        queueEvent(new Runnable() {
            public void run() {
                try {
                    renderer.menuButtonPressed();
                } catch (Exception e) {
                    Log.e("menuButtonPressed", "" + e.getMessage());
                }
            }
        });
    }

    public void onGotoMainMenu() {
        queueEvent(new Runnable() {
            public void run() {
                try {
                    renderer.onGotoMainMenu();
                } catch (Exception e) {
                    Log.e("onGotoMainMenu", "" + e.getMessage());
                }
            }
        });
    }

    public void onSaveAndQuit() {
        queueEvent(new Runnable() {
            public void run() {
                try {
                    renderer.onSaveAndQuit();
                } catch (Exception e) {
                    Log.e("onSaveAndQuit", "" + e.getMessage());
                }
            }
        });
    }

    public void onSave() {
        queueEvent(new Runnable() {
            public void run() {
                try {
                    renderer.onSave();
                } catch (Exception e) {
                    Log.e("onSave", "" + e.getMessage());
                }
            }
        });
    }

    public void onLoadLastSave() {
        queueEvent(new Runnable() {
            public void run() {
                try {
                    renderer.onLoadLastSave();
                } catch (Exception e) {
                    Log.e("onLoadLastSave", "" + e.getMessage());
                }
            }
        });
    }

    public void onMusic() {
        queueEvent(new Runnable() {
            public void run() {
                try {
                    renderer.onMusic();
                } catch (Exception e) {
                    Log.e("onMusic", "" + e.getMessage());
                }
            }
        });
    }

    public void onSound() {
        queueEvent(new Runnable() {
            public void run() {
                try {
                    renderer.onSound();
                } catch (Exception e) {
                    Log.e("onSound", "" + e.getMessage());
                }
            }
        });
    }

    public void onVerbose() {
        queueEvent(new Runnable() {
            public void run() {
                try {
                    renderer.onVerbose();
                } catch (Exception e) {
                    Log.e("onVerbose", "" + e.getMessage());
                }
            }
        });
    }

    public void onHanded() {
        queueEvent(new Runnable() {
            public void run() {
                try {
                    renderer.onHanded();
                } catch (Exception e) {
                    Log.e("onHanded", "" + e.getMessage());
                }
            }
        });
    }

    /**
     * Same path rule as the activity's version, but without asking for storage permission.
     */
    private File getExternalPublicDirectory(final String fileDir) {
        File externalDir = Environment.getExternalStorageDirectory();
        String deadlyDungeonDirStr = externalDir.getPath() + File.separatorChar + fileDir;
        return new File(deadlyDungeonDirStr);
    }

    /**
     * Reads the stored configuration and queues one toggle for each setting that differs from the
     * values this method treats as the starting state. Music off, sound off, verbose on or
     * left-handed each trigger their toggle; for example, a file whose only change is soundOn
     * false queues just onSound. Nothing is queued when storage is unavailable, the file is
     * missing or readObject fails.
     */
    public void setInitialConfiguration() {
        String state = Environment.getExternalStorageState();

        boolean mExternalStorageAvailable = false;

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
                    ObjectInputStream in = new VariableInputStream(fis) ;
                    GameConfiguration gameConfig = (GameConfiguration) in.readObject();

                    if (!gameConfig.musicOn) {
                        onMusic();
                    }

                    if (!gameConfig.soundOn) {
                        onSound();
                    }

                    if (gameConfig.verboseOn) {
                        onVerbose();
                    }

                    if (!gameConfig.rightHanded) {
                        onHanded();
                    }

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

    @Override
    public void onPause() {
        // The renderer is told first, directly on the UI thread, before super.onPause pauses the
        // rendering thread.
        renderer.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Map touch coordinates to a 320x480 virtual screen
        final float x = 320.0f * (e.getX() / screenWidth);
        // For example, on a 720x1280 view a touch at (360, 640) becomes (160, 240).
        final float y = 480.0f * (e.getY() / screenHeight);
        if (e.getAction() == MotionEvent.ACTION_MOVE) {
            // Measured from the previous event's position, so the first move after a press starts
            // from the press point.
            final float dx = x - oldX;
            final float dy = y - oldY;
            queueEvent(new Runnable() {
                public void run() {
                    try {
                        renderer.onTouchMove(x, y, dx, dy);
                    } catch (Exception e) {
                        Log.e("Keys", "onTouchMove " + e.getMessage());
                    }
                }
            });
        } else if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // tap!
            queueEvent(new Runnable() {
                public void run() {
                    try {
                        renderer.onTouchTap(x, y);
                    } catch (Exception ex) {
                        Log.e("Keys", "onTouchTap " + ex.getMessage());
                    }
                }
            });
            // Set after the tap is queued, so the onTouchDown below is sent for this same down
            // event as well.
            isDown = true;
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            queueEvent(new Runnable() {
                public void run() {
                    try {
                        renderer.onTouchUp(x, y);
                    } catch (Exception ex) {
                        Log.e("Keys", "onTouchUp " + ex.getMessage());
                    }
                }
            });
            isDown = false;
        }
        // Sent for down and move events, and for any other action that arrives before an up; x and
        // y are final copies, so the queued call sees this event's values.
        if (isDown) {
            queueEvent(new Runnable() {
                public void run() {
                    try {
                        renderer.onTouchDown(x, y);
                    } catch (Exception e) {
                        Log.e("Keys", "onTouchDown " + e.getMessage());
                    }
                }
            });
        }
        // Recorded for every action, up included, so the delta of the next move starts from here.
        oldX = x; oldY = y;
        return true;
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent e) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            queueEvent(new Runnable() {
                public void run() {
                    try {
                        renderer.moveLeftSync();
                    } catch (Exception e) {
                        Log.e("Keys", "" + e.getMessage());
                    }
                }
            });
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            queueEvent(new Runnable() {
                public void run() {
                    try {
                        renderer.moveRightSync();
                    } catch (Exception e) {
                        Log.e("Keys", "" + e.getMessage());
                    }
                }
            });
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            queueEvent(new Runnable() {
                public void run() {
                    try {
                        renderer.moveUpSync();
                    } catch (Exception e) {
                        Log.e("Keys", "" + e.getMessage());
                    }
                }
            });
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            queueEvent(new Runnable() {
                public void run() {
                    try {
                        renderer.moveDownSync();
                    } catch (Exception e) {
                        Log.e("Keys", "" + e.getMessage());
                    }
                }
            });
        } else {
            return super.onKeyDown(keyCode, e);
        }

        return true;
    }
}
