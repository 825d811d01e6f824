/*
 * Drives the game through the Phone helper, which starts it at the menu, presses keys, runs named
 * commands and reads the shown screen. Phone also reaches the score server that the game submits
 * to and fetches from. Each test reaches a screen and acts on it. It then checks the phone's
 * record store, the server's top ten and where the display ends up, mostly back at the menu
 * canvas.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ScoresTest {

    Phone phone;

    @BeforeEach
    void start() throws Exception {
        Phone.scoreServer();
        phone = Phone.start().atMenu();
    }

    @AfterEach
    void stop() throws Exception {
        phone.stop();
        // Bringing the server back up after each test keeps a test that took it down from failing
        // the next one.
        Phone.serverUp(true);
    }

    private Form form() {
        return phone.showing(Form.class);
    }

    private String field(int index) {
        return ((TextField) form().get(index)).getString();
    }

    private int records() throws Exception {
        return phone.midlet.openStore().getNumRecords();
    }

    private void backAtTheMenu() {
        // Back at the menu means the game canvas is shown with its menu on and the result prompt
        // off.
        assertSame(phone.canvas, phone.showing(MainCanvas.class));
        assertTrue(phone.canvas.isMenuShown);
        assertFalse(phone.canvas.showResultPrompt);
    }

    @Test
    void yesFillsTheFormFromTheSavedRecordThenSavesAndSubmits() throws Exception {
        phone.savedBestLevel(1);
        phone.toResultPrompt();
        phone.press(Phone.SOFT_LEFT);
        assertEquals("Лучший счёт", form().getTitle());
        // The three text fields hold the name, email and country from the record that
        // savedBestLevel wrote.
        assertEquals(Arrays.asList("Ann", "ann@example.com", "Norway"), Arrays.asList(field(0), field(1), field(2)));
        ((TextField) form().get(0)).setString("Tom & Jerry");
        ((TextField) form().get(2)).setString("New Zealand");
        phone.command("Всё");
        // Saving adds one record to the one that savedBestLevel wrote.
        assertEquals(2, records());
        // Spaces in the name reach the server as underscores, and the ampersand stays inside the
        // name. The result prompt's score here is 0.
        assertTrue(Phone.worldTopTen().contains("Tom_&_Jerry~~0"));
        backAtTheMenu();
    }

    @Test
    void noSavesWithoutSubmitting() throws Exception {
        phone.toResultPrompt();
        phone.press(Phone.SOFT_RIGHT);
        ((TextField) form().get(0)).setString("NoPlayer");
        phone.command("Всё");
        // The right soft key still writes the record but sends nothing to the server.
        assertEquals(1, records());
        assertFalse(Phone.worldTopTen().contains("NoPlayer"));
        backAtTheMenu();
    }

    @Test
    void aFailedSubmissionOffersRetryThatSubmitsAgain() throws Exception {
        phone.toResultPrompt();
        phone.press(Phone.SOFT_LEFT);
        ((TextField) form().get(0)).setString("Retry");
        Phone.serverUp(false);
        phone.command("Всё");
        // The failure message appears as a fourth item, after the three text fields.
        assertEquals("Проваленое соединение\n", ((StringItem) form().get(3)).getText());
        Phone.serverUp(true);
        phone.command("Повторить");
        assertTrue(Phone.worldTopTen().contains("Retry~~0"));
        backAtTheMenu();
    }

    @Test
    void aFailedSubmissionOffersResetBackToTheMenu() throws Exception {
        phone.toResultPrompt();
        phone.press(Phone.SOFT_LEFT);
        Phone.serverUp(false);
        phone.command("Всё");
        phone.command("Сброс");
        backAtTheMenu();
        // The record was written before the submission failed, so resetting leaves it in the
        // store.
        assertEquals(1, records());
    }

    @Test
    void bestScoresListFiveSavedRecordsAtMost() throws Exception {
        for (int best = 1; best <= 6; best++) {
            phone.savedBestLevel(best);
        }
        phone.select(3);
        phone.press(Phone.FIRE);
        List<String> text = phone.screenText();
        text = text.subList(text.indexOf("Лучший счёт"), text.size());
        assertEquals(Arrays.asList("Лучший счёт", "Имя", "Счёт"), text.subList(0, 3));
        // Six records are saved, but only five rows follow the three header lines.
        assertEquals(5, text.size() - 3);
        for (String row : text.subList(3, 8)) {
            assertTrue(row.matches("Ann     [1-6]"), row);
        }
    }

    @Test
    void worldScoresListTheServersTopTenBestFirst() throws Exception {
        for (int score = 1; score <= 11; score++) {
            Phone.fetch("/backend/scoresubmission.asp?game=HERO&name=World" + score + "&score=" + (1000 + score)
                    + "&series=N60&email=w@example.com&country=Chile");
        }
        // the game asks for ten of the eleven
        assertEquals(20, Phone.worldTopTen().split("~~").length);
        phone.select(4);
        phone.press(Phone.FIRE);
        assertTrue(phone.screenText().contains("Счета мира"));
        phone.press(Phone.SOFT_LEFT);
        assertEquals("Лучшие!", form().getTitle());
        // Item 0 is the header, then one item per entry, best first. World11 with 1011 leads,
        // World2 with 1002 is tenth and World1 is left out, giving 11 items.
        assertEquals("Лучшие 10\n", ((StringItem) form().get(0)).getText());
        assertEquals("1. World11 - 1011\n", ((StringItem) form().get(1)).getText());
        assertEquals("10. World2 - 1002\n", ((StringItem) form().get(10)).getText());
        assertEquals(11, form().size());
        phone.command("Назад");
        assertSame(phone.canvas, phone.showing(MainCanvas.class));
    }

    @Test
    void aSubmissionClosesItsConnection() throws Exception {
        phone.toResultPrompt();
        phone.press(Phone.SOFT_LEFT);
        // Asked for before the command so that it covers the submission's connection. get() blocks
        // until the outcome is known.
        Future<Boolean> closed = Phone.peerSeesClose();
        phone.command("Всё");
        assertTrue(closed.get());
        backAtTheMenu();
    }

    @Test
    void worldScoresWithTheServerDownShowTheError() throws Exception {
        Phone.serverUp(false);
        phone.select(4);
        phone.press(Phone.FIRE);
        phone.press(Phone.SOFT_LEFT);
        // With the server down, fetching shows an alert with a connection-error title, and the
        // display returns to the canvas.
        assertEquals("Ошибка соединения", phone.showing(Alert.class).getTitle());
        assertSame(phone.canvas, phone.showing(MainCanvas.class));
    }

    @Test
    void theBestSavedLevelIsWhereTheNextGameStarts() throws Exception {
        phone.savedBestLevel(3);
        phone.savedBestLevel(2);
        // The higher saved level wins over the later, lower one.
        assertEquals(3, phone.canvas.levelIndex);
    }
}
