/*
 * Starts two renderer launchers as child JVMs through TestModels.runJava and checks the exit code
 * and the files written. The current launcher takes a single "%d" pattern and writes shot0.png to
 * shot11.png. The older one, in the reporter package, takes an extra stem argument and a "%s_%d"
 * pattern. An unknown mode or a missing model exits with 10.
 */
package com.evlavio.cubicprints.worker.renderer.p5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evlavio.cubicprints.worker.TestModels;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Both renderer commands, each run as its own process as the render services run them.
 */
class P5RendererLauncherTest {
    @TempDir
    Path dir;

    @Test
    void rendersTwelveShotsOfAModelThatNeedsSubdivision() throws Exception {
        File model = TestModels.binaryStl(dir.resolve("cube.stl").toFile(), TestModels.cube(10));
        // Arguments in order: model path, "64,48", mode, "100", output directory, file name
        // pattern.
        int exit = TestModels.runJava(P5RendererLauncher.class.getName(),
                model.getPath(), "64,48", "offscreen", "100", dir.toString(), "shot%d.png");
        assertEquals(0, exit);
        for (int i = 0; i < 12; i++) {
            // Numbering starts at 0 here, so shot0.png to shot11.png are expected.
            assertTrue(new File(dir.toFile(), "shot" + i + ".png").isFile());
        }
    }

    @Test
    void olderCommandNamesShotsAfterTheStem() throws Exception {
        File model = TestModels.asciiStl(dir.resolve("cube.stl").toFile(), TestModels.cube(10));
        // The stem "cube" fills %s, so the files are cube_0.png to cube_11.png; this run also uses
        // "screen" mode and an ASCII model.
        int exit = TestModels.runJava(
                com.evlavio.cubicprints.worker.api.reporter.render.p5.P5RendererLauncher.class.getName(),
                model.getPath(), "64,48", "screen", "100", dir.toString(), "cube", "%s_%d.png");
        assertEquals(0, exit);
        for (int i = 0; i < 12; i++) {
            assertTrue(new File(dir.toFile(), "cube_" + i + ".png").isFile());
        }
    }

    @Test
    void unknownModeOrMissingModelExitsWith10() throws Exception {
        File model = TestModels.binaryStl(dir.resolve("cube.stl").toFile(), TestModels.cube(10));
        // Both failures must give exit code 10, not 0 and not a crash code.
        assertEquals(10, TestModels.runJava(P5RendererLauncher.class.getName(),
                model.getPath(), "64,48", "sideways", "100", dir.toString(), "shot%d.png"));
        assertEquals(10, TestModels.runJava(P5RendererLauncher.class.getName(),
                dir.resolve("none.stl").toString(), "64,48", "offscreen", "100", dir.toString(), "shot%d.png"));
    }
}
