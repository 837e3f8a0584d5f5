// Stand-in for the terminal's packet service (outside host): accepts packets and drops them.
package app.printer.escape;

public class PacketSender {
    private int command;

    public int init(int port, Object options) {
        return 0;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public int send(byte[] command, byte[] data, int timeout) {
        return 0;
    }

    public void close() {
    }
}
