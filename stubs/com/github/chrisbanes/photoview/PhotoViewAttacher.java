package com.github.chrisbanes.photoview;

import android.graphics.Matrix;

/**
 * Stand-in for PhotoView's attacher, with the members the editor uses: two flags that each stop
 * zooming and dragging (the view is being laid out anew, a tool has locked the photo), and the
 * picture's matrix. The stand-in has no base matrix, so the supplementary matrix is the one that
 * puts the picture on screen.
 */
public class PhotoViewAttacher {

    public boolean resizing;
    public boolean locked;

    private final PhotoView view;

    PhotoViewAttacher(PhotoView view) {
        this.view = view;
    }

    /** Puts the picture where the matrix says. */
    public void setDisplayMatrix(Matrix matrix) {
        view.setDisplayMatrix(matrix);
    }

    /** Copies the picture's matrix. */
    public void getSuppMatrix(Matrix out) {
        view.getDisplayMatrix(out);
    }
}
