precision mediump float;
uniform sampler2D uTexture;
uniform float uAlpha;
varying vec2 vTexCoord;
varying float vLight;

void main() {
    vec4 color = texture2D(uTexture, vTexCoord);
    gl_FragColor = vec4(color.rgb * vLight, uAlpha);
}
