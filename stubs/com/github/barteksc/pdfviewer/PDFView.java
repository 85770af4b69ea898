/*
 * Plain stand-in for android-pdf-viewer's PDFView, whose native pdfium renderer cannot load on
 * the JVM. It draws nothing: load() reads the document from its Uri and reports its page count to
 * onLoad, or the failure to onError for something that is not a PDF. Only the members that
 * DocumentViewerActivity calls.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri);
    }

    /** Counts the page objects of the PDF read from uri. */
    int countPages(Uri uri) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("cannot open " + uri);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
        }
        String text = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) throw new IOException("not a PDF document");
        int pages = 0;
        Matcher matcher = PAGE.matcher(text);
        while (matcher.find()) pages++;
        if (pages == 0) throw new IOException("PDF document without pages");
        return pages;
    }

    public class Configurator {
        private final Uri uri;
        private OnLoadCompleteListener onLoad;
        private OnErrorListener onError;

        Configurator(Uri uri) {
            this.uri = uri;
        }

        /**
         * Spacing, scroll handle and annotation settings are dropped, as nothing is drawn.
         */
        public Configurator spacing(int spacing) {
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            this.onLoad = listener;
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            this.onError = listener;
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        /**
         * This runs on the caller's thread and reports before returning, whereas the library
         * decodes on a background task and calls the listeners later.
         */
        public void load() {
            int pages;
            try {
                pages = countPages(uri);
            } catch (Exception e) {
                if (onError != null) onError.onError(e);
                return;
            }
            if (onLoad != null) onLoad.loadComplete(pages);
        }
    }
}
