/*
 * Draws a vertical list of image buttons with text labels and tracks which one is selected,
 * wrapping at both ends. The no-argument constructor loads the images, and the other constructors
 * then fill the labels: the main list, a three-level list for mode 0, or a list that begins with a
 * continue entry for other modes. The owner calls moveUp and moveDown on input and reads
 * getSelectedIndex and getMode to act on a choice.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuView
{
	public String[] items;
	/**
	 * mode defaults to 1, so the two-argument constructor reports the same mode as a non-zero
	 * menumode.
	 */
	private int selectedIndex = 0,mode=1;
	public int itemCount;
	private Image background, selectedButton, button;

	public MenuView()
	{
		try {
			background =
					Image.createImage("/btns_bg.gif");
			selectedButton =
					Image.createImage("/btns_O.png");
			button = Image.createImage("/btns.png");
		} catch (Exception e) {
		}
	}

	public MenuView(int width, int height) {
		this();
		items = new String[] { "Начать", "Описание", "Музыка",
				"Лучшие", "Места Мира", "О игре", "Выход" };
		itemCount = items.length;
	}

	public MenuView(int width, int height, int menumode)
	{
		this();
		mode = menumode;
		if(mode==0)
		{
			items = new String[] { "Уровень 1", "Уровень 2","Уровень 3"};
		}
		else
		{
			items = new String[] { "Продолжить", "Описание", "Музыка","Лучшие", "Места Мира", "О игре", "Выход" };
		}
		itemCount = items.length;
	}

	public final void paint(Graphics g)
	{
		g.setColor(0x666666);
		g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL ));
		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < itemCount; ++i) {
			if (i == selectedIndex) {
				g.setColor(0xffffff);
				// Rows are 22 pixels apart from y = 42: item 0 at 42, item 1 at 64. Labels sit 3
				// pixels lower and 15 pixels right of the button.
				g.drawImage(selectedButton, 65, 20 + (i + 1) * 22,
						Graphics.TOP | Graphics.LEFT);
				g.drawString(items[i], 80, 23 + (i + 1) * 22,
						Graphics.TOP | Graphics.LEFT);
				g.setColor(0x666666);
			} else {
				g.drawImage(button, 65, 20 + (i + 1) * 22,
						Graphics.TOP | Graphics.LEFT);
				g.drawString(items[i], 80, 23 + (i + 1) * 22,
						Graphics.TOP | Graphics.LEFT);
			}
		}

	}

	public final void moveUp() 
	{
		// From the top entry, selection wraps to the last, itemCount - 1.
		selectedIndex = (selectedIndex > 0) ? (selectedIndex - 1)
				: (itemCount - 1);
	}

	public final void moveDown()
	{
		selectedIndex = (selectedIndex < itemCount - 1) ? (selectedIndex + 1)
				: 0;
	}

	public final int getSelectedIndex()
	{
		return selectedIndex;
	}

	/**
	 * Replaces a label only; itemCount and the selection are unchanged.
	 */
	public final void setItem(int index, String string) {
		items[index] = string;
	}

	public final int getMode()
	{
		return mode;
	}

}
