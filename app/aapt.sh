#!/usr/bin/env bash
# Makes R (for the app, the libraries and org.rentania.androidimageeditkit) and the resource apk that
# Robolectric loads, with Debian's aapt against Debian's framework-res.apk.
# Usage: aapt.sh <project root> <android-libs/target/aar-res> <app target dir>
set -euo pipefail
root=$1 libres=$2 target=$3
framework=/usr/share/android-framework-res/framework-res.apk
rdir=$target/generated-sources/r
rm -rf "$rdir" && mkdir -p "$rdir" "$target/test-classes/com/android/tools"
packages=org.rentania.androidimageeditkit
resargs=(-S "$root/src/main/res")
while read -r pkg dir; do
  packages="$packages:$pkg"
  [ -n "$(ls -A "$dir")" ] && resargs+=(-S "$dir")
done < "$libres/packages.txt"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" "${resargs[@]}" -I "$framework" \
  -J "$rdir" --extra-packages "$packages" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=cn.ralbelio.whiteboard
PROPS
