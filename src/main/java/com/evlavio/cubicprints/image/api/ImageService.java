/*
 * Declares thumbnail creation from a source file into a destination file, reported through an
 * ImageResult.
 */
package com.evlavio.cubicprints.image.api;

import java.io.File;

public interface ImageService {
    class ThumbnailOptions {
        public Integer width, height;
    }

    ImageResult thumbnail(File src, File dst, ThumbnailOptions options);
}
