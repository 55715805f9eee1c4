// The crystal's back layer: the main layer picture laid over the same mesh.
attribute vec3 aPosition;
attribute vec2 aTexCoord;
uniform mat4 uPMatrix;
uniform mat4 uMMatrix;
uniform float uRadius;
uniform vec2 uDownPos;
uniform vec2 uSpaceInfo;
varying vec2 vTexCoord;

void main() {
    vTexCoord = aTexCoord;
    gl_Position = uPMatrix * uMMatrix * vec4(aPosition * uRadius, 1.0);
}
