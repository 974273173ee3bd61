// Stand-in for androidx.core's Pools (an AAR): the synchronized object pool the event classes use.
package androidx.core.util;

public final class Pools {

    private Pools() {
    }

    public static class SynchronizedPool<T> {
        private final Object[] pool;
        private int poolSize;

        public SynchronizedPool(int maxPoolSize) {
            if (maxPoolSize <= 0) {
                throw new IllegalArgumentException("The max pool size must be > 0");
            }
            pool = new Object[maxPoolSize];
        }

        /** A pooled instance, or null when the pool is empty. */
        @SuppressWarnings("unchecked")
        public synchronized T acquire() {
            if (poolSize == 0) {
                return null;
            }
            poolSize--;
            T instance = (T) pool[poolSize];
            pool[poolSize] = null;
            return instance;
        }

        /** Puts an instance back; false when the pool is full. */
        public synchronized boolean release(T instance) {
            for (int i = 0; i < poolSize; i++) {
                if (pool[i] == instance) {
                    throw new IllegalStateException("Already in the pool!");
                }
            }
            if (poolSize == pool.length) {
                return false;
            }
            pool[poolSize++] = instance;
            return true;
        }
    }
}
