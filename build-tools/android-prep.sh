#!/usr/bin/env bash
# Runs at generate-sources: unpacks the AARs that copy-dependencies left in target/aar-files
# (classes into target/classes or target/test-classes, resources into target/aar/<name>/res),
# then links the app's resources with Debian's aapt into com.selsatec.chat.R and target/resources.ap_.
set -euo pipefail
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

unpack() { # $1 = aar file, $2 = folder for its classes
  local name dir
  name=$(basename "$1" .aar); dir="$T/aar/$name"
  [ -f "$dir/.done" ] && return 0
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -qo "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  # aapt v1 does not read aapt2's short <id name="x"/> form
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  fi
  touch "$dir/.done"
}

for a in "$T"/aar-files/main/*.aar; do [ -f "$a" ] && unpack "$a" "$T/classes"; done
for a in "$T"/aar-files/test/*.aar; do
  [ -f "$a" ] || continue
  [ -f "$T/aar-files/main/$(basename "$a")" ] && continue
  unpack "$a" "$T/test-classes"
done

res_args=(-S src/main/res)
packages=()
for a in "$T"/aar-files/main/*.aar; do
  dir="$T/aar/$(basename "$a" .aar)"
  [ -d "$dir/res" ] || continue
  res_args+=(-S "$dir/res")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" ${extra:+--extra-packages "$extra"} \
  -F "$T/resources.ap_"

# The A/V engine's native library (a stand-in, stubs/native) for the host's architecture.
so="$T/native/libRainbowAV.so"
if [ ! -f "$so" ] || [ stubs/native/av_standin.c -nt "$so" ]; then
  JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
  mkdir -p "$T/native"
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$so" stubs/native/av_standin.c
fi
