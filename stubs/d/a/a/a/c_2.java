// Stand-in for the outside crash-report service's start call, under the name the app calls it by
// (AppConfig.initLibrary). It hands on to the one crash-report stand-in, com.crash.reporting.ErrorReporter.
package d.a.a.a;

import android.content.Context;

public class c_2 {
    public static void a(Context context, com.b.a.a_2 config) {
        com.crash.reporting.ErrorReporter.start(context);
    }
}
