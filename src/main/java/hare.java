/*
 * Runs the game as the application. It shows the game screen on start and pauses the game on pause
 * or destroy. It offers a name box whose OK command hands the entered name to the game and returns
 * to the game screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * hare -- main class MIDlet
 */


public class hare extends MIDlet implements CommandListener {

    private static final Command okCommand = new Command("OK", Command.OK, 1);
    private GameScreen game = new GameScreen(this);
    /**
     * The field holds at most 5 characters and starts with "Guest".
     */
    TextBox nameBox = new TextBox("Enter your name", "Guest", 5, TextField.ANY);


    public hare() {
        nameBox.addCommand(okCommand);
        nameBox.setCommandListener(this);
    }

    public final void showNameBox() {
        Display.getDisplay(this).setCurrent(nameBox);
    }


    /**
     * The platform may call this again after pauseApp, so each call shows the game and starts the
     * music.
     */
    public final void startApp() {
        Display.getDisplay(this).setCurrent(game);
        game.playMusic();
    }

    public final void pauseApp() {
        game.pauseGame();
    }


    public final void destroyApp(boolean unconditional) {
        game.pauseGame();
    }

    /**
     * notifyDestroyed does not call destroyApp, so the game is paused here first.
     */
    final void exit() {
        destroyApp(false);
        notifyDestroyed();
    }

    public final void commandAction(Command c, Displayable s) {
        if ( c.equals(okCommand) ) {
            game.setName( nameBox.getString() );
            Display.getDisplay(this).setCurrent(game);            
        } else
            System.out.println("zaebis: "+c);
    }


}
