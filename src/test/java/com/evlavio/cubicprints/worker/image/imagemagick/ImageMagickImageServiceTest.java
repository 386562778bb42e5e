/*
 * Runs ImageMagickImageService.thumbnail through a real convert. A width-only resize must keep the
 * source's aspect ratio, and a source that is not an image must report ImageError. The result is
 * read both through its blocking get() and through a completion listener.
 */
package com.evlavio.cubicprints.worker.image.imagemagick;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evlavio.cubicprints.image.api.ImageResult;
import com.evlavio.cubicprints.image.api.ImageService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Against ImageMagick's real convert.
 */
class ImageMagickImageServiceTest {
    @TempDir
    Path dir;

    private final ImageMagickImageService service = new ImageMagickImageService();

    /**
     * Builds options with only the width set; every other field keeps its default, which is the
     * width-only case the aspect test needs.
     */
    private static ImageService.ThumbnailOptions width(int width) {
        ImageService.ThumbnailOptions options = new ImageService.ThumbnailOptions();
        options.width = width;
        return options;
    }

    @Test
    void thumbnailWithOnlyAWidthKeepsTheAspect() throws Exception {
        File src = dir.resolve("photo.png").toFile();
        // A blank 200x100 RGB PNG, so the aspect ratio is 2:1.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", src);
        File dst = dir.resolve("thumb.png").toFile();
        ImageResult result = service.thumbnail(src, dst, width(50));
        CompletableFuture<ImageResult.Status> heard = new CompletableFuture<>();
        // The listener is attached only after thumbnail has returned, so the timed wait below
        // passes only if the listener fires even when the conversion has already finished.
        result.setCompleteListener(heard::complete);
        assertEquals(ImageResult.Status.Ok, result.get());
        assertEquals(ImageResult.Status.Ok, heard.get(10, TimeUnit.SECONDS));
        BufferedImage thumb = ImageIO.read(dst);
        // 200x100 scaled to width 50 keeps 2:1, giving 50x25.
        assertEquals(50, thumb.getWidth());
        assertEquals(25, thumb.getHeight());
    }

    @Test
    void sourceThatIsNoImageGivesImageError() throws Exception {
        // The name ends in .png but the content is plain text, so the failure must come from
        // reading the content.
        File src = Files.writeString(dir.resolve("notes.png"), "no image").toFile();
        assertEquals(ImageResult.Status.ImageError, service.thumbnail(src, dir.resolve("t.png").toFile(), width(50)).get());
    }
}
