/*
 * Renders a cube of side 10 with GL4RenderService on a single-thread executor at 162x120. It
 * checks that twelve PNG snapshots come back, named from the pattern starting at 1, each with
 * enough blue pixels to show the model. A second test expects the render to fail for an unreadable
 * model and for a missing output directory. Method-name ordering puts "unreadable…" after
 * "renders…", and the whole class is skipped on architectures other than amd64 and x86_64.
 */
package com.evlavio.cubicprints.worker.render.gl4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.evlavio.cubicprints.worker.TestModels;
import com.evlavio.cubicprints.worker.render.p5.RenderServiceException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs under an X display (Xvfb with Mesa); JOGL 2.3.2 ships natives for x86_64 only. The failing
 * renders run last: a render started the moment another one ends can meet the display that the
 * ended one is still closing.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class GL4RenderServiceTest {
    @TempDir
    Path dir;

    /**
     * 162 and 120 are the snapshot width and height the checks below expect; "%d" in the name is
     * filled with the snapshot number.
     */
    private final GL4RenderService service = new GL4RenderService(Executors.newSingleThreadExecutor(),
            new GL4RenderServiceOptions(162, 120, false, "snapshot-%d.png"));

    @BeforeAll
    static void needsJoglNatives() {
        // assumeTrue in a @BeforeAll method skips every test in the class when os.arch is not in
        // the list.
        assumeTrue(List.of("amd64", "x86_64").contains(System.getProperty("os.arch")),
                "JOGL 2.3.2 has no natives for " + System.getProperty("os.arch") + ": GL4 test skipped");
    }

    @Test
    void rendersTwelveSnapshotsInWhichTheModelShows() throws Exception {
        // 162 pixels of 3 bytes make rows that are no multiple of 4 bytes
        File model = TestModels.binaryStl(dir.resolve("cube.stl").toFile(), TestModels.cube(10));
        List<File> files = service.render(model, dir.toFile()).get(120, TimeUnit.SECONDS);
        assertEquals(12, files.size());
        for (int i = 0; i < 12; i++) {
            File file = files.get(i);
            // Names count from 1 here: the first file is snapshot-1.png.
            assertEquals("snapshot-" + (i + 1) + ".png", file.getName());
            BufferedImage img = ImageIO.read(file);
            assertEquals(162, img.getWidth());
            assertEquals(120, img.getHeight());
            int modelPixels = 0;
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    int rgb = img.getRGB(x, y);
                    // getRGB packs the pixel as ARGB, so bits 16 to 23 hold red and bits 0 to 7
                    // hold blue.
                    int r = (rgb >> 16) & 0xff, b = rgb & 0xff;
                    // background and floor are grey; the model is blue
                    if (b - r > 40) modelPixels++;
                }
            }
            // More than 100 model pixels out of 162 * 120 = 19440 counts as the model being
            // visible.
            assertTrue(modelPixels > 100, file + " shows no model");
        }
    }

    @Test
    void unreadableModelOrUnwritableSnapshotFailsTheRender() throws Exception {
        File bad = Files.writeString(dir.resolve("bad.stl"), "no model").toFile();
        // The returned future's timed get throws RenderServiceException, not a bare
        // ExecutionException, and the check below finds the ExecutionException as its cause.
        RenderServiceException ex = assertThrows(RenderServiceException.class,
                () -> service.render(bad, dir.toFile()).get(60, TimeUnit.SECONDS));
        assertInstanceOf(ExecutionException.class, ex.getCause());
        File model = TestModels.binaryStl(dir.resolve("cube.stl").toFile(), TestModels.cube(10));
        ex = assertThrows(RenderServiceException.class,
                () -> service.render(model, dir.resolve("none").toFile()).get(60, TimeUnit.SECONDS));
        assertInstanceOf(ExecutionException.class, ex.getCause());
    }
}
