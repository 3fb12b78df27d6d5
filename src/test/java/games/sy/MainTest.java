/*
 * Runs Main with 10 ms a move for every player and checks that the printed output ends with a
 * capture or an escape line.
 */
package games.sy;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Test;

public class MainTest {

    @Test
    public void playsAWholeGame() throws IOException {
        // Restoring System.out in finally keeps later tests from printing into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(printed));
            Main.main(new String[] { "10" });
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().trim().matches(
                "(?s).*\\n(Detective \\d caught Mr X in round \\d+|Mr X escaped after round \\d+)"));
    }
}
