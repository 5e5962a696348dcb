/*
 * Glide model loader that treats every model as an AnnotSource and pairs it with an
 * AnnotDataHolder fetcher. The nested factory returns a new loader on each build call, and its
 * teardown does nothing.
 */
package unnamed;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class AnnotLoader implements ModelLoader {

    @Override
    public boolean handles(Object model) {
        // The cast means this loader must be registered only for AnnotSource models; any other
        // model throws ClassCastException.
        return isHandled((AnnotSource) model);
    }

    @Override
    public LoadData buildLoadData(Object model, int index, int size, Options key) {
        return createLoadData((AnnotSource) model, index, size, key);
    }

    public ModelLoader.LoadData createLoadData(AnnotSource model, int index, int size, Options key) {
        // The source itself is used as the load key; index, size and key are not read.
        AnnotDataHolder annotDataHolder = new AnnotDataHolder(model);
        return new ModelLoader.LoadData(model, annotDataHolder);
    }

    public boolean isHandled(AnnotSource model) {
        return true;
    }

    public static class LoaderFactory implements ModelLoaderFactory {
        @Override
        public ModelLoader build(MultiModelLoaderFactory factory) {
            return new AnnotLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
