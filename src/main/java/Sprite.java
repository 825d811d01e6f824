// base of everything drawn on the street: the hero, the crosshair and the enemies
public abstract class Sprite {

    // top left corner on the screen
    public int x, y;
    public boolean visible;
    // a Runnable sprite loops while this is true
    boolean isRunning = true;
    // GameLevel plays a shot's sound only while this is true
    boolean ready = true;

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setRunning(boolean running) {
        isRunning = running;
    }
}
