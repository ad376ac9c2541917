/*
 * Runs a food-catching game on a MIDP GameCanvas, with the splash, menu, options, help, about and
 * score screens, the game loop, sound and saved settings all in one class. The integer field
 * screen selects what paint draws and how keyPressed reacts. Starting or resuming a game sets
 * screen to 2 and launches a thread running run. That thread draws each frame off screen and
 * flushes it, and stops when screen changes or lives reach zero. Five MIDI players share one
 * soundReady flag: starting any of them clears it and playerUpdate sets it again, so a sound is
 * started only when no earlier start is still waiting for its end or stop event. Sound level,
 * option bits and the ten-entry score table are kept in one fixed-layout record store entry, read
 * in the constructor and written on quitting.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    /**
     * Volume from 0 to 100, changed one step per key press on the options screen and passed as is
     * to each player's VolumeControl; at 0 no sound is started at all.
     */
    int soundLevel;
    private hare game;
    /**
     * Non-null while a game loop runs; key handlers start a new thread only when it is null, and
     * run sets it back to null near its end, so a second loop is not started beside a live one.
     */
    private volatile Thread gameThread = null;
    private int screen = 0;  // 0=splash, 1=menu, 2=game, 5=score, 6=about, 7=help, 8=options
    /**
     * Set when play is left for the menu; it enables the Back label and the right soft key resume,
     * and run clears it after game over.
     */
    boolean canResume = false;
    private int menuIndex = 0;  // 0=new game, 1=highscores, 2=options, 3=help, 4=quit, 5=about
    /**
     * Toggled by the left soft key during play and read by run at the end of each frame under the
     * object lock; while true, movement, collisions, energy drain and spawning stop but drawing
     * goes on.
     */
    boolean paused;
    /**
     * Bit 1 makes a trap hit vibrate and bit 2 flashes the backlight on every frame; the defaults
     * give 3, so both are on.
     */
    int optionFlags; //? option flags; 1=vibro, 2=backlight
    private int optionIndex; //? option index; 0=back, 1=vibro, 2=sound, 3=backlight

    private Image groundImage = null;
    private Image logoImage = null; //? logo
    private TextScroller helpScroller; //? help screen
    private Random random = new Random();
    /**
     * Also decides whether LEFT or RIGHT first turns the hare or sets its speed.
     */
    private int animState = 0; //? 1=right turn, -1=left turn, 0=no move
    /**
     * Signed pixels per frame. A key sets it to -6 or 6, and run moves the hare by it and then
     * steps it one toward 0, so one press carries the hare 6+5+4+3+2+1 = 21 px.
     */
    private int hareSpeed;
    private int score = 0;
    private int misses = 0;
    private int lives = 3;
    /**
     * Counts down by one on every second frame from MAX_ENERGY, but only while unpaused; food
     * refills it, and at 0 a life is lost and it is refilled.
     */
    private int energy;
    int frameCount = 0;
    /**
     * Number of leading entries of obstacles in play, from 5 at a new game up to the array length
     * 25; only these are updated, drawn and tested.
     */
    private int obstacleCount = 5;
    /**
     * Clock time of the last obstacle added, or of the game start; run adds an obstacle when more
     * than 25 s have passed at an unpaused check.
     */
    private long lastSpawnTime;

    /**
     * The hare and its shadow always get the same moves, transforms and frame sequences. Traps are
     * tested against the hare alone, and food counts only when the shadow touches it too;
     * splashSprite marks a trap hit.
     */
    Sprite hareSprite = null, hareShadowSprite = null, splashSprite = null;
    FallingSprite[] obstacles = null; //? max 25

    Image trapImage = null, carrotImage = null, cabbageImage = null;
    private Image aboutImage = null; //? about image
    private Image menuFrameImage = null; //? menu frame
    private Image titleImage = null;
    /**
     * Frame indices into the 43x50 hare strip. rightFrames is the forward pose, and leftFrames
     * also serves the right-facing pose through a mirror transform.
     */
    int[] leftFrames = {0, 1, 2, 1};
    int[] rightFrames = {3, 4, 5, 4};
    /**
     * Frames left during which traps do no harm; the hare is drawn only on even values, so it
     * blinks while the timer counts down.
     */
    int invulnerableTimer;
    /**
     * Ground scroll in pixels. It moves one per frame opposite to the camera pan and jumps from
     * below -176 to 176 and back; run draws a partial tile at the left edge from it.
     */
    int scrollOffset = 0;

    /**
     * Ten names matching scores by index, each kept at five characters because readRecord reads
     * exactly five chars per name.
     */
    private Vector names = new Vector();
    private int[] scores = new int[10];
    /**
     * Table slot of the latest qualifying score; run sets it at game over and setName uses it to
     * store the entered name.
     */
    int newScoreIndex;

    private Player gameMusic = null;
    private Player menuMusic = null;
    private Player missSound = null; //? miss carrot or cabbage
    private Player bonusSound = null; //? catch carrot or cabbage
    private Player gameOverSound = null; //? game over

    /**
     * Full energy; the bar height is scaled by energy / MAX_ENERGY.
     */
    private static final int MAX_ENERGY = 256;

    /**
     * The order must match menuIndex in keyPressed, where FIRE on index i runs case i.
     */
    private static final String MENU_ITEMS[]  = {
            "new game", "Hall of Fame", "options",
            "help", "quit", "about"
    };

    /**
     * Fills the table with default entries: scores[i] = 1000 + 100*(10-i), which gives 2000 for
     * the first down to 1100 for the tenth. This keeps the descending order findRank needs, and
     * each default name is five characters long.
     */
    private void resetScores() {
        for(int i = 0; i < 10; i++) scores[i] = 1000 + 100 * (10-i);
        names.removeAllElements();
        names.addElement("Misha");
        names.addElement("Kolya");
        names.addElement("Katya");
        names.addElement("Sasha");
        names.addElement("Nadya");
        names.addElement("Dima ");
        names.addElement("Lena ");
        names.addElement("Gena ");
        names.addElement("Zina ");
        names.addElement("Tanya");
    }

    /**
     * Returns the first slot whose score the current score strictly beats, or -1 if none. With the
     * default table, 1550 first beats 1500 at index 5, while 1100 only ties the tenth entry and
     * gets -1. It relies on the table being in descending order.
     */
    private int findRank() {
        int rank = -1;
        for(int i = 0; i < 10 && rank == -1; i++) if( score > scores[ i ] ) rank = i;
        return rank;
    }

    /**
     * Loads options first, so soundLevel is known when applyVolume runs at the end. The sprite
     * frame sizes fix the hare images at 43x50 frames, the trap at 18x17 and the splash at 28x28.
     */
    public GameScreen(hare g) {
        super(false);

        // Canvases shorter than 220 px switch to full screen mode before getHeight is read for the
        // layout below.
        if(getHeight() < 220) setFullScreenMode(true);

        game = g;
        loadOptions();

        // Help text is read from a resource and laid out for the canvas size.
        helpScroller = new TextScroller("/h.txt", getWidth(), getHeight());

        Image hSpriteImg = null;
        Image hShadowSpriteImg = null;
        Image splashImg = null;

        // All five streams are opened before any player is created; a missing resource gives null,
        // and its createPlayer call then throws, which ends the audio block.
        InputStream gameInp = getClass().getResourceAsStream("/c.mid");
        InputStream menuInp = getClass().getResourceAsStream("/a.mid");
        InputStream missInp = getClass().getResourceAsStream("/d.mid");
        InputStream bonusInp = getClass().getResourceAsStream("/b.mid");
        InputStream goInp = getClass().getResourceAsStream("/e.mid");

        // Each block stops at its first exception, leaving that player or image and every later
        // one in the block null; a failed player does not keep the images from loading.
        try {
            String sType = "audio/midi";
            gameMusic = Manager.createPlayer(gameInp, sType);
            gameMusic.addPlayerListener(this);
            // Each player is prefetched right after creation, so resources are acquired before any
            // start during play.
            gameMusic.prefetch();
            menuMusic = Manager.createPlayer(menuInp, sType);
            menuMusic.addPlayerListener(this);
            menuMusic.prefetch();
            missSound = Manager.createPlayer(missInp, sType);
            missSound.addPlayerListener(this);
            missSound.prefetch();
            bonusSound = Manager.createPlayer(bonusInp, sType);
            bonusSound.addPlayerListener(this);
            bonusSound.prefetch();
            gameOverSound = Manager.createPlayer(goInp, sType);
            gameOverSound.addPlayerListener(this);
            gameOverSound.prefetch();
        } catch (Exception ex) {}

        try {
            aboutImage = Image.createImage("/e.png");
            menuFrameImage = Image.createImage("/m.png");
            titleImage = Image.createImage("/f.png");
            logoImage = Image.createImage("/h.png");
            groundImage = Image.createImage("/a.png");

            hSpriteImg = Image.createImage("/j.png");
            hShadowSpriteImg = Image.createImage("/k.png");
            // The shadow image is static and shared by every FallingSprite.
            FallingSprite.shadow = Image.createImage("/l.png");

            carrotImage = Image.createImage("/c.png");
            cabbageImage = Image.createImage("/d.png");
            trapImage = Image.createImage("/b.png");
            splashImg = Image.createImage("/g.png");
        } catch (Exception ex) {}

        hareSprite = new Sprite(hSpriteImg, 43, 50);
        hareShadowSprite = new Sprite(hShadowSpriteImg, 43, 50);

        // Both sprites start on the forward sequence, matching animState 0.
        hareSprite.setFrameSequence(rightFrames);
        hareShadowSprite.setFrameSequence(rightFrames);

        // Static layout values taken from the canvas size; for example, 176x208 gives slowZoneY
        // 136, baseX 88, bottomY 208, rangeY 104 and rangeX 80.
        FallingSprite.slowZoneY = getHeight() - 72;
        FallingSprite.baseX = (getWidth() >> 1);
        FallingSprite.bottomY = getHeight();
        FallingSprite.rangeY = (getHeight() >> 1);
        FallingSprite.rangeX = (getWidth() >> 1) - 8;

        // Builds all 25 obstacles now, although only obstacleCount of them are used. nextInt() % 3
        // lies in -2..2, so 2 makes a trap (22), -1, 0 or 1 a carrot (28), and -2 a cabbage (29).
        obstacles = new FallingSprite[25];
        for (int i = 0; i < 25; i++) {
            int type = random.nextInt() % 3;
            if(type == 2) {
                obstacles[ i ] = new FallingSprite(trapImage, 18, 17);
                obstacles[ i ].type = 22;
            } else if(type >= -1) {
                obstacles[ i ] = new FallingSprite( carrotImage );
                obstacles[ i ].type = 28;
            } else {
                obstacles[ i ] = new FallingSprite( cabbageImage );
                obstacles[ i ].type = 29;
            }
        }

        splashSprite = new Sprite(splashImg, 28, 28); //? draw over hare

        // Applies the loaded sound level to whichever players were created.
        applyVolume();
    }

    /**
     * Draws each static screen directly; for screen 2 it only shows the off-screen buffer that run
     * fills.
     */
    public final void paint(Graphics g) {
        switch (screen) {
            case 0: // splash
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(titleImage, ((getWidth() - titleImage.getWidth()) >> 1), 8, Graphics.TOP | Graphics.LEFT);
                // A logo that fits in the height is placed at y 14. Otherwise it sits 7 px lower
                // than bottom-aligned: height 160 and a 200 px logo give -40+7 = -33, cropping its
                // top.
                int logoY = getHeight() - logoImage.getHeight();
                if (logoY >= 0) {
                    logoY = 14;
                } else {
                    logoY += 7;
                }
                g.drawImage(logoImage, ((getWidth() - logoImage.getWidth()) >> 1), logoY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(menuFrameImage, ((getWidth() - menuFrameImage.getWidth()) >> 1), getHeight() - 20, Graphics.BOTTOM | Graphics.LEFT);
                break;

            case 1: // menu
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                Font fm = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
                g.setFont(fm);
                //? draw menu items
                // Centres the items vertically. If the space above is larger than the frame image,
                // the items and the frame are centred together.
                int iY = (getHeight() - MENU_ITEMS.length * fm.getHeight()) >> 1;
                // For example, height 208 and six items of 22 px give iY = 38. A 30 px frame fits,
                // so iY becomes (208-132-30)>>1 = 23, the frame's top is at 23-15 = 8 and the
                // items start at 53.
                if (iY > menuFrameImage.getHeight()) {
                    iY = (getHeight() - MENU_ITEMS.length * fm.getHeight() - menuFrameImage.getHeight()) >> 1;
                    g.drawImage(menuFrameImage, ((getWidth() - menuFrameImage.getWidth()) >> 1), iY - (menuFrameImage.getHeight() >> 1), 0);
                    iY += menuFrameImage.getHeight();
                }

                // iItemY holds the first item's y, so the highlight rectangle lands on row
                // menuIndex while iY advances one item at a time.
                for (int i = 0, iItemY = iY; i < MENU_ITEMS.length; i++) {
                    if (i == menuIndex) {
                        g.setColor(0xffde00);
                        g.drawRect(10, iItemY + fm.getHeight() * menuIndex, getWidth() - 20, fm.getHeight());
                    } else {
                        g.setColor(0x008aff);
                    }

                    g.drawString(MENU_ITEMS[i], (getWidth() - fm.stringWidth(MENU_ITEMS[i])) >> 1, iY, 0);
                    iY += fm.getHeight();
                }
                // draw "Back"
                if (canResume) {
                    g.setColor(0x008aff);
                    // "Back" appears only while a game can be resumed.
                    g.drawString("Back", getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                }
                break;

            case 2: // game: the frame the game thread drew off screen
                super.paint(g);
                break;

            case 5: // score table
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                Font tableFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                String szLabel = "Hall of Fame";
                g.setFont(tableFont);
                g.setColor(0xffde00);
                g.drawString(szLabel, (getWidth() - tableFont.stringWidth(szLabel)) >> 1, 1, Graphics.TOP | Graphics.LEFT);

                for (int i = 0; i < 10; i++) {
                    // Red falls and blue rises down the table: row 0 gives 0xFF0000, and row 9
                    // gives red 30 with blue 225.
                    int cellColor = ((5 + (10 - i) * 25) << 16) + (i * 25);
                    g.setColor(cellColor);
                    // Rank numbers are right-aligned to x 25, names start at x 28, and scores are
                    // right-aligned 25 px from the right edge; rows start at y 20.
                    g.drawString((i + 1) + ".", 25, 20 + i * tableFont.getHeight(), Graphics.TOP | Graphics.RIGHT);
                    g.drawString((String) names.elementAt(i), 28, 20 + i * tableFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                    g.drawString(Integer.toString(scores[i]), getWidth() - 25, 20 + i * tableFont.getHeight(), Graphics.TOP | Graphics.RIGHT);
                }
                break;

            case 6:
                Font iFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                g.setFont(iFont);
                g.setColor(0x7C7C7C);
                g.fillRect(0, 0, getWidth(), getHeight());
                int lineHeight = iFont.getHeight();
                // Six text lines plus the 10 px top margin.
                int textHeight = 10 + 6 * lineHeight;
                // Centres the image in the space below the six text lines.
                g.drawImage(aboutImage, ((getWidth() - aboutImage.getWidth()) >> 1), textHeight + ((getHeight() - textHeight - aboutImage.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
                int yc = 10;
                g.setColor(0x0090);
                String sCap = "Hungry Hare v1.1";
                g.drawString(sCap, (getWidth() - iFont.stringWidth(sCap)) >> 1, yc, Graphics.TOP | Graphics.LEFT);
                yc += lineHeight;
                sCap = "(c) Example Studio";
                g.drawString(sCap, (getWidth() - iFont.stringWidth(sCap)) >> 1, yc, Graphics.TOP | Graphics.LEFT);
                yc += lineHeight;
                sCap = "code: Ivan Petrov";
                g.drawString(sCap, (getWidth() - iFont.stringWidth(sCap)) >> 1, yc, Graphics.TOP | Graphics.LEFT);
                yc += lineHeight;
                sCap = "gfx: Oleg Morozov";
                g.drawString(sCap, (getWidth() - iFont.stringWidth(sCap)) >> 1, yc, Graphics.TOP | Graphics.LEFT);
                yc += lineHeight;
                sCap = "sfx: Pavel Orlov";
                g.drawString(sCap, (getWidth() - iFont.stringWidth(sCap)) >> 1, yc, Graphics.TOP | Graphics.LEFT);
                yc += lineHeight;
                sCap = "www.studio.example";
                g.drawString(sCap, (getWidth() - iFont.stringWidth(sCap)) >> 1, yc, Graphics.TOP | Graphics.LEFT);
                break;

            case 7:
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());

                g.setColor(0x008aff);
                helpScroller.paint(g);
                break;

            case 8:
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                Font optionFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
                g.setFont(optionFont);

                // The four rows are centred. The frame is drawn only when the space above them is
                // taller than it, placed midway in that space, and ym keeps the first row's y for
                // the highlight.
                int optionY = (getHeight() - 4 * optionFont.getHeight()) >> 1;
                int yl = optionY;
                int ym = optionY;
                if (optionY > menuFrameImage.getHeight()) {
                    g.drawImage(menuFrameImage, ((getWidth() - menuFrameImage.getWidth()) >> 1), (ym - menuFrameImage.getHeight()) >> 1, 0);
                }

                String sItem = "Back";
                int iX = (getWidth() - optionFont.stringWidth(sItem)) >> 1;
                g.setColor((optionIndex == 0) ? 0xffde00 : 0x008aff);
                g.drawString(sItem, iX, optionY, Graphics.TOP | Graphics.LEFT);

                yl += optionFont.getHeight();
                // Each row shows its current value, and the selected row is drawn in yellow.
                sItem = (optionFlags & 1) == 1 ? "Vibroalarm: on" : "Vibroalarm: off";
                iX = (getWidth() - optionFont.stringWidth(sItem)) >> 1;
                g.setColor((optionIndex == 1) ? 0xffde00 : 0x008aff);
                g.drawString(sItem, iX, yl, Graphics.TOP | Graphics.LEFT);

                yl += optionFont.getHeight();
                sItem = (soundLevel > 0) ? "Sound: " + soundLevel : "Sound: off";
                iX = (getWidth() - optionFont.stringWidth(sItem)) >> 1;
                g.setColor((optionIndex == 2) ? 0xffde00 : 0x008aff);
                g.drawString(sItem, iX, yl, Graphics.TOP | Graphics.LEFT);

                yl += optionFont.getHeight();
                sItem = (optionFlags & 2) == 2 ? "Backlight: on" : "Backlight: off";
                iX = (getWidth() - optionFont.stringWidth(sItem)) >> 1;
                g.setColor((optionIndex == 3) ? 0xffde00 : 0x008aff);
                g.drawString( sItem, iX, yl, Graphics.TOP | Graphics.LEFT);

                //? draw selection
                g.setColor(0xffde00);
                g.drawRect(10, ym + optionFont.getHeight() * optionIndex, getWidth() - 20, optionFont.getHeight());
                break;
        }
    }

    /**
     * Holding a key repeats its press action, so held arrows keep stepping the menus and the
     * volume, and keep setting the hare's speed.
     */
    protected final synchronized void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Sets soundLevel on each player that exists and offers a VolumeControl; players that failed
     * to load or lack the control are skipped.
     */
    private void applyVolume() {
        if ((gameMusic != null) && (gameMusic.getControl("VolumeControl") != null)) {
            ((VolumeControl) gameMusic.getControl("VolumeControl")).setLevel(soundLevel);
        }

        if ((menuMusic != null) && (menuMusic.getControl("VolumeControl") != null)) {
            ((VolumeControl) menuMusic.getControl("VolumeControl")).setLevel(soundLevel);
        }

        if ((missSound != null) && (missSound.getControl("VolumeControl") != null)) {
            ((VolumeControl) missSound.getControl("VolumeControl")).setLevel(soundLevel);
        }

        if ((bonusSound != null) && (bonusSound.getControl("VolumeControl") != null)) {
            ((VolumeControl) bonusSound.getControl("VolumeControl")).setLevel(soundLevel);
        }

        if ((gameOverSound != null) && (gameOverSound.getControl("VolumeControl") != null)) {
            ((VolumeControl) gameOverSound.getControl("VolumeControl")).setLevel(soundLevel);
        }
    }

    /**
     * Runs under the object lock, like pauseGame and playMusic; run reads screen and paused under
     * the same lock, so a key's changes are seen together at a frame boundary.
     */
    protected final synchronized void keyPressed(int keyCode) {
        int action;
        try {
            // getGameAction can throw for a key with no mapping, and a result of 0 also falls back
            // to the raw key code. This lets soft keys and the '#' key reach the switches below.
            action = getGameAction(keyCode);
        } catch (Exception ex) {
            action = keyCode;
        }
        if (action == 0) action = keyCode;

        switch (screen) {
            case 0: // splash
                // Any key leaves the splash for the menu.
                screen = 1;
                repaint();
                break;

            case 1: // menu
                // Soft keys are matched on the raw code, here -7, while navigation uses the game
                // action; both switches run for every key.
                switch (keyCode) {
                    case -7: // right soft key: resume
                        if (!canResume) break;
                        // Resuming keeps score, lives and obstacles as they were, since resetGame
                        // is not called. screen is set to 2 after the thread starts, but run's
                        // first read waits for this synchronized method to return, so the loop
                        // sees 2.
                        try {
                            menuMusic.stop();
                        } catch (Exception ex) {
                        }
                        if (gameThread == null) {
                            gameThread = new Thread(this);
                            gameThread.start();
                            screen = 2;
                        } else System.out.println("at!=0");
                        break;
                }
                switch (action) {
                    // Moves the highlight, clamped to 0 .. MENU_ITEMS.length-1 with no
                    // wrap-around.
                    case Canvas.UP:
                        menuIndex--;
                        if (menuIndex < 0) menuIndex = 0;
                        repaint();
                        break;

                    case Canvas.DOWN:
                        menuIndex++;
                        if (menuIndex > MENU_ITEMS.length - 1) menuIndex = MENU_ITEMS.length - 1;
                        repaint();
                        break;

                    case Canvas.FIRE:
                        switch (menuIndex) {
                            case 0: // new game
                                // stop menu music
                                try {
                                    menuMusic.stop();
                                } catch (Exception ex) {
                                }
                                // A new game starts only when no loop thread is alive, and
                                // resetGame runs before the thread so run begins from fresh state.
                                if (gameThread == null) {
                                    resetGame();
                                    gameThread = new Thread(this);
                                    gameThread.start();
                                    screen = 2;
                                }
                                break;

                            case 1: // score table
                                screen = 5;
                                repaint();
                                break;

                            case 2: //? options
                                screen = 8;
                                repaint();
                                break;

                            case 3: // help
                                helpScroller.reset();
                                screen = 7;
                                repaint();
                                break;

                            case 4: // exit
                                // Settings and scores are saved only here and on the '#' key
                                // during play.
                                saveOptions();
                                game.exit();
                                break;

                            case 5: // about
                                screen = 6;
                                repaint();
                                break;
                        }
                        break;
                }
                break;

            case 2: // game
                // -7 returns to the menu with the game resumable. run sees screen 1 at the end of
                // its frame and ends, and a later resume starts a fresh thread.
                switch (keyCode) {
                    case -7: // right soft key
                        canResume = true;
                        screen = 1;
                        repaint();
                        break;

                    case -6: // left soft key
                        // Pause toggles on each press; run picks up the new value at the end of
                        // the current frame.
                        paused = !paused;
                        break;

                    case Canvas.KEY_POUND: // '#' key
                        saveOptions();
                        game.exit();
                        break;
                }

                switch (action) {
                    // From facing right, LEFT undoes the mirror and its 43 px shift to face
                    // forward; from forward it turns left; only when already facing left does it
                    // start a run with hareSpeed -6. Moving therefore takes two presses from the
                    // forward pose.
                    case Canvas.LEFT:
                        hareSprite.setTransform(Sprite.TRANS_NONE);
                        hareShadowSprite.setTransform(Sprite.TRANS_NONE);
                        switch(animState) {
                            case -1: // start moving hare
                                hareSpeed = -6;
                                break;
                            case 0: // turn left
                                hareSprite.setFrameSequence(leftFrames);
                                hareShadowSprite.setFrameSequence(leftFrames);
                                animState = -1;
                                break;
                            case 1: // face forward
                                hareSprite.setFrameSequence(rightFrames);
                                hareShadowSprite.setFrameSequence(rightFrames);
                                // only sprite coords are changed by setTransform()
                                hareSprite.move(-43, 0);
                                hareShadowSprite.move(-43, 0);
                                animState = 0;
                                break;
                        }
                        break;
                    case Canvas.RIGHT:
                        // RIGHT follows the same steps in reverse. From left it faces forward;
                        // from forward it mirrors the left frames and shifts both sprites 43 px,
                        // the frame width, which LEFT later undoes with -43; from right it sets
                        // hareSpeed 6.
                        switch (animState) {
                            case -1: // face forward
                                hareSprite.setTransform(Sprite.TRANS_NONE);
                                hareShadowSprite.setTransform(Sprite.TRANS_NONE);
                                hareSprite.setFrameSequence(rightFrames);
                                hareShadowSprite.setFrameSequence(rightFrames);
                                animState = 0;
                                break;
                            case 0: // turn right
                                hareSprite.setTransform(Sprite.TRANS_MIRROR);
                                hareShadowSprite.setTransform(Sprite.TRANS_MIRROR);
                                hareSprite.setFrameSequence(leftFrames);
                                hareShadowSprite.setFrameSequence(leftFrames);
                                animState = 1;
                                hareSprite.move(43, 0);
                                hareShadowSprite.move(43, 0);
                                break;
                            case 1: // start moving hare
                                hareSpeed = 6;
                                break;
                        }
                        break;
                }
                break;

            case 5: // score table
                // Any key leaves the score table for the menu.
                screen = 1;
                repaint();
                break;

            case 6: // about
                // About returns to the splash, from which another key reaches the menu.
                screen = 0;
                repaint();
                break;

            case 7: // help
                // Any key other than up or down leaves help for the menu.
                switch (action) {
                    case Canvas.UP:
                        helpScroller.scrollUp();
                        break;
                    case Canvas.DOWN:
                        helpScroller.scrollDown();
                        break;
                    default:
                        screen = 1;
                        break;
                }
                repaint();
                break;

            case 8: // options
                switch (action) {
                    case Canvas.UP:
                        // The index is clamped to 0..3 with no wrap-around.
                        if (optionIndex > 0) optionIndex--;
                        break;
                    case Canvas.DOWN:
                        if (optionIndex < 3) optionIndex++;
                        break;
                    case Canvas.LEFT:
                        // LEFT and RIGHT act only on the sound row. Reaching 0 stops the menu
                        // music instead of setting volume 0, and going from 0 to 1 sets the volume
                        // and then starts the music again through playMusic.
                        if ((optionIndex == 2) && (soundLevel > 0)) {
                            soundLevel--;
                            if (soundLevel == 0) {
                                try {
                                    menuMusic.stop();
                                } catch (Exception ex) {
                                }
                            } else applyVolume();
                        }
                        break;
                    case Canvas.RIGHT:
                        if ((optionIndex == 2) && (soundLevel < 100)) {
                            soundLevel++;
                            applyVolume();
                            if (soundLevel == 1) playMusic();
                        }
                        break;
                    case Canvas.FIRE:
                        // FIRE on the sound row (2) does nothing. The two option bits toggle with
                        // XOR: flags 3 with FIRE on the vibration row give 2.
                        switch (optionIndex) {
                            case 0:
                                screen = 1;
                                break;
                            case 1:
                                optionFlags ^= 1;
                                break;
                            case 3:
                                optionFlags ^= 2;
                                break;
                        }
                        break;
                }
                repaint();
                break;
        }
    }

    /**
     * Starts the menu music only when sound is on and no earlier start is still waiting for its
     * end or stop event. soundReady is cleared first, so other callers skip until playerUpdate
     * sets it again.
     */
    final synchronized void playMusic() {
        if ((soundLevel > 0) && soundReady) {
            try {
                synchronized (this) {
                    // ? don't block or play over other sound
                    soundReady = false;
                    menuMusic.start();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Stops the menu music. If a game is in play, it also marks the game paused and resumable and
     * switches to the menu, so run's loop ends at its next check; the game comes back paused.
     */
    final synchronized void pauseGame() {
        try {
            menuMusic.stop();
        } catch (Exception ex) {
        }

        if (screen == 2) {
            paused = true;
            canResume = true;
            screen = 1;
        }
    }

    /**
     * This resets score, lives, energy, pause and the spawn clock. Obstacle states are left as they
     * are.
     */
    private void resetGame() {
        int iWidth = getWidth();
        int iHeight = getHeight();
        paused = false;
        frameCount = 0;
        energy = MAX_ENERGY;
        score = 0;
        misses = 0;
        lives = 3;
        obstacleCount = 5;
        invulnerableTimer = 16 * 2; // 2 seconds
        // The hare starts centred horizontally with its 50 px frame one pixel above the bottom:
        // width 176 and height 208 give (88-21, 157) = (67, 157).
        hareSprite.setPosition((iWidth >> 1) - 43/2, iHeight - 51);
        hareShadowSprite.setPosition((iWidth >> 1) - 43/2, iHeight - 51);
        System.gc();
        // Starts the 25 s spawn clock from now.
        lastSpawnTime = System.currentTimeMillis();
    }

    /**
     * Each pass of the loop pans the view and draws ground, hare, obstacles, splash, energy bar
     * and text into the off-screen buffer. It then applies collisions, energy loss and respawns,
     * flushes, may add an obstacle, sleeps 66 ms and rereads screen and paused under the lock.
     * After a game over it shows the result and updates the table. However the loop ends, it
     * repaints, restarts the menu music and clears gameThread.
     */
    public final void run() {
        // GameCanvas's getGraphics draws into the off-screen buffer that flushGraphics and paint
        // case 2 show.
        Graphics g = getGraphics();
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        int idleFrames = 0;
        int splashDelay = 0;

        // The x of a centred hare; the camera pans whenever the hare is more than 10 px away from
        // it.
        int centreX = (getWidth() >> 1) - 43/2;
        boolean running;
        boolean iPaused;

        // screen and paused are read under the lock, so a key press in the middle of a frame takes
        // effect only at frame boundaries.
        synchronized(this) {
            running = (screen == 2);
            iPaused = paused;
        }

        while(running && (lives > 0)) {
            // While bit 2 is set, the backlight is flashed for one second on every frame.
            if( (optionFlags & 2) == 2 ) Display.getDisplay( game ).flashBacklight(1000); //? backlight
            if (!iPaused) {
                // Pans the view one pixel per frame toward the hare, moving every obstacle, the
                // ground and the hare together so their relative positions stay the same. A hare
                // at centreX+15 takes 5 frames to get back within 10 px.
                if(hareSprite.getX() > centreX + 10) {
                    for (int i = 0; i < 25; i++) {
                        obstacles[i].sprite.move(-1, 0);
                    }
                    scrollOffset--;
                    if(scrollOffset < -176) scrollOffset = 176;
                    hareSprite.move(-1, 0);
                    hareShadowSprite.move(-1, 0);
                } else if(hareSprite.getX() < centreX - 10) {
                    for (int i = 0; i < 25; i++) {
                        obstacles[i].sprite.move(1, 0);
                    }
                    scrollOffset++;
                    if(scrollOffset > 176) scrollOffset = -176;
                    hareSprite.move(1, 0);
                    hareShadowSprite.move(1, 0);
                }
                // Clamps the hare inside the screen and snaps it back to the ground row at
                // height-51.
                if (hareSprite.getX() < 0) {
                    hareSprite.setPosition(0, getHeight() - 51);
                    hareShadowSprite.setPosition(0, getHeight() - 51);
                }
                if (hareSprite.getX() > (getWidth() - 43)) {
                    hareSprite.setPosition(getWidth() - 43, getHeight() - 51);
                    hareShadowSprite.setPosition(getWidth() - 43, getHeight() - 51);
                }
            }

            //? draw background
            if(scrollOffset == 0) {
                // On screens taller than 220 px a mirrored strip of the tile's top 60 rows is also
                // drawn ending at height - 220.
                for(int ix = 0; ix < getWidth(); ix += groundImage.getWidth()) {
                    // With no offset, whole tiles are laid from x 0 across the width,
                    // bottom-aligned to the canvas.
                    if(getHeight() > 220) g.drawRegion(groundImage, 0, 0, groundImage.getWidth(),
                                    60, Sprite.TRANS_MIRROR_ROT180, ix, getHeight() - 220, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawImage( groundImage, ix, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                }
            } else if (scrollOffset > 0) {
                // A positive offset fills x 0..scrollOffset with the rightmost scrollOffset
                // columns of the tile, and whole tiles follow. Offset 40 draws columns w-40..w at
                // the left edge and the next tile at x 40.
                if(getHeight() > 220) g.drawRegion(groundImage, groundImage.getWidth() - scrollOffset, 0,
                                scrollOffset, 60, Sprite.TRANS_MIRROR_ROT180, 0, getHeight() - 220, Graphics.BOTTOM | Graphics.LEFT);
                g.drawRegion(groundImage, groundImage.getWidth() - scrollOffset, 0, scrollOffset,
                                groundImage.getHeight(), Sprite.TRANS_NONE, 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                for(int ix = scrollOffset; ix < getWidth(); ix += groundImage.getWidth()) {
                    if(getHeight() > 220) g.drawRegion(groundImage, 0, 0, groundImage.getWidth(),
                                    60, Sprite.TRANS_MIRROR_ROT180, ix, getHeight() - 220, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawImage( groundImage, ix, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                }
            } else if (scrollOffset < 0) {
                // A negative offset fills the left edge with the tile minus its first
                // -scrollOffset columns, and whole tiles follow from w + scrollOffset. Offset -40
                // draws columns 40..w at x 0 and the next tile at w-40.
                if(getHeight() > 220) g.drawRegion(groundImage, -scrollOffset, 0,
                                groundImage.getWidth() + scrollOffset, 60, Sprite.TRANS_MIRROR_ROT180, 0, getHeight() - 220, Graphics.BOTTOM | Graphics.LEFT);
                g.drawRegion(groundImage, -scrollOffset, 0, groundImage.getWidth() + scrollOffset,
                                groundImage.getHeight(), Sprite.TRANS_NONE, 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                for(int ix = groundImage.getWidth() + scrollOffset; ix < getWidth(); ix += groundImage.getWidth()) {
                    if(getHeight() > 220) g.drawRegion(groundImage, 0, 0, groundImage.getWidth(),
                                    60, Sprite.TRANS_MIRROR_ROT180, ix, getHeight() - 220, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawImage( groundImage, ix, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                }
            }

            if(!iPaused) {
                //? update / paint hare
                if (hareSpeed < 0) {
                    hareSprite.move(hareSpeed, 0);
                    hareShadowSprite.move(hareSpeed, 0);
                    hareSpeed++;
                    hareSprite.nextFrame();
                    hareShadowSprite.nextFrame();
                } else if (hareSpeed > 0) {
                    hareSprite.move(hareSpeed, 0);
                    hareShadowSprite.move(hareSpeed, 0);
                    hareSpeed--;
                    hareSprite.nextFrame();
                    hareShadowSprite.nextFrame();
                } else if (idleFrames > 1) {
                    // When idle, the frame advances only when idleFrames exceeds 1, which is every
                    // second frame. While moving it advances every frame.
                    hareSprite.nextFrame();
                    hareShadowSprite.nextFrame();
                    idleFrames = 0;
                }
                // Counts unpaused frames since the last idle frame step.
                idleFrames++;
            }
            // Drawn only on even timer values, which makes the hare blink during the 32
            // invulnerable frames.
            if((invulnerableTimer & 1) == 0) hareSprite.paint(g);
            if(invulnerableTimer > 0) invulnerableTimer--;

            //? update / paint vegs
            for(int i = 0; i < obstacleCount; i++) obstacles[i].updateAndPaint(g, iPaused);

            //? update / paint sprite splash
            if (splashDelay > 0) {
                // A hit sets splashDelay to 1. The splash is then painted and the counter stepped
                // each frame until it passes 8, so it shows for eight frames after the hit frame.
                splashSprite.paint(g);
                splashDelay++;
                if (splashDelay > 8) splashDelay = 0;
            }

            //? draw energy bar
            frameCount++;
            if(!iPaused)
            if((frameCount & 1) == 0) {
                // Drains one unit every second frame; with at least 66 ms per frame, a full bar of
                // 256 lasts 512 frames, about 34 s or more.
                energy--;
                if(energy < 0) energy = 0;
            }
            g.setColor(0xff0000);
            // The bar spans y 20 to height-20. At height 208, yEnergy is 168, and energy 128 gives
            // barHeight 84, filled from y 104 to 188.
            int yEnergy = getHeight() - 40;
            g.drawRect(1, 19, 5, yEnergy + 1);
            g.setColor(0xffd304);
            int barHeight = yEnergy * energy / MAX_ENERGY;
            g.fillRect(2, yEnergy + 20 - barHeight, 4, barHeight);

            //? draw score and lifes
            g.setColor(0x212399);
            g.drawString("Score: " + score, 0, 0, 0);
            g.drawString("Life: " + lives, getWidth(), 0, Graphics.TOP | Graphics.RIGHT);

            // The splash animation advances every frame, even while it is hidden.
            splashSprite.nextFrame();
            if(!iPaused) {
                //? collision detection
                for(int i = 0; i < obstacleCount; i++) {
                    // Pixel-level test between the hare and each obstacle in play.
                    if( hareSprite.collidesWith( obstacles[ i ].sprite, true ) ) {
                        if (obstacles[i].type == 22) {
                            // A touched trap is always consumed; a life is lost only when
                            // invulnerableTimer has run out.
                            obstacles[i].active = false;
                            if (invulnerableTimer == 0) {
                                // hare is hit
                                splashSprite.setPosition(obstacles[i].sprite.getX() - (splashSprite.getWidth() >> 1) + 9,
                                        obstacles[i].sprite.getY() + 4);
                                if( (optionFlags & 1) == 1 ) Display.getDisplay( game ).vibrate(500); //? vibro
                                lives--;
                                // Uses the same soundReady gate as playMusic: a hit plays
                                // gameMusic while lives remain and gameOverSound on the last life,
                                // and is silent if another start is still pending.
                                if(soundReady && (soundLevel > 0)) {
                                    try {
                                        synchronized(this) {
                                            // ? don't block or play over other sound
                                            soundReady = false;
                                            ( lives > 0 ? gameMusic : gameOverSound ).start();
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                                // The splash is drawn at once on the hit frame; splashDelay keeps
                                // it on screen for the following frames.
                                splashSprite.paint( g );
                                energy = MAX_ENERGY;
                                invulnerableTimer = 16 * 2; // 2 seconds
                                splashDelay = 1; // start splash timer
                            }
                        }
                        else if( hareShadowSprite.collidesWith( obstacles[ i ].sprite, true ) ) {
                            // Food counts only when the shadow sprite also overlaps it at pixel
                            // level; it is then consumed and plays the bonus sound if the gate
                            // allows.
                            obstacles[i].active = false;
                            //? update score
                            if (soundReady && (soundLevel > 0)) {
                                try {
                                    synchronized(this) {
                                        // ? don't block or play over other sound
                                        soundReady = false;
                                        bonusSound.start();
                                    }
                                } catch (Exception ex) {
                                }
                            }
                            // carrot
                            if( obstacles[ i ].type == 28 ) {
                                // A carrot adds 10 to both score and energy.
                                score += 10;
                                energy += 10;
                            }
                            // cabbage
                            else {
                                // Any food type other than 28 is scored as cabbage, adding 30.
                                score += 30;
                                energy += 30;
                            }
                            // Energy is capped at full, so eating with a full bar adds only score.
                            if( energy > MAX_ENERGY ) energy = MAX_ENERGY;
                        }
                    }
                }

                //? update energy
                if( energy == 0 ) {
                    // Running out of energy costs a life, with missSound, or gameOverSound on the
                    // last life; energy and the invulnerable time are then refilled.
                    lives--;
                    if(soundReady && (soundLevel > 0)) {
                        try {
                            synchronized(this) {
                                // ? don't block or play over other sound
                                soundReady = false;
                                ( lives > 0 ? missSound : gameOverSound ).start();
                            }
                        } catch (Exception ex) {
                        }
                    }
                    energy = MAX_ENERGY;
                    invulnerableTimer = 16 * 2; // 2 seconds
                }

                //? count misses and reset disabled obstacles, change obstacle type
                for(int i = 0; i < obstacleCount; i++) {
                    if(!obstacles[i].active) {
                        // Type codes are 22 trap, 28 carrot and 29 cabbage, so type > 22 means
                        // food. Only food that is inactive and landed increments misses.
                        if(obstacles[ i ].landed && (obstacles[ i ].type > 22)) {
                            misses++;
                        }
                        obstacles[ i ].reset();
                        // The remainder maps differently here: 0 gives a trap, 1 or 2 a cabbage,
                        // and -1 or -2 a carrot.
                        int type = random.nextInt() % 3;
                        if(type == 0) {
                            obstacles[ i ].setImage( trapImage, 18, 17 );
                            obstacles[ i ].type = 22;
                        } else if(type >= 1) {
                            obstacles[ i ].setImage( cabbageImage );
                            obstacles[ i ].type = 29;
                        } else {
                            obstacles[ i ].setImage( carrotImage );
                            obstacles[ i ].type = 28;
                        }
                    }
                }
            }

            // frameCount keeps counting while paused, so Pause shows on three of every four frames
            // and blinks. Four offset copies in the score text colour outline the red text.
            if (iPaused && ((frameCount & 3) != 0)) {
                String sPause = "Pause";
                int yPause = getHeight() >> 1;
                int xPause = ((getWidth() - g.getFont().stringWidth(sPause)) >> 1);
                //? draw shadow
                g.drawString(sPause, xPause - 1, yPause, 0);
                g.drawString(sPause, xPause + 1, yPause, 0);
                g.drawString(sPause, xPause, yPause + 1, 0);
                g.drawString(sPause, xPause, yPause - 1, 0);
                //? draw pause
                g.setColor(0xff0000);
                g.drawString(sPause, xPause, yPause, 0);
            }

            // Shows the finished frame on screen.
            flushGraphics();

            // add one more obstacle every 25 seconds
            if (!iPaused && (obstacleCount < 25) && (System.currentTimeMillis() - lastSpawnTime > 25L * 1000L)) {
                // Uses the constructor's type mapping. reset follows setImage, then the count
                // grows and the 25 s clock restarts; time spent paused also counts toward the 25
                // s.
                int type = random.nextInt() % 3;
                if(type == 2) {
                    obstacles[ obstacleCount ].setImage( trapImage, 18, 17 );
                    obstacles[ obstacleCount ].type = 22;
                } else if(type >= -1) {
                    obstacles[ obstacleCount ].setImage( carrotImage );
                    obstacles[ obstacleCount ].type = 28;
                } else {
                    obstacles[ obstacleCount ].setImage( cabbageImage );
                    obstacles[ obstacleCount ].type = 29;
                }
                obstacles[ obstacleCount ].reset();
                obstacleCount++;
                lastSpawnTime = System.currentTimeMillis();
            }

            try { // reduce CPU load
                // Fixed sleep per frame; the frame rate also depends on drawing time.
                Thread.sleep(66);
            } catch (Exception ex) {
            }

            // Reread under the lock so changes from keyPressed or pauseGame are seen whole before
            // the next frame.
            synchronized(this) {
                running = (screen == 2);
                iPaused = paused;
            }
        }
        // Reached only when lives ran out; leaving for the menu skips the result display and table
        // update.
        if( lives == 0 ) {
            String sGameOver = "Game over";
            //? draw shadow
            int iY = ( ( getHeight() >> 1 ) - g.getFont().getHeight() );
            int iX = ( ( getWidth() - g.getFont().stringWidth( sGameOver ) ) >> 1 );
            g.setColor(0);
            g.drawString( sGameOver, iX - 1, iY, 0 );
            g.drawString( sGameOver, iX + 1, iY, 0 );
            g.drawString( sGameOver, iX , iY + 1, 0 );
            g.drawString( sGameOver, iX, iY - 1, 0 );
            //? draw caption
            g.setColor(0xff0000);
            g.drawString( sGameOver, iX, iY, 0 );

            sGameOver = "Your Score: " + score;
            //? draw shadow
            iY = ( getHeight() >> 1 );
            iX = ((getWidth() - g.getFont().stringWidth(sGameOver)) >> 1);
            g.setColor(0);
            g.drawString( sGameOver, iX - 1, iY, 0 );
            g.drawString( sGameOver, iX + 1, iY, 0 );
            g.drawString( sGameOver, iX , iY + 1, 0 );
            g.drawString( sGameOver, iX, iY - 1, 0 );
            //? draw score
            g.setColor(0xff0000);
            g.drawString( sGameOver, iX, iY, 0 );

            flushGraphics();
            try {
                // Holds the result on screen for five seconds before the table is updated.
                Thread.sleep(5000);
            } catch (Exception ex) {
            }

            // If the score ranks, entries from its slot down move one place and the tenth drops
            // out. For example, rank 5 copies rows 8..5 into 9..6 and stores the score at 5, where
            // the old name shows until setName replaces it.
            newScoreIndex = findRank();
            if (newScoreIndex != -1) {
                for (int iItem = 9; iItem > newScoreIndex; iItem--) {
                    names.setElementAt(names.elementAt(iItem - 1), iItem);
                    scores[iItem] = scores[iItem - 1];
                }

                scores[newScoreIndex] = score;
                // Opens name entry and switches to the score table.
                game.showNameBox();
                screen = 5;
            } else  screen = 1;

            // A finished game cannot be resumed.
            canResume = false;
        }
        // Paints the chosen screen into the buffer and flushes it, then restarts the menu music
        // and clears gameThread so a new game can start.
        paint(g);
        flushGraphics();
        playMusic();
        gameThread = null;
        repaint();
    }

    /**
     * Fixes the name at five characters, the length readRecord expects: "Bob" gets two trailing
     * spaces and "Alexander" is cut to "Alexa". The result is stored at newScoreIndex.
     */
    public final void setName(String name) {
        String sN;
        if (name.length() <= 5) {
            sN = name;
            while (sN.length() < 5) sN += ' ';
        } else sN = name.substring(0, 5);
        names.setElementAt(sN, newScoreIndex);
    }

    /**
     * Opens the store without creating it, so on a first run the open throws and defaults are
     * used. Record 1 holds everything, and any read failure, such as a short record, also falls
     * back to defaults.
     */
    private void loadOptions() {
        boolean fail = true;

        try {
            RecordStore options = RecordStore.openRecordStore("hOptions", false);

            if (options.getNumRecords() > 0) {
                ByteArrayInputStream bais = new ByteArrayInputStream(options.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);
                fail = !readRecord(dis);

                dis.close();
            }
            options.closeRecordStore();
        } catch(Exception ex) {
            fail = true;
        }

        if( fail ) {
            setDefaults();
        }
    }

    /**
     * Volume 80, vibration and backlight both on (bits 1 and 2), and the default score table.
     */
    private void setDefaults() {
        soundLevel = 80;

        optionFlags = 3;
        resetScores();
    }

    /**
     * Creates the store if needed, adds the record on the first save and overwrites record 1 after
     * that; store errors are ignored.
     */
    private void saveOptions() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        writeRecord(dos);

        byte[] data = baos.toByteArray();

        try {
            RecordStore options = RecordStore.openRecordStore("hOptions", true);

            if (options.getNumRecords() == 0) options.addRecord(data, 0, data.length);
            else options.setRecord(1, data, 0, data.length);

            options.closeRecordStore();
        } catch(Exception ex) {}
    }

    /**
     * Layout: two ints, ten int scores, then ten names as two-byte chars with no length prefix.
     * With five-character names this is 4+4+40+100 = 148 bytes, matching readRecord.
     */
    private void writeRecord(DataOutputStream dos) {
        try {
            dos.writeInt(soundLevel);
            dos.writeInt(optionFlags);

            for(int i = 0; i < 10; i++) dos.writeInt(scores[i]);
            for(int i = 0; i < 10; i++) dos.writeChars((String) names.elementAt(i));
        } catch(Exception ex) {}
    }

    /**
     * Reads the same layout. Names are appended, so the vector must be empty beforehand, as it is
     * at construction. Returns false on any read error.
     */
    private boolean readRecord(DataInputStream dis) {
        boolean fail = false;

        try {
            soundLevel = dis.readInt();
            optionFlags = dis.readInt();

            for(int i = 0; i < 10; i++) scores[i] = dis.readInt();
            for(int i = 0; i < 10; i++) {
                String szName = "";
                for(int j = 0; j < 5; j++) szName += dis.readChar();
                names.addElement(szName);
            }
        } catch (Exception ex) {fail = true;}

        return !fail;
    }

    /**
     * Any player that ends or stops frees the shared soundReady flag; the event is not checked
     * against the player that was started.
     */
    public final void playerUpdate(Player player, String s, Object o) {
        if (s == PlayerListener.END_OF_MEDIA || s == PlayerListener.STOPPED) {
            synchronized (this) {
                soundReady = true;
            }
        }
    }

    /**
     * Shared gate for all five players: true at start and after each end or stop event, and
     * cleared by each start.
     */
    private boolean soundReady = true;
}
