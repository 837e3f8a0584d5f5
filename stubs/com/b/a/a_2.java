// Stand-in for the outside crash-report service's configuration object that AppConfig.initLibrary hands to its start
// call (d.a.a.a.c_2). It holds nothing.
package com.b.a;

public class a_2 {
}
