// Stand-in for the licence server client: the server cannot be reached here and refuses every key.
package unnamed;

public class KeyVerifier {
    /** 1 verified, 0 invalid, -1 could not check: this stand-in answers 0 for every key. */
    public static int check(String key) {
        return 0;
    }
}
