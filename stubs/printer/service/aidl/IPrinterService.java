// Stand-in for the built-in terminal's print-service AIDL interface IPrinterService (not in the
// repo). asInterface returns a recorder that keeps the printed text.
package printer.service.aidl;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPrinterService extends IInterface {
    void setAlignment(int alignment, ICallback callback) throws RemoteException;

    void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException;

    void lineWrap(int lines, ICallback callback) throws RemoteException;

    void sendRawData(byte[] data, ICallback callback) throws RemoteException;

    void printTextWithFont(String text, String typeface, float size, ICallback callback) throws RemoteException;

    void printBarCode(String content, int symbology, int height, int width, int textPosition, ICallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IPrinterService {
        public static final StringBuilder printed = new StringBuilder();

        public static IPrinterService asInterface(IBinder binder) {
            return new Stub() {
                public void setAlignment(int alignment, ICallback callback) { }
                public void printBitmap(Bitmap bitmap, ICallback callback) { printed.append("[bitmap]"); }
                public void lineWrap(int lines, ICallback callback) { printed.append("\n"); }
                public void sendRawData(byte[] data, ICallback callback) { }
                public void printTextWithFont(String text, String typeface, float size, ICallback callback) { printed.append(text); }
                public void printBarCode(String content, int symbology, int height, int width, int textPosition, ICallback callback) { printed.append("[barcode ").append(content).append("]"); }
            };
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
