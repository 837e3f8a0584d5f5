// Stand-in for the card reader SDK's CA public key record (com.bbpos.b.b_2), which the repo lacks.
// BbposEmvController only receives it in callbacks; it carries nothing here.
package com.bbpos.b;

public class b_2 {
}
