package obvelor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import trueguidelibrary.TrueGuideLibrary;

/**
 * Plays the host: opens the database named by its argument, creates its tables, then runs each TLV
 * query read from standard input, one a line, and prints its result and the reply.
 */
public class HostExample {
    public static void main(String[] args) throws IOException {
        TrueGuideLibrary log = new TrueGuideLibrary();
        // Needs one argument, or this throws ArrayIndexOutOfBoundsException.
        log.DBfile = args[0];
        ObveLor b = new ObveLor(log);
        b.initParser(log);
        // Prints false when the file holds the tables already, as on a second run with the same
        // name.
        System.out.println("schema created: " + b.CreateAcademicSchema());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; )
            System.out.println("result: " + b.get_from_db(line) + " reply: " + log.rcv_buff);
    }
}
