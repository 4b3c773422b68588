import javax.microedition.lcdui.Graphics;

/**
 * A screen transition: black bars close in from the top and the bottom.
 */
public class Transition {

    private int step;

    /** Draws one step; true once the transition is finished. */
    public boolean render(Graphics g, int width, int height) {
        this.step++;
        // Each bar is step/16 of the height: height 320 at step 4 gives 80 px, and at step 8 the
        // bars meet.
        int h = (height * this.step / 8) >> 1;
        g.setColor(0);
        g.fillRect(0, 0, width, h);
        g.fillRect(0, height - h, width, h);
        return this.step >= 8;
    }
}
