#!/usr/bin/env bash
# Makes R (for the app, the libraries and org.rentania.androidimageeditkit) and the resource apk that
# Robolectric loads, with Debian's aapt against Debian's framework-res.apk.
# Runs here point the server settings at the local stand-in (stubs/server.py) at <stand-in url>: an
# overlay of those string resources goes in before src/main/res.
# Usage: aapt.sh <project root> <android-libs/target/aar-res> <app target dir> <stand-in url>
set -euo pipefail
root=$1 libres=$2 target=$3 stub=$4
framework=/usr/share/android-framework-res/framework-res.apk
rdir=$target/generated-sources/r
rm -rf "$rdir" && mkdir -p "$rdir" "$target/test-classes/com/android/tools"
packages=org.rentania.androidimageeditkit
overlay=$target/stub-settings-res
mkdir -p "$overlay/values"
ws=${stub/#http/ws}
cat > "$overlay/values/stub_settings.xml" <<XML
<?xml version="1.0" encoding="utf-8"?>
<resources>
    <string name="resource_url" translatable="false">$stub</string>
    <string name="collab_realtime_url" translatable="false">$ws</string>
    <string name="collab_realtime_url_mainland" translatable="false">$ws</string>
    <string name="collab_syncing_url" translatable="false">$stub/store</string>
    <string name="collab_syncing_url_mainland" translatable="false">$stub/store</string>
    <string name="unlock_api_url" translatable="false">$stub</string>
    <string name="releasecode_url" translatable="false">$stub</string>
</resources>
XML
resargs=(-S "$overlay" -S "$root/src/main/res")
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
