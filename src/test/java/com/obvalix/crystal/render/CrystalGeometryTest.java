package com.obvalix.crystal.render;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.FloatBuffer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CrystalGeometryTest {
    private static final float TAN_26 = (float) Math.tan(Math.toRadians(26.0));
    private static final float TAN_28 = (float) Math.tan(Math.toRadians(28.0));

    /** Radius and height of the vertex at index in a buffer of 10 floats a vertex. */
    private static void assertRing(FloatBuffer buffer, int vertex, float radius, float z) {
        int at = vertex * 10;
        assertEquals(radius, Math.hypot(buffer.get(at), buffer.get(at + 1)), 0.0001);
        assertEquals(z, buffer.get(at + 2), 0.0001f);
    }

    @Test
    public void buffersHoldTheFacesOfTheThreeRings() {
        CrystalGeometry geometry = new CrystalGeometry(1080, 1920);
        FloatBuffer girdle = geometry.getUpperGirdleBuffer();
        FloatBuffer bezel = geometry.getUpperBezelBuffer();
        FloatBuffer lower = geometry.getLowerBezelBuffer();
        FloatBuffer star = geometry.getStarBuffer();
        FloatBuffer table = geometry.getTableBuffer();

        // 30, 30, 20, 15 and 5 vertices of 10 floats
        assertEquals(300, girdle.capacity());
        assertEquals(300, bezel.capacity());
        assertEquals(200, lower.capacity());
        assertEquals(150, star.capacity());
        assertEquals(50, table.capacity());

        // girdle 9, 10, 0: outer ring at radius 1, then the middle ring's first point
        assertRing(girdle, 0, 1.0f, 0.0f);
        assertRing(girdle, 1, 0.82f, 0.18f * TAN_28);
        assertRing(girdle, 2, 1.0f, 0.0f);
        // lower bezel 18, 24, 19, 10: the middle ring alternates 0.82 and 0.87 around the inner one
        assertRing(lower, 0, 0.82f, 0.18f * TAN_28);
        assertRing(lower, 1, 0.463f, 0.537f * TAN_26);
        assertRing(lower, 2, 0.87f, 0.13f * TAN_28);
        for (int vertex = 0; vertex < 5; vertex++) {
            assertRing(table, vertex, 0.463f, 0.537f * TAN_26);
            assertEquals(1.0f, table.get(vertex * 10 + 5), 0.0f);
        }
        // the table runs backwards from vertex 24, at 324 degrees
        assertEquals(0.463f * Math.sin(Math.toRadians(324)), table.get(0), 0.0001);
    }
}
