// Stand-in for the reading library's version record: the plain-text .d reader in stubs/ is loaded.
package umich.ms.msfiletoolbox;

public class MsftbxInfo {
    public static String getVersion() {
        return "stand-in (plain-text .d reader)";
    }
}
