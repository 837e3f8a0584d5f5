// Stand-in for the card-reader device library's session listener interface (outside SDK, not in
// the repo).
package com.bbpos.bbdevice001;

public interface Customer {
}
