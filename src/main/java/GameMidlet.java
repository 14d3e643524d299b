/*
 * Starts the game by creating one GameScreen and making it current, and lets that screen end the
 * application through closeMidlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

    private GameScreen screen;

    // The screen is created once; a resume after pauseApp shows the same one.
    protected void startApp() {
        if(this.screen == null) {
            this.screen = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(this.screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    // Called by GameScreen's run() once exitGame has run
    public final void closeMidlet() {
        // destroyApp does nothing here; notifyDestroyed tells the platform the MIDlet has ended.
        destroyApp(true);
        notifyDestroyed();
    }
}
