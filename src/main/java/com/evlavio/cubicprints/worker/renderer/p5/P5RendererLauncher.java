/*
 * Runs P5Renderer through PApplet.main, which expects the sketch class name first and then the
 * caller's arguments.
 */
package com.evlavio.cubicprints.worker.renderer.p5;

import processing.core.PApplet;

public class P5RendererLauncher {
    public static void main(String[] args) {
        String[] _args = new String[args.length+1];
        _args[0] = P5Renderer.class.getName();
        System.arraycopy(args, 0, _args, 1, args.length);
        PApplet.main(_args);
    }
}
