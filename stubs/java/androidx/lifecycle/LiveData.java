// Stand-in for androidx.lifecycle's LiveData (an AAR, which Maven puts on no class path): holds the latest value.
package androidx.lifecycle;

public class LiveData<T> {
    private volatile T value;

    public LiveData(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    protected void setValue(T value) {
        this.value = value;
    }
}
