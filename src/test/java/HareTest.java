/*
 * Plays the game on a headless MicroEmulator phone and checks its state through reflection. Each
 * test boots the phone, and attach takes the running MIDlet and its GameScreen, whose private
 * fields get, set and intOf read and write. Keys go straight to keyPressed. Effects that need the
 * game thread are awaited by polling with waitUntil. Some tests replace the media players or the
 * device with proxies that record calls. restart relaunches the MIDlet on the same record store,
 * so tests can check what was saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Each test starts the game on a new MicroEmulator phone with an empty record store, as the phone
 * starts it, and plays it through its key handlers with the phone's key codes.
 */
public class HareTest {
    /**
     * The soft keys are the phone's negative key codes. 53 and 35 are the MIDP codes for the 5 and
     * pound keys.
     */
    private static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY_5 = 53, KEY_POUND = 35;

    /**
     * Both fields are replaced by attach after every start and restart, so they always refer to
     * the running MIDlet.
     */
    private hare midlet;
    private GameScreen screen;

    @Before
    public void startPhone() throws Exception {
        // The casts in attach need the MIDlet started here to be an instance of the test's own
        // hare class.
        Headless.main(new String[] {"--appclassloader", "system", "hare"});
        attach();
    }

    @After
    public void leaveGame() {
        // pauseApp takes the game out of play and stops its game thread, so no thread keeps
        // running into the next test.
        midlet.pauseApp();
    }

    /** Starts the MIDlet again on the same phone, with the same record store. */
    private void restart() throws Exception {
        Object phone = MIDletBridge.getMicroEmulator();
        // The emulator is reached by reflection on its runtime class. attach must follow, because
        // the relaunch makes a new MIDlet and a new GameScreen.
        phone.getClass().getMethod("initMIDlet", boolean.class).invoke(phone, true);
        attach();
    }

    private void attach() throws Exception {
        midlet = (hare) MIDletBridge.getCurrentMIDlet();
        screen = (GameScreen) get(midlet, "game");
    }

    /**
     * getDeclaredField finds only fields declared on the object's exact class, not inherited ones.
     * setAccessible opens private fields to the test.
     */
    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    private int intOf(String name) throws Exception {
        return intOf(screen, name);
    }

    /**
     * Unboxes the field, so it throws ClassCastException if the field does not hold an int.
     */
    private static int intOf(Object o, String name) throws Exception {
        return ((Integer) get(o, name)).intValue();
    }

    /**
     * Checks the condition every 10 ms and fails the test once 10 seconds pass. A condition that
     * is already true returns at once.
     */
    private static void waitUntil(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * keyPressed runs on the test thread, so menu and screen changes can be asserted as soon as it
     * returns.
     */
    private void press(int keyCode) {
        screen.keyPressed(keyCode);
    }

    private void action(int gameAction) {
        // Asks the canvas which key code the phone maps to the action, so tests do not depend on
        // the device key layout.
        press(screen.getKeyCode(gameAction));
    }

    /** From the splash, opens menu item index (0 new game .. 5 about). */
    private void openMenuItem(int index) {
        // Relies on the highlight being at item 0 when the splash gives way to the menu.
        press(KEY_5);
        for (int i = 0; i < index; i++) action(Canvas.DOWN);
        action(Canvas.FIRE);
    }

    private boolean gameThreadRunning() throws Exception {
        return get(screen, "gameThread") != null;
    }

    /** Starts a game and pauses it, so that the test can lay out what falls. */
    private void startPausedGame() throws Exception {
        openMenuItem(0);
        // The left soft key toggles pause. The sleep gives the game thread time to reach the pause
        // before the test moves sprites.
        press(LEFT_SOFT);
        Thread.sleep(150);
    }

    /** Moves every obstacle far above the screen. */
    private void clearSky() {
        // Covers obstacle indices 0 to 24. At -3000 they are far from the hare and cannot collide
        // with it for a long time.
        for (int i = 0; i < 25; i++) screen.obstacles[i].sprite.setPosition(0, -3000);
    }

    /** Puts obstacle 0, of the given type, on the hare and the others far above the screen. */
    private void dropOnHare(int type, Image image) {
        clearSky();
        FallingSprite f = screen.obstacles[0];
        // Type 22 is the trap, as hitTrap uses it. It gets the extra 18 and 17 arguments. Every
        // other type uses the one-argument form.
        if (type == 22) f.setImage(image, 18, 17);
        else f.setImage(image);
        f.type = type;
        f.active = true;
        // A 15 px offset from the hare's corner puts the obstacle over the hare, so the next frame
        // counts a hit.
        f.sprite.setPosition(screen.hareSprite.getX() + 15, screen.hareSprite.getY() + 15);
    }

    /** From a paused game, drops a trap on the hare with no invulnerability left and plays on. */
    private void hitTrap() {
        // Zeroing the timer makes the trap count even just after an earlier hit, which the
        // two-trap test needs.
        screen.invulnerableTimer = 0;
        dropOnHare(22, screen.trapImage);
        press(LEFT_SOFT);
    }

    /** Plays a game with this score until a trap takes its last life. */
    private void endGameWith(int score) throws Exception {
        startPausedGame();
        set(screen, "score", Integer.valueOf(score));
        set(screen, "lives", Integer.valueOf(1));
        hitTrap();
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        // Reads one ARGB pixel into the one-element array.
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    private Image drawScreen() {
        // Paints into an off-screen image, so pixels can be checked without the phone's display.
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        screen.paint(image.getGraphics());
        return image;
    }

    /**
     * Names of the GameScreen player fields that recordPlayers replaces.
     */
    private static final String[] PLAYERS = {"gameMusic", "menuMusic", "missSound", "bonusSound", "gameOverSound"};

    /**
     * Puts players that record their calls in place of the game's, since the phone's MIDI players
     * neither keep a volume level nor report STOPPED. Like a phone's, they report it to the game.
     */
    private List<String> recordPlayers() throws Exception {
        final List<String> calls = new ArrayList<String>();
        for (final String name : PLAYERS) {
            // The array lets the handler refer to its own proxy, which exists only after
            // newProxyInstance returns.
            final Object[] player = new Object[1];
            player[0] = Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, (p, method, args) -> {
                if (method.getName().equals("getControl")) {
                    // Each volume call is logged as name, method and first argument, and that
                    // argument is returned. For example, lowering the level from 80 logs
                    // "menuMusic.setLevel 79".
                    return Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {VolumeControl.class}, (c, set, level) -> {
                        calls.add(name + "." + set.getName() + " " + level[0]);
                        return level[0];
                    });
                }
                calls.add(name + "." + method.getName());
                // Reporting STOPPED from stop lets the game see a stop just as it would from a
                // phone's player.
                if (method.getName().equals("stop")) screen.playerUpdate((Player) player[0], PlayerListener.STOPPED, null);
                return null;
            });
            set(screen, name, player[0]);
        }
        return calls;
    }

    @Test
    public void startShowsTheSplashAndPlaysTheMenuMusic() throws Exception {
        // The display switches asynchronously after start, so the test waits for it. Screen 0 is
        // the splash.
        waitUntil("the game screen is shown", () -> Display.getDisplay(midlet).getCurrent() == screen);
        assertEquals(0, intOf("screen"));
        Image shown = drawScreen();
        // Each image is located by matching its top-left pixel with the pixel at the place it
        // should be drawn.
        assertEquals(pixel(Image.createImage("/f.png"), 0, 0), pixel(shown, 10, 10));
        assertEquals(pixel(Image.createImage("/h.png"), 0, 0), pixel(shown, screen.getWidth() / 2, 60));
        assertEquals(pixel(Image.createImage("/m.png"), 0, 0), pixel(shown, screen.getWidth() / 2, screen.getHeight() - 30));
        assertEquals(Player.STARTED, ((Player) get(screen, "menuMusic")).getState());

        // A phone that fails to make a player still gets the screen with its images.
        Field players = MIDletBridge.class.getDeclaredField("players");
        players.setAccessible(true);
        Object made = players.get(null);
        // With the bridge's players field nulled, creating players fails. The new screen then has
        // no gameMusic but still loads its images. finally restores the field for the tests after
        // this one.
        players.set(null, null);
        try {
            GameScreen silent = new GameScreen(midlet);
            assertNull(get(silent, "gameMusic"));
            assertNotNull(silent.trapImage);
        } finally {
            players.set(null, made);
        }
    }

    @Test
    public void menuLeavesTheSplashKeepsTheHighlightInRangeAndOpensAnItem() throws Exception {
        press(KEY_5);
        assertEquals(1, intOf("screen"));
        // UP at item 0 stays at 0, and eight DOWNs stop at the last item, 5. FIRE there opens
        // screen 6.
        action(Canvas.UP);
        assertEquals(0, intOf("menuIndex"));
        for (int i = 0; i < 8; i++) action(Canvas.DOWN);
        assertEquals(5, intOf("menuIndex"));
        action(Canvas.FIRE);
        assertEquals(6, intOf("screen"));
    }

    @Test
    public void newGameResetsTurnsPushesAndScrollsBack() throws Exception {
        openMenuItem(0);
        // Screen 2 is the game. It starts with 0 score, 3 lives, energy above 250 and 5 obstacles.
        assertEquals(2, intOf("screen"));
        assertTrue(gameThreadRunning());
        assertEquals(0, intOf("score"));
        assertEquals(3, intOf("lives"));
        assertTrue(intOf("energy") > 250);
        assertEquals(5, intOf("obstacleCount"));

        int centre = screen.hareSprite.getX();
        int fallingY = screen.obstacles[0].sprite.getY();
        // The first LEFT only sets animState to -1. The second pushes the hare more than 10 px
        // left. The world then scrolls until the hare is back, while obstacle 0 keeps moving.
        action(Canvas.LEFT);
        assertEquals(-1, intOf("animState"));
        action(Canvas.LEFT);
        waitUntil("the push moves the hare", () -> screen.hareSprite.getX() < centre - 10);
        waitUntil("the world scrolls the hare back", () -> screen.hareSprite.getX() >= centre - 10);
        assertTrue(screen.obstacles[0].sprite.getY() != fallingY);

        Image shown = drawScreen();
        // Checks the exact ARGB colour the game paints at this point near the bottom left.
        assertEquals(0xffffd304, pixel(shown, 3, screen.getHeight() - 21));
    }

    @Test
    public void foodAddsToScoreAndEnergy() throws Exception {
        startPausedGame();
        set(screen, "energy", Integer.valueOf(100));
        // Type 28 is the carrot. Eating it takes the score from 0 to 10 and energy from 100 to at
        // least 108.
        dropOnHare(28, screen.carrotImage);
        press(LEFT_SOFT);
        waitUntil("the carrot is eaten", () -> intOf("score") == 10);
        assertTrue(intOf("energy") >= 108);

        press(LEFT_SOFT);
        Thread.sleep(150);
        set(screen, "energy", Integer.valueOf(250));
        // Type 29 is the cabbage. It adds 30, taking the score from 10 to 40, and energy starting
        // at 250 ends no higher than 256.
        dropOnHare(29, screen.cabbageImage);
        press(LEFT_SOFT);
        waitUntil("the cabbage is eaten", () -> intOf("score") == 40);
        assertTrue(intOf("energy") <= 256);
    }

    @Test
    public void aTrapCostsALifeAndVibratesOnlyWhenThatOptionIsOn() throws Exception {
        final Device phone = DeviceFactory.getDevice();
        final int[] vibrations = {0};
        // The proxy counts vibrate calls and passes every call on to the real device. finally puts
        // the real device back.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) vibrations[0]++;
                    return method.invoke(phone, args);
                }));
        try {
            startPausedGame();
            hitTrap();
            waitUntil("the trap hits", () -> intOf("lives") == 2);
            // The first trap, with default options, costs a life (3 to 2) and vibrates once.
            assertEquals(1, vibrations[0]);
            waitUntil("the hare is safe after the hit", () -> screen.invulnerableTimer > 0);

            // Clears the lowest flag bit. The second trap then still costs a life, but the
            // vibration count stays at 1.
            screen.optionFlags &= ~1;
            press(LEFT_SOFT);
            Thread.sleep(150);
            hitTrap();
            waitUntil("the second trap hits", () -> intOf("lives") == 1);
            assertEquals(1, vibrations[0]);
        } finally {
            DeviceFactory.setDevice(phone);
        }
    }

    @Test
    public void emptyEnergyCostsALifeAndObstaclesAreAddedEvery25Seconds() throws Exception {
        startPausedGame();
        // An empty sky keeps any obstacle from costing the life, so the lost life comes from the
        // energy alone.
        clearSky();
        set(screen, "energy", Integer.valueOf(1));
        set(screen, "lastSpawnTime", Long.valueOf(System.currentTimeMillis() - 26000));
        press(LEFT_SOFT);
        waitUntil("the energy runs out", () -> intOf("lives") == 2);
        // Losing a life to empty energy refills it above 250.
        assertTrue(intOf("energy") > 250);
        waitUntil("one more obstacle falls", () -> intOf("obstacleCount") == 6);
    }

    @Test
    public void softKeysPauseAndResumeTheSameGame() throws Exception {
        openMenuItem(0);
        press(LEFT_SOFT);
        assertTrue(screen.paused);
        Thread.sleep(150);
        int energy = intOf("energy");
        Thread.sleep(300);
        // Energy does not change over 300 ms of pause, so the game thread is idle.
        assertEquals(energy, intOf("energy"));
        press(LEFT_SOFT);
        assertFalse(screen.paused);

        set(screen, "score", Integer.valueOf(40));
        // The right soft key in a game goes to the menu, screen 1, with canResume set. The same
        // key in the menu resumes the game with its score of 40 kept.
        press(RIGHT_SOFT);
        assertEquals(1, intOf("screen"));
        assertTrue(screen.canResume);
        waitUntil("the game thread stops", () -> !gameThreadRunning());
        press(RIGHT_SOFT);
        assertEquals(2, intOf("screen"));
        assertTrue(gameThreadRunning());
        assertEquals(40, intOf("score"));

        // pauseApp leaves the game the same way: menu shown, paused and canResume set.
        midlet.pauseApp();
        assertEquals(1, intOf("screen"));
        assertTrue(screen.paused);
        assertTrue(screen.canResume);

        // A new game from the menu does not begin in the pause it left.
        waitUntil("the game thread stops", () -> !gameThreadRunning());
        // FIRE on the highlighted first menu item starts a new game, which must run rather than
        // keep the earlier pause.
        action(Canvas.FIRE);
        assertEquals(2, intOf("screen"));
        assertFalse(screen.paused);
    }

    @Test
    public void gameOverInsertsABeatingScoreAndStoresTheName() throws Exception {
        endGameWith(1550);
        waitUntil("the name box is shown", () -> Display.getDisplay(midlet).getCurrent() == midlet.nameBox);
        int[] scores = (int[]) get(screen, "scores");
        Vector names = (Vector) get(screen, "names");
        // 1550 beats the 1500 at index 5, so it is inserted there. Every later entry moves down
        // one, which puts the former 1200 at index 9.
        assertEquals(1550, scores[5]);
        assertEquals(1500, scores[6]);
        assertEquals(1200, scores[9]);
        assertEquals("Dima ", names.elementAt(6));
        assertEquals("Guest", midlet.nameBox.getString());

        // OK pads the typed name to five characters and returns to the Hall of Fame, screen 5.
        midlet.nameBox.setString("Al");
        midlet.commandAction((Command) get(midlet, "okCommand"), midlet.nameBox);
        assertEquals("Al   ", names.elementAt(5));
        waitUntil("the Hall of Fame is back", () -> intOf("screen") == 5 && Display.getDisplay(midlet).getCurrent() == screen);
    }

    @Test
    public void aScoreThatOnlyTiesTheLastEntryReturnsToTheMenu() throws Exception {
        // 1100 equals the last entry, so the score must be strictly greater to enter. The table
        // stays as it was and the menu comes back without the name box.
        endGameWith(1100);
        waitUntil("the game ends", () -> !gameThreadRunning());
        assertEquals(1, intOf("screen"));
        assertEquals(1100, ((int[]) get(screen, "scores"))[9]);
        assertNotSame(midlet.nameBox, Display.getDisplay(midlet).getCurrent());
    }

    @Test
    public void namesArePaddedOrCutToFiveCharacters() throws Exception {
        Vector names = (Vector) get(screen, "names");
        // setName writes entry 0. "Alexander" is cut to five characters, and an empty name becomes
        // five spaces.
        screen.setName("Alexander");
        assertEquals("Alexa", names.elementAt(0));
        screen.setName("");
        assertEquals("     ", names.elementAt(0));
    }

    @Test
    public void hallOfFameShowsTenEntriesAndAnyKeyReturns() throws Exception {
        openMenuItem(1);
        assertEquals(5, intOf("screen"));
        assertEquals(10, ((Vector) get(screen, "names")).size());
        // Only checks that painting ten entries does not throw. Any key then returns to the menu.
        drawScreen();
        press(KEY_5);
        assertEquals(1, intOf("screen"));
    }

    @Test
    public void optionsToggleFlagsAndSetTheSoundOnEveryPlayer() throws Exception {
        openMenuItem(2);
        // Screen 8 is the options. The recording players go in after it opens, so only option
        // changes are logged.
        assertEquals(8, intOf("screen"));
        List<String> calls = recordPlayers();
        action(Canvas.DOWN);
        // FIRE on the second row takes the flags from 3 to 2. LEFT on the third row lowers the
        // level from 80 to 79 on all five players.
        action(Canvas.FIRE);
        assertEquals(2, screen.optionFlags);
        action(Canvas.DOWN);
        action(Canvas.LEFT);
        assertEquals(79, screen.soundLevel);
        for (String player : PLAYERS) assertTrue(calls.contains(player + ".setLevel 79"));
        // Thirty RIGHTs stop at the maximum of 100.
        for (int i = 0; i < 30; i++) action(Canvas.RIGHT);
        assertEquals(100, screen.soundLevel);
        action(Canvas.DOWN);
        // FIRE on the fourth row clears the remaining bit, taking the flags from 2 to 0. Five UPs
        // reach the top row, whose FIRE returns to the menu.
        action(Canvas.FIRE);
        assertEquals(0, screen.optionFlags);
        for (int i = 0; i < 5; i++) action(Canvas.UP);
        action(Canvas.FIRE);
        assertEquals(1, intOf("screen"));
    }

    @Test
    public void soundLevelZeroStopsTheMenuMusicAndOneStartsIt() throws Exception {
        openMenuItem(2);
        action(Canvas.DOWN);
        action(Canvas.DOWN);
        List<String> calls = recordPlayers();
        screen.soundLevel = 1;
        // Going from 1 to 0 stops the menu music. A second LEFT at 0 records no call and leaves
        // the level at 0. Going back up to 1 starts the music.
        action(Canvas.LEFT);
        action(Canvas.LEFT);
        assertEquals(0, screen.soundLevel);
        assertEquals(Arrays.asList("menuMusic.stop"), calls);
        action(Canvas.RIGHT);
        assertEquals("menuMusic.start", calls.get(calls.size() - 1));
    }

    @Test
    public void helpScrollsAndOpensAtTheTopEachTime() throws Exception {
        openMenuItem(3);
        assertEquals(7, intOf("screen"));
        Object scroller = get(screen, "helpScroller");
        action(Canvas.DOWN);
        action(Canvas.DOWN);
        action(Canvas.UP);
        // DOWN, DOWN, UP leaves the help text one line down.
        assertEquals(1, intOf(scroller, "topLine"));
        press(KEY_5);
        assertEquals(1, intOf("screen"));
        action(Canvas.FIRE);
        assertEquals(0, intOf(scroller, "topLine"));
    }

    @Test
    public void helpScrollingStaysWithinTheText() throws Exception {
        // A scroller of 176 by 100 built straight from the help resource. scrollUp at the top does
        // nothing.
        TextScroller scroller = new TextScroller("/h.txt", 176, 100);
        scroller.scrollUp();
        assertEquals(0, intOf(scroller, "topLine"));
        for (int i = 0; i < 500; i++) scroller.scrollDown();
        int last = ((Vector) get(scroller, "lines")).size() - intOf(scroller, "visibleLines");
        // Checks that the text is longer than the view, so the 500 scrolls really reach the limit
        // of lines minus visible lines.
        assertTrue(last > 0);
        assertEquals(last, intOf(scroller, "topLine"));
    }

    @Test
    public void aboutShowsTheCreditsAndReturnsToTheSplash() throws Exception {
        openMenuItem(5);
        assertEquals(6, intOf("screen"));
        Image shown = drawScreen();
        // The credits image is located by its top-left pixel near the bottom of the screen.
        assertEquals(pixel(Image.createImage("/e.png"), 0, 0), pixel(shown, screen.getWidth() / 2, screen.getHeight() - 50));
        press(KEY_5);
        assertEquals(0, intOf("screen"));
    }

    @Test
    public void quitSavesOptionsAndHallOfFameForTheNextStart() throws Exception {
        screen.setName("Al");
        openMenuItem(2);
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        action(Canvas.DOWN);
        action(Canvas.LEFT);
        // Two UPs reach the top options row, whose FIRE returns to the menu with item 2 still
        // highlighted. Two DOWNs then select item 4, and FIRE quits.
        action(Canvas.UP);
        action(Canvas.UP);
        action(Canvas.FIRE);
        for (int i = 0; i < 2; i++) action(Canvas.DOWN);
        action(Canvas.FIRE);
        // Quitting replaces the current MIDlet. restart then reads back level 79, flags 2 and the
        // padded name.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());

        restart();
        assertEquals(79, screen.soundLevel);
        assertEquals(2, screen.optionFlags);
        assertEquals("Al   ", ((Vector) get(screen, "names")).elementAt(0));
    }

    @Test
    public void poundInAGameSavesAndQuits() throws Exception {
        openMenuItem(0);
        screen.soundLevel = 5;
        // Pound during a game saves before quitting, so level 5 survives the restart.
        press(KEY_POUND);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());

        restart();
        assertEquals(5, screen.soundLevel);
    }

    @Test
    public void aRecordThatFailsToReadGivesTheDefaults() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The record starts with 7 and 0, then ten ints and five chars, and the game cannot read
        // all of it. The whole load falls back to the defaults, so the level is 80 rather than the
        // 7 read first.
        out.writeInt(7);
        out.writeInt(0);
        for (int i = 0; i < 10; i++) out.writeInt(i);
        out.writeChars("Short");
        RecordStore store = RecordStore.openRecordStore("hOptions", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();

        restart();
        assertEquals(80, screen.soundLevel);
        assertEquals(3, screen.optionFlags);
        Vector names = (Vector) get(screen, "names");
        assertEquals(10, names.size());
        assertEquals("Misha", names.elementAt(0));
        assertEquals(2000, ((int[]) get(screen, "scores"))[0]);
    }
}
