package com.evlavio.cubicprints.worker.api.reporter.render.p5;

import processing.core.PApplet;

/**
 * Starts {@link P5Renderer} through {@link PApplet#main(String[])}, passing the command line arguments on.
 */
public class P5RendererLauncher {
    public static void main(String[] args) {
        // PApplet.main expects the applet class name first. The remaining arguments become
        // args[0..6] in setup.
        String[] _args = new String[args.length + 1];
        _args[0] = "com.evlavio.cubicprints.worker.api.reporter.render.p5.P5Renderer";
        System.arraycopy(args, 0, _args, 1, args.length);
        PApplet.main(_args);
    }
}
