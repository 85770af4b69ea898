/*
 * Stand-in for the Matisse gallery picker (com.zhihu.matisse), which no registry this build
 * reaches serves. Only the members that MediaChooserAction calls: the selection builder chain, and
 * obtainResult, which reads the chosen Uris from the picker's result intent.
 */
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Matisse {
    /** The result intent's extra that holds the chosen Uris (an ArrayList of Parcelable Uri). */
    public static final String EXTRA_RESULT_SELECTION = "extra_result_selection";

    private Matisse() {
    }

    public static Matisse from(Activity activity) {
        // The activity is not kept, so nothing from this chain can open the picker.
        return new Matisse();
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        return new SelectionCreator();
    }

    public static List<Uri> obtainResult(Intent data) {
        // A null intent or a missing extra gives an empty list here; the library returns the extra
        // unchanged, which can be null.
        ArrayList<Uri> uris = data == null ? null : data.getParcelableArrayListExtra(EXTRA_RESULT_SELECTION);
        return uris == null ? new ArrayList<>() : uris;
    }

    /** The picker's settings; the stand-in picker screen shows none of them. */
    public static final class SelectionCreator {
        public SelectionCreator countable(boolean countable) {
            return this;
        }

        public SelectionCreator maxSelectable(int maxSelectable) {
            return this;
        }

        public SelectionCreator restrictOrientation(int orientation) {
            return this;
        }

        public SelectionCreator thumbnailScale(float scale) {
            return this;
        }

        public SelectionCreator capture(boolean enable) {
            return this;
        }

        public SelectionCreator captureStrategy(CaptureStrategy captureStrategy) {
            return this;
        }

        public SelectionCreator imageEngine(GlideEngine imageEngine) {
            return this;
        }
    }
}
