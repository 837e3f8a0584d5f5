// Stand-in for the USB POS base SDK (com.e.a.a.a.*) that PowaPosPrinter drives; the SDK manager layer is not in the repo.
// The manager's callback interface.
package com.e.a.a.a.b.b;

import com.e.a.a.a.b.a_2.*;

public interface a_2 {
    void a();
    void a(int value);
    void a(com.e.a.a.a.a.a.e_2.a_2 state);
    void a(a_3 value);
    void a(b_2 value);
    void a(c_2 result);
    void a(k port);
    void a(k port, byte[] data);
    void a(l result);
    void a(m value);
    void a(String data);
    void a(boolean flag, com.e.a.a.a.b.c.c_2 value);
    void b();
    void b(int value);
    void b(com.e.a.a.a.a.a.e_2.a_2 connection);
    void b(c_2 result);
    void b(k port);
    void c();
    void d();
    void e();
    void f();
    void g();
}
