#!/usr/bin/env bash
# Build step run by Maven at generate-sources: unpacks the AARs that copy-dependencies left in
# target/aar, puts their classes on the class path, links the app's and the libraries' resources
# with Debian's aapt, and writes the libraries' R classes and Robolectric's test_config.properties.
set -euo pipefail
t=$PWD/target; x=$t/aar-x; gen=$t/generated-sources/r
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$x" "$gen"; mkdir -p "$x" "$gen" "$t/classes" "$t/test-classes/com/android/tools" "$t/assets"
res=(); pkgs=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  n=$(basename "$aar" .aar); out=$t/classes
  case $aar in */test/*) [ -e "$t/aar/main/$n.aar" ] && continue; out=$t/test-classes ;; esac
  d=$x/$n; unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  [ -s "$d/R.txt" ] && [ "$out" = "$t/classes" ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  # aapt v1 takes <item type="id"> but not <id> in values files
  find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
done
# android:attr/lStar (API 31) is missing from Debian's framework-res: a second include package holds it
l=$x/lstar; mkdir -p "$l/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$l/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$l/res/values/lstar.xml"
aapt package -f -x -M "$l/AndroidManifest.xml" -S "$l/res" -F "$l/lstar.apk"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$fw" -I "$l/lstar.apk" -J "$gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/ralnoro.apk" 2> >(grep -v 'beyond type entryCount' >&2)
rm -f "$gen/ir/ralnoro/app/R.java"   # the committed R.java stays
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/ralnoro.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=ir.ralnoro.app
EOF
