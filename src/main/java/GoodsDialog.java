/**
 * Builds and paints a panel for one goods level of the owning TownGoodsScreen: a wrapped
 * description, an icon with a rank title and gold cost beside it, a wrapped badge text, and one to
 * three buttons. The constructor sets the texts first, because layoutWidth measures them to size
 * the dialog. It then reads a level-table value to place the buttons in one row or in a stacked
 * column, and centres the text block above them. draw later walks the same vertical steps that
 * layoutWidth adds up, starting from textY, so the two must change together.
 */
public final class GoodsDialog extends Dialog {
    private int level;
    private int rank;
    private int labelBase;
    private int textWidth;
    private int textHeight;
    private String titleText;
    private String subtitleText;
    private String badgeText;

    public GoodsDialog(TownGoodsScreen parent, int mode, int width, int minHeight, int level, int reserved, int style) {
        super(parent, width, minHeight, null, null, 1, style);
        this.level = level;
        // Base localization index for this level. The description uses it directly, and each
        // rank's badge uses base plus rank. For example, level 2 gives base 30, so rank 1 in mode
        // 0 reads key T31.
        labelBase = 20 + level * 5;
        // Icon cell size from the parent. The width places the title beside the icon in draw, and
        // the height drives the vertical layout.
        int[] cell = parent.getSlotSize(level);
        textWidth = cell[0];
        textHeight = cell[1];
        rank = ((TownGoodsScreen) this.owner).getGoodsLevel(level);
        // Mode 0 shows the current rank, and any other mode previews the next one. In both
        // branches the cost index is the displayed rank minus one: rank 2 in mode 1 shows rank 3
        // and getGoldCost(level, 2).
        if (mode == 0) {
            titleText = Localization.get("T100") + " " + Integer.toString(rank);
            subtitleText = Localization.get("T101") + " " + Integer.toString(TownGoodsScreen.getGoldCost(level, rank - 1));
            badgeText = Localization.get("T" + (labelBase + rank));
        } else {
            titleText = Localization.get("T100") + " " + Integer.toString(rank + 1);
            subtitleText = Localization.get("T101") + " " + Integer.toString(TownGoodsScreen.getGoldCost(level, rank));
            badgeText = Localization.get("T" + (labelBase + rank + 1));
        }
        // Must come after the text setup, because the measured height depends on badgeText,
        // labelBase and textHeight.
        int contentHeight = layoutWidth();
        // Value 0 lays the buttons side by side on one row. Value 1 stacks them at x 0 with
        // growing y.
        int placement = LevelTables.getValue(44);
        int spacing = 0;
        int extra = 0;
        int[] metrics = SpriteRenderer.getTileMetrics();
        // All buttons share one width: the widest of the labels T19 and T18, plus T286 when
        // v100Enabled. These ids match the label ids 19, 18 and 286 passed to the buttons below.
        int buttonWidth = SpriteRenderer.measureTextWidth(GameState.stages[5], Localization.get("T19"));
        int w18 = SpriteRenderer.measureTextWidth(GameState.stages[5], Localization.get("T18"));
        if (buttonWidth < w18) {
            buttonWidth = w18;
        }
        if (GameState.v100Enabled) {
            w18 = SpriteRenderer.measureTextWidth(GameState.stages[5], Localization.get("T286"));
            if (buttonWidth < w18) {
                buttonWidth = w18;
            }
        }
        // In a stacked layout each button is at least two thirds of the dialog width, passed
        // through fitToTiles.
        if (placement == 1 && buttonWidth < (this.width << 1) / 3) {
            buttonWidth = SpriteRenderer.fitToTiles((this.width << 1) / 3, this.width);
        }
        int buttonHeight = metrics[3];
        int padding = LevelTables.getValue(36);
        // Only the three-button row is checked. If three widths plus four paddings exceed the
        // width, the padding becomes an equal share of the leftover, clamped at 0. Example: width
        // 240, button 70 and padding 20 give 210 + 80 = 290 > 240, so padding becomes (240 - 210)
        // / 4 = 7.
        if (placement == 0 && mode != 0 && GameState.v100Enabled && ((buttonWidth * 3) + (padding << 2)) > width &&
                (padding = (width - (buttonWidth * 3)) / 4) < 0) {
            padding = 0;
        }
        int newH = this.gap + contentHeight + GameState.stages[4].getLineHeight();
        if (placement == 1) {
            // extra first counts the stacked buttons, matching the branches below, and then
            // becomes the stack height. Example: 3 buttons of height 30 with padding 8 give 3*30 +
            // 2*8 = 106, and the dialog grows by 106 - 30 = 76.
            extra = mode == 0 ? (rank < 4 && GameState.v100Enabled ? 2 : 1) : (GameState.v100Enabled ? 3 : 2);
            extra = (buttonHeight * extra) + (padding * (extra - 1));
            newH += extra - buttonHeight;
        }
        if (minHeight > newH) {
            newH = minHeight;
        }
        this.height = SpriteRenderer.alignHeight(newH, parent.getHeight(), 1);
        // The shift binds after the subtraction, so the dialog sits at half the parent height left
        // over, which centres it vertically.
        this.originY = parent.getHeight() - this.height >> 1;
        onCreate();
        int halfButton = buttonWidth >> 1;
        if (placement == 0) {
            spacing = this.gap;
            // The text is centred vertically in what remains after the content and one gap.
            this.textY = (this.height - contentHeight - this.gap) >> 1;
            if (mode == 0) {
                if (rank < 4 && GameState.v100Enabled) {
                    addItemAt(-padding, spacing, buttonWidth, buttonHeight, 19, 0, buttonWidth, 0, 33);
                    addItemFull(padding, spacing, buttonWidth, buttonHeight, 286, 2, 1, 0, 0, 33);
                    this.buttonCount = 2;
                } else {
                    addItemAt(0, spacing, buttonWidth, buttonHeight, 19, 0, halfButton, 0, 33);
                }
            } else {
                // Only the button labelled 18 receives this variant: 2 in mode 2, otherwise 0.
                int variant = mode == 2 ? 2 : 0;
                if (GameState.v100Enabled) {
                    addItemAt(0, spacing, buttonWidth, buttonHeight, 19, 0, halfButton, 0, 33);
                    // Three buttons in a row: 19 at the centre, with 18 and 286 offset to either
                    // side by half a button plus padding.
                    addItemFull(-((buttonWidth >> 1) + padding), spacing, buttonWidth, buttonHeight, 18, 1, variant, buttonWidth, 0, 33);
                    addItemFull((buttonWidth >> 1) + padding, spacing, buttonWidth, buttonHeight, 286, 2, 1, 0, 0, 33);
                } else {
                    addItemAt(-padding, spacing, buttonWidth, buttonHeight, 19, 0, buttonWidth, 0, 33);
                    addItemFull(padding, spacing, buttonWidth, buttonHeight, 18, 1, variant, 0, 0, 33);
                    this.buttonCount = 2;
                }
            }
        } else {
            // This value puts the last stacked button at y = height - gap, because buttonsY +
            // (n-1)*(buttonHeight+padding) equals buttonsY + extra - buttonHeight. The text is
            // then centred in the space above buttonsY, with the shift again applied to the
            // difference.
            int buttonsY = this.height - this.gap + buttonHeight - extra;
            this.textY = buttonsY - contentHeight >> 1;
            spacing = buttonHeight + padding;
            // Stacks run from top to bottom: 286 above 19 here, and 18 first in the other modes.
            // Button 19 always comes last.
            if (mode == 0) {
                if (rank < 4 && GameState.v100Enabled) {
                    addItemFull(0, buttonsY, buttonWidth, buttonHeight, 286, 2, 1, halfButton, 0, 1);
                    addItemAt(0, buttonsY + spacing, buttonWidth, buttonHeight, 19, 0, halfButton, 0, 1);
                } else {
                    addItemAt(0, buttonsY, buttonWidth, buttonHeight, 19, 0, halfButton, 0, 1);
                }
            } else {
                int variant = mode == 2 ? 2 : 0;
                if (GameState.v100Enabled) {
                    addItemFull(0, buttonsY, buttonWidth, buttonHeight, 18, 1, variant, halfButton, 0, 1);
                    buttonsY += spacing;
                    addItemFull(0, buttonsY, buttonWidth, buttonHeight, 286, 2, 1, halfButton, 0, 1);
                    addItemAt(0, buttonsY + spacing, buttonWidth, buttonHeight, 19, 0, halfButton, 0, 1);
                } else {
                    addItemFull(0, buttonsY, buttonWidth, buttonHeight, 18, 1, variant, halfButton, 0, 1);
                    addItemAt(0, buttonsY + spacing, buttonWidth, buttonHeight, 19, 0, halfButton, 0, 1);
                }
            }
        }
        // A final level-table offset moves the text block in both layouts.
        this.textY += LevelTables.getValue(45);
    }

    // Total height of the description, the title lines and the badge text.
    protected final int layoutWidth() {
        BitmapFont[] fonts = GameState.stages;
        int font = LevelTables.getValue(66);
        // This wrap width must equal the one in draw, or the line counts here and there would
        // differ.
        int mx = this.width - this.wrapWidth;
        // Adds up the same steps draw takes. First the description lines in the level-table font
        // and half a font-4 line. Then half the icon height plus two font-4 lines down to the
        // badge. Last, half a line and the badge lines in font 4.
        int base = SpriteRenderer.measureWrappedLines(Localization.get("T" + this.labelBase), font, mx) * fonts[font].getLineHeight();
        base += fonts[4].getLineHeight() >> 1;
        base += (this.textHeight >> 1) - fonts[4].getLineHeight();
        base += fonts[4].getLineHeight();
        base += fonts[4].getLineHeight() + (fonts[4].getLineHeight() >> 1);
        return base + (fonts[4].getLineHeight() >> 1)
                + SpriteRenderer.measureWrappedLines(this.badgeText, 4, mx) * fonts[4].getLineHeight();
    }

    public final void draw() {
        int startY = this.textY;
        BitmapFont[] fonts = GameState.stages;
        // Holds the width of a space in font 4. Two of them separate the icon from the title.
        int lineHeight = fonts[4].measureText(" ");
        int font = LevelTables.getValue(66);
        int mx = this.width - this.wrapWidth;
        int lineCount = SpriteRenderer.measureWrappedLines(Localization.get("T" + this.labelBase), font, mx);
        SpriteRenderer.drawWrappedText(Localization.get("T" + this.labelBase), font, this.width >> 1, startY, 1, mx, 0);
        startY += lineCount * fonts[font].getLineHeight() + (fonts[4].getLineHeight() >> 1);
        // Width of the icon, two spaces and the title, centred as one block at startX.
        int textWidth = this.textWidth + (lineHeight << 1) + fonts[4].measureText(this.titleText);
        int startX = (this.width - textWidth) >> 1;
        int xx = startX;
        int yy = startY;
        int editMode = ((TownGoodsScreen) this.owner).mode;
        int lvl = this.level;
        int i;
        int j;
        // Icon frames depend on the owner's mode and on three level bands: below 7, 7 to 12, and
        // 13 and up. Each draws a background frame and then an overlay. In mode 0, level 4 uses
        // sheet 3 frames 1 and 2*4+8 = 16.
        if (editMode == 0) {
            if (lvl < 7) {
                SpriteRenderer.drawFrame(3, 0 + 1, xx, yy);
                SpriteRenderer.drawFrame(3, (lvl << 1) + 7 + 1, xx, yy);
            } else if (lvl < 13) {
                j = lvl - 7;
                SpriteRenderer.drawFrame(3, 3, xx, yy);
                // Band offset 3 takes its overlay from wantedLevelsB[3]. Offset 1 adds a second
                // overlay from wantedLevelsB[1].
                if (j == 3) {
                    SpriteRenderer.drawFrame(3, 3, xx, yy);
                    SpriteRenderer.drawFrame(3, ((TownGoodsScreen) this.owner).wantedLevelsB[j] - 1 + 39, xx, yy);
                } else {
                    SpriteRenderer.drawFrame(3, (j << 1) + 21 + 1, xx, yy);
                }

                if (j == 1) {
                    SpriteRenderer.drawFrame(3, ((TownGoodsScreen) this.owner).wantedLevelsB[j] - 1 + 43, xx, yy);
                }
            } else {
                j = lvl - 13;
                SpriteRenderer.drawFrame(3, 5, xx, yy);
                SpriteRenderer.drawFrame(3, (j << 1) + 33 + 1, xx, yy);
            }
        } else if (lvl < 7) {
            SpriteRenderer.drawFrame(29, 0, xx, yy);
            SpriteRenderer.drawFrame(lvl + 4, 1, xx, yy);
        } else if (lvl < 13) {
            j = lvl - 7;
            SpriteRenderer.drawFrame(29, 2, xx, yy);
            // In this band the sheet follows the level and the frame comes from wantedLevelsB.
            SpriteRenderer.drawFrame(j + 11, ((TownGoodsScreen) this.owner).wantedLevelsB[j], xx, yy);
        } else {
            j = lvl - 13;
            SpriteRenderer.drawFrame(29, 4, xx, yy);
            SpriteRenderer.drawFrame(j + 17, 1, xx, yy);
        }

        startX += this.textWidth + (lineHeight << 1);
        // Below rank 4, the title and cost lines meet at the icon's middle. From rank 4 only the
        // title is drawn, centred on the icon.
        if (this.rank < 4) {
            i = startY + ((this.textHeight >> 1) - fonts[4].getLineHeight());
        } else {
            i = startY + ((this.textHeight >> 1) - (fonts[4].getLineHeight() >> 1));
        }

        fonts[4].drawText(this.titleText, startX, i, 0);
        if (this.rank < 4) {
            i += fonts[4].getLineHeight();
        } else {
            i += fonts[4].getLineHeight() >> 1;
        }

        if (this.rank < 4) {
            fonts[4].drawText(this.subtitleText, startX, i, 0);
        }

        // Both rank branches reach startY plus half the icon height here, so the badge lands two
        // font-4 lines below that, as layoutWidth assumes. The variables font and i are reused
        // below as the badge's y and x.
        i += fonts[4].getLineHeight() + (fonts[4].getLineHeight() >> 1);
        font = (fonts[4].getLineHeight() >> 1) + i;
        i = this.width >> 1;
        mx = this.width - this.wrapWidth;
        SpriteRenderer.drawWrappedText(this.badgeText, 4, i, font, 1, mx, 0);
    }
}
