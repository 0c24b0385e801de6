#!/usr/bin/env bash
# Unpacks the AARs Maven copied (classes into the class path folders), then makes R and the resource apk with aapt.
set -euo pipefail
base="$1"; target="$2"
mkdir -p "$target/aars" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
unpack() { # folder of .aar files, class output folder
  local f d
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d="$target/aars/$(basename "$f" .aar)"
    if [ ! -d "$d" ]; then mkdir -p "$d"; (cd "$d" && jar xf "$f"); fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && (cd "$2" && jar xf "$j")
    done
  done
  return 0
}
unpack "$target/aar-files" "$target/classes"
unpack "$target/test-aar-files" "$target/test-classes"
args=(-S "$base/src/main/res"); pkgs=()
for d in "$target"/aars/*/; do
  case "$d" in */androidx.test*) continue;; esac
  [ -d "$d/res" ] && args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${args[@]}" \
  --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
