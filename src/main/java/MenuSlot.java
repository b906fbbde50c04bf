/*
 * Keeps a list of strings, a window of rows starting at first, and a selected index. onKey moves
 * the selection or the window, and update and tick advance a counter that animates the selection
 * mark and the scroll mark. draw renders the window across the screen over its frame, and show and
 * prepare reset the counter and the position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu or a text panel, centred across the screen. As a list (the title menu, the pause menu,
 * the mission list) up and down move the selection; as a page (closeOnSelect: help, about and
 * messages) they scroll the text, down to its last line.
 */
public class MenuSlot {
	/**
	 * The mark beside the selected item of a list.
	 */
	public static Image icon;
	public String[] items;
	/**
	 * Rows shown at once.
	 */
	public int rows;
	/**
	 * The y of the first row. The panel's frame starts 5 px above it.
	 */
	public int top;
	public boolean showFrame = true;
	/**
	 * The selection mark bobs, one step a call of update.
	 */
	public boolean animated = true;
	public int textColor = 0xffff00;
	public boolean centered = true;
	/**
	 * A page to read and close, not a list to choose from.
	 */
	public boolean closeOnSelect;
	private Image background;
	private int padding;
	private int spacing;
	private int width;
	private int visibleRows;
	private int selected;
	/**
	 * Index of the item in the top row; at most rows items are drawn from it.
	 */
	int first;
	private int ticks;

	/**
	 * padding widens the frame on each side of the items' width, top is the first row's y, and
	 * spacing is the gap in px between rows.
	 */
	public MenuSlot(Image background, String[] items, int padding, int top, int visibleRows,
			int spacing, int width) {
		this.background = background;
		this.items = items;
		this.padding = padding;
		this.top = top;
		// rows starts at the full visibleRows; show(true) may shrink it, and visibleRows keeps the
		// limit for later calls.
		this.rows = visibleRows;
		this.visibleRows = visibleRows;
		this.spacing = spacing;
		this.width = width;
	}

	public void show() {
		show(false);
	}

	/**
	 * Restarts the panel's animation. With all set it shows as many lines as it has, up to the
	 * rows it was made with.
	 */
	public void show(boolean all) {
		if (all) {
			// For example, 3 items with visibleRows 8 give rows 3, so the frame and the scroll
			// test fit the text.
			rows = Math.min(items.length, visibleRows);
		}
		ticks = 0;
	}

	/**
	 * Back to the first item and the first line.
	 */
	public void prepare() {
		selected = 0;
		first = 0;
	}

	public void update() {
		if (animated) {
			ticks++;
		}
	}

	/**
	 * Counts frames for the blinking scroll mark of a page.
	 */
	public void tick() {
		ticks++;
	}

	/**
	 * 1 is up and 2 down. A list wraps around; a page stops at its first and last line.
	 */
	public void onKey(int key) {
		if (key != 1 && key != 2) {
			return;
		}
		if (closeOnSelect) {
			if (key == 1 && first > 0) {
				first--;
			} else if (key == 2 && first + rows < items.length) {
				first++;
			}
			return;
		}
		// Adding items.length - 1 is one step back that stays non-negative: with 4 items, up from
		// 0 gives (0 + 3) % 4 = 3.
		selected = (selected + (key == 1 ? items.length - 1 : 1)) % items.length;
		// Keeps the selection inside the window: with rows 3 and first 0, moving to 4 sets first
		// to 2, and wrapping back to 0 sets first to 0.
		if (selected < first) {
			first = selected;
		} else if (selected >= first + rows) {
			first = selected - rows + 1;
		}
	}

	public int selectedIndex() {
		return selected;
	}

	private int rowHeight() {
		return BaseCanvas.fontHeight + spacing;
	}

	/**
	 * From the frame's top, 5 px above the first row, to 5 px below the last.
	 */
	public int height() {
		// Takes the smaller of rows and items, so a short list's frame ends below its last line
		// instead of below empty rows.
		return Math.min(rows, items.length) * rowHeight() + 10;
	}

	public void draw(Graphics g) {
		int w = width + 2 * padding;
		int x = (BaseCanvas.screenWidth - w) / 2;
		g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		g.setFont(MissionGame.menuFont);
		if (showFrame) {
			g.setColor(0x102040);
			g.fillRect(x, top - 5, w, height());
			g.setColor(0xffffff);
			g.drawRect(x, top - 5, w - 1, height() - 1);
		}
		// The background image is drawn over the filled frame, at the frame's top-left corner.
		MissionGame.drawImageAt(g, background, x, top - 5);
		for (int row = 0; row < rows && first + row < items.length; row++) {
			String item = items[first + row];
			int y = top + row * rowHeight();
			int itemX = centered
					? (BaseCanvas.screenWidth - MissionGame.menuFont.stringWidth(item)) / 2 : x;
			if (showFrame && !closeOnSelect && first + row == selected) {
				if (icon != null) {
					// (ticks & 1) pulls the mark 1 px further left on odd ticks, which makes the
					// bob; the 3 px gap keeps it off the text.
					g.drawImage(icon, itemX - icon.getWidth() - 3 - (ticks & 1),
							y + (BaseCanvas.fontHeight - icon.getHeight()) / 2,
							Graphics.TOP | Graphics.LEFT);
				}
				MissionGame.drawOutlinedText(g, item, itemX, y, 0, 0xffffff);
			} else {
				g.setColor(textColor);
				g.drawString(item, itemX, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		// A page with lines below the last row shown blinks the scroll-down mark at its foot.
		Image more = MissionGame.hlpSdImage;
		// (ticks & 2) == 0 holds for two ticks of every four, so the mark shows for two ticks and
		// hides for two.
		if (closeOnSelect && more != null && first + rows < items.length && (ticks & 2) == 0) {
			g.drawImage(more, (BaseCanvas.screenWidth - more.getWidth()) / 2,
					top + rows * rowHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}
}
