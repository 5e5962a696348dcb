package unnamed;

import load.LoadOptions;

import loader.LoaderRegistry;

/**
 * Accepts every model as an AnnotAppearanceModel; a model of another type fails the cast in
 * handles.
 */
public class AnnotDataLoader implements loader.NormalPageLoader {

    @Override
    public boolean handles(Object model) {
        return isHandled((AnnotAppearanceModel) model);
    }

    @Override
    public LoadResult buildLoadData(Object model, int index, int size, LoadOptions key) {
        return createLoadData((AnnotAppearanceModel) model, index, size, key);
    }

    /**
     * index, size and key are ignored; the result wraps only the model.
     */
    public loader.NormalPageLoader.LoadResult createLoadData(AnnotAppearanceModel model, int index, int size, LoadOptions key) {
        AnnotLoadData data = new AnnotLoadData(model);
        return new loader.NormalPageLoader.LoadResult(model, data);
    }

    public boolean isHandled(AnnotAppearanceModel model) {
        return true;
    }

    public static class LoaderFactory implements loader.PageLoaderFactory {
        @Override
        public loader.NormalPageLoader build(LoaderRegistry factory) {
            return new AnnotDataLoader();
        }
    }
}
