/*
 * Stand-in for the PDF SDK's native engine (shared state of the Robolectric shadows in this package).
 * The engine hands out long handles; here each handle is a key into one map of Java objects, most of
 * them PDFBox objects or small state holders around them.
 */
package pdfengine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Engine {

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Object> objects = new ConcurrentHashMap<>();

    private Engine() {
    }

    /** Stores the object under a new handle, never 0. */
    public static long put(Object object) {
        long handle = nextHandle.getAndIncrement();
        objects.put(handle, object);
        return handle;
    }

    /** The object of a handle, or null for 0 or a released handle. */
    @SuppressWarnings("unchecked")
    public static <T> T get(long handle) {
        return (T) objects.get(handle);
    }

    /** The handle already given to this object, or a new one. */
    public static synchronized long handleOf(Object object) {
        for (Map.Entry<Long, Object> entry : objects.entrySet()) {
            if (entry.getValue() == object) {
                return entry.getKey();
            }
        }
        return put(object);
    }

    public static void release(long handle) {
        objects.remove(handle);
    }
}
