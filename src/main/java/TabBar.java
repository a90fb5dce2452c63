/*
 * Lays out and draws a horizontal row of tabs at the top of the panel and moves the selection with
 * the left and right keys. setTabs must run before paint or handleKey: it stores labels, icons and
 * mode in static fields, resets the selection to the first tab and computes even spacing from the
 * panel width. In mode 0 paint draws every label, while other modes draw text only for the
 * selected tab and a sprite frame for the others.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TabBar {

    private static String[] labels;
    private static int[] icons;
    public static int selectedIndex;
    private static int mode;
    
    private static int itemWidth;
    private static int startX;

    public static void setTabs(int tabType, String[] labels, int[] icons,
            int selectedIndex) {
        mode = tabType;
        TabBar.labels = labels;
        TabBar.icons = icons;
        TabBar.selectedIndex = 0;
        int width = Game.font.stringWidth(labels[0]);
        // Spacing uses the first label's width for every tab; e.g. panelWidth 240, width 40 and 4
        // labels give 74 spare pixels, margin 14, startX 17 and itemWidth 54.
        int marginAndSpace = Game.panelWidth - 2*3 - labels.length*width;
        int margin = marginAndSpace / (labels.length+1);
        startX = margin + 3;
        itemWidth = width + margin;
    }

    public static void paint(Graphics g, boolean left) {
        int x1 = 0;
        int y1 = 0;
        int x2 = Game.panelWidth;
        int y2 = Game.panelHeight;
        // The left layout uses a fixed 240x320 spacing for this paint only.
        int startX = TabBar.startX;
        int itemWidth = TabBar.itemWidth;
        if (left) {
            x2 = 240;
            y2 = 320;
            startX = 15;
            itemWidth = 60;
        }
        Game.drawPanel(g, x1, y1, x2, y2, true);
        g.setColor(0x580000);
        // Divider under the tab row, 8 pixels below one line height.
        g.drawLine(x1+1, y1+Game.lineHeight+8, x2-2, y1+Game.lineHeight+8);
        for (int i = 0; i < labels.length; i++) {
            if (mode == 0) {
                int y;
                int color;
                // The selected label is drawn 2 pixels higher and in a different color.
                if (selectedIndex == i) {
                    y = 4;
                    color = 0x9589F0;
                } else {
                    y = 6;
                    color = 0x66686D;
                }
                g.setColor(color);
                g.drawString(labels[i], x1 + startX + i*itemWidth, y1+y, Graphics.TOP | Graphics.LEFT);
            } else {
                if (selectedIndex == i) {
                    g.drawString(labels[i], x1 + startX + i*itemWidth, y1+6, Graphics.TOP | Graphics.LEFT);
                } else {
                    // In icon mode only the selected tab shows text; the others draw a frame from
                    // World.sprites.
                    World.sprites.drawFrame(g, icons[i], x1 + startX + i*itemWidth, y1 + 5);
                }
            }
        }
    }

    public static boolean handleKey(int key) {
        // Returns true only when the selection moved; presses past the first or last tab and other
        // keys return false for the caller to handle.
        if (key == Canvas.LEFT && selectedIndex > 0) {
            -- selectedIndex;
            return true;
        } else if (key == Canvas.RIGHT && selectedIndex < labels.length -1) {
            ++ selectedIndex;
            return true;
        }
        return false;
    }

}
