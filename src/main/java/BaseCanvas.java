/*
 * Switches to full screen before reading the size, so the static sizes that menus and drawing use
 * are the full screen's. Each new canvas overwrites them, and MissionGame.menuFont must already be
 * set.
 */
import javax.microedition.lcdui.Canvas;

/**
 * The full-screen Canvas that MissionGame draws on, with the sizes it reads from the device.
 */
public abstract class BaseCanvas extends Canvas {
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * The height that play is drawn in. The HUD sits at its foot, so it is the whole screen.
	 */
	public static int screenPlayHeight;
	public static int fontHeight;

	protected BaseCanvas() {
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		screenPlayHeight = screenHeight;
		fontHeight = MissionGame.menuFont.getHeight();
	}
}
