/*
 * A mutable 3D vector with a right-handed cross product; for example, (1, 0, 0) x (0, 1, 0) gives
 * (0, 0, 1).
 */
package com.obvalix.common.render2;

public class Vec3 {
    public float x;
    public float y;
    public float z;

    public Vec3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vec3 cross(Vec3 a, Vec3 b) {
        return new Vec3(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }
}
