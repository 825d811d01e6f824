/*
 * Counts down a fixed number of 100 ms ticks on its own thread and draws a splash for the current
 * point in that count: a spinner and growing red bar for the first half, then the title image. The
 * run loop ends one pass after the count reaches zero, so a caller can poll the thread's liveness
 * to know the splash is done.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// splash screen with a timed progress bar
public final class LoadingBar implements Runnable {

    private boolean running = true;
    private int remaining;
    private int total;
    // title image, loaded by name
    private Image titleImage;
    private Image spinnerImage;

    public LoadingBar(int remaining, String imageName) {
        this.remaining = remaining;
        this.total = remaining;

        try {
            titleImage = Image.createImage("/" + imageName + ".png");
            spinnerImage = Image.createImage("/loading.gif");
        } catch (Exception ex) {
            System.out.println(imageName + " wrong");
        }
    }

    // paints the title image in the second half, the progress bar before it
    protected final void drawProgress(Graphics g) {
        if (remaining < total / 2) {
            // draw title image
            g.drawImage(titleImage, 88, 0, Graphics.HCENTER | Graphics.TOP);
        } else {
            g.drawImage(spinnerImage, 88, 40, Graphics.HCENTER | Graphics.TOP);

            g.setColor(255, 0, 0);
            // dx is zero or negative, so -dx*4 grows with elapsed ticks: with total 70 and
            // remaining 50, dx is -10 and the bar is 40 px wide.
            int dx = (remaining - total) / 2;
            g.fillRect(38, 196, -dx * 4, 8);
            g.setColor(0, 0, 0);
            g.drawRect(37, 195, 102, 9);
        }
    }

    public final void run() {
        while (running) {
            try {
                if (remaining > 0) {
                    --remaining;
                } else {
                    running = false;
                }
                Thread.sleep(100);
            } catch (Exception exc) {
            }
        }
    }
}
