/*
 * Runs one session of a screen-based shooting game: a crosshair moved by the direction methods,
 * enemies on numbered spots, a health bar, a countdown clock and a per-level score tally. A short
 * state value decides what paint draws and what onAction does: 0 start, 1 level menu, 4 intro
 * text, 2 play, 3 level cleared, 5 game over or game completed. The game has no loop of its own.
 * While playing, paint calls updateGame once per frame, which moves the crosshair, checks hits and
 * enemy fire, plays shot sounds and calls updateState to detect the end of a level. Hero and each
 * Enemy run on their own threads started here, and static fields carry progress between screens.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel {

    /**
     * The play-field art (bgImage, wallImage, carImage) is reloaded by loadLevel and set to null
     * by updateState when a level ends. The remaining images are loaded once by the constructor.
     */
    protected Image bgImage, wallImage, carImage, levelImage, menuBg, topBar, totalIcon, levelScoreIcon, timeIcon, scoreIcon, killsIcon, continueIcon;
    /**
     * Overlay animation frames, loaded only for level 1, so paint draws them only when levelNo is
     * 1.
     */
    protected Image[] wallFrames;
    /**
     * Slots are filled by spawnEnemies during loadLevel. paintEnemies, takeEnemyFire, checkHits
     * and release dereference every slot, so they may only run after a level has loaded.
     */
    protected Enemy[] enemies;
    protected Item crosshair;
    protected Random random;
    /**
     * paused is raised by onAction during play and read by updateGame as a fire request until
     * clearPause lowers it. hit holds the result of the last checkHits and is read by
     * updateFireTarget. running is cleared when a level is won, after which paint draws only the
     * end screens.
     */
    protected boolean running, moving, active, paused, hit, damaged;
    /**
     * levelDone is set by paintResults once the tally is over and gates onAction in state 3.
     * gameFinished is false from the start of play and true again only after resetGame. It selects
     * the ending that paintEnding draws.
     */
    public static boolean levelDone = false, soundOn = true, gameFinished = true;
    Thread thread;
    int screenW, screenH;
    /**
     * Width in pixels of the red health bar. paintHud sets it to twice the hero's health during
     * play, and updateState treats 0 as death, so the loss check relies on paintHud having run.
     */
    int healthWidth;
    /**
     * Crosshair move per update: -8 or +8 pixels, or 0 when the move would reach an edge.
     */
    int moveStep;
    /**
     * Counts enemy shots that land while the hero is not ready. It restarts at 1 each time it
     * reaches reloadAt and one damage point is dealt.
     */
    int shots;
    /**
     * Screen state. 0 after loadLevel, 1 level menu, 4 intro text, 2 play, 3 level cleared, 5 game
     * lost or last level cleared.
     */
    private short state;
    /**
     * Kills needed to clear the level. updateState compares it with ==, which is enough because
     * checkHits adds at most one kill per update.
     */
    private int killTarget;
    private int enemyCount;
    /**
     * Half the parent canvas size. Twice these values gives the crosshair's horizontal bound and
     * the level menu size.
     */
    private int centerX, centerY;
    /**
     * The value of shots at which one damage point is dealt: 15, 10 and 5 for levels 1 to 3, so
     * later levels hurt faster.
     */
    private int reloadAt;
    private int levelNo;
    /**
     * Highest level number. Clearing it leads to state 5 instead of state 3, and it sizes
     * levelScores.
     */
    private int lastLevel;
    private int killCount;
    /**
     * Number of enemy spots. randomLane(6) yields 1 to 6.
     */
    private int spawnRange;
    /**
     * Direction codes: 1 right, 2 left, 3 down, 4 up.
     */
    private int moveDir;
    /**
     * Sound index for the last shot: -1 none, 0 miss, 1 hit. updateGame resets it to -1 every few
     * ticks so that a repeat of the same result plays again.
     */
    private int shootTarget;
    /**
     * The last value passed on by shotChanged. It starts at -1 so the first 0 or 1 counts as a
     * change.
     */
    private int lastShot;
    /**
     * Animation counter for the level-1 wall frames, kept in 0 to 11 by paintWallFrame.
     */
    private int frameTick;
    /**
     * Remaining time, shown by formatTime as minutes and seconds. updateGame lowers it once every
     * 10 updates and stops at -1, which updateState treats as expired.
     */
    private int timeLeft;
    /**
     * Starts at 10 so the very first play update lowers timeLeft at once.
     */
    private int tickCounter;
    /**
     * Kills still to be added to timeScore at 10 points each during the results animation.
     */
    private int scoreCountdown;
    /**
     * Time units still to be added to killScore at 5 points each after scoreCountdown reaches 0.
     */
    private int killCountdown;
    private int timeScore;
    private int killScore;
    /**
     * Number of paint calls to wait after a level ends before the results appear. updateState sets
     * it to 2 and tickPending counts it down.
     */
    private int pendingState;
    public int totalScore;
    /**
     * One score per level, indexed levelNo - 1. totalScore is recomputed as their sum.
     */
    private int[] levelScores;
    private Hero hero;
    private FullCanvas canvas;
    private SoundManager sound;
    private String message;
    /**
     * Highest level the menu lets the player start. It is set by the constructor and loadLevel,
     * and raised by updateState after a level ends.
     */
    public static int unlockedLevel = 0;
    private int lives;
    private Image gameOverImage;
    int startX;
    int startY;
    private MenuView levelMenu;

    /**
     * Text placement uses the fixed screenW and screenH, while the crosshair bounds and centre
     * come from the parent canvas size. Everything loadLevel reads (enemies, random, levelScores,
     * hero) is created before the final loadLevel call.
     */
    public GameLevel(FullCanvas parent, int startLevel) {
        frameTick = 0;
        screenW = 176;
        screenH = 208;
        healthWidth = 40;
        shots = 1;
        enemyCount = 2;
        moving = false;
        active = true;
        lastShot = -1;
        tickCounter = 10;
        lastLevel = 3;
        // 0 means level 1. For example, startLevel 2 sets both levelNo and unlockedLevel to 2, so
        // the first onAction opens the level menu instead of starting play directly.
        levelNo = unlockedLevel = startLevel == 0 ? 1 : startLevel;
        random = new Random();
        centerX = parent.getWidth() / 2;
        centerY = parent.getHeight() / 2;
        spawnRange = 6;
        canvas = parent;
        // A missing resource is only logged, and construction continues with that field left null.
        try {
            gameOverImage = Image.createImage("/gover.png");
            topBar = Image.createImage("/m_top.png");
            menuBg = Image.createImage("/lvbg.png");
            continueIcon = Image.createImage("/p.png");
            totalIcon = Image.createImage("/tals.png");
            levelScoreIcon = Image.createImage("/lvs.png");
            timeIcon = Image.createImage("/tbnus.png");
            scoreIcon = Image.createImage("/score.png");
            killsIcon = Image.createImage("/kills.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The crosshair starts at the canvas centre and is visible from the start.
        crosshair = new Item(centerX, centerY);
        crosshair.setVisible(true);
        enemies = new Enemy[enemyCount];
        hero = new Hero();
        sound = new SoundManager();
        levelScores = new int[lastLevel];
        loadLevel(levelNo);
    }

    /**
     * Setting gameFinished to true here is what lets paintEnding show the completion text when
     * updateState calls this after the last level is won. onAction sets it back to false when play
     * starts.
     */
    private void resetGame() {
        lives = 3;
        startX = 20;
        startY = 50;
        gameFinished = true;
    }

    /**
     * Clears every enemy slot, then sets the targets, timer, art and enemies for levels 1 to 3.
     * Afterwards it zeroes the tally counters and returns state and pendingState to 0. Callers
     * that go straight to the intro overwrite state with 4 afterwards. Numbers outside 1 to 3 hit
     * the default case: nothing level-specific is set, but the counters and state are still reset.
     * It returns false only when the outer block throws, which also clears running.
     */
    private boolean loadLevel(int nextLevel) {
        resetGame();
        updateGame();
        // Nulling the slots makes spawnEnemies build a fresh Enemy for every slot, since it skips
        // only non-null slots that are in use.
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                enemies[i] = null;
            }
        }

        try {
            switch (nextLevel) {
                default:
                    break;

                case 1:
                    message = "\u043F\u043E\u043C\u043E\u0433\u0430\u044E\u0449\u0430\u044F \u0442\u0440\u0435\u043D\u0438\u0440\u043E\u0432\u043A\u0430 \u0434\u043B\u044F \u043D\u0435\u0439\u0442\u0440\u0430\u043B\u0438\u0437\u0430\u0446\u0438\u0438 \u0443\u0447\u0430\u0441\u0442\u043D\u0438\u043A\u043E\u0432 \u0442\u0435\u0440\u0440\u043E\u0440\u0438\u0441\u0442\u0438\u0447\u0435\u0441\u043A\u043E\u0433\u043E \u043A\u043B\u0430\u043D\u0430. \u0423\u0441\u0442\u0440\u043E\u0439\u0441\u0442\u0432\u0430 Kill4Thrills! \u0413\u0435\u0440\u043E\u0439 \u0434\u043E\u043B\u0436\u0435\u043D \u043F\u0440\u0435\u0434\u043E\u0442\u0432\u0440\u0430\u0442\u0438\u0442\u044C \u043D\u0430\u0440\u0430\u0434\u0435\u043D\u0438\u0435 \u0432\u0440\u0430\u0433\u043E\u0432 \u0438\u043B\u0438 \u0438\u043D\u0430\u0447\u0435 \u043F\u0440\u0438\u0434\u0451\u0442\u0441\u044F \u0432\u0441\u0435\u043C\u0443 \u043C\u0438\u0440\u0443 \u0432\u0441\u0442\u0443\u043F\u0438\u0442\u044C \u0432 \u0438\u0445 \u0430\u043D\u0430\u0440\u0445\u0438\u044E! \n\n \u0418\u0441\u043F\u043E\u043B\u044C\u0437\u0443\u0439\u0442\u0435 \u0434\u0436\u043E\u0439\u0441\u0442\u0438\u043A, \u0447\u0442\u043E\u0431\u044B \u0443\u0441\u0442\u0430\u043D\u0430\u0432\u043B\u0438\u0432\u0438\u0442\u044C \u043F\u0440\u0438\u0446\u0435\u043B \u0438 \u043F\u043E\u0440\u0430\u0437\u0438\u0442\u044C \u0438\u0445 \u043E\u0433\u043E\u043D\u044C, \u0447\u0442\u043E\u0431\u044B \u0437\u0430\u0441\u0442\u0440\u0435\u043B\u0438\u0442\u044C \u0442\u0430\u043A \u0436\u0435 \u043C\u043E\u0436\u043D\u043E \u0438\u0441\u043F\u043E\u043B\u044C\u0437\u043E\u0432\u0430\u0442\u044C 2,4,5,6 \u0438 8 \u043D\u0430 \u043F\u0430\u043D\u0435\u043B\u0438 \u043A\u043D\u043E\u043F\u043E\u043A.";

                    // Level 1 needs 15 kills in 120 time units and takes a damage point every 14
                    // unanswered enemy shots (shots climbs from 1 to reloadAt 15).
                    killTarget = 15;
                    killCount = 0;
                    reloadAt = 15;
                    healthWidth = 40;
                    shots = 1;
                    running = true;
                    timeLeft = 120;
                    levelNo = 1;
                    spawnEnemies();
                    // Only level 1 allocates these frames, matching the levelNo == 1 guard in
                    // paint.
                    wallFrames = new Image[3];

                    try {
                        bgImage = Image.createImage("/bg.png");
                        wallImage = Image.createImage("/wall.png");
                        carImage = Image.createImage("/car.png");
                        for (int i = 0; i < wallFrames.length; i++) {
                            // Loads /s0.png, /s1.png and /s2.png in order.
                            wallFrames[i] = Image.createImage("/s" + i + ".png");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;

                case 2:
                    message = "\u0415\u0441\u043B\u0438 \u0412\u044B \u0434\u043E\u0441\u0442\u0438\u0433\u043B\u0438 \u0431\u044B \u044D\u0442\u043E \u0437\u043D\u0430\u0447\u0438\u0442\u0435\u043B\u044C\u043D\u043E, \u0412\u044B \u0432\u0441\u0435 \u0435\u0449\u0435 \u0436\u0438\u0432\u044B! \u0414\u043B\u044F \u0441\u043A\u043E\u043B\u044C\u043A\u043E, \u0442\u043E\u043B\u044C\u043A\u043E \u0432\u0440\u0435\u043C\u044F \u0441\u043E\u043E\u0431\u0449\u0438\u0442, \u0442\u0435\u0440\u0440\u043E\u0440\u0438\u0441\u0442\u044B \u043F\u043E\u043F\u043E\u043B\u043D\u0438\u043B\u0438 \u0438\u0445 \u0441\u0438\u043B\u044B \u0438 \u0441\u043F\u0443\u0441\u043A\u0430\u043B\u0438\u0441\u044C \u0441\u0438\u043B\u044C\u043D\u043E! \u0413\u0435\u0440\u043E\u0439 \u0438\u0441\u0442\u0438\u043D\u044B \u0434\u043E\u043B\u0436\u0435\u043D \u0432\u043E\u0437\u043D\u0438\u043A\u043D\u0443\u0442\u044C ";
                    killTarget = 25;
                    killCount = 0;
                    reloadAt = 10;
                    healthWidth = 40;
                    shots = 1;
                    running = true;
                    timeLeft = 120;
                    levelNo = 2;
                    spawnEnemies();

                    try {
                        bgImage = Image.createImage("/bg2.png");
                        wallImage = Image.createImage("/wall2.png");
                        carImage = Image.createImage("/car2.png");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;

                case 3:
                    message = "\u0413\u0435\u0440\u043E\u0439 \u043F\u043E\u0431\u0435\u0434\u0438\u043B! \u041D\u0435\u043A\u043E\u0442\u043E\u0440\u044B\u0435 \u0433\u0430\u0437\u0435\u0442\u044B, \u0436\u0443\u0440\u043D\u0430\u043B\u044B \u043D\u043E\u0432\u043E\u0441\u0442\u0435\u0439, \u0438 \u0441\u0442\u0430\u043D\u0446\u0438\u0438 \u0422\u0412 \u0431\u043B\u0430\u0433\u043E\u0434\u0430\u0440\u044F\u0442 \u0412\u0430\u0441! \u0412\u044B \u0417\u0430\u0440\u0430\u0431\u0430\u0442\u044B\u0432\u0430\u043B\u0438 \u0432\u0430\u0448\u0435 \u0437\u0432\u0430\u043D\u0438\u0435, \u043D\u043E \u0431\u0443\u0434\u0435\u0442\u0435 \u043B\u0438 \u0441\u043F\u043E\u0441\u043E\u0431\u043D\u044B\u043C\u0438 \u0441\u043E\u0445\u0440\u0430\u043D\u0438\u0442\u044C \u0435\u0433\u043E? \u0412\u0440\u0430\u0436\u0434\u0435\u0431\u043D\u044B\u0435 \u0441\u0438\u043B\u044B \u043E\u0431\u044A\u0435\u0434\u0438\u043D\u044F\u044E\u0442\u0441\u044F \u0434\u043B\u044F \u043E\u0434\u043D\u043E\u0439 \u043F\u043E\u0441\u043B\u0435\u0434\u043D\u0435\u0439 \u0432\u044B\u043B\u0430\u0437\u043A\u0438. \u041F\u043E\u0434\u0430\u0432\u0438\u0442\u0435 \u043B\u0438 \u0432\u044B \u0435\u0451, \u044D\u0442\u043E - \u0432\u043E\u043F\u0440\u043E\u0441?";
                    killTarget = 35;
                    killCount = 0;
                    reloadAt = 5;
                    healthWidth = 40;
                    shots = 1;
                    running = true;
                    timeLeft = 120;
                    levelNo = 3;
                    spawnEnemies();

                    try {
                        bgImage = Image.createImage("/bg3.png");
                        wallImage = Image.createImage("/wall3.png");
                        carImage = Image.createImage("/car3.png");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
            }
            // These resets follow the switch, so every level, the default case included, starts
            // its tally from zero.
            scoreCountdown = 0;
            killCountdown = 0;
            timeScore = 0;
            killScore = 0;
            unlockedLevel = levelNo;
            pendingState = 0;
            state = 0;
            try {
                // The banner is chosen by the requested number, e.g. /level2.png, and paintResults
                // draws it.
                levelImage = Image.createImage("/level" + nextLevel + ".png");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            running = false;
            return false;
        }
    }

    /**
     * Sets the hero to pose 3 and lets it choose a lane from the crosshair's x. The move itself
     * happens in updateGame for as long as moving stays true, that is until stopMoving.
     */
    final void moveLeft() {
        hero.setState(3);
        hero.chooseLane(crosshair.x);
        moveDir = 2;
        moving = true;
    }

    /**
     * Same as moveLeft but with direction 1, so updateGame steps the crosshair +8 pixels.
     */
    final void moveRight() {
        hero.setState(3);
        hero.chooseLane(crosshair.x);
        moveDir = 1;
        moving = true;
    }

    /**
     * In state 1 this also moves the menu selection. moveDir is still set, but updateGame ignores
     * it outside state 2.
     */
    final void moveUp() {
        hero.setState(3);
        moveDir = 4;
        moving = true;
        if (state == 1) {
            levelMenu.moveUp();
        }
    }

    /**
     * Mirror of moveUp. Direction 3 moves the crosshair down by 8 during play, and in state 1 the
     * menu selection moves down.
     */
    final void moveDown() {
        hero.setState(3);
        moveDir = 3;
        moving = true;
        if (state == 1) {
            levelMenu.moveDown();
        }
    }

    /**
     * Returns the hero to pose 0. Clearing moving stops updateGame from stepping the crosshair.
     */
    final void stopMoving() {
        hero.setState(0);
        moving = false;
    }

    /**
     * The single action key, interpreted by state. 0 starts level 1 directly or opens the menu. 3
     * advances once the tally is over. 4 starts play. 2 requests a shot. 5 sets flags only. 1
     * starts the selected level if it is unlocked. Each branch returns, so one press makes at most
     * one transition.
     */
    final void onAction() {
        if (state == 0) {
            if (unlockedLevel == 1) {
                thread = new Thread(hero);
                thread.start();
                frameTick = 3;
                state = 4;
            } else {
                levelMenu = new MenuView(2 * centerX, 2 * centerY, state);
                state = 1;
            }
            return;
        }
        // levelDone is set by paintResults only after the tally finishes, so a press during the
        // tally does nothing. State 3 is set only when levelNo is not lastLevel, so from level 1
        // or 2 this moves to 2 or 3.
        if (state == 3 && levelDone) {
            levelNo++;
            loadLevel(levelNo);
            // Unlike the menu path, no new hero thread is started here; the existing hero is
            // reset. loadLevel left state at 0, which the next lines replace with 4.
            hero.reset();
            frameTick = 3;
            state = 4;
            return;
        }
        if (state == 4) {
            state = 2;
            gameFinished = false;
            return;
        }
        // During play the key only raises paused. updateGame turns it into a hit check on each
        // update until clearPause lowers it.
        if (state == 2) {
            paused = true;
            return;
        }
        if (state == 5) {
            gameFinished = false;
            levelDone = true;
            return;
        }
        // Menu index i stands for level i + 1. For example, unlockedLevel 2 allows indices 0 and
        // 1, and index 2 is refused here and labelled by paintLevelSelect.
        if (state == 1 && levelMenu.getSelectedIndex() <= unlockedLevel - 1) {
            loadLevel(levelMenu.getSelectedIndex() + 1);
            lastLevel = 3;
            thread = new Thread(hero);
            thread.start();
            state = 4;
            levelMenu = null;
        }
    }

    /**
     * Ends the fire request raised by onAction and returns the hero to pose 0.
     */
    final void clearPause() {
        paused = false;
        hero.setState(0);
    }

    /**
     * One game step, run only while active and in state 2. paint calls it after drawing each play
     * frame. The order is clock, shot check, enemy fire, crosshair move, shot sound, then
     * updateState, so a kill made in this step is counted before the level end is judged.
     */
    private void updateGame() {
        if (active && state == 2) {
            if (state != 5 && timeLeft != -1) {
                // Trace: the counter is 10, so timeLeft drops and the counter becomes 0 and then
                // 1. Values 1 to 9 follow, and at 3, 6 and 9 shootTarget is reset. At 10 the cycle
                // repeats, so timeLeft drops once per 10 calls.
                if (tickCounter == 10) {
                    tickCounter = 0;
                    timeLeft--;
                } else if (tickCounter % 3 == 0) {
                    shootTarget = -1;
                }
                tickCounter++;
            }
            // The action key is carried by paused. A shot is only checked while it is set and the
            // hero is not in state 1.
            if (paused && hero.getState() != 1) {
                hero.requestFrameUpdate();
                hero.setState(3);
                checkHits();
            }
            takeEnemyFire();
            if (moving) {
                if (moveDir == 1 || moveDir == 2) {
                    if (moveDir == 2) {
                        moveStep = -8;
                    }
                    if (moveDir == 1) {
                        moveStep = 8;
                    }
                    // The move is cancelled if it would land on or past either edge. For example,
                    // x 8 moving left would reach 0, so the crosshair stays at 8.
                    if (crosshair.x + moveStep >= 2 * centerX || crosshair.x + moveStep <= 0) {
                        moveStep = 0;
                    }
                    crosshair.x = crosshair.x + moveStep;
                } else {
                    if (moveDir == 4) {
                        moveStep = -8;
                    }
                    if (moveDir == 3) {
                        moveStep = 8;
                    }
                    // The same rule vertically, with 14 and 145 as the limits. For example, y 140
                    // moving down would reach 148, so it stays at 140.
                    if (crosshair.y + moveStep >= 145 || crosshair.y + moveStep <= 14) {
                        moveStep = 0;
                    }
                    crosshair.y = crosshair.y + moveStep;
                }
            }
            // A sound is played only when the result differs from the last one passed on, so
            // holding a steady result does not replay it every frame.
            if (shotChanged(updateFireTarget())) {
                playShot(shootTarget);
            }
            updateState();
        }
    }

    /**
     * Draws the intro, menu or play field while running, then the end screens once pendingState
     * reaches 0. Play logic advances only through the updateGame call at the end of the play
     * branch, so the game runs at the paint rate.
     */
    protected final void paint(Graphics g) {
        if (running) {
            if (state == 4) {
                g.drawImage(menuBg, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xffffff);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

                // The intro text is drawn line by line around the screen centre, with continueIcon
                // at the bottom. Level numbers outside 1 to 3 draw only the background.
                switch(levelNo) {
                    case 1:
                        g.drawString("Внимание!", screenW / 2, screenH / 2 - 80, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("На ваш город", screenW / 2, screenH / 2 - 65, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("напала банда", screenW / 2, screenH / 2 - 50, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("террористов Kill4Thrills!", screenW / 2, screenH / 2 - 35, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Герой должен", screenW / 2, screenH / 2 - 20, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("предотвратить вылазку", screenW / 2, screenH / 2 - 5, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("врагов!", screenW / 2, screenH / 2 + 10, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Используйте джойстик", screenW / 2, screenH / 2 + 25, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Установив прицел", screenW / 2, screenH / 2 + 40, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("(2,4,6,8),стреляйте(5)!", screenW / 2, screenH / 2 + 55, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("! УДАЧИ !", screenW / 2, screenH / 2 + 70, Graphics.HCENTER | Graphics.TOP);
                        g.drawImage(continueIcon, screenW / 2, screenH / 2 + 85, Graphics.HCENTER | Graphics.TOP);
                        break;
                    case 2:
                        g.drawString("Если Вы читаете это,", screenW / 2, screenH / 2 - 60, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Вы все еще живы!", screenW / 2, screenH / 2 - 45, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Меня прислали", screenW / 2, screenH / 2 - 30, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("сюда, чтобы сказать", screenW / 2, screenH / 2 - 15, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Что террористы имеют", screenW / 2, screenH / 2, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("пополнение своих сил,", screenW / 2, screenH / 2 + 15, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("их достаточно много!", screenW / 2, screenH / 2 + 30, Graphics.HCENTER | Graphics.TOP);
                        g.drawString(" Вперёд!", screenW / 2, screenH / 2 + 45, Graphics.HCENTER | Graphics.TOP);
                        g.drawImage(continueIcon, screenW / 2, screenH / 2 + 85, Graphics.HCENTER | Graphics.TOP);
                        break;
                    case 3:
                        g.drawString("Победа героя!", screenW / 2, screenH / 2 - 80, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Всё люди, дети,", screenW / 2, screenH / 2 - 65, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("тв, журналы новостей,"
                                , screenW / 2, screenH / 2 - 50, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("И радио благодарят Вас!"
                                , screenW / 2, screenH / 2 - 35, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Вы заработали звание"
                                , screenW / 2, screenH / 2 - 20, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Героя, но его нужно"
                                , screenW / 2, screenH / 2 - 5, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("ещё и сохранить!"
                                , screenW / 2, screenH / 2 + 10, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Пришли Вражеские силы"
                                , screenW / 2, screenH / 2 + 25, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("для одного, последнего"
                                , screenW / 2, screenH / 2 + 40, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("противостояния!", screenW / 2, screenH / 2 + 55, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Не подведи!", screenW / 2, screenH / 2 + 70, Graphics.HCENTER | Graphics.TOP);
                        g.drawImage(continueIcon, screenW / 2, screenH / 2 + 85, Graphics.HCENTER | Graphics.TOP);
                        break;
                }
            } else if (state == 1) {
                paintLevelSelect(g);
            } else {
                // updateState nulls these images when a level ends. A loss leaves running true in
                // state 5, so this branch can still run and then skips the background and car.
                if (bgImage != null && wallImage != null) {
                    g.drawImage(bgImage, 0, 10, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(wallImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                // wallFrames exists only for level 1, so the animation is limited to that level.
                if (levelNo == 1) {
                    paintWallFrame(g);
                }
                paintHud(g);
                if (running) {
                    paintEnemies(g);
                }
                if (crosshair.visible) {
                    crosshair.draw(g);
                }
                if (carImage != null) {
                    g.drawImage(carImage, 0, 118, Graphics.TOP | Graphics.LEFT);
                }

                hero.draw(g);
                // Runs after drawing, so each frame shows the positions from the previous step.
                updateGame();
            }
        }
        
        // pendingState drops by one per paint. For example, a value of 2 lets two paints pass
        // before the results and ending appear.
        if (pendingState == 0) {            
            if (state == 3 || state == 5) {
                paintHud(g);
                (new StringBuffer()).append("\u0423\u0440\u043E\u0432\u0435\u043D\u044C").append(levelNo).append(" \u0418\u0442\u043E\u0433").toString();
                paintResults(g);
            }
        } else {
            tickPending();
        }
    }

    /**
     * Draws in three passes: enemy spots 4/5, then 6/3, then 1/2. Later passes paint over earlier
     * ones. Every slot must be non-null.
     */
    private void paintEnemies(Graphics g) {
        // remaining lets the second and third passes stop once every enemy has been drawn in an
        // earlier pass.
        int remaining = enemies.length;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].getSpot() == 4 || enemies[i].getSpot() == 5) {
                enemies[i].draw(g);
                remaining--;
            }
        }

        for (int i = 0; i < enemies.length && remaining > 0; i++) {
            if (enemies[i].getSpot() == 6 || enemies[i].getSpot() == 3) {
                enemies[i].draw(g);
                remaining--;
            }
        }

        for (int i = 0; i < enemies.length && remaining > 0; i++) {
            if (enemies[i].getSpot() == 1 || enemies[i].getSpot() == 2) {
                enemies[i].draw(g);
            }
        }

    }

    /**
     * Returns true when this update cost the hero health. At most one point of damage is dealt
     * per update because of the break. attacking has 2 slots, so enemies.length must not exceed 2
     * here.
     */
    private boolean takeEnemyFire() {
        damaged = false;
        boolean attacking[] = {
            false, false
        };
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].isFiring()) {
                attacking[i] = true;
                // Only enemy fire that arrives while the hero is not ready adds to shots.
                if (!hero.isReady()) {
                    shots++;
                }
            }
            // Example for level 3 (reloadAt 5): shots goes from 1 to 5 after four such enemy
            // shots, then the hero loses one point and shots restarts at 1.
            if (shots == reloadAt) {
                hero.takeDamage(1);
                shots = 1;
                damaged = true;
                break;
            }
        }

        return damaged;
    }

    /**
     * Counts at most one kill per call: the first enemy under the crosshair that is not yet
     * counted. Setting counted stops the same enemy from scoring again on later updates.
     */
    private boolean checkHits() {
        hit = false;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].checkHit(crosshair, crosshair.image) && !enemies[i].counted) {
                enemies[i].counted = true;
                killCount++;
                hit = true;
                break;
            }
        }

        return hit;
    }

    /**
     * For every slot not in use, picks a lane no in-use enemy holds, creates the Enemy or
     * reactivates it, then starts a new thread running it. The retry loop ends only when a free
     * lane is found. With 2 slots and 6 lanes, at most one lane is ever taken, so a free lane
     * always exists.
     */
    private void spawnEnemies() {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null && enemies[i].inUse) {
                continue;
            }
            // pick a random lane that no active enemy occupies
            boolean searching = true;
            int lane = 0;
            do {
                if (!searching) {
                    break;
                }
                lane = randomLane(spawnRange);
                if (!hasLaneEnemy(lane)) {
                    searching = false;
                }
            } while (true);
            if (enemies[i] == null) {
                enemies[i] = new Enemy(lane, levelNo);
            } else if (enemies[i].inUse) {
                enemies[i].setActive(true);
            }
            new Thread(enemies[i]).start();
        }

    }

    /**
     * A lane counts as taken when an in-use enemy's getSpot() equals it.
     */
    private boolean hasLaneEnemy(int lane) {
        boolean lanetaken = false;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null && enemies[i].inUse && lane == enemies[i].getSpot()) {
                lanetaken = true;
                break;
            }
        }

        return lanetaken;
    }

    /**
     * Maps any int to 1..maxValue. For example, with maxValue 6, nextInt() -13 gives -13 % 6 = -1,
     * which becomes 1 and then 2. The sign flip is needed because % keeps the sign of the
     * dividend.
     */
    private int randomLane(int maxValue) {
        int r = random.nextInt() % maxValue;
        if (r < 0) {
            r = -r;
        }

        r++;
        return r;
    }

    /**
     * Runs inside updateGame only while state is 2, so the state 5 and state 3 blocks below run
     * once, in the same call that made the transition.
     */
    private void updateState() {  
        if (state == 2) {
            int nextLevel = 0;

            // A loss happens when time expires or health reaches 0 before the target.
            // killCountdown 0 means no time bonus, so only the kills are tallied.
            if (timeLeft == -1 && killCount < killTarget) {
                killCountdown = 0;
                pendingState = 2;
                state = 5;
            } else if (healthWidth == 0 && killCount < killTarget) {
                killCountdown = 0;
                pendingState = 2;
                state = 5;
            } else if (killCount == killTarget) {
                if (levelNo == lastLevel) {
                    message = "\u0413\u043E\u0440\u043E\u0434 \u0432 \u0431\u0435\u0437\u043E\u043F\u0430\u0441\u043D\u043E\u0441\u0442\u0438! \u0417\u0430\u0432\u0442\u0440\u0430 \u0443\u0442\u0440\u043E\u043C \u0448\u043A\u043E\u043B\u044C\u043D\u044B\u0435 \u0434\u0435\u0442\u0438 \u0431\u0443\u0434\u0443\u0442 \u043D\u0430\u0445\u043E\u0434\u0438\u0442\u044C\u0441\u044F \u0432 \u0438\u0445 \u0430\u0432\u0442\u043E\u0431\u0443\u0441\u0430\u0445, \u043B\u044E\u0431\u0438\u043C\u044B\u0435 \u043F\u043E\u0439\u0434\u0443\u0442 \u0433\u0443\u043B\u044F\u0442\u044C \u043F\u043E \u043F\u0430\u0440\u043A\u0430\u043C, \u043F\u0435\u043A\u0430\u0440\u0438 \u0441\u043E\u0431\u043B\u0430\u0437\u043D\u044F\u0442 \u0433\u043E\u043B\u043E\u0434\u043D\u044B\u0435 \u0436\u0438\u0432\u043E\u0442\u044B \u0438 \u0433\u043E\u0440\u043E\u0434 \u043F\u043E\u043A\u0430\u0436\u0435\u0442 \u0432\u044B\u0441\u043E\u043A\u0438\u0439 \u0443\u0440\u043E\u0432\u0435\u043D\u044C \u0440\u0430\u0437\u0432\u0438\u0442\u0438\u044F. \u041D\u043E \u0413\u0435\u0440\u043E\u0439 \u0431\u0443\u0434\u0435\u0442 \u0436\u0434\u0430\u0442\u044C \u043E\u0447\u0435\u0440\u0435\u0434\u043D\u043E\u0439 \u0432\u044B\u043B\u0430\u0437\u043A\u0438 \u0442\u0435\u0440\u0440\u043E\u0440\u0438\u0441\u0442\u043E\u0432!";
                    resetGame();
                    running = false;
                    // Remaining time feeds killScore at 5 per unit and kills feed timeScore at 10
                    // each. For example, 35 kills with 20 units left score 350 + 100.
                    killCountdown = timeLeft;
                    scoreCountdown = killCount;
                    pendingState = 2;
                    state = 5;
                    nextLevel = lastLevel;
                } else {
                    killCountdown = timeLeft;
                    scoreCountdown = killCount;
                    pendingState = 2;
                    running = false;
                    levelDone = false;
                    state = 3;
                    nextLevel = unlockedLevel + 1;
                }
                // Clearing level 1 with unlockedLevel 1 unlocks level 2. After the last level it
                // stays at lastLevel.
                unlockedLevel = nextLevel;
            }
        }
        // Stops all enemies and the hero. scoreCountdown is set to killCount here so the
        // tally starts from the kill count.
        if (state == 5) {
            // This overwrites the value set above with the same kill count on a win, and sets it
            // on a loss, so kills are always tallied.
            scoreCountdown = killCount;
            for (int i = 0; i < enemies.length; i++) {
                enemies[i].setActive(false);
            }

            hero.setRunning(false);
            levelDone = false;
        }
        // unlockedLevel never ends below the level just played. The play art is released here, and
        // loadLevel reloads it.
        if (state == 5 || state == 3) {
            if (unlockedLevel < levelNo) {
                unlockedLevel = levelNo;
            }
            bgImage = null;
            wallImage = null;
            carImage = null;
            System.gc();
        }
    }

    /**
     * Animates the tally one step per paint: first the kills, 10 points each into timeScore, then
     * the remaining time, 5 each into killScore. For example, 15 kills and 30 units left take 45
     * paints and give 150 + 150 = 300. Once both counters are 0 it stores the level score, sums
     * the total and sets levelDone.
     */
    private void paintResults(Graphics g) {
        g.drawImage(menuBg, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(levelImage, 88, 20, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (scoreCountdown > 0) {
            scoreCountdown--;
            timeScore += 10;
            g.drawImage(killsIcon, 15, 65, Graphics.TOP | Graphics.LEFT);
            g.drawString("" + killCount, 120, 65, Graphics.TOP | Graphics.LEFT);
            g.drawImage(scoreIcon, 15, 85, Graphics.TOP | Graphics.LEFT);
            g.drawImage(timeIcon, 15, 105, Graphics.TOP | Graphics.LEFT);
            g.drawString(formatTime(timeLeft), 120, 105, Graphics.TOP | Graphics.LEFT);
            g.drawImage(scoreIcon, 15, 125, Graphics.TOP | Graphics.LEFT);
            g.drawString("" + timeScore, 120, 85, Graphics.TOP | Graphics.LEFT);
        } else if (killCountdown > 0) {
            killCountdown--;
            killScore += 5;
            g.drawImage(killsIcon, 15, 65, Graphics.TOP | Graphics.LEFT);
            g.drawString("" + killCount, 120, 65, Graphics.TOP | Graphics.LEFT);
            g.drawImage(scoreIcon, 15, 85, Graphics.TOP | Graphics.LEFT);
            g.drawString("" + timeScore, 120, 85, Graphics.TOP | Graphics.LEFT);
            g.drawImage(timeIcon, 15, 105, Graphics.TOP | Graphics.LEFT);
            g.drawString(formatTime(timeLeft), 120, 105, Graphics.TOP | Graphics.LEFT);
            g.drawImage(scoreIcon, 15, 125, Graphics.TOP | Graphics.LEFT);
            g.drawString("" + killScore, 120, 125, Graphics.TOP | Graphics.LEFT);
        } else if (scoreCountdown == 0 && killCountdown == 0) {
            // This repeats on every later paint with the same values, since both counters stay at
            // 0.
            levelScores[levelNo - 1] = timeScore + killScore;
            totalScore = 0;
            for (int i = 0; i < levelScores.length; i++) {
                totalScore += levelScores[i];
            }

            g.drawImage(levelScoreIcon, 30, 65, Graphics.TOP | Graphics.LEFT);
            g.drawString("" + levelScores[levelNo - 1], 70, 80, Graphics.TOP | Graphics.LEFT);
            g.drawImage(totalIcon, 30, 105, Graphics.TOP | Graphics.LEFT);
            g.drawString("" + totalScore, 70, 120, Graphics.TOP | Graphics.LEFT);
            if (state == 5) {
                paintEnding(g);
            }
            if (state == 3) {
                g.drawImage(continueIcon, screenW / 2, screenH / 2 + 85, Graphics.HCENTER | Graphics.TOP);
            }
            levelDone = true;
        }
    }

    /**
     * When gameFinished is true (last level won) it draws the completion text. Otherwise it draws
     * the game-over image with the total score. Both branches end with levelDone set, either here
     * or in paintResults.
     */
    private void paintEnding(Graphics g) {
        if (gameFinished) {
            g.drawImage(menuBg, 0, 0, Graphics.TOP | Graphics.LEFT);
            try {
                g.setColor(0xff0000);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.drawString("Игра пройдена", screenW / 2, screenH / 2 - 85, Graphics.HCENTER | Graphics.TOP);
                g.setColor(0xffffff);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.drawString("Город спасён!", screenW / 2, screenH / 2 - 65, Graphics.HCENTER | Graphics.TOP);
                g.drawString("Завтра утром в школа", screenW / 2, screenH / 2 - 50, Graphics.HCENTER | Graphics.TOP);
                g.drawString("поедут дети на", screenW / 2, screenH / 2 - 35, Graphics.HCENTER | Graphics.TOP);
                g.drawString("автобусах, любимые пойдут", screenW / 2, screenH / 2 - 20, Graphics.HCENTER | Graphics.TOP);
                g.drawString("в парки, пекари будут", screenW / 2, screenH / 2 - 5, Graphics.HCENTER | Graphics.TOP);
                g.drawString("соблазнять голодных, ", screenW / 2, screenH / 2 + 10, Graphics.HCENTER | Graphics.TOP);
                g.drawString("Город покажет свою", screenW / 2, screenH / 2 + 25, Graphics.HCENTER | Graphics.TOP);
                g.drawString("красоту туристам!", screenW / 2, screenH / 2 + 40, Graphics.HCENTER | Graphics.TOP);
                g.drawString("и", screenW / 2, screenH / 2 + 55, Graphics.HCENTER | Graphics.TOP);
                g.drawString("Герой будет там!", screenW / 2, screenH / 2 + 70, Graphics.HCENTER | Graphics.TOP);
                g.drawImage(continueIcon, screenW / 2, screenH / 2 + 85, Graphics.HCENTER | Graphics.TOP);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            g.drawImage(gameOverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffff);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.drawString("Ваш счёт", 55, 165, Graphics.TOP | Graphics.LEFT);
            g.drawString("" + totalScore, 55, 185, Graphics.TOP | Graphics.LEFT);
            levelDone = true;
            message = null;
        }
    }

    /**
     * Draws the menu and labels the selection as locked when its level, index + 1, is above
     * unlockedLevel, using the same test onAction applies.
     */
    private void paintLevelSelect(Graphics g) {
        g.setColor(0);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        levelMenu.paint(g);
        if (levelMenu.getSelectedIndex() > unlockedLevel - 1) {
            g.drawString("Заблокировано", 64, 155, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the top bar with kills, time and health. Refreshing healthWidth only in state 2 keeps
     * the bar frozen on the end screens. For example, health 12 gives a 24-pixel bar.
     */
    private void paintHud(Graphics g) {
        g.drawImage(topBar, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x333333);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString("Убито: " + killCount, 8, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("Время:" + formatTime(timeLeft), 129, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("     Жизнь:", 50, 2, Graphics.TOP | Graphics.LEFT);
        // The frame is 41 pixels wide from x 81. The fill starts at 82, so the starting width of
        // 40 fits inside it.
        g.drawRect(81, 3, 41, 8);
        g.setColor(0xff3300);
        if (state == 2) {
            healthWidth = 2 * hero.getHealth();
        }
        g.fillRect(82, 4, healthWidth, 7);
        g.setColor(0xffffff);
    }

    /**
     * Each frame is held for 4 paints. At frameTick 12, 12 / 4 = 3 > 2, so it wraps to 0 and frame
     * 0 shows again.
     */
    private void paintWallFrame(Graphics g) {
        if (frameTick / 4 > 2) {
            frameTick = 0;
        }
        g.drawImage(wallFrames[frameTick / 4 % 3], 76, 4, Graphics.TOP | Graphics.LEFT);
        frameTick++;
    }

    final short getState() {
        return state;
    }

    /**
     * After this, crosshair and hero are null, so paint and the input methods must not run
     * again.
     */
    public final void stop() {
        active = false;
        release();
    }

    /**
     * While the hero is ready and in state 3, the target is 1 after a hit and 0 otherwise.
     * In all other cases the previous value, possibly -1, is kept.
     */
    private int updateFireTarget() {
        if (hero.ready && hero.getState() == 3) {
            shootTarget = hit ? 1 : 0;
        }
        return shootTarget;
    }

    /**
     * Clamps negatives so an expired clock (-1) shows 0:00. For example, 125 gives minutes 2 and
     * seconds 05, so "2:05".
     */
    private static String formatTime(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        String minutes = null;
        String secondPart = null;
        int minutesValue = seconds / 60;
        minutes = "" + minutesValue;
        int secondsValue;
        if ((secondsValue = seconds % 60) < 10) {
            secondPart = "0" + secondsValue;
        } else {
            secondPart = "" + secondsValue;
        }
        return minutes + ":" + secondPart;
    }

    /**
     * Stops and drops the hero, the crosshair and every enemy. Every enemy slot must be non-null
     * here.
     */
    final void release() {
        crosshair.setVisible(false);
        crosshair = null;
        hero.setRunning(false);
        hero = null;
        if (enemies.length > 0) {
            for (int i = 0; i < enemies.length; i++) {
                enemies[i].setActive(false);
                enemies[i] = null;
            }

        }
    }

    /**
     * Reports only changes. For example, the sequence 0, 0, -1, 0 returns true, false, true, true.
     */
    private boolean shotChanged(int shootTarget) {
        if (shootTarget == lastShot) {
            return false;
        }
        lastShot = shootTarget;
        return true;
    }

    /**
     * Counts down the delay that paint waits after a level ends.
     */
    private void tickPending() {
        pendingState--;
    }

    /**
     * Skips -1 and any index not below SoundManager.getVolume(), as well as 3 and 4. Otherwise it
     * stops that sound before playing it again, so a fast repeat restarts it instead of
     * overlapping.
     */
    private void playShot(int shootTarget) {
        if (shootTarget != -1) {
            if (soundOn && shootTarget < SoundManager.getVolume()) {
                if (shootTarget != 3 && shootTarget != 4) {
                    SoundManager.stopSound(shootTarget);
                    SoundManager.playSound(shootTarget, 1);
                }
            }
        }
    }

    /**
     * Static, so the setting applies to every instance. playShot reads it before each sound.
     */
    public static void toggleSound() {
        soundOn = !soundOn;
    }

    /**
     * Returns the level being played. loadLevel and onAction keep it in step with the level shown.
     */
    public final int getLevel() {
        return levelNo;
    }
}
