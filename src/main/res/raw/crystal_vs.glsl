// The lit crystal: a unit mesh grown to uRadius, showing the picture beneath it, bent by each
// facet's normal and lit by two lights.
attribute vec3 aPosition;
attribute vec3 aNormal;
attribute vec2 aTexCoord;
uniform mat4 uPMatrix;
uniform mat4 uMMatrix;
uniform mat4 uInverseRotateMatrix;
uniform float uRadius;
uniform vec2 uDownPos;
uniform vec2 uSpaceInfo;
uniform vec3 uLightPos;
uniform vec3 uLightPos2;
varying vec2 vTexCoord;
varying float vLight;

void main() {
    vec4 world = uMMatrix * vec4(aPosition * uRadius, 1.0);
    // v * M multiplies by the transpose, and the transpose of the inverse rotation is the rotation.
    vec3 normal = normalize((vec4(aNormal, 0.0) * uInverseRotateMatrix).xyz);
    vTexCoord = vec2(0.5) + uDownPos + (aTexCoord - vec2(0.5)) * uRadius
            + normal.xy * (0.15 * uRadius) / uSpaceInfo;
    vLight = 0.55 + 0.3 * max(dot(normal, normalize(uLightPos - world.xyz)), 0.0)
            + 0.3 * max(dot(normal, normalize(uLightPos2 - world.xyz)), 0.0);
    gl_Position = uPMatrix * world;
}
