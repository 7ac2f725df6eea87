#version 150

uniform sampler2D DiffuseSampler;
uniform float Progress;
uniform float Intensity;
uniform vec2 Center;

in vec2 texCoord;

out vec4 fragColor;

// Darkens the picture towards the edges, around Center, by Intensity * Progress.
void main() {
    vec4 color = texture(DiffuseSampler, texCoord);
    float dist = distance(texCoord, Center);
    float edge = smoothstep(0.15, 0.75, dist);
    float amount = clamp(Intensity * Progress, 0.0, 1.0);
    fragColor = vec4(color.rgb * (1.0 - edge * amount), 1.0);
}
