/*
 * A quad corner: screen position x, y and texture coordinates u, v.
 */
package com.ellalor.app;

import java.io.Serializable;

public class Vertex implements Serializable
{
    float x, y, u, v;

    public Vertex(float x, float y, float u, float v) {
        this.x = x;
        this.y = y;
        this.u = u;
        this.v = v;
    }
}
