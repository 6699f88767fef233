// Stand-in for the platform's database access: only id generation, from one counter.
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public class DB {

    private static final AtomicLong NEXT = new AtomicLong(100001L);

    public static long genLongId(String table) {
        return NEXT.getAndIncrement();
    }

    /** Stand-in extra: keeps generated ids above an id already in use. */
    public static void ensureAbove(long id) {
        NEXT.accumulateAndGet(id + 1, Math::max);
    }
}
