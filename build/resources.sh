#!/usr/bin/env bash
# Puts the AARs that Maven copied into target/aar onto the class path (their classes.jar unpacked
# into target/classes) and links their res, Capacitor's and the app's with aapt: an R class for
# each package into target/generated-sources/r, and the resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p target/classes target/generated-sources/r target/aar-unpacked
res=() packages=com.getcapacitor.android:com.capacitorjs.plugins.pushnotifications
for aar in target/aar/*.aar; do
  dir=target/aar-unpacked/$(basename "$aar" .aar)
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  [ -d "$dir/res" ] || continue
  # aapt 1 takes no <id name="x"/> and knows no android:lStar (API 31).
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
  res+=(-S "$dir/res")
  packages+=:$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml")
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S "$cap/res" "${res[@]}" -A src/main/assets -A "$cap/assets" \
  --extra-packages "$packages" -m -J target/generated-sources/r -F target/resources.ap_
