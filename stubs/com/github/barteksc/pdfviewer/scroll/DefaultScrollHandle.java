/* Stand-in for android-pdf-viewer's scroll handle (see PDFView.java): the stand-in has no pages to scroll. */
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;

public class DefaultScrollHandle {
    /**
     * The context is ignored and nothing is drawn; the library's handle is a layout shown beside
     * the pages.
     */
    public DefaultScrollHandle(Context context) {
    }
}
