/*
 * The first startApp builds a GameCanvas and starts its splash, and later calls show the current
 * screen again. initGame then builds the InputState canvas with its own GameCanvas, and startGame
 * shows that canvas and runs its frame loop on a new thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class CMidlet extends MIDlet {
    private InputState canvas;
    private GameCanvas splash;

    protected void startApp() {
        if (splash == null) {
            (splash = new GameCanvas(this)).startSplash();
        } else if (GameCanvas.currentScreen() != null) {
            // On a resume the game's screen is shown again.
            Display.getDisplay(this).setCurrent(GameCanvas.currentScreen());
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // The frame loop stops after its current frame and then calls notifyDestroyed.
        InputState.running = false;
    }

    // Called by the splash once it has finished.
    public void initGame() {
        canvas = new InputState(this);
        canvas.game = new GameCanvas();
        canvas.game.reset();
    }

    public void startGame() {
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }
}
