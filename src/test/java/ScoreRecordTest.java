/*
 * Round-trips a ScoreRecord through toByteArray and fromByteArray. Level and score come back on
 * the decoded instance. The first argument is split at "::" into name, email and country, which
 * come back through static getters.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ScoreRecordTest {

    @Test
    void aRecordReadsBackAsWrittenWithItsThreeParts() throws Exception {
        ScoreRecord record = ScoreRecord.fromByteArray(
                new ScoreRecord("Иван::ivan@example.com::Россия::", 1250, "3").toByteArray());
        assertEquals(1250, record.getLevel());
        assertEquals("3", record.getScore());
        assertEquals("Иван", ScoreRecord.getName());
        assertEquals("ivan@example.com", ScoreRecord.getEmail());
        assertEquals("Россия", ScoreRecord.getCountry());
    }

    @Test
    void anEmptyFieldStaysEmptyAndKeepsTheOthersInPlace() throws Exception {
        // The decoded instance is dropped because only the static getters are checked. The "::::"
        // puts an empty email between the name and the country.
        ScoreRecord.fromByteArray(new ScoreRecord("Ann::::Norway::", 0, "1").toByteArray());
        assertEquals("Ann", ScoreRecord.getName());
        assertEquals("", ScoreRecord.getEmail());
        assertEquals("Norway", ScoreRecord.getCountry());
    }
}
