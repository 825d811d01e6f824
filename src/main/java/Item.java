/*
 * A sprite placed at the given coordinates and drawn with one image loaded in its constructor;
 * load errors are swallowed there.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Item extends Sprite {

    
    public Image image;
    
    public Item(int x, int y) {
        try {
            this.x = x;
            this.y = y;
            image = Image.createImage("/zx1.png");
        } catch (Exception ex) {
        }
    }

    final void draw(Graphics g) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
