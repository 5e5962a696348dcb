/*
 * Glide model loader that treats every model it is given as an AnnotAppearanceModel and pairs it
 * with an AnnotLoadData fetcher. The nested factory hands Glide a new loader on each build call,
 * and its teardown does nothing.
 */
package unnamed;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class AnnotDataLoader implements ModelLoader {

    @Override
    public boolean handles(Object model) {
        // The cast means this loader must be registered only for AnnotAppearanceModel models; any
        // other model throws ClassCastException before isHandled runs.
        return isHandled((AnnotAppearanceModel) model);
    }

    @Override
    public LoadData buildLoadData(Object model, int index, int size, Options key) {
        return createLoadData((AnnotAppearanceModel) model, index, size, key);
    }

    public ModelLoader.LoadData createLoadData(AnnotAppearanceModel model, int index, int size, Options key) {
        // The model itself is passed as the source key, and index, size and key play no part in
        // the result.
        AnnotLoadData data = new AnnotLoadData(model);
        return new ModelLoader.LoadData(model, data);
    }

    public boolean isHandled(AnnotAppearanceModel model) {
        return true;
    }

    public static class LoaderFactory implements ModelLoaderFactory {
        @Override
        public ModelLoader build(MultiModelLoaderFactory factory) {
            return new AnnotDataLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
