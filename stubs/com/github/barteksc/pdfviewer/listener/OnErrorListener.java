/* Stand-in for android-pdf-viewer's error listener (see PDFView.java). */
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
