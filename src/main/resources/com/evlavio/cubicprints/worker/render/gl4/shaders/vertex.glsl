#version 330 core

// attribute 0: position, attribute 1: normal (the floor has none)
layout(location = 0) in vec3 position;
layout(location = 1) in vec3 normal;

uniform mat4 M;
uniform mat4 V;
uniform mat4 P;

out vec3 worldNormal;

void main() {
    worldNormal = mat3(M) * normal;
    gl_Position = P * V * M * vec4(position, 1.0);
}
