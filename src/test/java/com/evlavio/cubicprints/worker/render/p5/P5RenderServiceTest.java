/*
 * Drives P5RenderService, which renders by running an external command, here a template that
 * starts P5RendererLauncher in a new JVM on this test's class path. It checks a model path that
 * holds a space and a renderer that writes 300000 bytes to each of stdout and stderr before
 * rendering. It also checks that an unknown mode and a missing model fail.
 */
package com.evlavio.cubicprints.worker.render.p5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evlavio.cubicprints.worker.TestModels;
import com.evlavio.cubicprints.worker.renderer.p5.P5RendererLauncher;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class P5RenderServiceTest {
    @TempDir
    Path dir;

    /**
     * Numbered placeholders filled in by the service; {0} stands where the class path goes after
     * -cp.
     */
    private static final String RENDERER =
            TestModels.javaCommand() + " -cp {0} " + P5RendererLauncher.class.getName() + " {1} {2} {3} {4} {5} {6}";

    private P5RenderService service(String mode, String command) {
        // "64,48", "100" and "shot%d.png" are shared by every test; only the mode and the command
        // vary.
        return new P5RenderService(new P5RenderServiceOptions(Executors.newSingleThreadExecutor(), "64,48", mode,
                "100", "shot%d.png", System.getProperty("java.class.path"), command));
    }

    @Test
    void rendersAModelWhosePathHoldsASpace() throws Exception {
        // The parent directory "my models" holds a space, so the command must keep the model path
        // as one argument.
        File model = TestModels.binaryStl(dir.resolve("my models/cube.stl").toFile(), TestModels.cube(10));
        List<File> files = service("offscreen", RENDERER).render(model).get();
        assertEquals(12, files.size());
        for (File file : files) {
            assertTrue(file.isFile(), file + " missing");
        }
    }

    @Test
    void rendererThatWritesMoreThanAPipeHoldsIsWaitedFor() throws Exception {
        File model = TestModels.binaryStl(dir.resolve("cube.stl").toFile(), TestModels.cube(10));
        // 300000 bytes each to stdout and stderr is far more than a typical pipe buffer, so the
        // 60-second wait succeeds only if the service reads both streams while the process runs.
        String noisy = "head -c 300000 /dev/zero; head -c 300000 /dev/zero >&2; " + RENDERER;
        List<File> files = service("offscreen", noisy).render(model, dir.toFile()).get(60, TimeUnit.SECONDS);
        assertTrue(files.get(11).isFile());
    }

    @Test
    void failingCommandOrMissingModelFails() throws Exception {
        File model = TestModels.binaryStl(dir.resolve("cube.stl").toFile(), TestModels.cube(10));
        RenderServiceException ex = assertThrows(RenderServiceException.class,
                () -> service("sideways", RENDERER).render(model, dir.toFile()).get());
        // The renderer's message sits two causes below the RenderServiceException.
        assertTrue(ex.getCause().getCause().getMessage().contains("Unsupported rendering mode"));
        // For a missing model, render itself throws, before any future exists, so no get is
        // involved.
        assertThrows(RenderServiceException.class, () -> service("offscreen", RENDERER).render(dir.resolve("none.stl").toFile()));
    }
}
