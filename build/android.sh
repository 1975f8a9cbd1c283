#!/usr/bin/env bash
# Puts Android libraries (AARs) on the Java class path, as Maven cannot, and, when given the framework's
# resources, compiles the app's resources with aapt into R classes and target/resources.ap_.
# Usage: build/android.sh AAR_DIR CLASSES_DIR [FRAMEWORK_RES_APK]
set -euo pipefail
aars=$1 classes=$2 framework=${3:-}
mkdir -p "$classes"
res=() packages=()
for aar in "$aars"/*/*.aar; do
  [ -e "$aar" ] || continue
  dir=$(dirname "$aar")
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
[ -n "$framework" ] || exit 0
target=$(dirname "$aars")
rm -rf "$target/generated-sources/aapt"
mkdir -p "$target/generated-sources/aapt"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
# Debian's aapt knows the framework of API 29, which lacks the newer foreground service types:
# it compiles a copy of the manifest without them (Robolectric reads the manifest itself).
mkdir -p "$target/aapt-manifest"
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$target/aapt-manifest/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$target/aapt-manifest/AndroidManifest.xml" -I "$framework" \
  -S src/main/res "${res[@]}" "${assets[@]}" --extra-packages "$extra" \
  -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
