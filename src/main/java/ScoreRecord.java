import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// one saved result, as it is kept in the record store
public final class ScoreRecord {

    // The parts of the name string of the record read last; callers ask the class for them right
    // after fromByteArray.
    private static String name, email, country;
    // "name::email::country::"
    private String nameEmailCountry;
    private int level;
    private String score;

    public ScoreRecord(String nameEmailCountry, int level, String score) {
        this.nameEmailCountry = nameEmailCountry;
        this.level = level;
        this.score = score;
    }

    public final byte[] toByteArray() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(nameEmailCountry);
        out.writeInt(level);
        out.writeUTF(score);
        out.close();
        return bytes.toByteArray();
    }

    /**
     * Reads back what toByteArray wrote, and splits its name string into name, email and country.
     */
    public static ScoreRecord fromByteArray(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        ScoreRecord record = new ScoreRecord(in.readUTF(), in.readInt(), in.readUTF());
        in.close();
        String[] parts = new String[3];
        int from = 0;
        for (int i = 0; i < parts.length; i++) {
            int end = record.nameEmailCountry.indexOf("::", from);
            if (end < 0) {
                end = record.nameEmailCountry.length();
            }
            parts[i] = record.nameEmailCountry.substring(from, end);
            from = Math.min(end + 2, record.nameEmailCountry.length());
        }
        name = parts[0];
        email = parts[1];
        country = parts[2];
        return record;
    }

    public final int getLevel() {
        return level;
    }

    public final String getScore() {
        return score;
    }

    public static String getName() {
        return name;
    }

    public static String getEmail() {
        return email;
    }

    public static String getCountry() {
        return country;
    }
}
