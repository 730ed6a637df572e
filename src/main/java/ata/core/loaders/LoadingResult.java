/*
 * Immutable outcome of a load: a success flag plus data. All failures share one lazily built
 * instance, and each success is a new object.
 */
package ata.core.loaders;

public class LoadingResult<D> {

    /**
     * Raw type, so one instance with null data serves every D.
     */
    private static LoadingResult _fail;

    public final boolean isSuccessful;
    public final D data;

    private LoadingResult(boolean isSuccessful, D data) {
        this.isSuccessful = isSuccessful;
        this.data = data;
    }

    public static <D> LoadingResult<D> fail() {
        // Double-checked creation under the class lock, so racing threads end up sharing one
        // failure object.
        if (_fail == null) {
            synchronized (LoadingResult.class) {
                if (_fail == null) {
                    _fail = new LoadingResult<D>(false, null);
                }
            }
        }
        return _fail;
    }

    public static <D> LoadingResult<D> success(D item) {
        return new LoadingResult<D>(true, item);
    }

    @Override
    public String toString() {
        return "LoadingResult{" +
                "isSuccessful=" + isSuccessful +
                ", data=" + data +
                '}';
    }

}
