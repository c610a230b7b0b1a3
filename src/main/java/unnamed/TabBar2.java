package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A simple UI component that displays a horizontal row of selectable tabs.
 */
public final class TabBar2 {

  /**
   * Labels of this bar.
   */
  private String[] tabLabels;

  private int textColor;

  private int tabColor;

  private int selectedColor;

  private int arrowColor;

  private int selected;

  private int originX;

  private int originY;

  private int tabWidth;

  private int tabHeight;

  /**
   * Initializes the tab bar layout.
   * @param labels Tab names.
   * @param x Base X.
   * @param y Base Y.
   * @param w Single tab width.
   * @param h Target height.
   */
  public TabBar2(String[] labels, int x, int y, int w, int h) {
    this.textColor = 6310728;
    this.tabColor = 11444074;
    this.selectedColor = 16708034;
    this.arrowColor = 6310728;
    this.selected = 0; //default tab index
    
    // With null labels the position and size stay zero and the shared labels are left unchanged.
    if(labels == null){ //invalid label list
      return;
    }

    this.originX = x;
    this.originY = y;
    this.tabWidth = w;
    this.tabHeight = h;
    
    this.tabLabels = labels;
  }

  /**
   * Sets the active tab index.
   * @param idx Index.
   */
  public final void setSelected(int idx) {
    this.selected = idx;
  }

  /**
   * Returns the active tab index.
   * @return Selected index.
   */
  public final int getSelected() {
    return this.selected;
  }

  /**
   * Draws the tab bar tabs.
   * @param g Graphics context.
   */
  public final void paint(Graphics g) {
    if(this.tabLabels == null){ //label buffer is empty
      return;
    }
    
    int count = this.tabLabels.length;
    
    // An out-of-range selection draws nothing at all rather than clamping.
    if(this.selected < 0 || this.selected >= count){ //index out of bounds
      return;
    }
    
    for (int i = 0; i < count; i++) {
      g.setColor(i == this.selected ? this.selectedColor : this.tabColor);
      // Inset by 1 pixel on each side leaves a 2-pixel gap between adjacent tabs for the markers.
      g.fillRect(this.originX + i * this.tabWidth + 1, this.originY, this.tabWidth - 2, this.tabHeight);
      
      //draw the marker at the tab's left edge
      HudRenderer.drawSlashes(g, this.arrowColor, this.originX + i * this.tabWidth, this.originY + 5, -5, 6);
      if(i == count - 1){ //draw closing marker after the final tab
        // Count markers are drawn for count tabs, plus one more so the last tab is closed on its
        // right.
        HudRenderer.drawSlashes(g, this.arrowColor, this.originX + count * this.tabWidth, this.originY + 5, -5, 6);
      }
      
      g.setColor(this.textColor);
      // Anchor 17 is HCENTER|TOP, so the label is centred horizontally in its tab.
      g.drawString(this.tabLabels[i], this.originX + i * this.tabWidth + (this.tabWidth >> 1), this.originY, 17);
    }
  }

  /**
   * Advances selection to the next tab.
   * @return 1 if it wrapped, 0 otherwise.
   */
  public final int selectNext() {
    this.selected++;
    // Wraps to the first tab; the return value lets callers react to passing the end.
    if(this.selected >= this.tabLabels.length){
      this.selected = 0;
      return 1;
    }
    return 0;
  }

  /**
   * Moves selection to the previous tab.
   * @return 1 if it wrapped, 0 otherwise.
   */
  public final int selectPrevious() {
    this.selected--;
    if(this.selected < 0){
      this.selected = this.tabLabels.length - 1;
      return 1;
    }
    return 0;
  }
}
