import java.io.DataInputStream;
import java.io.IOException;

/**
 * The item QTE table of /itemQTE.dat: int n, then n rows of an int m and m ints. progress holds
 * one counter per row and is cleared by reset.
 */
public class ItemQte {

    public static int[][] table = new int[0][];
    public static int[] progress = new int[0];

    public static void init() {
        // init drops the table as well; reset keeps it and only zeroes the counters.
        table = new int[0][];
        progress = new int[0];
    }

    public static void load(DataInputStream in) throws IOException {
        table = new int[in.readInt()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new int[in.readInt()];
            for (int j = 0; j < table[i].length; j++) {
                table[i][j] = in.readInt();
            }
        }
        // One counter per row, each starting at 0.
        progress = new int[table.length];
    }

    public static void reset() {
        for (int i = 0; i < progress.length; i++) {
            progress[i] = 0;
        }
    }
}
