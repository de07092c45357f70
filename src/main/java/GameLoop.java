/*
 * Runs the game's per-frame logic and draws the race view, with all shared data held in static
 * fields of GameState. updateState switches on GameState.screenId. Loading screens do one step per
 * call, counted by stepCounter. Menu screens read the edge-triggered inputPressed bits that
 * updateKeys derives from the raw key fields, with keyMask giving each key code its bit. Loaders
 * read from one data stream at a time: GameCore.loadDataFile opens it, readResourceChunk reads
 * from it and closeDataStream closes it, often across several steps. render paints, in order, the
 * sky and parallax layers, the road, the per-row track objects, effects and cars, and then the HUD
 * strips.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Has no instance state; every method is static and works on GameState and GameCore.
 */
public final class GameLoop implements PaintConstants {
    /**
     * Handles one frame for the current screen. lastTime is set to the start time here and turned
     * into the elapsed milliseconds of this call at the end. Loading screens post-increment
     * stepCounter, so each call does one step of work and leaves once the counter passes that
     * screen's limit.
     */
    static void updateState() {
        GameState.lastTime = System.currentTimeMillis();
        // stateStartTime stays at the current time on every screen except 32. On screen 32 it
        // measures 40000 ms spans: for example, entering at t=1000 sets timedOut at the first call
        // with t>=41000 and restarts the span from that moment.
        if (GameState.screenId != 32) {
            GameState.stateStartTime = System.currentTimeMillis();
        } else {
            if ((System.currentTimeMillis() - GameState.stateStartTime) >= 40000L) {
                GameState.timedOut = true;
                GameState.stateStartTime = System.currentTimeMillis();
            }
        }
        switch (GameState.screenId) {
            case 0:
                // Screen 0 has no work of its own and goes straight to screen 1 on its first call.
                GameCore.setScreen(1);
                break;

            // Screen 1 steps through substates 0, 3, 5, 6 and 7. Substate 0 waits until
            // splashImage is non-null. Substates 3, 5 and 6 each last until subTimer reaches 8192.
            // For example, a frameStep of 256 gives 32 calls per phase.
            case 1: {
                switch (GameState.subState) {
                    case 0:
                        GameState.subTimer = 0;
                        if (GameState.splashImage != null) {
                            GameState.redraw = true;
                            GameState.subState = 3;
                        }
                        break;
                    case 3:
                        // frameStep is cast to int after the sum, so any fractional part is
                        // dropped on every call rather than carried over.
                        GameState.subTimer = (int) (GameState.subTimer + GameState.frameStep);
                        if (GameState.subTimer >= 8192) {
                            GameState.subTimer = 0;
                            GameState.subState = 5;
                            GameState.redraw = true;
                        }
                        break;
                    case 5:
                        GameState.subTimer = (int) (GameState.subTimer + GameState.frameStep);
                        if (GameState.subTimer >= 8192) {
                            GameState.subTimer = 0;
                            GameState.subState = 6;
                            GameState.redraw = true;
                        }
                        break;
                    case 6:
                        GameState.subTimer = (int) (GameState.subTimer + GameState.frameStep);
                        // Both checks run in the same call. introReady turns on at the halfway
                        // mark of 4096 and stays set while subTimer goes on to 8192, which then
                        // moves to substate 7.
                        if (GameState.subTimer >= 4096) {
                            GameState.introReady = true;
                            GameState.redraw = true;
                        }
                        if (GameState.subTimer >= 8192) {
                            GameState.subTimer = 0;
                            GameState.subState = 7;
                            GameState.redraw = true;
                        }
                        break;
                    case 7:
                        // Substate 7 is the last case, so it has no break and leaves the inner
                        // switch. redraw is set before the screen change.
                        GameState.redraw = true;
                        GameCore.setScreen(2);
                }
                break;
            }
            case 2: {
                // Screen 2 counts steps 0 to 10, and only steps 4 and 5 do work. Because
                // stepCounter is incremented before the switch, the call that runs step 10 leaves
                // it at 11, which passes the 0xa test and moves to screen 19.
                GameState.frameTime += GameState.deltaTime;
                int step = GameState.stepCounter++;
                switch (step) {
                    case 4:
                        // Sets up empty frame and animation tables of 135 (0x87) and 15 (0x0f)
                        // entries. Later code fills the entries in place.
                        GameState.frameImages = new Image[0x87][];
                        GameState.animFrameCounts = new byte[0x0f];
                        GameState.animFirstFrames = new short[0x0f];
                        GameState.frameOffsets = new byte[0x87][];
                        break;
                    case 5:
                        // Each sprite set follows the same order: open the file, read one chunk,
                        // prepare and init the sprite, then close. The chunk must be read before
                        // closeDataStream runs on that file.
                        GameCore.loadDataFile("/inmsg", true);
                        GameState.inMsgSprite = new Sprite();
                        GameState.inMsgSprite.load(GameCore.readResourceChunk(0x07, false), 0);
                        GameState.inMsgSprite.prepareFrames(0, 0, -1, -1);
                        GameState.inMsgSprite.prepareFrames(1, 4, 4, -1);
                        GameState.inMsgSprite.init();
                        GameCore.closeDataStream();
                        GameCore.loadDataFile("/menu", true);
                        GameState.menuSprite = new Sprite();
                        GameState.menuSprite.load(GameCore.readResourceChunk(0x02, false), 0);
                        GameState.menuSprite.prepareFrames(0, 0, -1, -1);
                        GameState.menuSprite.init();
                        GameCore.closeDataStream();
                        GameCore.loadDataFile("/pngs", true);
                        GameState.pngSprite = new Sprite();
                        GameState.pngSprite.load(GameCore.readResourceChunk(0x02, false), 0);
                        GameState.pngSprite.prepareFrames(0, 0, -1, -1);
                        GameState.pngSprite.init();
                        GameCore.closeDataStream();
                }
                if (GameState.stepCounter > 0xa) {
                    GameCore.setScreen(0x13);
                } else {
                    // frameToggle alternates between 0 and 1 on every loading call that does not
                    // leave the screen.
                    GameState.frameToggle = (GameState.frameToggle + 1) % 2;
                }
                break;
            }
            case 4: {
                GameState.frameTime += GameState.deltaTime;
                // Screen 4 runs steps 0 to 5. The /menu stream opened in step 0 stays open through
                // steps 1 and 2, which read chunks 1 and 4 from it, and is closed only at the
                // start of step 3.
                int step = GameState.stepCounter++;
                switch (step) {
                    case 0:
                        // resetGameState runs only when hasRaceSetup is set. Screens 10, 17, 30
                        // and 34 set that flag before they lead back to this loader.
                        if (GameState.hasRaceSetup) {
                            GameCore.resetGameState();
                        }
                        GameCore.persistProgress(true);
                        GameCore.loadDataFile("/menu", true);
                        GameState.titleSprite = new Sprite();
                        GameState.titleSprite.load(GameCore.readResourceChunk(0x00, false), 0);
                        GameState.titleSprite.prepareFrames(0, 0, -1, -1);
                        GameState.titleSprite.init();
                        break;
                    case 1:
                        // The HUD sprite and banner image are loaded only once and kept across
                        // later visits. If they already exist, steps 1 and 2 do nothing, but the
                        // /menu stream is still open for step 3 to close.
                        if (GameState.hudSprite == null) {
                            GameState.hudSprite = new Sprite();
                            GameState.hudSprite.load(GameCore.readResourceChunk(0x01, false), 0);
                            GameState.hudSprite.prepareFrames(0, 0, -1, -1);
                            GameState.hudSprite.init();
                        }
                        break;
                    case 2:
                        if (GameState.bannerImage == null) {
                            // The chunk's bytes are decoded as a whole image, from offset 0 to
                            // data.length.
                            byte[] data = GameCore.readResourceChunk(0x04, false);
                            GameState.bannerImage = Image.createImage(data, 0, data.length);
                        }
                        break;
                    case 3:
                        GameCore.closeDataStream();
                        // The garage layout is reloaded on every visit to this screen, replacing
                        // any earlier instance. The stream is closed again within the same step.
                        GameCore.loadDataFile("/garage", true);
                        GameState.garageLayout = new Sprite();
                        GameState.garageLayout.load(GameCore.readResourceChunk(0x01, false), 0);
                        GameState.garageLayout.prepareFrames(0, 0, -1, -1);
                        GameState.garageLayout.init();
                        GameCore.closeDataStream();
                        break;
                    case 4:
                        // The sounds loaded before are released first, and then only sounds 0 and
                        // 6 are loaded from /sound for the menus.
                        GameState.releaseSounds();
                        GameCore.loadDataFile("/sound", true);
                        GameState.loadSound(0);
                        GameState.loadSound(6);
                        GameCore.closeDataStream();
                        break;
                    case 5:
                        // The last step resets cup and slot to 0, so career selection starts from
                        // the first entries.
                        GameState.cup = 0;
                        GameState.slot = 0;
                        break;
                }
                // Once all six steps are done, a first visit goes to screen 5. Otherwise it goes
                // to the remembered backScreen, or to 6 when none is set (-1).
                if (GameState.stepCounter > 5) {
                    if (!GameState.hasRaceSetup) {
                        GameCore.setScreen(5);
                    } else if (GameState.backScreen != -1) {
                        GameCore.setScreen(GameState.backScreen);
                    } else {
                        GameCore.setScreen(6);
                    }
                } else {
                    GameState.frameToggle = (GameState.frameToggle + 1) % 2;
                }
                break;
            }
            case 5:
                GameState.frameTime += GameState.deltaTime;
                // Screen 5 only advances frameTime until an input in mask 0x4020 arrives. That
                // mask is keyMask(5) | keyMask(53). It then goes to the main menu, screen 6.
                if ((GameState.inputPressed & 0x4020) != 0) {
                    GameCore.setScreen(6);
                }
                break;
            case 6:
            case 11:
            case 12:
            case 13:
            case 20:
            case 21:
                // Six menu screens share this handler. 0xc020 is the confirm mask (key codes 5, 6
                // and 53), 0x10000 is back (code 7), 0x404 is up (codes 1 and 50) and 0x900 is
                // down (codes 2 and 56). The first branch that matches wins, so each call does
                // only one kind of action.
                if ((GameState.inputPressed & 0xc020) != 0) {
                    // A confirm does nothing unless GameCore.isSelectable accepts the current
                    // selection. In that case neither redraw nor the sound is triggered.
                    if (GameCore.isSelectable(GameState.selection)) {
                        switch (GameState.screenId) {
                            case 6:
                                // menuItems[selection][1] is the target screen. Values below zero
                                // change no screen. On screens 13, 20 and 21, a value of exactly
                                // -1 runs an in-place action chosen by the item's id in
                                // menuItems[selection][0].
                                if (GameState.menuItems[GameState.selection][1] >= 0) {
                                    GameCore.setScreen(GameState.menuItems[GameState.selection][1]);
                                }
                                break;
                            case 11:
                                if (GameState.menuItems[GameState.selection][1] >= 0) {
                                    // On screen 11, selection 0 clears cup and marks a new game.
                                    // Any other selection persists progress first and leaves
                                    // newGame false. freeRace is cleared for both.
                                    GameState.freeRace = false;
                                    if (GameState.selection == 0) {
                                        GameState.cup = 0;
                                    } else {
                                        GameCore.persistProgress(true);
                                    }
                                    GameState.newGame = (GameState.selection == 0);
                                    GameCore.setScreen(GameState.menuItems[GameState.selection][1]);
                                }
                                break;
                            case 12:
                                GameState.newGame = false;
                                // On screen 12, cup is set to the selection index before the
                                // target is checked, so it changes even when the item has no
                                // screen to go to.
                                GameState.cup = GameState.selection;
                                if (GameState.menuItems[GameState.selection][1] >= 0) {
                                    GameCore.setScreen(GameState.menuItems[GameState.selection][1]);
                                }
                                break;
                            case 13:
                                if (GameState.menuItems[GameState.selection][1] >= 0) {
                                    GameCore.setScreen(GameState.menuItems[GameState.selection][1]);
                                }
                                if (GameState.menuItems[GameState.selection][1] == -1) {
                                    switch (GameState.menuItems[GameState.selection][0]) {
                                        // Item id 0x17 only raises exitRequested. Leaving the
                                        // program is handled wherever that flag is read.
                                        case 0x17:
                                            GameState.exitRequested = true;
                                            break;
                                        case 0x125:
                                        case 0x126:
                                            // vibrationOn and soundMuted are flipped together, so
                                            // they stay opposite as long as they start opposite.
                                            GameState.vibrationOn = !GameState.vibrationOn;
                                            GameState.soundMuted = !GameState.soundMuted;
                                            // The item's id is rewritten to 0x125 or 0x126 to
                                            // match the new vibrationOn value. toggled copies that
                                            // value, so the click sound after the switch plays
                                            // only when the setting turns on.
                                            GameState.menuItems[GameState.selection][0] = GameState.vibrationOn ? 0x125 : 0x126;
                                            GameState.toggled = GameState.vibrationOn;
                                            break;
                                        case 0x145:
                                        case 0x146:
                                            GameState.tipsOn = !GameState.tipsOn;
                                            // tipsOn is toggled the same way, and the id is
                                            // rewritten between 0x145 and 0x146.
                                            GameState.menuItems[GameState.selection][0] = GameState.tipsOn ? 0x145 : 0x146;
                                            GameState.toggled = GameState.tipsOn;
                                            break;
                                    }
                                }
                                break;
                            case 20:
                                // backScreen is cleared for every confirmed item on screen 20,
                                // before the target is checked.
                                GameState.backScreen = -1;
                                if (GameState.menuItems[GameState.selection][1] >= 0) {
                                    GameCore.setScreen(GameState.menuItems[GameState.selection][1]);
                                } else if (GameState.menuItems[GameState.selection][1] == -1) {
                                    switch (GameState.menuItems[GameState.selection][0]) {
                                        case 0x157:
                                            GameState.pendingReset = true;
                                            // Item 0x157 jumps straight to the race screen 32 by
                                            // writing screenId directly instead of calling
                                            // setScreen. pendingReset is set for the race code to
                                            // handle. toggled is cleared so no click sound plays
                                            // after sound 1.
                                            GameState.screenId = 0x20;
                                            GameState.playSound(1, 0);
                                            GameState.toggled = false;
                                            // leftSoftKey -2 and rightSoftKey -1 are written
                                            // here together with the quick-start jump.
                                            GameState.leftSoftKey = -2;
                                            GameState.rightSoftKey = -1;
                                            GameState.selectCar(1);
                                            // Setting all eight low bits of hudFlags makes render
                                            // redraw every HUD area on its next call. render
                                            // clears these bits when it finishes.
                                            GameState.hudFlags |= 0xff;
                                            break;
                                    }
                                }
                                break;
                            case 21:
                                // Screen 21 only toggles settings in place and never changes
                                // screens on confirm.
                                if (GameState.menuItems[GameState.selection][1] == -1) {
                                    switch (GameState.menuItems[GameState.selection][0]) {
                                        case 0x125:
                                        case 0x126:
                                            GameState.vibrationOn = !GameState.vibrationOn;
                                            GameState.soundMuted = !GameState.soundMuted;
                                            GameState.menuItems[GameState.selection][0] = GameState.vibrationOn ? 0x125 : 0x126;
                                            GameState.toggled = GameState.vibrationOn;
                                            break;
                                        case 0x145:
                                        case 0x146:
                                            GameState.tipsOn = !GameState.tipsOn;
                                            GameState.menuItems[GameState.selection][0] = GameState.tipsOn ? 0x145 : 0x146;
                                            GameState.toggled = GameState.tipsOn;
                                            break;
                                    }
                                }
                                break;
                        }
                        // Runs for every accepted confirm on these screens. toggled is assigned
                        // only in the toggle cases and in case 0x157, so other items leave it as
                        // it was.
                        GameState.redraw = true;
                        if (GameState.toggled) {
                            GameState.playSound(6, 1);
                        }
                    }
                } else if ((GameState.inputPressed & 0x10000) != 0 && GameState.backScreen != -1) {
                    GameCore.setScreen(GameState.backScreen);
                    GameState.hudFlags |= 0xff;
                } else if ((GameState.inputPressed & 0x404) != 0) {
                    // After the move, an item whose third field equals 0x80000000
                    // (Integer.MIN_VALUE) gets left soft key 243. Every other item gets 3.
                    GameState.redraw = true;
                    GameCore.moveSelection(-1);
                    if (GameState.menuItems[GameState.selection][2] == 0x80000000) {
                        GameState.leftSoftKey = 243;
                    } else {
                        GameState.leftSoftKey = 3;
                    }
                } else if ((GameState.inputPressed & 0x900) != 0) {
                    GameState.redraw = true;
                    GameCore.moveSelection(1);
                    if (GameState.menuItems[GameState.selection][2] == 0x80000000) {
                        GameState.leftSoftKey = 243;
                    } else {
                        GameState.leftSoftKey = 3;
                    }
                }
                // Soft keys are refreshed and frameToggle alternates on every call to these
                // screens, even with no input.
                GameCore.updateSoftKeys();
                GameState.frameToggle = (GameState.frameToggle + 1) % 2;
                break;
            case 9: {
                GameState.frameTime += GameState.deltaTime;
                // Screen 9 prepares the career screen over steps 0 to 10. Steps 6, 9 and 10 do
                // nothing. The stream opened in step 5 is used in step 7 and closed in step 8.
                int step = GameState.stepCounter++;
                switch (step) {
                    case 0:
                        GameCore.releaseTrack();
                        break;
                    case 1:
                        if (GameState.hasRaceSetup) {
                            GameCore.resetGameState();
                        }
                        if (!GameState.freeRace) {
                            GameCore.persistProgress(true);
                        }
                        // The current dialog is ended before nextDialog is chosen. advancePending
                        // is cleared and set again only when the cup advances.
                        GameCore.endDialog();
                        GameState.advancePending = false;
                        // Unless back from a race the dialog is the cup's. Back from a race,
                        // finishing slot 3 with a win advances to the next track.
                        if (!GameState.backFromRace) {
                            GameState.nextDialog = GameState.cupDialogs[GameState.cup];
                        } else if (GameState.slot == 3 && GameState.won) {
                            GameState.cup++;
                            // There are 5 tracks (indices 0 to 4). Advancing past the last one
                            // sets nextDialog to -2, which sends the flow to screen 34 below.
                            if (GameState.cup < 5) {
                                GameState.advancePending = true;
                                // GameState.slot is set before each getGameParam(1) call and is
                                // left at 3 after the loop. A slot unlocks when its parameter 1 is
                                // 0 or less, and only slots still at 0 are changed to 1.
                                for (int slot = 0; slot < 4; slot++) {
                                    GameState.slot = slot;
                                    if (0 >= GameCore.getGameParam(1)) {
                                        if (GameState.unlocks[GameState.cup][slot] == 0) {
                                            GameState.unlocks[GameState.cup][slot] = 1;
                                        }
                                    }
                                }
                                GameCore.persistProgress(true);
                                GameState.nextDialog = GameState.cupDialogs[GameState.cup];
                            } else {
                                GameState.nextDialog = -2;
                            }
                        } else {
                            // nextDialog ends up as parameter 0 of the last slot newly
                            // unlocked in this pass, or -1 when none is unlocked.
                            int unlockedCount = GameState.getUnlockedCount();
                            // Example: unlockedCount 5 and parameter 1 values 0, 3, 6 and 8
                            // qualify slots 0 and 1. If slot 0 is already 1 and slot 1 is 0, only
                            // slot 1 unlocks and nextDialog becomes slot 1's parameter 0.
                            GameState.nextDialog = -1;
                            for (int slot = 0; slot < 4; slot++) {
                                GameState.slot = slot;
                                if (unlockedCount >= GameCore.getGameParam(1)) {
                                    if (GameState.unlocks[GameState.cup][slot] == 0) {
                                        GameState.unlocks[GameState.cup][slot] = 1;
                                        GameState.nextDialog = GameCore.getGameParam(0);
                                    }
                                }
                            }
                        }
                        // A value of -2 opens no dialog. The flow then leads to screen 34 once
                        // loading ends.
                        if (GameState.nextDialog != -2) {
                            GameState.openDialog(GameState.nextDialog);
                        }
                        break;
                    case 2:
                        // The previous player actor is released before a preview actor, Actor(0,
                        // 1, 0), replaces it.
                        if (GameState.player != null) {
                            GameState.player.release();
                            GameState.player = null;
                        }
                        GameState.player = new Actor(0, 1, 0);
                        GameState.player.setupPreview();
                        break;
                    case 3:
                        // The garage layout is rebuilt only if screen 30 has cleared it. /garage
                        // is then opened again and left open for step 4 to read chunk 2.
                        if (GameState.garageLayout == null) {
                            GameCore.loadDataFile("/garage", true);
                            GameState.garageLayout = new Sprite();
                            GameState.garageLayout.load(GameCore.readResourceChunk(0x01, false), 0);
                            GameState.garageLayout.prepareFrames(0, 0, -1, -1);
                            GameState.garageLayout.init();
                            GameCore.closeDataStream();
                        }
                        GameCore.loadDataFile("/garage", true);
                        break;
                    case 4:
                        // Step 4 has no break and falls into case 8, so the /garage stream is
                        // closed in the same call. Step 8 later closes the /menu stream opened in
                        // step 5.
                        GameState.carPanel = new Sprite();
                        GameState.carPanel.load(GameCore.readResourceChunk(0x02, false), 0);
                        GameState.carPanel.prepareFrames(0, 0, 1, -1);
                        GameState.carPanel.init();
                    case 8:
                        GameCore.closeDataStream();
                        break;
                    case 5:
                        // /menu stays open through step 6, which does nothing, so step 7 can read
                        // chunk 3 for the dialog layout.
                        GameCore.loadDataFile("/menu", true);
                        break;
                    case 7:
                        GameState.dialogLayout = new Sprite();
                        GameState.dialogLayout.load(GameCore.readResourceChunk(0x03, false), 0);
                        new Sprite();
                        GameState.dialogLayout.prepareFrames(0, 0, -1, -1);
                        GameState.dialogLayout.init();
                        break;
                }
                // A new game goes to screen 100. The -2 marker set past the last cup goes to
                // screen 34. Every other case shows the career screen 10.
                if (GameState.stepCounter > 0xa) {
                    if (GameState.newGame) {
                        GameCore.setScreen(100);
                    } else if (GameState.nextDialog == -2) {
                        GameCore.setScreen(34);
                    } else {
                        GameCore.setScreen(10);
                    }
                } else {
                    GameState.frameToggle = (GameState.frameToggle + 1) % 2;
                }
                break;
            }
            case 10:
                // Screen 10: substate 0 waits for confirm and then calls resetGameMode, substate 1
                // advances the dialog, and substate 2 is the slot picker.
                switch (GameState.subState) {
                    case 0:
                        if ((GameState.inputPressed & 0xc020) != 0) {
                            GameState.advancePending = false;
                            GameCore.resetGameMode();
                        }
                        break;
                    case 1:
                        GameCore.advanceDialog(false, 2);
                        break;
                    case 2: {
                        GameState.inMsgSprite.tick(1);
                        GameState.inMsgSprite.tick(0);
                        GameState.leftSoftKey = 3;
                        GameState.rightSoftKey = 4;
                        // slot follows selection. A locked slot, one whose unlock value is 0,
                        // shows soft key 0xf3 instead of 3.
                        GameState.slot = GameState.selection;
                        if (GameState.slot >= 0) {
                            if (GameState.unlocks[GameState.cup][GameState.slot] == 0) {
                                GameState.leftSoftKey = 0xf3;
                            }
                        }
                        // Left (0x1010, codes 3 and 52) and right (0x2040, codes 4 and 54) move
                        // the selection within 0 to 3. Each break ends the case, so a move skips
                        // the confirm and back checks and the scrolling text for that call.
                        if ((GameState.inputPressed & 0x1010) != 0) {
                            GameState.redraw = true;
                            GameState.selection--;
                            GameState.selection = GameState.selection > 0 ? GameState.selection : 0;
                            break;
                        }
                        if ((GameState.inputPressed & 0x2040) != 0) {
                            GameState.redraw = true;
                            GameState.selection++;
                            GameState.selection = GameState.selection < 3 ? GameState.selection : 3;
                            break;
                        }
                        // Confirm starts a race only on an unlocked slot. The race type, track and
                        // rival vehicle come from the slot's game parameters 3, 2 and 10, and the
                        // player vehicle is fixed at 1.
                        if ((GameState.inputPressed & 0xc020) != 0) {
                            if (GameState.slot >= 0) {
                                if (GameState.unlocks[GameState.cup][GameState.slot] != 0) {
                                    GameState.raceType = GameCore.getGameParam(3);
                                    GameState.trackSel = GameCore.getGameParam(2);
                                    GameState.playerVehicle = 1;
                                    GameState.rivalVehicle = GameCore.getGameParam(10);
                                    GameCore.setScreen(30);
                                }
                            }
                            break;
                        }
                        // Back returns through the menu loader on screen 4. backScreen 0x0c makes
                        // that loader finish on screen 12 instead of the main menu.
                        if ((GameState.inputPressed & 0x10000) != 0) {
                            GameState.hasRaceSetup = true;
                            GameState.selection = 0;
                            GameState.backScreen = 0x0c;
                            GameCore.setScreen(4);
                            break;
                        }
                        // The text scrolls left 4 pixels per call and wraps to x=128 once it has
                        // passed -Sprite.scrollLimit. For example, with scrollLimit 200 it wraps
                        // after 83 calls, at x=-204.
                        GameState.cursorX -= 4;
                        setPanel(0);
                        // Font 0 is selected and text 0x011c is set again on every call.
                        GameState.fonts[GameState.fontIdx].setText(GameCore.getText(0x011c));
                        if (GameState.cursorX < -Sprite.scrollLimit) {
                            GameState.cursorX = 0x80;
                        }
                        break;
                    }
                }
                break;
            // Screen 14 shows credits pages. Up and down change scrollIndex within 0 to scrollMax,
            // and textDirty makes the page text rebuild once.
            case 14:
                GameState.inMsgSprite.tick(1);
                GameState.inMsgSprite.tick(0);
                if ((GameState.inputPressed & 0x1010) != 0) {
                    GameState.scrollIndex--;
                    if (GameState.scrollIndex < 0) {
                        GameState.scrollIndex = 0;
                    }
                    GameState.textDirty = true;
                }
                if ((GameState.inputPressed & 0x2040) != 0) {
                    GameState.scrollIndex++;
                    if (GameState.scrollIndex > GameState.scrollMax) {
                        GameState.scrollIndex = GameState.scrollMax;
                    }
                    GameState.textDirty = true;
                }
                if ((GameState.inputPressed & 0x10000) != 0) {
                    GameCore.setScreen(6);
                    GameState.credits = null;
                }
                if (GameState.textDirty) {
                    GameState.credits = "";
                    // Text ids run from creditRanges[i][0] to creditRanges[i][1] inclusive. Ids
                    // outside 0x85 to 0xf2 are skipped. Id 0x87 gets the version appended, and ids
                    // 0xe5 and 0xf1 are replaced by fixed name lines. The block for 0xf1 has no
                    // trailing line break.
                    for (int j = GameState.creditRanges[GameState.scrollIndex][0]; j <= GameState.creditRanges[GameState.scrollIndex][1]; j++) {
                        int local = j;
                        if (local < 0x85 || local > 0xf2) {
                            continue;
                        }
                        if (local != 0xe5) {
                            if (local != 0xf1) {
                                if (local != 0x87) {
                                    GameState.credits += GameCore.getText(local) + "\n";
                                } else {
                                    GameState.credits += GameCore.getText(local) + GameState.version + "\n";
                                }
                            } else {
                                GameState.credits += "JORDAN PRICE" + "\n" + "CASEY WELLS" + "\n" + "RILEY STONE" + "\n" + "DREW BLAKE" + "\n" + "SAM REED";
                            }
                        } else {
                            GameState.credits += "ALEX CARTER" + "\n";
                        }
                    }
                    // Strip leading and trailing line breaks
                    int first = 0;
                    int last = 0;
                    int len = GameState.credits.length();
                    while (first < len && (GameState.credits.charAt(first) == '\n' || GameState.credits.charAt(len - last - 1) == '\n')) {
                        if (GameState.credits.charAt(first) == '\n') {
                            first++;
                        }
                        if (GameState.credits.charAt(len - last - 1) == '\n') {
                            last++;
                        }
                    }
                    GameState.credits = GameState.credits.substring(first, len - last);
                    // Collapse runs of blank lines
                    String trimmed = "" + GameState.credits.charAt(0);
                    len = GameState.credits.length();
                    for (int k = 1; k < len - 1; k++) {
                        if (GameState.credits.charAt(k) == '\n') {
                            if (GameState.credits.charAt(k - 1) == '\n' && GameState.credits.charAt(k + 1) == '\n') {
                                continue;
                            }
                            trimmed += '\n';
                        } else {
                            trimmed += GameState.credits.charAt(k);
                        }
                    }
                    GameState.credits = trimmed + GameState.credits.charAt(len - 1);
                    GameState.textDirty = false;
                }
                break;
            // Screen 15 is help. Substate 0 picks a topic from helpTopics, and substate 1 pages
            // through helpPages[selection]. Confirm opens the topic's first page. Back either
            // closes the page or leaves the screen.
            case 15:
                GameState.inMsgSprite.tick(1);
                GameState.inMsgSprite.tick(0);
                switch (GameState.subState) {
                    case 0:
                        if ((GameState.inputPressed & 0x404) != 0) {
                            GameState.selection--;
                        }
                        if ((GameState.inputPressed & 0x900) != 0) {
                            GameState.selection++;
                        }
                        // The selection is clamped to the topic list. For example, with 5 topics,
                        // -1 becomes 0 and 7 becomes 4.
                        GameState.selection = GameState.selection < 0 ? 0 : (GameState.selection > GameState.helpTopics.length - 1 ? GameState.helpTopics.length - 1 : GameState.selection);
                        break;
                    case 1:
                        if ((GameState.inputPressed & 0x1010) != 0) {
                            GameState.scrollIndex--;
                        }
                        if ((GameState.inputPressed & 0x2040) != 0) {
                            GameState.scrollIndex++;
                        }
                        GameState.scrollIndex = GameState.scrollIndex < 0 ? 0 : (GameState.scrollIndex > GameState.helpPages[GameState.selection].length - 1 ? GameState.helpPages[GameState.selection].length - 1 : GameState.scrollIndex);
                        break;
                }
                if ((GameState.inputPressed & 0xc020) != 0) {
                    switch (GameState.subState) {
                        case 0:
                            GameState.leftSoftKey = 0xf3;
                            GameState.rightSoftKey = 0x0045;
                            GameState.scrollIndex = 0;
                            GameCore.setNextState(1);
                            break;
                    }
                } else if ((GameState.inputPressed & 0x10000) != 0) {
                    switch (GameState.subState) {
                        case 0:
                            if (GameState.pausedFlag) {
                                GameCore.setScreen(20);
                            } else {
                                GameCore.setScreen(6);
                            }
                            break;
                        case 1:
                            GameState.leftSoftKey = 3;
                            GameState.rightSoftKey = 4;
                            GameCore.setNextState(0);
                            break;
                    }
                }
                break;
            case 16: {
                GameState.frameTime += GameState.deltaTime;
                // Screen 16 runs steps 0 to 7. After step 7, stepCounter is 8 and the screen moves
                // to car selection, 17. /garage opened in step 0 stays open for step 3 and is
                // closed in step 7.
                int step = GameState.stepCounter++;
                switch (step) {
                    case 0:
                        GameCore.releaseTrack();
                        GameCore.loadDataFile("/sound", true);
                        GameState.loadSound(0);
                        GameCore.closeDataStream();
                        GameCore.loadDataFile("/garage", true);
                        // Chunk 0 of /garage holds two cars with four ints each. The readInt calls
                        // that follow read this buffer in order, as carStats[car][0..3].
                        byte[] data = GameCore.readResourceChunk(0, false);
                        GameCore.setStreamBuffer(data);
                        GameState.carStats = new int[0x02][0x04];
                        for (int g = 0; g < 2; g++) {
                            GameState.carStats[g][0] = GameCore.readInt();
                            GameState.carStats[g][1] = GameCore.readInt();
                            GameState.carStats[g][2] = GameCore.readInt();
                            GameState.carStats[g][3] = GameCore.readInt();
                        }
                        break;
                    case 3:
                        GameState.carPanel = new Sprite();
                        GameState.carPanel.load(GameCore.readResourceChunk(0x02, false), 0);
                        GameState.carPanel.prepareFrames(0, 0, -1, -1);
                        GameState.carPanel.prepareFrames(1, 0, -1, -1);
                        GameState.carPanel.init();
                        break;
                    case 7:
                        GameCore.closeDataStream();
                        break;
                }
                if (GameState.stepCounter > 0x07) {
                    GameCore.setScreen(0x11);
                } else {
                    GameState.frameToggle = (GameState.frameToggle + 1) % 2;
                }
                break;
            }
            case 17:
                GameState.inMsgSprite.tick(1);
                GameState.inMsgSprite.tick(0);
                // Left and right wrap between the two cars. (selectedCar + 2 - 1) % 2 avoids a
                // negative result when stepping back from 0.
                if ((GameState.inputPressed & 0x1010) != 0) {
                    GameState.redraw = true;
                    GameState.selectedCar = (GameState.selectedCar + 2 - 1) % 2;
                }
                if ((GameState.inputPressed & 0x2040) != 0) {
                    GameState.redraw = true;
                    GameState.selectedCar = (GameState.selectedCar + 1) % 2;
                }
                // The confirm soft key (0x25) appears only when isBankOpen accepts the shown car.
                // Otherwise the left key is -1.
                if (GameState.isBankOpen(GameState.selectedCar)) {
                    GameState.leftSoftKey = 0x25;
                } else {
                    GameState.leftSoftKey = -1;
                }
                GameState.rightSoftKey = 0x0004;
                if ((GameState.inputPressed & 0xc020) != 0) {
                    if (GameState.isBankOpen(GameState.selectedCar)) {
                        // The player gets the vehicle from carIdx, while rivalVehicle is set to
                        // the other list index, (selectedCar + 1) % 2, not to a carIdx entry.
                        GameState.playerVehicle = GameState.carIdx[GameState.selectedCar];
                        GameState.rivalVehicle = (GameState.selectedCar + 1) % 2;
                        GameCore.setScreen(0x12);
                    }
                } else if ((GameState.inputPressed & 0x10000) != 0) {
                    // Back goes through the menu loader with hasRaceSetup set and leaves
                    // backScreen unchanged.
                    GameState.hasRaceSetup = true;
                    GameState.selection = 0;
                    GameCore.setScreen(4);
                }
                break;
            case 18:
                GameState.inMsgSprite.tick(1);
                GameState.inMsgSprite.tick(0);
                GameState.frameTime += GameState.deltaTime;
                // Screen 18 sets up a free race with three rows. Left/right (0x1012, 0x2048) cycle
                // the current row's choice, and up/down (0x404, 0x900) change row. The left/right
                // masks include codes 49 and 51 in addition to the usual 0x1010 and 0x2040.
                if ((GameState.inputPressed & 0x1012) != 0) {
                    // Wraps backwards within the row's choices. For example, with 4 choices, 0
                    // becomes (0 + 4 - 1) % 4 = 3.
                    GameState.setupChoice = (GameState.setupChoice + GameState.setupChoiceCounts[GameState.setupRow] - 1) % GameState.setupChoiceCounts[GameState.setupRow];
                }
                if ((GameState.inputPressed & 0x2048) != 0) {
                    GameState.setupChoice = (GameState.setupChoice + 1) % GameState.setupChoiceCounts[GameState.setupRow];
                }
                // The choice is stored back into the row's field after both moves. If both masks
                // arrive in one call, the choice goes back one and forward one. A change on row 0
                // also sets HUD bit 1.
                if ((GameState.inputPressed & 0x1012) != 0 || (GameState.inputPressed & 0x2048) != 0) {
                    switch (GameState.setupRow) {
                        case 0:
                            GameState.hudFlags = GameState.hudFlags | 0x01;
                            GameState.freeTrack = GameState.setupChoice;
                            break;
                        case 1:
                            GameState.freeRaceType = GameState.setupChoice;
                            break;
                        case 2:
                            GameState.freeClass = GameState.setupChoice;
                            break;
                    }
                }
                // The row wraps through 0, 1 and 2. setupChoice is then reloaded from the new
                // row's stored field, so each row keeps its own value.
                if ((GameState.inputPressed & 0x404) != 0) {
                    GameState.setupRow = (GameState.setupRow + 3 - 1) % 3;
                }
                if ((GameState.inputPressed & 0x900) != 0) {
                    GameState.setupRow = (GameState.setupRow + 1) % 3;
                }
                if ((GameState.inputPressed & 0x900) != 0 || (GameState.inputPressed & 0x404) != 0) {
                    switch (GameState.setupRow) {
                        case 0:
                            GameState.setupChoice = GameState.freeTrack;
                            break;
                        case 1:
                            GameState.setupChoice = GameState.freeRaceType;
                            break;
                        case 2:
                            GameState.setupChoice = GameState.freeClass;
                            break;
                    }
                }
                // Confirm and its soft key are both allowed only when isTrackOpen accepts
                // freeTrack.
                if (GameState.isTrackOpen(GameState.freeTrack)) {
                    GameState.leftSoftKey = 3;
                } else {
                    GameState.leftSoftKey = -1;
                }
                if ((GameState.inputPressed & 0xc020) != 0 && GameState.isTrackOpen(GameState.freeTrack)) {
                    GameState.freeRace = true;
                    GameState.raceType = GameState.freeRaceType;
                    // trackSel, trackPick and raceType come from the saved slot values, not from
                    // the currently shown index.
                    GameState.trackSel = GameState.freeTrack;
                    GameState.trackPick = GameState.freeTrack;
                    GameCore.setScreen(30);
                }
                // Back goes to car selection, screen 17. The setup values stay in their fields for
                // the next visit.
                if ((GameState.inputPressed & 0x10000) != 0) {
                    GameCore.setScreen(17);
                }
                break;
            case 19:
                GameState.updateNewCareerPrompt();
                break;
            case 30: {
                GameState.frameTime += GameState.deltaTime;
                // Screen 30 loads a race over steps 0 to 18, and steps 0 and 2 do nothing. Once
                // stepCounter passes 19 it is held at 20, so later calls run no step, and the
                // screen waits for 0x4020 before the countdown, screen 31.
                int step = GameState.stepCounter++;
                switch (step) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18: {
                        switch (step) {
                            case 1: {
                                // The menu state and track are released first. The garage layout
                                // is dropped so screen 9 rebuilds it. In a career race the chosen
                                // slot moves from unlock value 1 to 2 and progress is saved. Free
                                // races change no unlocks.
                                GameCore.resetGameState();
                                GameState.garageLayout = null;
                                GameCore.releaseTrack();
                                if (!GameState.freeRace) {
                                    if (GameState.unlocks[GameState.cup][GameState.slot] == 1) {
                                        GameState.unlocks[GameState.cup][GameState.slot] = 2;
                                    }
                                    GameCore.persistProgress(true);
                                }
                                GameState.roadBottomY = 0x8e;
                                GameState.camera = new Camera();
                                GameState.camera.focal = 0x50;
                                GameState.camera.heightOffset = 0x100;
                                GameState.camera.horizonY = 90;
                                GameState.hasRaceSetup = true;
                                int trackNo = GameState.trackSel;
                                // Every per-view table has a first dimension of 1, and render
                                // reads only index 0. There are 28 (0x1c) projected points, 24
                                // (0x18) clip rows and 6 slots per view, and render caps its rows
                                // at 24.
                                GameState.pathTop = new int[0x08];
                                GameState.pathBottom = new int[0x08];
                                GameState.effects = new Effect[0x19];
                                GameState.effectCount = 0;
                                for (int g = 0; g < 25; g++) {
                                    GameState.effects[g] = new Effect();
                                }
                                GameState.sceneSlots = new int[0x01];
                                GameState.trackSeg = new int[0x01][0x06];
                                GameState.segX = new int[0x01][0x1c];
                                GameState.segY = new int[0x01][0x1c];
                                GameState.segZ = new int[0x01][0x1c];
                                GameState.segDx = new int[0x01][0x06];
                                GameState.segCurves = new int[0x01][0x06];
                                GameState.segScale = new int[0x01][0x06];
                                GameState.segDy = new int[0x01][0x06];
                                GameState.scales = new int[0x01][0x1c];
                                GameState.sceneClipY = new int[0x01][0x18];
                                GameState.screenXs = new int[0x01][0x1c];
                                GameState.screenYs = new int[0x01][0x1c];
                                GameState.screenWs = new int[0x01][0x1c];
                                GameState.sceneBaseScale = new int[0x01][0x1c];
                                GameState.projTrack = new int[0x01];
                                // The chunk index in /track is trackSel. The header fields below
                                // are read in a fixed order, so adding or removing a read shifts
                                // every later field.
                                GameCore.loadDataFile("/track", true);
                                byte[] data = GameCore.readResourceChunk(trackNo, false);
                                GameCore.setStreamBuffer(data);
                                GameState.trackHeader = new int[0x14];
                                // Header words 0 to 7 go through this class's readShort, which
                                // sign-extends bit 15. Words 8 to 10 are stored as
                                // GameCore.readShort returns them.
                                GameState.trackHeader[0x00] = readShort();
                                GameState.trackHeader[0x01] = readShort();
                                GameState.trackHeader[0x02] = readShort();
                                GameState.trackHeader[0x03] = readShort();
                                GameState.trackHeader[0x04] = readShort();
                                GameState.trackHeader[0x05] = readShort();
                                GameState.trackHeader[0x06] = readShort();
                                GameState.trackHeader[0x07] = readShort();
                                GameState.trackHeader[0x08] = GameCore.readShort();
                                GameState.trackHeader[0x09] = GameCore.readShort();
                                GameState.trackHeader[0x0a] = GameCore.readShort();
                                GameState.trackHeader[0x0b] = GameCore.readByte();
                                GameState.roadHalfWidth = GameCore.readShort();
                                // This short is read only to move the stream past it, and its
                                // value is dropped.
                                GameCore.readShort();
                                GameState.laneCount = (byte) GameCore.readByte();
                                // laneWidth is twice the half width divided by the lane count, in integer
                                // arithmetic. For example, half width 300 and 6 lanes give 600 / 6 =
                                // 100.
                                GameState.laneWidth = (GameState.roadHalfWidth << 1) / GameState.laneCount;
                                GameState.trackRows = GameCore.readByte();
                                GameState.trackHeader[0x0c] = GameCore.readByte();
                                GameState.trackHeader[0x0d] = GameCore.readByte();
                                GameState.trackHeader[0x0e] = GameCore.readByte();
                                GameState.trackHeader[0x0f] = GameCore.readByte();
                                GameState.trackHeader[0x10] = GameCore.readByte();
                                GameState.trackHeader[0x11] = GameCore.readByte();
                                // One byte holds two 4-bit fields: the low nibble goes to header
                                // 0x12 and the high nibble to 0x13. For example, 0x4A gives 10 and
                                // 4.
                                int nibbles = GameCore.readByte();
                                GameState.trackHeader[0x12] = nibbles & 0x0f;
                                GameState.trackHeader[0x13] = (nibbles >> 4) & 0x0f;
                                // Each segment is read as a length and two shorts, then length
                                // packed angle shorts, then trackRows × length cell ints.
                                GameState.segCount = GameCore.readByte();
                                GameState.segments = new short[GameState.segCount][0x02];
                                GameState.segLen = new int[GameState.segCount];
                                GameState.segPtsA = new int[GameState.segCount][];
                                GameState.segAngle = new int[GameState.segCount][];
                                GameState.segPtsC = new int[GameState.segCount][];
                                GameState.segPtsD = new short[GameState.segCount][];
                                GameState.segPtsE = new short[GameState.segCount][];
                                GameState.segRes = new int[0x01];
                                for (int seg = 0; seg < GameState.segCount; seg++) {
                                    GameState.segLen[seg] = GameCore.readShort();
                                    GameState.segments[seg][0] = (short) GameCore.readShort();
                                    GameState.segments[seg][1] = (short) GameCore.readShort();
                                    GameState.segPtsA[seg] = new int[GameState.segLen[seg]];
                                    GameState.segAngle[seg] = new int[GameState.segLen[seg]];
                                    for (int i = 0; i < GameState.segLen[seg]; i++) {
                                        // Two signed 5-bit angles packed into one short
                                        int packed = GameCore.readShort();
                                        // Bits 10 to 14 and bits 5 to 9 are each 5-bit fields.
                                        // Values above 15 have 32 subtracted, giving -16 to 15.
                                        int a = (packed >> 10) & 0x1f;
                                        if (a > 0xf) {
                                            a -= 0x20;
                                        }
                                        // The value is scaled to 4096 units per turn and then
                                        // multiplied by 8. For example, a=5: 20480 / 360 = 56, and
                                        // 56 × 8 = 448.
                                        GameState.segPtsA[seg][i] = (((a << 12) / 360) << 0x03);
                                        int b = (packed >> 5) & 0x1f;
                                        if (b > 0xf) {
                                            b -= 0x20;
                                        }
                                        // The second angle is scaled the same way and then
                                        // multiplied by 3. For example, b=-2: -8192 / 360
                                        // truncates to -22, and -22 × 3 = -66.
                                        GameState.segAngle[seg][i] = (((b << 12) / 360) * 0x03);
                                    }
                                    // Each position along the segment owns trackRows consecutive
                                    // cells. Cell c belongs to position c / trackRows.
                                    int cols = GameState.trackRows * GameState.segLen[seg];
                                    GameState.segPtsC[seg] = new int[cols];
                                    GameState.segPtsD[seg] = new short[cols];
                                    GameState.segPtsE[seg] = new short[cols];
                                    int effIdx = 0;
                                    for (int c = 0; c < cols; c++) {
                                        GameState.segPtsC[seg][c] = GameCore.readInt();
                                        // Bits 14 and 15 of a cell hold its kind. Kind 0 cells
                                        // become Effect entries (up to 25) and are then
                                        // overwritten with -1, even when their race type does not
                                        // match.
                                        int type = (GameState.segPtsC[seg][c] & 0xc000) >> 14;
                                        if (type == 0 && GameState.effectCount < 25) {
                                            // Within a cell, bits 10 to 13 give the effect type,
                                            // bits 4 to 6 the race type, bits 7 to 9 the lane and
                                            // bits 0 to 3 the image index. Bits 16 and up hold an
                                            // object id, which is used for kind 1 cells.
                                            int typeNibble = (GameState.segPtsC[seg][c] & 0x3c00) >> 10;
                                            int raceType = (GameState.segPtsC[seg][c] & 0x70) >> 4;
                                            // Race type 5 means the effect is present in every race
                                            // type; any other must equal GameState.raceType.
                                            if (raceType == 5 || GameState.raceType == raceType) {
                                                // Effects come from the fixed pool of 25 allocated
                                                // above. Each one is reset before its fields are
                                                // set.
                                                Effect effect = GameState.effects[GameState.effectCount++];
                                                int cell = GameState.segPtsC[seg][c];
                                                int row = c / GameState.trackRows;
                                                int effectLane = (GameState.segPtsC[seg][c] & 0x380) >> 7;
                                                effect.reset();
                                                effect.typeId = typeNibble;
                                                effect.row = row;
                                                effect.startRow = row;
                                                effect.lane = effectLane;
                                                effect.laneOffset = GameCore.toScreenX(effectLane);
                                                effect.subFrame = 0;
                                                // Only effect type 0 takes an image index from the
                                                // cell. Other types keep what reset left.
                                                switch (typeNibble) {
                                                    case 0:
                                                        effect.imageIndex = cell & 0xf;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            // Kind 0 cells are cleared to -1 once counted. Kind 0
                                            // cells found after the pool is full keep their value
                                            // until the reordering below drops them.
                                            GameState.segPtsC[seg][c] = -1;
                                        }
                                    }
                                }
                                GameCore.closeDataStream();
                                // Chunk 0 of /f3dobjects holds the object count followed by one
                                // size per object. Chunk 1 holds the object records.
                                GameCore.loadDataFile("/f3dobjects", false);
                                data = GameCore.readResourceChunk(0x00, false);
                                GameCore.setStreamBuffer(data);
                                int objectCount = GameCore.readShort();
                                if (objectCount != 0) {
                                    short[] sizes = new short[objectCount];
                                    boolean[] used = new boolean[objectCount];
                                    for (int i = 0; i < objectCount; i++) {
                                        sizes[i] = (short) GameCore.readShort();
                                        used[i] = false;
                                    }
                                    for (int seg = 0; seg < GameState.segCount; seg++) {
                                        for (int c = 0; c < GameState.segPtsC[seg].length; c++) {
                                            // Marks every object id referenced by a kind 1 cell.
                                            // Cells already set to -1 are skipped.
                                            if (GameState.segPtsC[seg][c] != -1 && ((GameState.segPtsC[seg][c] & 0xc000) >> 14) == 1) {
                                                used[GameState.segPtsC[seg][c] >> 16] = true;
                                            }
                                        }
                                    }
                                    // Effects whose objectId is not -1 also keep their object
                                    // loaded.
                                    for (int i = 0; i < GameState.effectCount; i++) {
                                        if (GameState.effects[i].objectId != -1) {
                                            used[GameState.effects[i].objectId] = true;
                                        }
                                    }
                                    int arraySize;
                                    // Every per-object table is one entry larger than objectCount.
                                    // Objects with no reference keep their default zero, false or
                                    // null entries.
                                    if ((arraySize = objectCount + 1) > 0) {
                                        GameState.objLightType = new byte[arraySize];
                                        GameState.objLayer = new byte[arraySize];
                                        GameState.objHidden = new boolean[arraySize];
                                        GameState.objCollides = new boolean[arraySize];
                                        GameState.objBreakable = new boolean[arraySize];
                                        GameState.objWidth = new byte[arraySize];
                                        GameState.objHeight = new byte[arraySize];
                                        GameState.objDepth = new byte[arraySize];
                                        GameState.objOffsetX = new byte[arraySize];
                                        GameState.objOffsetY = new byte[arraySize];
                                        GameState.objAnimType = new byte[arraySize];
                                        GameState.objAnim = new short[arraySize][];
                                        GameState.objSolid = new boolean[arraySize];
                                        GameState.objNarrow = new boolean[arraySize];
                                        GameState.objYRange = new short[arraySize][0x02];
                                        GameState.objKind = new byte[arraySize];
                                        GameState.objFrameLists = new short[arraySize][][];
                                        GameState.objImages = new short[arraySize][];
                                        GameState.objLight = new short[arraySize][];
                                        GameState.objShapeCount = new byte[arraySize];
                                        GameState.objShapes = new short[arraySize][][];
                                    }
                                    data = GameCore.readResourceChunk(0x01, false);
                                    GameCore.setStreamBuffer(data);
                                    // The first 2 bytes of chunk 1 are skipped before the first
                                    // record.
                                    GameCore.skipStreamBytes(0x02);
                                    int j = 0;
                                    // j increases in both branches, so it always equals e and
                                    // objects keep their ids. An unused object is skipped by
                                    // sizes[e + 1] bytes, and the last one needs no skip because
                                    // nothing is read after it.
                                    for (int e = 0; e < objectCount; e++) {
                                        if (!used[e]) {
                                            if (e < objectCount - 1) {
                                                GameCore.skipStreamBytes(sizes[e + 1]);
                                            }
                                            j++;
                                        } else {
                                            // Twelve single-byte fields are read in this order for
                                            // each loaded object. Five of them are read as flags
                                            // that are true when nonzero.
                                            GameState.objKind[j] = (byte) GameCore.readByte();
                                            GameState.objLayer[j] = (byte) GameCore.readByte();
                                            GameState.objHidden[j] = GameCore.readByte() != 0;
                                            GameState.objSolid[j] = GameCore.readByte() != 0;
                                            GameState.objWidth[j] = (byte) GameCore.readByte();
                                            GameState.objHeight[j] = (byte) GameCore.readByte();
                                            GameState.objDepth[j] = (byte) GameCore.readByte();
                                            GameState.objOffsetX[j] = (byte) GameCore.readByte();
                                            GameState.objOffsetY[j] = (byte) GameCore.readByte();
                                            GameState.objAnimType[j] = (byte) GameCore.readByte();
                                            GameState.objCollides[j] = GameCore.readByte() != 0;
                                            GameState.objBreakable[j] = GameCore.readByte() != 0;
                                            // An animation type of -1 means no animation shorts
                                            // follow. Any other value is followed by three shorts.
                                            if (GameState.objAnimType[j] != -1) {
                                                GameState.objAnim[j] = new short[0x03];
                                                for (int k = 0; k < 3; k++) {
                                                    GameState.objAnim[j][k] = (short) GameCore.readShort();
                                                }
                                            }
                                            // Counts are cast to byte, so values above 127 become
                                            // negative. A count of 0 or less leaves
                                            // objFrameLists[j] null.
                                            byte v = (byte) GameCore.readByte();
                                            if (v > 0) {
                                                GameState.objFrameLists[j] = new short[v][];
                                                for (int k = 0; k < v; k++) {
                                                    byte len = (byte) GameCore.readByte();
                                                    GameState.objFrameLists[j][k] = new short[len];
                                                    for (int m = 0; m < len; m++) {
                                                        GameState.objFrameLists[j][k][m] = (short) GameCore.readShort();
                                                    }
                                                }
                                            }
                                            v = (byte) GameCore.readByte();
                                            GameState.objImages[j] = new short[v];
                                            for (int k = 0; k < v; k++) {
                                                GameState.objImages[j][k] = (short) GameCore.readShort();
                                            }
                                            // A light type of -1 means no light data follows. The
                                            // first two light values are sign-extended by this
                                            // class's readShort, while the third is stored as
                                            // GameCore returns it.
                                            GameState.objLightType[j] = (byte) GameCore.readByte();
                                            if (GameState.objLightType[j] != -1) {
                                                GameState.objLight[j] = new short[0x03];
                                                GameState.objLight[j][0] = (short) readShort();
                                                GameState.objLight[j][1] = (short) readShort();
                                                GameState.objLight[j][2] = (short) GameCore.readShort();
                                            }
                                            // Each shape begins with a type byte. Type 0 is a
                                            // colour of three bytes. Types 1, 2 and 3 have 3, 2
                                            // and 4 vertices of (x short, y short, row byte), and
                                            // type 3 ends with one extra short.
                                            GameState.objShapeCount[j] = (byte) GameCore.readByte();
                                            GameState.objShapes[j] = new short[GameState.objShapeCount[j]][];
                                            // The bounds start at ±99999 and are updated from the
                                            // shapes' vertex x (indices 1, 4, 7, 10) and y
                                            // (indices 2, 5, 8, 11) values.
                                            int minX = 99999;
                                            int maxX = -99999;
                                            int minY = 99999;
                                            int maxY = -99999;
                                            for (int k = 0; k < GameState.objShapeCount[j]; k++) {
                                                byte shapeType = (byte) GameCore.readByte();
                                                if (shapeType == 0) {
                                                    GameState.objShapes[j][k] = new short[0x04];
                                                    GameState.objShapes[j][k][0] = shapeType;
                                                    GameState.objShapes[j][k][1] = (short) GameCore.readByte();
                                                    GameState.objShapes[j][k][2] = (short) GameCore.readByte();
                                                    GameState.objShapes[j][k][3] = (short) GameCore.readByte();
                                                } else if (shapeType == 1) {
                                                    GameState.objShapes[j][k] = new short[0x0a];
                                                    GameState.objShapes[j][k][0] = shapeType;
                                                    GameState.objShapes[j][k][1] = (short) GameCore.readShort();
                                                    minX = minX < GameState.objShapes[j][k][1] ? minX : GameState.objShapes[j][k][1];
                                                    maxX = maxX > GameState.objShapes[j][k][1] ? maxX : GameState.objShapes[j][k][1];
                                                    GameState.objShapes[j][k][2] = (short) GameCore.readShort();
                                                    minY = minY < GameState.objShapes[j][k][2] ? minY : GameState.objShapes[j][k][2];
                                                    maxY = maxY > GameState.objShapes[j][k][2] ? maxY : GameState.objShapes[j][k][2];
                                                    GameState.objShapes[j][k][3] = (byte) GameCore.readByte();
                                                    GameState.objShapes[j][k][4] = (short) GameCore.readShort();
                                                    minX = minX < GameState.objShapes[j][k][4] ? minX : GameState.objShapes[j][k][4];
                                                    maxX = maxX > GameState.objShapes[j][k][4] ? maxX : GameState.objShapes[j][k][4];
                                                    GameState.objShapes[j][k][5] = (short) GameCore.readShort();
                                                    minY = minY < GameState.objShapes[j][k][5] ? minY : GameState.objShapes[j][k][5];
                                                    maxY = maxY > GameState.objShapes[j][k][5] ? maxY : GameState.objShapes[j][k][5];
                                                    GameState.objShapes[j][k][6] = (byte) GameCore.readByte();
                                                    GameState.objShapes[j][k][7] = (short) GameCore.readShort();
                                                    minX = minX < GameState.objShapes[j][k][7] ? minX : GameState.objShapes[j][k][7];
                                                    maxX = maxX > GameState.objShapes[j][k][7] ? maxX : GameState.objShapes[j][k][7];
                                                    GameState.objShapes[j][k][8] = (short) GameCore.readShort();
                                                    minY = minY < GameState.objShapes[j][k][8] ? minY : GameState.objShapes[j][k][8];
                                                    maxY = maxY > GameState.objShapes[j][k][8] ? maxY : GameState.objShapes[j][k][8];
                                                    GameState.objShapes[j][k][9] = (byte) GameCore.readByte();
                                                } else if (shapeType == 2) {
                                                    GameState.objShapes[j][k] = new short[0x07];
                                                    GameState.objShapes[j][k][0] = shapeType;
                                                    GameState.objShapes[j][k][1] = (short) GameCore.readShort();
                                                    minX = minX < GameState.objShapes[j][k][1] ? minX : GameState.objShapes[j][k][1];
                                                    maxX = maxX > GameState.objShapes[j][k][1] ? maxX : GameState.objShapes[j][k][1];
                                                    GameState.objShapes[j][k][2] = (short) GameCore.readShort();
                                                    minY = minY < GameState.objShapes[j][k][2] ? minY : GameState.objShapes[j][k][2];
                                                    maxY = maxY > GameState.objShapes[j][k][2] ? maxY : GameState.objShapes[j][k][2];
                                                    GameState.objShapes[j][k][3] = (byte) GameCore.readByte();
                                                    GameState.objShapes[j][k][4] = (short) GameCore.readShort();
                                                    minX = minX < GameState.objShapes[j][k][4] ? minX : GameState.objShapes[j][k][4];
                                                    maxX = maxX > GameState.objShapes[j][k][4] ? maxX : GameState.objShapes[j][k][4];
                                                    GameState.objShapes[j][k][5] = (short) GameCore.readShort();
                                                    minY = minY < GameState.objShapes[j][k][5] ? minY : GameState.objShapes[j][k][5];
                                                    maxY = maxY > GameState.objShapes[j][k][5] ? maxY : GameState.objShapes[j][k][5];
                                                    GameState.objShapes[j][k][6] = (byte) GameCore.readByte();
                                                } else if (shapeType == 3) {
                                                    GameState.objShapes[j][k] = new short[0x0e];
                                                    GameState.objShapes[j][k][0] = shapeType;
                                                    GameState.objShapes[j][k][1] = (short) GameCore.readShort();
                                                    minX = minX < GameState.objShapes[j][k][1] ? minX : GameState.objShapes[j][k][1];
                                                    maxX = maxX > GameState.objShapes[j][k][1] ? maxX : GameState.objShapes[j][k][1];
                                                    GameState.objShapes[j][k][2] = (short) GameCore.readShort();
                                                    minY = minY < GameState.objShapes[j][k][2] ? minY : GameState.objShapes[j][k][2];
                                                    maxY = maxY > GameState.objShapes[j][k][2] ? maxY : GameState.objShapes[j][k][2];
                                                    GameState.objShapes[j][k][3] = (byte) GameCore.readByte();
                                                    GameState.objShapes[j][k][4] = (short) GameCore.readShort();
                                                    minX = minX < GameState.objShapes[j][k][4] ? minX : GameState.objShapes[j][k][4];
                                                    maxX = maxX > GameState.objShapes[j][k][4] ? maxX : GameState.objShapes[j][k][4];
                                                    GameState.objShapes[j][k][5] = (short) GameCore.readShort();
                                                    minY = minY < GameState.objShapes[j][k][5] ? minY : GameState.objShapes[j][k][5];
                                                    maxY = maxY > GameState.objShapes[j][k][5] ? maxY : GameState.objShapes[j][k][5];
                                                    GameState.objShapes[j][k][6] = (byte) GameCore.readByte();
                                                    GameState.objShapes[j][k][7] = (short) GameCore.readShort();
                                                    minX = minX < GameState.objShapes[j][k][7] ? minX : GameState.objShapes[j][k][7];
                                                    maxX = maxX > GameState.objShapes[j][k][7] ? maxX : GameState.objShapes[j][k][7];
                                                    GameState.objShapes[j][k][8] = (short) GameCore.readShort();
                                                    minY = minY < GameState.objShapes[j][k][8] ? minY : GameState.objShapes[j][k][8];
                                                    maxY = maxY > GameState.objShapes[j][k][8] ? maxY : GameState.objShapes[j][k][8];
                                                    GameState.objShapes[j][k][9] = (byte) GameCore.readByte();
                                                    GameState.objShapes[j][k][10] = (short) GameCore.readShort();
                                                    minX = minX < GameState.objShapes[j][k][10] ? minX : GameState.objShapes[j][k][10];
                                                    maxX = maxX > GameState.objShapes[j][k][10] ? maxX : GameState.objShapes[j][k][10];
                                                    GameState.objShapes[j][k][11] = (short) GameCore.readShort();
                                                    minY = minY < GameState.objShapes[j][k][11] ? minY : GameState.objShapes[j][k][11];
                                                    maxY = maxY > GameState.objShapes[j][k][11] ? maxY : GameState.objShapes[j][k][11];
                                                    GameState.objShapes[j][k][12] = (byte) GameCore.readByte();
                                                    GameState.objShapes[j][k][13] = (short) GameCore.readShort();
                                                }
                                            }
                                            // An object counts as narrow when every vertex x lies
                                            // within ±1024. An object with only colour shapes
                                            // keeps the starting bounds (99999 and -99999), which
                                            // also pass this test.
                                            GameState.objNarrow[j] = false;
                                            if (minX >= -1024 && maxX <= 1024) {
                                                GameState.objNarrow[j] = true;
                                            }
                                            // minY and maxY are cast to short, so the starting
                                            // bounds of an object without vertices do not keep
                                            // their values.
                                            GameState.objYRange[j][0] = (short) minY;
                                            GameState.objYRange[j][1] = (short) maxY;
                                            j++;
                                        }
                                    }
                                }
                                // Reorder each row's object cells: wide objects first, then narrow ones
                                int[] tmp = new int[GameState.trackRows];
                                // For each position, pass 0 collects wide kind 1 cells and pass 1
                                // collects narrow ones, and the rest of the row becomes -1.
                                // Example with four cells, narrow N, -1, wide W and a kind 2 cell:
                                // the row becomes W, N, -1, -1.
                                for (int seg = 0; seg < GameState.segCount; seg++) {
                                    for (int c = 0; c < GameState.segLen[seg]; c++) {
                                        int idx = 0;
                                        for (int i = 0; i < GameState.trackRows; i++) {
                                            tmp[i] = -1;
                                        }
                                        for (int pass = 0; pass < 2; pass++) {
                                            boolean matchFlag = (pass == 1);
                                            for (int row = 0; row < GameState.trackRows; row++) {
                                                int cell = GameState.segPtsC[seg][c * GameState.trackRows + row];
                                                int objId = cell >> 16;
                                                int objType = (cell & 0xc000) >> 14;
                                                boolean ok = false;
                                                if (cell != -1 && objType == 1 && GameState.objNarrow[objId] == matchFlag) {
                                                    ok = true;
                                                }
                                                if (ok) {
                                                    tmp[idx++] = cell;
                                                }
                                            }
                                        }
                                        // Cells of any kind other than 1 are dropped by this
                                        // rewrite. render relies on the compacted list and stops
                                        // at the first -1.
                                        System.arraycopy(tmp, 0, GameState.segPtsC[seg], c * GameState.trackRows, tmp.length);
                                    }
                                }
                                // An exchange sort puts the effects in ascending row order. render
                                // uses that order to find the window of effects in view by
                                // scanning forward only.
                                for (int a = 0; a < GameState.effectCount - 1; a++) {
                                    for (int b = a + 1; b < GameState.effectCount; b++) {
                                        if (GameState.effects[a].row > GameState.effects[b].row) {
                                            Effect tmpEffect = GameState.effects[a];
                                            GameState.effects[a] = GameState.effects[b];
                                            GameState.effects[b] = tmpEffect;
                                        }
                                    }
                                }
                                // One value and one owner per lane. Every owner starts at -1.
                                GameState.laneValues = new int[GameState.laneCount];
                                GameState.laneOwners = new int[GameState.laneCount];
                                for (int i = 0; i < GameState.laneCount; i++) {
                                    GameState.laneOwners[i] = -1;
                                }
                                break;
                            }
                            case 3:
                                // Step 3 creates the player with playerVehicle at position (0, 0,
                                // 0). Rivals use rivalVehicle and indices 0 to count-1.
                                GameState.player = new Actor(0, GameState.playerVehicle, 0);
                                GameState.player.setupRace();
                                GameState.player.place(0, 0, 0);
                                // actors holds the player at index 0 followed by the rivals. With
                                // no rivals the rival arrays are null, which render and updateCars
                                // check.
                                int rivalCount = GameCore.getGameParam(4);
                                GameState.actors = new Actor[rivalCount + 1];
                                GameState.actors[0] = GameState.player;
                                if (rivalCount > 0) {
                                    GameState.rivals = new Actor[rivalCount];
                                    for (int i = 0; i < rivalCount; i++) {
                                        GameState.rivals[i] = new Actor(1, GameState.rivalVehicle, i);
                                        GameState.rivals[i].setupRace();
                                        // Rivals take grid slots 0, 2, 4 and so on, one apart from
                                        // each other.
                                        GameState.rivals[i].setGridSlot(i * 2);
                                        GameState.actors[i + 1] = GameState.rivals[i];
                                    }
                                } else {
                                    GameState.rivals = null;
                                    GameState.rivalSet = null;
                                }
                                break;
                            case 4:
                            case 5:
                            case 6:
                                // Steps 4 to 6 load the shared car sheet, the player's car file
                                // and the rival sheet, in that order.
                                int loadStep = step - 4;
                                switch (loadStep) {
                                    case 0:
                                        GameCore.loadDataFile("/cars", true);
                                        GameState.carSheet = new Sprite();
                                        GameState.carSheet.load(GameCore.readResourceChunk(0x00, false), 0);
                                        GameState.carSheet.prepareFrames(0, 0, -1, -1);
                                        GameState.carSheet.init();
                                        GameCore.closeDataStream();
                                        break;
                                    case 1:
                                        // The player's sheet file is Actor.carFiles at the index
                                        // stored in column 1 of the vehicle's Actor.carTable row.
                                        GameCore.loadDataFile(Actor.carFiles[Actor.carTable[GameState.player.vehicleType][1]], true);
                                        GameState.carSheet2 = new Sprite();
                                        GameState.carSheet2.load(GameCore.readResourceChunk(0x00, false), 0);
                                        GameState.carSheet2.prepareFrames(0, 0, -1, -1);
                                        GameState.carSheet2.init();
                                        GameCore.closeDataStream();
                                        break;
                                    case 2:
                                        // The rival sheet is built from the first rival's vehicle
                                        // and is kept while rivalSheet is non-null. The file is
                                        // still opened and closed on every load.
                                        if (GameState.rivals != null) {
                                            int rv = GameState.rivals[0].vehicleType;
                                            GameCore.loadDataFile(Actor.carFiles[Actor.carTable[rv][1]], true);
                                            if (GameState.rivalSheet == null) {
                                                GameState.rivalSheet = new Sprite();
                                                GameState.rivalSheet.load(GameCore.readResourceChunk(0x00, false), 0);
                                                GameState.rivalSheet.init();
                                                GameState.rivalRows = new short[0x87];
                                                for (int i = 0; i < 135; i++) {
                                                    GameState.rivalRows[i] = -1;
                                                }
                                                int[] idx = new int[GameState.rivalSheet.groupCount];
                                                for (int i = 0; i < GameState.rivalSheet.groupCount; i++) {
                                                    idx[i] = i;
                                                }
                                                for (int i = 0; i < GameState.rivalSheet.groupCount; i++) {
                                                    int len = GameState.rivalSheet.frames.length;
                                                    for (int m = 0; m < len; m++) {
                                                        // Each group has 13 entries in rivalRows. For
                                                        // example, group 2, frame 5 lands at 31. A frame
                                                        // count above 13, or groups past 135 / 13, would
                                                        // leave a group's range.
                                                        GameState.rivalRows[(i * 13) + m] = (short) GameState.buildRow(0, m, i);
                                                    }
                                                }
                                            }
                                            GameCore.closeDataStream();
                                        }
                                        break;
                                }
                                break;
                            case 7:
                                // Clears the scene flag and resets the shared minimum distance
                                // before any race tick runs.
                                Actor.sceneDirty = false;
                                Actor.minDistance = -99999;
                                break;
                            case 8:
                                GameCore.endDialog();
                                // Game parameter 7 gives the briefing dialog that is opened for
                                // the countdown screen.
                                int briefing = GameCore.getGameParam(7);
                                GameState.openDialog(briefing);
                                break;
                            case 9:
                                // The menu sounds are released, and race sounds 1, 3, 4, 5 and 6
                                // are loaded in their place.
                                GameState.releaseSounds();
                                GameCore.loadDataFile("/sound", true);
                                GameState.loadSound(1);
                                GameState.loadSound(3);
                                GameState.loadSound(4);
                                GameState.loadSound(5);
                                GameState.loadSound(6);
                                GameCore.closeDataStream();
                                break;
                            case 10:
                                // /sprites stays open from step 10 to step 12, so step 11 can read
                                // chunk 1 and the two chunks the track header names.
                                GameCore.loadDataFile("/sprites", true);
                                if (GameState.hudSprites == null) {
                                    GameState.hudSprites = new Sprite();
                                    GameState.hudSprites.load(GameCore.readResourceChunk(0x00, false), 0);
                                    GameState.hudSprites.prepareFrames(0, 0, -1, -1);
                                    GameState.hudSprites.init();
                                }
                                break;
                            case 11:
                                GameState.raceSprites = new Sprite();
                                GameState.raceSprites.load(GameCore.readResourceChunk(0x01, false), 0);
                                GameState.raceSprites.prepareFrames(0, 0, -1, -1);
                                GameState.raceSprites.init();
                                GameState.nearLayer = new Sprite();
                                // The near layer uses the chunk and group in header fields 0x0c
                                // and 0x0d, and the far layer uses 0x0e and 0x0f.
                                GameState.nearLayer.load(GameCore.readResourceChunk(GameState.trackHeader[0x0c], false), 0);
                                GameState.nearLayer.prepareFrames(GameState.trackHeader[0x0d], 0, -1, -1);
                                GameState.nearLayer.init();
                                GameState.nearLayer.selectGroup(GameState.trackHeader[0x0d]);
                                GameState.farLayer = new Sprite();
                                GameState.farLayer.load(GameCore.readResourceChunk(GameState.trackHeader[0x0e], false), 0);
                                GameState.farLayer.prepareFrames(GameState.trackHeader[0x0f], 0, -1, -1);
                                GameState.farLayer.init();
                                GameState.farLayer.selectGroup(GameState.trackHeader[0x0f]);
                                // The frame 0 width of each layer sets the wrap distance for the
                                // parallax scrolling in render.
                                GameState.farLayerWidth = GameState.farLayer.frameWidth(0);
                                GameState.farLayer.cacheFrame(0);
                                GameState.nearLayerWidth = GameState.nearLayer.frameWidth(0);
                                GameState.nearLayer.cacheFrame(0);
                                // Each track index selects its own sky colour.
                                GameState.skyColor = GameState.skyColors[GameState.trackSel];
                                GameState.layerOffset = 0x40;
                                break;
                            case 12:
                                GameCore.closeDataStream();
                                // /sprites is closed and /pngs is opened for the five HUD parts
                                // loaded in steps 13 to 17. It is closed in step 18. The AI timer
                                // starts from the first period and the AI delay from 6000
                                // (0x1770).
                                GameState.hud = new Hud();
                                GameCore.loadDataFile("/pngs", true);
                                GameState.aiTimer = GameState.aiPeriod[0x00];
                                GameState.timeIndex = 0x00;
                                GameState.lastTimeIndex = -1;
                                GameState.aiDelay = 0x1770;
                                GameState.timeElapsed = 0;
                                break;
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                                // step - 0x0d maps steps 13 to 17 to parts 0 to 4.
                                GameState.hud.loadPart(step - 0x0d);
                                break;
                            case 18:
                                GameCore.closeDataStream();
                                GameState.camera.segment = 0;
                                GameState.camera.x = 0;
                                break;
                        }
                        break;
                    }
                }
                if (GameState.stepCounter > 19) {
                    GameState.stepCounter = 20;
                    if ((GameState.inputPressed & 0x4020) != 0) {
                        GameCore.setScreen(31);
                    }
                } else {
                    GameState.frameToggle = (GameState.frameToggle + 1) % 2;
                }
                break;
            }
            case 31: {
                // The HUD is updated on every countdown call, in any substate.
                GameState.frameTime += GameState.deltaTime;
                GameState.hud.update();
                // The countdown screen moves to the race 3500 ticks after lastFrameTime, and only in
                // substate 1.
                if (GameState.frameTime - GameState.lastFrameTime > 3500L && GameState.subState == 1) {
                    GameCore.setScreen(32);
                }
                if (GameState.subState == 0) {
                    GameCore.advanceDialog(false, 1);
                }
                break;
            }
            case 32:
                // Screens 32 and 33 hand all of their work to GameCore.
                GameCore.runRaceTick();
                break;
            case 33:
                GameCore.updateFrame();
                break;
            case 34:
                // Confirm on screen 34 clears backScreen and marks a race setup.
                // Dialog.isConfirmed then chooses between screen 38 and the menu loader.
                if ((GameState.inputPressed & 0xc020) != 0) {
                    GameState.backScreen = -1;
                    GameState.hasRaceSetup = true;
                    if (Dialog.isConfirmed()) {
                        GameCore.setScreen(38);
                    } else {
                        GameCore.setScreen(4);
                    }
                }
                break;
            case 36:
            case 37: {
                // The first matching input becomes a dialog key id, in this order: 0x1010, 0x2040,
                // 0x404, 0x900, confirm, back. When none matches, key 0 is passed.
                int dialogKey = 0;
                if ((GameState.inputPressed & 0x1010) != 0) {
                    dialogKey = 23;
                } else if ((GameState.inputPressed & 0x2040) != 0) {
                    dialogKey = 24;
                } else if ((GameState.inputPressed & 0x404) != 0) {
                    dialogKey = 21;
                } else if ((GameState.inputPressed & 0x900) != 0) {
                    dialogKey = 32;
                } else if ((GameState.inputPressed & 0xc020) != 0) {
                    dialogKey = 25;
                } else if ((GameState.inputPressed & 0x10000) != 0) {
                    dialogKey = 26;
                }
                if (Dialog.handleSoftKey(dialogKey)) {
                    // When the dialog closes, prevScreenId 38 returns through the menu loader; any
                    // other value goes to the main menu.
                    if (GameState.prevScreenId == 38) {
                        GameCore.setScreen(4);
                    } else {
                        GameCore.setScreen(6);
                    }
                }
                break;
            }
            case 38:
                GameState.updateMoreGames();
                break;
            case 100:
                GameState.updateWelcome();
                break;
        }
        // lastTime now holds how many milliseconds this call took.
        GameState.lastTime = System.currentTimeMillis() - GameState.lastTime;
    }

    /**
     * Stores the actor and kind of a transition and notifies the HUD with code 5. transitionTimer
     * is written twice, so its value when the method ends is 0x13 (19).
     */
    static void startTransition(int kind, Actor actor) {
        GameState.transitionActor = actor;
        GameState.transitionActive = true;
        GameState.transitionKind = kind;
        GameState.transitionTimer = 0;
        GameState.transitionTimer = 0x13;
        Hud.notify(5, GameState.transitionActor);
    }

    /**
     * The player reads its controls and updates before the rivals. Each rival then updates, and
     * its right, back and left weapon parts are passed to drawActorPart in that order. rivals is
     * null in races without rivals.
     */
    static void updateCars() {
        GameState.player.control();
        GameState.player.update();
        if (GameState.rivals != null) {
            for (int i = 0; i < GameState.rivals.length; i++) {
                GameState.rivals[i].update();
                GameCore.drawActorPart(GameState.rivals[i], GameState.rivals[i].rightWeapon);
                GameCore.drawActorPart(GameState.rivals[i], GameState.rivals[i].backWeapon);
                GameCore.drawActorPart(GameState.rivals[i], GameState.rivals[i].leftWeapon);
            }
        }
    }

    /**
     * Draws into a 128×160 screen. The view clip runs from y=18 with height 124, the top HUD strip
     * covers y 0 to 17, and the bottom strip covers y 142 to 159. Scenery is drawn from far to
     * near, so nearer rows paint over farther ones.
     */
    static void render(Graphics g) {
        g.setClip(0, 18, 128, 124);
        int angle = GameState.viewAngle;
        int horizon = GameState.horizonLine;
        g.setColor(GameState.skyColor);
        // The sky fill stops 10 pixels above the horizon line. The ground colour fills from the
        // horizon down.
        g.fillRect(0, 18, 128, horizon - 18 - 10);
        g.setColor(6049849);
        g.fillRect(0, horizon, 128, 160);

        // Scrolling background layers
        int degrees = ((-angle + 1048576) & 0xfff) * 360 >> 12;
        // Example: a width of 256 at 270 degrees gives farPos 192 and farShift 128.
        int farPos = degrees * GameState.farLayerWidth / 360 % GameState.farLayerWidth;
        int farShift = farPos - 64;
        // layerOffset is moved by one layer width at most in each direction, to bring it toward 0
        // to 128.
        GameState.layerOffset = -farPos + 64 + 73;
        if (GameState.layerOffset < 0) {
            GameState.layerOffset += GameState.farLayerWidth;
        }
        if (GameState.layerOffset > 128) {
            GameState.layerOffset -= GameState.farLayerWidth;
        }
        // Two copies, one layer width apart, cover the 128-pixel view. A third copy is drawn only
        // when it would start inside the view.
        if (farShift < 0) {
            GameState.farLayer.drawFrame(0, -farShift, horizon, 0);
            GameState.farLayer.drawFrame(0, -farShift - GameState.farLayerWidth, horizon, 0);
            if (-farShift + GameState.farLayerWidth < 128) {
                GameState.farLayer.drawFrame(0, -farShift + GameState.farLayerWidth, horizon, 0);
            }
        } else if (farShift > 0) {
            GameState.farLayer.drawFrame(0, -farShift + GameState.farLayerWidth, horizon, 0);
            GameState.farLayer.drawFrame(0, -farShift, horizon, 0);
            if (-farShift + 2 * GameState.farLayerWidth < 128) {
                GameState.farLayer.drawFrame(0, -farShift + 2 * GameState.farLayerWidth, horizon, 0);
            }
        } else {
            GameState.farLayer.drawFrame(0, 0, horizon, 0);
            if (GameState.farLayerWidth < 128) {
                GameState.farLayer.drawFrame(0, 128 - GameState.farLayerWidth, horizon, 0);
            }
        }
        // The near layer moves three times as far per degree as the far layer. Only two copies are
        // drawn.
        int nearPos = degrees * GameState.nearLayerWidth * 3 / 360 % GameState.nearLayerWidth;
        int nearShift = nearPos - 64;
        if (nearShift < 0) {
            GameState.nearLayer.drawFrame(0, -nearShift, horizon, 0);
            GameState.nearLayer.drawFrame(0, -nearShift - GameState.nearLayerWidth, horizon, 0);
        } else if (nearShift > 0) {
            GameState.nearLayer.drawFrame(0, -nearShift + GameState.nearLayerWidth, horizon, 0);
            GameState.nearLayer.drawFrame(0, -nearShift, horizon, 0);
        } else {
            GameState.nearLayer.drawFrame(0, 0, horizon, 0);
        }

        // Road surface, drawn bottom-up in 2-pixel strips
        GameState.curScreenX = GameState.screenXs[0];
        GameState.curScreenY = GameState.screenYs[0];
        GameState.curScreenW = GameState.screenWs[0];
        GameState.roadClipY = GameState.roadBottomY;
        int clipY = GameState.roadBottomY;
        GameState.sceneSlots[0] = 0;
        // Each slot covers four rows: segRes[0] slots give segRes[0] × 4 rows, capped at 24.
        int rowCount = GameState.segRes[0] << 2;
        if (rowCount > 24) {
            rowCount = 24;
        }
        for (int row = 0; row < rowCount; row++) {
            GameState.sceneClipY[0][row] = 160;
            // Rows whose width is zero at either end are not drawn. Their clip entry stays at 160.
            if (GameState.curScreenW[row] != 0 && GameState.curScreenW[row + 1] != 0) {
                if (clipY > GameState.roadClipY) {
                    clipY = GameState.roadClipY;
                    GameState.sceneSlots[0] = row >> 2;
                }
                // clipY is the road top seen before this band is drawn. sceneSlots[0] holds the
                // slot of the last band where that top moved up.
                GameState.sceneClipY[0][row] = clipY;
                int x0 = GameState.curScreenX[row];
                int y0 = GameState.curScreenY[row];
                int w0 = GameState.curScreenW[row];
                int next = row + 1;
                int x1 = GameState.curScreenX[next];
                int y1 = GameState.curScreenY[next];
                int w1 = GameState.curScreenW[next];
                // A next row lower on screen than this one lies behind a crest and gets no strips.
                if (y0 < y1) {
                    GameState.sceneClipY[0][row] = clipY;
                } else {
                    int y = y0;
                    // Drawing starts just below the current road top, so a band never paints over
                    // nearer road.
                    if (y0 >= GameState.roadClipY) {
                        y = GameState.roadClipY - 2;
                    }
                    if (y >= y1) {
                        if (y0 < GameState.roadMinY) {
                            GameState.roadMinY = y0;
                        }
                        // In this branch y0 >= y1, so dy is at most -1 and never zero. dx and dw
                        // are per-pixel steps in 16.16 fixed point. For example, x0=10, x1=30,
                        // y0=100 and y1=90 widen x by about 3.6 per 2-pixel strip.
                        int dy = y1 - y0 - 1;
                        int dx = (x1 - x0 << 16) / dy;
                        int dw = (w1 - w0 << 16) / dy;
                        int skip = y - y0;
                        int x = (x0 << 16) + skip * dx;
                        int w = (w0 << 16) + skip * dw;
                        int stepX = dx << 1;
                        int stepW = dw << 1;
                        // Strips 2 pixels tall are filled from y0 upward until they pass y1. The
                        // road colour is set again for each strip.
                        while (y >= y1) {
                            g.setColor(GameState.roadColor[0], GameState.roadColor[1], GameState.roadColor[2]);
                            g.fillRect(x >> 16, y, w >> 16, 2);
                            y -= 2;
                            x -= stepX;
                            w -= stepW;
                        }
                        // The new road top is the last strip that was drawn.
                        GameState.roadClipY = y + 2;
                    }
                }
            }
        }
        // The horizon line moves toward the highest road row through MathUtil.approach, with a
        // step argument of 85.
        GameState.horizonLine = MathUtil.approach(GameState.horizonLine, GameState.roadMinY, 85);

        // Track objects, effects and cars, far rows first
        Camera camera = GameState.camera;
        // The object and effect passes use view 0's segment index and its per-row scale, x, y and
        // z tables.
        int segment = GameState.projTrack[0];
        GameState.curScale = GameState.scales[0];
        GameState.curBaseScale = GameState.sceneBaseScale[0];
        GameState.curX = GameState.segX[0];
        GameState.curY = GameState.segY[0];
        GameState.curZ = GameState.segZ[0];
        // firstEffect carries over between frames and restarts at 0 only when it lies past
        // effectCount. Effects are row-sorted, so the drawn window [firstEffect, lastEffect) holds
        // rows from nearRow up to farRow - 1.
        int effectIndex = GameState.firstEffect >= GameState.effectCount ? 0 : GameState.firstEffect;
        int nearRow = GameState.trackSeg[0][0];
        for (; effectIndex < GameState.effectCount && GameState.effects[effectIndex].row < nearRow; effectIndex++) {
        }
        GameState.firstEffect = effectIndex;
        int farRow = GameState.trackSeg[0][GameState.segRes[0] - 1];
        for (; effectIndex < GameState.effectCount && GameState.effects[effectIndex].row < farRow; effectIndex++) {
        }
        GameState.lastEffect = effectIndex;
        // Slots are drawn from the farthest down to 0. The clip stops at the road top recorded for
        // the slot's first row, or at the full view height when that top is 142 or lower on
        // screen. For example, a road top of 100 gives a clip height of 82.
        for (int slot = GameState.segRes[0] - 1; slot >= 0; slot--) {
            int trackRow = GameState.trackSeg[0][slot];
            int base = slot << 2;
            int clipHeight = GameState.sceneClipY[0][base] >= 142 ? 123 : GameState.sceneClipY[0][base] - 18;
            g.setClip(0, 18, 128, clipHeight);
            for (int k = 0; k < GameState.trackRows; k++) {
                // Cells are compacted, so the first -1 ends the row's object list.
                int cell = GameState.segPtsC[segment][trackRow * GameState.trackRows + k];
                if (cell == -1) {
                    break;
                }
                int kind = (cell & 0xc000) >> 14;
                // Only kind 1 cells whose object is not hidden are drawn. Bit 11 of the cell
                // mirrors the object.
                if (kind == 1 && !GameState.objHidden[cell >> 16]) {
                    int objectId = cell >> 16;
                    boolean mirrored = (cell & 0x800) != 0;
                    byte shapeCount = GameState.objShapeCount[objectId];
                    for (int s = 0; s < shapeCount; s++) {
                        short[] shape = GameState.objShapes[objectId][s];
                        // A type 0 shape sets the colour from red, green and blue bytes in fields
                        // 1, 2 and 3. Every shape after it uses that colour, so shape order
                        // matters.
                        if (shape[0] == 0) {
                            g.setColor(shape[3] + (shape[2] << 8) + (shape[1] << 16));
                        } else if (shape[0] == 1) {
                            // Each vertex picks its projected row as the slot base plus its row
                            // byte. The triangle is skipped when any row is 24 or beyond, or when
                            // any of those rows has zero scale.
                            int r0 = base + shape[3];
                            int r1 = base + shape[6];
                            int r2 = base + shape[9];
                            if (r0 < 24 && r1 < 24 && r2 < 24) {
                                int s0 = GameState.curScale[r0];
                                int s1 = GameState.curScale[r1];
                                int s2 = GameState.curScale[r2];
                                if (s0 != 0 && s1 != 0 && s2 != 0) {
                                    int px0 = GameState.curX[r0];
                                    int px1 = GameState.curX[r1];
                                    int px2 = GameState.curX[r2];
                                    int pz0 = GameState.curZ[r0];
                                    int pz1 = GameState.curZ[r1];
                                    int pz2 = GameState.curZ[r2];
                                    // Interpolate x where the vertex lies between two projected rows
                                    if (s0 != GameState.curBaseScale[r0]) {
                                        // The depth at the vertex's scale gives its position
                                        // between this row and the next.
                                        int depth = (camera.focal << 12) / s0;
                                        int span;
                                        if ((span = GameState.curY[r0 + 1] - GameState.curY[r0]) != 0) {
                                            px0 = (GameState.curX[r0 + 1] - GameState.curX[r0]) * (depth - GameState.curY[r0]) / span + GameState.curX[r0];
                                        }
                                    }
                                    if (s1 != GameState.curBaseScale[r1]) {
                                        int depth = (camera.focal << 12) / s1;
                                        int span;
                                        if ((span = GameState.curY[r1 + 1] - GameState.curY[r1]) != 0) {
                                            px1 = (GameState.curX[r1 + 1] - GameState.curX[r1]) * (depth - GameState.curY[r1]) / span + GameState.curX[r1];
                                        }
                                    }
                                    if (s2 != GameState.curBaseScale[r2]) {
                                        int depth = (camera.focal << 12) / s2;
                                        int span;
                                        if ((span = GameState.curY[r2 + 1] - GameState.curY[r2]) != 0) {
                                            px2 = (GameState.curX[r2 + 1] - GameState.curX[r2]) * (depth - GameState.curY[r2]) / span + GameState.curX[r2];
                                        }
                                    }
                                    int vx0;
                                    int vx1;
                                    int vx2;
                                    // Mirroring subtracts the vertex x offsets from the row centre
                                    // instead of adding them.
                                    if (mirrored) {
                                        vx0 = px0 - shape[1];
                                        vx1 = px1 - shape[4];
                                        vx2 = px2 - shape[7];
                                    } else {
                                        vx0 = px0 + shape[1];
                                        vx1 = px1 + shape[4];
                                        vx2 = px2 + shape[7];
                                    }
                                    // Screen x is 64 plus the offset times the 12-bit scale. For
                                    // example, an offset of 200 at scale 2048 gives 64 + 100 =
                                    // 164.
                                    int sx0 = 64 + (vx0 * s0 >> 12);
                                    int sx1 = 64 + (vx1 * s1 >> 12);
                                    int sx2 = 64 + (vx2 * s2 >> 12);
                                    // A triangle is skipped when all of its vertices lie left of 0
                                    // or all at 128 or beyond.
                                    if ((sx0 >= 0 || sx1 >= 0 || sx2 >= 0) && (sx0 < 128 || sx1 < 128 || sx2 < 128)) {
                                        // Screen y is horizonY minus the scaled height plus z.
                                        // Each triangle drawn adds one to polyCount.
                                        GameState.fillTriangle(g, sx0, camera.horizonY - ((shape[2] + pz0) * s0 >> 12), sx1,
                                                camera.horizonY - ((shape[5] + pz1) * s1 >> 12), sx2,
                                                camera.horizonY - ((shape[8] + pz2) * s2 >> 12));
                                        GameState.polyCount += 1L;
                                    }
                                }
                            }
                        } else {
                            int r;
                            int scale;
                            // Only type 3 shapes reach a draw here, as a rectangle placed at the
                            // row in field 3. Type 2 shapes fall through this test and draw
                            // nothing.
                            if (shape[0] == 3 && (r = base + shape[3]) < 24 && (scale = GameState.curScale[r]) != 0) {
                                short top = shape[2];
                                short topMirrored = shape[5];
                                short bottom = shape[8];
                                short bottomMirrored = shape[11];
                                int left = shape[1];
                                short leftMirrored = shape[4];
                                int right = shape[7];
                                short rightMirrored = shape[10];
                                // A mirrored rectangle uses the alternate fields. Their x values
                                // are negated, and their top and bottom are used unchanged.
                                if (mirrored) {
                                    left = -leftMirrored;
                                    right = -rightMirrored;
                                    top = topMirrored;
                                    bottom = bottomMirrored;
                                }
                                int lx = left + GameState.curX[r];
                                int rx = right + GameState.curX[r];
                                int screenLeft = 64 + (lx * scale >> 12);
                                int screenRight = 64 + (rx * scale >> 12);
                                if ((screenLeft >= 0 || screenRight >= 0) && (screenLeft < 128 || screenRight < 128)) {
                                    int topZ = top + GameState.curZ[r];
                                    int bottomZ = bottom + GameState.curZ[r];
                                    int screenTop = camera.horizonY - (topZ * scale >> 12);
                                    // The height is the bottom's screen y minus the top's, both
                                    // projected at the same row scale.
                                    g.fillRect(screenLeft, screenTop, screenRight - screenLeft, camera.horizonY - (bottomZ * scale >> 12) - screenTop);
                                }
                            }
                        }
                    }
                }
            }
            g.setClip(0, 18, 128, clipHeight);
            // For type 0 effects, projectPoint leaves the screen x, the screen y and a size in
            // camPos. The animation frame is frameCounter modulo the frame count of animation 0.
            for (int e = GameState.firstEffect; e < GameState.lastEffect; e++) {
                Effect effect = GameState.effects[e];
                int rowOffset;
                // Effects are drawn only on their own row, while uncollected and inside the
                // segments in view.
                if (!effect.done && effect.row == trackRow && GameCore.isSegmentInView(effect.row) && (rowOffset = GameCore.visibleRowOffset(0, effect.row)) >= 0) {
                    switch (effect.typeId) {
                        case 0:
                            GameCore.projectPoint(effect.laneOffset, effect.subFrame, 0, 0, rowOffset);
                            effect.screenX = GameState.camPos[0];
                            effect.screenY = GameState.camPos[1];
                            GameCore.drawPartialBar(g, GameState.effectImageBase + effect.imageIndex, GameState.camPos[2] << 2, effect.screenX, effect.screenY, 0,
                                    GameState.frameCounter % GameState.animFrameCounts[0], GameState.animFrameCounts[0]);
                            break;
                        default:
                            break;
                    }
                }
            }
            g.setClip(0, 0, 128, 160);
            // Only rivals are drawn inside the slots. When rivals is null, no car is drawn here,
            // and the player is drawn after the loop.
            if (GameState.rivals != null) {
                for (int c = 0; c < GameState.actors.length; c++) {
                    Actor car = GameState.actors[c];
                    if (car.active != 0 && car.onScreen) {
                        boolean visible = false;
                        boolean nearest = false;
                        int distance;
                        // When the car's row is behind nearRow, adding nearRow back gives the raw
                        // row, and that row must be below 6. For example, nearRow 50 and car row 2
                        // give -48, then 2, which passes.
                        if ((distance = car.row - GameState.trackSeg[0][0]) >= 0 || (distance += GameState.trackSeg[0][0]) < 6) {
                            if (GameCore.isSegmentInView(car.row)) {
                                // A car with progress of 256 or more is drawn with its own row. A
                                // car with less is drawn with the row before it. Row 0 with low
                                // progress is drawn at slot row 0 and counts as nearest.
                                if (car.row == trackRow && car.progress >= 256
                                        || car.row == trackRow + 1 && car.progress < 256) {
                                    visible = true;
                                }
                                if (car.row == trackRow && trackRow == 0 && car.progress < 256) {
                                    visible = true;
                                    nearest = true;
                                }
                            }
                            if (visible) {
                                // Cars at or beyond the slot where the road top last moved up are
                                // clipped to the road top. The nearest car and cars before that
                                // slot use the full view.
                                if (distance >= GameState.sceneSlots[0] && !nearest) {
                                    g.setClip(0, 18, 128, GameState.roadClipY - 18);
                                } else {
                                    g.setClip(0, 18, 128, 124);
                                }
                                car.draw(g);
                            }
                        }
                    }
                }
            }
        }
        g.setClip(0, 18, 128, 124);
        Hud.drawShadow(g);
        // The player is drawn after all slots, so it always appears over the scenery and rivals.
        GameState.player.draw(g);
        Hud.drawWeapon(g);

        // Sort cars by distance along the track
        int pass = 0;
        boolean sorted;
        do {
            sorted = true;
            pass++;
            for (int c = 0; c < GameState.actors.length - pass; c++) {
                int d0 = GameCore.trackDistance(0, GameState.camera.segment, GameState.actors[c].row);
                int d1 = GameCore.trackDistance(0, GameState.camera.segment, GameState.actors[c + 1].row);
                if (d0 < d1 || d0 == d1 && GameState.actors[c].progress < GameState.actors[c + 1].progress) {
                    Actor swap = GameState.actors[c];
                    GameState.actors[c] = GameState.actors[c + 1];
                    GameState.actors[c + 1] = swap;
                    sorted = false;
                }
            }
        } while (!sorted);
        g.setClip(0, 18, 128, 124);
        Hud.drawShots(g);

        if (GameState.player.state != 4) {
            // The lock-on marker is skipped while the player is in state 4. It also needs
            // showLockOn, together with either lockOnShown or a nonzero left weapon value.
            if ((GameState.lockOnShown || GameState.player.leftWeapon.value != 0) && GameState.showLockOn) {
                if (GameState.target != null) {
                    // lockFade moves toward 256 while there is a target and toward 0 otherwise,
                    // with step argument 30. Above 128, the colour blends the first pair with
                    // weight (fade - 128) × 2. At 128 or less it blends the second pair with
                    // weight fade × 2. For example, a fade of 200 gives weight 144.
                    GameState.lockFade = MathUtil.approach(GameState.lockFade, 256, 30);
                } else {
                    GameState.lockFade = MathUtil.approach(GameState.lockFade, 0, 30);
                }
                if (GameState.lockFade > 128) {
                    GameState.lockColor = GameCore.blendColor(-65536, -256, GameState.lockFade - 128 << 1);
                } else {
                    GameState.lockColor = GameCore.blendColor(-256, -16711936, GameState.lockFade << 1);
                }
                // Field 0 of the weapon's lockOnMetrics row is the size used with a target, field
                // 1 the size without one, and field 2 is passed through to drawLockOn.
                int smallSize = PaintConstants.lockOnMetrics[GameState.player.weapon.value][0];
                int largeSize = PaintConstants.lockOnMetrics[GameState.player.weapon.value][1];
                if (GameCore.hasTarget()) {
                    // While targeted with blinkTimer above 0, lockBlink cycles 1, 2, 3, 0. Nonzero
                    // values add 1 to the size and alternate the colour between two fixed values.
                    if (GameState.player.weapon.blinkTimer > 0) {
                        GameState.lockBlink = (GameState.lockBlink + 1) % 4;
                    } else {
                        GameState.lockBlink = 0;
                    }
                } else {
                    GameState.lockBlink = 0;
                }
                if (GameState.lockBlink > 0) {
                    GameState.lockPulse = 1;
                    if (GameState.lockBlink % 2 == 0) {
                        GameState.lockColor = 0xffffff;
                    } else {
                        GameState.lockColor = -65536;
                    }
                } else {
                    GameState.lockPulse = 0;
                }
                int size = (GameCore.hasTarget() ? smallSize : largeSize) + GameState.lockPulse;
                // Only weapon values 1 and 2 draw a marker. Other values update the fade and blink
                // state without drawing.
                switch (GameState.player.weapon.value) {
                    case 1:
                    case 2:
                        GameState.drawLockOn(g, GameState.lockColor, GameState.player.weapon.posX, GameState.player.weapon.posY,
                                PaintConstants.lockOnMetrics[GameState.player.weapon.value][2], size,
                                PaintConstants.lockOnMetrics[GameState.player.weapon.value][0]);
                        break;
                    default:
                        break;
                }
            }
        }

        // A one-pixel rule at y=142 splits into a 90-pixel and a 38-pixel part with different
        // colours.
        g.setClip(0, 142, 128, 1);
        g.setColor(0);
        g.fillRect(0, 142, 90, 1);
        g.setColor(15229952);
        g.fillRect(90, 142, 38, 1);
        // hudFlags bits 1 and 2 are the top-left and top-right panels, and bits 4 and 8 are the
        // bottom panels. Both top bits together also clear the whole top strip first. Each area is
        // drawn only on frames when its bit is set.
        if ((GameState.hudFlags & 3) != 0) {
            g.setClip(0, 0, 128, 18);
            if ((GameState.hudFlags & 3) == 3) {
                g.setColor(0);
                g.fillRect(0, 0, 128, 18);
            }
            if ((GameState.hudFlags & 1) == 1) {
                GameCore.drawFramedRect(g, -2, 0, 40, 17, 8418392);
            }
            if ((GameState.hudFlags & 2) == 2) {
                GameCore.drawFramedRect(g, 90, 0, 40, 17, 8418392);
            }
            if ((GameState.hudFlags & 2) == 2) {
                setPanel(0);
                selectItem(0);
                GameState.drawLabelId(g, 289, GameState.hudSprites.anchorX(0, 10), GameState.hudSprites.anchorY(0, 10), 3);
                selectItem(0);
                int x = GameState.hudSprites.anchorX(0, 12);
                int y = GameState.hudSprites.anchorY(0, 12);
                // The lap shown is capped at the lap total, game parameter 5. For example, lap
                // index 3 of 3 laps shows "3/3" instead of "4/3".
                GameState.drawLabel(g, "" + (GameState.player.lap + 1 < GameCore.getGameParam(5) ? GameState.player.lap + 1 : GameCore.getGameParam(5)) + "/" + GameCore.getGameParam(5), x, y, 3);
            }
            if (GameState.player.weapon.value != 0 && GameState.lockOnShown) {
                int x = GameState.hudSprites.anchorX(0, 18);
                int y = GameState.hudSprites.anchorY(0, 18);
                GameState.hudSprites.drawFrame(9, x, y, 0);
            }
            // Race types 0 and 2 show the player's rank out of a total. Type 1 shows the score,
            // capped at game parameter 6.
            switch (GameState.raceType) {
                case 0:
                case 2:
                    if ((GameState.hudFlags & 1) == 1) {
                        setPanel(0);
                        selectItem(0);
                        GameState.drawLabelId(g, 290, GameState.hudSprites.anchorX(0, 0) + 2, GameState.hudSprites.anchorY(0, 0), 3);
                        // The total is all racers, parameter 4 plus the player. Race type 2
                        // instead uses laps left plus one. For example, 5 laps at lap index 1
                        // gives 5.
                        int total = GameCore.getGameParam(4) + 1;
                        if (GameState.raceType == 2) {
                            total = GameCore.getGameParam(5) - GameState.player.lap + 1;
                        }
                        selectItem(0);
                        int x = GameState.hudSprites.anchorX(0, 2);
                        int y = GameState.hudSprites.anchorY(0, 2);
                        GameState.drawLabel(g, "" + (GameState.player.rank + 1) + "/" + total, x, y, 3);
                    }
                    break;
                case 1: {
                    setPanel(0);
                    selectItem(0);
                    GameState.drawLabelId(g, 288, GameState.hudSprites.anchorX(0, 0), GameState.hudSprites.anchorY(0, 0), 3);
                    selectItem(0);
                    int x = GameState.hudSprites.anchorX(0, 2);
                    int y = GameState.hudSprites.anchorY(0, 2);
                    GameState.drawLabel(g, "" + (GameState.player.score < GameCore.getGameParam(6) ? GameState.player.score : GameCore.getGameParam(6)) + "/" + GameCore.getGameParam(6), x, y, 3);
                    break;
                }
                default:
                    break;
            }
            if (GameState.transitionActive) {
                g.setColor(0);
                g.fillRect(0, 0, 128, 0);
            }
        }
        if ((GameState.hudFlags & 0xc) != 0) {
            g.setClip(0, 142, 128, 18);
            // Only a hudFlags value of exactly 255 clears the whole bottom strip. Bit 4 alone
            // clears just the 25-pixel energy area.
            if (GameState.hudFlags == 255) {
                g.setColor(0);
                g.fillRect(0, 142, 128, 18);
            } else {
                if ((GameState.hudFlags & 4) == 4) {
                    g.setColor(0);
                    g.fillRect(0, 142, 25, 18);
                }
            }
            if ((GameState.hudFlags & 0xc) == 12) {
                GameCore.drawFramedRect(g, 90, 143, 40, 16, 8418392);
            }
            if ((GameState.hudFlags & 4) == 4) {
                GameCore.drawFramedRect(g, 0, 147, 25, 6, 0);
            }
            setPanel(0);
            if ((GameState.hudFlags & 8) == 8) {
                // Heat maps to gauge levels 3 down to 0 in steps of 249, which are drawn as frames
                // 3 to 6. For example, heat 500 gives 3 - 2 = 1, which is frame 4.
                int gauge = 3 - GameState.player.heat / 249;
                if (gauge < 0) {
                    gauge = 0;
                } else if (gauge > 3) {
                    gauge = 3;
                }
                int x = GameState.hudSprites.anchorX(0, 16);
                int y = GameState.hudSprites.anchorY(0, 16) + 32;
                // The gauge frame is drawn only when it changes, or when both bottom bits force a
                // full redraw.
                if ((gauge + 3 != GameState.lastGaugeFrame) || ((GameState.hudFlags & 0xc) == 12)) {
                    GameState.lastGaugeFrame = gauge + 3;
                    GameState.hudSprites.drawFrame(GameState.lastGaugeFrame, x, y, 0);
                }
            }
            if ((GameState.hudFlags & 0xc) == 12) {
                selectItem(0);
                int speed = GameState.player.speed();
                int x = GameState.hudSprites.anchorX(0, 15);
                int y = GameState.hudSprites.anchorY(0, 15) + 32;
                GameState.drawLabel(g, "" + speed, x, y, 8);
                switch (GameState.driveMode) {
                    case 1:
                        GameState.drawLabelId(g, 287, GameState.hudSprites.anchorX(0, 14), GameState.hudSprites.anchorY(0, 14) + 32, 3);
                        break;
                    case 2:
                        GameState.drawLabelId(g, 286, GameState.hudSprites.anchorX(0, 14), GameState.hudSprites.anchorY(0, 14) + 32, 3);
                        break;
                }
            }
            if ((GameState.hudFlags & 4) == 4) {
                // energy is shifted down 12 bits and scaled to at most 23 pixels. For example, 50
                // << 12 gives 50 × 23 / 100 = 11 pixels.
                int barWidth = (GameState.player.energy >> 12) * 23 / 100;
                g.setColor(16313344);
                g.fillRect(2, 149, barWidth, 3);
                int x = GameState.hudSprites.anchorX(0, 17);
                int y = GameState.hudSprites.anchorY(0, 17) + 32;
                if (GameState.player.state == 3) {
                    // In player state 3, a flame cycling through frames 1 and 2 is drawn with its
                    // right edge at the end of the bar.
                    GameState.hudSprites.drawFrame(GameState.flameFrame, x - GameState.hudSprites.frameWidth(GameState.flameFrame) + barWidth, y, 0);
                    GameState.flameFrame++;
                    if (GameState.flameFrame > 2) {
                        GameState.flameFrame = 1;
                    }
                }
            }
            if (GameState.transitionActive) {
                g.setColor(0);
                g.fillRect(0, 160, 128, 0);
            }
        }
        // The low eight HUD bits are cleared, so each area is drawn again only after something
        // sets its bit.
        GameState.hudFlags &= ~0xff;
        // The speed readout is repainted every frame, outside the flag system, except during a
        // transition. Speeds below 3 are shown as 0.
        if (!GameState.transitionActive) {
            int x = GameState.hudSprites.anchorX(0, 15);
            int y = GameState.hudSprites.anchorY(0, 15) + 32;
            setPanel(0);
            g.setClip(0, 142, 128, 18);
            g.setColor(8418392);
            g.fillRect(92, 152, 34, 7);
            selectItem(0);
            int speed = GameState.player.speed();
            if (speed < 3) {
                speed = 0;
            }
            GameState.drawLabel(g, "" + speed, x, y, 8);
        }
        g.setClip(0, 18, 128, 124);
        Hud.drawMessages(g);
        // The warning label shows on two of every four frameTime ticks, which makes it blink.
        if (GameState.player.isWarning() && GameState.frameTime % 4L < 2L) {
            setPanel(0);
            GameState.drawLabelId(g, 295, 64, 97, 3);
        }
        // A tip stays on screen for 3000 ms after tipTime, over a black box from y=28 to y=82. The
        // early return skips the reset. After the timeout, messageIndex goes back to -1 and no tip
        // is drawn.
        if (GameState.messageIndex != -1) {
            if (System.currentTimeMillis() - GameState.tipTime < 3000L) {
                setPanel(0);
                selectItem(0);
                g.setColor(0);
                g.fillRect(0, 28, 128, 55);
                String text = GameCore.getText(GameState.messages[GameState.messageIndex][1]);
                // The text is wrapped to 118 pixels and drawn centred at x=64.
                short[] info = GameState.fonts[GameState.fontIdx].wrapText(text, 118);
                GameState.fonts[GameState.fontIdx].drawWrapped(text, info, 64, 55, 0, 5, 3);
                return;
            }
            GameState.messageIndex = -1;
        }
    }

    // Maps a key code to its bit in the key state masks
    static int keyMask(int key) {
        // Negative codes map the same way as positive ones. For example, -3 gives 4096. Code 11
        // and any unlisted code give 0. The screens' masks are ORs of these bits: for example,
        // 0x4020 is keyMask(5) | keyMask(53).
        switch (Math.abs(key)) {
            case 1:
                return 1024;
            case 2:
                return 2048;
            case 3:
                return 4096;
            case 4:
                return 8192;
            case 5:
                return 16384;
            case 6:
                return 32768;
            case 7:
                return 65536;
            case 11:
                return 0;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            case 255:
                return 131072;
            default:
                return 0;
        }
    }

    static void updateKeys() {
        // inputCooldown counts down by one per call and stops at 0.
        if (GameState.inputCooldown > 0) {
            GameState.inputCooldown--;
        }
        // A key stays active until its release bit arrives, and a new press sets it again. A press
        // and release in the same frame keeps the release bit for one more call, so a quick tap is
        // still seen as held for exactly one frame.
        GameState.keysActive = (GameState.keysActive & ~GameState.keysReleased) | GameState.keysDown;
        GameState.keysReleased &= GameState.keysDown;
        GameState.keysDown = 0;
        // inputPressed holds only keys that became active since the last call. For example, a key
        // held across three calls appears in inputPressed on the first call only.
        GameState.inputPressed = GameState.keysActive & ~GameState.keysPrev;
        GameState.keysPrev = GameState.keysActive;
    }

    // Reads a signed 16-bit value (two's complement)
    static final int readShort() {
        // Only the low 16 bits of the value are used. For example, 0xFFFE gives -((1) + 1) = -2,
        // and 0x1234 stays 0x1234.
        int raw = GameCore.readShort();
        int result;
        if (((raw & 0x8000) >> 15) == 1) {
            result = -((~raw & 0x7fff) + 1);
        } else {
            result = raw & 0x7fff;
        }
        return result;
    }

    static void setPanel(int index) {
        // Only font 0 is accepted; any other index leaves fontIdx unchanged.
        if (index < 0 || index >= 1) {
            return;
        }
        GameState.fontIdx = index;
    }

    static void selectItem(int index) {
        // An index outside the current font's group count is ignored, and the selected group stays
        // unchanged.
        if (index < 0 || index >= GameState.fonts[GameState.fontIdx].groupCount) {
            return;
        }
        GameState.fonts[GameState.fontIdx].selectGroup(index);
    }
}
