import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.fail;

/**
 * Test helper, loaded inside the phone (see InPhone): presses the phone's keys on the running
 * game's canvas, waits for the game's own thread, and reads the game's state.
 */
final class Phone {
    /**
     * The negative codes are the navigation and soft keys this canvas reads; 35 is the '#'
     * character.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, POUND = 35;
    /** One tick of SuslikCanvas.run. */
    static final int TICK = 75;

    interface Check {
        boolean holds() throws Exception;
    }

    /** Presses and releases a key, as a player taps it, for each code in turn. */
    static void key(int... codes) {
        // Each key is held two ticks and then left up two ticks, so the game's tick sees both the
        // press and the release.
        for (int code : codes)
            hold(code, 2 * TICK);
    }

    static void hold(int code, int ms) {
        GMidlet.screen.keyPressed(code);
        sleep(ms);
        GMidlet.screen.keyReleased(code);
        sleep(2 * TICK);
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits up to 10 s for the check to hold. */
    static void until(String what, Check check) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!check.holds()) {
                // fail throws an AssertionError, which is not an Exception, so it passes the catch
                // below unwrapped.
                if (System.currentTimeMillis() > end)
                    fail("timed out waiting for " + what);
                sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int screen() {
        return (Integer) get(SuslikCanvas.class, "screenState");
    }

    static int step() {
        return (Integer) get(SuslikCanvas.class, "stepIndex");
    }

    static void untilScreen(final int state) {
        until("screen " + state, new Check() {
            public boolean holds() {
                // A step above 0 means the screen is past its first step.
                return screen() == state && step() > 0;
            }
        });
    }

    static void untilStep(final int step) {
        until("step " + step, new Check() {
            public boolean holds() {
                return step() == step;
            }
        });
    }

    static void untilGame(final int state) {
        until("game state " + state, new Check() {
            public boolean holds() {
                return screen() == 3 && GameScreen.state == state;
            }
        });
    }

    /** From the splash (answering "no sound"), a menu screen or play, on to the main menu. */
    static void mainMenu() {
        // In game state 2, SOFT_RIGHT is pressed before anything else.
        if (screen() == 3 && GameScreen.state == 2)
            key(SOFT_RIGHT);
        // From play, open messages are closed, then the menu on screen 23 quits through item 3 and
        // the confirmation on screen 24.
        if (screen() == 3) {
            untilGame(1);
            while (GameScreen.messageText != null)
                key(SELECT);
            key(SOFT_RIGHT);
            untilScreen(23);
            while (SuslikCanvas.menuCursor < 3)
                key(DOWN);
            key(SELECT);
            untilScreen(24);
            key(SELECT);
        }
        // On the splash, SOFT_RIGHT answers no sound.
        if (screen() == 0) {
            untilScreen(0);
            key(SOFT_RIGHT);
            untilStep(2);
            key(SELECT);
        }
        untilScreen(2);
    }

    /** Chooses main menu item i. */
    static void open(int item, int screen) {
        mainMenu();
        while (SuslikCanvas.menuCursor > item)
            key(UP);
        while (SuslikCanvas.menuCursor < item)
            key(DOWN);
        key(SELECT);
        untilScreen(screen);
    }

    /** New game, level choice, level: on to play with the intro boxes closed. */
    static void play(int level) {
        // Unlocks the level so that the level list lets the cursor reach it.
        SuslikCanvas.maxUnlockedLevel = Math.max(level, SuslikCanvas.maxUnlockedLevel);
        open(0, 6);
        while (SuslikCanvas.menuCursor < level)
            key(DOWN);
        key(SELECT);
        untilGame(1);
        until("intro", new Check() {
            public boolean holds() {
                return GameScreen.messageText != null;
            }
        });
        while (GameScreen.messageText != null)
            key(SELECT);
    }

    /** Attacks the enemy, brought in front of the hero each time, until it is dead. */
    static void kill(final Enemy enemy) {
        final Hero hero = GameScreen.hero;
        // At most 100 attacks; aiState 6 is a dead enemy.
        for (int i = 0; i < 100 && enemy.aiState != 6; i++) {
            held(new Runnable() {
                public void run() {
                    // Refilling energy keeps the hero alive through the fight.
                    Hero.energy = EnemyConstants.energyMax[0];
                    // 20 px ahead of the hero, on the side it faces.
                    enemy.posX = hero.posX + ((hero.flipped ? -20 : 20) << 16);
                    enemy.posY = hero.posY;
                }
            });
            key(SELECT);
        }
        until("a kill", new Check() {
            public boolean holds() {
                return enemy.aiState == 6;
            }
        });
    }

    /** Kills until the exit opens, then walks onto it: on to the result screen. */
    static void winLevel() {
        // Stops killing as soon as the exit opens.
        for (int i = 0; !TileMap.disabled && i < GameScreen.actors.length; i++)
            if (GameScreen.actors[i].aiState != 6)
                kill(GameScreen.actors[i]);
        until("the exit opens", new Check() {
            public boolean holds() {
                return TileMap.disabled;
            }
        });
        held(new Runnable() {
            public void run() {
                for (int c = 0; c < TileMap.columns; c++)
                    for (int r = 0; r < TileMap.rows; r++)
                        if (TileMap.tileAt(c, r, 2) == 4) {
                            // Puts the hero 8 px left of the exit cell, standing on its bottom
                            // row, so the walk right below reaches it.
                            GameScreen.hero.posX = TileMap.columnStart(c) - 8 << 16;
                            GameScreen.hero.posY = TileMap.rowStart(r + 1) - 1 << 16;
                        }
            }
        });
        hold(RIGHT, 500);
        untilGame(2);
    }

    /** Runs the change while the game's thread is held, so that no tick sees half of it. */
    static void held(Runnable change) {
        // Two ticks let a tick already under way finish before the change.
        GMidlet.screen.suspended = true;
        sleep(2 * TICK);
        try {
            change.run();
        } finally {
            GMidlet.screen.suspended = false;
        }
    }

    static String text(TextLabel label) {
        return label == null ? null : (String) get(label, "text");
    }

    static String[] texts(TextLabel[] labels) {
        String[] texts = new String[labels.length];
        for (int i = 0; i < labels.length; i++)
            texts[i] = text(labels[i]);
        return texts;
    }

    static Object get(Object owner, String name) {
        try {
            // Static fields are read with a null receiver.
            return field(owner, name).get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner instanceof Class ? null : owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a method of the game's that only its own class calls. */
    static Object call(Object owner, String name, Object... args) {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        // Walks up the superclasses so inherited private members are found too.
        for (; c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(owner instanceof Class ? null : owner, args);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
        throw new IllegalArgumentException(name);
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
