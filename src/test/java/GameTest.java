/*
 * Drives the game end to end through Phone. Each test starts a fresh MIDlet at its menu, presses
 * or holds keys through the emulator's key handling, and checks fields, read directly or by
 * reflection, and the strings that one paint draws. Key events are served on the event thread
 * before a check runs, but enemies and the clock move on their own timing, so most checks poll
 * with Phone.waitFor. Some tests write killCount, timeLeft or health straight into the level or
 * hero to reach the end of a level without playing it out.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

class GameTest {

    Phone phone;

    /**
     * Runs after every test, even a failed one. Phone.stop releases the level and stops the canvas
     * on the event thread, and does nothing once the MIDlet is no longer current, as after exit.
     */
    @AfterEach
    void stop() {
        phone.stop();
    }

    @Test
    void startShowsTheIntroAndFireStartsPlay() {
        phone = Phone.start().atMenu();
        phone.press(Phone.FIRE);
        // State 4 is the level intro, the same state Phone.play waits for before its second fire
        // press.
        Phone.waitFor("the level intro", () -> phone.canvas.level != null && phone.canvas.level.getState() == 4);
        assertTrue(phone.screenText().contains("Внимание!"));
        phone.press(Phone.FIRE);
        // A second fire leaves the intro for state 2, play, and a new game begins at level 1.
        Phone.waitFor("play", () -> phone.canvas.level.getState() == 2);
        assertEquals(1, phone.canvas.level.getLevel());
    }

    @Test
    void aHitCountsOneKillAndOneShotSpendsOneAmmo() {
        phone = Phone.start().atMenu();
        GameLevel level = phone.play();
        // shootAt aims, waits until the enemy has over a second of its up phase left, then holds
        // fire until the hit puts it down.
        phone.shootAt(level.enemies[0]);
        assertEquals(1, Phone.get(level, "killCount"));
        assertTrue(phone.screenText().contains("Убито: 1"));
        // The ammo count is polled because it drops on the hero's own timing: 20 at the start, 19
        // after one shot.
        Phone.waitFor("the shot to be spent", () -> phone.hero().ammo == 19);
    }

    @Test
    void theJoystickMovesTheCrosshairInStepsWithinBoundsAndTurnsTheHero() throws Exception {
        phone = Phone.start().atMenu();
        Item crosshair = phone.play().crosshair;
        assertEquals(88, crosshair.x);
        phone.hold(Phone.RIGHT, () -> crosshair.x != 88);
        assertTrue(crosshair.x > 88);
        // Each step is 8 pixels, so the offset from the starting 88 divides by 8; one step gives
        // 96.
        assertEquals(0, (crosshair.x - 88) % 8);
        // held against an edge it stays there; a sideways press turns the hero to the crosshair's third
        holdAgainstEdge(Phone.LEFT, () -> crosshair.x == 8);
        assertEquals(8, crosshair.x);
        phone.press(Phone.LEFT);
        assertEquals(0, phone.hero().lane);
        holdAgainstEdge(Phone.RIGHT, () -> crosshair.x == 168);
        assertEquals(168, crosshair.x);
        phone.press(Phone.RIGHT);
        assertEquals(2, phone.hero().lane);
        // The vertical bounds are 22 at the top and 142 at the bottom, and holding down from the
        // top must reach 142 within waitFor's 20 seconds.
        holdAgainstEdge(Phone.UP, () -> crosshair.y == 22);
        assertEquals(22, crosshair.y);
        phone.hold(Phone.DOWN, () -> crosshair.y == 142);
    }

    /** Holds the key until the crosshair is at the edge, and 300 ms more against it. */
    private void holdAgainstEdge(int keyCode, Phone.Check atEdge) throws Exception {
        phone.keyDown(keyCode);
        Phone.waitFor("the edge", atEdge);
        // The extra 300 ms of held key would carry the crosshair past the edge if the bound were
        // not kept, which the assertion that follows checks.
        Thread.sleep(300);
        phone.keyUp(keyCode);
    }

    @Test
    void atNoAmmoTheHeroReloadsToTwenty() {
        phone = Phone.start().atMenu();
        phone.play();
        Hero hero = phone.hero();
        // Ammo is set straight on the hero, so the next shot empties it, 1 to 0.
        hero.ammo = 1;
        phone.shoot();
        // State 1 is the reload that the test waits for once ammo is out.
        Phone.waitFor("the reload", () -> hero.getState() == 1);
        // Fire stays held until ammo is back at 20 and the hero's state has returned to 0.
        phone.hold(Phone.FIRE, () -> hero.ammo == 20 && hero.getState() == 0);
    }

    @Test
    void enemyFireHurtsOnlyWhileTheHeroIsExposed() throws Exception {
        phone = Phone.start().atMenu();
        GameLevel level = phone.play();
        Hero hero = phone.hero();
        // Adds 100 ms for each sample in which either enemy is up, until their fire adds up to
        // about two seconds.
        long firing = 0;
        while (firing < 2000) {
            Thread.sleep(100);
            if (level.enemies[0].isFiring() || level.enemies[1].isFiring()) {
                firing += 100;
            }
        }
        // After that much enemy fire the health is still the full 20, since the hero has not been
        // exposed.
        assertEquals(20, hero.getHealth());
        // Holding up exposes the hero until a shot hurts it.
        phone.hold(Phone.UP, () -> hero.hurt);
        assertTrue(hero.getHealth() < 20);
        // The bar is 2 pixels per health point, so 20 health is 40 wide; it is polled because it
        // may lag the health value.
        Phone.waitFor("the health bar", () -> level.healthWidth == 2 * hero.getHealth());
    }

    @Test
    void theTimerCountsDownFromTwoMinutes() {
        phone = Phone.start().atMenu();
        phone.play();
        // Polls the painted time until it reads 1:58, so this passes once the countdown has moved
        // two seconds down from 2:00.
        Phone.waitFor("a second to pass", () -> phone.screenText().contains("Время:1:58"));
    }

    @Test
    void theKillTargetShowsTheResultsThenTheNextLevel() {
        phone = Phone.start().atMenu();
        GameLevel level = phone.play();
        // With 14 kills set, one more hit reaches level 1's target of 15.
        Phone.set(level, "killCount", 14);
        phone.aimAt(level.enemies[0]);
        // A small time bonus keeps the score known; timeLeft is read back below because the clock
        // may tick again before the results.
        Phone.set(level, "timeLeft", 4);
        phone.hold(Phone.FIRE, () -> !level.enemies[0].visible);
        Phone.waitFor("the results", () -> level.getState() == 3 && GameLevel.levelDone);
        // 15 kills at 10 and each second left at 5, for the level and in all
        String score = "" + (150 + 5 * (Integer) Phone.get(level, "timeLeft"));
        List<String> text = phone.screenText();
        // The first, fourth and fifth strings of the results are the kill count, the level score
        // and the total; with 4 seconds left both scores are 150 + 20 = 170.
        assertEquals(Arrays.asList("Убито: 15", score, score), Arrays.asList(text.get(0), text.get(3), text.get(4)));
        // The results draw the continue icon, and fire moves on to the level 2 intro.
        assertTrue(phone.paint().images.contains(level.continueIcon));
        phone.press(Phone.FIRE);
        Phone.waitFor("the next intro", () -> level.getState() == 4);
        assertEquals(2, level.getLevel());
        phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> phone.canvas.state == 2);
        // Level 2 needs 25 kills and draws its own background image.
        assertEquals(25, Phone.get(level, "killTarget"));
        assertTrue(phone.paint().images.contains(level.bgImage));
    }

    @Test
    void levelThreesTargetShowsTheEndingThenGameOverThenTheResultPrompt() throws Exception {
        phone = Phone.start().atMenu();
        // A saved record with best level 3 unlocks level 3 in the level menu.
        phone.savedBestLevel(3);
        phone.press(Phone.FIRE);
        Phone.waitFor("the level menu", () -> phone.canvas.level != null && phone.canvas.level.getState() == 1);
        // From level 1, one press of up moves the selection to level 3.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        GameLevel level = phone.canvas.level;
        Phone.waitFor("the level intro", () -> level.getState() == 4 && level.getLevel() == 3);
        phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> phone.canvas.state == 2);
        // Both values are written into the level, so the end of level 3 comes without any shot
        // being fired.
        Phone.set(level, "timeLeft", 2);
        Phone.set(level, "killCount", 35);
        // State 5 with levelDone is the end screen, which on level 3 first shows the ending text.
        Phone.waitFor("the ending", () -> phone.canvas.state == 5 && GameLevel.levelDone);
        assertTrue(phone.screenText().contains("Игра пройдена"));
        // Fire replaces the ending with the score, and a second fire brings up the result prompt.
        phone.press(Phone.FIRE);
        assertTrue(phone.screenText().contains("Ваш счёт"));
        assertFalse(phone.screenText().contains("Игра пройдена"));
        phone.press(Phone.FIRE);
        assertTrue(phone.canvas.showResultPrompt);
        assertTrue(phone.screenText().contains("Представьте ваш счет,"));
    }

    @Test
    void timeRunningOutEndsInGameOver() {
        phone = Phone.start().atMenu();
        GameLevel level = phone.play();
        // With no time left the level ends with a score of zero, which is the last string painted.
        Phone.set(level, "timeLeft", 0);
        Phone.waitFor("game over", () -> phone.canvas.state == 5 && GameLevel.levelDone);
        List<String> text = phone.screenText();
        assertEquals(Arrays.asList("Ваш счёт", "0"), text.subList(text.size() - 2, text.size()));
    }

    @Test
    void healthReachingZeroEndsInGameOver() {
        phone = Phone.start().atMenu();
        GameLevel level = phone.play();
        // Zero health ends the level in the same way as running out of time.
        phone.hero().health = 0;
        Phone.waitFor("game over", () -> phone.canvas.state == 5 && GameLevel.levelDone);
        assertTrue(phone.screenText().contains("Ваш счёт"));
    }

    @Test
    void theLevelMenuStartsOnlyUnlockedLevels() throws Exception {
        phone = Phone.start().atMenu();
        // Best level 2 unlocks only levels 1 and 2, so up from level 1 lands on level 3, which is
        // locked.
        phone.savedBestLevel(2);
        phone.press(Phone.FIRE);
        Phone.waitFor("the level menu", () -> phone.canvas.level != null && phone.canvas.level.getState() == 1);
        GameLevel level = phone.canvas.level;
        assertTrue(phone.screenText().containsAll(Arrays.asList("Уровень 1", "Уровень 2", "Уровень 3")));
        phone.press(Phone.UP);
        assertTrue(phone.screenText().contains("Заблокировано"));
        // Fire on a locked level leaves the menu in state 1.
        phone.press(Phone.FIRE);
        assertEquals(1, level.getState());
        // A second up moves to level 2, which is open, so fire starts its intro.
        phone.press(Phone.UP);
        assertFalse(phone.screenText().contains("Заблокировано"));
        phone.press(Phone.FIRE);
        assertEquals(4, level.getState());
        assertEquals(2, level.getLevel());
    }

    @Test
    void theLeftSoftKeyPausesToAMenuThatResumesAndTheRightOneHidesTheGame() {
        phone = Phone.start().atMenu();
        GameLevel level = phone.play();
        // The right soft key toggles isGameShown on each press.
        phone.press(Phone.SOFT_RIGHT);
        assertFalse(phone.canvas.isGameShown);
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.canvas.isGameShown);
        // The left soft key opens a pause menu whose first item resumes on fire.
        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.screenText().contains("Продолжить"));
        phone.press(Phone.FIRE);
        assertTrue(phone.canvas.isGameShown);
        // the left soft key on that menu resumes too
        phone.press(Phone.SOFT_LEFT);
        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.canvas.isGameShown);
        // Resuming keeps the same level object, still in play in state 2.
        assertEquals(level, phone.canvas.level);
        assertEquals(2, level.getState());
    }

    @Test
    void aPauseAndResumeOfTheMidletKeepsTheGameInPlay() throws Exception {
        phone = Phone.start().atMenu();
        GameLevel level = phone.play();
        // The emulator's MIDletAccess calls the lifecycle methods as a phone does on an
        // interruption.
        MIDletAccess platform = MIDletBridge.getMIDletAccess(phone.midlet);
        platform.pauseApp();
        platform.startApp();
        // After the resume the MIDlet still holds the same canvas and shows it, and the canvas
        // keeps its level.
        assertSame(phone.canvas, phone.midlet.gameCanvas);
        assertSame(phone.canvas, phone.current());
        assertSame(level, phone.canvas.level);
    }

    @Test
    void aShotPlaysTheMissOrHitSoundOnlyWithMusicOn() {
        phone = Phone.start().atMenu();
        // Index 2 is the music item, so one fire turns music off for this first game.
        phone.select(2);
        phone.press(Phone.FIRE);
        GameLevel level = phone.play();
        phone.shootAt(level.enemies[0]);
        phone.shoot();
        // With music off, neither sound 0 nor sound 1 is playing after a hit and a miss.
        assertFalse(playing(0) || playing(1));
        phone.stop();

        // Phone.start resets soundOn to true, so in the second game a miss plays sound 0 and a hit
        // plays sound 1.
        phone = Phone.start().atMenu();
        level = phone.play();
        phone.shoot();
        assertTrue(playing(0));
        phone.shootAt(level.enemies[0]);
        assertTrue(playing(1));
    }

    /**
     * Asks the Nokia sound at that index whether it is playing at that moment, so each check has
     * to come right after its shot.
     */
    private static boolean playing(int sound) {
        return SoundManager.sounds[sound].getState() == com.nokia.mid.sound.Sound.SOUND_PLAYING;
    }

    @Test
    void anEnemyCountsOnceEachTimeItComesUp() throws Exception {
        phone = Phone.start().atMenu();
        GameLevel level = phone.play();
        Enemy enemy = level.enemies[0];
        // aimAt leaves over a second of up time, and a hit then puts the enemy down for 600 ms.
        phone.aimAt(enemy);
        // Fire is held for 300 ms, inside those 600 ms down, so that appearance scores only one
        // kill.
        phone.keyDown(Phone.FIRE);
        Thread.sleep(300);
        phone.keyUp(Phone.FIRE);
        assertEquals(1, Phone.get(level, "killCount"));
        // When the enemy comes up again counted is cleared, so a second hit adds a second kill.
        phone.shootAt(enemy);
        assertEquals(2, Phone.get(level, "killCount"));
    }
}
