/*
 * Checks the start menu through Phone: the splash that leads to it, moving the selection, and each
 * item's screen or effect. It uses the same key presses and painted strings as the game tests, and
 * each test starts its own MIDlet and stops it afterwards.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MenuTest {

    Phone phone;

    @AfterEach
    void stop() {
        phone.stop();
    }

    @Test
    void splashShowsTheBarThenTheTitleThenTheMenu() throws Exception {
        // The splash first draws the loading bar's spinner image, and both images are read from
        // the bar by reflection.
        phone = Phone.start();
        Object bar = Phone.get(phone.canvas.loadingBar, "spinnerImage");
        Object title = Phone.get(phone.canvas.loadingBar, "titleImage");
        assertTrue(phone.paint().images.contains(bar));
        // After 4.5 s the title is drawn while the menu is still hidden; the menu comes up later.
        Thread.sleep(4500);
        assertTrue(phone.paint().images.contains(title));
        assertFalse(phone.canvas.isMenuShown);
        Phone.waitFor("the menu", () -> phone.canvas.isMenuShown);
        // The menu has 7 items, indexes 0 to 6.
        assertEquals(7, phone.canvas.menu.itemCount);
        assertTrue(phone.screenText().containsAll(Arrays.asList("Начать", "Описание", "Музыка",
                "Лучшие", "Места Мира", "О игре", "Выход")));
    }

    @Test
    void upAndDownMoveTheSelectionAndWrap() {
        phone = Phone.start().atMenu();
        // Up from the first item wraps to the last, 6, and down from there wraps back to 0.
        phone.press(Phone.UP);
        assertEquals(6, phone.canvas.menu.getSelectedIndex());
        phone.press(Phone.DOWN);
        assertEquals(0, phone.canvas.menu.getSelectedIndex());
        phone.press(Phone.DOWN);
        assertEquals(1, phone.canvas.menu.getSelectedIndex());
    }

    @Test
    void helpOpensAndClosesAndHoldsTheSelection() {
        phone = Phone.start().atMenu();
        phone.select(1);
        phone.press(Phone.FIRE);
        assertTrue(phone.screenText().contains("Помощь"));
        // Keys pressed on the help screen must not move the selection, which stays on 1.
        phone.press(Phone.DOWN);
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        assertEquals(1, phone.canvas.menu.getSelectedIndex());
        phone.press(Phone.FIRE);
        assertFalse(phone.screenText().contains("Помощь"));
    }

    @Test
    void musicTogglesTheItemAndTheSound() {
        phone = Phone.start().atMenu();
        phone.select(2);
        phone.press(Phone.FIRE);
        // The item text and GameLevel.soundOn change together, from music on to off and back.
        assertEquals("Без музыки", phone.canvas.menu.items[2]);
        assertFalse(GameLevel.soundOn);
        phone.press(Phone.FIRE);
        assertEquals("С музыкой", phone.canvas.menu.items[2]);
        assertTrue(GameLevel.soundOn);
    }

    @Test
    void aboutOpensAndCloses() {
        phone = Phone.start().atMenu();
        phone.select(5);
        phone.press(Phone.FIRE);
        assertTrue(phone.screenText().contains("Разработчик игры"));
        phone.press(Phone.FIRE);
        assertFalse(phone.screenText().contains("Разработчик игры"));
    }

    @Test
    void exitEndsTheMidlet() {
        phone = Phone.start().atMenu();
        phone.select(6);
        phone.press(Phone.FIRE);
        // Exit stops the canvas and clears the MIDlet's reference to it, and after that the MIDlet
        // stops being current.
        assertFalse(phone.canvas.isRunning);
        assertNull(phone.midlet.gameCanvas);
        Phone.waitFor("the MIDlet to go", () -> !phone.running());
    }
}
