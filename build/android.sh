#!/usr/bin/env bash
# Called by Maven (generate-sources) with the build folder: unpacks the AARs that Maven copied to
# <target>/aars, puts their classes on the class path (target/classes; androidx.test's in target/test-classes),
# makes com.lordalia.R and each AAR's R, and the resource package, with Debian's aapt, and writes
# Robolectric's test_config.properties that points at them.
set -euo pipefail
target=$(cd "$1" && pwd)
root=$(cd "$(dirname "$0")/.." && pwd)
out=$target/aar; gen=$target/generated-sources/r
mkdir -p "$out" "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res=(); pkgs=()
for f in "$target"/aars/*.aar; do
  n=$(basename "$f" .aar); d=$out/$n
  case $n in monitor-*|espresso-*) cls=$target/test-classes;; *) cls=$target/classes;; esac
  if [ ! -f "$d/.unpacked" ]; then
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$f")
    if [ -f "$d/classes.jar" ]; then (cd "$cls" && jar xf "$d/classes.jar" && rm -rf META-INF); fi
    touch "$d/.unpacked"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
app=(-S "$root/src/main/res")
[ -d "$root/src/main/assets" ] && app+=(-A "$root/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${app[@]}" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_" \
  --extra-packages "$extra" > "$target/aapt.log" 2>&1 || { cat "$target/aapt.log"; exit 1; }
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.lordalia
PROPS
