// Stand-in for the card-reader device library's shared manager (outside SDK, not in the repo): it
// keeps the session listener set on it.
package com.bbpos.bbdevice001;

public class SharedManager {
    private Customer listener;

    public void setListener(Customer listener) {
        this.listener = listener;
    }
}
