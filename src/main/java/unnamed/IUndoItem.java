package unnamed;

/**
 * The name under which the annotation handlers implement {@link AnnotItem}: an IUndoItem is an
 * AnnotItem, so the undo manager records and compares the handlers themselves.
 */
public interface IUndoItem extends AnnotItem {

    boolean compare(IUndoItem other);

    /**
     * Only undo items take part in the history, so any other item never matches.
     */
    @Override
    default boolean compare(AnnotItem item) {
        return item instanceof IUndoItem && compare((IUndoItem) item);
    }
}
