uniform mat4 modelviewprojection_matrix;
attribute vec4 vertex_position;
attribute vec2 texture_coordinate;
varying vec2 v_texture_coordinate;

void main() {
    v_texture_coordinate = texture_coordinate;
    gl_Position = modelviewprojection_matrix * vertex_position;
}
