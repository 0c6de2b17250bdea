// Stand-in for the licence file checker: no licence file is ever accepted.
package unnamed;

public class LicenseChecker {
    public boolean valid = false;
    public boolean expired = true;
    public String product = "", expiry = "", customer = "", mode = "";

    public void load(String path) {
        valid = false;
    }
}
