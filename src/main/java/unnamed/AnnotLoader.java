package unnamed;

import load.LoadOptions;

import loader.LoaderRegistry;

/**
 * Accepts every model as an AnnotSource; a model of another type fails the cast in handles.
 */
public class AnnotLoader implements loader.NormalPageLoader {

    @Override
    public boolean handles(Object model) {
        return isHandled((AnnotSource) model);
    }

    @Override
    public LoadResult buildLoadData(Object model, int index, int size, LoadOptions key) {
        return createLoadData((AnnotSource) model, index, size, key);
    }

    /**
     * index, size and key are ignored; the result depends only on the model.
     */
    public loader.NormalPageLoader.LoadResult createLoadData(AnnotSource model, int index, int size, LoadOptions key) {
        AnnotDataHolder annotDataHolder = new AnnotDataHolder(model);
        return new loader.NormalPageLoader.LoadResult(model, annotDataHolder);
    }

    public boolean isHandled(AnnotSource model) {
        return true;
    }

    public static class LoaderFactory implements loader.PageLoaderFactory {
        @Override
        public loader.NormalPageLoader build(LoaderRegistry factory) {
            return new AnnotLoader();
        }
    }
}
