/*
 * Draws every screen of a tile-based tycoon game onto a MIDP Graphics, choosing a painter from the
 * inherited mode value on each frame. paintScreen advances the tick counter, dispatches to one or
 * more screen painters, and then layers the pop-up menu, the soft-key prompt and the mode 8 info
 * line on top. The painters share the inherited game fields, partly through the static state
 * reference that the constructor sets, so that reference must exist before any static helper runs.
 * Most images come from sprite sheets through drawImageClip, which clips to the target rectangle
 * and shifts the sheet so that one cell shows; painters reset the clip to the full screen
 * afterwards. The street view draws its back layers first, then buildings, then front layers, so
 * near objects cover far ones.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Uses the screen size, mode, tick, menu, grid and player data it inherits, and only draws; apart
 * from scroll, blink and ticker counters it changes no game state.
 */
final class GameScreen extends TycoonGame {

    // The game itself, for the static methods below that reach its fields.
    static GameScreen state;

    /**
     * Set after the mode 3 splash and its two captions are first drawn, so loadSplash and its
     * image loads run only once per instance.
     */
    private boolean splashDrawn = false;

    /**
     * Corner points of a 152-wide isometric diamond, indexed by side 0 to 3: top, right, bottom
     * and left. paintMovers adds them to a mover's origin to get its start and end points.
     */
    final int[][] isoCorners = {{76, 2}, {150, 76}, {76, 150}, {2, 76}};

    /**
     * Per-slot offsets from the point (120, 136) where paintSlotStack and paintBuildingStack place
     * their 64-wide images. Slot 1, for example, lands at (56, 120).
     */
    static final int[][] arrowOffsets = {{-32, -32}, {-64, -16}, {0, -16}, {-32, 0}};

    /**
     * Becomes true once the loading image has been drawn. From then on the progress bar and status
     * lines are drawn on every frame, even after imageLoading is cleared.
     */
    private boolean boardPainted = false;
    // Top-left of the street grid panel
    int contentLeft;
    /**
     * paintCityGrid recomputes both on every call. contentLeft centres the 172-wide panel, so a
     * width of 240 gives 34.
     */
    int contentTop;
    /**
     * Each row is a pair of colours. paintSelectList fills a button with column 0, or with column
     * 1 when it is the cursor row, and always draws the frame in column 1. paintScrollList uses
     * row 4. Rows are picked by menu index or menuStyle, so those values must stay below six.
     */
    private final int[][] buttonColors = {{8660277, 15147045}, {8674357, 15182369}, {8680245, 15196961}, {3502901, 2220833}, {3483012, 2171111}, {6497917, 9708758}};
    /**
     * Each row holds the x and y offsets from (120, 136), the width and height, and the source x
     * and y in imageLandmarks. paintPortraitPair draws the entries at index and index + 1, so the
     * index there may be at most 4.
     */
    private final int[][] portraitRects = {{-62, -56, 125, 89, 0, 0}, {-64, -62, 128, 94, 0, 89}, {-64, -61, 128, 93, 0, 183}, {-64, -95, 128, 108, 0, 276}, {-88, -66, 128, 112, 0, 384}, {40, -58, 79, 83, 0, 496}};
    /**
     * Fourteen offsets from the street-view origin for the edge pieces drawn when a street's kind
     * is 3 or more. They pair by index with rightSpikePositions, and the loop uses this array's
     * length, so both arrays must stay the same length.
     */
    private final int[][] leftSpikePositions = {{126, 4}, {142, 12}, {158, 20}, {112, 11}, {128, 19}, {144, 27}, {160, 35}, {3, 77}, {19, 85}, {35, 93}, {51, 101}, {5, 92}, {21, 100}, {37, 108}};
    private final int[][] rightSpikePositions = {{38, 4}, {22, 12}, {6, 20}, {52, 11}, {36, 19}, {20, 27}, {4, 35}, {119, 98}, {135, 90}, {151, 82}, {167, 74}, {132, 105}, {149, 97}, {165, 89}};

    public GameScreen(MIDlet mgr, GameCanvas canvas) {

        super(mgr, canvas);
        // The static helpers hasSideBit, applyPercent and isGridVisible, and many instance
        // painters, read fields through state. This assignment is what links them to this game.
        state = this;

    }

    /**
     * The tick counter advances once per call and drives every blink, pulse and colour cycle
     * below. The bold font is the default for painters that set no font of their own. Modes 0 and
     * 42 draw nothing new, so the last frame stays on screen.
     */
    public final void paintScreen(Graphics g) {

        tick++;
        g.setFont(canvas.boldFont);
        switch (mode) {
            case 0:
            case 42:
                break;

            case 1:
                // Nothing is drawn until loadSplash has filled the second splash image.
                if (TycoonGame.ws[1] != null) {
                    paintSplash(g);
                }
                break;

            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 15:
            case 17:
                paintSelectList(g);
                break;

            case 3:
                // The splash and its two captions are drawn only on the first frame in this mode.
                // Later frames leave that picture untouched.
                if (!splashDrawn) {
                    loadSplash(g);
                    g.setClip(0, 0, width, height);
                    g.setColor(16777215);
                    g.drawString(state.messages[106], centerX, 4, 17);
                    g.drawString(state.messages[108], centerX, height - 4, 33);
                    splashDrawn = true;
                }
                break;

            case 4:
                paintLoadingProgress(g);
                break;

            case 10:
                paintScenarioBriefing(g);
                paintLocalizedFooter(g, 51, 15790320);
                break;

            case 11:
            case 12:
            case 13:
            case 33:
                paintScrollList(g);
                break;

            case 14:
                // With dealDone set, the auction screen is drawn and then covered by the tiled
                // background, so the popup sits over tiles. Otherwise paintPopup clears the screen
                // to dark itself.
                if (dealDone) {
                    paintAuction(g);
                    paintBackground(g);
                }
                paintPopup(g, !dealDone);
                paintLocalizedFooter(g, 51, 15790320);
                break;

            case 18:
            case 19:
            case 20:
            case 21: {
                // The street view sits behind a tiled background. Mode 19 shows title message 146,
                // and modes 18, 20 and 21 show message 147.
                paintStreetView(g, state.messages[95], 0);
                paintBackground(g);
                int line = 0;
                drawShadowedText(g, mode == 19 ? state.messages[146] : state.messages[147], centerX, 2, 17, true, 15790080);
                drawShadowedText(g, state.messages[state.board.nameIndex], centerX, 22, 17, true, 15790320);
                paintTileRow(g, state.board.kind, centerX, 40, true);
                break;
            }

            case 22:
                // Flags 191 are 128 + 32 + 16 + 8 + 4 + 2 + 1: done button, value row, owner,
                // selected name, ticker, cursor and company header.
                paintCityGrid(g, state.messages[148], 191);
                if (state.menuActive) {
                    paintErrorFooter(g, state.messages[49]);
                }
                break;

            case 23:
                paintStreetView(g, state.messages[148], 119);
                // The buy hint is shown only without pointer input, and only for a purchasable
                // street that player 0 owns.
                if (pointerX == 0 && pointerY == 0 && state.board.purchasable && state.board.owner() == 0) {
                    paintFooterText(g, state.messages[149], 15790320);
                }
                break;

            case 25:
                // Flags 74 are 64 + 8 + 2: a centred title, the selected street's name and the
                // cursor corners.
                paintCityGrid(g, state.messages[150], 74);
                if (state.menuActive) {
                    paintErrorFooter(g, state.messages[49]);
                }
                break;

            case 26:
                paintAuctionInfo(g);
                break;

            case 27:
                paintAuction(g);
                break;

            case 28:
                paintCityGrid(g, state.messages[95], 175);
                if (state.menuActive) {
                    paintErrorFooter(g, state.messages[49]);
                }
                break;

            case 29:
                paintStreetView(g, state.messages[95], 125);
                // Unlike mode 23, this hint needs only a purchasable street, whatever its owner.
                if (pointerX == 0 && pointerY == 0 && state.board.purchasable) {
                    paintFooterText(g, state.messages[149], 15790320);
                }
                break;

            case 30:
            case 31:
                paintTradingBars(g);
                break;

            case 32:
                paintGameOver(g);
                break;

            case 35:
                paintBuildingInfo(g);
                break;

            case 36:
                paintSetPrice(g);
                break;

            case 37:
                paintMarketResearch(g);
                paintErrorFooter(g, state.messages[96]);
                break;

            case 38:
                // Flags 258 are 256 + 2: the two-line message 164 with the selected street's name,
                // plus the cursor corners. The title string is unused in this mode.
                paintCityGrid(g, "", 258);
                break;

            case 39:
                paintStartingStreets(g);
                break;

            case 40:
                paintStandings(g);
                break;

            case 41:
                paintGroupComplete(g);
                break;

            case 43:
            case 44:
            case 45:
                // Modes 43 to 45 dim the street view with tiles and draw a popup over it without
                // clearing.
                paintStreetView(g, state.messages[95], 0);
                paintBackground(g);
                paintPopup(g, false);
                paintLocalizedFooter(g, 185, 15790320);
                break;

            case 46: {
                // The block of lines is centred on the screen height. For example, three lines
                // start at centerY - 30 with 20 px between them.
                int y = centerY - lineCount * 20 / 2;
                clearToDark(g);
                g.setFont(canvas.plainFont);
                for (int i = 0; i < lineCount; i++) {
                    drawShadowedText(g, lines[i], centerX, y, 17, false, 15790320);
                    y += 20;
                }
                break;
            }

            default:
                // Unhandled modes draw nothing and log a line to standard output.
                System.out.println("Paint(" + state.menuNames + ") UNDEFINED");
                break;
        }
        // The menu is layered over whatever screen was drawn. Outside front-end mode and auction
        // mode 27 it also gets the message 96 key label at bottom right.
        if (state.menuActive && state.menuVisible) {

            paintMenu(g);

            if (!isFrontEndMode() && mode != 27) {
                paintErrorFooter(g, state.messages[96]);
            }
        }

        paintPrompt(g);

        // Mode 8 adds a small grey line at the bottom: "V " followed by the message field at the
        // left, and message 183 right-aligned.
        if (mode == 8) {
            g.setFont(canvas.plainFont);
            g.setColor(8419456);
            g.drawString("V " + message, 4, height - 40, 20);
            g.drawString(state.messages[183], rightX, height - 40, 24);
        }

    }

    /**
     * Gives a bar length proportional to value out of max, for example value 30 with max 120 and
     * barWidth 120 gives 30. Zero or negative values give 0, so max must be non-zero whenever
     * value is positive.
     */
    private static int scaleToBar(int value, int max, int barWidth) {
        int scaled = 0;
        if (value > 0) {
            scaled = (value * barWidth) / max;
        }
        return scaled;
    }

    /**
     * Mode 30 draws bright green and red bars and a legend. Mode 31 draws darker bars with a
     * per-player summary value and a footer. Each player with a non-zero rank gets an icon, a
     * label and two bars scaled against peakValue.
     */
    private void paintTradingBars(Graphics g) {
        int y = 2;

        clearToDark(g);

        if (mode == 30) {
            drawShadowedText(g, state.messages[151], centerX, 2, 17, true, 15790080);
        } else if (mode == 31) {
            if (language == 4) {
                // For language 4 the title is split after its second word. For example "A B C"
                // gives "A B" on the first line and " C" on the second. This needs at least two
                // spaces in the joined string, or substring gets -1.
                String s = new String(state.messages[152] + " " + yearLabel());
                int start = s.indexOf(" ") + 1;
                int split = s.indexOf(" ", start);
                drawShadowedText(g, s.substring(0, split), centerX, 2, 17, true, 15790080);
                drawShadowedText(g, s.substring(split), centerX, 22, 17, true, 15790080);
            } else {
                drawShadowedText(g, state.messages[152] + " " + yearLabel(), centerX, 2, 17, true, 15790080);
            }
        }

        y += 40;

        // Sets peakValue, which scaleToBar divides by, so it must run before the bars.
        computePeak();

        for (int i = 0; i < 3; i++) {
            PlayerStats player;
            if ((player = state.players[i]).rank != 0) {
                // Player icons are 30 x 27 cells on sheet 0 at source row 178, one column per
                // typeIndex. Type 2, for example, starts at x 108. The same formula appears in
                // every painter that shows a player.
                drawSpriteClipped(g, 0, 2, y, 30, 27, 48 + 30 * state.players[i].typeIndex, 178, true);
                drawShadowedText(g, state.players[i].getOwnerLabel(), 36, y, 20, true, 15790320);

                y += 25;
                g.setColor(mode == 30 ? 65280 : 32768);
                g.fillRect(36, y, scaleToBar(player.ownedCount, peakValue, width / 2), 7);
                y += 7;
                g.setColor(mode == 30 ? 16711680 : 8388608);
                g.fillRect(36, y, scaleToBar(player.landCount, peakValue, width / 2), 7);

                if (mode == 31) {
                    int[] scenario = moneyRules[activeIndex];
                    // When the active scenario row's first value equals activeIndex, the summary
                    // text starts at x 22 instead of 36.
                    if (activeIndex == scenario[0]) {
                        drawShadowedText(g, summaryValueText(i), 22, y + 6, 20, true, 15790320);
                    } else {
                        drawShadowedText(g, summaryValueText(i), 36, y + 6, 20, true, 15790320);
                    }
                }
                y += 39;
            }
        }

        if (mode == 30) {
            y += 14;
            g.setColor(65280);
            g.fillRect(width / 4, y, 7, 7);
            drawLocalizedText(g, 188, width / 4 + 10, y, 20, true, 15790320);
            y += 20;
            g.setColor(16711680);
            g.fillRect(width / 4, y, 7, 7);
            drawLocalizedText(g, 189, width / 4 + 10, y, 20, true, 15790320);
        }

        if (mode == 31) {
            drawLocalizedText(g, 135, centerX, height - 40, 17, true, 15790320);

            paintLocalizedFooter(g, 51, 15790320);
        }
    }

    /**
     * Lists the three players' starting streets, each with a colour swatch, owner icon, name and
     * value row. An explanatory message follows the first entry.
     */
    private void paintStartingStreets(Graphics g) {
        int y = 2;
        clearToDark(g);
        drawLocalizedText(g, 165, centerX, 2, 17, true, 15790320);
        y += 40;
        for (int i = 0; i < 3; i++) {
            // startStreets[i] is a tile index, and the swatch colour is column 0 of that tile's
            // colour-group row.
            g.setColor(state.colorTable[state.tiles[startStreets[i]].colorGroup][0]);
            g.fillRect(2, y, 28, 28);
            drawSpriteClipped(g, 0, 9, y + 14, 30, 27, 48 + 30 * state.players[i].typeIndex, 178, true);
            drawShadowedText(g, state.messages[state.tiles[startStreets[i]].nameIndex], 34, y, 20, true, 15790320);
            y += 20;
            paintTileRow(g, state.tiles[startStreets[i]].kind, 44, y, false);
            y += 20;
            y += 20;

            if (i == 0) {
                // For language 1, message 166 is split at its second space into two lines. With
                // fewer than two spaces, substring gets -1.
                if (language == 1) {
                    int first = state.messages[166].indexOf(" ");
                    int second = state.messages[166].indexOf(" ", first + 1);
                    drawShadowedText(g, state.messages[166].substring(0, second), centerX, y, 17, true, 15790320);
                    drawShadowedText(g, state.messages[166].substring(second), centerX, y + 20, 17, true, 15790320);
                } else {
                    drawLocalizedText(g, 166, centerX, y, 17, true, 15790320);
                }

                y += 40;
            }
        }

        if (mode == 30) {
            y += 14;
            g.setColor(65280);
            g.fillRect(width / 4, y, 7, 7);
            drawLocalizedText(g, 188, width / 4 + 10, y, 20, true, 15790320);
            y += 20;
            g.setColor(16711680);
            g.fillRect(width / 4, y, 7, 7);
            drawLocalizedText(g, 189, width / 4 + 10, y, 20, true, 15790320);
        }

        paintLocalizedFooter(g, 51, 15790320);
    }

    /**
     * Shows the end-of-scenario ranking. The title and each player's result text depend on the
     * scenario type in moneyRules[activeIndex][0], and players appear in playerOrder.
     */
    private void paintStandings(Graphics g) {
        int y = 2;
        clearToDark(g);
        int[] row;
        String s;
        switch ((row = moneyRules[activeIndex])[0]) {
            case 0:
                s = state.messages[71] + " " + row[1];
                break;

            case 1:
                s = state.messages[55];
                break;

            case 2:
                s = state.messages[73] + " " + row[1] + " " + state.messages[77];
                break;

            case 3:
                s = state.messages[72] + " " + row[1] + " " + state.messages[77];
                break;

            default:
                s = "Undefined Scenario Type=" + row[0];
                break;
        }
        drawShadowedText(g, s, centerX, 2, 17, true, 15790080);
        y += 30;

        // When the first player in order is player 0, message 190 is used alone. Otherwise that
        // player's label is followed by message 191.
        String leader = playerOrder[0] == 0 ? state.messages[190] : (state.players[playerOrder[0]].getOwnerLabel() + " " + state.messages[191]);
        drawShadowedText(g, leader + " " + state.messages[192], centerX, 32, 17, true, 15790320);
        y += 30;
        for (int i = 0; i < 3; i++) {
            PlayerStats player = state.players[playerOrder[i]];
            drawSpriteClipped(g, 0, 4, y, 30, 27, 48 + 30 * player.typeIndex, 178, true);
            drawShadowedText(g, player.getOwnerLabel(), 48, y, 20, true, 15790320);
            y += 20;
            String result = "";
            // Type 0 shows earnings as a bare number, while types 1 to 3 format it as money. A
            // player with rank 0 gets message 187 instead.
            switch (row[0]) {
                case 0:
                    result = state.messages[194] + " " + player.earnings;
                    break;

                case 1:
                case 3:
                    result = state.messages[193] + " " + formatMoney(player.earnings);
                    break;

                case 2:
                    result = state.messages[195] + " " + formatMoney(player.earnings);
                    break;

                default:
                    break;
            }

            if (player.rank == 0) {
                result = state.messages[187];
            }
            if (row[0] == 2) {
                drawShadowedText(g, result, 28, y, 20, true, 15790320);
            } else {
                drawShadowedText(g, result, 48, y, 20, true, 15790320);
            }
            y += 20;
            y += 20;

        }
        paintLocalizedFooter(g, 51, 15790320);
    }

    /**
     * Builds the summary text for player idx under mode 31's bars. tabIndex picks the statistic,
     * and tab 0 follows the scenario type. Scenario type 1 has no case here, so it falls through
     * to the placeholder text.
     */
    private String summaryValueText(int idx) {
        PlayerStats player = state.players[idx];
        String value;
        switch (tabIndex) {
            case 0: {
                switch (moneyRules[activeIndex][0]) {
                    case 0:
                        value = state.messages[71] + " " + player.debtPaid;
                        break;

                    case 2:
                        value = state.messages[131] + " " + formatMoney(player.totalWorth);
                        break;

                    case 3:
                        value = state.messages[132] + " " + formatMoney(player.cash);
                        break;

                    default:
                        value = "UNDEFINED SCENARIO TYPE (" + moneyRules[activeIndex][0] + ")";
                        break;

                }
                break;
            }

            case 1:
                value = state.messages[131] + " " + formatMoney(player.totalWorth);
                break;

            case 2:
                value = state.messages[82] + " " + formatMoney(player.cash);
                break;

            case 3:
                value = state.messages[133] + " " + formatMoney(player.ownedValue);
                break;

            case 4:
                value = state.messages[134] + " " + formatMoney(player.improvementValue);
                break;

            default:
                value = "UNDEFINED SumMode";
                break;

        }

        return value;
    }

    private void paintScenarioBriefing(Graphics g) {
        int y = 2;
        clearToDark(g);
        drawLocalizedText(g, 76, centerX, 2, 17, true, 15790080);
        y += 40;
        for (int i = 0; i < lineCount; i++) {
            drawShadowedText(g, lines[i], centerX, y, 17, true, 15790320);
            y += 20;
        }
        paintLocalizedFooter(g, 51, 15790320);
    }

    private void paintMarketResearch(Graphics g) {
        int y = 2;
        // The header follows the screen this one was opened from: message 95 if savedSelection is
        // 29, otherwise 148.
        paintStreetView(g, savedSelection == 29 ? state.messages[95] : state.messages[148], 0);
        paintBackground(g);
        drawShadowedText(g, state.messages[153], centerX, 2, 17, true, 15790080);
        y += 20;
        drawShadowedText(g, state.messages[state.board.nameIndex], centerX, 22, 17, true, 15790320);
        y += 20;
        paintTileRow(g, state.board.kind, centerX, 40, true);
        y += 20;
        drawLocalizedText(g, 79, centerX, 62, 17, true, 15790080);
        y += 20;

        // Lists seven building types in the order board.order gives. Each percentage (column 2 of
        // tileStats) is green when column 3 is at least column 4, and red otherwise.
        for (int i = 0; i < 7; i++) {
            drawShadowedText(g, state.messages[32 + state.board.order[i]], rightX - 45, y, 24, true, 15790320);
            drawShadowedText(g, state.board.tileStats[state.board.order[i]][2] + "%", rightX, y, 24, true,
                    state.board.tileStats[state.board.order[i]][3] >= state.board.tileStats[state.board.order[i]][4]
                            ? 61440 : 15728640);
            y += 20;
        }
    }

    private void paintLoadingProgress(Graphics g) {

        // The loading image is drawn once and then released. boardPainted keeps the bar and text
        // redrawn on later frames without repainting the backdrop.
        if (imageLoading != null) {
            g.setColor(6303840);
            g.fillRect(0, 0, width, height);
            g.drawImage(imageLoading, width / 2, 4, 17);

            boardPainted = true;
            imageLoading = null;
        }

        if (boardPainted) {
            int x = centerX - 50;
            int y = height - 11;
            g.setColor(15790320);

            g.drawRect(x - 2, y - 2, 103, 11);
            // spriteIndex 0..7 maps to 0..100 px. Example: 3 gives 42. The frame is 103 x 11
            // around it.
            g.fillRect(x, y, (100 * spriteIndex) / 7, 8);
            for (int i = 0; i < lineCount; i++) {
                g.setFont(canvas.plainFont);
                // Lines stack upward from the bar: line i sits at height - 32 - 18 × (lineCount -
                // i), so the last line is at height - 50.
                drawShadowedText(g, lines[i], centerX, height - 32 - (18 * (lineCount - i)), 17, false, 16777215);
            }
        }
    }

    /**
     * The box is the width of the widest of title and labels, plus 4. Height is 20 per label, plus
     * 32 for a portrait and plus 30 for a title. A menu top of 0 anchors it 12 px above the bottom.
     * Example: three labels alone are 60 tall, so y = height - 72.
     */
    private void paintPopup(Graphics g, boolean clearBackground) {
        int y = menu.top;
        g.setClip(0, 0, width, height);
        if (clearBackground) {
            clearToDark(g);
        }
        // Both width and height grow from the title and labels in the current font, so the box
        // fits its text.
        int boxWidth = g.getFont().stringWidth(menu.title);
        for (int i = 0; i < menu.count; i++) {
            int labelWidth;
            if ((labelWidth = g.getFont().stringWidth(menu.labels[i])) > boxWidth) {
                boxWidth = labelWidth;
            }
        }
        boxWidth += 4;
        int boxHeight = menu.count * 20;
        // A highlightPlayer of -1 means no player icon; any other value reserves 32 px and draws
        // that player type's icon.
        if (highlightPlayer != -1) {
            boxHeight += 32;
        }
        if (menu.title.length() > 0) {
            boxHeight += 30;
        }
        if (y == 0) {
            y = height - 12 - boxHeight;
        }
        // The black border rectangle is 4 px wider and 8 px taller than the teal panel drawn next,
        // giving a 2 px black edge on each side and 2 px above the text.
        g.setColor(0);
        boxWidth += 4;
        g.fillRect(centerX - boxWidth / 2, y - 4, boxWidth, boxHeight + 8);
        boxWidth -= 4;
        g.setColor(28333);
        g.fillRect(centerX - boxWidth / 2, y - 2, boxWidth, boxHeight + 4);
        if (highlightPlayer != -1) {
            drawSpriteClipped(g, 0, centerX - 15, y, 30, 27, 48 + 30 * highlightPlayer, 178, true);
            y += 32;
        }
        for (int i = 0; i < menu.count; i++) {
            drawShadowedText(g, menu.labels[i], centerX, y, 17, menu.selectable[i], 15790320);
            y += 20;
        }
    }

    /**
     * The up and down arrows are 12 x 6 cells at source x 0 and 24. The down arrow sits 7 px below
     * the up arrow whether or not the up arrow is shown.
     */
    private void paintArrows(Graphics g, int x, int y, boolean showUp, boolean showDown) {
        if (showUp) {
            drawSpriteClipped(g, 0, x - 6, y, 12, 6, 0, 179, true);
        }
        y += 7;
        if (showDown) {
            drawSpriteClipped(g, 0, x - 6, y, 12, 6, 24, 179, true);
        }
    }

    /**
     * Covers a rectangle with 64 x 32 pattern cells from sheet 0 at (155, 250), cropping the last
     * column and row. For example, w 150 and h 40 gives cells 64, 64 and 22 wide, first 32 tall
     * and then 8. w must be positive when h is, because tileHeight is set only in the inner loop.
     */
    private void fillSpriteTiles(Graphics g, int x, int y, int w, int h) {
        int tileHeight = 0;
        while (h > 0) {
            int remaining = w;
            int tileX = x;
            while (remaining > 0) {
                int tileWidth;
                if (remaining > 64) {
                    tileWidth = 64;
                } else {
                    tileWidth = remaining;
                }
                if (h > 32) {
                    tileHeight = 32;
                } else {
                    tileHeight = h;
                }
                drawSpriteClipped(g, 0, tileX, y, tileWidth, tileHeight, 155, 250, true);
                remaining -= tileWidth;
                tileX += tileWidth;
            }
            h -= tileHeight;
            y += tileHeight;

        }
    }

    private void paintBackground(Graphics g) {
        fillSpriteTiles(g, 0, 0, width, height);
    }

    private void paintMenu(Graphics g) {
        // Shows at most seven rows starting at menu.scroll, anchored to the bottom. Three rows
        // without a title start at height - 80, and a title moves the box up 20 more.
        int y = height - (20 + (TycoonGame.min(menu.count, 7) * 20));
        int cursorY = -1;
        int cursorWidth = 0;
        g.setClip(0, 0, width, height);
        int textWidth;
        if (menu.title.length() > 0) {
            textWidth = g.getFont().stringWidth(menu.title);
            y -= 20;
        } else {
            textWidth = 0;
        }
        // menu.cursor counts from the first visible row, while labels are read at i + menu.scroll.
        for (int i = 0; i < TycoonGame.min(menu.count, 7); i++) {
            int labelWidth;
            if ((labelWidth = g.getFont().stringWidth(menu.labels[i + menu.scroll])) > textWidth) {
                textWidth = labelWidth;
            }
        }
        int left = centerX - textWidth / 2;
        g.setColor(28333);
        g.fillRect(left - 2, y - 4, textWidth + 4, 20 * (menu.count + ((menu.title.length() > 0) ? 1 : 0)) + 8);
        if (menu.title.length() > 0) {
            drawShadowedText(g, menu.title, centerX, y, 17, true, 11579568);
            y += 20;
        }
        for (int i = 0; i < TycoonGame.min(menu.count, 7); i++) {
            int color = 15790320;
            if (menu.cursor == i) {
                color = 15790080;
                cursorY = y;
            }
            if (!menu.selectable[i + menu.scroll]) {
                color = 11579568;
            }
            if (menu.cursor == i) {
                cursorWidth = g.getFont().stringWidth(menu.labels[i + menu.scroll]);
            }
            drawShadowedText(g, menu.labels[i + menu.scroll], centerX, y, 17, menu.selectable[i + menu.scroll], color);
            y += 20;
        }
        // The pointer sprite sits 3 px right of the selected label's right end. If the cursor is
        // on no visible row, cursorY stays -1.
        drawSpriteClipped(g, 0, centerX + cursorWidth / 2 + 3, cursorY + 4, 16, 14, 36, 163, true);
    }

    /**
     * The title colour cycles between yellow and white through blendColor with the tick. Cash is
     * green while positive and red at zero or below.
     */
    private void paintCompanyHeader(Graphics g, String s, int y) {
        drawSpriteClipped(g, 0, 2, y + 1, 30, 27, 48 + 30 * activePlayer.typeIndex, 178, true);
        drawShadowedText(g, s, 34, y, 20, true, TycoonGame.blendColor(15790080, 15790320, 20, tick, 1));
        drawShadowedText(g, yearLabel(), rightX, y, 24, true, 61440);
        drawShadowedText(g, formatMoney(activePlayer.cash), 34, y + 20, 20, true, activePlayer.cash > 0 ? 61440 : 15728640);
    }

    /**
     * flags is a bit set: 1 company header, 64 centred title, 256 two-line message 164, 8 selected
     * name, 16 owner, 32 value row, 128 done button, 4 ticker, 2 cursor corners. The 5 × 6 grid
     * maps each cell to a tile index through stats, and panelY -1 means no cell is selected.
     */
    private void paintCityGrid(Graphics g, String s, int flags) {
        int offset = 0;
        clearToDark(g);
        if (TycoonGame.hasBit(flags, 1)) {
            paintCompanyHeader(g, s, 2);
        }
        if (TycoonGame.hasBit(flags, 64)) {
            drawShadowedText(g, s, centerX, 2, 17, true, 15790080);
            if (countdown > 0) {
                drawLocalizedText(g, 154, centerX, 22, 17, true, 15790320);
            }
        }
        if (TycoonGame.hasBit(flags, 256)) {
            if (language == 1 || language == 4) {
                // For languages 1 and 4, message 164 is split at its second space into two lines.
                int first = state.messages[164].indexOf(" ");
                int second = state.messages[164].indexOf(" ", first + 1);
                drawShadowedText(g, state.messages[164].substring(0, second), centerX, 2, 17, true, 15790320);
                drawShadowedText(g, state.messages[164].substring(second), centerX, 22, 17, true, 15790320);
            } else {
                drawLocalizedText(g, 164, centerX, 2, 17, true, 15790320);
            }
            if (panelY != -1) {
                drawShadowedText(g, state.messages[state.tiles[stats[panelY][panelX]].nameIndex], centerX, 42, 17, true, 15790320);
            }
        }
        if (panelY != -1 && stats[panelY][panelX] >= 0) {
            if (TycoonGame.hasBit(flags, 8)) {
                drawShadowedText(g, state.messages[state.tiles[stats[panelY][panelX]].nameIndex], centerX, 62, 17, true, 15790320);
            }
            int showOwner = 0;
            int showValue = 0;
            if (TycoonGame.hasBit(flags, 16) && TycoonGame.hasBit(flags, 32)) {
                // Alternate between value and owner when both are requested
                if (((tick & 32) == 0) && state.tiles[stats[panelY][panelX]].purchasable) {
                    showValue = 1;
                } else {
                    showOwner = 1;
                }
            }
            // When exactly one of the two bits is set, that row alone is shown. A value row is
            // still dropped for a street that is not purchasable.
            if (TycoonGame.hasBit(flags, 16) ^ TycoonGame.hasBit(flags, 32)) {
                if (TycoonGame.hasBit(flags, 16)) {
                    showOwner = 1;
                }
                if (TycoonGame.hasBit(flags, 32)) {
                    showValue = 1;
                }
            }
            if (!state.tiles[stats[panelY][panelX]].purchasable) {
                showValue = 0;
            }
            if (showOwner != 0) {
                drawShadowedText(g, companyLabel(state.tiles[stats[panelY][panelX]].owner()), centerX, 82, 17, true, 15790320);
            }
            if (showValue != 0) {
                paintTileRow(g, state.tiles[stats[panelY][panelX]].kind, centerX, 80, true);
            }
        }
        contentTop = 102;
        g.setClip(0, 0, width, height);
        g.setColor(7895160);
        // The panel is 6 × 28 + 4 = 172 wide and 5 × 28 + 4 = 144 tall. Cells are 24 px with a 28
        // px pitch, so cell (row, col) starts at (contentLeft + 4 + col × 28, 106 + row × 28).
        contentLeft = (width - 172) / 2;
        g.fillRect(contentLeft, contentTop, 172, 144);
        int y = contentTop + 4;
        for (int row = 0; row < 5; row++) {
            int x = contentLeft + 4;
            for (int col = 0; col < 6; col++) {
                g.setClip(0, 0, width, height);
                Street street;
                // A white 26 px square behind the cell outlines streets whose owner equals
                // state.animStep.
                if ((street = state.tiles[stats[row][col]]).owner() == state.animStep) {
                    g.setColor(16777215);
                    g.fillRect(x - 1, y - 1, 26, 26);
                }

                // Colour group 8 uses a single 24 px sprite. Group 9 picks one sprite per tile
                // from tile index 26 upward, so tile 27 reads source x 189. Every other group gets
                // its colour plus up to four 8 px building squares.
                switch (street.colorGroup) {
                    case 8:
                        drawSprite(g, 0, x, y, 24, 24, 141, 117);
                        break;

                    case 9:
                        drawSprite(g, 0, x, y, 24, 24, 165 + (stats[row][col] - 26) * 24, 117);
                        break;

                    default:
                        g.setColor(state.colorTable[street.colorGroup][0]);
                        g.fillRect(x, y, 24, 24);
                        for (int slot = 0; slot < 4; slot++) {
                            Building building;
                            if ((building = street.buildings[slot]).isLocked()) {
                                g.setColor(8421504);
                            } else {
                                g.setColor(state.colorTable[state.tiles[stats[row][col]].colorGroup][1]);
                            }

                            // In mode 22, an active building of player 0 that is in debt flashes
                            // red, 8 ticks on and 8 ticks off.
                            if (building.owner == 0 && building.isActive() && building.inDebt && mode == 22 && ((tick & 8) > 0)) {
                                g.setColor(15728640);
                            }
                            if (state.tiles[stats[row][col]].buildings[slot].typeId != -1) {
                                // directionVectors[slot] places each square 10 px apart inside the
                                // cell. Slots whose typeId is -1 draw nothing.
                                g.fillRect(x + 3 + directionVectors[slot][0] * 10, y + 3 + directionVectors[slot][1] * 10, 8, 8);
                            }
                        }
                        break;
                }
                // Streets with owner -1 are covered with the tile pattern, hiding their colour and
                // buildings.
                if (street.owner() == -1) {
                    fillSpriteTiles(g, x, y, 24, 24);
                }
                x += 28;
            }
            y += 28;

        }
        y += 2;
        g.setClip(0, 0, width, height);
        if (TycoonGame.hasBit(flags, 128)) {
            paintDoneButton(g, y, panelY == -1, panelY == -1);
        }
        y += 20;
        if (TycoonGame.hasBit(flags, 4)) {
            paintTicker(g, y);
        }
        if (TycoonGame.hasBit(flags, 2) && panelY != -1) {
            int cursorX = contentLeft + 4 + panelX * 28;
            int cursorY = contentTop + 4 + panelY * 28;
            // The four corner sprites move in and out by directionSteps[(tick / 2) & 3] - 2 px. In
            // mode 25 they stay still while countdown runs, and afterwards cycle twice as fast.
            int pulse = directionSteps[(tick / 2) & 3] - 2;
            if (mode == 25) {
                if (countdown > 0) {
                    pulse = 0;
                } else {
                    pulse = directionSteps[tick & 3] - 2;
                }
            }
            drawSprite(g, 0, cursorX - 9 - pulse, cursorY - 9 - pulse, 9, 9, 0, 160);
            drawSprite(g, 0, cursorX + 24 + pulse, cursorY - 9 - pulse, 9, 9, 9, 160);
            drawSprite(g, 0, cursorX + 24 + pulse, cursorY + 24 + pulse, 9, 9, 9, 169);
            drawSprite(g, 0, cursorX - 9 - pulse, cursorY + 24 + pulse, 9, 9, 0, 169);
        }
        g.setClip(0, 0, width, height);
    }

    /**
     * Flags: 1 unit card, 2 owner, 4 ticker, 8 value row, 16 name, 32 label and detail, 64
     * selector. Example: 119 = 64+32+16+4+2+1. The method reads stats[panelY][panelX], so
     * panelY must not be -1.
     */
    private void paintStreetView(Graphics g, String s, int flags) {
        // The 240 x 117 street image fills the band from y 78, which is also the vertical range
        // that paintWalkers crops walkers to.
        clearToDark(g);
        drawImageClip(g, imageStreet, 0, 78, 240, 117, 0, 0);
        int offset = 0;
        if (TycoonGame.hasBit(flags, 64) && state.board.purchasable) {
            // The diamond is green when mode 29 is over an empty slot or mode 23 is over an
            // occupied one, and red otherwise.
            if ((mode == 29 && selectedTile.typeId == -1) || (mode == 23 && selectedTile.typeId != -1)) {
                paintSelector(g, true);
            } else {
                paintSelector(g, false);
            }
        }
        // The back pass draws decorations, movers and walkers behind the buildings. The front pass
        // after the buildings draws the rest, so every layer is split between the two.
        paintStreetDecorations(g, 32, 78, state.board, false);
        if (state.board.purchasable) {
            paintMovers(g, false);
        }
        paintWalkers(g, false);
        if (state.board.purchasable) {
            for (int i = 0; i < 4; i++) {
                // The row state.seatOrder[state.tickCounter] gives the drawing order of the four
                // slots. Its last entry is also the building whose details appear in the text
                // below.
                int slot = state.seatOrder[state.tickCounter][i];
                paintSlotTiles(g, state.tiles[stats[panelY][panelX]].buildings[slot], i);
            }
        } else {
            // Streets that are not purchasable show two landmark images instead of buildings.
            paintPortraitPair(g);
        }
        paintEffects(g);
        g.setClip(0, 0, width, height);
        Building building = state.tiles[stats[panelY][panelX]].buildings[state.seatOrder[state.tickCounter][3]];
        paintStreetDecorations(g, 32, 78, state.board, true);
        if (state.board.purchasable) {
            paintMovers(g, true);
        }
        paintWalkers(g, true);
        g.setClip(0, 0, width, height);
        int y = height - 120;
        if (TycoonGame.hasBit(flags, 16)) {
            drawShadowedText(g, state.messages[state.board.nameIndex], centerX, y, 17, true, 15790320);
        }
        y += 20;
        if (TycoonGame.hasBit(flags, 2)) {
            drawShadowedText(g, companyLabel(state.board.owner()), centerX, y, 17, true, 15790320);
        } else if (TycoonGame.hasBit(flags, 8) && state.board.purchasable) {
            paintTileRow(g, state.board.kind, centerX, y, true);
        }
        if (TycoonGame.hasBit(flags, 32)) {
            String detail = null;
            String label;
            if (state.board.purchasable) {
                if (building.typeId != -1) {
                    label = state.messages[32 + building.typeId];
                    if (mode == 23) {
                        // In mode 23, message 155 is used for type 0 or a street not owned by
                        // player 0, and 156 otherwise. In mode 29, message 175 appears only for a
                        // type 0 building on a street player 0 owns whose colour-group column 3 is
                        // zero.
                        detail = ((building.typeId == 0 || state.board.owner() != 0)) ? state.messages[155] : state.messages[156];
                    } else if (mode == 29 && building.typeId == 0 && state.board.owner() == 0 && state.colorTable[state.board.colorGroup][3] == 0) {
                        detail = state.messages[175];
                    }
                } else {
                    label = state.messages[157];
                    if (mode == 29) {
                        detail = state.messages[158];
                    }
                }
            } else {
                // Streets that are not purchasable show message 186 and the street's extraRent as
                // money.
                label = state.messages[186];
                detail = formatMoney(state.board.extraRent);
            }
            if (label != null) {
                g.getFont().stringWidth(label);
                int detailWidth = 0;
                if (detail != null) {
                    g.getFont().stringWidth(detail);
                }
                // Without pointer input, purchasable streets get animated left and right arrows.
                // With pointer input, the label becomes message 159 or 160, the detail is dropped,
                // and clearing bit 4 hides the ticker.
                if (pointerX == 0 && pointerY == 0) {
                    if (state.board.purchasable) {
                        drawSpriteClipped(g, 0, 8, height - 80, 15, 14, 0 + arrowFrame(0) * 15, 145, true);
                        drawSpriteClipped(g, 0, width - 8 - 15, height - 80, 15, 14, 30 + arrowFrame(1) * 15, 145, true);
                    }
                } else {
                    detail = null;
                    if (pointerX != 0) {
                        label = state.messages[159];
                    } else {
                        label = state.messages[160];
                    }

                    flags &= ~4;
                }
                int color = 15790320;
                // Player 0's active building in debt is labelled in red in mode 23.
                if (mode == 23 && building.owner == 0 && building.isActive() && building.inDebt) {
                    color = 15728640;
                }
                drawShadowedText(g, label, centerX, height - 80, 17, true, color);
                if (detail != null) {
                    drawShadowedText(g, detail, centerX, height - 60, 17, true, 15790320);
                }
            }
        }
        if (TycoonGame.hasBit(flags, 4) && state.board.purchasable) {
            paintTicker(g, height - 40);
        }
        if (TycoonGame.hasBit(flags, 1)) {
            paintCompanyHeader(g, s, 2);
        }
        g.setClip(0, 0, width, height);
    }

    /**
     * Clips to the destination rectangle, then draws the whole image top-left (anchor 20) shifted
     * so that source point (srcX, srcY) lands at (x, y). The clip is left set, so callers reset
     * it.
     */
    private static void drawImageClip(Graphics g, Image img, int x, int y, int w, int h, int srcX, int srcY) {
        g.setClip(x, y, w, h);
        g.drawImage(img, x - srcX, y - srcY, 20);
    }

    /**
     * Picks the sheet from imageIcons by index and leaves the sprite clip in place.
     */
    private void drawSprite(Graphics g, int sheetIdx, int x, int y, int w, int h, int srcX, int srcY) {
        drawImageClip(g, imageIcons[sheetIdx], x, y, w, h, srcX, srcY);
    }

    /**
     * Same as drawSprite, but restores the full-screen clip when clipScreen is true, so text drawn
     * later is not cut off.
     */
    private void drawSpriteClipped(Graphics g, int sheetIdx, int x, int y, int w, int h, int srcX, int srcY, boolean clipScreen) {
        drawImageClip(g, imageIcons[sheetIdx], x, y, w, h, srcX, srcY);
        if (clipScreen) {
            g.setClip(0, 0, width, height);
        }
    }

    /**
     * Draws floors 16 px apart upward from the slot's base. Lower-stack cells are 64 x 32 from
     * source x 176. Upper-stack cells are 64 x 33 from source x 240 and sit 16 px higher. Slot 0,
     * lower floor 1 lands at (88, 88).
     */
    private void paintSlotStack(Graphics g, int slot, int floors, boolean upper) {
        for (int i = 0; i < floors; i++) {
            if (upper) {
                drawSprite(g, 0, 120 + arrowOffsets[slot][0], 136 - i * 16 + arrowOffsets[slot][1] - 16, 64, 33, 240, 14);
            } else {
                drawSprite(g, 0, 120 + arrowOffsets[slot][0], 136 - i * 16 + arrowOffsets[slot][1], 64, 32, 176, 14);
            }
        }
    }

    /**
     * The sprite column comes from the type: 192 for type 0, 256 for type 1, otherwise 64 × curve.
     * Floor 0 takes the ground overlay from sheet 2 column 0, floor count - 1 the top overlay from
     * column 64, and other floors a middle piece from sheet 1 row 140. Each floor's body is drawn
     * first from sheet 1 row 32 × variant.
     */
    private void paintBuildingStack(Graphics g, Building building, int slot, int floors, boolean roofed) {
        int column;
        if (building.typeId == 0) {
            column = 192;
        } else if (building.typeId == 1) {
            column = 256;
        } else {
            column = 64 * building.curve;
        }
        int floor;
        for (floor = 0; floor < floors; floor++) {
            drawSprite(g, 1, 120 + arrowOffsets[slot][0], 136 - floor * 16 + arrowOffsets[slot][1], 64, 32, column, 0 + 32 * building.variant);
            if (floor == 0) {
                drawSprite(g, 2, 120 + arrowOffsets[slot][0], 136 - floor * 16 + arrowOffsets[slot][1], 64, 32, 0, 0 + 31 * building.typeId);
            } else if (floor == building.count - 1) {
                drawSprite(g, 2, 120 + arrowOffsets[slot][0], 136 - floor * 16 + arrowOffsets[slot][1], 64, 32, 64, 0 + 31 * building.typeId);
            } else {
                drawSprite(g, 1, 120 + arrowOffsets[slot][0], 136 - floor * 16 + arrowOffsets[slot][1], 64, 31, column, 140);
            }
        }
        // The roof is added once the drawn floors reach count, or whenever roofed is true. It is
        // drawn 7 px above the next floor's position, 38 px tall, from row 64 + 38 × variant.
        if (floors > 0 && (floor == building.count || roofed)) {
            drawSprite(g, 1, 120 + arrowOffsets[slot][0], 136 - floor * 16 + arrowOffsets[slot][1] - 7, 64, 38, column, 64 + 38 * building.variant);
        }
    }

    /**
     * stage decides which layers are drawn. States 0, 1, 3 and 5 draw the upper slot stack,
     * states 1 to 7 draw the building, and 0 to 6 draw the lower stack. Floors come from
     * stageTimer / 4, so progress 10 shows 2 floors. Nothing is drawn for typeId -1 or count 0.
     */
    private void paintSlotTiles(Graphics g, Building building, int slot) {
        if (building.typeId != -1 && building.count != 0) {
            // This local holds the building's stage and hides the static state field within this
            // method.
            int state = building.stage;
            if (state == 0 || state == 1 || state == 3 || state == 5) {
                int floors;
                // Stage 1 shows the full upper stack, while stages 0, 3 and 5 grow it with
                // stageTimer / 4. For example, a timer of 12 gives 3 floors.
                if (state != 0 && state != 3 && state != 5) {
                    floors = building.count;
                } else {
                    floors = building.stageTimer / 4;
                }
                paintSlotStack(g, slot, floors, true);
            }
            if (state == 1 || state == 2 || state == 3 || state == 6 || state == 5 || state == 4 || state == 7) {
                if (building.decayTimer > 0) {
                    // decayTimer runs at a quarter of the building rate, so it is divided by
                    // 8. Example: 20 shows 2 floors, with the roof always added.
                    paintBuildingStack(g, building, slot, building.decayTimer / 2 / 4, true);
                } else {
                    int floors;
                    if (state == 1) {
                        floors = building.stageTimer / 4;
                    } else {
                        floors = building.count;
                    }
                    paintBuildingStack(g, building, slot, floors, false);
                }
            }
            // Stages 2, 4 and 6 shrink the lower stack as the timer runs: count 5 with a timer of
            // 8 shows 3 floors. Stage 1 shows the full count, and stages 0, 3 and 5 grow it like
            // the upper stack.
            if (state == 0 || state == 1 || state == 2 || state == 3 || state == 6 || state == 4 || state == 5) {
                int floors;
                if (state != 0 && state != 3 && state != 5) {
                    if (state != 2 && state != 6 && state != 4) {
                        floors = building.count;
                    } else {
                        floors = building.count - building.stageTimer / 4;
                    }
                } else {
                    floors = building.stageTimer / 4;
                }
                paintSlotStack(g, slot, floors, false);
            }
        }
    }

    /**
     * Each mover row holds the origin x and y, the from side, the to side, the progress step, the
     * total steps, and the sprite row in column 7. Its position is interpolated linearly between
     * the two diamond corners, and y is halved for the isometric view.
     */
    private void paintMovers(Graphics g, boolean front) {
        int startX = 0;
        int startY = 0;
        int count = TycoonGame.moverCount();
        for (int i = 0; i < count; i++) {
            int[] link = state.movers[i];
            // The front pass takes movers whose path touches side 2, the bottom corner, and the
            // back pass takes all others, so each mover is drawn exactly once per frame.
            if (front & (link[2] == 2 || link[3] == 2) || !front & (link[2] != 2 && link[3] != 2)) {
                int fromX = link[0] + isoCorners[link[2]][0];
                int fromY = link[1] + isoCorners[link[2]][1];
                int toX = link[0] + isoCorners[link[3]][0];
                int toY = link[1] + isoCorners[link[3]][1];
                // For example, with origin 0, from side 0 to side 2, at step 1 of 2: y = 2 + 148 ×
                // 1 / 2 = 76, so the sprite top is 98 + 38 - 9 = 127 and x is 41 + 76. Column 5
                // must not be zero.
                int y = fromY + (toY - fromY) * link[4] / link[5];
                // The source column adds 30 per adjacency value between the two sides, plus a 6 px
                // frame from cycleIndices, stepped by progress modulo 8.
                drawSprite(g, 0, 41 + (fromX + (toX - fromX) * link[4] / link[5]), 98 + y / 2 - 9, 6, 9,
                        144 + 30 * adjacency[link[2]][link[3]] + 6 * cycleIndices[link[4] % 8], 142 + 9 * link[7]);
            }
        }
    }

    /**
     * The front pass shows cells whose flagTable entry is true and the back pass the others, so
     * each walker is drawn in exactly one pass.
     */
    private static boolean isGridVisible(boolean flag, int row, int col) {
        if (flag) {
            return state.flagTable[row][col];
        } else {
            return !state.flagTable[row][col];
        }
    }

    /**
     * Each of the six walker rows holds kind, x, top, grid column, grid row and frame. Only kind 0
     * is drawn, and only when its left edge is still on screen.
     */
    private void paintWalkers(Graphics g, boolean front) {
        for (int i = 0; i < 6; i++) {
            short[] rule = walkers[i];
            int kind = rule[0];
            int x = rule[1];
            int top = rule[2];
            int col = rule[3];
            int row = rule[4];
            int frame = rule[5];
            if (kind == 0 && isGridVisible(front, row, col) && (x - 11) < width) {
                int y = top - 7;
                int visibleHeight = 19;
                int srcOffset = 0;
                // Walkers are cropped to the 117 px street band. A top of 3 gives y -4, so 15 rows
                // show from source offset 4. A y of 110 loses 12 rows at the bottom and shows 7.
                if (y < 0) {
                    visibleHeight = 19 + y;
                    srcOffset = -y;
                    y = 0;
                }
                if ((y + 19) > 117) {
                    visibleHeight -= (y + 19) - 117;
                }
                if (visibleHeight > 0) {
                    // The source row is 206 plus 19 × facingMap for the walker's cell, and the
                    // frame picks a 31 px column.
                    drawSprite(g, 0, 32 + x - 15, 78 + y, 31, visibleHeight, 0 + 31 * frame,
                            206 + srcOffset + 19 * facingMap[row][col]);
                }
            }
        }
    }

    /**
     * Shows lines in a framed panel under a header. The 160 px clip holds eight lines, and nine
     * are drawn so a part-scrolled line still fills the gap.
     */
    private void paintScrollList(Graphics g) {
        int y = paintHeader(g, state.messages[54]) + 16;
        g.setColor(buttonColors[4][0]);
        g.fillRect(7, y + 2, width - 14, 180);
        g.setColor(buttonColors[4][1]);
        drawFrame(g, 5, y, width - 10, 184);
        g.setColor(15790320);
        y += 9;
        int top = y;
        // The first visible line is scrollPos_ / 20, and lineY starts scrollPos_ % 20 above the clip top
        // so partial scrolling is smooth. Example: scrollPos_ 45 starts at line 2, drawn 5 px above
        // y.
        int line = scrollPos_ / 20;
        g.setClip(0, y, width, 160);
        int lineY = y - scrollPos_ % 20;
        for (int i = 0; i < 9; i++) {
            if (i < lineCount && lines[line] != null) {
                // While animating, the first two lines are bold and the rest plain.
                if (line != 0 && line != 1 || !animating) {
                    g.setFont(canvas.plainFont);
                } else {
                    g.setFont(canvas.boldFont);
                }
                g.drawString(lines[line++], centerX, lineY, 17);
            }
            lineY += 20;
        }
        g.setClip(0, 0, width, height);
        // The up arrow appears once scrolled. turnCount counts down on each frame, and odd values
        // shift to the 12 px-wider frame so the arrow flashes; it is reset at the top.
        if (scrollPos_ > 0) {
            int srcX = 0;
            if (state.turnCount > 0 && (state.turnCount & 1) > 0) {
                srcX += 12;
            }
            drawSprite(g, 0, centerX - 6, top - 16, 12, 6, srcX, 179);
            if (state.turnCount > 0) {
                state.turnCount--;
            }
        } else {
            state.turnCount = 0;
        }
        // The down arrow appears until the last line is reached. With lineCount 10 it shows while
        // scrollPos_ is below 38. selectedIndex flashes it the same way turnCount does the up
        // arrow.
        if (scrollPos_ < (lineCount - 8) * 20 - 2) {
            int srcX = 24;
            if (state.selectedIndex > 0 && (state.selectedIndex & 1) > 0) {
                srcX += 12;
            }
            drawSprite(g, 0, centerX - 6, top + 180, 12, 6, srcX, 179);
            if (state.selectedIndex > 0) {
                state.selectedIndex--;
            }
        } else {
            state.selectedIndex = 0;
        }
        if (mode == 33) {
            // Mode 33 adds a 90 x 69 image from sheet 3, with one frame per turnPhase stacked 69
            // px apart.
            drawSpriteClipped(g, 3, 85, height - 69, 90, 69, 0, 0 + 69 * turnPhase, true);
        }
    }

    /**
     * Draws a one-pixel outline whose outer size is exactly w by h; the far edges are at x + w - 1
     * and y + h - 1.
     */
    private static void drawFrame(Graphics g, int x, int y, int w, int h) {
        int y2 = (y + h) - 1;
        int x2 = (x + w) - 1;
        g.drawLine(x, y, x2, y);
        g.drawLine(x, y2, x2, y2);
        g.drawLine(x, y, x, y2);
        g.drawLine(x2, y, x2, y2);
    }

    /**
     * Fills the screen, draws the logo (except in modes 33 and 5), a double border, the
     * upper-cased title, a divider and the right soft-key label. It returns the first free y: 79
     * when the logo shows, 36 in mode 33.
     */
    private int paintHeader(Graphics g, String s) {
        int y = 8;
        g.setClip(0, 0, width, height);
        g.setColor(66, 40, 66);
        g.fillRect(0, 0, width, height);
        if (mode != 33) {
            if (mode != 5) {
                drawSpriteClipped(g, 0, centerX - 46 + 1, 8, 93, 42, 155, 206, true);
            }
            y += 43;
        }
        y += 5;
        g.setColor(8, 44, 181);
        drawFrame(g, 1, 1, width - 2, height - 2);
        drawFrame(g, 2, 2, width - 4, height - 4);
        g.setFont(canvas.plainFont);
        g.setColor(179, 169, 179);
        g.drawString(s.toUpperCase(), centerX, y + 1, 17);
        y += 13;
        y += 7;
        g.drawLine(5, y, width - 6, y);
        // A negative odd playerCount lightens the right key label.
        if (state.playerCount < 0 && (state.playerCount & 1) > 0) {
            g.setColor(220, 220, 220);
        }
        // Modes 6 and 43 get no right label. Mode 33 puts message 51 at bottom left instead. Mode
        // 5 shows the exit label for the language under the cursor, mapped through languageOrder.
        if (mode != 6 && mode != 43) {
            if (mode != 33) {
                if (mode != 5) {
                    g.drawString(state.messages[96], width - 4, height - 1, 40);
                } else {
                    g.drawString(state.exitLabels[TycoonGame.languageOrder[menu.scroll + menu.cursor]], width - 4, height - 1, 40);
                }
            } else {
                g.drawString(state.messages[51], 5, height - 1, 36);
            }
        }

        g.setColor(179, 169, 179);
        return y + 3;
    }

    /**
     * Draws up to seven 25 px buttons on a 26 px pitch below the header, with the left soft-key
     * label, the cursor pointer and scroll arrows.
     */
    private void paintSelectList(Graphics g) {
        int cursorY = -1000;
        int offset = 0;
        int y = paintHeader(g, menu.title);
        // A positive odd playerCount lightens the left label, and bit 2 of a positive playerCount
        // turns off button highlighting.
        if (state.playerCount > 0 && (state.playerCount & 1) > 0) {
            g.setColor(220, 220, 220);
        }
        if (mode != 5) {
            g.drawString(state.messages[0], 5, height - 1, 36);
        } else {
            g.drawString(state.selectLabels[TycoonGame.languageOrder[menu.scroll + menu.cursor]], 5, height - 1, 36);
        }
        g.setColor(179, 169, 179);
        g.setFont(canvas.boldFont);
        for (int i = 0; i < TycoonGame.min(menu.count, 7); i++) {
            int selected = (i == menu.cursor) ? 1 : 0;
            // A menuStyle of -1 gives each button the colour row of its menu index. Any other
            // value makes every button use that row.
            int colorRow = state.menuStyle == -1 ? (i + menu.scroll) : state.menuStyle;
            if (state.playerCount > 0 && (state.playerCount & 2) > 0) {
                selected = 0;
            }
            g.setColor(buttonColors[colorRow][selected]);
            g.fillRect(7, y + 3, width - 14, 19);
            g.setColor(buttonColors[colorRow][1]);
            drawFrame(g, 5, y, width - 10, 25);
            g.drawLine(7, y + 2, width - 8, y + 2);
            g.drawLine(width - 8, y + 3, width - 8, y + 16 + 5);
            if (state.dieValue != 0) {
                drawSpriteClipped(g, 0, 10, y + 4, 30, 17, 75 + 30 * i, 160, true);
            }
            drawOutlinedText(g, menu.labels[i + menu.scroll].toUpperCase(), centerX, y + 3, 17, menu.selectable[i + menu.scroll] ? 16777215 : 11579568);
            if (menu.cursor == i) {
                cursorY = y;
            }
            y += 26;
        }
        if (mode != 5) {
            drawSpriteClipped(g, 0, centerX + 29, cursorY + 12, 16, 14, 36, 163, true);
            // The arrows report whether items exist before or after the selected one in the whole
            // list, not in the visible window.
            paintArrows(g, centerX, height - 16, menu.scroll + menu.cursor > 0, (menu.scroll + menu.cursor) < (menu.count - 1));
        }
    }

    private void paintPortraitPair(Graphics g) {
        // Group 8 draws portrait entries 4 and 5. Other streets use their tile index minus 26, so
        // tile 26 draws entries 0 and 1.
        int index = stats[panelY][panelX];
        if (state.board.colorGroup == 8) {
            index = 4;
        } else {
            index -= 26;
        }

        int[] rect = portraitRects[index];
        drawImageClip(g, imageLandmarks, rect[0] + 120, rect[1] + 136, rect[2], rect[3], rect[4], rect[5]);
        int[] nextRect = portraitRects[index + 1];
        drawImageClip(g, imageLandmarks, nextRect[0] + 120, nextRect[1] + 136, nextRect[2], nextRect[3], nextRect[4], nextRect[5]);
    }

    private void clearToDark(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(4208704);
        g.fillRect(0, 0, width, height);
    }

    /**
     * The black shadow is offset 2 px down and right. The graphics colour is left at color
     * afterwards.
     */
    private static void drawShadowedText(Graphics g, String s, int x, int y, int anchor, boolean shadow,
            int color) {
        if (shadow) {
            g.setColor(0);
            g.drawString(s, x + 2, y + 2, anchor);
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    private void drawLocalizedText(Graphics g, int messageId, int x, int y, int anchor, boolean shadow, int color) {
        drawShadowedText(g, state.messages[messageId], x, y, anchor, shadow, color);
    }

    /**
     * Four black copies at the diagonal 1 px offsets outline the text before the coloured copy is
     * drawn on top.
     */
    private static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor,
            int color) {
        g.setColor(0);
        g.drawString(s, x + 1, y + 1, anchor);
        g.drawString(s, x - 1, y + 1, anchor);
        g.drawString(s, x + 1, y - 1, anchor);
        g.drawString(s, x - 1, y - 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    private void paintPrompt(Graphics g) {
        // Only without pointer input and outside play mode, and only while cash is
        // positive. Modes 22 and 28 use message 48 instead of 96.
        if (pointerX == 0 && pointerY == 0 && !isFrontEndMode() && cash > 0) {
            // Message 48 replaces message 96 for these two grid modes, and the return keeps
            // message 96 from being drawn as well.
            if (mode == 22 || mode == 28) {
                paintErrorFooter(g, state.messages[48]);
                return;
            }
            paintErrorFooter(g, state.messages[96]);
        }
    }

    private void paintLocalizedFooter(Graphics g, int messageId, int color) {
        paintFooterText(g, state.messages[messageId], color);
    }

    /**
     * Draws the text at the bottom-left corner (anchor 36) with a shadow.
     */
    private void paintFooterText(Graphics g, String s, int color) {
        g.setClip(0, 0, width, height);
        g.setColor(color);
        drawShadowedText(g, s, 1, height - 1, 36, true, color);
    }

    private void paintFooterKey(Graphics g, int messageId) {
        paintErrorFooter(g, state.messages[messageId]);
    }

    /**
     * Draws the text right-aligned at the bottom corner (anchor 40). The text itself is always
     * drawn near-white, because drawShadowedText sets its own colours.
     */
    private void paintErrorFooter(Graphics g, String s) {
        g.setClip(0, 0, width, height);
        g.setColor(16711680);
        drawShadowedText(g, s, width - 1, height - 1, 40, true, 15790320);
    }

    /**
     * Draws a two-pixel diamond outline around the slot area between x 88 and 151, one pixel lower
     * in mode 23. It pulses in green for a valid choice or red otherwise.
     */
    private void paintSelector(Graphics g, boolean valid) {
        int x = 0;
        int y = 136;
        if (mode == 23) {
            y++;
        }
        int offsetX = 0;
        int offsetY = 0;
        // Pulsing brightness taken from the lookup table
        int level = 128 + state.sinTable[tick * 8 % 256] * 127 / 1000;
        if (valid) {
            g.setColor(0, level, 0);
        } else {
            g.setColor(level, 0, 0);
        }
        g.drawLine(88, y + 15, 119, y + 0);
        g.drawLine(89, y + 16, 119, y + 1);
        g.drawLine(120, y + 0, 151, y + 15);
        g.drawLine(120, y + 1, 150, y + 15);
        g.drawLine(151, y + 16, 120, y + 33);
        g.drawLine(150, y + 16, 120, y + 32);
        g.drawLine(119, y + 32, 88, y + 16);
        g.drawLine(119, y + 31, 89, y + 16);
    }

    private void paintTicker(Graphics g, int y) {
        // The ticker scrolls 2 px per frame, and never moves while the menu is visible. It draws
        // up to 64 characters from scrollOffset, shifted left by scrollIndex.
        if (!state.menuVisible) {
            Font font = g.getFont();
            g.setFont(canvas.titleFont);
            g.setColor(61440);
            g.drawString(scrollText.substring(scrollOffset, Math.min(scrollOffset + 64, scrollText.length())), 2 - scrollIndex, y, 20);
            g.setFont(font);
            scrollCount += 2;
            scrollIndex += 2;
            // Once a whole character has scrolled past, it is dropped and the next one is
            // measured. With a 7 px character, scrollIndex 8 becomes 1 and the offset advances. At
            // the end of the text both counters return to the start.
            if (scrollIndex >= scrollCharWidth) {
                scrollIndex -= scrollCharWidth;
                scrollOffset++;
                if (scrollOffset == scrollText.length()) {
                    scrollOffset = 0;
                    scrollIndex = 0;
                }
                scrollCharWidth = canvas.titleFont.stringWidth(scrollText.substring(scrollOffset, scrollOffset + 1));
            }
        }
    }

    private void paintBuildingInfo(Graphics g) {
        int y = 2;
        clearToDark(g);
        drawLocalizedText(g, 86, 2, 2, 20, true, 15790080);
        drawShadowedText(g, yearLabel(), rightX, 2, 24, true, 61440);
        y += 20;
        y += 20;
        drawLocalizedText(g, 32 + selectedTile.typeId, centerX, 42, 17, true, 15790320);
        y += 20;
        drawShadowedText(g, companyLabel(selectedTile.owner), centerX, 62, 17, true, 15790320);
        y += 20;
        drawShadowedText(g, state.messages[88] + " " + state.messages[62 + selectedTile.curve], centerX, 82, 17, true, 15790320);
        y += 20;
        drawLocalizedText(g, 148, rightX - 58, 102, 24, true, 15790320);
        drawShadowedText(g, formatMoney(selectedTile.expenses), rightX, 102, 24, true, 15790320);
        y += 20;
        drawLocalizedText(g, 203, rightX - 58, 122, 24, true, 15790320);
        drawShadowedText(g, formatMoney(selectedTile.extraCosts), rightX, 122, 24, true, 15790320);
        y += 20;
        drawLocalizedText(g, 78, rightX - 58, 142, 24, true, 15790320);
        drawShadowedText(g, formatMoney(selectedTile.earned), rightX, 142, 24, true, 15790320);
        y += 28;
        // For example, earnings 500 against expenses 300 and extra costs 250 gives -50, shown in
        // red with its label.
        int balanceValue = selectedTile.earned - (selectedTile.expenses + selectedTile.extraCosts);
        drawLocalizedText(g, 89, rightX - 88, 170, 24, true, balanceValue >= 0 ? 15790320 : 15728640);
        drawShadowedText(g, formatMoney(balanceValue), rightX, 170, 24, true, balanceValue >= 0 ? 15790320 : 15728640);
        // Only type 0 buildings list the prepared lines in green below the balance.
        if (selectedTile.typeId == 0) {
            y += 28;
            for (int i = 0; i < lineCount; i++) {
                drawShadowedText(g, lines[i], centerX, y, 17, true, 61440);
                y += 20;
            }

        }
    }

    private void paintSetPrice(Graphics g) {
        int y = 0;
        clearToDark(g);
        drawLocalizedText(g, 66, 2, 2, 20, true, 15790080);
        drawShadowedText(g, state.messages[32 + selectedTile.typeId], centerX, 42, 17, true, 15790320);
        drawShadowedText(g, state.messages[88] + " " + state.messages[62 + selectedTile.curve], centerX, 62, 17, true, 15790320);
        drawLocalizedText(g, 200, rightX - 48, 82, 24, true, 15790320);
        drawShadowedText(g, String.valueOf(selectedTile.count), rightX, 82, 24, true, 15790320);
        drawLocalizedText(g, 201, rightX - 48, 102, 24, true, 15790320);
        drawShadowedText(g, String.valueOf(state.cardDeck[selectedTile.typeId].capacity), rightX, 102, 24, true, 15790320);
        drawLocalizedText(g, 202, rightX - 48, 122, 24, true, 15790320);
        // The total is capacity times the current floor count.
        drawShadowedText(g, String.valueOf(state.cardDeck[selectedTile.typeId].capacity * selectedTile.count), rightX, 122, 24, true, 15790320);
        drawLocalizedText(g, 90, rightX - 48, 142, 24, true, 15790320);
        drawShadowedText(g, String.valueOf(selectedTile.lastValue), rightX, 142, 24, true, 15790320);
        drawLocalizedText(g, 91, rightX - 48, 162, 24, true, 15790320);
        drawShadowedText(g, String.valueOf(selectedTile.ticks), rightX, 162, 24, true, 15790320);
        drawLocalizedText(g, 92, rightX - 48, 182, 24, true, 15790320);
        drawShadowedText(g, String.valueOf(state.cardDeck[selectedTile.typeId].rate), rightX, 182, 24, true, 15790320);
        // Player 0's own building also shows its value and hint message 94.
        if (selectedTile.owner == 0) {
            drawLocalizedText(g, 93, rightX - 48, 202, 24, true, 61440);
            drawShadowedText(g, String.valueOf(selectedTile.value), rightX, 202, 24, true, 61440);
            g.setColor(15790320);
            g.drawString(state.messages[94], centerX, height - 40, 17);
        }
        // Message 185 goes at bottom left and message 184 at bottom right.
        paintLocalizedFooter(g, 185, 15790320);
        paintFooterKey(g, 184);
    }

    /**
     * Shows the street being auctioned and a centred row of its group's streets, each with its
     * owner icon or pattern and building squares. countdown is used as the number of entries in
     * selectedIndices.
     */
    private void paintAuctionInfo(Graphics g) {
        collectGroupSlots();
        clearToDark(g);
        int y = 0;
        drawLocalizedText(g, 161, centerX, 2, 17, true, 15790080);
        drawShadowedText(g, state.messages[auctionStreet.nameIndex], centerX, 22, 17, true, 15790320);
        if (auctionStreet.purchasable) {
            paintTileRow(g, auctionStreet.kind, centerX, 42, true);
        }
        // Cells are 28 px with 8 px gaps. A countdown of 3 gives a 100 px row starting at centerX
        // - 50, with a 36 px pitch.
        int rowWidth = (countdown * 28) + (countdown - 1) * 8;
        int left = centerX - rowWidth / 2;
        g.setColor(state.colorTable[auctionStreet.colorGroup][0]);
        g.setClip(0, 0, width, height);
        int x = left;
        int top = centerY - 32;
        for (int i = 0; i < countdown; i++) {
            Street street = state.tiles[selectedIndices[i]];
            g.setColor(state.colorTable[auctionStreet.colorGroup][0]);
            g.fillRect(x, top, 28, 28);
            switch (auctionStreet.colorGroup) {
                case 8:
                    drawSprite(g, 0, x, top, 28, 28, 0, 117);
                    break;

                case 9:
                    drawSprite(g, 0, x, top, 28, 28,
                            28 + (selectedIndices[i] - 26) * 28, 117);
                    break;

                default:
                    break;
            }
            // Other streets show the owner's icon, or the pattern when owner is -1. The auctioned
            // street blinks a marker sprite, 8 ticks on and 8 ticks off.
            if (selectedIndices[i] != auctionStreetIndex) {
                if (street.owner() != -1) {
                    drawSpriteClipped(g, 0, x + 14 - 15, top + 28, 30, 27,
                            48 + 30 * state.players[street.owner()].typeIndex, 178,
                            true);
                } else {
                    fillSpriteTiles(g, x, top, 28, 28);
                }
            } else if ((tick & 8) > 0) {
                drawSpriteClipped(g, 0, x + 14 - 15, top + 28, 30, 27, 228, 178, true);
            }
            g.setClip(0, 0, width, height);
            if (street.purchasable) {
                for (int slot = 0; slot < 4; slot++) {
                    Building building;
                    if ((building = street.buildings[slot]).isLocked()) {
                        g.setColor(8421504);
                    } else {
                        g.setColor(state.colorTable[street.colorGroup][1]);
                    }
                    if (street.buildings[slot].typeId != -1) {
                        // The four building squares form a 2 × 2 grid: slot / 2 picks the column
                        // and slot & 1 the row, 12 px apart.
                        g.fillRect(x + 4 + slot / 2 * 12, top + 4 + (slot & 1) * 12, 8, 8);
                    }
                }
            }
            x += 36;
        }
        paintDoneButton(g, height - 60, true, true);
    }

    /**
     * Draws a blue bar sized to message 162 plus 4 px, with the label yellow when active and white
     * otherwise. The corners can pulse like the grid cursor.
     */
    private void paintDoneButton(Graphics g, int y, boolean active, boolean showCorners) {
        g.setClip(0, 0, width, height);
        g.setColor(94975);
        int barWidth;
        // Keep the bar width even so it centres exactly
        if (((barWidth = g.getFont().stringWidth(state.messages[162]) + 4) & 1) > 0) {
            barWidth++;
        }
        g.fillRect(centerX - barWidth / 2, y, barWidth, 17);
        if (active) {
            g.setColor(15790080);
        } else {
            g.setColor(15790320);
        }
        g.drawString(state.messages[162], centerX, y - 2, 17);
        if (showCorners) {
            int left = centerX - barWidth / 2;
            int top = y - 1;
            int pulse = directionSteps[(tick / 2) & 3] - 2;
            drawSprite(g, 0, left - 9 - pulse, top - 9 - pulse, 9, 9, 0, 160);
            drawSprite(g, 0, left + barWidth + pulse, top - 9 - pulse, 9, 9, 9, 160);
            drawSprite(g, 0, left + barWidth + pulse, top + 24 + pulse, 9, 9, 9, 169);
            drawSpriteClipped(g, 0, left - 9 - pulse, top + 24 + pulse, 9, 9, 0, 169, true);
        }
    }

    /**
     * Shows the street and price, then two rows for each player whose rank is non-zero. The
     * current bidder is white and the others grey.
     */
    private void paintAuction(Graphics g) {
        int y = 2;
        clearToDark(g);
        drawLocalizedText(g, 80, centerX, 2, 17, true, 15790080);
        y += 20;
        drawShadowedText(g, state.messages[auctionStreet.nameIndex], centerX, 22, 17, true, 15790320);
        y += 20;
        drawLocalizedText(g, 81, centerX, 42, 17, true, 15790080);
        y += 20;
        drawShadowedText(g, formatMoney(auctionPrice), centerX, 62, 17, true, 15790320);
        y += 20;
        for (int i = 0; i < 3; i++) {
            if (state.players[i].rank != 0) {
                int color = 11579568;
                if (i == bidder) {
                    color = 15790320;
                }
                drawSpriteClipped(g, 0, 4, y - 5, 30, 27, 48 + 30 * state.players[i].typeIndex, 178, true);
                drawLocalizedText(g, 193, centerX, y, 24, true, color);
                // Player 0's cash is green while positive and red otherwise. Other players' cash
                // uses the row colour.
                drawShadowedText(g, formatMoney(state.players[i].cash), rightX, y, 24, true,
                        i == 0 ? (state.players[i].cash > 0 ? 61440 : 15728640) : color);
                y += 20;
                drawLocalizedText(g, 83, centerX, y, 24, true, color);
                // bid -1 shows message 84. The cursor row shows message 85 only while bids are
                // pending.
                if (state.players[i].bid == -1) {
                    drawLocalizedText(g, 84, rightX, y, 24, true, color);
                } else if (i != bidder) {
                    drawShadowedText(g, formatMoney(state.players[i].bid), rightX, y, 24, true,
                            color);
                } else if (bidDelay > 0) {
                    drawLocalizedText(g, 85, rightX, y, 24, true, color);
                }
                y += 20;
            }
        }
        // The bidding menu appears only in mode 27, while player 0 is bidding and the street has
        // no owner.
        if (bidder == 0 && auctionStreet.owner() == -1 && mode == 27) {
            paintMenu(g);
        }
    }

    /**
     * Draws count + 1 icons, 15 px wide on a 16 px pitch. When centred, x moves left by 15 × tiles
     * / 2, so count 2 gives 3 icons shifted 22 px.
     */
    private void paintTileRow(Graphics g, int count, int x, int y, boolean centered) {
        int tiles = count + 1;
        if (centered) {
            x -= 15 * tiles / 2;
        }
        for (int i = 0; i < tiles; i++) {
            drawSpriteClipped(g, 0, x, y, 15, 15, 18, 160, true);
            x += 16;
        }
    }

    /**
     * Each of the 32 effect slots is drawn when column 0 is positive, at the x and y in columns 1
     * and 2, with frame column 3 picking a 16 px cell.
     */
    private void paintEffects(Graphics g) {
        for (int i = 0; i < 32; i++) {
            short[] marker;
            if ((marker = effects[i])[0] > 0) {
                drawSpriteClipped(g, 0, marker[1], marker[2], 16, 12, 80 + 16 * marker[3], 148, true);
            }
        }
    }

    /**
     * Rotates the side by tickCounter modulo 4 before testing its bit. Side 1 with tickCounter 3
     * gives -2 & 3 = 2, so bit 4 is tested. Masking with & 3 keeps negative differences in range.
     */
    private static boolean hasSideBit(int mask, int side) {
        int rotated = side - state.tickCounter;
        return TycoonGame.hasBit(mask, 1 << (rotated & 3));
    }

    private static boolean applyPercent(int mask, int position) {
        int rotated = position - state.tickCounter;
        // The second subtraction is what makes the step two positions per tickCounter, against one
        // in hasSideBit.
        int shifted = rotated - state.tickCounter;
        // Position 0 with tickCounter 1 gives -2 & 7 = 6, so bit 64 is tested.
        return TycoonGame.hasBit(mask, 1 << (shifted & 7));
    }

	private void paintStreetDecorations(Graphics g, int posX, int posY, Street tile, boolean front) {
		// Streets of kind 3 or more get border pieces, four edge sprites and gates on the back
		// pass only.
		if (tile.kind >= 3 && !front) {
			for (int i = 0; i < leftSpikePositions.length; i++) {
				drawSprite(g, 0, posX + leftSpikePositions[i][0], posY + leftSpikePositions[i][1], 12, 6, 177, 0);
				drawSprite(g, 0, posX + rightSpikePositions[i][0], posY + rightSpikePositions[i][1], 12, 6, 189, 0);
			}
			drawSprite(g, 0, posX + 67, posY, 42, 11, 201, 0);
			drawSprite(g, 0, posX + 67, posY + 102, 42, 11, 243, 0);
			drawSprite(g, 0, posX + 50, posY, 37, 16, 176, 81);
			drawSprite(g, 0, posX + 88, posY, 37, 16, 213, 81);
		}

		// Each mask is tested only when positive. Sides 0 and 3 draw in the front pass and sides 1
		// and 2 in the back pass.
		if (tile.baseMask > 0) {
			if (front) {
				if (hasSideBit(tile.baseMask, 0)) {
					drawSprite(g, 0, posX + 122, posY + 66, 54, 41, 85, 295);
				}
				if (hasSideBit(tile.baseMask, 3)) {
					drawSprite(g, 0, posX + 0, posY + 78, 86, 34, 140, 283);
				}
			} else {
				if (hasSideBit(tile.baseMask, 1)) {
					drawSprite(g, 0, posX + 90, posY + 3, 86, 33, 0, 286);
				}
				if (hasSideBit(tile.baseMask, 2)) {
					drawSprite(g, 0, posX + 0, posY + 2, 53, 42, 226, 283);
				}
			}
		}

		// The window and door layers share eight positions and differ only in source row, 80 or
		// 91. Positions 0, 1, 6 and 7 are in front, and 2 to 5 behind the buildings.
		if (tile.windowMask > 0) {
			if (front) {
				if (applyPercent(tile.windowMask, 0)) {
					drawSprite(g, 0, posX + 111, posY + 72, 12, 11, 260, 80);
				}
				if (applyPercent(tile.windowMask, 1)) {
					drawSprite(g, 0, posX + 130, posY + 61, 12, 11, 260, 80);
				}
				if (applyPercent(tile.windowMask, 6)) {
					drawSprite(g, 0, posX + 30, posY + 59, 12, 11, 296, 80);
				}
				if (applyPercent(tile.windowMask, 7)) {
					drawSprite(g, 0, posX + 53, posY + 71, 12, 11, 296, 80);
				}
			} else {
				if (applyPercent(tile.windowMask, 2)) {
					drawSprite(g, 0, posX + 134, posY + 39, 12, 11, 272, 80);
				}
				if (applyPercent(tile.windowMask, 3)) {
					drawSprite(g, 0, posX + 103, posY + 24, 12, 11, 272, 80);
				}
				if (applyPercent(tile.windowMask, 4)) {
					drawSprite(g, 0, posX + 62, posY + 23, 12, 11, 284, 80);
				}
				if (applyPercent(tile.windowMask, 5)) {
					drawSprite(g, 0, posX + 29, posY + 39, 12, 11, 284, 80);
				}
			}
		}

		if (tile.doorMask > 0) {
			if (front) {
				if (applyPercent(tile.doorMask, 0)) {
					drawSprite(g, 0, posX + 111, posY + 72, 12, 11, 260, 91);
				}
				if (applyPercent(tile.doorMask, 1)) {
					drawSprite(g, 0, posX + 130, posY + 61, 12, 11, 260, 91);
				}
				if (applyPercent(tile.doorMask, 6)) {
					drawSprite(g, 0, posX + 30, posY + 59, 12, 11, 296, 91);
				}
				if (applyPercent(tile.doorMask, 7)) {
					drawSprite(g, 0, posX + 53, posY + 71, 12, 11, 296, 91);
				}
			} else {
				if (applyPercent(tile.doorMask, 2)) {
					drawSprite(g, 0, posX + 134, posY + 39, 12, 11, 272, 91);
				}
				if (applyPercent(tile.doorMask, 3)) {
					drawSprite(g, 0, posX + 103, posY + 24, 12, 11, 272, 91);
				}
				if (applyPercent(tile.doorMask, 4)) {
					drawSprite(g, 0, posX + 62, posY + 23, 12, 11, 284, 91);
				}
				if (applyPercent(tile.doorMask, 5)) {
					drawSprite(g, 0, posX + 29, posY + 39, 12, 11, 284, 91);
				}
			}
		}

		// The pillar, pillarAlt and sign layers use the same eight positions and 9 x 33 size, and
		// differ only in source columns.
		if (tile.pillarMask > 0) {
			if (front) {
				if (applyPercent(tile.pillarMask, 0)) {
					drawSprite(g, 0, posX + 104, posY + 61, 9, 33, 201, 47);
				}
				if (applyPercent(tile.pillarMask, 1)) {
					drawSprite(g, 0, posX + 157, posY + 34, 9, 33, 201, 47);
				}
				if (applyPercent(tile.pillarMask, 6)) {
					drawSprite(g, 0, posX + 4, posY + 34, 9, 33, 228, 47);
				}
				if (applyPercent(tile.pillarMask, 7)) {
					drawSprite(g, 0, posX + 59, posY + 62, 9, 33, 228, 47);
				}
			} else {
				if (applyPercent(tile.pillarMask, 2)) {
					drawSprite(g, 0, posX + 157, posY + 17, 9, 33, 210, 47);
				}
				if (applyPercent(tile.pillarMask, 3)) {
					drawSprite(g, 0, posX + 97, posY - 8, 9, 33, 210, 47);
				}
				if (applyPercent(tile.pillarMask, 4)) {
					drawSprite(g, 0, posX + 64, posY - 9, 9, 33, 219, 47);
				}
				if (applyPercent(tile.pillarMask, 5)) {
					drawSprite(g, 0, posX + 9, posY + 19, 9, 33, 219, 47);
				}
			}
		}

		if (tile.pillarAltMask > 0) {
			if (front) {
				if (applyPercent(tile.pillarAltMask, 0)) {
					drawSprite(g, 0, posX + 104, posY + 61, 9, 33, 273, 47);
				}
				if (applyPercent(tile.pillarAltMask, 1)) {
					drawSprite(g, 0, posX + 157, posY + 34, 9, 33, 273, 47);
				}
				if (applyPercent(tile.pillarAltMask, 6)) {
					drawSprite(g, 0, posX + 4, posY + 34, 9, 33, 300, 47);
				}
				if (applyPercent(tile.pillarAltMask, 7)) {
					drawSprite(g, 0, posX + 59, posY + 62, 9, 33, 300, 47);
				}
			} else {
				if (applyPercent(tile.pillarAltMask, 2)) {
					drawSprite(g, 0, posX + 157, posY + 17, 9, 33, 282, 47);
				}
				if (applyPercent(tile.pillarAltMask, 3)) {
					drawSprite(g, 0, posX + 97, posY - 8, 9, 33, 282, 47);
				}
				if (applyPercent(tile.pillarAltMask, 4)) {
					drawSprite(g, 0, posX + 64, posY - 9, 9, 33, 291, 47);
				}
				if (applyPercent(tile.pillarAltMask, 5)) {
					drawSprite(g, 0, posX + 9, posY + 19, 9, 33, 291, 47);
				}
			}
		}

		// The chimney and chimneyAlt layers share positions and 31 x 40 size, reading source x 256
		// and 287.
		if (tile.chimneyMask > 0) {
			if (front) {
				if (applyPercent(tile.chimneyMask, 0)) {
					drawSprite(g, 0, posX + 72, posY + 55, 31, 40, 256, 205);
				}
				if (applyPercent(tile.chimneyMask, 1)) {
					drawSprite(g, 0, posX + 110, posY + 33, 31, 40, 256, 205);
				}
				if (applyPercent(tile.chimneyMask, 6)) {
					drawSprite(g, 0, posX + 4, posY + 19, 31, 40, 256, 205);
				}
				if (applyPercent(tile.chimneyMask, 7)) {
					drawSprite(g, 0, posX + 38, posY + 34, 31, 40, 256, 205);
				}
			} else {
				if (applyPercent(tile.chimneyMask, 2)) {
					drawSprite(g, 0, posX + 150, posY + 19, 31, 40, 256, 205);
				}
				if (applyPercent(tile.chimneyMask, 3)) {
					drawSprite(g, 0, posX + 105, posY + 1, 31, 40, 256, 205);
				}
				if (applyPercent(tile.chimneyMask, 4)) {
					drawSprite(g, 0, posX + 72, posY - 18, 31, 40, 256, 205);
				}
				if (applyPercent(tile.chimneyMask, 5)) {
					drawSprite(g, 0, posX + 40, posY + 1, 31, 40, 256, 205);
				}
			}
		}

		if (tile.signMask > 0) {
			if (front) {
				if (applyPercent(tile.signMask, 0)) {
					drawSprite(g, 0, posX + 104, posY + 61, 9, 33, 237, 47);
				}
				if (applyPercent(tile.signMask, 1)) {
					drawSprite(g, 0, posX + 157, posY + 34, 9, 33, 237, 47);
				}
				if (applyPercent(tile.signMask, 6)) {
					drawSprite(g, 0, posX + 4, posY + 34, 9, 33, 264, 47);
				}
				if (applyPercent(tile.signMask, 7)) {
					drawSprite(g, 0, posX + 59, posY + 62, 9, 33, 264, 47);
				}
			} else {
				if (applyPercent(tile.signMask, 2)) {
					drawSprite(g, 0, posX + 157, posY + 17, 9, 33, 246, 47);
				}
				if (applyPercent(tile.signMask, 3)) {
					drawSprite(g, 0, posX + 97, posY - 8, 9, 33, 246, 47);
				}
				if (applyPercent(tile.signMask, 4)) {
					drawSprite(g, 0, posX + 64, posY - 9, 9, 33, 255, 47);
				}
				if (applyPercent(tile.signMask, 5)) {
					drawSprite(g, 0, posX + 9, posY + 19, 9, 33, 255, 47);
				}
			}
		}

		if (tile.chimneyAltMask > 0) {
			if (front) {
				if (applyPercent(tile.chimneyAltMask, 0)) {
					drawSprite(g, 0, posX + 72, posY + 55, 31, 40, 287, 205);
				}
				if (applyPercent(tile.chimneyAltMask, 1)) {
					drawSprite(g, 0, posX + 110, posY + 33, 31, 40, 287, 205);
				}
				if (applyPercent(tile.chimneyAltMask, 6)) {
					drawSprite(g, 0, posX + 4, posY + 19, 31, 40, 287, 205);
				}
				if (applyPercent(tile.chimneyAltMask, 7)) {
					drawSprite(g, 0, posX + 38, posY + 34, 31, 40, 287, 205);
				}
			} else {
				if (applyPercent(tile.chimneyAltMask, 2)) {
					drawSprite(g, 0, posX + 150, posY + 19, 31, 40, 287, 205);
				}
				if (applyPercent(tile.chimneyAltMask, 3)) {
					drawSprite(g, 0, posX + 105, posY + 1, 31, 40, 287, 205);
				}
				if (applyPercent(tile.chimneyAltMask, 4)) {
					drawSprite(g, 0, posX + 72, posY - 18, 31, 40, 287, 205);
				}
				if (applyPercent(tile.chimneyAltMask, 5)) {
					drawSprite(g, 0, posX + 40, posY + 1, 31, 40, 287, 205);
				}
			}
		}

		g.setClip(0, 0, width, height);
	}

    private void paintGroupComplete(Graphics g) {
        int y = 2;
        clearToDark(g);
        // auctionStreet must have an owner here, because its owner indexes state.players.
        drawSpriteClipped(g, 0, centerX - 15, 2, 30, 27,
                48 + 30 * state.players[auctionStreet.owner()].typeIndex, 178, true);
        y += 30;
        for (int i = 0; i < lineCount; i++) {
            drawShadowedText(g, lines[i], centerX, y, 17, true, 15790320);
            y += 20;
        }
        paintTileRow(g, auctionStreet.kind, centerX, y, true);
        y += 40;
        // Column 2 of the colour-group row gives how many member streets to list, and columns 4
        // onward hold their tile indices.
        for (int i = 0;
                i < state.colorTable[auctionStreet.colorGroup][2];
                i++) {
            g.setColor(state.colorTable[auctionStreet.colorGroup][0]);
            g.fillRect(2, y, 28, 28);
            drawShadowedText(g, state.messages[state.tiles[state.colorTable[auctionStreet.colorGroup][4 + i]].nameIndex], 34, y, 20, true, 15790320);
            y += 20;
            y += 20;
        }
        paintLocalizedFooter(g, 51, 15790320);
    }

    private void paintGameOver(Graphics g) {
        int y = 0;
        clearToDark(g);
        drawLocalizedText(g, 196, centerX, 22, 17, true, 15790080);
        // A focusIndex of 0 shows message 197 in green, and any other value message 198 in red.
        if (focusIndex == 0) {
            drawLocalizedText(g, 197, centerX, 62, 17, true, 61440);
        } else {
            drawLocalizedText(g, 198, centerX, 62, 17, true, 15728640);
        }
        drawSpriteClipped(g, 0, centerX - 15, 82, 30, 27,
                48 + 30 * state.players[0].typeIndex, 178, true);
        int[] row;
        String s;
        // Uses the same scenario title and result rules as paintStandings, but only for player 0.
        switch ((row = moneyRules[activeIndex])[0]) {
            case 0:
                s = state.messages[71] + " " + row[1];
                break;

            case 1:
                s = state.messages[55];
                break;

            case 2:
                s = state.messages[73] + " " + row[1] + " " + state.messages[77];
                break;

            case 3:
                s = state.messages[72] + " " + row[1] + " " + state.messages[77];
                break;

            default:
                s = "Undefined Scenario Type=" + row[0];
                break;
        }

        drawShadowedText(g, s, centerX, 142, 17, true, 15790080);
        PlayerStats player = state.players[0];
        String result = "";
        switch (row[0]) {
            case 0:
                result = state.messages[194] + " " + player.earnings;
                break;

            case 1:
            case 3:
                result = state.messages[193] + " " + formatMoney(player.earnings);
                break;

            case 2:
                result = state.messages[195] + " " + formatMoney(player.earnings);
                break;

            default:
                break;

        }
        if (player.rank == 0) {
            result = state.messages[187];
        }
        drawShadowedText(g, result, centerX, 162, 17, true, 15790320);
        drawSpriteClipped(g, 3, width - 90, height - 69, 90, 69, 0, 0, true);
        paintLocalizedFooter(g, 51, 15790320);
    }

    final void loadSplash(Graphics g) {
        try {
            // Any exception while loading is ignored, so the ws entries keep whatever they held
            // before.
            TycoonGame.ws[0] = Image.createImage("/mf0");
            TycoonGame.ws[1] = Image.createImage("/mf1");
        } catch (Exception exception) {
        }
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        // Anchor 3 centres both images on the screen centre.
        g.drawImage(TycoonGame.ws[0], centerX, centerY, 3);
        g.drawImage(TycoonGame.ws[1], centerX, centerY, 3);
    }

    final void paintSplash(Graphics g) {

        if (TycoonGame.ws[0] == null) {
            return;
        }
        // The second image is shown through a 35 px strip starting at centerY - 17. Any height
        // beyond 35 px is revealed later, below the strip.
        int extraHeight = TycoonGame.ws[1].getHeight() - 35;
        int top = centerY - 17;
        int left = (centerX - (TycoonGame.ws[1].getWidth() >> 1));
        int right = ((left + TycoonGame.ws[1].getWidth()) - 10);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.drawImage(TycoonGame.ws[0], centerX, centerY, 3);
        g.setClip(0, top, width, 35);
        // While animDir is at or right of the image's left edge, a 40 px window at animDir shows
        // the image's first 40 px. Only the part right of animDir + 38, up to 10 px short of the
        // right end, shows the centred image.
        if (animDir >= left) {
            g.clipRect(animDir + 38, top, right - (animDir + 38), 35);
            g.drawImage(TycoonGame.ws[1], centerX, top, 17);
            g.setClip(0, top, width, 35);
            g.clipRect(animDir, top, 40, 35);
            g.drawImage(TycoonGame.ws[1], animDir, top, 20);
            return;
        }
        g.drawImage(TycoonGame.ws[1], width >> 1, top, 17);
        if (extraHeight != 0) {
            g.setColor(16777215);
            // Past the left edge, the lower part is revealed in a window that widens with left -
            // animDir, with a white line on each side. With left 50 and animDir 40, the lines sit
            // at centerX - 11 and centerX + 10.
            g.setClip((centerX - (left - animDir)) - 1, top + 35, 2 + ((left - animDir) << 1), extraHeight);
            g.fillRect((centerX - (left - animDir)) - 1, top + 35, 1, extraHeight);
            g.fillRect(centerX + (left - animDir), top + 35, 1, extraHeight);
            g.drawImage(TycoonGame.ws[1], centerX, top, 17);
        }
    }
}
