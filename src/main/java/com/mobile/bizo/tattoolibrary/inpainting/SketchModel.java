package com.mobile.bizo.tattoolibrary.inpainting;

/**
 * The sketch generator. Sketches are made by the remote inference server, so there is no local
 * model to load and preload() has nothing to do.
 */
public class SketchModel {
    public void preload() {
    }
}
