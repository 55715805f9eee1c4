// Textured quads: the full-screen overlays, the icon and the light and shadow sprites.
attribute vec3 aPosition;
attribute vec2 aTexCoord;
uniform mat4 uPMatrix;
uniform mat4 uMMatrix;
varying vec2 vTexCoord;

void main() {
    vTexCoord = aTexCoord;
    gl_Position = uPMatrix * uMMatrix * vec4(aPosition, 1.0);
}
