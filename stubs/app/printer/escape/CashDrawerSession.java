// Stand-in for the terminal's cash drawer service (outside host): every request succeeds.
package app.printer.escape;

public class CashDrawerSession {
    public int connect(int drawer, String host) {
        return 0;
    }

    public int configure(int mode) {
        return 0;
    }

    public boolean sendPulse(int drawer) {
        return true;
    }

    public void close() {
    }
}
