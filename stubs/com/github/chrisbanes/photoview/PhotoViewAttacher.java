package com.github.chrisbanes.photoview;

import android.graphics.Matrix;

/**
 * Stand-in for PhotoView's attacher, under the names the editor calls: two flags that each stop
 * zooming and dragging (a: the view is being laid out anew, b: a tool has locked the photo), and
 * the picture's matrix.
 */
public class PhotoViewAttacher {

    public boolean a;
    public boolean b;

    private final PhotoView view;

    PhotoViewAttacher(PhotoView view) {
        this.view = view;
    }

    /** Puts the picture where the matrix says. */
    public void a(Matrix matrix) {
        view.setDisplayMatrix(matrix);
    }

    /** Copies the picture's matrix. */
    public void c(Matrix out) {
        view.a(out);
    }
}
