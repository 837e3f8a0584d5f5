// Stand-in for the built-in terminal's print-service AIDL interface PrinterService (not in the
// repo). asInterface returns a recorder that keeps the commands and text events it was sent.
package printer.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public interface PrinterService extends IInterface {
    void sendCommand(int code) throws RemoteException;

    void openDrawer(ICallback callback) throws RemoteException;

    void cutPaper(ICallback callback) throws RemoteException;

    void sendTextEvent(String key, String value, ICallback callback) throws RemoteException;

    abstract class Stub extends Binder implements PrinterService {
        public static final List<String> calls = new ArrayList<String>();

        public static PrinterService asInterface(IBinder binder) {
            return new Stub() {
                public void sendCommand(int code) { calls.add("command " + code); }
                public void openDrawer(ICallback callback) { calls.add("drawer"); }
                public void cutPaper(ICallback callback) { calls.add("cut"); }
                public void sendTextEvent(String key, String value, ICallback callback) { calls.add(key + "=" + value); }
            };
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
