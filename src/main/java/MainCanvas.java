/*
 * Drives the application screen by screen from shared flags: a splash while the LoadingBar thread
 * is alive, then the menu, a loading screen, the running GameLevel, text overlays and a
 * score-submit prompt. run repaints about every 200 ms, or 100 ms while the level reports state 2,
 * starts a level once the loading screen is up with no level, and copies the level's state into
 * the state field. Key presses arrive on the event thread, map onto menu or level calls, and flip
 * the same flags that run and paint read. fire carries most of the flow: starting or resuming
 * play, forwarding actions to the level, closing a finished level, toggling sound, opening
 * overlays and exiting.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;

// canvas for menu and framework
public final class MainCanvas extends FullCanvas implements Runnable {

    int screen_dx = getWidth();
    int screen_dy = getHeight();
    Thread loadingThread;
    boolean isRunning = true;
    boolean logoLoading = true;
    boolean isMenuShown = false;
    boolean isGameShown = false;
    boolean isLoadingScreenShown = false;
    boolean isHelpShown = false;
    boolean showResultPrompt;
    /**
     * Copy of the current level's state, refreshed by run; fire treats 5 as the point where a
     * finished level can be closed.
     */
    public short state;
    public Hero_N60 midlet;
    LoadingBar loadingBar;
    MenuView menu;
    GameLevel level = null;
    /**
     * Static, so the highest GameLevel.unlockedLevel seen so far is kept across levels and
     * canvases.
     */
    static int maxLevel = 0;
    /**
     * Level number handed to the next GameLevel built by startLevel.
     */
    int levelIndex;
    int totalScore;

    // background images
    Image loadImage;
    Image bgImage;

    public MainCanvas(Hero_N60 midlet) {
        try {
            loadImage = Image.createImage("/loading.gif");
            bgImage = Image.createImage("/lvbg.png");
        } catch (Exception e) {
        }
        this.midlet = midlet;
        // The starting level comes from the midlet's bestScore field.
        levelIndex = midlet.bestScore;
        // 70 ticks of 100 ms, so the splash lasts about seven seconds before run switches to the
        // menu.
        loadingBar = new LoadingBar(70, "вступление");
        menu = new MenuView(screen_dx, screen_dy);
        loadingThread = new Thread(loadingBar);
        loadingThread.start();
    }

    public final void paint(Graphics g) {
        DirectUtils.getDirectGraphics(g);
        // Only one of these screens is painted per frame, in this order of priority, so the splash
        // hides everything else until logoLoading is cleared.
        if (logoLoading) {
            loadingBar.drawProgress(g);
        } else if (isLoadingScreenShown) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screen_dx, screen_dy);
            g.drawImage(loadImage, 88, 30, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0x333333);
            g.drawString("Загрузка", 88, 192, Graphics.HCENTER | Graphics.TOP);
        } else if (isMenuShown && !isLoadingScreenShown) {
            menu.paint(g);
        } else if (isGameShown) {
            level.paint(g);
        }

        // Drawn over the base screen while isHelpShown is set, picking its text by the highlighted
        // menu item; any exception while painting is swallowed so the frame still completes.
        if (menu.getSelectedIndex() > 0 && isHelpShown) {
            try {
                g.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                switch (menu.getSelectedIndex()) {
                    case 1:
                        g.setColor(0xFF, 0, 0);
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                        g.drawString("Помощь", 88, 25, Graphics.HCENTER | Graphics.TOP);
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                        g.setColor(0xFF, 0xFF, 0xFF);
                        g.drawString("Джойстик:", screen_dx / 2, (screen_dy / 2) - 36, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Лево-Право-Верх-Низ", screen_dx / 2, (screen_dy / 2) - 18, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("или", screen_dx / 2, (screen_dy / 2), Graphics.HCENTER | Graphics.TOP);
                        g.drawString("используя кнопки", screen_dx / 2, (screen_dy / 2) + 18, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Телефона: 2,4, 5, 6,8", screen_dx / 2, (screen_dy / 2) + 36, Graphics.HCENTER | Graphics.TOP);
                        break;
                    case 3:
                        drawHighScores(g);
                        break;
                    case 4:
                        g.setColor(0xFF, 0, 0);
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                        g.drawString("Счета мира", screen_dx / 2, 25, Graphics.HCENTER | Graphics.TOP);
                        g.setColor(0xFF, 0xFF, 0xFF);
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                        g.drawString("Поиск карточек", screen_dx / 2, (screen_dy / 2) - 20, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("участников игры", screen_dx / 2, (screen_dy / 2) - 5, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("по всему миру!", screen_dx / 2, (screen_dy / 2) + 10, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Назад", screen_dx - 8, screen_dy - 25, Graphics.RIGHT | Graphics.TOP);
                        g.drawString("Продолжить", 8, screen_dy - 25, Graphics.LEFT | Graphics.TOP);
                        break;
                    case 5:
                        g.setColor(0xFF, 0, 0);
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                        g.drawString("О игре", screen_dx / 2, 30, Graphics.HCENTER | Graphics.TOP);
                        g.setColor(0xFF, 0xFF, 0xFF);
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                        g.drawString("Разработчик игры", screen_dx / 2, (screen_dy / 2) - 50, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Компания: Example Games", screen_dx / 2, (screen_dy / 2) - 35, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Все вопросы на:", screen_dx / 2, (screen_dy / 2) - 20, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("www.examplegames.example", screen_dx / 2, (screen_dy / 2) - 5, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("", screen_dx / 2, (screen_dy / 2) + 10, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Перевод на", screen_dx / 2, (screen_dy / 2) + 25, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("русский язык:", screen_dx / 2, (screen_dy / 2) + 40, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("@sample_user", screen_dx / 2, (screen_dy / 2) + 55, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("ICQ: 123456789", screen_dx / 2, (screen_dy / 2) + 70, Graphics.HCENTER | Graphics.TOP);
                        break;
                }
            } catch (Exception e) {
            }
        }

        // Drawn last so the submit prompt covers every other screen; soft key 1 answers yes and
        // soft key 2 answers no in keyPressed.
        if (this.showResultPrompt) {
            g.drawImage(bgImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            g.setColor(255, 255, 255);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString("Представьте ваш счет,", screen_dx / 2, 60, Graphics.HCENTER | Graphics.TOP);
            g.drawString("конкурируйщим игроками", screen_dx / 2, 75, Graphics.HCENTER | Graphics.TOP);
            g.drawString("по всему миру!", screen_dx / 2, 90, Graphics.HCENTER | Graphics.TOP);
            g.drawString("(Эта характеристика будет", screen_dx / 2, 105, Graphics.HCENTER | Graphics.TOP);
            g.drawString("зависеть от оператора", screen_dx / 2, 120, Graphics.HCENTER | Graphics.TOP);
            g.drawString("сети и телефонной", screen_dx / 2, 135, Graphics.HCENTER | Graphics.TOP);
            g.drawString("совместимости.)", screen_dx / 2, 150, Graphics.HCENTER | Graphics.TOP);
            g.drawString("Да", 11, 180, Graphics.LEFT | Graphics.TOP);
            g.drawString("Нет", screen_dx - 11, 180, Graphics.RIGHT | Graphics.TOP);
        }
    }

    protected final synchronized void keyPressed(int keyCode) {
        // Movement and fire go by game action, or by the digit key itself, while the soft keys
        // below are matched on the raw key code; both checks run on every press.
        switch (action(keyCode)) {
            case Canvas.UP:
            case Canvas.KEY_NUM2:
                pressUp();
                break;

            case Canvas.LEFT:
            case Canvas.KEY_NUM4:
                pressLeft();
                break;

            case Canvas.RIGHT:
            case Canvas.KEY_NUM6:
                pressRight();
                break;

            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                pressDown();
                break;

            case Canvas.FIRE:
            case Canvas.KEY_NUM5:
                fire();
                break;
        }

        // Soft key 1 in the menu opens the midlet's high-score view on item 4 and otherwise acts
        // like fire; in the game it returns to the menu in mode 2, which lets item 0 resume the
        // same level.
        if (keyCode == FullCanvas.KEY_SOFTKEY1) {
            if (isMenuShown) {
                if (menu.getSelectedIndex() == 4) {
                    midlet.showHighscores(this);
                } else {
                    fire();
                }
            } else if (isGameShown) {
                // leave the game for the menu in mode 2
                isGameShown = false;
                isMenuShown = true;
                menu = new MenuView(screen_dx, screen_dy, 2);
            }
            if (showResultPrompt) {
                // Opens the score entry form with the total saved when the level ended; soft key 2
                // opens it with false instead.
                midlet.showEntryForm(totalScore, true);
            }
        }
        if (keyCode == FullCanvas.KEY_SOFTKEY2) {
            // Soft key 2 during play flips isGameShown, hiding the level without calling stop on
            // it; a second press shows it again, since level is still set.
            if (level != null && !isMenuShown) {
                isGameShown = !isGameShown;
            }
            if (isMenuShown) {
                if (menu.getSelectedIndex() == 4) {
                    fire();
                }
            }
            if (this.showResultPrompt) {
                midlet.showEntryForm(totalScore, false);
            }
        }
    }

    // The digits go by their own key code, as a device may map them to no game action.
    private int action(int keyCode) {
        return keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ? keyCode : getGameAction(keyCode);
    }

    protected final synchronized void keyRepeated(int keyCode) {
    }

    protected final synchronized void keyReleased(int keyCode) {
        switch (action(keyCode)) {
            case Canvas.UP:
            case Canvas.KEY_NUM2:
                releaseUp();
                break;

            case Canvas.LEFT:
            case Canvas.KEY_NUM4:
                releaseLeft();
                break;

            case Canvas.RIGHT:
            case Canvas.KEY_NUM6:
                releaseRight();
                break;

            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                releaseDown();
                break;

            case Canvas.FIRE:
            case Canvas.KEY_NUM5:
                releaseFire();
                break;
        }

    }

    private void releaseUp() {
        if (isGameShown) {
            level.stopMoving();
        }
    }

    private void releaseDown() {
        if (isGameShown) {
            level.stopMoving();
        }
    }

    private void releaseLeft() {
        if (isGameShown) {
            level.stopMoving();
        }
    }

    private void releaseRight() {
        if (isGameShown) {
            level.stopMoving();
        }
    }

    private void releaseFire() {
        if (isGameShown) {
            level.clearPause();
        }
    }

    private void pressUp() {
        // Menu navigation is frozen while an overlay is open, because the overlay's page is chosen
        // by the highlighted item.
        if (isMenuShown && !isHelpShown) {
            menu.moveUp();
        }
        if (isGameShown) {
            level.moveUp();
        }
    }

    private void pressDown() {
        if (isMenuShown && !isHelpShown) {
            menu.moveDown();
        }
        if (isGameShown) {
            level.moveDown();
        }
    }

    private void pressRight() {
        if (isGameShown) {
            level.moveRight();
        }
    }

    private void pressLeft() {
        if (isGameShown) {
            level.moveLeft();
        }
    }

    private void fire() {

        // first-game start
        if (menu.getSelectedIndex() == 0 && !isGameShown && isMenuShown) {
            try {
                // Item 0 starts play: in mode 2, set when soft key 1 left a game, the kept level
                // is shown again at once; otherwise the loading screen goes up and run builds a
                // new level on its next pass.
                if (menu.getMode() == 2) {
                    isLoadingScreenShown = false;
                    isMenuShown = false;
                    isGameShown = true;
                } else {
                    isLoadingScreenShown = true;
                    isMenuShown = false;
                }
                return;
            } catch (Exception e) {
                return;
            }
        } // game action
        else if (isGameShown && state != 5) {
            // During play fire goes to the level, after recording any newly unlocked level in
            // maxLevel.
            if (maxLevel < GameLevel.unlockedLevel) {
                maxLevel = GameLevel.unlockedLevel;
            }
            level.onAction();
            return;
        }
        else if (state == 5 && isGameShown) {
            // In state 5 fire does nothing here until GameLevel.levelDone is set.
            if (GameLevel.levelDone) {
                if (maxLevel < GameLevel.unlockedLevel) {
                    maxLevel = GameLevel.unlockedLevel;
                }
                // game onwards
                if (!GameLevel.gameFinished) {
                    // A finished level that is not the last is torn down: the menu is rebuilt in
                    // its default mode, the score prompt goes up and levelIndex becomes getLevel()
                    // minus 1, so after getLevel() returns 3 the next start uses index 2. With
                    // level null and the loading screen off, run starts nothing until item 0 is
                    // chosen again.
                    System.out.println("Уровень" + level.getLevel());

                    menu = new MenuView(screen_dx, screen_dy);
                    showResultPrompt = true;
                    levelIndex = level.getLevel() - 1;
                    totalScore = level.totalScore;

                    isGameShown = false;
                    level.stop();
                    level = null;
                    return;
                } else {
                    // After the last level the action goes to the level instead of closing it.
                    level.onAction();
                }
                return;
            }
        }

        // Reached when no branch above returned, such as in state 5 before levelDone; the last
        // menu item exits, releasing a shown level first.
        if (menu.getSelectedIndex() == menu.itemCount - 1) {
            if (isGameShown) {
                level.release();
            }
            midlet.destroyApp(false);
            midlet.notifyDestroyed();
        } else if (menu.getSelectedIndex() == 2) {
            // Item 2 toggles sound and relabels itself with the new setting.
            GameLevel.toggleSound();
            if (!GameLevel.soundOn) {
                menu.setItem(menu.getSelectedIndex(), "Без музыки");
            } else {
                menu.setItem(menu.getSelectedIndex(), "С музыкой");
            }
            return;
        } else {
            if (menu.getSelectedIndex() == 2 || menu.getSelectedIndex() == 4
                || menu.getSelectedIndex() == 5 || menu.getSelectedIndex() == 1
                || menu.getSelectedIndex() == 3) {
                // The first press opens the overlay and repaints at once, because run skips
                // repainting while it is open; the second press closes it and run resumes
                // repainting.
                if (!isHelpShown) {
                    isHelpShown = !isHelpShown;
                    repaint();
                    return;
                }
                isHelpShown = !isHelpShown;
            }
        }
    }

    // starting levels by level index
    private void startLevel() {

        // Called only from run, once the loading screen is up and no level exists; onAction is
        // invoked once right after construction.
        level = new GameLevel(this, levelIndex);
        System.out.println("new GameCanvas " + levelIndex);
        level.onAction();
        isGameShown = true;
        isLoadingScreenShown = false;
    }

    public final void stop() {
        isRunning = false;
    }

    public final void setLevelIndex(int levelIndex) {
        this.levelIndex = levelIndex;
    }

    public final void run() {
        while (isRunning) {
            // While an overlay is open no periodic repaint happens, so the overlay stays as fire
            // painted it.
            if (!isHelpShown) {
                repaint();
            }
            // Runs the garbage collector before building the level, logging free memory on either
            // side of it.
            if (isLoadingScreenShown && level == null) {
                System.out.println("bef:" + Runtime.getRuntime().freeMemory());
                System.gc();
                System.out.println("aft:" + Runtime.getRuntime().freeMemory());
                startLevel();
            }
            // The splash ends when the LoadingBar thread has finished its countdown; clearing
            // logoLoading makes this switch happen only once.
            if (!loadingThread.isAlive() && logoLoading) {
                try {
                    logoLoading = false;
                    isMenuShown = true;
                } catch (Exception e) {
                }
            }
            // read once, as a key press on the event thread may end the level and null it meanwhile
            GameLevel current = level;
            if (current != null) {
                state = current.getState();
            }
            // Polls twice as often while the level reports state 2.
            try {
                if (state == 2) {
                    Thread.sleep(100);
                } else {
                    Thread.sleep(200);
                }
            } catch (Exception exc) {
            }
        }
    }

    /**
     * Lists records from the midlet's enumeration starting at y 75 in 20 px steps; the check below
     * stops before y 175, so at most five rows fit above the line at 170: 75, 95, 115, 135 and
     * 155.
     */
    private void drawHighScores(Graphics g) {
        RecordEnumeration renum = midlet.enumerateRecords();
        int yCoord = 75;
        g.setColor(255, 0, 0);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.setColor(255, 255, 255);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString("Лучший счёт", 88, 25, Graphics.HCENTER | Graphics.TOP);

        g.drawRoundRect(10, 45, screen_dx - 10 * 2, screen_dy - 45 - 10, 30, 25);
        g.drawLine(10, 170, screen_dx - 10, 170);

        g.drawString("Имя", 60, 55, Graphics.HCENTER | Graphics.TOP);
        g.drawString("Счёт", 115, 55, Graphics.HCENTER | Graphics.TOP);

        ScoreRecord record = null;
        while (renum.hasNextElement()) {
            try {

                record = ScoreRecord.fromByteArray(renum.nextRecord());
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));

                if (yCoord > 170) {
                    return;
                }

                g.drawString("" + ScoreRecord.getName() + "     " + record.getScore(), 88, yCoord, Graphics.HCENTER | Graphics.TOP);
                g.drawLine(10, yCoord - 3, screen_dx - 10, yCoord - 3);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                System.out.println();
            } catch (Exception ei) {
                ei.printStackTrace();
                System.out.println(ei.toString());
            }
            // Also runs after a caught exception, so a record that fails to parse still takes up
            // its row.
            yCoord += 20;
        }
    }
}
