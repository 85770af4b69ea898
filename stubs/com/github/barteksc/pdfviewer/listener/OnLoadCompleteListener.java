/* Stand-in for android-pdf-viewer's load listener (see PDFView.java). */
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
