#!/usr/bin/env bash
# Unpacks each AAR under $1/aars: its classes (and bundled jars) into $1/classes, its resources into
# $1/aar-res/<name>/res, and writes $1/aar-res/packages.txt ("<package> <res dir>" a line) for aapt.
set -euo pipefail
target=$1
classes=$target/classes
res=$target/aar-res
stamp=$classes/.unpacked
if [ -f "$stamp" ] && [ -z "$(find "$target/aars" "$0" -newer "$stamp" -print -quit)" ]; then exit 0; fi
rm -rf "$res" && mkdir -p "$classes" "$res"
: > "$res/packages.txt"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  work=$target/aar-work/$name
  rm -rf "$work" && mkdir -p "$work"
  unzip -q -o "$aar" -d "$work"
  for jar in "$work"/classes.jar "$work"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$classes" -x "META-INF/MANIFEST.MF" 2>/dev/null || true
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ] && [ -s "$work/R.txt" ]; then
    mkdir -p "$res/$name"
    if [ -d "$work/res" ]; then cp -r "$work/res" "$res/$name/res"; else mkdir -p "$res/$name/res"; fi
    cp "$work/R.txt" "$res/$name/R.txt"
    # aapt 1 reads no <id name=".."/> shorthand, and Debian's framework (API 29) has no android:lStar
    find "$res/$name/res" -name '*.xml' -exec sed -i -E '/<attr name="android:lStar" ?\/>/d; s# android:lStar="[^"]*"##g' {} +
    find "$res/$name/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' {} +
    echo "$pkg $res/$name/res" >> "$res/packages.txt"
  fi
done
rm -rf "$classes/module-info.class" "$classes/META-INF/versions"
rm -rf "$target/aar-work"
touch "$stamp"
