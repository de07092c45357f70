/*
 * Runs a fixed-pace loop on its own thread: each pass measures the time since the last, lets
 * GameLoop read the keys and advance the state, then paints synchronously before sleeping out the
 * rest of about 50 ms. Key events only set bits in Game's key masks for GameLoop to read on the
 * next pass. paint chooses what to draw from Game.screenId, and a few screens also look at
 * subState, prevScreenId or dialogId, always ending with the soft-key labels. Drawing is fixed to
 * a 128 by 160 area.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The game's full-screen canvas: the frame loop, the keys and the painter of every screen.
public final class MainCanvas extends Canvas implements Runnable {
    MainCanvas() {
        setFullScreenMode(true);
    }

    public void run() {
        GameCore.setScreen(0);
        long last = System.currentTimeMillis();
        while (!Game.exitRequested) {
            long now = System.currentTimeMillis();
            // Clamped to 1..200 ms so a stall cannot throw the game far ahead; a 350 ms gap counts
            // as 200.
            Game.deltaTime = Math.min(Math.max(now - last, 1), 200);
            Game.frameStep = Game.deltaTime << 3;
            last = now;
            Game.frameCounter++;
            GameLoop.updateKeys();
            GameLoop.updateState();
            repaint();
            serviceRepaints();
            // Work that took 30 ms leaves a 20 ms sleep; overrunning work still sleeps at least 5
            // ms so the thread yields.
            long rest = 50 - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
            }
        }
        GloftDERA.instance.notifyDestroyed();
    }

    protected void keyPressed(int key) {
        // Presses are ORed in, so several keys pressed between two frames all register.
        Game.keysDown |= GameLoop.keyMask(key);
        Game.keysHeld |= GameLoop.keyMask(key);
    }

    protected void keyReleased(int key) {
        Game.keysReleased |= GameLoop.keyMask(key);
        Game.keysHeld &= ~GameLoop.keyMask(key);
    }

    // In key mode 1 a held key repeats as a new press.
    protected void keyRepeated(int key) {
        if (Game.keyMode == 1) {
            Game.keysPrev &= ~GameLoop.keyMask(key);
        }
    }

    protected void paint(Graphics g) {
        // Sprite drawing goes through this static, so it must be set before any sprite is painted.
        Sprite.g = g;
        g.setClip(0, 0, 128, 160);
        // Before the fonts are loaded nothing else can be drawn, not even the soft keys.
        if (Game.fonts == null) {
            clear(g);
            return;
        }
        GameLoop.setPanel(0);
        GameLoop.selectItem(0);
        switch (Game.screenId) {
        case 1:
            clear(g);
            // Splash only in subState 3, logo from 5 on; other substates stay black.
            if (Game.subState == 3 && Game.splashImage != null) {
                g.drawImage(Game.splashImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
            } else if (Game.subState >= 5 && Game.logoImage != null) {
                g.drawImage(Game.logoImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
            }
            break;
        case 2:
        case 9:
            GameCore.drawProgressBar(g, Game.stepCounter, 11, false);
            break;
        case 4:
            GameCore.drawProgressBar(g, Game.stepCounter, 6, false);
            break;
        case 16:
            GameCore.drawProgressBar(g, Game.stepCounter, 8, false);
            break;
        case 30:
            GameCore.drawProgressBar(g, Game.stepCounter, 19, true);
            break;
        case 5:
            clear(g);
            Game.titleSprite.drawFrame(0, 0, 20, 0);
            g.drawImage(Game.bannerImage, 64, 100, Graphics.HCENTER | Graphics.VCENTER);
            // Text 78 blinks: shown 10 frames of every 20, about half a second each way at the 50
            // ms pace.
            if (Game.frameCounter % 20 < 10) {
                Game.drawText(g, 78, 64, 140, 3);
            }
            break;
        case 6:
        case 11:
        case 12:
        case 13:
        case 20:
        case 21:
            clear(g);
            drawList(g, Game.menuItems, Game.menuTop);
            break;
        case 10:
            GameCore.drawScreen(g);
            break;
        case 14:
            clear(g);
            if (Game.credits != null) {
                drawBlock(g, Game.credits, 70);
            }
            // Arrows show only while the credits can still scroll that way.
            if (Game.scrollIndex > 0) {
                Game.menuLayout.paintFrame(g, 1, 6, 70, 0);
            }
            if (Game.scrollIndex < Game.scrollMax) {
                Game.menuLayout.paintFrame(g, 0, 122, 70, 0);
            }
            break;
        case 15:
            clear(g);
            if (Game.subState == 0) {
                // Help topics are built as rows with flag 0, so none is greyed.
                int[][] rows = new int[Game.helpTopics.length][];
                for (int i = 0; i < rows.length; i++) {
                    rows[i] = new int[] { Game.helpTopics[i], 0, 0 };
                }
                drawList(g, rows, 52);
            } else {
                drawBlock(g, GameCore.getText(Game.helpPages[Game.selection][Game.scrollIndex]), 70);
            }
            break;
        case 17:
            GameCore.drawGarage(g);
            break;
        case 18:
            clear(g);
            GameCore.drawCurvePath(g, Game.freeTrack, 0xffffff, 0x404040, 0, 60, 128, 80, 50, 0);
            // Track name, race type and the class shown 1-based; the rows sit 14 px apart from y
            // 104.
            String[] values = { GameCore.getText(278 + Game.freeTrack), GameCore.getText(45 + Game.freeRaceType), "" + (Game.freeClass + 1) };
            for (int i = 0; i < 3; i++) {
                drawRow(g, 39 + i, values[i], 104 + i * 14, i == Game.setupRow);
            }
            break;
        case 19:
        case 34:
        case 100:
            clear(g);
            // Coming from the boot loader (screen 2), screen 19 only hands on, so no prompt text
            // is drawn.
            if (Game.prevScreenId != 2) {
                drawBlock(g, GameCore.getText(Game.screenId == 19 ? 42 : Game.screenId == 34 ? 43 : 44), 70);
            }
            break;
        case 31:
        case 32:
        case 33:
            if (Game.screenId == 33 && Game.subState == 2) {
                drawResults(g);
            } else if (Game.dialogId != -1 && (Game.screenId == 31 && Game.subState == 0 || Game.subState == 4)) {
                GameCore.drawMenuPanel(g);
            } else {
                GameLoop.render(g);
            }
            break;
        case 36:
        case 37:
            clear(g);
            if (Dialog.message != null) {
                drawBlock(g, Dialog.message, 70);
            }
            break;
        default:
            clear(g);
            break;
        }
        drawSoftKeys(g);
    }

    private static void clear(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);
    }

    // A list menu: one row per item from y = top, the highlighted one on a bar, locked rows greyed.
    private static void drawList(Graphics g, int[][] rows, int top) {
        for (int i = 0; i < rows.length; i++) {
            int y = top + i * 14;
            if (i == Game.selection) {
                g.setColor(0xe86400);
                // The 13 px bar runs from y - 6 to y + 6, centred on the row's text.
                g.fillRect(4, y - 6, 120, 13);
            }
            // Any non-zero flag, locked or skipped, uses font group 1; the group is set back to 0
            // so later text is unaffected.
            Game.fonts[Game.fontIdx].selectGroup(rows[i][2] == 0 ? 0 : 1);
            Game.drawText(g, rows[i][0], 64, y, 3);
            Game.fonts[Game.fontIdx].selectGroup(0);
        }
    }

    private static void drawRow(Graphics g, int label, String value, int y, boolean current) {
        if (current) {
            g.setColor(0xe86400);
            g.fillRect(4, y - 6, 120, 13);
        }
        // Anchor 6 is LEFT|VCENTER and 10 is RIGHT|VCENTER, so label and value line up at opposite
        // edges.
        Game.drawText(g, label, 8, y, 6);
        Game.drawText(g, value, 120, y, 10);
    }

    private static void drawBlock(Graphics g, String text, int y) {
        Sprite font = Game.fonts[Game.fontIdx];
        // Text wraps at 112 px and is centred on x 64.
        font.drawWrapped(text, font.wrapText(text, 112), 64, y, 0, 10, 3);
    }

    private static void drawResults(Graphics g) {
        clear(g);
        Game.drawText(g, Game.won ? 48 : 49, 64, 30, 3);
        if (Game.won) {
            Game.drawText(g, GameCore.getText(50) + " " + Game.stars, 64, 50, 3);
        }
        // Row 51 shows bonusB, row 52 bonusA and row 53 the sum of all three; with bonusA 100,
        // bonusB 300 and bonusC 0 it shows 400.
        int[] amounts = { Game.bonusB, Game.bonusA, Game.bonusA + Game.bonusB + Game.bonusC };
        for (int i = 0; i < 3; i++) {
            Game.drawText(g, 51 + i, 8, 74 + i * 14, 6);
            Game.drawText(g, amounts[i] + GameCore.getText(58), 120, 74 + i * 14, 10);
        }
    }

    private static void drawSoftKeys(Graphics g) {
        // Clip is reset because a screen's painting may have narrowed it; a soft key of -1 draws
        // nothing.
        g.setClip(0, 0, 128, 160);
        if (Game.leftSoftKey >= 0) {
            Game.drawText(g, Game.leftSoftKey, 2, 154, 6);
        }
        if (Game.rightSoftKey >= 0) {
            Game.drawText(g, Game.rightSoftKey, 126, 154, 10);
        }
    }
}
