package com.a.config;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Locks of the scanner SDK. Results as elsewhere: 0 done, negative an error.
 */
final class Sync {
    private Sync() {
    }

    /** A lock a worker holds while it uses its resource (the config file). */
    static class ResourceLock {
        private ReentrantLock lock;

        long initialize() {
            lock = new ReentrantLock();
            return 0;
        }

        void reset() {
            lock = null;
        }

        long lock() {
            if (lock == null) {
                return -3;
            }
            lock.lock();
            return 0;
        }

        long unlock() {
            if (lock == null || !lock.isHeldByCurrentThread()) {
                return -3;
            }
            lock.unlock();
            return 0;
        }
    }
}
