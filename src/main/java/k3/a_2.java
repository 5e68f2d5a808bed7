package k3;

import java.io.IOException;

/** A malformed animation JSON document. */
public class a_2 extends IOException {
    public a_2(String message) {
        super(message);
    }
}
