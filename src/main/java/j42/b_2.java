/*
 * Holds one view object, which c_2 casts to View when committing content.
 */
package j42;

public final class b_2 implements d_2, i0.d_2 {
    public final Object view;

    public b_2(Object view) {
        this.view = view;
    }
}
