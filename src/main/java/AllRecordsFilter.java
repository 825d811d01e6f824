import javax.microedition.rms.RecordComparator;

// keeps all the records in the order the store holds them
public final class AllRecordsFilter implements RecordComparator {

    public final int compare(byte[] rec1, byte[] rec2) {
        return RecordComparator.EQUIVALENT;
    }
}
