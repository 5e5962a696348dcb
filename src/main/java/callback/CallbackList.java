package callback;

import com.bririzo.ui.reader.IReaderViewCallback;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The reader view's callbacks; copy-on-write, so a callback may add another while being notified.
 */
public class CallbackList extends CopyOnWriteArrayList<IReaderViewCallback> {
}
