#version 330 core

// MODE: 0 floor, 1 model outline, 2 model fill
uniform int MODE;

in vec3 worldNormal;

out vec4 color;

void main() {
    if (MODE == 0) {
        color = vec4(0.8, 0.8, 0.8, 1.0);
    } else if (MODE == 1) {
        color = vec4(0.05, 0.2, 0.3, 0.25);
    } else {
        // shaded by the normal against a light from above and in front, so that the shape shows
        float light = abs(dot(normalize(worldNormal), normalize(vec3(0.4, 0.3, 1.0))));
        color = vec4(vec3(0.1, 0.45, 0.65) * (0.35 + 0.65 * light), 1.0);
    }
}
