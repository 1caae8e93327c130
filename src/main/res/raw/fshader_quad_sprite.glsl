precision mediump float;
uniform sampler2D sampler_texture_1;
uniform float opacity;
varying vec2 v_texture_coordinate;

void main() {
    // colours are premultiplied, so opacity scales all four channels
    gl_FragColor = texture2D(sampler_texture_1, v_texture_coordinate) * opacity;
}
