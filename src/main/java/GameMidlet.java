/*
 * The host calls startApp at launch and on every resume. The game is made only on the first call,
 * so a resume keeps the running game. instance lets quit reach the MIDlet from a static call.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the phone runs this MIDlet, which shows the one MissionGame.
 */
public class GameMidlet extends MIDlet {
	static GameMidlet instance;
	MissionGame game;

	protected void startApp() {
		instance = this;
		if (game == null) {
			game = new MissionGame();
		}
		Display.getDisplay(this).setCurrent(game);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * Ends the MIDlet, for the title menu's exit entry. The host hides the canvas as it ends the
	 * MIDlet, which hideNotify takes for a suspend, so the game's loop is stopped again after it.
	 */
	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		MissionGame.state = -1;
	}
}
