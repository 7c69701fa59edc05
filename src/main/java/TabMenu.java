import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The tabs of the inventory panel: a title and a man.png icon frame for each tab. */
final class TabMenu {
    static int selectedTab;

    private static String[] titles;

    private static int[] iconFrames;

    static void init(int selected, String[] tabTitles, int[] icons) {
        selectedTab = selected;
        titles = tabTitles;
        iconFrames = icons;
    }

    /** Left and right turn to the next tab, wrapping round. Returns true when the key was used. */
    static boolean handleKey(int action) {
        if (action == Canvas.LEFT) {
            selectedTab = (selectedTab + titles.length - 1) % titles.length;
            return true;
        }
        if (action == Canvas.RIGHT) {
            selectedTab = (selectedTab + 1) % titles.length;
            return true;
        }
        return false;
    }

    /**
     * Draws the panel at the translated origin, the tabs with their icons, the selected one marked,
     * and its title; the rows below y 44 are left to the caller. With clear the screen behind is
     * blacked out first.
     */
    static void paint(Graphics g, boolean clear) {
        if (clear) {
            g.setColor(0);
            g.fillRect(-g.getTranslateX(), -g.getTranslateY(), 240, 320);
        }
        g.drawImage(GameCanvas.panelBorder1, 0, 0, Graphics.TOP | Graphics.LEFT);
        int tabWidth = (GameCanvas.panelWidth - 8) / titles.length;
        for (int i = 0; i < titles.length; i++) {
            if (i == selectedTab) {
                g.drawImage(GameCanvas.tiaoImage, 4 + i * tabWidth, 4, Graphics.TOP | Graphics.LEFT);
            }
            GameCanvas.manSprites.drawSprite(g, iconFrames[i], 4 + i * tabWidth + (tabWidth - 16 >> 1), 5);
        }
        g.setColor(4274466);
        g.drawString(titles[selectedTab], GameCanvas.panelWidth >> 1, 24, Graphics.TOP | Graphics.HCENTER);
    }
}
