/*
 * Ids start at 1 and rise by one per call; the atomic counter keeps them distinct across threads
 * until it wraps past Integer.MAX_VALUE.
 */
package seven.turkish.music.sh;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids (e.g. PendingIntent request codes) that are unique within the process. */
final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int nextId() {
        return NEXT.getAndIncrement();
    }
}
