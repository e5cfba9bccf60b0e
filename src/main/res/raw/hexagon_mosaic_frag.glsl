#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 vTextureCoord;
uniform samplerExternalOES sTexture;
// Side length of one hexagon cell, in texture coordinates.
uniform float len;
// Weight of the mosaic over the plain frame: 1 is all mosaic, 0 the plain frame.
uniform float s_alpha;
void main() {
  float TR = 0.866025;
  float x = vTextureCoord.x;
  float y = vTextureCoord.y;
  // Each grid block holds two candidate hexagon centres; the nearer one gives the colour.
  int wx = int(x / (1.5 * len));
  int wy = int(y / (TR * len));
  vec2 v1;
  vec2 v2;
  if (wx / 2 * 2 == wx) {
    if (wy / 2 * 2 == wy) {
      v1 = vec2(len * 1.5 * float(wx), len * TR * float(wy));
      v2 = vec2(len * 1.5 * float(wx + 1), len * TR * float(wy + 1));
    } else {
      v1 = vec2(len * 1.5 * float(wx), len * TR * float(wy + 1));
      v2 = vec2(len * 1.5 * float(wx + 1), len * TR * float(wy));
    }
  } else {
    if (wy / 2 * 2 == wy) {
      v1 = vec2(len * 1.5 * float(wx), len * TR * float(wy + 1));
      v2 = vec2(len * 1.5 * float(wx + 1), len * TR * float(wy));
    } else {
      v1 = vec2(len * 1.5 * float(wx), len * TR * float(wy));
      v2 = vec2(len * 1.5 * float(wx + 1), len * TR * float(wy + 1));
    }
  }
  float s1 = distance(v1, vTextureCoord);
  float s2 = distance(v2, vTextureCoord);
  vec2 vn = s1 < s2 ? v1 : v2;
  vec4 mosaic = texture2D(sTexture, vn);
  vec4 plain = texture2D(sTexture, vTextureCoord);
  gl_FragColor = mix(plain, mosaic, s_alpha);
}
