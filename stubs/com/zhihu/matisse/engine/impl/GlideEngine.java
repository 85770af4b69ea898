/*
 * Stand-in for Matisse's Glide image engine (see Matisse.java): the stand-in picker loads no
 * thumbnails, so it has no members.
 */
package com.zhihu.matisse.engine.impl;

public class GlideEngine {
}
